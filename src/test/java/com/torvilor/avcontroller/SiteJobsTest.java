package com.torvilor.avcontroller;

import static com.torvilor.avcontroller.TestApp.call;
import static com.torvilor.avcontroller.TestApp.code;
import static com.torvilor.avcontroller.TestApp.form;
import static com.torvilor.avcontroller.TestApp.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.service.MessageService;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.MD5Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.noear.snack.ONode;
import org.noear.solon.Solon;

import stubs.StandInDevice;

/** Set-up wizard, sites, accounts, messages, images, templates, static files. */
class SiteJobsTest {
    static final String API = "/ac/api/v1/";
    static final List<StandInDevice> devices = new CopyOnWriteArrayList<>();

    private static void startAll(StandInDevice... ds) throws Exception {
        List<Future<StandInDevice>> started = new ArrayList<>();
        for (StandInDevice d : ds) {
            started.add(ForkJoinPool.commonPool().submit((Callable<StandInDevice>) d::start));
        }
        for (Future<StandInDevice> f : started) {
            devices.add(f.get());
        }
    }

    @AfterAll
    static void stopDevices() {
        devices.forEach(StandInDevice::stop);
    }

    /** Sends a JSON body, as the UI does for requests with lists. */
    private static ONode json(String path, String session, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + API + path))
                .header("User-Agent", TestApp.UA).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(ONode.stringify(body)));
        if (session != null) {
            b.header("session", session);
        }
        return ONode.load(TestApp.http.send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Sends one file and form fields as multipart/form-data. */
    private static ONode multipart(String path, String session, String fileName, byte[] content, String... fields) throws Exception {
        String boundary = "----sitejobs12";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + API + path))
                .header("User-Agent", TestApp.UA).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
        if (session != null) {
            b.header("session", session);
        }
        return ONode.load(TestApp.http.send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    private static long siteId(String name) throws Exception {
        Object id = Config.db1.table("site").whereEq("site_name", name).selectValue("id", 0L);
        return ((Number) id).longValue();
    }

    /** Adds a site as the UI does and answers its id. */
    private static long addSite(String session, String name) throws Exception {
        ONode r = call("POST", API + "site/add", session, form("siteName", name, "sitePassword", ui("Site#pass12"),
                "siteDesc", "a test site", "networkType", "1", "ipAddress", "127.0.0.1", "networkInterface", "lo"));
        assertEquals(0, code(r), r.toJson());
        assertEquals(siteId(name), r.get("siteId").getLong(), r.toJson());
        return siteId(name);
    }

    @Test
    void siteCrud() throws Exception {
        String s = TestApp.setUp();
        long a = addSite(s, "S12-Alpha");
        long b = addSite(s, "S12-Beta");
        assertTrue(a > 0 && b > 0);
        // each new site gets its default profile and is mapped to the admin
        assertEquals(1L, Config.db1.table("siteprofile").whereEq("site_id", b).andEq("profile_name", "Default").selectCount());
        assertEquals(1L, Config.db1.table("user_site_mapper").whereEq("site_id", b).andEq("user_id", 1).selectCount());

        ONode list = call("GET", API + "site/list?pageSize=100", s, null);
        assertEquals(0, code(list), list.toJson());
        List<String> names = list.get("sites").get("rows").ary().stream().map(n -> n.get("siteName").getString()).toList();
        assertTrue(names.containsAll(List.of("S12-Alpha", "S12-Beta")), names.toString());

        ONode edit = call("POST", API + "site/edit", s, form("id", "" + b, "siteName", "S12-Beta", "siteDesc", "edited",
                "networkType", "1", "ipAddress", "127.0.0.1", "networkInterface", "lo"));
        assertEquals(0, code(edit), edit.toJson());
        assertEquals("edited", Config.db1.table("site").whereEq("id", b).selectValue("site_desc", ""));
        // a second site of the same name is refused
        ONode dup = call("POST", API + "site/add", s, form("siteName", "S12-Alpha", "sitePassword", ui("Site#pass12")));
        assertEquals(ErrorCode.SITE_NAME_DUPLICATE.getCode(), code(dup));
        assertEquals(1L, Config.db1.table("site").whereEq("site_name", "S12-Alpha").selectCount());

        assertEquals(0, code(call("POST", API + "site/modifySiteImage", s, form("siteId", "" + b, "image", "plan12.PNG",
                "abstractBackground", "bg12"))));
        assertEquals("plan12.PNG", Config.db1.table("site").whereEq("id", b).selectValue("image", ""));

        ONode info = call("GET", API + "site/networkInfo?siteId=" + b, s, null);
        assertEquals("127.0.0.1", info.get("engageDetail").get("ipAddress").getString(), info.toJson());

        for (long id : new long[]{a, b}) {
            ONode del = call("DELETE", API + "site/delete?id=" + id, s, null);
            assertEquals(0, code(del), del.toJson());
            assertEquals(0L, Config.db1.table("site").whereEq("id", id).selectCount());
            assertEquals(0L, Config.db1.table("siteprofile").whereEq("site_id", id).selectCount());
            assertEquals(0L, Config.db1.table("user_site_mapper").whereEq("site_id", id).selectCount());
        }
    }

    @Test
    void currentAndDefaultSite() throws Exception {
        String s = TestApp.setUp();
        long main = siteId("Main");
        long g = addSite(s, "S12-Gamma");
        try {
            ONode def = call("POST", API + "site/changeDefault", s, form("siteId", "" + g));
            assertEquals(0, code(def), def.toJson());
            assertEquals(1, ((Number) Config.db1.table("site").whereEq("id", g).selectValue("is_default", 0)).intValue());
            assertEquals(0, ((Number) Config.db1.table("site").whereEq("id", main).selectValue("is_default", 0)).intValue());
            assertTrue(Config.db1.table("user_site_mapper").whereEq("user_id", 1).andEq("site_id", g).andEq("is_default", true).selectExists());

            // mDNS cannot start on the loopback test interface, which the answer reports; the site changes all the same
            ONode cur = call("POST", API + "site/changeSite", s, form("siteId", "" + g));
            assertTrue(code(cur) == 0 || code(cur) == ErrorCode.SOME_ERRORS_ON_CHANGESITE.getCode(), cur.toJson());
            assertEquals(g, ComponentManager.currentSiteId);
            // a site that does not exist leaves the default site as it is
            assertEquals(ErrorCode.SITE_NOT_EXISTS.getCode(), code(call("POST", API + "site/changeDefault", s, form("siteId", "987654"))));
            assertEquals(1, ((Number) Config.db1.table("site").whereEq("id", g).selectValue("is_default", 0)).intValue());
        } finally {
            assertEquals(0, code(call("POST", API + "site/changeDefault", s, form("siteId", "" + main))));
            call("POST", API + "site/changeSite", s, form("siteId", "" + main));
        }
        assertEquals(main, ComponentManager.currentSiteId);
        assertTrue(Config.db1.table("user_site_mapper").whereEq("user_id", 1).andEq("site_id", main).andEq("is_default", true).selectExists());
        assertEquals(0, code(call("DELETE", API + "site/delete?id=" + g, s, null)));
    }

    @Test
    void floorPlansPositionsAndLayout() throws Exception {
        String s = TestApp.setUp();
        long p = addSite(s, "S12-Plan");
        ONode add = json("site/addLocation", s, Map.of("siteId", p, "name", "S12-Floor1", "image", "f1.PNG",
                "serials", List.of("S12SN0001", "S12SN0002")));
        assertEquals(0, code(add), add.toJson());
        json("site/addLocation", s, Map.of("siteId", p, "name", "S12-Floor2", "image", "f2.PNG", "serials", List.of()));
        // a second plan of the same name is refused
        assertEquals(ErrorCode.NAME_DUPLICATE.getCode(), code(json("site/addLocation", s, Map.of("siteId", p,
                "name", "S12-Floor1", "image", "f3.PNG", "serials", List.of()))));
        ONode locs = call("GET", API + "site/locations?siteId=" + p, s, null).get("locations");
        assertEquals(2, locs.count(), locs.toJson());
        long floor1 = ((Number) Config.db1.table("site_location").whereEq("site_id", p).andEq("name", "S12-Floor1").selectValue("id", 0L)).longValue();
        assertEquals(2L, Config.db1.table("location_device").whereEq("location_id", floor1).selectCount());

        ONode edit = json("site/editLocation", s, Map.of("siteId", p, "locationId", floor1, "name", "S12-Floor1b",
                "image", "f1b.PNG", "serials", List.of("S12SN0003")));
        assertEquals(0, code(edit), edit.toJson());
        assertEquals("f1b.PNG", Config.db1.table("site_location").whereEq("id", floor1).selectValue("image", ""));
        assertEquals(List.of("S12SN0003"), Config.db1.table("location_device").whereEq("location_id", floor1).selectArray("serial"));
        assertEquals(0, code(call("GET", API + "site/deviceListForLocation?siteId=" + p + "&locationId=" + floor1, s, null)));

        assertEquals(0, code(call("POST", API + "site/setdevicepos", s, form("siteId", "" + p, "serial", "S12SN0003", "x", "10", "y", "20"))));
        assertEquals(0, code(json("site/setdeviceposbatch", s, Map.of("siteId", p, "pos", List.of(
                Map.of("serial", "S12SN0003", "x", 11, "y", 21), Map.of("serial", "S12SN0004", "x", 30, "y", 40))))));
        ONode pos = call("GET", API + "site/getdevicepos?siteId=" + p, s, null).get("pos");
        assertEquals(2, pos.count(), pos.toJson());
        assertEquals(11, ((Number) Config.db1.table("device_pos").whereEq("site_id", p).andEq("serial", "S12SN0003").selectValue("x", 0)).intValue());

        assertEquals(0, code(call("POST", API + "site/topologyView", s, form("siteId", "" + p, "viewMode", "2", "showClients", "1"))));
        assertEquals(0, code(call("POST", API + "site/changeTopologyPreference", s, form("siteId", "" + p, "topologyPreference", "tree"))));
        Map<String, Object> row = Config.db1.table("site").whereEq("id", p).selectMap("topology_view,topology_show_client,topology_preference");
        assertEquals("2/1/tree", row.get("topology_view") + "/" + row.get("topology_show_client") + "/" + row.get("topology_preference"));

        for (ONode l : locs.ary()) {
            assertEquals(0, code(call("POST", API + "site/deleteLocation", s, form("locationId", l.get("id").getString()))));
        }
        assertEquals(0L, Config.db1.table("site_location").whereEq("site_id", p).selectCount());
        assertEquals(0L, Config.db1.table("location_device").whereEq("location_id", floor1).selectCount());
        Config.db1.table("device_pos").whereEq("site_id", p).delete();
        assertEquals(0, code(call("DELETE", API + "site/delete?id=" + p, s, null)));
    }

    /** The topology preference is stored per account; each signed-in account reads back its own. */
    @Test
    void topologyPreferencePerAccount() throws Exception {
        long main = siteId("Main");
        assertEquals(0, code(json("engageUsers/addUserAccount", TestApp.setUp(), account("s12viewer", "MANAGER", "", List.of(), List.of(main), main))));
        String viewer = login("s12viewer", "User#pass12");
        assertEquals(0, code(json("topologyPreference", viewer, Map.of("topologyViewType", 2, "isClientsShownInTopology", true))));
        TestApp.session = login("admin", TestApp.ADMIN_PASSWORD);
        assertEquals(0, code(json("topologyPreference", TestApp.session, Map.of("topologyViewType", 3, "isClientsShownInTopology", false))));
        assertEquals("3/false", preference(TestApp.session));
        viewer = login("s12viewer", "User#pass12");
        assertEquals("2/true", preference(viewer));
        TestApp.session = login("admin", TestApp.ADMIN_PASSWORD);
        long id = ((Number) Config.db1.table("account").whereEq("user_name", "s12viewer").selectValue("id", 0L)).longValue();
        assertTrue(call("DELETE", API + "engageUsers/deleteUserAccount?id=" + id, TestApp.session, null).get("ifDeleted").getBoolean());
    }

    private static String preference(String session) throws Exception {
        ONode p = call("GET", API + "topologyPreference", session, null).get("data");
        return p.get("topologyViewType").getInt() + "/" + p.get("isClientsShownInTopology").getBoolean();
    }

    private static String login(String name, String password) throws Exception {
        return call("POST", API + "login", null, form("userName", name, "password", ui(password))).get("user").get("session").getString();
    }

    @Test
    void siteTimeSettings() throws Exception {
        String s = TestApp.setUp();
        long t = addSite(s, "S12-Time");
        ONode set = json("site/setTimesetting", s, Map.of("siteId", t, "type", 1, "timezone", "UTC+8", "daylight", 1,
                "sntp", List.of(Map.of("server", "127.0.12.2", "priority", 1), Map.of("server", "127.0.12.3", "priority", 2))));
        assertEquals(0, code(set), set.toJson());
        ONode got = call("GET", API + "site/getTimesetting?siteId=" + t, s, null).get("timesetting");
        assertEquals("UTC+8", got.get("timezone").getString(), got.toJson());
        assertEquals(2, got.get("sntp").count());
        assertEquals("127.0.12.3", got.get("sntp").get(1).get("server").getString());
        assertTrue(((String) Config.db1.table("time_setting").whereEq("site_id", t).selectValue("sntpstr", "")).contains("127.0.12.2"));
        // without a site id nothing is stored
        assertEquals(ErrorCode.SITE_ID_IS_REQUIRED.getCode(), code(json("site/setTimesetting", s, Map.of("type", 2, "time", "2030-01-01 00:00:00"))));
        assertEquals(1L, Config.db1.table("time_setting").whereEq("site_id", t).selectCount());
        assertFalse(Config.db1.table("time_setting").whereEq("site_id", 0).selectExists());

        assertEquals(0, code(call("DELETE", API + "site/deleteTimesetting?siteId=" + t, s, null)));
        assertEquals(0L, Config.db1.table("time_setting").whereEq("site_id", t).selectCount());
        assertEquals(0, code(call("DELETE", API + "site/delete?id=" + t, s, null)));
    }

    @Test
    void profileTemplates() throws Exception {
        String s = TestApp.setUp();
        long main = siteId("Main");
        ONode all = call("GET", API + "profile/template/list", s, null).get("templates");
        ONode wizard = call("GET", API + "profile/template/list?siteId=0", null, null).get("templates");
        List<Integer> ids = all.get("rows").ary().stream().map(n -> n.get("id").getInt()).toList();
        List<Integer> wizardIds = wizard.get("rows").ary().stream().map(n -> n.get("id").getInt()).toList();
        assertTrue(ids.containsAll(List.of(101, 161, 401)), ids.toString());
        // the set-up wizard does not offer the Kramer and the split Shure templates
        assertFalse(wizardIds.contains(161) || wizardIds.contains(401));
        assertEquals(ids.size() - 2, wizardIds.size());

        ONode tree = call("GET", API + "profile/template/tree?siteId=" + main, s, null).get("templates");
        assertEquals(101, tree.get("Data").get(0).get("id").getInt(), tree.toJson());
        assertEquals(ids.size(), tree.obj().values().stream().mapToInt(ONode::count).sum());

        assertEquals(0, code(call("GET", API + "profile/checkProfile?siteId=" + main + "&profileTemplateId=101", s, null)));
        // SMPTE needs a device that supports it
        assertEquals(ErrorCode.NO_SMTPE_DEVICE.getCode(),
                code(call("GET", API + "profile/checkProfile?siteId=" + main + "&profileTemplateId=85", s, null)));
    }

    private static Map<String, Object> account(String name, String type, String email, List<Long> guest, List<Long> managed, long def) {
        return Map.of("username", name, "password", ui("User#pass12"), "userType", type, "passwordHint", "",
                "emailAddress", email, "phoneNumber", "", "guestSiteList", guest, "managedSiteList", managed, "defaultSite", def);
    }

    @Test
    void controllerUserAccounts() throws Exception {
        String s = TestApp.setUp();
        long main = siteId("Main");
        assertEquals(0, code(json("engageUsers/addUserAccount", s, account("s12manager", "MANAGER", "m@stage.s12.org", List.of(), List.of(main), main))));
        assertEquals(0, code(json("engageUsers/addUserAccount", s, account("s12guest", "GUEST", "", List.of(main), List.of(), main))));
        // a second account of the same name is refused
        assertEquals(ErrorCode.USER_ACCOUNT_ALREADY_PRESENT.getCode(),
                code(json("engageUsers/addUserAccount", s, account("s12guest", "GUEST", "", List.of(main), List.of(), main))));

        ONode users = call("GET", API + "engageUsers/getEngageUsersInfo", s, null);
        Map<String, ONode> byName = new HashMap<>();
        users.get("users").ary().forEach(u -> byName.put(u.get("username").getString(), u));
        assertEquals("MANAGER", byName.get("s12manager").get("userType").getString(), users.toJson());
        assertEquals("Main", byName.get("s12manager").get("managedSiteList").get("" + main).getString());
        assertEquals("Main", byName.get("s12guest").get("guestSiteList").get("" + main).getString());
        ONode sites = call("GET", API + "engageUsers/getAvailableSites", s, null);
        ONode mainRow = sites.get("data").get("rows").ary().stream().filter(r -> r.get("id").getLong() == main).findFirst().orElseThrow();
        assertTrue(mainRow.toJson().contains("s12manager") && mainRow.toJson().contains("s12guest"), mainRow.toJson());

        long guestId = byName.get("s12guest").get("id").getLong();
        Map<String, Object> upd = new HashMap<>(account("s12guest", "GUEST", "g@s12.org", List.of(main), List.of(), main));
        upd.put("id", guestId);
        upd.put("password", "");
        ONode u = json("engageUsers/updateUserAccount", s, upd);
        assertEquals(0, code(u), u.toJson());
        assertEquals("g@s12.org", Config.db1.table("account").whereEq("id", guestId).selectValue("email_address", ""));

        for (String n : List.of("s12manager", "s12guest")) {
            long id = byName.get(n).get("id").getLong();
            ONode d = call("DELETE", API + "engageUsers/deleteUserAccount?id=" + id, s, null);
            assertTrue(d.get("ifDeleted").getBoolean(), d.toJson());
            assertEquals(0L, Config.db1.table("user_site_mapper").whereEq("user_id", id).selectCount());
        }
        assertEquals(0L, Config.db1.table("account").whereIn("user_name", List.of("s12manager", "s12guest")).selectCount());
    }

    @Test
    void messages() throws Exception {
        String s = TestApp.setUp();
        MessageService service = Solon.context().getBean(MessageService.class);
        service.sendUpgradeFailMessage("S12-dev-1");
        Thread.sleep(5);
        service.sendUpgradeFailMessage("S12-dev-2");
        ONode newest = call("GET", API + "msg/mymsg", s, null).get("msg");
        assertTrue(newest.get("msg").getString().contains("S12-dev-2"), newest.toJson());
        assertEquals(0, code(call("POST", API + "msg/readed", s, form("msgId", newest.get("id").getString()))));
        assertEquals(1, ((Number) Config.db1.table("message").whereEq("id", newest.get("id").getLong()).selectValue("status", 0)).intValue());
        ONode next = call("GET", API + "msg/mymsg", s, null).get("msg");
        assertTrue(next.get("msg").getString().contains("S12-dev-1"), next.toJson());
        // marking a message that does not exist changes nothing
        assertEquals(0, code(call("POST", API + "msg/readed", s, form("msgId", "987654"))));
        assertEquals(0, ((Number) Config.db1.table("message").whereEq("id", next.get("id").getLong()).selectValue("status", 1)).intValue());
        assertEquals(0, code(call("POST", API + "msg/readed", s, form("msgId", next.get("id").getString()))));
        assertEquals(0L, Config.db1.table("message").where("msg LIKE ?", "%S12-dev-%").andEq("status", 0).selectCount());
    }

    private static byte[] image(int w, int h, String format) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Uploads an image and answers its path under images/. */
    private static String upload(String s, String name, byte[] content, String size) throws Exception {
        ONode r = multipart("image/upload", s, name, content, "size", size);
        assertEquals(0, code(r), r.toJson());
        return r.get("image").get("path").getString();
    }

    @Test
    void imageUpload() throws Exception {
        String s = TestApp.setUp();
        String big = upload(s, "plan.png", image(1200, 600, "png"), "middle");
        String small = upload(s, "icon.jpg", image(100, 50, "jpg"), "icon");
        assertTrue(big.endsWith(".PNG") && small.endsWith(".JPG"), big + " " + small);
        BufferedImage b = ImageIO.read(new File("images" + big));
        assertEquals(800, b.getWidth());
        assertEquals(400, b.getHeight());
        assertEquals(100, ImageIO.read(new File("images" + small)).getWidth());
        // only image formats are taken
        ONode bad = multipart("image/upload", s, "notes.txt", "hello".getBytes(StandardCharsets.UTF_8), "size", "small");
        assertEquals(ErrorCode.NOT_ALLOWED_IMAGE_FORMAT.getCode(), code(bad));
        new File("images" + big).delete();
        new File("images" + small).delete();
    }

    @Test
    void staticFilesAndDownloads() throws Exception {
        String[][] files = {{"dist", "s12-index.html"}, {"firmware", "s12/packages.ini"}, {"images", "s12-plan.png"}, {"site", "s12-export.csv"}};
        for (String[] f : files) {
            File file = new File(f[0], f[1]);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "content of " + f[1]);
        }
        TestApp.start();
        for (String[] f : files) {
            HttpResponse<String> r = TestApp.send("GET", "/" + f[1], null, null);
            assertEquals(200, r.statusCode(), f[1]);
            assertEquals("content of " + f[1], r.body());
        }
        assertEquals(404, TestApp.send("GET", "/s12-missing.html", null, null).statusCode());
        for (String[] f : files) {
            new File(f[0], f[1]).delete();
        }
    }

    @Test
    void siteExportAndImport() throws Exception {
        String s = TestApp.setUp();
        long e = addSite(s, "S12-Export");
        String img = upload(s, "floor.png", image(300, 200, "png"), "big").substring(1);
        call("POST", API + "site/modifySiteImage", s, form("siteId", "" + e, "image", img));
        json("site/addLocation", s, Map.of("siteId", e, "name", "S12-ExFloor", "image", img, "serials", List.of("S12SN0011", "S12SN0012")));
        json("site/setdeviceposbatch", s, Map.of("siteId", e, "pos", List.of(Map.of("serial", "S12SN0011", "x", 1, "y", 2),
                Map.of("serial", "S12SN0012", "x", 3, "y", 4))));

        ONode ex = call("GET", API + "site/export?siteId=" + e + "&sitePassword=" + URLEncoder.encode(ui("Exp#pass12"), StandardCharsets.UTF_8), s, null);
        String zip = ex.get("data").get("filename").getString();
        assertTrue(zip.startsWith("S12-Export_") && zip.endsWith(".zip"), ex.toJson());
        HttpResponse<byte[]> download = TestApp.http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + "/" + zip))
                .header("User-Agent", TestApp.UA).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, download.statusCode());

        // the wrong password cannot read the file
        ONode wrong = multipart("site/import", s, zip, download.body(), "password", ui("Not#thepass"));
        assertEquals(ErrorCode.IMPORT_PASS_ERROR.getCode(), code(wrong), wrong.toJson());
        ONode imp = multipart("site/import", s, zip, download.body(), "password", ui("Exp#pass12"));
        assertEquals(0, code(imp), imp.toJson());
        long i = imp.get("siteId").getLong();
        assertTrue(((String) Config.db1.table("site").whereEq("id", i).selectValue("site_name", "")).startsWith("S12-Exportimp"));
        assertEquals(img, Config.db1.table("site").whereEq("id", i).selectValue("image", ""));
        assertEquals(2L, Config.db1.table("device_pos").whereEq("site_id", i).selectCount());
        ONode locs = call("GET", API + "site/locations?siteId=" + i, s, null).get("locations");
        assertEquals("S12-ExFloor", locs.get(0).get("name").getString(), locs.toJson());
        assertEquals(2L, Config.db1.table("location_device").whereEq("location_id", locs.get(0).get("id").getLong()).selectCount());
        assertTrue(Config.db1.table("user_site_mapper").whereEq("site_id", i).andEq("user_id", 1).selectExists());

        long profile = ((Number) Config.db1.table("siteprofile").whereEq("site_id", e).selectValue("id", 0L)).longValue();
        ONode csv = json("site/exportProfile", s, Map.of("siteId", e, "ids", List.of(profile)));
        assertTrue(new File("site", csv.get("data").get("filename").getString()).exists(), csv.toJson());
        ONode nb = json("site/exportNeighbors", s, Map.of("siteId", e, "neighbors", List.of(
                Map.of("switchName", "sw1", "host", "cam-1", "port", "1/0/1", "ipAddress", "127.0.12.11"),
                Map.of("switchName", "sw1", "host", "cam-2", "port", "1/0/2", "ipAddress", "127.0.12.12"))));
        List<String> lines = Files.readAllLines(new File("site", nb.get("data").get("filename").getString()).toPath());
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(2).contains("cam-2"));

        for (long id : new long[]{e, i}) {
            for (ONode l : call("GET", API + "site/locations?siteId=" + id, s, null).get("locations").ary()) {
                call("POST", API + "site/deleteLocation", s, form("locationId", l.get("id").getString()));
            }
            Config.db1.table("device_pos").whereEq("site_id", id).delete();
            assertEquals(0, code(call("DELETE", API + "site/delete?id=" + id, s, null)));
        }
        new File("images", img).delete();
    }

    @Test
    void setupWizard(@TempDir Path home) throws Exception {
        TestApp.setUp();
        // what the wizard run by TestApp.setUp() left: the admin password, one default site, the admin mapped to it
        assertEquals(MD5Utils.stringToHashcode(TestApp.ADMIN_PASSWORD).toUpperCase(),
                Config.db1.table("account").whereEq("user_name", "admin").selectValue("password", ""));
        Map<String, Object> main = Config.db1.table("site").whereEq("site_name", "Main").selectMap("id,is_default,network_type,ip_address,network_interface");
        assertEquals("1/1/127.0.0.1/lo", main.get("is_default") + "/" + main.get("network_type") + "/" + main.get("ip_address") + "/" + main.get("network_interface"));
        assertTrue(Config.db1.table("user_site_mapper").whereEq("user_id", 1).andEq("site_id", main.get("id")).andEq("is_default", true).selectExists());
        assertEquals(0, code(call("GET", API + "init", null, null)));
        assertEquals("2.1.1.6", call("GET", API + "guide/version", null, null).get("version").get("version").getString());
        ONode status = null;
        for (int i = 0; i < 40; i++) {
            status = call("GET", API + "guide/onboardstatus", null, null).get("status");
            if (status.get("done").getBoolean()) {
                break;
            }
            Thread.sleep(500);
        }
        assertEquals(100, status.get("rate").getInt(), status.toJson());
        // once set up, the wizard refuses to run again, also as a site import
        ONode again = multipart("initguide", null, "site.template", "x".getBytes(StandardCharsets.UTF_8),
                "siteType", "1", "userPass", ui("Other#pass1"), "importPass", ui("Other#pass1"));
        assertEquals(ErrorCode.USER_WAS_ONBOARD.getCode(), code(again), again.toJson());
        assertEquals(1L, Config.db1.table("site").whereEq("is_default", 1).selectCount());
        assertEquals(MD5Utils.stringToHashcode(TestApp.ADMIN_PASSWORD).toUpperCase(),
                Config.db1.table("account").whereEq("user_name", "admin").selectValue("password", ""));

        // in a program of its own: switches staged before initguide, one in factory state, one on the site password
        StandInDevice factory = new StandInDevice("127.0.12.6", "switch", "M4250-10G2F-PoE+", "S12SW0006", "0A:12:00:00:00:06", "13.0.4.26");
        StandInDevice onSitePass = new StandInDevice("127.0.12.7", "switch", "M4250-10G2F-PoE+", "S12SW0007", "0A:12:00:00:00:07", "13.0.4.26")
                .password(TestApp.SITE_PASSWORD);
        startAll(factory, onSitePass);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process program = LoginTest.start(home, port);
        try {
            assertEquals(0, code(LoginTest.call(port, "POST", API + "networksetup", null, form("type", "1", "ip", "127.0.0.1", "displayName", "lo"))));
            for (StandInDevice d : List.of(factory, onSitePass)) {
                ONode check = null;
                for (int i = 0; i < 60 && (check == null || code(check) != 0); i++) {
                    Thread.sleep(500);
                    check = LoginTest.call(port, "POST", API + "guide/checkPass", null, form("serial", d.serial, "sitePass", TestApp.SITE_PASSWORD));
                }
                assertEquals(0, code(check), check.toJson());
            }
            String session = LoginTest.call(port, "POST", API + "initguide", null, form("siteType", "0", "userPass", ui(TestApp.ADMIN_PASSWORD),
                    "sitePass", ui(TestApp.SITE_PASSWORD), "siteName", "Main", "networktype", "1", "ipAddress", "127.0.0.1", "displayName", "lo"))
                    .get("user").get("session").getString();
            List<String> online = List.of();
            for (int i = 0; i < 120 && online.size() < 2; i++) {
                Thread.sleep(500);
                online = LoginTest.call(port, "GET", API + "device/list?pageSize=100", session, null).get("switches").get("rows").ary().stream()
                        .filter(r -> r.get("status").getInt() == 1).map(r -> r.get("serial").getString()).sorted().toList();
            }
            assertEquals(List.of("S12SW0006", "S12SW0007"), online);
            assertEquals(TestApp.SITE_PASSWORD, factory.adminPassword());
            assertEquals(TestApp.SITE_PASSWORD, onSitePass.adminPassword());
        } finally {
            program.destroy();
            program.waitFor();
        }
    }

    @Test
    void networkChoiceAndDhcpSetup() throws Exception {
        String s = TestApp.setUp();
        List<String> expected = new ArrayList<>();
        // one entry per IPv4 address of the machine, the loopback left out
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            Collections.list(ni.getInetAddresses()).stream().filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress())
                    .forEach(a -> expected.add(ni.getDisplayName() + " " + a.getHostAddress()));
        }
        ONode nics = call("GET", API + "networkinterface", null, null).get("interfaces");
        assertEquals(expected.stream().sorted().toList(), nics.ary().stream().map(n -> n.get("displayName").getString() + " " + n.get("ip").getString()).sorted().toList(), nics.toJson());
        ONode range = call("GET", API + "guide/iprange?ip=10.12.0.7", null, null).get("range");
        assertEquals("10.12.0.100-10.12.0.250", range.get("start").getString() + "-" + range.get("end").getString());
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), code(call("GET", API + "guide/iprange?ip=10.12.0", null, null)));

        long main = siteId("Main");
        try {
            assertEquals(0, code(call("POST", API + "networksetup", null, form("type", "1", "ip", "127.0.0.1", "displayName", "lo"))));
            assertEquals("lo", ComponentManager.currentSite.getNetworkInterface());
            assertEquals(1, ComponentManager.currentSite.getNetworkType());
            // the built-in DHCP server needs a valid address range
            assertEquals(ErrorCode.PARAM_ERROR.getCode(), code(call("POST", API + "networksetup", null,
                    form("type", "3", "ip", "127.0.0.1", "displayName", "lo", "begin", "127.0.0.100", "end", "127.0.0"))));
        } finally {
            call("POST", API + "site/changeSite", s, form("siteId", "" + main));
        }
        assertEquals(main, ComponentManager.currentSiteId);
    }

    @Test
    void wizardStagesProfiles() throws Exception {
        TestApp.setUp();
        call("DELETE", API + "guide/cleantmpdevice", null, null);
        ONode video = json("guide/addTmpProfile", null, Map.of("profileName", "S12-Video", "profileTemplateId", 181, "vlanId", 12, "color", "#120012"));
        assertEquals(0, code(video), video.toJson());
        assertEquals(0, code(json("guide/addTmpProfile", null, Map.of("profileName", "S12-Audio", "profileTemplateId", 41, "vlanId", 13, "color", "#130013"))));
        // a second profile of the same name is refused
        assertEquals(ErrorCode.DUPLICATE_NAME.getCode(), code(json("guide/addTmpProfile", null, Map.of("profileName", "S12-Video", "profileTemplateId", 181, "vlanId", 14, "color", "#140014"))));
        ONode rows = call("GET", API + "guide/tmpProfilelist?pageSize=50", null, null).get("profiles").get("rows");
        Map<String, ONode> byName = new HashMap<>();
        rows.ary().forEach(r -> byName.put(r.get("profileName").getString(), r));
        assertTrue(byName.keySet().containsAll(List.of("S12-Video", "S12-Audio")), byName.keySet().toString());
        assertEquals("Video", byName.get("S12-Video").get("templateName").getString());
        assertEquals(12, byName.get("S12-Video").get("vlans").get(0).get("vlanId").getInt());

        long audio = byName.get("S12-Audio").get("id").getLong();
        ONode edit = json("guide/editTmpProfile", null, Map.of("id", audio, "profileName", "S12-Dante", "profileTemplateId", 41, "vlanId", 13,
                "color", "#130013", "vlans", List.of(Map.of("vlanId", 13, "vlanType", 11))));
        assertEquals(0, code(edit), edit.toJson());
        assertEquals("S12-Dante", Config.db1.table("siteprofile").whereEq("id", audio).selectValue("profile_name", ""));
        assertEquals(0, code(call("DELETE", API + "guide/deleteTmpProfile?profileId=" + audio, null, null)));
        assertEquals(0L, Config.db1.table("siteprofile").whereEq("id", audio).selectCount());
        assertEquals(0, code(call("DELETE", API + "guide/cleantmpdevice", null, null)));
        assertEquals(0L, Config.db1.table("siteprofile").whereEq("site_id", 0).selectCount());
    }

    @Test
    void wizardStagesDevicesAndVerifiesPasswords() throws Exception {
        String s = TestApp.setUp();
        String sitePass = "Wiz#pass12";
        // started side by side: each stand-in makes its own TLS key first
        startAll(new StandInDevice("127.0.12.2", "switch", "M4250-10G2F-PoE+", "S12SW0001", "0A:12:00:00:00:01", "13.0.4.26"),
                new StandInDevice("127.0.12.3", "switch", "M4250-10G2F-PoE+", "S12SW0002", "0A:12:00:00:00:02", "13.0.4.26").password(sitePass)
                        .seed("/api/v1/profile/list", "{\"profileList\":[{\"name\":\"S12-Cams\",\"profileType\":\"Video\",\"color\":\"#200020\",\"vlanId\":20,"
                                + "\"vlans\":[{\"vlanId\":20,\"vlanType\":11,\"static\":true}]},{\"name\":\"S12-Mics\",\"profileType\":\"Audio Dante\",\"color\":\"#300030\","
                                + "\"vlanId\":30,\"vlans\":[{\"vlanId\":30,\"vlanType\":11,\"static\":true}]}]}"),
                new StandInDevice("127.0.12.4", "switch", "M4250-10G2F-PoE+", "S12SW0003", "0A:12:00:00:00:03", "13.0.4.26").password("Own#pass12"),
                new StandInDevice("127.0.12.5", "switch", "MS108EUP", "S12SS0001", "0A:12:00:00:00:05", "1.0.1.4"));
        long main = siteId("Main");
        try {
            // choosing the interface in the wizard restarts the search, which finds the devices
            assertEquals(0, code(call("POST", API + "networksetup", null, form("type", "1", "ip", "127.0.0.1", "displayName", "lo"))));
            List<String> found = List.of();
            for (int i = 0; i < 40 && !found.containsAll(List.of("S12SW0001", "S12SW0002", "S12SW0003", "S12SS0001")); i++) {
                Thread.sleep(500);
                found = call("GET", API + "guide/discovery/list?pageSize=100", null, null).get("switches").get("rows").ary().stream()
                        .map(n -> n.get("sn").getString()).toList();
            }
            assertTrue(found.containsAll(List.of("S12SW0001", "S12SW0002", "S12SW0003", "S12SS0001")), found.toString());

            ONode a = call("POST", API + "guide/checkPass", null, form("serial", "S12SW0001", "sitePass", sitePass));
            assertEquals(1, a.get("check").get("defaultPassword").getInt(), a.toJson());
            // asking again, as a user going back a step does, keeps the one staged row
            assertEquals(0, code(call("POST", API + "guide/checkPass", null, form("serial", "S12SW0001", "sitePass", sitePass))));
            assertEquals(1L, Config.db1.table("guidedevice").whereEq("serial", "S12SW0001").selectCount());
            ONode b = call("POST", API + "guide/checkPass", null, form("serial", "S12SW0002", "sitePass", sitePass));
            assertEquals(1, b.get("check").get("sitePassword").getInt(), b.toJson());
            // the profiles of a device that already has the site password are staged for the site
            assertEquals(List.of("S12-Cams", "S12-Mics"), Config.db1.table("siteprofile").whereEq("site_id", 0).andEq("source", "S12SW0002")
                    .orderBy("vlan_id").selectArray("profile_name"));
            // a device with a password of its own must be given it
            ONode c = call("POST", API + "guide/checkPass", null, form("serial", "S12SW0003", "sitePass", sitePass));
            assertEquals(1, c.get("check").get("needInputPsd").getInt(), c.toJson());
            assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(), code(call("POST", API + "guide/checkPass", null, form("serial", "S12SW9999", "sitePass", sitePass))));
            ONode added = call("POST", API + "guide/addTmpDevice", null, form("sn", "S12SW0003", "password", "Own#pass12", "deviceType", "Switch"));
            assertEquals(0, code(added), added.toJson());
            // a smart switch in factory state is staged once the chosen site password suits it
            ONode smart = call("POST", API + "guide/addTmpDevice", null, form("sn", "S12SS0001", "password", "password",
                    "deviceType", "Smartswitch", "sitePwd", ui(sitePass)));
            assertEquals(0, code(smart), smart.toJson());

            ONode staged = call("GET", API + "guide/tmpDeviceList?page=1&pageSize=10", null, null).get("switches");
            assertEquals(List.of("S12SS0001", "S12SW0001", "S12SW0002", "S12SW0003"), staged.get("rows").ary().stream().map(n -> n.get("serial").getString()).sorted().toList(), staged.toJson());
            assertEquals("Own#pass12", Config.db1.table("guidedevice").whereEq("serial", "S12SW0003").selectValue("password", ""));
            assertEquals(0, code(call("DELETE", API + "guide/removeTmpDevice?serial=S12SW0001", null, null)));
            assertFalse(Config.db1.table("guidedevice").whereEq("serial", "S12SW0001").selectExists());
            assertEquals(0, code(call("DELETE", API + "guide/cleantmpdevice", null, null)));
            assertEquals(0L, Config.db1.table("guidedevice").selectCount());
        } finally {
            call("POST", API + "site/changeSite", s, form("siteId", "" + main));
        }
    }
}
