package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.SvgIconName;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabOrientation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.ColorScheme;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.ColorHelper.shade;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.ColorHelper.toBackgroundColorStyle;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.ColorHelper.toTextColorStyle;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.SvgIconFactory.createSvgIcon;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.SvgIconName.DEFAULT_GLOBE;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.SvgIconName.X_CLOSE;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabOrientation.LEFT_TO_RIGHT;
import static javafx.geometry.Pos.CENTER;
import static javafx.geometry.Pos.CENTER_LEFT;
import static javafx.geometry.Pos.CENTER_RIGHT;

/**
 * Holds the custom button as well as favicon and close button as needed.
 * Manages the style of the button and close button and favicon view.
 */
public class TabButton {

    private static final Logger LOG = LoggerFactory.getLogger(TabButton.class);

    //styles
    private static final String TAB_GROUP_CLASS = "tab-group";
    private static final int TAB_MAX_WIDTH = 200;
    public static final int TAB_MIN_WIDTH = 64;
    private static final String CURRENT_TAB_CLASS = "current-tab";

    private static final String CLOSE_BUTTON_CLASS = "close-button";
    private static final String CLOSE_TAB_TOOLTIP_TEXT = "Close tab (Ctrl + W)";
    private static final String CLOSE_ACCESSIBLE_HELP = "Close ";
    private static final int CLOSE_BUTTON_MIN_WIDTH = 24;
    private static final String FAVICON_CLASS = "favicon";
    private static final int FAVICON_SIZE = 16;
    /**
     * Loaded once per class from the classpath; a missing asset makes the class fail to
     * initialize.
     */
    private static final Image LOADING_GIF = new Image(Thread.currentThread().getContextClassLoader()
            .getResource("asset/loading.gif").toString());
    private static final SvgIconName DEFAULT_FAVICON = DEFAULT_GLOBE;
    private static final String LIGHT_STYLE_CLASS = "light";
    private final Button button;    //used for Text
    private final BorderPane buttonGroup;   //contains the favicon, text, and close button
    private final ImageView faviconImageView;
    private final StackPane faviconContainer;

    private final TabOrientation orientation;
    private final ColorScheme colorScheme;
    private final String unfocusedColorStyle;

    //only present while the tab can be closed
    private Button closeButton;

    private EventHandler<ActionEvent> closeEventHandler; //used if replace is necessary

    private Node currentFavicon;
    private boolean loading;

    /**
     * Creates a regular tab button that can optionally contain a close button depending on the showCloseButton parameter.
     *
     * @param tabTitle the tab text, ie "New tab" etc
     * @param showCloseButton whether or not the tab can also close
     * @param orientation the orientation of the tab
     * @param colorScheme the foreground, unfocused tab, and tab text color.
     */
    public TabButton(String tabTitle, boolean showCloseButton, TabOrientation orientation, ColorScheme colorScheme) {
        this.orientation = orientation;
        this.colorScheme = colorScheme;

        unfocusedColorStyle = toBackgroundColorStyle(colorScheme.getUnfocusedTabColor());
        faviconImageView = createFaviconView(); //reused in setFavicon()
        currentFavicon = createDefaultFavicon();
        faviconContainer = createFaviconContainer();

        button = createButton(tabTitle, colorScheme);
        buttonGroup = createTabButtonGroup(colorScheme, faviconContainer, button, showCloseButton, orientation);
        setTooltip(tabTitle);
    }

    /**
     * Sets up the default tab button styles and attributes.  Does not create margins or icons.
     */
    private Button createButton(String tabTitle, ColorScheme colorScheme) {
        Button button = new Button(tabTitle);
        button.setFocusTraversable(false);
        button.setStyle(toTextColorStyle(colorScheme.getTabTextColor()));
        button.setPadding(new Insets(0, 0, 0, 0));
        if (orientation == LEFT_TO_RIGHT) {
            BorderPane.setAlignment(button, CENTER_LEFT);
        } else {
            BorderPane.setAlignment(button, CENTER_RIGHT);
        }
        // The text button ignores the mouse so clicks land on the group, whose click handler runs
        // the tab action.
        button.setMouseTransparent(true);

        //no ellipsis when the text is truncated
        button.setEllipsisString("");
        return button;
    }

