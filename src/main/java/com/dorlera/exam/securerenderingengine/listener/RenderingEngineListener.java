package com.dorlera.exam.securerenderingengine.listener;

import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportEvent;

import java.net.URI;

import javafx.stage.Stage;

/**
 * The {@code RenderingEngineListener} interface
 * <p>
 * Implementation of this interface can/should override methods in order to create an action
 * that will be executed when one of the methods is triggers.
 *
 * @see Notifier
 */
public interface RenderingEngineListener {
    /**
     * Executed if the page navigated to a standard exam URI.
     *
     * @param newURI
     *    the URI being navigated to
     */
    void onURIChange(URI newURI);

    /**
     * Executed if navigation to the exitURI is requested.
     */
    void onExitURI();

    /**
     * Executed if navigation to the errorURI is requested.
     */
    void onErrorURI();

    /**
     * Executed if navigation is requested to the endAssessmentResumableURI.
     */
    void onEndAssessmentResumableURI();

    /**
     * Event handler for when an event related to a score report occurs.
     *
     * @param event
     *      ScoreReportEvent
     */
    void onScoreReportEvent(ScoreReportEvent event);

    /**
     * Executed when the window should be closed. Implementations should close the Secure Rendering Engine
     * Window.
     */
    void onCloseWindow();

    /**
     * Executed when Accommodations have been loaded.
     *
     * @param accommodationsJSON
     *    the JSON string of Accommodations
     */
    void onHandleAccommodations(String accommodationsJSON);

    /**
     * Executed when the rendering engine signals that a token needs to be sent to the driver
     *
     * @param driverTypeName
     *            the name of the driverType
     */
    void onCreateTokenForDriver(String driverTypeName);

    /**
     * Executed when a registration ID is provided.
     *
     * @param registrationID
     *    the provided ID for registration
     */
    void logRegistration(String registrationID);

    /**
     * Executed when a break is started.
     */
    void onStartBreak();

    /**
     * Executed when a rendering engine error occurs.
     *
     * @param errorInfo
     *    the error that occurred
     */
    void onRenderingEngineError(RenderingEngineError errorInfo);

    /**
     * Executed when the rendering engine should be closed. Implementations should close
     * the primary stage.
     *
     * @param primaryStage The Primary Stage of the Secure Rendering Engine.
     */
    void onCloseStage(Stage primaryStage);

    /**
     * Event handler for when the application receives message from the ABE to increment/decrement productivity.
     *
     * @param prodIncDec
     *          This value is either a positive or negative time offset used to increase/decrement productivity.
     */
    void onReceiveProductivityIncrementDecrement(long prodIncDec);

    /**
     * Event handler for when the application receives message from the ABE to set the running mode of the rendering
     * engine.
     *
     * @param runningMode Running mode.
     */
    void onReceiveRunningMode(String runningMode);

    /**
     * Executed when the rendering engine has started. Does nothing by default.
     */
    default void onRenderingEngineStarted() {
    }

    /**
     * Executed when the window should be closed with an exit code. Does nothing by default.
     *
     * @param exitCode
     *   the exit code
     */
    default void onCloseWindow(int exitCode) {
    }
}
