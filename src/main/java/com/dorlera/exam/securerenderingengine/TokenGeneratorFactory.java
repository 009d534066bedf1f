package com.dorlera.exam.securerenderingengine;

import com.dorlera.exam.securerenderingengine.util.SecretPropertiesUtil;

import java.util.Base64;

/**
 * Makes the token generator of a driver, keyed by the driver's "token.key.&lt;DRIVER&gt;" entry of
 * secret.properties.
 */
public final class TokenGeneratorFactory {

	private TokenGeneratorFactory() {
	}

	public static TokenGenerator makeTokenGeneratorForDriver(final DriverType driverType) {
		String key = SecretPropertiesUtil.getProperty("token.key." + driverType.getDriver());
		// A missing entry fails here rather than later with a null key. trim drops whitespace
		// around the Base64 value.
		if (key == null) {
			throw new IllegalStateException("No token key for driver: " + driverType.getDriver());
		}
		return new TokenGenerator(Base64.getDecoder().decode(key.trim()));
	}
}
