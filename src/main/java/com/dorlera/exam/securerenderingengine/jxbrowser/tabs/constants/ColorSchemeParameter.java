/*
 * Maps each tab color setting to its string key and supplies the default colors.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.ColorScheme;

public enum ColorSchemeParameter {
  BACKGROUND_COLOR("backgroundColor"),
  FOREGROUND_COLOR("foregroundColor"),
  UNFOCUSED_TAB_COLOR("unfocusedTabColor"),
  TAB_TEXT_COLOR("tabTextColor");

  /**
   * Arguments follow the ColorScheme constructor order: background, foreground, unfocused tab,
   * then tab text.
   */
  public static final ColorScheme DEFAULT_COLOR_SCHEME =
      new ColorScheme("#cdcdcd", "#f4f4f4", "#bfbfbf", "black");

  private final String value;

  private ColorSchemeParameter(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }
}
