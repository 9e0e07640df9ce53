package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileSendTaskDTO;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.ShureDefaultPorts;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.slf4j.Logger;

/**
 * Talks to switches through ProxyRequest keyed by serial. The two ...ByToken fetches are the
 * exception: they connect straight to the switch over HTTPS on port 4443 and send a session
 * header.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface {
    private static Logger LOG;

    /**
     * Builds one profile and sends it to a switch. Returns the Msg of the last call made, or a
     * locally built Msg when no request is needed or the profile is not supported.
     */
    public Msg realSendProfile(String model, ProfileSendTaskDTO task) {
        Msg msg = null;
        // A template-101 profile on VLAN 1 that did not come from the front end is reported as
        // SUCCESS, and no request is sent to the switch.
        if (!task.isFromFront() && task.getProfileTemplateId() == 101 && task.getProfile().getVlanId() == 1) {
            msg = new Msg();
            msg.setRespCode(ErrorCode.SUCCESS);
            return msg;
        }
        // Only a device whose type is not "SmartSwitch" (any case) and whose profile API version
        // is not 2 uses the v1 /api/v1/vlan body built here. A SmartSwitch or a version-2 device
        // always goes to sendProfileV2.
        if (!task.getDevice().getDeviceType().equalsIgnoreCase("SmartSwitch")
                && task.getDevice().getProfileApiVersion() != 2) {

            ProxyRequest request = new ProxyRequest("POST", task.getSerial());

            // The proxy timeout travels as a string header. Template 401 gets 50000 instead of the
            // default 20000.
            int timeout = 20000;
            if (task.getProfileTemplateId() == 401) {
                timeout = 50000;
            }
            request.getHeaders().put("r_timeout", timeout + "");
            request.setPath("/api/v1/vlan");
            // The product is upper-cased so the SHURE_SUPPORT lookups match whatever case
            // getProduct returns.
            String product = UpgradeCheck.getProduct(model);
            product = product.toUpperCase();
            // Template 161 needs two VLANs, so two POSTs go out on the same ProxyRequest with only
            // the body swapped. The Msg from the first call is replaced, and only the audio call's
            // result is returned.
            if (task.getProfile().getProfileTemplateId() == 161) {
                SiteprofileVlanDto controlvlan = new SiteprofileVlanDto();
                SiteprofileVlanDto audiolvlan = new SiteprofileVlanDto();
                if (Constants.SHURE_SUPPORT.contains(product)) {
                    // Type 2 is taken as the control VLAN and type 3 as the audio VLAN. If several
                    // entries share a type, the last one wins. A missing type leaves the empty DTO
                    // created above.
                    for (SiteprofileVlanDto v : task.getProfile().getVlans()) {
                        if (v.getVlanType() == 2) {
                            controlvlan = v;
                        }
                        if (v.getVlanType() == 3) {
                            audiolvlan = v;
                        }
                    }
                    ShureDefaultPorts sdp = UpgradeCheck.getShureDefaultPorts(model);
                    Map root = new HashMap<>();
                    Map vlanConfig = new HashMap<>();
                    root.put("switchConfigVlan", vlanConfig);
                    vlanConfig.put("name", "");
                    vlanConfig.put("force", true);
                    vlanConfig.put("color", task.getColor());
                    vlanConfig.put("profileType", task.getTemplatename());
                    vlanConfig.put("profileName", task.getProfileName());
                    vlanConfig.put("vlanId", controlvlan.getVlanId());
                    vlanConfig.put("vlanType", 2);
                    // When the profile has ports, each list is split into physical ports and LAGs.
                    // When it has none, a front-end request clears every assignment with empty
                    // arrays, while other callers fall back to the model's Shure default ports.
                    if (task.getProfile().hasAnyPort()) {
                        Map<String, List<Integer>> untag = splitPortAndLag(controlvlan.getPorts().getUntagged(), task.getSerial());
                        Map<String, List<Integer>> tag = splitPortAndLag(controlvlan.getPorts().getTagged(), task.getSerial());
                        vlanConfig.put("shureDevicePort", controlvlan.getPorts().getAssignedPort());
                        vlanConfig.put("assignedUntagPort", untag.get("port"));
                        vlanConfig.put("assignedtagPort", tag.get("port"));
                        vlanConfig.put("assignedUnTagLag", untag.get("lag"));
                        vlanConfig.put("assignedTagLag", tag.get("lag"));
                    } else {
                        if (task.isFromFront()) {
                            vlanConfig.put("shureDevicePort", new Integer[0]);
                            vlanConfig.put("assignedUntagPort", new Integer[0]);
                            vlanConfig.put("assignedtagPort", new Integer[0]);
                            vlanConfig.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig.put("assignedTagLag", new Integer[0]);
                        } else {
                            vlanConfig.put("shureDevicePort", sdp.getShureDevice());
                            vlanConfig.put("assignedUntagPort", sdp.getControlVlan());
                            vlanConfig.put("assignedtagPort", new Integer[0]);
                            vlanConfig.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig.put("assignedTagLag", new Integer[0]);
                        }
                    }
                    String body = ONode.stringify(root);
                    request.setBody(body);


                    msg = call(request);

                    Map root2 = new HashMap<>();
                    Map vlanConfig2 = new HashMap<>();
                    vlanConfig2.put("force", true);
                    root2.put("switchConfigVlan", vlanConfig2);
                    vlanConfig2.put("name", "");
                    vlanConfig2.put("color", task.getColor());
                    vlanConfig2.put("profileType", task.getTemplatename());
                    vlanConfig2.put("profileName", task.getProfileName());
                    // The audio VLAN ID comes from the task, not from audiolvlan, while the
                    // control VLAN above uses controlvlan's own ID.
                    vlanConfig2.put("vlanId", task.getAudioVlanId());
                    vlanConfig2.put("vlanType", 3);
                    if (task.getProfile().hasAnyPort()) {
                        Map<String, List<Integer>> untag = splitPortAndLag(audiolvlan.getPorts().getUntagged(), task.getSerial());
                        Map<String, List<Integer>> tag = splitPortAndLag(audiolvlan.getPorts().getTagged(), task.getSerial());
                        vlanConfig2.put("shureDevicePort", audiolvlan.getPorts().getAssignedPort());
                        vlanConfig2.put("assignedUntagPort", untag.get("port"));
                        vlanConfig2.put("assignedtagPort", tag.get("port"));
                        vlanConfig2.put("assignedUnTagLag", untag.get("lag"));
                        vlanConfig2.put("assignedTagLag", tag.get("lag"));
                    } else {
                        if (task.isFromFront()) {
                            vlanConfig2.put("shureDevicePort", new Integer[0]);
                            vlanConfig2.put("assignedUntagPort", new Integer[0]);
                            vlanConfig2.put("assignedtagPort", new Integer[0]);
                            vlanConfig2.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig2.put("assignedTagLag", new Integer[0]);
                        } else {
                            vlanConfig2.put("shureDevicePort", sdp.getShureDevice());
                            vlanConfig2.put("assignedUntagPort", sdp.getAudioVlan());
                            vlanConfig2.put("assignedtagPort", new Integer[0]);
                            vlanConfig2.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig2.put("assignedTagLag", new Integer[0]);
                        }
                    }
                    String body2 = ONode.stringify(root2);
                    request.setBody(body2);

                    msg = call(request);
                } else {
                    // Without Shure support both VLANs go out as plain vlanType 1 with routing
                    // off, typed "Data" and "Audio Dante". The audio one's name gets " Audio
                    // Dante" appended, so "Stage" becomes "Stage Audio Dante".
                    Map root = new HashMap<>();
                    Map vlanConfig = new HashMap<>();
                    root.put("switchConfigVlan", vlanConfig);
                    vlanConfig.put("force", true);
                    vlanConfig.put("vlanId", task.getControlVlanId());
                    vlanConfig.put("profileName", task.getProfileName());
                    vlanConfig.put("vlanType", 1);
                    vlanConfig.put("color", task.getColor());
                    vlanConfig.put("routing", false);
                    vlanConfig.put("profileType", "Data");
                    if (task.getProfile().hasAnyPort()) {
                        Map<String, List<Integer>> untag = splitPortAndLag(controlvlan.getPorts().getUntagged(), task.getSerial());
                        Map<String, List<Integer>> tag = splitPortAndLag(controlvlan.getPorts().getTagged(), task.getSerial());
                        vlanConfig.put("shureDevicePort", controlvlan.getPorts().getAssignedPort());
                        vlanConfig.put("assignedUntagPort", untag.get("port"));
                        vlanConfig.put("assignedtagPort", tag.get("port"));
                        vlanConfig.put("assignedUnTagLag", untag.get("lag"));
                        vlanConfig.put("assignedTagLag", tag.get("lag"));
                    } else {
                        if (task.isFromFront()) {
                            vlanConfig.put("assignedUntagPort", new Integer[0]);
                            vlanConfig.put("assignedtagPort", new Integer[0]);
                            vlanConfig.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig.put("assignedTagLag", new Integer[0]);
                        } else {
                            // A non-front request with no ports sends "overwrite" in place of the
                            // port arrays, so the body carries no port list at all.
                            vlanConfig.put("overwrite", true);
                        }
                    }
                    String body = ONode.stringify(root);
                    request.setBody(body);
                    msg = call(request);

                    Map root2 = new HashMap<>();
                    Map vlanConfig2 = new HashMap<>();
                    vlanConfig2.put("force", true);
                    root2.put("switchConfigVlan", vlanConfig2);
                    vlanConfig2.put("vlanId", task.getAudioVlanId());
                    vlanConfig2.put("profileName", task.getProfileName() + " Audio Dante");
                    vlanConfig2.put("color", task.getColor());
                    vlanConfig2.put("routing", false);
                    vlanConfig2.put("vlanType", 1);
                    vlanConfig2.put("profileType", "Audio Dante");
                    if (task.getProfile().hasAnyPort()) {
                        Map<String, List<Integer>> untag = splitPortAndLag(audiolvlan.getPorts().getUntagged(), task.getSerial());
                        Map<String, List<Integer>> tag = splitPortAndLag(audiolvlan.getPorts().getTagged(), task.getSerial());
                        vlanConfig2.put("shureDevicePort", audiolvlan.getPorts().getAssignedPort());
                        vlanConfig2.put("assignedUntagPort", untag.get("port"));
                        vlanConfig2.put("assignedtagPort", tag.get("port"));
                        vlanConfig2.put("assignedUnTagLag", untag.get("lag"));
                        vlanConfig2.put("assignedTagLag", tag.get("lag"));
                    } else {
                        if (task.isFromFront()) {
                            vlanConfig2.put("assignedUntagPort", new Integer[0]);
                            vlanConfig2.put("assignedtagPort", new Integer[0]);
                            vlanConfig2.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig2.put("assignedTagLag", new Integer[0]);
                        } else {
                            vlanConfig2.put("overwrite", true);
                        }
                    }
                    String body2 = ONode.stringify(root2);
                    request.setBody(body2);

                    msg = call(request);
                }
                return msg;
            }

            // Outside template 161, this path does not handle a profile that carries VLAN entries.
            // Such a profile returns NOT_SUPPORT and nothing is sent.
            if (task.getProfile().getVlans().size() > 0) {
                msg = new Msg();
                msg.setRespCode(ErrorCode.NOT_SUPPORT);
                return msg;
            }

            Map root = new HashMap<>();
            Map vlanConfig = new HashMap<>();
            vlanConfig.put("force", true);
            root.put("switchConfigVlan", vlanConfig);
            vlanConfig.put("vlanId", task.getVlanId());
            vlanConfig.put("profileName", task.getProfileName());
            vlanConfig.put("color", task.getColor());
            vlanConfig.put("routing", false);
            vlanConfig.put("vlanType", 1);
            vlanConfig.put("profileType", task.getTemplatename());
            // Template 85 keeps its own template name only on M4350 100G models. On every other
            // model it is sent as "Video with Dante audio".
            if (task.getProfileTemplateId() == 85 && !Constants.M4350_100G_MODELS.contains(model)) {
                vlanConfig.put("profileType", "Video with Dante audio");
            }

            if (task.getProfile().hasAnyPort()) {
                Map<String, List<Integer>> untag = splitPortAndLag(task.getProfile().getVlans().get(0).getPorts().getUntagged(), task.getSerial());
                Map<String, List<Integer>> tag = splitPortAndLag(task.getProfile().getVlans().get(0).getPorts().getTagged(), task.getSerial());
                vlanConfig.put("assignedUntagPort", untag.get("port"));
                vlanConfig.put("assignedtagPort", tag.get("port"));
                vlanConfig.put("assignedUnTagLag", untag.get("lag"));
                vlanConfig.put("assignedTagLag", tag.get("lag"));
            } else {
                if (task.isFromFront()) {
                    vlanConfig.put("assignedUntagPort", new Integer[0]);
                    vlanConfig.put("assignedtagPort", new Integer[0]);
                    vlanConfig.put("assignedUnTagLag", new Integer[0]);
                    vlanConfig.put("assignedTagLag", new Integer[0]);
                } else {
                    vlanConfig.put("overwrite", true);
                }
            }
            // template 141 is sent as a "Data" profile on switches without Shure support
            if (task.getProfileTemplateId() == 141) {
                if (!Constants.SHURE_SUPPORT.contains(product)) {
                    vlanConfig.put("profileType", "Data");
                }
            }
            String body = ONode.stringify(root);
            request.setBody(body);
            msg = call(request);
            if (msg.getResp().getRespCode() == ErrorCode.SUCCESS.getCode()) {

            }
        } else {
            return sendProfileV2(model, task);
        }
        return msg;
    }

    /**
     * Pushes a fixed linuxptp boundary-clock configuration. The serial is the only per-device
     * input; every field in the body is constant.
     */
    public Msg setPtpBc(Device d) {

        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", d.getSerial());
        request.setPath("/api/v1/linuxptp/ptp_bc_cfg");
        request.setMethod("POST");
        String body =
                "{\n" +
                        "    \"linuxptpConfig\": {\n" +
                        "        \"adminMode\": true,\n" +
                        "        \"clockOperMode\": 2,\n" +
                        "        \"priority1\": 128,\n" +
                        "        \"priority2\": 128,\n" +
                        "        \"processRunningStatus\": true,\n" +
                        "        \"sourceIPv4Addr\": \"0.0.0.0\",\n" +
                        "        \"clockRole\": 1,\n" +
                        "        \"profile\": 1,\n" +
                        "        \"announceInterval\": 1,\n" +
                        "        \"announceTimeout\": 3,\n" +
                        "        \"syncInterval\": -3,\n" +
                        "        \"delayReqInterval\": 0,\n" +
                        "        \"domain\": 0,\n" +
                        "        \"ptpMode\": 2\n" +
                        "    }\n" +
                        "}";
        request.setBody(body);
        msg = call(request);
        return msg;
    }

    @Override
    public Msg delProfile(String serial, int vlanid) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("DELETE", serial);
        // The VLAN ID goes in the query string, so 100 gives /api/v1/vlan?vlan_id=100.
        request.setPath("/api/v1/vlan?vlan_id=" + vlanid);
        msg = call(request);
        return msg;
    }

    /**
     * Sends one DELETE per VLAN of the profile, reusing the request with a new path each time. The
     * result of the last DELETE is returned. A profile with no VLANs sends nothing and returns
     * null.
     */
    @Override
    public Msg delProfile(Device d, SiteProfileDTO profile) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("DELETE", d.getSerial());
        for (SiteprofileVlan v : profile.getVlans()) {
            request.setPath("/api/v1/vlan?vlan_id=" + v.getVlanId());
            msg = call(request);
        }
        return msg;
    }

    @Override
    public Msg fetchVlan(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/vlan_list");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchVlan(String serial, int vlanId) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/vlan?vlan_id=" + vlanId);
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchStacking(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/stacking");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchProfiles(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/profile");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchSwitchProfiles(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/profile/list?loop=false");
        msg = call(request);
        return msg;
    }

    /**
     * Failures are logged, not thrown. Any exception or an empty body leaves message empty, which
     * yields IO_EXCEPTION.
     */
    @Override
    public Msg fetchSwitchProfilesByToken(String ip, String token) {
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/profile/list?loop=false");

            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", token);
            // The connection must open within 1 s, but reading may take up to 595 s.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            InputStream inputStream = conn.getInputStream();
            int length = 0;
            int fulllength = 0;
            try {
                // A missing or unparsable Content-Length leaves fulllength at 0, which selects the
                // read-until-end-of-stream branch below.
                fulllength = conn.getHeaderFieldInt("Content-Length", 0);
            } catch (Exception e) {
            }
            // The buffer matches the announced length when there is one, so Content-Length 3000
            // gives a 3000-byte buffer. Otherwise it reads in 20480-byte chunks.
            byte data[] = new byte[fulllength > 0 ? fulllength : 20480];
            StringBuilder sb = new StringBuilder();

            if (fulllength == 0) {
                while ((length = inputStream.read(data)) != -1) {
                    String s = new String(data, 0, length, Charset.forName("utf-8"));
                    sb.append(s);
                }
            } else {
                length = 0;
                int l = 0;
                // One read may return fewer bytes than asked for, so reading continues at offset l
                // until fulllength bytes are in the buffer.
                while (l < fulllength) {
                    length = inputStream.read(data, l, fulllength - l);
                    l += length;
                }
                String s = new String(data, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("vlan_list    {} res:{}", ip, message);
            LOG.info("SwitchInterfaceImpl fetchVlanByGivenToken vlan_list  {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("vlan_list  error:", e);
            LOG.debug("SwitchInterfaceImpl fetchVlanByGivenToken vlan_list Exception error:", e);
        }
        Msg msg = new Msg();

        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            // The body is expected to hold "resp" and "profileList". Each is pulled out as a
            // string and deserialized separately.
            ONode load = ONode.load(message);
            msg.setResp((Resp) ONode.deserialize(load.get("resp").getString(), Resp.class));
            msg.put("profileList", ONode.deserialize(load.get("profileList").getString(), List.class));
        }

        return msg;
    }

    @Override
    public Msg fetchAutoLag(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/sw_auto_lag_cfg");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg setAutoLag(String serial, String model, int autolagswitch, int mode) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/sw_auto_lag_cfg");
        // A null model throws inside this check and is ignored, leaving mode unchanged.
        try {
            // balance mode 6 is only kept for M4350 models, others fall back to mode 2
            if (mode == 6 && !model.toUpperCase().contains("M4350")) {
                mode = 2;
            }
        } catch (Exception ignored) {
        }
        // autolagswitch 1 maps to true and any other value to false. For example, 1 and mode 6 on
        // a non-M4350 model give {"switchConfigAutoLag":{"autoMode":true,"balanceMode":2}}.
        String body = "{\"switchConfigAutoLag\":{\"autoMode\":" + (autolagswitch == 1) + ",\"balanceMode\":" + mode
                + "}}";

        request.setBody(body);
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchPtpCfg(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/sw_ptp_cfg");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg setPtpCfg(String serial, int model) {
        Msg msg = null;
        return msg;
    }

    @Override
    public Msg fetchAutoTrunk(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/sw_auto_trunk_cfg");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg setAutoTrunk(String serial, int autotrunk) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/sw_auto_trunk_cfg");
        // Only 1 turns auto trunk on; any other value sends false.
        String body = "{\"switchConfigAutoTrunk\":{\"autoMode\":" + (autotrunk == 1) + "}}";
        request.setBody(body);
        msg = call(request);
        return msg;
    }

    /**
     * Makes the same direct HTTPS call as fetchSwitchProfilesByToken, but against vlan_list, and
     * always reads to the end of the stream in 20480-byte chunks. The result carries
     * "switchConfigVlan" as a list.
     */
    @Override
    public Msg fetchVlanByGivenToken(String ip, String token) {
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/vlan_list");

            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", token);
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            InputStream inputStream = conn.getInputStream();
            byte data[] = new byte[20480];
            int length = 0;
            StringBuilder sb = new StringBuilder();
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("vlan_list    {} res:{}", ip, message);
            LOG.info("SwitchInterfaceImpl fetchVlanByGivenToken vlan_list  {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("vlan_list  error:", e);
            LOG.debug("SwitchInterfaceImpl fetchVlanByGivenToken vlan_list Exception error:", e);
        }
        Msg msg = new Msg();

        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            msg.setResp((Resp) ONode.deserialize(load.get("resp").getString(), Resp.class));
            msg.put("switchConfigVlan", ONode.deserialize(load.get("switchConfigVlan").getString(), List.class));
        }

        return msg;
    }

}
