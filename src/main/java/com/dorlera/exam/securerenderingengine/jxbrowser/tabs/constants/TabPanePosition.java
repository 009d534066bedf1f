/*
 * Places the tab pane on one side, keyed by side names; it converts those strings to constants and
 * groups the sides by axis.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum TabPanePosition {
  LEFT("left"),
  RIGHT("right"),
  TOP("top"),
  BOTTOM("bottom");

  private final String value;
  public static final List<String> VALID_OPTIONS =
      Arrays.stream(TabPanePosition.values())
          .map(position -> position.getValue())
          .collect(Collectors.toList());

  private TabPanePosition(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Unknown, differently cased or null strings return null.
   */
  public static TabPanePosition fromValue(String value) {
    return Arrays.stream(TabPanePosition.values())
        .filter(tabPanePosition -> tabPanePosition.getValue().equals(value))
        .findFirst()
        .orElse(null);
  }

  /**
   * True for LEFT and RIGHT and false for TOP and BOTTOM, which lets callers tell the horizontal
   * placements from the vertical ones.
   */
  public boolean isLeftOrRight() {
    return this == TabPanePosition.LEFT || this == TabPanePosition.RIGHT;
  }
}
