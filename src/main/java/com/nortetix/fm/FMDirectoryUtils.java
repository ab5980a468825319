/*
 * Finds the server's home directory and derives paths inside it. getFmsHome tries candidates in
 * order: the FMS_HOME environment variable, then a platform-specific search, and the first
 * candidate that checkResult accepts wins. checkResult accepts a directory only if it exists and
 * holds the platform's server binary. If nothing is found, getFmsHome throws
 * FileNotFoundException, and getHtdocsDir passes that on.
 */
package com.nortetix.fm;

import com.nortetix.infrastructure.Platform;
import com.nortetix.io.ProcessUtils;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class FMDirectoryUtils {
    private final static Logger log = Logger.getLogger(FMDirectoryUtils.class.getName());

    @NotNull
    public static File getFmsHome() throws FileNotFoundException {
        // ATTEMPT #1. see if environment variable was set.
        File result = checkResult(System.getenv("FMS_HOME"));
        // The variable only wins if checkResult accepts it; an unset or wrong value falls through
        // to the platform search.
        if (result != null) return result;

        // ATTEMPT #2. See if we can determine from fmserver user's home directory
        if (Platform.isMac()) {
            // The fixed Mac path is tried first; the fmserver user's home is asked for only when
            // that fails.
            result = checkResult("/Library/FileMaker Server/");
            if (result == null) {
                try {
                    // Bash expands ~fmserver to that user's home, and -n keeps echo from adding a
                    // trailing newline, which would otherwise become part of the path.
                    String fmserverHomePath = new String(ProcessUtils.doShellCommand(
                            new String[] {"/bin/bash", "-c", "/bin/echo -n ~fmserver"},
                            null, null), "utf-8");
                    result = checkResult(fmserverHomePath);
                } catch (Exception e) {
                    // A failure here is only logged, so result stays null and ends in the
                    // FileNotFoundException below.
                    log.log(Level.WARNING, "Couldn't use echo ~fmserver to get home directory", e);
                    // continue on ...
                }
            }
        } else if (Platform.isLin()) {
            // not sure how to calculate; can we read the user db from Java? This is good enough for now...
            result = new File("/opt/FileMaker/FileMaker Server");
        } else {
            // IF WE ARE HERE, ARE RUNNING ON WINDOWS. SOMETIMES THERE ARE MULTIPLE VERSIONED SUBKEYS
            try {
                List<String> versionedSubkeys = new ArrayList<>();
                // matches() needs the whole trimmed line to match, so a key named "19.6" is kept
                // while "19" or "19.6.1" is dropped.
                Pattern versionPattern = Pattern.compile("\\d+\\.\\d+");
            
                ProcessBuilder pb = new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-Command",
                    "Get-ChildItem 'HKLM:\\SOFTWARE\\FileMaker\\FileMaker Server' | ForEach-Object { $_.PSChildName }"
                );
                Process process = pb.start();
                // Reads the child key names to end of stream, one per line, before the process is
                // torn down.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        log.log(Level.FINE, "POWERSHELL OUTPUT: " + line);
                        line = line.trim();
                        if (versionPattern.matcher(line).matches()) {
                            versionedSubkeys.add(line);
                        }
                    }
                }
                process.getOutputStream().close();
                process.getErrorStream().close();
                process.destroy();
                log.log(Level.FINE, "Found these FMS registry subkeys via PowerShell: " + versionedSubkeys);
                String registryBaseKey = "HKLM\\SOFTWARE\\FileMaker\\FileMaker Server";
                // Subkeys are tried in the order PowerShell listed them, and the first
                // InstallLocation that checkResult accepts stops the loop.
                for (String version : versionedSubkeys) {
                    String fullKey = registryBaseKey + "\\" + version + "\\Services";
                    try {
                        String fmServerPath = WindowsRegistry.readRegistry(fullKey, "InstallLocation");
                        // Blank install locations are skipped, and a missing entry only moves on
                        // to the next version.
                        if (!fmServerPath.trim().isEmpty()) {
                            File candidate = new File(fmServerPath);
                            result = checkResult(candidate.getAbsolutePath());
                            if (result != null) {
                                break;
                            }
                        }
                    } catch (NoSuchRegistryEntryException e) {
                        // continue on to next iteration
                    }
                }
                // Only when the registry gave nothing are the Program Files folders tried, the
                // 64-bit one before the 32-bit one.
                if (result == null) {
                    log.info("Could not find FMS using registry. Checking Program Files");
                    // Check for FMS in 64-bit "Program Files"
                    final String PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT = System.getenv("PROGRAMFILES");
                    File programFiles64 = new File(PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT);
                    if (programFiles64.exists()) {
                        File filemakerDir64 = new File(programFiles64, "FileMaker");
                        log.info("Checking for FileMaker Server at path " + PROGRAM_FILES_DRIVE_AND_FOLDER_64BIT);
                        File fmCandidate = new File(filemakerDir64, "FileMaker Server");
                        result = checkResult(fmCandidate.getAbsolutePath());
                    }
                    if (result == null) {
                        // Check for FMS in 32-bit "Program Files"
                        final String PROGRAM_FILES_DRIVE_AND_FOLDER_32BIT = System.getenv("PROGRAMFILES(X86)");
                        File programFiles32 = new File(PROGRAM_FILES_DRIVE_AND_FOLDER_32BIT);
                        if (programFiles32.exists()) {
                            File filemakerDir32 = new File(programFiles32, "FileMaker");
                            log.info("Checking for FileMaker Server at path " + PROGRAM_FILES_DRIVE_AND_FOLDER_32BIT);
                            File fmCandidate = new File(filemakerDir32, "FileMaker Server");
                            result = checkResult(fmCandidate.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the Windows search lands here, leaving result null unless it
                // was already set.
                log.log(Level.WARNING, "Could not determine FileMaker Server location from PowerShell registry lookup; will check standard locations", e);
            }
        }
    
        // Every platform branch meets here, so all failures give the same exception.
        if (result == null) {
            throw new FileNotFoundException("Could not locate FileMaker Server directory; it may not be installed on this computer");
        }
        return result;
    }

    /**
     * Not implemented; always throws UnsupportedOperationException.
     * @param fmsHome the FileMaker Server home directory
     */
    public static String getFMSVersion(File fmsHome) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Returns null on a null path, on a missing directory, or when the server binary is missing;
     * otherwise returns the directory as given.
     */
    private static File checkResult(final String home) {
        if (home == null) return null;

        File result = new File(home);
        if (result.exists()) {
            File fmsBinary;
            if (Platform.isMac() || Platform.isLin()) {
                // On Mac and Linux, a home of H is accepted when H/Database Server/bin/fmserverd
                // exists.
                fmsBinary = new File(result, "Database Server/bin/fmserverd");
            } else {
                fmsBinary = new File(result, "Database Server\\fmserver.exe");
            }
            if (fmsBinary.exists()) return result;
        }

        return null;
    }

    /**
     * Depends on getFmsHome and therefore throws when no server home is found.
     */
    public static File getHtdocsDir() throws FileNotFoundException {
        File fmsHome = getFmsHome();
        File httpServer = new File(fmsHome, "HTTPServer");
        // Mac uses HTTPServer/htdocs and every other platform uses HTTPServer/Conf.
        if (Platform.isMac()) {
            return new File(httpServer, "htdocs");
        } else {
            return new File(httpServer, "Conf");
        }
    }
}
