/*
 * Holds the user-facing text for dialogs, loading screens, buttons, tooltips and accessibility
 * checks as public static strings, plus two license texts read once when the class is initialized.
 * Apart from the logger and two empty strings, every field is non-final, so any code can reassign
 * one at runtime and every later reader sees the new value. Some messages are split across
 * numbered fields, and some are format patterns with %s placeholders for String.format. A static
 * block fills the license fields through ViewController; if the read fails it logs the error and
 * leaves them null.
 */
package com.dorlera.browserlock.commons.constants;

import com.dorlera.browserlock.commons.view.ViewController;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops javadoc warnings for the many undocumented public fields below.
 */
@SuppressWarnings("javadoc")
public class UIConstants {

	/**
	 * In this class the logger is used only by the static block, to report a failed license read.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(UIConstants.class);

	/**
	 * The first part of a prompt whose second sentence is in the next field; each part is kept as
	 * its own string.
	 */
	public static String MESSAGE_AUTOMATIC_TERMINATION1 = "The following applications cannot be active while taking an exam with Acme Testing Browser Lock.";
	public static String MESSAGE_AUTOMATIC_TERMINATION2 = "Select 'OK' to have Acme Testing Browser Lock shut them down automatically.";

	public static String MESSAGE_MANUAL_TERMINATION1 = "The following applications could not be shut down automatically by Acme Testing Browser Lock.";
	public static String MESSAGE_MANUAL_TERMINATION2 = "Select 'OK' once you have shut them down manually to proceed to your exam.";

	/**
	 * The AP and OP variants differ only in their last instruction: relaunch Browser Lock, or use
	 * the 'Relaunch' button and wait for the proctor.
	 */
	public static String MESSAGE_FATAL_TERMINATION_AP = "Browser Lock is unable to shut down the following application(s)."
			+ "Please click OK and shut down the application(s).\n\n" + "Then, relaunch Browser Lock.";

	public static String MESSAGE_FATAL_TERMINATION_OP = "Browser Lock is unable to shut down the following application(s)."
			+ "Please click OK and shut down the application(s).\n\n"
			+ "Then click the 'Relaunch' button and wait for the proctor to re-release your exam.";

	/**
	 * A sentence on its own that can be added to a termination prompt to explain the Cancel
	 * choice.
	 */
	public static String MESSAGE_CANCEL_TO_QUIT = "Select 'Cancel' to quit Acme Testing Browser Lock.";
	public static String MESSAGE_LOAD_BL = "Acme Testing Browser Lock is loading. Please wait.";
	public static String MESSAGE_BL_RUNNING_ON_VM = "Your exam cannot be launched on a Virtual Machine";
	public static String MESSAGE_BL_LOW_PROCESS_COUNT = "We couldn't secure your machine";
	/**
	 * Takes two %s arguments in order, the installed version and then the minimum:
	 * String.format(MESSAGE_BL_MIN_VERSION, "1.2", "1.5") gives "...version 1.2 is below minimum
	 * version 1.5...".
	 */
	public static String MESSAGE_BL_MIN_VERSION = "Acme Testing Browser Lock version %s is below minimum version %s. Please update your installation.";
	/**
	 * Used when the version cannot be checked at all, as opposed to the format above, which
	 * reports a known version that is too low.
	 */
	public static String MESSAGE_BL_MIN_VERSION_SDS_DOWN = "We were unable to verify your Acme Testing Browser Lock software. Please try to relaunch again.";
	/**
	 * The text asks the user to check network or firewall access to the service domain.
	 */
	public static String MESSAGE_INVALID_BL_ARGS = "Unable to connect to *.acmetesting.example. Please check your internet connection or firewall settings.";
	/**
	 * The two halves of the Ctrl+Alt+Del notice, each held in its own field.
	 */
	public static String MESSAGE_CTR_ATL_DEL_BL_TERMINATION = "Ctrl+Alt+Del was pressed.";
	public static String MESSAGE_CTR_ATL_DEL_BL_TERMINATION1 = "Acme Testing Browser Lock will now be shut down and must be restarted in order to continue";
	public static String MESSAGE_ERROR_PRINTING = "There was an error printing to the printer.";
	public static String MESSAGE_SHUTDOWN_BL_CONFIRMATION = "You are about to shut down the Acme Testing Browser Lock and end the delivery session. Are you sure?";
	public static String MESSAGE_BL_MULTI_MONITOR = "Your exam cannot be launched when multiple monitors are in use. Please disconnect all but your primary monitor.";
	public static String MESSAGE_BL_MULTI_MONITOR_EXAM_LAUNCH = "Exam cannot continue when multiple monitors are in use. Please disconnect all but your primary monitor and re-launch your exam.";
	public static String MESSAGE_PUBLIC_KEY_MISMATCH = "Your network is blocking the connection. This may be caused by SSL inspection or a proxy. Please ask your IT administrator to allow access to *.acmetesting.example";
	public static String MESSAGE_WINDOWS_SYSTEM_SETTINGS_RUNNING = "Exam cannot continue when Windows system settings is open. Please close Windows system settings and re-launch your exam.";
	/**
	 * The whole notice is a single short string with no leading newline, unlike the loading-screen
	 * lines below.
	 */
	public static String MESSAGE_FOCUS_FILE_EXPLORER = "Access Prohibited. Exam is shutting down";
	/**
	 * The dialog title paired with the body text on the next line.
	 */
	public static String MESSAGE_ZOOMTEXT_HELP_MENU_WARNING_TITLE = "Help Menu";
	public static String MESSAGE_ZOOMTEXT_HELP_MENU_WARNING = "Opening Help Menu in ZoomText/JAWS is not allowed. Please close and continue.";

