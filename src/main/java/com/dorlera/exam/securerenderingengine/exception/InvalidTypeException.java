/*
 * Unchecked exception for a named property whose value has another type than the one expected. No
 * message is passed to the superclass; getMessage builds one from the three stored fields on every
 * call.
 */
package com.dorlera.exam.securerenderingengine.exception;

import java.io.Serial;

public class InvalidTypeException extends RuntimeException {

	@Serial
	private static final long serialVersionUID = 6431016853357588625L;

	private final String propertyName;
	private final Class<?> expectedType;
	private final Class<?> actualType;

	public InvalidTypeException(String propertyName, Class<?> expectedType, Class<?> actualType) {
		this.propertyName = propertyName;
		this.expectedType = expectedType;
		this.actualType = actualType;
	}

	@Override
	public String getMessage() {
		// For example, a String found for 'width' where Integer was expected reads: Invalid type
		// for 'width': expected Integer, got String.
		return String.format("Invalid type for '%s': expected %s, got %s", propertyName, expectedType.getSimpleName(),
				actualType.getSimpleName());
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Class<?> getExpectedType() {
		return expectedType;
	}

	public Class<?> getActualType() {
		return actualType;
	}
}