    private BorderPane createTabButtonGroup(ColorScheme colorScheme, Node faviconContainer, Button button, boolean showCloseButton, TabOrientation orientation) {
        BorderPane buttonGroup = new BorderPane();
        // Binding managed to visible makes a hidden tab give up its layout space instead of
        // leaving a gap in the tab strip.
        buttonGroup.managedProperty().bind(buttonGroup.visibleProperty());
        buttonGroup.setStyle(unfocusedColorStyle);
        buttonGroup.getStyleClass().add(TAB_GROUP_CLASS);
        buttonGroup.setMaxWidth(TAB_MAX_WIDTH);
        buttonGroup.setPrefWidth(TAB_MAX_WIDTH);
        buttonGroup.setMinWidth(TAB_MIN_WIDTH);

        // The hover color is computed once from the unfocused color, so a scheme change after
        // construction is not reflected.
        String hoverColorStyle = toBackgroundColorStyle(shade(colorScheme.getUnfocusedTabColor()));

        buttonGroup.setOnMouseEntered(e -> {
            // The focused tab keeps its foreground color; hover shading applies only to tabs
            // without the current-tab class, so hovering never overwrites focus styling.
            if (!buttonGroup.getStyleClass().contains(CURRENT_TAB_CLASS)) {
                buttonGroup.setStyle(hoverColorStyle);
            }
        });
        buttonGroup.setOnMouseExited(e -> {
            // Leaving the mouse resets only unfocused tabs, otherwise the focused tab would fall
            // back to the unfocused color.
            if (!buttonGroup.getStyleClass().contains(CURRENT_TAB_CLASS)) {
                buttonGroup.setStyle(unfocusedColorStyle);
            }
        });

        if (orientation == LEFT_TO_RIGHT) {
            buttonGroup.setLeft(faviconContainer);
        } else {
            buttonGroup.setRight(faviconContainer);
        }
        buttonGroup.setCenter(button);

        if (showCloseButton) {
            // The close button text is "Close " plus the title; its minimum width of 24 keeps the
            // icon visible when the tab shrinks.
            closeButton = createCloseButton(button.getText());
            if (orientation == LEFT_TO_RIGHT) {
                buttonGroup.setRight(closeButton);
            } else {
                buttonGroup.setLeft(closeButton);
            }
        }

        return buttonGroup;
    }


    private StackPane createFaviconContainer() {
        StackPane faviconContainer = new StackPane(currentFavicon);
        faviconContainer.getStyleClass().add(FAVICON_CLASS);
        // Mouse-transparent so clicks on the icon also reach the group's click handler.
        faviconContainer.setMouseTransparent(true);
        BorderPane.setAlignment(faviconContainer, CENTER);
        if (orientation == LEFT_TO_RIGHT) {
            BorderPane.setMargin(faviconContainer, new Insets(0, 0, 0, 8));
        } else {
            BorderPane.setMargin(faviconContainer, new Insets(0, 8, 0, 0));
        }
        return faviconContainer;
    }

    private ImageView createFaviconView() {
        ImageView faviconImageView = new ImageView();
        faviconImageView.setFitHeight(FAVICON_SIZE);
        faviconImageView.setFitWidth(FAVICON_SIZE);
        return faviconImageView;
    }

    private Button createCloseButton(String title) {
        String style = toTextColorStyle(colorScheme.getTabTextColor());

        Button closeButton = new Button(CLOSE_ACCESSIBLE_HELP + title, createSvgIcon(X_CLOSE, colorScheme.getTabTextColor(), 8));
        closeButton.setFocusTraversable(false);
        closeButton.setEllipsisString("");
        closeButton.setStyle(style);
        closeButton.getStyleClass().add(CLOSE_BUTTON_CLASS);
        closeButton.setMinWidth(CLOSE_BUTTON_MIN_WIDTH);
        closeButton.setTooltip(new Tooltip(CLOSE_TAB_TOOLTIP_TEXT));
        BorderPane.setAlignment(closeButton, CENTER);
        if (orientation == LEFT_TO_RIGHT) {
            BorderPane.setMargin(closeButton, new Insets(0, 8, 0, 0));
        } else {
            BorderPane.setMargin(closeButton, new Insets(0, 0, 0, 8));
        }

        // A dark unfocused background starts the close icon with the light class; focus and
        // unfocus later recheck this against the current background.
        if (ColorHelper.isDark(colorScheme.getUnfocusedTabColor())){
            closeButton.getStyleClass().add(LIGHT_STYLE_CLASS);
        }

        return closeButton;
    }

    private void setTooltip(String text) {
        try {
            Tooltip tooltip = new Tooltip(text);
            Tooltip.install(buttonGroup, tooltip);
        } catch (Exception e) {
            LOG.error("Exception setting tool tip", e);
        }
    }

    public void setOnAction(Runnable value) {
        buttonGroup.setOnMouseClicked(val -> value.run());
        button.setOnAction(val -> value.run());
    }

    public void setOnCloseAction(EventHandler<ActionEvent> value) {
        // The handler is stored even with no close button, so a button added later by replace gets
        // the same action.
        closeEventHandler = value;

        if (closeButton != null) {
            closeButton.setOnAction(value);
        }
    }

    public Node getButtonNode() {
        return buttonGroup;
    }

