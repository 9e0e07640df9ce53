/*
 * At init, marks every built Weed command for logging and logs each executed command's full SQL
 * text and parameter values at info level.
 */
package com.torvilor.avcontroller.config;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.noear.weed.WeedConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SqlLog {
	private static final Logger LOG = LoggerFactory.getLogger(SqlLog.class);

    @Init
    public void inin() {
    	
		WeedConfig.onCommandBuilt(c -> c.isLog = 1);
		WeedConfig.onLog(c -> LOG.info("exec : {} {}", c.fullText(), c.paramMap().values()));
    }

    
}
