// Stand-in for the commercial renderer's permissions service of the engine: keeps the RequestPermissionCallback.
package com.teamdev.jxbrowser.permission;

import com.teamdev.jxbrowser.Handlers;
import com.teamdev.jxbrowser.permission.callback.RequestPermissionCallback;

public final class Permissions extends Handlers {

    /** A page asks for a permission: RequestPermissionCallback answers; null when it gives no answer. */
    public Boolean request(PermissionType type) {
        RequestPermissionCallback callback = callback(RequestPermissionCallback.class);
        Boolean[] granted = {null};
        if (callback != null) {
            callback.on(new RequestPermissionCallback.Params(type), new RequestPermissionCallback.Action() {
                @Override
                public void grant() {
                    granted[0] = true;
                }

                @Override
                public void deny() {
                    granted[0] = false;
                }
            });
        }
        return granted[0];
    }
}
