/*
 * Handles a Bonjour service-added event for HTTP and HTTPS services and, if the device qualifies,
 * queues a background task that fetches its description and stores it. The event is filtered step
 * by step: the model and IP come from the service name or server, then unsupported models,
 * blacklisted or non-IPv4 addresses, and IPs with no resolvable MAC are dropped. prossingIp and
 * prossingMac are shared by the event thread and the pool threads and mark work in flight, so
 * repeated events for the same IP or MAC are skipped. An entry is removed when its task ends or
 * the pool rejects it.
 */
package com.torvilor.avcontroller.discovery.bonjour;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.ResponseListener;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.InteAddressUtil;
import com.torvilor.avcontroller.utils.ThreadFactoryBuilder;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jmdns.ServiceInfo;

import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class BonjourListener {

	private static Logger LOG = LoggerFactory.getLogger(BonjourListener.class);

	DbContext db1 = Config.db1;

	@Inject
	DiscoveryService discoveryService;

	@Inject
	ResponseListener responseListener;

	@Inject
	DeviceService deviceService;

	/**
	 * Only events whose type equals this or type2, ignoring case, are handled; both suffixes are
	 * also stripped from the name to get the service name.
	 */
	static String type = "_http._tcp.local.";

	static String type2 = "_https._tcp.local.";

	/**
	 * Starts with 3 threads and grows toward 16 only after the 1000-slot queue is full. When both
	 * are full, the new discovery task is rejected and its IP and MAC are released.
	 */
	static ExecutorService bonjourService = new ThreadPoolExecutor(3, 16, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(1000),
			new ThreadFactoryBuilder().setNameFormat("bonjour-%d").build(), new ThreadPoolExecutor.AbortPolicy());

	/**
	 * Holds IPs whose discovery task is queued or running; added before submission and removed in
	 * the task's finally block or when the pool rejects the task.
	 */
	Set<String> prossingIp = ConcurrentHashMap.newKeySet();
	Set<String> prossingMac = ConcurrentHashMap.newKeySet();

	public void serviceAdded(ServiceInfo event) {
		if (type.equalsIgnoreCase(event.getType()) || type2.equalsIgnoreCase(event.getType())) {
			LOG.info("bonjour Service SRV added: {},{},{}", event.getName(), event.getServer(), event.getPort());
			String servicename = event.getName().replace("." + type2, "").replace("." + type, "");
			// The limit of 2 splits at the first dot only, so apModel[0] is the name up to that
			// dot; if it is in the supported AP list it becomes the whole service name.
			String apModel[] = event.getName().split("\\.", 2);
			if (Constants.AP_SUPPORTED_LIST.contains(apModel[0])) {
				servicename = apModel[0];
			}
			// Any name starting with PR460X is cut to its first six characters, dropping whatever
			// follows the prefix.
			if (event.getName().startsWith("PR460X")) {
				servicename = event.getName().substring(0, 6);
			}
			LOG.info("servicename {}", servicename);
			// i is the first dot, separating model from address, as in "GS110.10.0.0.5" giving i =
			// 5. A value of -1 or 0 means no usable model part, so the event is skipped unless the
			// name is an AP or PR460X name.
			int i = servicename.indexOf('.');
			// 不是switch 不支持的跳过

			if (i <= 0 && !Constants.AP_SUPPORTED_LIST.contains(servicename) && !servicename.startsWith("PR460X")) {
				LOG.info("service :{} looks like  not a  switch,skip", servicename);
				return;
			}
			String model;
			String ip = "";
			if (Constants.AP_SUPPORTED_LIST.contains(servicename) || servicename.startsWith("PR460X"))
				model = servicename;
			else
				model = servicename.substring(0, i);
			// The server field takes priority over the part after the dot. For an AP or PR460X
			// name i is -1, so the fallback substring(0) is the whole service name, which then
			// fails the IPv4 check below.
			if (!StringUtil.isEmpty(event.getServer())) {
				ip = event.getServer();
			} else
				ip = servicename.substring(i + 1);
			if (DiscoverBlackUtil.isBlack(ip)) {
				return;
			}
			// An empty product marks the IP as blacklisted, so later events for it end at the
			// isBlack check above without another product lookup.
			String product = UpgradeCheck.getProduct(model);
			if (StringUtil.isEmpty(product)) {
				// unoffical or not support model or model error
				DiscoverBlackUtil.addBlack(ip);
				LOG.info(" Not support this model {} , {} ,skip", ip, model);
				return;
			}
			if ("0.0.0.0".equalsIgnoreCase(ip) || !InteAddressUtil.isIpv4Address(ip)) {
				LOG.info("bonjour : ip  {}  is error", ip);
				return;
			}
			// ip 正在处理 不在搜索 跳过
			if (prossingIp.contains(ip)) {
				return;
			}

			// 负责从操作系统中产生一次ip mac的解析如arp -a
			String mac = SystemProgramAgent.getMacFromIp(ip);

			// There is no retry here; the device is reconsidered only when a later event arrives.
			if (StringUtil.isEmpty(mac)) {
				LOG.info("bonjour : can not get mac for ip :{}", ip);
				return;
			}

			// mac 正在处理 不再搜索 跳过
			if (!prossingMac.contains(mac)) {
				// skip ip which has beeen discovery in recent discovery cycle
				if (DiscoveryUtil.needSkip(ip)) {
					LOG.info("bonjour : skip discover :{}", ip);
					return;
				}

				// Both marks are set before submission so that events arriving while the task
				// waits in the queue are already skipped.
				prossingIp.add(ip);
				prossingMac.add(mac);

				// A copy is needed because ip is reassigned above, so the lambda cannot capture
				// it.
				String finalIp = ip;
				try {
				bonjourService.execute(() -> {
					try {
						// The description URL is built by substituting this IP for the {switchip}
						// placeholder.
						DiscoveryDevices switchDesc = DiscoveryUtil.getSwitchDesc(finalIp,
								Constants.AVUI_DESC_URL.replace("{switchip}", finalIp), mac);
						if (switchDesc == null) {
							LOG.info("Can not get description for {} ,skip", finalIp);
							return;
						}
						switchDesc.setMacAddress(mac);
						switchDesc.setSwitchModel(model);
						// Checks run in order: supported AP list, then containing PR460X, then a
						// GS or MS prefix, else plain Switch.
						if (Constants.AP_SUPPORTED_LIST.contains(model))
							switchDesc.setDeviceType("AP");
						else if (model.contains("PR460X")) {
							switchDesc.setDeviceType("Router");
						} else if (model.startsWith("GS") || model.startsWith("MS"))
							switchDesc.setDeviceType("Smartswitch");
						else
							switchDesc.setDeviceType("Switch");
						responseListener.discoveryToDb(switchDesc,discoveryService,deviceService );

					} finally {
						// Runs on every exit, including a null description or an exception, so the
						// IP and MAC can be discovered again later.
						LOG.info("ip/mac : {} /{} process done", finalIp, mac);
						prossingMac.remove(mac);
						prossingIp.remove(finalIp);

					}

				});
				} catch (RejectedExecutionException e) {
					// AbortPolicy throws here once all 16 threads are busy and the 1000-slot queue
					// is full; the marks are released because the task will never reach its
					// finally block.
					LOG.info("bonjour : queue full, skip {} /{}", finalIp, mac);
					prossingMac.remove(mac);
					prossingIp.remove(finalIp);
				}

			} else {
				LOG.info("bonjour : ip/mac {} {}  is in process,skip", ip, mac);
			}

		}

	}
}
