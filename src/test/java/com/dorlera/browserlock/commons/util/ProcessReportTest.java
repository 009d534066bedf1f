package com.dorlera.browserlock.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorlera.browserlock.commons.dto.PortConnectionDto;
import com.dorlera.browserlock.commons.process.PalProcess;
import com.dorlera.browserlock.commons.process.ProcessLog;
import com.dorlera.browserlock.commons.service.ProcessLogService;
import com.dorlera.browserlock.commons.wrapper.BrowserLockBaseWrapper;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.testsupport.RecordingServer;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** What the program reports while it holds the machine: the process report to the SDS, and the connection table. */
class ProcessReportTest {

    /** At the launch (then every 15 minutes) and at the stop the evaluated processes reach the SDS, signed. */
    @Test
    void processReportReachesTheSdsAtLaunchAndAtTheStop() throws Exception {
        // Every request is answered 200 with an empty object.
        try (RecordingServer sds = RecordingServer.http()) {
            sds.answer(200, "{}");
            WinBrowserLockConfig config = new WinBrowserLockConfig();
            config.setSecureDeliveryServiceUrl("http://127.0.0.1:" + sds.port() + "/SecureDeliveryService");
            config.setClientCode("REPORTTEST");
            config.setOperatingSystem("win");
            new BrowserLockBaseWrapper(config);
            ProcessLog paused = new ProcessLog();
            paused.setProcessName("h7report");
            paused.setProcessId(4242L);
            // PAUSE sets both the category and the action status to "paused", which the loop below
            // checks.
            ReportProcessesUtil.setProcessActionAndCategory(PalProcess.ProcessAction.PAUSE, paused);
            ProcessLogService.setProcessLog(Set.of(paused));

            // The start sends the first report at once and the stop sends the second. The next
            // timed report is 15 minutes away, so exactly two arrive.
            ReportProcessesUtil.startProcessCaptureExecutor("70000099", "BROWSERLOCKWIN");
            ReportProcessesUtil.reportProcessesOnStop("70000099", "BROWSERLOCKWIN");

            assertEquals(2, sds.requests.size());
            for (RecordingServer.Request request : sds.requests) {
                assertEquals("POST /SecureDeliveryService/processLog?application=BROWSERLOCKWIN",
                        request.method() + " " + request.uri());
                JSONObject report = new JSONObject(request.body());
                assertEquals("70000099", report.getString("registrationId"));
                JSONObject process = report.getJSONArray("processLogs").getJSONObject(0);
                assertEquals("h7report paused paused", process.getString("processName") + " "
                        + process.getString("processCategory") + " " + process.getString("actionStatusCode"));
                // The signature's claims name the application as their issuer.
                assertEquals("BROWSERLOCKWIN", RecordingServer.claims(request).getIssuer());
            }
        }
    }

    /** Dynamic-ports logging reads the Windows connection table (netstat -ano) and names known remote hosts. */
    @Test
    void connectionTableRowsAreReadWithTheirKnownDomains() {
        PortLoggingUtil.registerKnownDomains(List.of("http://127.0.0.1:8443/SecureDeliveryService"));

        // Columns are split on whitespace, each address is split from its port, and the last
        // column is the PID.
        PortConnectionDto tcp = PortLoggingUtil.parseRow("  TCP    10.0.0.5:50123     127.0.0.1:8443     ESTABLISHED     4242");
        assertEquals(List.of("TCP", "10.0.0.5", "50123", "127.0.0.1", "8443", "127.0.0.1", "ESTABLISHED", "4242"),
                List.of(tcp.getProto(), tcp.getLocalAddress(), tcp.getLocalPort(), tcp.getRemoteAddress(),
                        tcp.getRemotePort(), tcp.getRemoteDomain(), tcp.getState(), String.valueOf(tcp.getPid())));
        // A UDP row has no state column. Its "*:*" foreign address gives "-" as the remote domain
        // and an empty state, and an IPv6 local address keeps its brackets.
        PortConnectionDto udp = PortLoggingUtil.parseRow("  UDP    [::]:5353          *:*                            99");
        assertEquals(List.of("UDP", "[::]", "5353", "-", ""), List.of(udp.getProto(), udp.getLocalAddress(),
                udp.getLocalPort(), udp.getRemoteDomain(), udp.getState()));
        // Headers and this machine's own netstat rows are not connections of that table.
        assertNull(PortLoggingUtil.parseRow("  Proto  Local Address          Foreign Address        State           PID"));
        assertNull(PortLoggingUtil.parseRow("tcp        0      0 127.0.0.1:443           0.0.0.0:*               LISTEN      off (0.00/0/0)"));
    }
}
