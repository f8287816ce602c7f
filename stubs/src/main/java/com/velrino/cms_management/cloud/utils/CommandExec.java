/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.cms_management.cloud.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Runs one command (program and arguments, no shell) with extra environment variables and hands back
 * what it wrote; a failure to start or an exit code other than 0 is a {@link CommandExecException}.
 */
public class CommandExec {

    private final Map<String, String> environment;
    private final String[] command;

    public CommandExec(Map<String, String> environment, String[] command) {
        this.environment = environment;
        this.command = command.clone();
    }

    /** Runs the command to its end; returns its output (standard output and error together). */
    public String run() throws CommandExecException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            String output = readAll(process.getInputStream());
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new CommandExecException(Arrays.toString(command) + " exited with " + exitCode + ": " + output);
            }
            return output;
        } catch (IOException e) {
            throw new CommandExecException(Arrays.toString(command) + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommandExecException(Arrays.toString(command) + " interrupted", e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static class CommandExecException extends Exception {

        private static final long serialVersionUID = 1L;

        public CommandExecException(String message) {
            super(message);
        }

        public CommandExecException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
