package com.dorlera.exam.securerenderingengine.listener;

/**
 * An error of the rendering engine, reported to the listeners through Notifier.onRenderingEngineError.
 */
public class RenderingEngineError {

    /**
     * category is a fixed code such as ENGINE_START_FAILED. message may be null when the cause has
     * none.
     */
    private final String category;
    private final String message;

    public RenderingEngineError(String category, String message) {
        this.category = category;
        this.message = message;
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }
}
