package com.torvilor.avcontroller.service.impl;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.SwitchConfigVlan;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.VlanDhcp;
import com.torvilor.avcontroller.pojo.VlanRouting;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.util.SubnetUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.slf4j.Logger;

@Component
public class SwitchInterfaceImpl implements SwitchInterface {
    private static Logger LOG;

    @Override
    public Msg getPortMappedSwitch(String ip, String token, Integer vlanid) {
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/vlan?vlan_id=" + vlanid);
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", token);
            // Connect timeout is 1 s, but the read timeout is 595000 ms (9 min 55 s), so a slow
            // switch can hold this thread that long.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("vlan_detail    {} res:{}", ip, message);
            LOG.debug("getPortMappedSwitch vlan_detail    {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("vlan_detail  error:", e);
            LOG.debug("getPortMappedSwitch vlan_detail Exception Error:", e);
        }
        Msg msg = new Msg();
        // An empty body, whether from a failed request or an empty reply, is reported as
        // IO_EXCEPTION and no JSON is parsed.
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            SwitchConfigVlan switchConfigVlan = null;
            // The "resp" node is read as a string and then deserialized into Resp, so its respCode
            // decides the branch below.
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
            if (msg.getResp().getRespCode() == 0) {
                switchConfigVlan = ONode.deserialize(ONode.stringify(load.get("switchConfigVlan")), SwitchConfigVlan.class);

                LOG.info("1st {} 2nd:{}", switchConfigVlan.getAssignedtagPort(), switchConfigVlan.getAssignedUntagPort());
                LOG.debug("1st {} 2nd:{}", switchConfigVlan.getAssignedtagPort(), switchConfigVlan.getAssignedUntagPort());
                // Both port lists must be empty for "false". One port of either kind gives "true".
                if (switchConfigVlan.getAssignedtagPort().isEmpty() && switchConfigVlan.getAssignedUntagPort().isEmpty()) {
                    msg.put("switchConfigVlan", "false");
                } else {
                    msg.put("switchConfigVlan", "true");
                }
            } else {
                msg.put("switchConfigVlan", "false");
            }
        }
        return msg;
    }

    @Override
    public Msg getVlanIpAndMask(Device device, int vlanId) {
        LOG.debug("SwitchInterfaceImpl: getVlanIpAndMask for device.getIpAddress() {}", device.getIpAddress());
        String message = "";
        VlanRouting vlanRouting = null;
        Msg msg = new Msg();
        // The routing entry is looked up by device serial, not IP. If the lookup fails, the result
        // has no "mask" or "gateway" keys.
        Msg vlanRoutingMsg = getVlanRouting(device.getSerial(), vlanId);
        if (vlanRoutingMsg.getResp().getRespCode() == 0) {
            vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")), VlanRouting.class);
            LOG.debug("SwitchInterfaceImpl getVlanIpAndMask get details for vlanRouting :", ONode.stringify(vlanRouting));
            // The VLAN's routing interface address is reported as the gateway.
            msg.put("mask", vlanRouting.getIpMask());
            msg.put("gateway", vlanRouting.getIpAddr());
        }
        LOG.debug("SwitchInterfaceImpl getVlanIpAndMask msg {}", ONode.stringify(msg));
        return msg;
    }

    @Override
    public Msg getDeviceDhcpStatus(Device device, int vlanId) {
        LOG.debug("SwitchInterfaceImpl: getDeviceDhcpStatus for device() {}", device.getIpAddress());

        String message = "";
        Msg msg = new Msg();
        try {
            URL url = new URL("https://" + device.getIpAddress() + ":4443/api/v1/vlan_dhcp?vlan_id=" + vlanId);
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", device.getToken());
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("vlan_detail    {} res:{}", device.getIpAddress(), message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("vlan_detail  error:", e);
        }
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            // respCode is not checked here. A reply without a "vlanDhcp" node yields "Disabled".
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));


            VlanDhcp vlanDhcp = ONode.deserialize(ONode.stringify(load.get("vlanDhcp")), VlanDhcp.class);
            LOG.info("vlandhcp {}", vlanDhcp);
            // dhcpType 3 means the DHCP server is enabled on the VLAN
            if (vlanDhcp != null && vlanDhcp.getdhcpType() == 3) {
                msg.put("dhcpStatus", "Enabled");
            } else {
                msg.put("dhcpStatus", "Disabled");
            }
            // "defaultRouter" is added only when non-empty, so callers must allow for it being
            // absent.
            if (vlanDhcp != null && vlanDhcp.getDefaultRouter() != null && !vlanDhcp.getDefaultRouter().isEmpty())
                msg.put("defaultRouter", vlanDhcp.getDefaultRouter());
        }

        return msg;
    }

    @Override
    public Msg getVlansMapped(Device device, int vlanId) {
        LOG.debug("SwitchInterfaceImpl: getVlansMapped for device.getIpAddress() {}", device.getIpAddress());
        String message = "";
        VlanRouting vlanRouting = null;
        Msg vlanRoutingMsg = getVlanRouting(device.getSerial(), vlanId);
        Msg rowsswitches = new Msg();
        if (vlanRoutingMsg.getResp().getRespCode() == 0) {
            vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")), VlanRouting.class);
            LOG.debug("SwitchInterfaceImpl getVlansMapped : get details for vlanRouting {}", ONode.stringify(vlanRouting));
        }

        Msg call = getSwitchDetails(device);
        if (call.getResp().getRespCode() == 0) {
            // Each list entry is turned into a ManagementDevice by a JSON round trip.
            List di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);

            LOG.debug("SwitchInterfaceImpl getVlansMapped : get details for di {}", ONode.stringify(di));
            List<ManagementDevice> managementDevList = new ArrayList<>();
            // Copied into an effectively final local so the lambda below can capture it.
            VlanRouting finalVlanRouting = vlanRouting;
            LOG.debug("SwitchInterfaceImpl getVlansMapped : finalVlanRouting details {}", ONode.stringify(finalVlanRouting));

            di.forEach(iterList -> {
                ManagementDevice deviceLoop = new ManagementDevice();
                deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);
                LOG.debug("SwitchInterfaceImpl getVlansMapped : get details for deviceLoop : {}", ONode.stringify(deviceLoop));
                if (deviceLoop != null && deviceLoop.getVlan() != vlanId && deviceLoop.getIp() != null && !deviceLoop.getIp().equals("0.0.0.0")) {
                    deviceLoop.setGateway(finalVlanRouting.getIpAddr());
                    SubnetUtils subnets = new SubnetUtils(deviceLoop.getIp(), deviceLoop.getMask());
                    if (subnets != null && subnets.getInfo() != null && subnets.getInfo().getNetworkAddress() != null)
                        deviceLoop.setIp(subnets.getInfo().getNetworkAddress());
                    managementDevList.add(deviceLoop);
                    LOG.debug("SwitchInterfaceImpl getVlansMapped : get details for managementDevList : {}", ONode.stringify(managementDevList));
                }
            });

            // "rows" and "total" are set only when the switch details call succeeds. Otherwise an
            // empty Msg is returned.
            rowsswitches.put("rows", managementDevList);
            rowsswitches.put("total", managementDevList.size());
        }
        LOG.debug("SwitchInterfaceImpl getVlansMapped : rowsswitches details {}", ONode.stringify(rowsswitches));

        return rowsswitches;
    }

    @Override
    public Msg fw_update(String ip, String token) {
        LOG.debug("SwitchInterfaceImpl fw_update {}", ip);
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/device_fw_update");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);

            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            // rebootNow is false, so the device is asked not to reboot as part of this request.
            String body = "{\n" +
                    "     \"deviceFirmwareUpdate\":\n" +
                    "     {\n" +
                    "         \"rebootNow\": false,\n" +
                    "         \"imageLabel\":1\n" +
                    "     }\n" +
                    "}";

            // The body must be written and the writer closed before getInputStream, which sends
            // the request and waits for the reply.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);

            writer.flush();
            writer.close();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("SwitchInterfaceImpl fw_update    {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("SwitchInterfaceImpl fw_update Exception error:", e);
        }
        Msg msg = new Msg();
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));

        }
        return msg;
    }

    @Override
    public Msg reboot(String ip, String token) {
        LOG.info("reboot:{}", ip);
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/device_power");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);

            conn.setConnectTimeout(1000);
            // Only 5 s is allowed for the reply. The returned Msg is always empty, so callers
            // cannot tell whether the reboot was accepted.
            conn.setReadTimeout(5000);
            String body =
                    "{\n" +
                            "     \"power\":" +
                            "\t{\n" +
                            "\t\t\"type\":" +
                            "\t\"reboot\"\n" +
                            "    }\n" +
                            "}";

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);

            writer.flush();
            writer.close();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            String message = StreamUtil.filterCode(sb.toString());
            LOG.info("SwitchInterfaceImpl reboot    {} res:{}", ip, message);
            conn.disconnect();
        } catch (Exception e) {
            LOG.debug("SwitchInterfaceImpl reboot Exception ", e);
        }
        Msg msg = new Msg();
        return msg;
    }

    @Override
    public Msg delayreboot(String ip, String user, String psd, int delay) {
        try {
            // psd is replaced only when decoding gives a non-empty result. If decoding throws or
            // yields nothing, the value is used exactly as passed in.
            String p = SymmetricEncoder.AESDncode(Constants.getVerionUiMd5(), psd);
            if (!StringUtil.isEmpty(p))
                psd = p;
        } catch (Exception e) {
        }
        // psd is reassigned above, so the lambda needs this effectively final copy.
        String finalPsd = psd;
        // Login and reboot run on a new thread. This method returns an empty Msg at once, and
        // their outcome is only logged.
        new Thread(() -> {
            String token = "";
            Msg msg = checkLogin(ip, user, finalPsd);
            // If login fails, token stays "" and the reboot request is still sent with an empty
            // session.
            if (msg.getResp().getRespCode() == 0) {
                token = String.valueOf(((Map) msg.get("user")).get("session"));
            }
            // The (String, String, int) arguments select the token overload below, not this
            // method.
            delayreboot(ip, token, delay);
        }).start();

        return new Msg();
    }


    @Override
    public Msg delayreboot(String ip, String token, int delay) {
        LOG.info("reboot:{}", ip);
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/device_power");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);

            conn.setConnectTimeout(1000);
            // The 500 ms read timeout means the reply is often not awaited. Any exception is
            // ignored and an empty Msg is returned.
            conn.setReadTimeout(500);
            // delay is written as a bare JSON number, for example
            // {"power":{"type":"reboot","delay":30}} for delay 30.
            String body = "{\"power\":{\"type\":\"reboot\",\"delay\":" + delay + "}}";

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);

            writer.flush();
            writer.close();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuffer sb = new StringBuffer();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            String message = StreamUtil.filterCode(sb.toString());
            LOG.info("reboot    {} res:{}", ip, message);
            conn.disconnect();
        } catch (Exception e) {
        }
        Msg msg = new Msg();
        return msg;

    }

    @Override
    public Msg fetchTechSupportFile(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/tech_support");
        // The tech support request carries an r_timeout header of 120000 ms (2 minutes), far
        // longer than the other calls allow.
        request.getHeaders().put("r_timeout", String.valueOf(1000 * 120L));
        msg = this.call(request);
        return msg;
    }


}