	/**
	 * Loading-screen lines are grouped by phase and display slot. Each starts with a newline, so
	 * when they are joined each one begins on its own line.
	 */
	public static String MESSAGE_PHASE1_DISPLAY1_LOAD_BL = "\nWe're securing your computer and launching your exam.";
	public static String MESSAGE_PHASE1_DISPLAY4_LOAD_BL = "\nThank you for your patience.";
	public static String MESSAGE_PHASE2_DISPLAY1_LOAD_BL = "\nWe're still securing your computer and launching your exam.";
	public static String MESSAGE_PHASE3_DISPLAY1_LOAD_BL = "\nHmm... this is unusual.";

	/**
	 * Ends with a trailing space, so appending MESSAGE_PHASE1_DISPLAY2_OP_LOAD_BL1 gives
	 * "...policies. This step can take up to 2 minutes..." as one paragraph.
	 */
	public static String MESSAGE_PHASE1_DISPLAY2_OP_LOAD_BL = "\nYou are now expected to follow the OnAcme testing policies. ";
	public static String MESSAGE_PHASE1_DISPLAY2_OP_LOAD_BL1 = "This step can take up to 2 minutes to load depending on your device.";
	/**
	 * Ends with a trailing space like its phase-1 counterpart, so it joins its ..._BL1
	 * continuation with a space between them.
	 */
	public static String MESSAGE_PHASE2_DISPLAY2_OP_LOAD_BL = "\nPlease continue to follow the expected OnAcme testing policies. ";
	public static String MESSAGE_PHASE2_DISPLAY2_OP_LOAD_BL1 = "This may take extra time depending on your device.";

	/**
	 * The AP wording of the slot-2 text; unlike the OP wording it has no policy sentence before
	 * it.
	 */
	public static String MESSAGE_PHASE1_DISPLAY2_AP_LOAD_BL = "\nThis step can take up to 2 minutes, depending on your device.";
	public static String MESSAGE_PHASE2_DISPLAY2_AP_LOAD_BL = "\nThis may take extra time depending on your device.";

	/**
	 * PVR variants mention the rendering component in place of the exam.
	 */
	public static String MESSAGE_PHASE1_DISPLAY1_PVR_LOAD_BL = "\nWe're launching Acme Testing Rendering.";
	public static String MESSAGE_PHASE1_DISPLAY2_PVR_LOAD_BL = "\nThis step can take a few minutes depending on your device.";

	/**
	 * Same text as MESSAGE_PHASE3_DISPLAY1_LOAD_BL; each is a separate field, so reassigning one
	 * does not change the other.
	 */
	public static String MESSAGE_PHASE3_DISPLAY1_PVR_LOAD_BL = "\nHmm... this is unusual.";
	public static String MESSAGE_PHASE3_DISPLAY2_PVR_LOAD_BL = "\nThis is taking longer than expected. Please relaunch Acme Testing Rendering.";
	public static String MESSAGE_PHASE3_DISPLAY3_PVR_LOAD_BL = "\nThank you for your patience.";

