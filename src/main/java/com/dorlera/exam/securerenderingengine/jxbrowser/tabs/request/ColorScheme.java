/*
 * Immutable holder of four color strings for the tab UI; the strings are kept exactly as given,
 * with no parsing or validation.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request;

public class ColorScheme {
  private final String backgroundColor;
  private final String foregroundColor;
  private final String unfocusedTabColor;
  private final String tabTextColor;

  /**
   * Order matters: background, foreground, unfocused tab, then tab text. The default scheme passes
   * "#cdcdcd", "#f4f4f4", "#bfbfbf" and "black" in that order.
   */
  public ColorScheme(
      String backgroundColor,
      String foregroundColor,
      String unfocusedTabColor,
      String tabTextColor) {
    this.backgroundColor = backgroundColor;
    this.foregroundColor = foregroundColor;
    this.unfocusedTabColor = unfocusedTabColor;
    this.tabTextColor = tabTextColor;
  }

  public String getBackgroundColor() {
    return this.backgroundColor;
  }

  public String getForegroundColor() {
    return this.foregroundColor;
  }

  public String getTabTextColor() {
    return this.tabTextColor;
  }

  public String getUnfocusedTabColor() {
    return this.unfocusedTabColor;
  }
}
