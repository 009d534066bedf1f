/*
 * Detects whether the program runs on virtual hardware by combining several independent probes. On
 * Windows, isBrowserLockRunningOnVM combines CIM results from a caller-supplied BiFunction that
 * takes class and property names, PowerShell lookups of the BIOS serial and manufacturer through
 * CommandExecutor, a disk model check and VMRegistryChecker. The other public checks run
 * system_profiler or ioreg through a shell and read the output as a stream of lines. They look for
 * VM vendor names or for a manufacturer other than Apple. The two private instance methods launch
 * a command and wrap its standard output as a line stream.
 */
package com.dorlera.browserlock.commons.executor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VMCheckExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(VMCheckExecutor.class);
    /**
     * Vendor names searched for, ignoring case, inside system_profiler Model Identifier lines.
     */
    private static final List<String> VM_VENDORS = Arrays.asList("VMware", "VirtualBox", "Parallels");
    /**
     * Passed through /bin/sh -c, so the command string is split by the shell rather than by
     * Runtime.exec.
     */
    private static final String[] SYSTEM_PROFILER = {"/bin/sh", "-c",
            "system_profiler SPHardwareDataType"};
    private static final String[] IOREG = {"/bin/sh", "-c",
            "ioreg -rd1 -c IOPlatformExpertDevice"};
    /**
     * 50 × 1024³ = 53,687,091,200 bytes; a root whose total is exactly this counts as large
     * enough.
     */
    private static final long MIN_DISK_SIZE_BYTES = 50L * 1024 * 1024 * 1024; // 50GB
    /**
     * 1024³ = 1,073,741,824 bytes per gigabyte.
     */
    private static final long BYTES_TO_GB_DIVISOR = 1024L * 1024L * 1024;

    private VMCheckExecutor() {
    }

    /**
     * Checks if Browser Lock is running on a virtual machine (VM).
     *
     * @param runningOnVM  A hint from the caller if a VM is suspected.
     * @param cimv2Query   A functional interface to execute WMI/CIM queries.
     * @return true if a VM is detected, false otherwise.
     */
    public static boolean isBrowserLockRunningOnVM(boolean runningOnVM, BiFunction<String, String, String> cimv2Query) {
        // Both stay null if the CIM query throws; a null model then makes every containsIgnoreCase
        // check below false.
        String model = null;
        String serialNumber = null;

        try {
            model = StringUtils.trim(cimv2Query.apply("Win32_ComputerSystem", "Model"));

            // First attempt to get serial number from motherboard
            serialNumber = StringUtils.trim(cimv2Query.apply("Win32_BaseBoard", "SerialNumber"));

        } catch (RuntimeException ex) {
            LOG.error("Exception while running CIMV2 query: ", ex);
        }

        // Check if serial number is valid, otherwise use command to get BIOS serial
        boolean serialNumberInvalid = serialNumber == null || "None".equalsIgnoreCase(serialNumber) || "0".equalsIgnoreCase(serialNumber)
                || "null".equalsIgnoreCase(serialNumber) || StringUtils.isEmpty(serialNumber);

        // If serial number is invalid or empty, use command to get BIOS serial number
        if (StringUtils.isEmpty(serialNumber) || serialNumberInvalid) {
            // Runs only when the baseboard serial is null, empty, or "None", "0" or "null"
            // ignoring case; for example a baseboard serial of "None" triggers this BIOS lookup.
            try {
                // Using a command to retrieve BIOS serial number
                String serialCmdResult = CommandExecutor.executeWindowsCommand("powershell -Command \"(Get-CimInstance -ClassName Win32_BIOS).SerialNumber\"");
                // executeWindowsCommand reports failure by returning null, not by throwing, so
                // this else branch is the usual failure path.
                if (serialCmdResult != null) {
                    // Trim the result and store it
                    serialNumber = serialCmdResult.trim();
                } else {
                    LOG.error("Failed to retrieve BIOS serial number via CIM command.");
                    serialNumber = null; // Default to null if no result
                }
            } catch (RuntimeException ex) {
                LOG.error("Exception while retrieving BIOS serial number via CIM command: ", ex);
                serialNumber = null; // Default to null in case of failure
            }

            // Re-check serial number after CIM query; a BIOS serial that could not be read counts as invalid, as above
            serialNumberInvalid = StringUtils.isEmpty(serialNumber) || "None".equalsIgnoreCase(serialNumber) || "0".equalsIgnoreCase(serialNumber)
                    || "null".equalsIgnoreCase(serialNumber);
        }

        LOG.info("Check if Browserlock running on VM:  {}, {}, runningOnVM={}", model, serialNumber, runningOnVM);

        // The serial and "Virtual" model checks count only when the caller's runningOnVM hint is
        // true. For example, with runningOnVM false and model "Virtual Machine" the model does not
        // flag a VM, and evaluation moves on to the Parallels, disk, registry and QEMU checks,
        // each of which flags a VM on its own. The || chain short-circuits, so the later queries
        // run only while every earlier test is false.
        boolean modelContainsVirtual = StringUtils.containsIgnoreCase(model, "Virtual");
        boolean modelContainsParallels = StringUtils.containsIgnoreCase(model, "Parallels");

        // Any single indicator is enough to report a VM
        if ((runningOnVM && (serialNumberInvalid || modelContainsVirtual)) ||
                modelContainsParallels ||
                diskDriveModelContainsVMware(cimv2Query) ||
                VMRegistryChecker.vmRegistryExists() ||
                isManufacturerQEMU()) {
            return true;
        }

        LOG.info("Browserlock is not running on virtual machine");
        return false;
    }

    /**
     * Runs a PowerShell query for the system manufacturer. A null or empty result, or an
     * exception, yields false; only an exact match of "QEMU", after trimming and ignoring case,
     * yields true.
     */
    private static boolean isManufacturerQEMU() {
        try {
            String manufacturer = CommandExecutor.executeWindowsCommand("powershell -Command \"(Get-CimInstance -ClassName Win32_ComputerSystem).Manufacturer\"");
            if (!StringUtils.isNotEmpty(manufacturer)) return false;
            return StringUtils.equalsIgnoreCase(manufacturer.trim(), "QEMU");
        } catch (RuntimeException ex) {
            LOG.error("Exception while getting manufacturer: ", ex);
            return false;
        }
    }

    /**
     * Asks the caller's CIM query for the disk drive model and flags a VM when the model contains
     * "VMware" in any case; a query exception or a null model yields false.
     */
    private static boolean diskDriveModelContainsVMware(BiFunction<String, String, String> cimv2Query) {
        try {
            String diskDriveModel = StringUtils.trim(cimv2Query.apply("Win32_DiskDrive", "Model"));
            return StringUtils.containsIgnoreCase(diskDriveModel, "VMware");
        } catch (RuntimeException ex) {
            LOG.error("Exception while running CIMV2 query: ", ex);
            return false;
        }
    }

    /**
     * Returns true when no filesystem root reports at least MIN_DISK_SIZE_BYTES, including when
     * there are no roots at all; with roots of 40 GB and 60 GB the second meets the limit and the
     * result is false.
     */
    private static boolean isDiskSizeTooSmall() {
        boolean minimumDiskSizeMet = false;
        File[] roots = File.listRoots();

        // If no disk roots found, assume it's too small
        if (roots.length > 0) {
            for (File root : roots) {
                long totalSpace = root.getTotalSpace();
                if (totalSpace >= MIN_DISK_SIZE_BYTES) {
                    minimumDiskSizeMet = true;
                    break;
                }
            }
        }

        // Return true if NO root met the minimum size threshold
        return !minimumDiskSizeMet;
    }

    /**
     * Waits for the process to exit before wrapping its standard output, and returns null on an
     * I/O failure or interruption, so every caller must check for null.
     */
    private Stream<String> executeCommand(String... command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            return streamData(process);
        } catch (IOException | InterruptedException e) {
            LOG.error("Unable to execute command: ", e);
            return null;
        }
    }

    public static boolean isVMHardwareDetected() {
        // Matches are collected in a list because the lambdas below cannot assign a local boolean.
        List<String> listOfTargets = new ArrayList<>(Collections.emptyList());

        // A throwaway instance is created only to reach the instance helpers.
        Stream<String> fileStream = new VMCheckExecutor().executeCommand(SYSTEM_PROFILER);

        if (fileStream == null) {
            LOG.error("Unable to read stream.");
            return false;
        }

        fileStream.filter(line -> line.contains("Model Identifier")).forEach(line -> VM_VENDORS.stream()
                .forEach(vendor -> {
                    // The log call sits inside the vendor loop, so each Model Identifier line is
                    // logged once per vendor, three times in all.
                    LOG.info("Check if Browserlock running on VM: system_profiler Model Identifier={}", line);
                    if (line.toLowerCase(Locale.ENGLISH).contains(vendor.toLowerCase(Locale.ENGLISH))) {
                        LOG.error("{} Non-Apple model identifier was detected.", vendor);
                        listOfTargets.add(vendor);
                    }
                }));
        fileStream.close();
        // True when any vendor name appeared on any Model Identifier line; output with no such
        // line gives false.
        return !listOfTargets.isEmpty();
    }

    /**
     * Runs the same scan as isVMHardwareDetected, but logs each line once and treats a failure to
     * run system_profiler as a VM detection.
     */
    public static boolean isVMHardwareDetectedForMac() {
        List<String> listOfTargets = new ArrayList<>(Collections.emptyList());
        Stream<String> fileStream = new VMCheckExecutor().executeCommand(SYSTEM_PROFILER);

        if (fileStream == null) {
            LOG.error("Unable to read stream of mac system_profiler to identify hardware.");
            return true;
        }

        fileStream.filter(line -> line.contains("Model Identifier")).forEach(line -> {
            LOG.info("Check if Browserlock running on VM: system_profiler Model Identifier={}", line.trim());
            VM_VENDORS.forEach(vendor -> {
                if (line.toLowerCase(Locale.ENGLISH).contains(vendor.toLowerCase(Locale.ENGLISH))) {
                    LOG.error("{} Non-Apple model identifier was detected.", vendor);
                    listOfTargets.add(vendor);
                }
            });
        });

        fileStream.close();
        return !listOfTargets.isEmpty();
    }

    /**
     * Flags every ioreg line that contains the quoted "manufacturer" key but lacks "apple" in any
     * case; output with no manufacturer line, or a failed command, gives false.
     */
    public static boolean nonAppleManufactureDetected() {
        List<String> listOfTargets = new ArrayList<>(Collections.emptyList());
        Stream<String> fileStream = new VMCheckExecutor().executeCommand(IOREG);

        if (fileStream == null) {
            LOG.error("Unable to read stream.");
            return false;
        }

        fileStream.filter(line -> line.contains("\"manufacturer\"")).forEach(line -> {
            LOG.info("Check if Browserlock running on VM: device manufacturer={}", line);
            if (!line.toLowerCase(Locale.ENGLISH).contains("apple")) {
                LOG.error("{} Non Apple Inc. hardware was detected.", line);
                listOfTargets.add(line);
            }
        });
        fileStream.close();
        return !listOfTargets.isEmpty();
    }

    /**
     * Returns a lazy stream over the process output whose onClose closes the reader, so callers
     * must close the stream after consuming it, as the public checks do.
     */
    private Stream<String> streamData(Process process) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
            BufferedReader stdInput = new BufferedReader(inputStreamReader);
            if (stdInput == null) {
                return null;
            }
            return stdInput.lines().onClose(() -> IOUtils.closeQuietly(stdInput));
        } catch (Exception e) {
            LOG.error("Unable to execute data stream. ", e);
            return null;
        }
    }
}