    /**
     * Updates the text and close button functionality.
     *
     * @param tabTitle The title of the new tab.  If null or empty string, the title wont be updated.
     * @param showCloseButton A boolean that allows us to remove the close button if not wanted.  If this is false and
     *                   close button already exists it is removed.  If it is true and a close button already exists
     *                   then this will do nothing.  However, we are assuming that the current event handler is attached
     *                   to an existing close button.  If this is true and a close button does not exist then the stored
     *                   close event handler is used for the button.
     */
    public void replace(String tabTitle, boolean showCloseButton) {
        // A null or empty title leaves text and tooltip unchanged, but the close button part still
        // runs.
        if (tabTitle != null && !tabTitle.isEmpty()) {
            //do this in runLater since this may be called off the JavaFX thread
            Platform.runLater(() -> button.setText(tabTitle));
            setTooltip(tabTitle);
        }

        if (closeButton == null && showCloseButton) {
            //no existing close button and allowed to add one
            closeButton = createCloseButton(tabTitle != null && !tabTitle.isEmpty() ? tabTitle : button.getText());
            // If setOnCloseAction was never called, the handler is null and the new button does
            // nothing when pressed.
            closeButton.setOnAction(closeEventHandler);

            // The field is set at once but the layout change waits for the JavaFX thread, so a
            // later replace sees the new state before the screen does.
            Platform.runLater(() -> {
                if (orientation == LEFT_TO_RIGHT) {
                    buttonGroup.setRight(closeButton);
                } else {
                    buttonGroup.setLeft(closeButton);
                }
            });

        } else if (closeButton != null && !showCloseButton) {
            //existing close button should be removed
            closeButton = null;

            Platform.runLater(() -> {
                if (orientation == LEFT_TO_RIGHT) {
                    buttonGroup.setRight(null);
                } else {
                    buttonGroup.setLeft(null);
                }
            });
        }
    }

    public void focus() {
        try {
            Platform.runLater(() -> {
                // Style, close icon color and current-tab class change together in one runLater so
                // the hover handlers never see a half-focused tab.
                buttonGroup.setStyle(toBackgroundColorStyle(colorScheme.getForegroundColor()));
                updateCloseButtonColor(colorScheme.getForegroundColor());
                getButtonNode().getStyleClass().add(CURRENT_TAB_CLASS);
            });
        } catch (Exception e) {
            LOG.error("Exception while focusing the tab button", e);
        }
    }

    public void unfocus() {
        try {
            Platform.runLater(() -> {
                buttonGroup.setStyle(unfocusedColorStyle);
                updateCloseButtonColor(colorScheme.getUnfocusedTabColor());
                // Removing the class lets the hover handlers shade this tab again.
                getButtonNode().getStyleClass().remove(CURRENT_TAB_CLASS);
            });
        } catch (Exception e) {
            LOG.error("Exception while unfocusing the tab button", e);
        }
    }

    /**
     * Set the close button color based on whether the tab is focused or not.
     * General rule is that a dark background gets a light close button and a light background gets a dark close
     * button.
     *
     * @param backgroundColor The color to use, foreground if focused, unfocused tab color otherwise
     */
    private void updateCloseButtonColor(String backgroundColor) {
        if (closeButton != null) {
            if (ColorHelper.isDark(backgroundColor)) {
                // The check stops the light class being added twice, since one remove would then
                // leave a copy behind.
                if (!closeButton.getStyleClass().contains(LIGHT_STYLE_CLASS)) {
                    //background is dark, make icon light
                    closeButton.getStyleClass().add(LIGHT_STYLE_CLASS);
                }
            } else {
                //background is light, make icon dark
                closeButton.getStyleClass().remove(LIGHT_STYLE_CLASS);
            }
        }
    }

    public void setFavicon(Image image) {
        faviconImageView.setImage(image);
        // The single image view is reused, so a new image replaces the old one and no extra node
        // is created.
        currentFavicon = faviconImageView;

        // While loading, the new image is only stored; stopLoading shows it. Calling setFavicon
        // mid-load therefore never hides the spinner early.
        if (!loading) {
            displayFavicon();
        }
    }

    public void startLoading() {
        loading = true;

        // Each start builds a new 16 by 16 view over the one shared loading image, so concurrent
        // tabs each show their own spinner.
        ImageView loadingGif = new ImageView(LOADING_GIF);
        loadingGif.setFitWidth(FAVICON_SIZE);
        loadingGif.setFitHeight(FAVICON_SIZE);

        //UI changes must run on the JavaFX thread
        Platform.runLater(() -> faviconContainer.getChildren().set(0, loadingGif));
    }

    public void stopLoading() {
        loading = false;
        displayFavicon();
    }

    private void displayFavicon() {
        try {
            // A null favicon falls back to a fresh default globe icon.
            Platform.runLater(() -> faviconContainer.getChildren().set(0,
                    currentFavicon == null ? createDefaultFavicon() : currentFavicon));
        } catch (Exception e) {
            LOG.error("Exception while displaying fav icon", e);
        }
    }

    private Node createDefaultFavicon() {
        return createSvgIcon(DEFAULT_FAVICON, colorScheme.getTabTextColor(), FAVICON_SIZE);
    }

    public void setVisible(boolean visible) {
        buttonGroup.setVisible(visible);
    }

    public String getTitle() {
        return this.button.getText();
    }

    public boolean isVisible() {
        return buttonGroup.isVisible();
    }

}
