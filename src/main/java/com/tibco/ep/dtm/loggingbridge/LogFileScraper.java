package com.tibco.ep.dtm.loggingbridge;

import com.tibco.ep.dtm.logging.NativeLogEvent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to scrape a logfile for a user-mode domain in a cluster node.
 *
 */
class LogFileScraper implements Closeable
{
    /**
     * Character separating fields in a log file
     */
    static final String LOG_FILE_FIELD_SEPARATOR = "\\|";
    /**
     * Compared against the int array length, so an entry must split into exactly six fields.
     */
    private static final long LOG_ENTRY_NUM_FIELDS = 6;
    
    /**
     * Map subystem categories for log events in log files.  The key is the subsystem
     * code, and the value is the category code.
     */
    private final HashMap<String,Integer> m_categoryMap = new HashMap<String,Integer>();

	/**
	 * Private logger
	 */
	private static final Logger m_logger = LoggerFactory.getLogger(LogFileScraper.class);
	
    /**
     * Full path to log file
     */
    private final String m_fileName;
    
    /**
     * Value for engine name when generating a native log event
     */
    private final String m_engineName;

    /**
     * Reader for the log file.  Null until initialized.
     */
    
    private BufferedReader m_reader;
    
    /**
     * Type-ahead log line, read while looking for the
     * start of the next log entry.
     */
    private String m_peekLine = null;
    
    /**
     * Create an object associated with reading the log file fileName.
     * 
     * @param fileName  Full path to log file
     * @param engineName Engine name for the generated log events
     */
    LogFileScraper(String fileName, String engineName)
    {
    	m_fileName = fileName;
    	m_engineName = engineName;
    	
    	// Each scraper builds its own map.
    	buildCategoryMap();
    }
    
    /**
     * Initialize the reader, and skip bytes as specified
     * 
     * @param startingOffset Skip the first startingOffset bytes in the file
     */
    void initialize(long startingOffset) throws IOException
    {
		// A missing file throws FileNotFoundException, an IOException, to the caller.
		FileInputStream fstream = new FileInputStream(m_fileName);

  		// Skip the number of bytes specified by startingOffset
		fstream.skip(startingOffset);
		
		// Get the object of DataInputStream
		DataInputStream in = new DataInputStream(fstream);
		// Bytes are decoded with the platform default charset.
		m_reader = new BufferedReader(new InputStreamReader(in));
    }
    
    /**
     * Close the log file, if it was opened.
     * 
     * @throws IOException Thrown if an I/O error occurs.
     */
    @Override
    public void close() throws IOException
    {
    	if (m_reader != null)
    	{
    		m_reader.close();
    	}
    }
    
    /**
     * Read the next log line, whether or not it begins with a
     * timestamp, and return it.
     * 
     * @return String Null if nothing could be read
     * @throws IOException Thrown if an I/O error occurs.
     */
    String nextLine() throws IOException
    {
    	// A line read ahead by peek() is handed out before anything new is read, so no line is
    	// lost.
    	if (m_peekLine != null)
    	{
    		String line = m_peekLine;
    		m_peekLine = null;
    		return line;
    	}
    	
    	return m_reader.readLine(); 
    }

    /**
     * Preview the next log line without consuming it.
     * 
     * @return String Null if at end of file
     * @throws IOException Thrown if an I/O error occurs.
     */
    private String peek() throws IOException
    {
    	if (m_peekLine == null)
    	{
    		m_peekLine = m_reader.readLine();
    	}
    	return m_peekLine;
    }
    
    /**
     * Read the next log entry and return it.  An entry begins
     * with a datestamp in the log and subsequent lines which
     * don't begin with the datestamp along with the line returned
     * in the first call to this routine are appended also.
     * 
     * @return String Null if nothing could be read
     * @throws IOException Thrown if an I/O error occurs.
     */
    String nextLogEntry() throws IOException
    {
    	// The first line starts an entry even without a datestamp. If the byte offset lands
    	// mid-line, that fragment becomes its own entry.
    	String line = nextLine();

    	if (line == null)
    	{
    		return null;
    	}
    	
    	String peek;
    	// Following lines are appended with "\n" until a datestamped line or end of file.
    	while ((peek = peek()) != null && !beginsWithDateField(peek))
    	{
    		line += "\n";
    		line += nextLine();
    	}
    	
    	return line;
    }
    
