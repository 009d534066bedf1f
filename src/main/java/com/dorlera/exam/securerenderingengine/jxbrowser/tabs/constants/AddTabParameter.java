/*
 * Maps each add-tab option to the string key it is read under, and supplies an empty default for
 * the navigation buttons a tab displays.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

import java.util.ArrayList;
import java.util.List;

public enum AddTabParameter {
  TITLE("title"),
  NAME("name"),
  START_URL("startUrl"),
  DISPLAYED_NAVIGATION("displayedNavigation"),
  CAN_OPEN_TAB("canOpenTab"),
  SHOW_CLOSE_BUTTON("showCloseButton");

  public static final List<DisplayedNavigation> DEFAULT_DISPLAYED_NAVIGATION = new ArrayList<>();
  private final String value;

  private AddTabParameter(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }
}
