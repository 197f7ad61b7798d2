package com.tibco.ep.dtm.loggingbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.logging.LoggingException;
import com.tibco.ep.dtm.logging.LoggingManager;
import com.tibco.ep.dtm.logging.NativeLogEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bridge's jobs, run as the engine runs them: initialize() with the engine's system properties.
 *
 */
class DtmRuntimeBridgeTest
{
    /**
     * Bootstrap log of an engine: two entries, the second with a continuation line
     */
    private static final String BOOTSTRAP = "2026-12-16 09:59:58.000100|ENG|INFO|main|engine.cpp:40|starting\n"
        + "2026-12-16 09:59:59.250000|JAV|WARNING|main|jvm.cpp:7|heap is small\n  raise it\n";

    /**
     * Node folder of the test
     */
    @TempDir
    Path m_node;

    /**
     * Write the engine's bootstrap log, set the engine's system properties and start the bridge.
     * 
     * @return Path The engine's data area
     */
    private Path initialize(String engineName, String longName, String logName) throws Exception
    {
        // The bootstrap log is placed at logs/bootstrap under the node folder, which the bridge is
        // told through the nodeInstallDirectory property set below.
        Files.createDirectories(m_node.resolve("logs/bootstrap"));
        Files.writeString(m_node.resolve("logs/bootstrap/" + logName), BOOTSTRAP);
        // The data area is data/<sanitized engine name>; for "System::administration"
        // sanitizeEngineName gives "System__administration", since each ':' becomes '_'.
        Path dataArea = m_node.resolve("data").resolve(LoggingManager.sanitizeEngineName(engineName));
        // All four properties must be set before initialize() runs, because that is where the
        // bridge reads them.
        System.setProperty("com.kabira.platform.engine.name", engineName);
        System.setProperty("com.kabira.platform.engine.longname", longName);
        System.setProperty("com.tibco.ep.dtm.engine.data.area", dataArea.toString());
        System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", m_node.toString());
        // The tests rely on getManager() returning a manager after this call, since they shut it
        // down through that manager.
        DtmRuntimeBridge.initialize();
        return dataArea;
    }

    /**
     * @return RuntimeLogEvent A record of thread 7, process 42
     */
    private static RuntimeLogEvent record(long seconds, long nanos, int level, String message)
    {
        // Category 0x4000, thread 7 and process 42 appear in the expected log lines as "[7] 42
        // 0x4000", and the source as "(A.cpp:12)".
        return new RuntimeLogEvent(seconds, nanos, level, 0x4000, 7L, 42L, message, "A.cpp", 12);
    }

    @Test
    void startLogsBootstrapEntriesThenRuntimeRecordsAndStopClosesTheBridge() throws Exception
    {
        Path dataArea = initialize("engine1", "application::engine1", "engine1.log");
        // log() returns true only while this engine's queue exists and has room, so a true result
        // shows the bridge was started by initialize().
        assertTrue(RuntimeBridge.log("application::engine1", record(1_000L, 5_000L, 3, "text")));
        // shutdown() joins the reader thread, writes anything still queued and stops the bridge,
        // so the file is complete when it is read below.
        LoggingManager.getManager().shutdown();

        List<String> lines = Files.readAllLines(dataArea.resolve("engine1.log"));
        // Four lines: the two bootstrap entries, the continuation line of the second (its message
        // holds a newline, so it lands on a line of its own) and the runtime record.
        assertEquals(4, lines.size(), lines.toString());
        // The date part depends on the local zone, so only the tail is checked: the micro fraction
        // is kept (.000100), INFO maps to 2, ENG to 0x10000, the process is the long engine name
        // and file:line leads the message.
        assertTrue(lines.get(0).endsWith(".000100 2 [main] application::engine1 0x10000 engine.cpp:40 starting"));
        // WARNING maps to 3 and JAV to 0x4000.
        assertTrue(lines.get(1).endsWith(".250000 3 [main] application::engine1 0x4000 jvm.cpp:7 heap is small"));
        assertEquals("  raise it", lines.get(2));
        // 5_000 ns is 5 microseconds, hence .000005.
        assertTrue(lines.get(3).endsWith(".000005 3 [7] 42 0x4000 (A.cpp:12) text"), lines.get(3));
        // Stopping the bridge removed its queue, so log() now drops the record and returns false.
        assertFalse(RuntimeBridge.log("application::engine1", record(1_000L, 0L, 3, "after stop")));
    }

    @Test
    void administrationEngineAlsoBridgesSwcoordadmin() throws Exception
    {
        // Starting the administration engine is expected to start a second bridge for
        // System::swcoordadmin as well.
        Path dataArea = initialize("System::administration", "System::administration", "System__administration.log");
        // swcoordadmin has no bootstrap log: a warning, and its bridge starts all the same
        assertTrue(RuntimeBridge.log("System::swcoordadmin", record(1_000L, 0L, 2, "coord")));
        LoggingManager.getManager().shutdown();

        // resolveSibling turns data/System__administration into data/System__swcoordadmin, the
        // sanitized name of the second engine.
        List<String> lines = Files.readAllLines(dataArea.resolveSibling("System__swcoordadmin").resolve("System__swcoordadmin.log"));
        assertEquals(1, lines.size(), lines.toString());
        // Only the runtime record appears because that engine has no bootstrap log, and at info
        // level it carries no "(A.cpp:12)" prefix.
        assertTrue(lines.get(0).endsWith(" 2 [7] 42 0x4000 coord"));
    }

