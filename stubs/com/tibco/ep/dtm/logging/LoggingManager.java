/*
 * Stand-in for the engine's Java logging framework, which only the engine has: it starts each native
 * log bridge, and a reader thread appends the bridge's events as lines to the engine's log file.
 */
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The process's logging. */
public final class LoggingManager
{
    /** Date and time of a log line, to the second, in local time */
    private static final DateTimeFormatter m_timeFormat =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /** Longest wait of one read by a reader thread */
    private static final long READ_TIMEOUT_MILLISECONDS = 100L;

    /** The manager; null until initLogging */
    private static LoggingManager m_manager = null;

    /** Native trace levels and console */
    private final NativeConsoleController m_controller;

    /** Log file of each started bridge, in start order */
    private final LinkedHashMap<NativeLogBridge, Path> m_logFiles = new LinkedHashMap<NativeLogBridge, Path>();

    /** Reader thread of each started bridge */
    private final ArrayList<Thread> m_readers = new ArrayList<Thread>();

    /** False once shutdown has begun */
    private volatile boolean m_running = true;

    /** Create the manager. */
    private LoggingManager(NativeConsoleController controller)
    {
        m_controller = controller;
    }

    /** Make the manager, and have the controller take the console over. */
    public static synchronized void initLogging(NativeConsoleController controller)
    {
        m_manager = new LoggingManager(controller);
        controller.redirectConsoleOutput();
    }

    /** @return LoggingManager The manager, or null before initLogging */
    public static synchronized LoggingManager getManager()
    {
        return m_manager;
    }

    /** Start a bridge, and a daemon thread that logs its events to dataArea/sanitized engine name.log. */
    public synchronized void initNativeLogging(String engineName, Path dataArea, NativeLogBridge bridge)
        throws LoggingException
    {
        bridge.start();
        try
        {
            Files.createDirectories(dataArea);
        }
        catch (IOException ex)
        {
            throw new LoggingException("cannot create " + dataArea + ": " + ex);
        }
        Path logFile = dataArea.resolve(sanitizeEngineName(engineName) + ".log");
        m_logFiles.put(bridge, logFile);
        Thread reader = new Thread(() -> readEvents(bridge, logFile), "native log reader " + engineName);
        reader.setDaemon(true);
        m_readers.add(reader);
        reader.start();
    }

    /** Turn every character of an engine name but letters, digits, '.', '_' and '-' into '_'. */
    public static String sanitizeEngineName(String engineName)
    {
        return engineName.replaceAll("[^\\p{L}\\p{Nd}._-]", "_");
    }

    /** Engine side: change the severity level of a category. */
    public void setLevel(int categoryID, int level)
    {
        m_controller.onLevelChange(categoryID, level);
    }

    /** Engine side: end the readers, log what the bridges hold, stop them, give the console back. */
    public synchronized void shutdown() throws InterruptedException
    {
        m_running = false;
        for (Thread reader : m_readers)
        {
            reader.join();
        }
        for (Map.Entry<NativeLogBridge, Path> entry : m_logFiles.entrySet())
        {
            NativeLogBridge bridge = entry.getKey();
            try
            {
                // read() throws once nothing is left
                while (true)
                {
                    for (NativeLogEvent event : bridge.read())
                    {
                        append(entry.getValue(), event);
                    }
                    bridge.eventsLogged();
                }
            }
            catch (LoggingException end)
            {
                bridge.stop();
            }
        }
        m_controller.restoreConsoleOutput();
    }

    /** Log a bridge's events until shutdown. */
    private void readEvents(NativeLogBridge bridge, Path logFile)
    {
        try
        {
            while (m_running)
            {
                NativeLogEvent event = bridge.read(READ_TIMEOUT_MILLISECONDS);
                if (event != null)
                {
                    append(logFile, event);
                    bridge.eventsLogged();
                }
            }
        }
        catch (LoggingException ex)
        {
            System.err.println(Thread.currentThread().getName() + " ended: " + ex.getMessage());
        }
    }

    /** Append an event as "yyyy-MM-dd HH:mm:ss.micros level [thread] process 0xcategory message". */
    private static void append(Path logFile, NativeLogEvent event) throws LoggingException
    {
        String line = String.format("%s.%06d %d [%s] %s 0x%x %s%n",
            m_timeFormat.format(Instant.ofEpochMilli(event.getMilliseconds())), event.getMicroseconds(),
            event.getLevel(), event.getThreadId(), event.getProcessId(), event.getCategory(), event.getMessage());
        try
        {
            Files.writeString(logFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException ex)
        {
            throw new LoggingException("cannot write " + logFile + ": " + ex);
        }
    }
}
