/*
 * Installs two engine callbacks, one that picks a media device when a page asks for one and one
 * that answers page permission requests. configure only registers them on the given engine, and
 * the engine invokes them later.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.engine;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.media.MediaDevice;
import com.teamdev.jxbrowser.media.callback.SelectMediaDeviceCallback;
import com.teamdev.jxbrowser.permission.PermissionType;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PermissionConfigurer implements EngineConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(PermissionConfigurer.class);

    @Override
    public void configure(Engine engine) {
        // Choose the first media device by default.
        engine.mediaDevices().set(SelectMediaDeviceCallback.class,params -> {
            List<MediaDevice> devices =params.mediaDevices();
            // On an empty device list the selection is cancelled, because get(0) would throw on
            // it.
            if (devices.isEmpty()) {
                LOG.warn("No media devices available; cancelling media device selection.");
                return SelectMediaDeviceCallback.Response.cancel();
            }
            return SelectMediaDeviceCallback.Response.select(devices.get(0));
        });

        // Only audio capture, video capture, clipboard read-write and sensors are granted; every
        // other permission type is denied, and both outcomes are logged at info level.
        engine.permissions().set(RequestPermissionCallback.class, (params, tell) -> {
            PermissionType type = params.permissionType();
            if ((type != PermissionType.AUDIO_CAPTURE) &&
                    (type != PermissionType.VIDEO_CAPTURE) &&
                    (type != PermissionType.CLIPBOARD_READ_WRITE) &&
                    (type != PermissionType.SENSORS)) {
                tell.deny();
                LOG.info("Permission DENIED for {}", type.name());
            } else {
                tell.grant();
                LOG.info("Permission granted for {}", type.name());
            }
        });
    }
}
