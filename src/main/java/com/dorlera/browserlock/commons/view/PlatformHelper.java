package com.dorlera.browserlock.commons.view;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.stage.Stage;

/**
 * Provides a method to set a {@link Runnable} to run on the JavaFX thread and
 * waits for the execution to finish.
 */
public final class PlatformHelper {

	/**
	 * to avoid the creation of an instance
	 */
	private PlatformHelper() {
	}

	/**
	 * run an action on the JavaFX thread and wait for X seconds maximum
	 *
	 * @param action
	 *            the action to be set to new thread and executed
	 * @param stage
	 *            if provided a waiting cursor will be shown while the task is
	 *            running
	 * @param maxWaitInSeconds
	 *            seconds to wait for completion
	 * @throws NullPointerException
	 *             when no runnable is provided
	 */
	public static void runAndWait(final Runnable action, final Stage stage, final int maxWaitInSeconds) {
		// Fail fast, before anything is queued on the FX thread.
		if (action == null)
			throw new NullPointerException("No action provided");

		// show waiting cursor?
		final boolean useCursor = stage != null && stage.getScene() != null;

		// already on FX thread?
		if (Platform.isFxApplicationThread()) {
			// Runs inline on the FX thread, since queuing and then waiting there would block the
			// very thread that runs the action.
			if (useCursor)
				runWithCursor(action, stage);
			else
				action.run();
			return;
		}

		// no, lets wait for completion
		final CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				if (useCursor)
					runWithCursor(action, stage);
				else
					action.run();
			} finally {
				// Counted down in finally so a failing action still releases the waiting caller.
				latch.countDown();
			}
		});

		try {
			// Returns when the wait times out even if the action has not finished; a timeout is
			// not reported.
			latch.await(maxWaitInSeconds, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			// interrupted while waiting, stop waiting and keep the interrupt for the caller
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * show waiting cursor while running given task
	 *
	 * @param r
	 *            task to be executed
	 * @param stage
	 *            the stage
	 */
	private static void runWithCursor(final Runnable r, final Stage stage) {
		// The reset is in a finally block, so a throwing action does not leave the WAIT cursor.
		stage.getScene().setCursor(Cursor.WAIT);
		try {
			r.run();
		} finally {
			stage.getScene().setCursor(Cursor.DEFAULT);
		}
	}
}