    /**
     * Return the next log entry as a NativeLogEvent.  If this routine returns null,  an EOF has been
     * reached in the log file.  Entries which cannot be parsed are skipped.
     * 
     * @return NativeLogEvent Null at end of file
     * @throws IOException Thrown if an I/O error occurs.
     */
    NativeLogEvent nextLogEvent() throws IOException
    {
    	String logEntry;
    	
    	while ((logEntry = nextLogEntry()) != null)
    	{
    		// Parse the log entry into its fields
    		String[] fields = logEntry.split(LOG_FILE_FIELD_SEPARATOR);
    		// split takes a regex, hence the escaped pipe. A '|' inside the message gives more
    		// than six fields, and trailing empty fields are dropped. Such entries are logged and
    		// skipped.
    		if (fields.length != LOG_ENTRY_NUM_FIELDS)
    		{
    			// Fail
    			m_logger.warn("NativeLogBridge cannot parse boostrap log entry: " + logEntry);
    			continue;
    		}
    		
    		// Convert the various log entry fields 
    		Timestamp timestamp;
    		try
    		{
    			timestamp = Timestamp.valueOf(fields[0]);
    		}
    		catch (IllegalArgumentException ex)
    		{
    			// A malformed first field, such as a fragment left by a mid-line offset, is skipped too.
    			m_logger.warn("NativeLogBridge cannot parse boostrap log entry: " + logEntry);
    			continue;
    		}
    		int category 		= convertToCategory(fields[1]);
    		int level 			= convertToLevel(fields[2]);
    		String threadId		= fields[3];
    		// Both message fields are joined with a space; the separator between them is lost.
    		String message 		= fields[4] + ' ' + fields[5];
    		
    		// As on the runtime path, the milliseconds hold whole seconds and the micros the fraction.
    		long milliseconds = TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(timestamp.getTime()));
    		long micros = TimeUnit.NANOSECONDS.toMicros(timestamp.getNanos());
    		
    		// The engine name fills the slot the runtime path fills with the process ID.
    		return new NativeLogEvent(milliseconds, Math.toIntExact(micros), level, category, threadId, m_engineName, message, new Object[0]);
    	}
    	
    	return null;
    }
    
    /**
     * Return true if the log line begins with a datestamp, false otherwise.
     * 
     * @param line Log line
     * @return True if line begins with a datestamp
     */
    private boolean beginsWithDateField(String line)
    {
    	// matches() needs the whole string, hence the trailing ".*". The year must be 1000 to
    	// 9999, and month and day digits are only loosely checked.
    	return line.matches("[1-9][0-9][0-9][0-9]-[0-1][0-9]-[0-3][0-9] [0-2][0-9]:[0-5][0-9]:[0-5][0-9].*");
    }

    /**
     * Convert the category string from a log entry to a category
     * value for a NativeLogEvent
     * 
     * @return int Mapped category; or zero if not mapped
     */
    private int convertToCategory(String subystem)
    {
     	Integer category = m_categoryMap.get(subystem);
    	if (category == null)
    	{
    		// Unknown subsystems map to 0, which no entry in the map uses.
    		return 0;
    	}
    	
    	return category.intValue();
    }
    
    /**
     * Convert the level string from a log entry to a level
     * value for a NativeLogEvent
     * 
     * @return int Mapped level; or zero if not mapped
     */
    private int convertToLevel(String level)
    {
    	// Prefix match, so "WARNING" maps to 3. The values 1 to 4 match the levels in
    	// doLevelChange, and 2 is the INFO level tested in DtmRuntimeBridge.read.
    	if (level.startsWith("INFO"))
    	{
    		return 2;
    	}
    	else if (level.startsWith("WARN"))
    	{
    		return 3;
    	}
    	else if (level.startsWith("DEBUG"))
    	{
        		return 1;
    	}
    	else if (level.startsWith("FATAL"))
    	{
        		return 4;
    	}
    	
    	// An unknown level maps to 0 and is only logged at debug.
    	m_logger.debug("LogFileScraper(" + m_fileName + ") cannot convert level: " + level);
    	return 0;
    }
    
    /**
     * Build the category map.
     */
    private void buildCategoryMap()
    {
		// Each value is a distinct single bit, from 0x1 up to 0x4000000.
		m_categoryMap.put("SSV", 0x00000001);
		m_categoryMap.put("EDB", 0x00000002);
		m_categoryMap.put("OBJ", 0x00000004);
		m_categoryMap.put("SMT", 0x00000008);
		m_categoryMap.put("FLS", 0x00000010);
		m_categoryMap.put("DPL", 0x00000020);
		m_categoryMap.put("TMR", 0x00000040);
		m_categoryMap.put("PST", 0x00000080);
		
		m_categoryMap.put("DST", 0x00000100);
		m_categoryMap.put("COG", 0x00000200);
		m_categoryMap.put("EXP", 0x00000400);
		m_categoryMap.put("KVM", 0x00000800);
		m_categoryMap.put("STR", 0x00001000);
		m_categoryMap.put("BRK", 0x00002000);
		m_categoryMap.put("JAV", 0x00004000);
		m_categoryMap.put("SCD", 0x00008000);
		m_categoryMap.put("ENG", 0x00010000);
		m_categoryMap.put("MEM", 0x00020000);
		m_categoryMap.put("TKD", 0x00040000);
		
		m_categoryMap.put("DSV", 0x00080000);
		m_categoryMap.put("DIS", 0x00100000);
		m_categoryMap.put("DPU", 0x00200000);
		
		m_categoryMap.put("USR", 0x00400000);
		m_categoryMap.put("EVT", 0x00800000);
		m_categoryMap.put("DSC", 0x01000000);
		m_categoryMap.put("SEC", 0x02000000);
		m_categoryMap.put("ADT", 0x04000000);
    }
}
