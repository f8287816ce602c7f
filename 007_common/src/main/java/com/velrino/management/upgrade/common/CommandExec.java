package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.TdLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs one external command (program and arguments, no shell of its own) and hands back its exit code,
 * standard output and error output.
 * <p>
 * The environment is given as {@code NAME=value} entries that replace the environment of this process
 * (entries without '=' are skipped); without entries the command gets the environment of this process.
 * Timeouts are in minutes. A command that cannot be started, is interrupted or runs past its timeout
 * (it is then killed) ends in a {@link CommandExecException}; an exit code other than 0 does so only
 * through {@link #runVerifyExitCode()}.
 */
public class CommandExec {

    /** Timeout, in minutes, of the runs that name none. */
    private static final int DEFAULT_TIMEOUT_MINUTES = 60;

    /**
     * How long, in milliseconds, the outputs are still read after the command ended (a process it left
     * running may hold them open).
     */
    private static final long OUTPUT_WAIT_MILLIS = 10000;

    private final String[] command;
    private final String[] environment;
    private final boolean logCommand;
    private final boolean logOutput;

    public CommandExec(String[] command) {
        this(command, null, false, false);
    }

    public CommandExec(String[] command, String[] environment) {
        this(command, environment, false, false);
    }

    /**
     * @param logCommand whether the command line is logged before it runs
     */
    public CommandExec(String[] command, boolean logCommand) {
        this(command, null, logCommand, false);
    }

    /**
     * @param logCommand whether the command line is logged before it runs
     */
    public CommandExec(String[] command, String[] environment, boolean logCommand) {
        this(command, environment, logCommand, false);
    }

    /**
     * @param logCommand whether the command line is logged before it runs
     * @param logOutput  whether the exit code and the output are logged after it ran
     */
    public CommandExec(String[] command, String[] environment, boolean logCommand, boolean logOutput) {
        if (command == null || command.length == 0) {
            throw new IllegalArgumentException("no command to run");
        }
        this.command = command.clone();
        this.environment = environment == null ? null : environment.clone();
        this.logCommand = logCommand;
        this.logOutput = logOutput;
    }

    /**
     * @return the timeout, in minutes, of the runs that name none
     */
    public int getDefaultTimeout() {
        return DEFAULT_TIMEOUT_MINUTES;
    }

    /**
     * Runs the command with the default timeout; the outputs come back trimmed.
     */
    public CommandExecResult run() throws CommandExecException {
        return run(false, DEFAULT_TIMEOUT_MINUTES);
    }

    /**
     * Runs the command with the default timeout.
     *
     * @param rawOutput true to get the outputs exactly as written, false to get them trimmed
     */
    public CommandExecResult run(boolean rawOutput) throws CommandExecException {
        return run(rawOutput, DEFAULT_TIMEOUT_MINUTES);
    }

    /**
     * Runs the command.
     *
     * @param rawOutput      true to get the outputs exactly as written, false to get them trimmed
     * @param timeoutMinutes how long the command may run; 0 or less for the default timeout
     */
    public CommandExecResult run(boolean rawOutput, int timeoutMinutes) throws CommandExecException {
        int minutes = timeoutMinutes > 0 ? timeoutMinutes : DEFAULT_TIMEOUT_MINUTES;
        if (logCommand) {
            TdLog.info("running command {} (timeout {} minutes)", Arrays.toString(command), minutes);
        }

        ProcessBuilder builder = new ProcessBuilder(command);
        Map<String, String> environmentMap = environmentMap();
        if (environmentMap != null) {
            builder.environment().clear();
            builder.environment().putAll(environmentMap);
        }
        int exitCode;
        StreamReader out;
        StreamReader err;
        boolean killed = false;
        Process process = null;
        try {
            process = builder.start();
            process.getOutputStream().close();
            out = new StreamReader(process.getInputStream());
            err = new StreamReader(process.getErrorStream());
            if (!process.waitFor(minutes, TimeUnit.MINUTES)) {
                process.destroyForcibly().waitFor();
                killed = true;
            }
            exitCode = process.exitValue();
            out.join(OUTPUT_WAIT_MILLIS);
            err.join(OUTPUT_WAIT_MILLIS);
        } catch (IOException e) {
            throw new CommandExecException(Arrays.toString(command) + ": " + e.getMessage(), e, null, null);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new CommandExecException(Arrays.toString(command) + " was interrupted", e, null, null);
        }
        CommandExecResult result = new CommandExecResult(exitCode, out.text(rawOutput), err.text(rawOutput));
        if (killed) {
            throw new CommandExecException(Arrays.toString(command) + " ran past " + minutes + " minutes and was killed",
                    null, result.getOutput(), result.getErrorOutput());
        }
        if (logOutput) {
            TdLog.info("command {} exited with {}; output: {}; error output: {}", Arrays.toString(command),
                    exitCode, result.getOutput(), result.getErrorOutput());
        }
        return result;
    }

    /**
     * Runs the command with the default timeout and requires exit code 0.
     *
     * @return the trimmed standard output
     */
    public String runVerifyExitCode() throws CommandExecException {
        return runVerifyExitCode(DEFAULT_TIMEOUT_MINUTES);
    }

    /**
     * Runs the command and requires exit code 0.
     *
     * @param timeoutMinutes how long the command may run; 0 or less for the default timeout
     * @return the trimmed standard output
     */
    public String runVerifyExitCode(int timeoutMinutes) throws CommandExecException {
        CommandExecResult result = run(false, timeoutMinutes);
        if (result.getExitCode() != 0) {
            throw new CommandExecException(Arrays.toString(command) + " exited with " + result.getExitCode(), null,
                    result.getOutput(), result.getErrorOutput());
        }
        return result.getOutput();
    }

    private Map<String, String> environmentMap() {
        if (environment == null || environment.length == 0) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String entry : environment) {
            int at = entry == null ? -1 : entry.indexOf('=', 1);
            if (at > 0) {
                map.put(entry.substring(0, at), entry.substring(at + 1));
            }
        }
        return map;
    }

    /**
     * Reads a stream of the process to its end on a thread of its own.
     */
    private static final class StreamReader extends Thread {

        private final InputStream in;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        StreamReader(InputStream in) {
            this.in = in;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    synchronized (bytes) {
                        bytes.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // the process went away; keep what was read
            }
        }

        String text(boolean raw) {
            String text;
            synchronized (bytes) {
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            return raw ? text : text.trim();
        }
    }

    /**
     * Exit code and outputs of a finished command.
     */
    public static class CommandExecResult {

        private final int exitCode;
        private final String output;
        private final String errorOutput;

        public CommandExecResult(int exitCode, String output, String errorOutput) {
            this.exitCode = exitCode;
            this.output = output;
            this.errorOutput = errorOutput;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() {
            return output;
        }

        public String getErrorOutput() {
            return errorOutput;
        }
    }

    /**
     * A command that could not be started, was interrupted or killed, or did not exit with the code
     * required; carries what the command wrote.
     */
    public static class CommandExecException extends Exception {

        private static final long serialVersionUID = 1L;

        private final String output;
        private final String errorOutput;

        public CommandExecException(String message, Throwable cause, String output, String errorOutput) {
            super(message, cause);
            this.output = output;
            this.errorOutput = errorOutput;
        }

        public String getOutput() {
            return output;
        }

        public String getErrorOutput() {
            return errorOutput;
        }
    }
}
