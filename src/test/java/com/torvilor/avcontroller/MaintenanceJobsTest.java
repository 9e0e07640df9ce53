package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noear.snack.ONode;
import org.noear.solon.Solon;
import stubs.StandInDevice;

/** DHCP, IGMP querier, config backups, firmware upgrades, self-update and tech-support jobs. */
class MaintenanceJobsTest {
    static String session;
    static long siteId;
    static StandInDevice sw1, sw2;

    /** A site of this class with two stand-in M4350 switches added to it; sw1 is the DHCP server of its VLANs. */
    @BeforeAll
    static void start() throws Exception {
        session = TestApp.setUp();
        assertEquals(0, code(post("site/add", "siteName", "J17 Maintenance", "sitePassword", TestApp.ui(TestApp.SITE_PASSWORD),
                "siteDesc", "a test site", "networkType", "1", "ipAddress", "127.0.0.1", "networkInterface", "lo")));
        siteId = id("site", "site_name", "J17 Maintenance");
        sw1 = device("127.0.17.2", "J17SW01", 3, "10.17.0.2");
        sw2 = device("127.0.17.3", "J17SW02", 1, "10.17.0.3");
    }

    /** Removes this class's site with its devices, backups and upgrade groups, and stops the switches. */
    @AfterAll
    static void stop() throws Exception {
        assertEquals(0, code(delete("site/delete?id=" + siteId)));
        for (StandInDevice d : new StandInDevice[]{sw1, sw2}) {
            if (d != null) {
                d.stop();
            }
        }
    }

    /** Starts a switch with the site password, DHCP type dhcpType, VLANs 1, 17, 18 and their IGMP queriers; adds it. */
    private static StandInDevice device(String ip, String serial, int dhcpType, String vlanIp) throws Exception {
        StandInDevice d = StandInDevice.start(ip, "switch", "M4350-24G4XF", serial, "02:17:00:00:00:0" + ip.substring(9), "14.0.2.30")
                .password(TestApp.SITE_PASSWORD)
                .seed("/api/v1/vlan_dhcp", ("{'vlanDhcp':{'dhcpType':" + dhcpType + "}}").replace('\'', '"'))
                .seed("/api/v1/vlan_list", ("{'switchConfigVlan':[{'vlanId':1,'management':true,'ipAddr':'N/A'},"
                        + "{'vlanId':17,'ipAddr':'10.17.0.1','ipMask':'255.255.255.0'},"
                        + "{'vlanId':18,'ipAddr':'10.18.0.1','ipMask':'255.255.255.0'}]}").replace('\'', '"'))
                .seed("/api/v1/vlan_ip", "{'vlanRouting':{'ipAddr':'10.17.0.1','ipMask':'255.255.255.0'}}".replace('\'', '"'))
                .seed("/api/v1/snoop_querier", ("{'switchSnoopQuerier':{'mode':true,'version':2,'vlanQuerier':["
                        + "{'vlanId':17,'vlanIpAddr':'" + vlanIp + "','mode':true,'electionParticipate':true},"
                        + "{'vlanId':18,'vlanIpAddr':'0.0.0.0','mode':true,'electionParticipate':false}]}}").replace('\'', '"'));
        post("device/preadd", "siteid", "" + siteId, "ip", ip);
        assertEquals(0, code(post("device/add", "ip", ip, "userName", "admin", "siteId", "" + siteId, "inputtype", "2",
                "kickStartUpgrade", "false")));
        return d;
    }

