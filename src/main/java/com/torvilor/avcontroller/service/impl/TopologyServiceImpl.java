/*
 * Serves a site's network topology. It stores per-user view preferences in the account table and
 * builds the links between switches and routers from stored neighbor rows plus live port and LAG
 * data fetched from each device. It also runs three scheduled monitors that write port figures
 * into ports_watch, link_port_monitor and thresold_crossed_ports. getLines first calls
 * filterMlagSecondary, which refills the static peerLinkCache and mlagFiltered; its per-device
 * threads then read those through getPeerLinkSn. Each monitor keeps its executor in an instance
 * field and uses a flag or a null check to avoid starting a second schedule of its kind.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Line;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SiteNeighborDTO;
import com.torvilor.avcontroller.dto.StpPortInfo;
import com.torvilor.avcontroller.dto.StpPortStatus;
import com.torvilor.avcontroller.dto.SwitchConfigLagGroup;
import com.torvilor.avcontroller.dto.SwitchPortInfosDTO;
import com.torvilor.avcontroller.dto.SwitchPortStatus;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Account;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.LinkMonitoringThresold;
import com.torvilor.avcontroller.pojo.LinkPortMonitor;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.PortsWatchTable;
import com.torvilor.avcontroller.pojo.SingleLinkPortsData;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteNeighbor;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SwcfgFanout;
import com.torvilor.avcontroller.pojo.ThresholdCrossedPort;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.TopologyService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.lang.NonNull;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class TopologyServiceImpl implements TopologyService {
    /**
     * Taken from Config.db1 when the instance is built. Several methods also query Config.db1
     * directly, so both names reach the same context unless Config.db1 is replaced afterwards.
     */
    DbContext dbContext = Config.db1;

    private static final Logger LOG = LoggerFactory.getLogger(TopologyServiceImpl.class);
    /**
     * Created lazily by startLinkPortMonitoring and shut down and set to null by
     * stopLinkPortMonitoring. It is not keyed by site, so starting link port monitoring for one
     * site ends the schedule of whichever site was running before.
     */
    private ScheduledExecutorService linkPortMonitorExecutorService;

    @Inject
    NeighborService neighborService;
    @Inject
    SwitchInterface switchInterface;
    @Inject
    DeviceService deviceService;

    @Inject
    NetworkMonitoringService networkMonitoringService;

    @Inject
    SiteService siteService;

    /**
     * Writes the view type and the show-clients flag onto every account row with this user name,
     * and reports in data.isTopologyPreferenceSet whether any row changed. A missing user and a
     * database error both give TOPOLOGY_SET_PREFERENCE_FAILED with the flag false.
     */
    @Override
    public Msg setTopologyPreference(String userName, String topologyViewType, boolean isClientsShownInTopology) {
        LOG.info("setTopologyPreference:" + "userName:" + userName + "topologyViewType:" + topologyViewType + "isClientsShownInTopology:" + isClientsShownInTopology);
        Msg message = new Msg();
        String serial = "";


        try {

            String origin = "";


            // The returned count is the number of rows the update touched, so a user name with no
            // account row yields 0 rather than an exception.
            int update = dbContext.table("account")
                    .whereEq("user_name", userName)
                    .set("topology_view_type", topologyViewType)
                    .set("show_clients_in_topology", isClientsShownInTopology)
                    .update();

            LOG.debug("setTopologyPreference get update details :{}", update);
            if (update == 0) {
                message.setRespCode(ErrorCode.TOPOLOGY_SET_PREFERENCE_FAILED);
            }
            // The data map is added on success and on a zero count alike, so callers can read the
            // flag without first checking the response code.
            Map map = new HashMap();
            map.put("isTopologyPreferenceSet", update != 0);
            message.put("data", map);
            LOG.debug("setTopologyPreference get message details :{}", ONode.stringify(message));
        } catch (SQLException e) {
            Map map = new HashMap();
            map.put("isTopologyPreferenceSet", false);
            message.put("data", map);
            message.setRespCode(ErrorCode.TOPOLOGY_SET_PREFERENCE_FAILED);
            LOG.debug("TOPOLOGY_SET_PREFERENCE_FAILED", e);
        }

        return message;
    }


    /**
     * Looks the account up by user name, then reads the two preference columns again by that
     * account's id and returns them as topologyViewType and isClientsShownInTopology. A missing
     * account gives TOPOLOGY_GET_PREFERENCE_FAILED and no data entry, and so does a database
     * error.
     */
    @Override
    public Msg getTopologyPreference(String userName) throws FlowException {
        LOG.info("getTopologyPreference:" + "userName:" + userName);
        Msg message = new Msg();
        String serial = "";


        try {

            String origin = "";


            Account account = dbContext.table("account").whereEq("user_name", userName)
                    .selectItem("*", Account.class);
            LOG.debug("getTopologyPreference get account details : {}", ONode.stringify(account));
            // Both a null result and an object without an id are treated as "no such user", so the
            // second query runs only with a real id.
            if (account == null || account.getId() == null) {
                message.getResp().setRespCode(ErrorCode.TOPOLOGY_GET_PREFERENCE_FAILED);
            } else {
                Map map = new HashMap();
                // selectMap returns the raw column values, so the types handed to the caller are
                // whatever the database driver produces for these two columns.
                Map<String, Object> row = dbContext.table("account").whereEq("id", account.getId())
                        .selectMap("topology_view_type,show_clients_in_topology");
                map.put("topologyViewType", row.get("topology_view_type"));
                map.put("isClientsShownInTopology", row.get("show_clients_in_topology"));
                message.put("data", map);
                LOG.debug("getTopologyPreference get message details : {}", ONode.stringify(message));
            }
        } catch (SQLException e) {
            LOG.debug("TOPOLOGY_GET_PREFERENCE_FAILED ", e);
            message.setRespCode(ErrorCode.TOPOLOGY_GET_PREFERENCE_FAILED);
        }
        return message;
    }

    /**
     * Records that the role-1 device with serial sn is paired with the role-2 device peerlinksn.
     * Only filterMlagSecondary writes here, after clearing the map.
     */
    private static void setPeerLinkSn(String sn, String peerlinksn) {
        peerLinkCache.put(sn, peerlinksn);
    }

    /**
     * Returns the paired role-2 serial for a role-1 serial, or null when the last
     * filterMlagSecondary run found no pair for it.
     */
    public static String getPeerLinkSn(String sn) {
        return peerLinkCache.get(sn);
    }

    /**
     * Static, so the pairings are shared by every instance and overwritten by each
     * filterMlagSecondary call. Writes happen under that method's lock, while getPeerLinkSn and
     * neetFilter read without it.
     */
    static Map<String, String> peerLinkCache = new HashMap();
    /**
     * Holds the serials removed from the device list by the last filterMlagSecondary run;
     * neetFilter answers from this list.
     */
    private static List<String> mlagFiltered = new ArrayList<>();

    /**
     * True when sn was one of the role-2 devices dropped in the most recent filterMlagSecondary
     * run.
     */
    public static boolean neetFilter(String sn) {
        if (mlagFiltered.contains(sn)) {
            return true;
        }
        return false;
    }

    /**
     * Removes from devices every role-2 device that has a role-1 device with the same mlag_mac,
     * and records each such pair in peerLinkCache keyed by the role-1 serial. Example: A has role
     * 1 and B has role 2, both with mlag MAC M, and C is unpaired. The cache becomes A to B,
     * mlagFiltered holds B, and the result is A and C in their original order.
     */
    @Override
    public synchronized List<Device> filterMlagSecondary(List<Device> devices) {
        // Both static collections are cleared first, so pairings from an earlier call or from
        // another site do not survive into this one.
        peerLinkCache.clear();
        mlagFiltered.clear();
        List<Device> filtered = new ArrayList<Device>();
        List<String> needRemove = new ArrayList<String>();
        try {
            List<Device> role2 = new ArrayList<>();

            // The role-2 query has no site condition, so pairs are looked up across the whole
            // device table, not only among the devices passed in.
            role2 = Config.db1.table("device").whereEq("mlag_role", 2).selectList("*", Device.class);
            LOG.info("filterMlagSecondary roles2 {}", role2);


            if (role2 != null) {
                for (Device d : role2) {
                    LOG.info("filterMlagSecondary roles2 role:{}", d);
                    // One extra query per role-2 device finds its role-1 partner. A role-2 device
                    // without a partner, or whose partner has an empty serial, is kept in the
                    // result.
                    Device o = Config.db1.table("device").whereEq("mlag_role", 1).andEq("mlag_mac", d.getMlagMac()).selectItem("*", Device.class);
                    LOG.info("filterMlagSecondary roles2 o:{}", o);

                    if (o != null && !StringUtil.isEmpty(o.getSerial())) {
                        setPeerLinkSn(o.getSerial(), d.getSerial());
                        needRemove.add(d.getSerial());
                    }
                }
            }
            // The input order is kept: devices not in needRemove go to the result, and the others
            // go only to mlagFiltered.
            for (Device d : devices) {
                if (!needRemove.contains(d.getSerial())) {
                    filtered.add(d);
                } else {
                    mlagFiltered.add(d.getSerial());
                }
            }
            LOG.info("mlagFiltered {} ,{},{}", mlagFiltered, needRemove.size(), filtered.size());


        } catch (SQLException throwables) {
            // On a database error the stack trace is printed and the list built so far is
            // returned. That list is empty when the first query fails, and the caches stay cleared
            // or partly refilled.
            throwables.printStackTrace();
        }
        return filtered;
    }

    /**
     * Produces msg.lines with two sets, normal and lag, in three phases. First, one thread per
     * device fetches port status and LAG groups into devicemap; next, all threads are joined; then
     * each stored neighbor of client type 1 becomes a Line whose two ends hold the matched ports.
     * filterInvalidLines finally removes self-loops and repeated pairs. The method is
     * synchronized, so calls such as the periodic threshold task run one after another.
     */
    @Override
    public synchronized Msg getLines(long siteId) {
        Msg msg = new Msg();
        Map lines = new HashMap<>();
        Set<Line> normal = new HashSet<>();
        Set<Line> lag = new HashSet<>();
        // The sets are put into the message before they are filled, so the additions made below
        // show up in the returned message without a second put.
        lines.put("normal", normal);
        lines.put("lag", lag);
        msg.put("lines", lines);
        // Neighbors are copied into a HashSet, so entries the DTO considers equal collapse into
        // one line; only client type 1 rows are kept.
        List<SiteNeighborDTO> neighborso = neighborService.getSiteNeighborsBySiteId(siteId);
        Set<SiteNeighborDTO> neighbors = new HashSet<SiteNeighborDTO>();
        if (neighborso != null) {
            neighborso.forEach(o -> {
                if (o.getClientType() == 1) {
                    neighbors.add(o);
                }
            });
        }


        LOG.info("line neighbors:{}", neighbors);
        List<Device> devices = deviceService.list(siteId);

        // Called for its side effect of refilling peerLinkCache. The device list handed to the
        // threads below still contains the role-2 devices, so each of them gets its own devicemap
        // entry too.
        filterMlagSecondary(devices);

        // Synchronized because every device thread writes into it at once. A device whose fetch
        // fails, or whose type is not switch, router or smartswitch, gets no entry; a later
        // devicemap lookup for it yields null, which makes that neighbor's line fail inside its
        // own try block.
        Map<String, SwitchPortInfosDTO> devicemap = Collections.synchronizedMap(new HashMap<>());

        List<Thread> threads = new ArrayList<>();

        for (Device device : devices) {
            // One plain thread per device, with no pool or limit. An exception thrown inside a
            // thread ends only that thread and leaves its device out of devicemap.
            Thread t = new Thread(() -> {


                if (device.getDeviceType() != null && (device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("Router")
                        || device.getDeviceType().equalsIgnoreCase("Smartswitch")
                )) {
                    Msg m;
                    // Routers answer through fetchRouterPortStatus with an ifConfig list, and
                    // switches through fetchSwitchPortStatus with a switchPortStatus object whose
                    // rows hold the ports. Both payloads are loaded below, but only the one for
                    // the device type is used.
                    if (device.getDeviceType().equalsIgnoreCase("Router")) {
                        m = switchInterface.fetchRouterPortStatus(device.getSerial());
                    } else {
                        m = switchInterface.fetchSwitchPortStatus(device.getSerial());
                    }
                    // Nothing is stored for this device unless the port status call reports
                    // SUCCESS.
                    if (m.getResp().getRespCode() == ErrorCode.SUCCESS.getCode()) {
                        Object switchPortStatus = m.get("switchPortStatus");
                        ONode load = ONode.load(switchPortStatus);
                        Object routerPortStatus = m.get("ifConfig");
                        ONode loadRouter = ONode.load(routerPortStatus);
                        List<SwitchPortStatus> switchPortStatuses = new ArrayList<>();
                        if (device.getDeviceType().equalsIgnoreCase("Router")) {

                            // The JSON round trip turns the raw payload into a list of
                            // SwitchPortStatus. The empty anonymous ArrayList subclass only
                            // provides the class token that ONode.deserialize needs.
                            switchPortStatuses = (List<SwitchPortStatus>) ONode.deserialize(ONode.stringify(loadRouter), new ArrayList<SwitchPortStatus>() {
                            }.getClass());
                            switchPortStatuses.forEach(s -> {
                                String s1 = s.getIfName();
                                if (!StringUtil.isEmpty(s1)) {
                                    // Deleting every character except '/' leaves just the slashes,
                                    // so the length tested next is the slash count of the
                                    // interface name.
                                    s1 = s1.replaceAll("[^/]", "");
                                    // With exactly one slash, the interface name becomes both
                                    // portName and portStr. With none or several, it also becomes
                                    // port and the port number is set to 1. Example: "ge0/1" has
                                    // one slash and takes the first branch, while a name without a
                                    // slash takes the second.
                                    if (s1.length() == 1) {
                                        s.setPortName(s.getIfName());
                                        s.setPortStr(s.getIfName());
                                    } else {
                                        s.setPortStr(s.getIfName());
                                        s.setPortNum(1);
                                        s.setPortName(s.getIfName());
                                        s.setPort(s.getIfName());
                                    }
                                }
                            });


                        } else {
                            switchPortStatuses = (List<SwitchPortStatus>) ONode.deserialize(ONode.stringify(load.get("rows")), new ArrayList<SwitchPortStatus>() {
                            }.getClass());
                            // Switch ports use the same slash count. With exactly one slash the
                            // text moves to portName and portStr becomes the port number as text,
                            // so "1/5" with portNum 5 ends as portName "1/5" and portStr "5". With
                            // any other count only portName is copied, and portStr is left as it
                            // was.
                            switchPortStatuses.forEach(s -> {
                                String s1 = s.getPortStr();
                                if (!StringUtil.isEmpty(s1)) {
                                    s1 = s1.replaceAll("[^/]", "");
                                    if (s1.length() == 1) {
                                        s.setPortName(s.getPortStr());
                                        s.setPortStr(s.getPortNum() + "");
                                    } else {
                                        s.setPortName(s.getPortStr());
                                    }
                                }

                            });
                        }


                        // LAG groups are fetched for every device that reached this point, routers
                        // included; getLagByPort consults this list later when a neighbor's port
                        // is matched.
                        Msg m1 = switchInterface.fetchSwitchLagGroup(device.getSerial());
                        Object lags = m1.get("switchConfigLagGroup");
                        ONode load1 = ONode.load(lags);
                        List<SwitchConfigLagGroup> switchLags = (List<SwitchConfigLagGroup>) ONode.deserialize(ONode.stringify(load1), new ArrayList<SwitchConfigLagGroup>() {
                        }.getClass());
                        // A serial is found here only when filterMlagSecondary paired this device
                        // as role 1, so only those devices make the extra peer fetch below.
                        String peer = getPeerLinkSn(device.getSerial());

                        if (!StringUtil.isEmpty(peer)) {
                            // Any exception while fetching or merging the peer data is caught and
                            // dropped, and the device still gets its entry with the ports
                            // collected so far.
                            try {


                                // The role-2 peer's ports are normalised the same way and merged
                                // into this device's list. A role-1 entry in devicemap therefore
                                // lists the ports of both members, and a neighbor that names
                                // either member's port can match it.
                                Msg msg1 = switchInterface.fetchSwitchPortStatus(peer);

                                if (msg1.getResp().getRespCode() == ErrorCode.SUCCESS.getCode()) {
                                    Object switchPortStatus2 = msg1.get("switchPortStatus");
                                    ONode load2 = ONode.load(switchPortStatus2);
                                    List<SwitchPortStatus> switchPortStatuses2 = (List<SwitchPortStatus>) ONode.deserialize(ONode.stringify(load2.get("rows")), new ArrayList<SwitchPortStatus>() {
                                    }.getClass());

                                    switchPortStatuses2.forEach(s -> {
                                        String s1 = s.getPortStr();
                                        if (!StringUtil.isEmpty(s1)) {
                                            s1 = s1.replaceAll("[^/]", "");
                                            if (s1.length() == 1) {
                                                s.setPortName(s.getPortStr());
                                                s.setPortStr(s.getPortNum() + "");
                                            } else {
                                                s.setPortName(s.getPortStr());
                                            }
                                        }
                                    });
                                    mergePorts(switchPortStatuses, switchPortStatuses2);

                                }
                                Msg m2 = switchInterface.fetchSwitchLagGroup(device.getSerial());
                                Object lags2 = m2.get("switchConfigLagGroup");
                                ONode load2 = ONode.load(lags2);
                                List<SwitchConfigLagGroup> switchLags2 = (List<SwitchConfigLagGroup>) ONode.deserialize(ONode.stringify(load2), new ArrayList<SwitchConfigLagGroup>() {
                                }.getClass());
                                mergeLags(switchLags, switchLags2);
                            } catch (Exception e1) {

                            }
                        }

                        // The DTO bundles the device with its port list, possibly merged, and its
                        // LAG groups; the neighbor phase reads back only the port list and the LAG
                        // groups.
                        devicemap.put(device.getSerial(), new SwitchPortInfosDTO(device, switchPortStatuses, switchLags));


                    }

                }
            });
            // Each thread starts at once; the threads run in parallel and are waited for only in
            // the join loop below.
            t.start();
            threads.add(t);

        }

        // Every thread is joined before any neighbor is processed, because the neighbor phase
        // reads devicemap and would otherwise see missing devices. An interrupt is printed and the
        // loop moves on to the next thread.
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // Each neighbor is handled inside its own try, so a missing device row, a missing
        // devicemap entry or a port string that does not parse drops only that line, and the
        // failure is logged.
        for (SiteNeighborDTO n : neighbors) {

            try {
                Line line = new Line();

                Line.LinePoint switch1 = new Line.LinePoint();
                Line.LinePoint switch2 = new Line.LinePoint();
                // Switch1 is the device that reported the neighbor and switch2 is the client it
                // saw; the MLAG step below may later replace either serial.
                switch1.setSerial(n.getSerial());
                switch2.setSerial(n.getClientSerial());

                line.setStpMode(n.getStpMode());
                LOG.info("lines one line ,switch1 :{}", switch1);

                // This lookup filters by serial alone, whereas the lookup for switch2 also
                // requires an online device without a failed login.
                Device d1 = Config.db1.table("device").whereEq("serial", switch1.getSerial()).selectItem("*", Device.class);
                String switch1Devicetype = d1.getDeviceType();
                List<SwitchPortStatus> ports1 = new ArrayList<>();
                // A router end is not matched against devicemap. Instead, a single port is built
                // from the neighbor row of the device found by getSerialByMac, for the same port
                // and client type 1.
                if (switch1Devicetype.equals("Router")) {
                    SwitchPortStatus newPortStatus = new SwitchPortStatus();
                    String serial = getSerialByMac(n);
                    Neighbor neighbor = Config.db1.table("neighbor").whereEq("serial", serial)
                            .andEq("client_type", 1).andEq("port", n.getPort()).selectItem("*", Neighbor.class);
                    LOG.info("Router neighbor1 " + neighbor);
                    newPortStatus.setPortName(neighbor.getPortStr());
                    newPortStatus.setLagName(null);
                    newPortStatus.setPort(neighbor.getPortStr());
                    newPortStatus.setUnit(1);
                    newPortStatus.setPortStr(neighbor.getPortStr());
                    // The port number is the part of the port string after its first three
                    // characters, so "lan3" gives 3. A shorter string, or one with non-digits
                    // there, throws and the line is skipped.
                    newPortStatus.setPortNum(Integer.parseInt(neighbor.getPortStr().substring(3)));
                    ports1.add(newPortStatus);
                } else {
                    // For a switch end, the neighbor's own port name is matched in devicemap. If
                    // that port belongs to a LAG, every member port comes back, and that later
                    // decides between a lag line and a normal line.
                    ports1 = getPosrtStatusByPortName(devicemap.get(switch1.getSerial()).getPortStatusList(), devicemap.get(switch1.getSerial()).getLags(), n.getPortStr());

                }


                LOG.info("lines one line ,switch1 :{}", switch2);

                // Adds the status and failed_login conditions that the switch1 lookup lacks, so an
                // offline client leaves no line even when the switch that reported it is online.
                Device d2 = Config.db1.table("device").whereEq("serial", switch2.getSerial()).andEq("Status", 1).andEq("Failed_Login", 0).selectItem("*", Device.class);

                //if the device is offline off then continue that neighbor objects
                if (d2.getDeviceType() == null) continue;

                String switch2Devicetype = d2.getDeviceType();
                List<SwitchPortStatus> ports2 = new ArrayList<>();
                if (switch2Devicetype.equals("Router")) {

                    SwitchPortStatus newPortStatus = new SwitchPortStatus();
                    String serial = getSerialByMac(n);
                    Neighbor neighbor = Config.db1.table("neighbor").whereEq("serial", serial)
                            .andEq("port", n.getPort()).andEq("client_type", 1).selectItem("*", Neighbor.class);
                    LOG.info("Router neighbor2 " + neighbor);
                    // For the client end only, a router's link speed is read from its live
                    // interface list and converted to a gigabit label; a router port with "1000"
                    // becomes physicalStatus "1G".
                    String linkSpeedInMbps = getLinkSpeed(switch2.getSerial(), neighbor.getPortStr());
                    if (linkSpeedInMbps != null) {
                        String linkSpeed = mbpsToGbpsConverter(linkSpeedInMbps);
                        newPortStatus.setPhysicalStatus(linkSpeed);
                    }
                    newPortStatus.setPortName(neighbor.getPortStr());
                    newPortStatus.setLagName(null);
                    newPortStatus.setPort(neighbor.getPortStr());
                    newPortStatus.setUnit(1);
                    newPortStatus.setPortStr(neighbor.getPortStr());
                    newPortStatus.setPortNum(Integer.parseInt(neighbor.getPortStr().substring(3)));
                    ports2.add(newPortStatus);
                } else {

                    String remotePortId = "";
                    // For a smartswitch client, a remote port id starting with "MG" loses its
                    // first character, so "MG5" is looked up as "G5". If that finds nothing, the
                    // unchanged id is tried as well.
                    if (switch2Devicetype.equalsIgnoreCase("Smartswitch") && n.getRemotePortId().startsWith("MG")) {
                        remotePortId = n.getRemotePortId().substring(1);
                    } else {
                        remotePortId = n.getRemotePortId();
                    }
                    ports2 = getPosrtStatusByPortName(devicemap.get(switch2.getSerial()).getPortStatusList(), devicemap.get(switch2.getSerial()).getLags(), remotePortId);
                    if (ports2.isEmpty()) {
                        ports2 = getPosrtStatusByPortName(devicemap.get(switch2.getSerial()).getPortStatusList(), devicemap.get(switch2.getSerial()).getLags(), n.getRemotePortId());

                    }
                }


                switch1.setPorts(ports1);
                switch2.setPorts(ports2);
                line.setSwitch1(switch1);
                line.setSwitch2(switch2);
                // The port counts pick the set. More than one port on both ends makes a lag line
                // (type 2), and one port on both ends makes a normal line (type 1). A neighbor
                // where either end has no ports is added to neither set.
                boolean needreplaceMlag = false;
                if (ports1 != null && ports1.size() > 1 && ports2 != null && ports2.size() > 1) {
                    line.setLinetype(2);
                    lag.add(line);
                    needreplaceMlag = true;
                } else if (ports1 != null && ports1.size() == 1 && ports2 != null && ports2.size() == 1) {
                    line.setLinetype(1);
                    normal.add(line);
                    needreplaceMlag = true;
                } else if (Math.min(ports1.size(), ports2.size()) > 0 && Math.max(ports1.size(), ports2.size()) > 1) {

                    int min = Math.min(ports1.size(), ports2.size());

                    if (ports1.size() > min) {
                        ports1 = ports1.subList(0, min);
                    }
                    if (ports2.size() > min) {
                        ports2 = ports2.subList(0, min);
                    }

                    switch1.setPorts(ports1);
                    switch2.setPorts(ports2);
                    line.setLinetype(1);
                    normal.add(line);
                    needreplaceMlag = true;
                }
                // Only lines that were added are checked for MLAG. A role between 1 and 49 on
                // either end marks the line as MLAG, and a role-2 end is renamed to its role-1
                // partner with the same mlag MAC, so both members of a pair show as one node.
                if (needreplaceMlag) {
                    Device d = deviceService.getDeviceBySn(n.getSerial());
                    if (d.getMlagRole() > 0 && d.getMlagRole() < 50) {
                        line.setMlag(true);
                    }
                    // After renaming, a link between the two members of one pair has the same
                    // serial on both ends; filterInvalidLines removes such lines.
                    if (d.getMlagRole() == 2) {
                        Device o = Config.db1.table("device").whereEq("mlag_role", 1).andEq("mlag_mac", d.getMlagMac()).selectItem("*", Device.class);
                        if (o != null && !StringUtil.isEmpty(o.getSerial())) {
                            switch1.setSerial(o.getSerial());
                        }

                    }
                    Device d3 = deviceService.getDeviceBySn(n.getClientSerial());
                    if (d3.getMlagRole() > 0 && d3.getMlagRole() < 50) {
                        line.setMlag(true);
                    }

                    if (d3.getMlagRole() == 2) {
                        Device o = Config.db1.table("device").whereEq("mlag_role", 1).andEq("mlag_mac", d3.getMlagMac()).selectItem("*", Device.class);
                        try {

                            if (o != null && !StringUtil.isEmpty(o.getSerial())) {
                                switch2.setSerial(o.getSerial());
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                LOG.info("lines one line:{}", line);

                LOG.info("lines one line:{},{}", ports1, ports2);
            } catch (Exception e) {
                LOG.error("lines one ", e);
            }

        }
        // Runs last because it compares the serials after the MLAG renaming done above.
        filterInvalidLines(normal, lag);


        LOG.info("get infos over");


        return msg;
    }

    /**
     * Walks lag first and then normal, removing every line whose ends have the same serial
     * ignoring case, and every MLAG line whose unordered serial pair was already seen. The seen
     * set is shared by both passes, so an MLAG pair kept in lag removes a normal MLAG line between
     * the same two serials. Lines not marked MLAG are not deduplicated. Example: MLAG lines A-B in
     * lag and B-A in normal both give the key "A,B", and only the lag one stays.
     */
    private void filterInvalidLines(Set<Line> normal, Set<Line> lag) {
        Set<String> sns = new HashSet<>();
        // Iterator.remove lets lines be dropped while the set is being walked without a
        // ConcurrentModificationException.
        Iterator<Line> iterator = lag.iterator();
        while (iterator.hasNext()) {
            Line l = iterator.next();
            if (l.getSwitch1().getSerial().equalsIgnoreCase(l.getSwitch2().getSerial())) {
                LOG.info("filterInvalidLines lag: {} ,{} ", l.getSwitch1().getSerial(), l.getSwitch2().getSerial());
                iterator.remove();
            } else {
                if (l.isMlag()) {
                    String sn = sortSn(l.getSwitch1().getSerial(), l.getSwitch2().getSerial());
                    if (sns.contains(sn)) {
                        iterator.remove();
                    } else {
                        sns.add(sn);
                    }
                }
            }
        }
        Iterator<Line> iterator1 = normal.iterator();
        while (iterator1.hasNext()) {
            Line l = iterator1.next();
            if (l.getSwitch1().getSerial().equalsIgnoreCase(l.getSwitch2().getSerial())) {
                LOG.info("filterInvalidLines normal: {} ,{} ", l.getSwitch1().getSerial(), l.getSwitch2().getSerial());
                iterator1.remove();
            } else {
                if (l.isMlag()) {
                    String sn = sortSn(l.getSwitch1().getSerial(), l.getSwitch2().getSerial());
                    if (sns.contains(sn)) {
                        iterator1.remove();
                    } else {
                        sns.add(sn);
                    }
                }
            }
        }
    }

    /**
     * True when a line in either set joins the two serials in either order. The sorted keys from
     * sortSn are compared ignoring case.
     */
    private boolean hasLineBetween(Set<Line> normal, Set<Line> lag, String serial, String clientSerial) {
        for (Line l : normal) {
            String linesns = sortSn(l.getSwitch1().getSerial(), l.getSwitch2().getSerial());
            String newsns = sortSn(serial, clientSerial);
            if (linesns.equalsIgnoreCase(newsns)) {
                return true;
            }
        }
        for (Line l : lag) {
            String linesns = sortSn(l.getSwitch1().getSerial(), l.getSwitch2().getSerial());
            String newsns = sortSn(serial, clientSerial);
            if (linesns.equalsIgnoreCase(newsns)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds an order-free key for a pair by sorting the two serials in natural String order and
     * joining them with a comma, so ("B","A") and ("A","B") both give "A,B". The sort is
     * case-sensitive, and a null serial makes it throw.
     */
    private String sortSn(String sn1, String sn2) {
        List<String> sn = Arrays.asList(sn1, sn2);
        String collect1 = sn.stream()
                .sorted()
                .collect(Collectors.joining(","));
        return collect1;
    }

    private void mergeLags(List<SwitchConfigLagGroup> switchLags, List<SwitchConfigLagGroup> switchLags2) {

    }

    /**
     * Appends to the first list each port from the second that is not already equal to one in it,
     * changing the first list in place. Equality is whatever SwitchPortStatus.equals defines, and
     * each check scans the whole first list.
     */
    private void mergePorts(List<SwitchPortStatus> switchPortStatuses, List<SwitchPortStatus> switchPortStatuses2) {
        switchPortStatuses2.forEach(p -> {
            if (!switchPortStatuses.contains(p)) {
                switchPortStatuses.add(p);
            }
        });

    }




    /**
     * Finds the first port whose portName equals the given name ignoring case. If its port number
     * belongs to a LAG group, the group's name is written onto that port and onto every member
     * port found by number, and all of them are returned. Example: port "1/3" with number 3, in a
     * group named X with members 3 and 4, gives ports 3 and 4, both tagged X. No match gives an
     * empty list, and portName must not be null.
     */
    private List<SwitchPortStatus> getPosrtStatusByPortName(List<SwitchPortStatus> portStatuses, List<SwitchConfigLagGroup> switchLags,
                                                            String portName) {
        // A HashSet holds the result because the matched port is usually also a LAG member and
        // would otherwise be added twice; as a result, the returned order is not the port order.
        Set<SwitchPortStatus> ps = new HashSet<>();
        for (SwitchPortStatus s : portStatuses) {
            if (portName.equalsIgnoreCase(s.getPortName())) {
                ps.add(s);
                SwitchConfigLagGroup lagByPort = getLagByPort(switchLags, s.getPortNum());
                if (lagByPort != null) {
                    // This writes the LAG name onto the status objects stored in devicemap, so
                    // later lines that reach the same ports see the name too.
                    s.setLagName(lagByPort.getName());
                    for (Integer i : lagByPort.getMembers()) {
                        SwitchPortStatus portByPortNum = getPortByPortNum(portStatuses, i);
                        if (portByPortNum != null) {
                            portByPortNum.setLagName(lagByPort.getName());
                            ps.add(portByPortNum);
                        }
                    }
                }
                // The search stops at the first name match, so only one port name, plus its LAG
                // members, is returned.
                break;
            }

        }
        return new ArrayList<>(ps);

    }

    /**
     * Linear search that returns the first port with this number, or null. After a peer merge the
     * device's own ports come first in the list, so they win over the peer's ports with the same
     * number.
     */
    private SwitchPortStatus getPortByPortNum(List<SwitchPortStatus> portStatuses, int portNum) {
        SwitchPortStatus port = null;
        for (SwitchPortStatus p : portStatuses) {
            if (p.getPortNum() == portNum) {
                return p;
            }
        }
        return port;
    }

    /**
     * Returns the first LAG group whose member list contains the port number. Any exception during
     * the scan, such as a null list, becomes null, so the port is then treated as not belonging to
     * a LAG.
     */
    private SwitchConfigLagGroup getLagByPort(List<SwitchConfigLagGroup> switchLags, int portNum) {
        try {

            SwitchConfigLagGroup lag = null;
            for (SwitchConfigLagGroup g : switchLags) {
                if (g.getMembers().contains(portNum)) {
                    return g;
                }
            }
            return lag;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Builds topologyPortInformation for one port of one device. The siteneighbor row for the port
     * supplies a port id, the neighbor rows for that id describe what is attached, and live
     * statistics from networkMonitoringService supply VLANs, speed and power. When no neighbor is
     * found, or its capablities value is not 1, the result lists host details and the names of
     * site profiles that use the port's VLANs; otherwise it lists the remote port id and the
     * port's STP role.
     */
    @Override
    public Msg devicePortInformation(String serial, Long siteId, String port) {

        Msg m = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<HashMap> portsdata = new ArrayList<>();
        Msg portMsg = new Msg();

        // Exceptions from any step below that are not caught by an inner handler end here and set
        // DB_EXCEPTION on portMsg.
        try {
            // Only a device with status 1, failed_login 0 and a type other than "Ap" is passed on.
            // The list may be empty, and then no statistics match below.
            deviceDetails = dbContext.table("device")
                    .whereEq("serial", serial).andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andNeq("device_type", "Ap").selectList("*", Device.class);

            // based on the siteneighbor portId we get remote portId
            List<SiteNeighbor> llpdportid = dbContext.table("siteneighbor").whereEq("serial", serial)
                    .andEq("port", port).selectList("*", SiteNeighbor.class);


            // Without a siteneighbor row for this port, the response gets
            // PORT_INFORMATION_IS_NOT_AVAILABLE and topologyPortInformation stays empty.
            if (llpdportid == null || llpdportid.isEmpty()) {
                m.setRespCode(ErrorCode.PORT_INFORMATION_IS_NOT_AVAILABLE);
            } else {

                // Only the first siteneighbor row's port id is used to find the attached neighbor.
                List<Neighbor> llpdRemote = dbContext.table("neighbor").whereEq("serial", serial).andEq("port_id", llpdportid.get(0).getPortId()).selectList("*", Neighbor.class);


                portsdata = networkMonitoringService.getSwcfgAndPortStats(deviceDetails);

                portsdata.forEach(eachPortStats -> {
                    // Statistics entries are matched by comparing their portNum text with the port
                    // argument, so "5" matches a numeric 5.
                    if (eachPortStats.get("portNum") != null && eachPortStats.get("portNum").toString().equals(port)) {


                        // An empty neighbor list also falls into this branch; the ternaries below
                        // then fill in empty strings and "0.0" defaults.
                        if (llpdRemote.isEmpty() || llpdRemote.get(0).getCapablities() != 1) {
                            portMsg.put("serial", serial);
                            portMsg.put("portId", port);
                            portMsg.put("hostName", !llpdRemote.isEmpty() ? llpdRemote.get(0).getHostName() : "");
                            portMsg.put("mac", !llpdRemote.isEmpty() ? llpdRemote.get(0).getHostMacAddress() : "");
                            portMsg.put("ip", !llpdRemote.isEmpty() ? llpdRemote.get(0).getHostIpAddress() : "");
                            // The neighbor's in rate fills txBitRate and its out rate fills
                            // rxBitRate.
                            portMsg.put("txBitRate", !llpdRemote.isEmpty() ? llpdRemote.get(0).getInBitRate() : "0.0");
                            portMsg.put("rxBitRate", !llpdRemote.isEmpty() ? llpdRemote.get(0).getOutBitRate() : "0.0");
                            portMsg.put("vlan", eachPortStats.get("vlan"));
                            portMsg.put("linkSpeed", eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed") : "");
                            portMsg.put("powerUsage", eachPortStats.get("powerUsage"));
                            // A missing rootPortNum is reported as -1.
                            portMsg.put("rootPortNum", Objects.requireNonNullElse(eachPortStats.get("rootPortNum"), -1));
                            portMsg.put("portNum", eachPortStats.get("portNum"));

                            List<SiteProfile> profiles = new ArrayList<>();
                            List<String> profiles2 = new ArrayList<>();
                            try {
                                // Profiles are looked up only for ports whose name contains a
                                // slash or that carry a portType. The vlan value is taken as a
                                // list of integers and bound three times, once for each VLAN
                                // column of siteprofile.
                                if (eachPortStats.get("portName").toString().contains("/") || eachPortStats.get("portType") != null) {
                                    List<Integer> vlanlis = (List<Integer>) eachPortStats.get("vlan");
                                    profiles = dbContext.table("siteprofile").whereEq("site_id", siteId).and("(vlan_id IN (?...) OR audio_vlan_id IN (?...) OR control_vlan_id IN (?...))", vlanlis, vlanlis, vlanlis).selectList("profile_name", SiteProfile.class);
                                    for (SiteProfile profile : profiles) {
                                        profiles2.add(profile.getProfileName());
                                    }
                                }
                            } catch (SQLException e1) {
                                portMsg.setRespCode(ErrorCode.DB_EXCEPTION);
                                portMsg.getResp().setRespMsg("SQL Exception");
                                LOG.error("SQLException siteId", e1);
                            }
                            // Profile names are listed for the matching profiles; an empty list is
                            // sent when the lookup is skipped or fails.
                            portMsg.put("networkProfile", profiles2);
                            portMsg.remove("resp");

                        } else {
                            portMsg.put("serial", serial);
                            portMsg.put("portId", port);
                            portMsg.put("llpdRemoteId", !llpdRemote.isEmpty() ? llpdRemote.get(0).getRemotePortId() : "");
                            portMsg.put("txBitRate", !llpdRemote.isEmpty() ? llpdRemote.get(0).getInBitRate() : "0.0");
                            portMsg.put("rxBitRate", !llpdRemote.isEmpty() ? llpdRemote.get(0).getOutBitRate() : "0.0");
                            portMsg.put("linkSpeed", eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed") : "");
                            try {
                                // STP roles come from the device's live STP status. Only instances
                                // whose VLAN list contains VLAN 1 are searched, and a later
                                // matching instance overwrites stpStatus from an earlier one.
                                Msg portStats = switchInterface.stpPort(serial);
                                StpPortStatus stpdata = (StpPortStatus) ONode.deserialize(ONode.stringify(portStats.get("stpPortStatus")), StpPortStatus.class);
                                if (portStats.getResp().getRespCode() == 0) {

                                    stpdata.getInstance().forEach(portData -> {
                                        if (portData.getVlanList().contains(1)) {
                                            portData.getPortList().forEach(portId -> {

                                                if (port.equals(String.valueOf(portId.getPortid()))) {

                                                    portMsg.put("stpStatus", portId.getRole());

                                                }
                                            });
                                        }
                                    });
                                }
                            } catch (Exception e1) {
                                portMsg.setRespCode(ErrorCode.DB_EXCEPTION);
                                portMsg.getResp().setRespMsg("SQL Exception");
                                LOG.error("Exception for the portstatus ", e1);
                            }
                            portMsg.remove("resp");
                        }

                    }
                });


            }
        } catch (Exception e) {
            portMsg.setRespCode(ErrorCode.DB_EXCEPTION);
            portMsg.getResp().setRespMsg("SQL Exception");
            LOG.error("Exception error topologyPortInformation", e);
        }

        // The resp entry of the nested message is dropped, so topologyPortInformation carries only
        // the port fields and the response code lives on m.
        portMsg.remove("resp");
        m.put("topologyPortInformation", portMsg);
        LOG.info("topologyPortInformation {}", m);
        return m;
    }


    /**
     * get single link watch table data with rootPortNum
     *
     * @param siteId             site id
     * @param singleLinkPortsData singleLinkPortsData
     * @return Msg with table data
     */
    @Override
    public Msg getSingleLinkWatchTable(Long siteId, SingleLinkPortsData singleLinkPortsData) {

        // Only the two devices named in the request count. If fewer than two are online, non-AP
        // and in the site, the response gets DEVICE_NOT_EXISTS. The three result keys are added at
        // the end on every path.
        Msg returnMsg = new Msg();
        ArrayList<HashMap<String, Object>> singleLinkWatchTable = new ArrayList<>();
        ArrayList<HashMap<String, Object>> failedSingleLinkPortList = new ArrayList<>();

        // Collects the serials that the multi-thread helper reports as failed, plus every
        // requested serial when an exception ends the method.
        Set<String> failDevices = new HashSet<>();

        try {
            List<Device> filteredDeviceList = dbContext.table("device")
                    .whereEq("site_id", siteId)
                    .andIn("serial", singleLinkPortsData.getDevices())
                    .andEq("status", 1).andEq("failed_login", 0).andNeq("device_type", "AP").selectList("*", Device.class);

            if (filteredDeviceList.size() == 2) {

                // For a LAG link both devices must be switches or smartswitches. Each device's LAG
                // port ids are then fetched so that the request's port list can be widened to the
                // whole LAG before statistics are read.
                if (singleLinkPortsData.isLag() && filteredDeviceList.stream().allMatch(device -> device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("SmartSwitch"))) {
                    MultiThreadImpl multiThread = new MultiThreadImpl();
                    ArrayList<Callable<Msg>> callableLagList = new ArrayList<>();
                    for (Device device : filteredDeviceList) {
                        Callable<Msg> callable = new Callable<Msg>() {
                            @Override
                            public Msg call() throws Exception {
                                // Each call asks its own device for the LAG name that the request
                                // maps to that serial, and tags the reply with the serial so the
                                // results can be matched back after the parallel run.
                                Msg msg = switchInterface.getLagDataByLagName(device.getSerial(), singleLinkPortsData.getLagName().get(device.getSerial()));
                                msg.put("serial", device.getSerial());
                                return msg;
                            }
                        };
                        callableLagList.add(callable);
                    }

                    Msg msgMultiThreadLag = multiThread.createFutureTask(callableLagList);
                    // The helper's result map is read under successMsg, failMsg and fail; fail
                    // lists serials that go into failDevices.
                    ArrayList<Msg> lagSuccessMsg = (ArrayList<Msg>) ((HashMap) msgMultiThreadLag.get("result")).get("successMsg");
                    ArrayList<Msg> lagFailMsg = (ArrayList<Msg>) ((HashMap) msgMultiThreadLag.get("result")).get("failMsg");
                    failDevices.addAll((ArrayList<String>) ((HashMap) msgMultiThreadLag.get("result")).get("fail"));

                    // Ports are widened only when both LAG calls succeeded. Otherwise the first
                    // failure's response becomes this method's response, and the statistics phase
                    // runs only if that code is 0.
                    if (lagFailMsg.isEmpty()) {
                        lagSuccessMsg.stream()
                                .filter(lagData -> lagData.containsKey("allPortId"))
                                .forEach(lagData -> {

                                    HashSet<String> allLagPortIdByDevice = new HashSet<>((ArrayList<String>) lagData.get("allPortId"));
                                    // All requested ports must be LAG ports of that device; then
                                    // every LAG port is added to the request's own collection, so
                                    // the statistics loop below also reads the other members. A
                                    // requested port outside the LAG sets PARAM_ERROR, which stops
                                    // the statistics phase.
                                    if (allLagPortIdByDevice.containsAll(singleLinkPortsData.getDevicePortsList().get(lagData.get("serial").toString()))) {
                                        // This changes the caller's SingleLinkPortsData object in
                                        // place.
                                        singleLinkPortsData.getDevicePortsList().get(lagData.get("serial").toString()).addAll(allLagPortIdByDevice);
                                    } else {
                                        returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
                                        returnMsg.getResp().setRespMsg("One of the portId does not fall in provided lagName");
                                        LOG.error("getSingleLinkWatchTable(): provided ports {}", singleLinkPortsData.getDevicePortsList().get(lagData.get("serial").toString()));
                                        LOG.error("getSingleLinkWatchTable(): lag members portsId and lag portId {}", allLagPortIdByDevice);
                                    }

                                });
                    } else {
                        LOG.error("getSingleLinkWatchTable(): lag fail msg {}", lagFailMsg);
                        returnMsg.setResp(lagFailMsg.get(0).getResp());
                    }

                }

                // The statistics phase runs unless the LAG step set an error code.
                if (returnMsg.getResp().getRespCode() == 0) {
                    MultiThreadImpl multiThread = new MultiThreadImpl();
                    ArrayList<Callable<Msg>> callablePortStatsArrayList = new ArrayList<>();

                    for (Device device : filteredDeviceList) {
                        // One statistics call per requested port per device, each tagged with
                        // serial, switch name, model, port id and type, so that failures can still
                        // be reported per port.
                        for (String portId : singleLinkPortsData.getDevicePortsList().get(device.getSerial())) {
                            Callable<Msg> callable = new Callable<Msg>() {
                                @Override
                                public Msg call() throws Exception {
                                    LOG.info("portId---" + portId);
                                    Msg msg = switchInterface.getPortStats(device, portId);
                                    LOG.info("msg---" + msg);
                                    msg.put("serial", device.getSerial());
                                    msg.put("switchName", device.getSystemName());
                                    msg.put("switchModel", device.getSwitchModel());
                                    msg.put("portId", portId);
                                    msg.put("devicetype",device.getDeviceType());
                                    return msg;
                                }
                            };
                            callablePortStatsArrayList.add(callable);
                        }
                        // One port configuration call per device runs in the same batch; its reply
                        // is told apart from statistics replies by the switchPortConfig key.
                        callablePortStatsArrayList.add(() -> switchInterface.fetchSwitchPortAll(device));
                    }
                    Msg msgMultiThread = multiThread.createFutureTask(callablePortStatsArrayList);
                    ArrayList<Msg> portStatsAndSwcfgSuccessMsg = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
                    ArrayList<Msg> portFailMsg = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
                    failDevices.addAll((ArrayList<String>) ((HashMap) msgMultiThread.get("result")).get("fail"));

                    // Splits the mixed replies by key: portStatistics replies are port rows, and
                    // switchPortConfig replies are per-device port configurations.
                    List<Msg> portStatsSuccessMsg = portStatsAndSwcfgSuccessMsg.stream().filter(msg -> msg.containsKey("portStatistics")).collect(Collectors.toList());
                    List<Msg> swcfgPortsList = portStatsAndSwcfgSuccessMsg.stream().filter(msg -> msg.containsKey("switchPortConfig")).collect(Collectors.toList());

                    HashMap<String, SwcfgFanout> swcfgFanoutPerDevice = new HashMap<>();//device:swcfgFanout
                    swcfgPortsList.forEach(msg -> {
                        // Each configuration reply is filed by its serial entry, so every such
                        // message must carry one. A later reply for the same serial replaces an
                        // earlier one.
                        SwcfgFanout swcfgFanout = ONode.deserialize(ONode.stringify(msg.get("switchPortConfig")), SwcfgFanout.class);
                        swcfgFanoutPerDevice.put(msg.get("serial").toString(), swcfgFanout);
                    });

                    // With no successful statistics at all, the first failure's code is returned
                    // and both tables stay empty.
                    if (portStatsSuccessMsg.isEmpty()) {
                        LOG.error("getSingleLinkWatchTable(): fail msg {}", portFailMsg);
                        returnMsg.setRespCode(portFailMsg.get(0).getResp().getRespCode());
                    } else {
                        portStatsSuccessMsg.forEach(portStatsEachDeviceSuccMsg -> {
                            String deviceSerial = portStatsEachDeviceSuccMsg.get("serial").toString();
                            HashMap<String, Object> portStatsSucc = ONode.deserialize(ONode.stringify(portStatsEachDeviceSuccMsg.get("portStatistics")), HashMap.class);

                            if (swcfgFanoutPerDevice.containsKey(deviceSerial)) {
                                SwcfgFanout swcfgFanout = swcfgFanoutPerDevice.get(deviceSerial);
                                // A statistics row is matched to the configuration port whose
                                // number, as text, equals the row's portId, and the first match
                                // supplies rootPortNum.
                                Optional<SwcfgFanout.Fanout> fanoutPerPort = swcfgFanout.getAllPorts().stream().filter(fanout -> String.valueOf(fanout.getPortNum()).equals(portStatsSucc.get("portId").toString())).findFirst();
                                if (fanoutPerPort.isPresent()) {
                                    portStatsSucc.put("rootPortNum", fanoutPerPort.get().getRootPortNum());
                                    singleLinkWatchTable.add(portStatsSucc);
                                } else if (portStatsSucc.get("portName").toString().toLowerCase().startsWith("lag")) {
                                    portStatsSucc.put("rootPortNum", -1);// added rootPortNum for a port which is added in a lag
                                    singleLinkWatchTable.add(portStatsSucc);
                                } else {
                                    LOG.error("missing portId:{} in device:{} for swcfgFanout: {}", portStatsSucc.get("portId").toString(), deviceSerial, ONode.stringify(swcfgFanout));
                                    portFailMsg.add(portStatsEachDeviceSuccMsg);
                                }
                            } else if (portStatsEachDeviceSuccMsg.get("switchModel").toString().contains("PR460X")) {
                                singleLinkWatchTable.add(portStatsSucc);
                            } else {
                                LOG.error("missing device:{} in swcfgFanoutPerDevice:{}", deviceSerial, ONode.stringify(swcfgFanoutPerDevice));
                                portFailMsg.add(portStatsEachDeviceSuccMsg);
                            }
                        });
                        // Every failed reply that carries a portId, including rows failed just
                        // above, becomes a placeholder row with zero rates and counters and
                        // rootPortNum -1, so the view can still show the port. Failed replies
                        // without a portId, such as configuration failures, are left out.
                        portFailMsg.forEach(eachPortFailMsg -> {
                            if (eachPortFailMsg.containsKey("portId")) {
                                HashMap<String, Object> failHardCodedData = new HashMap<>();
                                failHardCodedData.put("portId", eachPortFailMsg.get("portId"));
                                failHardCodedData.put("portName", "");
                                failHardCodedData.put("rootPortNum", -1);
                                failHardCodedData.put("txBitrate", 0.0);
                                failHardCodedData.put("txBitratePercent", 0);
                                failHardCodedData.put("rxBitrate", 0.0);
                                failHardCodedData.put("rxBitratePercent", 0);
                                failHardCodedData.put("txErrors", 0);
                                failHardCodedData.put("rxErrors", 0);
                                failHardCodedData.put("txPacketDrop", 0);
                                failHardCodedData.put("rxPacketDrop", 0);
                                failHardCodedData.put("serial", eachPortFailMsg.get("serial"));
                                failHardCodedData.put("switchName", eachPortFailMsg.get("switchName"));
                                failHardCodedData.put("switchModel", eachPortFailMsg.get("switchModel"));
                                failedSingleLinkPortList.add(failHardCodedData);
                            }

                        });
                        LOG.info("getSingleLinkWatchTable(): success msg {}", singleLinkWatchTable);
                    }
                }

            } else {
                LOG.error("getSingleLinkWatchTable(): Both devices are not online");
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
            }

        } catch (SQLException e) {
            LOG.error("getSingleLinkWatchTable(): SQLException handled", e);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
            failDevices.addAll(singleLinkPortsData.getDevices());
        } catch (Exception e) {
            LOG.error("getSingleLinkWatchTable(): Default Exception handled", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
            failDevices.addAll(singleLinkPortsData.getDevices());
        }

        returnMsg.put("singleLinkWatchTable", singleLinkWatchTable);
        returnMsg.put("failedSingleLinkPortList", failedSingleLinkPortList);
        returnMsg.put(FAIL_DEVICES_KEY, failDevices);

        return returnMsg;
    }


    @Override
    public List<?> getVlanList(String serialNumber) {
        List<Integer> vlans = new ArrayList<>();
        try {
            // The device reply is turned into JSON and back into a plain map so it can be read by
            // key.
            String serializedData = ONode.stringify(switchInterface.getvlanlist(serialNumber));
            Map<String, Object> jsonMap = ONode.deserialize(serializedData); // Deserialize to Map
            Device d1 = Config.db1.table("device").whereEq("serial", serialNumber).selectItem("*", Device.class);
            List<Map<String, Object>> vlanList = null;
            // The list key depends on the stored device type: exactly "Router" reads vlanConfig,
            // and every other type reads switchConfigVlan.
            if (d1.getDeviceType().equals("Router")) {
                vlanList = (List<Map<String, Object>>) jsonMap.get("vlanConfig");
            } else {
                vlanList = (List<Map<String, Object>>) jsonMap.get("switchConfigVlan");
            }
            for (Map<String, Object> vlanConfig : vlanList) {
                Object vlanIdObj = vlanConfig.get("vlanId");
                // Only ids that deserialise as Integer are kept; other number types and text are
                // skipped, and any exception leaves the list as built so far.
                if (vlanIdObj instanceof Integer) {
                    Integer vlanId = (Integer) vlanIdObj;
                    vlans.add(vlanId);
                }
            }

        } catch (Exception e) {
            LOG.error("Exception", e);
        }
        return vlans;
    }

    /**
     * Saves the link monitoring threshold of the site and re-evaluates the crossed ports once.
     *
     * @param linkMonitoringThresold
     * @return
     */
    @Override
    public Msg setlinkthresold(LinkMonitoringThresold linkMonitoringThresold) {
        Msg m = new Msg();
        try {
            // Upsert keyed on site_id: an existing row for the site is overwritten with the
            // entity's fields; otherwise a new row is inserted.
            boolean siteExists = dbContext.table("link_monitoring_thresold")
                    .whereEq("site_id", linkMonitoringThresold.getSiteId())
                    .selectExists();

            if (siteExists) {
                dbContext.table("link_monitoring_thresold").setEntity(linkMonitoringThresold)
                        .whereEq("site_id", linkMonitoringThresold.getSiteId())
                        .update();
            } else {
                dbContext.table("link_monitoring_thresold").setEntity(linkMonitoringThresold)
                        .insert();
            }
        } catch (SQLException throwables) {
            LOG.error("Exception setlinkthresold", throwables);
            m.setRespCode(ErrorCode.DB_EXCEPTION);

        }
        // Runs the threshold check once right away, so the crossed-ports table reflects the new
        // limits without waiting for the scheduler. This runs even if saving failed, and its
        // errors are only logged.
        try {

            watchlinkthresholdtask(linkMonitoringThresold.getSiteId());

        } catch (Exception e) {
            LOG.error("Exception updating threshold data", e);
        }
        return m;
    }

    /**
     * get threshold data
     *
     * @param siteId
     * @return
     */
    @Override
    public Msg getlinkthresold(Long siteId) {
        Msg m = new Msg();
        LinkMonitoringThresold lts = null;
        try {
            // A database error is logged, and linkthresold is then returned as null with a success
            // code.
            lts = dbContext.table("link_monitoring_thresold")
                    .whereEq("site_id", siteId)
                    .selectItem("*", LinkMonitoringThresold.class);
        } catch (SQLException throwables) {
            LOG.error("Exception setlinkthresold", throwables);
        }
        m.put("linkthresold", lts);
        return m;
    }

    /**
     * Get the vlan Port Information to this based on vlanId and Device
     *
     * @param serial
     * @param vlanId
     * @return
     */
    @Override
    public Msg vlanPortList(String serial, int vlanId) {
        Msg m = new Msg();
        // A set, so a port listed both tagged and untagged is reported once. Example: untagged 1
        // and 2 with tagged 2 and 3 give 1, 2 and 3, in HashSet order.
        Set<Integer> vlanPortInformation = new HashSet<>();
        try {
            Msg data = switchInterface.fetchVlan(serial, vlanId);
            LOG.info("switchPort data {}", data);

            // Each of the four lists is optional. Tagged and untagged ports and tagged and
            // untagged LAGs are merged into one collection of numbers. A reply without
            // switchConfigVlan throws here, and the caught exception leaves the list empty.
            if (((HashMap) data.get("switchConfigVlan")).get("assignedUntagPort") != null) {
                LOG.info("assignedUntagPort  {}", ((HashMap) (data.get("switchConfigVlan"))).get("assignedUntagPort"));
                vlanPortInformation.addAll((List<Integer>) ((HashMap) (data.get("switchConfigVlan"))).get("assignedUntagPort"));
            }
            if (((HashMap) data.get("switchConfigVlan")).get("assignedtagPort") != null) {
                LOG.info("assignedtagPort  {}", ((HashMap) (data.get("switchConfigVlan"))).get("assignedtagPort"));
                vlanPortInformation.addAll((List<Integer>) ((HashMap) (data.get("switchConfigVlan"))).get("assignedtagPort"));
            }
            if (((HashMap) data.get("switchConfigVlan")).get("assignedUnTagLag") != null) {
                LOG.info("assignedUnTagLag  {}", ((HashMap) (data.get("switchConfigVlan"))).get("assignedUnTagLag"));
                vlanPortInformation.addAll((List<Integer>) ((HashMap) (data.get("switchConfigVlan"))).get("assignedUnTagLag"));
            }
            if (((HashMap) data.get("switchConfigVlan")).get("assignedTagLag") != null) {
                LOG.info("assignedTagLag {}", ((HashMap) (data.get("switchConfigVlan"))).get("assignedTagLag"));
                vlanPortInformation.addAll((List<Integer>) ((HashMap) (data.get("switchConfigVlan"))).get("assignedTagLag"));
            }
            LOG.info("vlanPortInformation  {}", vlanPortInformation);


        } catch (Exception e) {
            LOG.error("Exception Error vlanPortList", e);


        }
        List<Integer> uniqueVlanPortInformation = new ArrayList<>(vlanPortInformation);
        m.put("vlanPortInformation", uniqueVlanPortInformation);
        return m;
    }

    /**
     * to Get the Router Port Information
     *
     * @param serial
     * @return
     */
    @Override
    public Msg getRouterPortInfo(String serial) {
        Msg returnMsg = new Msg();

        try {

            // Proxies a GET of the device's interface endpoint and reshapes each ifConfig entry
            // into the port layout used for switches, so callers can read
            // switchPortConfig.unit[0].slot[0].port the same way for both device kinds.
            ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
            proxyRequest.setPath("/api/v2/interface");

            Msg call = switchInterface.call(proxyRequest);
            ArrayList<Object> slotList = new ArrayList<>();
            ArrayList<Object> portUpdateList = new ArrayList<>();
            Map<String, Object> portUpdate = new HashMap<>();
            Map<String, Object> slotMap = new HashMap<>();
            ArrayList<Object> unitList = new ArrayList<>();
            Map<String, Object> unitMap = new HashMap<>();
            ONode oNode = (ONode.load(call)).get("ifConfig");
            oNode.asArray().forEach(t -> {
                Map<String, Object> portUpdateMap = new HashMap<>();

                portUpdateMap.put("adminState", t.get("adminState"));
                portUpdateMap.put("linkSpeed", t.get("linkSpeed"));
                portUpdateMap.put("linkState", t.get("linkState"));
                // ifname becomes portName, ifindex becomes portNum and mediaType becomes portType.
                portUpdateMap.put("portName", t.get("ifname"));
                portUpdateMap.put("portNum", t.get("ifindex"));
                portUpdateMap.put("portType", t.get("mediaType"));
                portUpdateMap.put("adminState", t.get("adminState"));
                portUpdateList.add(portUpdateMap);
            });
            // The single port list is wrapped in one slot inside one unit.
            portUpdate.put("port", portUpdateList);
            slotList.add(portUpdate);
            slotMap.put("slot", slotList);
            unitList.add(slotMap);
            unitMap.put("unit", unitList);
            returnMsg.put("switchPortConfig", unitMap);
            LOG.info("Successfully retrieved router port information: " + returnMsg);
        } catch (Exception e) {
            LOG.error("Exception while fetching router port information for serial: " + serial, e);
            // On failure the message gets an error entry but keeps its default response code.
            returnMsg.put("error", "Failed to retrieve router port information");
        }

        return returnMsg;
    }


    /**
     * The threshold watch executor; watchlinkthreshold replaces it with a new pool on each start
     * and shuts it down on stop.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * True while a threshold watch is scheduled. It is one flag for the whole instance, so while
     * one site is watched a start for another site does nothing.
     */
    private boolean isWatching = false;
    /**
     * Key under which getSingleLinkWatchTable returns the serials that failed.
     */
    private static final String FAIL_DEVICES_KEY = "failDevices";
    /**
     * Executor for the ports watch table; stopPortsMonitoring shuts it down with shutdownNow.
     */
    private ScheduledExecutorService portsMonitoringScheduledExecutorService;
    /**
     * Set to true by each scheduled run and back to false by stopPortsMonitoring;
     * startPortsMonitoring checks it to refuse a second scheduler.
     */
    private boolean isPortsMonitoringSchedulerRunning = false;

    /**
     * Starts or stops the periodic threshold check. Starting schedules watchlinkthresholdtask for
     * this site every 7 seconds, beginning at once; stopping shuts the executor down and waits up
     * to 5 seconds for a running pass. A start while already watching and a stop while idle do
     * nothing and return success; the site id on a stop is only logged.
     */
    @Override
    public Msg watchlinkthreshold(Long siteId, boolean watch) {

        Msg m = new Msg();
        try {
            if (watch && !isWatching) {

                // A fresh one-thread pool is created on each start, so a stopped executor is not
                // reused.
                scheduler = Executors.newScheduledThreadPool(1);
                scheduler.scheduleAtFixedRate(() ->
                        watchlinkthresholdtask(siteId), 0, 7, TimeUnit.SECONDS);
                isWatching = true;
            } else if (!watch && isWatching) {
                // Stop watching

                scheduler.shutdown();
                // awaitTermination gives a pass in progress up to 5 seconds to finish; the flag is
                // cleared whether or not it did.
                scheduler.awaitTermination(5, TimeUnit.SECONDS);
                isWatching = false;
                LOG.info("Stopped watching for site {}", siteId);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("InterruptedException caught", e);
        } catch (Exception e) {
            LOG.error("Exception in watchlinkthresoldtask", e);
            m.setRespCode(ErrorCode.START_ERROR);
        }
        return m;
    }

    /**
     * This Scheduled method get data from device and update Db for every 7 seconds
     *
     * @param siteId
     * @return
     */
    public int watchlinkthresholdtask(Long siteId) {
        // One threshold pass for a site. It reads the site's limits, fetches live statistics for
        // online switches, smartswitches and routers, builds the link list through getLines, and
        // writes a ThresholdCrossedPort row for every statistics entry that has a port. The
        // returned int is 0 on every path, and any exception ends the whole pass with only a log
        // entry.
        int m = 0;
        ArrayList<HashMap> portstats = new ArrayList<>();
        LinkMonitoringThresold lts = null;
        List<Device> deviceDetails = null;
        try {
            // The pass needs a threshold row; without one the first comparison below throws and
            // the pass ends.
            lts = dbContext.table("link_monitoring_thresold")
                    .whereEq("site_id", siteId)
                    .selectItem("*", LinkMonitoringThresold.class);


            Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch", "Router");

            deviceDetails = dbContext.table("device")
                    .whereEq("site_id", siteId).andEq("status", 1)
                    .andEq("failed_login", 0).andIn("device_type", supportedDeviceTypes).selectList("*", Device.class);


            portstats = networkMonitoringService.getSwcfgAndPortStats(deviceDetails);
            LinkMonitoringThresold finalLts = lts;
            // getLines is synchronized and starts one thread per device, so each pass costs a full
            // topology build and waits for any other getLines call to finish.
            Msg msg = getLines(siteId);
            Map<String, Object> lines = (Map<String, Object>) msg.get("lines");
            // Because generics are erased, the Line sets from getLines are handled here as sets of
            // maps. The lag lines are added to the normal set both as they are and, after a JSON
            // round trip, as maps.
            HashSet<Map<String, Object>> normalHashSet = (HashSet<Map<String, Object>>) lines.get("normal");
            normalHashSet.addAll((HashSet<Map<String, Object>>) lines.get("lag"));

            HashSet<HashMap<String, Object>> lagHashSet = ONode.deserialize(ONode.stringify(lines.get("lag")), HashSet.class);

            normalHashSet.addAll(lagHashSet);

            // Only entries with respCode "0" are used to find LAG statistics; the later loop over
            // all entries includes failed ones.
            List<HashMap> successPortStats = portstats.stream()
                    .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                    .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0"))
                    .collect(Collectors.toList());

            // For each lag line, looks up on each end the statistics row whose portName equals the
            // LAG name of that end's first port. If both rows exist, it adds a one-port line
            // linking the two LAG interfaces' port numbers, so a LAG interface can find its
            // partner like a plain port. The set is locked on add because this stream runs in
            // parallel.
            lagHashSet.parallelStream().forEach(eachLagLine -> {

                    HashMap<String, Object> switch1 = ONode.deserialize(ONode.stringify(eachLagLine.get("switch1")), HashMap.class);
                    HashMap<String, Object> switch2 = ONode.deserialize(ONode.stringify(eachLagLine.get("switch2")), HashMap.class);
                    ArrayList<Map<String, Object>> portsFromSwitch1 = ONode.deserialize(ONode.stringify(switch1.get("ports")), ArrayList.class);
                    ArrayList<Map<String, Object>> portsFromSwitch2 = ONode.deserialize(ONode.stringify(switch2.get("ports")), ArrayList.class);
                    Optional<HashMap> optionalLagPortStatsSwitch1 = Optional.empty();
                    Optional<HashMap> optionalLagPortStatsSwitch2 = Optional.empty();

                    if (!portsFromSwitch1.isEmpty()) {
                        optionalLagPortStatsSwitch1 = successPortStats.stream()
                                .filter(eachPortStats -> Objects.equals(eachPortStats.get("serial").toString(), switch1.get("serial").toString()))
                                .filter(eachPortStats -> Objects.equals(eachPortStats.get("portName").toString(), portsFromSwitch1.get(0).get("lagName").toString()))
                                .findFirst();
                    }

                    if (!portsFromSwitch2.isEmpty()) {
                        optionalLagPortStatsSwitch2 = successPortStats.stream()
                                .filter(eachPortStats -> Objects.equals(eachPortStats.get("serial").toString(), switch2.get("serial").toString()))
                                .filter(eachPortStats -> Objects.equals(eachPortStats.get("portName").toString(), portsFromSwitch2.get(0).get("lagName").toString()))
                                .findFirst();
                    }
                    if (optionalLagPortStatsSwitch1.isPresent() && optionalLagPortStatsSwitch2.isPresent()) {
                        HashMap<String, Object> lagLine = new HashMap<>();
                        Map<String, Object> switch1LagMap = Map.of("serial", switch1.get("serial").toString(), "ports", List.of(Map.of("portNum", optionalLagPortStatsSwitch1.get().get("port"))));
                        Map<String, Object> switch2LagMap = Map.of("serial", switch2.get("serial").toString(), "ports", List.of(Map.of("portNum", optionalLagPortStatsSwitch2.get().get("port"))));
                        lagLine.put("switch1", switch1LagMap);
                        lagLine.put("switch2", switch2LagMap);
                        synchronized (normalHashSet) {
                            normalHashSet.add(lagLine);
                        }
                    }
                });

            List<Map<String, Object>> normalArrasy = new ArrayList<>(normalHashSet);
            // The JSON round trip turns every entry, Line object or map, into nested maps, so the
            // loop below can read switch1, switch2, serial, ports and portNum the same way for all
            // of them.
            List<HashMap> normalArray = new ArrayList<>(ONode.deserialize(ONode.stringify(normalArrasy)));


            ArrayList<HashMap> finalPortstats = portstats;
            portstats.forEach(eachPortStats -> {
                 HashMap finalEachPortStats = eachPortStats;

                // The packet totals start as this port's own counts and are replaced below by the
                // connected port's counts when the port is one end of a known link.
                long totalRxPkts =eachPortStats.get("inTotalPkts") != null ? Long.parseLong(eachPortStats.get("inTotalPkts").toString()) : 0;
                long totalTxPkts = eachPortStats.get("outTotalPkts") != null ? Long.parseLong(eachPortStats.get("outTotalPkts").toString()) : 0;

                // Check if port is in normal array
                String targetSerial = eachPortStats.get("serial").toString();
                if (eachPortStats.get("port") != null) {
                    String targetPortNum = eachPortStats.get("port").toString();
                    String matchingSerial = null;
                    String matchingPortNum = null;
                    // Scans every line; when this port is on one end, the first port of the other
                    // end is taken as its partner, and a later matching line replaces an earlier
                    // match. Example: for a line from A port 5 to B port 7, A port 5 is paired
                    // with B port 7. For a LAG line with ports 1 and 2 on A and 3 and 4 on B, A
                    // port 2 is paired with B port 3.
                    for (HashMap switchdata : normalArray) {

                        Map<String, Object> switch1 = (Map<String, Object>) switchdata.get("switch1");
                        Map<String, Object> switch2 = (Map<String, Object>) switchdata.get("switch2");

                        String serial1 = (String) switch1.get("serial");
                        String serial2 = (String) switch2.get("serial");

                        List<Map<String, Object>> ports1 = (List<Map<String, Object>>) switch1.get("ports");
                        List<Map<String, Object>> ports2 = (List<Map<String, Object>>) switch2.get("ports");

                        for (Map<String, Object> port : ports1) {
                            String portNum = port.get("portNum").toString();
                            if (serial1.equals(targetSerial) && portNum.equals(String.valueOf(targetPortNum))) {
                                // Found the matching port, remember the connected port on switch2
                                matchingSerial = serial2;
                                matchingPortNum = ports2.get(0).get("portNum").toString();
                            }
                        }

                        for (Map<String, Object> port : ports2) {
                            String portNum = port.get("portNum").toString();
                            if (serial2.equals(targetSerial) && portNum.equals(String.valueOf(targetPortNum))) {
                                // Found the matching port, remember the connected port on switch1
                                matchingSerial = serial1;
                                matchingPortNum = ports1.get(0).get("portNum").toString();

                            }
                        }
                    }
                    if (matchingSerial != null &&  matchingPortNum != null) {
                        LOG.info("match serial {},match port num {} ",matchingSerial,matchingPortNum);
                        String finalMatchingPortNum = matchingPortNum;
                        String finalMatchingSerial = matchingSerial;
                        // The partner's statistics row is found by serial and port number among
                        // all entries. If it exists, its inTotalPkts and outTotalPkts replace this
                        // port's totals, so this port's drops and errors are divided by the totals
                        // of the port at the far end.
                        Optional<HashMap> connectedSwitch = finalPortstats.stream()
                                 .filter(switchData -> finalMatchingSerial.equals(switchData.get("serial")) &&
                                         finalMatchingPortNum.equals(switchData.get("port").toString()))
                                 .findFirst();

                        if (connectedSwitch.isPresent())
                         {
                             Map<String, Object> matchedElement = connectedSwitch.get();

                             LOG.info("matchedElement {}",ONode.stringify(matchedElement));

                             totalRxPkts = matchedElement.get("inTotalPkts") != null ? Long.parseLong(matchedElement.get("inTotalPkts").toString()) : 0;
                             totalTxPkts = matchedElement.get("outTotalPkts") != null ? Long.parseLong(matchedElement.get("outTotalPkts").toString()) : 0;
                         }
                     }

                    ThresholdCrossedPort ts = new ThresholdCrossedPort();
                    // Missing counters count as 0. A value that is not a whole number makes
                    // Long.parseLong throw, which ends the whole pass at the outer catch.
                    long inpacket = eachPortStats.get("inDropPkts") != null ? Long.parseLong(eachPortStats.get("inDropPkts").toString()) : 0;
                    long inphysical = eachPortStats.get("rxError") != null ? Long.parseLong(eachPortStats.get("rxError").toString()) : 0;
                    long inbandwidth = eachPortStats.get("rxBwUtil%") != null ? Long.parseLong(eachPortStats.get("rxBwUtil%").toString()) : 0;

                    long outpacket = eachPortStats.get("outDropPkts") != null ? Long.parseLong(eachPortStats.get("outDropPkts").toString()) : 0;
                    long outphysical = eachPortStats.get("txError") != null ? Long.parseLong(eachPortStats.get("txError").toString()) : 0;
                    long outbandwidth = eachPortStats.get("txBwUtil%") != null ? Long.parseLong(eachPortStats.get("txBwUtil%").toString()) : 0;
                    int portnum = Integer.parseInt(eachPortStats.get("port").toString());

                    long inpacketpercentage = 0;
                    long outpacketpercentage = 0;
                    long inphysicalpercentage = 0;
                    long outphysicalpercentage = 0;

                    // Percentages use integer division and are skipped when the total is 0, which
                    // leaves them at 0. Example: 30 input drops over 1000 received packets give
                    // 30*100/1000 = 3, while 9 drops over 1000 give 0.
                    if (totalRxPkts>0) {
                        inpacketpercentage = (inpacket * 100) / totalRxPkts;
                        inphysicalpercentage = (inphysical * 100) / totalRxPkts;
                    }

                    if (totalTxPkts>0) {
                        outpacketpercentage = (outpacket * 100) / totalTxPkts;
                        outphysicalpercentage = (outphysical * 100) / totalTxPkts;
                    }
                    // A limit of 0 disables its check; a port crosses when the limit is strictly
                    // below the figure. Example: maxPacket 2 with an input drop figure of 3 sets
                    // thresholdCrossed and inDropPktsCrossed, while a figure of exactly 2 sets
                    // nothing.
                    if (finalLts.getMaxPacket() != 0 &&  finalLts.getMaxPacket() < inpacketpercentage) {
                        ts.setThresholdCrossed(1);
                        ts.setInDropPktsCrossed(1);
                    }

                    if (finalLts.getMaxPacket() != 0 && finalLts.getMaxPacket() < outpacketpercentage) {
                        ts.setThresholdCrossed(1);
                        ts.setOutDropPktsCrossed(1);
                    }

                    if (finalLts.getMaxPhysical() != 0 && finalLts.getMaxPhysical() < inphysicalpercentage) {
                        ts.setThresholdCrossed(1);
                        ts.setRxErrorCrossed(1);
                    }

                    if (finalLts.getMaxPhysical() != 0 && finalLts.getMaxPhysical() < outphysicalpercentage) {
                        ts.setThresholdCrossed(1);
                        ts.setTxErrorCrossed(1);
                    }

                    // Bandwidth use is compared as reported, without the packet division used for
                    // drops and errors.
                    if (finalLts.getMaxBandwidth() != 0 && finalLts.getMaxBandwidth() < inbandwidth) {
                        ts.setThresholdCrossed(1);
                        ts.setRxBwUtilCrossed(1);
                    }

                    if (finalLts.getMaxBandwidth() != 0 && finalLts.getMaxBandwidth() < outbandwidth) {
                        ts.setThresholdCrossed(1);
                        ts.setTxBwUtilCrossed(1);
                    }

                    // The row keeps the raw counters as text next to the crossed flags, and
                    // portUsp holds the port name.
                    ts.setPort(portnum);
                    ts.setSiteId(siteId);
                    ts.setportUsp(eachPortStats.get("portName") != null ? eachPortStats.get("portName").toString() : "");
                    ts.setTxError(eachPortStats.get("txError") != null ? eachPortStats.get("txError").toString() : "");
                    ts.setRxError(eachPortStats.get("rxError") != null ? eachPortStats.get("rxError").toString() : "");
                    ts.setTxBwUtil(eachPortStats.get("txBwUtil%") != null ? eachPortStats.get("txBwUtil%").toString() : "");
                    ts.setRxBwUtil(eachPortStats.get("rxBwUtil%") != null ? eachPortStats.get("rxBwUtil%").toString() : "");
                    ts.setVlans(eachPortStats.get("vlan") != null ? eachPortStats.get("vlan").toString() : "");
                    ts.setInDropPkts(eachPortStats.get("inDropPkts") != null ? eachPortStats.get("inDropPkts").toString() : "");
                    ts.setOutDropPkts(eachPortStats.get("outDropPkts") != null ? eachPortStats.get("outDropPkts").toString() : "");
                    ts.setSerial(eachPortStats.get("serial") != null ? eachPortStats.get("serial").toString() : "");
                    LOG.info("ts {}", ONode.stringify(ts));
                    // Each port's row is upserted at once, inside the loop, rather than in one
                    // batch.
                    updaatethresoldcrossed(ts);

                }

            });

        } catch (Exception e) {
            LOG.error("Exception watchlinkthresoldtask", e);
        }
        return m;
    }

    /**
     * update thresoldCrossed Port into database
     *
     * @param thresholdCrossedPort
     * @return
     */
    public int updaatethresoldcrossed(ThresholdCrossedPort thresholdCrossedPort) {
        // Upsert keyed on serial, site and port: an existing row is overwritten with all entity
        // fields; otherwise one is inserted. Database errors are logged, and the method returns 0
        // either way.
        int m = 0;
        try {
            boolean siteExists = dbContext.table("thresold_crossed_ports")
                    .whereEq("serial", thresholdCrossedPort.getSerial())
                    .andEq("site_id", thresholdCrossedPort.getSiteId())
                    .andEq("port", thresholdCrossedPort.getPort())
                    .selectExists();

            if (siteExists) {
                dbContext.table("thresold_crossed_ports").setEntity(thresholdCrossedPort)
                        .whereEq("serial", thresholdCrossedPort.getSerial())
                        .andEq("site_id", thresholdCrossedPort.getSiteId())
                        .andEq("port", thresholdCrossedPort.getPort())
                        .update();
            } else {
                dbContext.table("thresold_crossed_ports").setEntity(thresholdCrossedPort)
                        .insert();
            }
        } catch (SQLException throwables) {
            LOG.error("Exception updaatethresoldcrossed", throwables);

        }
        return m;
    }

    /**
     * Get the thresoldcrossed List details who all are exceeding the Maxpacketvalue
     *
     * @param siteId
     * @return
     */
    @Override
    public Msg getLinkThresholdCrossed(Long siteId) {
        Msg m = new Msg();
        List<ThresholdCrossedPort> ts = null;
        try {
            LinkMonitoringThresold lts = null;
            lts = dbContext.table("link_monitoring_thresold")
                    .whereEq("site_id", siteId)
                    .selectItem("*", LinkMonitoringThresold.class);
            // Only rows flagged as crossed are returned.
            ts = dbContext.table("thresold_crossed_ports")
                    .whereEq("site_id", siteId)
                    .andEq("threshold_crossed", 1)
                    .selectList("*", ThresholdCrossedPort.class);
            // When all three limits are 0, every check is disabled, so crossed rows stored under
            // earlier limits are hidden and an empty list is returned.
            if (lts.getMaxBandwidth() == 0 && lts.getMaxPacket() == 0 && lts.getMaxPhysical() == 0) {
                ts = new ArrayList<>();
            }
        } catch (SQLException throwables) {
            LOG.error("Exception getLinkThresholdCrossed", throwables);
        }
        m.put("thresoldCrossed", ts);
        return m;
    }

    @Override
    public Msg resetPorts(Long siteId, String deviceSerial, String portId) {
        Msg returnMsg = new Msg();
        try {
            // The device must be in the site and have status 1 and failed_login 0.
            Device deviceToReset = dbContext.table("device").whereEq("site_id", siteId).andEq("serial", deviceSerial).andEq("status", 1)
                    .andEq("failed_login", 0).selectItem("*", Device.class);

            // A result without a serial is treated as no matching device.
            if (deviceToReset.getSerial() != null) {
                LOG.info("resetPorts(): device available {}", deviceToReset);
                // The device's own reply is returned as is, including its response code.
                returnMsg = switchInterface.resetPorts(deviceSerial, portId);
            } else {
                LOG.info("resetPorts(): device unavailable {}", deviceSerial);
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
            }
        } catch (SQLException se) {

            LOG.error("resetPorts(): handled SQL Exception ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {

            LOG.error("resetPorts(): handled general Exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }


    /**
     * This Scheduled method get data from device and update db for every 3 secs, from that info frontend will display
     * based on start,stop scheduler command
     *
     * @param siteId
     * @param deviceSerial
     * @return
     */
    @Override
    public Msg startPortsMonitoring(Long siteId, String deviceSerial) {
        Msg returnMsg = new Msg();
        try {
            // The running flag is shared by the whole instance, so while one device is monitored a
            // start for any other device is refused.
            Device device = dbContext.table("device").whereEq("site_id", siteId).andEq("serial", deviceSerial).andEq("status", 1)
                    .andEq("failed_login", 0).selectItem("*", Device.class);
            if (device.getSerial() != null) {
                if (!isPortsMonitoringSchedulerRunning) {
                    // Error codes on this device's ports_watch rows are cleared before the first
                    // run, so old failures do not show before the scheduler writes again.
                    resetPortsWatchTableErrorCode(siteId, deviceSerial);
                    int portsMonitoringSchedulerPeriod = 3;// seconds
                    int portsMonitoringSchedulerDelay = 0;// seconds
                    portsMonitoringScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                    // Runs every 3 seconds from now. scheduleAtFixedRate never overlaps runs of
                    // one task, so a run that takes longer than 3 seconds delays the next one
                    // rather than running beside it.
                    portsMonitoringScheduledExecutorService.scheduleAtFixedRate(() -> {

                        LOG.info("startMonitoring(): Running Monitoring scheduler {} at {}", Thread.currentThread().getName(), LocalDateTime.now());

                        isPortsMonitoringSchedulerRunning = true; // Set the flag to true
                        // pool of worker threads that update the ports_watch rows
                        ExecutorService dbUpdateExecutorService = Executors.newCachedThreadPool();
                        // Each run makes a new cached pool for its workers;
                        // updateMonitorDbByMultiThreading shuts it down and waits for the workers,
                        // so pools do not pile up across runs.
                        updateMonitorDbByMultiThreading(siteId, device, dbUpdateExecutorService);
                    }, portsMonitoringSchedulerDelay, portsMonitoringSchedulerPeriod, TimeUnit.SECONDS);
                } else {
                    LOG.info("startMonitoring(): Monitoring Scheduler already running {}", LocalDateTime.now());
                    returnMsg.setRespCode(ErrorCode.MULTIPLE_PORTS_MONITOR_SCHEDULER_ALREADY_RUNNING);
                }

            } else {
                LOG.error("startMonitoring(): Device missing in the site {}", LocalDateTime.now());
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
            }
        } catch (SQLException se) {
            LOG.error("startMonitoring(): Handled SQL Exception ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }

        return returnMsg;
    }

    private void resetPortsWatchTableErrorCode(Long siteId, String deviceSerial) throws SQLException {
        // Sets error_code to 0 on every row for this site and device; the count is only logged.
        int rowsResetted = dbContext.table("ports_watch").whereEq("site_id", siteId).andEq("switch_serial", deviceSerial).set("error_code", 0).update();
        LOG.info("resetPortsWatchTableErrorCode(): Number of rows where error codes are resetted {}", rowsResetted);
    }

    /**
     * Ports Monitoring watch table stop function
     *
     * @return Msg returnMsg
     */
    @Override
    public Msg stopPortsMonitoring() {
        // Stops the single ports watch scheduler whatever device it serves; shutdownNow interrupts
        // a run in progress.
        Msg returnMsg = new Msg();
        if (isPortsMonitoringSchedulerRunning) {
            try {
                portsMonitoringScheduledExecutorService.shutdownNow();// To stop everything(Scheduler and threads) immediately
                isPortsMonitoringSchedulerRunning = false; // Reset the flag
                LOG.info("stopMonitoring(): Stopped Monitoring scheduler {}", LocalDateTime.now());
            } catch (Exception e) {
                LOG.error("stopMonitoring(): Stopping Monitoring scheduler error occurred ", e);
                returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
                returnMsg.getResp().setRespMsg("Stopping Monitoring scheduler error occurred");
            }
        } else {
            LOG.error("stopMonitoring(): Monitoring Scheduler already stopped {}", LocalDateTime.now());
            returnMsg.setRespCode(ErrorCode.MULTIPLE_PORTS_MONITOR_SCHEDULER_ALREADY_STOPPED);
        }
        return returnMsg;
    }


    /**
     * One scheduled run for one device. It reads the device's ports_watch rows, fetches the
     * device's port configuration once, and gives each row a worker that fetches that port's
     * statistics and writes them, or an error code, into the row. A latch counted down once per
     * row lets the method wait until every row has been handled.
     */
    private void updateMonitorDbByMultiThreading(Long siteId, Device device, @NonNull ExecutorService dbUpdateExecutorService) {

        try {

            //get monitoring ports per switch from the db
            List<PortsWatchTable> portsWatchTableList = dbContext.table("ports_watch").whereEq("site_id", siteId).andEq("switch_serial", device.getSerial()).selectList("*", PortsWatchTable.class);
            // One count per row. Each row counts down once, either in its worker's finally block
            // or directly when the configuration call failed, so the await below returns only
            // after each row is settled.
            CountDownLatch countDownLatch = new CountDownLatch(portsWatchTableList.size());

            // getting switchPortAll
            Msg swcfgPortMsg = switchInterface.fetchSwitchPortAll(device);

            for (PortsWatchTable portsWatchTable : portsWatchTableList) {

                String portId = portsWatchTable.getPortId();
                LOG.info("updateMonitorDbByMultiThreading(): invoking dbUpdateExecutorService for portId[{}] : {} at siteId {}", device.getSerial(), portId, siteId);

                // If the configuration call failed, no worker is started and each row gets that
                // call's error code instead.
                if (swcfgPortMsg.getResp().getRespCode() == 0) {
                    dbUpdateExecutorService.submit(() -> {
                        try {
                            LOG.info("updateMonitorDbByMultiThreading(): For portId[{}] : {} at siteId {} thread {} at timeStamp {}", device.getSerial(), portId, siteId, Thread.currentThread().getName(), LocalDateTime.now());
                            // Each worker deserialises its own copy of the configuration, so the
                            // removeIf below does not change what other workers see.
                            SwcfgFanout swcfgFanout = ONode.deserialize(ONode.stringify(swcfgPortMsg.get("switchPortConfig")), SwcfgFanout.class);

                            // Collects the root port numbers of the entries that
                            // getOnlyFannedOutMembers returns and removes every port sharing one
                            // of them, so those ports do not match a monitored port number.
                            Set<Integer> allRootPortNumSet = swcfgFanout.getOnlyFannedOutMembers().stream().map(SwcfgFanout.Fanout::getRootPortNum).collect(Collectors.toSet());
                            swcfgFanout.getAllPorts().removeIf(fanout -> allRootPortNumSet.contains(fanout.getRootPortNum()));
                            // Among the remaining ports with this number, the one with the highest
                            // rootPortNum is used.
                            Optional<SwcfgFanout.Fanout> optionalSwcfg = swcfgFanout.getAllPorts().stream()
                                    .filter(eachSwcfgPort -> String.valueOf(eachSwcfgPort.getPortNum()).equals(portId))
                                    .max(Comparator.comparing(SwcfgFanout.Fanout::getRootPortNum));

                            int columnUpdatedCount;

                            // If port present in swcfg data
                            if (optionalSwcfg.isPresent()) {

                                Msg portStatsMsg = switchInterface.getPortStats(device, portId);

                                if (portStatsMsg.getResp().getRespCode() == 0) {

                                    HashMap<String, Object> portStats = (HashMap<String, Object>) portStatsMsg.get("portStatistics");
                                    HashMap<String, Object> swcfg = ONode.deserialize(ONode.stringify(optionalSwcfg.get()), HashMap.class);

                                    // Brackets and spaces are stripped from the VLAN list text, so
                                    // "[10, 20]" is stored as "10,20".
                                    String vlanIdList = swcfg.get("vlan").toString().replaceAll("[\\[\\]\\s]", "");

                                    // All figures are parsed from the statistics and configuration
                                    // maps. A missing or malformed field throws, is logged by the
                                    // general catch, and leaves the row unchanged for this run.
                                    columnUpdatedCount = dbContext.table("ports_watch").whereEq("site_id", siteId).andEq("switch_serial", device.getSerial()).andEq("port_id", portId)
                                            .set("port_name", portStats.get("portName").toString())
                                            .set("root_port_num", swcfg.get("rootPortNum").toString())
                                            .set("tx_bitrate", Double.valueOf(portStats.get("txBitrate").toString()))
                                            .set("tx_bitrate_percent", Integer.parseInt(portStats.get("txBitratePercent").toString()))
                                            .set("rx_bitrate", Double.valueOf(portStats.get("rxBitrate").toString()))
                                            .set("rx_bitrate_percent", Integer.parseInt(portStats.get("rxBitratePercent").toString()))
                                            .set("tx_packet_drop", Long.valueOf(portStats.get("txPacketDrop").toString()))
                                            .set("rx_packet_drop", Long.valueOf(portStats.get("rxPacketDrop").toString()))
                                            .set("tx_error", Long.valueOf(portStats.get("txErrors").toString()))
                                            .set("rx_error", Long.valueOf(portStats.get("rxErrors").toString()))
                                            .set("power_usage", Double.valueOf(swcfg.get("powerUsage").toString()))
                                            .set("vlan_id_list", vlanIdList)
                                            .set("link_speed", swcfg.get("linkSpeed").toString())
                                            .set("link_status", swcfg.get("linkState").toString())
                                            .set("update_time", LocalDateTime.now().toString())
                                            .set("error_code", 0)
                                            .update();

                                } else {
                                    // A failed statistics call stores that call's response code
                                    // and the time, leaving the old figures in place.
                                    LOG.error("updateMonitorDbByMultiThreading(): portStats API response Failed");
                                    columnUpdatedCount = dbContext.table("ports_watch").whereEq("site_id", siteId).andEq("switch_serial", device.getSerial()).andEq("port_id", portId)
                                            .set("update_time", LocalDateTime.now().toString())
                                            .set("error_code", portStatsMsg.getResp().getRespCode())
                                            .update();
                                }
                            } else {
                                // A port absent from the filtered configuration is marked
                                // FAILED_TO_GET_DATA_FROM_DEVICE.
                                LOG.error("updateMonitorDbByMultiThreading(): Port missing in swcfg data, device:{}, ip:{}, port:{}", device.getSerial(), device.getIpAddress(), portId);
                                columnUpdatedCount = dbContext.table("ports_watch").whereEq("site_id", siteId).andEq("switch_serial", device.getSerial()).andEq("port_id", portId)
                                        .set("update_time", LocalDateTime.now().toString())
                                        .set("error_code", ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE.getCode())
                                        .update();
                            }
                            LOG.info("updateMonitorDbByMultiThreading(): column updated {}", columnUpdatedCount);
                        } catch (SQLException se) {
                            LOG.error("updateMonitorDbByMultiThreading(): handled SQL Exception ", se);
                        } catch (Exception e) {
                            LOG.error("updateMonitorDbByMultiThreading(): handled general Exception ", e);
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                } else {
                    LOG.error("updateMonitorDbByMultiThreading(): swcfg API response Failed");
                    dbContext.table("ports_watch").whereEq("site_id", siteId).andEq("switch_serial", device.getSerial()).andEq("port_id", portId)
                            .set("update_time", LocalDateTime.now().toString())
                            .set("error_code", swcfgPortMsg.getResp().getRespCode())
                            .update();
                    // no worker was submitted for this port
                    countDownLatch.countDown();
                }
            }
            // shutdown lets the submitted workers finish but accepts no new ones; the await then
            // blocks this scheduled run until the latch reaches zero.
            dbUpdateExecutorService.shutdown();
            countDownLatch.await();


        } catch (SQLException se) {
            LOG.error("updateMonitorDbByMultiThreading(): handled SQLException for filteredDevice = dbContext.table() {}", LocalDateTime.now());
            LOG.error("updateMonitorDbByMultiThreading(): handled ", se);

        } catch (InterruptedException ie) {
            LOG.error("updateMonitorDbByMultiThreading(): handled thread interruption ", ie);
            Thread.currentThread().interrupt();// restore interrupted status
        }
    }


    @Override
    public Msg addToPortsMonitorTable(Long siteId, String deviceSerial, String portId) {
        Msg returnMsg = new Msg();
        try {
            // Counts the rows already watched for this device in this site; the insert goes ahead
            // only when fewer than 20 exist.
            long rowCount = dbContext.table("ports_watch").whereEq("site_id", siteId).andEq("switch_serial", deviceSerial).selectCount();
            LOG.info("addToMonitorTable(): number of rows {} for device[{}] portId: {} at siteId {}", rowCount, deviceSerial, portId, siteId);

            if (rowCount < 20) {
                Device device = dbContext.table("device").whereEq("site_id", siteId).andEq("serial", deviceSerial).andEq("status", 1)
                        .andEq("failed_login", 0).selectItem("*", Device.class);
                if (device.getSerial() != null) {
                    PortsWatchTable portsWatchTable = new PortsWatchTable(siteId, device.getSystemName(), deviceSerial, portId, LocalDateTime.now().toString());
                    try {
                        // An H2 integrity constraint violation on insert is reported as
                        // ALREADY_PRESENT_IN_MONITORING_TABLE.
                        dbContext.table("ports_watch").setEntity(portsWatchTable).insert();
                    } catch (JdbcSQLIntegrityConstraintViolationException sqlIntegrity) {
                        LOG.error("addToMonitorTable(): handled SQLIntegrity ", sqlIntegrity);
                        returnMsg.setRespCode(ErrorCode.ALREADY_PRESENT_IN_MONITORING_TABLE);
                    }

                } else {
                    LOG.error("addToMonitorTable(): device not present");
                    returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
                }
            } else {
                LOG.error("addToMonitorTable(): row count cannot be more than 20");
                returnMsg.setRespCode(ErrorCode.MULTIPLE_PORTS_MONITOR_MAX_REACHED);
            }


        } catch (SQLException se) {
            LOG.error("addToMonitorTable(): handled SQLException ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("addToMonitorTable(): handled general Exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return returnMsg;
    }


    /**
     * method that returns the ports monitor table from the database
     *
     * @param siteId
     * @param deviceSerial
     * @return Msg returnMsg
     */
    @Override
    public Msg getPortsMonitorTable(Long siteId, String deviceSerial) {
        Msg returnMsg = new Msg();
        List<HashMap<String, Object>> portsWatchTableReturnList = new ArrayList<>();
        try {

            // Builds the ports watch view for one device: each stored row is combined with the
            // neighbor attached to that port and with the site profiles that use its VLANs.
            List<PortsWatchTable> portsWatchTableList = dbContext.table("ports_watch").whereEq("site_id", siteId).andEq("switch_serial", deviceSerial).selectList("*", PortsWatchTable.class);
            // Rows are processed in a parallel stream. A row whose lookups throw SQLException is
            // dropped from the result and sets DB_EXCEPTION, while any other exception ends the
            // whole stream and the table comes back empty with UNKONOW_ERROR.
            portsWatchTableReturnList = portsWatchTableList.parallelStream().map(portsWatchTable -> {
                HashMap<String, Object> portsWatchRow = new HashMap<>();
                try {
                    // Router neighbors are looked up by a port string made of "lan" and the port
                    // id; switch neighbors are looked up by the port id itself.
                    String portStr = "lan"+portsWatchTable.getPortId();
                    // The same device row is fetched again for each watched port.
                    Device d1 = Config.db1.table("device").whereEq("serial", deviceSerial).selectItem("*", Device.class);
                    Neighbor neighbor = new Neighbor();
                    if (d1.getDeviceType().equals("Router")) {
                    neighbor = dbContext.table("neighbor").whereEq("serial", portsWatchTable.getSwitchSerial()).andEq("port_str", portStr)
                            .andEq("client_type", 1).selectItem("*", Neighbor.class);
                    LOG.info("neighbor===== "+neighbor);
                    } else {
                           neighbor = dbContext.table("neighbor").whereEq("serial", portsWatchTable.getSwitchSerial()).andEq("port_id", portsWatchTable.getPortId()).selectItem("*", Neighbor.class);

                    }
                    portsWatchRow.put("portId", portsWatchTable.getPortId());
                    portsWatchRow.put("portName", portsWatchTable.getPortName());
                    portsWatchRow.put("rootPortNum", portsWatchTable.getRootPortNum());
                    portsWatchRow.put("linkSpeed", portsWatchTable.getLinkSpeed());
                    portsWatchRow.put("linkStatus", portsWatchTable.getLinkStatus());
                    portsWatchRow.put("txBitrate", portsWatchTable.getTxBitrate());
                    portsWatchRow.put("txBitratePercent", portsWatchTable.getTxBitratePercent());
                    portsWatchRow.put("rxBitrate", portsWatchTable.getRxBitrate());
                    portsWatchRow.put("rxBitratePercent", portsWatchTable.getRxBitratePercent());
                    portsWatchRow.put("rxErrors", portsWatchTable.getRxError());
                    portsWatchRow.put("txErrors", portsWatchTable.getTxError());
                    portsWatchRow.put("txPacketDrop", portsWatchTable.getTxPacketDrop());
                    portsWatchRow.put("rxPacketDrop", portsWatchTable.getRxPacketDrop());
                    portsWatchRow.put("updateTime", portsWatchTable.getUpdateTime());
                    portsWatchRow.put("powerUsage", portsWatchTable.getPowerUsage());
                    portsWatchRow.put("errorCode", portsWatchTable.getErrorCode());
                    // Empty strings replace missing neighbor fields.
                    portsWatchRow.put("host", Objects.requireNonNullElse(neighbor.getHostName(), ""));
                    portsWatchRow.put("remotePortId",Objects.requireNonNullElse(neighbor.getRemotePortId(),""));
                    portsWatchRow.put("hostIp",Objects.requireNonNullElse(neighbor.getHostIpAddress(),""));
                    portsWatchRow.put("hostMac",Objects.requireNonNullElse(neighbor.getHostMacAddress(),""));


                    Set<Integer> vlanIdList = new HashSet<>();
                    try {
                        // A VLAN list that does not parse sets DATA_PARSE_ERROR on the response,
                        // and the row is still returned, with an empty VLAN set.
                        vlanIdList.addAll(portsWatchTable.getVlanIdListAsList());
                    } catch (NumberFormatException np) {
                        LOG.error("getMonitoring(): handled NumberFormatException for portId[{}] : {}", deviceSerial, portsWatchTable.getPortId(), np);
                        returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
                    }
                    portsWatchRow.put("vlanIdList", vlanIdList);
                    //getting profile-vlan mapping
                    List<SiteProfile> siteProfileList = dbContext.table("siteprofile").whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                    // A profile is listed when its data, audio or control VLAN is one of the
                    // port's VLANs and its name is not blank. Example: port VLANs 10 and 20 with a
                    // profile whose audio VLAN is 20 list that profile.
                    List<String> profileNameList = siteProfileList.parallelStream()
                            .filter(siteProfile -> vlanIdList.contains(siteProfile.getVlanId()) || vlanIdList.contains(siteProfile.getAudioVlanId()) || vlanIdList.contains(siteProfile.getControlVlanId()))
                            .map(SiteProfile::getProfileName)
                            .filter(profileName -> !profileName.isBlank())
                            .collect(Collectors.toList());
                    portsWatchRow.put("profileNameList", profileNameList);

                    //Vlan-Profile mapping
                    Map<Integer, String> vlanProfileMap = networkMonitoringService.getVlanIdProfileMapping(siteProfileList, new ArrayList<>(vlanIdList));
                    portsWatchRow.put("vlanProfileMap", vlanProfileMap);

                    return portsWatchRow;
                } catch (SQLException se) {

                    LOG.error("getMonitoring(): handled SQLException for portId[{}] : {}", deviceSerial, portsWatchTable.getPortId(), se);
                    returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
                    return null;
                }
            }).filter(Objects::nonNull).collect(Collectors.toList());


        } catch (SQLException se) {
            LOG.error("getMonitoring(): handled SQLException ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("getMonitoring(): handled general Exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        returnMsg.put("portsWatchTable", portsWatchTableReturnList);
        return returnMsg;
    }


    /**
     * Method that removes ports from the monitoring table
     *
     * @param siteId
     * @param deviceSerial
     * @param portId
     * @return Msg returnMsg
     */
    @Override
    public Msg removePortsFromMonitorTable(Long siteId, String deviceSerial, String portId) {
        Msg returnMsg = new Msg();
        boolean isDeleted = false;
        try {
            // isDeleted is true only when exactly one row was removed; no match gives false with a
            // success code.
            int deletedRowCount = dbContext.table("ports_watch").whereEq("site_id", siteId).andEq("switch_serial", deviceSerial).andEq("port_id", portId).delete();
            isDeleted = deletedRowCount == 1;

        } catch (SQLException e) {
            LOG.error("removePortsFromMonitoring(): handled SQL Exception ", e);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("removePortsFromMonitoring(): handled general Exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        returnMsg.put("isDeleted", isDeleted);
        return returnMsg;
    }





    /**
     * add to monitor table for selecting port status.
     *
     * @param siteId
     * @param deviceSerial
     * @param portName
     * @param portId
     * @return
     */

    @Override
    public Msg addLinkPortToMonitor(Long siteId, String deviceSerial, String portName, int portId) {
        // Adds one port to the site's link port monitor. It checks the site, the per-site limit
        // and that the device is online, reads the port's current counters from the device,
        // inserts the row, and restarts the site's schedule with isAddToMonitor set so existing
        // figures are not reset. A device type matching neither branch below inserts nothing and
        // still returns success.
        Msg msg = new Msg();
        try {
            //validating input site exists in DB
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            long linkPortCount = dbContext.table("link_port_monitor").whereEq("site_id", siteId).selectCount();
            // The count must be below Constants.LINK_PORT_MONITOR_MAX_LIMIT; at the limit,
            // LINK_PORT_MONITOR_MAX_REACHED is returned.
            if (linkPortCount >= Constants.LINK_PORT_MONITOR_MAX_LIMIT) {
                LOG.error("Link Port Monitoring count {}, exceeded the limit {}.", linkPortCount, Constants.LINK_PORT_MONITOR_MAX_LIMIT);
                throw new FlowException(ErrorCode.LINK_PORT_MONITOR_MAX_REACHED);
            }
            Device device = dbContext.table("device").whereEq("site_id", siteId)
                    .andEq("serial", deviceSerial).andEq("failed_login", 0).andEq("status", 1)
                    .selectItem("*", Device.class);
            LOG.debug("Device info: {}", device);
            if (device == null || device.getSerial() == null) {
                LOG.error("Device not exists in DB: deviceSerial: {}", deviceSerial);
                throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
            }
            LinkPortMonitor lpm = new LinkPortMonitor();
            lpm.setSiteId(siteId);
            lpm.setSerial(deviceSerial);
            lpm.setDeviceName(device.getSystemName());
            lpm.setDeviceModel(device.getSwitchModel());
            lpm.setPortName(portName);
            lpm.setPortId(portId);
            // One statistics call both checks that the port answers and supplies the first values
            // for the new row.
            Msg swResponse = switchInterface.portStatisticsPerPort(deviceSerial, portId);
            if (swResponse.getResp().getRespCode() != 0) {
                LOG.error("Failed to get the link port data from device: {}", deviceSerial);
                throw new FlowException(ErrorCode.LINK_PORT_FETCH_DATA_FAILED);
            }
            Device d1 = Config.db1.table("device").whereEq("serial", deviceSerial).selectItem("*", Device.class);
            String switch1Devicetype = d1.getDeviceType();
            // The router branch matches "Router" exactly; the switch branch accepts "Switch"
            // exactly or "SmartSwitch" ignoring case.
            if (switch1Devicetype.equals("Router")) {
                // Router counters come from portStats.trafficStats.wiredPortStats. The entry used
                // is the one whose Port equals the port string of the neighbor row found for this
                // device with status 1, not the requested port id.
                ONode oNodeRouterMode = (ONode.load(swResponse)).get("portStats").get("trafficStats").get("wiredPortStats");
                Neighbor neighbor = Config.db1.table("neighbor").whereEq("serial", device.getSerial()).andEq("status", 1).selectItem("*", Neighbor.class);
                String port = neighbor.getPortStr();
                for (ONode y : oNodeRouterMode.asArray().ary()) {
                    if (y.get("Port").equals(port)) {
                        lpm.setTxErrors(y.get("TxError").getInt());
                        lpm.setTxDroppedPackets(y.get("TxDrop").getInt());
                        lpm.setRxErrors(y.get("RxError").getInt());
                        lpm.setRxDroppedPackets(y.get("RxDrop").getInt());

                        // The insert and the restart run inside the loop, once for each matching
                        // entry.
                        try {
                            dbContext.table("link_port_monitor").setEntity(lpm).insert();
                        } catch (Exception e1) {
                            LOG.info("link_port_monitor error"+e1);
                            throw new FlowException(ErrorCode.DB_EXCEPTION);
                        }
                        LinkPortMonitor lpmFromDBUp1 = null;
                        try {
                            lpmFromDBUp1 = dbContext.table("link_port_monitor")
                                    .whereEq("site_id", siteId).andEq("serial", deviceSerial).andEq("port_id", portId)
                                    .selectItem("*", LinkPortMonitor.class);
                        } catch (Exception e1) {
                            LOG.info("link_port_monitor error"+e1);
                        }
                        LOG.debug("lpmFromDB info, after final update: {}", lpmFromDBUp1);
                        startLinkPortMonitoring(siteId, true);
                    }
                }
            }
            if (switch1Devicetype.equals("Switch") || switch1Devicetype.equalsIgnoreCase("SmartSwitch")){
                ONode oNode = ONode.load(swResponse).get("portStatistics").get("rows");
                // Exactly one statistics row is expected for a single port; any other count is
                // treated as a failed fetch.
                if (oNode.asArray().count() != 1) {
                    LOG.error("Failed to get the link port data as expected from device: {}", deviceSerial);
                    throw new FlowException(ErrorCode.LINK_PORT_FETCH_DATA_FAILED);
                }
                ONode portData = oNode.asArray().get(0);
                // Missing transmit rate and bandwidth fields default to 0; the other fields are
                // read directly.
                lpm.setTxBitrate(portData.get("outBitRate") != null ? portData.get("outBitRate").getDouble() : 0.0);
                lpm.setTxBwUtil(portData.get("txBwUtil%") != null ? portData.get("txBwUtil%").getInt() : 0);
                lpm.setTxErrors(portData.get("txError").getInt());
                lpm.setTxDroppedPackets(portData.get("outDropPkts").getInt());
                lpm.setRxBitrate(portData.get("inBitRate").getDouble());
                lpm.setRxBwUtil(portData.get("rxBwUtil%").getInt());
                lpm.setRxErrors(portData.get("rxError").getInt());
                lpm.setRxDroppedPackets(portData.get("inDropPkts").getInt());
                dbContext.table("link_port_monitor").setEntity(lpm).insert();
                LinkPortMonitor lpmFromDBUp = dbContext.table("link_port_monitor")
                        .whereEq("site_id", siteId).andEq("serial", deviceSerial).andEq("port_id", portId)
                        .selectItem("*", LinkPortMonitor.class);
                LOG.debug("lpmFromDB info, after final update: {}", lpmFromDBUp);
                // Restarting picks up the new row, because the scheduled task works on the list
                // read at start time.
                startLinkPortMonitoring(siteId, true);
            }
        } catch (SQLException e) {
            LOG.error("addLinkPortToMonitor(): SQL Exception: ", e);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * Scheduler to get the link port monitoring data, for every 3 secs
     *
     * @param siteId
     * @return
     */
    @Override
    public Msg startLinkPortMonitoring(Long siteId, boolean isAddToMonitor) {
        // Validates the site, optionally zeroes every monitored row with error flag 0, stops any
        // running schedule, and starts a new one that calls watchListlinkPortMonitor every 3
        // seconds with the rows read now. Rows added or deleted later are seen only after another
        // start, which is why addLinkPortToMonitor calls this.
        Msg msg = new Msg();
        try {
            //validating input site exists in DB
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            List<LinkPortMonitor> lpmList = dbContext.table("link_port_monitor").whereEq("site_id", siteId).selectList("*", LinkPortMonitor.class);

            // A plain start clears old figures; a start that follows an add keeps them.
            if(!isAddToMonitor)
            {
                for (LinkPortMonitor lpm : lpmList) {
                    linkPortDBDataReset(lpm, 0);
                }
            }
            // stop the running scheduled thread
            stopLinkPortMonitoring(siteId);
            // starts scheduled thread to get data
            if (linkPortMonitorExecutorService == null) {
                // stopLinkPortMonitoring has just set the field to null for a valid site, so a new
                // executor is normally created here on each start.
                LOG.info("startLinkPortMonitoring -> creating new LinkPortMonitorExecutorService.");
                linkPortMonitorExecutorService = Executors.newScheduledThreadPool(1);
            }

            // The lambda captures lpmList, so each run works on this snapshot; a row deleted
            // afterwards stays in it, and its updates then match no row.
            linkPortMonitorExecutorService.scheduleAtFixedRate(() -> watchListlinkPortMonitor(siteId, lpmList),
                    0, 3, TimeUnit.SECONDS);
        } catch (SQLException e) {
            LOG.error("startLinkPortMonitoring(): SQL Exception: ", e);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("startLinkPortMonitoring(): Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * Fetches the statistics of the monitored link ports of online devices and stores them in the db
     *
     * @param siteId
     * @param lpmList
     */
    private void watchListlinkPortMonitor(Long siteId, List<LinkPortMonitor> lpmList) {

        // One run of the link port monitor. It splits the snapshot rows into online and offline
        // devices and zeroes offline rows with error flag 1. It then fetches port configurations
        // for online switches and runs one task per online row through MultiThreadImpl, reading
        // the port's statistics and writing them back.
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<Device> deviceList = new ArrayList<>();
        ArrayList<LinkPortMonitor> onlineLPMList = new ArrayList<>();

        try {
            // Online means in the site, with a serial that is neither empty nor the fixed excluded
            // value, failed_login 0, a type other than "AP", and status 1.
            deviceList =
                    dbContext.table("device").whereEq("site_id", siteId).andNeq("serial", "").andNeq("serial", "_____")
                            .andEq("failed_login", 0).andNeq("device_type", "AP").andEq("status", 1)
                            .selectList("*", Device.class);
            LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: deviceList: {}", deviceList);

            List<String> onlineDevices = deviceList.stream().map(Device::getSerial).collect(Collectors.toList());
            LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: onlineDevices: {}", onlineDevices);

            //resetting db values for offline device
            for (LinkPortMonitor lpm : lpmList) {
                // An online row is refreshed with the device's current system name, and the
                // refreshed copy is used from here on.
                if (onlineDevices.contains(lpm.getSerial())) {
                    LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: onlineDevices contains serial: {}", lpm.getSerial());
                    // resetting deviceName(systemName) to latest before making any changes to DB, in case systemName changes from previously added.
                    onlineLPMList.add(linkPortDBOnlineDeviceDataReset(lpm));
                }
                else {
                    LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: onlineDevices not contains serial: {}", lpm.getSerial());

                    // reset all db values to 0 when device is offline & error code 1
                    linkPortDBDataReset(lpm, 1);
                }
            }
            LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: onlineLPMList: {}", onlineLPMList);

        } catch (SQLException e) {
            LOG.error("startLinkPortMonitoring(): SQL Exception: ", e);
            e.printStackTrace();
        }

        // Rows are skipped when the fixed model string starts with the row's model, which also
        // skips rows with an empty model. Configurations are fetched once per remaining serial, in
        // parallel.
        Set<String> devices = onlineLPMList.stream().filter(lpm -> !"PR460X".startsWith(lpm.getDeviceModel())).map(LinkPortMonitor::getSerial).collect(Collectors.toSet());
        List<Msg> swcfgPortForAllDevices = devices.parallelStream().map(eachDevice -> switchInterface.fetchSwitchPortList(eachDevice)).collect(Collectors.toList());


        //Add a callable per online link port
        for (LinkPortMonitor lpm : onlineLPMList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("TopologyServiceImpl: watchListlinkPortMonitor: lpm device serial: {}", lpm.getSerial());
                    Msg swResponse = new Msg();
                    // The reply starts as a failure and stays one unless the switch path below
                    // replaces it.
                    swResponse.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                    Device checkDeviceType = Config.db1.table("device").whereEq("serial", lpm.getSerial()).selectItem("*", Device.class);
                    // Routers skip the configuration check and go straight to the statistics fetch
                    // further down.
                    if (!checkDeviceType.getDeviceType().equalsIgnoreCase("Router")){
                    Optional<Msg> swcfgPortResponse = swcfgPortForAllDevices.stream()
                            .filter(msg -> msg.getResp().getRespCode() == 0)
                            .filter(msg -> msg.get("serial").toString().equals(lpm.getSerial()))
                            .findFirst();

                    if (swcfgPortResponse.isPresent()) {
                        SwcfgFanout swcfgFanout = ONode.deserialize(ONode.stringify(swcfgPortResponse.get().get("switchPortConfig")), SwcfgFanout.class);

                        // The same filter as in the ports watch run removes ports that share a
                        // root with the fanned-out members; then the port with this id and the
                        // highest rootPortNum is chosen.
                        Set<Integer> allRootPortNumSet = swcfgFanout.getOnlyFannedOutMembers().stream().map(SwcfgFanout.Fanout::getRootPortNum).collect(Collectors.toSet());
                        swcfgFanout.getAllPorts().removeIf(fanout -> allRootPortNumSet.contains(fanout.getRootPortNum()));

                        Optional<SwcfgFanout.Fanout> optionalSwcfg = swcfgFanout.getAllPorts().stream().filter(eachPort -> lpm.getPortId() == eachPort.getPortNum()).max(Comparator.comparing(SwcfgFanout.Fanout::getRootPortNum));

                        // A LAG port is read even without a configuration entry, and its
                        // root_port_num is then stored as -1.
                        if (optionalSwcfg.isPresent() || lpm.getPortName().toLowerCase().startsWith("lag")) {
                            swResponse = switchInterface.portStatisticsPerPort(lpm.getSerial(), lpm.getPortId());
                            if (swResponse.getResp().getRespCode() == 0) {
                                ONode oNode = ONode.load(swResponse).get("portStatistics").get("rows");

                                // The update needs exactly one row; otherwise nothing is written
                                // and this step sets no error flag.
                                if (oNode.asArray().count() == 1) {
                                    ONode portData = oNode.asArray().get(0);
                                    dbContext.table("link_port_monitor")
                                            .whereEq("site_id", siteId).andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                                            .set("tx_bitrate", portData.get("outBitRate").getDouble())
                                            .set("tx_bw_util", portData.get("txBwUtil%").getInt())
                                            .set("tx_errors", portData.get("txError").getLong())
                                            .set("tx_dropped_packets", portData.get("outDropPkts").getLong())
                                            .set("rx_bitrate", portData.get("inBitRate").getDouble())
                                            .set("rx_bw_util", portData.get("rxBwUtil%").getInt())
                                            .set("rx_errors", portData.get("rxError").getLong())
                                            .set("rx_dropped_packets", portData.get("inDropPkts").getLong())
                                            .set("root_port_num", optionalSwcfg.map(SwcfgFanout.Fanout::getRootPortNum).orElse(-1))
                                            .set("is_error_occurred", 0)
                                            .update();
                                    LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: lpm after update with success: ");
                                }
                            }
                            else {
                                LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: lpm after update with failure due to resp failure for portStatisticsPerPort(): ");
                                // Failures in this step zero the row's figures and set
                                // is_error_occurred to 1.
                                linkPortDBDataReset(lpm, 1);
                            }
                        }
                        else {
                            LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: lpm after update with failure due to missing due to missing port in swcfg : ");
                            linkPortDBDataReset(lpm, 1);
                        }
                    }
                    else {
                        LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: lpm after update with failure due to missing swcfgPortsResponse: ");
                        linkPortDBDataReset(lpm, 1);
                    }
                    }
                    // Read back only for the debug log at the end.
                    LinkPortMonitor linkPortMonitorDb = dbContext.table("link_port_monitor")
                            .whereEq("site_id", siteId).andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                            .selectItem("*", LinkPortMonitor.class);

                    // Fetch the port statistics again & update the table per device type
                    Msg swResponse1 = switchInterface.portStatisticsPerPort(lpm.getSerial(), lpm.getPortId());
                    // A second statistics call is made for every online row, routers included, and
                    // its result is written in the shape of the device type; a failure here zeroes
                    // the row with error flag 1.
                    if (swResponse1.getResp().getRespCode() == 0) {
                        Device d1 = Config.db1.table("device").whereEq("serial", lpm.getSerial()).selectItem("*", Device.class);
                        String switch1Devicetype = d1.getDeviceType();
                        // Routers match the wiredPortStats entry against the port string of the
                        // device's neighbor row with status 1, as when the port was added, and
                        // only error and drop counters are updated. A database error on this
                        // update is caught and ignored.
                        if (switch1Devicetype.equals("Router")) {
                            ONode oNodeRouterMode = (ONode.load(swResponse1)).get("portStats").get("trafficStats").get("wiredPortStats");
                            Neighbor neighbor = Config.db1.table("neighbor").whereEq("serial", lpm.getSerial()).andEq("status", 1).selectItem("*", Neighbor.class);
                            String port = neighbor.getPortStr();
                            oNodeRouterMode.asArray().forEach(y -> {
                                if (y.get("Port").equals(port)) {
                                    try {
                                        dbContext.table("link_port_monitor")
                                                .whereEq("site_id", siteId).andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                                                .set("tx_errors", y.get("TxError").getInt())
                                                .set("tx_dropped_packets", y.get("TxDrop").getInt())
                                                .set("rx_errors", y.get("RxError").getInt())
                                                .set("rx_dropped_packets", y.get("RxDrop").getInt())
                                                .set("is_error_occurred", 0).update();
                                        LinkPortMonitor lpmFromDBPost1 = dbContext.table("link_port_monitor")
                                                .whereEq("site_id", siteId).andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                                                .selectItem("*", LinkPortMonitor.class);
                                        LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: lpm after update with success: {}", lpmFromDBPost1);
                                    }catch(SQLException e1){

                                    }
                                }
                            });
                        }
                        else {
                            // Switch replies are written again with the same fields as above
                            // except root_port_num; a missing transmit rate or bandwidth defaults
                            // to 0.
                            ONode oNode = ONode.load(swResponse1).get("portStatistics").get("rows");
                            if (oNode.asArray().count() == 1) {
                                ONode portData = oNode.asArray().get(0);
                                dbContext.table("link_port_monitor")
                                        .whereEq("site_id", siteId).andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                                        .set("tx_bitrate", portData.get("outBitRate") != null ? portData.get("outBitRate").getDouble() : 0.0)
                                        .set("tx_bw_util", portData.get("txBwUtil%") != null ? portData.get("txBwUtil%").getInt() : 0)
                                        .set("tx_errors", portData.get("txError").getInt())
                                        .set("tx_dropped_packets", portData.get("outDropPkts").getInt())
                                        .set("rx_bitrate", portData.get("inBitRate").getDouble())
                                        .set("rx_bw_util", portData.get("rxBwUtil%").getInt())
                                        .set("rx_errors", portData.get("rxError").getInt())
                                        .set("rx_dropped_packets", portData.get("inDropPkts").getInt())
                                        .set("is_error_occurred", 0).update();
                                LinkPortMonitor lpmFromDBPost = dbContext.table("link_port_monitor")
                                        .whereEq("site_id", siteId).andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                                        .selectItem("*", LinkPortMonitor.class);
                                LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: lpm after update with success: {}", lpmFromDBPost);
                            }
                        }
                    } else {
                        linkPortDBDataReset(lpm, 1);
                        LinkPortMonitor lpmFromDBElse = dbContext.table("link_port_monitor")
                                .whereEq("site_id", siteId).andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                                .selectItem("*", LinkPortMonitor.class);
                        LOG.debug("TopologyServiceImpl: watchListlinkPortMonitor: lpm after update with failure: {}",
                                lpmFromDBElse);
                    }
                    LOG.debug("LinkPortMonitor {}", linkPortMonitorDb);
                    // Returns the first fetch's reply, which for routers stays the initial
                    // failure.
                    return swResponse;
                }
            };
            callableArrayList.add(callable);
        }

        multiThread.createFutureTask(callableArrayList);
    }

    /**
     * Zeroes all rate, bandwidth, error and drop columns of one row and sets is_error_occurred to
     * the given value: 0 on a manual restart, and 1 when the device is offline or a fetch failed.
     * Returns the row as read back.
     */
    private LinkPortMonitor linkPortDBDataReset (LinkPortMonitor lpm, int errorStatus) throws SQLException {
        dbContext.table("link_port_monitor").whereEq("site_id", lpm.getSiteId())
                .andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                .set("tx_bitrate", 0.0d)
                .set("tx_bw_util", 0)
                .set("tx_errors", 0)
                .set("tx_dropped_packets", 0)
                .set("rx_bitrate", 0.0d)
                .set("rx_bw_util", 0)
                .set("rx_errors", 0)
                .set("rx_dropped_packets", 0)
                .set("is_error_occurred", errorStatus)
                .update();

        LinkPortMonitor updatedLPM = dbContext.table("link_port_monitor")
                .whereEq("site_id", lpm.getSiteId()).andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                .selectItem("*", LinkPortMonitor.class);
        return updatedLPM;
    }

    private LinkPortMonitor linkPortDBOnlineDeviceDataReset(LinkPortMonitor lpm) throws SQLException {
        // Copies the device's current system name into the row so the table follows renames; the
        // caller has already checked that the device is online.
        Device device = dbContext.table("device").whereEq("site_id", lpm.getSiteId())
                .andEq("serial", lpm.getSerial()).andEq("status", 1).andEq("failed_login", 0)
                .selectItem("*", Device.class);
        dbContext.table("link_port_monitor").whereEq("site_id", lpm.getSiteId())
                .andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                .set("device_name", device.getSystemName())
                .update();

        LinkPortMonitor updatedLPM = dbContext.table("link_port_monitor")
                .whereEq("site_id", lpm.getSiteId()).andEq("serial", lpm.getSerial()).andEq("port_id", lpm.getPortId())
                .selectItem("*", LinkPortMonitor.class);
        return updatedLPM;
    }



    /**
     * stop the scheduler to get the data for every 3 secs
     *
     * @param siteId
     * @return
     */
    @Override
    public Msg stopLinkPortMonitoring(Long siteId) {
        // Validates the site and stops the shared link port executor. The site id does not pick
        // which schedule stops, and setting the field to null makes the next start create a new
        // executor.
        Msg msg = new Msg();
        try {
            //validating input site exists in DB
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            if (linkPortMonitorExecutorService != null) {
                linkPortMonitorExecutorService.shutdownNow();
                linkPortMonitorExecutorService = null;
            }
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }

        return msg;
    }

    /**
     * get link port monitoring table data
     *
     * @param siteId
     * @return
     */
    @Override
    public Msg getLinkPortMonitoringData(Long siteId) {
        Msg msg = new Msg();
        try {
            //validating input site exists in DB
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            // Returns the site's rows under data.linkPortWatchTable; with no rows, the message has
            // no data entry.
            List<LinkPortMonitor> lpmList =
                    dbContext.table("link_port_monitor").whereEq("site_id", siteId).selectList("*", LinkPortMonitor.class);
            if (lpmList != null && !lpmList.isEmpty()) {
                Set<String> serialList = lpmList.stream().map(LinkPortMonitor::getSerial).collect(Collectors.toSet());
                List<Device> deviceList = dbContext.table("device").whereIn("serial", serialList).selectList("*", Device.class);

                Map map = new HashMap();
                for (LinkPortMonitor lpm : lpmList) {
                    // A row with an empty model takes the device's current model in the response
                    // only; the stored row is not changed.
                    if (lpm.getDeviceModel().isEmpty()) {
                        Optional<String> ifSwitchModel = deviceList.stream().filter(device-> device.getSerial().equals(lpm.getSerial())).map(Device::getSwitchModel).findFirst();
                        if(ifSwitchModel.isPresent()) {
                            LOG.error("updated switch model for device: {}", lpm.getSerial());
                            lpm.setDeviceModel(ifSwitchModel.get());
                        }
                        else
                            LOG.error("missing switch model for device: {}", lpm.getSerial());
                    }
                }
                map.put("linkPortWatchTable", lpmList);
                msg.put("data", map);
            }
        } catch (SQLException e) {
            LOG.error("addLinkPortToMonitor(): SQL Exception: ", e);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * delete link port monitoring entry from db
     *
     * @param id
     * @return
     */
    @Override
    public Msg deleteLinkPortMonitoring(Long id) {
        Msg msg = new Msg();
        try {
            // A missing id is reported as LINK_PORT_MONITOR_ENTRY_NOT_FOUND. A running schedule
            // keeps its snapshot, and its updates for the deleted row match nothing.
            boolean checkEntry = dbContext.table("link_port_monitor").whereEq("id", id).selectExists();
            if (!checkEntry) {
                throw new FlowException(ErrorCode.LINK_PORT_MONITOR_ENTRY_NOT_FOUND);
            }
            dbContext.table("link_port_monitor").whereEq("id", id).delete();
        } catch (SQLException e) {
            LOG.error("deleteLinkPortMonitoring(): SQL Exception: ", e);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * get siteId list of ports watch table
     *
     * @param siteId
     * @return
     */
    @Override
    public List<PortsWatchTable> getTopologyPortsWatchTable(Long siteId) {
        List<PortsWatchTable> topologyPortsWatchTable = new ArrayList<>();
        try {
            // A database error is logged and an empty list is returned.
            topologyPortsWatchTable =
                    dbContext.table("ports_watch").whereEq("site_id", siteId).selectList("*", PortsWatchTable.class);
        } catch (SQLException e) {
            LOG.error("topologyPortsWatchTable SQLException: ", e);
        }
        return topologyPortsWatchTable;
    }

    /**
     * get siteId list of link port monitored ports
     *
     * @param siteId
     * @return
     */
    @Override
    public List<LinkPortMonitor> getLinkPortMonitoringPortsForRestore(Long siteId) {
        List<LinkPortMonitor> lpmList = new ArrayList<>();
        try {
            // The figures on the returned objects are zeroed in memory only; the stored rows keep
            // their values.
            lpmList = dbContext.table("link_port_monitor").whereEq("site_id", siteId).selectList("*",
                    LinkPortMonitor.class);

            // the monitoring values of the returned entries are set to 0
            lpmList.forEach(lpm -> {
                lpm.setRxBitrate(0.0);
                lpm.setRxBwUtil(0);
                lpm.setRxDroppedPackets(0L);
                lpm.setRxErrors(0L);
                lpm.setTxBitrate(0.0);
                lpm.setTxBwUtil(0);
                lpm.setTxDroppedPackets(0L);
                lpm.setTxErrors(0L);
            });

        } catch (SQLException e) {
            LOG.error("TopologyServiceImpl getLinkPortMonitoringPorts SQLException: ", e);
        }

        return lpmList;
    }


    @Override
    public void deleteTopologyMonitoringEntries(Long siteId) {
        try {
            // Deletes link port rows before ports watch rows. If the first delete fails the second
            // is skipped, and running schedulers are not stopped.
            dbContext.table("link_port_monitor").whereEq("site_id", siteId).delete();
            dbContext.table("ports_watch").whereEq("site_id", siteId).delete();
        } catch (SQLException e) {
            LOG.error("TopologyServiceImpl deleteTopologyMonitoringEntries SQLException: ", e);
        }
    }
    @Override
    public Msg stpList(Long siteId) {


        // Collects, for each online switch or router in the site, the numbers of the ports that
        // its STP status reports as backup or alternate, and returns them as PortIdList, mapping
        // serial to port numbers. A device whose STP call fails gets no entry.
        Msg portData = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> portList = new ArrayList<>();
        Msg portData1 = new Msg();
        try {

            // Device types are matched with an IN list of exactly "Switch" and "Router".
            List<Device> deviceList =
                    dbContext.table("device").whereEq("site_id", siteId).andEq("status", 1)
                            .andEq("failed_login", 0).andIn("device_type", Arrays.asList("Switch", "Router"))
                            .selectList("*", Device.class);
            LOG.info("devicelist from db stp {}",deviceList);
			for (Device d: deviceList) {
                LOG.info("enter into for loop {}",d);
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                    ArrayList<Integer> PortIdList = new ArrayList<>();
                    Msg portStats = switchInterface.stpPortInfo(d.getSerial());
                    // The reply is deserialised before its code is checked.
                    StpPortInfo Pts = ONode.deserialize(ONode.stringify(portStats.get("stpPortInfo")), StpPortInfo.class);

                        if (portStats.getResp().getRespCode() == 0) {
                            // Ports are collected only when the protocol text contains "IEEE
                            // 802.1w"; otherwise the device gets an empty list.
                            if (Pts.getProtocol().contains("IEEE 802.1w")) {
                                Pts.getPortList().forEach(portStatus -> {
                                    // A port counts when its STP mode contains "enable" and its
                                    // role contains "backup" or "alternate".
                                    if(portStatus.getStpMode().contains("enable")) {
                                        if (portStatus.getRole().contains("backup") || portStatus.getRole().contains("alternate")) {
                                            // A port name without a slash is treated as a LAG: the
                                            // device's LAG groups are fetched, and the member port
                                            // numbers of the group whose portNum equals this port
                                            // id are added. A name with a slash adds its own port
                                            // id. The LAG groups are fetched again for every such
                                            // port.
                                            if (!portStatus.getPortName().contains("/")) {
                                                Msg lagInfo = switchInterface.fetchSwitchLagGroup(d.getSerial());
                                                List<SwitchConfigLagGroup> switchConfig = (List<SwitchConfigLagGroup>) ONode.deserialize(ONode.stringify(lagInfo.get("switchConfigLagGroup")), new ArrayList<SwitchConfigLagGroup>() {
                                                }.getClass());
                                                for (SwitchConfigLagGroup eachLagData : switchConfig) {
                                                    if (portStatus.getPortid() == eachLagData.getPortNum()) {
                                                        PortIdList.addAll(eachLagData.getMembers());
                                                        LOG.info("PortIdList {}", PortIdList);
                                                        break;

                                                    }
                                                }

                                            } else {
                                                PortIdList.add(portStatus.getPortid());
                                            }
                                        }
                                    }
                                });

                            }
                            // The shared result message is written from several tasks at once, so
                            // access is locked on it; its resp entry is removed so only serial
                            // keys remain.
                            synchronized (portData1) {
                                portData1.put(d.getSerial(), PortIdList);
                                portData1.remove("resp");
                            }

                        }
                        return portStats;
                    }
                };
                portList.add(callable);
                LOG.info("portList callable {}", portList.toString());
            }
            multiThread.createFutureTask(portList);
        }
        catch (SQLException e) {
            LOG.error("Exception Error for the stpList ", e);
            portData.setRespCode(ErrorCode.DB_EXCEPTION);
            portData.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        portData.put("PortIdList",portData1);
        return portData;
    }


    @Override
    public Msg vlanIdList(Long siteId) {
        Msg msg = new Msg();
        ArrayList<Integer> vlanId = new ArrayList<>();
        try{
            // Returns one VLAN id per site profile, in row order and with duplicates, reporting a
            // profile VLAN of 0 as 1. Example: profiles with VLANs 0, 10 and 10 give 1, 10, 10.
            List<SiteProfile> vlans = dbContext.table("siteprofile").whereEq("site_id", siteId).selectList("*", SiteProfile.class);
            for (SiteProfile profile : vlans) {
                int vlan = profile.getVlanId();
                if (vlan == 0) {
                    vlan = 1;
                }
                vlanId.add(vlan);
            }
            msg.put("vlanIds", vlanId);
        }
        catch (SQLException e) {
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
            LOG.error("Exception error for the list of vlans", e);
        }
        return msg;
    }
    /**
     * Finds the device for a neighbor. It first takes any device whose all_mac text contains the
     * neighbor's remote port id; if that device has no IP address, it takes the device whose
     * mac_address equals the host MAC instead. Returns that device's serial, or null after a
     * database error.
     */
    private String getSerialByMac(SiteNeighborDTO n) {
        String sn = null;
        try {
            // The LIKE pattern, with % on both sides, matches the id anywhere in the stored MAC
            // list text.
            Device ds = Config.db1.table("device").whereLk("all_mac", "%"+n.getRemotePortId()+"%").selectItem("*", Device.class);
            if (ds.getIpAddress() == null) {
                ds = Config.db1.table("device").whereEq("mac_address", n.getHostMacAddress()).selectItem("*", Device.class);
            }
            if (ds != null)
                sn = ds.getSerial();
        } catch (SQLException e) {

        }
        return sn;
    }

    /**
     * Turns a speed in Mbps into a gigabit label, using the first space-separated token. Whole
     * results lose the decimal and others keep one. Example: "1000 Mbps" gives 1.0 and "1G",
     * "2500" gives "2.5G", and "10" gives 0.01 and "0.0G". Any failure, including an empty string,
     * gives "1G".
     */
    private String mbpsToGbpsConverter(String mbpsString) {
        try {
            String[] parts = mbpsString.split(" ");
            // An empty first token is only logged; parseInt then throws, and the catch returns
            // "1G".
            if (parts.length == 0 || parts[0].isEmpty()) {
                LOG.error("Invalid mbps String input: " + mbpsString);
            }
            int mbps = Integer.parseInt(parts[0]);
            double gbps = mbps / 1000.0;
            String gbpsString = gbps % 1 == 0 ? String.format("%.0fG", gbps) : String.format("%.1fG", gbps);
            return gbpsString;
        } catch (Exception e) {
            LOG.error("Error converting link speed from mbps to gbps with the exception: " + e);
            return "1G";
        }
    }

    /**
     * Asks the router for its interfaces and returns the phsicalStatus text of the one whose
     * ifname equals the neighbor's port string. Returns null when the call fails, no interface
     * matches or anything throws.
     */
    private String getLinkSpeed(String serial, String neighborPostStr) {
        try {
            //get router port status for linkSpeed & other details
            Msg m = switchInterface.fetchRouterPortStatus(serial);
            String targetLinkSpeed = null;
            if (m.getResp().getRespCode() == ErrorCode.SUCCESS.getCode()) {
                Object routerPortStatus = m.get("ifConfig");
                // The ifConfig entry is cast straight to a list of maps, so it must already have
                // that form in the reply.
                List<Map<String, Object>> interfaces = (List<Map<String, Object>>) routerPortStatus;
                for (Map<String, Object> iface : interfaces) {
                    String ifname = (String) iface.get("ifname");
                    if (ifname.equals(neighborPostStr)) {
                        targetLinkSpeed = (String) iface.get("phsicalStatus");
                        break;
                    }
                }
            }
            return targetLinkSpeed;
        } catch (Exception e) {
            LOG.error("Error getting link speed with the exception: " + e);
            return null;
        }
    }
}
