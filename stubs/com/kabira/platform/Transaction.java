/*
 * Stand-in for the engine's transactions, which only the engine has: it marks the calling thread as
 * being in a transaction while run() executes, and nothing more.
 */
package com.kabira.platform;

/** A unit of work run inside a transaction. */
public abstract class Transaction
{
    /** True on a thread while it runs a transaction */
    private static final ThreadLocal<Boolean> m_active = ThreadLocal.withInitial(() -> false);

    /** Create a transaction; this stand-in has no use for its name. */
    public Transaction(String name)
    {
    }

    /** The work done in the transaction. */
    protected abstract void run();

    /** Run run() with the calling thread marked as in a transaction. */
    public void execute()
    {
        boolean outer = m_active.get();
        m_active.set(true);
        try
        {
            run();
        }
        finally
        {
            m_active.set(outer);
        }
    }

    /** @return boolean True if the calling thread is in a transaction */
    public static boolean isActive()
    {
        return m_active.get();
    }
}
