/*
 * Rebuilds and starts the embedded DHCP server from a list of sites. startDhcpServerByConfig stops
 * any running server and loads the ranges of network-type-3 sites into a fresh AvLeaseManager. It
 * then binds one network interface per site and starts serving if at least one was bound. When no
 * interface is bound or any site fails, it sets ComponentManager.needrestartdhcpserver, which it
 * cleared at the start of the call.
 */
package com.torvilor.avcontroller.dhcp;

import com.torvilor.avcontroller.config.Global;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.utils.InteAddressUtil;

import java.net.NetworkInterface;
import java.util.List;

import org.apache.directory.server.dhcp.netty.DhcpServer;
import org.apache.directory.server.dhcp.service.DhcpService;
import org.apache.directory.server.dhcp.service.manager.LeaseManagerDhcpService;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 开启dhcp服务
 *
 */
@Component
public class DhcpServerStarter {

    private static final Logger LOG = LoggerFactory.getLogger(DhcpServerStarter.class);

    private DhcpServer dhcpServer;

    /**
     * Replaced on every rebuild, so addresses handed out before are not carried over.
     */
    AvLeaseManager manager;


    public void startDhcpServerByConfig(List<Site> sites) {
        LOG.info("go initDhcp");
        Global.removeError("dhcp");
        try {
            // Cleared before stopping, so the flag ends up true only if this call itself hits an
            // error.
            ComponentManager.needrestartdhcpserver = false;
            if (dhcpServer != null) {
                dhcpServer.stop();
            }
        } catch (NullPointerException e) {

        } catch (Exception e) {
            LOG.error("DhcpServerStarter startDhcpServerByConfig Exception Error", e);
        }
        // With no sites the old server stays stopped and the flag stays false.
        if (sites == null || sites.size() == 0) {
            LOG.info("dhcp server no need to start ");
            return;
        }
        manager = new AvLeaseManager();
        for (Site s : sites) {
            // Only type-3 sites get a range. Every site still gets an interface bound below, but
            // leaseOffer returns null when no configured subnet contains the interface address.
            if (s.getNetworkType() == 3) {
                if (StringUtil.isEmpty(s.getNetworkmask())) {
                    manager.addSubnet(s.getIpAddress() + "/24", s.getIpStart(), s.getIpEnd());
                } else {
                    manager.addSubnet(s.getIpAddress() + "/" + s.getNetworkmask(), s.getIpStart(), s.getIpEnd());
                }
            }
        }
        DhcpService service = new LeaseManagerDhcpService(manager);
        try {
            String errors = "";
            dhcpServer = new DhcpServer(service);

            for (Site s : sites) {
                // Looks the interface up by the site's IP first and falls back to its interface
                // name.
                NetworkInterface networkInterface = InteAddressUtil.getNetworkInterfaceByIp(s.getIpAddress());
                if (networkInterface == null) {
                    networkInterface = InteAddressUtil.getNetworkInterfaceByName(s.getNetworkInterface());
                }
                if (networkInterface != null) {
                    // Comparing the interface count before and after shows whether addInterface
                    // took this one; a failed site is appended to errors as its interface name
                    // plus IP.
                    int n = dhcpServer.getInterfaces().size();
                    dhcpServer.addInterface(networkInterface);
                    boolean b = dhcpServer.getInterfaces().size() > n;
                    if (!b) {
                        errors = errors + "(" + s.getNetworkInterface() + s.getIpAddress() + ")";
                    }
                } else {
                    errors = errors + "(" + s.getNetworkInterface() + s.getIpAddress() + ")";
                }
            }
            // start is called only when some interface was bound.
            if (dhcpServer.getInterfaces() != null && dhcpServer.getInterfaces().size() > 0) {
                dhcpServer.start();
            }
            if (dhcpServer.getInterfaces() == null || dhcpServer.getInterfaces().size() == 0 || !StringUtil.isEmpty(errors)) {
                LOG.info("start dhcpServer has some error {},need restart ", errors);
                ComponentManager.needrestartdhcpserver = true;
            }

        } catch (Exception e) {
            LOG.error("initDhcp Exception error", e);
            ComponentManager.needrestartdhcpserver = true;
        }

    }


}
