/*
 * The start: an example that plays the engine which loads this plug-in, and nothing more. The engine's
 * settings come as system properties; standard input gives level changes and trace records.
 */
package com.tibco.ep.dtm.loggingbridge;

import com.tibco.ep.dtm.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Instant;

/** Plays the engine: loads the bridge, feeds it, and shuts logging down at the end of input. */
public final class EngineExample
{
    /** Not created. */
    private EngineExample()
    {
    }

    /**
     * Each line of standard input is either "level category severity", a level change, or
     * "engine|level|category|file|line|message", a trace record of that engine.
     */
    public static void main(String[] args) throws Exception
    {
        DtmRuntimeBridge.initialize();
        LoggingManager manager = LoggingManager.getManager();
        if (manager == null)
        {
            System.out.println("native bridge disabled: nothing started");
            return;
        }

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null)
        {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("level"))
            {
                manager.setLevel(Integer.decode(words[1]), Integer.parseInt(words[2]));
            }
            else if (!line.isBlank())
            {
                String[] fields = line.split("\\|", 6);
                Instant now = Instant.now();
                boolean queued = RuntimeBridge.log(fields[0], new RuntimeLogEvent(now.getEpochSecond(), now.getNano(),
                    Integer.parseInt(fields[1]), Integer.decode(fields[2]), Thread.currentThread().getId(),
                    ProcessHandle.current().pid(), fields[5], fields[3], Integer.parseInt(fields[4])));
                if (!queued)
                {
                    System.out.println("no bridge is started for " + fields[0] + ": record dropped");
                }
            }
        }

        for (int level = 1; level <= 4; level++)
        {
            System.out.println(String.format("filter %d: 0x%x", level, RuntimeBridge.getFilter(level)));
        }
        manager.shutdown();
    }
}
