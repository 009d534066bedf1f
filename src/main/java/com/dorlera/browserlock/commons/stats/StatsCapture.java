/*
 * Logs a one-time snapshot of OS name, version and architecture, followed by JVM memory figures,
 * each time run is called. Any system not detected as macOS is treated as Windows. On that branch
 * the raw version string comes from the injected two-argument query function and is then mapped to
 * a release label. On macOS the version comes from running sw_vers. Query or process failures are
 * logged, and the remaining fields are still reported.
 */
package com.dorlera.browserlock.commons.stats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Capture system information and stats and dump via logs.
 */
public class StatsCapture implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(StatsCapture.class);

    private static final String WINDOWS = "Windows";

    private static final String MACOS = "macOS";

    private final BiFunction<String, String, String> cimv2Query;

    /**
     * Leaves the query function null; only the non-macOS branch of logSystemInfo reads it.
     */
    public StatsCapture() {
        this.cimv2Query = null;
    }

    public StatsCapture(final BiFunction<String, String, String> cimv2Query) {
        this.cimv2Query = cimv2Query;
    }

    @Override
    public void run() {
        // System info is logged first and memory second, once per run call.
        logSystemInfo();
        logMemoryStats();
    }

    private void logSystemInfo() {
        String name, version = null, arch = null;
        if (SystemUtils.IS_OS_MAC) {
            version = getLatestOSVersionForMac();
            name = MACOS;
            arch = System.getProperty("os.arch");
        } else {
            try {
                // The function is called with a class name and a property name. StringUtils.trim
                // strips surrounding whitespace and leaves null as null.
                version = StringUtils.trim(cimv2Query.apply("Win32_OperatingSystem", "Version"));
            } catch (RuntimeException ex) {
                LOG.error("Exception while running CIMV2 query: ", ex);
            }
            name = WINDOWS;
            final String processorArch = System.getenv("PROCESSOR_ARCHITECTURE");
            final String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            // && binds tighter than ||, so either variable ending in 64 gives x64. For example,
            // PROCESSOR_ARCHITECTURE=x86 with PROCESSOR_ARCHITEW6432=AMD64 yields x64, and ARM64
            // also yields x64.
            arch = processorArch != null && processorArch.endsWith("64")
                    || (wow64Arch != null && wow64Arch.endsWith("64")) ? "x64" : "x86";
            // A null or empty version is logged unchanged, without mapping.
            if (StringUtils.isNotEmpty(version)) {
                version = getWindowsVersion(version);
            }
        }
        LOG.info("System information: name={}, version={}, arch={}", name, version, arch);
    }

    /**
     * Maps a dotted version to a release label using the major (first) and build (third) parts.
     * Example: "10.0.22631" splits into 10, 0 and 22631, which fails the checks for 28000, 26200
     * and 26100 but passes 22631, giving "Windows 11 23H2".
     */
    private String getWindowsVersion(final String buildNumber) {
        try {
            String[] parts = buildNumber.split("\\.");
            // For example, "10.0" has only two parts and gets the fixed text instead of a label.
            if (parts.length < 3) {
                return "Invalid build number";
            }

            int majorVersion = Integer.parseInt(parts[0]);
            int buildVersion = Integer.parseInt(parts[2]);
            // Only major 10 is mapped; Windows 10 and 11 labels are told apart solely by build
            // number.
            return switch (majorVersion) {
                case 10 -> {
                    // Thresholds are checked in descending order, and the first match wins, so
                    // each label covers the range up to the next higher threshold.
                    if (buildVersion >= 28000) {
                        yield "Windows 11 26H2";
                    } else if (buildVersion >= 26200) {
                        yield "Windows 11 25H2";
                    } else if (buildVersion >= 26100) {
                        yield "Windows 11 24H2";
                    } else if (buildVersion >= 22631) {
                        yield "Windows 11 23H2";
                    } else if (buildVersion >= 22621) {
                        yield "Windows 11 22H2";
                    } else if (buildVersion >= 22000) {
                        yield "Windows 11 21H2";
                    } else if (buildVersion >= 19045) {
                        yield "Windows 10 22H2";
                    } else if (buildVersion >= 19044) {
                        yield "Windows 10 21H2";
                    } else if (buildVersion >= 19043) {
                        yield "Windows 10 21H1";
                    } else if (buildVersion >= 19042) {
                        yield "Windows 10 20H2";
                    } else if (buildVersion >= 19041) {
                        yield "Windows 10 2004";
                    } else if (buildVersion >= 18363) {
                        yield "Windows 10 1909";
                    } else if (buildVersion >= 18362) {
                        yield "Windows 10 1903";
                    } else if (buildVersion >= 17763) {
                        yield "Windows 10 1809";
                    } else if (buildVersion >= 17134) {
                        yield "Windows 10 1803";
                    } else if (buildVersion >= 16299) {
                        yield "Windows 10 1709";
                    } else if (buildVersion >= 15063) {
                        yield "Windows 10 1703";
                    } else if (buildVersion >= 14393) {
                        yield "Windows 10 1607";
                    } else if (buildVersion >= 10586) {
                        yield "Windows 10 1511";
                    } else if (buildVersion < 10240) {
                        yield buildNumber;
                    } else {
                        yield "Windows 10 1507";
                    }
                }
                // Any other major, for example "6.3.9600", is returned raw.
                default -> buildNumber;
            };
        } catch (Exception e) {
            return buildNumber;
        }
    }

    private void logMemoryStats() {
        final Runtime rt = Runtime.getRuntime();
        // Divided as doubles, so fractions are kept: 1536 bytes logs as 1.5.
        final double totalMemory = ((double) rt.totalMemory()) / 1024L;
        final double freeMemory = ((double) rt.freeMemory()) / 1024L;
        // Subtraction and division happen in long arithmetic before widening, so 1536 bytes
        // becomes 1.0.
        final double memoryUsage = (rt.totalMemory() - rt.freeMemory()) / 1024L;
        LOG.info("Stats (memory in kB): processors={}, totalMemory={}, freeMemory={}, memoryUsage={}", rt.availableProcessors(),
                totalMemory, freeMemory, memoryUsage);
    }

    private String getLatestOSVersionForMac() {
        StringBuilder osVersion = new StringBuilder();
        // If the tool is not executable, no process runs and an empty string is returned.
        if (Files.isExecutable(Paths.get("/usr/bin/sw_vers"))) {
            final String[] templateArray = new String[2];
            templateArray[0] = "sw_vers";
            templateArray[1] = "-productVersion";
            final ProcessBuilder processBuilder = new ProcessBuilder(templateArray);
            Process process = null;
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                LOG.error("Exception occurred while starting a new process using attributes of process builder", e);
            }
            // Reads the command's standard output; empty lines are skipped, and the rest are
            // joined with no separator.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String commandOutput;
                while ((commandOutput = br.readLine()) != null) {
                    if (StringUtils.isNotEmpty(commandOutput)) {
                        osVersion.append(commandOutput);
                    }
                }
            } catch (Exception ex) {
                LOG.error("Exception occured while reading the data to fetch the macOS version", ex);
            }
        }

        // Empty when nothing was read or reading failed.
        return osVersion.toString();
    }
}
