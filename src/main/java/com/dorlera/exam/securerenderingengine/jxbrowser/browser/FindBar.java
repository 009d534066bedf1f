package com.dorlera.exam.securerenderingengine.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.search.FindOptions;
import com.teamdev.jxbrowser.search.TextFinder;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.SvgIconFactory;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.Tab;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.SvgIconName;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * A {@link HBox} containing controls for text searching in a {@link Browser}.
 * <p>
 * The {@code FindBar} provides a UI component with a search text field, navigation buttons
 * (previous, next, close), and a match label to display search results. It integrates
 * with the {@link TextFinder} of the {@link Browser} to perform text searches asynchronously.
 * </p>
 * <p>
 * The find bar supports case-insensitive searching, forward and backward navigation through matches,
 * and automatic clearing of search state when closed.
 * </p>
 *
 * @see HBox
 * @see Browser
 */
public class FindBar extends HBox {

	private final TextField searchField = new TextField();
	private final Label matchLabel = new Label("");
	private final Browser browser;
	private final TextFinder textFinder;
	/**
	 * Holds the trimmed text of the last non-blank query; clearing the field does not reset it, so
	 * Enter or next/prev after clearing still searches the old text.
	 */
	private String lastQuery = "";

	/**
	 * Icon height used for navigation buttons in the {@code FindBar}.
	 */
	private static final int NAVIGATION_BUTTON_HEIGHT = 10;

	/**
	 * Standard button style with gradient background, border, and subtle shadow effect.
	 */
	private static final String BASE_STYLE =
			"-fx-background-color: linear-gradient(to bottom, #F8F8F8, #E0E0E0);" +
					"-fx-border-color: #A0A0A0;" +
					"-fx-border-width: 1;" +
					"-fx-padding: 4;" +
					"-fx-background-radius: 4;" +
					"-fx-border-radius: 4;" +
					"-fx-cursor: hand;" +
					"-fx-effect: dropshadow(two-pass-box, rgba(0,0,0,0.05), 2, 0, 0, 1);";

	/**
	 * Enhanced button style used when the mouse hovers over a button.
	 * Changes the background and border colors to indicate interactivity.
	 */
	private static final String HOVER_STYLE =
			"-fx-background-color: linear-gradient(to bottom, #E9F3FF, #D0E8FF);" +
					"-fx-border-color: #4A90E2;" +
					"-fx-border-width: 1;" +
					"-fx-padding: 4;" +
					"-fx-background-radius: 4;" +
					"-fx-border-radius: 4;" +
					"-fx-cursor: hand;" +
					"-fx-effect: dropshadow(two-pass-box, rgba(0,0,0,0.1), 3, 0, 0, 1);";

	/**
	 * Button style used when a button is pressed.
	 * Creates an inner shadow effect to indicate the button is being actively clicked.
	 */
	private static final String PRESSED_STYLE =
			"-fx-background-color: linear-gradient(to bottom, #D0E8FF, #A0CFFF);" +
					"-fx-border-color: #2A70C2;" +
					"-fx-border-width: 1;" +
					"-fx-padding: 4;" +
					"-fx-background-radius: 4;" +
					"-fx-border-radius: 4;" +
					"-fx-cursor: hand;" +
					"-fx-effect: innershadow(two-pass-box, rgba(0,0,0,0.15), 3, 0, 0, 1);";

	/**
	 * Constructs a {@code FindBar} for the given {@code Tab}.
	 * Initializes the search field, match label, and navigation buttons.
	 *
	 * @param tab the {@code Tab} containing the {@link Browser} to search in
	 */
	public FindBar(Tab tab) {
		this.browser = tab.getBrowser();
		this.textFinder = browser.textFinder();

		setSpacing(5);
		setPadding(new Insets(5));
		setAlignment(Pos.CENTER_LEFT);

		searchField.setPromptText("Find...");
		searchField.setMinWidth(200);

		Button prevButton = createNavigationButton(SvgIconName.LEFT_ARROW, "prev match");
		Button nextButton = createNavigationButton(SvgIconName.RIGHT_ARROW, "next match");
		Button closeButton = createNavigationButton(SvgIconName.X_CLOSE, "close find bar");

		getChildren().addAll(searchField, matchLabel, prevButton, nextButton, closeButton);

		// Hidden and unmanaged at first, so it takes no layout space until show().
		setVisible(false);
		setManaged(false);

		searchField.textProperty().addListener((obs, oldVal, newVal) -> {
			// Whitespace-only input counts as empty: it clears the highlights and the label
			// instead of searching.
			if (newVal == null || newVal.trim().isEmpty()) {
				browser.textFinder().stopFindingAndClearSelection();
				matchLabel.setText("");
			} else {
				lastQuery = newVal.trim();
				performSearch();
			}
		});

		// Enter moves to the following match rather than starting over.
		searchField.setOnAction(e -> goToNext()); // Enter key moves to the next match

		closeButton.setOnAction(e -> {
			browser.textFinder().stopFindingAndClearSelection();
			setVisible(false);
			setManaged(false);
			searchField.clear();
			matchLabel.setText("");
			// The tab is told as well as the bar so the tab's own state stays in step.
			tab.setFindBarVisible(false);
		});

		nextButton.setOnAction(e -> goToNext());
		prevButton.setOnAction(e -> goToPrevious());
	}