	/**
	 * Its button wording matches TRY_AGAIN ("Close and Relaunch").
	 */
	public static String MESSAGE_PHASE3_DISPLAY2_OP_LOAD_BL = "\nPlease click the 'Close and Relaunch' button to restart your exam.";
	public static String MESSAGE_PHASE3_DISPLAY3_OP_LOAD_BL = "\nBefore proceeding, ensure that all other applications are closed, except for OnAcme, and that you are signed out of any Virtual Private Networks (VPNs).";

	public static String MESSAGE_PHASE3_DISPLAY2_AP_LOAD_BL = "\nPlease click the 'Close and Relaunch' button to restart Browser Lock.";
	public static String MESSAGE_PHASE3_DISPLAY3_AP_LOAD_BL = "\nEnsure your network settings meet Acme Testing's technical requirements before proceeding.";

	/**
	 * These two are final, unlike the fields around them, so they cannot be reassigned at runtime.
	 */
	public static final String MESSAGE_PHASE3_DISPLAY2_AP_LOAD_BL1 = "";
	public static final String MESSAGE_PHASE3_DISPLAY2_OP_LOAD_BL1 = "";

	/**
	 * The "LAUNCHED" form refuses to start the exam, while the "DETECTED" form on the next line
	 * reports the same condition during an exam ("cannot continue").
	 */
	public static String BL_LAUNCHED_WITH_USB_STORAGE_DEVICE_ATTACHED = "Your exam cannot be launched when a USB storage device is in use. Please remove it and re-launch your exam.";
	public static String BL_DETECTED_USB_STORAGE_DEVICE_ATTACHED = "Your exam cannot continue when a USB storage device is in use. Please remove it and re-launch your exam.";

	public static String BUTTON_YES = "Yes";
	public static String BUTTON_NO = "No";
	public static String BUTTON_AGREE = "Agree";
	public static String BUTTON_DISAGREE = "Disagree";
	public static String BUTTON_OK = "OK";
	public static String BUTTON_CANCEL = "Cancel";
	/**
	 * A format pattern for the tab name: String.format(BUTTON_CLOSE_TAB_ACCESSIBLE_HELP,
	 * "Results") gives "Close Results".
	 */
	public static String BUTTON_CLOSE_TAB_ACCESSIBLE_HELP = "Close %s";
	public static String BUTTON_CLOSE_TAB_TOOLTIP = "Close Tab (Ctrl + W)";
	public static String BUTTON_GO_BACK_TOOLTIP = "Go back";
	public static String BUTTON_GO_FORWARD_TOOLTIP = "Go forward";
	public static String BUTTON_HOME_TOOLTIP = "Home";
	public static String BUTTON_MORE_TABS_TOOLTIP = "More tabs";
	public static String BUTTON_REFRESH_TOOLTIP = "Refresh";

	/**
	 * The *_NO_ACCOMMODATION messages cover a tool that is open without an accommodation; the
	 * ACCOMMODATION_NO_* messages further down cover a required tool that is not running. The
	 * double newlines put a blank line between sentences.
	 */
	public static String ZOOMTEXT_NO_ACCOMMODATION = "An accommodation is required to run Acme Testing Browser Lock while ZoomText is open.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please close ZoomText and then start Acme Testing Browser Lock again.";

	public static String JAWS_NO_ACCOMMODATION = "An accommodation is required to run Acme Testing Browser Lock while Jaws is open.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please close Jaws and then start Acme Testing Browser Lock again.";

	public static String NVDA_NO_ACCOMMODATION = "An accommodation is required to run Acme Testing Browser Lock while NVDA is open.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please close NVDA and then start Acme Testing Browser Lock again.";

	public static String FUSION_NO_ACCOMMODATION = "An accommodation is required to run Acme Testing Browser Lock while Fusion is open.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please close Fusion and then start Acme Testing Browser Lock again.";

	public static String MAGNIFIER_NO_ACCOMMODATION = "An accommodation is required to run Acme Testing Browser Lock while Windows Magnifier is open.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please close Windows Magnifier and then start Acme Testing Browser Lock again.";

