package com.dorlera.browserlock.commons.executor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes an OS command and returns its standard output.
 */
public final class CommandExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(CommandExecutor.class);

    private CommandExecutor() {
    }

    /**
     * Executes a windows terminal command and returns its standard output.
     *
     * @param command Command to be executed.
     * @return Standard output of the command.
     */
    public static String executeWindowsCommand(String command) {
        try {
            // cmd.exe is run by absolute path under %SystemRoot%\System32, not resolved through
            // PATH.
            String cmdPath = getExecDir().getPath() + File.separatorChar + "cmd.exe";
            Process proc = new ProcessBuilder(cmdPath, "/c", command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Only the first non-empty stdout line is returned; stderr is discarded so that the
            // command cannot block on it. On any exception the result is null.
            return readData(proc);
        } catch (Exception e) {
            LOG.error("Unable to execute command for windows os. command={}", command, e);
            return null;
        }
    }

    /**
     * Gets cmd.exe prompt directory in windows.
     *
     * @return CMD prompt file directory
     */
    private static File getExecDir() throws IOException {
        String root = System.getenv("SystemRoot");
        // If SystemRoot is unset, root is null and the directory resolves relative to the working
        // directory.
        final File dir = new File(root, "System32");
        if (dir.exists() && dir.isDirectory()) {
            return dir;
        }
        throw new IOException("\"" + dir.getAbsolutePath()
                + "\" does not exist or is not a directory!");
    }

    /**
     * Executes a macOS terminal command and returns its standard output.
     *
     * @param command Command to be executed.
     * @return Standard output of the command.
     */
    public static String executeMacCommand(String command) {
        try {
            ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
            // stderr is merged into stdout here, so an error message can be returned as the first
            // output line.
            pb.redirectErrorStream(true);
            pb.directory(new File(System.getProperty("user.home")));

            return readData(pb.start());
        } catch (Exception e) {
            LOG.error("Unable to execute bash command for macOS. command={}", command, e);
            return null;
        }
    }

    /**
     * Reads data from the std input after executing the command.
     *
     * @param proc Process in which the command executed
     * @return First non-empty line read from input std
     */
    private static String readData(Process proc) {
        // Reading stops at the first non-empty line. The process is then destroyed, not waited on.
        try (BufferedReader stdInput =
                     new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            String commandOutput;

            while ((commandOutput = stdInput.readLine()) != null) {
                if (StringUtils.isNotEmpty(commandOutput)) {
                    return commandOutput;
                }
            }
        } catch (Exception e) {
            LOG.error("Unable to read the data after executing the command", e);
        } finally {
            proc.destroy();
        }
        return null;
    }

    /**
     * Executes the given command, or the command array when command is null, and returns its non-empty output lines.
     *
     * @param command filepath and query
     * @param cmdArray command and arguments used when command is null
     * @return non-empty output lines, or an empty list if reading fails
     */
    public static List<String> executeCommandListWindows(String command, String... cmdArray) throws IOException {
        Process proc;
        // When command is non-null, cmdArray is ignored.
        if (command != null) {
            proc = Runtime.getRuntime().exec(command);
        } else {
            proc = Runtime.getRuntime().exec(cmdArray);
        }

        try (BufferedReader stdInput =
                     new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            // All non-empty lines are returned. A read failure yields an empty list, while an exec
            // failure propagates as IOException.
            return stdInput.lines().filter(StringUtils::isNotEmpty).collect(Collectors.toList());

        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
