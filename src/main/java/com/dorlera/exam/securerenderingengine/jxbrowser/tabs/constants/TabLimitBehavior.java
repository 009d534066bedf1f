/*
 * Chooses what happens when the tab limit would be exceeded, keyed by the strings "replace" and
 * "error", and converts those strings back to constants.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum TabLimitBehavior {
  REPLACE("replace"),
  ERROR("error");

  private final String value;
  /**
   * Holds "replace" and then "error", in declaration order.
   */
  public static final List<String> VALID_OPTIONS =
      Arrays.stream(TabLimitBehavior.values())
          .map(behavior -> behavior.getValue())
          .collect(Collectors.toList());

  private TabLimitBehavior(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Returns null rather than throwing when no value matches exactly, including for null input.
   */
  public static TabLimitBehavior fromValue(String value) {
    return Arrays.stream(TabLimitBehavior.values())
        .filter(tabLimitBehavior -> tabLimitBehavior.getValue().equals(value))
        .findFirst()
        .orElse(null);
  }
}
