package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noear.snack.ONode;
import org.noear.solon.Solon;
import stubs.StandInDevice;

/** Issue 17: DHCP, IGMP, config backups, firmware upgrades, self-update and tech-support jobs. */
class MaintenanceJobsTest {
    static String session;
    static long siteId;
    static StandInDevice sw1, sw2;

    /** A site of this issue with two stand-in switches added to it: sw1 is the DHCP server of VLAN 17. */
    @BeforeAll
    static void start() throws Exception {
        session = TestApp.setUp();
        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/site/add", session, TestApp.form("siteName", "J17 Maintenance",
                "sitePassword", TestApp.ui(TestApp.SITE_PASSWORD), "siteDesc", "issue 17", "networkType", "1",
                "ipAddress", "127.0.0.1", "networkInterface", "lo"))));
        siteId = ((Number) Config.db1.table("site").whereEq("site_name", "J17 Maintenance").selectValue("id")).longValue();
        sw1 = device("127.0.17.2", "J17SW01", 3, "10.17.0.2");
        sw2 = device("127.0.17.3", "J17SW02", 1, "10.17.0.3");
    }

    @AfterAll
    static void stop() {
        for (StandInDevice d : new StandInDevice[]{sw1, sw2}) {
            if (d != null) {
                d.stop();
            }
        }
    }

    /** Starts a stand-in switch with the site password, DHCP type dhcpType on every VLAN and IGMP state for VLANs 17 and 18, and adds it. */
    private static StandInDevice device(String ip, String serial, int dhcpType, String vlanIp) throws Exception {
        StandInDevice d = StandInDevice.start(ip, "switch", "M4350-24G4XF", serial, "02:17:00:00:00:" + ip.substring(9), "14.0.2.30")
                .password(TestApp.SITE_PASSWORD)
                .seed("/api/v1/vlan_dhcp", "{\"vlanDhcp\":{\"dhcpType\":" + dhcpType + "}}")
                .seed("/api/v1/vlan_ip", "{\"vlanRouting\":{\"ipAddr\":\"10.17.0.1\",\"ipMask\":\"255.255.255.0\"}}")
                .seed("/api/v1/snoop_querier", "{\"switchSnoopQuerier\":{\"mode\":true,\"version\":2,\"vlanQuerier\":["
                        + "{\"vlanId\":17,\"vlanIpAddr\":\"" + vlanIp + "\",\"mode\":true,\"electionParticipate\":true},"
                        + "{\"vlanId\":18,\"vlanIpAddr\":\"0.0.0.0\",\"mode\":true,\"electionParticipate\":false}]}}");
        TestApp.call("POST", "/ac/api/v1/device/preadd", session, TestApp.form("siteid", "" + siteId, "ip", ip));
        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/device/add", session, TestApp.form("ip", ip,
                "userName", "admin", "siteId", "" + siteId, "inputtype", "2", "kickStartUpgrade", "false"))));
        return d;
    }

    /** Row 54: reservations are added on the VLAN's DHCP server, listed, imported from CSV, deleted and exported; a short CSV line is refused. */
    @Test
    void dhcpReservations() throws Exception {
        String two = "[{\"vlan\":17,\"ip\":\"10.17.0.10\",\"mac\":\"02:17:00:00:01:10\",\"host\":\"cam-1\"},"
                + "{\"vlan\":17,\"ip\":\"10.17.0.11\",\"mac\":\"02:17:00:00:01:11\",\"host\":\"cam-2\"}]";
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/dhcpReservation/add", "{\"serial\":\"J17SW01\",\"reservation\":" + two + "}")));
        ONode list = TestApp.call("GET", "/ac/api/v1/dhcpReservation/list?siteId=" + siteId + "&vlanId=17", session, null);
        assertEquals("J17SW01", list.get("dhcpserver").get("server").get("serial").getString());
        assertEquals("cam-2", list.get("dhcpserver").get("reservations").get(1).get("host").getString());

        ONode imported = multipart("/ac/api/v1/dhcpReservation/import", Map.of("serial", "J17SW01", "vlanId", "17"), "file", "r.csv",
                "host,MAC address,IP address\r\nmic-1,02:17:00:00:02:01,10.17.0.21\r\n,02:17:00:00:02:02,10.17.0.22\r\n".getBytes());
        assertEquals(0, TestApp.code(imported));
        ONode stored = ONode.load(sw1.stored("/api/v1/dhcp_server/reservation")).get("dhcpServerReservation");
        assertEquals(2, stored.count());
        assertEquals("host", stored.get(1).get("host").getString());
        assertEquals("10.17.0.22", stored.get(1).get("ip").getString());
        ONode shortLine = multipart("/ac/api/v1/dhcpReservation/import", Map.of("serial", "J17SW01", "vlanId", "17"), "file", "r.csv",
                "mic-3,02:17:00:00:02:03\r\n".getBytes());
        assertEquals(ErrorCode.UPLOAD_ERROR.getCode(), TestApp.code(shortLine));
        assertEquals(2, ONode.load(sw1.stored("/api/v1/dhcp_server/reservation")).get("dhcpServerReservation").count());

        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/dhcpReservation/delete", "{\"serial\":\"J17SW01\",\"reservation\":" + two + "}")));
        assertEquals("02:17:00:00:01:11", ONode.load(sw1.stored("/api/v1/dhcp_server/reservation_del")).get("dhcpServerReservation").get(1).get("mac").getString());

        String file = json("POST", "/ac/api/v1/dhcpReservation/export", "{\"reservations\":" + two.replace("vlan", "vlanId") + "}")
                .get("data").get("filename").getString();
        assertEquals("host,MAC address,IP address\r\ncam-1,02:17:00:00:01:10,10.17.0.10\r\ncam-2,02:17:00:00:01:11,10.17.0.11\r\n",
                FileUtils.readText("site/" + file));
        String template = TestApp.call("GET", "/ac/api/v1/dhcpReservation/template", session, null).get("data").get("filename").getString();
        assertTrue(FileUtils.readText("site/" + template).startsWith("host,MAC address,IP address\r\n"));
    }

    /** Row 55: bindings of the VLAN's subnet are listed, exported and cleared, and the site's VLAN pools are read; VLAN 0 is refused. */
    @Test
    void dhcpBindingsAndPools() throws Exception {
        sw1.seed("/api/v1/dhcp_server/bindings", "{\"dhcpBindings\":[{\"ip\":\"10.17.0.50\",\"mac\":\"02:17:00:00:03:50\",\"host\":\"tv-1\","
                + "\"leaseTimeLeft\":\"00:10:00\",\"type\":\"Automatic\"},{\"ip\":\"10.17.0.51\",\"mac\":\"02:17:00:00:03:51\",\"host\":\"tv-2\","
                + "\"leaseTimeLeft\":\"00:20:00\",\"type\":\"Automatic\"},{\"ip\":\"10.18.0.52\",\"mac\":\"02:17:00:00:03:52\",\"host\":\"other\"}]}");
        sw1.seed("/api/v1/vlan_list", "{\"switchConfigVlan\":[{\"vlanId\":17,\"ipAddr\":\"10.17.0.1\",\"ipMask\":\"255.255.255.0\"},"
                + "{\"vlanId\":18,\"ipAddr\":\"10.18.0.1\",\"ipMask\":\"255.255.255.0\"},{\"vlanId\":19,\"ipAddr\":\"N/A\"}]}");
        ONode bindings = TestApp.call("GET", "/ac/api/v1/dhcpReservation/bindings?siteId=" + siteId + "&vlanId=17", session, null).get("dhcpBindings");
        assertEquals(2, bindings.count());
        assertEquals("tv-2", bindings.get(1).get("host").getString());
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(TestApp.call("GET", "/ac/api/v1/dhcpReservation/bindings?siteId=" + siteId + "&vlanId=0", session, null)));

        String file = json("POST", "/ac/api/v1/bindings/export", "{\"binds\":" + bindings.toJson() + "}").get("data").get("filename").getString();
        assertTrue(FileUtils.readText("site/" + file).endsWith("\r\ntv-2,02:17:00:00:03:51,10.17.0.51,00:20:00,Automatic\r\n"));

        ONode pools = TestApp.call("GET", "/ac/api/v1/site/vlanDhcpPoolRange?siteId=" + siteId, session, null).get("allVlansIpslist");
        assertEquals(2, pools.count());
        assertEquals("10.18.0.1", pools.get(1).get("ipAddr").getString());

        assertEquals(0, TestApp.code(TestApp.call("DELETE", "/ac/api/v1/dhcpReservation/cleanbindings?siteId=" + siteId + "&vlanId=17", session, null)));
        assertEquals(17, ONode.load(sw1.stored("/api/v1/dhcp_server/bindings_clear")).get("dhcpBindingsClear").get(0).get("vlanId").getInt());
    }

    /** Row 56: queriers of both switches are listed and set, one is planned as VLAN 17's querier (the other is turned off) and unplanned; a plan without serial is refused. */
    @Test
    void igmpSnoopingQuerier() throws Exception {
        ONode list = TestApp.call("GET", "/ac/api/v1/igmpquerier/list?siteId=" + siteId, session, null).get("querier");
        assertEquals(4, list.count());
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/igmpquerier/update", "[{\"serial\":\"J17SW01\",\"vlanId\":18,"
                + "\"electionParticipate\":true,\"snoopQuerierAddr\":\"10.18.0.2\"},{\"serial\":\"J17SW02\",\"vlanId\":18,"
                + "\"electionParticipate\":true,\"snoopQuerierAddr\":\"10.18.0.3\"}]")));
        assertEquals("10.18.0.3", ONode.load(sw2.stored("/api/v1/snoop_querier")).get("switchSnoopQuerier").get("snoopQuerierAddr").getString());

        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/igmpquerier/updatePlanQuerier", session,
                TestApp.form("vlanId", "17", "serial", "J17SW02", "siteId", "" + siteId))));
        ONode q1 = ONode.load(sw1.stored("/api/v1/snoop_querier")).get("switchSnoopQuerier");
        assertEquals(17, q1.get("vlanId").getInt());
        assertFalse(q1.get("electionParticipate").getBoolean());
        assertEquals("J17SW02", Config.db1.table("expecting_querier").whereEq("site_id", siteId).andEq("vlanid", 17).selectValue("serial"));
        ONode lock = TestApp.call("GET", "/ac/api/v1/igmpquerier/needLock?siteId=" + siteId + "&vlanId=17", session, null).get("lock");
        assertTrue(lock.get("lock").getBoolean());
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(TestApp.call("POST", "/ac/api/v1/igmpquerier/updatePlanQuerier", session,
                TestApp.form("vlanId", "18", "siteId", "" + siteId))));

        assertEquals(0, TestApp.code(TestApp.call("DELETE", "/ac/api/v1/igmpquerier/deletePlanQuerier?vlanId=17&serial=J17SW02&siteId=" + siteId, session, null)));
        assertFalse(Config.db1.table("expecting_querier").whereEq("site_id", siteId).selectExists());
    }

    /** Row 57: a backup of both switches is created, described, cloned, saved again, exported and deleted; a second backup of the same name is refused. */
    @Test
    void configBackups() throws Exception {
        ONode created = TestApp.call("POST", "/ac/api/v1/configmanagement/create", session,
                TestApp.form("siteId", "" + siteId, "name", "j17-weekly", "description", "first"));
        assertEquals(0, TestApp.code(created));
        assertEquals(ErrorCode.CONFIG_BACKUP_NAME_ALREADY_AVAILABLE.getCode(), TestApp.code(TestApp.call("POST",
                "/ac/api/v1/configmanagement/create", session, TestApp.form("siteId", "" + siteId, "name", "j17-weekly", "description", "again"))));
        long id = backupId("j17-weekly");
        String folder = "site/ConfigManagement/" + siteId + "/j17-weekly/";
        assertTrue(FileUtils.readText(folder + "StartupConfig-M4350-24G4XF-J17SW02.cfg").contains("10.17.0.3"));
        assertTrue(FileUtils.readText(folder + "StartupConfig-M4350-24G4XF-J17SW01.cfg").contains("10.17.0.2"));

        assertEquals(0, TestApp.code(TestApp.call("PUT", "/ac/api/v1/configmanagement/updatedesc", session, TestApp.form("id", "" + id, "description", "second"))));
        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/configmanagement/clone", session,
                TestApp.form("id", "" + id, "name", "j17-copy", "description", "copy"))));
        ONode list = TestApp.call("GET", "/ac/api/v1/configmanagement/list?siteId=" + siteId, session, null).get("backupList");
        assertEquals(2, list.count());
        assertEquals("second", list.get(0).get("description").getString());
        assertEquals(2, Config.db1.table("config_management_device").whereEq("site_id", siteId).andEq("config_management_name", "j17-copy").selectCount());

        sw1.seed("/api/v1/device_name", "{\"deviceName\":{\"name\":\"j17-renamed\"}}");
        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/configmanagement/save", session, TestApp.form("id", "" + id))));
        assertTrue(FileUtils.readText(folder + "StartupConfig-M4350-24G4XF-J17SW01.cfg").contains("j17-renamed"));
        String zip = TestApp.call("POST", "/ac/api/v1/configmanagement/export", session, TestApp.form("id", "" + id)).get("data").get("filename").getString();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile("site/" + zip)) {
            assertEquals(2, z.size());
        }

        assertEquals(0, TestApp.code(TestApp.call("DELETE", "/ac/api/v1/configmanagement/delete?id=" + backupId("j17-copy"), session, null)));
        assertFalse(new File("site/ConfigManagement/" + siteId + "/j17-copy").exists());
        assertFalse(Config.db1.table("config_management").whereEq("site_id", siteId).andEq("name", "j17-copy").selectExists());
    }

    /** Row 58: a backup is restored to both switches and the report follows the restore to its end; a restore without devices is refused. */
    @Test
    void configRestore() throws Exception {
        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/configmanagement/create", session,
                TestApp.form("siteId", "" + siteId, "name", "j17-restore", "description", "before"))));
        long id = backupId("j17-restore");
        sw1.seed("/api/v1/j17_after_backup", "{\"x\":1}");
        sw2.seed("/api/v1/j17_after_backup", "{\"x\":2}");
        ONode eligible = TestApp.call("GET", "/ac/api/v1/configmanagement/restoreEligibleList?id=" + id, session, null)
                .get("data").get("eligibleDeviceList");
        assertEquals(2, eligible.count());
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(json("POST", "/ac/api/v1/configmanagement/restoreBackup", "{\"id\":" + id + "}")));

        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/configmanagement/restoreBackup",
                "{\"id\":" + id + ",\"eligibleDeviceList\":" + eligible.toJson() + "}")));
        ONode report = null;
        for (int i = 0; i < 60; i++) {
            report = TestApp.call("GET", "/ac/api/v1/configmanagement/restoreReport?id=" + id, session, null).get("data").get("restoreReportList");
            if (report.get(0).get("statusCode").getInt() == 108 && report.get(1).get("statusCode").getInt() == 108) {
                break;
            }
            Thread.sleep(500);
        }
        assertEquals(108, report.get(0).get("statusCode").getInt());
        assertEquals(108, report.get(1).get("statusCode").getInt());
        assertEquals("null", sw1.stored("/api/v1/j17_after_backup"));
        assertEquals("null", sw2.stored("/api/v1/j17_after_backup"));
        assertTrue(sw2.stored("/api/v1/snoop_querier").contains("10.17.0.3"));
        assertEquals(0, TestApp.code(TestApp.call("POST", "/ac/api/v1/configmanagement/restoreReportReset", session, null)));
    }

    /** Row 62: a switch image and a smart-switch image are stored with their packages.ini, a wrong file type is refused, then one is removed. */
    @Test
    void manuallyUploadedFirmware() throws Exception {
        ONode stk = multipart("/ac/api/v1/upgrade/manualFirmware", Map.of("fwname", "17.0.1.1", "model", "M4350-24G4XF"),
                "file", "j17.stk", "image-17-a".getBytes());
        ONode bix = multipart("/ac/api/v1/upgrade/manualFirmware", Map.of("fwname", "17.0.2.2", "model", "GS108T17"),
                "file", "j17.bix", "image-17-b".getBytes());
        ONode wrong = multipart("/ac/api/v1/upgrade/manualFirmware", Map.of("fwname", "17.0.3.3", "model", "GS110T17"),
                "file", "j17.stk", "image-17-c".getBytes());
        assertEquals(0, TestApp.code(stk));
        assertEquals(0, TestApp.code(bix));
        assertEquals(ErrorCode.UNSUPORT_FILE_FOMAT.getCode(), TestApp.code(wrong));
        assertEquals("image-17-a", Files.readString(new File("firmware/m4350/manual/manualFirmware.stk").toPath()));
        assertTrue(FileUtils.readText("firmware/m4350/manual/packages.ini").contains("version: v17.0.1.1"));
        assertTrue(FileUtils.readText("firmware/GS108T17/manual/packages.ini").contains("md5sum: " + md5("image-17-b")));
        assertFalse(new File("firmware/GS110T17/manual").exists());

        assertEquals(0, TestApp.code(multipart("/ac/api/v1/upgrade/removeManualFirmware", Map.of("model", "GS108T17"), null, null, null)));
        assertFalse(new File("firmware/GS108T17/manual/manualFirmware.bix").exists());
        assertFalse(new File("firmware/GS108T17/manual/packages.ini").exists());
        assertTrue(new File("firmware/m4350/manual/manualFirmware.stk").exists());
    }

    /**
     * Row 63: the check reads packages.ini from engage_file_download_url (a server of this test), the chosen
     * installer is downloaded and checked against its md5; a name leaving the download folder is refused.
     * upgradeEngageStart is not called: it would run the installer and end this program.
     */
    @Test
    void controllerSelfUpdate() throws Exception {
        byte[] installer = "installer-17".repeat(100).getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String os : new String[]{"engage-win", "engage-mac"}) {
            String ini = "model: Vendor-Engage\nversion: 17.1.0.0\ntype: release\nmd5sum: " + md5(installer) + "\nsize: "
                    + installer.length + "\nlock: off\n";
            serve(server, "/app/" + os + "/release/packages.ini", ini.getBytes());
            serve(server, "/app/" + os + "/release/Vendor-Engage-17.1.0.0." + (os.endsWith("win") ? "exe" : "dmg"), installer);
        }
        server.start();
        String url = Solon.cfg().getProperty("engage_file_download_url");
        Solon.cfg().setProperty("engage_file_download_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app");
        try {
            ONode check = TestApp.call("GET", "/ac/api/v1/upgrade/upgradeEngageCheck", session, null);
            assertEquals(0, TestApp.code(check));
            ONode mac = check.get("data").get("mac");
            assertTrue(mac.get("engageUpgrade").getBoolean());
            assertTrue(check.get("data").get("win").get("engageUpgrade").getBoolean());
            String name = mac.get("fileName").getString();
            assertEquals("Vendor-Engage-17.1.0.0.dmg", name);

            ONode select = TestApp.call("POST", "/ac/api/v1/upgrade/upgradeEngageSelect", session,
                    TestApp.form("downloadType", "mac", "fileName", name));
            assertEquals(0, TestApp.code(select));
            File dir = new File("site/upgrade/engage-mac/release");
            assertEquals(md5(installer), FileUtils.getFileMD5(new File(dir, name)));
            assertTrue(FileUtils.readText(new File(dir, "packages.ini").getPath()).contains("version: 17.1.0.0"));
            ONode progress = TestApp.call("POST", "/ac/api/v1/upgrade/upgradeEngageProgress", session, TestApp.form("fileName", name));
            assertEquals(100, progress.get("data").get("progress").getInt());

            ONode outside = TestApp.call("POST", "/ac/api/v1/upgrade/upgradeEngageSelect", session,
                    TestApp.form("downloadType", "mac", "fileName", "../" + name));
            assertEquals(ErrorCode.ENGAGE_UPGRADE_FAILED.getCode(), TestApp.code(outside));
            assertTrue(new File(dir, name).exists());
        } finally {
            Solon.cfg().setProperty("engage_file_download_url", url);
            server.stop(0);
        }
    }

    private static long backupId(String name) throws Exception {
        return ((Number) Config.db1.table("config_management").whereEq("site_id", siteId).andEq("name", name).selectValue("id")).longValue();
    }

    private static ONode json(String method, String path, String body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + path))
                .header("User-Agent", TestApp.UA).header("session", session).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return ONode.load(TestApp.http.send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, x -> {
            x.sendResponseHeaders(200, "HEAD".equals(x.getRequestMethod()) ? -1 : body.length);
            try (OutputStream o = x.getResponseBody()) {
                if (!"HEAD".equals(x.getRequestMethod())) {
                    o.write(body);
                }
            }
        });
    }

    private static String md5(Object text) throws Exception {
        byte[] b = text instanceof String ? ((String) text).getBytes(StandardCharsets.UTF_8) : (byte[]) text;
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(b));
    }

    /** Posts a multipart form: the fields, and one file part when fileField is given. */
    private static ONode multipart(String path, Map<String, String> fields, String fileField, String fileName, byte[] content)
            throws Exception {
        String b = "----j17" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n" + f.getValue() + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (fileField != null) {
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + path))
                .header("User-Agent", TestApp.UA).header("session", session)
                .header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build();
        return ONode.load(TestApp.http.send(req, HttpResponse.BodyHandlers.ofString()).body());
    }
}