    @Test
    void levelChangeSetsTheEngineFilters() throws Exception
    {
        initialize("engine1", "application::engine1", "engine1.log");
        // setLevel(0x20, 3) reaches the bridge's onLevelChange through the controller; severity 3
        // should set category 0x20 in the warning and fatal filters only.
        LoggingManager.getManager().setLevel(0x20, 3);
        // getFilter reads the filters of the process's own engine, which stop() clears, so the
        // filters must be read before shutdown().
        List<Integer> filters = List.of(RuntimeBridge.getFilter(1), RuntimeBridge.getFilter(2), RuntimeBridge.getFilter(3), RuntimeBridge.getFilter(4));
        LoggingManager.getManager().shutdown();
        assertEquals(List.of(0, 0, 0x20, 0x20), filters);
    }

    @Test
    void shutdownRestoresTheConsole() throws Exception
    {
        // Captured before initialize(), which hands the console over to the controller.
        PrintStream console = System.out;
        initialize("engine1", "application::engine1", "engine1.log");
        // Replacing System.out after start shows that shutdown restores the stream the process
        // began with, not whatever stream is current.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        LoggingManager.getManager().shutdown();
        assertSame(console, System.out);
    }

    @Test
    void readHandsOutBootstrapEventsThenConvertedRuntimeRecords() throws Exception
    {
        Files.createDirectories(m_node.resolve("logs/bootstrap"));
        Files.writeString(m_node.resolve("logs/bootstrap/reader.log"), BOOTSTRAP);
        System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", m_node.toString());
        DtmRuntimeBridge bridge = new DtmRuntimeBridge("application::reader");
        // Once started, the bridge hands out the bootstrap entries first and accepts log() records
        // into the engine's queue.
        bridge.start();
        RuntimeBridge.log("application::reader", record(1_700_000_000L, 1_500_000L, 1, "debug"));
        RuntimeBridge.log("application::reader", record(1L, 999_999_999L, 2, "info"));

        // read(0) does not wait; the first bootstrap entry comes out with file:line and the text
        // joined by a space.
        assertEquals("engine.cpp:40 starting", bridge.read(0L).getMessage());
        // The no-wait read() returns an array, and the second entry keeps its continuation line
        // after a newline.
        assertEquals("jvm.cpp:7 heap is small\n  raise it", bridge.read()[0].getMessage());
        NativeLogEvent debug = bridge.read(0L);
        // 1_700_000_000 s with 1_500_000 ns becomes 1_700_000_000_000 ms and 1500 microseconds:
        // the milliseconds come from the whole seconds only, the fraction from the nanoseconds
        // divided by 1000.
        assertEquals(1_700_000_000_000L, debug.getMilliseconds());
        assertEquals(1500, debug.getMicroseconds());
        assertEquals(List.of(1, 0x4000, "7", "42", "(A.cpp:12) debug"),
            List.of(debug.getLevel(), debug.getCategory(), debug.getThreadId(), debug.getProcessId(), debug.getMessage()));
        NativeLogEvent info = bridge.read(0L);
        // 999_999_999 ns truncates to 999_999 microseconds and does not carry into the
        // milliseconds, which stay 1_000.
        assertEquals(List.of(1_000L, 999_999, "info"), List.of(info.getMilliseconds(), info.getMicroseconds(), info.getMessage()));

        // With the queue empty, read(10) gives null after waiting up to 10 ms.
        assertNull(bridge.read(10L));
        // Once nothing is left, the no-wait read() throws, which is the end signal that
        // LoggingManager.shutdown loops on.
        assertThrows(LoggingException.class, bridge::read);
        bridge.stop();
        // After stop() the engine's queue is gone, and read reports that as a LoggingException.
        assertThrows(LoggingException.class, () -> bridge.read(0L));
    }

    @Test
    void eachSeverityLevelSetsItsFiltersInsideAndOutsideATransaction() throws Exception
    {
        System.setProperty("com.tibco.ep.dtm.nodeInstallDirectory", m_node.toString());
        DtmRuntimeBridge bridge = new DtmRuntimeBridge("application::levels");
        bridge.start();
        // Level 0 comes last, so it must clear both categories from every filter that level 4 left
        // set.
        for (int level : new int[] { 1, 2, 3, 4, 0 })
        {
            final int severity = level;
            bridge.onLevelChange(0x100, level);
            new Transaction("test")
            {
                @Override
                protected void run()
                {
                    bridge.onLevelChange(0x200, severity);
                }
            }.execute();
            for (int filter = 1; filter <= 4; filter++)
            {
                // Level n sets both categories in filters n through 4 and clears them below; level
                // 0 clears them everywhere. For level 2 the filters read 0, 0x300, 0x300, 0x300.
                assertEquals(level != 0 && filter >= level ? 0x300 : 0, bridge.getFilter(filter), "level " + level + " filter " + filter);
            }
        }
        bridge.stop();
    }
}
