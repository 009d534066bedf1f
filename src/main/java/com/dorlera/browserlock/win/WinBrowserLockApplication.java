/*
 * Starts the Windows exam lockdown client and decides, before any lock is applied, whether this
 * machine may run it. main decrypts or takes the arguments, builds the configuration and fetches
 * the remote and delivery configurations in parallel. It then hands control to JavaFX, whose start
 * method runs eight environment checks concurrently and, if they pass, locks the machine and opens
 * the browser stage. The checks share an AtomicBoolean, so in foreground mode only the first
 * failing check shows a blocking view, while in reporting or termination mode findings are written
 * through OvExitFileUtil and the lock flow still runs. Static fields carry state from
 * initializeObjects into start, so initialization must finish first. All PowerShell queries go
 * through one helper that locates the executable, drains both output streams and kills the process
 * tree on timeout.
 */
package com.dorlera.browserlock.win;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.dorlera.browserlock.commons.config.WorkstationInfo;
import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.commons.executor.CommandExecutor;
import com.dorlera.browserlock.commons.executor.VMCheckExecutor;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.logging.LoggingHelper;
import com.dorlera.browserlock.commons.ovexit.ShutdownHookThread;
import com.dorlera.browserlock.commons.parser.CommandLineArgumentParser;
import com.dorlera.browserlock.commons.service.AnonymousVpnService;
import com.dorlera.browserlock.commons.service.ConfigurationService;
import com.dorlera.browserlock.commons.service.DeliveryConfigurationService;
import com.dorlera.browserlock.commons.service.LanguageService;
import com.dorlera.browserlock.commons.service.ParamDecryptionService;
import com.dorlera.browserlock.commons.util.OvExitFileUtil;
import com.dorlera.browserlock.commons.util.PortLoggingUtil;
import com.dorlera.browserlock.commons.util.PropertyReader;
import com.dorlera.browserlock.commons.util.VPNDetectionUtil;
import com.dorlera.browserlock.commons.view.BrowserlockLoadingView;
import com.dorlera.browserlock.commons.view.LicenseView;
import com.dorlera.browserlock.commons.view.ViewController;
import com.dorlera.browserlock.commons.wrapper.PublicKeyPinningWrapper;
import com.dorlera.browserlock.win.config.PVRConfig;
import com.dorlera.browserlock.win.config.TestAutomationConfig;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.listener.WinRenderingEngineListenerImpl;
import com.dorlera.browserlock.win.monitor.LockDown;
import com.dorlera.browserlock.win.natives.NativeProxy;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX Application subclass. main runs on the launcher thread and calls launch, which returns
 * only after the FX runtime exits, so the exit-code handling after launch in main runs at
 * shutdown.
 */
public class WinBrowserLockApplication extends Application {

    public static final String MASS_STORAGE_DEVICE = "Mass Storage Device";
    
    private static final Logger LOG = LoggerFactory.getLogger(WinBrowserLockApplication.class);

    /**
     * Random id generated once when the class loads. It is set as the config's session id and
     * passed to every logging initialization and to parameter decryption, so all records from one
     * process share it.
     */
    public static final String APP_INSTANCE_ID = UUID.randomUUID().toString();

    /**
     * Monitor held by lockAndStart. It keeps two lock attempts, for example the license Agree
     * handler and another path, from building workstation info and calling lock at the same time.
     */
    private static final Object LOCK_OBJECT = new Object();
    /**
     * Used when the registry gives a blank system root or cannot be read. POWERSHELL_RELATIVE_PATH
     * is resolved against it.
     */
    private static final String DEFAULT_WINDOWS_ROOT = "C:\\Windows";
    private static final String POWERSHELL_RELATIVE_PATH = "System32\\WindowsPowerShell\\v1.0\\powershell.exe";
    private static final String SYSTEM32_POWERSHELL_RELATIVE_PATH = "WindowsPowerShell\\v1.0\\powershell.exe";
    private static final int COMMAND_OUTPUT_LOG_LIMIT = 500;

    /**
     * Run only by isMultiDisplayConnected after its main path throws IOException or
     * TimeoutException. It prints the caption of each Plug and Play device whose caption contains
     * Splitter or HDMI, one per line, and the captions are then matched against SPLITTER_ARRAY.
     */
    private static final String MONITOR_NAMES_FALLBACK_SCRIPT = "Get-CimInstance -ClassName Win32_PnPEntity -Filter \"Caption like '%Splitter%' OR Caption like '%HDMI%'\" | Select-Object -ExpandProperty Caption";

    private static final String SPLITTER = "splitter";

    /**
     * Turns each monitor's UserFriendlyName byte array into ASCII text and strips NUL padding,
     * printing one name per line. isMultiDisplayConnected searches these names for SPLITTER when
     * no count shows more than one display.
     */
    private static final String MONITOR_NAMES_SCRIPT = "Get-CimInstance -Namespace 'root\\WMI' -ClassName 'WMIMonitorID' | ForEach-Object -Process { if($_.UserFriendlyName) { ([System.Text.Encoding]::ASCII.GetString($_.UserFriendlyName)).Replace([string][char]0x0000,'') } }";

    /**
     * Same output as MONITOR_NAMES_SCRIPT through Get-WmiObject. It is run only when the CIM
     * version fails or exits non-zero.
     */
    private static final String MONITOR_NAMES_LEGACY_SCRIPT = "Get-WmiObject -Namespace 'root\\WMI' -Class 'WMIMonitorID' | ForEach-Object -Process { if($_.UserFriendlyName) { ([System.Text.Encoding]::ASCII.GetString($_.UserFriendlyName)).Replace([string][char]0x0000,'') } }";

    /**
     * Prints one VideoOutputTechnology value per connected monitor. checkHDMIDetected only logs
     * these values and never blocks on them.
     */
    private static final String HDMI_OUTPUT_TECH_CIM_SCRIPT = "Get-CimInstance -Namespace root\\wmi -ClassName WmiMonitorConnectionParams | Select-Object -ExpandProperty VideoOutputTechnology";

    private static final String HDMI_OUTPUT_TECH_LEGACY_SCRIPT = "Get-WmiObject -Namespace root\\wmi -Class WmiMonitorConnectionParams | Select-Object -ExpandProperty VideoOutputTechnology";

    /**
     * Emits USB disk drives as compressed JSON. detectUsbMassStorageUsingScript accepts either a
     * single object or an array of objects and looks only at the Size field.
     */
    private static final String USB_MASS_STORAGE_SCRIPT = "Get-CimInstance -ClassName Win32_DiskDrive | Where-Object { $_.InterfaceType -eq 'USB' } | Select-Object Model, MediaType, Size | ConvertTo-Json -Compress";

    private static final String USB_MASS_STORAGE_LEGACY_SCRIPT = "Get-WmiObject Win32_DiskDrive | Where-Object { $_.InterfaceType -eq 'USB' } | Select-Object Model, MediaType, Size | ConvertTo-Json -Compress";

    /**
     * Broader match used only with the fallback device-caption query. The main monitor-name path
     * matches SPLITTER alone.
     */
    private static final String[] SPLITTER_ARRAY = {"splitter", "HDMI"};
    
    /**
     * Set by argument parsing in initializeObjects and cleared by its later validation steps.
     * start reads it to choose between running the checks and showing the invalid-argument view.
     */
    private static boolean isValidArgs;

    /**
     * Raw remote configuration text. The configFuture task writes it only for non-PVR arguments
     * with a secure delivery URL, and then parses it into configValues.
     */
    private static String configJson;

    private static ConfigurationService configService;

    /**
     * Parsed remote configuration, filled on a pool thread in initializeObjects.
     * setFlagsBasedOnForensics reads it in start, which is sound only because initializeObjects
     * joins configFuture before returning.
     */
    private static Map<String, Object> configValues;

    private static DeliveryConfigurationService deliveryConfigurationService;

    private static String deliveryConfigJson;

    /**
     * Volatile because check threads, the FX thread and the main thread all read it.
     * initializeObjects sets it and start may set it again. It decides whether handlers block with
     * a view or only record a finding.
     */
    public static volatile boolean isBLRunningInBackgroundMode;

    private static AnonymousVpnService anonymousVpnService;

    private static Map<String, Object> deliveryConfigValues;

    private static LanguageService languageService;

    public static boolean isRunningInBackgroundMode() {
        return isBLRunningInBackgroundMode;
    }


    /**
     * Single stage shared by the license view. start wires its close request and the Agree and
     * Disagree buttons before showing it.
     */
    static final Stage licenseStage = new Stage(); 

    private static boolean isShowingLicenceDialogBox;

    /**
     * Starts as an already-completed future, so a join before initializeObjects assigns the real
     * fetch returns at once instead of blocking.
     */
    private static CompletableFuture<String> deliveryConfigFuture = CompletableFuture.completedFuture("");

    private static CompletableFuture<String> configFuture = CompletableFuture.completedFuture("");

    /**
     * Set on the FX thread by handleVersionCheck when a foreground version block is shown, and
     * read on the FX thread by the final stage of start. That final stage therefore does not
     * proceed after a version block.
     */
    private static Boolean isMinVersionDetected = false;

    /**
     * Public handle on the background PAL loading started once both configurations have arrived.
     * It stays null until then.
     */
    public static CompletableFuture<Void> loadPalFuture = null;

    /**
     * Upper bound, in seconds, for each startup check future and for each PowerShell process wait.
     */
    private static final int TIMEOUT_SECONDS = 60;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    
    /**
     * Order matters: decrypt (only when some argument equals -PARAM, ignoring case), initialize,
     * register the shutdown hook, clear any old exit-code file, then launch. When JavaFX exits,
     * the exit code comes from the lock object, or ERROR_NO_FACADE when none exists, and is passed
     * to System.exit.
     */
    public static void main(String[] args) throws Exception {
        try {
            LOG.info("Java version = {}", System.getProperty("java.version"));
            if (Arrays.stream(args).anyMatch(arg -> "-PARAM".equalsIgnoreCase(arg))) {
                args = decryptParams(args);
            }
            initializeObjects(args);
            // The shutdown hook is registered only when a config exists, the run is not PVR and
            // the delivery mode is not ap, ignoring case.
            if (Objects.nonNull(WinBrowserLockFacade.getBrowserLockConfig())
                    && !WinBrowserLockFacade.getBrowserLockConfig().isPvr()
                    && !"ap".equalsIgnoreCase(WinBrowserLockFacade.getBrowserLockConfig().getDeliveryMode())) {
                Runtime.getRuntime().addShutdownHook(new ShutdownHookThread(WinBrowserLockFacade.getWinBrowserLockConfig().getOvexitFileLocation()));
            }
            if (Objects.nonNull(WinBrowserLockFacade.getWinBrowserLockConfig())) {
                // Deleting the exit-code file before launch keeps a result left by an earlier run
                // from being read as this run's result. launch is skipped entirely when the facade
                // holds no config.
                OvExitFileUtil.deleteExitCodeFile(WinBrowserLockFacade.getWinBrowserLockConfig().getOvexitFileLocation());
                launch(args);
            }
            WinBrowserLock winBrowserLock = WinBrowserLockFacade.getWinBrowserLock();
            int exitCode = winBrowserLock == null ? ShutdownCode.ERROR_NO_FACADE.getNumVal()
                    : winBrowserLock.getExitCode();
            LOG.info("BrowserLock exit: exitCode={} ", exitCode);
            System.exit(exitCode);
        } catch (Exception ex) {
            LOG.error("Exception starting Windows Browser Lock; shutting down", ex);
            if (Objects.nonNull(WinBrowserLockFacade.getWinBrowserLockConfig())) {
                OvExitFileUtil.writeExitCode(ShutdownCode.ERROR_EXCEPTION.getNumVal(),
                        WinBrowserLockFacade.getWinBrowserLockConfig().getOvexitFileLocation());
            }
            System.exit(ShutdownCode.ERROR_EXCEPTION.getNumVal());
        }
    }

