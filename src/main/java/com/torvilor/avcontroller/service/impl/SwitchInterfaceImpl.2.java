package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Details;
import com.torvilor.avcontroller.dto.DeviceApInfo;
import com.torvilor.avcontroller.dto.DeviceInfo;
import com.torvilor.avcontroller.dto.DeviceInfos;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Sensor;
import com.torvilor.avcontroller.dto.SensorDetails;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

/**
 * Reads status and details from devices by serial through call. AP and Router devices use /api/v2
 * paths, and all others use /api/v1.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface {


    private static Logger LOG;
    DbContext db1 = Config.db1;

    @Inject
    SiteService siteService;

    @Inject
    DeviceService deviceService;

    @Override
    public int getDeviceStatus(Device d, boolean skipupgrading) {
        LOG.info("SwitchInterfaceImpl getDeviceStatus device d {}", ONode.stringify(d));
        boolean needmodify = false;
        try {
            LOG.info("AP/Router getDeviceStatus device d {}", ONode.stringify(d));
            // Check for AP/Router Device
            if (d.getDeviceType().equalsIgnoreCase("AP") || d.getDeviceType().equalsIgnoreCase("Router")) {
                Msg msg = new Msg();
                Site site = siteService.findSiteById(d.getSiteId());
                LOG.info("site details" + ONode.stringify(site));
                String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());

                proxyRequest.setPath("/api/v2/deviceInfo");
                // AP/Router requests carry an r_timeout of 120000, twice the 60000 used for
                // switches.
                proxyRequest.getHeaders().put("r_timeout", String.valueOf(120000));
                msg = call(proxyRequest);
                LOG.info("getDeviceStatus: deviceInfo response: {}", msg);
                Map deviceSpecificInfoMap = new HashMap();
                if (msg.getResp().getRespCode() == 0) {
                    DeviceApInfo deviceApInfo = ONode.deserialize(ONode.stringify((Map) msg.get("deviceInfo")), DeviceApInfo.class);
                    LOG.info("DeviceApInfo: {}", ONode.stringify(deviceApInfo));
                    // The payload is stored under the key "deviceSpecificInfo" because
                    // updateApDeviceInfo reads the product id from that key.
                    deviceSpecificInfoMap.put("deviceSpecificInfo", ONode.deserialize(ONode.stringify((Map) msg.get("deviceSpecificInfo"))));
                    LOG.info("deviceSpecificInfoMap:", ONode.stringify(deviceSpecificInfoMap));
                    LOG.info("deviceSpecificInfoMap size: {}", deviceSpecificInfoMap.size());
                    int ret = updateApDeviceInfo(d, deviceApInfo, deviceSpecificInfoMap);

                    return ret;
                } else if (msg.getResp().getRespCode() == -9) {

                    LOG.info("Calling tryLogin from getDeviceStatus:");
                    // Log in again with the default admin account and the site password, then retry
                    Msg loginres = tryLogin(d, "admin", sitePass);
                    if (loginres.getResp().getRespCode() == 0) {
                        msg = call(proxyRequest);
                        if (msg.getResp().getRespCode() == 0) {
                            DeviceApInfo deviceApInfo = ONode.deserialize(ONode.stringify((Map) msg.get("deviceInfo")), DeviceApInfo.class);
                            deviceSpecificInfoMap.put("deviceSpecificInfo", ONode.deserialize(ONode.stringify((Map) msg.get("deviceSpecificInfo"))));
                            int ret = updateApDeviceInfo(d, deviceApInfo, deviceSpecificInfoMap);
                            return ret;
                        } else {
                            return 2;
                        }
                    } else if (loginres.getResp().getRespCode() == 930007) {
                        return 1;
                    } else {
                        return 2;
                    }
                } else {
                    return 2;
                }
            } else {


                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                proxyRequest.setPath("/api/v1/device_info");
                proxyRequest.setSkipUpgrading(skipupgrading);
                proxyRequest.getHeaders().put("r_timeout", String.valueOf(1000 * 60));
                Msg call = call(proxyRequest);
                LOG.info("getDeviceStatus:{}", call);
                LOG.debug("getDeviceStatus:{}", call);
                if (call.getResp().getRespCode() != 0) {
                    return 2;
                }
                boolean needchangeMaster = false;
                boolean isstacking = false;
                Map di = (Map) call.get("deviceInfo");
                DeviceInfo info = ONode.deserialize(ONode.stringify(di), DeviceInfo.class);
                Details mainDetail = info.getMainDetail();
                String sn = info.getMainSn();

                try {
                    if (info.getUnits() > 1) {
                        isstacking = true;
                        List<String> nonManagementSerials = info.getDetails().stream()
                                .filter(ds -> !ds.getManagement())
                                .map(Details::getSn)
                                .collect(Collectors.toList());
                        LOG.info("Stack member serailt{}", nonManagementSerials);
                        // Cleanup only runs when this row is the stack's main serial and at least
                        // one non-management member exists. Member rows for this site are deleted
                        // first, then the in-progress flag and the device list on the main row are
                        // cleared.
                        if (nonManagementSerials != null && !nonManagementSerials.isEmpty() && d.getSerial().equals(sn)) {
                            db1.table("device").whereEq("site_id", d.getSiteId()).andIn("serial", nonManagementSerials).delete();
                            db1.table("device").whereEq("site_id", d.getSiteId()).andEq("serial", sn).set("stack_inprogress", 0).update();
                            db1.table("device").whereEq("site_id", d.getSiteId()).andEq("serial", sn).set("stack_progress_devices", "").update();

                        }
                    } else {
                        if (info.getUnits() == 1) {
                            // A single unit still listed as master in the stacking config has that
                            // config removed.
                            if (!deviceService.getStackingConfigByMaster(info.getMainSn()).isEmpty()) {
                                deviceService.deleteStackingByMaster(info.getMainSn());
                            }
                        }
                    }
                } catch (SQLException e) {
                    LOG.error("Removing stacked member device which is in offline SQLException", e);
                } catch (Exception e) {
                    LOG.error("Removing stacked member device which is in offline Error", e);
                }


                // A stack whose reported main serial differs from this row's serial triggers a
                // master change. That path replaces both updateStackings and updateBaseinfo below.
                if (sn != null && !sn.equalsIgnoreCase(d.getSerial()) && info.getUnits() > 1) {
                    needchangeMaster = true;
                }

                if (!Objects.equals(d.getAvuiVersion(), info.getAvuiVer())) {
                    d.setAvuiVersion(info.getAvuiVer());
                    needmodify = true;
                }

                // Package version follows avuiVer for every type except Switch.
                if (!d.getDeviceType().equalsIgnoreCase("Switch") && !Objects.equals(d.getPackageVersion(), info.getAvuiVer())) {
                    d.setPackageVersion(info.getAvuiVer());
                    needmodify = true;
                }
                String name = info.getName();
                if (!Objects.equals(name, d.getSystemName())) {
                    d.setSystemName(name);
                    needmodify = true;
                }
                String model = mainDetail.getModel();
                if (!Objects.equals(model, d.getSwitchModel())) {
                    d.setSwitchModel(model);
                    needmodify = true;
                }
                // Change is detected by reading getAllMac before and after setBaseMac, not by
                // comparing the base MAC itself.
                String originAllmac = d.getAllMac();
                d.setBaseMac(info.getMac());
                if (!Objects.equals(originAllmac, d.getAllMac())) {
                    needmodify = true;
                }
                String fwVer = mainDetail.getFwVer();
                if (!Objects.equals(fwVer, d.getFwVersion())) {
                    d.setFwVersion(fwVer);
                    needmodify = true;
                }

                // Only stacks keep ext; a single unit always stores "", so a stack that shrinks to
                // one unit clears it.
                int stacking = info.getUnits() > 1 ? 1 : 0;
                String ext = "";
                if (stacking == 1) {
                    ext = info.getExt();
                } else {
                    ext = "";
                }

                if (stacking != d.getStacking()) {
                    d.setStacking(stacking);
                    needmodify = true;
                }

                if (!Objects.equals(ext, d.getExt())) {
                    d.setExt(ext);
                    needmodify = true;
                }

                if (info.getSensor() != null) {
                    int tempWarning = 0;
                    for (Sensor sensor : info.getSensor()) {
                        for (SensorDetails detail : sensor.getDetails()) {
                            // The threshold is maxTemp divided by 0.8, which is 125% of the
                            // maximum. For example, maxTemp 80 gives 100.0, so only a reading
                            // above 100 sets the warning. The loops stop at the first sensor
                            // detail over that limit.
                            if (detail.getTemp() > detail.getMaxTemp() / 0.8) {
                                tempWarning = 1;
                                break;
                            }
                        }
                        if (tempWarning > 0) break;
                    }
                    if (tempWarning != d.getTempWarning()) {
                        needmodify = true;
                        d.setTempWarning(tempWarning);
                    }
                }

                // The MLAG query runs only for the M4500 product family. Any selfRole other than
                // "Primary", including a missing one, becomes role 2.
                String product = UpgradeCheck.getProduct(d.getSwitchModel());
                if ("M4500".equalsIgnoreCase(product)) {
                    Msg devicelag = mlagShow(d.getSerial());
                    if (devicelag.getResp().getRespCode() == 0) {

                        LOG.info("resp of the mlag_show {}", devicelag);
                        HashMap<String, Object> mlagshow = (HashMap) devicelag.get("mlag");
                        String selfRole = String.valueOf(mlagshow.get("selfRole"));
                        // String.valueOf turns a missing mac into the text "null", and that text
                        // is then stored as the MLAG MAC.
                        String mac = String.valueOf(mlagshow.get("mac"));
                        int role = -1;//1 master, 2 slave
                        if ("Primary".equalsIgnoreCase(selfRole)) {
                            role = 1;
                        } else {
                            role = 2;
                        }
                        LOG.info("mlag role :{} {}", selfRole, role, d.getMlagRole());
                        if (role != d.getMlagRole()) {
                            d.setMlagRole(role);
                            needmodify = true;
                        }
                        if (!mac.equalsIgnoreCase(d.getMlagMac())) {
                            d.setMlagMac(mac);
                            needmodify = true;
                        }
                        LOG.info("mlag mac :{} {}", mac, d.getMlagMac());
                    }
                }

                // Member details are refreshed only when the stored serial is still the main one.
                if (isstacking && !needchangeMaster) {
                    deviceService.updateStackings(info.getMainSn(), info.getDetails());
                }

                // A master change takes precedence, so field changes collected above are not
                // written through updateBaseinfo on that path.
                if (needchangeMaster) {
                    deviceService.stackingMaterChanged(d, info);
                } else if (needmodify) {
                    LOG.info("updateBaseinfo by  device_info");
                    LOG.debug("updateBaseinfo by  device_info");
                    deviceService.updateBaseinfo(d);
                }
            }
            // Non-AP devices return 1 whenever the device replied with code 0, whether or not
            // anything was written. Any exception yields 2.
            return 1;
        } catch (Exception e) {
            LOG.error("updateBaseinfo by  device_info error", e);
            LOG.debug("updateBaseinfo by  device_info error", e);
            return 2;
        }
    }

    /*
     * This function updates the ap device details in db.
     */
    public int updateApDeviceInfo(Device d, DeviceApInfo deviceApInfo, Map deviceSpecificInfoMap) {
        boolean needmodify = false;
        String name = deviceApInfo.getSysName();
        if (!Objects.equals(name, d.getSystemName())) {
            d.setSystemName(name);
            needmodify = true;
        }
        /*
         * Updating the product id in db for Router Device.
         */
        if (d.getDeviceType().equalsIgnoreCase("Router")) {
            String productId = deviceApInfo.getProductId();
            if (!Objects.equals(productId, d.getSwitchModel())) {
                d.setSwitchModel(productId);
                needmodify = true;
            }
        }
        /*
         * Updating the product id in db for AP Device.
         */
        if (!d.getDeviceType().equalsIgnoreCase("Router")) {
            // The model comes from deviceSpecificInfo.system.monitor.productId. A missing level
            // throws NullPointerException, and a missing productId becomes the text "null".
            String model = String.valueOf(((Map) ((Map) ((Map) deviceSpecificInfoMap.get("deviceSpecificInfo"))
                    .get("system")).get("monitor")).get("productId"));
            if (!Objects.equals(model, d.getSwitchModel())) {
                d.setSwitchModel(model);
                needmodify = true;
            }
        }
        String fwVer = deviceApInfo.getSysFWVersion();
        if (!Objects.equals(fwVer, d.getFwVersion())) {
            d.setFwVersion(fwVer);
            needmodify = true;
        }
        String pkVer = deviceApInfo.getAvuiVer();
        // A null avuiVer leaves the stored package version unchanged.
        if (pkVer != null && !Objects.equals(pkVer, d.getPackageVersion())) {
            d.setPackageVersion(pkVer);
            needmodify = true;
        }
        String mac = deviceApInfo.getSysMacAddr();
        if (!Objects.equals(mac, d.getMacAddress())) {
            d.setMacAddress(mac);
            needmodify = true;
        }
        if (needmodify) {
            LOG.info("updateBaseinfo by  device_info");
            LOG.debug("updateBaseinfo by  device_info");
            deviceService.updateBaseinfo(d);
        }
        return 1;
    }

    @Override
    public Device getDeviceInfo(String ip, String token) {

        String message = "";
        try {
            // This call goes straight to the device over HTTPS on port 4443 and authenticates with
            // the session header, not through call.
            URL url = new URL("https://" + ip + ":4443/api/v1/device_info");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);
            // Allows 1 second to connect and 30 seconds per read.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[20480];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.debug("SwitchInterfaceImpl getDeviceInfo message {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("SwitchInterfaceImpl getDeviceInfo Exception error:", e);
        }
        // If the request fails or the reply code is nonzero, a new Device with no fields set is
        // returned.
        Device d = new Device();
        DeviceInfos load = ONode.deserialize(message, DeviceInfos.class);
        if (load.getResp().getRespCode() == 0) {
            try {
                DeviceInfo info = load.getDeviceInfo();
                Details mainDetail = info.getMainDetail();
                String name = info.getName();
                String model = mainDetail.getModel();
                String fwVer = mainDetail.getFwVer();
                String macAddr = info.getMac();
                String serial = mainDetail.getSn();

                int stacking = info.getUnits() > 1 ? 1 : 0;
                String ext = "";
                if (stacking == 1) {
                    ext = info.getExt();
                } else {
                    ext = "";
                }
                d.setExt(ext);
                d.setStacking(stacking);
                d.setFwVersion(fwVer);
                d.setAvuiVersion(info.getAvuiVer());
                d.setPackageVersion(info.getPackageVersion());
                d.setSwitchModel(model);
                d.setSystemName(name);

                d.setBaseMac(macAddr);
                // The same MAC is stored as both base MAC and MAC address.
                d.setMacAddress(macAddr);
                d.setSerial(serial);

                if (info.getSensor() != null) {
                    int tempWarning = 0;
                    for (Sensor sensor : info.getSensor()) {
                        for (SensorDetails detail : sensor.getDetails()) {
                            // This uses the same 125% rule as the status check. For example,
                            // maxTemp 60 gives a limit of 75.0.
                            if (detail.getTemp() > detail.getMaxTemp() / 0.8) {
                                tempWarning = 1;
                                break;
                            }
                        }
                        if (tempWarning > 0) break;
                    }
                    if (tempWarning != d.getTempWarning()) {
                        d.setTempWarning(tempWarning);
                    }
                    return d;
                }
            } catch (Exception e) {
                LOG.debug("SwitchInterfaceImpl getDeviceInfo Exception error", e);
            }
        }
        return d;
    }

    /**
     * This function finds the device type; for AP/Router devices it gets the
     * LLDP neighbor list from the device, for other devices it gets the switch
     * neighbor list.
     *
     * @param d device
     * @apiNote Get Device Neighbor devices
     */

    @Override
    public Msg getDeviceNeighbor(Device d) {
        String deviceType = null;
        Msg call = null;
        // The branch uses the type reported by the device at its IP address, not the stored type.
        deviceType = getDataFromDevice(d.getIpAddress()).getDeviceType();
        if (deviceType.equalsIgnoreCase("AP") || deviceType.equalsIgnoreCase("Router")) {
            LOG.info("Get AP/Router Device Neighbor");
            Msg msg = new Msg();
            Msg call1 = new Msg();
            try {
                Map requestBody = new HashMap();
                Map monitorVal = new HashMap();
                Map monitorMap = new HashMap();
                monitorVal.put("lldpNeighborList", "");
                monitorMap.put("monitor", monitorVal);
                requestBody.put("system", monitorMap);
                String responseMsg = "";
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                proxyRequest.setPath("/api/v2/lldpNeighbor");
                call = call(proxyRequest);
                LOG.info("Get AP Device Neighbor response111 {}", call);
            } catch (Exception np) {
                LOG.error("Get AP Device Neighbor Exception ", np);
            }
        } else {
            ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
            // Asks for page 1 with a page size of 8888, so a single request returns up to 8888
            // neighbors.
            proxyRequest.setPath("/api/v1/neighbor?indexPage=1&pageSize=8888");
            call = call(proxyRequest);
        }
        return call;
    }

    /**
     * This function finds the device type; for AP devices it gets the connected
     * clients of the given wlan index, for other devices it gets the attached
     * devices.
     *
     * @param d device
     * @apiNote Get Device clients devices
     */

    @Override
    public Msg getApDeviceClient(Device d, int index) {
        String deviceType = null;
        Msg call = null;
        Msg nsg = new Msg();
        deviceType = getDataFromDevice(d.getIpAddress()).getDeviceType();
        if (deviceType.equalsIgnoreCase("AP")) {
            LOG.info("Get AP Device clients");
            try {
                Map requestBody = new HashMap();
                Map monitorMap1 = new HashMap();
                Map basicSettingsMap = new HashMap();
                Map basicSettingsVal = new HashMap();
                monitorMap1.put("wlanX", "19923303");
                basicSettingsVal.put("optCliList", monitorMap1);
                basicSettingsMap.put("monitor", basicSettingsVal);
                requestBody.put("system", basicSettingsMap);
                ProxyRequest proxyRequest = new ProxyRequest("POST", d.getSerial());
                proxyRequest.setPath("/api/v2/apConnectedClients");
                // The wlan key is built from index; for example, index 1 yields "wlan1".
                proxyRequest.setBody("{\"system\":{\"monitor\":{\"optCliList\":{\"wlan" + index + "\":{\"19923303\":\"\"}}}}}");
                call = call(proxyRequest);
                // Only the AP reply has its code mapped to SUCCESS or UNKONOW_ERROR. The
                // attached-devices reply below is returned as received.
                if (call != null && call.getResp() != null) {
                    if (call.getResp().getRespCode() == 0) {
                        call.setRespCode(ErrorCode.SUCCESS);
                    } else {
                        call.setRespCode(ErrorCode.UNKONOW_ERROR);
                    }
                }
            } catch (Exception np) {
                LOG.error("Get AP Device clients Exception ", np);
            }
        } else {
            ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
            proxyRequest.setPath("/api/v2/getAttachedDevices");
            call = call(proxyRequest);
        }
        LOG.info("Get Router Device clients response {}", call);
        return call;
    }

    /**
     * This function finds the device type; for AP devices it gets the mesh
     * status from the device, otherwise it returns null.
     *
     * @param d device
     * @apiNote Get Device Mesh devices
     */

    @Override
    public Msg getApMeshDevice(Device d) {
        String deviceType = null;
        String responseMsg = null;
        Msg call = null;
        deviceType = getDataFromDevice(d.getIpAddress()).getDeviceType();
        // If the device reports no type, the stored type is used instead.
        deviceType = StringUtil.isEmpty(deviceType) ? d.getDeviceType() : deviceType;
        if (deviceType.equalsIgnoreCase("AP")) {
            LOG.info("Get AP Mesh devices");
            Msg msg = new Msg();
            try {
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                proxyRequest.setPath("/api/v2/instantMeshStatus");
                msg = call(proxyRequest);
                call = msg;
            } catch (Exception np) {
                LOG.error("Get AP Mesh Device Exception ", np);
            }
        }
        // Non-AP devices and failed requests return null.
        return call;
    }

    /**
     * This function makes api call to the device and get the device details(Name,
     * ModelName, FirmwareVersion, MacAddress, SerialNumber) and returns the details in the map.
     *
     * @param d- Device pojo
     * @apiNote Get Device details(Name, ModelName, FirmwareVersion, MacAddress, SerialNumber)
     */
    @Override
    public Msg getDeviceData(Device d) {
        LOG.info("SwitchInterfaceImpl getDeviceData device d {}", ONode.stringify(d));
        Msg msg = new Msg();
        try {
            LOG.info("AP getDeviceData device d {}", ONode.stringify(d));
            // Check for AP Device
            if (d.getDeviceType() != null && d.getDeviceType().equalsIgnoreCase("AP")) {
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());

                proxyRequest.setPath("/api/v2/deviceInfo");
                msg = call(proxyRequest);
                Map deviceSpecificInfoMap = new HashMap();
                DeviceApInfo deviceApInfo = new DeviceApInfo();
                // On a nonzero code the map has no entry, so the productId lookup throws. The
                // catch then returns the device reply without the detail keys.
                if (msg.getResp().getRespCode() == 0) {
                    deviceApInfo = ONode.deserialize(ONode.stringify((Map) msg.get("deviceInfo")), DeviceApInfo.class);
                    deviceSpecificInfoMap.put("deviceSpecificInfo", ONode.deserialize(ONode.stringify((Map) msg.get("deviceSpecificInfo"))));
                }
                String name = deviceApInfo.getSysName();
                String model = String.valueOf(((Map) ((Map) ((Map) deviceSpecificInfoMap.get("deviceSpecificInfo"))
                        .get("system")).get("monitor")).get("productId"));
                String fwVer = deviceApInfo.getSysFWVersion();
                String serialNumber = deviceApInfo.getSysSerialNum();
                String macaddress = deviceApInfo.getSysMacAddr();
                msg.put("hostName", name);
                msg.put("model", model);
                msg.put("firmwareVersion", fwVer);
                msg.put("macAddress", macaddress);
                msg.put("serialNumber", serialNumber);
            } else {
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                proxyRequest.setPath("/api/v1/device_info");
                Msg call = call(proxyRequest);
                LOG.info("getDeviceData:{}", call);
                LOG.debug("getDeviceData:{}", call);
                // On a nonzero code the fresh, empty msg is returned instead of the device reply.
                if (call.getResp().getRespCode() == 0) {
                    Map di = (Map) call.get("deviceInfo");
                    DeviceInfo info = ONode.deserialize(ONode.stringify(di), DeviceInfo.class);
                    Details mainDetail = info.getMainDetail();
                    String serialNumber = info.getMainSn();
                    String hostName = info.getName();
                    String model = mainDetail.getModel();
                    String firmwareVersion = mainDetail.getFwVer();
                    String macAddress = info.getMac();
                    msg.put("hostName", hostName);
                    msg.put("model", model);
                    msg.put("firmwareVersion", firmwareVersion);
                    msg.put("macAddress", macAddress);
                    msg.put("serialNumber", serialNumber);
                }
            }
        } catch (Exception e) {
            LOG.error("Device error:", e);
        }
        return msg;
    }


}
