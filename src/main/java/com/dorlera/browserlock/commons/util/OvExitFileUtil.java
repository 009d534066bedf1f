/*
 * Holds process-wide detection flags and writes, merges and reads an exit file at a path the
 * caller gives. Callers set the flags through the static setters, then writeExitCode turns the
 * exit code plus those flags into the serialized content of an ExitFileHandler.
 * writeProcessListToExitFile instead writes a raw string to the same path, and readExitFile parses
 * whatever is there back into a handler. Both writers replace the file's whole content. For three
 * shutdown codes, writeExitCode first reads the existing file so what it holds is carried forward
 * with the new exit code.
 */
package com.dorlera.browserlock.commons.util;

import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.commons.ovexit.ExitFileHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OvExitFileUtil {

    private static final Logger LOG = LoggerFactory.getLogger(OvExitFileUtil.class);

    /**
     * Each flag starts false and changes only through its setter; writeExitCode reads them all but
     * clears none.
     */
    private static boolean vmDetected;

    private static boolean multipleMonitorDetected;

    private static boolean invalidPublicKey;

    private static boolean usbDeviceDetected;

    private static boolean vpnDetected;

    private static boolean screenSharingDetected;

    private static boolean rdpDetected;

    private static boolean lessProcessesDetected;



    public static boolean isScreenSharingDetected() {
        return screenSharingDetected;
    }

    public static void setScreenSharingDetected(boolean screenSharingDetected) {
        OvExitFileUtil.screenSharingDetected = screenSharingDetected;
    }

    public static boolean isLessProcessesDetected(){
        return lessProcessesDetected;
    }

    public static void setLessProcessesDetected(boolean lessProcessesDetected) {
        OvExitFileUtil.lessProcessesDetected = lessProcessesDetected;
    }

    private OvExitFileUtil() {
    }

    public static boolean isMultipleMonitorDetected() {
        return multipleMonitorDetected;
    }

    public static void setMultipleMonitorDetected(boolean multipleMonitorDetected) {
        OvExitFileUtil.multipleMonitorDetected = multipleMonitorDetected;
    }

    public static boolean isVmDetected() {
        return vmDetected;
    }

    public static void setVmDetected(boolean vmDetected) {
        OvExitFileUtil.vmDetected = vmDetected;
    }

    public static boolean isInvalidPublicKey() {
        return invalidPublicKey;
    }

    public static void setInvalidPublicKey(boolean invalidPublicKey) {
        OvExitFileUtil.invalidPublicKey = invalidPublicKey;
    }

    public static boolean isUsbDeviceDetected() {
        return usbDeviceDetected;
    }

    public static void setUsbDeviceDetected(boolean usbDeviceDetected) {
        OvExitFileUtil.usbDeviceDetected = usbDeviceDetected;
    }

    public static boolean isVpnDetected() {
        return vpnDetected;
    }

    public static void setVpnDetected(boolean vpnDetected) {
        OvExitFileUtil.vpnDetected = vpnDetected;
    }

    public static boolean isRdpDetected() {
        return rdpDetected;
    }

    public static void setRdpDetected(boolean rdpDetected) {
        OvExitFileUtil.rdpDetected = rdpDetected;
    }

    /**
     * A null or empty location only logs. An absent file is not an error because deleteIfExists
     * returns quietly, and other failures are logged, never thrown.
     */
    public static void deleteExitCodeFile(String ovExitFileLocation) {
        try {
            if (StringUtils.isNotEmpty(ovExitFileLocation)) {
                Path path = Paths.get(ovExitFileLocation);
                Files.deleteIfExists(path);
            } else {
                LOG.info("Ovexit file not deleted as file location is empty");
            }
        } catch (Exception e) {
            LOG.error("Unable to delete ovexit file:", e);
        }
    }

    /**
     * Builds the content in one of three ways. For the three listed codes it merges into the
     * existing file when readExitFile returns a handler, or else builds a fresh handler from the
     * flags. For any other code it writes the exit code alone and ignores every flag. A null or
     * empty location logs and writes nothing.
     */
    public static void writeExitCode(Integer exitCode, String ovExitFileLocation) {
        String fileContent;
        if (StringUtils.isNotEmpty(ovExitFileLocation)) {
            if (exitCode == ShutdownCode.UNALLOWED_PROCESS_RUNNING.getNumVal()
                    || exitCode == ShutdownCode.UNALLOWED_PROCESS_RUNNING_NO_ACCOM.getNumVal()
                    || exitCode == ShutdownCode.BACKGROUND_CHECK_SUCCESS.getNumVal()) {
                // readExitFile returns a handler even when the content fails to deserialize, so
                // only a missing file or a read error leads to the fresh-handler branch below.
                ExitFileHandler exitFileHandler = readExitFile(ovExitFileLocation);
                if (Objects.nonNull(exitFileHandler)) {
                    exitFileHandler.setExitCode(exitCode.toString());
                    // Only true flags are copied, so a flag already true in the file stays true
                    // even when the static flag is false; a merge can set flags but never clear
                    // them.
                    if (isVmDetected()) {
                        exitFileHandler.setVmDetected(isVmDetected());
                    }

                    if (isMultipleMonitorDetected()) {
                        exitFileHandler.setMultipleMonitorDetected(isMultipleMonitorDetected());
                    }

                    if (isUsbDeviceDetected()) {
                        exitFileHandler.setUsbDeviceDetected(isUsbDeviceDetected());
                    }

                    if (isVpnDetected()) {
                        exitFileHandler.setVpnDetected(isVpnDetected());
                    }

                    if (isRdpDetected()) {
                        exitFileHandler.setRdpDetected(isRdpDetected());
                    }

                    if(isScreenSharingDetected()) {
                        exitFileHandler.setScreenSharingDetected(isScreenSharingDetected());
                    }

                    if(isLessProcessesDetected()){
                        exitFileHandler.setLessProcessesDetected(isLessProcessesDetected());
                    }

                    if (isInvalidPublicKey()) {
                        exitFileHandler.setInvalidPublicKey(isInvalidPublicKey());
                    }

                    fileContent = exitFileHandler.serialize();
                } else {
                    // The branches are exclusive and ordered: a VM detection records only the VM
                    // and RDP flags, an invalid public key records only itself, and otherwise the
                    // remaining flags are recorded. For example, with VM and USB both detected,
                    // the written file shows the VM flag but not the USB one.
                    if (isVmDetected()) {
                        fileContent = new ExitFileHandler(exitCode.toString(), isVmDetected(), false, false, false,
                            false, false, isRdpDetected()).serialize();
                    } else if (isInvalidPublicKey()) {
                        fileContent = new ExitFileHandler(exitCode.toString(), false, false, isInvalidPublicKey(),
                            false,
                            false, false, false).serialize();
                    } else if (isMultipleMonitorDetected() || isUsbDeviceDetected() || isVpnDetected()
                        || isScreenSharingDetected() || isLessProcessesDetected() || isRdpDetected()) {
                        // Arguments run exit code, VM, multiple monitor, invalid public key, USB,
                        // VPN, screen sharing, RDP, matching the two calls above. The
                        // less-processes flag has no constructor slot, so it is set afterwards.
                        ExitFileHandler handler = new ExitFileHandler(exitCode.toString(), false,
                                isMultipleMonitorDetected(), false, isUsbDeviceDetected(), isVpnDetected(),
                                isScreenSharingDetected(), isRdpDetected());
                        if(isLessProcessesDetected()){
                            handler.setLessProcessesDetected(true);
                        }
                        fileContent = handler.serialize();
                    } else {
                        fileContent = new ExitFileHandler(exitCode.toString()).serialize();
                    }
                }
            } else {
                fileContent = new ExitFileHandler(exitCode.toString()).serialize();
            }

            // CREATE with TRUNCATE_EXISTING replaces any earlier content, including a process
            // list, with the content built above; write errors are logged, not thrown.
            try (BufferedWriter bufferedWriter = Files
                    .newBufferedWriter(Paths.get(ovExitFileLocation), StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING)) {
                bufferedWriter.write(fileContent);
                bufferedWriter.flush();
            } catch (Exception e) {
                LOG.error("Error writing the exitCode in ovexit.dat file:", e);
            }
        } else {
            LOG.info("No ovexit file location present. So unable to create ovexit file");
        }
    }

    /**
     * Writes the string as given, with no serialization, replacing the whole file; readExitFile
     * hands whatever text is there to deserialize.
     */
    public static void writeProcessListToExitFile(String processList, String ovExitFileLocation) {
        if (StringUtils.isNotEmpty(ovExitFileLocation)) {
            try (BufferedWriter bufferedWriter = Files
                    .newBufferedWriter(Paths.get(ovExitFileLocation), StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING)) {
                bufferedWriter.write(processList);
                bufferedWriter.flush();
            } catch (Exception e) {
                LOG.error("Error writing the processes in ovexit.dat file:", e);
            }
        } else {
            LOG.info("No ovexit file location present. So unable to create ovexit file");
        }
    }

    /**
     * Returns null when the path is not an existing regular file or reading fails. Otherwise it
     * returns a handler even if deserialize reports failure, and its fields are then whatever
     * deserialize left.
     */
    public static ExitFileHandler readExitFile(String ovExitFileLocation) {
        File file = new File(ovExitFileLocation);
        if (file.exists() && file.isFile()) {
            try (BufferedReader bufferedReader = Files.newBufferedReader(Paths.get(ovExitFileLocation))) {
                String line = bufferedReader.readLine();
                StringBuilder sb = new StringBuilder();
                // Lines are joined with no separator, so a multi-line file becomes one string
                // before parsing, and an empty file becomes the empty string.
                while (line != null) {
                    sb.append(line);
                    line = bufferedReader.readLine();
                }
                String exitFileContent = sb.toString();
                ExitFileHandler exitFileHandler = new ExitFileHandler();
                LOG.info("Processes present in exit file {}", exitFileContent);
                if (!exitFileHandler.deserialize(exitFileContent)) {
                    LOG.info("Failed to convert the json to ExitFileHandler internal structure");
                }
                return exitFileHandler;
            } catch (IOException e) {
                LOG.error("Error reading the ovexit.dat file while finding the terminate processes list:", e);
                return null;
            }
        } else {
            LOG.info("No terminate processes present to read in ovexit.dat file");
            return null;
        }
    }

}
