/*
 * JavaFX entry point that gives the primary stage to the singleton launcher on start and calls its
 * stop on shutdown. launchSRE blocks in launch until the FX runtime exits.
 */
package com.dorlera.exam.securerenderingengine;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureRenderingEngineApplication extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(SecureRenderingEngineApplication.class);

    private static SecureRenderingEngineLauncher launcher;

    public void launchSRE() {
        String[] args = new String[]{};
        launcher = SecureRenderingEngineLauncher.getInstance();
        // Application.launch blocks until the application exits, and throws if called a second
        // time in the same JVM.
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        try {
            launcher = SecureRenderingEngineLauncher.getInstance();
            LOG.info("SRE launcher object: {}", launcher);
            launcher.start(stage);
        } catch (Exception e) {
            LOG.error("Issue while starting the jxbrowser", e);
            // Nothing is shown, so the FX runtime is ended as stop does, and launch returns.
            Platform.exit();
        }
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // launcher was set in start, or earlier in launchSRE.
        launcher.stop();
    }
}