    /** Reservations are added on the VLAN's DHCP server, listed, imported from CSV, deleted and exported. */
    @Test
    void dhcpReservations() throws Exception {
        String two = ("[{'vlan':17,'ip':'10.17.0.10','mac':'02:17:00:00:01:10','host':'cam-1'},"
                + "{'vlan':17,'ip':'10.17.0.11','mac':'02:17:00:00:01:11','host':'cam-2'}]").replace('\'', '"');
        assertEquals(0, code(json("dhcpReservation/add", "{\"serial\":\"J17SW01\",\"reservation\":" + two + "}")));
        ONode list = get("dhcpReservation/list?siteId=" + siteId + "&vlanId=17").get("dhcpserver");
        assertEquals("J17SW01", list.get("server").get("serial").getString());
        assertEquals("cam-2", list.get("reservations").get(1).get("host").getString());

        String csv = "host,MAC address,IP address\r\nmic-1,02:17:00:00:02:01,10.17.0.21\r\n,02:17:00:00:02:02,10.17.0.22\r\n";
        assertEquals(0, code(multipart("dhcpReservation/import", "serial", "J17SW01", "vlanId", "17", "file", file("r.csv", csv))));
        ONode stored = ONode.load(sw1.stored("/api/v1/dhcp_server/reservation")).get("dhcpServerReservation");
        assertEquals(2, stored.count());
        assertEquals("host", stored.get(1).get("host").getString());
        assertEquals("10.17.0.22", stored.get(1).get("ip").getString());
        // a line with fewer than three fields fails the whole file before anything is sent
        assertEquals(ErrorCode.UPLOAD_ERROR.getCode(), code(multipart("dhcpReservation/import", "serial", "J17SW01", "vlanId", "17",
                "file", file("r.csv", "mic-3,02:17:00:00:02:03\r\n"))));
        assertEquals(stored.toJson(), ONode.load(sw1.stored("/api/v1/dhcp_server/reservation")).get("dhcpServerReservation").toJson());

        assertEquals(0, code(json("dhcpReservation/delete", "{\"serial\":\"J17SW01\",\"reservation\":" + two + "}")));
        assertEquals("02:17:00:00:01:11", ONode.load(sw1.stored("/api/v1/dhcp_server/reservation_del"))
                .get("dhcpServerReservation").get(1).get("mac").getString());

        String file = json("dhcpReservation/export", "{\"reservations\":" + two.replace("vlan", "vlanId") + "}")
                .get("data").get("filename").getString();
        assertEquals("host,MAC address,IP address\r\ncam-1,02:17:00:00:01:10,10.17.0.10\r\ncam-2,02:17:00:00:01:11,10.17.0.11\r\n",
                FileUtils.readText("site/" + file));
        String template = get("dhcpReservation/template").get("data").get("filename").getString();
        assertTrue(FileUtils.readText("site/" + template).startsWith("host,MAC address,IP address\r\n"));
    }

