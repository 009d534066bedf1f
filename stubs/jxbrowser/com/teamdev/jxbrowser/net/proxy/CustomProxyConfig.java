// Stand-in for the commercial renderer's CustomProxyConfig: proxy rules plus the hosts that bypass them.
package com.teamdev.jxbrowser.net.proxy;

public final class CustomProxyConfig {

    private final String proxyRules;
    private final String exceptions;

    private CustomProxyConfig(String proxyRules, String exceptions) {
        this.proxyRules = proxyRules;
        this.exceptions = exceptions;
    }

    public static CustomProxyConfig newInstance(String proxyRules, String exceptions) {
        return new CustomProxyConfig(proxyRules, exceptions);
    }

    @Override
    public String toString() {
        return "CustomProxyConfig[proxyRules=" + proxyRules + ", exceptions=" + exceptions + "]";
    }
}
