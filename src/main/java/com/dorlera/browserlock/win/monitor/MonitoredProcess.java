/*
 * Parses one pipe-delimited record into a fixed set of read-only process fields. Fields are taken
 * by position, and any field a short record lacks gets a default instead of failing.
 */
package com.dorlera.browserlock.win.monitor;

public class MonitoredProcess {
    private final long processID;
    private final String processName;
    private final String parentProcessName;
    private final String internalName;
    private final String hwnd;
    private final String processPath;
    private final String fileDescription;
    private final boolean captureEvasionDetected;
    private final String windowClassNames;

    public MonitoredProcess(String delimitedStr) {
        // With a limit of 9, the ninth field keeps any further pipes, so "1|a|b|c|d|e|f|1|x|y"
        // yields window class names "x|y". Null or empty input yields no fields, so every field
        // takes its default.
        String[] data = (delimitedStr == null || delimitedStr.isEmpty())
                ? new String[0]
                : delimitedStr.split("\\|", 9);
        // A field is read only when the record reaches its position, so index always equals the
        // position of the next field to read.
        int index = 0;
        long parsedProcessID = 0L;

        if (data.length >= 1) {
            try {
                // A non-numeric first field leaves the PID at 0, but index still advances so the
                // later fields stay aligned.
                parsedProcessID = Long.parseLong(data[index]);
            } catch (NumberFormatException e) {
                // Leave the default value when native monitor output does not include a valid PID.
            }
            index++;
        }

        processID = parsedProcessID;
        processName = data.length >= 2 ? data[index++] : "";
        parentProcessName = data.length >= 3 ? data[index++] : "";
        internalName = data.length >= 4 ? data[index++] : "";
        processPath = data.length >= 5 ? data[index++] : "";
        // Records shorter than six fields reuse the process name, so "42|app.exe" gives the
        // description "app.exe".
        fileDescription = data.length >= 6 ? data[index++] : processName;
        hwnd = data.length >= 7 ? data[index++] : "";
        // Short-circuit evaluation skips the index step when the field is absent. Only the exact
        // text "1" sets the flag; "true" or "01" leave it false.
        captureEvasionDetected = data.length >= 8 && "1".equals(data[index++]);
        windowClassNames = data.length >= 9 ? data[index] : "";
    }

    public long getProcessID() {
        return processID;
    }

    public String getProcessName() {
        return processName;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getHwnd() {
        return hwnd;
    }

    public String getProcessPath() {
        return processPath;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public String getParentProcessName() {
        return parentProcessName;
    }

    public boolean isCaptureEvasionDetected() {
        return captureEvasionDetected;
    }

    public String getWindowClassNames() {
        return windowClassNames;
    }
}
