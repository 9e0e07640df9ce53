/*
 * Runs first-time setup for the "admin" account and reports progress through the static fields
 * below. There are two paths: one imports a site file, the other creates a default site from the
 * guide form. Both read the admin row and refuse to run when its onboarding flag is already set.
 * Both claim the account by writing a hashed password only where the stored password is empty. The
 * form path then returns while two background threads finish device work: one sets up devices that
 * need no upgrade, and the other polls the upgrade task and drives initRate and initStep to their
 * final values.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.TmpDevice;
import com.torvilor.avcontroller.dto.UpgradeDto;
import com.torvilor.avcontroller.dto.UpgradeInfo;
import com.torvilor.avcontroller.pojo.Account;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.GuideDevice;
import com.torvilor.avcontroller.pojo.InitGuide;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.UpgradeTask;
import com.torvilor.avcontroller.pojo.UserSiteMapper;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.GuideService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.telnet.SwitchUpgradeUtil;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.MD5Utils;
import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Inject;
import org.noear.solon.aspect.annotation.Service;
import org.noear.solon.core.handle.UploadedFile;
import org.noear.solon.data.annotation.Tran;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class GuideServiceImpl implements GuideService {
    /**
     * Shared database handle from Config; every query in this class goes through it.
     */
    DbContext db1 = Config.db1;
    private static Logger LOG = LoggerFactory
            .getLogger(GuideServiceImpl.class);
    @Inject
    SiteService siteService;

    @Inject
    ProfileService profileService;

    @Inject
    DiscoveryService discoveryService;

    @Inject
    DeviceService deviceService;

    @Inject
    SwitchUpgradeUtil upgradeUtil;
    @Inject
    SwitchInterface switchInterface;

    @Inject
    SwitchUpgradeService switchUpgradeService;

    @Inject
    private AccountService accountService;

    @Inject
    ComponentManager componentManager;


    /**
     * True while a setup run is active. The import path refuses to start while it is true, and the
     * poller thread stops once it turns false.
     */
    public static volatile boolean initRunning = false;
    /**
     * Set by the no-upgrade setup thread in its finally block, so it becomes true whether that
     * thread's work succeeded or failed.
     */
    public static volatile boolean noNeedUpgradeDone = false;
    /**
     * In this class it is set only by the poller thread, when it ends the run with the rate at
     * 100.
     */
    public static volatile  boolean initDone = false;
    /**
     * Counts devices handed to setup work. It grows by the size of each device list and drops by
     * one for each device whose upgrade preparation throws.
     */
    public static AtomicInteger initFlag = new AtomicInteger(0);
    /**
     * Setup stage: 1 when the run starts, 2 after the account is claimed, 3 after the site is
     * added, 4 after profiles are moved, and 6 when the poller finishes.
     */
    public static volatile int initStep = 0;
    /**
     * Progress percentage. Starting from 0 with no device needing an upgrade, the form path
     * reaches 2 + 2 + 60 + 5 + 5 = 74, then the poller sets it to 100.
     */
    public static volatile int initRate = 0;
    /**
     * Time-based share of progress computed by the poller: 80 points spread over ten minutes since
     * startTime.
     */
    public static volatile int timeRate = 0;
    /**
     * Epoch milliseconds when the current run began; the poller measures elapsed time from it.
     */
    public static volatile long startTime = 0;
    /**
     * Id of the upgrade task for devices that need an upgrade; the poller treats 0 as nothing left
     * to wait for. It is volatile because the poller thread reads it and resets it to 0.
     */
    volatile long upgradeTaskId = 0;

    /**
     * Synchronized so concurrent adds through this method do not lose updates. The result is
     * capped at 100, so 97 plus 5 gives 100.
     */
    private static synchronized void addInitRate(int delta) {
        initRate = Math.min(initRate + delta, 100);
    }

    /**
     * Uses the same class lock as addInitRate, so a set cannot interleave with an add.
     */
    private static synchronized void setInitRate(int rate) {
        initRate = rate;
    }

    /** 
    * @Description: import site file
    */
    @Override
    @Tran
    public void initguide(UploadedFile file, InitGuide initGuide) throws Exception{
        // Checks the running flag, then the admin account, then imports the site file with its
        // import password; a non-zero import response code is rethrown as the FlowException code.
        // On success the admin is linked to the imported site as ADMIN. The account is then
        // claimed by storing the uppercased hash from MD5Utils and setting onboarding to 1. The
        // @Tran annotation runs the method's database work inside a transaction.
        LOG.info("GuideServiceImpl initguide {},{},{},{}",
                file, initGuide.getSiteName(),initGuide.getSiteDesc(),initGuide.getSiteType());
        // Only one import runs at a time; a second caller gets USER_WAS_ONBOARDING while the flag
        // is set.
        if(initRunning) {
            throw new FlowException(ErrorCode.USER_WAS_ONBOARDING);
        }
        startTime = System.currentTimeMillis();
        initRunning = true;
        initStep = 1;
        Account account = null;
        try {
            account = db1.table("account").whereEq("user_name", "admin").selectItem("*", Account.class);
            LOG.info("GuideServiceImpl initguide b details from account db {}", ONode.stringify(account));
        } catch (SQLException throwables) {
            LOG.debug("GuideServiceImpl initguide SQLException",  throwables);
            // Cleared before throwing, so a later attempt is not refused as already running.
            initRunning = false;
            throw new FlowException(ErrorCode.UNKONOW_ERROR);
        }
        // A non-zero onboarding value means setup has already completed for this account.
        if(account.getOnboarding() != 0){
            initRunning = false;
            throw new FlowException(ErrorCode.USER_WAS_ONBOARD);
        }

        Msg msg = siteService.importSite(file, initGuide.getImportPass(), true);
        if(msg.getResp().getRespCode() != 0) {
            initRunning = false;
            throw new FlowException(msg.getResp().getRespCode());
        }
        // The admin is linked only when the import response carries a siteId; a non-numeric siteId
        // fails the call with DATA_PARSE_ERROR.
        if (account != null && msg.containsKey("siteId")) {
            try {
                long siteId = Long.parseLong(msg.get("siteId").toString());
                accountService.createUserSiteMapper(new UserSiteMapper(account.getId(), siteId,
                                UserType.ADMIN, true, false))
                        .orElseThrow(() -> new FlowException(ErrorCode.FAILED_USER_SITE_MAPPER_CREATION));
            } catch (NumberFormatException numberFormatException) {
                LOG.error("handled NumberFormatException for user: {}", "admin", numberFormatException);
                throw new FlowException(ErrorCode.DATA_PARSE_ERROR);
            }
        }

        String pwd = MD5Utils.stringToHashcode(initGuide.getUserPass()).toUpperCase();
        // The empty-password condition makes the claim one-shot: once a password is set, this
        // update matches no row and returns 0.
        int update = db1.table("account").whereEq("user_name", "admin")
                .andEq("password", "")
                .set("password", pwd)
                .set("onboarding", 1)
                .update();
        LOG.info("GuideServiceImpl initguide details update to db {}",  ONode.stringify(update));
        accountService.getCurrentUser();
        // Zero rows updated means the password was already set, which is reported as
        // USER_WAS_ONBOARD.
        if(update == 0){
            initRunning = false;
            throw new FlowException(ErrorCode.USER_WAS_ONBOARD);
        }
        initRunning = false;
    }

    /** 
    * @Description: initial guide
    */
    @Override
    public void initguide(InitGuide initGuide) throws FlowException, Exception{
        // Claims the admin account, creates the default site from the form and prepares discovered
        // devices. It returns before device setup and upgrades finish, so completion is followed
        // through initStep, initRate and initDone.
        LOG.info("GuideServiceImpl initguide {},{},{},{},{},{},{},{}",

                initGuide.getSiteName(), initGuide.getSiteDesc(),initGuide.getSiteType(),
                initGuide.getNetworktype(), initGuide.getIpAddress(), initGuide.getDisplayName(), initGuide.getStart(), initGuide.getEnd());

        // The run is marked active first, so the poller thread started at the end keeps looping.
        initRunning = true;
        initStep = 1;
        startTime = System.currentTimeMillis();
        Account account = null;
        try {
            account = db1.table("account").whereEq("user_name", "admin").selectItem("*", Account.class);
            LOG.info("GuideServiceImpl initguide b details from account db {}", ONode.stringify(account));
        } catch (SQLException throwables) {
            LOG.error("GuideServiceImpl initguide SQLException Error",  throwables);
            initRunning = false;
            throw new FlowException(ErrorCode.UNKONOW_ERROR);
        }
        // A missing admin row skips this check; the conditional update below then changes no row
        // and throws USER_WAS_ONBOARD.
        if(account != null && account.getOnboarding() != 0){
            initRunning = false;
            throw new FlowException(ErrorCode.USER_WAS_ONBOARD);
        }

        String pwd = MD5Utils.stringToHashcode(initGuide.getUserPass()).toUpperCase();
        // Also stores the password hint. As on the import path, the update matches only while the
        // password is still empty.
        int update = db1.table("account").whereEq("user_name", "admin")
                .andEq("password", "")
                .set("password", pwd)
                .set("pass_hint", initGuide.getPassHint())
                .set("onboarding", 1)
                .update();
        LOG.info("GuideServiceImpl initguide update to account db {}",  update);
        accountService.getCurrentUser();
        if(update == 0){
            initRunning = false;
            throw new FlowException(ErrorCode.USER_WAS_ONBOARD);
        }

        initStep = 2;
        initRate += 2;

        // The guide site is marked as the default site and carries the network type, address,
        // interface and IP range chosen in the form.
        Site site = new Site();
        site.setSiteName(initGuide.getSiteName());
        site.setSitePassword( initGuide.getSitePass());
        site.setSitePasswordHint(initGuide.getSitePassHint());
        site.setSiteGuestPassword(initGuide.getSiteGuestPass());
        site.setGuestPassHint(initGuide.getSiteGuestPassHint());
        site.setSiteDesc(initGuide.getSiteDesc());
        site.setIsDefault(1);
        site.setNetworkType(initGuide.getNetworktype());
        site.setIpAddress(initGuide.getIpAddress());
        site.setIpStart(initGuide.getStart());
        site.setNetworkInterface(initGuide.getDisplayName());
        site.setIpEnd(initGuide.getEnd());
        Msg add = siteService.add(site);
        if(add.getResp().getRespCode() != 0) {
            initRunning = false;
            throw new FlowException(add.getResp().getRespCode());
        }
        // Here a non-numeric siteId is only logged, and setup continues without the admin-site
        // link.
        if (account != null && add.containsKey("siteId")) {
            try {
                long siteId = Long.parseLong(add.get("siteId").toString());
                accountService.createUserSiteMapper(new UserSiteMapper(account.getId(), siteId,
                                UserType.ADMIN, true, false))
                        .orElseThrow(() -> new FlowException(ErrorCode.FAILED_USER_SITE_MAPPER_CREATION));
            } catch (NumberFormatException numberFormatException) {
                LOG.error("handled NumberFormatException for user: {}", "admin", numberFormatException);

            }
        }

        initStep = 3;
        initRate += 2;

        // Profiles stored under site_id 0 are moved to the new site, using the id read from the
        // site object after siteService.add.
        db1.table("siteprofile").set("site_id", site.getId()).whereEq("site_id", 0).update();
        initStep = 4;

        List<GuideDevice> guideDevices = null;
        try {
            // Devices flagged need_upgrade = 1 go into one upgrade task. A failed query leaves the
            // list null, which is handled like an empty list.
            guideDevices = db1.table("guidedevice").whereEq("need_upgrade", 1).selectList("*", GuideDevice.class);
            LOG.info("GuideServiceImpl initguide guideDevices details from db {}", ONode.stringify(guideDevices));
        } catch (SQLException throwables) {
            LOG.error("GuideServiceImpl initguide SQLException Error",  throwables);
        }
        if(guideDevices != null && guideDevices.size() > 0) {
            // The counter grows by the whole list up front and drops below for each device whose
            // preparation throws.
            initFlag.addAndGet(guideDevices.size());
            LOG.info("hybrid.. add....{}",initFlag.get());
            List<UpgradeDto> upgradeDtos = new ArrayList<>();
            for(GuideDevice device: guideDevices){
                try {
                    DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(device.getSerial());
                    // Only devices still present in discovery with a non-empty serial are
                    // prepared; others are skipped without changing initFlag.
                    if(discoveryDevice != null && !StringUtil.isEmpty(discoveryDevice.getSerial())) {
                        Msg deviceUpgrade = deviceService.checkNeedUpgrade(device.getSerial());
                        UpgradeInfo upgradeinfo = (UpgradeInfo) deviceUpgrade.get("upgradeinfo");
                        // A device still on its default password gets the site password, passing
                        // "password" for AP and Smartswitch types and an empty string for any
                        // other type.
                        if (device.getDefaultPassword() == 1) {
                            if (device.getDeviceType().equalsIgnoreCase("AP") || device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                                switchInterface.modifyNewDevicePwd(device.getIpAddress(), "admin", initGuide.getSitePass(), "password");
                            } else {
                                switchInterface.modifyNewDevicePwd(device.getIpAddress(), "admin", initGuide.getSitePass(), "");
                            }

                        }
                        UpgradeDto dto = new UpgradeDto();
                        dto.setAvuiVserion(discoveryDevice.getAvuiVersion());
                        dto.setPackageVersion(discoveryDevice.getPackageVersion());
                        dto.setIp(discoveryDevice.getIpAddress());
                        dto.setModel(discoveryDevice.getSwitchModel());

                        // The upgrade login uses the site password when the device was on its
                        // default password or already uses the site password; otherwise it uses
                        // the device's stored password. The TmpDevice below follows the same rule.
                        if (device.getDefaultPassword() == 1 || device.getSitePassword() == 1) {
                            dto.setPsd(initGuide.getSitePass());
                        } else {
                            dto.setPsd(device.getPassword());
                        }
                        dto.setVersion(device.getFwVersion());
                        dto.setSerial(device.getSerial());
                        dto.setUser("admin");
                        upgradeDtos.add(dto);

                        TmpDevice tmp = new TmpDevice();
                        tmp.setIp(discoveryDevice.getIpAddress());
                        tmp.setMac(discoveryDevice.getMacAddress());
                        if (device.getDefaultPassword() == 1 || device.getSitePassword() == 1) {
                            tmp.setPass(initGuide.getSitePass());
                        } else {
                            tmp.setPass(device.getPassword());
                        }
                        tmp.setSiteId(site.getId());
                        tmp.setUserName("admin");
                        tmp.setSn(device.getSerial());
                        // Registers the TmpDevice under the discovery serial, with the credentials
                        // and site id for the new device.
                        DiscoveryUtil.addTmpPas(discoveryDevice.getSerial(), tmp);
                    }
                } catch (Exception e) {
                    LOG.error("GuideServiceImpl initguide Exception Error",  e);
                    initFlag.decrementAndGet();
                }
            }
            try {
                // One task covers all prepared devices, and its id is what the poller waits on. If
                // creation throws, the 60 points reserved for the upgrade are granted at once, as
                // when no device needs one.
                upgradeTaskId = switchUpgradeService.createUpgradeTask(upgradeDtos, 2, 0, "", 0, 0l);
            }catch (Exception e){
                e.printStackTrace();
                initRate += 60;
            }

        }else {
            initRate += 60;
        }
        initRate += 5;

        // Background thread that sets up devices needing no upgrade; it runs alongside the poller
        // and does not hold up this method's return.
        new Thread(() -> {
            try {
                List<GuideDevice> guideDevices2 = db1.table("guidedevice").whereEq("need_upgrade", 0).selectList("*", GuideDevice.class);

                if (guideDevices2 != null && guideDevices2.size() > 0) {
                    initFlag.addAndGet(guideDevices2.size());
                    LOG.info("hybrid.. add....{}", initFlag.get());
                    for (GuideDevice device : guideDevices2) {
                        // Default-password devices are set up with "password" for AP, Smartswitch
                        // and router types and an empty string otherwise; the rest use their
                        // stored password.
                        if(device.getDefaultPassword() == 1) {
                            if (device.getDeviceType().equalsIgnoreCase("AP")
                                    || device.getDeviceType().equalsIgnoreCase("Smartswitch")
                                    || device.getDeviceType().equalsIgnoreCase("router")) {
                                deviceService.setUp(device.getSerial(), "admin", "password", site.getId(), true);
                            } else {
                                deviceService.setUp(device.getSerial(), "admin", "", site.getId(), true);
                            }
                        }else{
                            deviceService.setUp(device.getSerial(), "admin", device.getPassword(), site.getId(), true);
                        }


                    }
                }
            } catch (Exception e1) {
                LOG.error("GuideServiceImpl initguide Exception Error",  e1);
            }finally {
                noNeedUpgradeDone = true;
            }
            // The last 5 points go through addInitRate, capped at 100, and are added even when
            // setup threw.
            addInitRate(5);

        }).start();


        // Polls the upgrade task and advances the progress rate until it finishes
        new Thread(() -> {
            UpgradeTask upgradeTask = null;
            while (true){
                if(!initRunning){
                    break;
                }

                try {
                    // Each loop waits about ten seconds in total, five here and five after the
                    // status check; an interrupt is only logged and the loop goes on.
                    Thread.sleep(5000);
                }catch (InterruptedException e1){
                    LOG.error("GuideServiceImpl initguide InterruptedException Error",  e1);
                }
                // With no upgrade task, the run ends after the first wait: rate 100, step 6 and
                // initDone set.
                if(upgradeTaskId == 0){
                    initRunning = false;
                    initDone = true;
                    setInitRate(100);
                    initStep = 6;
                    break;
                }

                upgradeTask = switchUpgradeService.getUpgradeTask(upgradeTaskId);
                LOG.info("upgradeTask {} {}", upgradeTaskId, upgradeTask.getStatus());
                // A status above 7 ends the upgrade wait. The id is reset so the run finishes the
                // same way as with no task.
                if(upgradeTask.getStatus() > 7) {
                    upgradeTaskId = 0;
                    initRunning = false;
                    initDone = true;
                    setInitRate(100);
                    initStep = 6;
                    break;
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    LOG.debug("GuideServiceImpl initguide InterruptedException Error", e1);
                }

                // Elapsed milliseconds scaled to 80 points over 600000 ms: after 300000 ms, 300000
                // / 600000 * 80 = 40.
                Float elapsedRate =  (System.currentTimeMillis() - startTime) / 600000F * 80;
                timeRate = elapsedRate.intValue();
                // When time progress plus initRate exceeds 100, for example 69 + 40 = 109,
                // initRate is pinned at 99 so only the task's end reports 100.
                if(timeRate + initRate > 100){
                    setInitRate(99);
                    timeRate = 0;
                }

            }

        }).start();
    }
}
