package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.JsPromise;
import com.dorlera.exam.securerenderingengine.Promise;
import com.dorlera.exam.securerenderingengine.SREBrowser;
import com.dorlera.exam.securerenderingengine.exception.InvalidTypeException;
import com.dorlera.exam.securerenderingengine.jxbrowser.JsObjectWrapper;
import com.dorlera.exam.securerenderingengine.jxbrowser.WindowWrapper;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.ColorSchemeParameter;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.DisplayedNavigation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.ErrorStatusCode;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabEventName;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabLimitBehavior;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabOrientation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabPanePosition;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.ColorScheme;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabOptions;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabUIOptions;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.ErrorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.AddTabParameter.CAN_OPEN_TAB;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.AddTabParameter.DEFAULT_DISPLAYED_NAVIGATION;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.AddTabParameter.DISPLAYED_NAVIGATION;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.AddTabParameter.NAME;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.AddTabParameter.SHOW_CLOSE_BUTTON;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.AddTabParameter.START_URL;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.AddTabParameter.TITLE;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.ColorSchemeParameter.DEFAULT_COLOR_SCHEME;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.ALLOWED_URLS;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.ALLOW_RESIZE;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.COLOR_SCHEME;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.DEFAULT_ALLOWED_URLS;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.DEFAULT_ALLOW_RESIZE;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.DEFAULT_DISALLOWED_URLS;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.DEFAULT_HIDE_TAB_BAR_FOR_SINGLE_TAB;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.DEFAULT_ORIENTATION;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.DEFAULT_TAB_LIMIT_BEHAVIOR;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.DEFAULT_TAB_PANE_POSITION;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.DISALLOWED_URLS;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.HIDE_TAB_BAR_FOR_SINGLE_TAB;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.MIN_DRIVER_WIDTH_PERCENTAGE;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.ORIENTATION;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.TAB_LIMIT;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.TAB_LIMIT_BEHAVIOR;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.TAB_PANE_POSITION;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.StartTabUIParameter.WIDTH_PERCENTAGE;

/**
 * Exposed to page script through JxBrowser; every public method here can be called from
 * JavaScript, so inputs arrive as loosely typed JsObject values and are checked before use.
 */
