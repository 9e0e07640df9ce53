package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class NetworkMonitoringImpl implements NetworkMonitoringService{
    //db config
    DbContext db1 = Config.db1;
    @Inject
    SwitchInterface switchInterface;
    @Inject
    DeviceService deviceService;
    //BaseLogger
    private static Logger LOG= LoggerFactory.getLogger(NetworkMonitoringImpl.class);

    /**
     * Builds one record per requested SFP+ router port, only for routers of the site with status 1
     * and failed_login 0. Any failure is logged and the records gathered so far are returned.
     */
    public ArrayList<Msg> routerFiberModulesRefresh(List<SwitchPortConfig> swcfglist, Long siteId) {
        Msg msg= new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> fiberModules = new ArrayList<>();
        ArrayList<Msg> errorFiberModules = new ArrayList<>();
        ArrayList<Msg> finalFiberModules = new ArrayList<>();
        ArrayList<String> devices = new ArrayList<>();
        try {

            Map<String, List<String>> devicesPorts = new HashMap<>();

            // Groups requested ports by serial. devices keeps first-seen order without duplicates;
            // a port listed twice for one serial is stored twice.
            swcfglist.forEach(switchPortConfig -> {
                if (!devices.contains(switchPortConfig.getSerail())) {
                    devices.add(switchPortConfig.getSerail());
                }

                if (!devicesPorts.containsKey(switchPortConfig.getSerail())) {
                    List<String> ports = new ArrayList<>();
                    ports.add(switchPortConfig.getPortusp());
                    devicesPorts.put(switchPortConfig.getSerail(), ports);
                } else {
                    List<String> ports = devicesPorts.get(switchPortConfig.getSerail());
                    ports.add(switchPortConfig.getPortusp());
                }
            });
            LOG.debug("routerFiberModulesRefresh: devices: {}, devicesPorts: {}", devices, devicesPorts);
            /*
            Device Details from Device Table
             */
            deviceDetails = db1.table("device").whereEq("site_id", siteId).andIn("serial",devices).andEq("status",1).andEq("failed_login",0).andEq("device_type","Router")
                    .selectList("*", Device.class);
            LOG.debug("Router: routerFiberModulesRefresh - deviceDetails : {} " , deviceDetails);
            if(!deviceDetails.isEmpty()){
                /*
                Site profiles of the given site.
                 */
                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                LOG.debug("Router: routerFiberModulesRefresh - siteProfileList : {} " , siteProfileList);


                // Only routers in "onlineDevices" are queried for port stats; the others are
                // turned into error entries.
                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                errorFiberModules.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));
                ArrayList<HashMap> allPortstats = getRouterPortStats(deviceDetails);

                // Entries lacking respCode, or with any code other than "0", are dropped silently
                // and produce no module and no error entry.
                ArrayList<HashMap> portstats = (ArrayList<HashMap>) allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0"))
                        .collect(Collectors.toList());

                LOG.debug("Router: routerFiberModulesRefresh - portstats : {} " , ONode.stringify(portstats));
                /*
                 * Take the serial get the device name and model
                 */
                List<Device> finalDeviceList = deviceDetails;
                String nullHyphen = "-";
                portstats.forEach(eachPortStats -> {
                    // Throws NoSuchElementException when a stats entry's serial is not among the
                    // online routers. It escapes forEach to the outer catch, so entries already
                    // added stay in the returned list and the rest are skipped.
                    Device device = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(eachPortStats.get("serial"))).findFirst().orElseThrow();
                    LOG.debug("Router: routerFiberModulesRefresh - device : {} " , ONode.stringify(device));
                    LOG.debug("Router: routerFiberModulesRefresh - ifindex: {}, Port: {}, device.getLanId: {} ", (Integer) eachPortStats.get("ifindex"), eachPortStats.get("Port").toString(), device.getLanId());
                    // A port qualifies when its ifindex equals the router's LAN id or its name is
                    // "wan1", and it must also report media type sfp_plus. The int cast throws if
                    // ifindex is missing or not an Integer, which aborts the whole loop.
                    if (((int)eachPortStats.get("ifindex") == device.getLanId()||
                            eachPortStats.get("Port").toString().equalsIgnoreCase("wan1")) &&
                            eachPortStats.get("mediaType").toString().equalsIgnoreCase("sfp_plus")) {

                        String deviceSerial = eachPortStats.get("serial").toString();
                        // The comparison is case-sensitive String equality between portusp and the
                        // stats "Port" value, unlike the case-insensitive "wan1" test above.
                        if (devices.contains(deviceSerial) && devicesPorts.get(deviceSerial).contains(eachPortStats.get("Port"))) {

                            Msg staticssmsg = new Msg();

                            staticssmsg.put("serialNumber", eachPortStats.get("serial"));
                            staticssmsg.put("port", eachPortStats.get("Port"));
                            // inBitRate falls back to the string "0" when RxByteSpeed is absent.
                            staticssmsg.put("inBitRate", eachPortStats.containsKey("RxByteSpeed") ? eachPortStats.get("RxByteSpeed") : "0");
                            staticssmsg.put("linkSpeed", eachPortStats.get("linkSpeed"));
                            staticssmsg.put("linkState", eachPortStats.get("linkState"));
                            staticssmsg.put("temperature", eachPortStats.get("sysTemperatureCelsius"));
                            // Router stats carry none of these transceiver fields, so each is
                            // filled with "-".
                            staticssmsg.put("txFault",nullHyphen);
                            staticssmsg.put("los", nullHyphen);
                            staticssmsg.put("faultStatus", nullHyphen);
                            staticssmsg.put("outBitRate", nullHyphen);
                            staticssmsg.put("vendorName",nullHyphen);
                            staticssmsg.put("partNumber", nullHyphen);
                            staticssmsg.put("nominalBitRate", nullHyphen);
                            staticssmsg.put("compliance", nullHyphen);
                            staticssmsg.put("possibleSpeedDetected",nullHyphen);
                            //EepromInfo
                            staticssmsg.put("voltage",nullHyphen);
                            //DiagInfo
                            staticssmsg.put("outputPower", nullHyphen);
                            staticssmsg.put("inputPower", nullHyphen);
                            staticssmsg.put("supported", nullHyphen);
                            staticssmsg.put("eepromInfo", List.of(nullHyphen));
                            staticssmsg.put("diagInfo", List.of(nullHyphen));
                            if(eachPortStats.get("router_vlan") != null){
                                staticssmsg.put("vlanId", eachPortStats.get("router_vlan"));
                            }
                            else
                            {
                                staticssmsg.put("vlanId", new ArrayList<>());
                            }
                            HashMap<Integer, String> profiles = new HashMap<>();
                            Map<Integer, String> vlanProfileMap = new HashMap<>();
                            try {

                                if(eachPortStats.get("router_vlan") != null && !eachPortStats.get("router_vlan").toString().isEmpty()) {
                                    // Unchecked cast; a router_vlan value that is not a list of
                                    // Integers fails only when contains compares elements.
                                    List<Integer> vlanlis = (List<Integer>) eachPortStats.get("router_vlan");
                                    /*
                                        Below map stores the vlanId of each matching profile as key and its Profile Name as value
                                     */
                                    profiles.putAll(siteProfileList.parallelStream().filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId())||
                                                    vlanlis.contains(siteProfile.getAudioVlanId()) ||
                                                    vlanlis.contains(siteProfile.getControlVlanId()))
                                            .collect(Collectors.toMap(SiteProfile::getVlanId,
                                                    SiteProfile::getProfileName)));
                                    vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                                }
                                staticssmsg.put("vlanProfileMap", vlanProfileMap);
                                /*
                                    Below list stores profile Profile Name as values and vlanId as key for possible multiple vids of one profile
                                 */
                                staticssmsg.put("networkProfile", profiles.values());
                                // Replaces the vlanId set above with the VLANs of matched
                                // profiles, so unmatched router VLANs never appear here.
                                staticssmsg.put("vlanId", profiles.keySet());
                                Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();
                                staticssmsg.put("switchName", d.getSystemName());
                                staticssmsg.put("switchModel", d.getSwitchModel());
                                staticssmsg.put("serial", d.getSerial());

                            } catch (NoSuchElementException e) {
                                throw new RuntimeException(e);
                            }
                            staticssmsg.remove("resp");
                            staticssmsg.put("portusp", eachPortStats.get("Port"));
                            fiberModules.add(staticssmsg);
                        }
                    }
                });
                LOG.debug("NetworkMonitoringImpl:  routerFiberModulesRefresh {}", fiberModules);
            }
        } catch(Exception throwable){
            msg.setRespCode(ErrorCode.ROUTER_FIBER_MODULE_FAILED);
            LOG.error("NetworkMonitoringImpl: router routerFiberModulesRefresh Exception Error", throwable);
        }
        msg.put("fiberModules", finalFiberModules);
        msg.put("errorFiberModules", errorFiberModules);
        LOG.debug("Router: NetworkMonitoringImpl - routerFiberModulesRefresh {}", ONode.stringify(fiberModules));
        return fiberModules;
    }

    /**
     * Splits router ports into Fiber and Copper lists by media type; other types are ignored. A
     * port reported under both types ends up only in the list of its last entry. Null input yields
     * two empty lists; a missing Port or mediaType throws NullPointerException.
     */
    public HashMap<String, ArrayList<String>> getRouterPortType(ArrayList<HashMap> routerPortList){
        HashMap<String, ArrayList<String>> returnData = new HashMap<>();
        ArrayList<String> copperList = new ArrayList<>();
        ArrayList<String> fiberList = new ArrayList<>();
        if(routerPortList!=null){
            routerPortList.forEach(eachPort->{
                String portName = eachPort.get("Port").toString();
                if(eachPort.get("mediaType").toString().equalsIgnoreCase("copper")){
                    fiberList.remove(portName);
                    if(!copperList.contains(portName)) {
                        copperList.add(portName);
                    }
                }else if(eachPort.get("mediaType").toString().equalsIgnoreCase("sfp_plus")){
                    copperList.remove(portName);
                    if(!fiberList.contains(portName)) {
                        fiberList.add(portName);
                    }
                }
            });
        }
        returnData.put("Fiber",fiberList);
        returnData.put("Copper",copperList);
        LOG.debug("Router: NetworkMonitoringImpl - getRouterPortType {}", ONode.stringify(returnData));
        return returnData;
    }

    @Override
    public Msg apDownloadNetworkLogs(String serial, boolean saveAsFile) {
        Msg m = new Msg();
        String message = "";
        Device deviceData = null;
        // The pattern avoids colons and spaces so the stamp can be used inside a file name.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        try{
            LOG.info("param {}", serial);
            deviceData = db1.table("device")
                    .whereEq("serial", serial)
                    .andEq("device_type", "AP")
                    .selectItem("*", Device.class);
            LOG.info("device details downloadlog {}", ONode.stringify(deviceData));
            // If no AP row matched, deviceData is null and the NullPointerException here lands in
            // the general handler as an unknown error. The log file path is relative to the
            // working directory.
            String logFilePath = deviceData.getSwitchModel()+"-"+timestamp+"-logs.txt";
            URL url = new URL("https://" + deviceData.getIpAddress() + ":4443/api/v2/downloadLog");
            LOG.info("Url downloadlog{}", url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Cookie", "lhttpdsid=" + deviceData.getSessionID());
            conn.setRequestProperty("Security", deviceData.getToken());
            // Connect waits 10 s; read waits up to 300000 ms, which is 5 minutes.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(300000);//5mins
            //Below code is used to set content length, it's better to set
            String body = ONode.stringify(new HashMap<>());
            byte[] bodyBytes = body.getBytes(Charset.forName("utf-8"));
            conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(bodyBytes);
            outputStream.flush();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[40480];
            StringBuilder sb = new StringBuilder();
            int length =0 ;
            // Reads the response in chunks of up to 40480 bytes until end of stream.
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            if (saveAsFile) {
                FileWriter fileWriter = new FileWriter(logFilePath);

                // Creating BufferedWriter
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                // Write the message to the file
                bufferedWriter.write(message);
                bufferedWriter.close();
                LOG.info("Logs saved successfully to {}", logFilePath);
                m.put("downloadLogFile", logFilePath);
            } else {
                LOG.info("Response logs: \n{}", message);
                m.put("downloadLog", message);
            }
            inputStream.close();
            conn.disconnect();

        }catch(FileNotFoundException fnfe){
            LOG.error("handled FileNotFoundException proxy request error: ",fnfe);
            m.setRespCode(ErrorCode.SWITH_NOT_SUPPORT_OPERATION);
        } catch(ConnectException ce){
            LOG.error("handled ConnectException proxy request error: ",ce);
            m.setRespCode(ErrorCode.SWITH_OFF_LINE);
        } catch(IOException ioException){
            LOG.error("handled IO exception also handles child class Socket timeout ",ioException);
            m.setRespCode(ErrorCode.IO_EXCEPTION);
        } catch(Exception e){
            LOG.error("handled general exception ",e);
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Override
    public Msg apClearNetworkLogs(String serial) {
       Msg m = new Msg();
       Device device= null;
        try {
            // Only an online AP with failed_login 0 is called; otherwise the returned Msg has no
            // status entry.
            device = db1.table("device").whereEq("serial", serial).andEq("status", 1).andEq("device_type","AP").andEq("failed_login", 0).selectItem("*", Device.class);
            if(device != null) {
                ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
                proxyRequest.setPath("/api/v2/clearLog");
                proxyRequest.setBody("{}");
                Msg call = switchInterface.call(proxyRequest);
                // Response code 0 from the proxied call means the clear succeeded.
                if(call.getResp().getRespCode() == 0) {
                    m.put("status", true);
                }else {
                    m.put("status", false);
                }
            }
        }catch (Exception e){
            LOG.error("Exception for the apClearNetworkLogs", e);
        }
        return m;
    }

}
