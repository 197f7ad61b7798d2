/*
 * Checks how LogFileScraper turns a bootstrap log into NativeLogEvents. Entries are pipe-separated
 * with six fields (timestamp, category, level, thread, file:line, message), and lines without a
 * timestamp continue the previous entry. Scraping starts at the offset given to initialize(). Each
 * test writes its file into a fresh temporary folder, builds a scraper whose second argument
 * becomes every event's process id, and pulls events until nextLogEvent() returns null.
 */
package com.tibco.ep.dtm.loggingbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.ep.dtm.logging.NativeLogEvent;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules by which bootstrap log entries become events.
 *
 */
class LogFileScraperTest
{
    /**
     * Folder of the test's log files
     */
    @TempDir
    Path m_logs;

    /**
     * Write a log file and open a scraper on it.
     */
    private LogFileScraper scraper(String content, long startingOffset) throws Exception
    {
        Path log = m_logs.resolve("engine.log");
        Files.writeString(log, content);
        LogFileScraper scraper = new LogFileScraper(log.toString(), "engine");
        // A file that does not exist makes this step or the constructor throw, as the last test
        // shows.
        scraper.initialize(startingOffset);
        return scraper;
    }

    @Test
    void startingOffsetSkipsEarlierRunsAndContinuationLinesJoinTheirEntry() throws Exception
    {
        String earlier = "2026-12-15 08:00:00.000000|ENG|INFO|main|a.cpp:1|earlier run\n";
        // The offset equals the length of the earlier run's line (all ASCII, so characters equal
        // bytes), so reading starts exactly at this run's first entry.
        LogFileScraper scraper = scraper(earlier + "2026-12-16 10:00:00.000000|ENG|INFO|main|b.cpp:2|first\nsecond\n"
            + "2026-12-16 10:00:01.000000|ENG|INFO|main|c.cpp:3|next\n", earlier.length());
        // The continuation line "second" is joined to its entry with a newline.
        assertEquals("b.cpp:2 first\nsecond", scraper.nextLogEvent().getMessage());
        assertEquals("c.cpp:3 next", scraper.nextLogEvent().getMessage());
        // End of file gives null, not an exception.
        assertNull(scraper.nextLogEvent());
    }

    @Test
    void fieldsBecomeCategoryLevelTimeThreadAndMessage() throws Exception
    {
        LogFileScraper scraper = scraper("2026-12-16 10:00:00.123456|JAV|DEBUG|t1|a.cpp:1|m\n"
            + "2026-12-16 10:00:00.000000|ADT|INFO|t1|a.cpp:1|m\n"
            + "2026-12-16 10:00:00.000000|SSV|WARNING|t1|a.cpp:1|m\n"
            + "2026-12-16 10:00:00.000000|XYZ|FATAL|t1|a.cpp:1|m\n"
            + "2026-12-16 10:00:00.000000|JAV|TRACE|t1|a.cpp:1|m\n", 0L);
        NativeLogEvent first = scraper.nextLogEvent();
        // The timestamp is read in the system default zone, so the expected milliseconds are
        // computed the same way; the six-digit fraction becomes the microseconds, 123456.
        long seconds = LocalDateTime.of(2026, 12, 16, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // JAV maps to 0x4000 and DEBUG to 1, and the message is file:line, a space, then the text.
        assertEquals(List.of(seconds, 123456, 0x4000, 1, "t1", "engine", "a.cpp:1 m"), List.of(first.getMilliseconds(),
            first.getMicroseconds(), first.getCategory(), first.getLevel(), first.getThreadId(), first.getProcessId(), first.getMessage()));
        // Expected mappings: ADT gives 0x4000000 with INFO 2, SSV gives 0x1 with WARNING 3, the
        // unknown XYZ gives 0 with FATAL 4, and the unknown level TRACE gives 0.
        for (List<Integer> categoryAndLevel : List.of(List.of(0x4000000, 2), List.of(0x1, 3), List.of(0, 4), List.of(0x4000, 0)))
        {
            NativeLogEvent event = scraper.nextLogEvent();
            assertEquals(categoryAndLevel, List.of(event.getCategory(), event.getLevel()));
        }
    }

    @Test
    void entriesWithoutSixFieldsOrADateAreSkippedAndAMissingFileThrows() throws Exception
    {
        // Offset 11 skips "2026-12-16 ", so reading begins at "09:00:00..." with no full date, and
        // that partial line is dropped.
        LogFileScraper scraper = scraper("2026-12-16 09:00:00.000000|ENG|INFO|main|a.cpp:1|cut mid-line\n"
            + "2026-12-16 10:00:00.000000|ENG|INFO|main|five fields\n"
            + "2026-12-16 10:00:01.000000|ENG|INFO|main|a|b|seven fields\n"
            + "2026-12-16 10:00:02.000000|ENG|INFO|main|a.cpp:1|six fields\n", 11L);
        // The five-field and seven-field entries are skipped as well, leaving only the six-field
        // one.
        assertEquals("a.cpp:1 six fields", scraper.nextLogEvent().getMessage());
        assertNull(scraper.nextLogEvent());

        // Constructing and initializing a scraper on a file that does not exist must throw
        // FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new LogFileScraper(m_logs.resolve("none.log").toString(), "engine").initialize(0L));
    }
}
