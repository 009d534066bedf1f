/*
 * Maps each setting of the tab UI to the string key it is read under, and holds the fallback value
 * for several of these settings.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.WildcardURLMatcher;

import java.util.ArrayList;
import java.util.List;

public enum StartTabUIParameter {
  /**
   * The constant name and key differ here: WIDTH_PERCENTAGE is read under "sizePercentage".
   */
  WIDTH_PERCENTAGE("sizePercentage"),
  MIN_DRIVER_WIDTH_PERCENTAGE("minDriverSizePercentage"),
  ALLOWED_URLS("allowedUrls"),
  DISALLOWED_URLS("disallowedUrls"),
  TAB_PANE_POSITION("tabPanePosition"),
  ORIENTATION("orientation"),
  TAB_LIMIT("tabLimit"),
  TAB_LIMIT_BEHAVIOR("tabLimitBehavior"),
  HIDE_TAB_BAR_FOR_SINGLE_TAB("hideTabBarForSingleTab"),
  ALLOW_RESIZE("allowResize"),
  COLOR_SCHEME("colorScheme");

  /**
   * Both URL lists default to empty, which URLVerifier treats as blocking no URL.
   */
  public static final List<WildcardURLMatcher> DEFAULT_ALLOWED_URLS = new ArrayList<>();
  public static final List<WildcardURLMatcher> DEFAULT_DISALLOWED_URLS = new ArrayList<>();
  /**
   * By default only one tab is allowed, and opening another is an error rather than a replacement.
   */
  public static final int DEFAULT_TAB_LIMIT = 1;
  public static final boolean DEFAULT_HIDE_TAB_BAR_FOR_SINGLE_TAB = false;
  public static final boolean DEFAULT_ALLOW_RESIZE = true;
  public static final TabLimitBehavior DEFAULT_TAB_LIMIT_BEHAVIOR = TabLimitBehavior.ERROR;
  public static final TabPanePosition DEFAULT_TAB_PANE_POSITION = TabPanePosition.RIGHT;
  public static final TabOrientation DEFAULT_ORIENTATION = TabOrientation.LEFT_TO_RIGHT;

  private final String value;

  private StartTabUIParameter(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }
}
