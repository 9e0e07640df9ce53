package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.utils.ErrorCode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noear.snack.ONode;

import stubs.StandInDevice;

/** Switch configuration and network profile jobs, run through the program's API against stand-in devices. */
class SwitchJobsTest {
    static final String MODEL = "M4250-10G2XF-PoE+";
    static String s;
    static long site2;
    static StandInDevice sw1, sw2, rt, sw3, sw4;

    @BeforeAll
    static void up() throws Exception {
        s = TestApp.setUp();
        sw1 = new StandInDevice("127.0.14.2", "switch", MODEL, "J14SW0001", "02:14:00:00:02:00", "13.0.4.26");
        sw2 = new StandInDevice("127.0.14.3", "switch", MODEL, "J14SW0002", "02:14:00:00:03:00", "13.0.4.26");
        rt = new StandInDevice("127.0.14.4", "router", "PR460X", "J14RT0001", "02:14:00:00:04:00", "1.0.1.20");
        sw3 = new StandInDevice("127.0.14.5", "switch", MODEL, "J14SW0003", "02:14:00:00:05:00", "13.0.4.26");
        sw4 = new StandInDevice("127.0.14.6", "switch", MODEL, "J14SW0004", "02:14:00:00:06:00", "13.0.4.26");
        List<Future<StandInDevice>> started = new ArrayList<>();
        for (StandInDevice d : List.of(sw1, sw2, rt, sw3, sw4)) {
            started.add(ForkJoinPool.commonPool().submit((Callable<StandInDevice>) d::start));
        }
        for (Future<StandInDevice> f : started) {
            f.get();
        }
        for (StandInDevice d : List.of(sw1, sw2, sw3, sw4)) {
            seedSwitch(d);
        }
        rt.seed("/api/v2/interface", q("{'ifConfig':[{'ifindex':1,'ifname':'LAN1','linkState':1,'enabled':1}]}"))
                .seed("/api/v2/wanProfiles", q("{'wanProfiles':[{'wanIdx':'1','enabled':'0'}]}"))
                .seed("/api/v2/dayZeroStatus", q("{'dayZeroStatus':'0'}"))
                .seed("/api/v2/staticLease", q("{'staticLease':[]}"))
                .seed("/api/v2/staticRoute", q("{'staticRoute':[]}"))
                .seed("/api/v2/getTrafficRule", q("{'TrafficRules':[]}"))
                .seed("/api/v2/vlan", q("{'vlanConfig':[{'vlanId':1,'name':'J14 LAN','assignedtagPort':[],'assignedUntagPort':[1],'color':'#140001',"
                        + "'profileType':'Data','profileName':'J14 LAN','ipInfo':{'ipAddr':'192.168.14.1','ipMask':'255.255.255.0'},'dhcpInfo':{'dhcpType':3}},"
                        + "{'vlanId':20,'name':'J14 Guest','assignedtagPort':[2],'assignedUntagPort':[],'color':'#140020','profileType':'Data','profileName':'J14 Guest',"
                        + "'ipInfo':{'ipAddr':'192.168.20.1','ipMask':'255.255.255.0'},'dhcpInfo':{'dhcpType':3}}]}"));
        // the two sites are set up side by side: the main site gets two switches and the router, this class's own
        // site (with two site users) two switches
        Future<?> main = ForkJoinPool.commonPool().submit((Callable<Void>) () -> {
            addSwitch("127.0.14.2", 1);
            addSwitch("127.0.14.3", 1);
            call("POST", "/ac/api/v1/device/preadd", "ip", "127.0.14.4", "siteid", "1");
            assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/discovery/setup", "userName", "admin", "siteid", "1", "sn", "J14RT0001", "inputtype", "2", "lanId", "1")));
            return null;
        });
        json("POST", "/ac/api/v1/site/add", "{'siteName':'J14 Site','sitePassword':'" + TestApp.ui("J14#site01")
                + "','networkType':1,'ipAddress':'127.0.0.1','networkInterface':'lo','siteUserDetails':["
                + "{'siteUserName':'j14op','siteUserPassword':'" + TestApp.ui("J14#user01") + "','accessMode':'admin'},"
                + "{'siteUserName':'j14view','siteUserPassword':'" + TestApp.ui("J14#user02") + "','accessMode':'guest'}]}");
        site2 = ((Number) Config.db1.table("site").whereEq("site_name", "J14 Site").selectValue("id", 0)).longValue();
        addSwitch("127.0.14.5", site2);
        addSwitch("127.0.14.6", site2);
        main.get();
        for (int i = 0; i < 100 && Config.db1.table("device").whereEq("serial", "J14RT0001").selectValue("status", 0) != 1; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void down() throws Exception {
        for (StandInDevice d : List.of(sw1, sw2, rt, sw3, sw4)) {
            call("DELETE", "/ac/api/v1/device/delete?sn=" + d.serial);
        }
        call("DELETE", "/ac/api/v1/site/delete?id=" + site2);
        for (StandInDevice d : List.of(sw1, sw2, rt, sw3, sw4)) {
            d.stop();
        }
    }

    /** State a real switch reports from the start beside the stand-in's VLAN 1 and empty profile list: its DHCP, ports, LAGs and MLAG status. */
    private static void seedSwitch(StandInDevice d) {
        d.seed("/api/v1/vlan_dhcp", q("{'vlanDhcp':{'dhcpType':0}}"))
                .seed("/api/v1/swcfg_port", q("{'switchPortConfig':{'unit':[{'id':1,'slot':[{'id':0,'port':["
                        + "{'id':1,'portNum':1,'portName':'1/0/1','linkSpeed':'10G Full','portType':'Fiber','stackCapable':'yes'},"
                        + "{'id':2,'portNum':2,'portName':'1/0/2','linkSpeed':'10G Full','portType':'Fiber','stackCapable':'yes'},"
                        + "{'id':3,'portNum':3,'portName':'1/0/3','linkSpeed':'1000 Full','portType':'Copper','stackCapable':'no'}]}]}]}}"))
                .seed("/api/v1/sw_lag_cfg", q("{'switchConfigLagGroup':[{'name':'lag 1','portNum':65,'members':[7,8]}]}"))
                .seed("/api/v1/fiber_optics", q("{'fiberOptics':[{'portName':'1/0/1','compliance':'10GBASE-SR'}]}"))
                .seed("/api/v1/mlag_show", q("{'mlag':{'domainId':0,'adminStatus':'Disabled','operStatus':'Disabled','selfRole':'none','peerLinkInfo':{'portChannelId':'none'}}}"));
    }

    /** JSON with single quotes standing for double quotes. */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    /** Adds a switch by IP as the UI does (preadd, then add with the site password); a second try covers the
     *  discovery row that an SSDP answer arriving meanwhile deletes and writes again. */
    private static void addSwitch(String ip, long site) throws Exception {
        int code = -1;
        for (int i = 0; i < 2 && code != 0; i++) {
            call("POST", "/ac/api/v1/device/preadd", "ip", ip, "siteid", "" + site);
            code = TestApp.code(call("POST", "/ac/api/v1/device/add", "ip", ip, "userName", "admin", "siteId", "" + site, "inputtype", "2"));
        }
        assertEquals(0, code);
    }

    private static ONode call(String method, String path, String... form) throws Exception {
        return TestApp.call(method, path, s, form.length == 0 ? null : TestApp.form(form));
    }

    /** Sends a JSON body (single quotes stand for double quotes). */
    private static ONode json(String method, String path, String body) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + path))
                .header("User-Agent", TestApp.UA).header("session", s).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body.replace('\'', '"'))).build();
        return ONode.load(TestApp.http.send(r, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Logs in to a stand-in as a device user and answers the device's response code (the certificate is
     *  accepted through the trust-all default that the program installs in this JVM). */
    private static int deviceLogin(StandInDevice d, String user, String password) throws Exception {
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL("https://" + d.ip + ":4443/api/v1/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(q("{'user':{'name':'" + user + "','password':'" + password + "'}}").getBytes());
        return ONode.load(new String(c.getInputStream().readAllBytes())).get("resp").get("respCode").getInt();
    }

    private static ONode stored(StandInDevice d, String path) {
        return ONode.load(d.stored(path));
    }

    private static List<String> serials(ONode rows) {
        List<String> l = new ArrayList<>();
        rows.forEach(r -> l.add(r.get("serial").getString()));
        return l;
    }

    @Test
    void interVlanRouting() throws Exception {
        sw1.seed("/api/v1/vlan_interface_route", q("{'switchVlanInterface':[{'vlan':1,'ip':'127.0.14.2','mask':'255.0.0.0','protocolType':3},"
                + "{'vlan':141,'ip':'10.14.1.1','mask':'255.255.255.0','protocolType':2}]}"))
                .seed("/api/v1/vlan_ip", q("{'vlanRouting':{'vlanId':141,'ipConfig':2,'ipAddr':'10.14.1.1','ipMask':'255.255.255.0'}}"))
                .seed("/api/v1/vlan", q("{'switchConfigVlan':{'vlanId':141,'name':'J14 Data','assignedUntagPort':[3],'assignedtagPort':[1]}}"));
        sw2.seed("/api/v1/vlan_interface_route", q("{'switchVlanInterface':[{'vlan':1,'ip':'127.0.14.3','mask':'255.0.0.0','protocolType':3}]}"))
                .seed("/api/v1/vlan_ip", q("{'vlanRouting':{'vlanId':141,'ipConfig':0}}"))
                .seed("/api/v1/vlan", q("{'switchConfigVlan':{'vlanId':141,'name':'J14 Data','assignedUntagPort':[],'assignedtagPort':[1]}}"));
        call("GET", "/ac/api/v1/profile/list?siteId=1");
        ONode routed = call("GET", "/ac/api/v1/device/vLanRoutingDeviceList?siteid=1&vLanId=141&isVrp=false&pageSize=50").get("switches").get("rows");
        assertEquals(List.of("J14SW0001"), serials(routed));
        assertEquals("10.14.1.1", routed.get(0).get("ip").getString());
        ONode mapped = call("GET", "/ac/api/v1/device/portAssignedSwitches?siteid=1&vLanId=141");
        assertTrue(serials(mapped.get("rows")).containsAll(List.of("J14SW0001", "J14SW0002")));
        assertEquals("10.14.1.1", call("GET", "/ac/api/v1/device/hostGatewayList?siteid=1&serial=J14SW0001&vLanId=141")
                .get("switches").get("rows").get(0).get("gateway").getString());
        assertEquals("10.14.1.1", call("GET", "/ac/api/v1/device/routingGatewayList?siteid=1&serial=J14SW0001&vLanId=141")
                .get("switches").get("rows").get(0).get("gateway").getString());
        List<String> addable = serials(call("GET", "/ac/api/v1/device/vLanRoutingAddDeviceList?siteid=1&vLanId=141&isVrp=false").get("switches").get("rows"));
        assertTrue(addable.contains("J14SW0002") && !addable.contains("J14SW0001"));
        assertTrue(call("GET", "/ac/api/v1/device/enableVlanRoutingList?siteid=1").get("switches").get("vlan_rows").ary().stream()
                .anyMatch(r -> r.get("vlanId").getInt() == 1));

        // routing rules between VLANs: stored and pushed to the site's switches
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/dhcpReservation/vlanrouting",
                "{'siteId':1,'vlanRoutingConfig':[{'sourceVlan':141,'destinationVlan':142},{'sourceVlan':141,'destinationVlan':143}]}")));
        ONode rules = call("GET", "/ac/api/v1/dhcpReservation/vlanrouting?siteId=1").get("vlanRoutingConfig");
        assertEquals(2, rules.count());
        for (StandInDevice d : List.of(sw1, sw2)) {
            ONode pushed = stored(d, "/api/v1/acl/vlanRouting").get("vlanRoutingConfig").get(0);
            assertEquals(141, pushed.get("sourceVlan").getInt());
            assertEquals(Set.of(142, 143), Set.copyOf(pushed.get("destinationVlan").toObjectList(Integer.class)));
        }
        // a VLAN that still has routing rules cannot have its interfaces changed
        String interfaces = "{'siteId':1,'vlanId':142,'isVrp':false,'profileTemplateId':101,'deviceManagementVlanList':["
                + "{'serial':'J14SW0001','vlan':142,'ip':'10.14.2.1','mask':'255.255.255.0','protocolType':2,'staticIp':true},"
                + "{'serial':'J14SW0002','vlan':142,'ip':'10.14.2.2','mask':'255.255.255.0','protocolType':2,'staticIp':true}]}";
        assertEquals(ErrorCode.SHOULD_REMOVE_INTER_VLAN_ROUTING.getCode(), TestApp.code(json("POST", "/ac/api/v1/profile/updateVLanRoutingList", interfaces)));
        for (ONode r : rules.ary()) {
            assertEquals(0, TestApp.code(call("DELETE", "/ac/api/v1/dhcpReservation/vlanrouting?id=" + r.get("id").getLong())));
        }
        assertEquals(0L, Config.db1.table("vlan_routing_config").whereEq("site_id", 1).selectCount());
        assertEquals(0, stored(sw1, "/api/v1/acl/vlanRouting").get("vlanRoutingConfig").count());
        ONode upd = json("POST", "/ac/api/v1/profile/updateVLanRoutingList", interfaces);
        assertEquals(0, TestApp.code(upd));
        assertEquals(0, upd.get("erroredDeviceList").count());
        assertEquals("10.14.2.1", stored(sw1, "/api/v1/vlan_interface_route").get("switchVlanInterface").get("ip").getString());
        assertEquals("10.14.2.2", stored(sw2, "/api/v1/vlan_interface_route").get("switchVlanInterface").get("ip").getString());
    }

    @Test
    void switchStacking() throws Exception {
        assertEquals(0, TestApp.code(call("GET", "/ac/api/v1/device/ifDeviceStackEligible?siteId=1&deviceSerial=J14SW0001")));
        ONode ports = json("POST", "/ac/api/v1/device/stack/getEligiblePortList", "{'stackdevices':[{'serial':'J14SW0001','switchModel':'" + MODEL
                + "'},{'serial':'J14SW0002','switchModel':'" + MODEL + "'}]}").get("portsStackable");
        assertEquals(2, ports.count());
        // the 1G copper port is left out, the two 10G fibre ports stay
        assertEquals(List.of("1/0/1", "1/0/2"), ports.get(0).get("J14SW0001").ary().stream().map(x -> x.get("portName").getString()).collect(Collectors.toList()));
        // ports 1 and 2 of the two switches are cabled to each other, as their LLDP tables say
        for (StandInDevice[] pair : new StandInDevice[][]{{sw1, sw2}, {sw2, sw1}}) {
            pair[0].seed("/api/v1/neighbor", q("{'lldpRemoteDevice':{'rows':[{'portNum':1,'portName':'1/0/1','remotePortId':'1/0/1','hostMacAddress':'" + pair[1].mac
                    + "'},{'portNum':2,'portName':'1/0/2','remotePortId':'1/0/2','hostMacAddress':'" + pair[1].mac + "'}]}}"));
        }
        String link = "{'serial':'%s','ports':[{'portId':1,'portName':'1/0/1'},{'portId':2,'portName':'1/0/2'}]}";
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/device/validatePortConnections", "{'siteId':1,'ifStacking':true,'switches':["
                + String.format(link, "J14SW0001") + "," + String.format(link, "J14SW0002") + "]}")));
        String sw = "{'serial':'J14SW0001','model':'" + MODEL + "','stackPortList':['1/0/1','1/0/2'],'management':true}";
        assertEquals(ErrorCode.TWO_DEVICES_REQUIRED_FOR_STACKING.getCode(),
                TestApp.code(json("POST", "/ac/api/v1/device/stackDevices", "{'systemName':'J14 Stack','switches':[" + sw + "]}")));
        assertEquals(0L, Config.db1.table("device").whereEq("serial", "J14SW0001").andEq("stack_inprogress", 1).selectCount());
        ONode stack = json("POST", "/ac/api/v1/device/stackDevices", "{'systemName':'J14 Stack','switches':[" + sw
                + ",{'serial':'J14SW0002','model':'" + MODEL + "','stackPortList':['1/0/1','1/0/2'],'management':false}]}");
        assertEquals(0, TestApp.code(stack));
        assertEquals(2, stack.get("stacking").count());
        for (StandInDevice d : List.of(sw1, sw2)) {
            assertEquals(List.of("1/0/1", "1/0/2"), stored(d, "/api/v1/auto_stacking").get("stacking").get("stackPortList").toObjectList(String.class));
            assertEquals("J14 Stack", Config.db1.table("device").whereEq("serial", d.serial).selectValue("system_name", ""));
            assertEquals(1, ((Number) Config.db1.table("device").whereEq("serial", d.serial).selectValue("stack_inprogress", 0)).intValue());
        }
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/device/deleteStackConfig", "{'delete':{'J14SW0001':'J14SW0001','J14SW0002':'J14SW0002'}}")));
        for (StandInDevice d : List.of(sw1, sw2)) {
            assertEquals("null", d.stored("/api/v1/auto_stacking"));
            assertEquals(0, ((Number) Config.db1.table("device").whereEq("serial", d.serial).selectValue("stack_inprogress", 1)).intValue());
        }
    }

    @Test
    void mlag() throws Exception {
        ONode ports = json("POST", "/ac/api/v1/device/getMlagEligiblePortList", "{'siteId':1,'switches':['J14SW0001','J14SW0002']}").get("validPortDetails");
        assertEquals(3, ports.get("J14SW0001").count());
        assertEquals(3, ports.get("J14SW0002").count());
        String mlag = "{'siteId':1,'domainId':14,'dev1Serial':'J14SW0001','dev2Serial':'%s','dev1PeerLinkList':'[1,2]','dev2PeerLinkList':'[1,2]','mlagType':1,'secondarySerial':'J14SW0002'}";
        ONode bad = json("POST", "/ac/api/v1/device/configSingleTierMlag", String.format(mlag, "J14NOSUCH"));
        assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(), TestApp.code(bad));
        assertEquals(List.of("J14NOSUCH"), bad.get("data").get("errorDevices").toObjectList(String.class));
        // a switch reports its MLAG domain once it is configured
        for (StandInDevice d : List.of(sw1, sw2)) {
            d.seed("/api/v1/mlag_show", q("{'mlag':{'domainId':14,'adminStatus':'Enabled','operStatus':'Enabled','selfRole':'primary','peerLinkInfo':{'portChannelId':'lag 1'}}}"));
        }
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/device/configSingleTierMlag", String.format(mlag, "J14SW0002"))));
        for (StandInDevice d : List.of(sw1, sw2)) {
            assertEquals(14, stored(d, "/api/v1/mlag").get("mlag").get("domainId").getInt());
        }
        assertEquals("J14SW0002", Config.db1.table("mlag").whereEq("domain_id", 14).selectValue("secondary_serial", ""));
        ONode is = json("POST", "/ac/api/v1/device/isMlagConfig", "{'serial':['J14SW0001','J14SW0002']}").get("data");
        assertTrue(is.get("J14SW0001").getBoolean() && is.get("J14SW0002").getBoolean());
        ONode shown = json("POST", "/ac/api/v1/device/mlagShowConfig", "{'domainId':14,'serial':['J14SW0001','J14SW0002']}").get("data");
        assertTrue(shown.get("J14SW0001").getBoolean() && shown.get("J14SW0002").getBoolean());
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/device/updateMlag", "{'siteId':1,'domainId':14,'mlagDevices':['J14SW0001','J14SW0002'],'secDevice':'J14SW0001'}")));
        assertEquals("J14SW0001", Config.db1.table("mlag").whereEq("domain_id", 14).selectValue("secondary_serial", ""));
        ONode lagPorts = json("POST", "/ac/api/v1/device/getMlagPortList", "{'validMlagPorts':[{'serial':'J14SW0001','ports':[7,1]},{'serial':'J14SW0002','ports':[2]}]}").get("failPortList");
        assertTrue(lagPorts.get("status").getBoolean());
        assertEquals(List.of(7), lagPorts.get("J14SW0001").toObjectList(Integer.class));
        assertEquals(0, lagPorts.get("J14SW0002").count());
    }

    @Test
    void stp() throws Exception {
        String info = "{'stpPortInfo':{'protocol':'IEEE 802.1w','portList':[{'portid':1,'portName':'1/0/1','stpMode':'enable','role':'alternate'},"
                + "{'portid':2,'portName':'1/0/2','stpMode':'enable','role':'root'},{'portid':65,'portName':'lag 1','stpMode':'enable','role':'backup'}]}}";
        String status = "{'stpPortStatus':{'protocol':'IEEE 802.1w','instance':[{'instanceId':0,'portList':[{'portid':1,'portName':'1/0/1','mode':'enable','role':'alternate'},"
                + "{'portid':2,'portName':'1/0/2','mode':'enable','role':'root'}]}]}}";
        for (StandInDevice d : List.of(sw1, sw2)) {
            d.seed("/api/v1/stp_port_info", q(info)).seed("/api/v1/stp_port_status", q(status));
        }
        sw2.seed("/api/v1/sw_lag_cfg", q("{'switchConfigLagGroup':[{'name':'lag 1','portNum':65,'members':[9,10]}]}"));
        // blocked ports per switch; a blocked LAG stands for its member ports
        ONode blocked = call("GET", "/ac/api/v1/topology/stpList?siteId=1").get("PortIdList");
        assertEquals(List.of(1, 7, 8), blocked.get("J14SW0001").toObjectList(Integer.class));
        assertEquals(List.of(1, 9, 10), blocked.get("J14SW0002").toObjectList(Integer.class));
        ONode checked = json("POST", "/ac/api/v1/device/validateStp", "{'stpPorts':[{'serial':'J14SW0001','selectedports':['1/0/1','1/0/2']},"
                + "{'serial':'J14SW0002','selectedports':['1/0/2']}]}").get("stpPorts");
        assertEquals(List.of("1/0/1"), checked.get("J14SW0001").get("enabled").toObjectList(String.class));
        assertEquals(List.of("1/0/2"), checked.get("J14SW0001").get("disabled").toObjectList(String.class));
        assertEquals(List.of("1/0/2"), checked.get("J14SW0002").get("disabled").toObjectList(String.class));
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(json("POST", "/ac/api/v1/device/validateStp", "{}")));
    }

    @Test
    void ptp() throws Exception {
        String both = "'devices':['J14SW0003','J14SW0004']";
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/device/setPTPStatus", "{'siteId':" + site2 + "," + both + ",'ptpStatus':1}")));
        for (StandInDevice d : List.of(sw3, sw4)) {
            assertEquals(1, stored(d, "/api/v1/sw_ptp_cfg").get("switchPtpCfg").get("ptpMode").getInt());
        }
        ONode got = json("POST", "/ac/api/v1/device/getPtpStatus", "{'siteId':" + site2 + "," + both + "}").get("data").get("devices");
        assertEquals(List.of("enabled", "enabled"), got.ary().stream().map(x -> x.get("ptpStatus").getString()).collect(Collectors.toList()));
        ONode bad = json("POST", "/ac/api/v1/device/setPTPStatus", "{'siteId':" + site2 + ",'devices':['J14SW0003','J14SW0001'],'ptpStatus':0}");
        assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(), TestApp.code(bad));
        assertEquals(List.of("J14SW0001"), bad.get("data").get("errorDevices").toObjectList(String.class));
        assertEquals(1, stored(sw3, "/api/v1/sw_ptp_cfg").get("switchPtpCfg").get("ptpMode").getInt());
        // an AES67 profile turns the site's PTP on, and the site keeps it on while the profile exists
        ONode aes = json("POST", "/ac/api/v1/profile/addprofile", "{'siteId':" + site2 + ",'profileTemplateId':21,'profileName':'J14 AES67','color':'#140021',"
                + "'vlanId':1421,'vlans':[{'vlanId':1421,'vlanType':1}]}");
        assertEquals(0, TestApp.code(aes));
        assertEquals(1, ((Number) Config.db1.table("site").whereEq("id", site2).selectValue("ptp_cfg", 0)).intValue());
        assertEquals(ErrorCode.PTP_IS_REQUIRED.getCode(), TestApp.code(call("POST", "/ac/api/v1/site/setPtpCfg", "siteId", "" + site2, "ptp", "0")));
        assertEquals(0, TestApp.code(call("DELETE", "/ac/api/v1/profile/delete?id=" + aes.get("profile").get("id").getLong())));
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/setPtpCfg", "siteId", "" + site2, "ptp", "0")));
        assertEquals(0, ((Number) Config.db1.table("site").whereEq("id", site2).selectValue("ptp_cfg", 1)).intValue());
        for (StandInDevice d : List.of(sw3, sw4)) {
            assertEquals(0, stored(d, "/api/v1/sw_ptp_cfg").get("switchPtpCfg").get("ptpMode").getInt());
        }
    }

    @Test
    void mdnsGateway() throws Exception {
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(call("POST", "/ac/api/v1/device/setMdnsGw", "siteId", "0", "mdnsGwFlag", "enable")));
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/device/setMdnsGw", "siteId", "1", "mdnsGwFlag", "enable")));
        assertEquals("enable", stored(rt, "/api/v2/mdnsGw").get("mdnsGw").getString());
        ONode got = call("GET", "/ac/api/v1/device/getMdnsGw?siteId=1");
        assertEquals(0, TestApp.code(got));
        assertEquals("enable", got.get("mdnsGw").getString());
    }

    @Test
    void sitePasswordsGuestAndLock() throws Exception {
        String sid = "" + site2;
        assertEquals(0, TestApp.code(call("GET", "/ac/api/v1/site/checkPassRule?siteId=" + sid)));
        assertEquals(ErrorCode.ORIGIN_PASSWORD_ERROR.getCode(), TestApp.code(call("POST", "/ac/api/v1/site/changeSitePwd",
                "id", sid, "pwd", TestApp.ui("J14#site02"), "originPwd", TestApp.ui("J14#wrong1"))));
        assertEquals("J14#site01", sw3.adminPassword());
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/changeSitePwd",
                "id", sid, "pwd", TestApp.ui("J14#site02"), "originPwd", TestApp.ui("J14#site01"), "sitePasswordHint", "j14 hint")));
        assertEquals("J14#site02", sw3.adminPassword());
        assertEquals("J14#site02", sw4.adminPassword());
        assertEquals("j14 hint", Config.db1.table("site").whereEq("id", site2).selectValue("site_password_hint", ""));

        ONode guest = call("POST", "/ac/api/v1/site/addSiteGuestUser", "siteId", sid, "siteGuestPassword", TestApp.ui("J14#guest1"), "guestPassHint", "g1");
        assertEquals(0, TestApp.code(guest));
        assertEquals(2, guest.get("guestUserDeviceDetails").get("successList").count());
        assertEquals(0, deviceLogin(sw3, "guest", "J14#guest1"));
        assertEquals(0, deviceLogin(sw4, "guest", "J14#guest1"));
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/changeSiteGuestPwd",
                "id", sid, "newPassword", TestApp.ui("J14#guest2"), "oldPassword", TestApp.ui("J14#guest1"), "guestPassHint", "g2")));
        assertEquals(0, deviceLogin(sw3, "guest", "J14#guest2"));
        assertEquals(0, deviceLogin(sw4, "guest", "J14#guest2"));

        assertEquals(ErrorCode.SITE_PASSWORD_MISSMATCH.getCode(), TestApp.code(call("POST", "/ac/api/v1/site/changeSiteLock",
                "siteId", sid, "setLock", "true", "uiEncodedPassword", TestApp.ui("J14#site01"))));
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/changeSiteLock", "siteId", sid, "setLock", "true", "uiEncodedPassword", TestApp.ui("J14#site02"))));
        assertEquals(true, Config.db1.table("user_site_mapper").whereEq("site_id", site2).andEq("user_id", 1).selectValue("is_site_locked", false));
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/changeSiteLock", "siteId", sid, "setLock", "false", "uiEncodedPassword", TestApp.ui("J14#site02"))));
        assertEquals(false, Config.db1.table("user_site_mapper").whereEq("site_id", site2).andEq("user_id", 1).selectValue("is_site_locked", true));
        // the site password goes back to what the other tests of this class use
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/changeSitePwd", "id", sid, "pwd", TestApp.ui("J14#site01"), "originPwd", TestApp.ui("J14#site02"))));
        assertEquals("J14#site01", sw3.adminPassword());
    }

    @Test
    void siteDeviceUsers() throws Exception {
        String sid = "" + site2;
        ONode users = call("GET", "/ac/api/v1/site/getSiteUsersDetails?siteId=" + sid).get("siteUsers");
        assertEquals(List.of("j14op", "j14view"), users.ary().stream().map(x -> x.get("siteUserName").getString()).sorted().collect(Collectors.toList()));
        // the switches got the site's users when they were added
        for (StandInDevice d : List.of(sw3, sw4)) {
            assertEquals(0, deviceLogin(d, "j14op", "J14#user01"));
            assertEquals(0, deviceLogin(d, "j14view", "J14#user02"));
        }
        assertEquals(0, TestApp.code(call("GET", "/ac/api/v1/site/isUserManagementSupported?siteId=" + sid + "&type=1")));
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(call("GET", "/ac/api/v1/site/isUserManagementSupported?siteId=" + sid + "&type=7")));
        ONode del = json("POST", "/ac/api/v1/site/deleteSiteUsers", "{'siteId':" + sid + ",'userNames':['j14op','j14view']}");
        assertEquals(0, TestApp.code(del));
        assertEquals(0, del.get("siteUsersNotDeleted").count());
        assertEquals(0L, Config.db1.table("site_users").whereEq("site_id", site2).selectCount());
        for (StandInDevice d : List.of(sw3, sw4)) {
            assertEquals(-26, deviceLogin(d, "j14op", "J14#user01"));
            assertEquals(-26, deviceLogin(d, "j14view", "J14#user02"));
        }
    }

    @Test
    void saveConfigOnAllSwitches() throws Exception {
        ONode saved = call("POST", "/ac/api/v1/site/save", "siteId", "" + site2).get("result");
        assertEquals(List.of("J14SW0003", "J14SW0004"), serials(saved.get("sucess")).stream().sorted().collect(Collectors.toList()));
        assertEquals(0, saved.get("fails").count());
        for (StandInDevice d : List.of(sw3, sw4)) {
            assertTrue(stored(d, "/api/v1/switch_config").get("switchConfig").get("save").getBoolean());
        }
        ONode none = call("POST", "/ac/api/v1/site/save", "siteId", "999014").get("result");
        assertEquals(0, none.get("sucess").count() + none.get("fails").count());
    }

    @Test
    void autoTrunkAutoLagCoreSwitch() throws Exception {
        String sid = "" + site2;
        assertEquals(ErrorCode.SITE_ID_IS_REQUIRED.getCode(), TestApp.code(call("POST", "/ac/api/v1/site/autoTrunk", "siteId", "0", "autoTrunk", "1")));
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/autoTrunk", "siteId", sid, "autoTrunk", "1")));
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/autoLag", "siteid", sid, "autoLagSwitch", "1", "autoLagMode", "6")));
        assertEquals(1, ((Number) Config.db1.table("site").whereEq("id", site2).selectValue("auto_trunk", 0)).intValue());
        assertEquals(6, ((Number) Config.db1.table("site").whereEq("id", site2).selectValue("auto_lag_mode", 0)).intValue());
        for (StandInDevice d : List.of(sw3, sw4)) {
            assertTrue(stored(d, "/api/v1/sw_auto_trunk_cfg").get("switchConfigAutoTrunk").get("autoMode").getBoolean());
            assertTrue(stored(d, "/api/v1/sw_auto_lag_cfg").get("switchConfigAutoLag").get("autoMode").getBoolean());
        }
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/setCoreSwitch", "siteId", sid, "serial", "J14SW0003")));
        assertEquals(1, coreSwitch("J14SW0003"));
        assertEquals(0, coreSwitch("J14SW0004"));
        assertEquals(1, coreSwitch("J14RT0001"));   // the core switch of the other site stays
        assertEquals(0, TestApp.code(call("POST", "/ac/api/v1/site/unsetCoreSwitch", "siteId", sid, "serial", "J14SW0003")));
        assertEquals(0, coreSwitch("J14SW0003"));
    }

    private static int coreSwitch(String serial) throws Exception {
        return ((Number) Config.db1.table("device").whereEq("serial", serial).selectValue("core_switch", -1)).intValue();
    }

    @Test
    void networkProfiles() throws Exception {
        String sid = "" + site2;
        String prof = "{'siteId':" + sid + ",%s'profileTemplateId':101,'profileName':'%s','color':'#141401','vlanId':141,'vlans':[{'vlanId':141,'vlanType':1}],"
                + "'portassigned':[{'serial':'J14SW0003','vlans':[{'vlanId':141,'vlanType':1,'ports':{'untagged':[3],'tagged':[1]}}]},"
                + "{'serial':'J14SW0004','vlans':[{'vlanId':141,'vlanType':1,'ports':{'untagged':[2],'tagged':[1]}}]}]}";
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/profile/checkprofile", String.format(prof, "", "J14 Data"))));
        ONode added = json("POST", "/ac/api/v1/profile/addprofile", String.format(prof, "", "J14 Data"));
        assertEquals(0, TestApp.code(added));
        long id = added.get("profile").get("id").getLong();
        assertEquals(ErrorCode.DUPLICATE_NAME.getCode(), TestApp.code(json("POST", "/ac/api/v1/profile/addprofile", String.format(prof, "", "J14 Data"))));
        assertEquals(1, waitSent(id));
        assertEquals(List.of(3), stored(sw3, "/api/v1/profile/add").get("profileConfig").get("vlans").get(0).get("ports").get("untagged").toObjectList(Integer.class));
        assertEquals(List.of(2), stored(sw4, "/api/v1/profile/add").get("profileConfig").get("vlans").get(0).get("ports").get("untagged").toObjectList(Integer.class));
        ONode row = call("GET", "/ac/api/v1/profile/list?siteId=" + sid).get("profiles").get("rows").ary().stream()
                .filter(r -> r.get("id").getLong() == id).findFirst().orElseThrow();
        assertEquals(List.of("J14SW0003", "J14SW0004"), serials(row.get("sendResult")).stream().sorted().collect(Collectors.toList()));
        assertTrue(call("GET", "/ac/api/v1/profile/vlanIdList?siteid=" + sid).get("vlan_id").toObjectList(Integer.class).contains(141));
        assertTrue(call("GET", "/ac/api/v1/profile/siteProfileList?siteId=" + sid).get("siteProfilelist").ary().stream()
                .anyMatch(r -> r.get("profileName").getString().equals("J14 Data")));

        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/profile/editprofile", String.format(prof, "'id':" + id + ",", "J14 Data 2"))));
        assertEquals("J14 Data 2", Config.db1.table("siteprofile").whereEq("id", id).selectValue("profile_name", ""));
        assertEquals(1, waitSent(id));
        assertEquals("J14 Data 2", stored(sw3, "/api/v1/profile/add").get("profileConfig").get("name").getString());

        // the switches hold the VLAN until the profile is deleted
        for (StandInDevice d : List.of(sw3, sw4)) {
            d.seed("/api/v1/vlan", q("{'switchConfigVlan':{'vlanId':141,'name':'J14 Data 2'}}"));
        }
        assertEquals(0, TestApp.code(call("DELETE", "/ac/api/v1/profile/delete?id=" + id)));
        assertEquals(0L, Config.db1.table("siteprofile").whereEq("id", id).selectCount());
        assertEquals("null", sw3.stored("/api/v1/vlan"));
        assertEquals("null", sw4.stored("/api/v1/vlan"));
    }

    /** Waits for the profile's send to finish and answers its status (1 sent, 2 partly failed). */
    private static int waitSent(long id) throws Exception {
        int status = 0;
        for (int i = 0; i < 100 && status == 0; i++) {
            Thread.sleep(100);
            status = ((Number) Config.db1.table("siteprofile").whereEq("id", id).selectValue("status", 0)).intValue();
        }
        return status;
    }

    @Test
    void profilePortView() throws Exception {
        for (StandInDevice d : List.of(sw1, sw2)) {
            d.seed("/api/v1/vlan", q("{'switchConfigVlan':{'vlanId':141,'name':'J14 Data','profileName':'J14 Data','assignedUntagPort':[3],'assignedtagPort':[1]}}"));
        }
        ONode topology = json("POST", "/ac/api/v1/profile/topologyForProfile", "{'siteId':1,'vlanId':141,'profileTemplateId':101}").get("topology");
        for (String serial : List.of("J14SW0001", "J14SW0002")) {
            ONode node = find(topology, serial);
            assertEquals(3, node.get("switchPortConfig").get("unit").get(0).get("slot").get(0).get("port").count());
            assertEquals(141, node.get("switchConfigVlan").get(0).get("vlanId").getInt());
            assertEquals(List.of(3), node.get("switchConfigVlan").get(0).get("ports").get("untagged").toObjectList(Integer.class));
        }
        ONode one = json("POST", "/ac/api/v1/profile/refreshoneswitch", "{'siteId':1,'serial':'J14SW0001','profileTemplateId':101,'vlans':[{'vlanId':141,'vlanType':1}]}")
                .get("switchinfo");
        assertEquals("J14SW0001", one.get("serial").getString());
        assertEquals(List.of(1), one.get("switchConfigVlan").get(0).get("ports").get("tagged").toObjectList(Integer.class));
        assertEquals(ErrorCode.SITE_NOT_EXISTS.getCode(), TestApp.code(json("POST", "/ac/api/v1/profile/topologyForProfile", "{'siteId':999014,'vlanId':141}")));
    }

    /** The node of a topology tree (nodes with children) that has this serial, or null. */
    private static ONode find(ONode nodes, String serial) {
        for (ONode n : nodes.ary()) {
            ONode hit = serial.equals(n.get("serial").getString()) ? n : find(n.get("children"), serial);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    @Test
    void vlanRoutingPlanner() throws Exception {
        call("GET", "/ac/api/v1/profile/list?siteId=1");
        long pid = ((Number) Config.db1.table("siteprofile").whereEq("site_id", 1).andEq("vlan_id", 1).selectValue("id", 0)).longValue();
        String entry = "{'siteId':1,'siteProfileId':" + pid + ",'serial':'%s','switchModel':'" + MODEL + "','coreSwitch':%d,'enableRouting':1,'dhcpServer':%d,'igmpQuerier':%b}";
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/profile/updateVlanRoutingPlanner", "{'vlanRoutingPlannerList':["
                + String.format(entry, "J14SW0001", 1, 1, true) + "," + String.format(entry, "J14SW0002", 0, 0, false) + "]}")));
        ONode planned = call("GET", "/ac/api/v1/profile/vlanRoutingPlannerList?siteId=1&siteProfileId=" + pid).get("switches");
        assertEquals(2, planned.get("total").getInt());
        assertEquals("J14SW0001", Config.db1.table("expecting_querier").whereEq("site_id", 1).andEq("vlanid", 1).selectValue("serial", ""));
        assertEquals(1, ((Number) Config.db1.table("vlanroutingplanner").whereEq("serial", "J14SW0001").andEq("site_profile_id", pid).selectValue("core_switch", 0)).intValue());
        ONode rows = call("GET", "/ac/api/v1/device/vLanRoutingDeviceList?siteid=1&vLanId=1&isVrp=true&pageSize=50").get("switches").get("rows");
        assertEquals(List.of("J14SW0001", "J14SW0002"), serials(rows).stream().sorted().collect(Collectors.toList()));
        // only one switch may be the planned IGMP querier
        assertEquals(ErrorCode.VLAN_ROUTING_PLANNER_SET_FAILED.getCode(), TestApp.code(json("POST", "/ac/api/v1/profile/updateVlanRoutingPlanner", "{'vlanRoutingPlannerList':["
                + String.format(entry, "J14SW0001", 1, 1, true) + "," + String.format(entry, "J14SW0002", 0, 0, true) + "]}")));
        assertEquals(0, ((Number) Config.db1.table("vlanroutingplanner").whereEq("serial", "J14SW0002").andEq("site_profile_id", pid).selectValue("igmp_querier", 9)).intValue());
        assertEquals(0, TestApp.code(call("GET", "/ac/api/v1/profile/vlanRoutingPlannerDelete?siteId=1&siteProfileId=" + pid + "&vlanId=1")));
        assertEquals(0L, Config.db1.table("vlanroutingplanner").whereEq("site_profile_id", pid).selectCount());
    }

    @Test
    void routerInternetAccess() throws Exception {
        call("GET", "/ac/api/v1/profile/list?siteId=1");
        ONode status = call("GET", "/ac/api/v1/profile/getVlanInternetAccessStatus?siteid=1&vlan=1");
        assertEquals("Enabled", status.get("internetAccess").getString());
        assertTrue(status.get("isRouter").getBoolean());
        ONode all = call("GET", "/ac/api/v1/profile/getInternetAccessStatus?siteId=1").get("profilesDetails").get("vlans");
        assertTrue(all.ary().stream().anyMatch(v -> v.get("vlanProfile").get("vlanId").getInt() == 1
                && v.get("internetAccess").getString().equals("Enabled") && v.get("isRouter").getBoolean()));
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(call("GET", "/ac/api/v1/profile/getVlanInternetAccessStatus?siteid=1&vlan=0")));
        ONode mod = json("POST", "/ac/api/v1/profile/modifyInternetAccess", "{'siteId':1,'vlans':[{'vlanId':1,'internetAccess':'Disabled','isRouter':true},"
                + "{'vlanId':20,'internetAccess':'Disabled','isRouter':true}]}");
        assertEquals(0, TestApp.code(mod));
        assertEquals(List.of(1, 20), mod.get("successVlanList").toObjectList(Integer.class));
        ONode rule = stored(rt, "/api/v2/addTrafficRule").get("addTrafficRules").get(0);
        assertEquals("VLAN20", rule.get("sourceInterface").getString());
        assertEquals("Deny", rule.get("action").getString());
        assertEquals("WAN", rule.get("destinationInterface").getString());
        // the router now holds an enabled block rule for VLAN 1, so its internet access reads as disabled
        rt.seed("/api/v2/getTrafficRule", q("{'TrafficRules':[{'id':0,'name':'Block-VLAN1','enabled':1,'action':'Deny','sourceInterface':'VLAN1','destinationInterface':'WAN'}]}"));
        assertEquals("Disabled", call("GET", "/ac/api/v1/profile/getVlanInternetAccessStatus?siteid=1&vlan=1").get("internetAccess").getString());
        assertTrue(!call("GET", "/ac/api/v1/profile/isRouterMaximumVlanReached?serial=J14RT0001&vlanId=20").get("isLimitReached").getBoolean());
    }
}
