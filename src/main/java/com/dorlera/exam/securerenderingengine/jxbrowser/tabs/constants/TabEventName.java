/*
 * Names the tab lifecycle and navigation events by their string names and converts those names
 * back to constants.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum TabEventName {
  TAB_CREATED("TabCreated"),
  TAB_CLOSED("TabClosed"),
  TAB_MAX_LIMIT_REACHED("TabMaxLimitReached"),
  TAB_FOCUS("TabFocus"),
  TAB_BLUR("TabBlur"),
  TAB_RESIZED("TabResized"),
  TAB_NAVIGATION("TabNavigation"),
  TAB_URL_LOADED("TabUrlLoaded"),
  TAB_NAVIGATION_BLOCKED("TabNavigationBlocked");

  private final String name;
  /**
   * Holds the event names in declaration order, so they can be used to check or report which names
   * are accepted.
   */
  public static final List<String> VALID_NAMES =
      Arrays.stream(TabEventName.values())
          .map(eventName -> eventName.getName())
          .collect(Collectors.toList());

  private TabEventName(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Matches the name exactly and case-sensitively; an unknown or null name yields null, so callers
   * must check the result.
   */
  public static TabEventName fromName(String value) {
    return Arrays.stream(TabEventName.values())
        .filter(tabEventName -> tabEventName.getName().equals(value))
        .findFirst()
        .orElse(null);
  }
}
