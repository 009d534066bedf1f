/*
 * Accepts every parameter value; isValid ignores its argument and returns true.
 */
package com.dorlera.browserlock.commons.validator;

/**
 * <p>
 * AllowParamsValidator
 */
public class AllowParamsValidator implements JvmParameterValidator {

    @Override
    public boolean isValid(String paramValue) {
        return true;
    }
}
