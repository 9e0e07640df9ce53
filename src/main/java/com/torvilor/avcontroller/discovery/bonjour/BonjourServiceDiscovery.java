/*
 * Runs Bonjour discovery on the current site's network interface using two single-thread
 * schedulers: one repeatedly calls restart, and the other periodically sends a query through the
 * shared BonjourMonitor. startBonjour checks the interface address against the site's stored IP.
 * On a mismatch it saves the new address, reinitializes the components and returns without
 * starting the monitor. On a match it binds the monitor to that interface. Nothing is scheduled
 * until init is called.
 */
package com.torvilor.avcontroller.discovery.bonjour;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.config.Global;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.utils.InteAddressUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class BonjourServiceDiscovery {
	private static Logger LOG = LoggerFactory.getLogger(BonjourServiceDiscovery.class);

	/**
	 * Drives the periodic restart of discovery.
	 */
	private ScheduledExecutorService bonjourkeepexec = Executors.newScheduledThreadPool(1);

	/**
	 * Drives the periodic queries, separately from the restarts.
	 */
	private ScheduledExecutorService bonjourloopquery = Executors.newScheduledThreadPool(1);

	@Inject 
	BonjourMonitor bonjourMonitor;
	@Inject
	BonjourListener listener;

	public BonjourListener getListener() {
		return listener;
	}

	public void setListener(BonjourListener listener) {
		this.listener = listener;
	}

	public static String type = "_http._tcp.local.";

	public static String type2 = "_https._tcp.local.";

	/**
	 * Public and static, so it is shared beyond this instance. Each restart sets it back to true.
	 */
	public static boolean isfirst = true;

	@Inject
	DiscoveryService discoveryService;

	@Inject
	SiteService siteService;
	
	/**
	 * Runs on the restart scheduler's thread, or on the caller's thread when reached through
	 * reInit.
	 */
	private void restart() {
		isfirst = true;
		LOG.info("restart bonjour discovery");
		startBonjour();
	}

	private void startBonjour() {
		LOG.info("start bonjour discovery");
		try {
			
			// With no site, nothing starts until the next scheduled restart.
			if (ComponentManager.currentSite == null) {
				LOG.info("stop bonjour discovery case by no default site ");
				return;
			}
			InetAddress i = InteAddressUtil.getInetAddressesByIpOrName(ComponentManager.currentSite.getIpAddress(),
					ComponentManager.currentSite.getNetworkInterface());
			if (i == null) {
				Global.addError("bonjour", "Engage network interface error.");
				LOG.info("stop bonjour discovery case by  can not get interface");
				return;
			} else if (i != null && i.getHostAddress() != null && !i.getHostAddress().equals(ComponentManager.currentSite.getIpAddress())) {
				LOG.info("Network interface ip changed. Updating to {}", i.getHostAddress());
				Site changeSiteIp = ComponentManager.currentSite;
				changeSiteIp.setIpAddress(i.getHostAddress());
				siteService.edit(changeSiteIp, null);
				ComponentManager componentManager = new ComponentManager();
				componentManager.reInitByGivenSite(changeSiteIp);
				return;
			} else {
				// The error is cleared only when the address matches.
				Global.removeError("bonjour");
			}
			// The address is looked up again by the site's IP or interface name to get the
			// NetworkInterface object that the monitor binds to.
			NetworkInterface networkInterfaceByIp = InteAddressUtil.getNetworkInterfaceByIpOrName(
					ComponentManager.currentSite.getIpAddress(), ComponentManager.currentSite.getNetworkInterface());
			if (networkInterfaceByIp == null) {
				Global.addError("bonjour", "Engage network interface error.");
				LOG.info("stop bonjour discovery case by  can not get interface");
				return;
			}
			// The interface is stored before the monitor starts, so the stored interface matches
			// the one the monitor uses.
			ComponentManager.setCurrentNetworkInterface(networkInterfaceByIp);
			this.bonjourMonitor.start(networkInterfaceByIp);

		} catch (Exception e) {
			// Exceptions are caught so the fixed-delay schedule keeps running. A task that throws
			// would stop all its later runs.
			LOG.info(e.getMessage());
		}
	}

	private void sendBonjourQuery() {
		try {
			// An IOException from send is only logged, so the fixed-delay schedule keeps running.
			this.bonjourMonitor.send();
		} catch (IOException e) {
			LOG.info("send bonjour PTR error   {}", e.getLocalizedMessage());
		}
	}

	public void init() {
		// Bonjour-discovered entries are cleared before the schedules start.
		discoveryService.removeAllBonjourClient(); // delete bonjour switches
		// Runs immediately, then 240000 ms (4 minutes) after each restart finishes.
		bonjourkeepexec.scheduleWithFixedDelay(() -> restart(), 0, Constants.BONJOUR_RESTART_TIME, TimeUnit.MILLISECONDS);
		// Uses its own single-thread scheduler, so a slow restart does not hold up the queries.
		// The first query comes 1 s after init.
		bonjourloopquery.scheduleWithFixedDelay(() -> sendBonjourQuery(), 1000l, Constants.DISCOVERY_INTERVAL,
				TimeUnit.MILLISECONDS);
	}
	/**
	 * Restarts at once on the caller's thread, besides the scheduled restarts.
	 */
	public void reInit() {
		restart();
	}

}
