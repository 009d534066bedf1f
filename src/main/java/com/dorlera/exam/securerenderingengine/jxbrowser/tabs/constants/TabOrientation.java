/*
 * Gives the direction in which tabs are ordered, read from the strings "ltr" and "rtl", and
 * converts those strings back to constants.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum TabOrientation {
  LEFT_TO_RIGHT("ltr"),
  RIGHT_TO_LEFT("rtl");

  private final String value;
  /**
   * Contains "ltr" and "rtl", the only strings accepted.
   */
  public static final List<String> VALID_OPTIONS =
      Arrays.stream(TabOrientation.values())
          .map(orientation -> orientation.getValue())
          .collect(Collectors.toList());

  private TabOrientation(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Matching is exact and case-sensitive, so "LTR" yields null just like any unknown string.
   */
  public static TabOrientation fromValue(String value) {
    return Arrays.stream(TabOrientation.values())
        .filter(tabOrientation -> tabOrientation.getValue().equals(value))
        .findFirst()
        .orElse(null);
  }
}