	/**
	 * Runs on the main thread before launch. It parses the arguments, returning early with
	 * isValidArgs false when they are bad. It then starts the remote and delivery fetches in
	 * parallel and joins both, so configValues, the facade and the delivery future are ready when
	 * start runs. Later checks may still clear isValidArgs. Any exception writes ERROR_EXCEPTION
	 * to the exit-code file and terminates the process.
	 */
	private static void initializeObjects(String... args) throws Exception {
        WinBrowserLockConfig winBrowserLockConfig = null;
        try {
            // Picks the config subclass from the raw arguments first; the parser then fills that
            // object in place.
            winBrowserLockConfig = createConfig(args);
            CommandLineArgumentParser commandLineArgumentParser = new CommandLineArgumentParser(winBrowserLockConfig);
            isValidArgs = commandLineArgumentParser.parse(args);
            if (!isValidArgs){
                return;
            }
            ViewController viewController = new ViewController(winBrowserLockConfig.getOperatingSystem());
            final WinBrowserLockConfig finalWinBrowserLockConfig = winBrowserLockConfig;
            // Language strings load only for non-PVR foreground runs in delivery mode op with a
            // language set. The value must split on a hyphen into exactly two parts, for example
            // "en-US" gives "en" and "US", passed in that order. A value like "en" gives null and
            // the built-in texts stay. Failures are logged, never fatal.
            if (!winBrowserLockConfig.isPvr() && !winBrowserLockConfig.isRunInReportingMode() 
                    && !winBrowserLockConfig.isRunInTerminationMode() && StringUtils.isNotEmpty(winBrowserLockConfig.getBlLanguage())
                    && "op".equalsIgnoreCase(winBrowserLockConfig.getDeliveryMode())) {
                try {
                    languageService  = new LanguageService();
                    String[] countryAndLanguage = winBrowserLockConfig.getBlLanguage().split("-");
                    JSONObject languageJson = countryAndLanguage.length == 2 ? languageService.getLanguageJson(countryAndLanguage[0], countryAndLanguage[1]) : null;
                    if (languageJson != null) {
                        languageService.mapKeysToConstant(languageJson);
                    }
                }
                catch (Exception e) {
                    LOG.error("Exception caught while getting language and country code", e); 
                }
            }

            if (!"AP".equalsIgnoreCase(winBrowserLockConfig.getDeliveryMode()) || !"CTC".equalsIgnoreCase(winBrowserLockConfig.getDeliveryMode())) {
                BrowserlockLoadingView.browserlockLoadingWatch = new StopWatch();
                BrowserlockLoadingView.progressIndicator.setProgress(0.4);
            }
            // The loading view is queued on the FX thread and skipped for test automation,
            // reporting and termination runs. Its stopwatch starts when the view is shown.
            if (!winBrowserLockConfig.isTestAutomation() && !winBrowserLockConfig.isRunInReportingMode() && !winBrowserLockConfig.isRunInTerminationMode()) {
                Platform.runLater(() -> {
                    try {
                        BrowserlockLoadingView.browserlockLoadingWatch.start();
                        viewController.showLoadingView(finalWinBrowserLockConfig.getDeliveryMode(), finalWinBrowserLockConfig.isPvr(),
                            finalWinBrowserLockConfig.getLoadingWindowDisplayTimePhase1(), finalWinBrowserLockConfig.getLoadingWindowDisplayTimePhase2());
                    } catch (Exception e1) {
                        LOG.error("Exception showing loading view", e1);
                    }
                });
            }
            // The operating system is forced to win after the view controller was built from the
            // parsed value. The session id is tied to APP_INSTANCE_ID.
            winBrowserLockConfig.setOperatingSystem("win");
            winBrowserLockConfig.setSessionId(APP_INSTANCE_ID);
            boolean isLoggingURLInvalid = false;
            // When the URL is required but empty, the arguments become invalid. Otherwise any
            // value not in getValidLoggingUrls, including an empty one that was not required, is
            // replaced by the built-in default and the replacement is logged.
            if (winBrowserLockConfig.isLoggingServiceUrlRequired() && StringUtils.isEmpty(winBrowserLockConfig.getSecureDeliveryServiceUrl())) {
                LOG.error("Secure Delivery Service url not provided");
                isValidArgs = false;
            } else if (!winBrowserLockConfig.getValidLoggingUrls().contains(winBrowserLockConfig.getSecureDeliveryServiceUrl())) {
                isLoggingURLInvalid = true;
                winBrowserLockConfig.setSecureDeliveryServiceUrl("https://delivery-service.example/SecureDeliveryService");
            }
            if (isLoggingURLInvalid) {
                LOG.info("Secure Delivery Service url provided is invalid");
            }
            // Logging starts here with the command-line values and is initialized again inside
            // configFuture, after the remote configuration may have changed the logging URL.
            LoggingHelper.initializeHttpLoggingService(winBrowserLockConfig.getLoggingServiceUrl(), APP_INSTANCE_ID, winBrowserLockConfig.getRegistrationId(), winBrowserLockConfig.getDeliveryMode(), winBrowserLockConfig.getClientCode());
            // The certificate folder is created on a pool thread and not awaited; nothing below
            // waits for it.
            CompletableFuture.runAsync(() -> {
                PublicKeyPinningWrapper publicKeyPinningWrapper = new PublicKeyPinningWrapper();
                publicKeyPinningWrapper.createCertificateFolder();
            });

            configService = new ConfigurationService("BROWSERLOCKWIN", PropertyReader.getSecretKey(), new HttpClientUtility());
            // Runs on the common pool. It fetches the configuration only when the raw arguments
            // are not PVR and a secure delivery URL exists, parses configJson into configValues
            // and copies each flag into the config. The casts require the map to hold the given
            // types under these keys. The run-control flags in the next block are copied only for
            // non-PVR runs. It ends by initializing the facade, which start depends on.
            configFuture = CompletableFuture.supplyAsync(() -> {
               if(!CommandLineArgumentParser.hasPVRArg(args) && StringUtils.isNotEmpty(finalWinBrowserLockConfig.getSecureDeliveryServiceUrl())) {
                    configJson = configService.retrieveConfig(finalWinBrowserLockConfig.getSecureDeliveryServiceUrl(), finalWinBrowserLockConfig.getDeliveryMode(), finalWinBrowserLockConfig.isSkipLocalPal());
                }
                configValues = configService.getAllConfig(configJson);
                JSONArray excludeProcessesArray = (JSONArray) configValues.get("excludeProcessNames");
                ArrayList<String> excludeProcessesList = new ArrayList<>();
                // Each element of excludeProcessNames must be a string. A missing key leaves
                // excludeProcessesArray null and fails the future, which the join below turns into
                // an exit.
                excludeProcessesArray.forEach(item -> excludeProcessesList.add((String) item));
                finalWinBrowserLockConfig.setExcludeProcessNames(excludeProcessesList);
                finalWinBrowserLockConfig.setEnableStoppingOnOnvueHashMismatch((Boolean) configValues.get("enableStoppingOnOnvueHashMismatch"));
                finalWinBrowserLockConfig.setEnableStoppingOnOnvueProcessNameMismatch((Boolean) configValues.get("enableStoppingOnOnvueProcessNameMismatch"));
                finalWinBrowserLockConfig.setEnableStoppingOnOnvueSessionInvalid((Boolean) configValues.get("enableStoppingOnOnvueSessionInvalid"));
                finalWinBrowserLockConfig.setEnableStoppingOnMachineGuidMismatch((Boolean) configValues.get("enableStoppingOnMachineGuidMismatch"));
                finalWinBrowserLockConfig.setEnableMachineUUIDMismatch((Boolean) configValues.get("enableMachineUUIDMismatch"));
                finalWinBrowserLockConfig.setEnableStoppingOnUserMismatch((Boolean) configValues.get("enableStoppingOnUserMismatch"));
                LOG.info("Stop BrowserLock on OnVUE hash mismatch: stopOnOnvueHashMismatch={}", finalWinBrowserLockConfig.isEnableStoppingOnOnvueHashMismatch());
                LOG.info("Stop BrowserLock on OnVUE process name mismatch: stopOnOnvueProcessNameMismatch={}", finalWinBrowserLockConfig.isEnableStoppingOnOnvueProcessNameMismatch());
                LOG.info("Stop BrowserLock on OnVUE session invalid: stopOnOnvueSessionInvalid={}", finalWinBrowserLockConfig.isEnableStoppingOnOnvueSessionInvalid());
                LOG.info("Stop BrowserLock on Machine guid mismatch: stopOnMachineGuidMismatch={}", finalWinBrowserLockConfig.isEnableStoppingOnMachineGuidMismatch());
                LOG.info("Enable BrowserLock machine UUID mismatch: enableMachineUUIDMismatch={}", finalWinBrowserLockConfig.isEnableMachineUUIDMismatch());
                LOG.info("Stop BrowserLock on user name mismatch: stopOnUserNameMismatch={}", finalWinBrowserLockConfig.isEnableStoppingOnUserMismatch());
                finalWinBrowserLockConfig.setPreviousPublicKeysAndDomains((String) configValues.get("previousPublicKeysAndDomains"));
                finalWinBrowserLockConfig.setCurrentPublicKeysAndDomains((String) configValues.get("currentPublicKeysAndDomains"));
                finalWinBrowserLockConfig.setSdsPreviousPublicKey((String) configValues.get("sdsPreviousPublicKey"));
                finalWinBrowserLockConfig.setSdsCurrentPublicKey((String) configValues.get("sdsCurrentPublicKey"));
                finalWinBrowserLockConfig.setFullHostUrl((String) configValues.get("fullHostUrl"));
                finalWinBrowserLockConfig.setValidateCertExpiryDays((String) configValues.get("validateCertExpiryDays"));
                finalWinBrowserLockConfig.setEnableAllowNativeZoom((Boolean) configValues.get("enableAllowNativeZoom"));
                LOG.info("validate Certificate Expiry for Public Key Pinning in days={}",finalWinBrowserLockConfig.getValidateCertExpiryDays());
                if (!finalWinBrowserLockConfig.isPvr()) {
                    finalWinBrowserLockConfig.setEnableAnonymousVpnLogging((Boolean) configValues.get("enableAnonymousVpnLogging"));
                    finalWinBrowserLockConfig.setEnableAnonymousVpnDetection((Boolean) configValues.get("enableAnonymousVpnDetection"));
                    finalWinBrowserLockConfig.setEnablePublicKeyPinningSDS((Boolean) configValues.get("enablePublicKeyPinningSDS"));
                    finalWinBrowserLockConfig.setEnablePublicKeyPinningDriver((Boolean) configValues.get("enablePublicKeyPinningDriver"));
                    finalWinBrowserLockConfig.setEnableStoppingOnProcessHashViolation((Boolean) configValues.get("enableStoppingOnProcessHashViolation"));
                    finalWinBrowserLockConfig.setEnableStoppingOnShutdownFileChanged((Boolean) configValues.get("enableStoppingOnShutdownFileChanged"));
                    finalWinBrowserLockConfig.setEnableStoppingOnDriverTokenValidation((Boolean) configValues.get("enableStoppingOnDriverTokenValidation"));
                    finalWinBrowserLockConfig.setLoggingServiceUrl((String) configValues.get("loggingServiceUrl"));
                    finalWinBrowserLockConfig.setEnableSaveSdsConfigDataInLocal((Boolean) configValues.get("enableSaveSdsConfigDataInLocal"));
                    finalWinBrowserLockConfig.setEnablePeripheralsLogging((Boolean) configValues.get("enablePeripheralsLogging"));
                    finalWinBrowserLockConfig.setEnableDynamicPortsLogging((Boolean) configValues.get("enableDynamicPortsLogging"));
                    // Port logging is switched on the static utility as well as on the config, so
                    // code that sees only PortLoggingUtil follows the same flag.
                    PortLoggingUtil.setDynamicPortsLoggingEnabled(finalWinBrowserLockConfig.isEnableDynamicPortsLogging());
                    LOG.info("SDS Public key pinning configuration value is: sdsPkpConfig={}", finalWinBrowserLockConfig.isEnablePublicKeyPinningSDS());
                    LOG.info("Driver Public key pinning configuration value is: driverPkpConfig={}", finalWinBrowserLockConfig.isEnablePublicKeyPinningDriver());
                    LOG.info("Stopping BrowserLock on hash value mismatch violation: stopOnHashMismatch={}", finalWinBrowserLockConfig.isEnableStoppingOnProcessHashViolation());
                    LOG.info("Stopping BrowserLock on shutdown file changed: stopOnShutdownFileChanged={}", finalWinBrowserLockConfig.isEnableStoppingOnShutdownFileChanged());
                    LOG.info("Stopping BrowserLock on VPN detection using maxmind: stopOnVpnAnonymousDetection={}", finalWinBrowserLockConfig.isEnableAnonymousVpnDetection());
                    LOG.info("Log VPN detection details using maxmind: logAnonymousVpnDetection={}", finalWinBrowserLockConfig.isEnableAnonymousVpnLogging());
                    LOG.info("Save SDS config data to local: saveSdsConfigDataInLocal={}", finalWinBrowserLockConfig.isEnableSaveSdsConfigDataInLocal());
                    LOG.info("Enable Peripheral Logging: enablePeripheralsLogging={}", finalWinBrowserLockConfig.isEnablePeripheralsLogging());
                    LOG.info("Enable Dynamic Ports Logging: enableDynamicPortsLogging={}", finalWinBrowserLockConfig.isEnableDynamicPortsLogging());
                }
                // When the remote configuration supplied no logging URL, a built-in default is
                // used before logging is reinitialized.
                if (StringUtils.isEmpty(finalWinBrowserLockConfig.getLoggingServiceUrl())) {
                    finalWinBrowserLockConfig.setLoggingServiceUrl("https://logging-service.example/BLLoggingService");
                }
                LoggingHelper.initializeHttpLoggingService(finalWinBrowserLockConfig.getLoggingServiceUrl(), APP_INSTANCE_ID, finalWinBrowserLockConfig.getRegistrationId(), finalWinBrowserLockConfig.getDeliveryMode(), finalWinBrowserLockConfig.getClientCode());
                LOG.info("BrowserLock startup: application=BrowserLockWin, commandLine=\"{}\", url=\"{}\", loggingUrl=\"{}\", validArgs={}",
                        Arrays.toString(CommandLineArgumentParser.removeFilePathArgs(args)) , finalWinBrowserLockConfig.getUrl(), finalWinBrowserLockConfig.getSecureDeliveryServiceUrl(), isValidArgs);
                // The facade is initialized only here, inside the future. Every
                // WinBrowserLockFacade getter used by start and the check methods needs it.
                WinBrowserLockFacade.initialize(finalWinBrowserLockConfig);
                LOG.info("BrowserLock delivery mode={} ", finalWinBrowserLockConfig.getDeliveryMode());
                return null;
            });
            
            deliveryConfigurationService = new DeliveryConfigurationService("BROWSERLOCKWIN",
            PropertyReader.getSecretKey(), new HttpClientUtility());
            // Returns null for PVR runs or when there is no secure delivery URL.
            // getAllDeliveryConfig then receives that null.
            deliveryConfigFuture = CompletableFuture.supplyAsync(() -> {
                if(!finalWinBrowserLockConfig.isPvr() && StringUtils.isNotEmpty(finalWinBrowserLockConfig.getSecureDeliveryServiceUrl())) {
                return deliveryConfigurationService.fetchDeliveryConfig(finalWinBrowserLockConfig.getSecureDeliveryServiceUrl(), finalWinBrowserLockConfig.getClientCode(),finalWinBrowserLockConfig.getOperatingSystem(), finalWinBrowserLockConfig.getDeliveryMode(), finalWinBrowserLockConfig.isSkipLocalPal());
                } else {
                    return null;
                }
            });
            // This dependent stage only parses and logs. It is not part of the allOf below, so it
            // may still be running after initializeObjects returns.
            deliveryConfigFuture.thenAccept(configJson -> {
                deliveryConfigValues = deliveryConfigurationService.getAllDeliveryConfig(configJson);
                LOG.info("VM Allowed flag value from forensics is vmAllowedForensic={}",  deliveryConfigValues.get("virtualMachineAllowed"));
                LOG.info("Multiple Monitor Allowed flag value from forensics is multiMonitorAllowedForensic={}",  deliveryConfigValues.get("multiMonitorsAllowed"));
                LOG.info("VPN Allowed flag value from forensics is vpnAllowedForensic={}",  deliveryConfigValues.get("vpnAllowed"));
                LOG.info("Anonymous IP Detection flag value from forensics is anonymousIPDetection={}",  deliveryConfigValues.get("anonymousIPDetection"));
                LOG.info("Allow Native Zoom flag value from forensics is allowNativeZoom={}",  deliveryConfigValues.get("allowNativeZoom"));
            });

            // Blocks the main thread until both fetches finish. An exception from either arrives
            // as a CompletionException, is caught below and exits with ERROR_EXCEPTION.
            CompletableFuture<Void> allOf = CompletableFuture.allOf(configFuture, deliveryConfigFuture);
            allOf.join();
            // PAL processes load on a pool thread once the facade exists. PVR runs skip it, and
            // errors are only logged.
            loadPalFuture = CompletableFuture.runAsync(() -> {
                try {
                    if (!finalWinBrowserLockConfig.isPvr()) {
                        WinBrowserLockFacade.getWinBrowserLock().loadPalProcessesInBackground();
                    }
                } catch (Exception e1) {
                    LOG.error("Error while load pal: ", e1);
                }
            });
            
            // Background means reporting or termination mode. Only foreground runs need a start
            // URL.
            isBLRunningInBackgroundMode = isBackgroundMode(finalWinBrowserLockConfig);
            if (!isBLRunningInBackgroundMode && finalWinBrowserLockConfig.getUrl() == null) {
                LOG.error("No url provided for startup");
                isValidArgs = false;
            }

            // When a license is allowed, a shutdown file location must be given.
            if(winBrowserLockConfig.isAllowLicense() && StringUtils.isEmpty(winBrowserLockConfig.getShutdownFileLocation())) {
                LOG.error("Shutdown file location not provided");
                isValidArgs = false;
            }
            if (winBrowserLockConfig.isLoggingServiceUrlRequired() && StringUtils.isEmpty(winBrowserLockConfig.getSecureDeliveryServiceUrl())) {
                LOG.error("Secure Delivery Service url not provided");
                isValidArgs = false;
            }
        } catch (Exception e) {
            LOG.error("Error initializing browserlock objects:" , e);
            if (Objects.nonNull(winBrowserLockConfig)) {
                OvExitFileUtil.writeExitCode(ShutdownCode.ERROR_EXCEPTION.getNumVal(),
                        winBrowserLockConfig.getOvexitFileLocation());
            }
            System.exit(ShutdownCode.ERROR_EXCEPTION.getNumVal());
        }
	}
    
