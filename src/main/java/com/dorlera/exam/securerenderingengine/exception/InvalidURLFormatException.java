/*
 * Unchecked exception whose message is URL_FORMAT_INVALID with the given url put in place of %s,
 * for example "URL format invalid for abc".
 */
package com.dorlera.exam.securerenderingengine.exception;

import java.io.Serial;

/**
 * Indicates that an url format is invalid.
 */
public class InvalidURLFormatException extends RuntimeException {
	@Serial
	private static final long serialVersionUID = -2961461831932963633L;
	public static final String URL_FORMAT_INVALID = "URL format invalid for %s";

	public InvalidURLFormatException(String url) {
		super(String.format(URL_FORMAT_INVALID, url));
	}
}
