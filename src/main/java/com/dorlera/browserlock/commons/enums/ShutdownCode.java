/*
 * Maps each shutdown reason to a fixed numeric exit code and back. The codes are not contiguous
 * and leave gaps such as 1 to 3 and 35 to 89.
 */
package com.dorlera.browserlock.commons.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ShutdownCode {
    SUCCESS(0),
    UNALLOWED_PROCESS_RUNNING_NO_ACCOM(4),
    UNALLOWED_PROCESS_RUNNING(5),
    BLOCK_LAUNCH_BL_VM(7),
    CTRL_ALT_DEL(9),
    ALT_F4_OR_CMD_Q(11),
    LICENSE_AGREEMENT_REJECTED(12),
    BACKGROUND_CHECK_SUCCESS(13),
    MINIMUM_VERSION_CHECK(14),
    MULTIPLE_MONITOR_CHECK(15),
    PUBLIC_KEY_CHECK(16),
    ONVUE_PROCESS_DETAILS_CHECK(17),
    ONVUE_PROCESS_HASH_CHECK(18),
    MACHINE_GUID_CHECK(19),
    IP_ADDRESS_CHECK(20),
    ONVUE_SESSION_VALID_CHECK(21),
    QUIT_BL_LOADING(22),
    EXAM_RESTART(23),
    EXAM_REVOKE(24),
    INTERNET_DISCONNECTED(25),
    FAILURE_TO_GET_TEST_URL(26),
    USB_DEVICE_DETECTED(27),
    VPN_DETECTED(28),
    DRIVER_TOKEN_MISMATCH(29),
    SHUTDOWN_AFTER_TIMEOUT(30),
    ONVUE_USER_MISMATCH(31),
    SCREEN_SHARING_DETECTED(32),
    LOW_PROCESS_COUNT(33),
    RDP_DETECTED(34),
    ERROR_DEFAULT(90),
    ERROR_NO_FACADE(91),
    ERROR_EXCEPTION(92),
    ERROR_BAD_ARGS(93),
    ERROR_JVM_SHUTDOWN(94);

    private int numVal;

    ShutdownCode(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Scans all constants for the first one whose number equals exitCode. An unmapped code such as
     * 6 leaves the Optional empty, so get() throws NoSuchElementException.
     */
    public static ShutdownCode valueOf(int exitCode) {
        Optional<ShutdownCode> shutdownCodeEnum= Arrays.stream(ShutdownCode.values())
                .filter(shutdownCode -> shutdownCode.getNumVal()== exitCode).findFirst();
        return shutdownCodeEnum.get();
    }
}
