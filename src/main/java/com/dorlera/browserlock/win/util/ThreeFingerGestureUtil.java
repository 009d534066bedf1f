package com.dorlera.browserlock.win.util;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disables Windows three-finger and four-finger touchpad gestures through the Precision Touchpad registry keys:
 * HKCU\Software\Microsoft\Windows\CurrentVersion\PrecisionTouchPad
 *
 * - Only writes values that are not already 0 (idempotent).
 * - Creates the Precision Touchpad key if missing.
 * - Refreshes the user shell so the changes take effect.
 * - Saves the original gesture values so they can be restored only when BrowserLock changed them.
 */
public final class ThreeFingerGestureUtil {

    /**
     * All public methods are static synchronized, so the snapshot fields below are guarded by the
     * class lock.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ThreeFingerGestureUtil.class);

    private static final String PTP_REG_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\PrecisionTouchPad";

    private static final String THREE_FINGER_TAP = "ThreeFingerTapEnabled";
    private static final String THREE_FINGER_SLIDE = "ThreeFingerSlideEnabled";
    private static final String FOUR_FINGER_TAP = "FourFingerTapEnabled";
    private static final String FOUR_FINGER_SLIDE = "FourFingerSlideEnabled";

    /**
     * -1 means not yet captured; read together with the matching present flag.
     */
    private static int originalThreeTapValue = -1;
    private static int originalThreeSlideValue = -1;
    private static int originalFourTapValue = -1;
    private static int originalFourSlideValue = -1;

    /**
     * Records whether each value existed, so restore deletes values this class created instead of
     * leaving them at 0.
     */
    private static boolean originalThreeTapPresent;
    private static boolean originalThreeSlidePresent;
    private static boolean originalFourTapPresent;
    private static boolean originalFourSlidePresent;

    /**
     * The snapshot is taken once per process lifetime; later disables must not capture the
     * already-zeroed values.
     */
    private static boolean snapshotCaptured = false;
    private static boolean wasAlreadyDisabled = false;
    /**
     * Set only after a full restore succeeds, so a failed restore can be tried again.
     */
    private static boolean restoreAlreadyDone = false;

    private ThreeFingerGestureUtil() {
    }

    /** Disable three-finger and four-finger gestures. Snapshots the original values on first call. Idempotent. */
    public static synchronized boolean disable() {
        LOG.info("Checking three-finger touchpad gesture state...");
        try {
            // Creating the key first lets the writes below succeed on machines that never had it.
            ensureKeyExists();

            if (!snapshotCaptured) {
                // Capture the original values once.
                wasAlreadyDisabled = false;
                originalThreeTapPresent = valueExists(THREE_FINGER_TAP);
                originalThreeSlidePresent = valueExists(THREE_FINGER_SLIDE);
                originalFourTapPresent = valueExists(FOUR_FINGER_TAP);
                originalFourSlidePresent = valueExists(FOUR_FINGER_SLIDE);

                // A missing value counts as 1 (on), so a missing value alone stops the "already
                // disabled" shortcut.
                originalThreeTapValue = readInt(THREE_FINGER_TAP, 1);
                originalThreeSlideValue = readInt(THREE_FINGER_SLIDE, 1);
                originalFourTapValue = readInt(FOUR_FINGER_TAP, 1);
                originalFourSlideValue = readInt(FOUR_FINGER_SLIDE, 1);

                // Check before any write whether every gesture is already off.
                if (originalThreeTapValue == 0 && originalThreeSlideValue == 0
                        && originalFourTapValue == 0 && originalFourSlideValue == 0) {
                    LOG.info("Three/four-finger gestures are already disabled - no action needed, restore will be skipped.");
                    wasAlreadyDisabled = true;
                    snapshotCaptured = true;
                    return true;
                }
                snapshotCaptured = true;
            }

            // Always ensure gestures are disabled — writeIfChanged() skips keys already at 0.
            boolean changed = false;
            changed |= writeIfChanged(THREE_FINGER_TAP, 0);
            changed |= writeIfChanged(THREE_FINGER_SLIDE, 0);
            changed |= writeIfChanged(FOUR_FINGER_TAP, 0);
            changed |= writeIfChanged(FOUR_FINGER_SLIDE, 0);
            // The shell (and explorer) is restarted only when a value was actually written.
            if (changed) {
                refreshUserShellStrong();
            }
            LOG.info("Three/four-finger gestures disabled successfully.");
            return true;
        } catch (Exception e) {
            LOG.error("Failed to disable three-finger gestures.", e);
            return false;
        }
    }

