/*
 * Checks that the assistive apps running on the machine agree with the accommodation codes sent as
 * JSON, and ends the session when something is out of line. handleAccommodations parses the codes
 * and runs two if/else chains in order: one for running apps that have no code, then one for codes
 * whose app is not running. Each chain shows at most one terminate message, so one call can show
 * up to two. Process checks go through processProxy(); separate polling methods react to the
 * Settings app or a file explorer window taking focus by queuing a view and a stop on the JavaFX
 * thread.
 */
package com.dorlera.browserlock.win;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.ptr.IntByReference;
import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.commons.view.ViewController;
import com.dorlera.browserlock.win.listener.WinRenderingEngineListenerImpl;
import com.dorlera.browserlock.win.monitor.KeyBoardLocked;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.natives.ProcessProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AccommodationController class description. This class
 *
 * 1) Provides methods which correlate accommodation codes sent by the browser
 * with the detected screen reader/magnifier applications. 2) Detects when a
 * window manager window (e.g. Windows file explorer) is in focus when a screen
 * reader/magnifier is running. 3) Shows warning messages indicating matching
 * errors between accommodation codes from the browser and detected screen
 * reader/magnifier apps.
 *
 *
 */
public class AccommodationController {

	private static final Logger LOG = LoggerFactory.getLogger(AccommodationController.class);

	/**
	 * Process names that are passed to the process proxy by name. A process counts as running when
	 * its lookup returns a positive id.
	 */
	private static final String JAWS_PROCESS = "jfw.exe";
	private static final String ZOOM_TEXT_PROCESS = "Zt.exe";
	private static final String ZOOM_TEXT_HELP_PROCESS = "ZtHelp.exe";
	private static final String JAWS_HELP_PROCESS = "hh.exe";

	private static final String NVDA_PROCESS = "nvda.exe";

	private static final String NARRATOR_PROCESS = "narrator.exe";

	/**
	 * Accommodation codes, matched without regard to case against the keys of the browser's JSON.
	 */
	private static final String JAWS_ACCOMMODATION = "JAWS (TTS)";
	private static final String NVDA_ACCOMMODATION = "NVDA (TTS)";

	private static final String ZOOMTEXT_ACCOMM_MAG_TTS = "ZoomText (Screen Mag AND TTS)";
	private static final String ZOOMTEXT_ACCOMM_MAG = "ZoomText (Screen Mag Only)";
	private static final String FUSION_ACCOMMODATION = "Fusion (STTM)";
	private static final String MAGNIFIER_ACCOMMODATION = "Windows Magnifier";
	private static final String NARRATOR_ACCOMMODATION = "Windows Narrator";
	private static final String DRAGON_ACCOMMODATION = "Dragon Speak (STT)";

	/**
	 * The .exe name is searched for in the process data. The lowercase name without extension is
	 * used for the id lookup.
	 */
	private static final String WINDOWS_SYSTEM_SETTINGS_EXE="SystemSettings.exe";
 	private static final String WINDOWS_SYSTEM_SETTINGS="systemsettings";

	/**
	 * One-shot latch, so the Settings shutdown is queued only once however often the check is
	 * polled.
	 */
	private static boolean windowsSystemSettingsShutdownTriggered = false;
	/**
	 * Set once the file explorer view is queued; after that checkFocusOnFileExplorer reports false
	 * and nothing is queued again.
	 */
	private static volatile boolean isExplorerMsgViewOpen=false;
	/**
	 * True when the code list holds the Windows Magnifier code, whether or not the magnifier is
	 * running; set on each validation.
	 */
	public static boolean hasRegisteredForMagnify;
	/**
	 * Set on every call, even when process monitoring is turned off and no validation runs.
	 */
	public static boolean handleAccommodationsCalled = false;

	/**
	 * Override for process lookups; when null, the NativeProxy singleton is used.
	 */
	private static ProcessProxy processProxy = null;

	private AccommodationController() {
	}

	public static void handleAccommodations(final String accommodationJSON) {

		handleAccommodationsCalled = true;
		// Nothing is parsed or checked unless the process monitor is enabled in config.
		if (WinBrowserLockFacade.getWinBrowserLockConfig().isEnableProcessMonitor()) {
			final List<String> accommodationList = parseAccommodationCodes(accommodationJSON);
			validateAppsHaveAccommodations(accommodationList);
			validateAccommodationsHaveApps(accommodationList);
		}
	}

