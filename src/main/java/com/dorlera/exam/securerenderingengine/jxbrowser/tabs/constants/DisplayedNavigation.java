/*
 * Lists the navigation buttons a tab can show, each with the string that names it, and converts
 * between the two.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum DisplayedNavigation {
  HOME("home"),
  BACK("back"),
  FORWARD("forward"),
  REFRESH("refresh");

  private final String value;
  /**
   * Built from values() in declaration order: home, back, forward, refresh.
   */
  public static final List<String> VALID_OPTIONS =
      Arrays.stream(DisplayedNavigation.values())
          .map(navigation -> navigation.getValue())
          .collect(Collectors.toList());

  private DisplayedNavigation(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * The match is exact and case-sensitive; an unknown or null string returns null rather than
   * throwing.
   */
  public static DisplayedNavigation fromValue(String value) {
    return Arrays.stream(DisplayedNavigation.values())
        .filter(navigation -> navigation.getValue().equals(value))
        .findFirst()
        .orElse(null);
  }
}
