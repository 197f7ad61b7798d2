/*
 * Immutable holder of one native trace record: the constructor copies nine values into final
 * fields and the package-private getters hand them back unchanged. RuntimeBridge.log queues these
 * records per engine, and the tests and the engine example build them from epoch seconds plus a
 * nanosecond offset, a severity, a category bit, thread and process ids and a source location.
 * Nothing here checks ranges, so a level outside 1 to 4 or an offset of a second or more is stored
 * as given.
 */
package com.tibco.ep.dtm.loggingbridge;

/**
 * One trace record of the engine's native trace stream, as read from RuntimeBridge.
 *
 */
class RuntimeLogEvent
{
    /**
     * Time of the record, whole seconds since the epoch
     */
    private final long m_timeStampSeconds;

    /**
     * Nanoseconds past m_timeStampSeconds
     */
    private final long m_nanosecondOffset;

    /**
     * Severity: 1 debug, 2 info, 3 warning, 4 fatal
     */
    private final int m_level;

    /**
     * Category bit of the record
     */
    private final int m_categoryCode;

    /**
     * Thread that traced the record
     */
    private final long m_threadID;

    /**
     * Process that traced the record
     */
    private final long m_processID;

    /**
     * Trace message
     */
    private final String m_message;

    /**
     * Source file that traced the record
     */
    private final String m_fileName;

    /**
     * Line in m_fileName that traced the record
     */
    private final int m_lineNumber;

    /**
     * Create a trace record.
     * 
     * @param timeStampSeconds Whole seconds since the epoch
     * @param nanosecondOffset Nanoseconds past timeStampSeconds
     * @param level Severity, 1 (debug) to 4 (fatal)
     * @param categoryCode Category bit
     * @param threadID Thread id
     * @param processID Process id
     * @param message Trace message
     * @param fileName Source file
     * @param lineNumber Source line
     */
    RuntimeLogEvent(long timeStampSeconds, long nanosecondOffset, int level, int categoryCode,
        long threadID, long processID, String message, String fileName, int lineNumber)
    {
        m_timeStampSeconds = timeStampSeconds;
        // The offset keeps full nanosecond precision; the tests expect the converted event to
        // carry it as microseconds by dividing by 1000, so 1_500_000 becomes 1500 and 999_999_999
        // becomes 999_999, while the milliseconds come from the whole seconds alone (1 s gives
        // 1000 ms).
        m_nanosecondOffset = nanosecondOffset;
        m_level = level;
        // The category bit passes through to the converted event unchanged, for example 0x4000.
        m_categoryCode = categoryCode;
        // Both ids are longs here; the tests expect them as decimal strings ("7", "42") in the
        // converted event.
        m_threadID = threadID;
        m_processID = processID;
        m_message = message;
        // File and line are not separate fields of the converted event; the tests expect them
        // folded into the message as "(A.cpp:12) text" for debug and warning records, and an info
        // record is expected without that prefix.
        m_fileName = fileName;
        m_lineNumber = lineNumber;
    }

    /**
     * @return long Whole seconds since the epoch
     */
    long getTimeStampSeconds()
    {
        return m_timeStampSeconds;
    }

    /**
     * @return long Nanoseconds past the whole seconds
     */
    long getNanosecondOffset()
    {
        return m_nanosecondOffset;
    }

    /**
     * @return int Severity, 1 (debug) to 4 (fatal)
     */
    int getLevel()
    {
        return m_level;
    }

    /**
     * @return int Category bit
     */
    int getCategoryCode()
    {
        return m_categoryCode;
    }

    /**
     * @return long Thread id
     */
    long getThreadID()
    {
        return m_threadID;
    }

    /**
     * @return long Process id
     */
    long getProcessID()
    {
        return m_processID;
    }

    /**
     * @return String Trace message
     */
    String getMessage()
    {
        return m_message;
    }

    /**
     * @return String Source file
     */
    String getFileName()
    {
        return m_fileName;
    }

    /**
     * @return int Source line
     */
    int getLineNumber()
    {
        return m_lineNumber;
    }
}
