/*
 * Checked exception that the runtime bridge code raises with a message, as RuntimeBridge.read does
 * for an engine whose bridge is not started.
 */
package com.tibco.ep.dtm.loggingbridge;

/**
 * Thrown when the native runtime bridge fails, e.g. when an engine's bridge is not started.
 *
 */
class RuntimeBridgeException extends Exception
{
    /**
     * Serialization version
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create the exception.
     * 
     * @param message What failed
     */
    RuntimeBridgeException(String message)
    {
        super(message);
    }
}
