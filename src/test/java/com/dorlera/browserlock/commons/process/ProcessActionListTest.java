package com.dorlera.browserlock.commons.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessActionListTest {

    @Test
    void anEntryWithAnUnknownEnumValueIsSkippedAndAListWithoutItsActionsIsRefused() {
        ProcessActionList pal = new ProcessActionList("win");
        // Under prohibited, the entry whose action value the enum does not know is skipped. The
        // entry with no action is kept, and the list as a whole still deserializes.
        assertTrue(pal.deserialize("""
                {"snapshotHashCode": "p", "processActionList": {"nocategory": {}, "allowed": {}, "paused": {},
                  "prohibited": {"processes": [{"executableName": "xeyes", "action": "terminate"},
                                               {"executableName": "yes"}]}}}"""));
        assertEquals(List.of("yes"), pal.getWindows().stream().map(PalProcess::getProcessName).toList());

        // A list without a processActionList object is refused.
        assertFalse(new ProcessActionList("win").deserialize("{\"snapshotHashCode\": \"p\"}"));
        // A single process given in this processName/processType form is refused.
        assertFalse(new PalProcess().deserialize("{\"processName\": \"yes\", \"processType\": \"window\"}"));
    }
}
