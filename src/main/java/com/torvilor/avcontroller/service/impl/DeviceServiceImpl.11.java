package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Mlag;
import com.torvilor.avcontroller.pojo.RouterHistory;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {
    //db
    DbContext db1= Config.db1;
    @Inject
    SwitchInterface switchInterface;

    @Inject
    SiteService siteService;

    @Inject
    ProfileService profileService;

    @Inject
    DiscoveryService discoveryService;

    @Inject
    NeighborService neighborService;

    @Inject
    DeviceService deviceService;

    /**
     * Keyed by device serial. When a device is deleted, its pending status check is cancelled and
     * its entry removed.
     */
    public static Map<String , ScheduledFuture<?>> scheduledFutureDeviceStatusCheckMap= new ConcurrentHashMap<>();
    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    /**
     * Returns null on any error and an empty list when the site has no devices.
     */
    @Override
    public List<Device> list(Long siteid){
        try {
            LOG.info("siteid {} ",siteid);
            List<Device> devicedtolist= new ArrayList<>();
            devicedtolist=  db1.table("device").whereEq("site_id",siteid).selectList("*", Device.class);
            LOG.debug("DeviceServiceImpl list devicedtolist from db {}",ONode.stringify(devicedtolist));
            if(devicedtolist!=null&& devicedtolist.size()>0) {
                devicedtolist.forEach(d->{
                    // Switches pass their avui version to the upgrade check. All other types pass
                    // the package version in that position.
                    if(d.getDeviceType().equalsIgnoreCase("Switch"))
                        d.setUpdateAvailable(UpgradeCheck.getUpgrade(d.getSwitchModel(), d.getFwVersion(),d.getPackageVersion(),d.getAvuiVersion(), false).getUpdateAvailable());
                    else
                        d.setUpdateAvailable(UpgradeCheck.getUpgrade(d.getSwitchModel(), d.getFwVersion(), d.getPackageVersion(), d.getPackageVersion(), false).getUpdateAvailable());
                });
            }
            return devicedtolist;
        }catch (SQLException throwables) {
            LOG.error("query device list error",throwables);
        }catch (Exception e) {
            LOG.error("query device list error",e);
        }
        return null;
    }


    /**
     * Returns null only on SQLException. Other exceptions reach the caller.
     */
    @Override
    public List<Device> all() {
        try{
            List<Device> devicedtolist= db1.table("device").selectList("*", Device.class);
            return devicedtolist;
        }catch (SQLException e){
            return null;
        }
    }

    @Override
    public void deleteRowsFromLinkMonitoring(String serial, Long siteId) {
        // Both deletes share one try, so if the first fails the second is not attempted. Errors
        // are logged and not rethrown.
        try {
            // deleting entry for this device from link monitor table
            int deletedRowCount=db1.table("ports_watch")
                    .whereEq("site_id",siteId)
                    .andEq("switch_serial",serial)
                    .delete();
            LOG.info("{} rows deleted from table: ports_watch, for device: {}",deletedRowCount,serial);

            deletedRowCount=db1.table("link_port_monitor")
                    .whereEq("site_id",siteId)
                    .andEq("serial",serial)
                    .delete();
            LOG.info("{} rows deleted from table: link_port_monitor, for device: {}",deletedRowCount,serial);
        } catch (SQLException se) {
            LOG.error("addToMonitorTable(): handled SQLException ",se);
        } catch (Exception e) {
            LOG.error("addToMonitorTable(): handled general Exception ", e);
        }
    }

    /**
     * Delete a device
     */
    @Override
    public Msg delete(String sn){
        // Returned unchanged when no error code was set, which includes the case of an unknown
        // serial.
        Msg msg= new Msg();
        Device deviceBySn = null;
        try {
            deviceBySn = getDeviceBySn(sn);
            List<Device> device = null;
            // For an unknown serial nothing is changed, and the finally block skips the cleanup as
            // well.
            if(deviceBySn!=null){
                Device stackdeviceserials=null;
                // A SQLException while clearing stack state is only logged, and the deletion
                // continues.
                try {
                    stackdeviceserials=  db1.table("device").whereEq("serial",sn).selectItem("*", Device.class);
                    // stack_progress_devices holds comma-separated serials. The entry that is not
                    // sn names the stack partner, whose three stack columns are reset. Example:
                    // "A,B" with sn "B" clears the columns on device "A".
                    if (stackdeviceserials.getStackProgressDevices()!=null && !stackdeviceserials.getStackProgressDevices().equals("")) {
                        String values[] = stackdeviceserials.getStackProgressDevices().split(",");
                        String stackserial = (values[0].equals(sn))?values[1]:values[0];
                        db1.table("device").whereEq("serial", stackserial).set("stack_inprogress", 0).update();
                        db1.table("device").whereEq("serial", stackserial).set("stack_progress_devices", "").update();
                        db1.table("device").whereEq("serial", stackserial).set("stack_progress_ports", "").update();
                    }
                } catch (SQLException e) {
                    LOG.error("remcving stack exception",e);
                }
                    //获取站点密码
                    Site site = siteService.findSiteById(stackdeviceserials.getSiteId());
                    // The decrypted site password is used both to log in and to restore the admin
                    // password after a failed reset.
                    String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                    Msg checkApSessionResp= switchInterface.checkDeviceSession(stackdeviceserials);
                    if (stackdeviceserials.getDeviceType().equalsIgnoreCase("AP")) {
                        // failed_login is set: make no calls to the device
                        if (stackdeviceserials.getFailedLogin() == 1) {
                            LOG.info("AP Factory default did not happen due to some states " + stackdeviceserials.getStatus());
                            msg.setRespCode(ErrorCode.AP_FACTORY_RESET_FAILED);
                            return msg;
                        }
                        if (checkApSessionResp.getResp().getRespCode() == 0) {
                            Msg status = null;
                            // The session is checked a second time. Engage control and the factory
                            // reset are sent only if this check also returns 0.
                            status = switchInterface.checkDeviceSession(stackdeviceserials);
                            if (status.getResp().getRespCode() == 0) {
                                Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");
                                if (resp.getResp().getRespCode() != 0) {
                                    msg.setRespCode(resp.getResp().getRespCode());
                                    return msg;

                                }else{
                                    LOG.info("re-enabled all insight functions");
                                }

                                // If the factory reset fails, the admin password is set back to
                                // the site password. Any exception from that call is ignored so
                                // the reset failure code is still returned.
                                resp = switchInterface.setToFactoryDefault(stackdeviceserials);
                                if (resp.getResp().getRespCode() != 0) {
                                    //将密码还原
                                    try {
                                        switchInterface.modifyPwd(deviceBySn, "admin", sitePass, "");
                                    } catch (Exception e) {
                                    }

                                    LOG.info("AP Factory default did not happen due to some errors");
                                    msg.setRespCode(ErrorCode.AP_FACTORY_RESET_FAILED);
                                    return msg;
                                }else {
                                    LOG.info("AP is set to Factory default");
                                }
                                neighborService.deleteExNeighbor(sn);
                            }
                        } else if(checkApSessionResp.getResp().getRespCode() != 930006 || checkApSessionResp.getResp().getRespCode() != 910004){
                            LOG.info("Calling tryLogin from delete:");
                                Msg loginResponse = switchInterface.tryLogin(stackdeviceserials, "admin", sitePass);
                                if (loginResponse.getResp().getRespCode() != 0) {
                                    // The log treats these states as provisioning. No error code
                                    // is set, so the caller sees no reset failure.
                                    if(stackdeviceserials.getStatus() == 5 || stackdeviceserials.getStatus() == 6){
                                        LOG.info("Skipping the error message for not having Ap factory default when the device is in Provisiong/Provisioning Failed state");
                                    }else {
                                        LOG.info("AP Factory default did not happen due to some errors  " + ONode.stringify(loginResponse));
                                        msg.setRespCode(ErrorCode.AP_FACTORY_RESET_FAILED);
                                    }
                                    // Neighbor entries are removed even when login failed.
                                    neighborService.deleteExNeighbor(sn);
                                    return msg;
                                } else {
                                    stackdeviceserials = setSessionIdAndSecurityToken(loginResponse,stackdeviceserials);
                                    Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");
                                    if (resp.getResp().getRespCode() != 0) {
                                        msg.setRespCode(resp.getResp().getRespCode());
                                        return msg;

                                    }else{
                                        LOG.info("re-enabled all insight functions");
                                    }
                                    resp = switchInterface.setToFactoryDefault(stackdeviceserials);
                                    if (resp.getResp().getRespCode() != 0) {
                                        //将密码还原
                                        try {
                                            switchInterface.modifyPwd(deviceBySn, "admin", sitePass, "");
                                        } catch (Exception e) {
                                        }

                                        LOG.info("AP Factory default did not happen due to some errors");
                                        msg.setRespCode(ErrorCode.AP_FACTORY_RESET_FAILED);
                                        return msg;
                                    }else {
                                        LOG.info("AP is set to Factory default");
                                    }
                                }

                        }

                        Device finalStackdeviceserials = stackdeviceserials;
                        // The device copy was reassigned after login, so the lambda gets this
                        // final copy. Wireless settings are removed on a separate thread, and
                        // delete returns without waiting for it.
                        new Thread(() -> deleteFRWirelessSettings(finalStackdeviceserials)).start();

                    } else if(!stackdeviceserials.getDeviceType().equalsIgnoreCase("Switch")&&!stackdeviceserials.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                        if(stackdeviceserials.getDeviceType().equalsIgnoreCase("Router")){
                            db1.table("selected_lan").whereEq("serial", sn).andEq("site_id", deviceBySn.getSiteId()).delete();
                            neighborService.deleteNeighborByParent(sn);
                            neighborService.deleteNeighborByMac(deviceBySn.getBaseMac());
                            RouterHistory routerHistory = db1.table("router_history").whereEq("serial", sn).selectItem("*", RouterHistory.class);
                            // A router with a history entry is moved back to its earlier site,
                            // lan, token, session and onboarding state instead of being deleted.
                            // The finally block never deletes routers either.
                            if (routerHistory != null && Objects.equals(routerHistory.getSerial(), sn)) {
                                // restore the router's previous site data from its history entry
                                long deviceTableUpdated = db1.table("device")
                                        .whereEq("serial", sn)
                                        .set("site_id", routerHistory.getSiteId())
                                        .set("lan_id", routerHistory.getLanId())
                                        .set("token", routerHistory.getToken())
                                        .set("session_id", routerHistory.getSessionId())
                                        .set("onboarded_status", routerHistory.getOnboardedStatus())
                                        .update();
                                long routerHistoryDeleted = db1.table("router_history")
                                        .whereEq("serial", sn)
                                        .andEq("site_id", routerHistory.getSiteId()).delete();
                                LOG.info("router added to site:{} deviceTableUpdated:{}, routerHistoryDeleted:{}", routerHistory.getSiteId(), deviceTableUpdated, routerHistoryDeleted);
                            } else {
                                // A device with a live session only gets engage control turned
                                // off. That call is skipped when status is 2 or failed_login is
                                // set.
                                if (checkApSessionResp != null && checkApSessionResp.getResp().getRespCode() == 0) {
                                    if (stackdeviceserials.getStatus() != 2 && stackdeviceserials.getFailedLogin() != 1) {
                                        Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");
                                        if (resp == null || resp.getResp().getRespCode() != 0) {
                                            msg.setRespCode(resp == null ? ErrorCode.UNKONOW_ERROR : resp.getResp().getRespCode());
                                            return msg;
                                        }
                                        LOG.info("re-enabled all insight functions");
                                    }
                                } else if (checkApSessionResp != null && checkApSessionResp.getResp().getRespCode() != 930006 && checkApSessionResp.getResp().getRespCode() != 930004) {
                                    Msg loginResponse = switchInterface.tryLogin(stackdeviceserials, "admin", sitePass);
                                    if (loginResponse == null || loginResponse.getResp().getRespCode() != 0) {
                                        msg.setRespCode(loginResponse == null ? ErrorCode.UNKONOW_ERROR : loginResponse.getResp().getRespCode());
                                        return msg;
                                    }
                                    stackdeviceserials = setSessionIdAndSecurityToken(loginResponse, stackdeviceserials);
                                    Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");
                                    if (resp == null || resp.getResp().getRespCode() != 0) {
                                        msg.setRespCode(resp == null ? ErrorCode.UNKONOW_ERROR : resp.getResp().getRespCode());
                                        return msg;
                                    }
                                    LOG.info("re-enabled all insight functions");
                                }
                                // A router without history is deleted here, because the finally
                                // block skips routers.
                                db1.table("device").whereEq("serial", sn).delete();
                            }
                            // Logout and removal of the link-monitor rows run on both router
                            // paths.
                            switchInterface.logout(stackdeviceserials, false);
                            deleteRowsFromLinkMonitoring(sn, deviceBySn.getSiteId());
                        }
                    } else {
                        if(stackdeviceserials.getDeviceType().equalsIgnoreCase("Smartswitch")){
                            LOG.info("status now"+stackdeviceserials.getStatus());
                            // As in the router path, no call is made to the device when status is
                            // 2 or failed_login is set.
                            if (stackdeviceserials.getStatus() != 2 && stackdeviceserials.getFailedLogin() != 1) {
                                Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");

                                if (resp.getResp().getRespCode() != 0) {
                                    msg.setRespCode(resp.getResp().getRespCode());
                                    return msg;

                                } else {
                                    LOG.info("re-enabled all insight functions");
                                }

                                // Auto trunk and auto lag are switched off only after engage
                                // control succeeded.
                                switchInterface.setAutoTrunk(stackdeviceserials.getSerial(), 0);
                                switchInterface.setAutoLag(stackdeviceserials.getSerial(), stackdeviceserials.getSwitchModel(), 0,2);//put value 2
                            }
                        }

                        neighborService.deleteNeighborByParent(sn);
                        neighborService.deleteNeighborByMac(deviceBySn.getBaseMac());
                        //判断当前是否是堆叠中的一个
                        deviceService.deleteStackingByMaster(sn);
                        try {
                            // The site's profile 85 entries are replaced with 101 only when
                            // hasSmtpeDevice returns false. Any exception is swallowed so the
                            // deletion goes on.
                            boolean b = profileService.hasSmtpeDevice(deviceBySn.getSiteId());
                            if (!b)
                                //用默认的SNTP profile 替换用户自定义的SMTP profile (捕获可能会出现的异常)
                                db1.table("siteprofile").set("profile_template_id", 101).whereEq("profile_template_id", 85).andEq("site_id", deviceBySn.getSiteId()).update();
                        } catch (Exception ce) {

                        }
                         // Every device row of the site, still including the one being deleted, is
                         // renumbered in index_val order from 1 upward. Example: indices 3, 7, 9
                         // become 1, 2, 3.
                         device= db1.table("device").whereEq("site_id",deviceBySn.getSiteId()).orderBy("index_val").selectList("*", Device.class);
                        long resettedIndex = 0;

                        for(Device dev: device) {
                            resettedIndex++;
                            db1.table("device")
                                    .set("index_val", resettedIndex)
                                    .whereEq("site_id", dev.getSiteId())
                                    .andEq("serial", dev.getSerial()).update();
                        }

                            // Matches the mlag entry in which this device is either member. Only
                            // the single selected item is removed.
                            Mlag mlagDevice = db1.table("mlag")
                                    .whereEq("site_id", deviceBySn.getSiteId())
                                    .andEq("dev1_serial", sn)
                                    .orEq("dev2_serial",sn)
                                    .selectItem("*", Mlag.class);
                            LOG.info("Delete - sn: {}, mlagEntry:  {}", sn, mlagDevice);
                        if(mlagDevice!= null && mlagDevice.getId()!= null) {
                            db1.table("mlag").whereEq("id", mlagDevice.getId()).delete();
                        }

                            // deleting entry for this device from link monitor table
                            deleteRowsFromLinkMonitoring(sn, deviceBySn.getSiteId());

                            switchInterface.logout(deviceBySn, false);
                    }
            }
        }catch (SQLException throwables) {
            // Only SQLException is turned into UNKONOW_ERROR. Other exceptions propagate after the
            // finally block has run.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.debug("DeviceServiceImpl delete SQLException",throwables);
        } finally {
            // This block runs on every exit from the try, including the early returns that carry
            // AP_FACTORY_RESET_FAILED or a device error code. So a non-router device row, its
            // tokens and its discovery entries are removed even when the reset or engage-control
            // call failed.
            try {
                if(deviceBySn!= null) {
                    // do not remove router from db
                    if (!deviceBySn.getDeviceType().equalsIgnoreCase("router")) {
                        //删除表中数据
                        db1.table("device").whereEq("serial", sn).delete();
                        //将用户TOKEN也一并删除
                        db1.table("site_user_tokens").whereEq("serial", sn).delete();
                        discoveryService.removeBySeral(sn);

                        if(scheduledFutureDeviceStatusCheckMap.containsKey(sn)){
                            // cancel(true) interrupts a check that is already running. The entry
                            // is removed afterwards so the cancelled future is not found again for
                            // this serial.
                            scheduledFutureDeviceStatusCheckMap.get(sn).cancel(true);
                            LOG.info("removing any thread remained for reset or reboot sleep {}",sn);
                            scheduledFutureDeviceStatusCheckMap.remove(sn);
                        }
                        //将发现表中信息也一并删除
                        discoveryService.removeByMac(deviceBySn.getMacAddress());
                    }
                }
            } catch (SQLException e) {
                LOG.error("DeviceServiceImpl delete SQLException",e);
            }
        }
        return msg;
    }

}
