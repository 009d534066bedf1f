package com.dorlera.exam.securerenderingengine.listener;

import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportEvent;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javafx.stage.Stage;

/**
 * The {@code Notifier} class
 * <p>
 * Facade class that can be used to notify all listeners when an event occurs within the application.
 *
 */
public class Notifier implements RenderingEngineListener {

    /**
     * HashSet keeps each listener once and gives no set order, so listeners must not rely on being
     * called before or after one another.
     */
    private final Set<RenderingEngineListener> engineListeners = new HashSet<>();

    @Override
    public void onURIChange(URI newURI) {
        // Calls run on the caller's thread, one after another; an exception from one listener
        // stops the rest from being notified.
        for(RenderingEngineListener listener : engineListeners) {
            listener.onURIChange(newURI);
        }
    }

    @Override
    public void onExitURI() {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onExitURI();
        }
    }

    @Override
    public void onErrorURI() {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onErrorURI();
        }
    }

    @Override
    public void onEndAssessmentResumableURI() {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onEndAssessmentResumableURI();
        }
    }

    @Override
    public void onScoreReportEvent(ScoreReportEvent event) {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onScoreReportEvent(event);
        }
    }

    @Override
    public void onCloseWindow() {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onCloseWindow();
        }
    }

    @Override
    public void onHandleAccommodations(String accommodationsJSON) {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onHandleAccommodations(accommodationsJSON);
        }
    }

    @Override
    public void onCreateTokenForDriver(String driverTypeName) {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onCreateTokenForDriver(driverTypeName);
        }
    }

    @Override
    public void logRegistration(String registrationID) {
        for(RenderingEngineListener listener : engineListeners) {
            listener.logRegistration(registrationID);
        }
    }

    @Override
    public void onStartBreak() {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onStartBreak();
        }
    }

    @Override
    public void onRenderingEngineError(RenderingEngineError errorInfo) {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onRenderingEngineError(errorInfo);
        }
    }

    @Override
    public void onCloseStage(Stage primaryStage) {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onCloseStage(primaryStage);
        }
    }

    /**
     * This method handles receiving the productivity increment/decrement value from the ABE.
     *
     * @param prodIncDec Productivity increment or decrement value.
     */
    @Override
    public void onReceiveProductivityIncrementDecrement(long prodIncDec) {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onReceiveProductivityIncrementDecrement(prodIncDec);
        }
    }

    /**
     * This method handles receiving the running mode from the ABE.
     *
     * @param runningMode Running Mode.
     */
    @Override
    public void onReceiveRunningMode(String runningMode) {
        for(RenderingEngineListener listener : engineListeners) {
            listener.onReceiveRunningMode(runningMode);
        }
    }
    @Override
    public void onRenderingEngineStarted() {
        for (RenderingEngineListener listener : engineListeners) {
            listener.onRenderingEngineStarted();
        }
    }
    /**
     * Forwarded explicitly so that listeners overriding the exit-code variant are reached; the
     * interface default would otherwise do nothing.
     */
    @Override
    public void onCloseWindow(int exitCode) {
        for (RenderingEngineListener listener : engineListeners) {
            listener.onCloseWindow(exitCode);
        }
    }

    /**
     * Adds a listener to the notifier set of listeners
     *
     * @param renderingEngineListener
     *    listener to be added
     * @return
     *    returns {@code true} if the listener was not already added, returns {@code false} otherwise
     */
    public boolean addRenderingEngineListener(RenderingEngineListener renderingEngineListener) {
        // Adding a listener from inside a callback alters the set mid-iteration and will make the
        // running loop throw ConcurrentModificationException.
        return engineListeners.add(renderingEngineListener);
    }

    /**
     * Removes a listener from the notifier set of listeners
     *
     * @param renderingEngineListener
     *    listener to be removed
     * @return
     *    returns {@code true} if the listener was found and removed, returns {@code false} is not found
     */
    public boolean removeRenderingEngineListener(RenderingEngineListener renderingEngineListener) {
        // Removing during dispatch has the same effect as adding, so a listener must not
        // unregister itself from within a callback.
        return engineListeners.remove(renderingEngineListener);
    }

    /**
     * Get the set of listener for the notifier
     *
     * @return
     *    the current set of rendering engine listeners
     */
    public Set<RenderingEngineListener> getEngineListeners() { return engineListeners; }
}
