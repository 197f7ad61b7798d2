/*
 * Stand-in for the engine's Java logging framework, which only the engine has: what it asks of the
 * native side for trace levels and the console.
 */
package com.tibco.ep.dtm.logging;

/** Native trace levels and console. */
public interface NativeConsoleController
{
    /** Apply a new severity level to a category. */
    void onLevelChange(int categoryID, int newSeverityLevel);

    /** Give the console back to the process. */
    void restoreConsoleOutput();

    /** Take the console over for logging. */
    void redirectConsoleOutput();
}