@JsAccessible
@SuppressWarnings("WeakerAccess")
public class TabClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(TabClient.class);
    /**
     * Escaped single quotes are kept in the message because it is handed back to page script,
     * while the log variant below uses plain quotes and slf4j placeholders.
     */
    public static final String FIELD_MUST_BE_ONE_OF = "Field \\'%s\\' must be one of: %s";
    public static final String FIELD_MUST_BE_ONE_OF_LOG = "Field '{}' must be one of: {}";
    public static final String FIELD_REQUIRED = "Field \\'%s\\' is required";
    public static final int MIN_WIDTH_PERCENTAGE = 5;
    public static final int MAX_WIDTH_PERCENTAGE = 95;
    /**
     * The doubled %%s survives this first format as %s, so the field name can be filled in later;
     * with the bounds 5 and 95 the template reads "must be between 5-95".
     */
    public static final String WIDTH_PERCENTAGE_INVALID_MESSAGE = String.format(
            "Field \\'%%s\\' is required and must be between %d-%d",
            MIN_WIDTH_PERCENTAGE, MAX_WIDTH_PERCENTAGE);
    /**
     * Both width fields may each be up to 95, so this separate cap rejects pairs such as 60 and 50
     * (sum 110) while still allowing 50 and 50.
     */
    public static final int MAX_TOTAL_WIDTH_PERCENTAGE = 100;
    public static final String WIDTH_FIELDS_CONFLICT_MESSAGE = String.format(
            "Fields \\'%s\\' and \\'%s\\' must add up to a value less than or equal to %d",
            WIDTH_PERCENTAGE.getValue(), MIN_DRIVER_WIDTH_PERCENTAGE.getValue(), MAX_TOTAL_WIDTH_PERCENTAGE);
    /**
     * A missing tabLimit falls back to this value, so an absent limit means one tab rather than no
     * limit.
     */
    public static final int MINIMUM_TAB_LIMIT = 1;
    public static final String TAB_LIMIT_INVALID_MESSAGE = String.format(
            "Field \\'%s\\' must be greater than or equal to %d", TAB_LIMIT.getValue(), MINIMUM_TAB_LIMIT);
    private final SREBrowser sreBrowser;

    /**
     * Ctor for the TabClient.
     *
     * @param sreBrowser The primary SRE browser instance for the TabClient
     */
    public TabClient(final SREBrowser sreBrowser) {
        this.sreBrowser = sreBrowser;
    }

    /**
     * Creates a promise that will deliver the results of the startTabUI operation.
     *
     * Performs validation on the options received before kicking off the startTabUI operation, and ensures that the
     * options are well-formed.
     *
     * @param options    The JsObject that is used to configure the options for the UI
     * @return A new Promise to deliver the results
     */
    public JsPromise startTabUI(final JsObject options) {
        // The promise is created first so that every failure path, including type errors while
        // reading options, can reject it rather than throw into script.
        final Promise promise = createPromise();
        try {
            final JsObjectWrapper optionsWrapper = new JsObjectWrapper(options);
            if (isValidUIOptions(optionsWrapper, promise)) {
                    // Options are built only after validation passes; createTabUIOptions may still
                    // return null on an unexpected exception, and that null is passed on as it is.
                    sreBrowser.startTabUI(createTabUIOptions(optionsWrapper), promise);
            }
        } catch (InvalidTypeException ex) {
            promise
                    .reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(), ex.getMessage()));
            LOGGER.error("Unable to startTabUI and promise rejected with error code as invalid options", ex);
        }
        return promise.getJsPromise();
    }

    /**
     * Validates the given inputs and ensures that the settings defined are valid before processing.
     *
     * If the validation fails, the promise provided will be rejected with the appropriate error code and message.
     *
     * @param options The JsObjectWrapper containing the configuration settings
     * @param promise The Promise that will be notified with the validation results
     * @return {@code true} if the options are valid, {@code false} otherwise
     */
    private Boolean isValidUIOptions(@NotNull final JsObjectWrapper options, final Promise promise) {
        // widthPercentage is required
        final Integer widthPercentage = options.property(WIDTH_PERCENTAGE.getValue(), Double.class)
                .map(Double::intValue)
                .orElse(null);
        // Script numbers arrive as Double and are truncated by intValue, so 95.9 passes as 95 and
        // 4.9 fails as 4.
        if (!validWidthPercentage(widthPercentage)) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    String.format(WIDTH_PERCENTAGE_INVALID_MESSAGE, WIDTH_PERCENTAGE.getValue())));
            LOGGER.error("Field '{}' is required and must be between {}-{}",
                    WIDTH_PERCENTAGE.getValue(), MIN_WIDTH_PERCENTAGE, MAX_WIDTH_PERCENTAGE);
            return false;
        }
        // minDriverWidthPercentage is required
        final Integer minDriverWidthPercentage = options
                .property(MIN_DRIVER_WIDTH_PERCENTAGE.getValue(), Double.class)
                .map(Double::intValue)
                .orElse(null);
        if (!validWidthPercentage(minDriverWidthPercentage)) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    String.format(WIDTH_PERCENTAGE_INVALID_MESSAGE,
                            MIN_DRIVER_WIDTH_PERCENTAGE.getValue())));
            LOGGER.error("Field '{}' is required and must be between {}-{}",
                    MIN_DRIVER_WIDTH_PERCENTAGE.getValue(), MIN_WIDTH_PERCENTAGE, MAX_WIDTH_PERCENTAGE);
            return false;
        }
        // minDriverWidthPercentage and widthPercentage must not exceed 100 combined
        if ((minDriverWidthPercentage + widthPercentage) > MAX_TOTAL_WIDTH_PERCENTAGE) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    WIDTH_FIELDS_CONFLICT_MESSAGE));
            LOGGER.error("Fields '{}' and '{}' must add up to a value less than or equal to {}",
                    WIDTH_PERCENTAGE.getValue(), MIN_DRIVER_WIDTH_PERCENTAGE.getValue(),
                    MAX_TOTAL_WIDTH_PERCENTAGE);
            return false;
        }
        // tabPanePosition should be a valid position option if specified
        final String tabPanePosition = options
                .property(TAB_PANE_POSITION.getValue(), String.class)
                .orElse(DEFAULT_TAB_PANE_POSITION.getValue());
        // The check is case-insensitive, so VALID_OPTIONS must hold lowercase entries; an absent
        // field uses the default, which must itself pass this check.
        if (!TabPanePosition.VALID_OPTIONS.contains(tabPanePosition.toLowerCase())) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    String.format(FIELD_MUST_BE_ONE_OF, TAB_PANE_POSITION.getValue(),
                            String.join(", ", TabPanePosition.VALID_OPTIONS))));
            LOGGER.error(FIELD_MUST_BE_ONE_OF_LOG, TAB_PANE_POSITION.getValue(),
                    String.join(", ", TabPanePosition.VALID_OPTIONS));
            return false;
        }
        // orientation should be a valid orientation option if specified
        final String orientation = options.property(ORIENTATION.getValue(), String.class)
                .orElse(DEFAULT_ORIENTATION.getValue());
        if (!TabOrientation.VALID_OPTIONS.contains(orientation.toLowerCase())) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    String.format(FIELD_MUST_BE_ONE_OF, ORIENTATION.getValue(),
                            String.join(", ", TabOrientation.VALID_OPTIONS))));
            LOGGER.error(FIELD_MUST_BE_ONE_OF_LOG, ORIENTATION.getValue(),
                    String.join(", ", TabOrientation.VALID_OPTIONS));
            return false;
        }
        // tabLimit must be at least 1 if specified
        final int tabLimit = options.property(TAB_LIMIT.getValue(), Double.class).map(Double::intValue)
                .orElse(MINIMUM_TAB_LIMIT);
        // Fractions are truncated first, so 0.5 becomes 0 and is rejected, and 1.9 is accepted as
        // 1.
        if (tabLimit < MINIMUM_TAB_LIMIT) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    TAB_LIMIT_INVALID_MESSAGE));
            LOGGER.error("Field '{}' must be greater than or equal to {}", TAB_LIMIT.getValue(),
                    MINIMUM_TAB_LIMIT);
            return false;
        }
        // tabLimitBehavior should be a valid tab limit behavior if specified
        final String tabLimitBehavior = options.property(TAB_LIMIT_BEHAVIOR.getValue(), String.class)
                .orElse(DEFAULT_TAB_LIMIT_BEHAVIOR.getValue());
        if (!TabLimitBehavior.VALID_OPTIONS.contains(tabLimitBehavior.toLowerCase())) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    String.format(FIELD_MUST_BE_ONE_OF, TAB_LIMIT_BEHAVIOR.getValue(),
                            String.join(", ", TabLimitBehavior.VALID_OPTIONS))));
            LOGGER.error(FIELD_MUST_BE_ONE_OF_LOG, TAB_LIMIT_BEHAVIOR.getValue(),
                    String.join(", ", TabLimitBehavior.VALID_OPTIONS));
            return false;
        }
        // Checks run in a fixed order and stop at the first failure, so the promise is rejected at
        // most once with a single message.
        return true;
    }

    /**
     * Creates a new TabUIOptions object from the set of provided options.
     *
     * @param options The JsObjectWrapper containing the configuration settings
     * @return A new TabUIOptions object
     */
    @NotNull
    private TabUIOptions createTabUIOptions(@NotNull final JsObjectWrapper options) {
        // Reads each option again rather than reusing the validated values; for the enum fields
        // this relies on fromValue accepting the same mixed case that validation lowercased.
        try {
            return new TabUIOptions(
                    options.property(WIDTH_PERCENTAGE.getValue(), Double.class).map(Double::intValue)
                            .orElse(null),
                    options.property(MIN_DRIVER_WIDTH_PERCENTAGE.getValue(), Double.class).map(Double::intValue)
                            .orElse(null),
                    options.listProperty(ALLOWED_URLS.getValue(), String.class)
                            .map(urls -> urls.stream().map(WildcardURLMatcher::new).collect(Collectors.toList()))
                            .orElse(DEFAULT_ALLOWED_URLS),
                    options.listProperty(DISALLOWED_URLS.getValue(), String.class)
                            .map(urls -> urls.stream().map(WildcardURLMatcher::new).collect(Collectors.toList()))
                            .orElse(DEFAULT_DISALLOWED_URLS),
                    options.property(TAB_PANE_POSITION.getValue(), String.class)
                            .map(TabPanePosition::fromValue)
                            .orElse(DEFAULT_TAB_PANE_POSITION),
                    options.property(ORIENTATION.getValue(), String.class)
                            .map(TabOrientation::fromValue)
                            .orElse(DEFAULT_ORIENTATION),
                    options.property(TAB_LIMIT.getValue(), Double.class).map(Double::intValue)
                            .orElse(MINIMUM_TAB_LIMIT),
                    options.property(TAB_LIMIT_BEHAVIOR.getValue(), String.class)
                            .map(TabLimitBehavior::fromValue)
                            .orElse(DEFAULT_TAB_LIMIT_BEHAVIOR),
                    options.property(ALLOW_RESIZE.getValue(), Boolean.class)
                            .orElse(DEFAULT_ALLOW_RESIZE),
                    options.property(HIDE_TAB_BAR_FOR_SINGLE_TAB.getValue(), Boolean.class)
                            .orElse(DEFAULT_HIDE_TAB_BAR_FOR_SINGLE_TAB),
                    options.property(COLOR_SCHEME.getValue(), JsObject.class)
                            .map(this::mapColorScheme)
                            .orElse(DEFAULT_COLOR_SCHEME)
            );
        } catch (final Exception e) {
            // Any failure here yields null instead of rejecting the promise, so the promise is not
            // settled by this method.
            LOGGER.error("Unable to create tab UI options", e);
            return null;
        }
    }

    /**
     * Maps the given JsObject to a ColorScheme object.
     *
     * @param obj The JsObject to map to a ColorScheme
     * @return The mapped ColorScheme object
     */
    @NotNull
    private ColorScheme mapColorScheme(JsObject obj) {
        final JsObjectWrapper wrapper = new JsObjectWrapper(obj);

        // Each colour falls back to its default on its own, so a partial colour scheme object
        // keeps defaults for the missing keys.
        String backgroundColor = wrapper.property(ColorSchemeParameter.BACKGROUND_COLOR.getValue(), String.class)
            .orElse(ColorSchemeParameter.DEFAULT_COLOR_SCHEME.getBackgroundColor());
        String foregroundColor = wrapper.property(ColorSchemeParameter.FOREGROUND_COLOR.getValue(), String.class)
                .orElse(ColorSchemeParameter.DEFAULT_COLOR_SCHEME.getForegroundColor());
        String tabTextColor = wrapper.property(ColorSchemeParameter.TAB_TEXT_COLOR.getValue(), String.class)
                .orElse(ColorSchemeParameter.DEFAULT_COLOR_SCHEME.getTabTextColor());
        String unfocusedTabColor = wrapper.property(ColorSchemeParameter.UNFOCUSED_TAB_COLOR.getValue(), String.class)
                .orElse(ColorSchemeParameter.DEFAULT_COLOR_SCHEME.getUnfocusedTabColor());
        // Argument order differs from the read order: unfocusedTabColor goes before tabTextColor
        // to match the constructor.
        return new ColorScheme(backgroundColor, foregroundColor, unfocusedTabColor, tabTextColor);
    }

    // Add Tab

    /**
     * Creates a promise that will deliver the results of the addTab operation.
     * <p>
     * Performs validation on the options received before kicking off the addTab operation, and ensures that the
     * options are well-formed.
     * <p>
     * If the validation fails, the promise provided will be rejected with the appropriate error code and message.
     *
     * @param options The JsObject containing the configuration settings
     * @return A new Promise to deliver the results. This will deliver a variety of possible success or error responses.
     */
    public JsPromise addTab(final JsObject options) {
        // Same pattern as startTabUI: validate on the calling thread and reject synchronously if
        // the options are bad.
        final Promise promise = createPromise();
        try {
            final JsObjectWrapper optionsWrapper = new JsObjectWrapper(options);
            if (isValidAddTabOptions(optionsWrapper, promise)) {
                // The add runs on a new thread so the script call returns its promise at once;
                // locking on the class object serialises addTab, endTabUI and closeTab across all
                // TabClient instances.
                new Thread(() -> {
                    synchronized (TabClient.class) {
                        sreBrowser.addTab(createAddTabOptions(optionsWrapper), promise);
                    }
                }).start();
            }
        } catch (InvalidTypeException ex) {
            promise
                    .reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(), ex.getMessage()));
            LOGGER.error("Unable to add tab and promise rejected with error code as invalid options", ex);
        }
        return promise.getJsPromise();
    }

    /**
     * Validates the given inputs and ensures that the settings defined are valid before processing.
     * <p>
     * If the validation fails, the promise provided will be rejected with the appropriate error code and message.
     *
     * @param options The JsObjectWrapper containing the configuration settings
     * @param promise The Promise that will be notified with the validation results
     * @return {@code true} if the options are valid, {@code false} otherwise
     */
    private Boolean isValidAddTabOptions(@NotNull final JsObjectWrapper options,
                                         final Promise promise) {
        // startUrl is required
        final String startUrl = options.property(START_URL.getValue(), String.class).orElse(null);
        // A start URL of only whitespace counts as missing.
        if (startUrl == null || startUrl.trim().isEmpty()) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    String.format(FIELD_REQUIRED, START_URL.getValue())));
            LOGGER.error("Field '{}' is required", START_URL.getValue());
            return false;
        }
        final List<String> displayedNavigations = options
                .listProperty(DISPLAYED_NAVIGATION.getValue(), String.class)
                .orElse(new ArrayList<>());
        // Unlike the UI options, navigation entries are matched case-sensitively; an absent list
        // is treated as empty and passes.
        if (displayedNavigations.stream().anyMatch(str -> !DisplayedNavigation.VALID_OPTIONS.contains(str))) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    String.format(FIELD_MUST_BE_ONE_OF,
                            DISPLAYED_NAVIGATION.getValue(),
                            String.join(", ", DisplayedNavigation.VALID_OPTIONS))));
            LOGGER.error(FIELD_MUST_BE_ONE_OF_LOG,
                    DISPLAYED_NAVIGATION.getValue(), String.join(", ", DisplayedNavigation.VALID_OPTIONS));
            return false;
        }
        return true;
    }

    /**
     * Creates a new TabOptions object from the set of provided options.
     *
     * @param options The JsObjectWrapper containing the configuration settings
     * @return A new tab options object or null if unable to create
     */
    private TabOptions createAddTabOptions(@NotNull final JsObjectWrapper options) {
        try {
            return new TabOptions(
                    options.property(TITLE.getValue(), String.class)
                            .map(title -> "".equalsIgnoreCase(title) ? null : title.trim())
                            .orElse(null),
                    options.property(START_URL.getValue(), String.class).orElse(null),
                    options.property(CAN_OPEN_TAB.getValue(), Boolean.class).orElse(true),
                    options.property(SHOW_CLOSE_BUTTON.getValue(), Boolean.class).orElse(true),
                    options.property(NAME.getValue(), String.class).orElse(null),
                    options.listProperty(DISPLAYED_NAVIGATION.getValue(), String.class)
                            .map(val -> val.stream().map(DisplayedNavigation::fromValue).collect(Collectors.toList()))
                            .orElse(DEFAULT_DISPLAYED_NAVIGATION)
            );
        } catch (final Exception e) {
            LOGGER.error("Unable to create addTab UI options", e);
            return null;
        }
    }

    /**
     * Creates a promise that will deliver the results of the endTabUI operation.
     *
     * @return A new Promise to deliver the results.
     */
    public JsPromise endTabUI() {
        final Promise promise = createPromise();
        try {
            // Runs under the same class lock as addTab and closeTab so ending the UI cannot
            // interleave with those operations.
            new Thread(() -> {
                synchronized (TabClient.class) {
                    sreBrowser.endTabUI(promise);
                }
            }).start();
        } catch (final Exception e) {
            LOGGER.error("Unable to endTabUI and promise rejected with error code as invalid options", e);
        }
        return promise.getJsPromise();
    }

    // Helpers

    /**
     * Returns true if the input existed and was in the valid range for width percentages (5-95%)
     *
     * @param widthPercentage The width percentage to validate
     * @return {@code true} if the width percentage is within the acceptable range, {@code false} otherwise
     */
    private boolean validWidthPercentage(final Integer widthPercentage) {
        // Null means the field was absent or not a number; bounds are inclusive, so 5 and 95 are
        // both accepted.
        return widthPercentage != null
               && widthPercentage >= MIN_WIDTH_PERCENTAGE
               && widthPercentage <= MAX_WIDTH_PERCENTAGE;
    }

    @NotNull
    private Promise createPromise() {
        // Promises are bound to the main frame of the primary browser; get() throws if that frame
        // is absent.
        return new Promise(sreBrowser.getJxBrowser().mainFrame().get());
    }

    /**
     * Returns information about the current Tabs
     *
     * @return a promise of the list of {@code TabInfo} of the open tabs, else of an {@code ErrorResponse}
     */

    public JsPromise getTabs() {
        LOGGER.info("Getting tab information");
        final Promise promise = createPromise();
        // Unlike the other tab operations, this runs without the class lock, so it may overlap
        // with an add or close in progress.
        new Thread(() -> {
            sreBrowser.getTabs(promise);
        }).start();
        return promise.getJsPromise();
    }

    // Close Tab

    /**
     * Closes a tab
     *
     * @param tabId The String containing a tab id
     * @return {@code promise} resolved with no value, or rejected with an {@code ErrorResponse}
     */

    public JsPromise closeTab(final String tabId) {
        final Promise promise = createPromise();
        // An empty or whitespace id is rejected at once, without starting a thread.
        if (tabId == null || tabId.trim().isEmpty()) {
            promise.reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    "TabId was null or was not provided."));
            LOGGER.error("Error attempting to close tab: TabId was null or was not provided");
            return promise.getJsPromise();
        }
        try {
            new Thread(() -> {
                synchronized (TabClient.class) {
                    sreBrowser.closeTab(tabId, promise);
                }
            }).start();
        } catch (final Exception ex) {
            promise
                    .reject(new ErrorResponse(ErrorStatusCode.INVALID_OPTIONS.getValue(), ex.getMessage()));
            LOGGER.error("Error attempting to close Tab ", ex);
        }
        return promise.getJsPromise();
    }

    /**
     * Adds an event listener for a Tab
     *
     * @param eventName    The String containing the event name
     * @param jsCallback Callback to handle browser event
     */
    public void addTabEventListener(final String eventName,
                                    final JsFunction jsCallback) {
        // Unknown event names are ignored without logging or error, so a misspelt name simply
        // never fires.
        if (TabEventName.VALID_NAMES.contains(eventName)) {
            TabEventManager.getInstance().addEventListener(TabEventName.fromName(eventName), jsCallback);
        }
    }

    public void postMessage(final String tabId, final Object jsMessage, final String targetOrigin) {
        final Browser tabBrowser = sreBrowser.getTabBrowser(tabId);
        // An unknown tab id yields no browser, and the message is then dropped without any notice
        // to the caller.
        if (tabBrowser != null) {
            new WindowWrapper(tabBrowser).postMessage(jsMessage, targetOrigin);
        }
    }
}
