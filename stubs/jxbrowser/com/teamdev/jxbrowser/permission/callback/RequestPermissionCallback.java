// Stand-in for the commercial renderer's RequestPermissionCallback: answers a page's permission request.
package com.teamdev.jxbrowser.permission.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.permission.PermissionType;

@FunctionalInterface
public interface RequestPermissionCallback extends Callback {

    void on(Params params, Action tell);

    record Params(PermissionType permissionType) {
    }

    interface Action {

        void grant();

        void deny();
    }
}
