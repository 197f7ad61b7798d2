/*
 * Stand-in for the engine's Java logging framework, which only the engine has: the source of native
 * log events that LoggingManager reads.
 */
package com.tibco.ep.dtm.logging;

/** A stream of native log events. */
public interface NativeLogBridge
{
    /** Start the bridge. */
    void start() throws LoggingException;

    /** Read without waiting. */
    NativeLogEvent[] read() throws LoggingException;

    /** Read the next event, waiting at most timeoutMilliseconds. */
    NativeLogEvent read(long timeoutMilliseconds) throws LoggingException;

    /** Called after events read have been logged. */
    void eventsLogged();

    /** Stop the bridge. */
    void stop();
}
