package com.nortetix.io;

import com.nortetix.exception.UserCanceledException;

import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ProcessUtils {

    /**
     * Runs the command and returns what it wrote to standard output. workingDirectory and input
     * (written to its standard input) may be null. A non-zero exit status throws
     * ProcessExecutionException with the command's error output; an interrupt while waiting
     * kills the process and throws UserCanceledException.
     */
    public static byte[] doShellCommand(String[] command, @Nullable File workingDirectory, @Nullable byte[] input)
        throws IOException, ProcessExecutionException, UserCanceledException
    {
        Process process = new ProcessBuilder(command).directory(workingDirectory).start();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Thread errorReader = new Thread(() -> {
            try (InputStream in = process.getErrorStream()) {
                in.transferTo(errors);
            } catch (IOException ignored) {
                // the process went away; what was read is kept
            }
        });
        errorReader.start();
        try (OutputStream out = process.getOutputStream()) {
            if (input != null) {
                out.write(input);
            }
        }
        byte[] output;
        try (InputStream in = process.getInputStream()) {
            output = in.readAllBytes();
        }
        try {
            int exitStatus = process.waitFor();
            errorReader.join();
            if (exitStatus != 0) {
                throw new ProcessExecutionException(Arrays.toString(command) + " exited with status " + exitStatus + ": "
                    + errors.toString(StandardCharsets.UTF_8), exitStatus);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw new UserCanceledException("Canceled while waiting for " + Arrays.toString(command), e);
        }
        return output;
    }
}
