// Stand-in for the commercial renderer's media-devices service of the engine: keeps the SelectMediaDeviceCallback.
package com.teamdev.jxbrowser.media;

import com.teamdev.jxbrowser.Handlers;
import com.teamdev.jxbrowser.media.callback.SelectMediaDeviceCallback;

import java.util.List;

public final class MediaDevices extends Handlers {

    /** A page starts capturing with these devices present: SelectMediaDeviceCallback picks one; null when cancelled. */
    public MediaDevice requestDevice(List<MediaDevice> available) {
        SelectMediaDeviceCallback callback = callback(SelectMediaDeviceCallback.class);
        return callback == null ? null : callback.on(new SelectMediaDeviceCallback.Params(available)).device();
    }
}
