/*
 * Periodically polls every eligible device for its neighbors and rewrites the neighbor and
 * site-neighbor tables from what it finds. A task scheduled in init calls findallNeighbor with the
 * current site id. findallNeighbor loads devices with failed_login 0 and refreshes the shared
 * portDetails map. For each device it then asks switchInterface for neighbor data and builds two
 * lists, newNeighbors and newSiteNeighbors. AP and Router devices go through LLDP neighbor,
 * wireless client and mesh data; every other device type goes through lldpRemoteDevice rows, each
 * matched to a device row by IP or MAC. Stale rows are then deleted and both lists are saved
 * through neighborService, with small helpers parsing port names and MAC addresses.
 */
package com.torvilor.avcontroller.neighbor;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.PortDto;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.impl.ComponentManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solon component: the services below are injected by the container, and the scheduled task
 * started in init uses them on the executor thread.
 */
@Component
public class NeighborDiscovery {

    /**
     * Database context read from Config.db1 when the instance is built; every direct table query
     * in this class, including the helpers, goes through it.
     */
    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    NeighborService neighborService;


    @Inject
    ApDeviceService apDeviceService;

    @Inject
    DeviceService deviceService;

    private static Logger LOG = LoggerFactory.getLogger(NeighborDiscovery.class);

    /**
     * One thread only, so runs started by this executor never overlap. scheduleWithFixedDelay also
     * waits for a run to end before it starts timing the next delay.
     */
    private ScheduledExecutorService neighborExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Schedules the repeating discovery run. The first run starts 18000 ms after init, and each
     * later run starts NEIGHBOR_INTERVAL ms after the previous one ends.
     */
    @Init
    public void init() {
        // With TASK_SWITCH false nothing is scheduled, so findallNeighbor only runs when something
        // else calls it.
        if (!Config.TASK_SWITCH) {
            return;
        }
        neighborExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // A ScheduledExecutorService cancels later runs of a task whose run throws, so
                // every exception is caught and logged here to keep the polling going.
                try {
                    // The site id is read again on every run, so a change to
                    // ComponentManager.currentSiteId takes effect at the next interval.
                    findallNeighbor(ComponentManager.currentSiteId);
                } catch (Exception e) {
                    LOG.error("neighbor find error", e);
                }
            }
        }, 18000, Constants.NEIGHBOR_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Serial number to that device's list of port maps; each map is read for its "portName" and
     * "stpMode" keys. findallNeighbor replaces the whole map at the start of each run, and
     * getPortStpByPortNum reads it.
     */
    private Map<String, ArrayList<Map>> portDetails = new HashMap<String, ArrayList<Map>>();

    /**
     * Returns the STP mode of the first port entry whose portName equals portName, ignoring case,
     * for the given serial. For example, an entry {portName "1/0/3", stpMode "2"} gives 2 for
     * "1/0/3". The result is 0 when the serial has no list (the null list throws inside the try),
     * when no port matches, or when stpMode does not parse as an integer.
     */
    private int getPortStpByPortNum(String serial, String portName){
        int stp = 0;
        try{
            ArrayList<Map> maps = portDetails.get(serial);

            for (Map m : maps) {
                if (portName.equalsIgnoreCase(String.valueOf(m.get("portName")))){
                    stp = Integer.parseInt(String.valueOf(m.get("stpMode")));
                    break;
                }
            }
        }catch (Exception e){
        }
        return stp;
    }

    /**
     * Runs one discovery pass. A null siteId selects devices from all sites. All neighbors built
     * in one pass share one batchNum, and each device is handled to the end (build, delete, save)
     * before the next one starts.
     */
    public void findallNeighbor(Long siteId) throws SQLException {
        LOG.info("getting called");

        // A random UUID with its four dashes removed gives a 32-character hex id. It is stamped on
        // neighbors in several paths and passed to deleteOfflineNeighborByMac.
        String batchNum = UUID.randomUUID().toString().replaceAll("-", "");
        List<Device> device = null;
        // A null siteId selects devices from every site; each device's neighbors are looked up
        // in its own site. Only devices with failed_login 0 are polled.
        if (siteId == null) {
            device = db1.table("device").whereEq("failed_login", 0).selectList("*", Device.class);
        } else {
            device = db1.table("device").whereEq("site_id", siteId).andEq("failed_login", 0).selectList("*", Device.class);
        }
        // A null or empty device list only logs a message; portDetails then keeps the previous
        // run's data.
        if (device != null && device.size() > 0) {

            List<String> collect = device.stream().map(Device::getSerial).collect(Collectors.toList());

            // The port list is requested for the same siteId (possibly null) and the serials of
            // the selected devices. The unchecked cast below expects serial-keyed lists of port
            // maps.
            Msg portlist = deviceService.getMlagEligiblePortList(siteId, collect);

            Map<String, ArrayList<Map>> validPortDetails = (Map<String, ArrayList<Map>>) portlist.get("validPortDetails");

            // portDetails is replaced before the per-device loop so that getPortStpByPortNum sees
            // this run's port data.
            this.portDetails = validPortDetails;

            // Only SQLException is caught per device: it is logged and the next device follows. An
            // unchecked exception thrown outside the inner try leaves forEach, ends the run for
            // the remaining devices and reaches the catch in init.
            device.forEach(d -> {
                try {
                    Msg deviceNeighbor = switchInterface.getDeviceNeighbor(d);
                    // Port ids of neighbors classified as switches on this device. A later
                    // non-switch neighbor on one of these ports is written only to the site list.
                    List<Integer> switchUsedPorts = new ArrayList<>();

                    // newNeighbors goes through save; newSiteNeighbors goes through
                    // saveSiteNeighbor after the device's site rows are cleared. Some entries are
                    // added only to the site list.
                    List<Neighbor> newNeighbors = new ArrayList<>();
                    List<Neighbor> newSiteNeighbors = new ArrayList<>();
                    // The type that selects the branches below comes from a fresh lookup by d's IP
                    // address, not from d itself. Its serial and lan id are also used in the
                    // Router paths.
                    Device deviceTypeCheck = db1.table("device").whereEq("ip_address",d.getIpAddress()).selectItem("*",Device.class);
                    // A non-zero response code skips all building, but the deletes after this
                    // block still run, so the device loses its client, EX and RoClient rows for
                    // this pass.
                    if (deviceNeighbor.getResp().getRespCode() == 0) {
                        // fetch stacking for switches
                        if (deviceTypeCheck.getDeviceType().equalsIgnoreCase("Switch") || deviceTypeCheck.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                            Msg msg1 = switchInterface.fetchStacking(d.getSerial());
                            List list = (List) msg1.get("stacking");
                        }
                        try {
                            // Rows of the lldpRemoteDevice table; only the branch for device types
                            // other than AP and Router reads them.
                            ONode oNode = ONode.load(deviceNeighbor).get("lldpRemoteDevice").get("rows");

                            //neighbor discovery logic for AP ,switches and router device types

                            if (deviceTypeCheck.getDeviceType().equalsIgnoreCase("AP") || deviceTypeCheck.getDeviceType().equalsIgnoreCase("Router")) {
                                if (deviceTypeCheck.getDeviceType().equalsIgnoreCase("AP")){
                                    try {
                                        // For an AP, its rows with device_type AP are cleared
                                        // before being rebuilt. A failure here is only logged at
                                        // debug level and building continues.
                                        db1.table("neighbor").whereEq("serial", d.getSerial()).andEq("device_type","AP").delete();
                                    } catch (Exception e) {
                                        LOG.debug("Failed to delete AP neighbor with exception: " + e);
                                    }
                                }

                                // Client lists for radio indexes 0, 1 and 2, each read below under
                                // the matching wlan0, wlan1 or wlan2 section, plus the mesh
                                // details.
                                Msg apClient = switchInterface.getApDeviceClient(d, 0);
                                Msg apClient1 = switchInterface.getApDeviceClient(d, 1);
                                Msg apClient2 = switchInterface.getApDeviceClient(d, 2);
                                Msg apMeshDevices = switchInterface.getApMeshDevice(d);

                                // The mesh mode string is tested later with contains("1") and
                                // contains("2"). A mode of "1" runs only the EX loop inside the
                                // try, "2" only the AP-extender loop after it, and a value holding
                                // both digits runs both.
                                String oNodeAPMode = ONode.load(apMeshDevices).get("system").get("monitor").get("instantMesh").get("getMeshDetails").get("mode").toString();
                                ONode oNodeAPMesh = ONode.load(apMeshDevices).get("system").get("monitor").get("instantMesh").get("getMeshDetails").get("ApDetails");

                                ONode oNodeAP = ONode.load(apClient).get("system").get("monitor").get("optCliList").get("wlan0").get("19923303");
                                ONode oNodeAP1 = ONode.load(apClient1).get("system").get("monitor").get("optCliList").get("wlan1").get("19923303");
                                ONode oNodeAP2 = ONode.load(apClient2).get("system").get("monitor").get("optCliList").get("wlan2").get("19923303");
                                // Read only for its count in the log line below.
                                ONode oNodeAPRouter = ONode.load(apClient).get("attachedDevices");
                                LOG.info("oNodeAPRouter size" + oNodeAPRouter.count());
                                // The LLDP neighbor list is used twice: here to match neighbors to
                                // known devices, and later, for routers, to build router client
                                // entries.
                                ONode oNode1 = ONode.load(deviceNeighbor).get("lldpNeighbor");
                                // For each LLDP neighbor, match a device row in d's site. Fields
                                // read before a failing read keep their values and the rest stay
                                // "". interfaceStr and hostIpAddress come from toString, so quotes
                                // are stripped where they are compared or stored.
                                oNode1.asArray().forEach(t -> {

                                    String hostIpAddress = "";
                                    String interfaceStr = "";
                                    String chassisId = "";
                                    try {
                                        chassisId = t.get("chassisID").getString().toLowerCase();
                                        interfaceStr = t.get("interface").toString().toLowerCase();
                                        hostIpAddress = t.get("mgmtIpAddress").toString();
                                    } catch (Exception e) {
                                    }
                                    // Any exception in this block, such as an unparsable port,
                                    // silently drops this neighbor entry only.
                                    try {
                                        // Lookup order within d's site: exact mac_address with
                                        // dashes turned to colons, then an all_mac substring match
                                        // preferring the highest base_mac, then the management IP.
                                        // A row with a null IP counts as not found.
                                        Device neighbourDevice = db1.table("device").whereEq("mac_address", chassisId.replace("-", ":")).andEq("site_id", d.getSiteId()).selectItem("*", Device.class);
                                        if (neighbourDevice.getIpAddress() == null) {
                                            neighbourDevice = db1.table("device").whereLk("all_mac", "%" + chassisId + "%").orderBy("base_mac desc").andEq("site_id", d.getSiteId()).limit(1).selectItem("*", Device.class);
                                        }
                                        if (neighbourDevice.getIpAddress() == null) {
                                            // hostIpAddress came from toString, so double quotes
                                            // are removed before comparing with ip_address.
                                            neighbourDevice = db1.table("device").whereEq("ip_address", hostIpAddress.replace("\"", "")).andEq("site_id", d.getSiteId()).selectItem("*", Device.class);
                                        }
                                        // Only a match that has an IP address produces a Neighbor;
                                        // unmatched LLDP entries are ignored on this path.
                                        if (neighbourDevice.getIpAddress() != null) {
                                            String hostName = neighbourDevice.getSystemName();
                                            String hostMacAddress = neighbourDevice.getMacAddress();

                                            hostMacAddress = hostMacAddress == null ? "" : hostMacAddress.toUpperCase();

                                            Neighbor neighbor = new Neighbor();
                                            // clientType 1 rows are not in the bulk deletes after
                                            // building; instead each one saved first triggers
                                            // deleteOfflineNeighborByMac for its MAC.
                                            neighbor.setClientType(1);
                                            if (deviceTypeCheck.getDeviceType().equalsIgnoreCase("AP")) {
                                                neighbor.setSerial(d.getSerial());
                                                neighbor.setClientSerial(neighbourDevice.getSerial());
                                            }
                                            neighbor.setHostMacAddress(hostMacAddress);
                                            neighbor.setHostName(hostName);
                                            neighbor.setHostIpAddress(neighbourDevice.getIpAddress());
                                            neighbor.setConnectionType(1);
                                            // The remote port number depends on the neighbor's
                                            // type. For a Smartswitch every non-digit is dropped,
                                            // so "Port 12" gives 12 and "1/0/3" gives 103. For
                                            // other types the text after the last slash is parsed,
                                            // so "1/0/3" gives 3 and "eth0" leaves the port unset.
                                            String portName = t.get("portID").getString();
                                            String[] parts = portName.split("/");
                                            if (neighbourDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                                                // A Smartswitch port with no digits gives "", and
                                                // parseInt then throws into the catch below,
                                                // dropping the entry.
                                                String numberString = removeAlphabets(portName);
                                                int port = Integer.parseInt(numberString);
                                                neighbor.setPort(port);
                                            } else {
                                                try {
                                                    int portId = Integer.parseInt(parts[parts.length - 1]);
                                                    neighbor.setPort(portId);
                                                } catch (Exception e) {
                                                }
                                            }
                                            // The full portID text is kept as the remote port id
                                            // whatever number was derived above.
                                            neighbor.setRemotePortId(portName);

                                            // For a router, the router row is read again by
                                            // serial, site and lan id to build the filter string.
                                            // For example, lan id 2 gives "lan2", and only
                                            // neighbors whose interface contains that text are
                                            // kept.
                                            String lanString = "";
                                            if (deviceTypeCheck.getDeviceType().equalsIgnoreCase("Router")) {
                                                Device routerDevice = db1.table("device").whereEq("serial", deviceTypeCheck.getSerial()).andEq("site_id", d.getSiteId()).andEq("lan_id", deviceTypeCheck.getLanId()).selectItem("*", Device.class);
                                                lanString = "lan" + routerDevice.getLanId();
                                                neighbor.setDeviceType(neighbourDevice.getDeviceType());
                                                neighbor.setBatchNum(batchNum);
                                                neighbor.setSerial(d.getSerial());
                                                neighbor.setClientSerial(neighbourDevice.getSerial());
                                                neighbor.setPortStr(interfaceStr.replace("\"", ""));
                                                neighbor.setCapablities(1);
                                            }
                                            // For an AP this test is always false, so every
                                            // matched AP neighbor is added.
                                            if (deviceTypeCheck.getDeviceType().equalsIgnoreCase("Router") && !interfaceStr.contains(lanString)) {
                                                LOG.info("Router Neighbor not connected to the selected LAN port");
                                            } else {
                                                // For an AP, the device type is filled only when the
                                                // neighbor is a Router or a Switch; other neighbor
                                                // types leave it unset.
                                                if (deviceTypeCheck.getDeviceType().equalsIgnoreCase("AP") && neighbourDevice.getDeviceType().equalsIgnoreCase("Router")) {
                                                    neighbor.setDeviceType("Router");
                                                } else if(deviceTypeCheck.getDeviceType().equalsIgnoreCase("AP") && neighbourDevice.getDeviceType().equalsIgnoreCase("Switch"))
                                                    {
                                                        neighbor.setDeviceType(neighbourDevice.getDeviceType());
                                                }
                                                newNeighbors.add(neighbor);
                                                newSiteNeighbors.add(neighbor);
                                                LOG.info("new neighbor {}", neighbor);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                });
                                    // Wireless clients and the mode-1 mesh entries are built
                                    // inside this try. Any exception falls to the catch, which
                                    // rebuilds the client entries without rate data.
                                    try {

                                        // For each wlan0 client, per-client details are fetched by
                                        // its MAC (quotes stripped). The list stored under that
                                        // MAC in the details response gives rxR and txR from its
                                        // first element as in and out rates. An empty list makes
                                        // get(0) throw and sends control to the fallback catch.
                                        oNodeAP.asArray().forEach(y -> {
                                            String eachClientMacWan = y.get("mac").getString().replace("\"","");
                                            Map<String, ?> ClientDetails = apDeviceService.apEachClients(d,eachClientMacWan);
                                            ONode wlan0ClientDetails = ONode.load(ClientDetails);
                                            ONode constantNum = ONode.load(wlan0ClientDetails).get("system").get("monitor").get("optCliList").get("wlan0").get("67108863");
                                            List<Map> finalData = constantNum.get(eachClientMacWan).toObjectList(Map.class);
                                            Neighbor neighborClient = new Neighbor();
                                            neighborClient.setSerial(d.getSerial());
                                            neighborClient.setHostName(y.get("hname").getString().toLowerCase());
                                            neighborClient.setHostIpAddress(y.get("ip").getString());
                                            // Client MACs are stored uppercase with dashes turned
                                            // into colons, for example "aa-bb-cc-dd-ee-01" becomes
                                            // "AA:BB:CC:DD:EE:01".
                                            neighborClient.setHostMacAddress(y.get("mac").getString().toUpperCase().replace("-", ":"));
                                            neighborClient.setVlanId(y.get("vlanID").getInt());
                                            neighborClient.setInBitRate(finalData.get(0).get("rxR").toString());
                                            neighborClient.setOutBitRate(finalData.get(0).get("txR").toString());
                                            // clientType 4 rows for this serial are deleted and
                                            // rebuilt on every pass by the bulk deletes after
                                            // building.
                                            neighborClient.setClientType(4);
                                            neighborClient.setDeviceType("ApClient");
                                            newSiteNeighbors.add(neighborClient);
                                            newNeighbors.add(neighborClient);

                                        });
                                        // Same as the wlan0 loop, reading the wlan1 section of
                                        // both the client list and the per-client details.
                                        oNodeAP1.asArray().forEach(y -> {

                                            String eachClientMacWan = y.get("mac").getString().replace("\"","");
                                            Map<String, ?> ClientDetails = apDeviceService.apEachClients(d,eachClientMacWan);
                                            ONode wlan1ClientDetails = ONode.load(ClientDetails);
                                            ONode constantNum = ONode.load(wlan1ClientDetails).get("system").get("monitor").get("optCliList").get("wlan1").get("67108863");
                                            List<Map> finalData = constantNum.get(eachClientMacWan).toObjectList(Map.class);

                                            Neighbor neighborClient = new Neighbor();
                                            neighborClient.setSerial(d.getSerial());
                                            neighborClient.setHostName(y.get("hname").getString().toLowerCase());
                                            neighborClient.setHostIpAddress(y.get("ip").getString());
                                            neighborClient.setHostMacAddress(y.get("mac").getString().toUpperCase().replace("-", ":"));
                                            neighborClient.setVlanId(y.get("vlanID").getInt());
                                            neighborClient.setInBitRate(finalData.get(0).get("rxR").toString());
                                            neighborClient.setOutBitRate(finalData.get(0).get("txR").toString());
                                            neighborClient.setClientType(4);
                                            neighborClient.setDeviceType("ApClient");
                                            newSiteNeighbors.add(neighborClient);
                                            newNeighbors.add(neighborClient);

                                        });
                                        // Same as the wlan0 loop, reading the wlan2 section of
                                        // both responses.
                                        oNodeAP2.asArray().forEach(y -> {

                                            String eachClientMacWan = y.get("mac").getString().replace("\"","");
                                            Map<String, ?> ClientDetails = apDeviceService.apEachClients(d,eachClientMacWan);
                                            ONode wlan2ClientDetails = ONode.load(ClientDetails);
                                            ONode constantNum = ONode.load(wlan2ClientDetails).get("system").get("monitor").get("optCliList").get("wlan2").get("67108863");
                                            List<Map> finalData = constantNum.get(eachClientMacWan).toObjectList(Map.class);

                                            Neighbor neighborClient = new Neighbor();
                                            neighborClient.setSerial(d.getSerial());
                                            neighborClient.setHostName(y.get("hname").getString().toLowerCase());
                                            neighborClient.setHostIpAddress(y.get("ip").getString());
                                            neighborClient.setHostMacAddress(y.get("mac").getString().toUpperCase().replace("-", ":"));
                                            neighborClient.setVlanId(y.get("vlanID").getInt());
                                            neighborClient.setInBitRate(finalData.get(0).get("rxR").toString());
                                            neighborClient.setOutBitRate(finalData.get(0).get("txR").toString());
                                            neighborClient.setClientType(4);
                                            neighborClient.setDeviceType("ApClient");
                                            newSiteNeighbors.add(neighborClient);
                                            newNeighbors.add(neighborClient);

                                        });
                                        // With no mesh entries the device's EX rows are removed
                                        // right away; the bulk deletes after building remove them
                                        // again.
                                        if(oNodeAPMesh.count() == 0){
                                            db1.table("neighbor").whereEq("serial", d.getSerial()).andEq("device_type", "EX").delete();
                                        }

                                        // In mode 1 each mesh entry whose serial matches a device
                                        // with an IP becomes an EX neighbor of this AP, with the
                                        // extender's serial in extSerial. Status is set to false
                                        // only when the device status is 0 and is otherwise left
                                        // at the Neighbor default. An SQLException skips that
                                        // entry only.
                                        oNodeAPMesh.asArray().forEach(y -> {
                                            Neighbor neighborClient = new Neighbor();
                                            try {
                                                Device neighbourExtender = db1.table("device").whereEq("serial", y.get("serialNumber").getString()).selectItem("*", Device.class);
                                                if (neighbourExtender.getIpAddress() != null && (oNodeAPMode.contains("1"))) {
                                                    String hostName = neighbourExtender.getSystemName();
                                                    String extenderIpAddress = neighbourExtender.getIpAddress();
                                                    String extenderFirmware = neighbourExtender.getFwVersion();
                                                    String extenderModel = neighbourExtender.getSwitchModel();
                                                    String hostMacAddress = neighbourExtender.getMacAddress();
                                                    hostMacAddress = hostMacAddress == null ? "" : hostMacAddress.toUpperCase().replace("-", ":");
                                                    neighborClient.setSerial(d.getSerial());
                                                    neighborClient.setHostName(hostName);
                                                    neighborClient.setConnectionType(1);
                                                    neighborClient.setHostIpAddress(extenderIpAddress);
                                                    neighborClient.setHostMacAddress(hostMacAddress);
                                                    neighborClient.setFirmwareVersion(extenderFirmware);
                                                    int deviceStatus = neighbourExtender.getStatus();
                                                    neighborClient.setVlanId(1);
                                                    neighborClient.setClientType(1);
                                                    neighborClient.setModel(extenderModel);
                                                    neighborClient.setDeviceType("EX");
                                                    neighborClient.setExtSerial(y.get("serialNumber").getString());
                                                    if (deviceStatus == 0) {
                                                        neighborClient.setStatus(false);
                                                    }
                                                    newSiteNeighbors.add(neighborClient);
                                                    newNeighbors.add(neighborClient);
                                                }
                                            } catch (SQLException throwables) {
                                            }
                                        });
                                    } catch (Exception e) {

                                        // Fallback after any failure in the try: every clientType
                                        // 4 entry added so far is dropped so none is duplicated,
                                        // then clients are re-added from the same three lists with
                                        // no rate lookup. EX entries added before the failure stay
                                        // in both lists.
                                        newNeighbors.removeIf(n -> n.getClientType() == 4);
                                        newSiteNeighbors.removeIf(n -> n.getClientType() == 4);
                                        oNodeAP.asArray().forEach(y -> {
                                            Neighbor neighborClient = new Neighbor();
                                            neighborClient.setSerial(d.getSerial());
                                            neighborClient.setHostName(y.get("hname").getString().toLowerCase());
                                            // On this path client IPs are lowercased, unlike the
                                            // primary path, which stores them as read.
                                            neighborClient.setHostIpAddress(y.get("ip").getString().toLowerCase());
                                            neighborClient.setHostMacAddress(y.get("mac").getString().toUpperCase().replace("-", ":"));
                                            neighborClient.setVlanId(y.get("vlanID").getInt());
                                            neighborClient.setClientType(4);
                                            neighborClient.setDeviceType("ApClient");
                                            newSiteNeighbors.add(neighborClient);
                                            newNeighbors.add(neighborClient);
                                        });
                                        oNodeAP1.asArray().forEach(y -> {

                                            Neighbor neighborClient = new Neighbor();
                                            neighborClient.setSerial(d.getSerial());
                                            neighborClient.setHostName(y.get("hname").getString().toLowerCase());
                                            neighborClient.setHostIpAddress(y.get("ip").getString().toLowerCase());
                                            neighborClient.setHostMacAddress(y.get("mac").getString().toUpperCase().replace("-", ":"));
                                            neighborClient.setVlanId(y.get("vlanID").getInt());
                                            neighborClient.setClientType(4);
                                            neighborClient.setDeviceType("ApClient");
                                            newSiteNeighbors.add(neighborClient);
                                            newNeighbors.add(neighborClient);

                                        });
                                        oNodeAP2.asArray().forEach(y -> {
                                            Neighbor neighborClient = new Neighbor();
                                            neighborClient.setSerial(d.getSerial());
                                            neighborClient.setHostName(y.get("hname").getString().toLowerCase());
                                            neighborClient.setHostIpAddress(y.get("ip").getString().toLowerCase());
                                            neighborClient.setHostMacAddress(y.get("mac").getString().toUpperCase().replace("-", ":"));
                                            neighborClient.setVlanId(y.get("vlanID").getInt());
                                            neighborClient.setClientType(4);
                                            neighborClient.setDeviceType("ApClient");
                                            newSiteNeighbors.add(neighborClient);
                                            newNeighbors.add(neighborClient);

                                        });
                                    }
                                // In mode 2 each mesh entry with a known device becomes an AP-type
                                // neighbor. clientSerial holds the extender's serial and extSerial
                                // holds this device's serial, the reverse of the mode-1 EX
                                // entries. This loop sits outside the try above, so an unchecked
                                // exception here reaches the outer catch and skips the router
                                // client step, while the deletes and saves still run.
                                oNodeAPMesh.asArray().forEach(y -> {
                                    Neighbor neighborClient = new Neighbor();
                                    try {
                                        Device neighbourExtender = db1.table("device").whereEq("serial", y.get("serialNumber").getString()).selectItem("*", Device.class);
                                        if (neighbourExtender.getIpAddress() != null && oNodeAPMode.contains("2")) {
                                            String hostName = neighbourExtender.getSystemName();
                                            String extenderIpAddress = neighbourExtender.getIpAddress();
                                            String extenderFirmware = neighbourExtender.getFwVersion();
                                            String extenderModel = neighbourExtender.getSwitchModel();
                                            String hostMacAddress = neighbourExtender.getMacAddress();
                                            hostMacAddress = hostMacAddress == null ? "" : hostMacAddress.toUpperCase().replace("-", ":");
                                            neighborClient.setHostName(hostName);
                                            neighborClient.setConnectionType(1);
                                            neighborClient.setHostIpAddress(extenderIpAddress);
                                            neighborClient.setHostMacAddress(hostMacAddress);
                                            neighborClient.setFirmwareVersion(extenderFirmware);
                                            int deviceStatus = neighbourExtender.getStatus();
                                            neighborClient.setClientType(1);
                                            neighborClient.setModel(extenderModel);
                                            neighborClient.setDeviceType("AP");
                                            neighborClient.setSerial(d.getSerial());
                                            neighborClient.setVlanId(1);
                                            neighborClient.setClientSerial(y.get("serialNumber").getString());
                                            neighborClient.setExtSerial(d.getSerial());
                                            if (deviceStatus == 0) {
                                                neighborClient.setStatus(false);
                                            }
                                            LOG.info("Updating AP extender neighbor " + neighborClient);
                                            newSiteNeighbors.add(neighborClient);
                                            newNeighbors.add(neighborClient);
                                        }
                                    } catch (SQLException throwables) {
                                    }
                                });

                                // Router only: every LLDP entry is examined again as a possible
                                // router client (RoClient), separately from the device matching
                                // above.
                                if (deviceTypeCheck.getDeviceType().equalsIgnoreCase("Router")) {
                                    oNode1.asArray().forEach(y -> {
                                        Neighbor neighborClient = new Neighbor();
                                        // chassisID and portID come from toString, so the quotes
                                        // are stripped after uppercasing before the MAC checks.
                                        String chassisIdAsMac = y.get("chassisID").toString().toUpperCase().replace("\"", "");
                                        String portIdAsMac = y.get("portID").toString().toUpperCase().replace("\"", "");
                                        boolean checkValidChassis = isValidMacAddress(chassisIdAsMac);
                                        boolean checkValidPortMac = isValidMacAddress(portIdAsMac);
                                        // Number of advertised capabilities; an entry with none is
                                        // treated as a client even when it matches a known device.
                                        int capabilities = y.get("capabilities").count();
                                        String interfaceStr = y.get("interface").toString().toLowerCase();
                                        Device routerDevice = null;
                                        String lanString = "";
                                        Device neighbourRouterDevice = null;

                                        try {
                                            // If this lookup fails, lanString stays "" and every
                                            // interface passes the LAN filter below.
                                            routerDevice = db1.table("device").whereEq("serial", deviceTypeCheck.getSerial()).andEq("site_id", d.getSiteId()).andEq("lan_id", deviceTypeCheck.getLanId()).selectItem("*", Device.class);
                                            if (routerDevice != null) {
                                                lanString = "lan" + routerDevice.getLanId();
                                            }
                                        } catch (Exception e) {
                                            LOG.info("Failed to get the router lanId with the exception: " + e);
                                        }
                                        try{
                                            // The known-device check here is by management IP
                                            // first and then by exact chassis MAC, both within d's
                                            // site.
                                            neighbourRouterDevice = db1.table("device").whereEq("ip_address", y.get("mgmtIpAddress").toString().replace("\"", "")).andEq("site_id", d.getSiteId()).selectItem("*", Device.class);
                                            if (neighbourRouterDevice.getSerial() == null){
                                                neighbourRouterDevice = db1.table("device").whereEq("mac_address", chassisIdAsMac).andEq("site_id", d.getSiteId()).selectItem("*", Device.class);
                                            }
                                        } catch (Exception e){

                                        }
                                        // An entry becomes a RoClient when no device matched or it
                                        // has no capabilities. Its MAC is the chassis ID if that
                                        // is MAC-shaped, otherwise the port ID if that is,
                                        // otherwise "-". Port id and port string are set only in
                                        // the chassis-ID case.
                                        if (neighbourRouterDevice.getSerial() == null || capabilities < 1) {
                                            String macAddress;
                                            if (checkValidChassis) {
                                                macAddress = chassisIdAsMac;

                                                String portName = y.get("portID").getString();
                                                try {
                                                    String[] parts = portName.split("/");
                                                    int portId = Integer.parseInt(parts[parts.length - 1]);
                                                    neighborClient.setPortId(portId);
                                                } catch (Exception e) {
                                                }
                                                neighborClient.setPortStr(portName);
                                            } else if (checkValidPortMac) {
                                                macAddress = portIdAsMac;
                                            } else {
                                                macAddress = "-";
                                            }

                                            neighborClient.setHostName(y.get("sysName").getString());
                                            neighborClient.setHostMacAddress(macAddress);
                                            neighborClient.setSerial(d.getSerial());
                                            neighborClient.setClientType(0);
                                            neighborClient.setDeviceType("RoClient");
                                            neighborClient.setRemotePortId("-");
                                            neighborClient.setCapablities(0);
                                            // Same LAN filter as for router device neighbors: for
                                            // example, with lanString "lan2" an entry on interface
                                            // "lan3" is only logged.
                                            if (!interfaceStr.contains(lanString)) {
                                                LOG.info("Router client is not connected to the selected LAN port");
                                            } else {
                                                newSiteNeighbors.add(neighborClient);
                                                newNeighbors.add(neighborClient);
                                            }
                                        }
                                    });

                                }

                            } else {
                                // Path for every device type except AP and Router: each
                                // lldpRemoteDevice row becomes one neighbor. source, hostIpAddress
                                // and connectionType are optional and default to "", "" and 0 when
                                // their reads throw.
                                oNode.asArray().forEach(t -> {
                                    String matchedDeviceType = "";
                                    int portId = t.get("portNum").getInt();
                                    String portName = t.get("portName").getString();
                                    String hostName = t.get("hostName").getString();
                                    String capabilities = t.get("capabilities").getString();
                                    String hostMacAddress = t.get("hostMacAddress").getString().toLowerCase();
                                    String remotePortId = t.get("remotePortId").getString().toLowerCase();
                                    int vlanId = t.get("vlanId").getInt();
                                    String source = "";
                                    try {
                                        source = t.get("source").getString().toLowerCase();
                                    } catch (Exception e) {
                                    }
                                    String hostIpAddress = "";
                                    try {
                                        hostIpAddress = t.get("hostIpAddress").getString().toLowerCase();
                                    } catch (Exception e) {
                                    }

                                    int connectionType = 0;
                                    try {
                                        connectionType = t.get("connectionType").getInt();
                                    } catch (Exception e) {
                                    }

                                    // The MAC was lowercased when read and is uppercased here;
                                    // every lookup below, including getSerialByMac, uses this
                                    // uppercase form.
                                    hostMacAddress = hostMacAddress == null ? "" : hostMacAddress.toUpperCase();

                                    String serialByMac = "";
                                    // A serial is resolved by MAC only for rows reported by LLDP;
                                    // other sources keep serialByMac "" and cannot be classified
                                    // as switch peers.
                                    if ("lldp".equalsIgnoreCase(source)) {
                                        serialByMac = getSerialByMac(hostMacAddress);
                                    }
                                    Neighbor neighbor = new Neighbor();
                                    neighbor.setBatchNum(batchNum);
                                    neighbor.setSerial(d.getSerial());
                                    neighbor.setHostName(hostName);
                                    neighbor.setPortId(portId);
                                    neighbor.setSource(source);
                                    neighbor.setHostIpAddress(hostIpAddress);
                                    neighbor.setHostMacAddress(hostMacAddress);
                                    neighbor.setRemotePortId(remotePortId);
                                    neighbor.setConnectionType(connectionType);
                                    neighbor.setVlanId(vlanId);
                                    neighbor.setPortStr(portName);
                                    // STP mode comes from this run's portDetails, keyed by this
                                    // device's serial and the local port name.
                                    neighbor.setStpMode(getPortStpByPortNum(d.getSerial(),portName));
                                    try {
                                        String inBitRate = t.get("inBitRate").getString();
                                        neighbor.setInBitRate(inBitRate);
                                        String outBitRate = t.get("outBitRate").getString();
                                        neighbor.setOutBitRate(outBitRate);
                                    } catch (Exception e) {
                                    }
                                    // For anything but a Smartswitch, unit and slot are parsed
                                    // from the local port name, so "1/0/3" gives unit 1, slot 0
                                    // and port 3, while a name without a slash leaves unit and
                                    // slot unset. Smartswitch rows carry port and unit fields
                                    // directly.
                                    if(!deviceTypeCheck.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                                        PortDto portByUnit = getPortByUnit(portName);
                                        neighbor.setPort(portId);
                                        if (portByUnit != null) {
                                            neighbor.setUnit(portByUnit.getUnit());
                                            neighbor.setSlot(portByUnit.getSlot());
                                        }
                                    }else{
                                        neighbor.setPort(t.get("port").getInt());
                                        neighbor.setUnit(t.get("unit").getInt());
                                    }
                                    // Used only in the log line at the end of this entry.
                                    String type = "terminal";


                                    Device neighbourRouterDevice = null;
                                    try {
                                        // Look up by IP when known, else by all_mac within d's
                                        // site. If that row has no IP, retry the exact mac_address
                                        // across all sites. Any exception leaves matchedDeviceType
                                        // empty.
                                        if (!hostIpAddress.isEmpty()) {
                                            neighbourRouterDevice = db1.table("device").whereEq("ip_address", hostIpAddress).andEq("site_id", d.getSiteId()).selectItem("*", Device.class);
                                        } else {
                                            neighbourRouterDevice = db1.table("device").whereLk("all_mac", "%" + hostMacAddress + "%").orderBy("base_mac desc").limit(1).andEq("site_id", d.getSiteId()).selectItem("*", Device.class);
                                        }
                                        if (neighbourRouterDevice.getIpAddress() == null) {
                                            neighbourRouterDevice = db1.table("device").whereEq("mac_address", hostMacAddress).selectItem("*", Device.class);
                                        }
                                        // Only when no row with an IP came back, try the next five
                                        // MACs of the same device (last octet +1 to +5) and take
                                        // the first hit.
                                        if (neighbourRouterDevice.getIpAddress() == null) {
                                            // try the next few MAC addresses of the same device
                                            for (int i = 1; i <= 5; i++) {
                                                String newMacAddress = incrementMacAddress(hostMacAddress, i);
                                                neighbourRouterDevice = db1.table("device").whereEq("mac_address", newMacAddress).selectItem("*", Device.class);
                                                if (neighbourRouterDevice.getIpAddress() != null) {
                                                    // On a hit the loop stops and that row's type is
                                                    // used. If none of the five addresses matches,
                                                    // matchedDeviceType stays "".
                                                    matchedDeviceType = neighbourRouterDevice.getDeviceType().toString();
                                                    break;
                                                }
                                            }
                                        } else {
                                            matchedDeviceType = neighbourRouterDevice.getDeviceType().toString();
                                        }
                                    } catch (Exception e) {
                                    }
                                    // A resolved serial different from the polling device's own
                                    // serial means a peer device. A Router match becomes a Router
                                    // neighbor; anything else is treated as a switch link, takes
                                    // serialByMac as its client serial and marks its port as used
                                    // by a switch.
                                    if (!StringUtil.isEmpty(serialByMac) && !serialByMac.equalsIgnoreCase(d.getSerial())) {
                                        if (!StringUtil.isEmpty(serialByMac) && matchedDeviceType.contains("Router")) {
                                            neighbor.setClientType(1);
                                            neighbor.setDeviceType("Router");
                                            neighbor.setHostIpAddress(neighbourRouterDevice.getIpAddress());
                                            neighbor.setClientSerial(neighbourRouterDevice.getSerial());
                                        } else {
                                            type = "switch";

                                            if (matchedDeviceType.equalsIgnoreCase("Smartswitch")) {
                                                neighbor.setDeviceType("Smartswitch");
                                            }
                                            neighbor.setClientType(1);
                                            neighbor.setClientSerial(serialByMac);
                                            // This overwrites the type set just above, so a switch
                                            // neighbor ends up with matchedDeviceType, which is ""
                                            // when no device row matched.
                                            neighbor.setDeviceType(matchedDeviceType);
                                            switchUsedPorts.add(neighbor.getPortId());
                                        }
                                    } else {
                                        // Without a peer serial, a Router match counts as a router
                                        // neighbor only when the row did not come from ARP;
                                        // everything else becomes a SwitchClient with clientType
                                        // 0.
                                        if (matchedDeviceType.contains("Router") && ! source.equals("arp")) {
                                            neighbor.setClientType(1);
                                            neighbor.setDeviceType("Router");
                                            neighbor.setClientSerial(neighbourRouterDevice.getSerial());
                                        } else {
                                            neighbor.setClientType(0);
                                            neighbor.setCapablities(0);
                                            neighbor.setDeviceType("SwitchClient");
                                        }
                                        // A client on a port already used by a switch neighbor
                                        // goes only to the site list, and return ends this row's
                                        // lambda. Only switch rows earlier in the list are known
                                        // at this point, so a client listed before its switch is
                                        // still saved normally.
                                        if (switchUsedPorts.contains(neighbor.getPortId())){
                                            newSiteNeighbors.add(neighbor);
                                            LOG.info(" by  port used by switch,{},{}", neighbor.getHostMacAddress(), neighbor.getPortId());
                                            return;
                                        }
                                    }
                                    // An AP match overrides the type and client serial chosen
                                    // above, whichever branch ran.
                                    if (matchedDeviceType.equalsIgnoreCase("AP")) {
                                        neighbor.setSerial(d.getSerial());
                                        neighbor.setClientSerial(neighbourRouterDevice.getSerial());
                                        neighbor.setDeviceType("AP");
                                    }
                                    // The capabilities flag is 1 when the advertised capabilities
                                    // mention Bridge, or when an LLDP row matched a Switch,
                                    // Smartswitch or Router; otherwise it is 0.
                                    if (capabilities != null && capabilities.contains("Bridge")) {
                                        neighbor.setCapablities(1);
                                    } else if ("lldp".equalsIgnoreCase(source) && (matchedDeviceType.equalsIgnoreCase("Switch") || matchedDeviceType.equalsIgnoreCase("Smartswitch") || matchedDeviceType.equalsIgnoreCase("Router"))) {
                                        neighbor.setCapablities(1);
                                    } else {
                                        neighbor.setCapablities(0);
                                    }
                                    newNeighbors.add(neighbor);
                                    newSiteNeighbors.add(neighbor);
                                    LOG.info("new " + type + " neighbor {}", neighbor);
                                });
                            }
                        } catch (Exception e) {
                            LOG.error("get Neighbor from switch error", e);
                        }
                    }
                    // Runs for every device whatever the response code: its rows with client_type
                    // 0 or 4 and device_type EX or RoClient are removed before the new lists are
                    // saved. Other clientType 1 rows stay and are handled per MAC below.
                    db1.table("neighbor").whereEq("serial", d.getSerial()).andEq("client_type", 0).delete();
                    db1.table("neighbor").whereEq("serial", d.getSerial()).andEq("client_type", "4").delete();
                    db1.table("neighbor").whereEq("serial", d.getSerial()).andEq("device_type", "EX").delete();
                    db1.table("neighbor").whereEq("serial", d.getSerial()).andEq("device_type", "RoClient").delete();

                    if (newNeighbors.size() > 0) {
                        for (Neighbor newNeighbor : newNeighbors) {
                            Device neighborSerial = db1.table("device").whereEq("serial", newNeighbor.getSerial()).selectItem("*",Device.class);
                            if(newNeighbor.getClientType() == 1) {
                               // Each clientType 1 neighbor passes its MAC, the polling serial and
                               // this run's batchNum to the service before being saved.
                               neighborService.deleteOfflineNeighborByMac(newNeighbor.getHostMacAddress(), d.getSerial(), batchNum);
                            }
                            neighborService.save(newNeighbor);
                            // The id is cleared after save so that whatever id the object holds
                            // afterwards is not carried into the site-table write below.
                            newNeighbor.setId(null);
                        }
                    }

                    // The device's site rows are replaced only when something was found. When the
                    // site list is empty, the previous site rows stay as they were.
                    if (newSiteNeighbors.size() > 0) {
                        neighborService.deleteSiteNeighbors(d.getSerial());
                        for (Neighbor newNeighbor : newSiteNeighbors) {
                            newNeighbor.setId(null);
                            // The remote port id is stored uppercase in the site table, and null
                            // becomes "".
                            newNeighbor.setRemotePortId(newNeighbor.getRemotePortId() == null ? "":newNeighbor.getRemotePortId().toUpperCase());
                            neighborService.saveSiteNeighbor(newNeighbor);
                        }
                    }

                } catch (SQLException throwables) {
                    LOG.error("neighbor error", throwables);
                }
            });
        } else {
            LOG.info("no device need find neighbor  ");
        }
    }

    /**
     * Adds increment to the last octet of a colon-separated MAC and leaves the other five parts
     * unchanged; for example, "AA:BB:CC:DD:EE:F0" with 2 gives "AA:BB:CC:DD:EE:F2". There is no
     * carry into the fifth octet, so "FF" plus 1 becomes "100". A MAC without five colons throws
     * ArrayIndexOutOfBoundsException, which the caller's catch absorbs.
     */
    private String incrementMacAddress(String macAddress, int increment) {
        String[] parts = macAddress.split(":");
        int lastPart = Integer.parseInt(parts[5], 16) + increment;
        return String.format("%s:%s:%s:%s:%s:%02X", parts[0], parts[1], parts[2], parts[3], parts[4], lastPart);
    }

    /**
     * Splits a "unit/slot/port" style name. It returns null when there is no slash. Two parts give
     * unit and port ("2/7" gives unit 2, port 7, slot 0), three give unit, slot and port
     * ("2/0/7"). Four or more parts keep the defaults unit 1, slot 0, port 0. A non-numeric part
     * throws NumberFormatException to the caller.
     */
    public static PortDto getPortByUnit(String portName) {
        PortDto portDto = null;
        if (portName.contains("/")) {
            portDto = new PortDto();
            int port = 0;
            int unit = 1;
            int slot = 0;
            String[] split = portName.split("/");
            // Reached for names such as "5/", because split drops trailing empty strings and
            // leaves one part.
            if (split.length == 1) {
                port = Integer.parseInt(split[0]);
            } else if (split.length == 2) {
                unit = Integer.parseInt(split[0]);
                port = Integer.parseInt(split[1]);
            } else if (split.length == 3) {
                unit = Integer.parseInt(split[0]);
                slot = Integer.parseInt(split[1]);
                port = Integer.parseInt(split[2]);
            }
            portDto.setPort(port);
            portDto.setUnit(unit);
            portDto.setSlot(slot);
        }
        return portDto;
    }

    /**
     * Accepts six hex pairs separated by colons or dashes, in any mix and either case. For
     * example, "AA:BB:CC:DD:EE:FF" and "aa-bb-cc-dd-ee-ff" pass, while "AABB.CCDD.EEFF" fails. The
     * pattern is compiled on each call.
     */
    public boolean isValidMacAddress(String macAddress) {
        String regex = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(macAddress);
        return matcher.matches();
    }

    /**
     * Removes every non-digit character, not only letters, so "Gi1/0/12" gives "1012". Null or
     * empty input returns "", which Integer.parseInt then rejects in the caller.
     */
    public String removeAlphabets(String portName) {
        if (portName == null || portName.isEmpty()) {
            return "";
        }
        return portName.replaceAll("\\D+", "");
    }

    /**
     * Finds the serial of the device owning a MAC, either as a substring of all_mac or as mlag_mac
     * in upper or lower case. At most two rows are read, highest base_mac first. A row with MLAG
     * role 1 wins, and the later one wins if both have it; otherwise the first row is used. The
     * result is null when nothing matches or the query fails.
     */
    private String getSerialByMac(String mac) {
        String sn = null;
        try {
            List<Device> ds = db1.table("device").whereLk("all_mac", "%" + mac + "%")
                    .or().beginEq("mlag_mac", mac.toUpperCase())
                    .orEq("mlag_mac", mac.toLowerCase())
                    .end()
                    .orderBy("base_mac desc").limit(2)
                    .selectList("*", Device.class);
            for (Device d : ds) {
                if (d.getMlagRole() == 1) {
                    sn = d.getSerial();
                }
            }
            if (sn == null && ds.size() > 0) {
                sn = ds.get(0).getSerial();
            }
        } catch (SQLException e) {
        }
        return sn;
    }
}
