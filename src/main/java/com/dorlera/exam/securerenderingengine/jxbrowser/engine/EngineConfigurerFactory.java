package com.dorlera.exam.securerenderingengine.jxbrowser.engine;

/**
 * Simple factory of engine configurers.
 */
public final class EngineConfigurerFactory {
    /**
     * Not instantiable; use the static factory methods.
     */
    private EngineConfigurerFactory() {

    }

    /**
     * @return {@link EngineConfigurer} that attaches different network callbacks
     * which intercept request and response processing.
     */
    public static EngineConfigurer createNetworkConfigurer() {
        return new NetworkConfigurer();
    }

    /**
     * @return {@link EngineConfigurer} that grants permissions to use camera, microphone, clipboard and sensors
     * and automatically chooses the first media device available.
     */
    public static EngineConfigurer createPermissionConfigurer() {
        return new PermissionConfigurer();
    }

    /**
     * @return {@link EngineConfigurer} that configures internet proxy of the engine in case
     * it is passed. Otherwise engine will use direct connection.
     */
    public static EngineConfigurer createProxyConfigurer(String proxy, String proxyException) {
        // Both values are stored as given; a null or empty proxy leaves the engine's proxy
        // settings untouched.
        return new ProxyConfigurer(proxy, proxyException);
    }
}