    /**
     * Returns false for a null config; otherwise true when either reporting or termination mode is
     * set.
     */
    static boolean isBackgroundMode(WinBrowserLockConfig winBrowserLockConfig) {
        return Objects.nonNull(winBrowserLockConfig) && (winBrowserLockConfig.isRunInReportingMode() || winBrowserLockConfig.isRunInTerminationMode());
    }
   
    /**
     * Called by JavaFX on the FX thread after main's initializeObjects. It checks the SDS public
     * key first, then argument validity, then starts the shutdown file listener, merges flags and
     * launches the eight concurrent checks whose outcome decides locking. Any exception here stops
     * with ERROR_BAD_ARGS.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        try {
            ViewController viewController = WinBrowserLockFacade.getViewController();
            WinBrowserLock winBrowserLock = WinBrowserLockFacade.getWinBrowserLock();
            winBrowserLock.checkSDSPublicKey();
            // On a key mismatch, foreground runs show the mismatch view and stop with
            // PUBLIC_KEY_CHECK. Background runs record the invalid key and exit with
            // BACKGROUND_CHECK_SUCCESS, so the result reaches the caller through the exit-code
            // file rather than the screen.
            if (winBrowserLock.isPublicKeyMismatch) {
                if (!WinBrowserLockFacade.getWinBrowserLockConfig().isRunInReportingMode() && !WinBrowserLockFacade.getWinBrowserLockConfig().isRunInTerminationMode()) {
                    viewController.hideLoadingView();
                    viewController.showPublicKeyMismatchView(UIConstants.MESSAGE_PUBLIC_KEY_MISMATCH);
                    winBrowserLock.stop(ShutdownCode.PUBLIC_KEY_CHECK); 
                } else {
                    OvExitFileUtil.setInvalidPublicKey(true);
                    winBrowserLock.stop(ShutdownCode.BACKGROUND_CHECK_SUCCESS);
                }
            } else if (isValidArgs) {
                // Closing the last window, such as the loading view or license stage, then no
                // longer ends the FX runtime; the run ends only through winBrowserLock.stop.
                Platform.setImplicitExit(false);
                WinBrowserLockConfig browserLockConfig = WinBrowserLockFacade.getWinBrowserLockConfig();
                if (browserLockConfig.isRunInReportingMode() || browserLockConfig.isRunInTerminationMode()) {
                    isBLRunningInBackgroundMode = true;
                }
                WinBrowserLockFacade.getShutdownFileListener().start();
                // Detection flags must be merged from SDS and forensics before the checks below
                // read them. The merge parses the joined delivery config itself, because the thenAccept
                // callback, which also sets deliveryConfigValues, is a separate stage.
                setFlagsBasedOnForensics(browserLockConfig, deliveryConfigFuture.join());

                // Each check gets its own virtual thread because every check blocks on the
                // network, a native call or a PowerShell process. The executor is shut down in
                // whenComplete after all of them have finished.
                ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
                // The first foreground handler that blocks sets this flag. Checks that start later
                // return at once, and handleResult skips their handlers. Background handlers never
                // set it, so every failing check records its own finding.
                AtomicBoolean stopProcessing = new AtomicBoolean(false);
                String currentBlVersion = WinBrowserLockFacade.getWinBrowserLockVersionConfig().getVersion();
                LOG.info("Current browserlock version: {}", currentBlVersion);

                StopWatch allSecurityCheckSW = new StopWatch();
                allSecurityCheckSW.start();
                // Yields 0 when stopped, for PVR runs, with no URL, with an empty version, on
                // timeout or on error. handleResult receives result >= 0, so handleVersionCheck
                // runs for every non-negative outcome unless another check has stopped the run.
                // The final stage ignores this future's value and reads isMinVersionDetected
                // instead.
                CompletableFuture<Boolean> minVersionCheck = CompletableFuture.supplyAsync(() -> {
                 if (stopProcessing.get()) return 0;
                    String minVersion = "";
                    if (!browserLockConfig.isPvr() && StringUtils.isNotEmpty(browserLockConfig.getSecureDeliveryServiceUrl())) {
                        minVersion = configService.retrieveClientMinimumVersion(browserLockConfig.getSecureDeliveryServiceUrl(),browserLockConfig.getClientCode(),browserLockConfig.getDeliveryMode(),browserLockConfig.isEnableSaveSdsConfigDataInLocal(), browserLockConfig.isSkipLocalPal());
                    }
                    // A non-numeric version makes parseInt throw, and exceptionally turns that
                    // into 0. handleVersionCheck handles 0 in foreground by showing the SDS-down
                    // view. A value such as "12" gives 12 and goes on to the version comparison.
                    int minRequiredVersion = StringUtils.isNotEmpty(minVersion) ? Integer.parseInt(minVersion) : 0;
                    LOG.info("Minimum browserlock version required, minimumVersion={}", minRequiredVersion);
                    return minRequiredVersion;
                }, executor)
                    .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .exceptionally(ex -> {
                        if (ex instanceof TimeoutException) {
                            LOG.warn("Timeout occurred during Minimum Version Check");
                        } else {
                            LOG.error("Exception occurred during Minimum Version Check", ex);
                        }
                        return 0;
                    })
                    .thenApply(result -> handleResult(result >= 0, () -> 
                        handleVersionCheck(browserLockConfig, winBrowserLock, viewController, result, currentBlVersion, stopProcessing),stopProcessing));

                // Detects a VM only for non-PVR runs with VM detection still on after merging.
                // VMCheckExecutor combines the native flag with CIMV2 queries made through
                // NativeProxy.
                CompletableFuture<Boolean> vmCheck = CompletableFuture.supplyAsync(() -> {
                   if (stopProcessing.get()) return false;
                    return !browserLockConfig.isPvr() && browserLockConfig.isEnableVmDetection() &&
                                            VMCheckExecutor.isBrowserLockRunningOnVM(NativeProxy.getInstance().isVirtualMachine(), NativeProxy.getInstance()::queryCIMV2Object);
                }, executor)
                    .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .exceptionally(ex -> {
                        if (ex instanceof TimeoutException) {
                            LOG.warn("Timeout occurred during VM Detection Check");
                        } else {
                            LOG.error("Exception occurred during VM Detection Check", ex);
                        }
                        return false;
                    })
                    .thenApply(result -> handleResult(result, () -> handleVMDetection(winBrowserLock, viewController, stopProcessing),stopProcessing));

                // An IOException, including an interrupted monitor query, counts as no extra
                // monitor rather than failing the future.
                CompletableFuture<Boolean> multipleMonitorCheck = CompletableFuture.supplyAsync(() -> {
                if (stopProcessing.get()) return false;
                    try {
                        return browserLockConfig.isEnableMultipleMonitorDetection() && isMultiDisplayConnected(true);
                    } catch (IOException e) {
                        LOG.error("Multiple monitor check failed: ", e);
                        return false;
                    }
                }, executor)
                    .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .exceptionally(ex -> {
                        if (ex instanceof TimeoutException) {
                            LOG.warn("Timeout occurred during Multiple Monitor Detection Check");
                        } else {
                            LOG.error("Exception occurred during Multiple Monitor Detection Check", ex);
                        }
                        return false;
                    })
                    .thenApply(result -> handleResult(result, () -> handleMultipleMonitor(winBrowserLock, viewController, stopProcessing),stopProcessing));

                // Logs the display output types only. Its value has no handler and is not part of
                // the final pass condition, but allOf still waits for it.
                CompletableFuture<Boolean> multiDisplayCheck = CompletableFuture.supplyAsync(() -> {
                    if (stopProcessing.get()) return false;
                    checkHDMIDetected();
                    return true;
                }, executor)
                .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    if (ex instanceof TimeoutException) {
                        LOG.warn("Timeout occurred during Multiple Display Detection Check");
                    } else {
                        LOG.error("Exception occurred during Multiple Display Detection Check", ex);
                    }
                    return false;
                });

                // The third argument marks this as a first-time check, the same flag that
                // checkIfVPNConnected takes during the exam.
                CompletableFuture<Boolean> vpnCheck = CompletableFuture.supplyAsync(() -> {
                if (stopProcessing.get()) return false;
                    return VPNDetectionUtil.isVPNConnected(browserLockConfig.isPvr(), browserLockConfig.isEnableVpnDetection(), true);
                }, executor)
                    .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .exceptionally(ex -> {
                        if (ex instanceof TimeoutException) {
                            LOG.warn("Timeout occurred during VPN Detection Check");
                        } else {
                            LOG.error("Exception occurred during VPN Detection Check", ex);
                        }
                        return false;
                    })
                    .thenApply(result -> handleResult(result, () -> handleVPN(winBrowserLock, viewController, stopProcessing),stopProcessing));  
                    
                // Shares handleVPN, so an anonymous-IP hit shows the same view and stops with the
                // same VPN_DETECTED code as a regular VPN.
                CompletableFuture<Boolean> anonymousVPNCheck = CompletableFuture.supplyAsync(() -> {
                if (stopProcessing.get()) return false;
                    return isAnonymousIPDetected();
                }, executor)
                    .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .exceptionally(ex -> {
                        if (ex instanceof TimeoutException) {
                            LOG.warn("Timeout occurred during Anonymous VPN Detection Check");
                        } else {
                            LOG.error("Exception occurred during Anonymous VPN Detection Check", ex);
                        }
                        return false;
                    })
                    .thenApply(result -> handleResult(result, () -> handleVPN(winBrowserLock, viewController, stopProcessing),stopProcessing)); 

                CompletableFuture<Boolean> usbCheck = CompletableFuture.supplyAsync(() -> {
                if (stopProcessing.get()) return false;
                    return isUsbMassStorageDetected();
                }, executor)
                .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    if (ex instanceof TimeoutException) {
                        LOG.warn("Timeout occurred during USB Detection Check");
                    } else {
                        LOG.error("Exception occurred during USB Detection Check", ex);
                    }
                    return false;
                })
                .thenApply(result -> handleResult(result, () -> handleUSB(winBrowserLock, viewController, stopProcessing),stopProcessing));
                
                // Throwable is caught so that Errors such as UnsatisfiedLinkError from the native
                // call are logged too, with java.library.path to help diagnose loading. The cause
                // walk stops at a null or self-referencing cause. Rethrowing as
                // CompletionException fails the future so the exceptionally stage maps it to
                // false.
                CompletableFuture<Boolean> rdpCheck = CompletableFuture.supplyAsync(() -> {
                    if (stopProcessing.get()) return false;
                    try {
                        boolean rdpDetected = NativeProxy.getInstance().isRDPDetected();
                        // Enforcement is gated by enableRdpDetection; when disabled, a detected RDP session is only logged.
                        if (rdpDetected && !browserLockConfig.isEnableRdpDetection()) {
                            LOG.info("RDP detected but enforcement is disabled via SDS flag. Allowing exam to proceed.");
                        }
                        return rdpDetected && browserLockConfig.isEnableRdpDetection();
                    } catch (Throwable t) {
                        Throwable root = t;
                        while (root.getCause() != null && root.getCause() != root) {
                            root = root.getCause();
                        }
                        LOG.error("RDP native call failed: type={}, message={}, rootType={}, rootMessage={}, javaLibraryPath={}",
                                t.getClass().getName(), t.getMessage(),
                                root.getClass().getName(), root.getMessage(),
                                System.getProperty("java.library.path"), t);
                        throw new CompletionException(t);
                    }
                }, executor)
                .orTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .exceptionally(ex -> {
                    Throwable t = ex;
                    while (t.getCause() != null && t.getCause() != t) {
                        t = t.getCause();
                    }
                    if (ex instanceof TimeoutException) {
                        LOG.warn("Timeout occurred during RDP Detection Check");
                    } else {
                        LOG.error("Exception occurred during RDP Detection Check: wrapperType={}, wrapperMessage={}, rootType={}, rootMessage={}",
                                ex.getClass().getName(), ex.getMessage(),
                                t.getClass().getName(), t.getMessage(), ex);
                    }
                    return false;
                })
                .thenApply(result -> handleResult(result, () -> handleRDPDetection(winBrowserLock, viewController, stopProcessing),stopProcessing));

                // thenRunAsync uses Platform.runLater as its executor, so the final step runs on
                // the FX thread. handleVersionCheck queued its own runLater before this stage, and
                // runLater tasks run in posting order, so isMinVersionDetected is already set when
                // it is read here.
                CompletableFuture.allOf(minVersionCheck, vmCheck, multipleMonitorCheck, multiDisplayCheck, vpnCheck, anonymousVPNCheck, usbCheck, rdpCheck)
                .thenRunAsync(() -> {
                    allSecurityCheckSW.stop();
                    LOG.info("Time taken to complete all Security(VM,VPN,USB,MinVer,MM,MDisplay,RDP) checks: allSecurityCheck={} ms, runningInBackgroundMode={}",
                            allSecurityCheckSW.getTime(TimeUnit.MILLISECONDS), isBLRunningInBackgroundMode);
                    // Passes only when every blocking check returned false, no version block was
                    // shown and the SDS key is valid. The joins do not wait because all futures
                    // have completed. Foreground failures need nothing here because their handlers
                    // already stopped the run.
                    if (Boolean.TRUE.equals(!multipleMonitorCheck.join() && !vmCheck.join() && !usbCheck.join() && !vpnCheck.join() && !anonymousVPNCheck.join() && !rdpCheck.join() && !isMinVersionDetected && !HttpClientUtility.isInvalidSdsPublicKey())) {
                        LOG.info("[All Check] Completed. Result: {}", Boolean.TRUE.equals(!multipleMonitorCheck.join() && !vmCheck.join() && !anonymousVPNCheck.join() && !usbCheck.join() && !vpnCheck.join() && !rdpCheck.join() && !isMinVersionDetected && !HttpClientUtility.isInvalidSdsPublicKey()));
                        try {
                            // The license is shown only when the config asks for it, outside test
                            // automation and outside background mode. Background runs that pass go
                            // straight to the else branch.
                            if(browserLockConfig.isShowLicenseView() && !browserLockConfig.isTestAutomation() && !isBLRunningInBackgroundMode) {
                                licenseStage.setOnCloseRequest(we -> {
                                    LOG.warn("Clicked close button in license window");
                                    winBrowserLock.stop(ShutdownCode.LICENSE_AGREEMENT_REJECTED);
                                });
                                URL iconURL = getClass().getResource("/Browser_Lock.png");
                                if(iconURL== null) {
                                    LOG.error("Icon not found!");
                                } else {
                                    WinBrowserLockApplication.licenseStage.getIcons().add(new Image(iconURL.toString()));
                                }

                                // Agree closes the license stage, shows the loading view again and
                                // runs lockAndStart on a pool thread. lockAndStart blocks on
                                // native queries and a shell command and posts its own UI through
                                // runLater, so it must not hold the FX thread.
                                LicenseView.AGREE.setOnAction(ae -> {
                                    licenseStage.close();
                                    Platform.runLater(() -> viewController.showLoadingView(WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode(), WinBrowserLockFacade.getWinBrowserLockConfig().isPvr(), WinBrowserLockFacade.getWinBrowserLockConfig().getLoadingWindowDisplayTimePhase1(), WinBrowserLockFacade.getWinBrowserLockConfig().getLoadingWindowDisplayTimePhase2()));
                                    CompletableFuture.runAsync(() -> {
                                        try {
                                            lockAndStart(winBrowserLock);
                                        } catch (Exception e) {
                                            LOG.error("Error during lock and start operation", e);
                                        }
                                    });
                                });
                                LicenseView.DISAGREE.setOnAction(ae -> {
                                    LOG.warn("Candidate refused license agreement");
                                    winBrowserLock.stop(ShutdownCode.LICENSE_AGREEMENT_REJECTED);
                                });
                                // isShowingLicenceDialogBox must be false for the view to appear;
                                // the loading view is hidden first so the two never overlap.
                                if (!isShowingLicenceDialogBox) {
                                    viewController.hideLoadingView();
                                    viewController.showLicenseView(ViewController.LicenseType.WIN_LICENSE_TYPE, licenseStage);
                                }
                            } else {
                                // Without a license step, locking starts at once on a pool thread.
                                CompletableFuture.runAsync(() -> {
                                    try {
                                        lockAndStart(winBrowserLock);
                                    } catch (Exception e) {
                                        LOG.error("Error during lock and start operation with OP mode", e);
                                    }
                                });
                            }                            
                        } catch (Exception e) {
                            LOG.error("Error while preparing system lock and license agreement view: ", e);
                        }
                    } else if(isBLRunningInBackgroundMode) {
                        // Together with the branch above, background runs always reach
                        // lockAndStart: when all checks pass the license is skipped, and when any
                        // failed this branch runs it, here on the FX thread. The recorded findings
                        // plus the lock result decide the exit code.
                        try {
                            lockAndStart(winBrowserLock);
                        } catch (Exception ex) {
                            LOG.error("Cannot lock and start BrowserLock in Background mode.", ex);
                            winBrowserLock.stop(ShutdownCode.ERROR_EXCEPTION);
                        }
                    }
                }, runnable -> Platform.runLater(runnable))
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        LOG.error("Exception after all checks completed: ", ex);
                    }
                    executor.shutdown();
                });
            } else {
                // Bad arguments show the invalid-argument view and stop with ERROR_BAD_ARGS. No
                // check runs.
                Platform.runLater(() -> {
                    viewController.hideLoadingView();
                    viewController.showInvalidArgView();
                    LOG.info("Stopping browserlock due to bad arguments");
                    winBrowserLock.stop(ShutdownCode.ERROR_BAD_ARGS);
                });
            }
        } catch (Exception e) {
            LOG.error("Unable to override the start method of Javafx", e);
            WinBrowserLockFacade.getWinBrowserLock().stop(ShutdownCode.ERROR_BAD_ARGS);
        }
    }

    /**
     * Runs on a check thread through handleResult for every minimum-version outcome. The stop flag
     * is claimed on that thread so checks starting later see it at once; the view and the stop are
     * then queued on the FX thread. Branch order matters: an invalid SDS key wins over a zero
     * minimum, which wins over an older version. For example, minVersion 0 in a foreground non-PVR
     * run shows the SDS-down view and stops with MINIMUM_VERSION_CHECK.
     */
    private void handleVersionCheck(WinBrowserLockConfig winBrowserLockConfig, WinBrowserLock winBrowserLock, ViewController viewController, int minVersion, String currentVersion, AtomicBoolean stopProcessing) {
        if (!stopProcessing.get()) {
            // A foreground block below claims the stop as the other checks do, so no second block view is shown over it.
            if (!isBLRunningInBackgroundMode && !winBrowserLockConfig.isPvr() && (HttpClientUtility.isInvalidSdsPublicKey() || minVersion == NumberUtils.INTEGER_ZERO.intValue()
                    || configService.isCurrentVersionOlder(minVersion, currentVersion, winBrowserLockConfig.isDevProfile()))) {
                stopProcessing.set(true);
            }
            Platform.runLater(() -> {
                // In background mode an invalid key is only recorded in the exit-code file, and
                // the run ends with BACKGROUND_CHECK_SUCCESS.
                if ((isBLRunningInBackgroundMode && HttpClientUtility.isInvalidSdsPublicKey())) {
                    OvExitFileUtil.setInvalidPublicKey(true);
                    winBrowserLock.stop(ShutdownCode.BACKGROUND_CHECK_SUCCESS);
                } else if (!isBLRunningInBackgroundMode && !winBrowserLockConfig.isPvr() && HttpClientUtility.isInvalidSdsPublicKey()) {
                    viewController.hideLoadingView();
                    viewController.showPublicKeyMismatchView(UIConstants.MESSAGE_PUBLIC_KEY_MISMATCH);               
                    winBrowserLock.stop(ShutdownCode.PUBLIC_KEY_CHECK);
                } else if (!isBLRunningInBackgroundMode && !winBrowserLockConfig.isPvr() && (minVersion == NumberUtils.INTEGER_ZERO.intValue())) {
                    isMinVersionDetected = true;
                    viewController.hideLoadingView();
                    viewController.showMinimumVersionSdsDownView(UIConstants.MESSAGE_BL_MIN_VERSION_SDS_DOWN);
                    winBrowserLock.stop(ShutdownCode.MINIMUM_VERSION_CHECK);
                } else if (!winBrowserLockConfig.isPvr() && configService.isCurrentVersionOlder(minVersion, currentVersion, winBrowserLockConfig.isDevProfile())) {
                    isMinVersionDetected = true;
                    LOG.info("Current browserlock version {} is older version", currentVersion);                            
                    viewController.hideLoadingView();
                    // With a language set, the message is formatted with MessageFormat index
                    // placeholders; otherwise it uses String.format. The constant's placeholders
                    // must match the formatter chosen. For example, current "10" and minimum 12
                    // fill the two slots in that order.
                    if (StringUtils.isNotEmpty(winBrowserLockConfig.getBlLanguage())) {
                        String[] versionValues = {currentVersion, String.valueOf(minVersion)};
                        viewController.showMinimumVersionView(MessageFormat.format(UIConstants.MESSAGE_BL_MIN_VERSION, versionValues));
                    } else {
                        viewController.showMinimumVersionView(String.format(UIConstants.MESSAGE_BL_MIN_VERSION, currentVersion, minVersion));
                    }
                    winBrowserLock.stop(ShutdownCode.MINIMUM_VERSION_CHECK);
                }
            });
        }
    }

