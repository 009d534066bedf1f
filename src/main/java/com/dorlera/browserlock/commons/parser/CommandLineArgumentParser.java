/*
 * Reads the launch arguments with a parser that ignores case and unknown options, and copies each
 * recognized option onto a shared BrowserLockConfig. While doing so, it checks the config's
 * license and params permissions to decide whether the arguments are acceptable as a whole. parse
 * is the main entry point and resets the loading-window display times to their defaults before
 * applying options. Static helpers scan raw argument arrays without parsing them: they mask the F
 * value for logging and detect PVR or test-automation flags. convertPvr rewrites pvr-style schemes
 * and is shared by parse and the Mac URL setter. findAndSetOvexitFileLocation derives the
 * ovexit.dat path from the shutdown location and, if an exception occurs, writes an exit code and
 * ends the process.
 */
package com.dorlera.browserlock.commons.parser;

import com.dorlera.browserlock.commons.config.BrowserLockConfig;
import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.commons.util.OvExitFileUtil;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse the commandLine arguments provided while launching the process.
 * 
 */
public class CommandLineArgumentParser {
    private static final Logger LOG = LoggerFactory.getLogger(CommandLineArgumentParser.class);
    private final BrowserLockConfig browserLockConfig;
    /**
     * Built once per instance from CommandLineArgument and reused by every parse call on this
     * instance.
     */
    private final Options options;

    /**
     * Applied at the start of every parse call, so earlier display times are always overwritten;
     * the DT option replaces them only when it carries two numeric values.
     */
    private static final Long DEFAULT_DISPLAY_TIME_PHASE_1 = 120L;
    private static final Long DEFAULT_DISPLAY_TIME_PHASE_2 = 300L;

    public CommandLineArgumentParser(BrowserLockConfig browserLockConfig) {
        this.browserLockConfig = browserLockConfig;
        options = CommandLineArgument.getOptions();
    }

