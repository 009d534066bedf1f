// Stand-in for the commercial renderer's SelectMediaDeviceCallback: picks the device a page may capture from.
package com.teamdev.jxbrowser.media.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.media.MediaDevice;

import java.util.List;

@FunctionalInterface
public interface SelectMediaDeviceCallback extends Callback {

    Response on(Params params);

    record Params(List<MediaDevice> mediaDevices) {
    }

    /** A null device means the selection was cancelled. */
    record Response(MediaDevice device) {

        public static Response cancel() {
            return new Response(null);
        }

        public static Response select(MediaDevice device) {
            return new Response(device);
        }
    }
}
