package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants;

/**
 * Status codes of the tab API's rejected promises, mapped to their wire values.
 */
public enum ErrorStatusCode {
  INVALID_OPTIONS("invalid_options"),
  ILLEGAL_STATE("illegal_state"),
  UNSPECIFIED("unspecified"),
  TAB_LIMIT_REACHED("tab_limit_reached");

  /**
   * The lowercase wire value, for example tab_limit_reached.
   */
  private final String value;

  private ErrorStatusCode(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
