package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;

/**
 * Parameter checks shared by the controllers. Each throws a ParamException with the given code
 * when the check fails.
 */
public class BaseController {

    protected void checkObjectParamNull(Object param, ErrorCode errorCode) throws ParamException {
        if (param == null) {
            throw new ParamException(errorCode);
        }
    }

    protected void checkNumberParamNull(Number param, ErrorCode errorCode) throws ParamException {
        checkObjectParamNull(param, errorCode);
    }

    protected void checkNumberParamNullOrZore(Number param, ErrorCode errorCode) throws ParamException {
        if (param == null || param.longValue() == 0) {
            throw new ParamException(errorCode);
        }
    }

    protected void checkStringParamMaxLength(String param, int maxLength, ErrorCode errorCode) throws ParamException {
        if (param != null && param.length() > maxLength) {
            throw new ParamException(errorCode);
        }
    }

    /** A missing value passes; a given one must match the regex. */
    protected void checkStringParamMatchRule(String param, String regex, ErrorCode errorCode) throws ParamException {
        if (param != null && !param.matches(regex)) {
            throw new ParamException(errorCode);
        }
    }

    /** The value is required and must match the rule. */
    protected void checkStringParamRule(String param, String rule, ErrorCode errorCode) throws ParamException {
        checkObjectParamNull(param, errorCode);
        checkStringParamMatchRule(param, rule, errorCode);
    }
}
