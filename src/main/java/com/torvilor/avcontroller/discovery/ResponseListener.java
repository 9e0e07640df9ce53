/*
 * Handles SSDP discovery callbacks. Each discovered service goes to a bounded pool, where it is
 * filtered by the IP blacklist and the skip rules, turned into a DiscoveryDevices record, and
 * classified as AP, Router, Smartswitch or Switch by its model string. discoveryToDb then compares
 * the record with the stored discovery record for the same serial and either saves it, triggers an
 * upgrade check, or runs automatic setup with temporary credentials. saveTodb writes the discovery
 * record and copies base fields onto an existing device row. The apday0 set is shared by pool
 * threads and setup threads so that one delayed setup per serial runs at a time, and failure
 * callbacks feed a shared counter that restarts discovery at a limit.
 */
package com.torvilor.avcontroller.discovery;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.bonjour.DiscoverBlackUtil;
import com.torvilor.avcontroller.discovery.bonjour.SystemProgramAgent;
import com.torvilor.avcontroller.dto.TmpDevice;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.upgrade.UpgradeDesc;
import com.torvilor.avcontroller.utils.ThreadFactoryBuilder;
import com.torvilor.avcontroller.utils.VersionUtils;

import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.SsdpService;
import io.resourcepool.ssdp.model.SsdpServiceAnnouncement;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ResponseListener implements DiscoveryListener {

    private static Logger LOG = LoggerFactory.getLogger(ResponseListener.class);
    /**
     * Static, so every instance shares one count; failCounter sets it back to 0 each time it
     * restarts discovery.
     */
    private static AtomicLong failCount = new AtomicLong();
    /**
     * Keeps response handling off the SSDP callback thread: 3 core threads, up to 16, and a queue
     * of 1000. Extra threads are created only once the queue is full. When both are full, the
     * oldest queued response is dropped to make room, so a burst loses stale responses instead of
     * blocking.
     */
    ExecutorService discoveryResponseExector = new ThreadPoolExecutor(3, 16,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1000),
            new ThreadFactoryBuilder().setNameFormat("discoveryres-%d").build(),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Serials with a delayed setup in progress. The boolean from add() is the claim, so only the
     * response whose add succeeds goes on to the delayed setup for that serial.
     */
    Set<String> apday0 = ConcurrentHashMap.newKeySet();
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    @Inject
    DiscoveryService discoveryService;
    @Inject
    DeviceService deviceService;
    @Inject
    DiscoveryUtil discoveryUtil;
    @Inject
    SwitchInterface switchInterface;
    @Inject
    SwitchUpgradeService switchUpgradeService;

    Map<String, Long> cache = new HashMap<>();

    @Override
    public void onServiceDiscovered(SsdpService service) {
        // Stamped on the callback thread before queueing, so the time is that of receipt rather
        // than of when a pool thread picks the response up.
        service.setTime(System.currentTimeMillis());
        discoveryResponseExector.execute(() -> {
            try {

                // Blacklisted IPs are dropped silently; one way an IP gets here is the
                // unsupported-model branch below.
                if (DiscoverBlackUtil.isBlack(service.getRemoteIp().getHostAddress())) {
                    return;
                }

                if (DiscoveryUtil.needSkip(service.getRemoteIp().getHostAddress())) {
                    LOG.info("ssdp : skip discover :{}", service.getRemoteIp().getHostAddress());
                    return;
                }

                LOG.info("Found device: device:{}, location:{}", service.getSerialNumber(), service.getLocation());
                String mac = SystemProgramAgent.getMacFromIp(service.getRemoteIp().getHostAddress());

                DiscoveryDevices switchDesc = DiscoveryUtil.getSwitchDesc(service.getRemoteIp().getHostAddress(),
                        service.getLocation(), mac);

                String model = switchDesc.getSwitchModel();
                String product = UpgradeCheck.getProduct(model);
                // A model with no product mapping blacklists the IP, so later responses from it
                // stop at the first check without fetching the description again.
                if (StringUtil.isEmpty(product)) {
                    DiscoverBlackUtil.addBlack(switchDesc.getIpAddress());
                    LOG.info(" Not support this model {} , {} ,skip", switchDesc.getIpAddress(), model);
                    return;
                }
                // AP model strings are normalised. "X-Y" keeps only X; otherwise "X_Y" splits into
                // model X and firmware Y, e.g. MODEL_1.2.3 gives model MODEL and firmware 1.2.3.
                // Any other shape is left as it is.
                if (switchDesc.getSwitchModel().contains("WBE")) {
                    String[] switch_version = switchDesc.getSwitchModel().split("-");
                    if (switch_version.length == 2) {
                        switchDesc.setSwitchModel(switch_version[0]);
                    } else {
                        switch_version = switchDesc.getSwitchModel().split("_");
                        if (switch_version.length == 2) {
                            switchDesc.setSwitchModel(switch_version[0]);
                            switchDesc.setFwVersion(switch_version[1]);
                        }
                    }
                    switchDesc.setDeviceType("AP");

                } else if (switchDesc.getSwitchModel().contains("PR460X")) {
                    // Router model strings split on "_" the same way; without exactly one
                    // underscore the model is cut to its first six characters. The system name
                    // loses a " (...)" suffix, e.g. "Office (PR460X)" becomes "Office".
                    String[] router_version = switchDesc.getSwitchModel().split("_");
                    String[] systemname = switchDesc.getSystemName().split(" \\(");
                    if (router_version.length == 2) {
                        switchDesc.setSwitchModel(router_version[0]);
                        switchDesc.setFwVersion(router_version[1]);
                    } else {
                        String swtchmodel = switchDesc.getSwitchModel().substring(0, 6);
                        if (swtchmodel != null) {
                            switchDesc.setSwitchModel(swtchmodel);
                        }
                    }
                    if (systemname != null && systemname.length == 2) {
                        switchDesc.setSystemName(systemname[0]);
                    }
                    switchDesc.setDeviceType("Router");

                } else if (switchDesc.getSwitchModel().startsWith("GS") || switchDesc.getSwitchModel().startsWith("MS")) {
                    switchDesc.setDeviceType("Smartswitch");
                } else {
                    switchDesc.setDeviceType("Switch");
                }
                // Its boolean result is ignored here, and anything it throws ends in the catch
                // below, which only logs it.
                discoveryToDb(switchDesc, discoveryService, deviceService);


            } catch (Exception e) {
                LOG.error("ResponseListener discoveryToDb Exception Error", e);
            }
        });
    }

    /**
     * Returns false when it stops early (stack member redirected to its master, upgrade started,
     * or AP/router setup deferred) and true otherwise, including when switchDesc has no serial and
     * nothing is done. If there is no stored discovery record, a new one is saved. If the stored
     * status is 1, the upgrade and auto-setup path runs; any other status replaces the record.
     * Each path that reaches the end calls checkUpgrade once more.
     */
    public boolean discoveryToDb(DiscoveryDevices switchDesc, DiscoveryService discoveryService, DeviceService deviceService) {
        LOG.info("discoveryToDb:  switchDesc: {}", ONode.stringify(switchDesc));
        if (switchDesc != null
                && !StringUtil.isEmpty(switchDesc.getSerial())) {
            // An M43 serial that is not a known device may be a stack member. If a stacking master
            // lists it, the master's IP is moved to this response's IP when they differ,
            // getDeviceStatus is called on the master, and no discovery record is written for the
            // member.
            if (switchDesc.getSwitchModel().toUpperCase().startsWith("M43")) {
                //m43
                Device deviceBySn = deviceService.getDeviceBySn(switchDesc.getSerial());
                if (deviceBySn == null || StringUtil.isEmpty(deviceBySn.getSerial())) {
                    Device stackingmaster = deviceService.getStackingMasterByMember(switchDesc.getSerial());
                    if (stackingmaster != null) {
                        if (!stackingmaster.getIpAddress().equalsIgnoreCase(switchDesc.getIpAddress())) {
                            stackingmaster.setIpAddress(switchDesc.getIpAddress());
                            deviceService.updateBaseinfo(stackingmaster);
                        }

                        switchInterface.getDeviceStatus(stackingmaster, false);
                        return false;
                    }
                }
            }
            DiscoveryDevices devicebysn = discoveryService.getDiscoveryDeviceBySn(switchDesc.getSerial());
            LOG.debug("discoveryToDb devicebysn: {}", ONode.stringify(devicebysn));
            // A null result and a record with an empty serial both count as no record.
            if (devicebysn == null || StringUtil.isEmpty(devicebysn.getSerial())) {
                saveTodb(switchDesc, discoveryService, deviceService);
            } else {
                LOG.info("get devicebysn: {}", devicebysn);
                if (devicebysn != null) {
                    if (devicebysn.getStatus() == 1) {
                        boolean avui2xNeedUpgrade = false;
                        UpgradeDesc upgradeDesc = UpgradeCheck.getUpgradeDesc(switchDesc.getSwitchModel());
                        LOG.info("discoveryToDb: upgradeDesc: {} ", ONode.stringify(upgradeDesc));
                        if (upgradeDesc != null) {
                            // GS, MS, PR460X and WBE models compare the package version with the
                            // minimum AVUI version; other models compare the AVUI version. Without
                            // an upgrade description the flag stays false.
                            if (switchDesc.getSwitchModel().startsWith("GS") || switchDesc.getSwitchModel().startsWith("MS") ||
                                    switchDesc.getSwitchModel().contains("PR460X") || switchDesc.getSwitchModel().startsWith("WBE")) {
                                avui2xNeedUpgrade = VersionUtils.needUpgrade(switchDesc.getPackageVersion(), upgradeDesc.getAvuiminversion());
                            } else {
                                avui2xNeedUpgrade = VersionUtils.needUpgrade(switchDesc.getAvuiVersion(), upgradeDesc.getAvuiminversion());
                            }
                            LOG.debug("discoveryToDb: avui2xNeedUpgrade: {} ", avui2xNeedUpgrade);
                        }
                        // Models other than APs and routers that are below the minimum are saved,
                        // sent to checkUpgrade and stop here, so no setup happens on this
                        // response.
                        if (avui2xNeedUpgrade && !switchDesc.getSwitchModel().contains("WBE")
                                && !switchDesc.getSwitchModel().contains("PR460X")) {
                            saveTodb(switchDesc, discoveryService, deviceService);
                            switchUpgradeService.checkUpgrade(switchDesc);
                            return false;
                        }
                        //device sync && upgrade.
                        if (switchDesc.getSwitchModel().contains("WBE") || switchDesc.getSwitchModel().contains("PR460X")) {
                            String version = switchDesc.getFwVersion();
                            // When the version contains a V, its first character is dropped, e.g.
                            // V1.2.3 becomes 1.2.3.
                            if (version.contains("V")) {
                                version = version.substring(1);
                            }
                            // If an upgrade is still needed after checkUpgrade, setup is deferred
                            // until a later response reports the new version. A model with no
                            // upgrade description needs none and goes on to setup.
                            switchUpgradeService.checkUpgrade(switchDesc);
                            if (upgradeDesc != null && VersionUtils.needUpgrade(switchDesc.getSwitchModel(), version, switchDesc.getAvuiVersion(), upgradeDesc.getVersion(), upgradeDesc.getAvuiVersion())) {
                                return false;
                            }
                        }

                        //tmp device credentials, used to set up the device
                        LOG.info("auto setup  :{}", devicebysn.getIpAddress());
                        try {
                            // Temporary credentials are looked up by serial and IP; setup only
                            // runs when they exist.
                            TmpDevice tmpPas = DiscoveryUtil.getTmpPas(devicebysn.getSerial(), devicebysn.getIpAddress());
                            LOG.debug("Upgrade tmpPas :{}", ONode.stringify(tmpPas));
                            if (tmpPas == null) {
                                //no tmp credentials, nothing to set up
                            } else {
                                // The serial is added before the 30 s sleep so that parallel
                                // responses skip this device; the add itself is the check, so
                                // only one of them goes on. The sleep blocks this pool thread for
                                // its whole duration. The serial is removed when the setup thread
                                // ends, also when its setup throws.
                                if ((switchDesc.getSwitchModel().contains("WBE")
                                        || switchDesc.getSwitchModel().contains("PR460X")) && apday0.add(switchDesc.getSerial())) {
                                    try {
                                        LOG.info("upgrade && onboard AP  delay 70s {} , {}", switchDesc.getIpAddress(), switchDesc.getSerial());
                                        Thread.sleep(30 * 1000);
                                        // Setup runs on its own unpooled thread: it saves the
                                        // record, sets up the device with the temporary
                                        // credentials, removes the discovery record unless the
                                        // stored type is router (so a router keeps its record),
                                        // and drops the credentials.
                                        Thread newThread = new Thread(() -> {
                                            LOG.info("Thread apday0 start");
                                            try {
                                                saveTodb(switchDesc, discoveryService, deviceService);
                                                deviceService.setUp(switchDesc.getSerial(), tmpPas.getUserName(), tmpPas.getPass(), tmpPas.getSiteId());

                                                if (!devicebysn.getDeviceType().equalsIgnoreCase("router")) {
                                                    discoveryService.removeBySeral(devicebysn.getSerial());
                                                }
                                                DiscoveryUtil.removeTmpPas(devicebysn.getSerial());
                                            } finally {
                                                apday0.remove(devicebysn.getSerial());
                                            }
                                            LOG.info("apday0 removed");
                                        });
                                        newThread.start();
                                    } catch (InterruptedException e) {
                                        LOG.error("new", e);
                                        // Restore interrupted state...
                                        Thread.currentThread().interrupt();
                                    }
                                } else if (!apday0.contains(devicebysn.getSerial())) {
                                    if (devicebysn.getDeviceType().equalsIgnoreCase("SmartSwitch")) {
                                        //for smartswitch, check upgrade finish or not.
                                        UpgradeTaskDetail checkSucess = switchUpgradeService.getUpgradeTaskDetail(tmpPas);
                                        // A smart switch is set up only once its upgrade task
                                        // reports "update finish" (case ignored), and the same
                                        // add() claim keeps it to one delayed setup per serial.
                                        if (checkSucess != null && checkSucess.getRes() != null && checkSucess.getRes().equalsIgnoreCase("update finish")
                                                && apday0.add(switchDesc.getSerial())) {
                                            Thread.sleep(30 * 1000);
                                            Thread newThread = new Thread(() -> {
                                                LOG.info("SmartSwitch Tempdevice detail {}", ONode.stringify(tmpPas));
                                                try {
                                                    saveTodb(switchDesc, discoveryService, deviceService);
                                                    deviceService.setUp(switchDesc.getSerial(), tmpPas.getUserName(), tmpPas.getPass(), tmpPas.getSiteId());
                                                    DiscoveryUtil.removeTmpPas(devicebysn.getSerial());
                                                } finally {
                                                    apday0.remove(devicebysn.getSerial());
                                                }
                                            });
                                            newThread.start();
                                        }

                                    } else {
                                        // Other types are set up at once on the pool thread, with
                                        // no delay.
                                        saveTodb(switchDesc, discoveryService, deviceService);
                                        deviceService.setUp(switchDesc.getSerial(), tmpPas.getUserName(), tmpPas.getPass(), tmpPas.getSiteId());
                                        if (!devicebysn.getDeviceType().equalsIgnoreCase("router")) {
                                            discoveryService.removeBySeral(devicebysn.getSerial());
                                        }
                                        DiscoveryUtil.removeTmpPas(devicebysn.getSerial());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors thrown on this thread, though not those inside the setup
                            // threads started above, replace the discovery record with this
                            // response.
                            LOG.error("auto  setup  error", e);
                            discoveryService.removeBySeral(devicebysn.getSerial());
                            saveTodb(switchDesc, discoveryService, deviceService);
                        }


                    } else {
                        discoveryService.removeBySeral(devicebysn.getSerial());
                        saveTodb(switchDesc, discoveryService, deviceService);
                    }
                } else {
                    saveTodb(switchDesc, discoveryService, deviceService);
                }

            }

            switchUpgradeService.checkUpgrade(switchDesc);
        }
        return true;
    }

    /**
     * Saves the response as a discovery record marked "ssdp". When a device row with a non-empty
     * serial exists for the same serial, its model, IP, MAC, versions, type, stacking and base MAC
     * are copied from the response and updated. Both branches of the lookup compute needsync the
     * same way, so the discovery lookup does not change the outcome.
     */
    public static void saveTodb(DiscoveryDevices switchDesc, DiscoveryService discoveryService, DeviceService deviceService) {
        Device deviceBySn;
        boolean needsync = false;
        DiscoveryDevices discoveryDeviceBySn = discoveryService.getDiscoveryDeviceBySn(switchDesc.getSerial());
        if (discoveryDeviceBySn == null) {
            deviceBySn = deviceService.getDeviceBySn(switchDesc.getSerial());
            if (deviceBySn != null && !StringUtil.isEmpty(deviceBySn.getSerial())) {
                needsync = true;
            }
        } else {
            deviceBySn = deviceService.getDeviceBySn(switchDesc.getSerial());
            if (deviceBySn != null && !StringUtil.isEmpty(deviceBySn.getSerial())) {
                needsync = true;
            }
        }
        // Set before saving, so the stored record carries its source.
        switchDesc.setFrom("ssdp");
        discoveryService.saveDiscoveryDevice(switchDesc);

        if (needsync) {
            deviceBySn.setSwitchModel(switchDesc.getSwitchModel());
            deviceBySn.setIpAddress(switchDesc.getIpAddress());
            deviceBySn.setMacAddress(switchDesc.getMacAddress());
            deviceBySn.setFwVersion(switchDesc.getFwVersion());
            deviceBySn.setAvuiVersion(switchDesc.getAvuiVersion());
            deviceBySn.setPackageVersion(switchDesc.getPackageVersion());
            deviceBySn.setDeviceType(switchDesc.getDeviceType());
            deviceBySn.setStacking(switchDesc.getStacking());
            deviceBySn.setBaseMac(switchDesc.getBaseMac());
            int update = deviceService.updateBaseinfo(deviceBySn);
            LOG.info("sync device change to device table:{} {}", deviceBySn.getSerial(), update);
        }
    }


    @Override
    public void onServiceAnnouncement(SsdpServiceAnnouncement announcement) {
        LOG.info("Service announced something: " + announcement);
    }

    @Override
    public void onFailed(Exception ex) {

        // A SocketException counts twice toward the restart limit; other failures count once.
        if (ex instanceof SocketException) {
            failCounter(2);
        } else {
            failCounter();
        }

        LOG.error("Service discover onFailed: ", ex);
    }

    @Override
    public void onFailedAndIgnored(Exception ex) {
        LOG.error("Service discover onFailedAndIgnored: ", ex);
        // Counts once toward the restart limit, the same as a non-socket failure in onFailed.
        failCounter();
    }

    private void failCounter() {
        failCounter(1);
    }

    /**
     * Adds t atomically, and the call whose total reaches Constants.DISCOVERY_MAX_FAIL_TIMES
     * resets the count and restarts discovery. For example, with a limit of 10 and a count of 9,
     * one SocketException brings the count to 11, which also triggers the restart.
     */
    private void failCounter(int t) {
        long l = failCount.addAndGet(t);
        LOG.info("ssdp send fail :{}", l);
        if (l >= Constants.DISCOVERY_MAX_FAIL_TIMES) {
            failCount.set(0);
            discoveryUtil.resetartDiscovery();
        }
    }

}
