/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.exception;

public class TabLimitReachedException extends RuntimeException {
  private static final long serialVersionUID = 5123876894471935740L;

  public TabLimitReachedException(String message) {
    super(message);
  }
}