    /** Bindings in the VLAN's subnet are listed, exported and cleared; the site's VLAN pools are read. */
    @Test
    void dhcpBindingsAndPools() throws Exception {
        sw1.seed("/api/v1/dhcp_server/bindings", ("{'dhcpBindings':[{'ip':'10.17.0.50','mac':'02:17:00:00:03:50','host':'tv-1',"
                + "'leaseTimeLeft':'00:10:00','type':'Automatic'},{'ip':'10.17.0.51','mac':'02:17:00:00:03:51','host':'tv-2',"
                + "'leaseTimeLeft':'00:20:00','type':'Automatic'},{'ip':'10.18.0.52','mac':'02:17:00:00:03:52','host':'other'}]}")
                .replace('\'', '"'));
        ONode bindings = get("dhcpReservation/bindings?siteId=" + siteId + "&vlanId=17").get("dhcpBindings");
        assertEquals(2, bindings.count());
        assertEquals("tv-2", bindings.get(1).get("host").getString());
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), code(get("dhcpReservation/bindings?siteId=" + siteId + "&vlanId=0")));

        String file = json("bindings/export", "{\"binds\":" + bindings.toJson() + "}").get("data").get("filename").getString();
        assertTrue(FileUtils.readText("site/" + file).endsWith("\r\ntv-2,02:17:00:00:03:51,10.17.0.51,00:20:00,Automatic\r\n"));

        ONode pools = get("site/vlanDhcpPoolRange?siteId=" + siteId).get("allVlansIpslist");
        assertEquals(2, pools.count());
        assertEquals("10.18.0.1", pools.get(1).get("ipAddr").getString());

        // a site without a DHCP server of its own gets no other site's server
        assertEquals(0, code(post("site/add", "siteName", "J17 Annex", "sitePassword", TestApp.ui(TestApp.SITE_PASSWORD),
                "networkType", "1", "ipAddress", "127.0.0.1", "networkInterface", "lo")));
        long annex = id("site", "site_name", "J17 Annex");
        assertTrue(get("dhcpReservation/list?siteId=" + annex + "&vlanId=17").get("dhcpserver").get("server").isNull());
        assertEquals(ErrorCode.NO_DHCP_SERVER_IN_THIS_VLAN.getCode(), code(delete("dhcpReservation/cleanbindings?siteId=" + annex + "&vlanId=17")));
        assertEquals("null", sw1.stored("/api/v1/dhcp_server/bindings_clear"));
        assertEquals(0, code(delete("site/delete?id=" + annex)));

        assertEquals(0, code(delete("dhcpReservation/cleanbindings?siteId=" + siteId + "&vlanId=17")));
        assertEquals(17, ONode.load(sw1.stored("/api/v1/dhcp_server/bindings_clear")).get("dhcpBindingsClear").get(0)
                .get("vlanId").getInt());
    }

    /** Both switches' queriers are listed and set; one is planned as VLAN 17's querier, which turns the other off. */
    @Test
    void igmpSnoopingQuerier() throws Exception {
        assertEquals(4, get("igmpquerier/list?siteId=" + siteId).get("querier").count());
        assertEquals(0, code(json("igmpquerier/update", ("[{'serial':'J17SW01','vlanId':18,'electionParticipate':true,"
                + "'snoopQuerierAddr':'10.18.0.2'},{'serial':'J17SW02','vlanId':18,'electionParticipate':true,"
                + "'snoopQuerierAddr':'10.18.0.3'}]").replace('\'', '"'))));
        assertEquals("10.18.0.3", querier(sw2).get("snoopQuerierAddr").getString());
        // an update for a switch that is not on record, or for none, is not answered as done
        assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(), code(json("igmpquerier/update", "[{\"serial\":\"J17SW09\",\"vlanId\":18,\"electionParticipate\":true}]")));
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), code(json("igmpquerier/update", "[{\"vlanId\":18,\"electionParticipate\":true}]")));

        assertEquals(0, code(post("igmpquerier/updatePlanQuerier", "vlanId", "17", "serial", "J17SW02", "siteId", "" + siteId)));
        assertEquals(17, querier(sw1).get("vlanId").getInt());
        assertFalse(querier(sw1).get("electionParticipate").getBoolean());
        assertTrue(querier(sw2).get("electionParticipate").getBoolean());
        assertEquals("J17SW02", Config.db1.table("expecting_querier").whereEq("site_id", siteId).andEq("vlanid", 17).selectValue("serial"));
        assertTrue(get("igmpquerier/needLock?siteId=" + siteId + "&vlanId=17").get("lock").get("lock").getBoolean());
        assertTrue(get("igmpquerier/list?siteId=" + siteId).toJson().contains("\"expectingQuerier\":true"));
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), code(post("igmpquerier/updatePlanQuerier", "vlanId", "18", "siteId", "" + siteId)));

        assertEquals(0, code(delete("igmpquerier/deletePlanQuerier?vlanId=17&serial=J17SW02&siteId=" + siteId)));
        assertFalse(Config.db1.table("expecting_querier").whereEq("site_id", siteId).selectExists());
    }

    /** A backup of both switches is created, described, cloned, saved again, exported and deleted. */
    @Test
    void configBackups() throws Exception {
        assertEquals(0, code(post("configmanagement/create", "siteId", "" + siteId, "name", "j17-weekly", "description", "first")));
        assertEquals(ErrorCode.CONFIG_BACKUP_NAME_ALREADY_AVAILABLE.getCode(),
                code(post("configmanagement/create", "siteId", "" + siteId, "name", "j17-weekly", "description", "again")));
        long id = backupId("j17-weekly");
        String folder = "site/ConfigManagement/" + siteId + "/j17-weekly/";
        assertTrue(FileUtils.readText(folder + "StartupConfig-M4350-24G4XF-J17SW02.cfg").contains("10.17.0.3"));
        assertTrue(FileUtils.readText(folder + "StartupConfig-M4350-24G4XF-J17SW01.cfg").contains("10.17.0.2"));

        assertEquals(0, code(TestApp.call("PUT", "/ac/api/v1/configmanagement/updatedesc", session,
                TestApp.form("id", "" + id, "description", "second"))));
        assertEquals(0, code(post("configmanagement/clone", "id", "" + id, "name", "j17-copy", "description", "copy")));
        String list = get("configmanagement/list?siteId=" + siteId).get("backupList").toJson();
        assertTrue(list.contains("\"name\":\"j17-copy\"") && list.contains("\"description\":\"second\""), list);
        assertEquals(2, Config.db1.table("config_management_device").whereEq("site_id", siteId)
                .andEq("config_management_name", "j17-copy").selectCount());

        sw1.seed("/api/v1/device_name", "{\"deviceName\":{\"name\":\"j17-renamed\"}}");
        assertEquals(0, code(post("configmanagement/save", "id", "" + id)));
        assertTrue(FileUtils.readText(folder + "StartupConfig-M4350-24G4XF-J17SW01.cfg").contains("j17-renamed"));
        String zip = post("configmanagement/export", "id", "" + id).get("data").get("filename").getString();
        try (ZipFile z = new ZipFile("site/" + zip)) {
            assertEquals(2, z.size());
        }

        assertEquals(0, code(delete("configmanagement/delete?id=" + backupId("j17-copy"))));
        assertFalse(new File("site/ConfigManagement/" + siteId + "/j17-copy").exists());
        assertFalse(Config.db1.table("config_management").whereEq("site_id", siteId).andEq("name", "j17-copy").selectExists());
    }

    /** A backup is restored to both switches; the report follows the restores to their end. */
    @Test
    void configRestore() throws Exception {
        assertEquals(0, code(post("configmanagement/create", "siteId", "" + siteId, "name", "j17-restore", "description", "before")));
        long id = backupId("j17-restore");
        sw1.seed("/api/v1/j17_after_backup", "{\"x\":1}");
        sw2.seed("/api/v1/j17_after_backup", "{\"x\":2}");
        ONode eligible = get("configmanagement/restoreEligibleList?id=" + id).get("data").get("eligibleDeviceList");
        assertEquals(2, eligible.count());
        assertEquals(ErrorCode.PARAM_ERROR.getCode(), code(json("configmanagement/restoreBackup", "{\"id\":" + id + "}")));

        assertEquals(0, code(json("configmanagement/restoreBackup", "{\"id\":" + id + ",\"eligibleDeviceList\":" + eligible.toJson() + "}")));
        // the switches apply the configuration after the 15 s delay the controller asks for
        String report = "";
        for (int i = 0; i < 60 && !report.matches(".*\"statusCode\":108.*\"statusCode\":108.*"); i++) {
            Thread.sleep(500);
            report = get("configmanagement/restoreReport?id=" + id).get("data").get("restoreReportList").toJson();
        }
        assertTrue(report.matches(".*\"statusCode\":108.*\"statusCode\":108.*"), report);
        assertEquals("null", sw1.stored("/api/v1/j17_after_backup"));
        assertEquals("null", sw2.stored("/api/v1/j17_after_backup"));
        assertTrue(sw2.stored("/api/v1/snoop_querier").contains("10.17.0.3"));
        assertEquals(0, code(post("configmanagement/restoreReportReset")));
    }

    /** A group upgrade with the manual image installs it on both switches; a second upgrade of one is refused. */
    @Test
    void firmwareUpgradeTasks() throws Exception {
        manualImage();
        assertEquals(0, code(post("upgrade/groupUpgrade", "siteid", "" + siteId, "model", "M4350-24G4XF", "imagetype", "2",
                "reboottype", "2")));
        long task = ((Number) Config.db1.table("upgrade_task").whereEq("site_id", siteId).andEq("task_type", 3).orderByDesc("id")
                .limit(1).selectValue("id")).longValue();
        ONode details = waitForDetails(task, 2);
        assertEquals(2, details.count());
        assertEquals("17.2.0.1", details.get(0).get("newVersion").getString());
        assertTrue(String.join("", sw1.events()).contains("image1 updated to 17.2.0.1"));
        assertTrue(String.join("", sw2.events()).contains("image1 updated to 17.2.0.1"));
        assertEquals(ErrorCode.DUPLICATE_UPGRADE.getCode(),
                code(post("upgrade/singleUpgrade", "serial", "J17SW01", "imagetype", "2", "reboottype", "2")));

        assertEquals(0, code(post("upgrade/cancel", "taskId", "" + task)));
        assertEquals(8, ((Number) Config.db1.table("upgrade_task").whereEq("id", task).selectValue("status")).intValue());
        assertEquals(2, Config.db1.table("upgrade_task_detail").whereEq("task_id", task).andEq("status", 8).selectCount());
    }

    /** Two upgraded switches wait for reboot; one is rebooted by serial, the other by rebootIfNeed. */
    @Test
    void rebootAfterUpgrade() throws Exception {
        manualImage();
        long[] tasks = new long[2];
        for (int i = 0; i < 2; i++) {
            String serial = "J17SW0" + (i + 1);
            assertEquals(0, code(post("upgrade/singleUpgrade", "serial", serial, "imagetype", "2", "reboottype", "2")));
            tasks[i] = ((Number) Config.db1.table("upgrade_task_detail").whereEq("serial", serial).orderByDesc("id").limit(1)
                    .selectValue("task_id")).longValue();
            waitForDetails(tasks[i], 2);
        }
        ONode reboot = post("upgrade/prereboot", "serial", "J17SW01").get("reboot");
        assertEquals("J17SW01", reboot.get("rebootSingle").getString());
        assertTrue(reboot.get("rebootAll").toJson().contains("J17SW01") && reboot.get("rebootAll").toJson().contains("J17SW02"));

        assertEquals(0, code(post("upgrade/reboot", "serial", "J17SW01")));
        waitForDetails(tasks[0], 3);
        // a serial with no upgrade waiting for reboot is left alone
        assertEquals(0, code(post("upgrade/reboot", "serial", "J17NOSUCH")));
        assertEquals(2, post("upgrade/taskInfo", "taskId", "" + tasks[1]).get("task").get("details").get(0).get("status").getInt());
        assertEquals(0, code(post("upgrade/rebootIfNeed")));
        assertEquals(3, waitForDetails(tasks[1], 3).get(0).get("status").getInt());
        for (int i = 0; i < 50 && !("17.2.0.1".equals(sw1.firmware()) && "17.2.0.1".equals(sw2.firmware())); i++) {
            Thread.sleep(100);
        }
        assertEquals("17.2.0.1", sw1.firmware());
        assertEquals("17.2.0.1", sw2.firmware());
        for (long t : tasks) {
            post("upgrade/cancel", "taskId", "" + t);
        }
    }

    /**
     * With this site current, its M4350 group is listed with the manual image, switched off and on, and scheduled
     * a second ahead; the task checker then starts the group upgrade. A group without devices cannot be scheduled.
     */
    @Test
    void scheduledGroupUpgrades() throws Exception {
        manualImage();
        long main = ComponentManager.currentSiteId;
        TestApp.changeSite(siteId);
        try {
            ONode groups = get("upgrade/grouplist?siteId=" + siteId).get("groups");
            assertEquals(1, groups.count());
            assertEquals("17.2.0.1", groups.get(0).get("manualVersion").getString());
            long id = groups.get(0).get("id").getLong();
            assertEquals(0, code(post("upgrade/active", "id", "" + id, "active", "0")));
            assertEquals(0, ((Number) Config.db1.table("upgrade_group").whereEq("id", id).selectValue("active")).intValue());
            assertEquals(0, code(post("upgrade/active", "id", "" + id, "active", "1")));
            String soon = "" + (System.currentTimeMillis() + 1000);
            Object wax = Config.db1.table("upgrade_group").whereEq("site_id", siteId).andEq("product", "WAX").selectValue("id");
            assertEquals(ErrorCode.NO_DEVICE.getCode(), code(post("upgrade/schedule", "id", "" + wax, "fwtype", "2", "schedule", soon)));

            assertEquals(0, code(post("upgrade/schedule", "id", "" + id, "fwtype", "2", "schedule", soon)));
            assertEquals(11, get("upgrade/grouplist?siteId=" + siteId).get("groups").get(0).get("groupStatus").getInt());
            Object task = null;
            for (int i = 0; i < 60 && task == null; i++) {
                Thread.sleep(250);
                task = Config.db1.table("upgrade_task").whereEq("site_id", siteId).andEq("task_type", 3).andLt("status", 8).selectValue("id");
            }
            assertEquals(2, waitForDetails(((Number) task).longValue(), 2).count());
            assertEquals(0L, ((Number) Config.db1.table("upgrade_group").whereEq("id", id).selectValue("schedule")).longValue());
            post("upgrade/cancel", "taskId", "" + task);
        } finally {
            TestApp.changeSite(main);
        }
    }

    /** A bundle of the controller's log, both switches' tech-support files, the site export and the topology pictures. */
    @Test
    void techSupportBundle() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        List<Object> form = new ArrayList<>(List.of("siteId", "" + siteId, "serial", "J17SW01", "serial", "J17SW02", "username",
                "admin", "issiteconfigurationfile", "true", "istopologyscreenshots", "true", "fileTree", file("tree.png", png.toByteArray()),
                "pdfFile", file("tree.pdf", "%PDF-1.4 j17")));
        assertEquals(ErrorCode.CONTROLLER_LOG_OPTION_REQUIRED.getCode(), code(multipart("support/downloadfiles", form.toArray())));

        form.addAll(List.of("iscontrollerlogfile", "true"));
        ONode bundle = multipart("support/downloadfiles", form.toArray());
        assertEquals(0, code(bundle));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile("site/" + bundle.get("data").get("filename").getString())) {
            z.stream().forEach(e -> names.add(e.getName()));
            String ts = new String(z.getInputStream(z.getEntry("site/TS-M4350-M4350-24G4XF-J17SW02.txt")).readAllBytes());
            assertTrue(ts.contains("serial J17SW02"), ts);
            // the controller's own log, with the lines of this request
            String log = new String(z.getInputStream(z.getEntry("logs/avcontroller.log")).readAllBytes());
            assertTrue(log.contains("http request rec:/ac/api/v1/support/downloadfiles siteId:" + siteId), names.toString());
        }
        assertTrue(names.contains("site/TS-M4350-M4350-24G4XF-J17SW01.txt"), names.toString());
        assertTrue(names.contains("site/J17 Maintenance_topology_treeView.png"), names.toString());
        assertTrue(names.contains("site/J17 Maintenance_topology_treeView.pdf"), names.toString());
        assertTrue(names.stream().anyMatch(n -> n.startsWith("site/J17 Maintenance_") && n.endsWith("_1.zip")), names.toString());
        assertFalse(new File("site/TS-M4350-M4350-24G4XF-J17SW01.txt").exists());
        assertEquals(95, get("support/getProgress").get("data").get("progress").getInt());
    }

    /**
     * The built-in DHCP server: a site of network type 3 on one end of a veth pair is made current, and a DHCP client
     * in a network namespace of this test, on the other end, gets the first addresses of the site's range; an address
     * asked for outside the range is not given.
     */
    @Test
    void builtInDhcpServer() throws Exception {
        TestApp.sh("ip netns del j17dhcp");
        TestApp.sh("ip link del j17h");
        assumeTrue(TestApp.sh("ip netns add j17dhcp") == 0, "no network namespaces here");
        long main = ComponentManager.currentSiteId;
        try {
            for (String c : new String[]{"ip link add j17h type veth peer name j17c", "ip link set j17c netns j17dhcp",
                    "ip addr add 10.17.99.1/24 dev j17h", "ip link set j17h up", "ip netns exec j17dhcp ip link set j17c up",
                    "ip netns exec j17dhcp ip route add default dev j17c",
                    "ip netns exec j17dhcp ip route add broadcast 10.17.99.255 dev j17c table local"}) {
                assertEquals(0, TestApp.sh(c), c);
            }
            assertEquals(0, code(post("site/add", "siteName", "J17 DHCP", "sitePassword", TestApp.ui(TestApp.SITE_PASSWORD),
                    "networkType", "3", "ipAddress", "10.17.99.1", "networkInterface", "j17h", "ipStart", "10.17.99.100",
                    "ipEnd", "10.17.99.110")));
            long dhcpSite = id("site", "site_name", "J17 DHCP");
            assertEquals("24", Config.db1.table("site").whereEq("id", dhcpSite).selectValue("networkmask"));
            TestApp.changeSite(dhcpSite);
            try {
                assertEquals("ACK 10.17.99.100 255.255.255.0 10.17.99.1", dhcpClient("02:17:00:00:99:01", "0.0.0.0"));
                assertEquals("ACK 10.17.99.101 255.255.255.0 10.17.99.1", dhcpClient("02:17:00:00:99:02", "10.17.99.200"));
                assertEquals("ACK 10.17.99.100 255.255.255.0 10.17.99.1", dhcpClient("02:17:00:00:99:01", "0.0.0.0"));
            } finally {
                TestApp.changeSite(main);
                assertEquals(0, code(delete("site/delete?id=" + dhcpSite)));
            }
        } finally {
            TestApp.sh("ip netns del j17dhcp");
            TestApp.sh("ip link del j17h");
        }
    }

    /** A switch image and a smart-switch image are stored with their packages.ini, then one is removed. */
    @Test
    void manuallyUploadedFirmware() throws Exception {
        String fw = Constants.firmware_workdir + "/";
        assertEquals(0, code(multipart("upgrade/manualFirmware", "fwname", "17.0.1.1", "model", "M4350-24G4XF",
                "file", file("j17.stk", "image 17.0.1.1"))));
        assertEquals(0, code(multipart("upgrade/manualFirmware", "fwname", "17.0.2.2", "model", "GS108T17",
                "file", file("j17.bix", "image 17.0.2.2"))));
        // a smart switch takes .bix images only
        assertEquals(ErrorCode.UNSUPORT_FILE_FOMAT.getCode(), code(multipart("upgrade/manualFirmware", "fwname", "17.0.3.3",
                "model", "GS110T17", "file", file("j17.stk", "image 17.0.3.3"))));
        assertEquals("image 17.0.1.1", FileUtils.readText(fw + "m4350/manual/manualFirmware.stk"));
        assertTrue(FileUtils.readText(fw + "m4350/manual/packages.ini").contains("version: v17.0.1.1"));
        assertTrue(FileUtils.readText(fw + "GS108T17/manual/packages.ini").contains("md5sum: " + md5("image 17.0.2.2".getBytes())));
        assertFalse(new File(fw + "GS110T17/manual").exists());

        assertEquals(0, code(multipart("upgrade/removeManualFirmware", "model", "GS108T17")));
        assertFalse(new File(fw + "GS108T17/manual/manualFirmware.bix").exists());
        assertFalse(new File(fw + "GS108T17/manual/packages.ini").exists());
        assertTrue(new File(fw + "m4350/manual/manualFirmware.stk").exists());
    }

    /**
     * The check reads packages.ini from engage_file_download_url (a server of this test), the chosen installer is
     * downloaded and checked against its md5; a name leaving the download folder is refused, and so is a check when the
     * server is gone. upgradeEngageStart is not called: it would run the installer and end this program.
     */
    @Test
    void controllerSelfUpdate() throws Exception {
        byte[] installer = "installer-17".repeat(100).getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String os : new String[]{"engage-win", "engage-mac"}) {
            serve(server, "/app/" + os + "/release/packages.ini", ("model: Vendor-Engage\nversion: 17.1.0.0\ntype: release\nmd5sum: "
                    + md5(installer) + "\nsize: " + installer.length + "\nlock: off\n").getBytes());
            serve(server, "/app/" + os + "/release/Vendor-Engage-17.1.0.0." + (os.endsWith("win") ? "exe" : "dmg"), installer);
        }
        server.start();
        String url = Solon.cfg().getProperty("engage_file_download_url");
        Solon.cfg().setProperty("engage_file_download_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/app");
        try {
            ONode check = get("upgrade/upgradeEngageCheck");
            assertEquals(0, code(check));
            assertTrue(check.get("data").get("win").get("engageUpgrade").getBoolean());
            assertTrue(check.get("data").get("mac").get("engageUpgrade").getBoolean());
            String name = check.get("data").get("mac").get("fileName").getString();
            assertEquals("Vendor-Engage-17.1.0.0.dmg", name);

            assertEquals(0, code(post("upgrade/upgradeEngageSelect", "downloadType", "mac", "fileName", name)));
            File dir = new File("site/upgrade/engage-mac/release");
            assertEquals(md5(installer), FileUtils.getFileMD5(new File(dir, name)));
            assertTrue(FileUtils.readText(new File(dir, "packages.ini").getPath()).contains("version: 17.1.0.0"));
            assertEquals(100, post("upgrade/upgradeEngageProgress", "fileName", name).get("data").get("progress").getInt());

            assertEquals(ErrorCode.ENGAGE_UPGRADE_FAILED.getCode(),
                    code(post("upgrade/upgradeEngageSelect", "downloadType", "mac", "fileName", "../" + name)));
            assertTrue(new File(dir, name).exists());
            server.stop(0);
            assertEquals(ErrorCode.ENGAGE_UPGRADE_CHECK_FAILED.getCode(), code(get("upgrade/upgradeEngageCheck")));
        } finally {
            Solon.cfg().setProperty("engage_file_download_url", url);
            server.stop(0);
        }
    }

    /** Uploads the manual image of the M4350 switches; its version, 17.2.0.1, is in its content. */
    private static void manualImage() throws Exception {
        assertEquals(0, code(multipart("upgrade/manualFirmware", "fwname", "17.2.0.1", "model", "M4350-24G4XF",
                "file", file("m4350.stk", "M4350 image 17.2.0.1"))));
    }

    /** Polls taskInfo until every detail of the task has reached the status (at most 10 s); answers the details. */
    private static ONode waitForDetails(long task, int status) throws Exception {
        ONode details = null;
        for (int i = 0; i < 100; i++) {
            details = post("upgrade/taskInfo", "taskId", "" + task).get("task").get("details");
            if (details.count() > 0 && details.ary().stream().allMatch(d -> d.get("status").getInt() >= status)) {
                break;
            }
            Thread.sleep(100);
        }
        return details;
    }

    /** Makes the site current; mDNS cannot start on the loopback interface, which the answer may report. */

    private static ONode querier(StandInDevice d) {
        return ONode.load(d.stored("/api/v1/snoop_querier")).get("switchSnoopQuerier");
    }

    private static long backupId(String name) throws Exception {
        return ((Number) Config.db1.table("config_management").whereEq("site_id", siteId).andEq("name", name).selectValue("id")).longValue();
    }

    private static long id(String table, String column, String value) throws Exception {
        return ((Number) Config.db1.table(table).whereEq(column, value).selectValue("id")).longValue();
    }


    /** Runs DhcpClient in the test's network namespace (a DISCOVER asking for an address, then a REQUEST); answers its line. */
    private static String dhcpClient(String mac, String ask) throws Exception {
        String classes = new File(MaintenanceJobsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder("ip", "netns", "exec", "j17dhcp", ProcessHandle.current().info().command().orElse("java"),
                "-cp", classes, DhcpClient.class.getName(), mac, ask).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /** A DHCP client (RFC 2131, broadcast flag set) run in the namespace of builtInDhcpServer; prints "ACK ip mask server". */
    static final class DhcpClient {
        public static void main(String[] a) throws Exception {
            byte[] mac = HexFormat.ofDelimiter(":").parseHex(a[0]);
            try (DatagramSocket s = new DatagramSocket(68)) {
                s.setBroadcast(true);
                s.setSoTimeout(3000);
                byte[] offer = exchange(s, packet(1, mac, InetAddress.getByName(a[1]).getAddress(), null));
                byte[] ack = exchange(s, packet(3, mac, Arrays.copyOfRange(offer, 16, 20), option(offer, 54)));
                System.out.println((option(ack, 53)[0] == 5 ? "ACK " : "NAK ") + ip(ack, 16) + " " + ip(option(ack, 1), 0) + " "
                        + ip(option(ack, 54), 0));
            }
        }

        private static byte[] packet(int type, byte[] mac, byte[] ask, byte[] server) {
            ByteBuffer b = ByteBuffer.allocate(300);
            b.put(new byte[]{1, 1, 6, 0}).putInt(0x17170000 + (mac[5] & 0xff)).putShort((short) 0).putShort((short) 0x8000);
            b.position(28);
            b.put(mac).position(236);
            b.putInt(0x63825363).put(new byte[]{53, 1, (byte) type, 50, 4}).put(ask);
            if (server != null) {
                b.put(new byte[]{54, 4}).put(server);
            }
            return b.put((byte) 255).array();
        }

        private static byte[] exchange(DatagramSocket s, byte[] request) throws IOException {
            s.send(new DatagramPacket(request, request.length, InetAddress.getByName("255.255.255.255"), 67));
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                s.receive(p);
                byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                if (d[0] == 2 && Arrays.equals(Arrays.copyOfRange(d, 4, 8), Arrays.copyOfRange(request, 4, 8))) {
                    return d;
                }
            }
        }

        private static byte[] option(byte[] d, int code) {
            for (int i = 240; i < d.length && (d[i] & 0xff) != 255; i += d[i] == 0 ? 1 : 2 + (d[i + 1] & 0xff)) {
                if ((d[i] & 0xff) == code) {
                    return Arrays.copyOfRange(d, i + 2, i + 2 + (d[i + 1] & 0xff));
                }
            }
            return new byte[4];
        }

        private static String ip(byte[] d, int at) {
            return (d[at] & 0xff) + "." + (d[at + 1] & 0xff) + "." + (d[at + 2] & 0xff) + "." + (d[at + 3] & 0xff);
        }
    }

    private static ONode get(String path) throws Exception {
        return TestApp.call("GET", "/ac/api/v1/" + path, session, null);
    }

    private static ONode post(String path, String... form) throws Exception {
        return TestApp.call("POST", "/ac/api/v1/" + path, session, form.length == 0 ? null : TestApp.form(form));
    }

    private static ONode delete(String path) throws Exception {
        return TestApp.call("DELETE", "/ac/api/v1/" + path, session, null);
    }

    private static int code(ONode answer) {
        return TestApp.code(answer);
    }

    /** Posts a JSON body. */
    private static ONode json(String path, String body) throws Exception {
        return send(path, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Posts a multipart form of name/value pairs; a value made by file() is a file part. */
    private static ONode multipart(String path, Object... parts) throws Exception {
        String b = "----j17" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i += 2) {
            Object v = parts[i + 1];
            String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"";
            if (v instanceof Object[]) {
                head += "; filename=\"" + ((Object[]) v)[0] + "\"\r\nContent-Type: application/octet-stream";
            }
            out.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(v instanceof Object[] ? (byte[]) ((Object[]) v)[1] : ((String) v).getBytes(StandardCharsets.UTF_8));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(path, "multipart/form-data; boundary=" + b, out.toByteArray());
    }

    private static ONode send(String path, String type, byte[] body) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + "/ac/api/v1/" + path))
                .header("User-Agent", TestApp.UA).header("session", session).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        return ONode.load(TestApp.http.send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static Object[] file(String name, Object content) {
        return new Object[]{name, content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : content};
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, x -> {
            boolean head = "HEAD".equals(x.getRequestMethod());
            x.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream o = x.getResponseBody()) {
                if (!head) {
                    o.write(body);
                }
            }
        });
    }

    private static String md5(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
    }
}
