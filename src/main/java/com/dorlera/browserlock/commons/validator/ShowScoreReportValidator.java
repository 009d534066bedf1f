/*
 * Accepts every value: isValid ignores its argument and returns true.
 */
package com.dorlera.browserlock.commons.validator;

public class ShowScoreReportValidator implements JvmParameterValidator {
    @Override
    public boolean isValid(String paramValue) {        
        return true;
    }
}
