/*
 * Holds process-monitoring state in static fields shared by every instance, and sends the
 * collected process set to the server. Other code fills the static sets, registration id and
 * snapshot hash through the setters. An instance then calls reportProcesses, which copies that
 * state and the global BrowserLock configuration into a RegistrationProcessDetails request. It
 * posts the request with a JWT and blocks until the call ends. Failures are logged, never thrown,
 * and nothing is returned to the caller.
 */
package com.dorlera.browserlock.commons.service;

import com.dorlera.browserlock.commons.config.RegistrationProcessDetails;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.http.authorization.JWTHelper;
import com.dorlera.browserlock.commons.process.ProcessLog;
import com.dorlera.browserlock.commons.wrapper.BrowserLockBaseWrapper;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code ProcessLogService} class encapsulates the functionality to
 * send the list of processes to the server.
 */
public final class ProcessLogService {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessLogService.class);

    /**
     * Unique set of processes/services running on the system.
     */
    private static Set<ProcessLog> processLog = new HashSet<>();

    /**
     * Most-recently computed local process list snapshot used by other services.
     */
    private static volatile Set<ProcessLog> localProcessLog = Collections.emptySet();

    /**
     * Register id of the computer.
     */
    private static String registrationId;

    /**
     * Is process monitoring is started or not.
     */
    private static boolean started;

    /**
     * User process monitoring profile configuration snapshot hash code.
     */
    private static String snapshotHashCode;

    /**
     * Name of the application.
     */
    private final String applicationName;

    /**
     * Paired with applicationName to build a new JWT for each report request.
     */
    private final String secretKey;

    /**
     * Performs the asynchronous POST; reportProcesses waits on its future with join.
     */
    private final HttpClientUtility httpClientUtility;

    public ProcessLogService(final String applicationName,
                             final String secretKey,
                             final HttpClientUtility httpClientUtility) {
        this.applicationName = applicationName;
        this.secretKey = secretKey;
        this.httpClientUtility = httpClientUtility;
    }

    /**
     * Returns the live shared set, not a copy, so a caller's changes show up in the next report.
     */
    public static Set<ProcessLog> getProcessLog() {
        return processLog;
    }

    /**
     * Stores the given reference as is, with no copy or null check.
     */
    public static void setProcessLog(final Set<ProcessLog> processLog) {
        ProcessLogService.processLog = processLog;
    }

    public static Set<ProcessLog> getLocalProcessLog() {
        return localProcessLog;
    }

    public static void setLocalProcessLog(final Set<ProcessLog> processes) {
        // Copies the input into an unmodifiable set and maps null to an empty set. The field is
        // volatile, so readers on other threads see the whole new snapshot.
        localProcessLog = processes == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(processes));
    }

    public static String getRegistrationId() {
        return registrationId;
    }

    public static void setRegistrationId(final String registrationId) {
        ProcessLogService.registrationId = registrationId;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void setStarted(final boolean started) {
        ProcessLogService.started = started;
    }

    public static String getSnapshotHashCode() {
        return snapshotHashCode;
    }

    /**
     * The hash is attached unchanged to each later report; it stays null until this is called.
     */
    public static void setSnapshotHashCode(final String snapshotHashCode) {
        ProcessLogService.snapshotHashCode = snapshotHashCode;
    }

    /**
     * Report list of processes to server.
     *
     * @param registrationId Register id for which the processes will be reported
     *                       to the server.
     */
    public void reportProcesses(final String registrationId) {
        // Checks the parameter, not the static registrationId field; the parameter is also what
        // gets sent.
        if (StringUtils.isNotEmpty(registrationId)) {
            // The local snapshot is only logged here; it is not part of the request.
            if (!localProcessLog.isEmpty()) {
                LOG.info("All evaluated processes=ProcessLogs{}", localProcessLog);
            }
            // An empty shared set means no request is built or sent.
            if (!processLog.isEmpty()) {
                final RegistrationProcessDetails reportProcesses = new RegistrationProcessDetails();
                reportProcesses.setRegistrationId(registrationId);
                reportProcesses.setDeliveryDate(new Date());
                // Passes the shared set itself into the request.
                reportProcesses.setProcessLogs(getProcessLog());
                reportProcesses.setWorkstations(BrowserLockBaseWrapper.getBrowserLockConfig().getWorkstationInfo());
                reportProcesses.setOperatingSystem(BrowserLockBaseWrapper.getBrowserLockConfig().getOperatingSystem());
                reportProcesses.setProcessProfileSnapShotHashCode(getSnapshotHashCode());
                reportProcesses.setClientCode(BrowserLockBaseWrapper.getBrowserLockConfig().getClientCode());
                reportProcesses.setSessionId(BrowserLockBaseWrapper.getBrowserLockConfig().getSessionId());
                reportProcesses.setDeliveryMode(BrowserLockBaseWrapper.getBrowserLockConfig().getDeliveryMode());
                LOG.info("Request Object sent: reportProcesses={}, applicationName={}, registrationId={}", reportProcesses,
                        applicationName, registrationId);

                // The base URL is used twice: once to build the endpoint, and once as the input
                // for the JWT.
                final String url = BrowserLockBaseWrapper.getBrowserLockConfig().getSecureDeliveryServiceUrl();
                final String processLogUrl = url + "/processLog?application=" + applicationName;
                // join blocks the calling thread until the POST finishes. Every path yields null,
                // so the response status shows up only in the logs.
                httpClientUtility.postForEntity(processLogUrl,
                        reportProcesses,
                        String.class,
                        new JWTHelper(applicationName, secretKey).createJwtToken(url),
                        null).thenApply(response -> {
                    LOG.info("Process Log Response Code : {}", response.getResponseCode());
                    // Success needs status 200 and a non-null body; an empty body still counts as
                    // success.
                    if (response != null && response.getResponseCode() == 200 && response.getBody() != null) {
                        LOG.info("Processes/Services has been successfully sent to SDS");
                    } else {
                        LOG.info("SDS service to log processes is unavailable");
                    }
                    return null;
                }).exceptionally(e -> {
                    LOG.error("Error occurred while Processes/Services sent to SDS url={},error={}", url,
                            e.getLocalizedMessage());
                    return null;
                }).join();
            } else {
                LOG.info("Cannot report processes/apps to SDS. No processes to send");
            }
        } else {
            LOG.info("Cannot report processes/apps to SDS. Registration Id is empty");
        }
    }

}
