/*
 * Normalizes empty contact fields to "" and applies a simple shape check to email addresses.
 */
package com.torvilor.avcontroller.utils;

import com.torvilor.exceptions.FlowException;

import javax.annotation.Nullable;

public class StringFormatValidations {

    public static String IS_EMAIL_VALID(@Nullable String emailAddress) throws FlowException {
        if (emailAddress == null || emailAddress.isEmpty())
            return "";
        if (emailAddress.split("@").length != 2 ||
                emailAddress.split("@")[0].isEmpty() ||
                emailAddress.split("@")[1].split("\\.").length < 2 ||
                emailAddress.split("@")[1].split("\\.")[0].isEmpty() ||
                emailAddress.split("@")[1].split("\\.")[1].isEmpty()) {
            throw new FlowException(ErrorCode.INVALID_EMAIL_ADDRESS);
        }
        return emailAddress;
    }

    /**
     * Performs no format check: null becomes "" and anything else is returned unchanged.
     */
    public static String IS_PHONE_NUMBER_VALID(@Nullable String phoneNumber) throws FlowException {
        if (phoneNumber == null || phoneNumber.isEmpty())
            return "";
        return phoneNumber;
    }
}
