package com.torvilor.avcontroller.config;

import cn.dev33.satoken.config.SaTokenConfig;

import org.noear.solon.annotation.Bean;
import org.noear.solon.annotation.Configuration;

@Configuration
public class SaTokenConfigure {
	/**
	 * Token lives 30 days (2592000 s) and freezes after 7200 s (2 h) idle. It is read only from
	 * the "session" header; cookies and body are ignored.
	 */
	@Bean
    public SaTokenConfig getSaTokenConfigPrimary() {
    	SaTokenConfig config = new SaTokenConfig();
    	config.setTokenName("session");// Storage Key
    	config.setTokenStyle("random-128");
    	// token有效期，单位s 默认30天, -1代表永不过期
		config.setTimeout(60 * 60 * 24 * 30);
		// token最低活跃频率（单位：秒）如果 token 超过此时间没有访问系统就会被冻结,默认-1 represents no freezing
		config.setActivityTimeout(7200);
		// 是否允许同一账号多地同时登录 (为 true 时允许一起登录, 为 false 时新登录挤掉旧登录)
		config.setIsConcurrent(false);
		// 在多人登录同一账号时，是否共用一个 token (为 true 时所有登录共用一个 token, 为 false 时每次登录新建一个 token)
		config.setIsShare(false);
		// 是否输出操作日志 
		config.setIsLog(true);
		
		config.setIsPrint(true);
				//是否从请求头里读取token
		config.setIsReadHead(true);
//		是否从cookie中读取token
		config.setIsReadCookie(false);
//		是否从请求体里读取token
		config.setIsReadBody(false);
		// Renews activity on use, so a token in active use keeps working until the 30-day limit.
		config.setAutoRenew(true);
		
    	return config;
    }
}
