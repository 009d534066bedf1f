package com.dorlera.exam.securerenderingengine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * Makes the token generator of a driver, keyed by the driver's "token.key.&lt;DRIVER&gt;" entry of
 * secret.properties.
 */
public final class TokenGeneratorFactory {

	private TokenGeneratorFactory() {
	}

	public static TokenGenerator makeTokenGeneratorForDriver(final DriverType driverType) {
		String key = loadSecretProperties().getProperty("token.key." + driverType.getDriver());
		if (key == null) {
			throw new IllegalStateException("No token key for driver: " + driverType.getDriver());
		}
		return new TokenGenerator(Base64.getDecoder().decode(key.trim()));
	}

	private static Properties loadSecretProperties() {
		Properties props = new Properties();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try (InputStream input = classLoader != null ? classLoader.getResourceAsStream("secret.properties")
				: ClassLoader.getSystemResourceAsStream("secret.properties")) {
			if (input != null) {
				props.load(input);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read secret.properties", e);
		}
		return props;
	}
}
