// Stand-in for the commercial renderer's Network of the engine: keeps the network callbacks and RequestCompleted listeners.
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.Handlers;

public final class Network extends Handlers {
}
