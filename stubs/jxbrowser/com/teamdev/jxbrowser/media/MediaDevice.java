// Stand-in for the commercial renderer's MediaDevice: a camera or microphone (this machine offers none).
package com.teamdev.jxbrowser.media;

public final class MediaDevice {
}
