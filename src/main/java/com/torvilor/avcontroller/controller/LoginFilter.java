/*
 * Runs on every request as a Solon filter. Outside debug mode it first applies a User-Agent gate,
 * then it runs a login check for any path not matched by the exact, prefix or suffix exclusion
 * lists, and then it passes the request down the chain. Afterwards it logs the result with token
 * and session values masked. Excluded paths skip only the login check, not the User-Agent gate. A
 * failed login check ends the request here, either with a bare status or with the login Msg
 * written as JSON.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.LoginUtil;

import java.util.Arrays;
import java.util.List;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.core.handle.Context;
import org.noear.solon.core.handle.Filter;
import org.noear.solon.core.handle.FilterChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录验证
 */
@Component
public class LoginFilter implements Filter {
    private static Logger LOG = LoggerFactory.getLogger(LoginFilter.class);
    /**
     * Compared with equals against ctx.path(), so a variant such as "/ac/api/v1/login/" with a
     * trailing slash still needs a login.
     */
    List<String> excludePath = Arrays.asList(
            "/ac/api/v1/login",
            "/ac/api/v1/passHint",
            "/ac/api/v1/init",
            "/ac/api/v1/initguide",
            "/ac/api/v1/logout",
            "/ac/api/v1/user_password",
            "/ac/api/v1/template/list",
            "/ac/api/v1/networkinterface",
            "/ac/api/v1/profile/template/list",
            "/ac/api/v1/networksetup",
            "/ac/ws",
            "/debug.htm"
    );

    List<String> excludePrefix = Arrays.asList(
            "/ac/api/v1/guide/",
            "/Engage_TechSupport_Site",
            "/WBE"
    );

    /**
     * Static resources and download file types. checkSuffix also accepts the fully uppercased
     * form, so ".PNG" matches but ".Png" does not.
     */
    List<String> excludeSuffix = Arrays.asList(
            ".html",
            ".htm",
            ".bmp",
            ".jpg",
            ".jpeg",
            ".png",
            ".ico",
            ".js",
            ".png",
            ".ttf",
            ".woff",
            ".css",
            ".gif",
            ".template",
            ".ini",
            ".stk",
            ".csv",
            ".zip",
            ".tar.gz",
            ".bix",
            ".restore_settings"
    );

    boolean checkSuffix(String path) {
        for (String s : excludeSuffix) {
            if (path.endsWith(s) || path.endsWith(s.toUpperCase())) {
                return true;
            }
        }
        return false;
    }


    boolean checkPrefix(String path) {
        for (String s : excludePrefix) {
            if (path.startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void doFilter(Context ctx, FilterChain chain) throws Throwable {
        LOG.debug("doFilter {} {} ", ctx, chain);
        String ua = ctx.header("User-Agent");
        LOG.debug("doFilter ua {} ", ua);
        // In non-debug mode the User-Agent must contain a fixed marker or the request gets 403.
        // When an access token is configured, the User-Agent must also contain that token or the
        // request gets 402.
        if (!Constants.DEBUG_MODE) {
            if (StringUtil.isEmpty(ua) || !ua.contains("Engage")) {
                ctx.status(403);
                ctx.setHandled(true);
                return;
            }
            if (!StringUtil.isEmpty(Constants.accesstoken)) {
                if (!ua.contains(Constants.accesstoken)) {
                    ctx.status(402);
                    ctx.setHandled(true);
                    return;
                }
            }
        }
        // A request is checked for login only if it misses all three lists; for example,
        // "/ac/api/v1/guide/x" is let through by prefix and "/app.js" by suffix.
        if (!checkPrefix(ctx.path()) && !checkSuffix(ctx.path()) && !excludePath.contains(ctx.path())) {
            LOG.info("DeviceOperateFilter:{} ", ctx.path() + "?" + ctx.queryString());
            ctx.contentType("application/json;charset=utf-8");
            Msg msg = LoginUtil.checkLogin(ctx);
            // A respCode of 0 means the login is valid. An invalid token gets the SWITH_403 status
            // with no body, while any other failure returns the Msg as JSON under HTTP 200.
            if (msg.getResp().getRespCode() != 0) {
                if (msg.getResp().getRespCode() == ErrorCode.INVALID_TOKEN.getCode()) {
                    LOG.info("LoginFilter: {} {} {}", ctx.path(), msg.getResp().getRespCode(), msg.getResp().getRespMsg());
                    ctx.status(ErrorCode.SWITH_403.getCode());
                    ctx.setHandled(true);
                } else {
                    ctx.output(ONode.stringify(msg));
                    ctx.status(200);
                    ctx.setHandled(true);
                }
                return;
            }
        }
        chain.doFilter(ctx);
        if (ctx.result != null) {
            // mask tokens and sessions before logging the response
            String stringify = ONode.stringify(ctx.result);
            // The non-greedy match stops at the next quote, so "token":"abc" becomes
            // "token":"*****". Because no quote is required before "token", keys that end in it,
            // such as "accesstoken", are masked too.
            stringify = stringify.replaceAll("token\":\".*?\"", "token\":\"*****\"");
            stringify = stringify.replaceAll("session\":\".*?\"", "session\":\"*****\"");
            LOG.info("res：{}", stringify);
        }
    }
}
