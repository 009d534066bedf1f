/*
 * Starts and stops global keyboard interception. On start it runs WindowsKeyListener, tries to
 * suppress the Start menu, picks the locked or unlocked listener from the input-monitor flag, and
 * registers it with jnativehook's GlobalScreen. It also minimizes visible magnify.exe windows when
 * native zoom is allowed. Stop undoes these steps, and the listener is kept in a field so that the
 * same instance can be removed.
 */
package com.dorlera.browserlock.win.monitor;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.listener.WindowsKeyListener;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.util.StartMenuSuppressor;

import org.jnativehook.GlobalScreen;
import org.jnativehook.keyboard.NativeKeyListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyBoardMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(KeyBoardMonitor.class);

    private boolean started = false;
    private NativeKeyListener keyListener;

    public KeyBoardMonitor() {
    }

    /**
     * Always returns true, because a failed suppression only logs a warning. started is set first,
     * so stop still removes the listener if a later step throws after registration.
     */
    public boolean startKeyMonitor(boolean isEnableInputMonitor) {

        this.started = true;

        WindowsKeyListener.start();
        boolean suppressed = StartMenuSuppressor.suppress();
        if (!suppressed) {
            LOG.warn("Start menu suppression was not applied - Windows key may open Start menu on Windows 11.");
        }

        keyListener = isEnableInputMonitor ? new KeyBoardLocked() : new KeyBoardUnlocked();

        GlobalScreen.addNativeKeyListener(keyListener);

        if (WinBrowserLockFacade.getWinBrowserLockConfig().isEnableAllowNativeZoom()) {
            final long pid = NativeProxy.getInstance().getProcessIdFromName("magnify.exe");
            // A result of -1 means no such process was found, and minimizing is then skipped.
            if (pid != -1) {
                minimizeWindowsOfProcess(pid);
            }
        }

        return true;
    }

    /**
     * Walks all top-level windows, skipping invisible ones and those owned by other processes.
     * Each callback returns true so that enumeration continues. The one IntByReference is reused
     * for every window.
     */
    private void minimizeWindowsOfProcess(long pid) {
        final User32 user32 = User32.INSTANCE;
        final IntByReference windowPid = new IntByReference(0);

        user32.EnumWindows(new WinUser.WNDENUMPROC() {
            @Override
            public boolean callback(WinDef.HWND hWnd, Pointer arg1) {
                if (!user32.IsWindowVisible(hWnd)) return true;
                user32.GetWindowThreadProcessId(hWnd, windowPid);
                if (windowPid.getValue() != pid) return true;
                boolean showResult = user32.ShowWindow(hWnd, WinUser.SW_MINIMIZE);

                // Fall back to WM_SYSCOMMAND / SC_MINIMIZE
                if (!showResult) {
                    // Used only when ShowWindow returns false. It posts the minimize request
                    // without waiting for the window to handle it.
                    user32.PostMessage(hWnd, WinUser.WM_SYSCOMMAND, new WinDef.WPARAM(WinUser.SC_MINIMIZE), new WinDef.LPARAM(0));
                }
                return true;
            }
        }, null);
    }

    /**
     * WindowsKeyListener.stop and the Start-menu restore run on every call. The native listener is
     * removed only once per start, because started guards that step.
     */
    public void stopKeyMonitor() {
        WindowsKeyListener.stop();
        StartMenuSuppressor.restore();
        if (this.started) {
            this.started = false;
            GlobalScreen.removeNativeKeyListener(keyListener);

        }
    }
}