	/**
	 * Creates a navigation {@link Button} with the specified SVG and tooltip.
	 * The button includes styles for hover, press, and release states.
	 *
	 * @param svgIconName the SVG icon to display on the button
	 * @param tooltipText the tooltip text for the button
	 * @return the configured {@link Button}
	 */
	private Button createNavigationButton(SvgIconName svgIconName, String tooltipText) {
		Region icon = SvgIconFactory.createSvgIcon(svgIconName, "black", NAVIGATION_BUTTON_HEIGHT);

		Button button = new Button("", icon);
		button.setTooltip(new Tooltip(tooltipText));
		button.setStyle(BASE_STYLE);

		// The released state goes back to hover, not base, because the pointer is still over the
		// button.
		button.setOnMouseEntered(e -> button.setStyle(HOVER_STYLE));
		button.setOnMousePressed(e -> button.setStyle(PRESSED_STYLE));
		button.setOnMouseReleased(e -> button.setStyle(HOVER_STYLE));
		button.setOnMouseExited(e -> button.setStyle(BASE_STYLE));

		button.setMinSize(28, 28);
		button.setPrefSize(30, 30);
		button.setMaxSize(32, 32);
		button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		// Not focus-traversable, so Tab key focus stays in the search field.
		button.setFocusTraversable(false);
		button.setVisible(true);
		button.setManaged(true);
		return button;
	}

	/**
	 * Performs a case-insensitive search for the current query in the browser.
	 * Updates the match label with the result.
	 */
	private void performSearch() {
		if (lastQuery == null || lastQuery.isEmpty()) return;
		// The previous search is stopped first so that a changed query starts again from the first
		// match.
		textFinder.stopFindingAndClearSelection();

		textFinder.find(
				lastQuery,
				FindOptions.newBuilder()
						.matchCase(false)
						.searchBackward(false)
						.build(),
				result -> Platform.runLater(() -> {
					int total = result.numberOfMatches();
					int selected = result.selectedMatch();
					// Clamped into range 1..total when matches exist; for example selected 0 with
					// 5 matches shows "1 of 5", and no matches always shows "0 of 0".
					if (selected > total) selected = total;
					if (selected < 1 && total > 0) selected = 1;
					matchLabel.setText(total > 0
							? selected + " of " + total
							: "0 of 0");
				})
		);
	}

	/**
	 * Moves to the next match of the current query in the browser.
	 * Updates the match label with the result.
	 */
	private void goToNext() {
		if (lastQuery == null || lastQuery.isEmpty()) return;
		// Calling find again with the same query moves to the next match; unlike performSearch,
		// the raw index is shown unclamped.
		textFinder.find(
				lastQuery,
				FindOptions.newBuilder()
						.matchCase(false)
						.searchBackward(false)
						.build(),
				result -> Platform.runLater(() ->
						matchLabel.setText(result.selectedMatch() + " of " + result.numberOfMatches())
				)
		);
	}

	/**
	 * Moves to the previous match of the current query in the browser.
	 * Updates the match label with the result.
	 */
	private void goToPrevious() {
		if (lastQuery == null || lastQuery.isEmpty()) return;
		textFinder.find(
				lastQuery,
				FindOptions.newBuilder()
						.matchCase(false)
						.searchBackward(true)
						.build(),
				result -> Platform.runLater(() ->
						matchLabel.setText(result.selectedMatch() + " of " + result.numberOfMatches())
				)
		);
	}

	/**
	 * Shows the find bar in the UI and prepares it for searching.
	 * Also updates the {@code Tab} to mark the find bar as visible.
	 *
	 * @param tab the {@code Tab} containing the {@link Browser}
	 */
	public void show(Tab tab) {
		setVisible(true);
		setManaged(true);
		tab.setFindBarVisible(true);

		// Deferred so focus is requested after the bar has become visible and been laid out.
		Platform.runLater(() -> {
			searchField.requestFocus();

			// If searchField is empty, clear the match label to remove old results
			if (searchField.getText().isEmpty()) {
				matchLabel.setText("");
			} else {
				// keep the last query in sync with the field
				lastQuery = searchField.getText().trim();
			}
		});
	}

	/**
	 * Hides the find bar from the UI.
	 */
	public void hide() {
		setVisible(false);
		setManaged(false);
	}
}