	public static String NARRATOR_NO_ACCOMMODATION = "An accommodation is required to run Acme Testing Browser Lock while Windows Narrator is open.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please close Windows Narrator and then start Acme Testing Browser Lock again.";

	public static String DRAGON_NO_ACCOMMODATION = "An accommodation is required to run Acme Testing Browser Lock while Dragon is open.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please close Dragon and then start Acme Testing Browser Lock again.";

	/**
	 * The reverse case of the block above: the accommodation needs the named tool, but it is not
	 * running.
	 */
	public static String ACCOMMODATION_NO_ZOOMTEXT = "An accommodation requires the accessibility application ZoomText to be running.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please start ZoomText and then start Acme Testing Browser Lock again.";

	public static String ACCOMMODATION_NO_JAWS = "An accommodation requires the accessibility application Jaws to be running.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please start Jaws and then start Acme Testing Browser Lock again.";

	public static String ACCOMMODATION_NO_NVDA = "An accommodation requires the accessibility application NVDA to be running.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please start NVDA and then start Acme Testing Browser Lock again.";

	public static String ACCOMMODATION_NO_FUSION = "An accommodation requires the accessibility application Fusion to be running.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please start Fusion and then start Acme Testing Browser Lock again.";

	public static String ACCOMMODATION_NO_MAGNIFIER = "An accommodation requires the accessibility application Windows Magnifier to be running.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please start Windows Magnifier and then start Acme Testing Browser Lock again.";

	public static String ACCOMMODATION_NO_NARRATOR = "An accommodation requires the accessibility application Windows Narrator to be running.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please start Windows Narrator and then start Acme Testing Browser Lock again.";

	public static String ACCOMMODATION_NO_DRAGON = "An accommodation requires the accessibility application Dragon to be running.\n\n"
			+ "The browser is being shut down.\n\n"
			+ "Please start Dragon and then start Acme Testing Browser Lock again.";

	/**
	 * Null until the static block below assigns it, and it stays null if the read throws
	 * IOException.
	 */
	public static String WIN_LICENSE;

	public static String OSX_LICENSE;
	static {
		// Both reads share one try, so if the Windows read throws, the OSX read is never attempted
		// and OSX_LICENSE also stays null.
		try {

			// A new ViewController is made for each read; no instance is kept after
			// initialization.
			WIN_LICENSE = new ViewController().getWinLicenseText();
			OSX_LICENSE = new ViewController().getOsxLicenseText();
		} catch (IOException e) {
			// The IOException is caught here, so class initialization still completes and only the
			// license fields are left unset; the exception object is not passed to the logger.
			LOG.error("Error while reading License txt file");
		}
	}

	/**
	 * Field initializers and the static block run in source order, so the fields from here on are
	 * assigned after the license read, which does not use them.
	 */
	public static String BL_LAUNCHED_WITH_VPN_CONNECTED = "Your exam cannot be launched when a VPN is in use. Please disconnect it and re-launch your exam.";

	public static String BL_LAUNCHED_WITH_SCREEN_SHARED = "We have detected screen sharing and are unable to launch your exam. Please close or quit any active screen sharing applications to proceed with launching your exam.";

	public static String BL_DETECTED_VPN_CONNECTED = "Your exam cannot continue when a VPN is in use. Please disconnect it and re-launch your exam.";

	/**
	 * A LAUNCHED/DETECTED pair like the USB and VPN ones: refusal at launch, then the message for
	 * the same condition found during the exam.
	 */
	public static String BL_LAUNCHED_WITH_RDP_CONNECTED = "Your exam cannot be launched while a remote desktop connection is active. Please disconnect all remote desktop sessions and re-launch your exam.";

	public static String BL_DETECTED_RDP_CONNECTED = "Your exam cannot continue while a remote desktop connection is active. Please disconnect all remote desktop sessions and re-launch your exam.";

	public static String SECURITY = "Security";

	public static String CONFIRMATION = "Confirmation";

	public static String TRY_AGAIN = "Close and Relaunch";

	/**
	 * Always a plain "\n" line break, whatever the platform's own line separator is.
	 */
	public static String NEXT_LINE = "\n";

	/**
	 * The years are kept as boxed Integer fields and, like the strings, can be reassigned by
	 * callers.
	 */
	public static Integer WIN_LICENSE_YEAR = 2018;
	public static Integer OSX_LICENSE_YEAR = 2016;
}
