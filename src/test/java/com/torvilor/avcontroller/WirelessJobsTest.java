package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.discovery.ResponseListener;
import com.torvilor.avcontroller.utils.ErrorCode;

import io.resourcepool.ssdp.model.SsdpService;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.noear.snack.ONode;
import org.noear.solon.Solon;

import stubs.StandInDevice;

/**
 * Wireless jobs (SSIDs, MPSK keys, RADIUS, global SSID and AP region) and the access-point jobs, on a site of
 * this class ("Wireless16") with two stand-in access points on 127.0.16.2 and 127.0.16.3 (and, for the router info,
 * a stand-in router on 127.0.26.2, removed again at the end of that job). The jobs run in order:
 * the global SSID and region first (the access points are added after them and get them in their sync), the
 * factory reset and the firmware change last (they restart an access point).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WirelessJobsTest {
    static final String W = "/ac/api/v1/wireless/", AP = "/ac/api/v1/apDevice/";
    static String session;
    static long siteId;
    static StandInDevice ap1, ap2, rt;

    @BeforeAll
    static void site() throws Exception {
        session = TestApp.setUp();
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/site/add", new ONode().build(n -> n.getOrNew("site")
                .set("siteName", "Wireless16").set("sitePassword", TestApp.ui(TestApp.SITE_PASSWORD)).set("networkType", 1)
                .set("ipAddress", "127.0.0.1").set("networkInterface", "lo")))));
        siteId = Config.db1.table("site").whereEq("site_name", "Wireless16").selectValue("id", 0);
    }

    @AfterAll
    static void stop() {
        if (ap1 != null) ap1.stop();
        if (ap2 != null) ap2.stop();
        if (rt != null) rt.stop();
    }

    /** Starts both access points, lets the program discover them (their SSDP answer) and adds them to the site. */
    private static synchronized void accessPoints() throws Exception {
        if (ap1 != null) {
            return;
        }
        CompletableFuture<StandInDevice> a = CompletableFuture.supplyAsync(() -> accessPoint("127.0.16.2", "WBE718", "2"));
        ap2 = accessPoint("127.0.16.3", "WBE758", "3");
        ap1 = a.get();
        for (StandInDevice d : List.of(ap1, ap2)) {
            Solon.context().getBean(ResponseListener.class).onServiceDiscovered(
                    new SsdpService("uuid:" + d.serial, "https://" + d.ip + ":4443/rootDesc.xml", InetAddress.getByName(d.ip)));
        }
        long t0 = System.currentTimeMillis();
        while (Config.db1.table("discovery").whereIn("serial", List.of(ap1.serial, ap2.serial)).selectCount() < 2) {
            assertTrue(System.currentTimeMillis() - t0 < 20000, "discovery");
            Thread.sleep(100);
        }
        List<CompletableFuture<ONode>> adds = List.of(ap1, ap2).stream().map(d -> CompletableFuture.supplyAsync(() -> {
            try {
                return TestApp.call("POST", "/ac/api/v1/device/add", session, TestApp.form("ip", d.ip, "userName", "admin",
                        "siteId", "" + siteId, "inputtype", "2"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })).toList();
        for (CompletableFuture<ONode> f : adds) {
            assertEquals(0, TestApp.code(f.get()), f.get().toJson());
        }
        // the add answers before the access-point sync thread ends; it leaves the devices online (status 1)
        while (Config.db1.table("device").whereEq("site_id", siteId).andEq("status", 1).selectCount() < 2) {
            assertTrue(System.currentTimeMillis() - t0 < 30000, "sync");
            Thread.sleep(100);
        }
    }

    /** Starts a stand-in router holding the state its onboarding and info read (device info, ports, WANs, VLANs)
     *  and onboards it to this class's site through the set-up of a discovered device, with a LAN chosen. */
    private static void router() throws Exception {
        rt = new StandInDevice("127.0.26.2", "router", "PR460X", "16RT0000001", "02:00:00:26:00:02", "1.0.1.20").start()
                .seed("/api/v2/deviceInfo", q("{'deviceInfo':{'altSysVersion':'1.0.1.18','sysUpTime':'93784','sysFanSpeedRPM':2400,"
                        + "'sysTemperatureCelsius':41,'sysMemUtil':30,'sysCpuUtil':7}}"))
                .seed("/api/v2/interface", q("{'ifConfig':[{'ifindex':1,'ifname':'LAN1','linkState':1,'linkSpeed':'1000'},"
                        + "{'ifindex':2,'ifname':'LAN2','linkState':0},{'ifindex':6,'ifname':'WAN1','linkState':1}]}"))
                .seed("/api/v2/wanProfiles", q("{'wanProfiles':[{'wanIdx':0,'enabled':1,'ipv4Settings':{'ipAddr':'198.51.100.16'}},"
                        + "{'wanIdx':1,'enabled':0,'ipv4Settings':{'ipAddr':''}}]}"))
                .seed("/api/v2/dayZeroStatus", q("{'dayZeroStatus':'0'}"))
                .seed("/api/v2/staticLease", q("{'staticLease':[]}"))
                .seed("/api/v2/staticRoute", q("{'staticRoute':[]}"))
                .seed("/api/v2/getTrafficRule", q("{'TrafficRules':[]}"))
                .seed("/api/v2/vlan", q("{'vlanConfig':[{'vlanId':1,'name':'R16 LAN','managementVlan':1,'assignedtagPort':[],'assignedUntagPort':[1],'color':'#160001',"
                        + "'profileType':'Data','profileName':'R16 LAN','ipInfo':{'ipAddr':'192.168.16.1','ipMask':'255.255.255.0'},'dhcpInfo':{'dhcpType':3}},"
                        + "{'vlanId':26,'name':'R16 Guest','managementVlan':0,'assignedtagPort':[],'assignedUntagPort':[2],'color':'#160026','profileType':'Data','profileName':'R16 Guest',"
                        + "'ipInfo':{'ipAddr':'192.168.26.1','ipMask':'255.255.255.0'},'dhcpInfo':{'dhcpType':3}}]}"));
        TestApp.call("POST", "/ac/api/v1/device/preadd", session, TestApp.form("ip", rt.ip, "siteid", "" + siteId));
        ONode r = TestApp.call("POST", "/ac/api/v1/discovery/setup", session, TestApp.form("userName", "admin", "siteid", "" + siteId,
                "sn", rt.serial, "inputtype", "2", "lanId", "1"));
        assertEquals(0, TestApp.code(r), r.toJson());
        for (int i = 0; i < 100 && Config.db1.table("device").whereEq("serial", rt.serial).selectValue("status", 0) != 1; i++) {
            Thread.sleep(100);
        }
    }

    /** JSON with single quotes standing for double quotes. */
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    /** An access point holding its management settings and the site's country (so the sync does not restart it). */
    private static StandInDevice accessPoint(String ip, String model, String n) {
        try {
            return new StandInDevice(ip, "ap", model, "16AP000000" + n, "02:00:00:16:00:0" + n, "11.7.0.10")
                    .seed("/api/v2/mgmtSettings", "{\"mgmtSettings\":{\"dhcpClientStatus\":\"1\",\"untaggedVlanID\":\"1\","
                            + "\"managementVlanID\":\"1\",\"ip\":\"" + ip + "\",\"mask\":\"255.0.0.0\",\"gw\":\"127.0.0.1\","
                            + "\"primaryDNS\":\"127.0.0.1\",\"secondaryDNS\":\"127.0.0.1\"}}")
                    .seed("/api/v2/countryRegion", "{\"region\":\"EU\",\"sysCountryRegion\":\"DE\"}")
                    .start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends a JSON body with the admin session, as the UI does for requests with objects and lists. */
    private static ONode json(String method, String path, ONode body) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + path))
                .header("User-Agent", TestApp.UA).header("session", session).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body.toJson())).build();
        return ONode.load(TestApp.http.send(r, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static ONode get(String path) throws Exception {
        return TestApp.call("GET", path, session, null);
    }

    private static long count(String table, String column, Object value) throws Exception {
        return Config.db1.table(table).whereEq("site_id", siteId).andEq(column, value).selectCount();
    }

    @Test
    @Order(1)
    void globalWirelessAndApRegion() throws Exception {
        assertEquals(ErrorCode.AP_REGION_COUNTRY_NOT_CONFIGURED.getCode(), TestApp.code(get(W + "getApRegion?siteId=" + siteId)));
        ONode r = json("POST", W + "configWireless", new ONode().build(n -> {
            n.set("siteId", siteId);
            n.getOrNew("wireless").set("ssidName", "Hall16").set("passphrase", "hall16pass");
            n.getOrNew("apLocation").set("siteId", siteId).set("apRegion", "NA").set("apCountry", "United States").set("apCountryCode", "US");
        }));
        assertEquals(0, TestApp.code(r), r.toJson());
        assertEquals(1, count("ssid", "is_global_ssid", 1));
        assertEquals("hall16pass", Config.db1.table("mpsk").whereEq("site_id", siteId).andEq("is_global", 1).selectValue("passphrase", ""));
        ONode region = get(W + "getApRegion?siteId=" + siteId).get("apRegionCountry");
        assertEquals("US", region.get("apCountryCode").getString());
        // the region is changed in place (its id sent back)
        assertEquals(0, TestApp.code(TestApp.call("POST", W + "setApLocation", session, TestApp.form("siteId", "" + siteId,
                "id", region.get("id").getString(), "apRegion", "EU", "apCountry", "Germany", "apCountryCode", "DE"))));
        assertEquals("DE", get(W + "getApRegion?siteId=" + siteId).get("apRegionCountry").get("apCountryCode").getString());
        assertEquals(1, Config.db1.table("ap_location").whereEq("site_id", siteId).selectCount());
        // a second global SSID is refused: the site already has one
        assertEquals(ErrorCode.INCONSISTENT_SSID_DATA_PRESENT.getCode(), TestApp.code(json("POST", W + "configWireless",
                new ONode().build(n -> n.set("siteId", siteId).getOrNew("wireless").set("ssidName", "Hall16b").set("passphrase", "x1234567")))));
        assertEquals(1, Config.db1.table("ssid").whereEq("site_id", siteId).selectCount());
    }

    @Test
    @Order(2)
    void ssidManagement() throws Exception {
        accessPoints();
        ONode c = json("POST", W + "createSSID", new ONode().build(n -> {
            n.getOrNew("ssid").set("siteId", siteId).set("ssidName", "Stage16").set("vapStatus", 1).set("authType", 32)
                    .set("isMPSK", 1).set("is_2_4_GHz", 1).set("is_5_GHz", 1);
            n.getOrNew("mpskList").addNew().set("siteId", siteId).set("keyName", "crew").set("passphrase", "crewpass16").set("vlan", 10);
            n.get("mpskList").addNew().set("siteId", siteId).set("keyName", "band").set("passphrase", "bandpass16").set("vlan", 20);
        }));
        assertEquals("{}", c.get("failedDevices").toJson(), c.toJson());
        assertEquals(0, TestApp.code(json("POST", W + "createSSID", new ONode().build(n -> {
            n.getOrNew("ssid").set("siteId", siteId).set("ssidName", "Lobby16").set("vapStatus", 1).set("authType", 0)
                    .set("isMPSK", 0).set("vlan", 30).set("is_2_4_GHz", 1);
            n.getOrNew("mpskList").asArray();
        }))));
        assertEquals(2, Config.db1.table("mpsk").whereEq("ssid_name", "Stage16").andEq("site_id", siteId).selectCount());
        for (StandInDevice d : List.of(ap1, ap2)) {
            assertTrue(d.stored("/api/v2/ssid").contains("\"ssid\":\"Stage16\"") && d.stored("/api/v2/ssid").contains("\"ssid\":\"Lobby16\""));
            assertTrue(d.stored("/api/v2/mpsk").contains("crewpass16") && d.stored("/api/v2/mpsk").contains("bandpass16"));
        }
        ONode list = get(W + "getSsidList?siteId=" + siteId + "&getProfileList=false").get("ssidMpskList");
        assertEquals("[\"Hall16\",\"Stage16\",\"Lobby16\"]", list.select("$[*].ssidName").toJson());
        assertEquals(2, list.get(1).get("mpskList").count());
        // a new key may not repeat the VLAN and passphrase of a key that stays
        ONode stage = ONode.load(list.get(1).toJson());
        ONode stageKeys = ONode.load(stage.get("mpskList").toJson());
        stageKeys.addNew().set("siteId", siteId).set("keyName", "crew2").set("passphrase", "crewpass16").set("vlan", 10);
        stage.remove("mpskList");
        stage.remove("profileMappingList");
        assertEquals(ErrorCode.MPSK_VLAN_PASSPHRASE_NEEDS_TO_BE_UNIQUE_SSID.getCode(), TestApp.code(json("POST", W + "updateSSID",
                new ONode().build(n -> n.set("ssid", stage).set("mpskList", stageKeys)))));
        assertEquals(2, Config.db1.table("mpsk").whereEq("ssid_name", "Stage16").andEq("site_id", siteId).selectCount());

        ONode lobby = list.get(2);
        lobby.remove("mpskList");
        lobby.remove("profileMappingList");
        lobby.set("ssidName", "Lobby16b").set("isHiddenNetworkName", 1);
        assertEquals(0, TestApp.code(json("POST", W + "updateSSID", new ONode().build(n -> {
            n.set("ssid", lobby);
            n.getOrNew("mpskList").asArray();
        }))));
        assertEquals(1, count("ssid", "ssid_name", "Lobby16b"));
        assertTrue(ap2.stored("/api/v2/ssid").contains("\"ssid\":\"Lobby16b\""));
        assertEquals(0, TestApp.code(TestApp.call("POST", W + "syncSSID", session, TestApp.form("siteId", "" + siteId, "serial", ap2.serial))));

        // clients per SSID, summed over both access points
        ap1.seed("/api/v2/apConnectedClients", "{\"system\":{\"monitor\":{\"clientList\":{\"wlan0\":[{\"ssid\":\"Stage16\",\"numberOfClients\":2}]}}}}");
        ap2.seed("/api/v2/apConnectedClients", "{\"system\":{\"monitor\":{\"clientList\":{\"wlan1\":[{\"ssid\":\"Stage16\",\"numberOfClients\":1}]}}}}");
        assertEquals(3, TestApp.call("POST", W + "getSiteSSIDClientCount", session, TestApp.form("siteId", "" + siteId))
                .get("ssidClientCountMap").get("Stage16").getInt());
        ONode vlans = get(W + "vlanListTrial?siteId=" + siteId);
        assertEquals(0, TestApp.code(vlans));
        assertEquals(2, vlans.get("data").count());

        assertEquals(0, TestApp.code(TestApp.call("DELETE", W + "deleteSSID?id=" + lobby.get("id").getLong(), session, null)));
        assertEquals(0, count("ssid", "ssid_name", "Lobby16b"));
        assertEquals("null", ap1.stored("/api/v2/ssid"));     // the stand-in drops a path's state on DELETE

        // an SSID name the site already has is refused
        assertEquals(ErrorCode.SSID_NAME_SHOULD_BE_UNIQUE.getCode(), TestApp.code(json("POST", W + "createSSID", new ONode().build(n -> {
            n.getOrNew("ssid").set("siteId", siteId).set("ssidName", "Stage16").set("authType", 0).set("vlan", 30).set("is_2_4_GHz", 1);
            n.getOrNew("mpskList").asArray();
        }))));
        assertEquals(2, Config.db1.table("ssid").whereEq("site_id", siteId).selectCount());
    }

    @Test
    @Order(3)
    void mpskKeys() throws Exception {
        accessPoints();
        long crew = Config.db1.table("mpsk").whereEq("site_id", siteId).andEq("key_name", "crew").selectValue("mpsk_key_id", 0);
        ap1.seed("/api/v2/mpskConnectedClients", "{\"system\":{\"monitor\":{\"mpskInfo\":{\"connectedClients\":{\"all\":{\"" + crew + "\":\"3\"}}}}}}");
        ap2.seed("/api/v2/mpskConnectedClients", "{\"system\":{\"monitor\":{\"mpskInfo\":{\"connectedClients\":{\"all\":{\"" + crew + "\":\"2\"}}}}}}");
        ONode keys = get(W + "getMPSKList?siteId=" + siteId);
        assertEquals("[]", keys.get("failedDevices").toJson(), keys.toJson());
        assertEquals("[\"Global\",\"crew\",\"band\"]", keys.select("$.ssidMpskList[*].keyName").toJson());
        assertEquals("[5]", keys.select("$.ssidMpskList[?(@.keyName == 'crew')].noOfUsers").toJson());

        long band = keys.select("$.ssidMpskList[?(@.keyName == 'band')].id").get(0).getLong();
        assertEquals(0, TestApp.code(TestApp.call("DELETE", W + "deleteMPSK?siteId=" + siteId + "&id=" + band, session, null)));
        assertEquals(0, count("mpsk", "key_name", "band"));
        for (StandInDevice d : List.of(ap1, ap2)) {
            assertTrue(d.stored("/api/v2/mpsk").contains("crewpass16") && !d.stored("/api/v2/mpsk").contains("bandpass16"));
        }
        // the last key of the global SSID cannot go
        long global = keys.select("$.ssidMpskList[?(@.keyName == 'Global')].id").get(0).getLong();
        assertEquals(ErrorCode.GLOBAL_SSID_NOT_ALLOWED_TO_DELETE.getCode(),
                TestApp.code(TestApp.call("DELETE", W + "deleteMPSK?siteId=" + siteId + "&id=" + global, session, null)));
        assertEquals(1, count("mpsk", "key_name", "Global"));
    }

    @Test
    @Order(4)
    void radius() throws Exception {
        accessPoints();
        ONode added = json("POST", W + "addRadius", new ONode().build(n -> n.set("siteId", siteId).set("isRadiusAuth", true)
                .set("priIpAddr", "127.0.16.30").set("priPort", "1812").set("priSecretKey", "first16")
                .set("sndIpAddr", "127.0.16.31").set("sndPort", "1812").set("sndSecretKey", "second16")));
        assertEquals("[]", added.get("failDevices").toJson(), added.toJson());
        for (StandInDevice d : List.of(ap1, ap2)) {
            assertTrue(d.stored("/api/v2/radiusCfg").contains("\"sndRadIpAddr\":\"127.0.16.31\""));
        }
        ONode r = get(W + "getRadius?siteId=" + siteId).get("radius802Auth");
        assertEquals("127.0.16.30", r.get("priIpAddr").getString());
        assertTrue(r.get("isRadiusAuth").getBoolean());

        assertEquals(0, TestApp.code(TestApp.call("DELETE", W + "deleteRadius?siteId=" + siteId + "&id=" + r.get("id").getLong(), session, null)));
        assertEquals(0, Config.db1.table("radius").whereEq("site_id", siteId).selectCount());
        assertEquals("null", ap2.stored("/api/v2/radiusCfg"));
        assertTrue(get(W + "getRadius?siteId=" + siteId).get("radius802Auth").isNull());

        // primary and secondary server on one address are refused before any access point is asked
        assertEquals(ErrorCode.RADIUS_IP_PORT_VALIDATE.getCode(), TestApp.code(json("POST", W + "addRadius", new ONode().build(n -> n
                .set("siteId", siteId).set("priIpAddr", "127.0.16.30").set("priPort", "1812").set("priSecretKey", "a")
                .set("sndIpAddr", "127.0.16.30").set("sndPort", "1812").set("sndSecretKey", "b")))));
        assertEquals(0, Config.db1.table("radius").whereEq("site_id", siteId).selectCount());
        assertEquals("null", ap1.stored("/api/v2/radiusCfg"));
    }

    @Test
    @Order(5)
    void apRouterInfo() throws Exception {
        accessPoints();
        for (StandInDevice d : List.of(ap1, ap2)) {
            String q = "?siteId=" + siteId + "&serial=" + d.serial;
            assertEquals(d.ip, get(AP + "getDevice" + q).get("device").get("ipAddress").getString());
            ONode info = get(AP + "apDeviceInfo" + q).get("deviceDetails");
            assertEquals(d.serial + " " + d.model + " 11.7.0.10", info.get("serialNumber").getString() + " "
                    + info.get("model").getString() + " " + info.get("fwVersion").getString());
        }
        ap1.seed("/api/v2/internetStatus", "{\"internetStatus\":\"1\"}");
        assertEquals("1", get(AP + "apInternetStatus?siteId=" + siteId + "&serial=" + ap1.serial).get("internetStatus").getString());
        // the site's Default profile (VLAN 1) is carried by the SSID this access point reports on VLAN 1
        ap2.seed("/api/v2/ssid", "{\"system\":{\"wlanSettings\":{\"wlanSettingTable\":{\"ssidGetDetails\":{\"SSID3\":{\"wlan0\":"
                + "{\"vap2\":{\"ssid\":\"Foyer16\",\"mpskStatus\":0,\"vlanID\":1}},\"wlan1\":{\"vap2\":{\"ssid\":\"Foyer16\",\"mpskStatus\":0,\"vlanID\":1}}}}}}}}");
        ONode profiles = get(AP + "apConfiguredProfiles?siteId=" + siteId + "&serial=" + ap2.serial + "&page=1&pageSize=10").get("profilesDetails");
        assertEquals("[{\"profileName\":\"Default\",\"vlanId\":1,\"ssid\":[\"Foyer16\"]}]",
                profiles.select("$.Profiles[*]").build(n -> n.forEach(p -> { p.remove("color"); p.remove("profileTemplateId"); })).toJson());
        // a serial this site does not have
        assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(), TestApp.code(get(AP + "getDevice?siteId=" + siteId + "&serial=16XX0000000")));

        router();
        String q = "?siteId=" + siteId + "&serial=" + rt.serial;
        ONode fw = get(AP + "proRouterFwVersion" + q);
        assertEquals("1.0.1.20 1.0.1.18", fw.get("currentFirmware").getString() + " " + fw.get("backupFirmware").getString(), fw.toJson());
        ONode ri = get(AP + "proRouterDeviceInfo" + q + "&page=1&pageSize=10"), dev = ri.get("proRouterDeviceInfo");
        assertEquals("16RT0000001 1 Days 2 Hrs 3 Mins 1 192.168.16.1 Single-WAN [{\"0\":\"198.51.100.16\"}]", dev.get("serial").getString() + " "
                + dev.get("sysUpTime").getString() + " " + dev.get("fan").getInt() + " " + dev.get("lanIpAddress").getString() + " "
                + dev.get("wanMode").getString() + " " + dev.get("wanIpAddress").toJson(), ri.toJson());
        assertEquals("[1,26]", ri.get("profileList").select("$.profileData[*].vlanId").toJson());
        ONode ports = get(AP + "portDetails" + q).get("allPortDetails");
        assertEquals("[\"LAN1 LAN 1 192.168.16.1\",\"LAN2 LAN 26 192.168.26.1\",\"WAN1 WAN  198.51.100.16\"]", new ONode().build(n -> ports.forEach(p ->
                n.add(p.get("portLabel").getString() + " " + p.get("portType").getString() + " " + p.get("vlanId").getString() + " " + p.get("ipAddr").getString()))).toJson());
        // the router is onboarded with the LAN chosen and synced to this site (online)
        assertTrue(rt.isOnboarded());
        assertEquals(1, Config.db1.table("selected_lan").whereEq("serial", rt.serial).andEq("site_id", siteId).selectValue("lan_id", 0));
        assertEquals(1, Config.db1.table("device").whereEq("serial", rt.serial).selectValue("status", 0));
        TestApp.call("DELETE", "/ac/api/v1/device/delete?sn=" + rt.serial, session, null);
    }

    @Test
    @Order(6)
    void apIpSettings() throws Exception {
        accessPoints();
        for (StandInDevice d : List.of(ap1, ap2)) {
            assertEquals(d.ip, get(AP + "fetchIpSettings?siteId=" + siteId + "&serial=" + d.serial).get("ipSetting").get("ipAddress").getString());
        }
        assertEquals(0, TestApp.code(TestApp.call("POST", AP + "changeIpSettings", session, TestApp.form("siteId", "" + siteId,
                "serial", ap1.serial, "dhcpClientStatus", "0", "untaggedVlanID", "1", "managementVlanID", "1", "ipAddress", ap1.ip,
                "subNetMask", "255.255.0.0", "defaultGateway", "127.0.16.1", "primaryDNS", "127.0.0.53", "secondaryDNS", "127.0.0.54"))));
        assertTrue(ap1.stored("/api/v2/mgmtSettings").contains("\"dhcpClientStatus\":\"0\""));
        ONode now = get(AP + "fetchIpSettings?siteId=" + siteId + "&serial=" + ap1.serial).get("ipSetting");
        assertEquals("255.255.0.0 127.0.16.1 127.0.0.54", now.get("subNetMask").getString() + " " + now.get("defaultGateway").getString()
                + " " + now.get("secondaryDNS").getString());
        // without the serial nothing is sent
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(TestApp.call("POST", AP + "changeIpSettings", session,
                TestApp.form("siteId", "" + siteId, "dhcpClientStatus", "1"))));
        assertTrue(ap1.stored("/api/v2/mgmtSettings").contains("\"dhcpClientStatus\":\"0\""));
    }

    @Test
    @Order(7)
    void apRadioLedClients() throws Exception {
        accessPoints();
        String q = "?siteId=" + siteId + "&serial=" + ap1.serial;
        ap1.seed("/api/v2/radioChannel", "{\"system\":{\"wlanSettings\":{\"wlanSettingTable\":{\"wlan0\":{\"radioStatus\":\"1\",\"operateMode\":\"2\","
                + "\"channel\":\"6\",\"txPower\":\"100\",\"channelWidth\":\"20\"},\"wlan1\":{\"radioStatus\":\"1\",\"operateMode\":\"4\",\"channel\":\"36\"}}}}}");
        ONode radios = get(AP + "getRadioChannels" + q).get("radioChannels");
        assertEquals("6 36", radios.get("wlan0").get("channel").getString() + " " + radios.get("wlan1").get("channel").getString());
        assertEquals(0, TestApp.code(TestApp.call("POST", AP + "postRequestRadioChannel", session, TestApp.form("siteId", "" + siteId,
                "serial", ap1.serial, "wlanType", "wlan1", "radioStatus", "1", "operateMode", "5", "txPower", "75", "channel", "44", "channelWidth", "80"))));
        assertEquals("44 80", get(AP + "getRadioChannels" + q).get("radioChannels").get("wlan1").get("channel").getString() + " "
                + get(AP + "getRadioChannels" + q).get("radioChannels").get("wlan1").get("channelWidth").getString());
        ap1.seed("/api/v2/getRadioChannelDefault", "{\"wlan1\":{\"txPower\":\"100\",\"channel\":\"36\",\"channelWidth\":\"80\","
                + "\"channelWidthList\":{\"20\":\"20 MHz\",\"80\":\"80 MHz\"}}}");
        ONode widths = get(AP + "getOperateDetails?operateMode=5&wanMode=wlan1&serial=" + ap1.serial).get("wlan1").get("channelWidthList");
        assertEquals("20 MHz 80 MHz", widths.get("20").getString() + " " + widths.get("80").getString());

        ap1.seed("/api/v2/ledControl", "{\"ledControl\":\"1\"}");
        assertEquals("1", get(AP + "getApLedStatus" + q).get("status").get("ledControl").getString());
        assertEquals(0, TestApp.code(TestApp.call("POST", AP + "postApLedStatus", session, TestApp.form("postLedStatus", "0", "serial", ap1.serial))));
        assertEquals("{\"ledControl\":\"0\"}", ap1.stored("/api/v2/ledControl"));
        // no LED state given: nothing is sent
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(TestApp.call("POST", AP + "postApLedStatus", session, TestApp.form("serial", ap1.serial))));
        assertEquals("0", get(AP + "getApLedStatus" + q).get("status").get("ledControl").getString());

        // two clients on 2.4 GHz, none elsewhere; the list query names them, a detail query per client describes it
        String none = "{\"19923303\":[],\"67108863\":{}}";
        ap1.seed("/api/v2/apConnectedClients", "{\"system\":{\"monitor\":{\"optCliList\":{\"wlan0\":{\"19923303\":[{\"mac\":\"02:16:00:00:00:01\"},"
                + "{\"mac\":\"02:16:00:00:00:02\"}],\"67108863\":{\"02:16:00:00:00:01\":[{\"hostName\":\"mixer\"}],"
                + "\"02:16:00:00:00:02\":[{\"hostName\":\"stagebox\"}]}},\"wlan1\":" + none + ",\"wlan2\":" + none + "}}}}");
        ONode clients = get(AP + "getConnectedClients?siteId=" + siteId + "&deviceSerial=" + ap1.serial).get("apConnectedClientsList");
        assertEquals("[\"mixer\",\"stagebox\"] 0", clients.get("wlan0").select("$[*].hostName").toJson() + " " + clients.get("wlan1").count());
    }

    @Test
    @Order(8)
    void apDiagnosticsAndTechSupport() throws Exception {
        accessPoints();
        String q = "?siteId=" + siteId + "&serial=" + ap1.serial;
        ONode logs = TestApp.call("POST", AP + "downloadDiagnostics", session, TestApp.form("siteId", "" + siteId, "serial", ap1.serial)).get("data");
        assertTrue(logs.get("diagnostics").getString().contains("user admin logged in"));
        assertTrue(new java.io.File("site", logs.get("filename").getString()).isFile());

        ap1.seed("/api/v2/sdmStatus", "{\"system\":{\"hiddenSettings\":{\"revSSHStatus\":\"0\"}}}");
        ap1.seed("/api/v2/sdmPort", "{\"system\":{\"monitor\":{\"revSSHPort\":\"22016\"}}}");
        assertEquals("{\"mode\":\"0\",\"portNum\":\"\"}", get(AP + "getDiagnosticsMode" + q).get("data").toJson());
        assertEquals("22016", TestApp.call("POST", AP + "postDiagnosticsStatus", session, TestApp.form("siteId", "" + siteId,
                "serial", ap1.serial, "mode", "1")).get("portNum").getString());
        assertEquals("{\"mode\":\"1\",\"portNum\":\"22016\"}", get(AP + "getDiagnosticsMode" + q).get("data").toJson());
        // no mode: nothing is sent
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(TestApp.call("POST", AP + "postDiagnosticsStatus", session,
                TestApp.form("siteId", "" + siteId, "serial", ap1.serial))));
        assertTrue(ap1.stored("/api/v2/sdmStatus").contains("\"revSSHStatus\":\"1\""));

        String ts = TestApp.call("POST", AP + "techSupport", session, TestApp.form("siteId", "" + siteId, "serial", ap2.serial))
                .get("data").get("filename").getString();
        assertTrue(java.nio.file.Files.readString(java.nio.file.Path.of("site", ts)).contains("serial " + ap2.serial));
    }

    @Test
    @Order(9)
    void apConfigBackupRestoreReset() throws Exception {
        accessPoints();
        String name = TestApp.call("POST", AP + "downloadDeviceConfig", session, TestApp.form("siteId", "" + siteId,
                "serial", ap1.serial, "password", TestApp.ui("backup16pass"))).get("data").get("filename").getString();
        byte[] backup = java.nio.file.Files.readAllBytes(java.nio.file.Path.of("site", name));
        assertTrue(new String(backup).contains("Stage16"));
        ap1.seed("/api/v2/deviceName", "{\"deviceName\":\"Temp16\"}");
        // an archive that is not a .tar is refused before it is sent
        assertEquals(ErrorCode.UNSUPORT_FILE_FOMAT.getCode(), TestApp.code(multipart(AP + "restoreDeviceConfig", "configFile", "backup.zip",
                backup, "siteId", "" + siteId, "serial", ap1.serial, "password", TestApp.ui("backup16pass"))));
        assertEquals("{\"deviceName\":\"Temp16\"}", ap1.stored("/api/v2/deviceName"));
        assertEquals(0, TestApp.code(multipart(AP + "restoreDeviceConfig", "configFile", name, backup, "siteId", "" + siteId,
                "serial", ap1.serial, "password", TestApp.ui("backup16pass"))));
        assertEquals("null", ap1.stored("/api/v2/deviceName"));     // the device holds the backed-up configuration again
        assertTrue(ap1.stored("/api/v2/mpsk").contains("crewpass16"));

        assertEquals(0, TestApp.code(TestApp.call("DELETE", AP + "deleteFile?fileName=" + name, session, null)));
        assertTrue(!new java.io.File("site", name).exists());

        assertEquals(0, TestApp.code(TestApp.call("POST", AP + "setFactoryDefault", session, TestApp.form("siteId", "" + siteId, "serial", ap1.serial))));
        assertNull(ap1.adminPassword());
        assertTrue(!ap1.isOnboarded() && ap1.stored("/api/v2/mpsk").equals("null"));
    }

    /** Sends a multipart form (text fields, then one file) with the admin session. */
    private static ONode multipart(String path, String fileField, String fileName, byte[] content, String... fields) throws Exception {
        String b = "----16boundary";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes());
        }
        out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
        out.write(content);
        out.write(("\r\n--" + b + "--\r\n").getBytes());
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + path))
                .header("User-Agent", TestApp.UA).header("session", session).header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build();
        return ONode.load(TestApp.http.send(r, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    @Order(10)
    void apFirmware() throws Exception {
        accessPoints();
        String sq = "siteId=" + siteId + "&serial=" + ap2.serial;
        assertEquals("11.7.0.10", get(AP + "firmwareInfo?" + sq).get("currentFirmware").getString());
        // only .tar and .bin images are taken
        assertEquals(ErrorCode.UNSUPORT_FILE_FOMAT.getCode(), TestApp.code(multipart(AP + "upgradeFirmware", "tarFile", "WBE758_V11.7.1.3.zip",
                "image 11.7.1.3".getBytes(), "siteId", "" + siteId, "serial", ap2.serial)));
        assertEquals(0, Config.db1.table("upgrade_task_detail").whereEq("serial", ap2.serial).selectCount());

        ap2.seed("/api/v2/instantMeshStatus", "{\"system\":{\"monitor\":{\"instantMesh\":{\"getMeshDetails\":{\"mode\":\"1\",\"numAPs\":\"1\","
                + "\"ApDetails\":[{\"serialNumber\":\"" + ap2.serial + "\"}]}}}}}");
        ONode cancelled;
        try {
            assertEquals(0, TestApp.code(multipart(AP + "upgradeFirmware", "tarFile", "WBE758_V11.7.1.3-build2.tar", "image 11.7.1.3".getBytes(),
                    "siteId", "" + siteId, "serial", ap2.serial)));
            long t0 = System.currentTimeMillis();
            while (!"update finish".equals(Config.db1.table("upgrade_task_detail").whereEq("serial", ap2.serial).selectValue("res", ""))) {
                assertTrue(System.currentTimeMillis() - t0 < 10000, "upload");
                Thread.sleep(100);
            }
            assertTrue(ap2.events().toString().contains("firmware 11.7.1.3 uploaded"));
            // back to the other image (the access point switches and restarts)
            assertEquals(0, TestApp.code(TestApp.call("POST", AP + "downgradeFirmware", session, TestApp.form("siteId", "" + siteId, "serial", ap2.serial))));
            assertTrue(ap2.events().toString().contains("switching to image"));
        } finally {
            // a running access-point upgrade would hold off every switch upgrade of the program
            cancelled = TestApp.call("POST", AP + "cancelUpgradeTask", session, TestApp.form("siteId", "" + siteId, "serial", ap2.serial));
        }
        assertEquals("1", cancelled.get("deletedCount").getString());
        assertEquals(ErrorCode.DEVICE_NOT_IN_UPGRADE_MODE.getCode(), TestApp.code(get(AP + "fetchUpgradeStatus?" + sq)));
    }
}
