package com.tibco.ep.dtm.loggingbridge;

import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.logging.LoggingException;
import com.tibco.ep.dtm.logging.LoggingManager;
import com.tibco.ep.dtm.logging.NativeConsoleController;
import com.tibco.ep.dtm.logging.NativeLogBridge;
import com.tibco.ep.dtm.logging.NativeLogEvent;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge between NativeLogging and RuntimeBridge (native shared)
 * 
 *
 */
class DtmRuntimeBridge implements NativeLogBridge, NativeConsoleController
{
	/**
	 * System property which can be set to disable native bridge initialization
	 */
	private static final String DISABLE_NATIVE_BRIDGE_INIT_PROPERTY = "com.tibco.ep.dtm.loggingbridge.disable";

	/**
	 * Set to true to disable native shared log bridge initialization; false by default
	 */
	private static final boolean m_disableBridgeInitialization = Boolean.getBoolean(DISABLE_NATIVE_BRIDGE_INIT_PROPERTY);
	/**
	 * Private logger
	 */
	private static final Logger m_logger = LoggerFactory.getLogger(DtmRuntimeBridge.class);
    
    /**
     * Engine/process name
     */
    private final String m_engineName;

    /**
     * Events scraped from a log file (if applicable, null otherwise)
     */
    private ArrayList<NativeLogEvent> m_bootstrapEvents = null;

    /**
     * Initialize the Logging and NativeLogging infrastructure
     */
    public static void initialize() throws LoggingException
    {
    	// When the disable property is set, neither Logging nor NativeLogging is initialized and
    	// no bridge is created.
    	if (m_disableBridgeInitialization)
    	{
    		return;
    	}
    	String engineName = System.getProperty("com.kabira.platform.engine.name");
    	String longName = System.getProperty("com.kabira.platform.engine.longname");
    	// The bridge reads with the long engine name, while native logging below is registered
    	// under the short name.
    	DtmRuntimeBridge bridge = new DtmRuntimeBridge(longName);
        Path engineDataArea =  Paths.get(System.getProperty("com.tibco.ep.dtm.engine.data.area"));
        // initLogging must run before getManager; the assert relies on that order.
        LoggingManager.initLogging(bridge);
        LoggingManager loggingManager = LoggingManager.getManager();
        assert loggingManager != null: "LoggingManager not initialized";
        loggingManager.initNativeLogging(engineName, engineDataArea, bridge);

        // Any separator other than "/" is treated as Windows.
        boolean isWindows = !File.separator.equals("/");


        // The administration engine also carries the swcoordadmin traffic
        // (not on Windows)
        if (engineName.equals("System::administration") && !isWindows)
        {
            // The swcoordadmin data area is a sibling of this engine's data area, named through
            // the same sanitizing as engine names.
            Path coordAdminPath = engineDataArea.resolveSibling(LoggingManager.sanitizeEngineName("System::swcoordadmin"));
            loggingManager.initNativeLogging("System::swcoordadmin", coordAdminPath, new DtmRuntimeBridge("System::swcoordadmin"));
        }
    }
    
    DtmRuntimeBridge(String engineName)
    {
    	m_engineName = engineName;
    }
    
    /**
     * Start the native logging bridge
     * 
     * @exception LoggingException Thrown if the bridge cannot be started.
     */
    @Override
    public void start() throws LoggingException
    {
    	m_logger.debug("Starting native logging bridge");
    	// The runtime bridge is started before scraping, so the scraper's starting offset is
    	// fetched from a started bridge.
    	RuntimeBridge.start(m_engineName,  8192L);

    	scrapeBootstrapEvents();

    }
    
