/*
 * Exposes HTTP endpoints for a site's DHCP reservations, bindings and VLAN routing, mostly by
 * checking query parameters and handing off to DhcpReservationService, whose Msg is returned as
 * is. Each handler starts with an empty Msg and, when the service throws, sets an error code on
 * that Msg, so the caller gets an error-coded reply instead of the exception. The vlanNeighbors
 * handler merges DHCP bindings with site neighbors from NeighborService, keeps one VLAN, drops
 * duplicate MACs and removes the site's DHCP server device. Export and template write CSV files
 * under a site directory and return only the file name.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.CommonDhcpServerReservation;
import com.torvilor.avcontroller.dto.DhcpBindings;
import com.torvilor.avcontroller.dto.DhcpServerReservation;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.NeighborDTO;
import com.torvilor.avcontroller.dto.request.VlanRoutingReq;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.service.DhcpReservationService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.exceptions.ParamException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.DateUtil;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.solon.core.handle.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
@Mapping("/ac/api/v1/dhcpReservation")
public class DhcpReservationController extends BaseController {
    private static Logger LOG = LoggerFactory.getLogger(DhcpReservationController.class);

    @Inject
    NeighborService neighborService;

    @Inject
    DhcpReservationService reservationService;

    /**
     * Returns the site's reservations for one VLAN. A ParamException from the parameter checks
     * carries its own Msg, which replaces m. Any other failure sets
     * FAILED_TO_FETCH_DHCP_RESERVATIONS on the empty Msg created above, because m is only replaced
     * once the service call returns.
     */
    @Get
    @Mapping("/list")
    public Msg list(Long siteId, int vlanId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/list {} ,{}", siteId, vlanId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(vlanId, ErrorCode.PARAM_ERROR);
            m = reservationService.list(siteId, vlanId);
        } catch (ParamException e) {
            LOG.error("dhcpReservation list error", e);
            m = e.getMsg();
        } catch (Exception e) {
            LOG.error("dhcpReservation list error", e);
            m.getResp().setRespCode(ErrorCode.FAILED_TO_FETCH_DHCP_RESERVATIONS);
        }
        return m;
    }

    /**
     * Returns the VLAN's current DHCP bindings. The checks are the same as in list, but unexpected
     * failures report UNKONOW_ERROR instead.
     */
    @Get
    @Mapping("/bindings")
    public Msg bindings(Long siteId, int vlanId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/bindings {} ,{}", siteId, vlanId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(vlanId, ErrorCode.PARAM_ERROR);
            m = reservationService.bindings(siteId, vlanId);
        } catch (ParamException e) {
            LOG.error("bindings list error", e);
            m = e.getMsg();
        } catch (Exception e) {
            LOG.error("bindings list error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Clears the VLAN's bindings through the service's clearbindings. Checks and error mapping
     * match bindings.
     */
    @Delete
    @Mapping("/cleanbindings")
    public Msg cleanbindings(Long siteId, int vlanId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/cleanbindings {} ,{}", siteId, vlanId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(vlanId, ErrorCode.PARAM_ERROR);
            m = reservationService.clearbindings(siteId, vlanId);
        } catch (ParamException e) {
            LOG.error("bindings list error", e);
            m = e.getMsg();
        } catch (Exception e) {
            LOG.error("bindings list error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }


    /**
     * Adds reservations for the device named by serial. Neither serial nor the list is checked
     * here; the service's Msg is returned directly.
     */
    @Post
    @Mapping("/add")
    public Msg add(String serial, List<CommonDhcpServerReservation> reservation) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/add {} ,{}", serial, reservation);
        try {
            m = reservationService.addReservations(serial, reservation);
        } catch (Exception e) {
            LOG.error("dhcpReservation add error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Deletes the given reservations from the device named by serial. As with add, there is no
     * controller-side check.
     */
    @Post
    @Mapping("/delete")
    public Msg delete(String serial, List<CommonDhcpServerReservation> reservation) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/delete {} , {}", serial, reservation);
        try {
            m = reservationService.delReservations(serial, reservation);
        } catch (Exception e) {
            LOG.error("dhcpReservation delete error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Stores a VLAN routing request through the service. The request object is passed on
     * unchecked.
     */
    @Post
    @Mapping("/vlanrouting")
    public Msg setVlanrouting(VlanRoutingReq req) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/setVlanrouting {}", req);
        try {
            m = reservationService.setVlanrouting(req);
        } catch (Exception e) {
            LOG.error("dhcpReservation setVlanrouting error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Lists the site's VLAN routing entries. siteId is passed on without a check.
     */
    @Get
    @Mapping("/vlanrouting")
    public Msg vlanroutinglist(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/vlanroutinglist {}", siteId);
        try {
            m = reservationService.getVlanrouting(siteId);
        } catch (Exception e) {
            LOG.error("dhcpReservation vlanroutinglist error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Deletes one VLAN routing entry by id. The id is not checked.
     */
    @Delete
    @Mapping("/vlanrouting")
    public Msg deletevlanrouting(Long id) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/deletevlanrouting {}", id);
        try {
            m = reservationService.delVlanrouting(id);
        } catch (Exception e) {
            LOG.error("dhcpReservation vlanroutinglist error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Builds the neighbor list for one VLAN from two sources. DHCP bindings are added first and
     * site neighbors after them, and this order decides which entry survives the MAC dedupe below.
     */
    @Get
    @Mapping("/vlanNeighbors")
    public Msg vlanNeighbors(Long siteId,int vlanId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/vlanNeighbors {} , {}", siteId, vlanId);
        try {
            List<NeighborDTO> neighbors = new ArrayList<>();
            List<NeighborDTO> neighborsBySiteId = neighborService.getNeighborsBySiteId(siteId);
            LOG.info("vlanNeighbors :{}", ONode.stringify(neighborsBySiteId));
            Msg bindings = reservationService.bindings(siteId, vlanId);
            LOG.info("bindings:{}", ONode.stringify(bindings));
            // Bindings are used only when the service reports code 0. Any other code leaves the
            // list to site neighbors alone.
            if (bindings.getResp().getRespCode() == 0) {
                try {
                    // The Msg holds bindings under dhcpBindings as an untyped value, so it is
                    // cast. Each binding becomes a NeighborDTO tagged with the requested vlanId,
                    // and a blank host becomes host.
                    List<DhcpBindings> bid = (List<DhcpBindings>) bindings.get("dhcpBindings");
                    for (DhcpBindings f : bid) {
                        NeighborDTO n = new NeighborDTO();
                        n.setIpAddress(f.getIp());
                        n.setMacAddress(f.getMac());
                        n.setVlanId(vlanId);
                        String host = f.getHost();
                        if (StringUtil.isEmpty(host)) {
                            host = "host";
                        }
                        n.setHost(host);
                        neighbors.add(n);
                    }
                } catch (Exception e) {

                }
            }

            if (neighborsBySiteId != null) {
                for (NeighborDTO n : neighborsBySiteId) {
                    // Skips site neighbors that have no IP or are already in the list by
                    // NeighborDTO.equals. A blank or --- host is shown as host.
                    if (n != null && n.getIpAddress() != null && !neighbors.contains(n)) {
                        if (StringUtil.isEmpty(n.getHost()) || "---".equalsIgnoreCase(n.getHost())) {
                            n.setHost("host");
                        }
                        neighbors.add(n);
                    }
                }
            }

            // Keeps only entries on the requested VLAN that have a non-empty IP, so site neighbors
            // from other VLANs drop out here.
            List<NeighborDTO> collect = neighbors.stream().filter(s -> s.getVlanId() == vlanId && !StringUtil.isEmpty(s.getIpAddress())).collect(Collectors.toList());
            // Dedupes by MAC while ignoring case. The TreeSet keeps the first entry seen for each
            // key, so a binding with aa:bb:cc:00:11:22 wins over a later site neighbor with
            // AA:BB:CC:00:11:22. The result is ordered by uppercase MAC.
            List<NeighborDTO> uniq = collect.stream().collect(
                    Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<NeighborDTO>(Comparator.comparing(o -> o.getMacAddress().toUpperCase()))), ArrayList::new)
            );

            // removing dhcp server entry for current selected dhcp server entry.
            Msg dhcpServerMsg = reservationService.list(siteId, vlanId);
            // The server info is nested in the list result, so it is round-tripped through JSON:
            // first to a map, then its server entry to a Device. Only when that device has a
            // serial are neighbors matching its base MAC removed. This match is exact and
            // case-sensitive, unlike the dedupe above.
            if(dhcpServerMsg.getResp().getRespCode() == 0){
                HashMap<String, Object> dhcpServerMap = ONode.deserialize(ONode.stringify(dhcpServerMsg.get("dhcpserver")), HashMap.class);
                Device serverDevice = ONode.deserialize(ONode.stringify(dhcpServerMap.get("server")), Device.class);
                if(!StringUtils.isNullOrEmpty(serverDevice.getSerial())){
                    LOG.info("removing dhcp server from neighbor, device mac:{} from neighbors iff present", serverDevice.getBaseMac());
                    uniq.removeIf(neighborDTO -> Objects.equals(neighborDTO.getMacAddress(), serverDevice.getBaseMac()));
                }
            }

            // The final filtered list goes to replaceNeighborName before it is returned under
            // neighbors.
            neighborService.replaceNeighborName(uniq);
            m.put("neighbors", uniq);
        } catch (Exception e) {
            LOG.error("dhcpReservation vlanNeighbors error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Imports reservations from an uploaded file for one device and VLAN. serial must be non-null
     * and vlanId must pass the null-or-zero check before the file reaches the service. A failed
     * check returns the exception's Msg without logging it.
     */
    @Post
    @Mapping("/import")
    public Msg importReservation(String serial ,int vlanId , UploadedFile file) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/importReservation {} , {}", serial, vlanId);
        try {
            checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(vlanId, ErrorCode.PARAM_ERROR);
            m = reservationService.importReservation(serial, vlanId, file);
        } catch (ParamException e1) {
            m = e1.getMsg();
        } catch (Exception e) {
            LOG.error("dhcpReservation importReservation error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/export")
    public Msg exportReservation(List<DhcpServerReservation> reservations) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/export {} ", reservations.size());
        try {
            String contents = "host,MAC address,IP address\r\n";
            String fn = "Reservations_" + DateUtil.format(new Date(), Constants.DATEFORMAT_EXPORT_FILE);
            for (DhcpServerReservation dr : reservations) {
                // Fields are joined as they are, with no quoting, so a comma inside a host name
                // adds an extra column.
                contents += dr.getHost() + "," + dr.getMac() + "," + dr.getIp() + "\r\n";
            }
            FileUtils.mkdirs("site");
            // The name is shortened before .csv is appended and spaces become underscores, so the
            // returned name matches the file written under site/.
            fn = FileUtils.makeShortenFileName(fn);
            fn = fn + ".csv";
            fn = fn.replaceAll(" ", "_");
            FileUtils.writeText("site/" + fn, contents, false);
            Map<String, Object> m2 = new HashMap<>();
            m2.put("filename", fn);
            m.put("data", m2);
        } catch (Exception e) {
            LOG.error("  exportReservation error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Get
    @Mapping("/template")
    public Msg template() {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/dhcpReservation/template");
        try {
            String contents = "host,MAC address,IP address\r\n";
            String fn = "Reservations_" + DateUtil.format(new Date(), Constants.DATEFORMAT_EXPORT_FILE);
            contents += "Test Netgear,44:a5:6e:61:40:b0,192.168.1.100\r\n";
            FileUtils.mkdirs("site");
            fn = "dhcp_reservation_template.csv";
            FileUtils.writeText("site/" + fn, contents, false);
            Map<String, Object> m2 = new HashMap<>();
            m2.put("filename", fn);
            m.put("data", m2);
        } catch (Exception e) {
            LOG.error("template Exception", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        LOG.debug("template msg {}", ONode.stringify(m));
        return m;
    }
}
