package com.dorlera.browserlock.commons.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.commons.ovexit.ExitFileHandler;
import com.dorlera.browserlock.commons.ovexit.ProcessDetails;
import com.dorlera.browserlock.commons.ovexit.ShutdownHookThread;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The exit file and the detection flags that are merged into it.
 */
class OvExitFileUtilTest {

    /**
     * The flags are static and outlive a test. Left raised, they would end up in the next test's
     * exit file.
     */
    @AfterEach
    void lowerTheFlags() {
        OvExitFileUtil.setVmDetected(false);
        OvExitFileUtil.setUsbDeviceDetected(false);
        OvExitFileUtil.setRdpDetected(false);
        OvExitFileUtil.setInvalidPublicKey(false);
    }

    private static void assertExitFile(String expected, Path file) throws Exception {
        String written = Files.readString(file);
        // similar compares the JSON regardless of key order, so the key order of the written file
        // does not matter.
        assertTrue(new JSONObject(expected).similar(new JSONObject(written)), written);
    }

    @Test
    void processCodesAndTheBackgroundCodeMergeWithTheListedProcessesOtherCodesWriteOnlyThemselves(@TempDir Path dir)
            throws Exception {
        Path file = dir.resolve("ovexit.dat");
        // The process list is written first, so the later codes have a file to merge into.
        OvExitFileUtil.writeProcessListToExitFile(new ExitFileHandler(Set.of(new ProcessDetails("xeyes"))).serialize(),
                file.toString());
        OvExitFileUtil.setUsbDeviceDetected(true);
        OvExitFileUtil.setRdpDetected(true);

        // Codes 5 and 4 keep the listed processes and add the raised USB and RDP flags.
        OvExitFileUtil.writeExitCode(ShutdownCode.UNALLOWED_PROCESS_RUNNING.getNumVal(), file.toString());
        assertExitFile("""
                {"processes": [{"processName": "xeyes"}], "exitCode": "5", "usbDeviceDetected": true,
                 "rdpDetected": true}""", file);
        OvExitFileUtil.writeExitCode(ShutdownCode.UNALLOWED_PROCESS_RUNNING_NO_ACCOM.getNumVal(), file.toString());
        assertExitFile("""
                {"processes": [{"processName": "xeyes"}], "exitCode": "4", "usbDeviceDetected": true,
                 "rdpDetected": true}""", file);

        // Code 12 replaces the file with its code alone, dropping the process list and every flag.
        OvExitFileUtil.writeExitCode(ShutdownCode.LICENSE_AGREEMENT_REJECTED.getNumVal(), file.toString());
        assertExitFile("{\"exitCode\": \"12\"}", file);
    }

    @Test
    void anInvalidPublicKeyMergesWithTheListedProcesses(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("ovexit.dat");
        OvExitFileUtil.writeProcessListToExitFile(new ExitFileHandler(Set.of(new ProcessDetails("xeyes"))).serialize(),
                file.toString());
        OvExitFileUtil.setInvalidPublicKey(true);

        // The background code 13 also keeps the listed processes, and it adds the invalid key
        // flag.
        OvExitFileUtil.writeExitCode(ShutdownCode.BACKGROUND_CHECK_SUCCESS.getNumVal(), file.toString());
        assertExitFile("""
                {"processes": [{"processName": "xeyes"}], "exitCode": "13", "invalidPublicKey": true}""", file);
    }

    @Test
    void withoutAnExitFileAVmOutranksTheOtherFlagsAndTheHookWritesOnlyWhenNoCodeWasWritten(@TempDir Path dir)
            throws Exception {
        Path file = dir.resolve("ovexit.dat");
        int background = ShutdownCode.BACKGROUND_CHECK_SUCCESS.getNumVal();
        OvExitFileUtil.setVmDetected(true);
        OvExitFileUtil.setRdpDetected(true);
        OvExitFileUtil.setUsbDeviceDetected(true);
        OvExitFileUtil.setInvalidPublicKey(true);

        // With no exit file, a VM writes vmDetected together with rdpDetected and drops the USB
        // and invalid key flags.
        OvExitFileUtil.writeExitCode(background, file.toString());
        assertExitFile("{\"exitCode\": \"13\", \"vmDetected\": true, \"rdpDetected\": true}", file);
        Files.delete(file);
        OvExitFileUtil.setVmDetected(false);
        // Without a VM, the invalid key outranks RDP and USB and is written alone.
        OvExitFileUtil.writeExitCode(background, file.toString());
        assertExitFile("{\"exitCode\": \"13\", \"invalidPublicKey\": true}", file);
        Files.delete(file);
        OvExitFileUtil.setInvalidPublicKey(false);
        // With only USB and RDP raised, both are written.
        OvExitFileUtil.writeExitCode(background, file.toString());
        assertExitFile("{\"exitCode\": \"13\", \"usbDeviceDetected\": true, \"rdpDetected\": true}", file);

        // A code is already in the file, so the hook leaves the file as it is.
        new ShutdownHookThread(file.toString()).run();
        assertExitFile("{\"exitCode\": \"13\", \"usbDeviceDetected\": true, \"rdpDetected\": true}", file);
        Files.delete(file);
        // With the file gone, the hook writes 94 alone, without the flags that are still raised.
        new ShutdownHookThread(file.toString()).run();
        assertExitFile("{\"exitCode\": \"94\"}", file);

        OvExitFileUtil.writeExitCode(0, "");
    }
}
