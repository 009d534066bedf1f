package com.dorlera.browserlock.commons.validator;

/**
 * Each implementation decides whether a given JVM parameter value is accepted.
 */
public interface JvmParameterValidator {

    /**
     * This method validates Jvm Parameter
     *
     * @param paramValue the parameter value
     * @return true if the value is valid
     */
    boolean isValid(String paramValue);
}
