/*
 * Manages a site's VLAN profiles and pushes them to the site's switches and router. Each profile
 * is a siteprofile row with one siteprofile_vlan row per VLAN, plus per-switch site_profile_ext
 * rows and siteprofilesendtask result rows. Reads start from the database and are enriched through
 * SwitchInterface and DeviceService calls; the topology methods start one thread per topology node
 * whose status flag is set and join them all before returning. Create and edit validate the
 * request against existing rows, write the rows, then hand per-device tasks to executors that send
 * the profile and store one result row per device, after which the last task sets the profile
 * status to 1 or 2. The remaining methods keep vlanroutingplanner rows and a router's internet
 * access in step, using router traffic rules for VLANs the router owns and router static routes
 * toward its LLDP neighbor switch for the others, with every query going through the one db1
 * context.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dao.mapper.SqlAnnotation;
import com.torvilor.avcontroller.dto.CommonDhcpServerReservation;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileSendTaskDTO;
import com.torvilor.avcontroller.dto.ShureDefaultPorts;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.StaticRoute;
import com.torvilor.avcontroller.dto.StaticRouteDTO;
import com.torvilor.avcontroller.dto.SwitchConfigVlan;
import com.torvilor.avcontroller.dto.Topology;
import com.torvilor.avcontroller.dto.TrafficRule;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.dto.request.SiteProfileReq;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.ProfileTemplate;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteProfileExt;
import com.torvilor.avcontroller.pojo.SiteProfileSendTask;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;
import com.torvilor.avcontroller.pojo.VlanRouting;
import com.torvilor.avcontroller.pojo.VlanRoutingPlannerIgmp;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DhcpReservationService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.QuerierService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.CacheUtils;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SendProfileThreadManager;
import com.torvilor.avcontroller.utils.ThreadFactoryBuilder;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solon component. Most collaborators are injected, and the service also receives its own
 * ProfileService interface in profileService. Several checks below (siteProfilelist, checkVlan,
 * hasAvb and the has* queries) therefore go through that injected reference rather than a direct
 * call on this instance.
 */
@Component
public class ProfileServiceImpl implements ProfileService {

    /**
     * Taken from Config.db1 when the instance is built. Field initializers run in declaration
     * order, so db1 is already set when sqlAnnotation below calls db1.mapper, and Config.db1 has
     * to be ready before this component is created.
     */
    DbContext db1 = Config.db1;

    private static Logger LOG = LoggerFactory.getLogger(ProfileServiceImpl.class);

    @Inject
    SendProfileThreadManager sendProfileThreadManager;

