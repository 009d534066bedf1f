/*
 * Base for a check that shows the user a terminate-process view listing processes. Subclasses
 * supply the alert type and decide whether the check is satisfied or fatal. This class keeps the
 * controller, stage and flags given at construction. A static flag, shared by every instance,
 * records whether such a view is displayed.
 */
package com.dorlera.browserlock.commons.wrapper;

import com.dorlera.browserlock.commons.view.TerminateProcessView;
import com.dorlera.browserlock.commons.view.ViewController;

import java.util.Collection;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public abstract class TerminateProcessViewWrapper {

    /**
     * One value is shared by all subclasses and instances, and only the setter below changes it,
     * so callers must set and clear it themselves.
     */
    private static boolean isTerminateViewDisplayed = false;

    private final ViewController viewController;

    private final Stage stage;

    private final boolean cancelable;

    private final boolean recurring;

    private final String description;

    public TerminateProcessViewWrapper(ViewController viewController, Stage stage, boolean cancelable, boolean recurring, String description) {
        this.viewController = viewController;
        this.stage = stage;
        this.cancelable = cancelable;
        this.recurring = recurring;
        this.description = description;
    }

    public Stage getStage() {
        return stage;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isRecurring() {
        return recurring;
    }

    public String getDescription() {
        return description;
    }

    public abstract Alert.AlertType getAlertType();

    public abstract boolean isSatisfied();

    public abstract boolean isFatal();

    public static boolean isIsTerminateViewDisplayed() {
        return isTerminateViewDisplayed;
    }

    public static void setIsTerminateViewDisplayed(boolean isTerminateViewDisplayed) {
        TerminateProcessViewWrapper.isTerminateViewDisplayed = isTerminateViewDisplayed;
    }

    /**
     * Hides the loading view before showing this one. Returns the chosen result's text, or null
     * when there is no result or its text is empty.
     */
    public String showView(Collection<String> toTerminateProcesses) throws Exception {
        viewController.hideLoadingView();
        TerminateProcessView terminateProcessView = viewController.showTerminateProcessView(getAlertType(), toTerminateProcesses, description, stage, true, cancelable);
        if (terminateProcessView.getResult() != null && StringUtils.isNotEmpty(terminateProcessView.getResult().getText())) {
            return terminateProcessView.getResult().getText();
        }
        return null;
    }
}
