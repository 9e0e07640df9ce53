/*
 * Reads, writes and deletes rows of the neighbor and siteneighbor tables through the shared
 * DbContext, and builds a site's topology tree from them. getTopology loads the site's devices in
 * priority order and drops MLAG secondaries. It then queries every online AP's mesh status in
 * parallel and walks the devices, handing each one not yet placed to processRoot. processRoot adds
 * a root node, and getDeviceChild recurses through switch-type neighbors before appending terminal
 * neighbors. One usedSerial list is passed through all these calls so that devices already placed
 * are skipped. getDeviceParentPortList folds a freshly built tree into per-device uplink and
 * downlink port lists. Most methods swallow SQLException and return null, 0 or an empty result
 * instead of failing.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.DhcpBindings;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.MultipleNeighborDTO;
import com.torvilor.avcontroller.dto.NeighborDTO;
import com.torvilor.avcontroller.dto.SiteNeighborDTO;
import com.torvilor.avcontroller.dto.Topology;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.SelectedLan;
import com.torvilor.avcontroller.pojo.SiteNeighbor;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.TopologyService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class NeighborServiceImpl implements NeighborService {

    /**
     * Connection taken from Config when the component is created; every query in this class goes
     * through it.
     */
    DbContext db1 = Config.db1;
    private static Logger LOG = LoggerFactory.getLogger(NeighborServiceImpl.class);

    public static final List meshClientList = null;

    @Inject
    DeviceService deviceService;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    TopologyService topologyService;

    @Override
    public Neighbor getNeighborByMacAndSerial(String serial, String mac) {
        try {
            // Matches serial and host MAC exactly; a SQLException yields null rather than an
            // error.
            return db1.table("neighbor").whereEq("serial", serial).andEq("host_mac_address", mac).selectItem("*", Neighbor.class);
        } catch (SQLException e) {
            return null;
        }
    }

    @Override
    public List<NeighborDTO> getNeighborsBySiteId(Long siteId) {
        try {
            List<Device> devices = db1.table("device").whereEq("site_id", siteId).selectList("*", Device.class);
            LOG.debug("NeighborServiceImpl devices {}", ONode.stringify(devices));
            List<SiteProfile> profiles = db1.table("siteprofile").whereEq("site_id", siteId).selectList("*", SiteProfile.class);
            LOG.debug("NeighborServiceImpl profiles {}", ONode.stringify(profiles));

            List<String> serials = devices.stream().map(Device::getSerial).collect(Collectors.toList());
            LOG.debug("NeighborServiceImpl serials {}", ONode.stringify(serials));
            // whereIn uses the serials of this site's devices only, so rows for other sites never
            // appear.
            List<SiteNeighbor> neighbors = db1.table("siteneighbor").whereIn("serial", serials).orderBy("serial").selectList("*", SiteNeighbor.class);
            LOG.debug("NeighborServiceImpl neighbors {}", ONode.stringify(neighbors));
            List<NeighborDTO> allneighbors = new ArrayList<>();
            for (Neighbor n : neighbors) {
                allneighbors.add(new NeighborDTO(n, findDeviceFromList(devices, n.getSerial()), findProfileFromList(profiles, n.getVlanId())));
            }
            LOG.debug("NeighborServiceImpl allneighbors {}", ONode.stringify(allneighbors));
            return allneighbors;
        } catch (SQLException throwables) {
            LOG.debug("NeighborServiceImpl SQLException", throwables);
        }
        return null;
    }

    @Override
    public List<SiteNeighborDTO> getSiteNeighborsBySiteId(Long siteId) {
        try {
            // Only Switch and Smartswitch devices count here, so links to other device types
            // cannot be resolved to a client serial below.
            List<Device> devices = db1.table("device").whereEq("site_id", siteId).andIn("device_type", Arrays.asList("Switch", "Smartswitch")).selectList("*", Device.class);

            List<String> serials = devices.stream().map(Device::getSerial).collect(Collectors.toList());
            // Builds one uppercased MAC string per device, with the MLAG MAC appended after a
            // comma when set; for example allMac "aa:bb" and MLAG "cc:dd" give "AA:BB,CC:DD".
            List<String> allmacs = devices.stream().map(d -> d.getAllMac().toUpperCase() + (StringUtil.isEmpty(d.getMlagMac()) ? "" : "," + d.getMlagMac().toUpperCase())).collect(Collectors.toList());
            // Same key string as in allmacs, mapped to the device serial; when two devices produce
            // the same string the first serial is kept.
            Map<String, String> macToSerial = devices.stream().collect(Collectors.toMap(obj -> obj.getAllMac().toUpperCase() + (StringUtil.isEmpty(obj.getMlagMac()) ? "" : "," + obj.getMlagMac().toUpperCase()), Device::getSerial, (key1, key2) -> key1));

            List<SiteNeighborDTO> neighbors = db1.table("siteneighbor").whereIn("serial", serials).orderBy("serial").selectList("*", SiteNeighborDTO.class);
            for (SiteNeighborDTO n : neighbors) {
                // An empty result means the host MAC belongs to no listed switch, so clientSerial
                // and clientType stay as loaded.
                String allMacByMac = getAllMacByMac(allmacs, n.getHostMacAddress());
                if (!StringUtil.isEmpty(allMacByMac)) {
                    n.setClientSerial(macToSerial.get(allMacByMac));
                    n.setClientType(1);
                }
            }
            // Keeps only rows resolved to a client switch that differs from the row's own serial,
            // so self-links and unresolved rows are dropped from the result.
            List<SiteNeighborDTO> collect = neighbors.stream().filter(n -> !StringUtil.isEmpty(n.getClientSerial()) && !n.getSerial().equalsIgnoreCase(n.getClientSerial())).collect(Collectors.toList());
            LOG.info("test neighbors: {}", collect);
            return collect;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Uppercases the MAC and returns the first combined string containing it, in list order, or ""
     * when none does. The match is by substring, so a MAC that appears inside either half of
     * "ALLMAC,MLAGMAC" resolves to that device. mac must be non-null.
     */
    private String getAllMacByMac(List<String> allmacs, String mac) {
        mac = mac.toUpperCase();
        for (String a : allmacs) {
            if (a.contains(mac)) {
                return a;
            }
        }
        return "";
    }

    @Override
    public void deleteSiteNeighbors(String serial) {
        try {
            // Removes every siteneighbor row of this parent serial; a failure is only printed to
            // stderr.
            db1.table("siteneighbor").whereEq("serial", serial).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Linear, case-insensitive search that returns the first device with this serial, or null;
     * serial must be non-null.
     */
    private Device findDeviceFromList(List<Device> devices, String serial) {
        Device device = null;
        for (Device d : devices) {
            if (serial.equalsIgnoreCase(d.getSerial())) {
                device = d;
                break;
            }
        }
        return device;
    }

    /**
     * A VLAN of zero or below never matches. A profile matches when its vlanId equals the VLAN, or
     * when its vlanType is 1 and the VLAN equals its control or audio VLAN. For example, VLAN 20
     * matches a type 1 profile with vlanId 10 and audio VLAN 20. The first match in list order
     * wins.
     */
    private SiteProfile findProfileFromList(List<SiteProfile> profiles, int vlan) {
        SiteProfile profile = null;
        if (vlan > 0) {
            for (SiteProfile d : profiles) {
                if (vlan == d.getVlanId() || (d.getVlanType() == 1 && (vlan == d.getControlVlanId() || vlan == d.getAudioVlanId()))) {
                    profile = d;
                    break;
                }
            }
        }
        return profile;
    }

    @Override
    public int deleteNeighborByMac(String mac) {
        try {
            // Drops the last two characters and deletes by LIKE prefix, so "AA:BB:CC:DD:EE:FF"
            // becomes "AA:BB:CC:DD:EE:%" and removes rows for any final octet. A MAC shorter than
            // two characters throws, since only SQLException is caught.
            return db1.table("neighbor").whereLk("host_mac_address", mac.substring(0, mac.length() - 2) + "%").delete();
        } catch (SQLException throwables) {
            LOG.debug("NeighborServiceImpl deleteNeighborByMac SQLException", throwables);
        }
        return 0;
    }

    @Override
    public int deleteOfflineNeighborByMac(String mac, String serial, String batchnum) {
        try {
            // Deletes this MAC's rows under this parent whose batch_num differs from the current
            // batch, so rows written in the current batch remain.
            return db1.table("neighbor").whereEq("host_mac_address", mac).andEq("serial", serial).andNeq("batch_num", batchnum).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return 0;
    }

    @Override
    public int deleteNeighborByParent(String serial) {
        try {
            // Deletes from neighbor first, then siteneighbor, and returns only the siteneighbor
            // count; if the first delete throws, the second never runs and 0 is returned.
            db1.table("neighbor").whereEq("serial", serial).delete();
            return db1.table("siteneighbor").whereEq("serial", serial).delete();
        } catch (SQLException throwables) {
            LOG.debug("NeighborServiceImpl deleteNeighborByParent SQLException", throwables);
        }
        return 0;
    }

    @Override
    public int deleteExNeighbor(String serial) {
        try {
            // Same two-table pattern keyed by the extender serial column; the returned count
            // covers siteneighbor only.
            db1.table("neighbor").whereEq("extSerial", serial).delete();
            return db1.table("siteneighbor").whereEq("extSerial", serial).delete();
        } catch (SQLException throwables) {
            LOG.debug("NeighborServiceImpl deleteExNeighbor SQLException", throwables);
        }
        return 0;
    }

    @Override
    public int deleteNeighborByMacAndParent(String mac, String serial) {
        try {
            // Exact MAC and parent match; returns the deleted row count, or 0 on a SQLException.
            return db1.table("neighbor").whereEq("host_mac_address", mac).andEq("serial", serial).delete();
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public long save(Neighbor neighbor) {
        try {
            // Returns the value reported by insert, or 0 when the insert throws.
            return db1.table("neighbor").setEntity(neighbor).insert();
        } catch (SQLException throwables) {
            LOG.error("", throwables);
        }
        return 0;
    }


    @Override
    public long saveSiteNeighbor(Neighbor neighbor) {
        try {
            // Stores a Neighbor entity in the siteneighbor table rather than neighbor; returns 0
            // on failure.
            return db1.table("siteneighbor").setEntity(neighbor).insert();
        } catch (SQLException throwables) {
            LOG.error("", throwables);
        }
        return 0;
    }

    @Override
    public Msg getTopology(Long siteId) {
       // Default form always includes terminal (client_type 0) neighbors.
       return getTopology(siteId, true);
    }

    @Override
    public Msg getTopology(Long siteId, boolean isGetTerminal) {
        LOG.debug("NeighborServiceImpl getTopology {} {} ", siteId, isGetTerminal);
        // Root ids start at -1 and count down, so the first root gets -1, the next -2, and so on;
        // processRoot returns the next free id.
        long id = -1;
        Topology topology = new Topology();
        // A null list (no devices or a failed query) skips all work and yields an empty topology.
        List<Device> devicelist = getDeviceList(siteId);
        if (devicelist != null) {

            // Filter out the secondary peers of MLAG devices.
            try {
               // If filtering throws, the unfiltered list is kept and processing continues.
               devicelist = topologyService.filterMlagSecondary(devicelist);
            } catch (Exception e){
              LOG.info("Getting null pointer for the devicelist with siteId {}", siteId);
           }
            LOG.info("NeighborServiceImpl getTopology devicelist {}", ONode.stringify(devicelist));
            // Shared with processRoot and getDeviceChild; a serial added here is never placed
            // again as a root or as a switch child.
            List<String> usedSerial = new ArrayList<>();
            // Sends one proxy GET to instantMeshStatus per AP not in status 5, in parallel, keyed
            // by serial. Collectors.toMap throws on a duplicate serial, and that exception is not
            // caught here.
            Map<String, Msg> instaMeshMap = devicelist.parallelStream().filter(device -> device.getDeviceType().equalsIgnoreCase("AP")).filter(device -> device.getStatus() != 5).collect(Collectors.toMap(Device::getSerial, device -> {
                ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                proxyRequest.setPath("/api/v2/instantMeshStatus");
                return switchInterface.call(proxyRequest);
            }));
            for (Device device : devicelist) {
                try {
                    if (usedSerial.contains(device.getSerial())) {
                        continue;
                    }
                    String oNodeAPMode = "";
                    ONode oNodeAPMode1 = null;
                    List<String> updatedSerialNumbers = new ArrayList<>();
                    // The mode text is the string form of the whole mode node, APDetails included,
                    // so the "2" test below checks that entire text.
                    if (device.getDeviceType().equalsIgnoreCase("AP") && device.getStatus() != 5) {
                        Msg msg1 = instaMeshMap.get(device.getSerial());
                        LOG.info("https://{}:4443/api/v2/instantMeshStatus resp {}", device.getIpAddress(), ONode.stringify(msg1));
                        oNodeAPMode = ONode.load(msg1).get("system").get("monitor").get("instantMesh").get("getMeshDetails").get("mode").toString();
                        oNodeAPMode1 = ONode.load(msg1).get("system").get("monitor").get("instantMesh").get("getMeshDetails").get("mode").get("APDetails");
                    }
                    // In that mode, the lowercased serialNumber of every APDetails entry is
                    // collected; entries without a readable serial are skipped silently.
                    if (oNodeAPMode.contains("2")) {
                        oNodeAPMode1.asArray().forEach(t -> {
                            String serialNumber = "";
                            try {
                                serialNumber = t.get("serialNumber").getString().toLowerCase();
                                updatedSerialNumbers.add(serialNumber);
                            } catch (Exception e) {
                            }
                        });
                    }

                    // Devices in such a mode, or listed by serial in APDetails (compared with
                    // exact case), are not made roots.
                    if (oNodeAPMode.contains("2") || updatedSerialNumbers.contains(device.getSerial())) {
                        LOG.info("Skipping processRoot for extender device: " + device.getSerial());
                    } else {
                        if (device.getDeviceType().equalsIgnoreCase("AP")) {
                            try {
                                // An AP named as ext_Serial of a client_type 1 neighbor row is
                                // added as a bare root with no children and marked used, so
                                // processRoot is not run for it.
                                Neighbor extenderNeighbor = db1.table("neighbor").whereEq("ext_Serial", device.getSerial()).andEq("client_type", 1).selectItem("*", Neighbor.class);

                                if (extenderNeighbor.getDeviceType() != null) {
                                    usedSerial.add(device.getSerial());
                                    Topology.TopologyItem item = new Topology.TopologyItem();
                                    item.setInfo(device);
                                    item.setId(id--);
                                    topology.getTopology().add(item);
                                    continue;
                                }
                            } catch (Exception e) {
                                // On any failure of that lookup the AP falls through to
                                // processRoot as a normal root.
                                LOG.debug("Failed to process root AP with the exception: " + e);
                            }
                        }
                        id = processRoot(siteId, id, topology, usedSerial, device, isGetTerminal);
                    }

                } catch (Exception e) {
                    // A missing node in the mesh response throws while reading it, so that device
                    // is skipped and the loop continues with the next one.
                    LOG.error("Invalid API response for instantMeshStatus");
                }
            }
        }

        // The result holds only the root list under "topology"; getDeviceParentPortList reads this
        // key back.
        Msg msg = new Msg();
        msg.put("topology", topology.getTopology());
        LOG.debug("NeighborServiceImpl getTopology msg {}", ONode.stringify(msg));
        return msg;
    }

    /**
     * Finds ports of this device that carry more than one client_type 1 neighbor, then deletes
     * every neighbor row on each such port, not only the extra ones.
     */
    private void cleanMultipleSwitchesSharingOnePort(Device device) {
        String serial = device.getSerial();
        try {
            // The aggregate query returns port_id and the row count aliased as c, read later
            // through getPortId and getC.
            List<MultipleNeighborDTO> maps = db1.table("neighbor").whereEq("serial", serial).andEq("client_type", 1).groupBy("port_id").having("count(1) >1").selectList("port_id,count(1) as c ", MultipleNeighborDTO.class);
            if (maps != null && !maps.isEmpty()) {
                maps.forEach(e -> {
                    deleteNeighborByPortSnAndPortId(serial, e.getPortId());
                    LOG.info("cleanMultipleSwitchesSharingOnePort" + e.getPortId() + "  " + e.getC());
                });
            }
        } catch (SQLException throwables) {
            LOG.error("cleanMultipleSwitchesSharingOnePort", throwables);
        }
    }

    private void deleteNeighborByPortSnAndPortId(String sn, int portid) {
        try {
            // Deletes all rows for this serial and port; a failure is only printed.
            db1.table("neighbor").whereEq("serial", sn).andEq("port_id", portid).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Marks the device used, gives its node the current id and returns that id minus one. For
     * example, a call with -3 yields a node with id -3 and returns -4. The node is placed in the
     * root list before getDeviceChild fills its children.
     */
    public long processRoot(Long siteId, long id, Topology topology, List<String> usedSerial,
                            Device device, boolean isGetTerminal) {
        usedSerial.add(device.getSerial());
        //Generate info and add it to topology.
        Topology.TopologyItem item = new Topology.TopologyItem();
        item.setInfo(device);
        item.setId(id--);
        // When the device has an MLAG peer, the peer is attached as an info-only node with no
        // children of its own.
        item.setPeerLinkSn(TopologyServiceImpl.getPeerLinkSn(device.getSerial()));
        if (!StringUtil.isEmpty(item.getPeerLinkSn())) {
            Device d = deviceService.getDeviceBySn(item.getPeerLinkSn());
            if (d != null && !StringUtil.isEmpty(d.getSerial())) {
                Topology.TopologyItem node = new Topology.TopologyItem();
                node.setInfo(d);
                item.setPeerLinkNode(node);
            }
        }
        topology.getTopology().add(item);
        // Get the device and first-level connections.
        getDeviceChild(item, usedSerial, siteId, isGetTerminal);
        return id;
    }

    @Override
    public List<Neighbor> getDeviceNeighbors(List<String> serials) {
        try {
            // Returns null rather than an empty list when the query throws.
            return db1.table("neighbor").whereIn("serial", serials).selectList("*", Neighbor.class);
        } catch (SQLException throwables) {
            LOG.debug("NeighborServiceImpl getDeviceNeighbors SQLException", throwables);
        }
        return null;
    }

    @Override
    public List<SiteNeighbor> getSiteNeighbors(List<String> serials) {
        try {
            // Same pattern on siteneighbor; null on SQLException.
            return db1.table("siteneighbor").whereIn("serial", serials).selectList("*", SiteNeighbor.class);
        } catch (SQLException throwables) {
            LOG.debug("NeighborServiceImpl getSiteNeighbors SQLException", throwables);
        }
        return null;
    }

    /**
     * Get the first-level connections of the device and process the sub-levels at the same time (recursive)
     */
    private void getDeviceChild(Topology.TopologyItem item, List<String> usedSerial, Long siteId, boolean isGetTerminal) {
        // client_type 1 neighbors; the private helper never returns null, so the null checks below
        // do not change the flow.
        List<Neighbor> switchNeighbors = getDeviceNeighbors(item.getSerial(), 1);


        // Links of the MLAG peer are merged in, so downstream devices on either peer hang under
        // this one node.
        if (!StringUtil.isEmpty(item.getPeerLinkSn())) {
            List<Neighbor> switchNeighbors2 = getDeviceNeighbors(item.getPeerLinkSn(), 1);
            if (switchNeighbors2 != null) {
                switchNeighbors.addAll(switchNeighbors2);
            }
        }

        if (switchNeighbors != null && switchNeighbors.size() > 0) {
            for (Neighbor switchNeighbor : switchNeighbors) {

                if (item.getDeviceType().equalsIgnoreCase("AP")) {
                    // Under an AP, an EX neighbor is skipped unless its extender serial has a
                    // device row in status 1.
                    if (switchNeighbor.getDeviceType().equalsIgnoreCase("EX")) {
                        try {
                            Device extenderDevice = db1.table("device").whereEq("serial", switchNeighbor.getExtSerial()).andEq("status", 1).selectItem("*", Device.class);
                            // Skip when no extender device with status 1 was found.
                            if (extenderDevice.getSerial() == null) {
                                continue;
                            }
                        } catch (SQLException e) {
                            LOG.info("Failed to get the Extender Ap from device table and validate with exception: " + e);
                        }
                    }
                }

                // Under a switch, a client that appears as ext_serial in an EX row has this
                // switch's neighbor row for it deleted from the database and is skipped, so
                // building a topology also changes stored data.
                if (item.getDeviceType().equalsIgnoreCase("Switch")) {
                    try {
                        Neighbor checkRouterNeighbor = db1.table("neighbor").whereEq("ext_serial", switchNeighbor.getClientSerial()).andEq("device_type", "EX").selectItem("*", Neighbor.class);
                        if (checkRouterNeighbor != null && checkRouterNeighbor.getDeviceType() != null) {
                            if (checkRouterNeighbor.getDeviceType().equalsIgnoreCase("EX")) {
                                db1.table("neighbor").whereEq("serial", item.getSerial()).andEq("client_serial", switchNeighbor.getClientSerial()).delete();
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        LOG.info("Failed to delete extender device data with exception: " + e);
                    }
                }

                // Checked before the router and LAN checks, so a device already placed anywhere in
                // the tree is never added twice as a switch child.
                if (usedSerial.contains(switchNeighbor.getClientSerial())) {
                    continue;
                }

                if (switchNeighbor.getDeviceType().equalsIgnoreCase("Router")) {
                    try {
                        // A Router neighbor is kept only when the reverse link exists: a
                        // client_type 1 row in which the router is the parent and this device is
                        // the client.
                        Neighbor checkRouterNeighbor = db1.table("neighbor").whereEq("client_serial", switchNeighbor.getSerial()).andEq("serial", switchNeighbor.getClientSerial()).andEq("client_type", 1).selectItem("*", Neighbor.class);
                        if (checkRouterNeighbor.getSerial() == null) {
                            continue;
                        }
                    } catch (Exception e) {
                        LOG.info("Failed to get the router neighbors for neigbors table with exception: " + e);
                    }
                }

                // Looks up the parent side of the link (the neighbor row's own serial), not the
                // client.
                Device switchNeighborRouterCheck = getRouterNeighbors(switchNeighbor);

                if (switchNeighborRouterCheck != null) {
                    if (switchNeighborRouterCheck.getDeviceType().equalsIgnoreCase("Router")) {
                        SelectedLan lanSelectionForDevice = null;
                        try {
                            // For a Router parent, only the port matching its selected LAN is
                            // followed. For example, lanId 2 builds "lan2", so a neighbor on
                            // "LAN2" passes and one on "lan1" is skipped.
                            lanSelectionForDevice = db1.table("selected_lan").whereEq("serial", switchNeighborRouterCheck.getSerial()).andEq("site_id", siteId).andEq("lan_id", switchNeighborRouterCheck.getLanId()).selectItem("*", SelectedLan.class);

                            String SelectedLanId = "lan" + lanSelectionForDevice.getLanId();
                            if (!SelectedLanId.equalsIgnoreCase(switchNeighbor.getPortStr())) {
                                continue;
                            }
                        } catch (SQLException e) {
                            LOG.error("Failed to get the lanId  and validate with the exception " + e);
                        }
                    }
                }

                Topology.TopologyItem topologyItem = new Topology.TopologyItem(switchNeighbor);

                Device d = deviceService.getDeviceBySn(switchNeighbor.getClientSerial());

                // Clients with no device row, in another site, or matched by neetFilter are
                // dropped along with their whole subtree.
                if (d == null || d.getSiteId() != siteId || TopologyServiceImpl.neetFilter(d.getSerial())) {
                    continue;
                }

                // Marked used before recursing, so a loop in the neighbor data cannot make the
                // recursion revisit this device.
                item.getChildren().add(topologyItem);
                usedSerial.add(switchNeighbor.getClientSerial());

                if (d != null) {
                    topologyItem.setInfo(d);
                    topologyItem.setPeerLinkSn(TopologyServiceImpl.getPeerLinkSn(d.getSerial()));

                    if (!StringUtil.isEmpty(topologyItem.getPeerLinkSn())) {
                        Device d2 = deviceService.getDeviceBySn(topologyItem.getPeerLinkSn());
                        if (d2 != null && !StringUtil.isEmpty(d2.getSerial())) {
                            Topology.TopologyItem node = new Topology.TopologyItem();
                            node.setInfo(d2);
                            topologyItem.setPeerLinkNode(node);
                        }
                    }
                }
                // Start the recursive function
                getDeviceChild(topologyItem, usedSerial, siteId, isGetTerminal);
            }
        }
        if (isGetTerminal) {
            // For AP or EX parents the helper ignores the type and returns all online rows, so
            // switch-type links reappear here and rely on the checks below.
            List<Neighbor> normalNeighbors = getDeviceNeighbors(item.getSerial(), 0);

            if (!StringUtil.isEmpty(item.getPeerLinkSn())) {
                List<Neighbor> normalNeighbors2 = getDeviceNeighbors(item.getPeerLinkSn(), 0);
                if (normalNeighbors2 != null) {
                    normalNeighbors.addAll(normalNeighbors2);
                }
            }

            if (normalNeighbors != null && normalNeighbors.size() > 0) {
                for (Neighbor normalNeighbor : normalNeighbors) {
                    LOG.info("normalNeighbor-------" + normalNeighbor);
                    // Used AP and extender entries are still checked for extender mesh clients
                    if (usedSerial.contains(normalNeighbor.getClientSerial())) {
                        if (!normalNeighbor.getDeviceType().equalsIgnoreCase("AP") && !normalNeighbor.getDeviceType().equalsIgnoreCase("EX")) {
                            continue;
                        }
                    }

                    // True when a switch child already sits on this port number; such a terminal
                    // is then hidden behind that switch.
                    boolean b = checkIfHasSwitchAtSamePort(item, normalNeighbor.getPortId());

                    // RoClient entries are always shown as normal clients.
                    if (normalNeighbor.getDeviceType().equalsIgnoreCase("RoClient")) {
                        b = false;
                    }
                    // Extender connections also carry their extender mesh clients
                    if (normalNeighbor.getDeviceType().equals("EX") || normalNeighbor.getDeviceType().equals("AP")) {
                        b = false;
                        if (normalNeighbor.getDeviceType().equals("EX")) {
                            // Mesh clients are neighbor rows of type 4 under the extender serial;
                            // rows whose serial equals their own extSerial are left out.
                            List<Neighbor> normalNeighborsMesh = getDeviceNeighborsClients(normalNeighbor.getExtSerial(), 4);
                            if (normalNeighborsMesh != null && normalNeighborsMesh.size() > 0) {
                                Topology.TopologyItem topologyItemClient = new Topology.TopologyItem(normalNeighbor);
                                for (Neighbor normalMeshClient : normalNeighborsMesh) {
                                    LOG.info("normalMeshClient---" + normalMeshClient);
                                    if (!normalMeshClient.getSerial().equals(normalMeshClient.getExtSerial())) {
                                        topologyItemClient.getChildren().add(new Topology.TopologyItem(normalMeshClient));
                                    }
                                }
                                item.getChildren().add(topologyItemClient);
                                // Setting b stops the extender from also being added as a plain
                                // child below; an extender with no mesh clients falls through and
                                // is added as a leaf.
                                b = true;
                            }
                        }
                    }

                    if (!b) {
                        // A switch-type row whose client serial is its own serial is a self-link
                        // and is not shown.
                        if (normalNeighbor.getClientType() == 1) {
                            if (normalNeighbor.getSerial().equalsIgnoreCase(normalNeighbor.getClientSerial())) {
                                continue;
                            }
                        }
                        item.getChildren().add(new Topology.TopologyItem(normalNeighbor));
                    }
                }
            }
        }
    }

    /**
     * Only direct children are checked. The switch loop runs before the terminal loop, so all
     * switch children of this item are present by then.
     */
    private boolean checkIfHasSwitchAtSamePort(Topology.TopologyItem item, int port) {
        if (item == null || item.getChildren() == null) {
            return false;
        }

        for (Topology.TopologyItem child : item.getChildren()) {
            if (child.getType() == 1 && port == child.getPortNumber()) {
                return true;
            }
        }
        return false;
    }

    private Device getDeviceByMac(String mac, long siteId) {
        try {
            // LIKE on all_mac within the site, first row only; null when nothing matches, the
            // serial is empty or the query throws.
            Device o = db1.table("device").whereLk("all_mac", "%" + mac + "%").andEq("site_id", siteId).limit(1).selectItem("*", Device.class);
            if (o == null || StringUtil.isEmpty(o.getSerial())) {
                return null;
            } else {
                return o;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * If the MAC belongs to a site device not yet placed, the terminal row is turned into a switch
     * link in memory. Status becomes true only for device status 1, the host name falls back to
     * the serial, and the device is marked used.
     */
    private void checkIfSwitchOnOOB(Neighbor normalNeighbor, List<String> usedSerial, Long siteId) {
        Device device = getDeviceByMac(normalNeighbor.getHostMacAddress(), siteId);
        if (device != null && !usedSerial.contains(device.getSerial())) {
            normalNeighbor.setClientSerial(device.getSerial());
            normalNeighbor.setClientType(1);
            normalNeighbor.setStatus(device.getStatus() == 1);
            normalNeighbor.setHostName(
                    StringUtil.isEmpty(device.getSystemName()) ? device.getSerial() : device.getSystemName()
            );
            usedSerial.add(device.getSerial());
        }
    }

    /**
     * Returns the neighbors of a parent, never null. An online AP or EX parent gets all its online
     * rows regardless of type. Any other parent gets rows of the given client_type, and for type 1
     * only rows with stp_mode 0.
     */
    private List<Neighbor> getDeviceNeighbors(String Serial, int type) {
        List<Neighbor> neighbors = new ArrayList<>();
        try {
            Device deviceTypeCheck = db1.table("device").whereEq("serial", Serial).andEq("status", 1).selectItem("*", Device.class);
            if (("AP".equalsIgnoreCase(deviceTypeCheck.getDeviceType()) || ("EX".equalsIgnoreCase(deviceTypeCheck.getDeviceType())))) {
                neighbors = db1.table("neighbor").whereEq("serial", Serial).andEq("status", 1).selectList("*", Neighbor.class);
            } else {
                DbTableQuery neighbors1 = db1.table("neighbor").whereEq("client_type", type).andEq("serial", Serial);
                if (type == 1) {
                    neighbors1.andEq("stp_mode", 0);
                }
                neighbors = neighbors1.selectList("*", Neighbor.class);
            }
            // An empty result is turned into null so the ordering step below adds nothing and an
            // empty list is returned.
            if (neighbors.size() == 0) neighbors = null;
        } catch (SQLException e) {
        }
        // Neighbors whose client is an M4500 are placed first
        List<Neighbor> sortedNeighbors = new ArrayList<>();
        List<Neighbor> headNeighbors = new ArrayList<>();
        try {
            if (neighbors != null) {
                if (type == 1) {
                    // Products come from every device row in the table, not just this site, so
                    // client serials resolve across sites.
                    List<Device> devices = db1.table("device").selectList("*", Device.class);
                    if (devices != null) {
                        // Devices without a product are left out, and for a duplicate serial the
                        // first product is kept.
                        Map<String, String> map = devices.stream()
                                .filter(dev -> dev.getProduct() != null)
                                .collect(Collectors.toMap(Device::getSerial, Device::getProduct, (p1, p2) -> p1));
                        for (Neighbor n : neighbors) {
                            String product = map.get(n.getClientSerial());
                            // M4500 clients move to the front and the rest keep query order; for
                            // example [A(M4300), B(M4500), C(M4500)] becomes [B, C, A]. If the
                            // device query returns null, no rows are kept for type 1.
                            if ("M4500".equalsIgnoreCase(product)) {
                                headNeighbors.add(n);
                            } else {
                                sortedNeighbors.add(n);
                            }
                        }
                    }
                } else {
                    sortedNeighbors.addAll(neighbors);
                }
            }
        } catch (Exception e) {
        }

        if (headNeighbors.size() > 0) {
            sortedNeighbors.addAll(0, headNeighbors);
        }
        return sortedNeighbors;
    }

    /**
     * Loads the device row for the neighbor row's own serial, which is the parent side of the
     * link; null on SQLException.
     */
    private Device getRouterNeighbors(Neighbor switchNeighbor) {
        Device deviceTypeCheck = null;
        try {
            deviceTypeCheck = db1.table("device").whereEq("serial", switchNeighbor.getSerial()).selectItem("*", Device.class);
        } catch (SQLException e) {
        }
        return deviceTypeCheck;
    }

    // Mesh clients of an extender
    private List<Neighbor> getDeviceNeighborsClients(String Serial, int type) {
        List<Neighbor> neighbors = null;
        try {
            // Rows of the extender serial with the given client type; an empty result becomes a
            // new empty list, but a SQLException leaves null.
            neighbors = db1.table("neighbor").whereEq("serial", Serial).andEq("client_type", type).selectList("*", Neighbor.class);
            if (neighbors.size() == 0) neighbors = new ArrayList<>();
        } catch (SQLException e) {
        }
        return neighbors;
    }

    private List<Neighbor> getDeviceNeighborsNotMe(String Serial, int type) {
        List<Neighbor> neighbors = null;
        try {
            // Excludes rows whose client is the parent itself; returns null when nothing matches
            // or the query throws.
            neighbors = db1.table("neighbor").whereEq("client_type", type).andEq("serial", Serial).andNeq("client_serial", Serial).selectList("*", Neighbor.class);
            if (neighbors.size() == 0) neighbors = null;
        } catch (SQLException e) {
        }
        return neighbors;
    }

    private List<Device> getDeviceList(Long siteId) {
        List<Device> devicelist = null;
        try {
            // Priority order decides which devices become roots: core switches first, then models
            // starting M45, M43 or M42, then devices with more switch-type neighbor rows. An
            // earlier root claims its descendants before later devices are reached.
            devicelist = db1.table("device").whereEq("site_id", siteId).orderBy("core_switch desc, " +
                    "(SUBSTR(switch_model,1,3)='M45' or SUBSTR(switch_model,1,3)='M43' or SUBSTR(switch_model,1,3)='M42')  desc," +
                    " (select count(1) from neighbor where client_type=1 and serial=device.serial ) desc"
            ).selectList("*", Device.class);
        } catch (SQLException e) {
        }
        if (devicelist == null || devicelist.size() == 0) {
            return null;
        }

        return devicelist;
    }

    @Override
    public HashMap<String, HashMap<String, ArrayList<String>>> getDeviceParentPortList(Long siteId) {
        HashMap<String, HashMap<String, ArrayList<String>>> deviceParentPortList = new HashMap<>();
        List<Topology.TopologyItem> topologyList = (List<Topology.TopologyItem>) getTopology(siteId).get("topology");
        getDeviceParentPortList(topologyList, deviceParentPortList);
        return deviceParentPortList;
    }

    private String matchDeviceName(List<Device> devices, String mac) {
        for (Device d : devices) {
            // Case-insensitive substring match on allMac; returns systemName, or the serial when
            // the name is empty, or null when no device matches.
            if (d.getAllMac().toUpperCase().contains(mac.toUpperCase())) {
                return StringUtil.isEmpty(d.getSystemName()) ? d.getSerial() : d.getSystemName();
            }
        }
        return null;
    }

    @Override
    public void replaceNeighborName(List<NeighborDTO> neighbors) {
        try {
            // Loads every device once for all neighbors, across sites; on a SQLException no names
            // are replaced.
            List<Device> device = db1.table("device").selectList("*", Device.class);
            for (NeighborDTO n : neighbors) {
                String s = matchDeviceName(device, n.getMacAddress());
                if (s != null) {
                    n.setHost(s);
                }
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public void replaceBindingName(List<DhcpBindings> bindings) {
        try {
            List<Device> device = db1.table("device").selectList("*", Device.class);
            for (DhcpBindings n : bindings) {
                String s = matchDeviceName(device, n.getMac());
                if (s != null) {
                    n.setHost(s);
                }
                // After any MAC match, an empty host or "---" is replaced by the literal "host".
                if (StringUtil.isEmpty(n.getHost()) || "---".equalsIgnoreCase(n.getHost())) {
                    n.setHost("host");
                }
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * For each item with children, children with an empty IP address go to the downlink set and
     * the rest to the uplink set, by portStrUsp and deduplicated per item. It recurses into the
     * children before merging this item's entry, and items without children add no key.
     */
    public void getDeviceParentPortList(List<Topology.TopologyItem> topologyList, HashMap<String, HashMap<String, ArrayList<String>>> deviceParentPortList) {
        topologyList.forEach(eachTopology -> {
            List<Topology.TopologyItem> children = eachTopology.getChildren();
            String device = eachTopology.getSerial();
            HashMap<String, ArrayList<String>> portStrUspList = new HashMap<>();
            if (children.size() > 0) {
                HashSet<String> upListPorts = new HashSet<>();
                HashSet<String> downListPorts = new HashSet<>();
                children.forEach(eachChild -> {
                    if (eachChild.getIpAddress().length() == 0) {
                        downListPorts.add(eachChild.getPortStrUsp());
                    } else {
                        upListPorts.add(eachChild.getPortStrUsp());
                    }
                });
                portStrUspList.put("downlink", downListPorts.stream().collect(Collectors.toCollection(ArrayList::new)));
                portStrUspList.put("uplink", upListPorts.stream().collect(Collectors.toCollection(ArrayList::new)));
                getDeviceParentPortList(children, deviceParentPortList);
                putValueToKeyInHashMap(device, portStrUspList, deviceParentPortList);

            }
        });
    }

    /**
     * For an existing key, the new lists are appended to the stored ones, so duplicates from
     * separate merges remain. For example, stored uplink ["1/0/1"] plus new ["1/0/1", "1/0/2"]
     * gives ["1/0/1", "1/0/1", "1/0/2"]. A new key stores the passed map itself.
     */
    public void putValueToKeyInHashMap(String key, HashMap<String, ArrayList<String>> newValues, HashMap<String, HashMap<String, ArrayList<String>>> hashMap) {
        if (hashMap.containsKey(key)) {
            HashMap<String, ArrayList<String>> prevValues = hashMap.get(key);
            ArrayList<String> uplinkPrevList = prevValues.get("uplink");
            ArrayList<String> downlinkPrevList = prevValues.get("downlink");
            ArrayList<String> uplinkNewList = newValues.get("uplink");
            ArrayList<String> downlinkNewList = newValues.get("downlink");
            uplinkPrevList.addAll(uplinkNewList);
            downlinkPrevList.addAll(downlinkNewList);

            HashMap<String, ArrayList<String>> allValues = new HashMap<>();
            allValues.put("uplink", uplinkPrevList);
            allValues.put("downlink", downlinkPrevList);
            hashMap.put(key, allValues);
        } else {
            hashMap.put(key, newValues);
        }
    }
}
