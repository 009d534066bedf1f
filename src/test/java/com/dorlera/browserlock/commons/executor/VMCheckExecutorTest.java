package com.dorlera.browserlock.commons.executor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Here, as on a Windows machine whose command line fails, the BIOS serial cannot be read (no cmd.exe). */
class VMCheckExecutorTest {

    @Test
    void aHypervisorWithoutAReadableSerialOrWithAVirtualModelIsAVm() {
        // The first argument tells whether a hypervisor is present, and the lambda answers each
        // property lookup. Empty answers mean nothing could be read.
        assertTrue(VMCheckExecutor.isBrowserLockRunningOnVM(true, (type, property) -> ""),
                "no board serial and no BIOS serial");
        // With a hypervisor, a serial of "0" also counts as a VM.
        assertTrue(VMCheckExecutor.isBrowserLockRunningOnVM(true, (type, property) -> "0"));
        // Without a hypervisor, a virtual model name alone is enough.
        assertTrue(VMCheckExecutor.isBrowserLockRunningOnVM(false,
                (type, property) -> Map.of("Model", "Parallels Virtual Platform").getOrDefault(property, "X1")));
        // A hypervisor with a real model and serial is not a VM.
        assertFalse(VMCheckExecutor.isBrowserLockRunningOnVM(true,
                (type, property) -> Map.of("Model", "OptiPlex", "SerialNumber", "BX42").get(property)));
        assertFalse(VMCheckExecutor.isBrowserLockRunningOnVM(false, (type, property) -> ""), "no hypervisor");
    }
}
