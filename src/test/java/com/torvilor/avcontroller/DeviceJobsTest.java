package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.ErrorCode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.noear.snack.ONode;

import stubs.StandInDevice;

/** Adding, discovering and managing devices, through the running program and stand-ins on 127.0.13.x. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceJobsTest {
    static final List<StandInDevice> devices = new ArrayList<>();
    static String session;
    static int siteId;
    static StandInDevice sw4, sw5;   // added by IP in the first test; the jobs that manage devices use them
    static StandInDevice ds7, ds8, ds9, router10, router11, ds12;   // found by the program's SSDP search

    @BeforeAll
    static void start() throws Exception {
        session = TestApp.setUp();
        siteId = Config.db1.table("site").whereEq("site_name", "Main").selectValue("id", 0);
        Map<Integer, StandInDevice> d = new java.util.concurrent.ConcurrentHashMap<>();
        List<Thread> starting = new ArrayList<>();   // each stand-in makes its own key pair: start them side by side
        Object[][] all = {{4, "switch", "M4250-10G2F-PoE+", null}, {5, "switch", "M4250-26G4F-PoE+", TestApp.SITE_PASSWORD},
                {7, "switch", "M4250-10G2XF-PoE+", null},
                {8, "switch", "M4250-10G2XF-PoE+", TestApp.SITE_PASSWORD}, {9, "switch", "M4250-10G2XF-PoE+", TestApp.SITE_PASSWORD},
                {10, "router", "PR460X", null}, {11, "router", "PR460X", "Router#13"}, {12, "switch", "M4250-10G2XF-PoE+", TestApp.SITE_PASSWORD}};
        for (Object[] a : all) {
            Thread t = new Thread(() -> {
                try {
                    d.put((Integer) a[0], device((Integer) a[0], (String) a[1], (String) a[2], (String) a[3]));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            starting.add(t);
            t.start();
        }
        for (Thread t : starting) {
            t.join();
        }
        ds7 = d.get(7);
        ds8 = d.get(8);
        ds9 = d.get(9);
        router10 = d.get(10);
        router11 = d.get(11);
        ds12 = d.get(12);
        sw4 = d.get(4);
        sw5 = d.get(5);
        // an MLAG pair switch .4 does not hold, with a partner that is offline: the background MLAG check is to find that out and drop it
        Config.db1.table("mlag").set("site_id", siteId).set("domain_id", 13).set("dev1_serial", sw4.serial).set("dev2_serial", "J13GONE")
                .set("dev1_peer_link_list", "[1]").set("dev2_peer_link_list", "[1]").set("mlag_type", 1).set("secondary_serial", "J13GONE").insert();
        Config.db1.table("device").set("serial", "J13GONE").set("site_id", siteId).set("device_type", "Switch").set("status", 2)
                .set("switch_model", "M4250-10G2F-PoE+").set("ip_address", "127.0.13.19").set("mac_address", "02:13:00:00:13:00").set("base_mac", "02:13:00:00:13:00").insert();
    }

    @AfterAll
    static void stop() throws Exception {
        // the site is shared with the other job tests: take this class's devices out of it again
        for (Object serial : Config.db1.table("device").whereLk("serial", "J13%").selectArray("serial")) {
            TestApp.call("DELETE", "/ac/api/v1/device/delete?sn=" + serial, session, null);
        }
        devices.forEach(StandInDevice::stop);
    }

    /** A stand-in on 127.0.13.n; a switch also holds its interface routes, MLAG status and ports, as out of the box. */
    private static StandInDevice device(int n, String kind, String model, String password) throws Exception {
        StandInDevice d = new StandInDevice("127.0.13." + n, kind, model, "J13SN" + n, String.format("02:13:00:00:%02X:00", n), "13.0.4.20");
        if (kind.equals("switch")) {
            d.seed("/api/v1/vlan_interface_route", q("{'switchVlanInterface':[{'vlan':1,'ip':'" + d.ip + "','mask':'255.0.0.0','protocolType':3}]}"))
                    .seed("/api/v1/mlag_show", q("{'mlag':{'domainId':0,'adminStatus':'Disabled','operStatus':'Disabled','selfRole':'none','peerLinkInfo':{'portChannelId':'none'}}}"))
                    .seed("/api/v1/special_interface_route", q("{'switchSpecialInterface':{'ip':'0.0.0.0','mask':'0.0.0.0','protocolType':2}}"))
                    .seed("/api/v1/swcfg_port", q("{'switchPortConfig':{'unit':[{'id':1,'slot':[{'id':0,'port':[{'id':1,'portName':'0/1','portNum':1,'stpMode':1,'portType':'copper'},"
                            + "{'id':2,'portName':'0/2','portNum':2,'stpMode':1,'portType':'copper'}]}]}]}}"));
        } else if (kind.equals("router")) {   // lan1 up, lan2 down (link states read inverted on this firmware), lan1 cabled to switch .4
            d.seed("/api/v2/interface", q("{'ifConfig':[{'ifindex':1,'ifname':'lan1','linkState':0,'enabled':1},{'ifindex':2,'ifname':'lan2','linkState':1,'enabled':1},{'ifindex':6,'ifname':'wan1','linkState':0,'enabled':1}]}"))
                    .seed("/api/v2/dayZeroStatus", q("{'dayZeroStatus':'1'}"))
                    .seed("/api/v2/wanProfiles", q("{'wanProfiles':[{'wanIdx':1,'enabled':'1'}]}"))
                    .seed("/api/v2/lldpNeighbor", q("{'lldpNeighbor':[{'chassisID':'02:13:00:00:04:00','interface':'lan1'}]}"))
                    .seed("/api/v2/vlan", q("{'vlanConfig':[{'vlanId':1,'name':'Default','managementVlan':1,'assignedtagPort':[],'assignedUntagPort':[1,2],'color':'','profileType':'Data','profileName':'Default','ipInfo':{'ipAddr':'" + d.ip + "','ipMask':'255.0.0.0','ipConfig':3}},"
                            + "{'vlanId':30,'name':'Stage audio','managementVlan':0,'assignedtagPort':[1],'assignedUntagPort':[],'color':'','profileType':'Audio A&H','profileName':'','ipInfo':{'ipAddr':'10.30.0.1','ipMask':'255.255.255.0','ipConfig':3}}]}"))
                    .seed("/api/v2/getTimeSettings", q("{'timeZone':{'timeZoneCode':1,'timeZoneDesc':'(GMT-11:30) Nowhere','daylightSaving':0}}"))
                    .seed("/api/v2/getAllTimeZone", q("{'timeZone':[{'timeZoneCode':1,'timeZoneDesc':'(GMT-11:30) Nowhere','dayLightSaving':0},{'timeZoneCode':7,'timeZoneDesc':'(" + gmt() + ") Here','dayLightSaving':0},"
                            + "{'timeZoneCode':8,'timeZoneDesc':'(" + gmt() + ") Here, summer time','dayLightSaving':1}]}"));
        }
        d.password(password).start();
        synchronized (devices) {
            devices.add(d);
        }
        return d;
    }

    /** JSON written with single quotes. */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    /** The program's own offset text for this machine's zone, e.g. GMT+00:00. */
    private static String gmt() {
        String o = java.time.ZoneId.systemDefault().getRules().getStandardOffset(java.time.Instant.now()).getId();
        return "GMT" + ("Z".equals(o) ? "+00:00" : o);
    }

    /** Adds a switch by IP as the UI does: preadd, then add with the site password. */
    private static StandInDevice add(StandInDevice d) throws Exception {
        ONode pre = TestApp.call("POST", "/ac/api/v1/device/preadd", session, TestApp.form("siteid", "" + siteId, "ip", d.ip));
        assertEquals(ErrorCode.NEED_USER_INPUT.getCode(), TestApp.code(pre), pre.toJson());
        assertEquals(d.serial, pre.get("deviceinfo").get("serial").getString());
        ONode add = null;
        // an SSDP answer saves the discovery row again (delete, then insert); an add in between finds no device: one more try then
        for (int i = 0; i < 3 && (add == null || TestApp.code(add) == ErrorCode.SWITH_OFF_LINE.getCode()); i++) {
            add = TestApp.call("POST", "/ac/api/v1/device/add", session, TestApp.form("ip", d.ip, "userName", "admin",
                    "siteId", "" + siteId, "inputtype", "2", "kickStartUpgrade", "false"));
        }
        assertEquals(0, TestApp.code(add), add.toJson());
        return d;
    }

    private static Map<String, Object> row(String serial) throws Exception {
        return Config.db1.table("device").whereEq("serial", serial).selectMap("*");
    }

    private static ONode listed(String serial) throws Exception {
        for (ONode r : TestApp.call("GET", "/ac/api/v1/device/list?pageSize=100&siteid=" + siteId, session, null).get("switches").get("rows").ary()) {
            if (serial.equals(r.get("serial").getString())) {
                return r;
            }
        }
        return null;
    }

    /** The discovery row the program's SSDP search stored for a stand-in (its search runs every 30 s). */
    private static Map<String, Object> discovered(StandInDevice d) throws Exception {
        long until = System.currentTimeMillis() + 40000;
        Map<String, Object> r;
        while ((r = Config.db1.table("discovery").whereEq("serial", d.serial).selectMap("*")).isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(300);
        }
        return r;
    }

    private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + path))
                .header("User-Agent", TestApp.UA).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return TestApp.http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static ONode json(String method, String path, String body) throws Exception {
        return ONode.load(send(method, path, body, "session", session).body());
    }

    private static boolean restarted(StandInDevice d) {
        return d.events().stream().anyMatch(e -> e.contains("restart"));
    }

    private static ONode find(ONode rows, String serial) {
        for (ONode r : rows.ary()) {
            if (serial.equals(r.get("serial").getString())) {
                return r;
            }
        }
        throw new AssertionError(serial + " not in " + rows.toJson());
    }

    /** What the UI does between the two calls of the job: it sends the image to the device itself, with the session the program got. */
    private static int uploadToDevice(StandInDevice d, String token, String fileName, byte[] image) throws Exception {
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL("https://" + d.ip + ":4443/api/v1/device_fw_upload").openConnection();
        String boundary = "j13boundary";
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("session", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (java.io.OutputStream o = c.getOutputStream()) {
            o.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
            o.write(image);
            o.write(("\r\n--" + boundary + "--\r\n").getBytes());
        }
        return ONode.load(new String(c.getInputStream().readAllBytes())).get("resp").get("respCode").getInt();
    }


    /**
     * A stand-in, a child process in network namespace j24dev, on veth end j24c (given the stand-in's MAC) while
     * the other end j24h (10.24.0.1/24) stays here, so that the program finds its MAC in the ARP table. Its output lines are
     * added to log. Skipped without namespaces.
     */
    private static Process behindVeth(StringBuffer log, String ip, String mac, String... args) throws Exception {
        TestApp.sh("ip netns del j24dev");
        TestApp.sh("ip link del j24h");
        assumeTrue(TestApp.sh("ip netns add j24dev") == 0, "no network namespaces here");
        for (String c : new String[]{"ip link add j24h type veth peer name j24c", "ip link set j24c netns j24dev", "ip addr add 10.24.0.1/24 dev j24h",
                "ip link set j24h up", "ip netns exec j24dev ip link set j24c address " + mac, "ip netns exec j24dev ip addr add " + ip + "/24 dev j24c",
                "ip netns exec j24dev ip link set j24c up"}) {
            assertEquals(0, TestApp.sh(c), c);
        }
        List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", "j24dev", ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), StandInDevice.class.getName(), "--ip", ip, "--mac", mac));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("stand-in ")) {   // its line once it serves
            log.append(line).append('\n');
        }
        new Thread(() -> out.lines().forEach(l -> log.append(l).append('\n'))).start();
        return p;
    }

    /** Adds site "J24 veth" on j24h and makes it the current site, so that SSDP and mDNS go out there; returns its id. */
    private static long vethSite() throws Exception {
        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/site/add", session, TestApp.form("siteName", "J24 veth", "sitePassword",
                TestApp.ui(TestApp.SITE_PASSWORD), "networkType", "1", "ipAddress", "10.24.0.1", "networkInterface", "j24h"))));
        long vethSite = ((Number) Config.db1.table("site").whereEq("site_name", "J24 veth").selectValue("id")).longValue();
        TestApp.changeSite(vethSite);
        return vethSite;
    }

    /** Stops the stand-in and removes the namespace with its veth pair. */
    private static void dropVeth(Process standIn) throws Exception {
        standIn.destroy();
        standIn.waitFor();
        TestApp.sh("ip netns del j24dev");
        TestApp.sh("ip link del j24h");
    }


    @Test
    @Order(1)
    void addDeviceByIp() throws Exception {
        StandInDevice a = add(sw4), b = add(sw5);   // a is in its factory state: add gives it the site password
        for (StandInDevice d : List.of(a, b)) {
            ONode r = listed(d.serial);
            assertEquals(d.model, r.get("switchModel").getString());
            assertEquals(1, r.get("status").getInt());
            assertEquals("Switch", row(d.serial).get("device_type"));
            assertEquals(TestApp.SITE_PASSWORD, d.adminPassword());   // the device took the site password
        }
        ONode again = TestApp.call("POST", "/ac/api/v1/device/preadd", session, TestApp.form("siteid", "" + siteId, "ip", a.ip));
        assertEquals(ErrorCode.USER_WAS_ONBOARD.getCode(), TestApp.code(again));
    }

    @Test
    @Order(2)
    void deviceInventoryAndDetails() throws Exception {
        ONode detail = TestApp.call("GET", "/ac/api/v1/device/detail?serial=" + sw4.serial, session, null);
        assertEquals(0, TestApp.code(detail), detail.toJson());
        assertEquals(sw4.model, detail.get("device").get("switchModel").getString());
        assertEquals(sw5.ip, TestApp.call("GET", "/ac/api/v1/device/upgradeInfo?serial=" + sw5.serial, session, null)
                .get("device").get("ipAddress").getString());
        assertEquals(0, TestApp.code(TestApp.call("GET", "/ac/api/v1/device/getProgress", session, null)));
        long i4 = listed(sw4.serial).get("indexVal").getLong(), i5 = listed(sw5.serial).get("indexVal").getLong();
        ONode pref = json("POST", "/ac/api/v1/device/updatePreference", "[{\"serial\":\"" + sw4.serial + "\",\"siteId\":" + siteId
                + ",\"indexVal\":" + i5 + "},{\"serial\":\"" + sw5.serial + "\",\"siteId\":" + siteId + ",\"indexVal\":" + i4 + "}]");
        assertEquals(0, TestApp.code(pref));
        assertEquals(i5, ((Number) row(sw4.serial).get("index_val")).longValue());
        assertEquals(i4, ((Number) row(sw5.serial).get("index_val")).longValue());
        assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(), TestApp.code(TestApp.call("GET", "/ac/api/v1/device/detail?serial=J13NONE", session, null)));
    }

    @Test
    @Order(3)
    void devicePassThroughFilter() throws Exception {
        String body = "{\"sntpServerCfg\":{\"server\":\"127.0.13.1\"}}";
        HttpResponse<String> anon = send("POST", "/api/v1/sntp_server_cfg", body, "serial", sw4.serial);
        assertEquals(403, anon.statusCode());
        HttpResponse<String> forged = send("POST", "/api/v1/sntp_server_cfg", body, "serial", sw4.serial, "session", "forged");
        assertEquals(403, forged.statusCode());
        assertEquals("null", sw4.stored("/api/v1/sntp_server_cfg"));
        for (StandInDevice d : List.of(sw4, sw5)) {
            ONode info = ONode.load(send("GET", "/api/v1/device_info", "", "serial", d.serial, "session", session).body());
            assertEquals(d.serial, info.select("$.deviceInfo.details[0].sn").getString(), info.toJson());
        }
        ONode set = ONode.load(send("POST", "/api/v1/sntp_server_cfg", body, "serial", sw5.serial, "session", session).body());
        assertEquals(0, TestApp.code(set));
        assertTrue(sw5.stored("/api/v1/sntp_server_cfg").contains("127.0.13.1"));
    }

    @Test
    @Order(4)
    void managementVlanAndOob() throws Exception {
        ONode vlan = TestApp.call("GET", "/ac/api/v1/device/manageVlanDeviceList?manageVlanId=1&pageSize=50&siteid=" + siteId, session, null).get("switches");
        ONode oob = TestApp.call("GET", "/ac/api/v1/device/manageOOBDeviceList?pageSize=50&siteid=" + siteId, session, null).get("switches");
        for (StandInDevice d : List.of(sw4, sw5)) {
            assertEquals(d.ip, find(vlan.get("rows"), d.serial).get("ip").getString());
            assertEquals(2, find(oob.get("rows"), d.serial).get("protocolType").getInt());
        }
        assertEquals(1, TestApp.call("GET", "/ac/api/v1/site/getManagementVlan?siteId=" + siteId, session, null).get("management").get("vlanId").getInt());
        StringBuilder body = new StringBuilder("[");
        for (StandInDevice d : List.of(sw4, sw5)) {
            body.append(body.length() > 1 ? "," : "").append("{'serial':'").append(d.serial).append("','switchModel':'").append(d.model)
                    .append("','siteId':").append(siteId).append(",'vlan':1,'protocolType':3,'management':false,'ip':'").append(d.ip)
                    .append("','mask':'255.255.0.0','gateway':'127.0.13.1'}");
        }
        ONode up = json("POST", "/ac/api/v1/profile/updateManagementVLAN", q(body.append("]").toString()));
        assertEquals(0, TestApp.code(up), up.toJson());
        assertEquals(0, up.get("erroredDeviceList").count());
        ONode upOob = json("POST", "/ac/api/v1/profile/updateOOB", q("[{'serial':'" + sw4.serial + "','switchModel':'" + sw4.model
                + "','siteId':" + siteId + ",'protocolType':1,'ip':'192.0.2.14','mask':'255.255.255.0'}]"));
        assertEquals(0, TestApp.code(upOob), upOob.toJson());
        for (StandInDevice d : List.of(sw4, sw5)) {
            assertTrue(d.stored("/api/v1/vlan_interface_route").contains("255.255.0.0"), d.stored("/api/v1/vlan_interface_route"));
        }
        assertTrue(sw4.stored("/api/v1/special_interface_route").contains("192.0.2.14"));
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(json("POST", "/ac/api/v1/profile/updateManagementVLAN", "[]")));
    }

    @Test
    @Order(5)
    void resyncRefreshReboot() throws Exception {
        ONode sync = TestApp.call("POST", "/ac/api/v1/device/reSync", session, TestApp.form("serial", sw4.serial));
        assertEquals(0, TestApp.code(sync), sync.toJson());
        assertEquals(0, TestApp.code(TestApp.call("GET", "/ac/api/v1/device/apUpdateCheck", session, null)));
        ONode reboot = json("POST", "/ac/api/v1/device/deviceReboot", "{\"serial\":[\"" + sw4.serial + "\",\"" + sw5.serial + "\"]}");
        assertEquals(0, TestApp.code(reboot), reboot.toJson());
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until && !(restarted(sw4) && restarted(sw5))) {
            Thread.sleep(200);
        }
        assertTrue(restarted(sw4) && restarted(sw5), sw4.events() + "" + sw5.events());
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(TestApp.call("POST", "/ac/api/v1/device/reSync", session, null)));
    }

    @Test
    @Order(6)
    void removeRenameRelogin() throws Exception {
        for (StandInDevice d : List.of(sw4, sw5)) {
            ONode r = TestApp.call("POST", "/ac/api/v1/device/modifySystemName", session, TestApp.form("sn", d.serial, "systemName", "Rack " + d.serial));
            assertEquals(0, TestApp.code(r), r.toJson());
            assertEquals("Rack " + d.serial, row(d.serial).get("system_name"));
            assertTrue(d.stored("/api/v1/device_name").contains("Rack " + d.serial));
        }
        ONode bad = TestApp.call("POST", "/ac/api/v1/device/modifySystemName", session, TestApp.form("sn", sw4.serial, "systemName", "-bad name-"));
        assertEquals(ErrorCode.SYSTEM_NAME_ERROR.getCode(), TestApp.code(bad));
        Config.db1.table("device").set("token", "stale").whereEq("serial", sw4.serial).update();
        ONode re = TestApp.call("POST", "/ac/api/v1/device/relogin", session, TestApp.form("sn", sw4.serial, "userName", "admin"));
        assertEquals(0, TestApp.code(re), re.toJson());
        assertNotEquals("stale", row(sw4.serial).get("token"));
        StandInDevice gone = sw5;   // the last job to use it
        ONode del = TestApp.call("DELETE", "/ac/api/v1/device/delete?sn=" + gone.serial, session, null);
        assertEquals(0, TestApp.code(del), del.toJson());
        assertTrue(row(gone.serial).isEmpty());
        assertNull(listed(gone.serial));
    }

    @Test
    @Order(7)   // after the others, while the program's SSDP search finds the stand-ins
    void discoveredDeviceList() throws Exception {
        for (StandInDevice d : List.of(ds7, ds8, ds9)) {
            assertEquals(d.ip, discovered(d).get("IP_ADDRESS"));
        }
        ONode rows = TestApp.call("GET", "/ac/api/v1/discovery/list?pageSize=100&siteId=" + siteId, session, null).get("switches").get("rows");
        for (StandInDevice d : List.of(ds7, ds8, ds9)) {
            ONode r = rows.ary().stream().filter(x -> d.serial.equals(x.get("sn").getString())).findFirst().orElseThrow();
            assertEquals(d.model, r.get("model").getString());
            assertEquals(d.mac, r.get("mac").getString());
            assertEquals("Switch", r.get("deviceType").getString());
        }
        ONode bulk = TestApp.call("GET", "/ac/api/v1/discovery/bulkOnboardlist?model=M4250-10G2XF-PoE%2B", session, null).get("devices");
        for (StandInDevice d : List.of(ds7, ds8, ds9)) {
            assertTrue(bulk.toJson().contains(d.serial), bulk.toJson());
        }
        assertEquals(0, TestApp.call("GET", "/ac/api/v1/discovery/bulkOnboardlist?model=NO-SUCH-MODEL", session, null).get("devices").count());
        // a switch that answers mDNS alone (no SSDP), on a veth pair, is found on the interface of the current site
        StringBuffer log = new StringBuffer();
        Process mdnsOnly = behindVeth(log, "10.24.0.2", "02:24:00:00:00:02", "--kind", "switch", "--model", "M4250-8G2XF-PoE+", "--serial", "J24SN2",
                "--fw", "13.0.4.20", "--ssdp", "off");
        long main = ComponentManager.currentSiteId;
        try {
            long vethSite = vethSite();
            try {
                long until = System.currentTimeMillis() + 90000;   // PTR queries go out every 30 s; the first answer may find no ARP entry yet
                ONode found = null;
                while (found == null && System.currentTimeMillis() < until) {
                    Thread.sleep(500);
                    found = TestApp.call("GET", "/ac/api/v1/discovery/list?pageSize=100&siteId=" + vethSite, session, null).get("switches").get("rows")
                            .ary().stream().filter(x -> "J24SN2".equals(x.get("sn").getString())).findFirst().orElse(null);
                }
                assertTrue(found != null, log.toString());
                assertEquals("02:24:00:00:00:02", found.get("mac").getString());
                assertEquals("10.24.0.2", found.get("ip").getString());
            } finally {
                TestApp.changeSite(main);
                TestApp.call("DELETE", "/ac/api/v1/site/delete?id=" + vethSite, session, null);
            }
        } finally {
            dropVeth(mdnsOnly);
        }
    }

    @Test
    @Order(7)   // after the others, while the program's SSDP search finds the stand-ins
    void onboardDiscoveredDevices() throws Exception {
        for (StandInDevice d : List.of(ds7, ds8, ds9)) {
            discovered(d);
        }
        ONode pre = TestApp.call("POST", "/ac/api/v1/discovery/presetup", session, TestApp.form("siteid", "" + siteId, "sn", ds7.serial));
        assertEquals(ErrorCode.NEED_USER_INPUT.getCode(), TestApp.code(pre), pre.toJson());
        ONode setup = TestApp.call("POST", "/ac/api/v1/discovery/setup", session, TestApp.form("siteid", "" + siteId, "sn", ds7.serial, "userName", "admin", "inputtype", "2"));
        assertEquals(0, TestApp.code(setup), setup.toJson());
        ONode bulk = json("POST", "/ac/api/v1/discovery/bulkOnboard", q("{'siteId':" + siteId + ",'userName':'admin','inputtype':2,'devices':[{'serial':'" + ds8.serial
                + "','deviceType':'Switch'},{'serial':'" + ds9.serial + "','deviceType':'Switch'}]}"));
        assertEquals(2, bulk.get("devices").get("success").count(), bulk.toJson());
        for (StandInDevice d : List.of(ds7, ds8, ds9)) {
            assertEquals(1, listed(d.serial).get("status").getInt());
            assertEquals(TestApp.SITE_PASSWORD, d.adminPassword());
            assertTrue(d.isOnboarded() || d.events().stream().anyMatch(e -> e.contains("logged in")));
        }
        ONode none = TestApp.call("POST", "/ac/api/v1/discovery/setup", session, TestApp.form("siteid", "" + siteId, "sn", "J13NONE", "userName", "admin", "inputtype", "2"));
        assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(), TestApp.code(none));
    }

    @Test
    @Order(7)   // after the others, while the program's SSDP search finds the stand-ins
    void routerLanPorts() throws Exception {
        assertEquals("Router", discovered(router11).get("DEVICE_TYPE"));
        ONode lan = TestApp.call("GET", "/ac/api/v1/device/getLanPortsData?siteId=" + siteId + "&serial=" + router11.serial
                + "&userName=admin&inputtype=0&password=" + java.net.URLEncoder.encode(TestApp.ui("Router#13"), "UTF-8"), session, null);   // typed in, sent as the UI encrypts it
        assertEquals(0, TestApp.code(lan), lan.toJson());
        assertEquals("[1,2]", lan.get("lanPorts").get("supportedLanPorts").toJson());
        assertEquals("1", lan.get("lanPorts").get("engageIdentifiedConnectedPort").getString());   // its lan1 neighbour is switch .4
        ONode set = TestApp.call("POST", "/ac/api/v1/device/setLanPort", session, TestApp.form("serial", router11.serial, "lanId", "1"));
        assertEquals(0, TestApp.code(set), set.toJson());
        assertEquals(1, ((Number) Config.db1.table("lan_selection").whereEq("serial", router11.serial).selectValue("lan_id", 0)).intValue());
        ONode down = TestApp.call("POST", "/ac/api/v1/device/setLanPort", session, TestApp.form("serial", router11.serial, "lanId", "2"));
        assertEquals(ErrorCode.ROUTER_LAN_DOWN.getCode(), TestApp.code(down));
        assertEquals(1, ((Number) Config.db1.table("lan_selection").whereEq("serial", router11.serial).selectValue("lan_id", 0)).intValue());
    }

    @Test
    @Order(7)   // after the others, while the program's SSDP search finds the stand-ins
    void routerProfileSyncAndTimezone() throws Exception {
        assertEquals("Router", discovered(router10).get("DEVICE_TYPE"));
        ONode pre = TestApp.call("POST", "/ac/api/v1/discovery/presetup", session, TestApp.form("siteid", "" + siteId, "sn", router10.serial));
        assertEquals(ErrorCode.CONFIGURE_ROUTER_LAN.getCode(), TestApp.code(pre));
        ONode setup = TestApp.call("POST", "/ac/api/v1/discovery/setup", session, TestApp.form("siteid", "" + siteId, "sn", router10.serial,
                "userName", "admin", "inputtype", "1", "lanId", "1"));
        assertEquals(0, TestApp.code(setup), setup.toJson());
        long until = System.currentTimeMillis() + 15000;   // the router's profiles are synced on a thread of their own
        while (((Number) row(router10.serial).get("status")).intValue() != 1 && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals(1, ((Number) row(router10.serial).get("status")).intValue());
        assertEquals("Stage audio", Config.db1.table("siteprofile").whereEq("site_id", siteId).andEq("vlan_id", 30).selectValue("profile_name", ""));
        String isNew = "/ac/api/v1/device/isNewRouterProfilesAvailable?siteId=" + siteId + "&serial=" + router10.serial;
        assertEquals(false, TestApp.call("GET", isNew, session, null).get("isNewVlanAvailable").getBoolean());
        router10.seed("/api/v2/vlan", q("{'vlanConfig':[{'vlanId':30,'name':'Stage audio','managementVlan':0,'assignedtagPort':[1],'assignedUntagPort':[],'color':'',"
                + "'profileType':'Audio A&H','profileName':'','ipInfo':{'ipAddr':'10.30.0.1','ipMask':'255.255.255.0','ipConfig':3}},{'vlanId':40,'name':'Lobby video',"
                + "'managementVlan':0,'assignedtagPort':[1],'assignedUntagPort':[],'color':'','profileType':'Audio A&H','profileName':'','ipInfo':{'ipAddr':'10.40.0.1','ipMask':'255.255.255.0','ipConfig':3}}]}"));
        assertEquals(true, TestApp.call("GET", isNew, session, null).get("isNewVlanAvailable").getBoolean());
        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/device/syncRouterProfiles", session, TestApp.form("siteId", "" + siteId))));
        assertEquals("Lobby video", Config.db1.table("siteprofile").whereEq("site_id", siteId).andEq("vlan_id", 40).selectValue("profile_name", ""));
        assertEquals(false, TestApp.call("GET", isNew, session, null).get("isNewVlanAvailable").getBoolean());
        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/device/updateRouterTz", session, TestApp.form("serial", router10.serial))));
        assertEquals("{\"timeSettings\":{\"daylightSaving\":0,\"timeZoneCode\":7}}", router10.stored("/api/v2/setTimeSettings"));
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(TestApp.call("POST", "/ac/api/v1/device/syncRouterProfiles", session, null)));
    }

    @Test
    @Order(7)   // after the others, while the program's SSDP search finds the stand-ins
    void preOnboardFirmwareUpgrade() throws Exception {
        discovered(ds12);
        ONode session12 = TestApp.call("POST", "/ac/api/v1/discovery/getupgradesession", session, TestApp.form("sn", ds12.serial, "siteid", "" + siteId,
                "userName", "admin", "pass", TestApp.SITE_PASSWORD));
        assertEquals(0, TestApp.code(session12), session12.toJson());
        assertEquals(1, ((Number) Config.db1.table("discovery").whereEq("serial", ds12.serial).selectValue("status", 0)).intValue());
        assertEquals(0, uploadToDevice(ds12, session12.get("upgrade").get("token").getString(), "M4250-13.0.5.2.stk", new byte[4096]));
        ONode update = TestApp.call("POST", "/ac/api/v1/discovery/device_fw_update", session, TestApp.form("sn", ds12.serial));
        assertEquals(0, TestApp.code(update), update.toJson());
        long until = System.currentTimeMillis() + 5000;
        while (!"13.0.5.2".equals(ds12.firmware()) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals("13.0.5.2", ds12.firmware());   // updated and restarted by the program's calls
        until = System.currentTimeMillis() + 40000;   // found again by the next SSDP search, it is onboarded with the session's credentials
        while (row(ds12.serial).isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(500);
        }
        assertEquals(siteId, ((Number) row(ds12.serial).get("site_id")).intValue());
        assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(), TestApp.code(TestApp.call("POST", "/ac/api/v1/discovery/getupgradesession", session,
                TestApp.form("sn", "J13NONE", "siteid", "" + siteId, "userName", "admin", "pass", TestApp.SITE_PASSWORD))));
        // an M4300 whose device_info has no serial, on a veth pair, added by IP: upgraded over telnet+TFTP
        Path release = Path.of("firmware/M4300/release");   // the image a download from fw_url would have left, read as at start
        Files.createDirectories(release);
        Files.write(release.resolve("M4300-v12.0.19.8_2.0.0.1.stk"), new byte[4096]);
        Files.writeString(release.resolve("packages.ini"), "model: M4300\nversion: v12.0.19.8\navuiVersion: 2.0.0.1\nfiletype: stk\ntype: release\n"
                + "md5sum: 0\nsize: 4096\nlock: off\n");
        Method readFirmware = UpgradeCheck.class.getDeclaredMethod("initLocalFirmwareVersion");
        readFirmware.setAccessible(true);
        readFirmware.invoke(new UpgradeCheck());
        StringBuffer log = new StringBuffer();
        Process noSerial = behindVeth(log, "10.24.0.3", "02:24:00:00:00:03", "--kind", "switch", "--model", "M4300-8X8F", "--serial", "J24SN3",
                "--fw", "12.0.9.3", "--password", TestApp.SITE_PASSWORD, "--seed", q("/api/v1/device_info={'deviceInfo':{'details':[{'unit':1,"
                        + "'management':true,'model':'M4300-8X8F','fwVer':'12.0.9.3'}]}}"));
        long main = ComponentManager.currentSiteId, vethSite = vethSite();   // where it is found again after its upgrade
        try {
            ONode pre = null;   // as in add(): a preadd while an SSDP answer re-saves the discovery row finds no device, so ask again
            for (int i = 0; i < 3 && (pre == null || TestApp.code(pre) == ErrorCode.DEVICE_NOT_EXISTS.getCode()); i++) {
                pre = TestApp.call("POST", "/ac/api/v1/device/preadd", session, TestApp.form("siteid", "" + vethSite, "ip", "10.24.0.3"));
            }
            assertEquals("J24SN3", pre.get("deviceinfo").get("serial").getString(), pre.toJson());
            ONode add = TestApp.call("POST", "/ac/api/v1/device/add", session, TestApp.form("ip", "10.24.0.3", "userName", "admin",
                    "siteId", "" + vethSite, "inputtype", "2", "kickStartUpgrade", "true"));
            assertEquals(ErrorCode.NEED_AND_START_UPGRADE.getCode(), TestApp.code(add), add.toJson());
            String status = "/ac/api/v1/discovery/getupgradestatus?id=" + add.get("upgrade").get("id").getString();
            ONode upgrade = TestApp.call("GET", status, session, null);
            for (until = System.currentTimeMillis() + 60000; TestApp.code(upgrade) != 0 && System.currentTimeMillis() < until; Thread.sleep(500)) {
                upgrade = TestApp.call("GET", status, session, null);
            }
            assertEquals(0, TestApp.code(upgrade), upgrade.toJson() + log);
            assertEquals("upgrade done", upgrade.get("upgrade").get("status").getString());
            assertTrue(log.toString().contains("image1 written by TFTP: 12.0.19.8") && log.toString().contains("firmware 12.0.19.8"), log.toString());
            List<Integer> onboarded = List.of();   // then it is set up with the credentials device/add registered
            for (until = System.currentTimeMillis() + 60000; !onboarded.equals(List.of(1)) && System.currentTimeMillis() < until; Thread.sleep(500)) {
                onboarded = TestApp.call("GET", "/ac/api/v1/device/list?pageSize=100&siteid=" + vethSite, session, null).get("switches").get("rows")
                        .ary().stream().map(r -> r.get("status").getInt()).toList();
            }
            assertEquals(List.of(1), onboarded, log.toString());
        } finally {
            TestApp.changeSite(main);
            TestApp.call("DELETE", "/ac/api/v1/site/delete?id=" + vethSite, session, null);
            dropVeth(noSerial);
        }
    }

    @Test
    @Order(8)
    void backgroundChecksAgainstStandIns() throws Exception {
        long until = System.currentTimeMillis() + 20000;   // the MLAG check runs every 15 s
        while (Config.db1.table("mlag").whereEq("domain_id", 13).selectCount() > 0 && System.currentTimeMillis() < until) {
            Thread.sleep(500);
        }
        assertEquals(0, Config.db1.table("mlag").whereEq("domain_id", 13).selectCount());
        // neighbour discovery read the router's LLDP table: its lan1 leads to switch .4
        assertTrue(Config.db1.table("neighbor").whereEq("serial", router10.serial).selectMapList("*").toString().contains(sw4.ip));
    }
}