    /**
     * Handlers share one pattern. In foreground they claim stopProcessing and queue a blocking
     * view and a stop on the FX thread. In background they only set a flag in the exit-code file,
     * so the run continues and every finding is reported together. This one stops with
     * BLOCK_LAUNCH_BL_VM.
     */
    private void handleVMDetection(WinBrowserLock winBrowserLock, ViewController viewController, AtomicBoolean stopProcessing) {
        if (!stopProcessing.get()) {
            if (!isBLRunningInBackgroundMode) {
                stopProcessing.set(true);
            }
            LOG.info("Browserlock is running on virtual machine");
            if(isBLRunningInBackgroundMode) {
                OvExitFileUtil.setVmDetected(true);
            } else {
                Platform.runLater(() -> {   
                    viewController.hideLoadingView();
                    viewController.showVMRunningView(UIConstants.MESSAGE_BL_RUNNING_ON_VM);
                    winBrowserLock.stop(ShutdownCode.BLOCK_LAUNCH_BL_VM);
                });
            }
        }
    }

    /**
     * Same handler pattern for a remote desktop session; foreground stops with RDP_DETECTED.
     */
    private void handleRDPDetection(WinBrowserLock winBrowserLock, ViewController viewController, AtomicBoolean stopProcessing) {
        if (!stopProcessing.get()) {
            if (!isBLRunningInBackgroundMode) {
                stopProcessing.set(true);
            }
            if(isBLRunningInBackgroundMode) {
                OvExitFileUtil.setRdpDetected(true);
            } else {
                LOG.warn("RDP remote access detected — blocking BL launch");
                Platform.runLater(() -> {
                    viewController.hideLoadingView();
                    viewController.showRDPConnectedView(UIConstants.BL_LAUNCHED_WITH_RDP_CONNECTED);
                    winBrowserLock.stop(ShutdownCode.RDP_DETECTED);
                });
            }
        }
    }

