package com.nortetix.windows;

import com.nortetix.exception.CanceledException;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WindowsRegistry {

    /**
     * Reads one value of a registry key with the Windows reg command.
     */
    public static String readRegistry(String key, String valueName) throws NoSuchRegistryEntryException {
        String output;
        try {
            output = new String(ProcessUtils.doShellCommand(new String[] {"reg", "query", key, "/v", valueName}, null, null),
                StandardCharsets.UTF_8);
        } catch (IOException | ProcessExecutionException | CanceledException e) {
            throw new NoSuchRegistryEntryException("Could not read " + key + "\\" + valueName + ": " + e);
        }
        // A value line reads: <name>    REG_SZ    <data>
        for (String line : output.split("\r?\n")) {
            String[] columns = line.trim().split("\\s{2,}|\t", 3);
            if (columns.length == 3 && columns[0].equalsIgnoreCase(valueName)) {
                return columns[2];
            }
        }
        throw new NoSuchRegistryEntryException("No value " + valueName + " under " + key);
    }
}