    /**
     * Re-applies the disabled gesture state WITHOUT overwriting the original snapshot.
     * The shell is only refreshed when a value actually had to be written.
     * Delegates to {@link #disable()} when the snapshot has not been captured yet.
     */
    public static synchronized void reApplyDisabled() {
        LOG.info("Re-applying three/four-finger gesture disabled state (without overwriting snapshot)...");
        if (!snapshotCaptured) {
            LOG.info("Snapshot not yet captured — delegating to disable() to capture original state first.");
            // Lets callers use reApplyDisabled() before disable() without losing the original
            // state.
            disable();
            return;
        }
        try {
            ensureKeyExists();
            boolean changed = false;
            // Non-short-circuit |= so all four values are written even after the first one
            // changes.
            changed |= writeIfChanged(THREE_FINGER_TAP, 0);
            changed |= writeIfChanged(THREE_FINGER_SLIDE, 0);
            changed |= writeIfChanged(FOUR_FINGER_TAP, 0);
            changed |= writeIfChanged(FOUR_FINGER_SLIDE, 0);
            if (changed) {
                refreshUserShellStrong();
                LOG.info("Three/four-finger gestures re-disabled successfully.");
            } else {
                LOG.debug("Three/four-finger gestures already disabled - no shell refresh needed.");
            }
        } catch (Exception e) {
            LOG.error("Failed to re-apply disabled state for three/four-finger gestures.", e);
        }
    }

    /** Restore the original (pre-BrowserLock) three-finger and four-finger gesture values. */
    public static synchronized void restore() {
        // Makes restore() run at most once after it succeeds.
        if (restoreAlreadyDone) return;
        // Nothing to restore if BrowserLock didn't change anything.
        if (wasAlreadyDisabled) {
            LOG.info("Three/four-finger gestures were already disabled before BrowserLock started - skipping restore.");
            return;
        }
        if (!snapshotCaptured) {
            LOG.info("No saved gesture snapshot found - skipping restore.");
            return;
        }
        try {
            ensureKeyExists();
            // Each value goes back to its old number, or is deleted if it did not exist before.
            restoreOrDelete(THREE_FINGER_TAP, originalThreeTapPresent, originalThreeTapValue);
            restoreOrDelete(THREE_FINGER_SLIDE, originalThreeSlidePresent, originalThreeSlideValue);
            restoreOrDelete(FOUR_FINGER_TAP, originalFourTapPresent, originalFourTapValue);
            restoreOrDelete(FOUR_FINGER_SLIDE, originalFourSlidePresent, originalFourSlideValue);
            // Explorer is restarted so the restored values take effect.
            refreshUserShellStrong();
            restoreAlreadyDone = true;
            LOG.info("Restored Three/four-finger gestures successfully.");
        } catch (Exception e) {
            LOG.error("Failed to restore three/four-finger gestures.", e);
        }
    }

    // -----------------------
    // Registry helpers
    // -----------------------