    /**
     * Same handler pattern for more than one display; foreground stops with
     * MULTIPLE_MONITOR_CHECK.
     */
    private void handleMultipleMonitor(WinBrowserLock winBrowserLock, ViewController viewController, AtomicBoolean stopProcessing) {
        if (!stopProcessing.get()) {
            if (!isBLRunningInBackgroundMode) {
                stopProcessing.set(true);
            }
            LOG.info("Browserlock is running with multiple monitor");
            if(isBLRunningInBackgroundMode) {
                OvExitFileUtil.setMultipleMonitorDetected(true);
            } else {
                Platform.runLater(() -> {                          
                    viewController.hideLoadingView();
                    viewController.showMultiMonitorView(UIConstants.MESSAGE_BL_MULTI_MONITOR);
                    winBrowserLock.stop(ShutdownCode.MULTIPLE_MONITOR_CHECK);
                });
            }
        }
    }

    /**
     * Same handler pattern for attached USB storage; foreground stops with USB_DEVICE_DETECTED.
     */
    private void handleUSB(WinBrowserLock winBrowserLock, ViewController viewController, AtomicBoolean stopProcessing) {
        if (!stopProcessing.get()) {
            if (!isBLRunningInBackgroundMode) {
                stopProcessing.set(true);
            }
            if (isBLRunningInBackgroundMode) {
                OvExitFileUtil.setUsbDeviceDetected(true);
            } else {
                LOG.info("Detected a USB mass storage device attached to machine, shutting down");
                Platform.runLater(() -> {
                    viewController.hideLoadingView();
                    viewController.showUsbDeviceAttachedView(UIConstants.BL_LAUNCHED_WITH_USB_STORAGE_DEVICE_ATTACHED);
                    winBrowserLock.stop(ShutdownCode.USB_DEVICE_DETECTED);
                });
            }
        }
    }

    /**
     * Same handler pattern. It is used by both the VPN and the anonymous-IP checks, and foreground
     * stops with VPN_DETECTED.
     */
    private void handleVPN(WinBrowserLock winBrowserLock, ViewController viewController, AtomicBoolean stopProcessing) {
        if (!stopProcessing.get()) {
            if (!isBLRunningInBackgroundMode) {
                stopProcessing.set(true);
            }
            if(isBLRunningInBackgroundMode) {
                OvExitFileUtil.setVpnDetected(true);
            } else {
                LOG.info("Detected a VPN Connection to machine, shutting down");
                Platform.runLater(() -> {
                    viewController.hideLoadingView();
                    viewController.showVPNConnectedView(UIConstants.BL_LAUNCHED_WITH_VPN_CONNECTED);
                    winBrowserLock.stop(ShutdownCode.VPN_DETECTED);
                });
            }
        }
    }

    /**
     * Runs the handler only when result is exactly TRUE, so null counts as false, and no other
     * check has stopped the run. The handler tests the flag again because another thread may set
     * it between the two tests. The result is returned unchanged so the final stage can join it.
     */
    private static Boolean handleResult(Boolean result, Runnable handler, AtomicBoolean stopProcessing) {
        if (Boolean.TRUE.equals(result) && !stopProcessing.get()) handler.run();
        return result;
    }

