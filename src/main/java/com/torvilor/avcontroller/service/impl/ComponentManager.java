/*
 * Starts and restarts the controller's network services and holds the process-wide current site
 * and network interface in static fields. At startup, init prepares upgrade groups for every site,
 * makes the default site current, then starts discovery, Bonjour, DHCP and TFTP. It also runs the
 * offline check on its own thread and schedules a recurring DHCP restart check. The reInit methods
 * swap the current site and restart the same services, minus the upgrade, router and offline-check
 * steps. The DHCP starter receives either the current site or a one-off site built from explicit
 * addresses.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dhcp.DhcpServerStarter;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.bonjour.BonjourServiceDiscovery;
import com.torvilor.avcontroller.offlineCheck.OfflineCheckService;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.tftp.TFTPServer;

import java.net.NetworkInterface;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * All components which need to be initialized are contained here.
 *
 */
@Component
public class ComponentManager {
	DbContext db1 =  Config.db1;
	private static Logger LOG = LoggerFactory.getLogger(ComponentManager.class);
	
	/**
	 * Stays 0 until a default or given site is found; a null site later clears currentSite but
	 * leaves this id unchanged.
	 */
	public static Long currentSiteId = 0l;
	public static Site currentSite = null;

	/**
	 * One thread is enough, since it only runs the periodic DHCP restart check.
	 */
	private ScheduledExecutorService dhcpExecutor = Executors.newScheduledThreadPool(1);

	public static NetworkInterface currentNetworkInterface = null;

	public static String currentNetworkIpRange = null;

	@Inject
	SiteService siteService;

	@Inject
	TFTPServer tftpServer;

	@Inject
	DhcpServerStarter dhcpServerStarter;

	@Inject
	DiscoveryUtil discoveryUtil;

	@Inject
	BonjourServiceDiscovery bonjourServiceDiscovery;


	@Inject
	SwitchUpgradeService upgradeService;

	@Inject
	OfflineCheckService offlineCheckService;

	public static NetworkInterface getCurrentNetworkInterface() {
		return currentNetworkInterface;
	}


	public static Long getCurrentSiteId() {
		return currentSiteId;
	}

	public static Site getCurrentSite() {
		return currentSite;
	}

	/**
	 * Returns "" when anything throws, for example a null interface or a null hardware address;
	 * the builder result is assigned only after the full loop.
	 */
	public static String getCurrentMacAddress() {
		byte[] mac = new byte[0];
		String macaddress = "";
		try {
			mac = currentNetworkInterface.getHardwareAddress();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				// %02X prints a Byte as unsigned, so byte -1 becomes "FF"; six bytes give
				// "00:1A:2B:3C:4D:5E" with no trailing colon.
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
			}
			macaddress = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return macaddress;
	}


	public static void setCurrentNetworkInterface(NetworkInterface currentNetworkInterface) {
		ComponentManager.currentNetworkInterface = currentNetworkInterface;
		// Each IPv4 address overwrites the range, so the last one wins; with no IPv4 address the
		// earlier range is kept.
		currentNetworkInterface.getInterfaceAddresses().forEach(n -> {
			try {
				// Compares the exact class name, so only Inet4Address instances count and IPv6
				// addresses are skipped.
				if ("java.net.Inet4Address".equals(n.getAddress().getClass().getName()))
					currentNetworkIpRange = n.getAddress().getHostAddress() + '/' + n.getNetworkPrefixLength();
			} catch (Exception ignored) {
			}
		});
	}


	/**
	 * initial
	 */
	@Init
	public void init() {
		// Upgrade groups are set up for all sites, not just the default one.
		List<Site> ss = siteService.allSite();
		if (ss != null)
			ss.forEach(s -> upgradeService.initGroupList(s.getId()));
		currentSite = siteService.getDefaultSite();
		if (currentSite != null) {
			currentSiteId = currentSite.getId();
			try {
				// A failure here is only logged, so the services below still start.
				siteService.swapRouters(currentSiteId);
			} catch (SQLException se) {
				LOG.error("handled SQLException", se);
			}
		}
        
		discoveryUtil.init();
		bonjourServiceDiscovery.init();
		startDhcpServer();
		tftpServer.init();
		// init waits for the current account, so the offline check starts on its own thread.
		new Thread(() -> offlineCheckService.init(0L, false)).start();
		
		// First check after 2 s, then 30 s after each run ends; the flag isn't cleared here, so
		// restarts repeat while it stays true.
		dhcpExecutor.scheduleWithFixedDelay(() -> {
	        	if(needrestartdhcpserver)
	        		startDhcpServer();
        }, 2, 30, TimeUnit.SECONDS);
	}
	
	
	
    /**
     * Re init.
     */
    public void reInitByDefaultSite() {
    	// When no default site exists, currentSite becomes null and DHCP is started with an empty
    	// site list.
    	currentSite = siteService.getDefaultSite();
        if (currentSite != null)
            currentSiteId = currentSite.getId();

        discoveryUtil.reInit();
        bonjourServiceDiscovery.reInit();
        startDhcpServer();
        tftpServer.init();
    }

    /**
     * Re init by given site.
     *
     * @param site the site
     */
    public void reInitByGivenSite(Site site) {
        currentSite = site;
        if (currentSite != null)
            currentSiteId = currentSite.getId();

        discoveryUtil.reInit();
        bonjourServiceDiscovery.reInit();
        startDhcpServer();
        tftpServer.init();
    }
    
    /**
     * Passes an empty list when there is no current site.
     */
    public void startDhcpServer() {
        List<Site> sitelist = new ArrayList<>();
        if (currentSite != null)
            sitelist.add(currentSite);
        dhcpServerStarter.startDhcpServerByConfig(sitelist);
    }
    
    
    /**
     * Builds a temporary site with id 0 and network type 3 from the given addresses, and runs
     * setSiteMask on it before starting DHCP.
     */
    public void startDhcpServer(String ip,String if_name,String ip_start,String ip_end) {
    	LOG.debug("ComponentManager startDhcpServer {},{},{},{}", ip,if_name,ip_start,ip_end);
        List<Site> sitelist = new ArrayList<>();
        Site site = new Site();
        site.setId(Long.valueOf(0));
        site.setIpAddress(ip);
        site.setIpStart(ip_start);
        site.setIpEnd(ip_end);
        site.setNetworkType(3);
        site.setNetworkInterface(if_name);
        siteService.setSiteMask(site);
        sitelist.add(site);
        dhcpServerStarter.startDhcpServerByConfig(sitelist);
    }
    
    /**
     * Read by the scheduled task in init every 30 seconds.
     */
    public static boolean needrestartdhcpserver = false;    
}
