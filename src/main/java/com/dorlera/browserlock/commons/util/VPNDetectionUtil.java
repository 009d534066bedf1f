/*
 * Checks for a connected VPN adapter on Windows by running one PowerShell script through
 * CommandExecutor and reading its one-character answer. isVPNConnected returns false early when
 * isPVR is set or detection is disabled. Otherwise only an output of "1" gives true, and empty
 * output, any other text or an exception gives false.
 */
package com.dorlera.browserlock.commons.util;

import com.dorlera.browserlock.commons.executor.CommandExecutor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VPNDetectionUtil {
    private static final Logger LOG = LoggerFactory.getLogger(VPNDetectionUtil.class);

    // Constant definitions
    private static final String NAME = "Name";
    private static final String ADAPTER_TYPE = "AdapterType";
    private static final String SERVICE_NAME = "ServiceName";
    private static final String DESCRIPTION = "Description";
    private static final String INDEX = "Index";

    // Windows commands
    private static final String WIN_VPN_NETWORK_ADAPTER_CONFIG = """
            powershell.exe  -Command "Get-CimInstance -Class Win32_NetworkAdapterConfiguration | Select-Object -Property Description | ConvertTo-Json"\
            """;

    /**
     * Lists Description and Index, as JSON, for adapter configurations whose description contains
     * any of three substrings.
     */
    private static final String WIN_VPN_GET_INDEX = """
            powershell.exe -command "Get-CimInstance -Class Win32_NetworkAdapterConfiguration | Select-Object -Property Description, Index | Where-Object {$_.Description -like '*pangp*' -or $_.Description -like '*cisco*' -or $_.Description -like '*juniper*' }| ConvertTo-Json"\
            """;

    /**
     * Lists as JSON the adapters matched by the NetConnectionStatus = 2 filter.
     */
    private static final String WIN_VPN_COMMAND_COMPARE_INDEX = """
            powershell.exe  -Command "Get-CimInstance -Class win32_NetworkAdapter -Filter 'NetConnectionStatus = 2' | ConvertTo-Json "\
            """;

    private static final String DEVICE_ID = "DeviceID";

    // Prints '1' when a pangp, cisco, juniper or vpn adapter is connected, otherwise '0'
    private static final String vpnCommand = """
            C:\\\\Windows\\\\System32\\\\WindowsPowerShell\\\\v1.0\\\\powershell.exe -ExecutionPolicy Bypass -Command "$vpnAdapters = Get-CimInstance -ClassName Win32_NetworkAdapterConfiguration -Filter 'Description like ''%pangp%'' or Description like ''%cisco%'' or Description like ''%juniper%'' or Description like ''%vpn%'' ' | Select-Object -Property Index, Description; $connectedAdapters = Get-CimInstance -ClassName Win32_NetworkAdapter -Filter 'NetConnectionStatus = 2' | Select-Object -Property DeviceID; $vpnConnected = $vpnAdapters | Where-Object { $vpnAdapterIndex = $_.Index; $connectedAdapters | Where-Object { $_.DeviceID -eq $vpnAdapterIndex } }; if ($vpnConnected) { Write-Output '1' } else { Write-Output '0' }"\
            """;

    private VPNDetectionUtil() {
    }

    /**
     * The script joins adapter configurations whose description contains one of four substrings to
     * active adapters by matching Index against DeviceID. Nothing is cached, so every call runs
     * the command again.
     */
    public static boolean isVPNConnected(boolean isPVR, boolean isEnableVpnDetection, boolean isFirstTimeVPNCheck) {
        if (isPVR || !isEnableVpnDetection) {
            return false;
        }

        try {
            var vpnOutput = CommandExecutor.executeWindowsCommand(vpnCommand);

            if (!StringUtils.isNotEmpty(vpnOutput) || vpnOutput.equalsIgnoreCase("")) {
                return false;
            }

            // Removing line feeds and then trimming reduces outputs such as "1\n" or "1\r\n" to
            // "1" before the comparison.
            vpnOutput = vpnOutput.replaceAll("\n", "");

            if (vpnOutput.trim().equalsIgnoreCase("1")) {
                LOG.info("VPN is connected. vpnConnectionResult={}", true);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // A failed command is logged and falls through to false rather than propagating.
            LOG.error("Unable to execute powershell command for checking vpn connection", e);
        }
        return false;
    }
}
