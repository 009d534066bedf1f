/*
 * Score report event kinds, each tied to a fixed integer code so that a numeric code can be mapped
 * back to its constant.
 */
package com.dorlera.exam.securerenderingengine.scorereports;

public enum ScoreReportEventType {
    REPORT_PRINTED(0),
    WINDOW_CLOSED(1),
    PRINTER_ERROR(2),
    NO_SCORE_REPORT(3),
    PRINTABLE_SCORE_REPORT_URL_RECEIVED(4),
    PRINT_TIMEOUT(5);

    private final int eventCode;

    ScoreReportEventType(int eventCode) {
        this.eventCode = eventCode;
    }

    /**
     * Scans values() in declaration order; code 2 yields PRINTER_ERROR, while a code such as 6 or
     * -1 matches nothing and throws IllegalArgumentException instead of returning null.
     */
    public static ScoreReportEventType fromEventCode(int eventCode) {
        ScoreReportEventType found = null;

        for (ScoreReportEventType e : ScoreReportEventType.values()) {
            if (e.eventCode == eventCode) {
                found = e;
                break;
            }
        }

        if (found == null) {
            throw new IllegalArgumentException("No such event code: " + eventCode);
        }

        return found;
    }
}
