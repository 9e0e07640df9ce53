/*
 * At startup, puts every row of link_port_monitor into an errored, empty state. Each row is
 * matched by site_id, serial and port_id. Both bitrates are set to null, the utilization, error
 * and dropped-packet counters in both directions are set to 0, and is_error_occurred is set to 1.
 * The table is read before and after the loop only to log its contents at debug level.
 */
package com.torvilor.avcontroller.topology;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.pojo.LinkPortMonitor;

import java.sql.SQLException;
import java.util.List;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class TopologyMonitoring {
    DbContext db1 = Config.db1;
    private static Logger LOG = LoggerFactory.getLogger(TopologyMonitoring.class);

    /**
     * Runs once, when the Solon container initializes this component.
     */
    @Init
    public void init() {
        LOG.info("TopologyMonitoring -> init()");
        try {
            List<LinkPortMonitor> lpmList = db1.table("link_port_monitor").selectList("*", LinkPortMonitor.class);
            LOG.debug("TopologyMonitoring -> init() -> before init update: {}", lpmList);
            for(LinkPortMonitor lpm : lpmList) {
                // Rows are updated one at a time by their three key columns, so rows that share
                // all three keys are updated again on each matching pass.
                db1.table("link_port_monitor")
                        .whereEq("site_id",lpm.getSiteId())
                        .andEq("serial",lpm.getSerial())
                        .andEq("port_id",lpm.getPortId())
                        .set("tx_bitrate",null)
                        .set("tx_bw_util",0)
                        .set("tx_errors",0)
                        .set("tx_dropped_packets",0)
                        .set("rx_bitrate",null)
                        .set("rx_bw_util",0)
                        .set("rx_errors",0)
                        .set("rx_dropped_packets",0)
                        .set("is_error_occurred",1)
                        .update();
            }
            lpmList = db1.table("link_port_monitor").selectList("*", LinkPortMonitor.class);
            LOG.debug("TopologyMonitoring -> init() -> after init update: {}", lpmList);
        } catch (SQLException e) {
            // A failure part-way stops the loop and leaves earlier rows reset and later rows
            // untouched, because the updates run outside any transaction.
            LOG.error("TopologyMonitoring -> init() -> SQL Exception occurred: {}", e);
        }
    }
}
