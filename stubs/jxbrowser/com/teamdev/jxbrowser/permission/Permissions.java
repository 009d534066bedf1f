// Stand-in for the commercial renderer's permissions service of the engine: keeps the RequestPermissionCallback.
package com.teamdev.jxbrowser.permission;

import com.teamdev.jxbrowser.Handlers;

public final class Permissions extends Handlers {
}
