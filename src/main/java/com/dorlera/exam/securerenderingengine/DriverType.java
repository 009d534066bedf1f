/*
 * Lists the supported drivers, each paired with its name string, and fromDriver maps a name back
 * to its constant.
 */
package com.dorlera.exam.securerenderingengine;

public enum DriverType {
	ABE("ABE"),
	ITS("ITS"),
	PDRI("PDRI");

	private final String driver;

	DriverType(String driver) {
		this.driver = driver;
	}

	public String getDriver() {
		return driver;
	}

	/**
	 * Case is ignored, so "abe" gives ABE. A null or unknown name matches nothing and throws.
	 */
	public static DriverType fromDriver(String driver) {
		for (DriverType driverType : values()) {
			if (driverType.getDriver().equalsIgnoreCase(driver)) {
				return driverType;
			}
		}
		throw new IllegalArgumentException("Unsupported driver: " + driver);
	}
	
}
