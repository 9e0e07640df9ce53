/*
 * At init, starts a thread that waits 10 s and then registers a Sa-Token route rule. The rule
 * requires login on every path except the device list and discovery list.
 */
package com.torvilor.avcontroller.config;

import cn.dev33.satoken.router.SaRouter;
import cn.dev33.satoken.stp.StpUtil;

import org.noear.solon.annotation.Init;

public class SaTokenExt {

	@Init
    private void initToeknExt() {
    	// 延迟10秒后注册登录校验，设备列表和发现列表除外
    	new Thread(() -> {
    		 try {
    			Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
    		 SaRouter.notMatch("/ac/api/v1/device/list", "/ac/api/v1/discovery/list").free(r -> StpUtil.getLoginId()); 
    	}).start();
       
    }
}
