/*
 * Accepts every parameter value; isValid ignores its argument and returns true.
 */
package com.dorlera.browserlock.commons.validator;

/**
 * <p>
 * ProfileValidator
 */
public class ProfileValidator implements JvmParameterValidator {

    @Override
    public boolean isValid(String paramValue) {
        return true;
    }
}
