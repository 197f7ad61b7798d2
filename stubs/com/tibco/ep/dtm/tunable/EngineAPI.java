/*
 * Stand-in for the engine's tunables, which only the engine has: it keeps, per engine, one trace
 * filter mask for each severity (1 debug, 2 info, 3 warning, 4 fatal) of category bits.
 */
package com.tibco.ep.dtm.tunable;

import com.kabira.platform.Transaction;

import java.util.HashMap;

/** The engine's trace filter tunables. */
public final class EngineAPI
{
    /** Filter masks of each engine, indexed by severity */
    private static final HashMap<String, int[]> m_filters = new HashMap<String, int[]>();

    /** Not created. */
    private EngineAPI()
    {
    }

    /** Set the debug filter of a category. */
    public static void addTraceDebugFilter(String engineName, int categoryID)
    {
        setFilter(engineName, 1, categoryID, true);
    }

    /** Clear the debug filter of a category. */
    public static void removeTraceDebugFilter(String engineName, int categoryID)
    {
        setFilter(engineName, 1, categoryID, false);
    }

    /** Set the info filter of a category. */
    public static void addTraceInfoFilter(String engineName, int categoryID)
    {
        setFilter(engineName, 2, categoryID, true);
    }

    /** Clear the info filter of a category. */
    public static void removeTraceInfoFilter(String engineName, int categoryID)
    {
        setFilter(engineName, 2, categoryID, false);
    }

    /** Set the warning filter of a category. */
    public static void addTraceWarningFilter(String engineName, int categoryID)
    {
        setFilter(engineName, 3, categoryID, true);
    }

    /** Clear the warning filter of a category. */
    public static void removeTraceWarningFilter(String engineName, int categoryID)
    {
        setFilter(engineName, 3, categoryID, false);
    }

    /** Set the fatal filter of a category. */
    public static void addTraceFatalFilter(String engineName, int categoryID)
    {
        setFilter(engineName, 4, categoryID, true);
    }

    /** Clear the fatal filter of a category. */
    public static void removeTraceFatalFilter(String engineName, int categoryID)
    {
        setFilter(engineName, 4, categoryID, false);
    }

    /** Engine side: read an engine's filter mask. */
    public static synchronized int getTraceFilter(String engineName, int level)
    {
        int[] filters = m_filters.get(engineName);
        return (filters == null) ? 0 : filters[level];
    }

    /** Set or clear a category's bit at a severity; IllegalStateException outside a transaction. */
    private static synchronized void setFilter(String engineName, int level, int categoryID, boolean set)
    {
        if (!Transaction.isActive())
        {
            throw new IllegalStateException("trace filters change only in a transaction");
        }
        int[] filters = m_filters.computeIfAbsent(engineName, name -> new int[5]);
        filters[level] = set ? (filters[level] | categoryID) : (filters[level] & ~categoryID);
    }
}
