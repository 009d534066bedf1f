// Stand-in for the commercial renderer's media-devices service of the engine: keeps the SelectMediaDeviceCallback.
package com.teamdev.jxbrowser.media;

import com.teamdev.jxbrowser.Handlers;

public final class MediaDevices extends Handlers {
}