    /**
     * Merges the command-line config, the SDS map configValues and the forensics map from the
     * delivery config into the final detection flags. For VM, multiple monitors and VPN, detection
     * stays on only when the config and SDS both enable it and forensics does not allow it; for
     * example config true, enableVMDetect true and virtualMachineAllowed true gives false. The
     * boolean casts unbox, so each key must be present.
     */
    private void setFlagsBasedOnForensics(WinBrowserLockConfig browserLockConfig,String deliveryConfig) {
        deliveryConfigValues = deliveryConfigurationService.getAllDeliveryConfig(deliveryConfig);

        if (browserLockConfig.isEnableVmDetection() && (boolean) configValues.get("enableVMDetect")) {
            if ((boolean) deliveryConfigValues.get("virtualMachineAllowed")) {
                LOG.info("VM configuration received from forensics will be applied for validation");
                    browserLockConfig.setEnableVmDetection(false);
            } else {
                LOG.info("VM configuration received from SDS will be applied for validation");
                browserLockConfig.setEnableVmDetection(true);
            }
        } else {
            browserLockConfig.setEnableVmDetection(false);
        }
        LOG.info("VM detection value is: vmDetectConfig={}", browserLockConfig.isEnableVmDetection());

        if (browserLockConfig.isEnableMultipleMonitorDetection() && (boolean) configValues.get("enableMultipleMonitorDetection")) {
            if ((boolean) deliveryConfigValues.get("multiMonitorsAllowed")) {
                LOG.info("Multiple monitor configuration received from forensics will be applied for validation");
                    browserLockConfig.setEnableMultipleMonitorDetection(false);
            } else {
                LOG.info("Multiple monitor configuration received from SDS will be applied for validation");
                browserLockConfig.setEnableMultipleMonitorDetection(true);
            }
        } else {
            browserLockConfig.setEnableMultipleMonitorDetection(false);
        }
        LOG.info("Multiple monitor detection value is: multipleMonitorDetectConfig={}", browserLockConfig.isEnableMultipleMonitorDetection());

        if (browserLockConfig.isEnableVpnDetection() && (boolean) configValues.get("enableVpnDetection")) {
            if ((boolean) deliveryConfigValues.get("vpnAllowed")) {
                LOG.info("VPN configuration received from forensics will be applied for validation");
                browserLockConfig.setEnableVpnDetection(false);
            } else {
                LOG.info("VPN configuration received from SDS will be applied for validation");
                browserLockConfig.setEnableVpnDetection(true);
            }
        } else {
            browserLockConfig.setEnableVpnDetection(false);
        }
        LOG.info("VPN detection value is: vpnDetectConfig={}", browserLockConfig.isEnableVpnDetection());

        // For non-PVR runs, an enabled USB check takes the SDS value; a check already disabled
        // stays disabled.
        if (!browserLockConfig.isPvr() && browserLockConfig.isEnableUsbDetection()) {
            browserLockConfig.setEnableUsbDetection((Boolean) configValues.get("enableUsbDetection"));
            LOG.info("USB mass storage detection value is: usbDetectConfig={}", browserLockConfig.isEnableUsbDetection());
        }

        // The SDS value applies only when the key is present and the app.rdpDisabledByCli system
        // property is not "true". Otherwise the command-line value is kept.
        if (configValues.get("enableRdpDetection") != null) {
            boolean rdpDisabledByCli = Boolean.parseBoolean(System.getProperty("app.rdpDisabledByCli", "false"));
            if (!rdpDisabledByCli) {
                browserLockConfig.setEnableRdpDetection((Boolean) configValues.get("enableRdpDetection"));
            } else {
                LOG.info("RDP detection config from SDS ignored because CLI -rdp override was provided");
            }
        }
        LOG.info("RDP detection value is: rdpDetectConfig={}", browserLockConfig.isEnableRdpDetection());

        // When SDS turns blocking off, capture is allowed for everyone. When blocking is on,
        // capture is allowed only for clients listed in a comma-separated SDS value, compared
        // ignoring case but without trimming: "A1,B2" with client code "b2" allows it, while "A1,
        // B2" does not. In all other cases the listener's current value stays.
        if (!(boolean) configValues.get("blockScreenCapture")) {
            LOG.info("Allow screen capture after fetching the value from SDS");
            WinRenderingEngineListenerImpl.blockScreenCapture = false;
        } else {
            String clientScreenCaptureConfig = (String) configValues.get("enableScreenCaptureClients");
            if (StringUtils.isNotEmpty(clientScreenCaptureConfig)) {
                String[] clientCodes = clientScreenCaptureConfig.split(",");
                if (clientCodes.length > 0 && Arrays.stream(clientCodes).anyMatch(s -> s.equalsIgnoreCase(browserLockConfig.getClientCode()))) {
                    LOG.info("Allow screen capture after fetching the client config for Screen capture from SDS for clientCode={}",browserLockConfig.getClientCode());
                    WinRenderingEngineListenerImpl.blockScreenCapture = false;
                }
            }
        }
        // Both anonymous-IP flags are on only when SDS enables them and forensics
        // anonymousIPDetection is true. Any other combination turns them off.
        if ((boolean) configValues.get("enableAnonymousVpnLogging") && (boolean) deliveryConfigValues.get("anonymousIPDetection")) {
            browserLockConfig.setEnableAnonymousVpnLogging(true);
        } else {
            browserLockConfig.setEnableAnonymousVpnLogging(false);
        }
        LOG.info("Anonymous IP logging value is: anonymousIPLogging={}", browserLockConfig.isEnableAnonymousVpnLogging());
        if ((boolean) configValues.get("enableAnonymousVpnDetection") && (boolean) deliveryConfigValues.get("anonymousIPDetection")) {
            browserLockConfig.setEnableAnonymousVpnDetection(true);
        } else {
            browserLockConfig.setEnableAnonymousVpnDetection(false);
        }
        LOG.info("Anonymous IP detection value is: anonymousIPDetection={}", browserLockConfig.isEnableAnonymousVpnDetection());

        // Native zoom works the other way round from the detection flags: it is allowed only when
        // the config and SDS enable it and forensics also allows it. Any other combination
        // disables zoom.
        if (browserLockConfig.isEnableAllowNativeZoom() && (boolean) configValues.get("enableAllowNativeZoom")) {
            if ((boolean) deliveryConfigValues.get("allowNativeZoom")) {
                LOG.info("Native Zoom Configuration received from forensics will be applied for validation");
                    browserLockConfig.setEnableAllowNativeZoom(true);
            } else {
                LOG.info("Native Zoom Configuration received from SDS will be applied for validation");
                browserLockConfig.setEnableAllowNativeZoom(false);
            }
        } else {
            browserLockConfig.setEnableAllowNativeZoom(false);
        }
        LOG.info("Allow native zoom detection value is: allowNativeZoomConfig={}", browserLockConfig.isEnableAllowNativeZoom());

        // The config value changes only when SDS supplies an actual Boolean; a missing or
        // non-Boolean entry keeps the command-line value.
        Object processCountCheckObj = configValues.get("enableProcessCountCheck");
        if (processCountCheckObj instanceof Boolean) {
            browserLockConfig.setEnableProcessCountCheck((Boolean) processCountCheckObj);
        }
        LOG.info("Process count check value is: enableProcessCountCheck={}", browserLockConfig.isEnableProcessCountCheck());
    }

