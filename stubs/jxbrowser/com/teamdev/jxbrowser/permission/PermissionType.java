// Stand-in for the commercial renderer's PermissionType: what a page asks permission for.
package com.teamdev.jxbrowser.permission;

public enum PermissionType {
    AUDIO_CAPTURE, VIDEO_CAPTURE, CLIPBOARD_READ_WRITE, SENSORS, GEOLOCATION, NOTIFICATIONS
}
