/*
 * Bridges Java calls to a native library loaded as BLNative: nearly every operation is declared
 * native and bound to that library when the class is initialized. Only
 * getWindowedMonitoredProcesses has Java logic, turning each string from the private native
 * getWindowProcesses into a MonitoredProcess. The static methods log and onCtrlAltDeleteDetected
 * need no instance and forward a message to SLF4J or a request to the lock facade. Callers obtain
 * the single instance through getInstance.
 */
package com.dorlera.browserlock.win.natives;

import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.monitor.MonitoredProcess;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native proxy to join the native world
 */
public class NativeProxy implements ProcessProxy {
   /**
    * Assigned in the static block only after the library has loaded, so a load failure leaves
    * class initialization failed rather than leaving a usable class without a logger.
    */
   private static final Logger THE_LOG;

   static {
      // Runs once at class initialization and must finish before any native method is called; if
      // the library cannot be found on java.library.path an UnsatisfiedLinkError aborts
      // initialization and later uses of the class fail with NoClassDefFoundError.
      System.loadLibrary("BLNative");
      THE_LOG = LoggerFactory.getLogger(NativeProxy.class);
   }

   private static NativeProxy instance = null;

   /**
    * Creates the instance on the first call and returns that same object afterwards; the private
    * constructor leaves this as the only way to get one.
    */
   public static NativeProxy getInstance() {
      if (instance == null) {
         instance = new NativeProxy();
      }

      return instance;
   }

   private NativeProxy() {

   }

   /**
    * Native methods have no Java body, so argument checking and null or error results are whatever
    * the BLNative library provides.
    */
   @Override
   public native long[] getAllProcessIDs();

   @Override
   public native String getBackgroundProcessData(long processID, boolean suspendFlag);

   @Override
   public native String queryCIMV2Object(String reportType, String objClassNames);

   @Override
   public native boolean terminateProcess(long processID);

   @Override
   public native boolean suspendProcess(long processID);

   @Override
   public native boolean resumeProcess(long processID);

   @Override
   public List<MonitoredProcess> getWindowedMonitoredProcesses() {
      List<MonitoredProcess> retList = new ArrayList<MonitoredProcess>();
      // An empty array yields an empty list; each string is parsed by the MonitoredProcess
      // constructor, in the order the native call returned them.
      String[] processStrings = getWindowProcesses();

      for (String processStr : processStrings) {
         retList.add(new MonitoredProcess(processStr));
      }

      return retList;
   }

   @Override
   public native boolean disableEaseOfAccessKeys();

   @Override
   public native void enableEaseOfAccessKeys();

   @Override
   public native boolean hideTaskBar();

   @Override
   public native void showTaskBar();

   @Override
   public native long getCurrentProcessId();

   @Override
   public native long getProcessIdFromName(String processName);

   @Override
   public native String getNameFromProcessId(long processId);

   @Override
   public native String clearClipboard();

   @Override
   public native String getClipboardText();

   /**
    * Private, so its raw strings reach callers only through getWindowedMonitoredProcesses.
    */
   private native String[] getWindowProcesses();

   @Override
   public native boolean isVirtualMachine();
   
   @Override public native int getDisplayCountSystemMetrics();
   
   @Override public native int getDisplayCountEnumDisplay();
   
   @Override public native int getDuplicateDisplayCount();
   
   @Override public native boolean isDisplayHdcpCompliant();
   
   @Override public native boolean blockScreenCapture();
   
   @Override public native boolean enableScreenCapture();

   @Override
   public native void clearClipboardHistory();

   @Override
   public native boolean isSystemSettingsSuspended(long processId);

   @Override
   public native void restoreMinimizedProcess(String processName);

   @Override
   public native void nativeZoom(int maxZoom, boolean isAddMeetingMenuEnabled);

   @Override
   public native void initZoom();

   @Override
   public native void stopNativeZoom(boolean shouldReloadZoom, boolean forEndMeeting);
   
   @Override
   public native boolean triggerHotKey(int keyCode, boolean disable);
   
   @Override
   public native void nativeZoomAPMode(int maxZoom, boolean isAddMeetingMenuEnabled);

   @Override
   public native void stopNativeZoomAPMode(boolean shouldReloadZoom, boolean forEndMeeting);
   
   @Override
   public native boolean triggerHotKeyAPMode(int keyCode, boolean disable);

   @Override
   public native void allowToggle();
   
   @Override
   public native void allowToggleWebex();
   
   @Override
   public native boolean checkFocusOnFileExplorer();

   @Override
   public native void isAltKeyPressed();

   @Override
   public native String getProcessOwnerName(long processId);

   @Override
   public native String getProcessIntegrityLevel(long processId);
   
   @Override
   public native void detectPeripherals();
   
   @Override
   public native boolean isRDPDetected();

   /**
    * Levels are matched case-sensitively, so "warn" or any unknown level is logged at DEBUG; a
    * null level throws NullPointerException from the string switch.
    */
   public static void log(String message, String level) {
      switch (level) {
      case "DEBUG":
         THE_LOG.debug(message);
         break;

      case "INFO":
         THE_LOG.info(message);
         break;

      case "WARN":
         THE_LOG.warn(message);
         break;

      case "ERROR":
         THE_LOG.error(message);
         break;

      default:
         THE_LOG.debug(message);
      }
   }
   
   /**
    * Looks up the lock through the facade on every call and asks it to show its Ctrl+Alt+Delete
    * view.
    */
   public static void onCtrlAltDeleteDetected() {
	   WinBrowserLockFacade.getWinBrowserLock().showCtrlAltDelView();
   }
}