	/**
	 * Blank or null input gives an empty list, and then every running assistive app fails the
	 * first chain.
	 */
	private static List<String> parseAccommodationCodes(final String accommodationJSON) {
		final List<String> accommodationList = new ArrayList<String>();
		if (!StringUtils.isBlank(accommodationJSON)) {
			// Accommodation codes are the keys of a JSON object, e.g.
			// {"JAWS (TTS)":"...","ZoomText (Screen Mag AND TTS)":"..."}
			final ObjectMapper mapper = new ObjectMapper();
			final TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
			};
			try {
				final Map<String, String> map = mapper.readValue(accommodationJSON, typeRef);
				// Only the keys are kept; the values are ignored. Their order is not fixed, which
				// does not matter because haveAccommodation searches the whole list.
				accommodationList.addAll(map.keySet());
			} catch (final IOException ioe) {
				// Malformed JSON is not swallowed: the wrapped exception leaves
				// handleAccommodations before either validation runs.
				throw new RuntimeException(ioe);
			}
		}
		return accommodationList;
	}

	private static void validateAppsHaveAccommodations(final List<String> accommodationList) {

		// Order matters. With ZoomText and JAWS both running and only "JAWS (TTS)" sent, this
		// branch fires the Fusion message and the JAWS branch below is never reached. A single
		// ZoomText or JAWS process is also accepted when the Fusion code was sent.
		if (isZoomTextRunning() && isJawsRunning()
				&& !haveAccommodation(FUSION_ACCOMMODATION, accommodationList)) {
			WinBrowserLockFacade.getWinBrowserLock()
					.showTerminateMessageView(UIConstants.FUSION_NO_ACCOMMODATION, true);

		} else if (isZoomTextRunning() && !haveAccommodation(ZOOMTEXT_ACCOMM_MAG, accommodationList)
				&& !haveAccommodation(ZOOMTEXT_ACCOMM_MAG_TTS, accommodationList)
				&& !haveAccommodation(FUSION_ACCOMMODATION, accommodationList)) {
			WinBrowserLockFacade.getWinBrowserLock()
					.showTerminateMessageView(UIConstants.ZOOMTEXT_NO_ACCOMMODATION, true);
		} else if (isJawsRunning() && !haveAccommodation(JAWS_ACCOMMODATION, accommodationList)
				&& !haveAccommodation(FUSION_ACCOMMODATION, accommodationList)) {
			WinBrowserLockFacade.getWinBrowserLock().showTerminateMessageView(UIConstants.JAWS_NO_ACCOMMODATION, true);
		} else if (isNvdaRunning() && !haveAccommodation(NVDA_ACCOMMODATION, accommodationList)) {
			WinBrowserLockFacade.getWinBrowserLock().showTerminateMessageView(UIConstants.NVDA_NO_ACCOMMODATION, true);
		} else if (isMagnifierRunning() && !haveAccommodation(MAGNIFIER_ACCOMMODATION, accommodationList)) {
			WinBrowserLockFacade.getWinBrowserLock()
					.showTerminateMessageView(UIConstants.MAGNIFIER_NO_ACCOMMODATION, true);
		} else if (isNarratorRunning() && !haveAccommodation(NARRATOR_ACCOMMODATION, accommodationList)) {
			WinBrowserLockFacade.getWinBrowserLock()
					.showTerminateMessageView(UIConstants.NARRATOR_NO_ACCOMMODATION, true);
		} else if (isDragonRunning() && !haveAccommodation(DRAGON_ACCOMMODATION, accommodationList)) {
			WinBrowserLockFacade.getWinBrowserLock().showTerminateMessageView(UIConstants.DRAGON_NO_ACCOMMODATION,
					true);
		}
	}

	private static void validateAccommodationsHaveApps(final List<String> accommodationList) {

		// Recorded before the chain, so it is set even when a terminate message is shown below.
		hasRegisteredForMagnify = haveAccommodation(MAGNIFIER_ACCOMMODATION, accommodationList);

		// Fires only when neither ZoomText nor JAWS runs. If just one of them runs, the Fusion
		// code is taken as satisfied.
		if (haveAccommodation(FUSION_ACCOMMODATION, accommodationList) && !isZoomTextRunning() && !isJawsRunning()) {
			WinBrowserLockFacade.getWinBrowserLock().showTerminateMessageView(UIConstants.ACCOMMODATION_NO_FUSION,
					true);
		} else if ((haveAccommodation(ZOOMTEXT_ACCOMM_MAG, accommodationList)
				|| haveAccommodation(ZOOMTEXT_ACCOMM_MAG_TTS, accommodationList)) && !isZoomTextRunning()) {
			WinBrowserLockFacade.getWinBrowserLock()
					.showTerminateMessageView(UIConstants.ACCOMMODATION_NO_ZOOMTEXT, true);
		} else if (haveAccommodation(JAWS_ACCOMMODATION, accommodationList) && !isJawsRunning()) {
			WinBrowserLockFacade.getWinBrowserLock().showTerminateMessageView(UIConstants.ACCOMMODATION_NO_JAWS, true);
		} else if (haveAccommodation(NVDA_ACCOMMODATION, accommodationList) && !isNvdaRunning()) {
			WinBrowserLockFacade.getWinBrowserLock().showTerminateMessageView(UIConstants.ACCOMMODATION_NO_NVDA, true);
		} else if (haveAccommodation(MAGNIFIER_ACCOMMODATION, accommodationList) && !isMagnifierRunning()) {
			WinBrowserLockFacade.getWinBrowserLock()
					.showTerminateMessageView(UIConstants.ACCOMMODATION_NO_MAGNIFIER, true);
		} else if (haveAccommodation(NARRATOR_ACCOMMODATION, accommodationList) && !isNarratorRunning()) {
			WinBrowserLockFacade.getWinBrowserLock()
					.showTerminateMessageView(UIConstants.ACCOMMODATION_NO_NARRATOR, true);
		} else if (haveAccommodation(DRAGON_ACCOMMODATION, accommodationList) && !isDragonRunning()) {
			WinBrowserLockFacade.getWinBrowserLock().showTerminateMessageView(UIConstants.ACCOMMODATION_NO_DRAGON,
					true);
		}

		// Native zoom is stopped only when the magnifier code was sent, native zoom is allowed in
		// config, and the Win-plus key state is already set.
		if (hasRegisteredForMagnify && WinBrowserLockFacade.getWinBrowserLockConfig().isEnableAllowNativeZoom()) {
			if (KeyBoardLocked.isWinPlusAlreadyPressed) {
				// The delivery mode, compared without regard to case against "OP", picks which of
				// the two stop calls is made; both pass the current screen capture block flag.
				if (WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode().equalsIgnoreCase("OP")) {
					NativeProxy.getInstance().stopNativeZoom(WinRenderingEngineListenerImpl.blockScreenCapture, false);
				} else {
					NativeProxy.getInstance().stopNativeZoomAPMode(WinRenderingEngineListenerImpl.blockScreenCapture, false);
				}
			}
		}
	}

	public static boolean isZoomTextRunning() {
		return isProcessRunning(ZOOM_TEXT_PROCESS);
	}

	public static boolean isZoomTextHelpMenuWindowOpen() {
		return isProcessWindowOpen(ZOOM_TEXT_HELP_PROCESS);
	}

	public static boolean isJawsHelpMenuWindowOpen() {
		return isProcessWindowOpen(JAWS_HELP_PROCESS);
	}

	public static boolean isAssistiveHelpMenuWindowOpen() {
		// A ZoomText help window counts by itself, but the hh.exe help window counts only while
		// JAWS is running.
		return isZoomTextHelpMenuWindowOpen() || (isJawsRunning() && isJawsHelpMenuWindowOpen());
	}

	/**
	 * Accepts the name with or without ".exe", in any case. An empty or unknown name, or a known
	 * one whose owning app is not running, gives false.
	 */
	public static boolean isAccommodationHelpMenuProcess(final String processName) {

		if (StringUtils.isEmpty(processName)) {
			return false;
		}

		if (processName.equalsIgnoreCase("zthelp") || processName.equalsIgnoreCase(ZOOM_TEXT_HELP_PROCESS)) {
			return isZoomTextRunning() || isJawsRunning();
		}

		if (processName.equalsIgnoreCase("hh") || processName.equalsIgnoreCase(JAWS_HELP_PROCESS)) {
			return isJawsRunning();
		}

		return false;
	}

	/**
	 * Looks up the process id directly from NativeProxy, not through the override, and then checks
	 * only that one id for a window.
	 */
	private static boolean isProcessWindowOpen(final String processName) {

		final long helpPid = NativeProxy.getInstance().getProcessIdFromName(processName);
		if (helpPid <= 0) {
			return false;
		}
		final int targetPid = (int) helpPid;
		// A one-element array, because the callback can't assign to a local variable.
		final boolean[] windowOpen = { false };
		User32.INSTANCE.EnumWindows((hWnd, data) -> {
			final IntByReference pidRef = new IntByReference();
			User32.INSTANCE.GetWindowThreadProcessId(hWnd, pidRef);
			// Only visible windows with a non-empty title (read into a 512-char buffer) count.
			if (pidRef.getValue() == targetPid && User32.INSTANCE.IsWindowVisible(hWnd)) {
				final char[] title = new char[512];
				final int len = User32.INSTANCE.GetWindowText(hWnd, title, title.length);
				if (len > 0) {
					windowOpen[0] = true;
					// Returning false from the EnumWindows callback stops the enumeration.
					return false; // stop enumeration once found
				}
			}
			return true; // continue
		}, null);

		return windowOpen[0];
	}

	public static boolean isJawsRunning() {
		return isProcessRunning(JAWS_PROCESS);
	}

	public static boolean isNvdaRunning() {
		return isProcessRunning(NVDA_PROCESS);
	}

	public static boolean isMagnifierRunning() {
		return isProcessRunning("magnify.exe");
	}

	public static boolean isNarratorRunning() {
		return isProcessRunning(NARRATOR_PROCESS);
	}

	public static boolean isDragonRunning() {
		return isProcessRunning("dragonbar");
	}



	/**
	 * Package-private seam so another proxy can stand in for NativeProxy through setProcessProxy;
	 * passing null restores the default.
	 */
	static ProcessProxy processProxy() {
		return (processProxy == null) ? NativeProxy.getInstance() : processProxy;
	}

	static void setProcessProxy(final ProcessProxy proxy) {
		processProxy = proxy;
	}

	private static boolean isProcessRunning(final String processName) {
		return processProxy().getProcessIdFromName(processName) > 0;
	}

	/**
	 * Exact match without regard to case; an empty list always gives false.
	 */
	private static boolean haveAccommodation(final String accommodationCode, final List<String> accommodationList) {
		boolean result = false;
		for (final String accommodation : accommodationList) {
			if (accommodationCode.equalsIgnoreCase(accommodation)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static boolean checkIfWindowsSystemSettingsIsRunning() {
		boolean result = false;

		// A missing process gives a non-positive id, and the method returns false without reading
		// process data.
		final long processID = processProxy().getProcessIdFromName(WINDOWS_SYSTEM_SETTINGS);
		if (processID <= 0) {
			return result;
		}

		final String processData = processProxy().getBackgroundProcessData(processID,false);
		final boolean isSystemSettingsSuspended = processProxy().isSystemSettingsSuspended(processID);
		// The process must also appear in the background data under its .exe name, matched with
		// case, and must not be suspended.
		if (processData.contains(WINDOWS_SYSTEM_SETTINGS_EXE) && !isSystemSettingsSuspended) {
			result = true;
		}
		return result;
	}

	public static void checkIfWindowsSystemSettingsIsOpen() {
		// The latch is set before the work is queued, so a second poll made before runLater runs
		// does not queue it again.
		if (!windowsSystemSettingsShutdownTriggered && checkIfWindowsSystemSettingsIsRunning()) {
			windowsSystemSettingsShutdownTriggered = true;
			LOG.warn("Windows Settings app detected during exam, shutting down BrowserLock: processName={}",
					WINDOWS_SYSTEM_SETTINGS_EXE);
			// The view controller and lock are read on the polling thread and captured for the
			// queued task.
			final ViewController viewController = WinBrowserLockFacade.getViewController();
			final WinBrowserLock winBrowserLock = WinBrowserLockFacade.getWinBrowserLock();

			// The message view is shown before stop is called, both on the JavaFX thread.
			Platform.runLater(() -> {
				viewController.showWindowsSystemSettingsRunningView(UIConstants.MESSAGE_WINDOWS_SYSTEM_SETTINGS_RUNNING);
				winBrowserLock.stop(ShutdownCode.UNALLOWED_PROCESS_RUNNING);
			});
		}
	}

	public static boolean checkFocusOnFileExplorer() {
		if (isExplorerMsgViewOpen) {
			return false;
		} else {
			return NativeProxy.getInstance().checkFocusOnFileExplorer();
		}
	}

	public static void checkIfFileExplorerIsOpen() {
		final ViewController viewController = WinBrowserLockFacade.getViewController();
		final WinBrowserLock winBrowserLock = WinBrowserLockFacade.getWinBrowserLock();
		// The focus check runs only while at least one of the six assistive apps is running.
		if (isZoomTextRunning() || isJawsRunning() || isNvdaRunning() || isMagnifierRunning()
				|| isNarratorRunning() || isDragonRunning()) {
			if (checkFocusOnFileExplorer()) {
				// The flag is set before the view and the stop are queued, so a later poll does not
				// queue them again.
				isExplorerMsgViewOpen = true;
				Platform.runLater(() -> {
					viewController.showFileExplorerFocusView(UIConstants.MESSAGE_FOCUS_FILE_EXPLORER);
					winBrowserLock.stop(ShutdownCode.UNALLOWED_PROCESS_RUNNING);
				});
			}
		}
	}
}
