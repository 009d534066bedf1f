/*
 * Shows license text in a read-only, wrapping text area above a Disagree/Agree button row, on a
 * stage the caller supplies, which is made application-modal and always on top. The two buttons
 * are static and shared, so each show moves them into its new layout; no handlers are attached to
 * them here.
 */
package com.dorlera.browserlock.commons.view;

import com.dorlera.browserlock.commons.constants.UIConstants;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * This class is responsible for displaying License window
 */
public final class LicenseView {
	public static final Button AGREE = new Button(UIConstants.BUTTON_AGREE);
	public static final Button DISAGREE = new Button(UIConstants.BUTTON_DISAGREE);
	private static LicenseView licenseViewInstance;

	public static synchronized LicenseView getInstance() {
		if (licenseViewInstance == null) {
			licenseViewInstance = new LicenseView();
		}
		return licenseViewInstance;
	}

	public void showLicense(final String licenseText, final Stage licenseStage) {
		start(licenseText, licenseStage);
	}

	/**
	 * show license window
	 * 
	 * @param licenseText
	 *            license text
	 * @param licenseStage
	 *            licenseStage
	 */
	private void start(final String licenseText, final Stage licenseStage) {

		final TextArea textArea = new TextArea(licenseText);
		textArea.setEditable(false);
		textArea.setWrapText(true);
		textArea.setPrefSize(500, 300);
		final GridPane expContent = new GridPane();
		expContent.add(textArea, 0, 1);
		expContent.setPrefSize(500, 320);
		// Negative infinity is the value of Region.USE_PREF_SIZE, so the buttons never shrink
		// below their preferred width.
		AGREE.setMinWidth(Double.NEGATIVE_INFINITY);
		DISAGREE.setMinWidth(Double.NEGATIVE_INFINITY);
		final HBox hBox = new HBox(DISAGREE, AGREE);
		hBox.setAlignment(Pos.BOTTOM_RIGHT);
		hBox.setPadding(new Insets(0, 25, 0, 0));
		hBox.setSpacing(10);
		hBox.setFillHeight(true);
		final VBox vbox = new VBox(expContent, hBox);
		vbox.setPadding(new Insets(15, 0, 0, 25));
		vbox.setPrefSize(500, 380);
		final Scene scene = new Scene(vbox, 550, 380);
		licenseStage.setScene(scene);
		licenseStage.setResizable(false);
		// initModality throws once a stage has been shown, so each call needs a stage that was
		// never shown before.
		licenseStage.initModality(Modality.APPLICATION_MODAL);
		licenseStage.setAlwaysOnTop(true);
		licenseStage.show();
	}

}
