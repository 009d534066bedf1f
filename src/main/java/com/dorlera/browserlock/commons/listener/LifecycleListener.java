/*
 * Callbacks to start on a JavaFX stage and to stop with a named shutdown code or a raw exit code.
 */
package com.dorlera.browserlock.commons.listener;

import com.dorlera.browserlock.commons.enums.ShutdownCode;

import javafx.stage.Stage;

public interface LifecycleListener {

	abstract void start(Stage primaryStage) throws Exception;
	
	abstract void stop(ShutdownCode shutdownCode); 
	
	abstract void stop(Integer exitCode); 
}
