/*
 * Routes an engine's HTTP and HTTPS traffic through one proxy address, with the exception rules
 * passed through unchanged; with a null or empty proxy, configure changes nothing.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.engine;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.net.proxy.CustomProxyConfig;

public class ProxyConfigurer implements EngineConfigurer {
    private final String proxy;
    private final String proxyException;


    ProxyConfigurer(String proxy, String proxyException)
    {
        this.proxy = proxy;
        this.proxyException = proxyException;
    }

    @Override
    public void configure(Engine engine) {
        if(proxy != null && !proxy.isEmpty()) {
            // For proxy "host:8080" the rules become "http=host:8080;https=host:8080".
            String proxyRules = "http=" + this.proxy + ";https=" + this.proxy;
            engine.proxy().config(CustomProxyConfig.newInstance(proxyRules, this.proxyException));
        }
    }
}
