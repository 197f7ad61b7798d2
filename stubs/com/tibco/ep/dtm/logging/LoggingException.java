/*
 * Stand-in for the engine's Java logging framework, which only the engine has: its checked exception.
 */
package com.tibco.ep.dtm.logging;

/** Thrown when logging fails. */
public class LoggingException extends Exception
{
    /** Serialization version */
    private static final long serialVersionUID = 1L;

    /** Create the exception. */
    public LoggingException(String message)
    {
        super(message);
    }
}
