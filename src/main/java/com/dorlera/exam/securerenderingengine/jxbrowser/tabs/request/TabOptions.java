/*
 * Carries the settings for one new tab in final fields: its title, name and start URL, whether it
 * may open tabs, whether it shows a close button, and which navigation buttons appear.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request;

import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.DisplayedNavigation;

import java.util.List;

public class TabOptions {
  private final String title;
  private final String name;
  private final boolean canOpenTab;
  private final boolean showCloseButton;
  private final String startUrl;
  private final List<DisplayedNavigation> displayedNavigation;

  /**
   * Parameter order differs from field order: startUrl comes second and name fifth, so positional
   * callers must follow this signature.
   */
  public TabOptions(
      String title,
      String startUrl,
      boolean canOpenTab,
      boolean showCloseButton,
      String name,
      List<DisplayedNavigation> displayedNavigation) {
    this.title = title;
    this.name = name;
    this.canOpenTab = canOpenTab;
    this.showCloseButton = showCloseButton;
    this.startUrl = startUrl;
    this.displayedNavigation = displayedNavigation;
  }

  public String getTitle() {
    return this.title;
  }

  public String getName() {
    return this.name;
  }

  public boolean getCanOpenTab() {
    return this.canOpenTab;
  }

  public boolean getShowCloseButton() {
    return this.showCloseButton;
  }

  public String getStartUrl() {
    return this.startUrl;
  }

  /**
   * Returns the stored list itself, not a copy.
   */
  public List<DisplayedNavigation> getDisplayedNavigation() {
    return this.displayedNavigation;
  }
}