    /**
     * Cached pool whose threads are named delprofile-0, delprofile-1 and so on.
     * syncDelVlanToDevice is its only user: it submits one device-side profile deletion per switch
     * so they run in parallel. The pool creates threads on demand and reclaims idle ones.
     */
    ExecutorService delprofileService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("delprofile-%d").build());

    @Inject
    SwitchInterface switchInterface;

    @Inject
    DeviceService deviceService;

    @Inject
    NeighborService neighborService;

    @Inject
    QuerierService querierService;

    /**
     * Annotation-driven SQL mapper over db1; getSiteProfileByVlanId uses it to find which profile
     * of a site owns a given VLAN id.
     */
    SqlAnnotation sqlAnnotation = db1.mapper(SqlAnnotation.class);

    /**
     * Reference to this service as the container provides it, used for siteProfilelist, checkVlan
     * and the has* lookups from inside this class.
     */
    @Inject
    ProfileService profileService;

    @Inject
    SiteService siteService;

    @Inject
    DhcpReservationService reservationService;

    @Inject
    private ApDeviceService apDeviceService;

    /**
     * Source of the random suffix in the static route names that modifyInternetAccess creates when
     * the router already has routes, giving names such as Route4821 with a number from 0 to 9999.
     */
    private Random random = new Random();

    /**
     * Returns one page of profile templates under "templates" as rows, total, pageIndex and
     * pageSize. Without a site (null or 0) only rows with is_share 0 and status 0 are read; with a
     * site, the site's own rows are read together with the is_share 0 rows. The count and the page
     * use the same filter, but the page is then thinned by profile type, so rows can be fewer than
     * pageSize even when total is larger.
     */
    @Override
    public Msg templatelist(int page, int pageSize, Long siteId) {
        Msg msg = new Msg();
        long total = 0;
        try {
            if (siteId == null || siteId == 0) {
                // total is counted before the page is de-duplicated below, so it reflects the raw
                // matching rows, not the number of distinct profile types returned.
                total = db1.table("profiletemplate").whereEq("is_share", 0).andEq("status", 0).selectCount();
            } else {
                total = db1.table("profiletemplate").whereEq("site_id", siteId).orEq("is_share", 0).and("status =0").selectCount();
            }
            LOG.debug("templatelist profiletemplate list total {} ", total);
            List<ProfileTemplate> templatelist = null;
            if (siteId == null || siteId == 0) {
                // The offset is (page - 1) * pageSize: page 1 with pageSize 20 reads rows 0 to 19
                // and page 3 reads rows 40 to 59, all in id order.
                templatelist = db1.table("profiletemplate").whereEq("is_share", 0).andEq("status", 0).orderBy("id")
                        .limit((page - 1) * pageSize, pageSize).selectList("*", ProfileTemplate.class);
            } else {
                templatelist =  db1.table("profiletemplate").whereEq("site_id", siteId).orEq("is_share", 0).and("status =0")
                        .orderBy("id").limit((page - 1) * pageSize, pageSize)
                        .selectList("*", ProfileTemplate.class);
            }
            LOG.debug("templatelist profiletemplate  templatelist {} ", templatelist);
            // Collecting into a TreeSet keyed on profileType keeps one template per type. The set
            // ignores later equal elements and the stream is in id order, so the lowest id of each
            // type survives. The resulting ArrayList is ordered by profileType, not id: ids 3
            // (type B), 5 (type A) and 9 (type B) come out as [5, 3].
            templatelist = templatelist.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(
                            Comparator.comparing(ProfileTemplate::getProfileType))), ArrayList::new));
            // Only an explicit siteId of 0 drops templates 401 and 161; a null siteId reads the
            // same rows but keeps them. Iterator.remove lets the list shrink during the walk
            // without a ConcurrentModificationException.
            if (siteId != null &&siteId == 0) {
                Iterator<ProfileTemplate> it = templatelist.iterator();
                while (it.hasNext()) {
                    ProfileTemplate next = it.next();
                    if (next.getId() == 401 || next.getId() == 161) {
                        it.remove();
                    }
                }
            }

            Map data = new HashMap();
            data.put("rows", templatelist);
            data.put("total", total);
            data.put("pageIndex", page);
            data.put("pageSize", pageSize);
            msg.put("templates", data);
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("query profiletemplate list error", throwables);
        }catch (Exception e) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("templatelist profiletemplate list error", e);
        }
        LOG.debug("templatelist profiletemplate list msg {} ", ONode.stringify(msg));
        return msg;
    }

    /**
     * Returns every matching template, unpaged, grouped by profileCategory under "templates". The
     * site filter is the same as in templatelist, but there is no de-duplication by type and no
     * removal of ids 401 and 161.
     */
    @Override
    public Msg templatetree(Long siteId) {
        Msg msg = new Msg();
        try {
            List<ProfileTemplate> templatelist = null;
            if (siteId == null || siteId == 0) {
                templatelist = db1.table("profiletemplate").whereEq("is_share", 0).andEq("status", 0).orderBy("id")
                        .selectList("*", ProfileTemplate.class);
            } else {
                templatelist = db1.table("profiletemplate").whereEq("site_id", siteId).orEq("is_share", 0).
                        and("status =0").orderBy("id").selectList("*",ProfileTemplate.class);
            }
            LOG.debug("templatetree profiletemplate  templatelist {} ", templatelist);
            // groupingBy keeps id order inside each category list. A template with a null category
            // makes groupingBy throw, and the generic catch turns that into UNKONOW_ERROR.
            Map<String, List<ProfileTemplate>> collect = templatelist.stream().collect(Collectors.groupingBy(ProfileTemplate::getProfileCategory));
            msg.put("templates", collect);
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("templatetree profiletemplate list error", throwables);
        }
        catch (Exception e) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("templatetree profiletemplate list error", e);
        }
        LOG.debug("templatetree profiletemplate list msg{}", ONode.stringify(msg));
        return msg;
    }

    /**
     * Builds a one-node topology for the device with the given serial and fills it through the
     * same thread-per-node path as topologyForProfile. The node's id is set to -1 because it is
     * not taken from the site topology. Only the TopologyItem is returned, under "switchinfo",
     * after every started thread has been joined.
     */
    @Override
    public Msg topologyForProfileOneDevice(Long siteId, List<SiteprofileVlan> vlans, boolean stack, long profileTemplateId,String serial,Long profileId) {
        Msg topology = new Msg();
        Device device = deviceService.getDeviceBySn(serial);
        Topology.TopologyItem item = new Topology.TopologyItem();
        // iterationTopology below starts a fetch thread only if isStatus() is true for this item
        // once setInfo has run, so an item that does not report status gets no port or VLAN data.
        item.setInfo(device);
        item.setId(-1L);
        List<Topology.TopologyItem> topology1 = new ArrayList<>();
        topology1.add(item);
        List<Thread> threads = new ArrayList<>();
        // The three zeros fill the vlanId, controlVlanId and audioVlanId parameters, which
        // iterationTopology only forwards to its recursive calls.
        iterationTopology(threads, topology1, vlans, 0, 0, 0, stack, profileTemplateId,profileId);
        // Joining every thread is what makes the returned item complete, because the threads write
        // their results into the shared TopologyItem objects. An interrupted join is logged and
        // the loop moves on to the next thread.
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                LOG.debug("ProfileServiceImpl topologyForProfile InterruptedException", e);
                e.printStackTrace();
            }
        }
        topology.put("switchinfo", item);
        return topology;
    }

    /**
     * Loads the site topology from NeighborService and walks it, starting one fetch thread per
     * qualifying node. It waits for all of them and returns the same Msg, whose "topology" items
     * have been filled in place with stacking, port, LAG and profile VLAN data.
     */
    @Override
    public Msg topologyForProfile(Long siteId, List<SiteprofileVlan> vlans, boolean stack, long profileTemplateId,long profileId) {
        LOG.info("topologyForProfile {} ,{}, {}, {}, {} ,{}", siteId, vlans, stack, profileTemplateId);
        List<Thread> threads = new ArrayList<>();
        Msg topology = neighborService.getTopology(siteId, false);
        LOG.debug("ProfileServiceImpl topologyForProfile topology {} ", ONode.stringify(topology));
        // This is the live list inside the returned Msg, so the threads' writes to its items are
        // what the caller receives.
        List<Topology.TopologyItem> topology1 = (List<Topology.TopologyItem>) topology.get("topology");
        iterationTopology(threads, topology1, vlans, 0, 0, 0, stack, profileTemplateId,profileId);
        // Start time for the log line below, which reports how long the joins took.
        Long start = System.currentTimeMillis();
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                LOG.debug("ProfileServiceImpl topologyForProfile InterruptedException", e);
                e.printStackTrace();
            }
        }
        LOG.info("Wait LOG.info(\"Wait for get port and vlans ,cost {} ms ",System.currentTimeMillis()-start);
        return topology;
    }

    /**
     * Depth-first walk of the topology tree. Each item whose status flag is true gets a fetch
     * thread. If the item names a peer-link serial that resolves to a device with a serial, a new
     * node for that device is attached as peerLinkNode and gets its own thread. Children are
     * visited whether or not their parent qualified. Threads are only started here; the caller
     * joins them through the shared threads list.
     */
    private void iterationTopology(List<Thread> threads, List<Topology.TopologyItem> topology1, List<SiteprofileVlan> vlans, int vlanId, int controlVlanId, int audioVlanId, boolean stack, long profileTemplateId,long profileId) {
        Iterator<Topology.TopologyItem> iterator = topology1.iterator();
        while (iterator.hasNext()) {
            Topology.TopologyItem t = iterator.next();
            if (t.isStatus()) {
                threads.add(getPortAndVlanInfo(t, vlans, stack, profileTemplateId,profileId));
                // The peer node is built from the device record rather than taken from the tree,
                // so the peer switch is fetched even if it also appears elsewhere in the topology.
                if(!StringUtil.isEmpty(t.getPeerLinkSn())){
                    Device d = deviceService.getDeviceBySn(t.getPeerLinkSn());
                    if(d!=null && !StringUtil.isEmpty(d.getSerial())){
                        Topology.TopologyItem node = new Topology.TopologyItem();
                        node.setInfo(d);
                        t.setPeerLinkNode(node);
                        threads.add(getPortAndVlanInfo(node, vlans, stack, profileTemplateId,profileId));
                    }

                }
            }
            // The recursion passes the same threads list, so threads from every depth end up in
            // the one list the caller joins.
            if (t.getChildren() != null && t.getChildren().size() > 0) {
                iterationTopology(threads, t.getChildren(), vlans, vlanId, controlVlanId, audioVlanId, stack, profileTemplateId,profileId);
            }
        }
    }

    /**
     * Starts and returns a thread that fills one topology item for the chosen template. The item
     * first gets its stacking units and its port configuration with LAG data. Then template 510
     * attaches a site_profile_ext record, 161 builds control and audio VLAN data, and every other
     * id merges the switch's current state of each requested VLAN after the checks for 141, 81 and
     * 85. Results are written only onto t.
     */
    private Thread getPortAndVlanInfo(Topology.TopologyItem t, List<SiteprofileVlan> qvlans, boolean stack, long profileTemplateId,Long profileid) {
        Thread thread = new Thread(() -> {
            Msg msg1 = switchInterface.fetchStacking(t.getSerial());
            t.setUnitList(msg1.get("stacking"));

            // processLag also caches the lowest LAG port number and the LAG list for this serial
            // in CacheUtils as a side effect.
            Map switchPortConfig = processLag(t.getSerial());
            t.setSwitchPortConfig(switchPortConfig);

            // For template 510 a stored extension row for this serial and profile is preferred.
            // When profileid is missing or not positive, or no row exists, a model-based default
            // is used instead, so ext is never null at the setter.
            if (profileTemplateId == 510L) {
                SiteProfileExt ext = null;
                if (profileid != null && profileid > 0) {
                    ext = getSiteProfileExt(t.getSerial(), profileid);
                }
                if (ext == null) {
                    ext = getDefaultSiteProfileExt(t.getSerial(), t.getModel(), profileid);
                }
                if (ext != null) {
                    t.setSitepProfileExt(ext);
                }
            }
            // For template 161 only models whose upper-cased name starts with the prefix tested
            // here are supported. Other models are flagged unsupported and the thread ends,
            // keeping the stacking and port data already set.
            if (profileTemplateId == 161L) {
                if (t.getModel().toUpperCase().startsWith("M4250")) {
                    t.setSupportThisProfile(true);
                } else {
                    t.setSupportThisProfile(false);
                    return;
                }
                int controlVlanId = 0;
                int audioVlanId = 0;
                // A VLAN of type 2 becomes the control VLAN and any other type the audio VLAN;
                // with several of one kind the last one wins. For [type 2 id 20, type 3 id 30],
                // controlVlanId is 20 and audioVlanId is 30. If no VLAN has type 2 the control id
                // stays 0.
                for (SiteprofileVlan v : qvlans) {
                    if (v.getVlanType() == 2) {
                        controlVlanId = v.getVlanId();
                    } else {
                        audioVlanId = v.getVlanId();
                    }
                }
                // Both VLANs are read from the switch; the merge below runs only when both replies
                // carry a switchConfigVlan.
                Msg msg3 = switchInterface.fetchVlan(t.getSerial(), controlVlanId);
                Msg msg4 = switchInterface.fetchVlan(t.getSerial(), audioVlanId);

                Object controlSwitchConfigVlan = msg3.get("switchConfigVlan");
                Object audioSwitchConfigVlan = msg4.get("switchConfigVlan");
                // The merged result is accepted only when mergeShure returns exactly one profile
                // of vlanType 11. Anything else leaves the item's switchConfigVlan unset, so the
                // fallback below can apply.
                if (controlSwitchConfigVlan != null && audioSwitchConfigVlan != null) {
                    List switchConfigVlan = new ArrayList<>();
                    switchConfigVlan.add(controlSwitchConfigVlan);
                    switchConfigVlan.add(audioSwitchConfigVlan);
                    // The anonymous subclass new ArrayList<SwitchConfigVlan>(){} is a type token:
                    // its class records SwitchConfigVlan as the generic argument, which the
                    // deserializer can read when building the list from the JSON string.
                    List<SwitchConfigVlan> vlans = ONode.deserialize(ONode.stringify(switchConfigVlan), new ArrayList<SwitchConfigVlan >() {
                    }.getClass());
                    List<SiteProfileDTO> mergedvlans = deviceService.mergeShure(vlans, t.getSerial());
                    if (mergedvlans.size() == 1 && mergedvlans.get(0).getVlanType() == 11) {
                        t.setSwitchConfigVlan(mergedvlans.get(0).getVlans());
                    }
                }
                // Fallback when the switch data gave no merged profile. If the product family from
                // UpgradeCheck.getProduct, upper-cased, is listed in Constants.SHURE_SUPPORT, a
                // default pair of VLAN entries is built from the model's default ports. Both
                // entries assign the device ports; the control entry (type 2) leaves the control
                // port untagged and the audio entry (type 3) the audio port. Only the VLAN list is
                // stored on t; the DTO's name and color are discarded.
                if (t.getSwitchConfigVlan() == null ){
                    String product = UpgradeCheck.getProduct(t.getModel());
                    product = product.toUpperCase();
                    if(Constants.SHURE_SUPPORT.contains(product)){
                        ShureDefaultPorts sdp = UpgradeCheck.getShureDefaultPorts(t.getModel());
                        SiteProfileDTO profile = new SiteProfileDTO();
                        new SwitchConfigVlan();
                        profile.setColor("#B2FF33");
                        profile.setProfileName("Shure Profile");
                        profile.setTemplateName("Shure Split Audio and Control Network");
                        profile.setVlanType(11);
                        SiteprofileVlanDto v = new SiteprofileVlanDto();
                        v.setVlanType(2);
                        v.setVlanId(controlVlanId);
                        v.getPorts().setAssignedPort(coverIntArrayToIntList(sdp.getShureDevice()));
                        v.getPorts().setUntagged(Arrays.asList(sdp.getControlVlan()));
                        profile.getVlans().add(v);
                        SiteprofileVlanDto v2 = new SiteprofileVlanDto();
                        v2.setVlanType(3);
                        v2.setVlanId(audioVlanId);
                        v2.getPorts().setAssignedPort(coverIntArrayToIntList(sdp.getShureDevice()));
                        v2.getPorts().setUntagged(Arrays.asList(sdp.getAudioVlan()));
                        profile.getVlans().add(v2);
                        t.setSwitchConfigVlan(profile.getVlans());
                    }
                }
            } else {
                // Template 141 gets the same model gate as 161 but then continues through the
                // generic merge path below.
                if (profileTemplateId == 141L) {
                    if (t.getModel().toUpperCase().startsWith("M4250")) {
                        t.setSupportThisProfile(true);
                    } else {
                        t.setSupportThisProfile(false);
                        return;
                    }
                }
                AtomicBoolean needvlan = new AtomicBoolean(true);
                // Templates 81 and 85 start out unsupported. They become supported only if the
                // switch lists a non-custom profile named exactly "Audio Video AVB" (81) or "Audio
                // Video SMPTE" (85). For any other template id the supported flag is left as it
                // was on the item.
                if (profileTemplateId == 81L) {
                    needvlan.set(false);
                    t.setSupportThisProfile(false);
                    Msg msg2 = switchInterface.fetchProfiles(t.getSerial());
                    ONode load = ONode.load(msg2);
                    load.get("profile").forEach(p -> {
                        if ("Audio Video AVB".equals(p.get("name").getString()) && !p.get("custom").getBoolean()) {
                            needvlan.set(true);
                            t.setSupportThisProfile(true);
                        }
                    });
                } else if (profileTemplateId == 85L) {
                    needvlan.set(false);
                    t.setSupportThisProfile(false);
                    Msg msg2 = switchInterface.fetchProfiles(t.getSerial());
                    ONode load = ONode.load(msg2);
                    load.get("profile").forEach(p -> {
                        if ("Audio Video SMPTE".equals(p.get("name").getString()) && !p.get("custom").getBoolean()) {
                            needvlan.set(true);
                            t.setSupportThisProfile(true);
                        }
                    });
                }
                // Unsupported items end here without a switchConfigVlan, which is how callers see
                // that the device cannot take this profile.
                if (t.isSupportThisProfile()) {
                    List<SiteProfileDTO> profiles = new ArrayList<>();
                    if (qvlans != null) {
                        List<SwitchConfigVlan> vlans = new ArrayList<>();
                        boolean isavoip = false;
                        // For template 507, requested VLANs that the switch does not return still
                        // get placeholder entries, so the merge sees every requested VLAN. For
                        // other templates such VLANs are skipped.
                        if (profileTemplateId == 507) {
                            isavoip = true;
                        }
                        for (SiteprofileVlan v : qvlans) {
                            // One switch call per requested VLAN. cv is the raw map from the
                            // reply, or null when the reply has no switchConfigVlan.
                            Msg msg2 = switchInterface.fetchVlan(t.getSerial(), v.getVlanId());
                            LinkedHashMap cv = (LinkedHashMap) msg2.get("switchConfigVlan");

                            if (cv != null) {
                                try {
                                    // A switch VLAN whose isStatic is anything other than the text
                                    // "true" (Boolean.valueOf accepts only that, ignoring case)
                                    // marks the device unsupported, clears profiles and stops the
                                    // loop. VLANs collected before that point still go through the
                                    // merge below. A missing isStatic key, or an error while
                                    // reading it, lets the VLAN through.
                                    if (cv.containsKey("isStatic")) {
                                        boolean isStatic = Boolean.valueOf(String.valueOf(cv.get("isStatic")));
                                        if (isStatic == false) {
                                            t.setSupportThisProfile(false);
                                            profiles = new ArrayList<>();
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // The JSON round trip turns the raw map into a SwitchConfigVlan.
                                // Its vlanType is then overwritten with the type of the requested
                                // VLAN.
                                SwitchConfigVlan deserialize = ONode.deserialize(ONode.stringify(cv), SwitchConfigVlan.class);
                                deserialize.setVlanType(v.getVlanType());
                                vlans.add(deserialize);
                            } else if (isavoip && v.getVlanType() == 11) {
                                // Placeholder for a type 11 VLAN under template 507: empty tagged,
                                // untagged and assigned port lists and a fixed vlanId of 286,
                                // whatever id was requested.
                                String json = "{\"ports\":{\"tagged\":[],\"untagged\":[],\"assignedPort\":[]},\"vlanType\":11,\"vlanId\":286," +
                                        "\"tagMode\":false,\"name\":\"x\",\"profileName\":\"x\",\"isVlanRouteEnabled\":false,\"isVrpDetail\":false}";
                                SwitchConfigVlan deserialize = ONode.deserialize(json, SwitchConfigVlan.class);
                                vlans.add(deserialize);
                            } else if (isavoip) {
                                // Placeholder for any other type under 507, carrying the requested
                                // type and id with empty port lists.
                                String json = "{\"ports\":{\"tagged\":[],\"untagged\":[],\"assignedPort\":[]},\"vlanType\":" + v.getVlanType() + ",\"vlanId\":" + v.getVlanId() + "," +
                                        "\"tagMode\":false,\"name\":\"x\",\"profileName\":\"x\",\"isVlanRouteEnabled\":false,\"isVrpDetail\":false}";
                                SwitchConfigVlan deserialize = ONode.deserialize(json, SwitchConfigVlan.class);
                                vlans.add(deserialize);
                            }
                        }
                        // mergeShure turns the per-VLAN switch data into one or more
                        // SiteProfileDTOs for this serial, which are appended to profiles.
                        List<SiteProfileDTO> mergedvlans = deviceService.mergeShure(vlans, t.getSerial());
                        profiles.addAll(mergedvlans);
                    }
                    // All merged profiles are folded into the first: its VLAN list is extended
                    // with the others' lists and becomes the item's switchConfigVlan. With two
                    // merged profiles holding 2 and 1 VLANs, the item gets 3 entries. The first
                    // DTO's list is modified in place.
                    if (profiles.size() > 0) {
                        SiteProfileDTO spd = profiles.remove(0);
                        for (SiteProfileDTO s : profiles) {
                            spd.getVlans().addAll(s.getVlans());
                        }
                        t.setSwitchConfigVlan(spd.getVlans());
                    }
                }
            }
        });
        // The thread is started before it is returned, so the caller only has to join it.
        thread.start();
        return thread;
    }

    /**
     * Returns the switch's port configuration map with its LAG groups added under "lag", and
     * caches the lowest LAG portNum and the LAG list for the serial. Both device calls happen
     * before any parsing. Any exception while reading or parsing is swallowed: the cache is then
     * not updated and the method returns whatever port map was read, possibly null.
     */
    @Override
    public Map processLag(String serial) {
        Msg msg2 = switchInterface.fetchSwitchPortList(serial);
        Msg msg3 = switchInterface.fetchSwitchLagGroup(serial);

        Map switchPortConfig = null;
        try {
            // The cast map is the one held in msg2, so the "lag" key below is added to that
            // reply's map in place.
            switchPortConfig = (HashMap) msg2.get("switchPortConfig");
            List<HashMap> lagConfig = (ArrayList) msg3.get("switchConfigLagGroup");
            switchPortConfig.put("lag", lagConfig);
            // 9999 is the starting minimum, and it is the value cached for a switch with no LAG
            // groups. With groups on portNum 3 and 1, the cached minimum is 1.
            Integer minlag = 9999;
            if (switchPortConfig.containsKey("lag")) {
                List lag = (ArrayList) switchPortConfig.get("lag");
                for (Object l : lag) {
                    Map lm = (Map) l;
                    // portNum is parsed from its string form, so an Integer and the text "3" both
                    // work; a non-numeric value throws and skips the caching below.
                    int portNum = Integer.parseInt(String.valueOf(lm.get("portNum")));
                    if (portNum < minlag) {
                        minlag = portNum;
                    }
                }
            }
            CacheUtils.setMinLagPort(serial, minlag);
            CacheUtils.setLagConfig(serial, lagConfig);
        } catch (Exception e) {
        }
        return switchPortConfig;
    }

    /**
     * Default extension for template 510 on a switch without a stored row. Models in
     * Constants.M4350_100G_MODELS may select 85 or 21 and default to 85; every other model may
     * only select 21. Each call returns a new object, which is never null.
     */
    private SiteProfileExt getDefaultSiteProfileExt(String serial, String model, Long profileid) {
        SiteProfileExt ext = new SiteProfileExt();
        if (Constants.M4350_100G_MODELS.contains(model)) {
            ext.setCanSelect("85,21");
            ext.setSelected(85L);
            ext.setSerial(serial);
            ext.setSiteProfileId(profileid);
        } else {
            ext.setCanSelect("21");
            ext.setSelected(21L);
            ext.setSerial(serial);
            ext.setSiteProfileId(profileid);
        }
        return ext;
    }

    /**
     * Reads the first stored site_profile_ext row for a serial and profile. A result whose id is
     * null or 0 is treated as no row, and an SQLException is printed and also gives null.
     */
    SiteProfileExt getSiteProfileExt(String serial, Long profileId) {
        SiteProfileExt ext = null;
        try {
            ext = db1.table("site_profile_ext").whereEq("serial", serial).andEq("site_profile_id", profileId)
                    .limit(1).selectItem("*", SiteProfileExt.class);
            if (ext != null && (ext.getId() == null || ext.getId() == 0)) {
                ext = null;
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return ext;
    }

    /**
     * Turns each element into its decimal text by string concatenation. A null array gives an
     * empty list, and a null element becomes the text "null".
     */
    private List<String> coverIntListToStringList(Integer[] list) {
        List<String> l2 = new ArrayList<>();
        if (list != null) {
            for (Integer i : list) {
                l2.add("" + i);
            }
        }
        return l2;
    }

    /**
     * Copies the array into a new list; a null array gives an empty list.
     */
    private List<Integer> coverIntArrayToIntList(Integer[] list) {
        List<Integer> l2 = new ArrayList<>();
        if (list != null) {
            for (Integer i : list) {
                l2.addAll(Arrays.asList(i));
            }
        }
        return l2;
    }

    /**
     * Finds the template with the given profile_type that either belongs to the site or is shared
     * (is_share 0). begin and end group the OR, so it sits inside the AND with the type. A result
     * whose id is null or 0, and any SQLException, give null.
     */
    @Override
    public ProfileTemplate getTemplateByType(String type, Long siteId) {
        try {
            ProfileTemplate template = db1.table("profiletemplate").
                    whereEq("profile_type", type).and().beginEq("site_id", siteId).orEq("is_share", 0).end().selectItem("*", ProfileTemplate.class);
            LOG.debug("ProfileServiceImpl getTemplateByType template {}", ONode.stringify(template));
            if (template != null && (template.getId() == null || template.getId() == 0)) {
                template = null;
            }
            return template;
        } catch (SQLException throwables) {
            LOG.debug("ProfileServiceImpl getTemplateByType SQLException Error", throwables);
            LOG.error("", throwables);
        }
        return null;
    }

    /**
     * Looks up a template by id. A result whose id is null or 0 counts as absent, and an
     * SQLException is dropped and also gives null.
     */
    @Override
    public ProfileTemplate getTemplateById(Long id) {
        try {
            ProfileTemplate template = db1.table("profiletemplate").
                    whereEq("id", id).selectItem("*", ProfileTemplate.class);
            if (template != null && (template.getId() == null || template.getId() == 0)) {
                template = null;
            }
            return template;
        } catch (SQLException throwables) {
        }
        return null;
    }

    /**
     * True when some profile in the site already uses this color; an SQLException also gives
     * false.
     */
    @Override
    public boolean checkColor(String color, Long siteId) {
        boolean b = false;
        try {
            b = db1.table("siteprofile").whereEq("site_id", siteId).andEq("color", color).selectExists();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return b;
    }

    /**
     * Colors of all the site's profiles, or null on an SQLException, so callers can tell a failed
     * read from a site with no profiles.
     */
    @Override
    public List<String> getColors(Long siteId) {
        try {
            List colors = db1.table("siteprofile").whereEq("site_id", siteId).selectArray("color");
            return colors;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    /**
     * Names of all the site's profiles, or null on an SQLException, in the same way as getColors.
     */
    @Override
    public List<String> getProfileNames(Long siteId) {
        try {
            List profileNames = db1.table("siteprofile").whereEq("site_id", siteId).selectArray("profile_name");
            return profileNames;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    /**
     * Collects the site's profile VLAN ids by role and makes sure VLAN 1 is present. Template 161
     * contributes its control VLAN; multi-VLAN templates contribute their type 2 VLANs, plus type
     * 10 VLANs when the template is 507; templates in NON_MANAGEMENT_VLAN_PROFILES contribute
     * nothing; any other template contributes its vlanId. A 161 profile with control 20, then a
     * profile on VLAN 40 whose template is in neither list, give [20, 40, 1]. Duplicates are kept.
     */
    @Override
    public List<Integer> vlanId(Long siteId) {
        LOG.info("ProfileServiceImpl vlanIdfunction  {}", siteId);
        List<Integer> vlanIdList = new ArrayList<>();
        List<SiteProfileDTO> profilesList = profileService.siteProfilelist(siteId);
        profilesList.forEach(profile -> {
            try {
                // A failure inside one profile, such as a null template id, is logged and only
                // that profile is skipped.
                if (profile.getProfileTemplateId() == 161) {
                    vlanIdList.add(profile.getControlVlanId());
                } else if (Constants.MULTI_VLAN_PROFILES.contains(profile.getProfileTemplateId())) {
                    profile.getVlans().forEach(s -> {
                        if (s.getVlanType() == 10 && profile.getProfileTemplateId() == 507){
                            vlanIdList.add(s.getVlanId());
                        } else if(s.getVlanType() == 2){
                            vlanIdList.add(s.getVlanId());
                        }
                    });
                }else if (!Constants.NON_MANAGEMENT_VLAN_PROFILES.contains(profile.getProfileTemplateId())) {
                    vlanIdList.add(profile.getVlanId());
                }
            } catch (Exception e) {
                LOG.error("ProfileServiceImpl Failed to add vlanId {}", profile.getVlanId());
            }

        });

        // VLAN 1 is appended at the end only when no profile supplied it.
        if(!vlanIdList.contains(1)){
            vlanIdList.add(1);
        }
        LOG.debug("ProfileServiceImpl vlanIdList {}", vlanIdList);
        return vlanIdList;
    }

    /**
     * Returns the first profile of this site that owns any VLAN in the list, with its VLAN rows
     * attached, or null. VLAN rows are matched across all sites first, and the site filter is
     * applied only on the profile query.
     */
    @Override
    public SiteProfileDTO checkVlan(List<Integer> vlan, Long siteId) {
        SiteProfileDTO result = null;
        try {
            List<SiteprofileVlan> vlanRows = db1.table("siteprofile_vlan").whereIn("vlan_id", vlan).selectList("*", SiteprofileVlan.class);
            if (vlanRows != null) {
                List<Long> collect = vlanRows.stream().map(SiteprofileVlan::getProfileId).collect(Collectors.toList());
                List<SiteProfileDTO> matchedProfiles = db1.table("siteprofile").whereEq("site_id", siteId).andIn("id", collect).selectList("*", SiteProfileDTO.class);
                if (matchedProfiles != null && matchedProfiles.size() > 0) {
                    for (SiteProfileDTO matched : matchedProfiles) {
                        if (matched != null && matched.getSiteId() == siteId) {
                            matched.setVlans(getProfileVlans(matched.getId()));
                            return matched;
                        }
                    }
                }
            }
            LOG.debug("ProfileServiceImpl checkVlan b details from db {}", ONode.stringify(result));
            if (result != null && (result.getId() == null || result.getId() == 0)) {
                result = null;
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            LOG.debug("ProfileServiceImpl checkVlan SQLException Error", throwables);
        }
        return result;
    }

    /**
     * Single-VLAN form. It walks every siteprofile_vlan row with this id, loads its profile and
     * returns the first one that belongs to the site. When rows exist but none is in the site, the
     * result is reset to null.
     */
    @Override
    public SiteProfile checkVlan(int vlan, Long siteId) {
        SiteProfile result = null;
        try {
            List<SiteprofileVlan> vlanRows = db1.table("siteprofile_vlan").whereEq("vlan_id", vlan).selectList("*", SiteprofileVlan.class);
            if (vlanRows != null && vlanRows.size() > 0) {
                for (SiteprofileVlan v : vlanRows) {
                    result = getSiteProfileByid(v.getProfileId());
                    if (result != null && result.getSiteId() == siteId) {
                        return result;
                    }
                }
                result = null;
            }
            LOG.debug("ProfileServiceImpl checkVlan b details from db {}", ONode.stringify(result));
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            LOG.debug("ProfileServiceImpl checkVlan SQLException Error", throwables);
        }
        return result;
    }

    /**
     * Removes every profile of the site and what hangs off it: send results, extension rows,
     * profile rows and their VLAN rows. The ids are read first because the dependent rows are
     * found by profile id, and the profile rows are deleted before the VLAN rows. Each delete runs
     * on its own; an SQLException stops the sequence and is only logged, so earlier deletes stay.
     */
    @Override
    public void deleteSiteProfile(Long siteId) {
        try {
            List<Long> objects = db1.table("siteprofile").whereEq("site_id", siteId).selectArray("id");
            LOG.debug("ProfileServiceimpl deleteSiteProfile objects {}", objects);
            if (objects != null && objects.size() > 0) {
                db1.table("siteprofilesendtask").whereIn("site_profile_id", objects).delete();
                db1.table("site_profile_ext").whereIn("site_profile_id", objects).delete();
                db1.table("siteprofile").whereEq("site_id", siteId).delete();
                db1.table("siteprofile_vlan").whereIn("profile_id", objects).delete();
            }
        } catch (SQLException throwables) {
            LOG.debug("ProfileServiceimpl deleteSiteProfile SQLException", throwables);
        }
    }

    /**
     * VLAN rows of one profile. An SQLException is printed and null is returned in place of a
     * list.
     */
    private List<SiteprofileVlanDto> getProfileVlans(Long profileid) {
        List<SiteprofileVlanDto> siteprofileVlans = null;
        try {
            siteprofileVlans = db1.table("siteprofile_vlan").whereEq("profile_id", profileid).selectList("*", SiteprofileVlanDto.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return siteprofileVlans;
    }

    /**
     * Paged list of the site's profiles under "profiles" with rows, managementVlanId, total,
     * pageIndex and pageSize. A site with no profiles first gets a Default profile on VLAN 1
     * (template 101, color #000000, vlanType 11), created without being sent to devices. Each row
     * is then given its VLAN rows, derived VLAN ids, its template's profile type and, once sent,
     * its per-device send results.
     */
    @Override
    public Msg siteProfilelist(int page, int pageSize, Long siteId) {
        LOG.info("ProfileServiceimpl siteProfilelist {} {} {}", page, pageSize, siteId);
        Msg msg = new Msg();
        long total = 0;
        try {
            total = db1.table("siteprofile").whereEq("site_id", siteId).selectCount();
            LOG.debug("ProfileServiceimpl siteProfilelist total {}", total);
            // total was counted before this insert, so on the call that creates the Default
            // profile the reply shows total 0 while rows holds the new profile.
            if (total == 0) {
                SiteProfileReq profile = new SiteProfileReq();
                profile.setSiteId(siteId);
                profile.setVlanId(1);
                profile.setColor("#000000");
                profile.setProfileName("Default");
                profile.setProfileTemplateId(101L);
                profile.setCreateTime(System.currentTimeMillis());
                profile.setStatus(0);
                profile.setSource("");
                profile.setVlanType(11);
                profile.setCreateTime(System.currentTimeMillis());
                SiteprofileVlanDto siteprofileVlan = new SiteprofileVlanDto();
                siteprofileVlan.setVlanId(1);
                siteprofileVlan.setVlanType(1);
                profile.getVlans().add(siteprofileVlan);
                // sync false keeps this creation in the database only; checkonly false means the
                // row is really written.
                createSiteProfile(profile, false, false);
            }
            List<SiteProfile> originprofiles = null;
            // Page rows are ordered by the profile's vlan_id column, with offset (page - 1) *
            // pageSize.
            originprofiles = db1.table("siteprofile").whereEq("site_id", siteId).orderBy("vlan_id").limit((page - 1) * pageSize, pageSize).selectList("*", SiteProfile.class);
            List<SiteProfileDTO> profiles = new ArrayList<>();
            if (originprofiles != null && originprofiles.size() > 0) {
                originprofiles.forEach(originProfile -> profiles.add(new SiteProfileDTO(originProfile)));
            }
            // fillProfileVlans sets vlans and the derived vlanId, controlVlanId and audioVlanId.
            // The loop below reads the VLAN rows again and replaces only the vlans list.
            fillProfileVlans(profiles);
            LOG.debug("ProfileServiceimpl siteProfilelist profiles {}", profiles);
            // The site's management VLAN as DeviceService reports it, returned alongside the rows.
            int managementVlanId = deviceService.getManagementVlan(siteId);
            LOG.debug("ProfileServiceimpl siteProfilelist managementVlanId {}", managementVlanId);

            if (profiles != null && profiles.size() > 0) {
                profiles.forEach(profile -> {
                    try {
                        ProfileTemplate template = db1.table("profiletemplate").whereEq("id", profile.getProfileTemplateId()).selectItem("*", ProfileTemplate.class);
                        LOG.debug("ProfileServiceimpl siteProfilelist template {}", ONode.stringify(template));
                        profile.setTemplateName(template.getProfileType());

                        // Status 1 or 2 is written by the send path, so only profiles that have
                        // been sent carry send results.
                        if (profile.getStatus() > 0) {
                            List<SiteProfileSendTask> l = db1.table("siteprofilesendtask").whereEq("site_profile_id", profile.getId()).selectList("*", SiteProfileSendTask.class);
                            LOG.debug("ProfileServiceimpl siteProfilelist l {}", l);
                            profile.setSendResult(l);
                        }
                    } catch (SQLException throwables) {
                        LOG.error("ProfileServiceimpl siteProfilelist SQLException ", throwables);
                        throwables.printStackTrace();
                    }
                    profile.setVlans(getProfileVlans(profile.getId()));
                });
            }
            Map data = new HashMap();
            data.put("rows", profiles);
            data.put("managementVlanId", managementVlanId);
            data.put("total", total);
            data.put("pageIndex", page);
            data.put("pageSize", pageSize);
            msg.put("profiles", data);
            LOG.debug("ProfileServiceimpl siteProfilelist msg {}", ONode.stringify(msg));
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("query profiletemplate list error", throwables);
        }catch (Exception e) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("query profiletemplate list error", e);
        }
        return msg;
    }

    /**
     * Unpaged list of the site's profiles whose template is in Constants.MULTI_VLAN_PROFILES,
     * enriched the same way as siteProfilelist. There is no Default-profile creation, no
     * management VLAN and no paging fields; the reply holds just "rows".
     */
    @Override
    public Msg siteMultiProfilelist( Long siteId) {
        LOG.info("ProfileServiceimpl siteMultiProfilelist {} ",  siteId);
        Msg msg = new Msg();
        try {
            List<SiteProfile> originprofiles = null;
            originprofiles = db1.table("siteprofile").whereEq("site_id", siteId).
                    andIn("profile_template_id", Constants.MULTI_VLAN_PROFILES).selectList("*", SiteProfile.class);
            List<SiteProfileDTO> profiles = new ArrayList<>();
            if (originprofiles != null && originprofiles.size() > 0) {
                originprofiles.forEach(originProfile -> profiles.add(new SiteProfileDTO(originProfile)));
            }
            fillProfileVlans(profiles);
            LOG.debug("ProfileServiceimpl siteMultiProfilelist profiles {}", profiles);

            if (profiles != null && profiles.size() > 0) {
                profiles.forEach(profile -> {
                    try {
                        ProfileTemplate template = db1.table("profiletemplate").whereEq("id", profile.getProfileTemplateId()).selectItem("*", ProfileTemplate.class);
                        LOG.debug("ProfileServiceimpl siteMultiProfilelist template {}", ONode.stringify(template));
                        profile.setTemplateName(template.getProfileType());

                        if (profile.getStatus() > 0) {
                            List<SiteProfileSendTask> l = db1.table("siteprofilesendtask").whereEq("site_profile_id", profile.getId()).selectList("*", SiteProfileSendTask.class);
                            LOG.debug("ProfileServiceimpl siteMultiProfilelist l {}", l);
                            profile.setSendResult(l);
                        }
                    } catch (SQLException throwables) {
                        LOG.error("ProfileServiceimpl siteMultiProfilelist SQLException ", throwables);
                    }
                    profile.setVlans(getProfileVlans(profile.getId()));
                });
            }
            Map data = new HashMap();
            data.put("rows", profiles);

            msg.put("profiles", data);
            LOG.debug("ProfileServiceimpl siteMultiProfilelist msg {}", ONode.stringify(msg));
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("query profiletemplate siteMultiProfilelist list error", throwables);
        }catch (Exception e) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("query profiletemplate  siteMultiProfilelist list error", e);
        }
        return msg;
    }

    /**
     * Attaches VLAN rows to each profile and derives the single-VLAN fields from them. Template
     * 401 takes vlanId from its type 6 VLAN; 161 takes controlVlanId from type 2 and audioVlanId
     * from type 3; any other template takes vlanId only when it has exactly one VLAN row. Profiles
     * with no VLAN rows, or whose read failed, are left unchanged.
     */
    private void fillProfileVlans(List<SiteProfileDTO> profiles) {
        profiles.forEach(p -> {
            List<SiteprofileVlanDto> profileVlans = getProfileVlans(p.getId());
            if (profileVlans != null && profileVlans.size() > 0) {
                p.setVlans(profileVlans);
                if (p.getProfileTemplateId() == 401) {
                    for (SiteprofileVlanDto vlan : profileVlans) {
                        if (vlan.getVlanType() == 6) {
                            p.setVlanId(vlan.getVlanId());
                        }
                    }
                } else if (p.getProfileTemplateId() == 161) {
                    for (SiteprofileVlanDto vlan : profileVlans) {
                        if (vlan.getVlanType() == 2) {
                            p.setControlVlanId(vlan.getVlanId());
                        }  else if (vlan.getVlanType() == 3) {
                            p.setAudioVlanId(vlan.getVlanId());
                        }
                    }

                } else {
                    // With two or more rows under another template, vlanId keeps the value read
                    // from the siteprofile row.
                    if (profileVlans.size() == 1) {
                        p.setVlanId(profileVlans.get(0).getVlanId());
                    }
                }

            }
        });
    }

    /**
     * Unpaged list of all the site's profiles ordered by id, each with its VLAN rows. Unlike
     * fillProfileVlans, the derivation ignores the template: a single VLAN row sets vlanId, and
     * with several rows type 2 sets controlVlanId, type 3 audioVlanId and type 6 vlanId. An
     * SQLException is logged and null is returned.
     */
    @Override
    public List<SiteProfileDTO> siteProfilelist(Long siteId) {
        List<SiteProfileDTO> profiles = null;
        try {
            profiles = db1.table("siteprofile").whereEq("site_id", siteId).orderBy("id").selectList("*", SiteProfileDTO.class);
            profiles.forEach(p -> {
                List<SiteprofileVlanDto> profileVlans = getProfileVlans(p.getId());
                if (profileVlans != null && profileVlans.size() > 0) {
                    p.setVlans(profileVlans );
                    if (profileVlans.size() == 1) {
                        p.setVlanId(profileVlans.get(0).getVlanId());
                    } else {
                        for (SiteprofileVlanDto v : profileVlans) {
                            if (v.getVlanType() == 2) {
                                p.setControlVlanId(v.getVlanId());
                            } else if (v.getVlanType() == 3) {
                                p.setAudioVlanId(v.getVlanId());
                            } else if (v.getVlanType() == 6) {
                                p.setVlanId(v.getVlanId());
                            }
                        }
                    }
                }
            });
        } catch (SQLException throwables) {
            LOG.debug("ProfileServiceImpl getSiteNeighbors SQLException", throwables);
        }
        LOG.info("ProfileServiceImpl siteProfilelist profiles : {}", profiles);
        return profiles;
    }

    /**
     * A password is accepted only with 8 to 64 characters and no double quote or question mark:
     * "abcdefgh" passes and "abc?defgh" fails. A null password throws inside the try and is
     * reported as false.
     */
    private boolean checkPasswordRule(String password) {
        try {
            if (password.length() < 8 || password.length() > 64) {
                return false;
            }
            if (password.contains("\"")) {
                return false;
            }
            if (password.contains("?")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Deletes the profile and also removes it from the devices.
     */
    @Override
    public Msg delete(long siteprofileid) {
        return delete(siteprofileid, true);
    }

    /**
     * Deletes one profile. It flags the profile's VLANs for internet-access removal, removes DHCP
     * reservations for its vlanId, deletes its rows and, when sync is true, removes it from the
     * site's router and switches. If the profile held VLAN 1 and sync is true, a Default profile
     * on VLAN 1 with the old color is created and sent. A missing profile returns VLAN_DELETED; a
     * failed reservation removal returns before any row is deleted.
     */
    @Override
    public Msg delete(long siteprofileid, boolean sync) {
        LOG.info("ProfileServiceImpl delete {} {}", siteprofileid, sync);
        Msg msg = new Msg();
        try {
            SiteProfileDTO sp = getSiteProfileById(siteprofileid);
            if (sp == null) {
                msg.setRespCode(ErrorCode.VLAN_DELETED);
                return msg;
            }
            if (sp.getId().equals(siteprofileid)) {
                List<Map> vlanList = new ArrayList<>();
                Map<String, Object> vlanMap = new HashMap<>();
                // Only a router with status 1 and failed_login 0 decides whether each VLAN is
                // treated as router-owned. Without such a router, the profile's single vlanId is
                // passed with isRouter false.
                Device device = db1.table("device").whereEq("site_id", sp.getSiteId())
                        .andEq("status", 1).andEq("failed_login", 0).andEq("device_type", "Router").selectItem("*", Device.class);
                if(device != null) {
                    List<Integer> routerVlans = fetchRouterVlans(device);
                    LOG.info("routerVLans {}", ONode.stringify(routerVlans));
                    // Multi-VLAN profiles pass every VLAN except 1, flagged by whether the router
                    // reports it. With router VLANs [1, 10] and profile VLANs 1, 10 and 20, the
                    // list is [{10, true}, {20, false}].
                    if (Constants.MULTI_VLAN_PROFILES.contains(sp.getProfileTemplateId())) {
                        sp.getVlans().forEach(multi -> {
                            if (routerVlans.contains(multi.getVlanId()) && multi.getVlanId() != 1) {
                                Map<String, Object> tempVlanMap = new HashMap<>();
                                tempVlanMap.put("vlanId", multi.getVlanId());
                                tempVlanMap.put("isRouter", true);
                                vlanList.add(tempVlanMap);
                            } else if (multi.getVlanId() != 1) {
                                Map<String, Object> tempVlanMap = new HashMap<>();
                                tempVlanMap.put("vlanId", multi.getVlanId());
                                tempVlanMap.put("isRouter", false);
                                vlanList.add(tempVlanMap);
                            }
                        });
                    } else if (sp.getProfileTemplateId() == 161) {
                        // Template 161 passes its control VLAN, unless it is 1, and its audio
                        // VLAN, both flagged isRouter true without consulting routerVlans.
                        if (sp.getControlVlanId() != 1) {
                            Map<String, Object> controlVlanMap = new HashMap<>();
                            controlVlanMap.put("vlanId", sp.getControlVlanId());
                            controlVlanMap.put("isRouter", true);
                            vlanList.add(controlVlanMap);
                        }

                        Map<String, Object> audioVlanMap = new HashMap<>();
                        audioVlanMap.put("vlanId", sp.getAudioVlanId());
                        audioVlanMap.put("isRouter", true);
                        vlanList.add(audioVlanMap);
                    } else {
                        // Other templates pass their single vlanId, flagged by the router's VLAN
                        // list.
                        if (routerVlans.contains(sp.getVlanId())) {
                            vlanMap.put("vlanId", sp.getVlanId());
                            vlanMap.put("isRouter", true);
                            vlanList.add(vlanMap);
                        } else {
                            vlanMap.put("vlanId", sp.getVlanId());
                            vlanMap.put("isRouter", false);
                            vlanList.add(vlanMap);
                        }
                    }
                }else{
                    vlanMap.put("vlanId",sp.getVlanId());
                    vlanMap.put("isRouter", false);
                    vlanList.add(vlanMap);
                }
                // This runs before anything is deleted. Its reply is not checked, so a failure
                // there does not stop the deletion.
                deleteVlanInternetAccess(vlanList, sp.getSiteId());
                try {
                    // Reservations are looked up only for sp.getVlanId(), so for multi-VLAN and
                    // 161 profiles the vlanId column decides which reservations are removed.
                    Msg dhcpReservation = reservationService.list(sp.getSiteId(), sp.getVlanId());
                    ONode dhcp = ONode.load(dhcpReservation);
                    if (dhcp.get("dhcpserver").get("reservations").count() > 0) {
                        List<CommonDhcpServerReservation> dhcpServerResevs =  ONode.deserialize(ONode.stringify
                                (dhcp.get("dhcpserver").get("reservations").asArray()), new ArrayList<CommonDhcpServerReservation>(){
                        }.getClass());
                        LOG.info("dhcpServerReservations: {}", dhcpServerResevs);
                        // Reservations are removed from the router found above. A non-zero reply
                        // aborts with FAILED_TO_DELETE_DHCP_RESERVATIONS and any exception in this
                        // block aborts with UNKONOW_ERROR; in both cases the profile rows are
                        // untouched.
                        Msg deleteDhcp = reservationService.delReservations(device.getSerial(), dhcpServerResevs);

                        if (deleteDhcp.getResp().getRespCode() != 0) {
                            msg.setRespCode(ErrorCode.FAILED_TO_DELETE_DHCP_RESERVATIONS);
                            return msg;
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Error while handling DHCP reservations", e);
                    msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                    return msg;
                }
            }

            // The rows are deleted before the device calls, so a failing device call does not
            // bring the profile back.
            deleteSiteProfileById(siteprofileid);

            if (sync) {
                // The reply of the device-side deletion replaces msg as the method's reply; with
                // sync false, msg stays as built above.
                msg = syncDelVlanToDevice(sp);
                // getVlanids lists the profile's VLAN ids. When the deleted profile held VLAN 1, a
                // Default profile on VLAN 1 is recreated with the old color.
                if (sp.getVlanids().contains(1)) {
                    SiteProfileReq siteProfile = new SiteProfileReq();
                    siteProfile.setSiteId(sp.getSiteId());
                    siteProfile.setVlanId(1);
                    siteProfile.setVlanType(11);
                    siteProfile.setColor(sp.getColor());
                    siteProfile.setProfileName("Default");
                    siteProfile.setProfileTemplateId(101L);
                    siteProfile.setCreateTime(System.currentTimeMillis());
                    siteProfile.setStatus(0);
                    siteProfile.setSource("");
                    SiteprofileVlanDto v = new SiteprofileVlanDto();
                    v.setVlanType(1);
                    v.setVlanId(1);
                    siteProfile.setVlans(new ArrayList<>());
                    siteProfile.getVlans().add(v);
                    // The one-argument createSiteProfile syncs, so the new Default profile is also
                    // pushed to the devices.
                    createSiteProfile(siteProfile);
                    LOG.debug("ProfileServiceImpl delete siteProfile {}", ONode.stringify(sp));
                }
            }
            LOG.debug("ProfileServiceImpl delete siteProfile {}", ONode.stringify(sp));
        } catch (Exception throwables) {
            LOG.error("ProfileServiceImpl delete SQLException", throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Creates the profile and syncs it to devices.
     */
    @Override
    public Msg createSiteProfile(SiteProfileReq siteProfile) {
        return createSiteProfile(siteProfile, true, false);
    }

    /**
     * Linear scan of the request's VLANs; createSiteProfile uses it to see whether the new profile
     * claims VLAN 1.
     */
    private boolean hasVlan(int vlan, List<SiteprofileVlanDto> vlans) {
        for (SiteprofileVlanDto v : vlans) {
            if (v.getVlanId() == vlan) {
                return true;
            }
        }
        return false;
    }
    /**
     * Validates and creates a profile; the first failed check, raised as a FlowException, becomes
     * the reply. The checks run in this order: create-only template rules, VLAN presence past step
     * 1, unique name, at most one 141 or 161 profile, unique color, at most one 81, 85 or 510
     * profile plus a suitable device for 85 and 510, device rules for 508, at most one 401
     * profile, then VLAN ownership. With checkonly true nothing is written; with sync true the new
     * profile is pushed to devices with a clean-first send.
     */
    @Override
    public Msg createSiteProfile(SiteProfileReq siteProfile,boolean sync, boolean checkonly) {
        LOG.info("ProfileServiceImpl createSiteProfile {} {}", ONode.stringify(siteProfile),sync);
        Msg msg = new Msg();
        boolean needupdate = false;

        try {
            // Clearing the id makes the insert below create a new row even if the request carried
            // an id.
            siteProfile.setId(null);
            // Template 161 gets a fixed vlanId 0, vlanType 11, name and color whatever the request
            // says, so the name and color checks below test those fixed values.
            if (siteProfile.getProfileTemplateId() == 161) {
                siteProfile.setVlanId(0);
                siteProfile.setVlanType(11);
                siteProfile.setProfileName("Shure Profile");
                siteProfile.setColor("#B2FF33");
            }
            Msg msg1 = check1stepForcreate(siteProfile);
            if (msg1.getResp().getRespCode() != 0) {
                return msg1;
            }
            List<Integer> vlanids = new ArrayList<>();
            vlanids = siteProfile.getVlans().stream().map(m -> m.getVlanId()).collect(Collectors.toList());
            // Requests past step 1 need at least one VLAN; a step 1 request may carry none.
            if (siteProfile.getStep() > 1) {
                if (vlanids == null || vlanids.size() == 0) {
                    msg.setRespCode(ErrorCode.VLAN_IS_REQUIRED);
                    return msg;
                }
            }

            // name not duplicate
            long n = db1.table("siteprofile").whereEq("site_id", siteProfile.getSiteId()).andEq("profile_name", siteProfile.getProfileName()).selectCount();
            LOG.debug("ProfileServiceImpl createSiteProfile inside if db n details {}", n);

            if (n > 0) {
                throw new FlowException(ErrorCode.DUPLICATE_NAME);
            }
            // just only one shure profile
            if (siteProfile.getProfileTemplateId() == 141 || siteProfile.getProfileTemplateId() == 161) {
                long l = db1.table("siteprofile").whereEq("site_id", siteProfile.getSiteId()).
                        andIn("profile_template_id", Arrays.asList(141, 161)).selectCount();
                LOG.debug("ProfileServiceImpl createSiteProfile inside if db l details {}", l);

                if (l > 0) {
                    throw new FlowException(ErrorCode.DUPLICATE_SHURE);
                }
            }
            // color not duplicate
            long c = db1.table("siteprofile").whereEq("site_id", siteProfile.getSiteId()).andEq("color", siteProfile.getColor()).selectCount();
            LOG.debug("ProfileServiceImpl createSiteProfile inside else db c details {}", c);

            if (c > 0) {
                throw new FlowException(ErrorCode.DUPLICATE_COLOR);
            }
            // just only one avb or smpte
            if (siteProfile.getProfileTemplateId() == 81
                    || siteProfile.getProfileTemplateId() == 85 || siteProfile.getProfileTemplateId() == 510) {
                // hasAvbOrSmtpe counts existing 81, 85 and 510 profiles together, so any one of
                // them blocks creating another of the three.
                boolean b = true;
                b = profileService.hasAvbOrSmtpe(siteProfile.getSiteId());
                if (b) {
                    throw new  FlowException(ErrorCode.AVB_SMTPE_UNIQ);
                }
                // Templates 85 and 510 also need at least one device in the site whose model is in
                // Constants.M4350_100G_MODELS.
                if (siteProfile.getProfileTemplateId() == 85 || siteProfile.getProfileTemplateId() == 510) {
                    b = profileService.hasSmtpeDevice(siteProfile.getSiteId());
                    if (!b) {
                        throw new  FlowException(ErrorCode.NO_SMTPE_DEVICE);
                    }
                }
            }
            // POLY AV profile needs a site with poly devices only
            if (siteProfile.getProfileTemplateId() == 508) {
                // A 508 profile is refused when the site has any device outside
                // Constants.POLY_SUPPORT_MODELS, and it then needs a listed device.
                // hasNonPolyDevice is false and hasPolyDevice is true for a site with no devices,
                // so an empty site passes both checks.
                if (profileService.hasNonPolyDevice(siteProfile.getSiteId())) {
                    throw new FlowException(ErrorCode.POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_WHENCREATEPROFILE);
                }
                boolean b = true;
                b = profileService.hasPolyDevice(siteProfile.getSiteId());
                if (!b) {
                    throw new  FlowException(ErrorCode.NO_SMTPE_DEVICE);
                }
            }
            // just only one Kramer profile
            if (siteProfile.getProfileTemplateId() == 401 ) {
                boolean b = true;
                b = profileService.hasProfile(siteProfile.getSiteId(),401L);
                if (b) {
                    throw new  FlowException(ErrorCode.KRAMER_UNIQ);
                }
            }
            // vlan not duplicate
            if (hasVlan(1, siteProfile.getVlans())) {
                // When the new profile includes VLAN 1, any existing profile that owns one of its
                // VLANs is deleted to make room instead of failing the request. In check-only mode
                // those conflicts are ignored.
                for (SiteprofileVlanDto v : siteProfile.getVlans()) {
                    SiteProfileDTO v1 = getSiteProfileByVlanId(siteProfile.getSiteId(), v.getVlanId());
                    if (v1 != null && v1.getId() > 0) {
                        if (!checkonly) {
                            deleteSiteProfileById(v1.getId());
                        }
                    }
                }
            } else {
                // Without VLAN 1, any VLAN already owned by a profile in the site rejects the
                // request with DUPLICATE_VLAN.
                for (SiteprofileVlanDto v : siteProfile.getVlans()) {
                    SiteProfileDTO v1 = getSiteProfileByVlanId(siteProfile.getSiteId(), v.getVlanId());
                    if (v1 != null && v1.getId() > 0) {
                        throw new FlowException(ErrorCode.DUPLICATE_VLAN);
                    }
                }
            }

            if (!checkonly) {
                // insert returns the generated id, which links the VLAN rows and is set back on
                // the request.
                long id = db1.table("siteprofile").setEntity(siteProfile.getBaseProfile()).insert();
                // A VLAN row that fails to insert is logged and skipped, so the profile can be
                // left with fewer VLAN rows than requested.
                siteProfile.getVlans().forEach(v -> {
                    SiteprofileVlan baseVlan = v.getBaseVlan();
                    baseVlan.setProfileId(id);
                    try {
                        db1.table("siteprofile_vlan").setEntity(baseVlan).insert();
                    } catch (SQLException throwables) {
                        LOG.error("save siteprofile vlan error", throwables);
                    }

                });
                // Receives the template id and may turn PTP on for the site.
                autoOnPtp(siteProfile.getSiteId(), siteProfile.getProfileTemplateId());
                LOG.debug("ProfileServiceImpl createSiteProfile inside else db id details {}", id);
                siteProfile.setId(id);
                // The reply carries the base profile with its new id.
                msg.put("profile", siteProfile.getBaseProfile());
                if (sync) {
                    // Sent clean-first, so each switch deletes its copy of the profile before
                    // receiving the new one.
                    syncToDevice(siteProfile, true);
                }
            }
        } catch (FlowException f) {
            LOG.debug("createSiteProfile FlowException", f);
            // Each FlowException carries its own reply Msg with the error code.
            msg = f.getMsg();
        } catch (SQLException throwables) {
            LOG.error("createSiteProfile error", throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Template rules that apply only on create. Once a site has a 508 profile, no other template
     * can be created. A 508 profile needs the site to have at most one profile, and 507 needs VLAN
     * 286 to be free in the site. A passing request gets a fresh Msg; a FlowException becomes its
     * own Msg and any other error UNKONOW_ERROR.
     */
    private Msg check1stepForcreate(SiteProfileReq siteProfile) {
        Msg m = new Msg();
        try {
            if (siteProfile.getProfileTemplateId() != 508) {
                if (hasProfile(siteProfile.getSiteId(), 508L)) {
                    throw new FlowException(ErrorCode.POLY_AV_ONLY);
                }
            }
            if (siteProfile.getProfileTemplateId() == 508) {
                // Every existing profile counts, so with one profile (for example Default) 508 is
                // allowed and with two it is refused.
                List<SiteProfileDTO> siteProfileDTOS = profileService.siteProfilelist(siteProfile.getSiteId());
                if (siteProfileDTOS.size() > 1) {
                    throw new FlowException(ErrorCode.CAN_NOT_CREATE_POLY_WHEN_HAS_MORE_THAN_2_VLANS);
                }

            }
            // checkVlan looks across the whole site, so any profile owning VLAN 286 blocks a new
            // 507 profile.
            if (siteProfile.getProfileTemplateId() == 507) {
                List<Integer> l = new ArrayList<>();
                l.add(286);
                SiteProfileDTO b = profileService.checkVlan(l, siteProfile.getSiteId());
                if (b != null) {
                    throw new FlowException(ErrorCode.VLAN_286_IN_USE);
                }
            }
        } catch (FlowException e1) {
            m = e1.getMsg();
        } catch (Exception e) {
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return m;
    }

    /**
     * Edit variant of check1stepForcreate. It has no existing-508 rule, keeps the same 508 count,
     * and lets VLAN 286 block only when it belongs to a profile other than the one being edited.
     * Editing profile 7 when it already owns 286 passes; if profile 9 owns it, the reply is
     * VLAN_286_IN_USE.
     */
    private Msg check1stepForEdit(SiteProfileReq siteProfile) {
        Msg m = new Msg();
        try {
            if (siteProfile.getProfileTemplateId() == 508) {
                List<SiteProfileDTO> siteProfileDTOS = profileService.siteProfilelist(siteProfile.getSiteId());
                if (siteProfileDTOS.size() > 1) {
                    throw new FlowException(ErrorCode.CAN_NOT_CREATE_POLY_WHEN_HAS_MORE_THAN_2_VLANS);
                }

            }
            if (siteProfile.getProfileTemplateId() == 507) {
                List<Integer> l = new ArrayList<>();
                l.add(286);
                SiteProfileDTO b = profileService.checkVlan(l, siteProfile.getSiteId());
                if (b != null && b.getId().longValue() != siteProfile.getId().longValue()) {
                    throw new FlowException(ErrorCode.VLAN_286_IN_USE);
                }
            }
        } catch (FlowException e1) {
            m = e1.getMsg();
        } catch (Exception e) {
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return m;
    }

    @Override
    public Msg editSiteProfile(SiteProfileReq siteProfile) {
        return editSiteProfile(siteProfile, true, false);
    }

    /**
     * Updates a profile, which must exist. 161 requests get the same fixed fields as on create,
     * and the name, single 141/161, color, 81/85/510 and 508 checks run with each count excluding
     * this profile's own row. Unless checkonly is set, the row is updated, its VLAN rows are
     * replaced, PTP may be turned on, old send results are cleared and, when sync is true, the
     * profile is resent without clean-first.
     */
    @Override
    public Msg editSiteProfile(SiteProfileReq siteProfile, boolean sync, boolean checkonly) {
        LOG.info("ProfileServiceImpl editSiteProfile {} {}", ONode.stringify(siteProfile),sync);
        Msg msg = new Msg();
        try {
            SiteProfileDTO profile = getSiteProfileById(siteProfile.getId());
            LOG.debug("ProfileServiceImpl editSiteProfile profile {}", ONode.stringify(profile));
            if (profile == null || profile.getId() == null || profile.getId() == 0) {
                throw new FlowException(ErrorCode.PROFILE_NOT_EXISTS);
            }
            if (siteProfile.getProfileTemplateId() == 161) {
                siteProfile.setVlanId(0);
                siteProfile.setVlanType(11);
                siteProfile.setProfileName("Shure Profile");
                siteProfile.setColor("#B2FF33");
            }
            Msg msg1 = check1stepForEdit(siteProfile);
            if (msg1.getResp().getRespCode() != 0) {
                return msg1;
            }

            // name not duplicate
            long n = db1.table("siteprofile").whereEq("site_id", siteProfile.getSiteId())
                    .andNeq("id", siteProfile.getId()).andEq("profile_name", siteProfile.getProfileName()).selectCount();
            LOG.debug("ProfileServiceImpl editSiteProfile profile db n details  {}", n);

            if (n > 0) {
                throw new FlowException(ErrorCode.DUPLICATE_NAME);
            }
            // just only one shure profile
            if (siteProfile.getProfileTemplateId() == 141 || siteProfile.getProfileTemplateId() == 161) {
                long l = db1.table("siteprofile").whereEq("site_id", siteProfile.getSiteId()).andNeq("id", siteProfile.getId()).
                        andIn("profile_template_id", Arrays.asList(141, 161)).selectCount();
                LOG.debug("ProfileServiceImpl editSiteProfile profile db l details  {}", l);

                if (l > 0) {
                    throw new FlowException(ErrorCode.DUPLICATE_SHURE);
                }
            }
            // color not duplicate
            long c = db1.table("siteprofile").whereEq("site_id", siteProfile.getSiteId()).
                    andNeq("id", siteProfile.getId()).andEq("color", siteProfile.getColor()).selectCount();
            LOG.debug("ProfileServiceImpl editSiteProfile profile db  c details  {}", c);
            if (c > 0) {
                throw new FlowException(ErrorCode.DUPLICATE_COLOR);
            }
            // just only one avb or smpte
            if (siteProfile.getProfileTemplateId() == 81
                    || siteProfile.getProfileTemplateId() == 85 || siteProfile.getProfileTemplateId() == 510) {
                boolean b = true;
                b = profileService.hasAvbOrSmtpe(siteProfile.getSiteId(), siteProfile.getId());
                if (b) {
                    throw new FlowException(ErrorCode.AVB_SMTPE_UNIQ);
                }
                if (siteProfile.getProfileTemplateId() == 85 || siteProfile.getProfileTemplateId() == 510) {
                    b = profileService.hasSmtpeDevice(siteProfile.getSiteId());
                    if (!b) {
                        throw new  FlowException(ErrorCode.NO_SMTPE_DEVICE);
                    }
                }
            }
            // POLY AV profile needs a site with poly devices only
            if (siteProfile.getProfileTemplateId() == 508) {
                if (profileService.hasNonPolyDevice(siteProfile.getSiteId())) {
                    throw new FlowException(ErrorCode.POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_WHENCREATEPROFILE);
                }
                boolean b = true;
                b = profileService.hasPolyDevice(siteProfile.getSiteId());
                if (!b) {
                    throw new  FlowException(ErrorCode.NO_SMTPE_DEVICE);
                }
            }

            if (!checkonly) {

                SiteProfile baseProfile = siteProfile.getBaseProfile();
                // The whole row is overwritten from the request's base profile.
                db1.table("siteprofile").whereEq("id", siteProfile.getId()).setEntity(baseProfile).update();
                // VLAN rows are replaced, not compared: all old rows are deleted and the request's
                // VLANs are inserted, and insert failures here are dropped silently.
                db1.table("siteprofile_vlan").whereEq("profile_id", siteProfile.getId()).delete();
                siteProfile.getVlans().forEach(v -> {
                    SiteprofileVlan baseVlan = v.getBaseVlan();
                    baseVlan.setProfileId(siteProfile.getId());
                    try {
                        db1.table("siteprofile_vlan").setEntity(baseVlan).insert();
                    } catch (SQLException throwables) {
                    }

                });
                // The send results are cleared after the PTP step, so siteProfilelist shows no
                // results for this profile until the resend writes new ones.
                autoOnPtp(siteProfile.getSiteId(), siteProfile.getProfileTemplateId());
                // clean send log
                db1.table("siteprofilesendtask").whereEq("site_profile_id", siteProfile.getId()).delete();
                if (sync) {
                    syncToDevice(siteProfile);
                }
            }
        } catch (FlowException f) {
            LOG.debug("ProfileServiceImpl editSiteProfile FlowException", f);
            msg = f.getMsg();
        } catch (SQLException throwables) {
            LOG.debug("ProfileServiceImpl editSiteProfile SQLException", throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * For templates listed in Constants.AUTO_ON_PTP_PROFILES, stores PTP config 1 for the site
     * and, only if that succeeds, sends PTP on to every device of the site. Callers pass a
     * template id here.
     */
    @Override
    public void autoOnPtp(Long siteId, Long profileid) {
        if (Constants.AUTO_ON_PTP_PROFILES.contains(profileid) && siteService.setPtpCfg(siteId, 1).getResp().getRespCode() == 0) {
            siteService.sendPtpToAllDevice(siteId, 1);
        }
    }

    /**
     * Whether the site has a profile of this template; an SQLException reads as false.
     */
    @Override
    public boolean hasProfile(Long siteId,Long templateid) {

        try {
            return db1.table("siteprofile").whereEq("profile_template_id", templateid).andEq("site_id", siteId).selectExists();
        } catch (SQLException e) {
            return false;
        }

    }

    /**
     * Template 81 only; it sets the hasAvb flag on each send task.
     */
    @Override
    public boolean hasAvb(Long siteId) {
        try {
            return db1.table("siteprofile").whereEq("profile_template_id", 81).andEq("site_id", siteId).selectExists();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Any profile of template 81, 85 or 510 in the site; an SQLException gives false.
     */
    @Override
    public boolean hasAvbOrSmtpe(Long siteId) {
        try {
            return db1.table("siteprofile").whereIn("profile_template_id", Arrays.asList(81L, 85L, 510L)).
                    andEq("site_id", siteId).selectExists();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Any device of the site whose switch_model is in Constants.M4350_100G_MODELS; an SQLException
     * gives false.
     */
    @Override
    public boolean hasSmtpeDevice(Long siteId) {
        try {
            return db1.table("Device").whereIn("switch_model", Constants.M4350_100G_MODELS).
                    andEq("site_id", siteId).selectExists();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return false;
        }
    }

    /**
     * A site with no devices counts as having one, so a 508 profile can be created before any
     * device is onboarded. Otherwise some device must be in Constants.POLY_SUPPORT_MODELS. An
     * SQLException gives false.
     */
    @Override
    public boolean hasPolyDevice(Long siteId) {
        try {
            long s=db1.table("Device").whereEq("site_id", siteId).selectCount();
            if (s==0){
                return true;
            }
            return    db1.table("Device").whereIn("switch_model", Constants.POLY_SUPPORT_MODELS).
                    andEq("site_id", siteId).selectExists();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return false;
        }
    }

    /**
     * A site with no devices gives false. Otherwise any device outside
     * Constants.POLY_SUPPORT_MODELS makes this true. An SQLException gives false.
     */
    @Override
    public boolean hasNonPolyDevice(Long siteId) {
        try {
            long s=db1.table("Device").whereEq("site_id", siteId).selectCount();
            if (s==0){
                return false;
            }
            return    db1.table("Device").whereNin("switch_model", Constants.POLY_SUPPORT_MODELS).
                    andEq("site_id", siteId).selectExists();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return false;
        }
    }

    /**
     * Same as hasAvbOrSmtpe but ignoring the row with the given id, so an edited profile does not
     * conflict with itself.
     */
    @Override
    public boolean hasAvbOrSmtpe(Long siteId, Long id) {
        try {
            return db1.table("siteprofile").whereIn("profile_template_id", Arrays.asList(81L, 85L, 510L)).
                    andEq("site_id", siteId).andNeq("id", id).selectExists();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Whether the site has a profile whose template turns PTP on automatically; checkNeedSendPtpOn
     * reads it.
     */
    @Override
    public boolean hasAutoPtpProfile(Long siteId) {
        try {
            return db1.table("siteprofile").whereIn("profile_template_id", Constants.AUTO_ON_PTP_PROFILES).
                    andEq("site_id", siteId).selectExists();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Profile of the site that owns the VLAN, found by the mapper query, with its VLAN rows
     * attached. A result with a null or non-positive id, or any exception, gives null.
     */
    @Override
    public SiteProfileDTO getSiteProfileByVlanId(Long siteId, int vlanid) {
        try {
            SiteProfileDTO siteProfileByVlanId = sqlAnnotation.getSiteProfileByVlanId(siteId, vlanid);
            if (siteProfileByVlanId == null || siteProfileByVlanId.getId() == null || siteProfileByVlanId.getId() <= 0) {
                return null;
            }
            List<SiteprofileVlanDto> profileVlans = getProfileVlans(siteProfileByVlanId.getId());
            siteProfileByVlanId.setVlans(profileVlans);
            return siteProfileByVlanId;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plain row lookup without VLAN rows. A null or non-positive id counts as absent, and an
     * SQLException gives null.
     */
    private SiteProfile getSiteProfileByid(Long id) {
        try {
            SiteProfile profile = db1.table("siteprofile").whereEq("id", id).selectItem("*", SiteProfile.class);
            if (profile.getId() == null || profile.getId() <= 0) {
                return null;
            }
            return profile;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Profile by id, wrapped in a SiteProfileDTO with its VLAN rows and template name. A
     * non-positive id or any exception gives null; a missing template only leaves the name unset.
     */
    @Override
    public SiteProfileDTO getSiteProfileById(Long id) {
        try {
            SiteProfile siteProfile = db1.table("siteprofile").whereEq("id", id).selectItem("*", SiteProfile.class);
            SiteProfileDTO siteProfileByVlanId = new SiteProfileDTO(siteProfile);
            if (siteProfileByVlanId == null || siteProfileByVlanId.getId() <= 0) {
                return null;
            }
            List<SiteprofileVlanDto> profileVlans = getProfileVlans(siteProfileByVlanId.getId());
            siteProfileByVlanId.setVlans(profileVlans);
            ProfileTemplate templateById = getTemplateById(siteProfileByVlanId.getProfileTemplateId());
            if (templateById != null) {
                siteProfileByVlanId.setTemplateName(templateById.getProfileType());
            }
            return siteProfileByVlanId;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the profile row, its VLAN rows and its extension rows, but leaves its send-result
     * rows in place. An SQLException stops at that step and is printed.
     */
    @Override
    public void deleteSiteProfileById(Long id) {
        try {
            db1.table("siteprofile").whereEq("id", id).delete();
            db1.table("siteprofile_vlan").whereEq("profile_id", id).delete();
            delProfileExt(id);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * True only when the device's site has PTP config 1 and no auto-PTP profile. A PTP config
     * other than 1, an existing auto-PTP profile or an SQLException gives false.
     */
    @Override
    public boolean checkNeedSendPtpOn(String serial) {
        try {
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            long siteId = device.getSiteId();
            Site site = db1.table("site").whereEq("id", siteId).selectItem("*", Site.class);
            if (site.getPtpCfg() == 1) {
                if (hasAutoPtpProfile(siteId)) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the submission on a new thread so the caller returns at once; execSyncOneTask itself
     * only submits to executors, so this thread ends quickly.
     */
    private void execSync(List<ProfileSendTaskDTO> tasks) {
        new Thread(() -> {
            execSyncOneTask(tasks);
        }).start();
    }

    /**
     * Background rename of the router VLAN that matches the profile's vlanId. Only a router with
     * status 1 and failed_login 0 is used. The name is pushed only when the router returns exactly
     * one VLAN with that id and a different name. Errors are logged without detail and never reach
     * the caller. Only getVlanId is used, so other VLANs of a multi-VLAN profile are not renamed
     * here.
     */
    private void execSyncOneTaskForRouter(SiteProfileReq siteProfileReq) {
        try {
            Thread backgroundThread = new Thread(() -> {
                try {
                    Device routerDevice = db1.table("device").whereEq("site_id", siteProfileReq.getSiteId())
                            .andEq("device_type", "Router").andEq("status",1).andEq("failed_login",0)
                            .selectItem("*", Device.class);

                    if (routerDevice != null && !StringUtils.isNullOrEmpty(routerDevice.getSerial())) {
                        int vlanId = siteProfileReq.getVlanId();
                        Msg getRouterVlanMsg = switchInterface.getRouterVlan(routerDevice, vlanId);

                        if (getRouterVlanMsg.getResp().getRespCode() == 0) {
                            List<VlanProfile> siteProfileList = ONode.deserialize(ONode.stringify
                                    (getRouterVlanMsg.get("vlanConfig")), new ArrayList<VlanProfile>() {
                            }.getClass());

                            if (siteProfileList.size() == 1) {
                                VlanProfile currentVlanSiteProfile = siteProfileList.get(0);

                                if (currentVlanSiteProfile.getVlanId() == vlanId
                                        && !currentVlanSiteProfile.getName().equals(siteProfileReq.getProfileName())) {
                                    currentVlanSiteProfile.setName(siteProfileReq.getProfileName());
                                    switchInterface.editRouterProfiles(routerDevice,
                                            Collections.singletonList(currentVlanSiteProfile));
                                }
                            } else {
                                LOG.info("Failed to fetch required Router VLAN info for VLAN ID: {}", vlanId);
                            }
                        } else {
                            LOG.error("error fetching router vlan information for valnId: {}, msg: {}", vlanId, ONode.stringify(getRouterVlanMsg));
                        }
                    } else {
                        LOG.info("No router not in site {} which is accessible", siteProfileReq.getSiteId());
                    }
                } catch (SQLException e1) {
                    LOG.error("inside thread: handled SQLException");
                } catch (Exception e1) {
                    LOG.error("inside thread: general exception");
                }

            });
            backgroundThread.start();
        } catch (IllegalThreadStateException e) {
            LOG.error("Handled IllegalThreadStateException");
        } catch (Exception e) {
            LOG.error("Handled general exception");
        }
    }

    @Override
    public void execSyncOneTask(List<ProfileSendTaskDTO> tasks) {
        // Each task goes to the executor that sendProfileThreadManager returns for that device's
        // serial. The caller does not wait. Each task records its result in siteprofilesendtask
        // and counts the latch down; a task whose template row is missing returns before both.
        CountDownLatch count = new CountDownLatch(tasks.size());
        AtomicReference<Long> resentLifeCycle = new AtomicReference<>(0L);
        tasks.forEach(t -> {
            // Each task runs on the executor that sendProfileThreadManager hands out for its
            // serial; the ordering of tasks for one serial depends on that executor.
            sendProfileThreadManager.getExecutor(t.getSerial()).submit(() -> {
                long l = System.currentTimeMillis();
                Msg msg = null;
                try {
                    // Only id and profile_type are read, which is enough to name the template on
                    // the task.
                    ProfileTemplate profileTemplate = db1.table("profiletemplate").whereEq("id", t.getProfileTemplateId()).selectItem("id,profile_type", ProfileTemplate.class);
                    // The status pass below runs only in the task that counts the latch to zero,
                    // so after this early return the batch's profiles keep their previous status.
                    if (profileTemplate == null) return;
                    t.getProfile().setTemplateName(profileTemplate.getProfileType());
                    t.setTemplatename(profileTemplate.getProfileType());
                    // Template 510 is resolved per device to the default selection for the
                    // device's model, 85 or 21, without reading stored extension rows. The task
                    // and its profile then carry that template id and name, and a selection of 85
                    // also sets hybridSmpte. Tasks from syncToDevice each hold their own profile
                    // copy, so this change stays with one device.
                    if (t.getProfile().getProfileTemplateId() == 510) {
                        SiteProfileExt profileExt = getDefaultSiteProfileExt(t.getDevice().getSerial(), t.getDevice().getSwitchModel(), t.getProfile().getId());
                        if (profileExt != null) {
                            ProfileTemplate templateById = getTemplateById(profileExt.getSelected());
                            t.getProfile().setTemplateName(templateById.getProfileType());
                            t.setTemplatename(templateById.getProfileType());
                            t.getProfile().setProfileTemplateId(profileExt.getSelected());
                            t.setProfileTemplateId(profileExt.getSelected());
                            if (profileExt.getSelected() == 85) {
                                t.setHybridSmpte(true);
                            }
                        }
                    }
                    // Clean-first tasks delete the profile on the switch before sending it.
                    if (t.isCleanfirst()) {
                        switchInterface.delProfile(t.getDevice(), t.getProfile());
                    }
                    // hasAvb is re-read for each task, so the send sees whether the site has an 81
                    // profile at send time.
                    t.setHasAvb(profileService.hasAvb(t.getSiteId()));
                    msg = switchInterface.sendProfile(t.getModel(), t);
                } catch (Exception throwables) {
                    // Any exception above, including one from the device calls, is recorded as
                    // TEMPLATE_NOT_EXISTS.
                    msg = new Msg();
                    msg.setRespCode(ErrorCode.TEMPLATE_NOT_EXISTS);
                }
                SiteProfileSendTask sendTask = new SiteProfileSendTask();
                sendTask.setSiteProfileId(t.getProfile().getId());
                sendTask.setSerial(t.getSerial());
                // The response code is stored as send_result; 0 means the device accepted the
                // profile.
                sendTask.setSendResult(msg.getResp().getRespCode());
                sendTask.setSendTime(l);
                sendTask.setCostTime((int) (System.currentTimeMillis() - l));
                saveSiteProfileSendTask(sendTask);
                count.countDown();
                // the last task marks each profile sent (1) or partly failed (2)
                if (count.getCount() == 0) {
                    // Each distinct profile in the batch becomes 2 if any of its stored send
                    // results is non-zero, otherwise 1. Results from earlier sends still in the
                    // table count too. With three devices where one replied 5 and two replied 0,
                    // the profile becomes 2.
                    tasks.stream().map(x -> x.getProfile().getId()).distinct().forEach(id -> {
                        try {
                            boolean failed = db1.table("siteprofilesendtask").whereEq("site_profile_id", id).andNeq("send_result", 0).selectExists();
                            db1.table("siteprofile").whereEq("id", id).set("status", failed ? 2 : 1).update();
                        } catch (SQLException e) {
                            LOG.error("execSyncOneTask status error {}", id, e);
                        }
                    });
                }
            });
        });
    }

    /**
     * Inserts one send-result row; a failure is only logged.
     */
    void saveSiteProfileSendTask(SiteProfileSendTask task) {
        try {
            db1.table("siteprofilesendtask").setEntity(task).insert();
        } catch (SQLException throwables) {
            LOG.error("saveSiteProfileSendTask error {}", task, throwables);
        }
    }


    /**
     * Resends all of the site's profiles to one device. The device is first marked with sync
     * status 1, then the site's guest users and site users are synced. Profiles are sent only if
     * both syncs return true; otherwise the reply carries the matching failure code and nothing is
     * sent. Profiles with template id 0 are skipped, and no task is clean-first.
     */
    @Override
    public Msg syncAllProfileToAnDevice(Device d) {
        Msg returnMsg = new Msg();
        List<SiteProfileDTO> siteProfileDTOS = siteProfilelist(Long.valueOf(d.getSiteId()));
        List<ProfileSendTaskDTO> tasks = new ArrayList<>();
        deviceService.signDeviceSyncStatus(d.getSerial(), 1);
        siteProfileDTOS.forEach(siteProfile -> {
            if (siteProfile.getProfileTemplateId() == 0) return;
            ProfileSendTaskDTO task = new ProfileSendTaskDTO();
            task.setSiteProfileId(siteProfile.getId());
            task.setVlanType(siteProfile.getVlanType());
            task.setControlVlanId(siteProfile.getControlVlanId());
            task.setAudioVlanId(siteProfile.getAudioVlanId());
            task.setFromFront(false);
            task.setModel(d.getSwitchModel());
            task.setSerial(d.getSerial());
            task.setColor(siteProfile.getColor());
            task.setIpAddress(d.getIpAddress());
            task.setProfileName(siteProfile.getProfileName());
            task.setProfileTemplateId(siteProfile.getProfileTemplateId());
            task.setSerial(d.getSerial());
            task.setVlanId(siteProfile.getVlanId());
            task.setSiteId(siteProfile.getSiteId());
            task.setCleanfirst(false);
            task.setProfile(siteProfile);
            task.setDevice(d);
            tasks.add(task);
        });
        // Both user syncs run whatever the other returns; only their results decide whether the
        // profiles are sent.
        Boolean respValue = deviceService.switchSiteGuestUserSyncCall(d.getSiteId(), d.getSerial(), false);
        Boolean siteUserRespValue = deviceService.switchSiteUserSyncCall(d.getSiteId(), d.getSerial(), false);
        if (respValue) {
            if (siteUserRespValue) {
                if(tasks.size()>0){
                    execSync(tasks);
                }
            }else{
                returnMsg.setRespCode(ErrorCode.FAILED_TO_SYNC_SITE_USERS);
            }
        }else{
            returnMsg.setRespCode(ErrorCode.FAILED_TO_SYNC_GUEST_USERS);
        }
        return returnMsg;
    }


    /**
     * Resends without clean-first, as edits do.
     */
    public void syncToDevice(SiteProfileReq siteProfile) {
        syncToDevice(siteProfile, false);
    }

    /**
     * Sends one profile to every switch in the site except the one named by source, after starting
     * the router rename. Each device gets its own deep copy of the request, with that device's
     * port and per-serial VLAN assignment applied. When no switch is targeted, the profile is
     * marked status 1 here because no send task will do it.
     */
    public void syncToDevice(SiteProfileReq siteProfileo, boolean cleanBeforsend) {
        LOG.debug("syncToDevice {} {}", ONode.stringify(siteProfileo), cleanBeforsend);
        List<Device> deviceList = siteService.getSwitchDevicesBySite(siteProfileo.getSiteId());
        execSyncOneTaskForRouter(siteProfileo); // Send a separate request for router profile name change
        LOG.debug("syncToDevice deviceList {} ", ONode.stringify(deviceList));
        // source holds a serial; the device with that serial, compared ignoring case, is left out
        // of the targets.
        if (!StringUtil.isEmpty(siteProfileo.getSource())) {
            deviceList = deviceList.stream().filter(d -> !siteProfileo.getSource().equalsIgnoreCase(d.getSerial())).collect(Collectors.toList());
        }
        if (deviceList != null && deviceList.size() > 0) {
            List<ProfileSendTaskDTO> tasks = new ArrayList<>();
            deviceList.forEach(d -> {
                // The JSON round trip makes an independent copy, so changes made per device below
                // and in execSyncOneTask do not leak between devices.
                SiteProfileReq siteProfile = ONode.deserialize(ONode.stringify(siteProfileo), SiteProfileReq.class);
                ProfileSendTaskDTO task = new ProfileSendTaskDTO();
                task.setSiteProfileId(siteProfile.getId());
                task.setVlanType(siteProfile.getVlanType());
                task.setControlVlanId(siteProfile.getControlVlanId());
                task.setAudioVlanId(siteProfile.getAudioVlanId());
                task.setFromFront(siteProfile.isFromFront());
                task.setModel(d.getSwitchModel());
                task.setSerial(d.getSerial());
                task.setColor(siteProfile.getColor());
                task.setIpAddress(d.getIpAddress());
                task.setProfileName(siteProfile.getProfileName());
                task.setProfileTemplateId(siteProfile.getProfileTemplateId());
                task.setSerial(d.getSerial());
                task.setVlanId(siteProfile.getVlanId());
                task.setSiteId(siteProfile.getSiteId());
                task.setCleanfirst(cleanBeforsend);
                // getPort and getPortAssignedBySerial pick the request's per-serial data. When
                // there is no VLAN assignment for the serial, the copy keeps the request's VLAN
                // list.
                task.setProfilePort(siteProfile.getPort(d.getSerial()));
                task.setProfile(siteProfile);
                List<SiteprofileVlanDto> vlans = siteProfile.getPortAssignedBySerial(d.getSerial());
                if (vlans != null) {
                    siteProfile.setVlans(vlans);
                }
                task.setDevice(d);
                tasks.add(task);
            });
            if (tasks.size() > 0) {
                execSync(tasks);
            }
        } else {
            // With no targets no send task runs, so this is where status 1 is set.
            try {
                db1.table("siteprofile").whereEq("id", siteProfileo.getId()).set("status", 1).update();
            } catch (SQLException throwables) {
                LOG.debug("syncToDevice SQLException ", throwables);
                throwables.printStackTrace();
            }
            LOG.info("syncToDevice done,no devices in this site {} ", siteProfileo.getId());
            LOG.debug("syncToDevice done,no devices in this site {} ", siteProfileo.getId());
        }
    }

    /**
     * Keeps at most one extension row per profile and serial by deleting the existing pair before
     * inserting. An id of 0 is cleared so the insert gets a new id.
     */
    private void addProfileExt(SiteProfileExt ext) {
        try {
            db1.table("site_profile_ext").whereEq("site_profile_id", ext.getSiteProfileId()).andEq("serial", ext.getSerial()).delete();
            if (ext.getId() == 0) {
                ext.setId(null);
            }
            db1.table("site_profile_ext").setEntity(ext).insert();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Deletes all extension rows of a profile; an SQLException is printed.
     */
    void delProfileExt(Long profileId) {
        try {
            db1.table("site_profile_ext").whereEq("site_profile_id", profileId).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }


    /**
     * Removes a deleted profile from the site's router and switches and reports serials under
     * result.success and result.fail. The router is the first device of type Router in the site,
     * whatever its status, and each of the profile's VLANs is deleted there first. Then up to 1000
     * devices from page 1 of the site list are filtered to Switch and SmartSwitch, and each gets a
     * delProfile call on delprofileService; the method waits for all of them before reading the
     * futures. The result map is filled only when there is at least one switch task.
     */
    public Msg syncDelVlanToDevice(SiteProfileDTO siteProfile) {
        Msg m = new Msg();
        Msg list = deviceService.list(siteProfile.getSiteId(), 1, 1000);
        Set<String> success = new HashSet<>();
        Set<String> fails = new HashSet<>();
        Device routerDevice = null;
        Msg routerMsg = new Msg();
        try{
            routerDevice = db1.table("device").whereEq("site_id", siteProfile.getSiteId())
                    .andEq("device_type", "Router").limit(1).selectItem("*", Device.class);

            if (routerDevice!= null) {
                // Multi-VLAN profiles make one router call per VLAN, VLAN 1 included. The router's
                // serial goes into fail if any call fails and into success if any succeeds, so it
                // can appear in both sets.
                if (Constants.MULTI_VLAN_PROFILES.contains(siteProfile.getProfileTemplateId())) {
                    Device finalRouterDevice = routerDevice;
                    siteProfile.getVlans().forEach(multi -> {
                        Msg routMsg = switchInterface.deleteRoutervlan(finalRouterDevice, multi.getVlanId());
                        if (routMsg.getResp().getRespCode() != 0) {
                            fails.add(finalRouterDevice.getSerial());
                        } else {
                            success.add(finalRouterDevice.getSerial());
                        }
                    });
                } else if (siteProfile.getProfileTemplateId().equals(161L)) {
                    // Template 161 skips the control VLAN when it is 1 but always deletes the
                    // audio VLAN.
                    if (siteProfile.getControlVlanId() != 1) {
                        Msg controlVlanRouterMsg = switchInterface.deleteRoutervlan(routerDevice, siteProfile.getControlVlanId());
                        if (controlVlanRouterMsg.getResp().getRespCode() != 0) {
                            fails.add(routerDevice.getSerial());
                        } else {
                            success.add(routerDevice.getSerial());
                        }
                    }

                    Msg audioVlanRouterMsg = switchInterface.deleteRoutervlan(routerDevice, siteProfile.getAudioVlanId());
                    if (audioVlanRouterMsg.getResp().getRespCode() != 0) {
                        fails.add(routerDevice.getSerial());
                    } else {
                        success.add(routerDevice.getSerial());
                    }
                } else {
                    // Other templates make one call for vlanId; its result is sorted into the sets
                    // after the try.
                    routerMsg = switchInterface.deleteRoutervlan(routerDevice, siteProfile.getVlanId());
                }
            }
        }catch (Exception e){
            LOG.error("Exception in Delete Vlan in Router", e);
        }

        // Uses routerMsg from above; if the router lookup threw, routerMsg is still the new Msg
        // built at the start.
        if (routerDevice != null && !Constants.MULTI_VLAN_PROFILES.contains(siteProfile.getProfileTemplateId()) && !siteProfile.getProfileTemplateId().equals(161L)){
            if (routerMsg.getResp().getRespCode() != 0) {
                fails.add(routerDevice.getSerial());
            } else {
                success.add(routerDevice.getSerial());
            }
        }

        if (list.getResp().getRespCode() == 0) {
            // The device list reply holds a map under "switches" whose "rows" is the device list.
            List<Device> deviceList = (List<Device>) ((Map) list.get("switches")).get("rows");
            List<Device> profileDelDeviceList = deviceList.stream().filter(device -> device.getDeviceType().equalsIgnoreCase("Switch")
                    || device.getDeviceType().equalsIgnoreCase("SmartSwitch")).collect(Collectors.toList());
            if (profileDelDeviceList != null && profileDelDeviceList.size() > 0) {
                List<ProfileSendTaskDTO> tasks = new ArrayList<>();
                profileDelDeviceList.forEach(d -> {
                    ProfileSendTaskDTO task = new ProfileSendTaskDTO();
                    task.setSiteProfileId(siteProfile.getId());
                    task.setSerial(d.getSerial());
                    task.setDevice(d);
                    task.setColor(siteProfile.getColor());
                    task.setIpAddress(d.getIpAddress());
                    task.setProfileName(siteProfile.getProfileName());
                    task.setProfileTemplateId(siteProfile.getProfileTemplateId());
                    task.setSerial(d.getSerial());
                    task.setVlanId(siteProfile.getVlanId());
                    task.setControlVlanId(siteProfile.getControlVlanId());
                    task.setAudioVlanId(siteProfile.getAudioVlanId());
                    task.setProfile(siteProfile);
                    task.setSiteId(siteProfile.getSiteId());
                    tasks.add(task);
                });
                if (tasks.size() > 0) {
                    List<Future<Msg>> futures = new ArrayList<>();
                    CountDownLatch count = new CountDownLatch(tasks.size());
                    tasks.forEach(t -> {
                        // Each deletion tags its reply with the serial, so the futures can be
                        // sorted into success and fail below.
                        Future<Msg> submit = delprofileService.submit(new Callable<Msg>() {
                            @Override
                            public Msg call() throws Exception {
                                try {
                                    Msg msg = switchInterface.delProfile(t.getDevice(), t.getProfile());
                                    msg.put("serial", t.getSerial());
                                    return msg;
                                } finally {
                                    // The finally block counts down even when delProfile throws,
                                    // so the await below cannot hang on a failed deletion. The
                                    // exception then surfaces from future.get as an
                                    // ExecutionException, and that serial lands in neither set.
                                    count.countDown();
                                }
                            }
                        });
                        futures.add(submit);
                    });

                    try {
                        // An interrupt ends the wait early, but future.get below still blocks
                        // until each deletion finishes.
                        count.await();
                    } catch (InterruptedException e) {
                    }
                    for (Future<Msg> future : futures) {
                        try {
                            Msg msg = future.get();
                            if (msg.getResp().getRespCode() == 0) {
                                success.add(String.valueOf((Object) msg.get("serial")));
                            } else {
                                fails.add(String.valueOf((Object) msg.get("serial")));
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                    Map m1 = new HashMap<>();
                    m1.put("success", success);
                    m1.put("fail", fails);
                    m.put("result", m1);
                }
            } else {
                LOG.info("syncDelVlanToDevice done,no devices in this site {} ", siteProfile.getId());
            }
        } else {
            LOG.info("syncDelVlanToDevice fail,query device fail {} ", siteProfile.getId());
        }

        return m;
    }

    /**
     * Lists the vlanroutingplanner rows of one site profile under "switches", with the rows and
     * their count. An empty result becomes an empty list, and SQL errors propagate to the caller.
     */
    @Override
    public Msg vlanRoutingPlannerList(long siteId, long siteProfileId) throws SQLException {
        LOG.info("ProfileServiceImpl vlanRoutingPlannerList {} {}", siteId, siteProfileId);
        Msg msg = new Msg();
        long total = 0;
        total = db1.table("vlanroutingplanner").whereEq("site_id", siteId)
                .andEq("site_profile_id",siteProfileId).selectCount();
        List<VlanRoutingPlannerIgmp> vlanRoutingPlannerList = db1.table("vlanroutingplanner")
                .whereEq("site_id", siteId).andEq("site_profile_id",siteProfileId)
                .selectList("*",VlanRoutingPlannerIgmp.class);
        LOG.debug("ProfileServiceImpl vlanRoutingPlannerList total , vlanRoutingPlannerList  {} , {}", total, ONode.stringify(vlanRoutingPlannerList));
        if (vlanRoutingPlannerList == null || vlanRoutingPlannerList.isEmpty()) {
            vlanRoutingPlannerList = new ArrayList<>();
        }
        Map data = new HashMap();
        data.put("vlanRoutingPlannerList", vlanRoutingPlannerList);
        data.put("total", total);
        msg.put("switches", data);
        LOG.debug("ProfileServiceImpl vlanRoutingPlannerList msg {} ", ONode.stringify(msg));
        return msg;
    }

    /**
     * Queries the IGMP querier state of several switches in parallel and returns a map from serial
     * to electionParticipate. With no planner rows, every serial in serialNumberVlanIdMap is
     * queried. Otherwise only the planner serials are queried, each with the VLAN looked up in the
     * map, which is null when the serial is missing from it. Failed calls go through the same
     * parser, which gives false unless the reply code is 0.
     */
    private Map getAllVlanRoutingPlanner(List<VlanRoutingPlannerIgmp> vlanRoutingPlannerList, Map<String, Integer> serialNumberVlanIdMap) {
        Map serialVlanIdMap = new HashMap<String, Integer>();

        if (vlanRoutingPlannerList.isEmpty()) {
            serialVlanIdMap = serialNumberVlanIdMap;
        } else {
            for (VlanRoutingPlannerIgmp vlanRoutingPlannerIgmp : vlanRoutingPlannerList) {
                Integer vlanId = 0;
                try {
                    vlanId = serialNumberVlanIdMap.get(vlanRoutingPlannerIgmp.getSerial());
                }catch (Exception e) {
                    LOG.error("ProfileServiceImpl: getAllVlanRoutingPlanner: Could not find vlanID {} for switch with serialNumber {}", vlanId , vlanRoutingPlannerIgmp.getSerial());
                    continue;
                }
                serialVlanIdMap.put(vlanRoutingPlannerIgmp.getSerial(), vlanId);
            }
        }

        // createFutureTask's reply is read as a result map holding successMsg and failMsg lists of
        // the callables' replies.
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        serialVlanIdMap.forEach((key, value) -> {
            String serialNumber = String.valueOf(key).trim();
            Integer vlanId = (Integer) value;
            LOG.debug("ProfileServiceImpl: getAllVlanRoutingPlanner with serialNumber {}", serialNumber);
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("ProfileServiceImpl: MultiThreadImpl serial {}", serialNumber);
                    Msg msg = deviceService.getIgmpQuerier(serialNumber, vlanId);
                    msg.put("serial", serialNumber);
                    return msg;
                }
            };
            callableArrayList.add(callable);
        });
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get(
                "result")).get("successMsg");
        Map serialElectionParticipateMap = new HashMap();
        successMsgArrayList.forEach(successMsg -> {
            serialElectionParticipateMap.put((String) successMsg.get("serial"), parseIgmpQuerierMsg(successMsg));
        });
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get(
                "result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> {
            serialElectionParticipateMap.put((String) failMsg.get("serial"), parseIgmpQuerierMsg(failMsg));
        });
        return serialElectionParticipateMap;
    }

    /**
     * Adds one planner object per map entry, with only igmpQuerier set from the entry's value;
     * serial and the other fields stay unset.
     */
    private void createAllNewVlanRoutingPlannerIgmp (Map<String, Boolean> serialElectionParticipateMap, List<VlanRoutingPlannerIgmp> vlanRoutingPlannerList) {
        for (Iterator mapIterator = serialElectionParticipateMap.entrySet().iterator(); mapIterator.hasNext();) {
            VlanRoutingPlannerIgmp vlanRoutingPlannerIgmp = new VlanRoutingPlannerIgmp();
            Map.Entry mapEntry = (Map.Entry) mapIterator.next();
            boolean isElectionParticipate = (boolean) mapEntry.getValue();
            vlanRoutingPlannerIgmp.setIgmpQuerier(isElectionParticipate);
            vlanRoutingPlannerList.add(vlanRoutingPlannerIgmp);
        }
    }

    private void createAllNewVlanRoutingPlanner (Map<String, Integer> serialVlanIdMap, List<VlanRoutingPlannerIgmp> vlanRoutingPlannerList) {
        for (Iterator mapIterator = serialVlanIdMap.entrySet().iterator(); mapIterator.hasNext();) {
            VlanRoutingPlannerIgmp vlanRoutingPlannerIgmp = new VlanRoutingPlannerIgmp();
            Map.Entry mapEntry = (Map.Entry) mapIterator.next();
            boolean isElectionParticipate = (boolean) mapEntry.getValue();
            vlanRoutingPlannerIgmp.setIgmpQuerier(isElectionParticipate);
            vlanRoutingPlannerList.add(vlanRoutingPlannerIgmp);
        }
    }

    /**
     * Queries one switch's IGMP querier for the VLAN, sets the flag on the given planner object
     * and adds it to the list. Any exception is logged and the object is not added.
     */
    private void getVlanRoutingPlanner(List<VlanRoutingPlannerIgmp> vlanRoutingPlannerList, VlanRoutingPlannerIgmp vlanRoutingPlannerIgmp, String serialNumber, Integer vlanId) {
        try {
            Msg igmpQuerierMsg = deviceService.getIgmpQuerier(serialNumber, vlanId);
            boolean isElectionParticipate = parseIgmpQuerierMsg(igmpQuerierMsg);
            vlanRoutingPlannerIgmp.setIgmpQuerier(isElectionParticipate);
            vlanRoutingPlannerList.add(vlanRoutingPlannerIgmp);
        }catch (ParamException paramException) {
            LOG.error("ProfileServiceImpl: vlanRoutingPlannerList ParamException for switch with serialNumber {}", serialNumber, paramException);
        } catch (Exception exception) {
            LOG.error("ProfileServiceImpl: vlanRoutingPlannerList Exception for switch with serialNumber {}", serialNumber, exception);
        }
    }

    /**
     * Reads switchSnoopQuerier.electionParticipate from a reply with code 0. A non-zero code gives
     * false at once. A missing map, or a value that is not a Boolean, is logged and also gives
     * false.
     */
    private boolean parseIgmpQuerierMsg (Msg igmpQuerierMsg) {
        boolean isElectionParticipate = false;
        if (igmpQuerierMsg.getResp().getRespCode() == 0) {
            try {
                isElectionParticipate =
                        (boolean) ((HashMap) igmpQuerierMsg.get("switchSnoopQuerier"))
                                .get("electionParticipate");
            }catch (Exception ex) {
                LOG.error("ProfileServiceImpl: Exception while parsing electionnParticipate for igmpQuerierMsg {}", igmpQuerierMsg);
            }
        }
        return isElectionParticipate;
    }

    /**
     * Copies each planner row's flag from the map, looked up by the row's serial.
     */
    private void updateAllVlanRoutingPlanner(Map<String, Boolean> serialElectionParticipateMap, List<VlanRoutingPlannerIgmp> vlanRoutingPlannerIgmpList) {
        vlanRoutingPlannerIgmpList.forEach(vlanRoutingPlannerIgmp -> {
            vlanRoutingPlannerIgmp.setIgmpQuerier(serialElectionParticipateMap.get(vlanRoutingPlannerIgmp.getSerial()));
        });
    }

    /**
     * Saves one planner row for a switch. When neither the audio nor the control routing flag is
     * 1, the row keyed by site, profile and serial is updated or inserted. The querier on the
     * switch is refreshed when the flag changed, or for a new row when it is set. core_switch is
     * then written on every row of that serial in the site. If either flag is 1, the split control
     * and audio path handles the request instead.
     */
    @Override
    public void updateVlanRoutingPlanner(VlanRoutingPlannerIgmp vlanRoutingPlanner) throws SQLException {

        LOG.info("ProfileServiceImpl: updateVlanRoutingPlanner  {}", ONode.stringify(vlanRoutingPlanner));

        if (vlanRoutingPlanner.getAudioVlanEnableRouting() != 1 && vlanRoutingPlanner.getControlVlanEnableRouting() != 1) {
            VlanRoutingPlannerIgmp vlanRoutingPlannerInDB = db1.table("vlanroutingplanner").whereEq("site_id", vlanRoutingPlanner.getSiteId())
                    .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId()).andEq("serial", vlanRoutingPlanner.getSerial()).selectItem("*", VlanRoutingPlannerIgmp.class);
            long dbResult = 0;
            long dbCoreSwitchResult = 0;
            SiteProfile siteProfileByid = getSiteProfileByid(vlanRoutingPlanner.getSiteProfileId());
            LOG.debug("ProfileServiceImpl: updateVlanRoutingPlanner siteProfileByid {}", ONode.stringify(siteProfileByid));

            // An existing row is recognized by a non-empty serial in the read result.
            if (vlanRoutingPlannerInDB != null && !StringUtil.isEmpty(vlanRoutingPlannerInDB.getSerial())) {
                dbResult = db1.table("vlanroutingplanner").setEntity(vlanRoutingPlanner).whereEq("site_id", vlanRoutingPlanner.getSiteId())
                        .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId()).andEq("serial", vlanRoutingPlanner.getSerial()).update();
                LOG.debug("ProfileServiceImpl: updateVlanRoutingPlanner dbResult in else {}", dbResult);

                // Only a change in igmpQuerier triggers updatePlanQuerier, using the profile's
                // vlanId.
                if (siteProfileByid != null && vlanRoutingPlanner.isIgmpQuerier() != vlanRoutingPlannerInDB.isIgmpQuerier()) {
                    querierService.updatePlanQuerier(siteProfileByid.getVlanId(), vlanRoutingPlanner.getSerial(), vlanRoutingPlanner.getSiteId());
                }
            } else {
                // Only the insert path turns vlans into a JSON string; the update path writes the
                // entity as received.
                if (vlanRoutingPlanner.getVlans() != null && !vlanRoutingPlanner.getVlans().isEmpty()) {
                    String vlanJson = ONode.stringify(vlanRoutingPlanner.getVlans());
                    vlanRoutingPlanner.setVlans(vlanJson);
                }
                dbResult = db1.table("vlanroutingplanner").setEntity(vlanRoutingPlanner).insert();
                LOG.debug("ProfileServiceImpl: updateVlanRoutingPlanner dbResult in if  {}", dbResult);

                if (siteProfileByid != null && vlanRoutingPlanner.isIgmpQuerier()) {
                    querierService.updatePlanQuerier(siteProfileByid.getVlanId(), vlanRoutingPlanner.getSerial(), vlanRoutingPlanner.getSiteId());
                }

            }
            // Not limited to this profile: every planner row of the serial in the site gets the
            // same core_switch value.
            dbCoreSwitchResult = db1.table("vlanroutingplanner").set("core_switch", vlanRoutingPlanner.getCoreSwitch())
                    .whereEq("site_id", vlanRoutingPlanner.getSiteId()).andEq("serial", vlanRoutingPlanner.getSerial()).update();

            // A write that touched no row is only logged; the method neither throws nor reports
            // it.
            if (dbResult == 0 || dbCoreSwitchResult == 0) {
                LOG.error("ProfileServiceImpl: updateVlanRoutingPlanner failed for {}", vlanRoutingPlanner);
            }
        } else {
            updateShureVlanRoutingPlanner(vlanRoutingPlanner);
        }
    }

    /**
     * Split-VLAN variant for rows marked with control_vlan_enable_routing or
     * audio_vlan_enable_routing. The existing row is found by the flag set on the request; when
     * both are set, the audio lookup replaces the control one. Each set flag then updates its own
     * row and, when igmpQuerier changed, refreshes the querier on the profile's control or audio
     * VLAN. core_switch is written per flag, and a new row is inserted when none is found.
     */
    private void updateShureVlanRoutingPlanner(VlanRoutingPlannerIgmp vlanRoutingPlanner) throws SQLException {
        LOG.info("ProfileServiceImpl: updateShureVlanRoutingPlanner  {}", ONode.stringify(vlanRoutingPlanner));
        VlanRoutingPlannerIgmp vlanRoutingPlannerInDB = null;
        if (vlanRoutingPlanner.getControlVlanEnableRouting() == 1) {
            vlanRoutingPlannerInDB = db1.table("vlanroutingplanner").whereEq("site_id", vlanRoutingPlanner.getSiteId())
                    .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId()).andEq("serial", vlanRoutingPlanner.getSerial())
                    .andEq("control_vlan_enable_routing", 1).selectItem("*", VlanRoutingPlannerIgmp.class);
        }
        if (vlanRoutingPlanner.getAudioVlanEnableRouting() == 1) {
            vlanRoutingPlannerInDB = db1.table("vlanroutingplanner").whereEq("site_id", vlanRoutingPlanner.getSiteId())
                    .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId()).andEq("serial", vlanRoutingPlanner.getSerial())
                    .andEq("audio_vlan_enable_routing", 1).selectItem("*", VlanRoutingPlannerIgmp.class);
        }
        long dbResult = 0;
        long dbCoreSwitchResult = 0;
        SiteProfile siteProfileByid = getSiteProfileByid(vlanRoutingPlanner.getSiteProfileId());
        LOG.debug("ProfileServiceImpl: updateVlanRoutingPlanner siteProfileByid {}", ONode.stringify(siteProfileByid));
        LOG.debug("ProfileServiceImpl: updateShureVlanRoutingPlanner vlanRoutingPlannerInDB: {}", vlanRoutingPlannerInDB);

        if (vlanRoutingPlannerInDB != null && !StringUtil.isEmpty(vlanRoutingPlannerInDB.getSerial())) {
            if (vlanRoutingPlanner.getControlVlanEnableRouting() == 1) {
                dbResult = db1.table("vlanroutingplanner").setEntity(vlanRoutingPlanner).whereEq("site_id", vlanRoutingPlanner.getSiteId())
                        .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId()).andEq("serial", vlanRoutingPlanner.getSerial())
                        .andEq("control_vlan_enable_routing", 1).update();
                LOG.info("ProfileServiceImpl: updateVlanRoutingPlanner dbResult {}", dbResult);

                if (siteProfileByid != null && vlanRoutingPlanner.isIgmpQuerier() != vlanRoutingPlannerInDB.isIgmpQuerier()) {
                    querierService.updatePlanQuerier(siteProfileByid.getControlVlanId(), vlanRoutingPlanner.getSerial(), vlanRoutingPlanner.getSiteId());
                }
            }
            if (vlanRoutingPlanner.getAudioVlanEnableRouting() == 1) {
                dbResult = db1.table("vlanroutingplanner").setEntity(vlanRoutingPlanner).whereEq("site_id", vlanRoutingPlanner.getSiteId())
                        .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId()).andEq("serial", vlanRoutingPlanner.getSerial())
                        .andEq("audio_vlan_enable_routing", 1).update();
                LOG.info("ProfileServiceImpl: updateVlanRoutingPlanner dbResult {}", dbResult);
                if (siteProfileByid != null && vlanRoutingPlanner.isIgmpQuerier() != vlanRoutingPlannerInDB.isIgmpQuerier()) {
                    querierService.updatePlanQuerier(siteProfileByid.getAudioVlanId(), vlanRoutingPlanner.getSerial(), vlanRoutingPlanner.getSiteId());
                }
            }
        } else {
            // Insert path; its querier refresh uses the profile's vlanId rather than its control
            // or audio VLAN.
            dbResult = db1.table("vlanroutingplanner").setEntity(vlanRoutingPlanner).insert();
            LOG.info("ProfileServiceImpl: updateVlanRoutingPlanner dbResult in if  {}", dbResult);

            if (siteProfileByid != null && vlanRoutingPlanner.isIgmpQuerier()) {
                querierService.updatePlanQuerier(siteProfileByid.getVlanId(), vlanRoutingPlanner.getSerial(), vlanRoutingPlanner.getSiteId());
            }
        }
        if (vlanRoutingPlanner.getControlVlanEnableRouting() == 1) {
            dbCoreSwitchResult = db1.table("vlanroutingplanner").set("core_switch", vlanRoutingPlanner.getCoreSwitch())
                    .whereEq("site_id", vlanRoutingPlanner.getSiteId()).andEq("serial", vlanRoutingPlanner.getSerial())
                    .andEq("control_vlan_enable_routing", 1).update();
            LOG.info("ProfileServiceImpl: updateVlanRoutingPlanner dbCoreSwitchResult for control vlan: {}", dbCoreSwitchResult);
        }
        if (vlanRoutingPlanner.getAudioVlanEnableRouting() == 1) {
            dbCoreSwitchResult = db1.table("vlanroutingplanner").set("core_switch", vlanRoutingPlanner.getCoreSwitch())
                    .whereEq("site_id", vlanRoutingPlanner.getSiteId()).andEq("serial", vlanRoutingPlanner.getSerial())
                    .andEq("audio_vlan_enable_routing", 1).update();
            LOG.info("ProfileServiceImpl: updateVlanRoutingPlanner dbCoreSwitchResult for audio vlan: {}", dbCoreSwitchResult);
        }

        // dbResult and dbCoreSwitchResult hold the last write of each kind, so when both flags are
        // set only the audio writes are checked.
        if (dbResult == 0 || dbCoreSwitchResult == 0) {
            LOG.error("ProfileServiceImpl: updateVlanRoutingPlanner failed for {}", vlanRoutingPlanner);
        }
    }

    /**
     * Deletes planner rows for one VLAN of a site profile. The profile matches when it has the
     * given id and the VLAN equals its vlan_id, control_vlan_id or audio_vlan_id. For template 161
     * only rows flagged for the matching side are removed, both sides when both ids match; for
     * other templates every planner row of the profile goes. No match, or no deleted row, is only
     * logged.
     */
    @Override
    public void vlanRoutingPlannerDelete(long siteId, long siteProfileId, long vlanId) throws SQLException {
        long dbResult = 0;
        LOG.info("Start vlanRoutingPlannerDelete {}, {}, {}", siteId, siteProfileId, vlanId);
        SiteProfile profile = db1.table("siteProfile").whereEq("site_id", siteId)
                .andEq("id", siteProfileId)
                .and().beginEq("vlan_id", vlanId)
                .orEq("control_vlan_id", vlanId)
                .orEq("audio_vlan_id", vlanId)
                .end().selectItem("*", SiteProfile.class);
        LOG.info("vlanRoutingPlannerDelete profile {}", profile);
        if (profile != null) {
            if (profile.getProfileTemplateId() == 161) {
                if (profile.getControlVlanId() == vlanId) {
                    LOG.debug("deleteVlanRouting profile.getProfileTemplateId() == 161 && profile.getControlVlanId() == vlanId");
                    dbResult = db1.table("VlanRoutingPlanner").whereEq("site_id", siteId)
                            .andEq("site_profile_id", profile.getId()).andEq("control_vlan_enable_routing", 1).delete();
                }
                if (profile.getAudioVlanId() == vlanId) {
                    LOG.debug("deleteVlanRouting profile.getProfileTemplateId() == 161 && profile.getAudioVlanId() == vlanId");
                    dbResult = db1.table("VlanRoutingPlanner").whereEq("site_id", siteId)
                            .andEq("site_profile_id", profile.getId()).andEq("audio_vlan_enable_routing", 1).delete();
                }
            } else {
                dbResult = db1.table("VlanRoutingPlanner").whereEq("site_id", siteId)
                        .andEq("site_profile_id", profile.getId()).delete();
            }
        }
        LOG.debug("ProfileServiceImpl: vlanRoutingPlannerDeletedbResult  {} ", dbResult);
        if (dbResult == 0) {
            LOG.error("ProfileServiceImpl: vlanRoutingPlannerDelete failed for siteProfileId {} in siteId {} ",
                    siteProfileId, siteId);
        }
    }


    /**
     * Removes internet access for the listed VLANs, each given as a map with vlanId and isRouter.
     * Router-owned VLANs get a Deny rule from that VLAN to WAN on the router. For other VLANs with
     * a DHCP pool in the site, the stored static route is matched against the router's routes; all
     * matched router route ids are removed in one request after the loop, and then their database
     * rows. The reply has successVlanList and failedVlanList with errorMsg; any exception ends the
     * method with neither list and no SUCCESS code.
     */
    public Msg deleteVlanInternetAccess(List<Map> disableVlans, Long siteId) {
        LOG.info("inside deleteVlanInternetAccess");
        Msg m = new Msg();
        Map<String, Object> staticData = new HashMap<>();
        Map<String, Object> requestBody = new HashMap<>();
        List<Map> failedVlanList = new ArrayList<>(); // for failed vlans
        List<Integer> successVlanList = new ArrayList<>(); //for success vlans
        //deleteStaticRoute
        List<Integer> deleteVlanId = new ArrayList<>();
        List<Integer> vlanListToBeDeleted = new ArrayList<>();   // for static route in case of Switch

        try {
            Device device = db1.table("device").whereEq("site_id", siteId)
                    .andEq("device_type", "Router").selectItem("*", Device.class);
            Site site = siteService.findSiteById(siteId);

            // A missing site throws a FlowException, which the generic catch at the end handles
            // like any other exception, so its code is not copied onto the reply.
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            List<Integer> allVlans = new ArrayList<>();
            // Ids of every VLAN with a DHCP pool in the site; a non-router VLAN missing from this
            // list is reported as an IP unassigned VLAN.
            Msg listOfVlans = switchInterface.getVlanDhcpPools(siteId);
            List<HashMap<String, Object>> vlanData = (List<HashMap<String, Object>>) listOfVlans.get("allVlansIpslist");
            for (HashMap<String, Object> eachResp : vlanData) {
                allVlans.add((Integer) eachResp.get("vlanId"));
            }

            disableVlans.forEach(eachVlan -> {
                if ((Boolean) eachVlan.get("isRouter")) {
                    List<TrafficRule> countOfTr = fetchTrafficRules(device);
                    List<TrafficRule> trafficRuleList = new ArrayList<>();
                    TrafficRule tr = new TrafficRule();

                    // The new rule's id equals the number of rules the router already has: 3
                    // existing rules give id 3 and none gives 0. Rules are read again for each
                    // VLAN, so a second VLAN sees the first one's rule if the router added it.
                    int count = 0;
                    if (countOfTr.size() != 0) {
                        count = countOfTr.size() - 1;
                        tr.setId(count + 1);
                    } else {
                        count = 0;
                        tr.setId(count);
                    }
                    tr.setName("Block-VLAN" + eachVlan.get("vlanId"));
                    tr.setEnabled(1);
                    tr.setAction("Deny");
                    tr.setService("All Traffic");
                    tr.setSourceInterface("VLAN" + eachVlan.get("vlanId"));
                    tr.setSchedule("Always");
                    tr.setDestinationInterface("WAN");
                    tr.setSourceIpV4Address("Any");
                    tr.setDestinationIpV4Address("Any");
                    tr.setDestinationAddressType("Any");
                    tr.setSourceAddressType("Any");

                    trafficRuleList.add(tr);
                    // One rule per call; a reply with a non-zero code records the VLAN as failed
                    // with the router's message.
                    Msg addTRMsg = switchInterface.addTrafficRules(device, trafficRuleList);

                    if (addTRMsg != null && addTRMsg.getResp().getRespCode() == 0) {
                        successVlanList.add((Integer) eachVlan.get("vlanId"));
                    } else {
                        Map failedVlanMap1 = new HashMap();
                        failedVlanMap1.put("vlanId", eachVlan.get("vlanId"));
                        failedVlanMap1.put("errorMsg", addTRMsg.getResp().getRespMsg());
                        failedVlanList.add(failedVlanMap1);
                    }
                } else {
                    if (allVlans.contains((Integer) eachVlan.get("vlanId"))) {
                        StaticRouteDTO staticRoute = null;
                        try {
                            //check staticRoute  in the database
                            staticRoute = db1.table("static_route")
                                    .whereEq("site_id", siteId).andEq("vlan_id", (Integer) eachVlan.get("vlanId")).selectItem("*", StaticRouteDTO.class);
                        } catch (SQLException e) {
                            // An SQLException here is rethrown unchecked out of the forEach and
                            // aborts the whole method through the outer catch.
                            throw new RuntimeException(e);
                        }

                        //Actual static  Routes in the device
                        List<StaticRoute> routerStaticRoutes = fetchStaticRoutes(device);
                        // A router route matches when its network equals the stored network,
                        // ignoring case; its router-side id is queued for deletion.
                        if (staticRoute != null && staticRoute.getNetwork() != null && routerStaticRoutes.size() != 0) {
                            for (StaticRoute staticRouteDevice : routerStaticRoutes) {
                                if (staticRoute.getNetwork().equalsIgnoreCase(staticRouteDevice.getNetwork())) {
                                    deleteVlanId.add(staticRouteDevice.getId());
                                }
                            }
                        }
                        // The VLAN is queued for database cleanup whenever a stored route exists,
                        // even if no router route matched.
                        if (staticRoute != null && staticRoute.getNetwork() != null) {
                            vlanListToBeDeleted.add(staticRoute.getVlan_id());
                        }
                        LOG.info("deleteVlanId List" + ONode.stringify(deleteVlanId));
                        LOG.info("vlanListToBeDeleted List" + ONode.stringify(vlanListToBeDeleted));

                    } else {
                        Map failedVlanMap1 = new HashMap();
                        failedVlanMap1.put("vlanId", eachVlan.get("vlanId"));
                        failedVlanMap1.put("errorMsg", "IP unassigned VLAN");
                        failedVlanList.add(failedVlanMap1);

                    }
                }

            });
            // The deletion request is sent even when no route id was collected, with an empty
            // list.
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/staticRoute");
            staticData.put("list", deleteVlanId);
            requestBody.put("deleteStaticRoute", staticData);
            LOG.info("requestBody" + ONode.stringify(requestBody));
            proxyRequest.setBody(ONode.stringify(requestBody));
            Msg msg = switchInterface.call(proxyRequest);
            // One request decides for every queued VLAN: either all get their static_route rows
            // deleted and count as succeeded, or all are reported failed with the router's
            // message.
            if (msg != null && msg.getResp().getRespCode() == 0) {
                // Delete static route from our database
                if (vlanListToBeDeleted.size() != 0) {
                    for (Integer successVlan : vlanListToBeDeleted) {
                        db1.table("static_route").whereEq("site_id", siteId)
                                .andEq("vlan_id", successVlan).delete();
                        successVlanList.add(successVlan);
                    }
                }
            } else {
                if (vlanListToBeDeleted.size() != 0) {
                    for (Integer failedVlan : vlanListToBeDeleted) {
                        Map failedVlanMap = new HashMap();
                        failedVlanMap.put("vlanId", failedVlan);
                        failedVlanMap.put("errorMsg", msg.getResp().getRespMsg());
                        failedVlanList.add(failedVlanMap);
                    }
                }
            }
            m.put("failedVlanList", failedVlanList);
            m.put("successVlanList", successVlanList);
            LOG.info("return response m {}", m);
            m.setRespCode(ErrorCode.SUCCESS);
        } catch (Exception e) {
            LOG.error("Exception error for the deleteVlanInternetAccess", e);
        }

        return m;
    }

    /**
     * Reports whether one VLAN has internet access, for a site whose router has status 1 and
     * failed_login 0. A VLAN the router has is judged by its traffic rule, the same way
     * getInternetAccessStatus does. Any other VLAN is judged through the router's LLDP neighbor
     * switch: the VLAN's address there gives a network, and the VLAN is Enabled when some router
     * static route's network starts with it. No router gives ROUTER_NOT_ONBOARDED, and a VLAN
     * without a usable address gives IP_UNASSIGNED_VLAN.
     */
    @Override

    public Msg getVlanInternetAccessStatus(Long siteId, int vlanId) {
        LOG.info("fetch Static Route");
        Msg msg = new Msg();
        try {
            Device device = db1.table("device").whereEq("site_id", siteId)
                    .andEq("status", 1).andEq("failed_login", 0).andEq("device_type", "Router").selectItem("*", Device.class);
            if (device != null) {
                // Retrieve All Router VLANS
                List<Integer> routerVlans = fetchRouterVlans(device);
                LOG.info("routerVLans {}", ONode.stringify(routerVlans));
                if (routerVlans.size() != 0 && routerVlans.contains(vlanId)) {
                    //  If traffic rules are present, check for traffic rule with vlanId
                    if (fetchTrafficRules(device).size() != 0) {
                        TrafficRule tr = fetchVlanTrafficRule(device, vlanId);
                        if (tr != null && tr.getAction().equalsIgnoreCase("Deny") && tr.getDestinationInterface().equalsIgnoreCase("WAN") && tr.getEnabled() == 1) {
                            msg.put("internetAccess", "Disabled");
                        } else {
                            msg.put("internetAccess", "Enabled");
                        }

                    } else {
                        msg.put("internetAccess", "Enabled");
                    }
                    msg.put("vlanId", vlanId);
                    msg.put("isRouter", true);
                    msg.setRespCode(ErrorCode.SUCCESS);
                    return msg;
                } else {
                    // When the neighbor or its address is missing, nothing is put in the reply and
                    // no code is set.
                    Device neighbor = getRouterNeighbor(device);
                    LOG.info("neighbor {}", ONode.stringify(neighbor));
                    if (neighbor != null && neighbor.getIpAddress() != null) {
                        // getRouterNeighbor is called again here, which repeats the LLDP query.
                        VlanRouting vlanRouting = fetchRoutingVlan(getRouterNeighbor(device), vlanId);
                        String vlanIp = vlanRouting == null ? null : vlanRouting.getIpAddr();
                        if (vlanIp != null && !vlanIp.equalsIgnoreCase("N/A") && !vlanIp.equalsIgnoreCase("0.0.0.0")) {
                            List<StaticRoute> routerStaticRoutes = fetchStaticRoutes(device);
                            for (StaticRoute staticRoute : routerStaticRoutes) {
                                if (staticRoute.getNetwork().startsWith(fetchNetwork(vlanIp))) {
                                    LOG.info("staticRoute device{}", ONode.stringify(staticRoute));
                                    msg.put("internetAccess", "Enabled");
                                    msg.put("vlanId", vlanId);
                                    msg.put("isRouter", false);
                                    msg.setRespCode(ErrorCode.SUCCESS);
                                    return msg;
                                }
                            }
                            msg.put("internetAccess", "Disabled");
                            msg.put("vlanId", vlanId);
                            msg.put("isRouter", false);
                            msg.setRespCode(ErrorCode.SUCCESS);
                        }else{
                            msg.setRespCode(ErrorCode.IP_UNASSIGNED_VLAN);
                        }
                    }
                }
            } else {
                msg.setRespCode(ErrorCode.ROUTER_NOT_ONBOARDED);
            }
            LOG.info("getVlanInternetAccessStatus response {}", msg);
        } catch (Exception e) {
            LOG.error("getVlanInternetAccessStatus error:", e);
        }
        return msg;
    }

    /**
     * Reports internet access for all routing-enabled VLANs of the site under profilesDetails.
     * VLAN ids come from the site's routing-enabled profiles. Those the router has are judged by
     * traffic rules in parallel, one callable per profile; the rest are judged through the LLDP
     * neighbor switch and the router's static routes. page and pageSize are echoed but the list is
     * not paged, and total is its full size. No router with status 1 and failed_login 0 gives
     * ROUTER_NOT_ONBOARDED.
     */
    @Override
    public Msg getInternetAccessStatus(Long siteId, Integer pageSize, Integer page) {
        LOG.info("fetch all Static Routes");
        List<Integer> vlanIdRoutingEnabledList = new ArrayList<>();
        List<Map> vlanResponseList = new ArrayList<>();
        List<Integer> nonRouterVlans = new ArrayList<>();
        List<String> networkList = new ArrayList<>();
        Map responseMap = new HashMap();
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();

        try {
            Device device = db1.table("device").whereEq("site_id", siteId)
                    .andEq("status", 1).andEq("failed_login", 0).andEq("device_type", "Router").selectItem("*", Device.class);

            if (device != null) {
                // Retrieve all the Vlans added in the site level.
                Msg addVlanProfileListMsg = switchInterface.enableVlanRoutingList(siteId);
                // vlan_rows in the reply is the list of site profiles with routing enabled.
                List<SiteProfileDTO> addVlanProfileList = (List<SiteProfileDTO>) addVlanProfileListMsg.get("vlan_rows");
                addVlanProfileList.forEach(addVlanProfile -> {
                    try {
                        // Multi-VLAN profiles contribute each of their VLANs, 161 its audio and
                        // control VLANs, and others their vlanId; a profile that fails is logged
                        // and skipped.
                        if (Constants.MULTI_VLAN_PROFILES.contains(addVlanProfile.getProfileTemplateId())) {
                            LOG.info("addVlanProfile data {}", addVlanProfile.getVlans());
                            addVlanProfile.getVlans().forEach(multi -> {
                                vlanIdRoutingEnabledList.add(multi.getVlanId());
                            });
                        } else if (addVlanProfile.getProfileTemplateId() == 161) {
                            vlanIdRoutingEnabledList.add(addVlanProfile.getAudioVlanId());
                            vlanIdRoutingEnabledList.add(addVlanProfile.getControlVlanId());
                        } else {
                            vlanIdRoutingEnabledList.add(addVlanProfile.getVlanId());
                        }
                    } catch (Exception e) {
                        LOG.error("ProfileServiceImpl Failed to add vlanId {}", addVlanProfile.getVlanId());
                    }
                });

                LOG.info("vlanIdRoutingEnabledList {}", ONode.stringify(vlanIdRoutingEnabledList));
                //Retrieve the router's neighbor switch
                Device neighbor = getRouterNeighbor(device);
                LOG.info("neighbor {}", ONode.stringify(neighbor));
                // Retrieve All Router VLANS
                List<Integer> routerConfiguredVlans = fetchRouterVlans(device);
                List<TrafficRule> routerTrafficRules = fetchTrafficRules(device);
                // The callables run concurrently and all add to this list, so it is wrapped to
                // make each add synchronized.
                List<Map> finalVlanResponseList1 = Collections.synchronizedList(vlanResponseList);
                Msg successResponse = new Msg();
                // Each callable checks every enabled VLAN but keeps only those the router has and
                // that belong to its own profile, so a router VLAN is added once for each profile
                // that owns it.
                addVlanProfileList.forEach(vlanProfile -> {
                    Callable<Msg> callable = () -> {
                        vlanIdRoutingEnabledList.forEach(n -> {
                            if (!routerConfiguredVlans.isEmpty() && routerConfiguredVlans.contains(n)) {
                                if (vlanProfile.getVlanId() == n.intValue() || vlanProfile.getVlans().stream()
                                                .anyMatch(vlan -> vlan.getVlanId() == n.intValue()) ||
                                        vlanProfile.getControlVlanId() == n.intValue() || vlanProfile.getAudioVlanId()
                                        == n.intValue()) {
                                    Map vlanMap = new HashMap();
                                    // A copy is changed so that setting the current VLAN id does
                                    // not touch the shared profile while several VLANs of one
                                    // profile are reported.
                                    SiteProfileDTO siteProfile =  vlanProfile.copy();
                                    if (Constants.MULTI_VLAN_PROFILES.contains(vlanProfile.getProfileTemplateId())) {
                                        siteProfile.setVlanId(n);
                                        vlanMap.put("vlanProfile", siteProfile);
                                    } else if (vlanProfile.getProfileTemplateId()==161) {
                                        siteProfile.setVlanId(n);
                                        vlanMap.put("vlanProfile", siteProfile);
                                    } else {
                                        vlanMap.put("vlanProfile", vlanProfile);
                                    }

                                    if (routerTrafficRules.size() != 0) {
                                        //  If traffic rules are present, check for traffic rule with vlanId
                                        TrafficRule tr = fetchVlanTrafficRule(device, n);
                                        // A VLAN counts as Disabled only when its rule is Deny,
                                        // targets WAN and has enabled equal to 1. Anything else,
                                        // including having no rule at all, is reported as Enabled.
                                        if (tr != null && tr.getAction().equalsIgnoreCase("Deny") && tr.getDestinationInterface().equalsIgnoreCase("WAN") && tr.getEnabled() == 1) {
                                            vlanMap.put("internetAccess", "Disabled");
                                            vlanMap.put("isRouter", true);
                                            finalVlanResponseList1.add(vlanMap);
                                        } else {
                                            vlanMap.put("internetAccess", "Enabled");
                                            vlanMap.put("isRouter", true);
                                            finalVlanResponseList1.add(vlanMap);
                                        }

                                    } else {
                                        vlanMap.put("internetAccess", "Enabled");
                                        vlanMap.put("isRouter", true);
                                        finalVlanResponseList1.add(vlanMap);
                                    }
                                }
                            }
                        });
                        // successResponse is shared by all callables; the lock keeps their puts on
                        // the one map apart.
                        synchronized (successResponse) {
                            successResponse.put("serial", device.getSerial());
                        }
                        return successResponse;
                    };
                    callableArrayList.add(callable);
                });

                // The non-router part below adds to the same underlying list directly, without the
                // synchronized wrapper.
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                LOG.info("vlanResponseList response : {}", ONode.stringify(vlanResponseList));

                //Retrieving the non-router Vlans from vlanIdRoutingEnabledList
                nonRouterVlans = vlanIdRoutingEnabledList.stream().filter(element -> !routerConfiguredVlans.contains(element
                )).collect(Collectors.toList());
                LOG.info("nonRouterVlans {}", ONode.stringify(nonRouterVlans));
                List<Integer> finalNonRouterVlans = nonRouterVlans;

                //Retrieving  all Router Static Routes.
                List<StaticRoute> routerStaticRoutes = fetchStaticRoutes(device);
                if (routerStaticRoutes.size() != 0) {
                    for (StaticRoute staticRoute : routerStaticRoutes) {
                        networkList.add(staticRoute.getNetwork());
                    }
                }

                List<Map> finalVlanResponseList = vlanResponseList;
                finalNonRouterVlans.forEach(n -> {
                    if (neighbor != null && neighbor.getIpAddress() != null) {
                        //Retrieving the non-router Vlans IP Address from the neighbor switch
                        VlanRouting vlanRouting = fetchRoutingVlan(neighbor, n);
                        String vlanIp = vlanRouting == null ? null : vlanRouting.getIpAddr();
                        if (vlanIp != null && !vlanIp.equalsIgnoreCase("N/A") && !vlanIp.equalsIgnoreCase("0.0.0.0")) {
                            if (networkList.contains(fetchNetwork(vlanIp))) {
                                LOG.info("networkList device{}", ONode.stringify(networkList));
                                Map vlanMap = new HashMap();
                                vlanMap.put("vlanProfile", fetchSiteProfile(n, addVlanProfileList));
                                vlanMap.put("internetAccess", "Enabled");
                                vlanMap.put("isRouter", false);
                                finalVlanResponseList.add(vlanMap);
                            } else {
                                Map vlanMap = new HashMap();
                                vlanMap.put("vlanProfile", fetchSiteProfile(n, addVlanProfileList));
                                vlanMap.put("internetAccess", "Disabled");
                                vlanMap.put("isRouter", false);
                                finalVlanResponseList.add(vlanMap);
                            }
                        }
                    }
                });

                // distinct() drops entries that are equal as maps, which depends on how the stored
                // profile values compare.
                vlanResponseList = vlanResponseList.stream().distinct().collect(Collectors.toList());
                responseMap.put("vlans", vlanResponseList);
                responseMap.put("total", vlanResponseList.size());
                responseMap.put("pageIndex", page);
                responseMap.put("pageSize", pageSize);
                msg.put("profilesDetails", responseMap);
                msg.setRespCode(ErrorCode.SUCCESS);

            } else {
                msg.setRespCode(ErrorCode.ROUTER_NOT_ONBOARDED);
            }
            LOG.info("getVlanInternetAccessStatus response {}", msg);
        } catch (Exception e) {
            LOG.error("getVlanInternetAccessStatus error:", e);
        }
        return msg;
    }

    /**
     * Applies requested internet access changes. Each request map whose internetAccess is
     * "Enabled" or "Disabled" becomes a vlanId/isRouter pair; maps with other values are ignored.
     * Enabling a router VLAN deletes its traffic rule; enabling another VLAN adds a static route
     * on the router toward the neighbor switch and stores it. Disabling goes through
     * deleteVlanInternetAccess. The reply lists succeeded and failed VLANs and carries
     * FAILED_TO_MODIFY_INTERNET_ACCESS when any VLAN failed.
     */
    @Override
    public Msg modifyInternetAccess(Long siteId, List<Map> vlanIdList) {
        LOG.info("modifyInternetAccess");
        List<Map> enableVlans = new ArrayList<>();
        List<Map> disableVlans = new ArrayList<>();
        List<Integer> routerVlans = new ArrayList<>();
        List<Map> failedVlanList = new ArrayList<>(); // for failed vlans
        List<Integer> successVlanList = new ArrayList<>(); //for success vlans
        Msg deleteStaticRouteMsg = new Msg();
        Msg msg = new Msg();

        try {
            Device device = db1.table("device").whereEq("site_id", siteId)
                    .andEq("status", 1).andEq("failed_login", 0).andEq("device_type", "Router").selectItem("*", Device.class);
            if (device != null) {
                if (vlanIdList.size() != 0) {
                    LOG.info("vlanIdList" + ONode.stringify(vlanIdList));
                    // Each pair copies vlanId and isRouter from its request map.
                    vlanIdList.forEach(vlanMap -> {
                        vlanMap.forEach((k, v) -> {
                            LOG.info("vlanMap k" + k);
                            LOG.info("vlanMap v" + v);
                            if ("internetAccess".equals(k) && "Enabled".equals(v)) {
                                Map enableMap = new HashMap();
                                enableMap.put("vlanId", vlanMap.get("vlanId"));
                                enableMap.put("isRouter", vlanMap.get("isRouter"));
                                enableVlans.add(enableMap);
                            } else if ("internetAccess".equals(k) && "Disabled".equals(v)) {
                                Map disableMap = new HashMap();
                                disableMap.put("vlanId", vlanMap.get("vlanId"));
                                disableMap.put("isRouter", vlanMap.get("isRouter"));
                                disableVlans.add(disableMap);
                            }
                        });
                    });
                }
                LOG.info("enableVlans" + ONode.stringify(enableVlans));
                LOG.info("disableVlans" + ONode.stringify(disableVlans));
                //Retrieve All Router VLANS
                routerVlans = fetchRouterVlans(device);

                Device neighbourDevice = getRouterNeighbor(device);

                // With a neighbor switch, the router's VLAN list is narrowed to VLANs both devices
                // have; the first of these becomes the route interface below.
                if (neighbourDevice != null && neighbourDevice.getIpAddress() != null) {
                    //retrieving Switch Vlans.
                    List<Integer> switchVlans = fetchSwitchVlans(neighbourDevice);

                    //Find intersection of the arrays
                    routerVlans.retainAll(switchVlans);
                }

                if (enableVlans.size() != 0) {
                    List<Integer> finalRouterVlans = routerVlans;
                    enableVlans.forEach(n -> {
                        // A non-router VLAN with no usable neighbor, or with no address on the
                        // neighbor, is skipped without being reported as a success or a failure.
                        if ((Boolean) n.get("isRouter") == false) {
                            if(neighbourDevice != null && neighbourDevice.getIpAddress() != null) {
                                Msg addStaticRouteMsg = new Msg();

                                List<StaticRoute> coutOfStatic = fetchStaticRoutes(device);
                                int count = 0;

                                VlanRouting vlanRouting = fetchRoutingVlan(getRouterNeighbor(device), (Integer) n.get("vlanId"));
                                if(vlanRouting != null && vlanRouting.getIpAddr() != null && !vlanRouting.getIpAddr().equalsIgnoreCase("N/A") && !vlanRouting.getIpAddr().equalsIgnoreCase("0.0.0.0")) {
                                    List<StaticRoute> staticRoutesList = new ArrayList<>();
                                    StaticRoute staticRoute = new StaticRoute();
                                    // The new route's id is the number of existing routes: 4
                                    // routes give id 4 and a random name such as Route512, while
                                    // no routes give id 0 and the name Route0.
                                    if (coutOfStatic.size() != 0) {
                                        count = coutOfStatic.size() - 1;
                                        staticRoute.setId(count + 1);
                                        staticRoute.setRouteName("Route" + random.nextInt(10000));
                                    } else {
                                        count = 0;
                                        staticRoute.setId(count);
                                        staticRoute.setRouteName("Route" + count);
                                    }
                                    // Routes leave through the first VLAN of the narrowed router
                                    // list: router VLANs [1, 10] and switch VLANs [10, 20] give
                                    // interface vlan10.
                                    staticRoute.setInterface("vlan" + finalRouterVlans.get(0));
                                    // The network is the VLAN's /24 base from fetchNetwork, and
                                    // the mask comes from the neighbor's VLAN routing data.
                                    staticRoute.setNetwork(fetchNetwork(vlanRouting.getIpAddr()));
                                    staticRoute.setNetmask(vlanRouting.getIpMask());
                                    staticRoute.setGateway(neighbourDevice.getIpAddress());
                                    staticRoute.setMetric(40);
                                    staticRoute.setActive(1);
                                    staticRoutesList.add(staticRoute);
                                    addStaticRouteMsg = switchInterface.addStaticRoutes(device, staticRoutesList);
                                    // On success the VLAN is recorded and the route is stored with
                                    // the neighbor's VLAN id, which is the key
                                    // deleteVlanInternetAccess and updateStaticRoutes use to look
                                    // routes up.
                                    if (addStaticRouteMsg.getResp().getRespCode() == 0) {
                                        //updating the database
                                        successVlanList.add((Integer) n.get("vlanId"));
                                        try {
                                            db1.table("static_route")
                                                    .set("route_id", staticRoute.getId())
                                                    .set("site_id", device.getSiteId())
                                                    .set("route_name", staticRoute.getRouteName())
                                                    .set("Interface", staticRoute.getInterface())
                                                    .set("network", staticRoute.getNetwork())
                                                    .set("netmask", staticRoute.getNetmask())
                                                    .set("gateway", staticRoute.getGateway())
                                                    .set("metric", staticRoute.getMetric())
                                                    .set("active", staticRoute.getActive())
                                                    .set("vlan_id", vlanRouting.getVlanId()).insert();

                                            // Reads all stored routes only for logging.
                                            List<StaticRouteDTO> dbStaticRouteList = db1.table("static_route").orderBy("id").selectList("*", StaticRouteDTO.class);
                                            LOG.info("dbStaticRouteList data base {}", ONode.stringify(dbStaticRouteList));
                                        } catch (SQLException e) {
                                            // An SQLException is rethrown unchecked and ends the
                                            // method through the outer catch, after the router has
                                            // already taken the route.
                                            throw new RuntimeException(e);
                                        }
                                    } else {
                                        Map failedVlanMap = new HashMap();
                                        failedVlanMap.put("vlanId", n.get("vlanId"));
                                        failedVlanMap.put("errorMsg", addStaticRouteMsg.getResp().getRespMsg());
                                        failedVlanList.add(failedVlanMap);
                                    }
                                }
                            }
                        } else {
                            // Deletes the VLAN's traffic rule when one exists; without one,
                            // deleteTrafficRule returns a new Msg without calling the router.
                            Msg delMsg = deleteTrafficRule(device, (Integer) n.get("vlanId"));
                            if (delMsg.getResp().getRespCode() == 0) {
                                LOG.info("Traffic rules deleted for {}", n.get("vlanId"));
                                successVlanList.add((Integer) n.get("vlanId"));
                            } else {
                                Map failedVlanMap = new HashMap();
                                failedVlanMap.put("vlanId", n.get("vlanId"));
                                failedVlanMap.put("errorMsg", delMsg.getResp().getRespMsg());
                                failedVlanList.add(failedVlanMap);
                            }
                        }
                    });

                    msg.put("successVlanList", successVlanList);
                    msg.put("failedVlanList", failedVlanList);
                }
                // When only VLANs are being disabled, the reply lists come straight from
                // deleteVlanInternetAccess. When both kinds are present, its lists are appended to
                // the enable results. The final code is FAILED_TO_MODIFY_INTERNET_ACCESS only if
                // the local or the replied failedVlanList is non-empty.
                if (disableVlans.size() != 0) {
                    deleteStaticRouteMsg = deleteVlanInternetAccess(disableVlans, siteId);
                    msg.put("successVlanList", (List<Integer>) deleteStaticRouteMsg.get("successVlanList"));
                    msg.put("failedVlanList", (List<Map>) deleteStaticRouteMsg.get("failedVlanList"));
                }
                if (disableVlans.size() != 0 && enableVlans.size() != 0) {
                    successVlanList.addAll((List<Integer>) deleteStaticRouteMsg.get("successVlanList"));
                    failedVlanList.addAll((List<Map>) deleteStaticRouteMsg.get("failedVlanList"));
                    msg.put("successVlanList", successVlanList);
                    msg.put("failedVlanList", failedVlanList);
                }
                // The failure code is set when either list is non-empty.
                if (failedVlanList.size() != 0 || (msg.get("failedVlanList") != null
                        && !((List<Map>) msg.get("failedVlanList")).isEmpty())) {
                    msg.setRespCode(ErrorCode.FAILED_TO_MODIFY_INTERNET_ACCESS);
                } else {
                    msg.setRespCode(ErrorCode.SUCCESS);
                }
               } else {
                msg.setRespCode(ErrorCode.ROUTER_NOT_ONBOARDED);
            }
            LOG.info("modify InternetAccessStatus response {}", msg);
        } catch (Exception e) {
            LOG.error("modify InternetAccessStatus error:", e);
        }

        return msg;
    }

    /**
     * Re-points stored static routes at each device's management VLAN. For a VLAN with a stored
     * route, an update is queued whose network and mask come from the device's management address,
     * with the other fields kept. A VLAN without a stored route is passed to modifyInternetAccess
     * as an enable request, flagged router-owned when the router has it. All queued updates go to
     * the router in one editStaticRoutes call, which is made even when the list is empty.
     */
    @Override
    public Msg updateStaticRoutes(Long siteId, List<ManagementDevice> deviceManagementVlanList) {
        LOG.info("updateStaticRoutes");
        Msg msg = new Msg();
        List<StaticRoute> staticRouteUpdateList = new ArrayList<>();
        try {
            Device device = db1.table("device").whereEq("site_id", siteId)
                    .andEq("status", 1).andEq("failed_login", 0).andEq("device_type", "Router").selectItem("*", Device.class);
            if (device != null) {
                deviceManagementVlanList.forEach(deviceManagementVlan -> {
                    StaticRouteDTO static_route = null;
                    try {
                        // An SQLException here is dropped, so the VLAN is treated as having no
                        // stored route and goes to the enable path.
                        static_route = db1.table("static_route")
                                .whereEq("site_id", siteId).andEq("vlan_id", deviceManagementVlan.getVlan()).selectItem("*", StaticRouteDTO.class);
                    } catch (SQLException e) {

                    }
                    if (static_route != null && static_route.getRouteName() != null) {
                        StaticRoute staticRouteUpdate = new StaticRoute();
                        staticRouteUpdate.setId(static_route.getRoute_id());
                        staticRouteUpdate.setActive(static_route.getActive());
                        staticRouteUpdate.setRouteName(static_route.getRouteName());
                        staticRouteUpdate.setNetwork(fetchNetwork(deviceManagementVlan.getIp()));
                        staticRouteUpdate.setNetmask(deviceManagementVlan.getMask());
                        staticRouteUpdate.setGateway(static_route.getGateway());
                        staticRouteUpdate.setMetric(static_route.getMetric());
                        staticRouteUpdate.setInterface(static_route.getInterface());
                        staticRouteUpdateList.add(staticRouteUpdate);
                    } else {
                        List<Map> vlanList = new ArrayList<>();
                        Map<String, Object> vlanMap = new HashMap<>();
                        //Retrieve All Router VLANS
                        List<Integer> routerVlans = fetchRouterVlans(device);
                        LOG.info("routerVLans in updateStaticRoutes {}", ONode.stringify(routerVlans));
                        if (routerVlans != null && !routerVlans.isEmpty() && routerVlans.contains(deviceManagementVlan.getVlan())) {
                            vlanMap.put("vlanId", deviceManagementVlan.getVlan());
                            vlanMap.put("internetAccess", "Enabled");
                            vlanMap.put("isRouter", true);
                        } else {
                            vlanMap.put("vlanId", deviceManagementVlan.getVlan());
                            vlanMap.put("internetAccess", "Enabled");
                            vlanMap.put("isRouter", false);
                        }
                        // Each VLAN is enabled through its own modifyInternetAccess call, and that
                        // call's reply is not checked.
                        vlanList.add(vlanMap);
                        //Add Vlans
                        modifyInternetAccess(siteId, vlanList);
                    }
                });
                Msg updateStaticRouteMsg = switchInterface.editStaticRoutes(device, staticRouteUpdateList);
                if (updateStaticRouteMsg.getResp().getRespCode() == 0) {
                    msg.setRespCode(ErrorCode.SUCCESS);
                } else {
                    msg.setRespCode(ErrorCode.UPDATE_STATIC_ROUTE_FAILED);
                }
            } else {
                msg.setRespCode(ErrorCode.ROUTER_NOT_ONBOARDED);
            }
        } catch (SQLException e) {
            LOG.error("updateStaticRoutes error:", e);
        } catch (Exception e) {
            LOG.error("updateStaticRoutes error:", e);
        }
        return msg;
    }

    /**
     * VLAN ids configured on a switch, or an empty list when the call fails.
     */
    public List<Integer> fetchSwitchVlans(Device device) {
        List<Integer> switchVlans = new ArrayList<>();
        Msg vlansMsg = switchInterface.fetchVlan(device.getSerial());
        if (vlansMsg.getResp().getRespCode() == 0) {
            List<Map> switchConfigVlan = (List<Map>) vlansMsg.get("switchConfigVlan");
            List<SwitchConfigVlan> switchConfigVlans = ONode.deserialize(ONode.stringify(switchConfigVlan), new ArrayList<SwitchConfigVlan >() {
            }.getClass());
            for (SwitchConfigVlan switchConfig : switchConfigVlans) {
                switchVlans.add(switchConfig.getVlanId());
            }
        }
        return switchVlans;
    }

    /**
     * VLAN ids of the router's VLAN profiles. A failed call gives an empty list, which callers
     * cannot tell apart from a router with no VLANs.
     */
    public List<Integer> fetchRouterVlans(Device device) {
        List<Integer> routerVlans = new ArrayList<>();
        Msg vlanProfilesMsg = switchInterface.fetchVlanProfiles(device);
        if (vlanProfilesMsg.getResp().getRespCode() == 0) {
            List<VlanProfile> routerVlanProfileList = ONode.deserialize(ONode.stringify(vlanProfilesMsg.get("vlanConfig")), new ArrayList<VlanProfile >() {
            }.getClass());
            LOG.info("vlanProfileList {}", ONode.stringify(routerVlanProfileList));
            for (VlanProfile routerVlanProfile : routerVlanProfileList) {
                routerVlans.add(routerVlanProfile.getVlanId());
            }
        }
        return routerVlans;
    }

    /**
     * Routing data (address, mask, id) of one VLAN on a switch, or null when the call fails.
     */
    public VlanRouting fetchRoutingVlan(Device device, int vlanId) {
        Msg vlanRoutingMsg = new Msg();
        VlanRouting vlanRouting = null;
        vlanRoutingMsg = switchInterface.getVlanRouting(device.getSerial(), vlanId);
        if (vlanRoutingMsg.getResp().getRespCode() == 0) {
            vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")), VlanRouting.class);
            LOG.info("SwitchInterfaceImpl getVlanIpAndMask get details for vlanRouting :", ONode.stringify(vlanRouting));
        }
        return vlanRouting;
    }

    /**
     * The router's static routes, or an empty list when the call fails.
     */
    public List<StaticRoute> fetchStaticRoutes(Device device) {
        List<StaticRoute> staticRoutesList = new ArrayList<>();
        Msg staticRoutesMsg = switchInterface.getAllStaticRoutes(device);
        if (staticRoutesMsg.getResp().getRespCode() == 0) {
            staticRoutesList = ONode.deserialize(ONode.stringify(staticRoutesMsg.get("staticRoute")), new ArrayList<StaticRoute >() {
            }.getClass());
            LOG.info("staticRoutesList {}", ONode.stringify(staticRoutesList));
        }
        return staticRoutesList;
    }

    /**
     * The router's traffic rules, read from the reply's TrafficRules key, or an empty list when
     * the call fails.
     */
    public List<TrafficRule> fetchTrafficRules(Device device) {
        List<TrafficRule> trafficRuleList = new ArrayList<>();
        Msg trafficRulesMsg = switchInterface.getAllTrafficRules(device);
        if (trafficRulesMsg.getResp().getRespCode() == 0) {
            trafficRuleList = ONode.deserialize(ONode.stringify(trafficRulesMsg.get("TrafficRules")), new ArrayList<TrafficRule >() {
            }.getClass());
            LOG.info("trafficRuleList {}", ONode.stringify(trafficRuleList));
        }
        return trafficRuleList;
    }

    /**
     * Finds the rule whose source interface is "VLAN" plus the id, ignoring case, so VLAN 20
     * matches "vlan20" but not "VLAN2". With several matches the last one wins, and no match gives
     * null. Each call fetches the rules again.
     */
    public TrafficRule fetchVlanTrafficRule(Device device, int vlanId) {
        TrafficRule trafficRule = null;
        List<TrafficRule> routerTrafficRules = fetchTrafficRules(device);
        for (TrafficRule tr : routerTrafficRules) {
            if (tr.getSourceInterface().equalsIgnoreCase("VLAN" + vlanId)) {
                trafficRule = tr;
            }
        }
        return trafficRule;
    }

    /**
     * Finds the site device connected to the router's LAN port. It takes the router's LLDP
     * neighbor entry on interface "lan" plus the router's lanId, and uses that entry's chassis ID
     * if it is a MAC, else its port ID, else "-". It then looks for a device with status 1 in the
     * site with that MAC, falling back to an all_mac substring search when the first match has no
     * address. No LLDP entry for the port gives null; an SQLException is rethrown unchecked.
     */
    public Device getRouterNeighbor(Device device) {
        String[] macAddress = new String[1];
        Device neighbourDevice = null;
        try {
            Msg routerNeighbor = switchInterface.getDeviceNeighbor(device);
            if (routerNeighbor != null && routerNeighbor.getResp().getRespCode() == 0) {
                ONode oNode = ONode.load(routerNeighbor).get("lldpNeighbor");
                oNode.asArray().forEach(t -> {
                    if (t.get("interface").getString().toLowerCase().equalsIgnoreCase("lan" + device.getLanId())) {
                        // toString on the node gives JSON text, so the quotes around the string
                        // value are stripped before the MAC check.
                        String chassisIdAsMac = t.get("chassisID").toString().toUpperCase().replace("\"", "");
                        String portIdAsMac = t.get("portID").toString().toUpperCase().replace("\"", "");
                        boolean checkValidChassis = isValidMacAddress(chassisIdAsMac);
                        boolean checkValidPortMac = isValidMacAddress(portIdAsMac);
                        if (checkValidChassis) {
                            macAddress[0] = chassisIdAsMac;
                        } else if (checkValidPortMac) {
                            macAddress[0] = portIdAsMac;
                        } else {
                            macAddress[0] = "-";
                        }
                    }
                });
                LOG.info("macAddress" + macAddress[0]);
                // A dash-separated MAC is turned into colon form for the mac_address lookup; the
                // all_mac search below uses the MAC as read.
                if (macAddress[0] != null) {
                    neighbourDevice = db1.table("device").whereEq("mac_address", macAddress[0].replace("-", ":"))
                            .andEq("status", 1).andEq("site_id", device.getSiteId()).selectItem("*", Device.class);
                    if (neighbourDevice.getIpAddress() == null) {
                        // Among several devices whose all_mac contains the MAC, the one with the
                        // highest base_mac is taken.
                        neighbourDevice = db1.table("device").whereLk("all_mac", "%"+macAddress[0]+"%").orderBy("base_mac desc")
                                .andEq("status", 1).andEq("site_id", device.getSiteId())
                                .limit(1).selectItem("*", Device.class);
                    }
                }
            }
            return neighbourDevice;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts six hex pairs separated by ':' or '-', in any letter case and with mixed separators:
     * "aa:BB-cc:DD:ee:FF" passes and "AABB.CCDD.EEFF" does not. The pattern is compiled on every
     * call.
     */
    public boolean isValidMacAddress(String macAddress) {
        String regex = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(macAddress);
        return matcher.matches();
    }

    /**
     * Returns a copy of the profile that owns the VLAN. Multi-VLAN profiles match on any of their
     * VLANs, and the copy's vlanId is set to the VLAN asked for; other profiles match on vlanId
     * only. With several matches the last one wins, and no match gives null. The JSON round trip
     * leaves the listed profile unchanged.
     */
    public SiteProfileDTO fetchSiteProfile(int vlanId, List<SiteProfileDTO> addVlanProfileList) {
        SiteProfileDTO siteProfile = null;
        for (SiteProfileDTO siteProfileDTO : addVlanProfileList) {
            if (Constants.MULTI_VLAN_PROFILES.contains(siteProfileDTO.getProfileTemplateId())) {
                if (siteProfileDTO.getVlans().stream().anyMatch(s -> s.getVlanId() == vlanId)) {
                    siteProfile = ONode.deserialize(ONode.stringify(siteProfileDTO), SiteProfileDTO.class);
                    siteProfile.setVlanId(vlanId);
                }
            } else {
                if (siteProfileDTO.getVlanId() == vlanId) {
                    siteProfile = ONode.deserialize(ONode.stringify(siteProfileDTO), SiteProfileDTO.class);
                }
            }
        }
        return siteProfile;
    }

    public String fetchNetwork(String vlanIp) {
        String network = null;
        String[] subnetArray = vlanIp.split("[.]");
        LOG.info("subnetArray" + ONode.stringify(subnetArray));
        network = subnetArray[0] + "." + subnetArray[1] + "." + subnetArray[2] + ".0";
        LOG.info("network" + ONode.stringify(network));
        return network;
    }

    /**
     * Removes the VLAN's traffic rule through a DELETE proxy call to /api/v2/delTrafficRule with
     * the rule's id. When the router has no rules, or none for this VLAN, the router is not called
     * and the returned Msg is a new one.
     */
    public Msg deleteTrafficRule(Device device, int vlanID) {
        Msg deleteMsg = new Msg();
        if (fetchTrafficRules(device).size() != 0) {
            TrafficRule tr = fetchVlanTrafficRule(device, vlanID);
            if (tr != null) {
                ProxyRequest proxyRequest = new ProxyRequest("DELETE", device.getSerial());
                Map deleteMap = new HashMap<>();
                Map requestBody = new HashMap();
                proxyRequest.setPath("/api/v2/delTrafficRule");
                LOG.info("deleteTrafficRule VlanId {}", ONode.stringify(tr.getSourceInterface()));
                deleteMap.put("id", tr.getId());

                requestBody.put("delTrafficRule", deleteMap);
                LOG.info("requestBody deleteTrafficRule" + ONode.stringify(requestBody));
                proxyRequest.setBody(ONode.stringify(requestBody));
                deleteMsg = switchInterface.call(proxyRequest);
            }
        }
        return deleteMsg;
    }

    /**
     * Tells whether adding vlanId would go past the router's limit of 32 VLANs. The limit is
     * reached when the router already has 32 or more VLAN entries and none of them has this id;
     * with ids 1 to 32 configured, 33 is over the limit and 5 is not. A missing, offline or
     * login-failed device ends with its own code, and a non-router device ends early with SUCCESS.
     * Every reply carries isLimitReached, which is false unless the check ran and hit the limit.
     */
    @Override
    public Msg isRouterMaximumVlanReached(String serial, Integer vlanId) {
        Msg returnMsg = new Msg();
        Device device;
        boolean isLimitReached = false;
        try {
            device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            if (device == null || StringUtils.isNullOrEmpty(serial)) {
                throw new FlowException(ErrorCode.CAN_NOT_ACCESS);
            }
            LOG.info("Device {}", ONode.stringify(device));
            if (!device.getDeviceType().equalsIgnoreCase("router")) {
                // Throwing with SUCCESS is the early exit for non-router devices and leaves
                // isLimitReached false.
                throw new FlowException(ErrorCode.SUCCESS);
            }
            if (device.getStatus() != 1) {
                throw new FlowException(ErrorCode.SWITH_OFF_LINE);
            }
            if (device.getFailedLogin() !=0) {
                throw new FlowException(ErrorCode.DEVICE_LOGIN_FAILED);
            }

            Msg routerVlanMsg = apDeviceService.proRouterVlan(device);
            if (routerVlanMsg.getResp().getRespCode() != 0) {
                throw new FlowException(ErrorCode.FAILED_TO_GET_VLAN_INFO);
            }
            ArrayList<HashMap<String, Object>> vlanConfigList =
                    ONode.deserialize(ONode.stringify(routerVlanMsg.get("vlanConfig")), ArrayList.class);
            // Ids are compared as text, so an Integer 5 and a stored "5" count as equal.
            if (vlanConfigList.size() >=32) {
                Optional<HashMap<String, Object>> optionalVlanConfig = vlanConfigList.stream().filter(
                        eachVlanConfig -> eachVlanConfig.get("vlanId").toString().equals(vlanId.toString())).findFirst();
                if(optionalVlanConfig.isEmpty()) {
                    isLimitReached = true;
                }
            }

        } catch (FlowException fe) {
            LOG.error("handled FlowException ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se){
            LOG.error("handled SQL Exception ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception ex) {
            LOG.error("handled general Exception ", ex);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        returnMsg.put("isLimitReached",isLimitReached);
        return returnMsg;
    }

    /**
     * Whether PTP may be on for a template. Template 85 never allows it; any other template allows
     * it when its default PTP setting can be modified or is on. An SQLException answers true.
     */
    @Override
    public boolean allowPtp(Long profileTemplateId) {
        try {
            if (profileTemplateId == 85L) {
                return false;
            }
            ProfileTemplate profiletemplate = db1.table("profiletemplate").whereEq("id", profileTemplateId).selectItem("*",ProfileTemplate.class);
            if(profiletemplate.isDefaultPtpCanbeModify() ||profiletemplate.isDefaultPtpOn() ) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            return true;
        }
    }
}
