package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.CommonDhcpServerReservation;
import com.torvilor.avcontroller.dto.DhcpServerReservation;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.dto.request.VlanRoutingConfigReqDTO;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.VlanRoutingProfile;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.exceptions.FlowException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

/**
 * Sends device API requests through proxy calls keyed by serial. Devices whose type is "Router"
 * get the /api/v2 paths and all others get the /api/v1 paths. checkDeviceInfo and
 * restoreConfigUpload skip the proxy and connect to the device directly over HTTPS on port 4443.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface {

    private static Logger LOG;
    DbContext db1 = Config.db1;

    private Msg configDHCPAddressReservationDeviceCall(ProxyRequest request, Map deviceRequestMap) {
        // The whole map is sent as the JSON body of the proxied request.
        String body = ONode.stringify(deviceRequestMap);
        request.setBody((body));
        Msg msg = call(request);
        LOG.info("configDHCPAddressReservationDeviceCall: setReservation Call {} ", msg);
        return msg;
    }

    @Override
    public Msg setVlanRouting(String serial, List<VlanRoutingConfigReqDTO> routingConfigs) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/acl/vlanRouting");
        Map m1 = new HashMap<>();
        // The device expects the list wrapped under the key vlanRoutingConfig.
        m1.put("vlanRoutingConfig", routingConfigs);
        String body = ONode.stringify(m1);
        LOG.info("setVlanRouting request " + body);
        request.setBody(body);
        msg = call(request);
        LOG.info("  setVlanRouting Call {} ", msg);
        return msg;
    }

    @Override
    public Msg deleteReservations(String serial, List<CommonDhcpServerReservation> reservation)
            throws SQLException {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        // The proxy gets a 120000 ms (120 s) timeout for this request.
        request.getHeaders().put("r_timeout", "120000");
        Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
        Map m1 = new HashMap<>();
        if (device.getDeviceType().equalsIgnoreCase("Router")) {
            request.setPath("/api/v2/staticLease");
            Map deleteStaticLease = new HashMap();
            if (reservation != null && !reservation.isEmpty()) {
                List<Integer> idList = reservation.stream()
                        .map(CommonDhcpServerReservation::getId)
                        .collect(Collectors.toList());
                // All reservations are taken to share one VLAN, since only the first entry's VLAN
                // is sent alongside every id.
                deleteStaticLease.put("vlanid", reservation.get(0).getVlan());
                deleteStaticLease.put("list", idList);
            }
            // A null or empty list still sends deleteStaticLease, but as an empty object.
            m1.put("deleteStaticLease", deleteStaticLease);
        } else {
            request.setPath("/api/v1/dhcp_server/reservation_del");
            List<DhcpServerReservation> delReservations = new ArrayList<>();
            reservation.forEach(
                    switchReservation -> {
                        // Switch deletions identify each reservation by IP, MAC and VLAN rather
                        // than by id.
                        DhcpServerReservation dsr = new DhcpServerReservation();
                        dsr.setIp(switchReservation.getIp());
                        dsr.setMac(switchReservation.getMac());
                        dsr.setVlanId(switchReservation.getVlan());
                        delReservations.add(dsr);
                    }
            );
            m1.put("dhcpServerReservation", delReservations);
        }
        String body = ONode.stringify(m1);
        LOG.info("deleteReservations request " + body);
        request.setBody(body);
        msg = call(request);
        LOG.info("  deleteReservations Call {} ", msg);
        return msg;
    }

    @Override
    public Msg getReservations(Device device, int vlanId) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", device.getSerial());
        if (device.getDeviceType().equalsIgnoreCase("Router")) {
            // The router API takes "vlanid" and the switch API takes "vlanId".
            request.setPath("/api/v2/staticLease?vlanid=" + vlanId);
        } else {
            request.setPath("/api/v1/dhcp_server/reservation?vlanId=" + vlanId);
        }
        msg = call(request);
        LOG.info("  getReservations Call {} ", msg);
        return msg;
    }

    @Override
    public Msg getBindings(String serial, String type) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        // The path is chosen from the type passed in, not from the device table.
        if (type.equalsIgnoreCase("Router")) {
            request.setPath("/api/v2/dhcpLease");
        } else {
            request.setPath("/api/v1/dhcp_server/bindings");
        }
        msg = call(request);
        LOG.info("  getBindings Call {} ", msg);
        return msg;
    }

    @Override
    public Msg getVlanDhcpPools(Long siteId) throws FlowException {
        LOG.debug("SwitchInterfaceImpl getVlanDhcpPools {}", siteId);
        long total = 0;
        String serial;
        try {
            // This uses the first switch at the site that is online (status 1) and has no failed
            // login.
            var serialNumber = db1.table("device")
                    .whereEq("status", 1).andEq("site_id", siteId)
                    .andEq("failed_login", 0)
                    .andEq("device_type", "Switch")
                    .limit(1)
                    .selectValue("serial");
            serial = String.valueOf(serialNumber);
        } catch (SQLException sqlException) {
            throw new FlowException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }
        Msg msg = new Msg();
        Msg switchConfigVlanmsg = null;
        List<Msg> allVlansIpslist = new ArrayList();
        switchConfigVlanmsg = fetchVlan(serial);

        LOG.debug("SwitchInterfaceImpl getVlanDhcpPools switchConfigVlanmsg {}", ONode.stringify(switchConfigVlanmsg));
        try {
            // The stringify and deserialize round trip turns the proxy payload into plain maps
            // whatever its original shape.
            List<Map> switchConfigVlan = (List) ONode.deserialize(ONode.stringify(switchConfigVlanmsg.get("switchConfigVlan")),
                    List.class);
            LOG.debug("SwitchInterfaceImpl getVlanDhcpPools switchConfigVlan {}", ONode.stringify(switchConfigVlan));

            switchConfigVlan.forEach(vlan -> {
                VlanRoutingProfile vlanIno = null;
                Msg allVlansIps = new Msg();
                vlanIno = (VlanRoutingProfile) ONode.deserialize(ONode.stringify(vlan), VlanRoutingProfile.class);

                if (vlanIno != null && vlanIno.getIpAddr() != null && !vlanIno.getIpAddr().equalsIgnoreCase("N/A")
                        && !vlanIno.getIpAddr().equalsIgnoreCase("0.0.0.0")) {
                    allVlansIps.put("vlanId", vlanIno.getVlanId());
                    allVlansIps.put("ipAddr", vlanIno.getIpAddr());
                    allVlansIps.put("ipMask", vlanIno.getIpMask());
                    // This drops any resp entry so each list item holds only vlanId, ipAddr and
                    // ipMask.
                    allVlansIps.remove("resp");
                    allVlansIpslist.add(allVlansIps);
                }
            });

            LOG.info("allVlansIpslist {}", allVlansIpslist);
            msg.put("allVlansIpslist", allVlansIpslist);
        } catch (Exception e) {
            LOG.error("getVlanDhcpPools  detail error", e);
        }

        return msg;
    }

    public Msg checkDeviceInfo(Device device, String ip) {
        LOG.info("SwitchInterfaceImpl: checkDeviceInfo for ip {}", ip);
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/device_info");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", device.getToken());
            conn.setConnectTimeout(1000);
            // Connect must succeed within 1 s, while the read may wait 595000 ms, just under 10
            // minutes.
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
            LOG.info("SwitchInterfaceImpl: checkDeviceInfo ip {} ->  res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("SwitchInterfaceImpl: checkDeviceInfo-> Exception: ", e);
        }
        Msg msg = new Msg();
        // An empty message, which is what any exception above leaves behind, maps to IO_EXCEPTION.
        // Otherwise the reply's "resp" field is parsed as a Resp.
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
        }
        return msg;
    }


    @Override
    public void uploadImage(String serial, String token, File f) {
        // Not implemented here.
    }

    @Override
    public Msg downloadStartupConfigFromSwitch(String serial) {

        Msg msg = new Msg();

        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/device_config");
        request.setBody("{}");

        msg = call(request);

        // The POST asks the device to prepare its config. The GET fetch follows only when that
        // returns respCode 0; otherwise the POST result is returned.
        if (msg.getResp().getRespCode() == 0) {

            ProxyRequest downloadRequest = new ProxyRequest("GET", serial);
            downloadRequest.setPath("/api/v1/device_config");
            msg = call(downloadRequest);
            return msg;
        }
        return msg;
    }

    @Override
    public Msg restoreConfigUpload(String serial, String filePath) {
        Msg msg = new Msg();
        String message = "";
        try {
            Device d = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            // A missing device row or one with an empty serial returns DEVICE_NOT_EXISTS before
            // any connection is opened.
            if (d == null || StringUtil.isEmpty(d.getSerial())) {
                msg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
                return msg;
            }
            URL url = new URL("https://" + d.getIpAddress() + ":4443/api/v1/restore_config_upload");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            // A fresh random boundary per upload keeps the delimiter from matching the file
            // content by chance.
            String boundary = UUID.randomUUID().toString();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", d.getToken());
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setConnectTimeout(1000);
            // Connect must succeed within 1 s, and the reply must arrive within 30 s.
            conn.setReadTimeout(30000);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            // The whole file is read into memory as UTF-8 text and written as the single file
            // part.
            String fileData = Files.readString(Path.of(filePath));
            String fileName = Paths.get(filePath).getFileName().toString();
            String body = "-----------------------------" + boundary + "\r\n";
            body += "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n";
            body += "Content-Type: application/octet-stream\r\n\r\n";
            body += fileData;
            body += "\r\n";
            body += "-----------------------------" + boundary + "--\r\n";
            writer.write(body);
            writer.flush();
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuffer sb = new StringBuffer();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("POST request response-> restore_config_upload: sn:{},ip:{} ,  res:{}", d.getSerial(), d.getIpAddress(), message);
            LOG.debug("restoreConfigUpload body-> \n{}", body);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("restoreConfigUpload post error:", e);
            // An exception leaves message empty, so the check below replaces this code with
            // IO_EXCEPTION.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
        }
        return msg;
    }

    @Override
    public Msg restoreConfig(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/restore_config");
        // The delay comes from Constants.RESTORE_DELAY. A delay of 5 gives
        // {"restoreConfig":{"delayTime":5}}.
        String body = "{\"restoreConfig\":{\"delayTime\":" + Constants.RESTORE_DELAY + "}}";
        request.setBody(body);
        msg = call(request);
        LOG.info("restoreConfig AVUI response for serial {}, msg: {}",serial,msg);
        return msg;
    }

    @Override
    public Msg restoreConfigStatus(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/restore_config_status");
        msg = call(request);
        return msg;
    }

    /**
     * Fetches the VLAN list of the device through the proxy call
     *
     * @param serialNumber the device serial number
     */
    @Override
    public Msg getvlanlist(String serialNumber) {
        LOG.debug("SwitchInterfaceImpl: getvlanlist for device serialNumber {}", serialNumber);
        ProxyRequest proxyRequest = new ProxyRequest("GET", serialNumber);
        try {
            Device d = db1.table("device").whereEq("serial", serialNumber).selectItem("*", Device.class);
            // This comparison is case-sensitive, so only the exact type "Router" selects
            // /api/v2/vlan.
            if (d.getDeviceType().equals("Router")) {
                proxyRequest.setPath("/api/v2/vlan");
            } else {
                proxyRequest.setPath("/api/v1/vlan_list");
            }
        } catch (SQLException e) {
            LOG.error("Sql exception while getting the vlan list");
        }
        Msg getvlanlistmsg = call(proxyRequest);
        LOG.debug("SwitchInterfaceImpl: getvlanlist getVlanRoutingMsg {} ", getvlanlistmsg);
        return getvlanlistmsg;
    }

    /**
     * Fetches the statistics of one port of the device through the proxy call
     *
     * @param serial the device serial number
     */
    @Override
    public Msg portStatisticsPerPort(String serial, long portId) {
        Msg returnMsg = new Msg();
        LOG.debug("portStatisticsPerPort(): invoked api call for portStats serial: {} portId: {}", serial, portId);

        Device d1 = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", serial);

        try {
            d1 = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
        }catch (Exception e){

        }

        d1.getDeviceType();

        if(d1.getDeviceType().equalsIgnoreCase("Router")) {
            // pageSize 999 keeps the port-filtered result on one page.
            proxyRequest.setPath("/api/v2/portStats?indexPage=1&pageSize=999&portid=" + portId);
        }
        else
        {
            proxyRequest.setPath("/api/v1/port_statistics?indexPage=1&pageSize=999&portid=" + portId);
        }

        returnMsg = call(proxyRequest);
        return returnMsg;
    }

    @Override
    public Msg getPortStats(Device device, String portId) {
        Msg returnMsg = new Msg();
        HashMap<String, Object> portStatistics = new HashMap<>();
        // Two threads let the stats and LAG calls run at the same time.
        ExecutorService executorService = Executors.newFixedThreadPool(2);

        try {
            Future<Msg> portStatsCall = executorService.submit(() -> {
                ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                if(device.getDeviceType().equalsIgnoreCase("Router")) {
                    proxyRequest.setPath("/api/v2/portStats?indexPage=1&pageSize=999&portid=" + portId);
                } else {
                    proxyRequest.setPath("/api/v1/port_statistics?indexPage=1&pageSize=999&portid=" + portId);
                }
                LOG.info("getPortStatsByDevice(): invoked api call for portStats[{}] : {}", device.getSerial(), portId);
                return call(proxyRequest);
            });

            Future<Msg> swcfgLagCall = null;
            // The LAG lookup runs only for models whose name starts with "m4500", ignoring case.
            // It is submitted next to the stats call so both requests overlap on the two-thread
            // pool.
            if(device.getSwitchModel().toLowerCase().startsWith("m4500")) {
                swcfgLagCall = executorService.submit(() -> {
                    ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                    proxyRequest.setPath("/api/v1/sw_lag_cfg?lag_group=ALL");
                    LOG.info("getPortStatsByDevice(): invoked api call for swcfg_lag[{}]", device.getSerial());
                    return call(proxyRequest);
                });
            }

            // get blocks until the stats call finishes. The LAG result is awaited after it, so the
            // total wait is about the slower of the two calls.
            Msg portStatsResponse = portStatsCall.get();
            Msg swcfgLagResponse = null;

            if(swcfgLagCall != null) {
                swcfgLagResponse = swcfgLagCall.get();
            }

            if (portStatsResponse.getResp().getRespCode() == 0) {
                if (portStatsResponse.get("portStatistics") != null) {
                    ArrayList<HashMap> portStatsRows = (ArrayList<HashMap>) ((HashMap) (portStatsResponse.get("portStatistics"))).get("rows");
                    // The switch layout applies only when exactly one row comes back and the
                    // device type is Switch or SmartSwitch. Every other case, including an empty
                    // rows list, is read as the wiredPortStats layout.
                    if((portStatsRows.size() == 1) && ((device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("SmartSwitch")))) {
                        portStatistics.put("portId", portStatsRows.get(0).get("port"));
                        portStatistics.put("portName", portStatsRows.get(0).get("portName"));
                        if(swcfgLagResponse != null) {
                            if (swcfgLagResponse.getResp().getRespCode() == 0) {
                                ArrayList<HashMap<String, Object>> switchConfigLagGroup = (ArrayList) ONode.deserialize(ONode.stringify(swcfgLagResponse.get("switchConfigLagGroup")), ArrayList.class);

                                // A LAG member is found by comparing portNum with the row's port
                                // as strings, and the first match wins. For example, groupId 3
                                // turns portName into "lag 3".
                                Optional<HashMap<String, Object>> eachSwcfgLag = switchConfigLagGroup.stream().filter(eachSwitchConfigLagGroup -> eachSwitchConfigLagGroup.get("portNum").toString().equals(portStatsRows.get(0).get("port").toString())).findFirst();
                                if (eachSwcfgLag.isPresent()) {
                                    String lagPortName = "lag " + eachSwcfgLag.get().get("groupId").toString();
                                    LOG.info("replacing channel_name: {} to lag_id: {}", portStatistics.get("portName").toString(), lagPortName);
                                    portStatistics.put("portName", lagPortName);
                                }
                            } else {
                                LOG.error("getPortStatsByDevice(): swcfg_lag response failed");
                                // A failed LAG lookup puts its resp on the result, but the port
                                // fields below are still filled from the stats row.
                                returnMsg.setResp(swcfgLagResponse.getResp());
                            }
                        }
                        // A missing outBitRate becomes 0.0 and a missing txBwUtil% becomes 0. A
                        // present value such as "12.5" is parsed to 12.5.
                        portStatistics.put("txBitrate", Double.valueOf(portStatsRows.get(0).get("outBitRate")!=null?(portStatsRows.get(0).get("outBitRate").toString()):"0.0"));
                        portStatistics.put("txBitratePercent", portStatsRows.get(0).get("txBwUtil%")!=null? (portStatsRows.get(0).get("txBwUtil%")):0);
                        portStatistics.put("rxBitrate", Double.valueOf(portStatsRows.get(0).get("inBitRate").toString()));
                        portStatistics.put("rxBitratePercent", portStatsRows.get(0).get("rxBwUtil%"));
                        portStatistics.put("txErrors", portStatsRows.get(0).get("txError"));
                        portStatistics.put("rxErrors", portStatsRows.get(0).get("rxError"));
                        portStatistics.put("txPacketDrop", portStatsRows.get(0).get("outDropPkts"));
                        portStatistics.put("rxPacketDrop", portStatsRows.get(0).get("inDropPkts"));
                        portStatistics.put("serial", device.getSerial());
                        portStatistics.put("switchName", device.getSystemName());
                        portStatistics.put("switchModel", device.getSwitchModel());
                    }
                    else
                    {
                        ONode oNodeAPMode = ONode.load(portStatsResponse).get("portStats").get("trafficStats").get("wiredPortStats");

                        oNodeAPMode.asArray().forEach(y -> {

                            // In this layout only the "lan1" entry is copied. Bitrates are fixed
                            // to the string "0.0" because this response carries none.
                            if(y.get("Port").equals("lan1"))
                            {
                                portStatistics.put("txBitrate", "0.0");
                                portStatistics.put("rxBitrate", "0.0");
                                portStatistics.put("txErrors", y.get("TxError"));
                                portStatistics.put("rxErrors", y.get("RxError"));
                                portStatistics.put("txPacketDrop", y.get("TxDrop"));
                                portStatistics.put("rxPacketDrop", y.get("RxDrop"));
                                portStatistics.put("serial", device.getSerial());
                                portStatistics.put("switchName", device.getSystemName());
                                portStatistics.put("switchModel", device.getSwitchModel());

                            }
                        });
                    }
                }
                else
                {
                    ONode oNodeAPMode = ONode.load(portStatsResponse).get("portStats").get("trafficStats").get("wiredPortStats");
                    // The neighbor row is matched on port_str built from portId, so portId "2"
                    // looks up "lan2", and only rows with status 1 count.
                    Neighbor neighbor = db1.table("neighbor").whereEq("serial", device.getSerial())
                            .andEq("status", 1)
                            .andEq("port_str", "lan"+portId)
                            .selectItem("*", Neighbor.class);
                    var port = neighbor.getPortStr();
                    oNodeAPMode.asArray().forEach(y -> {

                        // charAt gives a char, and widening it to int yields its character code.
                        // The last character of "lan2" is '2', which gives 50, not 2.
                        int portIdVal = port.charAt(port.length()-1);
                        if(y.get("Port").equals(port))
                        {
                            portStatistics.put("txBitrate", "0.0");
                            portStatistics.put("rxBitrate", "0.0");
                            portStatistics.put("txErrors", y.get("TxError"));
                            portStatistics.put("rxErrors", y.get("RxError"));
                            portStatistics.put("txPacketDrop", y.get("TxDrop"));
                            portStatistics.put("rxPacketDrop", y.get("RxDrop"));
                            portStatistics.put("serial", device.getSerial());
                            portStatistics.put("portName", port);
                            portStatistics.put("portId", portIdVal);
                            portStatistics.put("switchName", device.getSystemName());
                            portStatistics.put("switchModel", device.getSwitchModel());
                        }
                    });
                }
            } else {
                LOG.error("getPortStatsByDevice(): eachPortStat response failed");
                returnMsg.setResp(portStatsResponse.getResp());
            }
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            LOG.error("getPortStatsByDevice(): Exception occurred", e);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("getPortStatsByDevice(): Default Exception handled", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        } finally {
            // Each call builds its own pool, and shutting it down here lets its threads end on
            // success, failure or exception alike.
            executorService.shutdown();
        }
        // portStatistics is always attached. After a failed call it is an empty map and the error
        // sits in resp.
        returnMsg.put("portStatistics", portStatistics);
        return returnMsg;
    }

}
