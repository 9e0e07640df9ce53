/*
 * Checks whether the current request is logged in, and checks password strength. checkLogin sends
 * paths listed in excludePath through the local getLoginId, which resolves a login id from the
 * Sa-Token StpLogic. Every other path goes through StpUtil.checkLogin. Any exception from either
 * one becomes an INVALID_TOKEN code in the returned Msg. The two password checks share the same
 * character rules but have different maximum lengths.
 */
package com.torvilor.avcontroller.utils;

import cn.dev33.satoken.exception.NotLoginException;
import cn.dev33.satoken.stp.StpLogic;
import cn.dev33.satoken.stp.StpUtil;

import com.torvilor.avcontroller.controller.LoginFilter;
import com.torvilor.avcontroller.dto.Msg;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.noear.solon.core.handle.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginUtil {
    private static Logger LOG = LoggerFactory.getLogger(LoginFilter.class);
    /**
     * Matched exactly against ctx.path() with List.contains, so a trailing slash or query-free
     * variant of these paths falls back to StpUtil.checkLogin.
     */
    static List<String> excludePath = Arrays.asList("/ac/api/v1/device/list",
            "/ac/api/v1/discovery/list",
            "/ac/api/v1/site/vlanDhcpPoolRange",
            "/ac/api/v1/upgrade/upgradeEngageCheck",
            "/ac/api/v1/msg/mymsg"
    );

    /**
     * Returns a fresh Msg untouched when the check passes. Callers read the response code instead
     * of catching, because every exception, not only NotLoginException, is turned into
     * INVALID_TOKEN.
     */
    public static Msg checkLogin(Context ctx){
        Msg msg = new Msg();
        try {
            if(excludePath.contains(ctx.path())){
                getLoginId(StpUtil.stpLogic);
            }else {
                StpUtil.checkLogin();
            }
        } catch (Exception e) {
            msg.setRespCode(ErrorCode.INVALID_TOKEN);
            return msg;
        }
        return msg;
    }

    /**
     * When isSwitch() is true, the switch login id is returned without any token checks. Otherwise
     * it throws NotLoginException with -1 for no token, -2 when the token maps to no login id, and
     * -3, -4 or -5 when the stored id is one of those marker strings. Only then is the activity
     * timeout checked, and that check may also throw.
     */
    private static Object getLoginId(StpLogic stpLogic) throws NotLoginException {
        if (stpLogic.isSwitch()) {
            return stpLogic.getSwitchLoginId();
        } else {
            String tokenValue = stpLogic.getTokenValue();
            if (tokenValue == null) {
                throw NotLoginException.newInstance(stpLogic.loginType, "-1");
            } else {
                String loginId = stpLogic.getLoginIdNotHandle(tokenValue);
                if (loginId == null) {
                    throw NotLoginException.newInstance(stpLogic.loginType, "-2", tokenValue);
                } else if (loginId.equals("-3")) {
                    throw NotLoginException.newInstance(stpLogic.loginType, "-3", tokenValue);
                } else if (loginId.equals("-4")) {
                    throw NotLoginException.newInstance(stpLogic.loginType, "-4", tokenValue);
                } else if (loginId.equals("-5")) {
                    throw NotLoginException.newInstance(stpLogic.loginType, "-5", tokenValue);
                } else {
                    stpLogic.checkActivityTimeout(tokenValue);
                    return loginId;
                }
            }
        }
    }

    /**
     * Accepts 8 to 64 characters with at least one uppercase letter, one lowercase letter and one
     * digit, using only letters, digits and the listed symbols. For example, Abcdefg1 passes,
     * abcdefg1 fails for lack of a capital, Abcdef1 fails at length 7, and Abcdefg1- fails on the
     * hyphen. The patterns are compiled again on every call.
     */
    public static boolean getPasswordFormatCheck(String input) {
        // matches() must cover the whole input, so the lookahead finds the character class
        // anywhere and .* consumes the rest.
        Pattern CAPITAL_LETTER_PATTERN = Pattern.compile("(?=.*[A-Z]).*");
        Pattern SMALL_LETTER_PATTERN = Pattern.compile("(?=.*[a-z]).*");
        Pattern NUMERIC_PATTERN = Pattern.compile("(?=.*\\d).*$");
        Pattern ALLOWED_SYMBOLS_PATTERN = Pattern.compile("^[A-Za-z0-9!@#$%^&*()]*$"); // ! @ # $ % ^ & * ( )

        if (input == null || input.length() < 8 || input.length() > 64) {
            return false;
        }

        boolean hasCapitalLetter = CAPITAL_LETTER_PATTERN.matcher(input).matches();
        boolean hasSmallLetter = SMALL_LETTER_PATTERN.matcher(input).matches();
        boolean hasNumeric = NUMERIC_PATTERN.matcher(input).matches();
        boolean hasOnlyAllowedSymbols = ALLOWED_SYMBOLS_PATTERN.matcher(input).matches();

        return hasCapitalLetter && hasSmallLetter && hasNumeric && hasOnlyAllowedSymbols;
    }

    /**
     * Same character rules as getPasswordFormatCheck, but the length must be 8 to 20. A
     * 21-character password that passes the other check fails here.
     */
    public static boolean getSsPasswordFormatCheck(String input) {
        Pattern CAPITAL_LETTER_PATTERN = Pattern.compile("(?=.*[A-Z]).*");
        Pattern SMALL_LETTER_PATTERN = Pattern.compile("(?=.*[a-z]).*");
        Pattern NUMERIC_PATTERN = Pattern.compile("(?=.*\\d).*$");
        Pattern ALLOWED_SYMBOLS_PATTERN = Pattern.compile("^[A-Za-z0-9!@#$%^&*()]*$"); // ! @ # $ % ^ & * ( )

        if (input == null || input.length() < 8 || input.length() > 20) {
            return false;
        }

        boolean hasCapitalLetter = CAPITAL_LETTER_PATTERN.matcher(input).matches();
        boolean hasSmallLetter = SMALL_LETTER_PATTERN.matcher(input).matches();
        boolean hasNumeric = NUMERIC_PATTERN.matcher(input).matches();
        boolean hasOnlyAllowedSymbols = ALLOWED_SYMBOLS_PATTERN.matcher(input).matches();

        return hasCapitalLetter && hasSmallLetter && hasNumeric && hasOnlyAllowedSymbols;
    }
}
