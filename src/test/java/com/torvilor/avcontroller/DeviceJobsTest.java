package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.utils.ErrorCode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noear.snack.ONode;

import stubs.StandInDevice;

/** Jobs of issue 13 (adding, discovering and managing devices), through the running program and stand-ins on 127.0.13.x. */
class DeviceJobsTest {
    static final List<StandInDevice> devices = new ArrayList<>();
    static String session;
    static int siteId;
    static StandInDevice sw4, sw5;   // two switches onboarded for the jobs that manage devices

    @BeforeAll
    static void start() throws Exception {
        session = TestApp.setUp();
        siteId = Config.db1.table("site").whereEq("site_name", "Main").selectValue("id", 0);
        sw4 = add(device(4, "switch", "M4250-10G2F-PoE+", TestApp.SITE_PASSWORD));
        sw5 = add(device(5, "switch", "M4250-26G4F-PoE+", TestApp.SITE_PASSWORD));
    }

    @AfterAll
    static void stop() {
        devices.forEach(StandInDevice::stop);
    }

    /** A stand-in on 127.0.13.n; a switch holds VLAN 1 (management) and no profiles, as out of the box. */
    private static StandInDevice device(int n, String kind, String model) throws Exception {
        return device(n, kind, model, null);
    }

    private static StandInDevice device(int n, String kind, String model, String password) throws Exception {
        StandInDevice d = new StandInDevice("127.0.13." + n, kind, model, "J13SN" + n, String.format("02:13:00:00:%02X:00", n), "13.0.4.20");
        if (kind.equals("switch")) {
            d.seed("/api/v1/vlan_list", "{\"switchConfigVlan\":[{\"vlanId\":1,\"name\":\"default\",\"management\":true}]}")
                    .seed("/api/v1/profile/list", "{\"profileList\":[]}");
        }
        devices.add(d.password(password).start());
        return d;
    }

    /** Adds a switch by IP as the UI does: preadd, then add with the site password. */
    private static StandInDevice add(StandInDevice d) throws Exception {
        ONode pre = TestApp.call("POST", "/ac/api/v1/device/preadd", session, TestApp.form("siteid", "" + siteId, "ip", d.ip));
        assertEquals(ErrorCode.NEED_USER_INPUT.getCode(), TestApp.code(pre), pre.toJson());
        assertEquals(d.serial, pre.get("deviceinfo").get("serial").getString());
        ONode add = TestApp.call("POST", "/ac/api/v1/device/add", session, TestApp.form("ip", d.ip, "userName", "admin",
                "siteId", "" + siteId, "inputtype", "2", "kickStartUpgrade", "false"));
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

    @Test
    void addDeviceByIp() throws Exception {
        StandInDevice a = add(device(2, "switch", "M4250-10G2F-PoE+")), b = add(device(3, "switch", "M4250-26G4F-PoE+"));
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
        assertTrue(!"stale".equals(row(sw4.serial).get("token")));
        StandInDevice gone = add(device(6, "switch", "M4250-10G2XF-PoE+", TestApp.SITE_PASSWORD));
        ONode del = TestApp.call("DELETE", "/ac/api/v1/device/delete?sn=" + gone.serial, session, null);
        assertEquals(0, TestApp.code(del), del.toJson());
        assertTrue(row(gone.serial).isEmpty());
        assertNull(listed(gone.serial));
    }

    @Test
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

    private static boolean restarted(StandInDevice d) {
        return d.events().stream().anyMatch(e -> e.contains("restart"));
    }

    @Test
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
}
