/*
 * Names the icons the tab UI can draw; unlike the other enums, these constants carry no string
 * key.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

public enum SvgIconName {
  HOME,
  LEFT_ARROW,
  RIGHT_ARROW,
  REFRESH,
  CHEVRON_DOWN,
  X_CLOSE,
  DEFAULT_GLOBE;
}
