/*
 * Lists the operating-system operations the desktop lock uses: process listing, inspection,
 * suspension and termination, taskbar, clipboard and accessibility-key control, display and
 * screen-capture checks, zoom and hot-key handling, and environment detection. NativeProxy is the
 * implementation shown, backing all of these with native code. Code such as
 * WinProcessIntegrityLogger takes a ProcessProxy parameter instead of calling NativeProxy
 * directly, so any implementation of this interface can serve it.
 */
package com.dorlera.browserlock.win.natives;

import com.dorlera.browserlock.win.monitor.MonitoredProcess;

import java.util.List;

/**
 * Interface declaration for the desktop process proxy.
 */
public interface ProcessProxy {

   /**
    * Process IDs are handled as long values throughout, matching the long parameters of the
    * per-process methods below.
    */
   public long[] getAllProcessIDs();

   public String getBackgroundProcessData(long processID, boolean suspendFlag);

   public String queryCIMV2Object(String reportType, String objClassNames);

   public boolean terminateProcess(long processID);

   public boolean suspendProcess(long processID);

   public boolean resumeProcess(long processID);

   /**
    * Returns parsed MonitoredProcess objects rather than raw strings, unlike the other process
    * queries.
    */
   public List<MonitoredProcess> getWindowedMonitoredProcesses();

   public boolean disableEaseOfAccessKeys();

   public void enableEaseOfAccessKeys();

   public boolean hideTaskBar();

   public void showTaskBar();

   public long getCurrentProcessId();

   public long getProcessIdFromName(String processName);

   public String clearClipboard();

   public String getClipboardText();

   public boolean isVirtualMachine();
   
   public int getDisplayCountSystemMetrics();
   
   public int getDisplayCountEnumDisplay();
   
   public int getDuplicateDisplayCount();
   
   public boolean isDisplayHdcpCompliant();
   
   public boolean blockScreenCapture();
   
   public boolean enableScreenCapture();

   public void clearClipboardHistory();

   public boolean isSystemSettingsSuspended(long processId);

   /**
    * Takes a process name, not an ID, unlike the other per-process methods.
    */
   public void restoreMinimizedProcess(String procName);

   public void nativeZoom(int maxZoom, boolean isAddMeetingMenuEnabled);

   public void initZoom();

   public void stopNativeZoom(boolean shouldReloadZoom, boolean forEndMeeting);
   
   public boolean triggerHotKey(int keyCode, boolean disable);
   
   public void nativeZoomAPMode(int maxZoom, boolean isAddMeetingMenuEnabled);

   public void stopNativeZoomAPMode(boolean shouldReloadZoom, boolean forEndMeeting);
   
   public boolean triggerHotKeyAPMode(int keyCode, boolean disable);

   public void allowToggle();
   
   public void allowToggleWebex();

   public String getNameFromProcessId(long blMainProcessId);
   
   public boolean checkFocusOnFileExplorer();
   
   public void isAltKeyPressed();

   public String getProcessOwnerName(long processId);

   public String getProcessIntegrityLevel(long processId);

   public void detectPeripherals();
   
   public boolean isRDPDetected();

}