    /**
     * Returns false when an option is present but the config lacks the permission it needs, when
     * the shutdown file is missing, or when parsing or number conversion fails. validParams is
     * never set back to true, so one failure decides the result. Config values are written even
     * when the result is false, so callers must check it before trusting the config.
     */
    public boolean parse(String... args) {
        boolean validParams = true;
        try {
            CommandLine commandLine = new CaseInsensitiveIgnoreUnknownParser().parse(options, args);

            browserLockConfig.setLoadingWindowDisplayTimePhase1(DEFAULT_DISPLAY_TIME_PHASE_1);
            browserLockConfig.setLoadingWindowDisplayTimePhase2(DEFAULT_DISPLAY_TIME_PHASE_2);

            // Permission groups: L, V, M, UM, VPN, RDP and LN need license or params; I, P, T, WU
            // and TT need params; ST, BR and BT need license; F needs license plus an existing
            // shutdown file.
            if (commandLine.hasOption(CommandLineArgument.L.getOption())) {
                browserLockConfig.setShowLicenseView(false);
                if (!(browserLockConfig.isAllowLicense() || browserLockConfig.isAllowParams())) {
                    validParams = false;
                }
            }
            // An empty F value keeps the previously configured shutdown location, and the
            // existence check still runs against it; that check can end the process.
            if (commandLine.hasOption(CommandLineArgument.F.getOption())) {
                final String location = commandLine.getOptionValue(CommandLineArgument.F.getOption());
                if (StringUtils.isNotEmpty(location)) {
                    browserLockConfig.setShutdownFileLocation(location);
                }
                boolean shutdownFilePresent = findAndSetOvexitFileLocation();
                // Both conditions must hold, e.g. license allowed but shutdown path missing still
                // gives false.
                if (!(browserLockConfig.isAllowLicense() && shutdownFilePresent)) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.I.getOption())) {
                browserLockConfig.setEnableInputMonitor(false);
                if (!browserLockConfig.isAllowParams()) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.P.getOption())) {
                browserLockConfig.setEnableProcessMonitor(false);
                if (!browserLockConfig.isAllowParams()) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.T.getOption())) {
                browserLockConfig.setHiddenTaskBarOrDock(false);
                if (!browserLockConfig.isAllowParams()) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.U.getOption())) {
                String url = commandLine.getOptionValue(CommandLineArgument.U.getOption());
                if (StringUtils.isNotEmpty(url)) {
                    url = convertPvr(url);
                    browserLockConfig.setUrl(url);
                }
            }
            // Store secure delivery URL if provided.
            if (commandLine.hasOption(CommandLineArgument.LS.getOption())) {
                String sdsUrl = commandLine.getOptionValue(CommandLineArgument.LS.getOption());
                if (StringUtils.isNotEmpty(sdsUrl)) {
                    browserLockConfig.setSecureDeliveryServiceUrl(sdsUrl);
                }
            }
            if (commandLine.hasOption(CommandLineArgument.WU.getOption())) {
                // Every value given for WU is collected, and the list replaces any earlier
                // whitelist rather than adding to it.
                String[] urls = commandLine.getOptionValues(CommandLineArgument.WU.getOption());
                if (urls != null) {
                    browserLockConfig.setWhiteListUrls(Arrays.asList(urls));
                }
                if (!browserLockConfig.isAllowParams()) {
                    validParams = false;
                }
            }

            if (commandLine.hasOption(CommandLineArgument.TT.getOption())) {
                browserLockConfig.setTestAutomation(true);
                if (!browserLockConfig.isAllowParams()) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.ST.getOption())) {
                browserLockConfig.setEnableSystemTest(true);
                LOG.info("Browserlock is running in System Test");
                if (!browserLockConfig.isAllowLicense()) {
                    validParams = false;
                }
            }
            // Sets the same flag as TT, but unlike TT it is not checked against any permission.
            if (commandLine.hasOption(CommandLineArgument.AUTO.getOption())) {
                browserLockConfig.setTestAutomation(true);
                LOG.info("BrowserLock is running through Gauge Automation");
            }
            if (commandLine.hasOption(CommandLineArgument.R.getOption())) {
                // A value that is empty after trimming leaves the earlier registrationId in place,
                // and the second log line then shows that earlier value.
                final String registrationId = commandLine.getOptionValue(CommandLineArgument.R.getOption()).trim();
                LOG.info("Received the registrationId from OP: {}", registrationId);
                if (StringUtils.isNotEmpty(registrationId)) {
                    browserLockConfig.setRegistrationId(registrationId);
                }
                LOG.info("Provided registrationId: {}", browserLockConfig.getRegistrationId());
            }

            if (commandLine.hasOption(CommandLineArgument.C.getOption())) {
                // Unlike registrationId, the client code is stored even when it is empty after
                // trimming.
                final String clientCode = commandLine.getOptionValue(CommandLineArgument.C.getOption()).trim();
                browserLockConfig.setClientCode(clientCode);
                LOG.info("BrowserLock Client code={} ", browserLockConfig.getClientCode());
            }
            if (commandLine.hasOption(CommandLineArgument.DM.getOption())) {
                final String deliveryMode = commandLine.getOptionValue(CommandLineArgument.DM.getOption()).trim();
                // Only "ap" or "ctc", in any case, are accepted and stored as typed; any other
                // value leaves the earlier delivery mode unchanged.
                if ((StringUtils.isNotEmpty(deliveryMode) && "ap".equalsIgnoreCase(deliveryMode))
                        || "ctc".equalsIgnoreCase(deliveryMode)) {
                    browserLockConfig.setDeliveryMode(deliveryMode);
                }
            }

            if (commandLine.hasOption(CommandLineArgument.V.getOption())) {
                browserLockConfig.setEnableVmDetection(false);
                if (!(browserLockConfig.isAllowLicense() || browserLockConfig.isAllowParams())) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.M.getOption())) {
                browserLockConfig.setEnableMultipleMonitorDetection(false);
                if (!(browserLockConfig.isAllowLicense() || browserLockConfig.isAllowParams())) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.BR.getOption())) {
                browserLockConfig.setRunInReportingMode(true);
                LOG.info("Browserlock is running in background with reporting mode");
                if (!browserLockConfig.isAllowLicense()) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.BT.getOption())) {
                browserLockConfig.setRunInTerminationMode(true);
                LOG.info("Browserlock is running in background with termination mode");
                if (!browserLockConfig.isAllowLicense()) {
                    validParams = false;
                }
            }
			if (commandLine.hasOption(CommandLineArgument.DT.getOption())) {
				String[] dt = commandLine.getOptionValues(CommandLineArgument.DT.getOption());
				if (dt != null && dt.length > 1) {
					LOG.info("Loading window display time limits provided are = {} {}", dt[0], dt[1]);
		                    // Long.parseLong throws NumberFormatException on a non-numeric value,
		                    // which the catch below turns into a false return. With fewer than two
		                    // values the defaults of 120 and 300 stay in place.
		                    browserLockConfig.setLoadingWindowDisplayTimePhase1(Long.parseLong(dt[0]));
		                    browserLockConfig.setLoadingWindowDisplayTimePhase2(Long.parseLong(dt[1]));
				}
			}
            if (commandLine.hasOption(CommandLineArgument.UM.getOption())) {
                browserLockConfig.setEnableUsbDetection(false);
                if (!(browserLockConfig.isAllowLicense() || browserLockConfig.isAllowParams())) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.VPN.getOption())) {
                browserLockConfig.setEnableVpnDetection(false);
                if (!(browserLockConfig.isAllowLicense() || browserLockConfig.isAllowParams())) {
                    validParams = false;
                }
            }
            if (commandLine.hasOption(CommandLineArgument.RDP.getOption())) {
                browserLockConfig.setEnableRdpDetection(false);
                // Besides the config flag, sets the JVM-wide system property app.rdpDisabledByCli
                // to "true", visible to any code reading system properties.
                System.setProperty("app.rdpDisabledByCli", "true"); // NOSONAR
                if (!(browserLockConfig.isAllowLicense() || browserLockConfig.isAllowParams())) {
                    validParams = false;
                }
            }

            // The language is applied only when the configured delivery mode is "op" in any case
            // and the value is in the supported list. DM parsing above can only set ap or ctc, so
            // "op" must already be in the config. In all other cases, including when LN is absent,
            // the else branch logs the unchanged current language.
            if (commandLine.hasOption(CommandLineArgument.LN.getOption())
                    && "op".equalsIgnoreCase(browserLockConfig.getDeliveryMode()) && validateLanguage(commandLine
                            .getOptionValue(CommandLineArgument.LN.getOption()).trim())) {
                browserLockConfig
                        .setBlLanguage(commandLine.getOptionValue(CommandLineArgument.LN.getOption()).trim());
                LOG.info("Received BL language: blLanguage={}", browserLockConfig.getBlLanguage());
                if (!(browserLockConfig.isAllowLicense() || browserLockConfig.isAllowParams())) {
                    validParams = false;
                }
            } else {
                LOG.info("Received BL language is invalid: blLanguage={}", browserLockConfig.getBlLanguage());
            }

            // Always written, so a config that had skipLocalPal true is reset to false when the
            // option is absent.
            boolean skipLocalPal = commandLine.hasOption(CommandLineArgument.SKIP_LOCAL_PAL.getOption());
            browserLockConfig.setSkipLocalPal(skipLocalPal);
            if (skipLocalPal) {
                LOG.info(
                        "skipLocalPal is enabled: local temp folder cache will be bypassed, fetching All configurations from SDS API");
            }
        } catch (ParseException | NumberFormatException e) {
            LOG.error("Exception while parsing the arguments", e);
            validParams = false;
        }
        return validParams;
    }

    /**
     * Upper-cases with Locale.US, so "fr-ca" matches "FR-CA"; only full tags match, so "fr" is
     * rejected.
     */
    private static boolean validateLanguage(String language) {
        final List<String> languageList = Arrays.asList("FR-CA", "DE-DE", "ZH-CN", "ES-US", "KO-KR", "ES-ES", "JA-JP",
                "FR-FR", "IN-ID", "IT-IT", "MS-MY", "PT-BR", "EN-GB", "RU-RU", "AR-AE", "EN-US");
        return languageList.contains(language.toUpperCase(Locale.US));

    }

    /**
     * Returns whether the configured shutdown path exists as a file or a folder, and on success
     * stores an ovexit.dat path derived from it. Any exception writes ERROR_EXCEPTION and calls
     * System.exit, so the caller never gets a result in that case.
     */
    private boolean findAndSetOvexitFileLocation() {
        boolean shutdownFilePresent = false;
        try {
            // If no shutdown location was ever set, new File(null) throws NullPointerException,
            // which the catch below turns into process exit.
            final File file = new File(browserLockConfig.getShutdownFileLocation());
            if (file.exists()) {
                shutdownFilePresent = true; // shutdown file input -- either
                                            // file or folder -- exists
                // based on -f argument is a file or folder set the ovexit file
                // path
                if (file.isFile()) {
                    // file path > take directory and add ovexit.dat name ex:
                    // input: C:\temp\ovshutDemo.dat output: C:\temp\ovexit.dat
                    browserLockConfig.setOvexitFileLocation(
                            Paths.get(Paths.get(browserLockConfig.getShutdownFileLocation()).toAbsolutePath().getParent().toString(), // NOSONAR
                                    "ovexit.dat")
                                    .toString());
                } else {
                    // folder path > set directly add ovexit.dat, input:
                    // C:\temp output: C:\temp\ovexit.dat
                    browserLockConfig.setOvexitFileLocation(Paths
                            .get(browserLockConfig.getShutdownFileLocation(), "ovexit.dat").toString()); // NOSONAR
                }
            } else {
                // The ovexit location is left as it was and false is returned, which makes parse
                // report invalid params.
                LOG.error("Shutdown file does not exists"); // NOSONAR
            }
        } catch (Exception e) {
            LOG.error("Error accessing shutdown file:", e); // NOSONAR
            if (Objects.nonNull(browserLockConfig)) {
                // Writes the exit code to whatever ovexit location the config holds at this point;
                // the derivation above may not have finished, so this can be an earlier value.
                OvExitFileUtil.writeExitCode(ShutdownCode.ERROR_EXCEPTION.getNumVal(),
                        browserLockConfig.getOvexitFileLocation());
            }
            System.exit(ShutdownCode.ERROR_EXCEPTION.getNumVal()); // NOSONAR
        }
        return shutdownFilePresent;
    }

    /**
     * Copies args for logging, upper-casing each one with the English locale and keeping nulls as
     * null. The value after -F in any case is replaced by a placeholder and skipped. Example:
     * ["-u","x","-f","C:\a.dat"] becomes ["-U","X","-F","FILE PATH NOT LOGGED"]. A trailing -F
     * still gets the placeholder.
     */
    public static String[] removeFilePathArgs(final String... args) {
        final ArrayList<String> noFilePathArg = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg != null) {
                arg = arg.toUpperCase(Locale.ENGLISH);
            }
            if ("-F".equals(arg)) {
                noFilePathArg.add(arg);
                noFilePathArg.add("FILE PATH NOT LOGGED");
                // Skips the real path so it never reaches the returned array.
                i++;
            } else {
                noFilePathArg.add(arg);
            }
        }
        return noFilePathArg.toArray(new String[0]);
    }

    /**
     * Matches whole tokens ignoring case, so "-pvr" counts but "-pvr=x" does not.
     */
    public static boolean hasPVRArg(String... args) {
        boolean pvrArgexists = false;
        for (String arg : args) {
            if ("-PVR".equalsIgnoreCase(arg)) {
                pvrArgexists = true;
                break;
            }
        }
        return pvrArgexists;
    }

    /**
     * True as soon as any token equals --TEST-TYPE or -AUTO ignoring case; checks the raw array
     * without parsing.
     */
    public static boolean hasTestAutomationArg(String... args) {
        boolean testArg = false;
        for (String arg : args) {
            if ("--TEST-TYPE".equalsIgnoreCase(arg)) {
                testArg = true;
                break;
            }
            if ("-AUTO".equalsIgnoreCase(arg)) {
                testArg = true;
                break;
            }
        }
        return testArg;
    }

    public String convertPvr(final String originalUrl) {
        String url = originalUrl;
        if (url.startsWith("pvr:///")) {
            url = url.replaceFirst("pvr:///", "file:///");
        } else if (url.startsWith("pvr")) {
            url = url.replaceFirst("pvrs://", "https://");
            url = url.replaceFirst("pvr://", "http://");
        }
        return url;
    }

    // first entry is the launch URL, any further comma-separated entries are whitelisted
    public void setPVRAndWLUrlForMac(final String originalUrl) {
        if (StringUtils.isNotEmpty(originalUrl)) {
            String url = convertPvr(originalUrl);
            String[] pvrUrls = url.split("\\,", 2);
            browserLockConfig.setUrl(pvrUrls[0]);
            int minLength = 1;
            if (pvrUrls.length > minLength) {
                browserLockConfig.setWhiteListUrls(Arrays.asList(pvrUrls[1].split("\\,")));
            }

        }
    }
}
