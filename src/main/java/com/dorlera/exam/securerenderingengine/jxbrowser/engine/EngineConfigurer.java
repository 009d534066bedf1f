package com.dorlera.exam.securerenderingengine.jxbrowser.engine;

import com.teamdev.jxbrowser.engine.Engine;

/**
 * Configuration interface for {@link Engine} instances.
 */
@FunctionalInterface
public interface EngineConfigurer {

    /**
     * Applies this configurer's settings or callbacks to the given engine.
     */
    void configure(Engine engine);
}