    /**
     * Scrape the bootstrap log events from the user-mode domain's
     * log file.  Placed in m_bootstrapEvents
     */
    private void scrapeBootstrapEvents()
    {
        // The list is non-null even if scraping fails, so the first read() drains whatever was
        // collected before reaching the runtime bridge.
        m_bootstrapEvents = new ArrayList<NativeLogEvent>();
        
    	// Read the logs directory for the engine's log file
    	String logName = m_engineName;
        // Only System engines keep their full name; for others, "a::b" becomes "b", and a name
        // without ':' is kept whole because lastIndexOf returns -1.
        if (!logName.startsWith("System::"))
        {
            logName = logName.substring(logName.lastIndexOf(':')+1);
        }
        logName = LoggingManager.sanitizeEngineName(logName) + ".log";

    	Path nodePath =  Paths.get(System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory"));
    	Path bootstrapLogsPath = nodePath.resolve("logs/bootstrap/");
    	LogFileScraper scraper = new LogFileScraper(bootstrapLogsPath.resolve(logName).toString(), m_engineName);
 
    	// The scraper closes its log file when scraping ends, also on a read error.
    	try (scraper)
    	{
			scraper.initialize(RuntimeBridge.getStartingOffset());
			NativeLogEvent logEvent;
			while ((logEvent = scraper.nextLogEvent()) != null)
			{
				m_bootstrapEvents.add(logEvent);
			}
		} 
    	catch (IOException ex) 
    	{
    		// A missing or unreadable log file only logs a warning; start still succeeds, and
    		// events read before the failure are kept.
    		m_logger.warn("Native logging bridge failed to read bootstrap log events", ex);
		}
    }

    /**
     * Read the next available log event without waiting.
     * 
     * @return NativeLogEvent[] Array holding exactly one NativeLogEvent
     * 
     * @exception LoggingException Thrown if no event could be read.
     */
    @Override
    public NativeLogEvent[] read() throws LoggingException
    {
       // With a zero timeout, an empty queue gives null, and this method reports that as an
       // exception, never as an empty array.
       NativeLogEvent nativeLogEvent = read(0L);
        if (nativeLogEvent == null)
        {
            throw new LoggingException("native shared bridge stopped");
        }

        return new NativeLogEvent[] { nativeLogEvent };
    }
    
    /**
     * Read the next log event.  Scraped bootstrap events are returned first.
     * A maximum of timeoutMilliseconds will be spent waiting.
     * 
     * @param timeoutMilliseconds Maximum read time
     * @return NativeLogEvent Native log event or null if time expired
     * @exception LoggingException Thrown if the native bridge read fails.
     */
    @Override
    public NativeLogEvent read(long timeoutMilliseconds) throws LoggingException
    {
        try
        {
            // Bootstrap events come first, in file order, and ignore the timeout. The list is
            // nulled once empty so later reads skip it.
            if (m_bootstrapEvents != null)
            {
               if (!m_bootstrapEvents.isEmpty())
                {
                    return m_bootstrapEvents.remove(0);
                }
                else
                {
                    m_bootstrapEvents = null;
                }
            }

            RuntimeLogEvent runtimeLogEvent = RuntimeBridge.read(m_engineName, timeoutMilliseconds);
            if (runtimeLogEvent == null)
            {
                return null;
            }

            // Whole seconds become milliseconds and the nanosecond offset becomes microseconds,
            // e.g. 1,500,000 ns gives 1500. toIntExact throws ArithmeticException on overflow,
            // which the catch below does not handle.
            return new NativeLogEvent(
                TimeUnit.SECONDS.toMillis(runtimeLogEvent.getTimeStampSeconds()),
                Math.toIntExact(TimeUnit.NANOSECONDS.toMicros(runtimeLogEvent.getNanosecondOffset())),
                runtimeLogEvent.getLevel(),
                runtimeLogEvent.getCategoryCode(),
                String.valueOf(runtimeLogEvent.getThreadID()),
                String.valueOf(runtimeLogEvent.getProcessID()),
                
                // Info level messages carry no source location
                (runtimeLogEvent.getLevel() == 2)
                  ? runtimeLogEvent.getMessage()
                  : "("+runtimeLogEvent.getFileName()+":"+runtimeLogEvent.getLineNumber()+") "+runtimeLogEvent.getMessage(),
                new Object[0]
            );
        }
        catch (RuntimeBridgeException ex)
        {
            // Only the message text is carried into the LoggingException.
            throw new LoggingException(ex.getMessage());
        }
    }

    /**
     * Nothing is done after events are logged.
     */
    @Override
    public void eventsLogged()
    {
        // nothing to do
    }

    /**
     * Stop the runtime bridge
     */
    @Override
    public void stop()
    {
        RuntimeBridge.stop(m_engineName);
    }


    /** 
     * Apply the level change, starting a transaction if none is active.
     */
    @Override
    public void onLevelChange(final int categoryID, final int newSeverityLevel)
    {
      // The change joins the caller's transaction when one is active. Otherwise it runs in a
      // transaction of its own.
      if (Transaction.isActive())
      {
          doLevelChange(categoryID, newSeverityLevel);
      }
      else
      {
          new Transaction("native bridge onLevelChange")
          {
             @Override
            protected void run()
             {
               doLevelChange(categoryID, newSeverityLevel);
             }
          }.execute();
      }
    }

    @Override
    public void restoreConsoleOutput()
    {
        m_logger.debug("restoreConsoleOutput");
        RuntimeBridge.restoreConsoleOutput();
    }

    @Override
    public void redirectConsoleOutput()
    {
        m_logger.debug("redirectConsoleOutput");
    }
    
    int getFilter(int level)
    {
    	return RuntimeBridge.getFilter(level);
    }

    /** 
     * Must be called in a transaction.  Sets the engine trace filters
     * for the category according to the new severity level.
     */
    private void doLevelChange(int categoryID, int newSeverityLevel)
    {
    	// Level 0 removes all four filters. Level N from 1 (debug) to 4 (fatal) adds the filters
    	// for N and above and removes those below. With assertions off, an unknown level leaves
    	// the filters unchanged.
    	switch (newSeverityLevel)
    		{
    		case 0:
    			EngineAPI.removeTraceDebugFilter(m_engineName, categoryID);
    			EngineAPI.removeTraceInfoFilter(m_engineName, categoryID);
    			EngineAPI.removeTraceWarningFilter(m_engineName, categoryID);
    			EngineAPI.removeTraceFatalFilter(m_engineName, categoryID);
    			break;
    		case 1:
    			EngineAPI.addTraceDebugFilter(m_engineName, categoryID);
    			EngineAPI.addTraceInfoFilter(m_engineName, categoryID);
    			EngineAPI.addTraceWarningFilter(m_engineName, categoryID);
    			EngineAPI.addTraceFatalFilter(m_engineName, categoryID);
    			break;
    		case 2:
    			EngineAPI.removeTraceDebugFilter(m_engineName, categoryID);
    			EngineAPI.addTraceInfoFilter(m_engineName, categoryID);
    			EngineAPI.addTraceWarningFilter(m_engineName, categoryID);
    			EngineAPI.addTraceFatalFilter(m_engineName, categoryID);
    			break;
    		case 3:
    			EngineAPI.removeTraceDebugFilter(m_engineName, categoryID);
    			EngineAPI.removeTraceInfoFilter(m_engineName, categoryID);
    			EngineAPI.addTraceWarningFilter(m_engineName, categoryID);
    			EngineAPI.addTraceFatalFilter(m_engineName, categoryID);
    			break;
    		case 4:
    			EngineAPI.removeTraceDebugFilter(m_engineName, categoryID);
    			EngineAPI.removeTraceInfoFilter(m_engineName, categoryID);
    			EngineAPI.removeTraceWarningFilter(m_engineName, categoryID);
    			EngineAPI.addTraceFatalFilter(m_engineName, categoryID);
    			break;
    		default:
    		        assert false: "Unknown trace severity level: " + newSeverityLevel;
    		}
    }
}
