/*
 * Runnable that builds a process log service from the stored application name and secret key. It
 * then reports processes for the registration ID after passing the ID through
 * ReportProcessesUtil.validateRegistrationId.
 */
package com.dorlera.browserlock.commons.executor;

import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.service.ProcessLogService;
import com.dorlera.browserlock.commons.util.ReportProcessesUtil;

/**
 * Process capture executor to report the open processes in the machine while browser lock is running.
 */
public class ProcessCaptureExecutor implements Runnable {
    private final String registrationId;
    private final String secretKey;
    private final String application;

    public ProcessCaptureExecutor(String registrationId, String secretKey, String application) {
        this.registrationId = registrationId;
        this.secretKey = secretKey;
        this.application = application;
    }

    @Override
    public void run() {
        // A new service and HTTP client are created on every run, so no state is kept between
        // runs.
        ProcessLogService processLogService = new ProcessLogService(application, secretKey, new HttpClientUtility());

        processLogService.reportProcesses(ReportProcessesUtil.validateRegistrationId(registrationId));
    }
}
