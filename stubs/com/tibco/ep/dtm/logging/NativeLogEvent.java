/*
 * Stand-in for the engine's Java logging framework, which only the engine has: one native log event.
 */
package com.tibco.ep.dtm.logging;

/** One native log event. */
public class NativeLogEvent
{
    /** Time since the epoch, in milliseconds */
    private final long m_milliseconds;

    /** Fraction of the second, in microseconds */
    private final int m_microseconds;

    /** Severity, 1 (debug) to 4 (fatal) */
    private final int m_level;

    /** Category bit */
    private final int m_category;

    /** Thread id */
    private final String m_threadId;

    /** Process id */
    private final String m_processId;

    /** Message */
    private final String m_message;

    /** Create an event. */
    public NativeLogEvent(long milliseconds, int microseconds, int level, int category,
        String threadId, String processId, String message, Object[] arguments)
    {
        m_milliseconds = milliseconds;
        m_microseconds = microseconds;
        m_level = level;
        m_category = category;
        m_threadId = threadId;
        m_processId = processId;
        m_message = message;
    }

    /** @return long Time since the epoch, in milliseconds */
    public long getMilliseconds()
    {
        return m_milliseconds;
    }

    /** @return int Fraction of the second, in microseconds */
    public int getMicroseconds()
    {
        return m_microseconds;
    }

    /** @return int Severity */
    public int getLevel()
    {
        return m_level;
    }

    /** @return int Category bit */
    public int getCategory()
    {
        return m_category;
    }

    /** @return String Thread id */
    public String getThreadId()
    {
        return m_threadId;
    }

    /** @return String Process id */
    public String getProcessId()
    {
        return m_processId;
    }

    /** @return String Message */
    public String getMessage()
    {
        return m_message;
    }
}
