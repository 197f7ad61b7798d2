/*
 * Stand-in for the engine's native shared-memory trace bridge, which only the engine has: each
 * started engine gets a bounded queue of trace records that the engine side fills with log().
 */
package com.tibco.ep.dtm.loggingbridge;

import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** The engine's native trace stream. */
final class RuntimeBridge
{
    /** System property the engine passes: where this run's entries begin in the bootstrap log */
    static final String STARTING_OFFSET_PROPERTY = "com.tibco.ep.dtm.loggingbridge.startingOffset";

    /** Queue of trace records of each started engine */
    private static final ConcurrentHashMap<String, BlockingQueue<RuntimeLogEvent>> m_queues =
        new ConcurrentHashMap<String, BlockingQueue<RuntimeLogEvent>>();

    /** Standard output the process began with */
    private static final PrintStream m_out = System.out;

    /** Standard error the process began with */
    private static final PrintStream m_err = System.err;

    /** This process's own engine, the first one started; null when none runs */
    private static String m_ownEngine = null;

    /** Not created. */
    private RuntimeBridge()
    {
    }

    /** Open the bridge of an engine. */
    static synchronized void start(String engineName, long capacity)
    {
        m_queues.put(engineName, new ArrayBlockingQueue<RuntimeLogEvent>(Math.toIntExact(capacity)));
        if (m_ownEngine == null)
        {
            m_ownEngine = engineName;
        }
    }

    /** Next record of an engine, waiting up to the timeout (0: no wait), or null; throws if not started. */
    static RuntimeLogEvent read(String engineName, long timeoutMilliseconds) throws RuntimeBridgeException
    {
        BlockingQueue<RuntimeLogEvent> queue = m_queues.get(engineName);
        if (queue == null)
        {
            throw new RuntimeBridgeException("runtime bridge not started for " + engineName);
        }
        try
        {
            return queue.poll(timeoutMilliseconds, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Close the bridge of an engine. */
    static synchronized void stop(String engineName)
    {
        m_queues.remove(engineName);
        if (engineName.equals(m_ownEngine))
        {
            m_ownEngine = null;
        }
    }

    /** @return long Byte offset where this run's entries begin in the bootstrap log; 0 when unset */
    static long getStartingOffset()
    {
        return Long.getLong(STARTING_OFFSET_PROPERTY, 0L);
    }

    /** @return int Trace filter mask at a severity (1 to 4) of this process's own engine */
    static synchronized int getFilter(int level)
    {
        return EngineAPI.getTraceFilter(m_ownEngine, level);
    }

    /** Set standard output and error back to the streams the process began with. */
    static void restoreConsoleOutput()
    {
        System.setOut(m_out);
        System.setErr(m_err);
    }

    /** Engine side: queue a record for an engine; false when it is dropped (not started, or full). */
    static boolean log(String engineName, RuntimeLogEvent event)
    {
        BlockingQueue<RuntimeLogEvent> queue = m_queues.get(engineName);
        return queue != null && queue.offer(event);
    }
}
