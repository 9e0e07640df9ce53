/*
 * Manages DHCP reservations and bindings for a VLAN and the site's inter-VLAN routing rules.
 * Reservation listing, bindings and clearing first find the VLAN's DHCP server through
 * getVlanDhcpServer, which asks each site device through switchInterface and records the matched
 * Dhcp settings in a static field that every instance shares. Adding, deleting and importing
 * reservations forward to switchInterface by serial and turn any non-zero device response code
 * into the Msg of a FlowException. Routing rules live in the vlan_routing_config table, and each
 * add or delete is followed by deviceService.syncVlanRouting for the site.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.CommonDhcpServerReservation;
import com.torvilor.avcontroller.dto.DhcpBindings;
import com.torvilor.avcontroller.dto.DhcpServerReservation;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.VlanRoutingConfigDTO;
import com.torvilor.avcontroller.dto.request.VlanRoutingReq;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Dhcp;
import com.torvilor.avcontroller.pojo.VlanRoutingConfig;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DhcpReservationService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.IPUtil;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jmdns.impl.Utilities;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.core.handle.UploadedFile;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DhcpReservationServiceImpl implements DhcpReservationService {

    private static Logger LOG = LoggerFactory.getLogger(DhcpReservationServiceImpl.class);

    /**
     * Holds whatever DbContext Config.db1 referenced when this instance was created.
     */
    DbContext db1 = Config.db1;
    /**
     * Static, so it is shared by all instances: every getVlanDhcpServer call overwrites it with
     * the matched Dhcp settings or with null.
     */
    public static Dhcp lastDDhcpServer = null;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    DeviceService deviceService;

    @Inject
    NeighborService neighborService;

    /**
     * Returns the first listed device whose DHCP settings for this VLAN report type 3, so list
     * order decides between several candidates. Only online, logged-in switches and routers of
     * the site are asked.
     */
    @Override
    public Device getVlanDhcpServer(Long siteId, int vlanid) {
        Dhcp fetchdhcp;
        try {
            List<Device> devicedtolist = db1.table("device").whereEq("site_id", siteId).andEq("status", 1).andEq("failed_login", 0).andIn("device_type", List.of("Switch", "Router")).selectList("*", Device.class);
            if (devicedtolist != null && devicedtolist.size() > 0) {
                for (Device d : devicedtolist) {
                    // Devices are queried one at a time and the loop stops at the first match, so
                    // one device call is made per candidate until a server is found.
                    fetchdhcp = switchInterface.fetchdhcp(d, vlanid);
                    // A null result or any other type value moves on to the next device.
                    if (fetchdhcp != null && fetchdhcp.getDhcpType() == 3) {
                        lastDDhcpServer = fetchdhcp;
                        return d;
                    }
                }
            } else {
                // Cleared on every no-match path so that a match from an earlier call is not left
                // behind.
                lastDDhcpServer = null;
                return null;
            }
        } catch (SQLException throwables) {
            // A database failure is reported the same way as a VLAN with no DHCP server: a null
            // return.
            throwables.printStackTrace();
            lastDDhcpServer = null;
            return null;
        }
        lastDDhcpServer = null;
        return null;
    }

    @Override
    public Msg list(Long siteId, int vlanId) {
        Msg msg = new Msg();
        List<CommonDhcpServerReservation> reservations = new ArrayList<>();
        Device vlanDhcpServer = getVlanDhcpServer(siteId, vlanId);
        if (vlanDhcpServer != null) {
            Msg reservations1 = switchInterface.getReservations(vlanDhcpServer, vlanId);
            // Routers answer under "staticLease" already in the common shape; switches answer
            // under "dhcpServerReservation" and are converted field by field below.
            if (vlanDhcpServer.getDeviceType().equalsIgnoreCase("Router") ) {
                reservations = ONode.deserialize(ONode.stringify(reservations1.get("staticLease")), new ArrayList<CommonDhcpServerReservation>() {
                }.getClass());
            } else {
                List<DhcpServerReservation> tmpReservations = ONode.deserialize(ONode.stringify(reservations1.get("dhcpServerReservation")), new ArrayList<DhcpServerReservation>() {
                }.getClass());
                if (tmpReservations != null) reservations = tmpReservations.stream().map(reservation ->{
                    CommonDhcpServerReservation dsr = new CommonDhcpServerReservation();
                    String host = reservation.getHost();
                    // A blank host name becomes the placeholder "host", as in importReservation.
                    if(StringUtil.isEmpty(host)){
                        host = "host";
                    }
                    dsr.setHost(host);
                    dsr.setIp(reservation.getIp());
                    dsr.setMac(reservation.getMac());
                    dsr.setVlan(reservation.getVlanId());
                    return dsr;
                }).collect(Collectors.toList());
            }

        }
        // Covers both a VLAN with no server and a deserialization that yields null, so callers
        // always receive a list.
        if (reservations == null) {
            reservations = new ArrayList<>();
        }
        // Reply shape is dhcpserver → {server, reservations}; server is null when no DHCP server
        // was found.
        Map m = new HashMap<>();
        m.put("server", vlanDhcpServer);
        m.put("reservations", reservations);
        msg.put("dhcpserver", m);
        return msg;
    }

    @Override
    public Msg addReservations(String serial, List<CommonDhcpServerReservation> reservations) {
        Msg msg = new Msg();
        try {
            msg = switchInterface.setReservation(serial, reservations);
            // Any non-zero device code is replaced by the generic
            // FAILED_TO_CONFIG_DHCP_RESERVATIONS error, so the device's own message is not
            // returned.
            if (msg.getResp().getRespCode() != 0) {
                throw new FlowException(ErrorCode.FAILED_TO_CONFIG_DHCP_RESERVATIONS);
            }
        }  catch (SQLException e) {
            e.printStackTrace();
            // Here msg is still the empty Msg created above, so only the DB_EXCEPTION code is set.
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            fe.printStackTrace();
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            // The FlowException's Msg replaces the device response entirely.
            msg = fe.getMsg();
        }
        return msg;
    }

    @Override
    public Msg delReservations(String serial, List<CommonDhcpServerReservation> reservations) {
        Msg msg = new Msg();
        try {
            msg = switchInterface.deleteReservations(serial, reservations);
            // Same handling as addReservations, with FAILED_TO_DELETE_DHCP_RESERVATIONS as the
            // error.
            if (msg.getResp().getRespCode() != 0) {
                throw new FlowException(ErrorCode.FAILED_TO_DELETE_DHCP_RESERVATIONS);
            }
        }  catch (SQLException e) {
            e.printStackTrace();
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            fe.printStackTrace();
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }


    @Override
    public Msg importReservation(String serial, int vlanId,UploadedFile file) {
        Msg m = new Msg();
        try{

                byte bytes[] = new byte[0];
                bytes = StreamUtil.readInputStream(file.content);
                // Decoded with the platform default charset.
                String uploadfile = new String(bytes);
                // Removing carriage returns lets CRLF and LF files split into the same lines.
                uploadfile = uploadfile.replaceAll("\r", "");
                String[] split = uploadfile.split("\n");
                List<CommonDhcpServerReservation> list = new ArrayList<>();
                for (String s : split) {
                    String[] split1 = s.split(",");
                    CommonDhcpServerReservation d = new CommonDhcpServerReservation();
                    // Every imported row is stamped with the requested VLAN, whatever the file
                    // contains.
                    d.setVlan(vlanId);
                    String host = split1[0];
                    if(StringUtil.isEmpty(host)){
                        host = "host";
                    }
                    d.setHost(host);
                    d.setMac(split1[1]);
                    d.setIp(split1[2]);
                    // Rows whose third field fails Utilities.isIpAddress are dropped without
                    // error, so a header row such as "host,mac,ip" is skipped.
                    if (Utilities.isIpAddress(d.getIp())) {
                        list.add(d);
                    }
                }
                m = switchInterface.setReservation(serial, list);
            if (m.getResp().getRespCode() != 0) {
                throw new FlowException(ErrorCode.FAILED_TO_CONFIG_DHCP_RESERVATIONS);
            }

        } catch (FlowException fe) {
            fe.printStackTrace();
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            m = fe.getMsg();
        } catch (Exception e) {
            // Any other failure, parse errors included, sets UPLOAD_ERROR on m.
            m.setRespCode(ErrorCode.UPLOAD_ERROR);
        }
        return m;
    }

    @Override
    public Msg bindings(Long siteId, int vlanid) {
        Msg msg = new Msg();
        List<DhcpBindings> reservations = new ArrayList<>();
        Device dc = null ;
        Device vlanDhcpServer = getVlanDhcpServer(siteId, vlanid);
        if (vlanDhcpServer != null) {
            try {
                // The device row is reloaded by serial to read its device type for the branches
                // below.
                dc = db1.table("device").whereEq("serial", vlanDhcpServer.getSerial()).selectItem("*",Device.class);
                }catch (SQLException e){
                LOG.error("SQLException",e);
                msg.setRespCode(ErrorCode.DB_EXCEPTION);
                return msg;
            }
            Msg reservations1 = switchInterface.getBindings(vlanDhcpServer.getSerial(),dc.getDeviceType());
            if (dc.getDeviceType().equalsIgnoreCase("Router") ) {
                // For routers, dhcpLease is an object keyed by VLAN; array entries under every key
                // are collected, and the subnet filter further down narrows them to the requested
                // VLAN.
                ONode dhcpLeaseNode = ONode.load(reservations1.get("dhcpLease")).asObject();
                // The lambda needs an effectively final reference; adding to it fills the same
                // list that reservations points to.
                List<DhcpBindings> finalReservations = reservations;
                dhcpLeaseNode.forEach((vlanKey,vlanNode) -> {
                    if (vlanNode.isArray()) {
                        vlanNode.forEach(childNode->{
                            DhcpBindings ch = new DhcpBindings();
                            // toString yields JSON text with surrounding quotes, which are
                            // stripped.
                            ch.setHost(childNode.get("hostName").toString().replace("\"",""));
                            ch.setIp(childNode.get("ipAddr").toString().replace("\"",""));
                            ch.setType(childNode.get("type").toString().replace("\"",""));
                            ch.setMac(childNode.get("macAddr").toString().replace("\"",""));
                            int seconds = childNode.get("leaseExpireTime").getInt();
                            // Formats remaining seconds as h:mm:ss, for example 3725 gives
                            // 01:02:05 (1 hour, 62 % 60 = 2 minutes, 5 seconds). Hours are not
                            // wrapped, so 90000 gives 25:00:00.
                            String secs = String.format("%02d:%02d:%02d",
                                    TimeUnit.SECONDS.toHours(seconds),
                                    TimeUnit.SECONDS.toMinutes(seconds) % 60,
                                    seconds % 60);
                            ch.setLeaseTimeLeft(secs);
                            finalReservations.add(ch);
                        });
                    }
                });
                LOG.info("reservationsR{}",reservations);
            }else {
                reservations = ONode.deserialize(ONode.stringify(reservations1.get("dhcpBindings")), new ArrayList<DhcpBindings>() {
                }.getClass());
            }
            // The VLAN interface address and mask come from getRVlanRouting for routers (when it
            // is non-null) and from getVlanRouting for switches (when its code is 0).
            String ipaddr = null;
            String ipmask = null;
            if (dc.getDeviceType().equalsIgnoreCase("Router")) {
                Msg vlanRouting = switchInterface.getRVlanRouting(dc,vlanid);
                if(null!=vlanRouting){
                    ipaddr = vlanRouting.get("ipAddr").toString();
                    ipmask = vlanRouting.get("ipMask").toString();
                }
            }else {
                Msg vlanRouting = switchInterface.getVlanRouting(vlanDhcpServer.getSerial(), vlanid);
                if (vlanRouting.getResp().getRespCode() == 0) {
                    ipaddr = String.valueOf(((Map) vlanRouting.get("vlanRouting")).get("ipAddr"));
                    ipmask = String.valueOf(((Map) vlanRouting.get("vlanRouting")).get("ipMask"));
                }
            }
            String finalIpaddr = ipaddr;
            String finalIpmask = ipmask;
            // Only bindings whose IP lies in the VLAN interface subnet are kept.
            if (reservations != null) reservations = reservations.stream().filter(d -> IPUtil.isIpAddressInSubnet(d.getIp(), finalIpaddr, finalIpmask)).collect(Collectors.toList());
        }
        if (reservations == null) {
            reservations = new ArrayList<>();
        } else {
            // Binding names are rewritten by the neighbor service only when a list came back.
            neighborService.replaceBindingName(reservations);
        }
        msg.put("dhcpBindings", reservations);
        return msg;
    }

    @Override
    public Msg setVlanrouting(VlanRoutingReq req) {
        Msg msg = new Msg();
        try {
            // Counts the site's existing rules for the per-site cap.
            long l = db1.table("vlan_routing_config").whereEq("site_id", req.getSiteId()).selectCount();
            if(req.getVlanRoutingConfig()!=null && req.getVlanRoutingConfig().size()>0){
                // The cap is checked before duplicates are removed: 20 stored rules plus 5
                // requested gives 25, which is rejected even if some requested pairs already
                // exist.
                if(l+req.getVlanRoutingConfig().size()>24){
                    msg.setRespCode(ErrorCode.ALLOW_UP_TO_24);
                    return msg;
                }
                for (VlanRoutingConfigDTO vrc : req.getVlanRoutingConfig()) {
                    // Existence is checked per ordered pair, so 10→20 and 20→10 are separate
                    // rules. A pair repeated within one request is inserted once, because the
                    // second copy finds the first.
                    boolean b = db1.table("vlan_routing_config").whereEq("site_id", req.getSiteId())
                            .andEq("source_vlan", vrc.getSourceVlan())
                            .andEq("destination_vlan", vrc.getDestinationVlan())
                            .selectExists();
                        if (!b) {
                            VlanRoutingConfig v = new VlanRoutingConfig();
                            v.setDestinationVlan(vrc.getDestinationVlan());
                            v.setSourceVlan(vrc.getSourceVlan());
                            v.setSiteId(req.getSiteId());
                            db1.table("vlan_routing_config").setEntity(v).insert();
                        }
                }
            }

        } catch (SQLException throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            throwables.printStackTrace();
        }
        // The sync also runs after a database error or when nothing was inserted; only the cap
        // rejection returns before it.
        deviceService.syncVlanRouting(req.getSiteId());
        return msg;
    }


    @Override
    public Msg getVlanrouting(Long siteId) {
        Msg msg = new Msg();
        try {
            List<VlanRoutingConfig> v = db1.table("vlan_routing_config").whereEq("site_id", siteId).selectList("*", VlanRoutingConfig.class);
            msg.put("vlanRoutingConfig",v);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public boolean checkVlanrouting(Long siteId,int vlan) {
        Msg msg = new Msg();
        try {
            // begin/end group the OR, so the match stays limited to the site: true when the VLAN
            // is the source or the destination of any rule there.
            boolean b = db1.table("vlan_routing_config").whereEq("site_id", siteId).and()
                    .beginEq("source_vlan",vlan)
                    .orEq("destination_vlan",vlan).end().selectExists();
            return b;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // A database failure gives false, the same as no rule.
        return false;
    }

    @Override
    public Msg delVlanrouting(Long id) {
        try {
            VlanRoutingConfig vlanRoutingConfig = db1.table("vlan_routing_config").whereEq("id", id).selectItem("*", VlanRoutingConfig.class);
            // Only a row that exists and has a non-zero site id is deleted and synced; in every
            // case an empty Msg is returned.
            if(null!=vlanRoutingConfig && null!= vlanRoutingConfig.getSiteId() && vlanRoutingConfig.getSiteId() !=0){
                Long siteId=vlanRoutingConfig.getSiteId();
                db1.table("vlan_routing_config").whereEq("id",id).delete();
                deviceService.syncVlanRouting(vlanRoutingConfig.getSiteId());
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return new Msg();
    }

    @Override
    public Msg clearbindings(Long siteId,int vlanId) {
        Msg msg = new Msg();
        try {
            Device vlanDhcpServer = getVlanDhcpServer(siteId, vlanId);
            // When no server is found, or its serial is blank, NO_DHCP_SERVER_IN_THIS_VLAN is
            // returned and no device call is made.
            if(vlanDhcpServer!=null && !StringUtil.isEmpty(vlanDhcpServer.getSerial())){
                msg = switchInterface.clearbindings(vlanDhcpServer, vlanId);
                // Code -21 and any other non-zero code both end in FAILED_TO_CLEAR_DHCP_BINDINGS.
                if(msg.getResp().getRespCode() == -21){
                    throw new FlowException(ErrorCode.FAILED_TO_CLEAR_DHCP_BINDINGS);
                }
                if(msg.getResp().getRespCode() != 0){
                    throw new FlowException(ErrorCode.FAILED_TO_CLEAR_DHCP_BINDINGS);
                }
            }else{
                Msg m = new Msg();
                m.setRespCode(ErrorCode.NO_DHCP_SERVER_IN_THIS_VLAN);
                return m;
            }
        } catch (FlowException fe) {
            fe.printStackTrace();
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }
}
