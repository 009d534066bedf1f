/*
 * Counts attached keyboards, mice, receivers and similar peripherals and logs the totals. On
 * Windows, logPeripheralsWin runs a PowerShell script bundled as a classpath resource and parses
 * its key=value output into a map, reading every missing count as 0. On macOS, executeMacCommand
 * runs a shell pipeline and readData keeps its first output line only when it is a bare number.
 * Failures at each stage are logged and turn into empty, zero or null results rather than thrown
 * exceptions.
 */
package com.dorlera.browserlock.commons.util;

import com.dorlera.browserlock.commons.executor.CommandExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PeripheralsUtil {

    private static final Logger LOG = LoggerFactory.getLogger(PeripheralsUtil.class);

    private static final String CLASSIFIER_RESOURCE = "/peripherals-classify.ps1";

    /**
     * Each pipeline ends in grep -c, which prints one line holding a match count, the form
     * readData accepts.
     */
    private static final String USB_KEYBOARD_COMMAND_MAC = "ioreg -irc IOUSBHostDevice | grep -c 'USB Product Name.*USB.*Keyboard.*'";
    private static final String USB_MOUSE_COMMAND_MAC = "ioreg -irc IOUSBHostDevice | grep -c 'USB Product Name.*USB.*Mouse.*'";
    private static final String USB_RECEIVER_COMMAND_MAC = "ioreg -irc IOUSBHostDevice | grep -c 'USB Product Name.*Receiver'";

    private PeripheralsUtil() {
    }

    public static void logPeripheralsWin() {
        try {
            // Keys absent from the map, as happens when any step of the classifier fails, read as
            // 0 through getOrDefault.
            Map<String, Integer> counts = runPeripheralClassifierWin();
            int usbKeyboard = counts.getOrDefault("usbKeyboard", 0);
            int usbMouse = counts.getOrDefault("usbMouse", 0);
            int usbReceiver = counts.getOrDefault("usbReceiver", 0);
            int usbAmbiguous = counts.getOrDefault("usbAmbiguous", 0);
            int bluetoothKeyboard = counts.getOrDefault("bluetoothKeyboard", 0);
            int bluetoothMouse = counts.getOrDefault("bluetoothMouse", 0);
            int bluetoothAmbiguous = counts.getOrDefault("bluetoothAmbiguous", 0);
            LOG.info("Total number of external USB devices detected are: usbKeyboard={}, usbMouse={}, usbReceiver={}, usbAmbiguousDevice={}",
                    usbKeyboard, usbMouse, usbReceiver, usbAmbiguous);
            LOG.info("Total number of bluetooth devices detected are: bluetoothKeyboard={}, bluetoothMouse={}, bluetoothAmbiguousDevice={}",
                    bluetoothKeyboard, bluetoothMouse, bluetoothAmbiguous);
        } catch (Exception e) {
            LOG.error("Unable to log peripherals count.", e);
        }
    }

    /**
     * Returns an empty map, never null, when the script is missing, the command throws or no line
     * carries counts.
     */
    private static Map<String, Integer> runPeripheralClassifierWin() {
        Map<String, Integer> counts = new LinkedHashMap<>();

        String script = loadClassifierScript();
        if (StringUtils.isEmpty(script)) {
            LOG.warn("Peripheral classifier script could not be loaded; defaulting all counts to 0. resource={}", CLASSIFIER_RESOURCE);
            return counts;
        }

        // -EncodedCommand takes the script as Base64 of its UTF-16LE bytes.
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));

        List<String> lines;
        try {
            // -NoProfile and -NonInteractive keep PowerShell from loading the user profile or
            // waiting for input.
            lines = CommandExecutor.executeCommandListWindows(
                    null, "powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded);
        } catch (Exception e) {
            LOG.error("Unable to execute peripheral classifier; defaulting all counts to 0.", e);
            return counts;
        }

        // Use the first output line that carries the counts.
        String output = null;
        if (lines != null) {
            for (String line : lines) {
                // Other output lines are skipped; only the first line containing usbKeyboard= is
                // parsed.
                if (line != null && line.contains("usbKeyboard=")) {
                    output = line;
                    break;
                }
            }
        }

        if (StringUtils.isEmpty(output)) {
            LOG.warn("Peripheral classifier returned no parseable output; defaulting all counts to 0. lines={}", lines);
            return counts;
        }

        // Parses pairs separated by ';'. For example, 'usbKeyboard=1;usbMouse=2' gives usbKeyboard
        // 1 and usbMouse 2. A pair without '=' is skipped, a non-numeric value is logged and
        // skipped, and a repeated key keeps its last value.
        for (String pair : output.trim().split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                try {
                    counts.put(kv[0].trim(), Integer.parseInt(kv[1].trim()));
                } catch (NumberFormatException e) {
                    LOG.warn("Unable to parse peripheral count. pair={}, output={}", pair, output);
                }
            }
        }
        return counts;
    }

    /**
     * Returns null when the resource is absent or unreadable; the script is decoded as UTF-8
     * before being re-encoded for PowerShell.
     */
    private static String loadClassifierScript() {
        try (InputStream in = PeripheralsUtil.class.getResourceAsStream(CLASSIFIER_RESOURCE)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.error("Unable to read peripheral classifier script. resource={}", CLASSIFIER_RESOURCE, e);
            return null;
        }
    }

    public static String executeMacCommand(String command) {
        try {
            // The command runs through bash -c so pipes in it work, with the user's home as
            // working directory. stderr merges into stdout, so an error message can be the first
            // line readData sees.
            ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", command);
            pb.redirectErrorStream(true);
            pb.directory(new File(System.getProperty("user.home")));
            return readData(pb.start());
        } catch (Exception e) {
            LOG.error("Unable to execute peripheral OSX command", e);
        }
        return null;
    }

    /**
     * Reads only the first line: a string of digits such as '3' is returned as is, any other text
     * becomes '0', and a read failure returns null.
     */
    private static String readData(Process proc) {
        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
            Pattern pattern = Pattern.compile("^[0-9]+$");
            String commandOutput = stdInput.readLine().trim();
            if (StringUtils.isNotEmpty(commandOutput) && pattern.matcher(commandOutput).matches()) {
                return commandOutput;
            } else {
                return "0";
            }
        } catch (Exception e) {
            LOG.error("Unable to read the data after executing the peripheral OSX command ", e);
        }
        return null;
    }

}
