/*
 * Periodically checks whether the current site's devices are reachable and records their status
 * changes. init stops any earlier schedule, clears unsupported switches, optionally marks devices
 * offline and waits for the current account. It then runs a fixed-delay task that bumps the static
 * counter, swaps device user tokens, calls offlineCheck and, on every 30th run, pushes the site
 * time setting. offlineCheck handles devices in parallel: it skips upgrading devices, derives a
 * probe status (1 online, 2 offline) and applies timeouts to stored statuses 3, 5 and 7. While it
 * holds the serial in DEVICES_IN_SYNC_FROM_OFFLINE_CHECKER, it writes changes and starts follow-up
 * syncs.
 */
package com.torvilor.avcontroller.offlineCheck;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.TimeSettingDTO;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.SiteUserTokens;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.OfflineCheckInterface;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.service.impl.AccountServiceImpl;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.service.impl.DeviceServiceImpl;
import com.torvilor.avcontroller.utils.CacheUtils;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class OfflineCheckService implements OfflineCheckInterface {

    /**
     * Maps a device serial to the name of the worker thread currently writing its status.
     * putIfAbsent gives each serial at most one writer across overlapping runs, and the finally
     * block removes the entry.
     */
    public static ConcurrentHashMap<String, String> DEVICES_IN_SYNC_FROM_OFFLINE_CHECKER = new ConcurrentHashMap<>();

    @Inject
    SwitchInterface switchInterface;

    @Inject
    DeviceService deviceService;

    @Inject
    SwitchUpgradeService upgradeServicel;

    /**
     * Replaced on every init call; stopScheduler shuts down the previous instance first, so only
     * one schedule runs.
     */
    ScheduledThreadPoolExecutor scheduled;
    private static Logger LOG = LoggerFactory.getLogger(OfflineCheckService.class);
    // if mod(counter, 5) == 0 then checkOffline require DeviceStatus
    static int counter = 0;
    @Inject
    private SiteService siteService;


    /**
     * Read from Config.db1 when the service is constructed, and used here only by the logging
     * queries in offlineCheck.
     */
    DbContext db1 = Config.db1;


    /**
     * Probes every device of ComponentManager.currentSiteId, or only APs when apUpdateReq is true.
     * Devices run on parallel stream threads, so the per-device body must leave the thread name
     * restored and the sync map entry released on every exit path. A null device list means no
     * device is checked.
     */
    @Override
    public void offlineCheck(boolean apUpdateReq) {
        List<Device> all = deviceService.list(ComponentManager.currentSiteId);
        LOG.info("check offline : {} devcice wait to check \napUpdateReq:{}, \n Devices: {} ", all == null ? 0 : all.size(),apUpdateReq, ONode.stringify(all));
        Set<String> devicesSupported = Set.of("Switch", "AP");

        // debug logging only
        try {
            // These two queries only feed the log lines below: switches and APs with no failed
            // login, plus guest tokens for the site. A SQLException is logged and the status check
            // still proceeds.
            List<Device> deviceList = db1.table("device")
                    .whereEq("site_id", ComponentManager.currentSiteId)
                    .andIn("device_type", devicesSupported)
                    .andEq("failed_login", 0)
                    .selectList("*", Device.class);

            List<SiteUserTokens> siteUserTokensList = db1.table("site_user_tokens")
                    .whereEq("site_id", ComponentManager.currentSiteId)
                    .andEq("user_name", "guest")
                    .selectList("*", SiteUserTokens.class);

            LOG.info("SDP: offline checker: --- deviceList: {}", deviceList);
            LOG.info("SDP: offline checker: --- siteUserTokensList: {}", siteUserTokensList);

        } catch (SQLException e) {
            LOG.error("handled SQLException ", e);
        }

        if (all != null) {

            if (apUpdateReq) {
                all = all.stream()
                    .filter(apDevice -> apDevice.getDeviceType().equalsIgnoreCase("AP"))
                    .collect(Collectors.toList());
            }

            // Each worker thread is renamed to serial plus timestamp so log lines identify the
            // device. The same name is stored in the sync map, and the old name is restored before
            // every return.
            all.parallelStream().forEach(d -> {

                String oldThreadName = Thread.currentThread().getName();
                String updatedThreadName = d.getSerial() + "-" + LocalDateTime.now();
                Thread.currentThread().setName(updatedThreadName);

                LOG.info("check offline : {} {}", d.getSerial(), d.getIpAddress());
                // Upgrade status 1 or 2 skips the device entirely, so its stored status is left
                // untouched while it upgrades.
                UpgradeTaskDetail upgradeTaskDesc = upgradeServicel
                        .getUpgradeTaskDesc(d.getSerial());
                if (upgradeTaskDesc != null
                        && (upgradeTaskDesc.getStatus() == 1
                        || upgradeTaskDesc.getStatus() == 2)) {
                    LOG.info("device is in upgrade status {},skip check offline  : {} {}"
                             , upgradeTaskDesc.getStatus(),
                             d.getSerial(), d.getIpAddress());
                    Thread.currentThread().setName(oldThreadName);
                    return;
                }

                // 1 = online, 2 = offline
                int status = 1;

                // device is in login failed status; only switches are probed for reachability
                if (d.getFailedLogin() == 1) {
                    // For a device with a failed login, APs and Routers count as online without
                    // probing. Any other type is probed by fetching its description from
                    // AVUI_DESC_URL with its IP filled in, and a null description means offline
                    // (2).
                    if (d.getDeviceType().equalsIgnoreCase("AP")
                            || d.getDeviceType().equalsIgnoreCase("Router")) {
                        status = 1;
                    } else {
                        String url = Constants.AVUI_DESC_URL
                                .replace("{switchip}", d.getIpAddress());
                        DiscoveryDevices switchDesc = DiscoveryUtil.getSwitchDesc(d.getIpAddress(),
                                url, "");
                        if (switchDesc != null) {
                            status = 1;
                        } else {
                            status = 2;
                        }
                    }
                } else if (d.getStatus() != 3 &&
                        d.getStatus() != 4 &&
                        d.getStatus() != 5 &&
                        d.getStatus() != 6 &&
                        d.getStatus() != 7) { // device is in normal status
                    // In normal status, every non-AP type takes the full status from
                    // getDeviceStatus.
                    if (!d.getDeviceType().equals("AP")) {
                        status = switchInterface.getDeviceStatus(d);
                        LOG.info("check offline deviceStatus device: {} status: {}", d.getSerial(), status);
                    } else if (d.getDeviceType().equals("AP")) {
                        // APs use the full status call only on every fifth scheduled run or on an
                        // AP update request. For example, counter 10 triggers getDeviceStatus,
                        // while counters 11 to 14 use the lighter deviceName call.
                        if (counter % 5 == 0 || apUpdateReq) {
                            status = switchInterface.getDeviceStatus(d);
                            LOG.info("check offline DeviceStatus deviceSerial: {} status: {}", d.getSerial(), status);
                        } else {
                            Msg resp = switchInterface.deviceName(d);
                            LOG.info("check offline deviceName device: {} resp: {}", d.getSerial(), resp);
                            // Response code 0 means online. A login-failure code still counts as
                            // reachable (1), but the device is flagged through signFailedLogin.
                            // Any other code means offline.
                            if (resp.getResp().getRespCode() == 0) {
                                status = 1;
                            } else if (Constants.LOGIN_FAILED_CODES_SET.contains(resp.getResp().getRespCode())) {
                                status = 1;
                                switchInterface.signFailedLogin(d);
                            } else {
                                status = 2;
                            }
                        }

                    }

                } else if (d.getStatus() == 7) {

                    // Status 7 is left alone while a post-reboot status check is scheduled for the
                    // serial. Otherwise, once PROVISIONING_WAIT_TIMEOUT milliseconds have passed
                    // since the last sync or provision update, the device is marked 6.
                    if (DeviceServiceImpl.scheduledFutureDeviceStatusCheckMap.containsKey(
                        d.getSerial())) {
                        LOG.info("ignore offline checker as device {} is rebooting ",
                                 d.getSerial());
                    } else {
                        if (LocalDateTime.now().isAfter(
                            d.getLastSyncProvisionUpdatedAsLocalDateTime().plus(
                                Constants.PROVISIONING_WAIT_TIMEOUT,
                                ChronoUnit.MILLIS))) {
                            deviceService.signDeviceStatus(
                                d.getSerial(),
                                6);
                        }
                    }

                } else if (d.getStatus() == 5 ||
                    d.getStatus() == 3) {

                    // For statuses 3 and 5 with no scheduled status check, the timeout depends on
                    // onboarding. A device that is not onboarded (0) uses the provisioning timeout
                    // and becomes 6; an onboarded one (1) uses SYNC_WAIT_TIMEOUT and becomes 4.
                    // Any other value is only logged.
                    if (DeviceServiceImpl.scheduledFutureDeviceStatusCheckMap.containsKey(
                        d.getSerial())) {
                        LOG.info("Reset tracking the device status {}", d.getSerial());
                    } else {
                        LOG.info("checking sync timeout for device {}", ONode.stringify(d));
                        // not onboarded: mark as timed out once the provisioning wait has passed
                        if(d.getOnboardedStatus() == 0){
                            if (LocalDateTime.now().isAfter(
                                d.getLastSyncProvisionUpdatedAsLocalDateTime().plus(
                                    Constants.PROVISIONING_WAIT_TIMEOUT, ChronoUnit.MILLIS))) {
                                deviceService.signDeviceStatus(d.getSerial(),
                                                               6);
                            }

                        }else if(d.getOnboardedStatus() == 1){
                            if (LocalDateTime.now().isAfter(
                                d.getLastSyncProvisionUpdatedAsLocalDateTime().plus(
                                    Constants.SYNC_WAIT_TIMEOUT, ChronoUnit.MILLIS))) {
                                deviceService.signDeviceStatus(d.getSerial(),
                                                               4);
                            }
                        }else{
                            LOG.error("Invalid onboarded status value {}", d.getOnboardedStatus());
                        }
                    }

                }


                // The branches for stored statuses 3, 5 and 7 never change the local status, so it
                // is still 1 when it reaches this point.
                LOG.info("check offline: serial:{}, d.getStatus() :{}, status:{}",
                         d.getSerial(),
                         d.getStatus(), status);
                // putIfAbsent returns the holder's thread name when another worker is already
                // writing this serial. In that case the device is skipped, so two threads never
                // sign its status at once.
                String runningThreadName = DEVICES_IN_SYNC_FROM_OFFLINE_CHECKER.putIfAbsent(d.getSerial(), updatedThreadName);
                if (runningThreadName != null) {
                    LOG.info(
                        "device already running offline checker sync with thread {}",
                        runningThreadName);
                    Thread.currentThread().setName(oldThreadName);
                    return;
                }
                try {
                    // finally removes the entry and restores the thread name, even if a call throws.

                    if (d.getDeviceType().equalsIgnoreCase("Switch")
                            || d.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                        // Switches are written only when the probe differs from the stored status.
                        // A switch stored as 3, 5 or 7 reaches this point with probe 1, so it is
                        // signed as 1 through the else branch below.
                        if (status != d.getStatus()) {
                            if (status == 2) {

                                // Going offline takes two consecutive offline probes. For example,
                                // run A probes 2 while the cache holds 1, so it only logs and
                                // caches 2; run B probes 2 again, finds 2 in the cache and writes
                                // the offline status.
                                if (CacheUtils.getDeviceLastOffline(d.getSerial()) == 2) {
                                    deviceService.signDeviceStatus(d.getSerial(), status);
                                    LOG.info("check offline: status change  :{} :{}",
                                             d.getSerial(), status);
                                } else {
                                    LOG.info("check offline: status change  to 2 ,one times");
                                }
                            } else {
                                deviceService.signDeviceStatus(d.getSerial(), status);
                            }

                            // A switch that comes back online is resynced unless it is in failed
                            // login, has sync status 4, or has status 3 with a profile still
                            // sending. Sync status goes to 3, then guest users and users are
                            // synced. Because && short-circuits, a failed guest sync skips the
                            // user sync and leaves status 3; only when both succeed does it become
                            // 1.
                            if (status == 1 && d.getFailedLogin() != 1 &&
                                    d.getSyncStatus() != 4 &&
                                    (d.getSyncStatus() != 3 || !CacheUtils
                                            .isProfileSending(d.getSerial()))) {
                                deviceService.signDeviceSyncStatus(d.getSerial(),
                                                                   3);

                                if (deviceService.switchSiteGuestUserSyncCall(d.getSiteId(),
                                                                              d.getSerial(), false) &&
                                        deviceService.switchSiteUserSyncCall(d.getSiteId(),
                                                                             d.getSerial(), false)) {
                                    deviceService.signDeviceSyncStatus(d.getSerial(),
                                                                       1);
                                }
                                if (status == 1
                                        && d.getFailedLogin() != 1) {
                                    deviceService.syncTime(d.getSerial(), d.getSiteId(), false);
                                }
                            }
                        } else {
                            LOG.info("check offline: status not change :{}", d.getSerial());
                        }
                        // The probe result is cached on every run, changed or not, so the
                        // two-probe rule above always compares against the previous run.
                        CacheUtils.setDeviceLastOffline(d.getSerial(), status);
                    } else {
                        // Non-switch devices in stored statuses 3 to 6 are not updated. Status 7
                        // is not excluded here, but a probe of 1 with stored 7 matches neither
                        // branch, so nothing is written.
                        if (d.getStatus() != 3 &&
                            d.getStatus() != 4 &&
                            d.getStatus() != 5 &&
                            d.getStatus() != 6) {
                            // Unlike switches, any other device type is marked offline after a
                            // single offline probe.
                            if (status != d.getStatus() &&
                                status == 2) {
                                deviceService.signDeviceStatus(d.getSerial(), status);
                            } else if (status != d.getStatus() &&
                                    status ==
                                            1 &&
                                    d.getStatus() ==
                                            2) {
                                // Recovery from 2 to 1 sets an AP to 3 and runs syncAp on a new
                                // thread, so the parallel stream worker is not held by the sync.
                                // Any other type is set to 1, and a Router also gets its time
                                // synced.
                                if (d.getDeviceType()
                                        .equalsIgnoreCase("AP")) {
                                    deviceService.signDeviceStatus(d.getSerial(),
                                            3);
                                    new Thread(() -> {
                                        LOG.info("AP and Router SYNC: During Offline Check.");
                                        if (d.getDeviceType().equalsIgnoreCase("AP"))
                                            deviceService.syncAp(d.getSerial());
                                    }).start();
                                } else {
                                    deviceService.signDeviceStatus(d.getSerial(), status);
                                    if (d.getDeviceType()
                                        .equalsIgnoreCase("Router")) {
                                        deviceService.syncTime(d.getSerial(), d.getSiteId(), false);
                                    }
                                }

                                LOG.debug("check offline: status change  :{} :{}", d.getSerial(),
                                        status);
                            } else {
                                LOG.debug("check offline: status not change :{}", d.getSerial());
                            }
                        }
                    }
                } finally {
                    // Runs on every path after the entry was claimed, including exceptions, so a
                    // failure cannot leave the serial blocked for later runs.
                    DEVICES_IN_SYNC_FROM_OFFLINE_CHECKER.remove(d.getSerial());
                    Thread.currentThread().setName(oldThreadName);
                }
            });
        }
    }


    /**
     * Does nothing when Config.TASK_SWITCH is false. If the current account is still missing after
     * two minutes of 100 ms polls, or the wait is interrupted, init returns with the new executor
     * created but no task scheduled.
     */
    @Override
    public void init(Long initialDelay, boolean offlineSkip) {
        if (!Config.TASK_SWITCH) {
            return;
        }
        this.stopScheduler();

        scheduled = new ScheduledThreadPoolExecutor(2);

        // Captured by the scheduled task and never changed, so scheduled checks cover every device
        // type and APs follow the every-fifth-run rule.
        boolean updateRequired = false;
        deviceService.clearNotSupportSwitch();

        if (!offlineSkip) {
            deviceService.makeDevicesOffline();
        }

        // wait until account is instantiated
        long startTime = System.currentTimeMillis();
        while(AccountServiceImpl.GET_CURRENT_ACCOUNT() == null) {
            if (System.currentTimeMillis() - startTime > TimeUnit.MINUTES.toMillis(2)) {
                LOG.error("Timeout waiting for account initialization.");
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOG.error("handled InterruptedException ", e);
                return;
            }
        }

        scheduled.scheduleWithFixedDelay(() -> {
            try {
                // The counter is static and shared with offlineCheck's AP rule. It wraps to 0 at
                // Integer.MAX_VALUE rather than overflowing to a negative value.
                if (counter == Integer.MAX_VALUE) {
                    counter = 0;
                } else {
                    counter++;
                }
                deviceService.checkAndSwapDeviceUserTokens(ComponentManager.currentSiteId);
                offlineCheck(updateRequired);

                // periodically push a custom time setting to all devices of the site
                if (counter > 0 && counter % 30 == 0) {
                    // Runs when the counter is a positive multiple of 30, such as 30 or 60. A type
                    // 2 time setting is sent to every device of the site, and any failure here is
                    // logged on its own without affecting the offline check.
                    try {
                        List<Device> all = deviceService.list(ComponentManager.currentSiteId);
                        TimeSettingDTO timesetting = siteService
                                .getTimesetting(ComponentManager.currentSiteId);
                        if (timesetting != null && timesetting
                                .getType() == 2) {
                            LOG.info("sync timesetting for site {} ", ComponentManager.currentSiteId);
                            for (Device device : all) {
                                switchInterface.setTime(device.getSerial(), timesetting);
                            }
                        }
                    } catch (Exception e1) {
                        LOG.error("sync timesetting error", e1);
                    }
                }
            } catch (Exception e) {
                // Catching everything keeps the schedule alive, because a
                // ScheduledThreadPoolExecutor suppresses all later runs of a task once one run
                // throws. With a fixed delay, each run starts OFFLINE_CHECK_INTERVAL milliseconds
                // after the previous run ends.
                LOG.error("handled general exception ", e);
            }
        }, initialDelay, Constants.OFFLINE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);

    }

    @Override
    public void stopScheduler() {
        // shutdownNow also interrupts a check that is still running. The call is skipped when no
        // executor exists or it is already shut down.
        if (scheduled != null && !scheduled.isShutdown()) {
            scheduled.shutdownNow();
        }
    }
}
