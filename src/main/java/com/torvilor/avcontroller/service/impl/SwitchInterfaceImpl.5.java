package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileSendTaskDTO;
import com.torvilor.avcontroller.dto.ShureDefaultPorts;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.UserSiteMapper;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.CacheUtils;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SendProfileThreadManager;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

@Component
public class SwitchInterfaceImpl implements SwitchInterface {
    private static Logger LOG;
    DbContext db1 = Config.db1;

    @Inject
    SiteService siteService;

    @Inject
    DeviceService deviceService;
    @Inject
    ProfileService profileService;
    @Inject
    SendProfileThreadManager sendProfileThreadManager;

    @Inject
    private AccountService accountService;

    @Override
    public Msg createSiteGuestUser(String siteGuestPassword, String guestPassHint, Long siteId) {
        Msg returnMsg = new Msg();
        String guestPass = "";
        List<Msg> successList = new ArrayList<>();
        List<Msg> failList = new ArrayList<>();
        HashMap<String, Object> guestUserDeviceDetails = new HashMap<>();
        try {
            Optional<UserSiteMapper> userSiteMapperOptional = accountService.getSiteMappingByUserIdSiteId(AccountServiceImpl.GET_CURRENT_ACCOUNT().getId(), siteId);
            if (userSiteMapperOptional.isEmpty() || userSiteMapperOptional.get().getUserType().equals(UserType.GUEST)) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            List<Device> deviceList = db1.table("device").whereEq("site_id", siteId).andIn("device_type", Set.of("Switch", "AP")).selectList("*", Device.class);
            VALIDATION_FOR_SITE_GUEST_CREATION(deviceList, true);

            if (!StringUtil.isEmpty(siteGuestPassword)) {
                if (!siteService.checkPasswordRule(siteGuestPassword)) {
                    throw new FlowException(ErrorCode.SITE_PWD_RULE_MISMATCH);
                }
            }
            LOG.debug("Siteserviceimpl guestChangePwd guestPass {}", guestPass);
            Site siteById = siteService.findSiteById(siteId);
            LOG.debug("Siteserviceimpl guestChangePwd siteById {}", ONode.stringify(siteById));
            if (siteById == null || siteById.getId() == null || siteById.getId() == 0) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Site site = db1.table("site").whereEq("id", siteId).selectItem("*", Site.class);
            siteGuestPassword = SymmetricEncoder.AESEncode(Constants.getVerionMd5(), siteGuestPassword);
            if ((site.getSiteGuestPassword() != null) && site.getSiteGuestPassword().isEmpty()) {
                db1.table("site").whereEq("id", siteId).set("site_guest_password", siteGuestPassword).set("guest_pass_hint", guestPassHint).update();
            }
            MultiThreadImpl multiThread = new MultiThreadImpl();
            ArrayList<Callable<Msg>> callableList = new ArrayList<>();
            for (Device d : deviceList) {
                if ((d.getFailedLogin() != 1) && (!Set.of(4, 6).contains(d.getStatus()) && (d.getSyncStatus() != 4))) {
                    Callable<Msg> callable = () -> {
                        Msg msg = validteAndSyncSiteGuestUser(siteId, d.getSerial());
                        msg.put("serial", d.getSerial());
                        return msg;
                    };
                    callableList.add(callable);
                }
            }
            Msg msgMultiThread = multiThread.createFutureTask(callableList);
            List<Msg> successMsgList = (List<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
            List<Msg> failMsgList = (List<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
            successList.addAll(successMsgList);
            failList.addAll(failMsgList);
            guestUserDeviceDetails.put("successList", successList);
            guestUserDeviceDetails.put("failList", failList);
            returnMsg.put("guestUserDeviceDetails", guestUserDeviceDetails);
            LOG.info("guestUserDeviceDetails: {}", guestUserDeviceDetails);
        } catch (SQLException e) {
            LOG.error("handled SQLException error for the NewGuestUserAccount", e);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            returnMsg.setResp(e.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled Exception error for the NewGuestUserAccount", e);
            returnMsg.setRespCode(ErrorCode.FAILED_TO_CREATE_SITE_GUEST_USER);
        }
        return returnMsg;
    }

    @Override
    public Msg modifySystemName(String serial, String SystemName) {
        Msg msg = new Msg();
        ProxyRequest request = null;
        Device device = null;
        Map m = new HashMap<>();
        try {
            device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            if (device != null && device.getSerial() != null && device.getSerial().equals(serial)) {
                if (device.getStatus() == 2) {
                    msg.setRespCode(ErrorCode.SWITH_OFF_LINE);
                    return msg;
                }
            }
        } catch (SQLException exc) {
            throw new RuntimeException(exc);
        }
        if (device.getDeviceType().equalsIgnoreCase("AP") || device.getDeviceType().equalsIgnoreCase("Router")) {
            LOG.info("checkDeviceStatus {}", checkDeviceStatus(device).getResp().getRespCode());
            m.put("deviceName", SystemName);
            if ((checkDeviceStatus(device).getResp().getRespCode()) == 0) {
                ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
                proxyRequest.setPath("/api/v2/deviceName");
                proxyRequest.setBody(ONode.stringify(m));
                msg = call(proxyRequest);
                if (msg.getResp().getRespCode() == 0) {
                    msg.setRespCode(ErrorCode.SUCCESS);
                } else {
                    msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                }
            } else {
                msg.setRespCode(checkDeviceStatus(device).getResp().getRespCode());
            }
            LOG.info("modifySystemName response {}", msg);
        } else {
            Map m1 = new HashMap<>();
            m.put("deviceName", m1);
            m1.put("name", SystemName);
            request = new ProxyRequest("POST", serial);
            request.setPath("/api/v1/device_name");
            request.setBody(ONode.stringify(m));
            msg = call(request);
        }
        return msg;
    }

    public Msg checkDeviceStatus(Device device) {
        Msg deviceMsg = new Msg();
        if (device == null || StringUtil.isEmpty(device.getSerial())) {
            deviceMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
            return deviceMsg;
        }

        if (device.getStatus() == 2) {
            deviceMsg.setRespCode(ErrorCode.SWITH_OFF_LINE);
            return deviceMsg;
        }
        if (device.getFailedLogin() == 1) {
            deviceMsg.setRespCode(ErrorCode.DEVICE_LOGIN_FAILED);
            return deviceMsg;
        }
        if (device.getSiteId() == 0L) {
            deviceMsg.setRespCode(ErrorCode.DEVICE_IS_NOT_SETUP);
            return deviceMsg;
        }
        Site site = siteService.findSiteById(device.getSiteId());
        if (site == null) {
            deviceMsg.setRespCode(ErrorCode.SITE_STORE_PASS_ERROR);
            return deviceMsg;
        }
        deviceMsg.setRespCode(ErrorCode.SUCCESS);
        return deviceMsg;
    }

    @Override
    public Msg syncsession(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.getHeaders().put("r_timeout", "2000");
        request.setPath("/api/v1/session");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchSwitchPortConfig(String serial, boolean stack) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/port_status?stack=" + stack);
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchSwitchPortStatus(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/swcfg_ports_status?indexPage=1&pageSize=9999");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchRouterPortStatus(String serial) {
        Msg msg = new Msg();
        try {
            ProxyRequest request = new ProxyRequest("GET", serial);
            request.setPath("/api/v2/interface");
            msg = call(request);
        } catch (Exception e) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public Msg fetchSwitchPortList(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/swcfg_port?portid=all");
        msg = call(request);
        msg.put("serial", serial);
        return msg;
    }

    @Override
    public Msg fetchSwitchPort(Device device, String masterPortId) {
        ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
        proxyRequest.setPath("/api/v1/swcfg_port?portid=" + masterPortId);
        Msg msg = call(proxyRequest);
        msg.put("serial", device.getSerial());
        msg.put("switchName", device.getSystemName());
        msg.put("switchModel", device.getSwitchModel());
        return msg;
    }

    @Override
    public Msg fetchSwitchPortAll(Device device) {
        ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
        if (device.getDeviceType().equalsIgnoreCase("Router")) {
            proxyRequest.setPath("/api/v2/interface");
        } else {
            proxyRequest.setPath("/api/v1/swcfg_port?portid=all");
        }
        Msg msg = call(proxyRequest);
        msg.put("serial", device.getSerial());
        msg.put("switchName", device.getSystemName());
        msg.put("switchModel", device.getSwitchModel());
        return msg;
    }

    @Override
    public Msg fetchSwitchLagGroup(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/sw_lag_cfg?lag_group=all");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg save(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/switch_config");
        request.setBody("{\"switchConfig\":{\"save\":true}}");
        msg = call(request);
        return msg;
    }

    private Msg sendMulticast(ProfileSendTaskDTO task) {
        SiteProfileDTO profile = task.getProfile();
        Set<Integer> ports = new HashSet<>();

        profile.getVlans().forEach(v -> {
            ports.addAll(v.getPorts().getTagged());
            ports.addAll(v.getPorts().getUntagged());
            ports.addAll(v.getPorts().getAssignedPort());
        });
        List<java.util.Map<String, Integer>> modes = new ArrayList<>();
        if (ports.size() > 0) {
            for (Integer port : ports) {
                Map<String, Integer> m = new HashMap<>();
                if (profile.isMulticast()) {
                    m.put("multicastMode", 1);
                } else {
                    m.put("multicastMode", 0);
                }
                m.put("portNum", port);
                modes.add(m);
            }
        }
        java.util.Map req = new HashMap<>();
        java.util.Map mmc = new HashMap<>();
        mmc.put("port", modes);
        req.put("multicastModeConfig", mmc);
        ProxyRequest request = new ProxyRequest("POST", task.getSerial());
        request.getHeaders().put("r_timeout", "120000");
        request.setPath("/api/v1/multicast_mode");
        request.setBody(ONode.stringify(req));

        Msg msg = call(request);
        return msg;
    }

    public Msg sendProfileV2(String model, ProfileSendTaskDTO task) {
        Msg msg = null;

        if ((!task.isFromFront()) && (task.getProfileTemplateId() == 101L) && (task.getProfile().getVlanId() == 1)) {
            //default vlan default config
            msg = new Msg();
            msg.setRespCode(ErrorCode.SUCCESS);
            return msg;
        }
        ProxyRequest request = new ProxyRequest("POST", task.getSerial());
        request.getHeaders().put("r_timeout", "120000");
        request.setPath("/api/v1/profile/add");
        String product = UpgradeCheck.getProduct(model);

        product = product.toUpperCase();
        if (task.getProfile().getProfileTemplateId() == 161L) {
            if (Constants.SHURE_SUPPORT.contains(product)) {
                if (!task.getProfile().hasAnyPort()) {
                    ShureDefaultPorts sdp = UpgradeCheck.getShureDefaultPorts(model);
                    task.getProfile().getVlans().forEach(v -> {
                        if (v.getVlanType() == 2) {
                            v.getPorts().setAssignedPort(Arrays.asList(sdp.getShureDevice()));
                            v.getPorts().setUntagged(Arrays.asList(sdp.getControlVlan()));
                        } else if (v.getVlanType() == 3) {
                            v.getPorts().setAssignedPort(Arrays.asList(sdp.getShureDevice()));
                            v.getPorts().setUntagged(Arrays.asList(sdp.getAudioVlan()));
                        }

                    });
                }

            } else {
                SiteProfileDTO controlprofile = task.getProfile();
                SiteprofileVlanDto controlvlan = new SiteprofileVlanDto();
                SiteprofileVlanDto audiovlan = new SiteprofileVlanDto();
                for (SiteprofileVlanDto v : controlprofile.getVlans()) {
                    if (v.getVlanType() == 2) {
                        controlvlan = v;
                    }
                    if (v.getVlanType() == 3) {
                        audiovlan = v;
                    }
                }
                controlprofile.getVlans().clear();
                controlprofile.getVlans().add(controlvlan);
                controlvlan.setVlanType(1);
                controlprofile.setTemplateName("Data");
                String body = parseProfileToReq(controlprofile, task);
                request.setBody(body);
                msg = call(request);
                SiteProfileDTO audioprofile = task.getProfile();
                audioprofile.getVlans().clear();
                audioprofile.getVlans().add(audiovlan);
                controlvlan.setVlanType(1);
                audioprofile.setTemplateName("Audio Dante");
                task.setProfile(audioprofile);
            }
        }

        if ((task.getProfileTemplateId() == 141L) && (!Constants.SHURE_SUPPORT.contains(product))) {
            task.getProfile().setTemplateName("Audio Dante");
        }
        String body = parseProfileToReq(task.getProfile(), task);
        request.setBody(body);
        msg = call(request);
        LOG.info("SDP: Profile to switch body: {}, response: {}", body, ONode.stringify(msg));

        if (msg.getResp().getRespCode() == ErrorCode.SUCCESS.getCode()) {
            sendMulticast(task);
        }

        return msg;
    }

    String parseProfileToReq(SiteProfileDTO profile, ProfileSendTaskDTO task) {
        Map map = new HashMap<>();
        java.util.Map profileConfig = new java.util.HashMap();
        map.put("profileConfig", profileConfig);
        profileConfig.put("force", true);
        if (!task.isFromFront()) {
            profileConfig.put("overWrite", true);
        }
        profileConfig.put("vlanNum", profile.getVlans().size());
        if (profileService.allowPtp(profile.getProfileTemplateId())) {
            profileConfig.put("ptp", profile.isPtp());
        }
        profileConfig.put("profileType", profile.getTemplateName());
        profileConfig.put("name", profile.getProfileName());
        profileConfig.put("color", profile.getColor());
        profileConfig.put("vlans", profile.getVlans());

        if (profile.getProfileTemplateId() != 401L) {
            for (SiteprofileVlanDto vlan : profile.getVlans()) {
                vlan.setProfileType(profile.getTemplateName());
            }
        }

        // drop empty profileType entries from the serialized request
        String body = ONode.stringify(map);
        body = body.replaceAll(",\"profileType\":\"\"", "");
        return body;
    }

    Map<String, List<Integer>> splitPortAndLag(List<Integer> allport, String sn) {
        List<Integer> ports = new ArrayList<>();
        List<Integer> lags = new ArrayList<>();
        Integer minlagport = CacheUtils.getMinLagPort(sn);
        for (Integer i : allport) {
            if (i >= minlagport) {
                lags.add(i);
            } else {
                ports.add(i);
            }
        }
        Map<String, List<Integer>> res = new HashMap<>();
        res.put("port", ports);
        res.put("lag", lags);
        return res;
    }

    @Override
    public Msg editRouterProfiles(Device device, List<VlanProfile> vlanProfilesToBePosted) {
        Msg returnMsg = new Msg();
        try {
            LOG.info("profile edit for router: {}, vlanProfilesToBePosted: {}", device.getSerial(), ONode.stringify(vlanProfilesToBePosted));
            String requestBody = "{\"editVlan\":" + ONode.stringify(vlanProfilesToBePosted) + "}";
            ProxyRequest request = new ProxyRequest("POST", device.getSerial());
            LOG.info("postRouterProfiles: request body: {}", requestBody);
            request.setBody(requestBody);
            request.setPath("/api/v2/vlan");
            Msg postRouterVlan = call(request);
            if (postRouterVlan.getResp().getRespCode() != 0) {
                returnMsg.setRespCode(ErrorCode.FAILED_TO_UPDATE_ROUTER_VLAN_INFO);
            }
        } catch (Exception e) {
            LOG.error("general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    @Override
    public Msg sendProfile(String model, ProfileSendTaskDTO task) {
        CacheUtils.addProfileSending(task.getSerial());
        LOG.info("mark sending  {} ,vlans:{}", task.getSerial(), task.getProfile().getVlanids());
        Msg m = new Msg();
        try {
            m = realSendProfile(model, task);
            if ((m.getResp().getRespCode() == 14108) && ((task.getProfileTemplateId() == 81L))) {
                //modify voip to data
                task.setProfileTemplateId(101L);
                task.setTemplatename("Data");
                task.getProfile().setTemplateName("Data");
                m = realSendProfile(model, task);
            }

        } catch (Throwable e) {

            m = new Msg();
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        if (m.getResp().getRespCode() != 0 && m.getResp().getRespCode() != 14108) {
            if (task.getProfileTemplateId() != 81L && m.getResp().getRespCode() == 10000) {
                //don't sign the device as sync fail status
                LOG.info("skip sign sync fail ,{} {} {}", task.isHasAvb(), task.getProfileTemplateId(), m.getResp().getRespCode());
            } else {
                deviceService.signDeviceSyncStatus(task.getSerial(), 4);
            }
        }
        LOG.info("profile sending over  {},lag {} ,vlans:{},res:{}", task.getSerial(), sendProfileThreadManager.getExecutor(task.getSerial()).getQueueLen(), task.getProfile().getVlanids(), m.getResp().getRespCode());
        LOG.info("send profile over, {}   {}", m.getResp().getRespCode(), task.isHybridSmpte());
        if (m.getResp().getRespCode() == 0 && task.isHybridSmpte()) {
            setPtpBc(task.getDevice());
        }
        if (sendProfileThreadManager.getExecutor(task.getSerial()).getQueueLen() == 0) {
            CacheUtils.removeProfileSending(task.getSerial());
            LOG.info("mark sending over  {} ,vlans:{},res:{}", task.getSerial(), task.getProfile().getVlanids(), m.getResp().getRespCode());
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return m;
    }

}