    private static void ensureKeyExists() {
        // Opens HKCU, so this only affects the current user's settings.
        if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, PTP_REG_KEY)) {
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, PTP_REG_KEY);
        }
    }

    private static int readInt(String name, int defaultValue) {
        try {
            if (!Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, PTP_REG_KEY, name)) {
                return defaultValue;
            }
            return Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, PTP_REG_KEY, name);
        } catch (Exception e) {
            // Read errors fall back to the default, so a broken value is treated like a missing
            // one.
            LOG.warn("Could not read registry value [{}] - using default {}.", name, defaultValue, e);
            return defaultValue;
        }
    }

    private static boolean valueExists(String name) {
        return Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, PTP_REG_KEY, name);
    }

    /**
     * Writes a registry DWORD only when the value is not already {@code desiredValue}.
     * Skipping unchanged keys avoids an unnecessary shell restart
     * in the common case where gestures are already at the desired state.
     *
     * @return {@code true} if the key was actually written; {@code false} if it was already correct.
     */
    private static boolean writeIfChanged(String name, int desiredValue) {
        // MIN_VALUE as the default means a missing value never equals the desired one, so it gets
        // written; with a default of 0 it would be skipped.
        int current = readInt(name, Integer.MIN_VALUE);
        if (current != desiredValue) {
            Advapi32Util.registrySetIntValue(WinReg.HKEY_CURRENT_USER, PTP_REG_KEY, name, desiredValue);
            return true;
        }
        LOG.debug("Registry [{}] already = {} - skipped.", name, desiredValue);
        return false;
    }

    private static void deleteIfExists(String name) {
        // Checking first avoids an error from deleting a value that is not there.
        if (valueExists(name)) {
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, PTP_REG_KEY, name);
        }
    }

    private static void restoreOrDelete(String name, boolean originallyPresent, int originalValue) {
        if (originallyPresent) {
            writeIfChanged(name, originalValue);
        } else {
            deleteIfExists(name);
        }
    }

    /**
     * Strong shell refresh:
     *  1) WM_SETTINGCHANGE broadcast
     *  2) Stop ShellExperienceHost
     *  3) Stop explorer
     */
    private static void refreshUserShellStrong() {
        // Broadcasts WM_SETTINGCHANGE (0x1A) to all top-level windows (0xffff) with a 5000 ms
        // timeout, then kills ShellExperienceHost and explorer so they reload the settings.
        String ps = String.join("\n",
                "$ErrorActionPreference='SilentlyContinue'",
                "$code=@'",
                "using System; using System.Runtime.InteropServices;",
                "public static class NativeMethods {",
                "  [DllImport(\"user32.dll\",SetLastError=true,CharSet=CharSet.Auto)]",
                "  public static extern IntPtr SendMessageTimeout(IntPtr hWnd,uint Msg,UIntPtr wParam,IntPtr lParam,uint fuFlags,uint uTimeout,out UIntPtr lpdwResult);",
                "}",
                "'@",
                "Add-Type -TypeDefinition $code -ErrorAction SilentlyContinue | Out-Null",
                "$out=[UIntPtr]::Zero",
                "[void][NativeMethods]::SendMessageTimeout([IntPtr]0xffff,0x1A,[UIntPtr]::Zero,[IntPtr]::Zero,0x2,5000,[ref]$out)",
                "Start-Sleep -Milliseconds 200",
                "Get-Process ShellExperienceHost -ErrorAction SilentlyContinue | Stop-Process -Force",
                "Start-Sleep -Milliseconds 300",
                "Get-Process explorer -ErrorAction SilentlyContinue | Stop-Process -Force"
        );
        // 12 s covers the 5 s broadcast timeout, the 0.5 s of sleeps and PowerShell start-up.
        runPowerShell(ps, Duration.ofSeconds(12));
    }

    private static void runPowerShell(String script, Duration timeout) {
        try {
            // -NoProfile keeps user profile scripts out of the run; the script is passed inline
            // with -Command.
            ProcessBuilder pb = new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-ExecutionPolicy", "Bypass",
                    "-Command", script
            );
            // Merge stderr into stdout so we can drain a single stream and log diagnostics.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Drain stdout on a background thread so the pipe buffer can't fill up and block the process.
            Thread drainer = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        LOG.debug("[powershell] {}", line);
                    }
                } catch (Exception e) {
                    LOG.debug("PowerShell stdout drainer interrupted.", e);
                }
            });
            // As a daemon, the drainer never keeps the JVM alive if the pipe stays open.
            drainer.setDaemon(true);
            drainer.start();
            // On timeout the process is killed; completion and exit code are otherwise not
            // checked.
            boolean finished = p.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (!finished) {
                LOG.warn("PowerShell script timed out after {}ms — force destroying process.", timeout.toMillis());
                p.destroyForcibly();
            }
        } catch (Exception e) {
            LOG.warn("PowerShell operation encountered an issue.", e);
        }
    }
}