    /**
     * Restarts the loading stopwatch so the phase-2 limit counts from this lock attempt. Under
     * LOCK_OBJECT it records workstation info (BIOS serial for non-PVR runs, then hostname), wires
     * Try Again, and calls lock only while inside the limit. The lock result picks the next step,
     * and any exception stops with ERROR_EXCEPTION.
     */
    private void lockAndStart(WinBrowserLock winBrowserLock) throws Exception {
        BrowserlockLoadingView.browserlockLoadingWatch.reset();
        BrowserlockLoadingView.browserlockLoadingWatch.start();
        BrowserlockLoadingView.isTryAgainShown = false;

        try {
            synchronized (LOCK_OBJECT) {
                WorkstationInfo workstationInfo = new WorkstationInfo();
                workstationInfo.setSessionStart(new Date());
                if(!WinBrowserLockFacade.getWinBrowserLockConfig().isPvr()) {
                    try {
                        // A failed BIOS query is only logged and leaves the workstation id unset;
                        // the hostname is still recorded.
                        String biosSerialNumber = NativeProxy.getInstance().queryCIMV2Object("Win32_BIOS", "SerialNumber").trim();
                        workstationInfo.setPwid(biosSerialNumber);
                    } catch (RuntimeException ex) {
                        LOG.error("Exception while running CIMV2 query: ", ex);
                    }
                }
                workstationInfo.setName(CommandExecutor.executeWindowsCommand("hostname"));
                WinBrowserLockFacade.getWinBrowserLockConfig().setWorkstationInfo(Arrays.asList(workstationInfo));
                ViewController viewController = WinBrowserLockFacade.getViewController();
                if (!isBLRunningInBackgroundMode) {
                    BrowserlockLoadingView.TRY_AGAIN.setVisible(false);
                    // Foreground only. The button starts hidden and, once something shows and
                    // presses it, stops with QUIT_BL_LOADING.
                    BrowserlockLoadingView.TRY_AGAIN.setOnAction(ae -> {
                        LOG.warn("Candidate clicked on Try Again Button on loading window");
                        winBrowserLock.stop(ShutdownCode.QUIT_BL_LOADING);
                    });
                }
                // Seconds since this attempt began, compared with phase 2. For example, with a
                // limit of 60, 12 elapsed seconds lets locking proceed; at 60 or more no lock is
                // attempted here.
                long elapsedSeconds = BrowserlockLoadingView.browserlockLoadingWatch.getTime(TimeUnit.SECONDS);
                long timeLimit = WinBrowserLockFacade.getWinBrowserLockConfig().getLoadingWindowDisplayTimePhase2();
                if (elapsedSeconds < timeLimit) {
                    // The clipboard text is captured before lock and stored on the lock object; a
                    // failed read stores an empty string.
                    winBrowserLock.setStartupClipboardToken(fetchClipboardToken());
                    LockDown.Result lockdownResult = winBrowserLock.lock();
                    if (lockdownResult == LockDown.Result.LOCKED) {
                        // On LOCKED the browser stage is built on the FX thread, and the limit is
                        // checked again because lock and queueing take time. For example, lock
                        // finishing at 58 of 60 seconds and this task running at 61 leaves the
                        // browser unstarted.
                        Platform.runLater(() -> {
                            try {
                                Stage browserStage = new Stage();
                                setInitialStageProperties(browserStage, winBrowserLock);
                                long elapsed = BrowserlockLoadingView.browserlockLoadingWatch.getTime(TimeUnit.SECONDS);
                                long limit = WinBrowserLockFacade.getWinBrowserLockConfig().getLoadingWindowDisplayTimePhase2();
                                if (elapsed < limit) {
                                    LOG.info("BrowserLock is locked and starting the secure rendering engine");
                                    winBrowserLock.start(browserStage);
                                    // Known hosts are resolved on a daemon thread so neither the
                                    // FX thread nor JVM exit waits for name lookups.
                                    if (WinBrowserLockFacade.getWinBrowserLockConfig().isEnableDynamicPortsLogging()) {
                                        List<String> knownHosts = Arrays.asList(
                                                WinBrowserLockFacade.getWinBrowserLockConfig().getSecureDeliveryServiceUrl(),
                                                WinBrowserLockFacade.getWinBrowserLockConfig().getLoggingServiceUrl(),
                                                WinBrowserLockFacade.getWinBrowserLockConfig().getUrl());
                                        Thread domainPreResolver = new Thread(() -> PortLoggingUtil.registerKnownDomains(knownHosts),
                                                "port-domain-pre-resolver");
                                        domainPreResolver.setDaemon(true);
                                        domainPreResolver.start();
                                    }
                                }
                            } catch (Exception e) {
                                LOG.error("Error starting BrowserLock on new Stage", e);
                                winBrowserLock.stop(ShutdownCode.ERROR_EXCEPTION);
                            }
                        });
                    } else if (lockdownResult == LockDown.Result.TERMINATION_FLOW_EXIT) {
                        winBrowserLock.stop(ShutdownCode.UNALLOWED_PROCESS_RUNNING);
                    } else if (lockdownResult == LockDown.Result.BACKGROUND_FLOW_SUCCESS) {
                        winBrowserLock.stop(ShutdownCode.BACKGROUND_CHECK_SUCCESS);
                    }else if (lockdownResult ==  LockDown.Result.ONVUE_REVOKE) {
                            LOG.info("OnVUE application has revoked or stopped the exam");
                    } else if (lockdownResult == LockDown.Result.INVALID_PUBLIC_KEY) {
                        Platform.runLater(() -> {
                            viewController.hideLoadingView();
                            viewController.showPublicKeyMismatchView(UIConstants.MESSAGE_PUBLIC_KEY_MISMATCH);
                            winBrowserLock.stop(ShutdownCode.PUBLIC_KEY_CHECK);
                        });
                    } else if (isBLRunningInBackgroundMode) {
                        LOG.warn("Background mode received unexpected lockdown result, exiting with BACKGROUND_CHECK_SUCCESS");
                        winBrowserLock.stop(ShutdownCode.BACKGROUND_CHECK_SUCCESS);
                    } else {
                        winBrowserLock.stop(ShutdownCode.ERROR_DEFAULT);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Unable to lock the system and processes", e);
            winBrowserLock.stop(ShutdownCode.ERROR_EXCEPTION);
        }
    }
    
    /**
     * Sets the window icon when the resource exists. Close requests are consumed so the window
     * stays open and the quit view is shown instead.
     */
    private void setInitialStageProperties(Stage stage, WinBrowserLock browserLock) {
        URL iconURL = getClass().getResource("/Browser_Lock.png");
        if(iconURL== null) {
            LOG.error("Icon not found!");
        } else {
            stage.getIcons().add(new Image(iconURL.toString()));
        }

        stage.setOnCloseRequest(stageCloseEvent -> {
            stageCloseEvent.consume();
            browserLock.showQuitView();
        });
    }

    /**
     * Reads the clipboard through NativeProxy by passing it to the overload below.
     */
    private String fetchClipboardToken() {
        return fetchClipboardToken(() -> NativeProxy.getInstance().getClipboardText());
    }

    /**
     * Package-private overload taking the reader as a Callable so another source can be supplied.
     * A null from the reader becomes "" through defaultString, and any exception is logged and
     * also gives "".
     */
    String fetchClipboardToken(Callable<String> clipboardReader) {
        try {
            return StringUtils.defaultString(clipboardReader.call());
        } catch (Exception e) {
            LOG.warn("Clipboard token fetch failed", e);
            return "";
        }
    }
    
    /**
     * Test automation wins when both test automation and PVR arguments are present. Without
     * either, the base config with its own defaults is used.
     */
    private static WinBrowserLockConfig createConfig(String... args) {
        WinBrowserLockConfig config;
        // Argument configuration, defaults are whatever is initially set in the config
        if (CommandLineArgumentParser.hasTestAutomationArg(args))
        {
            config = new TestAutomationConfig(args);
        }
        else if (CommandLineArgumentParser.hasPVRArg(args))
        {
            config = new PVRConfig();
        }
        else
        {
            config = new WinBrowserLockConfig();
        }
        return config;
    
    }
    
    /**
     * Reports more than one display when the AWT screen list, the system-metrics count, the
     * enumerated count or the duplicate count exceeds 1. For example AWT 1, metrics 1, enumerated
     * 2 gives true. When every count is 1, a monitor name containing splitter also gives true. PVR
     * runs or disabled detection always give false.
     */
    private static boolean isMultiDisplayConnected(boolean isStartUp) throws IOException {
        boolean isMultiDisplay = false;
        WinBrowserLockConfig winBrowserLockConfig = WinBrowserLockFacade.getWinBrowserLockConfig();

        if (!winBrowserLockConfig.isPvr() && winBrowserLockConfig.isEnableMultipleMonitorDetection()) {
            if (isStartUp) {
                try {
                   // HDCP support is only logged, and only on the startup call.
                   LOG.info("Display HDCP supported check: hdcpSupported={}", NativeProxy.getInstance().isDisplayHdcpCompliant());
                } catch (Exception e) {
                    LOG.error("Error while fetching HDCP compliance", e);
                }
            }

            try {
                GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice[] devices = environment.getScreenDevices();
                int phyCount = NativeProxy.getInstance().getDisplayCountSystemMetrics();
                int count = NativeProxy.getInstance().getDisplayCountEnumDisplay();                        
                int duplicateDeviceCount = NativeProxy.getInstance().getDuplicateDisplayCount();
                int maxDisplay = 1;
                if ((devices.length > maxDisplay) || (count > maxDisplay) || phyCount > maxDisplay || duplicateDeviceCount > maxDisplay ) {
                    isMultiDisplay = true;
                } else {
                    PowerShellExecutionResult monitorResult = executePowerShellWithLegacyFallback(
                            MONITOR_NAMES_SCRIPT,
                            MONITOR_NAMES_LEGACY_SCRIPT,
                            "Monitor detection primary check",
                            "Monitor detection legacy PowerShell result: exit check");
                    if (monitorResult.exitCode() != 0) {
                        LOG.warn("Monitor detection primary check returned non-zero exit code: exitCode={}", monitorResult.exitCode());
                    }                 
                    isMultiDisplay = splitOutputLines(monitorResult.stdout()).stream()
                        .anyMatch(name -> StringUtils.containsIgnoreCase(name, SPLITTER));
                    if(isMultiDisplay) {
                        LOG.info("HDMI splitter detected");
                    }
                }
                // Counts are logged at startup or on a detection only, so repeated in-exam calls
                // that find nothing stay quiet.
                if (isStartUp || isMultiDisplay) {
                    LOG.info("Number of display devices connected: AWT={}, Physical={}, Physical/Virtual={}, Duplicate={}",
                    devices.length, phyCount, count, duplicateDeviceCount);
                }
            } catch (TimeoutException | IOException ioe) {
                LOG.error("Fetch monitors using cmd.exe catch block");
                try {
                    PowerShellExecutionResult fallbackResult = executePowerShell(
                            MONITOR_NAMES_FALLBACK_SCRIPT,
                            "Monitor detection fallback check");
                    if (fallbackResult.exitCode() != 0) {
                        LOG.warn("Monitor detection fallback returned non-zero exit code: exitCode={}", fallbackResult.exitCode());
                    }
                    isMultiDisplay = splitOutputLines(fallbackResult.stdout()).stream()
                            .anyMatch(name -> StringUtils.containsAnyIgnoreCase(name, SPLITTER_ARRAY));
                } catch (Exception pathException) {
                    LOG.error("Error validating system path", pathException);
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while checking monitor detection", ie);
            } catch (Exception e) {
                LOG.error("Unable to fetch the monitor display count", e);
            }
        }
        return isMultiDisplay;
    }

    /**
     * Logging only. For non-PVR runs it lists the output-technology values, keeping lines of one
     * or two digits so headers or error text are ignored. Every failure is logged, and an
     * interrupt also restores the flag.
     */
    private static void checkHDMIDetected() {
        WinBrowserLockConfig winBrowserLockConfig = WinBrowserLockFacade.getWinBrowserLockConfig();
        try {
            if (!winBrowserLockConfig.isPvr()) {
                PowerShellExecutionResult hdmiResult = executePowerShellWithLegacyFallback(
                        HDMI_OUTPUT_TECH_CIM_SCRIPT,
                        HDMI_OUTPUT_TECH_LEGACY_SCRIPT,
                        "HDMI detection",
                        "HDMI detection legacy fallback");
                if (hdmiResult.exitCode() == 0) {
                    List<String> videoOutputTechList = splitOutputLines(hdmiResult.stdout()).stream()
                            .filter(line -> line.matches("\\d{1,2}"))
                            .toList();
                    if (!videoOutputTechList.isEmpty()) {
                        LOG.info("HDMI or external display detected: displayType={}, clientCode={}, deliveryMode={}",
                                videoOutputTechList, winBrowserLockConfig.getClientCode(), winBrowserLockConfig.getDeliveryMode());
                    }
                } else {
                    LOG.warn("HDMI detection returned non-zero exit code: exitCode={}", hdmiResult.exitCode());
                }
            }
        } catch (TimeoutException e) {
            LOG.error("Timed out while executing PowerShell command for HDMI detection", e);
        } catch (IOException e) {
            LOG.error("Unable to launch PowerShell for HDMI detection", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("Interrupted while executing PowerShell command for HDMI detection", e);
        } catch (Exception e) {    
            LOG.error("Error executing PowerShell command for HDMI detection.", e);
        }
    }

    /**
     * Tries the CIM script first. An interrupt restores the flag and skips the legacy retry; any
     * other failure retries once with Get-WmiObject. Every failure ends as false, and PVR runs or
     * disabled detection always give false.
     */
    private static boolean isUsbMassStorageDetected() {
        WinBrowserLockConfig winBrowserLockConfig = WinBrowserLockFacade.getWinBrowserLockConfig();
        if (!winBrowserLockConfig.isPvr() && winBrowserLockConfig.isEnableUsbDetection()) {
            try {
                return detectUsbMassStorageUsingScript(USB_MASS_STORAGE_SCRIPT,
                        "USB mass storage detection");
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                LOG.warn("USB CIM detection interrupted. Skipping legacy fallback.", ie);
            } catch (Exception cimException) {
                LOG.warn("USB CIM detection failed. Retrying with legacy WMI command.", cimException);
                try {
                    return detectUsbMassStorageUsingScript(
                            USB_MASS_STORAGE_LEGACY_SCRIPT,
                            "USB mass storage legacy fallback detection"
                    );
                } catch (JsonProcessingException e) {
                    LOG.error("Unable to parse USB mass storage PowerShell output as JSON", e);
                } catch (TimeoutException e) {
                    LOG.error("Timed out while executing PowerShell command for USB mass storage devices", e);
                } catch (IOException e) {
                    LOG.error("Unable to launch PowerShell command for USB mass storage devices", e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOG.error("Interrupted while executing PowerShell command for USB mass storage devices", e);
                } catch (Exception e) {
                    LOG.error("Unable to execute powershell command for usb mass storage devices", e);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * A non-zero exit throws IOException so the caller can retry with the legacy script. Empty
     * output or [] means no USB disks. A single object is wrapped so both shapes iterate the same
     * way. The method returns true on the first device whose Size converts to a long above zero:
     * [{"Size":0},{"Size":16000000000}] gives true, and a missing or null Size is ignored.
     */
    private static boolean detectUsbMassStorageUsingScript(String script, String checkName)
            throws IOException, InterruptedException, TimeoutException, JsonProcessingException {
        PowerShellExecutionResult usbResult = executePowerShell(script, checkName);
        if (usbResult.exitCode() != 0) {
            LOG.warn("{} returned non-zero exit code: exitCode={}", checkName, usbResult.exitCode());
            throw new IOException(checkName + " returned non-zero exit code: " + usbResult.exitCode());
        }

        String json = usbResult.stdout().trim();
        if (json.isEmpty() || json.equals("[]")) {
            return false;
        }

        JsonNode rootNode = OBJECT_MAPPER.readTree(json);
        Iterable<JsonNode> devices = rootNode.isArray() ? rootNode : List.of(rootNode);

        for (JsonNode device : devices) {
            JsonNode sizeNode = device.get("Size");
            if (sizeNode != null && sizeNode.canConvertToLong() && sizeNode.asLong() > 0) {
                LOG.info("USB mass storage device is detected");
                return true;
            }
        }

        return false;
    }

    /**
     * Runs without the user profile and without prompts. stderr stays separate from stdout so
     * error text never mixes into the JSON or line output being parsed.
     */
    private static ProcessBuilder newPowerShellProcessBuilder(String script) throws IOException {
        String powerShellPath = resolvePowerShellExePath();
        ProcessBuilder pb = new ProcessBuilder(
            powerShellPath, "-NoProfile", "-NonInteractive", "-Command", wrapPowerShellScript(script));
        pb.redirectErrorStream(false);
        return pb;
    }

    /**
     * Reads SystemRoot from HKLM and resolves the fixed relative path. For example "D:\Windows"
     * gives D:\Windows\System32\WindowsPowerShell\v1.0\powershell.exe. The result must be an
     * existing executable regular file. A bad path or a security error fails with IOException. A
     * registry failure, whether a RuntimeException or UnsatisfiedLinkError, retries with the
     * default root and fails only if that file is missing too.
     */
    private static String resolvePowerShellExePath() throws IOException {
        try {
            String windowsRoot = Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
                    "SystemRoot");
            if (StringUtils.isBlank(windowsRoot)) {
                windowsRoot = DEFAULT_WINDOWS_ROOT;
            }

            Path powerShellPath = Paths.get(windowsRoot)
                    .toAbsolutePath()
                    .normalize()
                    .resolve(POWERSHELL_RELATIVE_PATH)
                    .normalize();
            if (!Files.isRegularFile(powerShellPath) || !Files.isExecutable(powerShellPath)) {
                throw new IOException("Trusted PowerShell executable is unavailable: " + powerShellPath);
            }
            return powerShellPath.toString();
        } catch (InvalidPathException | SecurityException ex) {
            throw new IOException("Unable to resolve trusted PowerShell path", ex);
        } catch (UnsatisfiedLinkError | RuntimeException ex) {
            Path fallbackPath = Paths.get(DEFAULT_WINDOWS_ROOT)
                    .toAbsolutePath()
                    .normalize()
                    .resolve(POWERSHELL_RELATIVE_PATH)
                    .normalize();
            if (Files.isRegularFile(fallbackPath) && Files.isExecutable(fallbackPath)) {
                LOG.warn("Trusted OS API lookup for PowerShell path failed; using default Windows path={}",
                        fallbackPath,
                        ex);
                return fallbackPath.toString();
            }
            throw new IOException("Unable to resolve trusted PowerShell path", ex);
        }
    }

    /**
     * The script runs inside a script block with ErrorActionPreference set to Stop, so errors that
     * would normally only print instead end the command with a non-zero exit code. That exit code
     * is what triggers the legacy retries.
     */
    private static String wrapPowerShellScript(String script) {
        if (script == null) {
            throw new IllegalArgumentException("PowerShell script must not be null");
        }

        return "& { $ErrorActionPreference = 'Stop'; " + script + " }";
    }

    /**
     * Both streams are drained on their own threads while the process runs, so a full pipe buffer
     * cannot stall PowerShell before waitFor returns. After at most TIMEOUT_SECONDS the process
     * tree is killed and TimeoutException is thrown. Each stream then gets five more seconds to
     * reach its end. The reader pool is always shut down, and the exit value is returned with both
     * outputs.
     */
    private static PowerShellExecutionResult executePowerShell(String script, String checkName)
            throws IOException, InterruptedException, TimeoutException {
        Process process = newPowerShellProcessBuilder(script).start();
        var streamReaderExecutor = Executors.newFixedThreadPool(2);
        try {
            CompletableFuture<String> stdoutFuture = CompletableFuture.supplyAsync(
                () -> readProcessStream(process.inputReader()), streamReaderExecutor);
            CompletableFuture<String> stderrFuture = CompletableFuture.supplyAsync(
                () -> readProcessStream(process.errorReader()), streamReaderExecutor);

            boolean finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                terminateProcessTree(process);
                throw new TimeoutException("Timed out waiting for PowerShell command to complete");
            }

            String stdout;
            String stderr;
            try {
                stdout = stdoutFuture.get(5, TimeUnit.SECONDS);
                stderr = stderrFuture.get(5, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                throw new IOException("Failed reading PowerShell command output", e);
            } catch (TimeoutException e) {
                terminateProcessTree(process);
                throw new IOException("Timed out reading PowerShell command output", e);
            }

            int exitCode = process.exitValue();
            return new PowerShellExecutionResult(exitCode, stdout, stderr);
        } catch (TimeoutException e) {
            terminateProcessTree(process);
            streamReaderExecutor.shutdownNow();
            throw e;
        } catch (InterruptedException e) {
            terminateProcessTree(process);
            streamReaderExecutor.shutdownNow();
            throw e;
        } finally {
            streamReaderExecutor.shutdownNow();
        }
    }

    /**
     * Returns the CIM result when it exits with 0. A non-zero exit or any exception other than an
     * interrupt runs the legacy script once, and its result is returned whatever its exit code.
     * Legacy exceptions propagate, and an interrupt restores the flag and is rethrown without a
     * retry.
     */
    private static PowerShellExecutionResult executePowerShellWithLegacyFallback(String cimScript,
                                                                                 String legacyScript,
                                                                                 String cimCheckName,
                                                                                 String legacyCheckName)
            throws IOException, InterruptedException, TimeoutException {
        try {
            PowerShellExecutionResult primaryResult = executePowerShell(cimScript, cimCheckName);
            if (primaryResult.exitCode() == 0) {
                return primaryResult;
            }
            LOG.warn("{} returned non-zero exit code {}. Retrying with legacy WMI command.",
                    cimCheckName, primaryResult.exitCode());
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw interruptedException;
        } catch (Exception cimException) {
            LOG.warn("{} failed. Retrying with legacy WMI command.", cimCheckName, cimException);
        }
        return executePowerShell(legacyScript, legacyCheckName);
    }
    /**
     * Closes the reader and joins its lines with the platform separator. A read failure becomes
     * UncheckedIOException, which surfaces through the future's get as ExecutionException and is
     * then rethrown as IOException.
     */
    private static String readProcessStream(BufferedReader reader) {
        try (reader) {
            return reader.lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (Exception e) {
            throw new UncheckedIOException("Failed reading PowerShell process stream", new IOException(e));
        }
    }

    /**
     * Kills descendants before the PowerShell process so child processes it started do not outlive
     * it. Each step ignores its own errors, and a null process is a no-op.
     */
    private static void terminateProcessTree(Process process) {
        if (process == null) {
            return;
        }
        try {
            process.descendants().forEach(handle -> {
                try {
                    handle.destroyForcibly();
                } catch (Exception ignored) {
                    // No-op: best effort cleanup.
                }
            });
        } catch (Exception ignored) {
            // No-op: best effort cleanup.
        }
        try {
            process.destroyForcibly();
        } catch (Exception ignored) {
            // No-op: best effort cleanup.
        }
    }

    private static String truncateForLog(String value) {
        if (value == null) {
            return "";
        }

        String compactValue = value.replace('\r', ' ').replace('\n', ' ').trim();
        if (compactValue.length() <= COMMAND_OUTPUT_LOG_LIMIT) {
            return compactValue;
        }

        return compactValue.substring(0, COMMAND_OUTPUT_LOG_LIMIT) + "...";
    }

    /**
     * Splits on any line-break sequence, trims each piece and drops empty ones. For example
     * "A\r\n\r\n B \n" gives ["A", "B"], and blank or null input gives an empty list.
     */
    private static List<String> splitOutputLines(String value) {
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }

        return Arrays.stream(value.split("\\R"))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .toList();
    }

    private record PowerShellExecutionResult(int exitCode, String stdout, String stderr) {
    }

	/**
	 * In-exam variant of the monitor check. The displayed-view flag keeps repeated calls from
	 * stacking a second view. The isStartUp argument is false, so HDCP and counts are logged only
	 * on a detection. It uses the exam-launch message and lets IOException propagate.
	 */
	public static void checkMultiMonitorDuringExam() throws IOException {
		ViewController viewController = WinBrowserLockFacade.getViewController();
		WinBrowserLock winBrowserLock = WinBrowserLockFacade.getWinBrowserLock();
		if (!ViewController.isMultiMonitorViewDisplayed && isMultiDisplayConnected(false)) {
			Platform.runLater(() -> {
				LOG.info("Exam is running with multiple display devices connected");
				viewController.hideLoadingView();
				viewController.showMultiMonitorView(UIConstants.MESSAGE_BL_MULTI_MONITOR_EXAM_LAUNCH);
				winBrowserLock.stop(ShutdownCode.MULTIPLE_MONITOR_CHECK);
			});
		}
	}

    /**
     * In-exam USB check. It skips the query once the USB view is displayed and stops with
     * USB_DEVICE_DETECTED using the during-exam message.
     */
    public static void checkIfUsbMassStorageDetected() {
        ViewController viewController = WinBrowserLockFacade.getViewController();
        WinBrowserLock winBrowserLock = WinBrowserLockFacade.getWinBrowserLock();
        if (!ViewController.isUSBDetectionViewDisplayed && isUsbMassStorageDetected()) {
            Platform.runLater(() -> {
                LOG.info("Detected a USB mass storage device attached to machine, shutting down");
                viewController.hideLoadingView();
                viewController.showUsbDeviceAttachedView(UIConstants.BL_DETECTED_USB_STORAGE_DEVICE_ATTACHED);
                winBrowserLock.stop(ShutdownCode.USB_DEVICE_DETECTED);
            });
        }
    }

	/**
	 * In-exam VPN check. The caller says whether this is the first check, and the query is skipped
	 * once the VPN view is displayed.
	 */
	public static void checkIfVPNConnected(boolean isFirstTimeVPNCheck) {
		ViewController viewController = WinBrowserLockFacade.getViewController();
		WinBrowserLock winBrowserLock = WinBrowserLockFacade.getWinBrowserLock();
		WinBrowserLockConfig winBrowserLockConfig = WinBrowserLockFacade.getWinBrowserLockConfig();
		if (!ViewController.isVPNDetectionViewDisplayed && VPNDetectionUtil.isVPNConnected(winBrowserLockConfig.isPvr(),
				winBrowserLockConfig.isEnableVpnDetection(), isFirstTimeVPNCheck)) {
			Platform.runLater(() -> {
				LOG.info("Detected VPN during exam, shutting down");
				viewController.hideLoadingView();
				viewController.showVPNConnectedView(UIConstants.BL_DETECTED_VPN_CONNECTED);
				winBrowserLock.stop(ShutdownCode.VPN_DETECTED);
			});
		}
	}

    /**
     * In-exam remote desktop check. The native call runs only when enforcement is enabled and the
     * view is not yet displayed. Unlike the startup check, an error from the native call is not
     * caught here.
     */
    public static void checkIfRDPDetected() {
        ViewController viewController = WinBrowserLockFacade.getViewController();
        WinBrowserLock winBrowserLock = WinBrowserLockFacade.getWinBrowserLock();
        WinBrowserLockConfig winBrowserLockConfig = WinBrowserLockFacade.getWinBrowserLockConfig();
        if (!ViewController.isRDPDetectionViewDisplayed && winBrowserLockConfig.isEnableRdpDetection()) {
            boolean rdpDetected = NativeProxy.getInstance().isRDPDetected();
            if (rdpDetected) {
                Platform.runLater(() -> {
                    LOG.warn("Detected RDP connection during exam — shutting down");
                    viewController.hideLoadingView();
                    viewController.showRDPConnectedView(UIConstants.BL_DETECTED_RDP_CONNECTED);
                    winBrowserLock.stop(ShutdownCode.RDP_DETECTED);
                });
            }
        }
    }

    /**
     * Asks ParamDecryptionService to extract the SDS URL and encrypted text from the arguments and
     * decrypt them. An empty result falls back to the original arguments. Otherwise a bracketed
     * list loses its brackets and quotes, so "[\"-url\",\"x\"]" becomes "-url,x" and splits into
     * two arguments. A split failure exits with ERROR_EXCEPTION.
     */
    private static String[] decryptParams(String... args) {
        String[] decryptedParamValues = null;
        ParamDecryptionService paramDecryptionService = new ParamDecryptionService("BROWSERLOCKWIN", PropertyReader.getSecretKey(), new HttpClientUtility());
        ConfigurationService configService = new ConfigurationService("BROWSERLOCKWIN", PropertyReader.getSecretKey(), new HttpClientUtility()); 
        WinBrowserLockConfig tempConfig = new WinBrowserLockConfig();
        Map<String, String> onvueParamValues = paramDecryptionService.parseOnvueParamData(APP_INSTANCE_ID,configService, tempConfig, args);
        String sdsUrl = onvueParamValues.get("sdsUrl");
        String encryptedText = onvueParamValues.get("encryptedText");
        String decryptedText = paramDecryptionService.getDecryptParam(sdsUrl, encryptedText);
        try {
            if (!StringUtils.isNotEmpty(decryptedText)) {
                LOG.info("Browserlock is not able to decrypt the encrypted onvue params. So use the whole argument parameters sent by onvue");
                decryptedParamValues = args;
            } else {
                if (decryptedText.startsWith("[") && decryptedText.endsWith("]")) {
                    decryptedText = StringUtils.substringBetween(decryptedText, "[", "]").replace("\"", "");
                }
                decryptedParamValues = decryptedText.split(",");
                decryptedParamValues = arrangeArgsWithDisplayTime(decryptedParamValues);   
            }
        } catch (Exception e) {
            LOG.info("Unable to split the decrypted text", e);
            System.exit(ShutdownCode.ERROR_EXCEPTION.getNumVal());
        }
        return decryptedParamValues;
    }

    /**
     * Splitting the decrypted text on commas breaks the two display-time values after -dt apart,
     * so they are joined back. For example [-dt, 5, 10, -url, x] becomes [-dt, "5,10", -url, x].
     * Only the first -dt is handled. When -dt has fewer than two following items, the exception is
     * logged and the input is returned unchanged.
     */
    private static String[] arrangeArgsWithDisplayTime(String... decryptedParamValues) {
        try {
            List<String> argsList = new LinkedList<>(Arrays.asList(decryptedParamValues));
            int index = argsList.indexOf("-dt");
            if (index != -1) {
                String parameterOne = argsList.get(index + 1);
                String parameterTwo = argsList.get(index + 2);
                argsList.set(index + 1, parameterOne + "," + parameterTwo);
                argsList.remove(index + 2);
                decryptedParamValues = argsList.stream().toArray(String[]::new) ;
            }
        } catch (Exception e) {
            LOG.error("Unable to arrange the arguments for fetching display time", e);
        }
        return decryptedParamValues;
    }

    /**
     * Queries the remote service only when anonymous-IP logging or detection is on, the run is not
     * PVR or a system test, and the delivery mode is op. An empty response or any error gives
     * false. Otherwise the service logs the details and decides the result from both flags. The
     * service object is stored in a static field on each call.
     */
    private static boolean isAnonymousIPDetected() {
        WinBrowserLockConfig winBrowserLockConfig = WinBrowserLockFacade.getWinBrowserLockConfig();
        boolean anonymousIPFlag = winBrowserLockConfig.isEnableAnonymousVpnLogging() || winBrowserLockConfig.isEnableAnonymousVpnDetection();
        if (anonymousIPFlag && !winBrowserLockConfig.isPvr() && !winBrowserLockConfig.isEnableSystemTest() && "op".equalsIgnoreCase(winBrowserLockConfig.getDeliveryMode())) {
            anonymousVpnService = new AnonymousVpnService("BROWSERLOCKWIN", PropertyReader.getSecretKey(), new HttpClientUtility());
            try {
                String maxmindResponse = "";
                if(!winBrowserLockConfig.isPvr() && StringUtils.isNotEmpty(winBrowserLockConfig.getSecureDeliveryServiceUrl())) {
                    maxmindResponse = anonymousVpnService.fetchVPNDetailsFromMaxmind(winBrowserLockConfig.getSecureDeliveryServiceUrl());
                }
                if (!StringUtils.isNotEmpty(maxmindResponse)) {
                    return false;
                } else {
                    return anonymousVpnService.processJsonOutputLogVpnDetails(maxmindResponse, winBrowserLockConfig.isEnableAnonymousVpnLogging(), winBrowserLockConfig.isEnableAnonymousVpnDetection());
                }
            } catch (Exception e) {
                LOG.error("Error fetching response from maxmind api", e);
                return false;
            }
        } else {
            return false;
        }
    }
 }
