/*
 * Reads a hardware identifier by running a command through CommandExecutor and returning its first
 * non-empty output line. On Windows this is the registry MachineGuid or the WMI system product
 * UUID; elsewhere it is the IOPlatformUUID from ioreg, lowercased by awk.
 */
package com.dorlera.browserlock.commons.executor;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to extract and retrieves the GUID of the computer
 */
public final class MachineGuidExtractor {
    private static final Logger LOG = LoggerFactory.getLogger(MachineGuidExtractor.class);
    private static final String WIN_MACHINE_GUID_COMMAND =
            "powershell (Get-ItemProperty registry::HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Cryptography\\ -Name MachineGuid).MachineGUID";
    private static final String WIN_MACHINE_UUID_COMMAND =
            "powershell (Get-WmiObject -Class Win32_ComputerSystemProduct).UUID";
    private static final String OSX_MACHINE_GUID_COMMAND =
            "ioreg -rd1 -c IOPlatformExpertDevice | awk -F\\\" '/IOPlatformUUID/{print tolower($(NF-1))}'";

    private MachineGuidExtractor() {
    }

    public static String getMachineGuid() {
        // Starts as an empty string, but the executor returns null instead of throwing when the
        // command fails, so callers can receive null as well as a value.
        String machineGuid = "";
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                machineGuid = CommandExecutor.executeWindowsCommand(
                        WIN_MACHINE_GUID_COMMAND);
            } catch (Exception e) {
                LOG.error("Error executing command to fetch Machine GUID.", e);
            }
        } else {
            // Every OS other than Windows takes this branch, not only macOS.
            try {
                machineGuid = CommandExecutor.executeMacCommand(OSX_MACHINE_GUID_COMMAND);
            } catch (Exception e) {
                LOG.error("Error executing command to fetch Machine GUID.", e);
            }
        }
        return machineGuid;
    }

    public static String getMachineUuid() {
        String machineUuid = "";
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                machineUuid = CommandExecutor.executeWindowsCommand(
                        WIN_MACHINE_UUID_COMMAND);
            } catch (Exception e) {
                LOG.error("Error executing command to fetch Machine UUID.", e);
            }
        }
        // Outside Windows no command runs, so the empty string is returned unchanged.
        return machineUuid;
    }
}
