// Stand-in for the commercial renderer's proxy service of the engine: stores the configuration (the stand-in fetches no pages).
package com.teamdev.jxbrowser.net.proxy;

public final class Proxy {

    private volatile CustomProxyConfig config;

    public void config(CustomProxyConfig config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "Proxy[" + config + "]";
    }
}
