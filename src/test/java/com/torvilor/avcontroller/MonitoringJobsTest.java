package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.neighbor.NeighborDiscovery;
import com.torvilor.avcontroller.utils.ErrorCode;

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
import org.junit.jupiter.api.Test;
import org.noear.snack.ONode;
import org.noear.solon.Solon;

import stubs.StandInDevice;

/**
 * Topology and monitoring views over two stand-in switches that hold their
 * ports, neighbors, counters, fiber modules and logs as state: sw1 (J15SW0001) and sw2
 * (J15SW0002) are linked port 1 to port 1, sw1 has a PC on port 2 and is the DHCP server of VLAN 1.
 * Two stand-in access points (J15AP0001, J15AP0002 on 127.0.25.2-3) hold their health figures and logs; they are
 * added to a site of their own ("J15 Wireless", with the global SSID and region the access-point add asks for).
 */
class MonitoringJobsTest {
    static final String SW1 = "J15SW0001", SW2 = "J15SW0002", MODEL = "M4250-10G2F-PoE+", AP1 = "J15AP0001", AP2 = "J15AP0002";
    static String s, site, apSite;
    static StandInDevice sw1, sw2, ap1, ap2;

    @BeforeAll
    static void up() throws Exception {
        s = TestApp.setUp();
        site = String.valueOf((Object) Config.db1.table("site").whereEq("site_name", "Main").selectValue("id", 0));
        sw1 = device("127.0.15.2", SW1, "02:15:00:00:02:00", ports(row(1, 1000, 100, 3, 40), row(2, 500, 0, 7, 1)), 32768)
                .seed("/api/v1/neighbor", lldp(nb(1, "sw2", "02:15:00:00:03:00", "127.0.15.3", "lldp"), nb(2, "pc", "02:15:00:00:99:01", "127.0.15.99", "arp")))
                .seed("/api/v1/vlan_dhcp", "{\"vlanDhcp\":{\"dhcpType\":3}}")
                .seed("/api/v1/vlan_ip", "{\"vlanRouting\":{\"ipAddr\":\"127.0.15.1\",\"ipMask\":\"255.255.255.0\"}}")
                .seed("/api/v1/dhcp_server/reservation", "{\"dhcpServerReservation\":[{\"ip\":\"127.0.15.60\",\"mac\":\"02:15:00:00:60:00\",\"host\":\"dsp\",\"vlanId\":1}]}")
                .seed("/api/v1/dhcp_server/bindings", "{\"dhcpBindings\":[{\"ip\":\"127.0.15.50\",\"mac\":\"02:15:00:00:50:00\",\"host\":\"cam1\"},"
                        + "{\"ip\":\"127.0.15.51\",\"mac\":\"02:15:00:00:51:00\",\"host\":\"\"},{\"ip\":\"10.9.9.9\",\"mac\":\"02:15:00:00:52:00\",\"host\":\"far\"}]}")
                .start();
        sw2 = device("127.0.15.3", SW2, "02:15:00:00:03:00", ports(row(1, 2000, 0, 0, 10), row(2, 900, 0, 0, 2)), 4096)
                .seed("/api/v1/neighbor", lldp(nb(1, "sw1", "02:15:00:00:02:00", "127.0.15.2", "lldp")))
                .seed("/api/v1/vlan_dhcp", "{\"vlanDhcp\":{\"dhcpType\":1}}")
                .start();
        add("127.0.15.2", site);
        add("127.0.15.3", site);
        // the program's neighbor scan (NeighborDiscovery's 60 s timer), run now instead of waiting
        Solon.context().getBean(NeighborDiscovery.class).findallNeighbor(Long.valueOf(site));
        assertEquals(0, TestApp.code(post("/ac/api/v1/site/add", "siteName", "J15 Wireless", "sitePassword", TestApp.ui(TestApp.SITE_PASSWORD),
                "networkType", "1", "ipAddress", "127.0.0.1", "networkInterface", "lo")));
        apSite = String.valueOf((Object) Config.db1.table("site").whereEq("site_name", "J15 Wireless").selectValue("id", 0));
        assertEquals(0, TestApp.code(json("POST", "/ac/api/v1/wireless/configWireless", "{\"siteId\":" + apSite + ",\"wireless\":{\"ssidName\":\"Hall15\","
                + "\"passphrase\":\"hall15pass\"},\"apLocation\":{\"siteId\":" + apSite + ",\"apRegion\":\"EU\",\"apCountry\":\"Germany\",\"apCountryCode\":\"DE\"}}")));
        ap1 = accessPoint("127.0.25.2", "WBE718", AP1, "12", 3);
        ap2 = accessPoint("127.0.25.3", "WBE758", AP2, "40", 7);
        add("127.0.25.2", apSite);
        add("127.0.25.3", apSite);
        // the add answers before the access-point sync ends; the sync leaves them online (status 1)
        for (int i = 0; i < 300 && Config.db1.table("device").whereIn("serial", List.of(AP1, AP2)).andEq("status", 1).selectCount() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2L, Config.db1.table("device").whereIn("serial", List.of(AP1, AP2)).andEq("status", 1).selectCount());
    }

    @AfterAll
    static void down() throws Exception {
        try {
            TestApp.call("POST", "/ac/api/v1/topology/stopLinkPortMonitoring", s, TestApp.form("siteId", site));
            TestApp.call("GET", "/ac/api/v1/topology/watchThreshold?siteId=" + site + "&watch=false", s, null);
            TestApp.call("DELETE", "/ac/api/v1/site/delete?id=" + apSite, s, null);
            for (String sn : new String[]{SW1, SW2}) {
                TestApp.call("DELETE", "/ac/api/v1/device/delete?sn=" + sn, s, null);
            }
        } finally {
            sw1.stop();
            sw2.stop();
            if (ap1 != null) ap1.stop();
            if (ap2 != null) ap2.stop();
        }
    }

    @Test
    void neighborLists() throws Exception {
        List<ONode> mine = mine(get("/ac/api/v1/site/neighbors?siteId=" + site).get("neighbors"));
        assertEquals(3, mine.size());
        ONode link = find(mine, "host", "sw2");
        assertEquals(SW1, link.get("serial").getString());
        assertEquals("Switch", link.get("deviceType").getString());
        assertEquals(1, link.get("clientType").getInt());
        ONode pc = find(mine, "host", "pc");
        assertEquals("127.0.15.99", pc.get("ipAddress").getString());
        assertEquals("SwitchClient", pc.get("deviceType").getString());
        assertEquals(SW2, find(mine, "host", "sw1").get("serial").getString());
        assertEquals(2L, Config.db1.table("siteneighbor").whereEq("serial", SW1).selectCount());

        // VLAN 1: sw1's DHCP bindings in its subnet plus the site neighbors, without the DHCP server itself
        List<ONode> vlan = get("/ac/api/v1/dhcpReservation/vlanNeighbors?siteId=" + site + "&vlanId=1").get("neighbors").ary();
        List<String> ips = new ArrayList<>();
        vlan.forEach(n -> ips.add(n.get("ipAddress").getString()));
        assertTrue(ips.containsAll(List.of("127.0.15.3", "127.0.15.99", "127.0.15.50", "127.0.15.51")), ips.toString());
        assertFalse(ips.contains("127.0.15.2"), ips.toString());
        assertFalse(ips.contains("10.9.9.9"), ips.toString());
        assertEquals("cam1", find(vlan, "ipAddress", "127.0.15.50").get("host").getString());
        assertEquals("host", find(vlan, "ipAddress", "127.0.15.51").get("host").getString());

        assertEquals(ErrorCode.SITE_ID_IS_REQUIRED.getCode(), TestApp.code(get("/ac/api/v1/site/neighbors")));
    }

    @Test
    void topologyMap() throws Exception {
        ONode tree = get("/ac/api/v1/topology?siteId=" + site).get("topology");
        ONode n1 = node(tree, "serial", SW1), n2 = node(tree, "serial", SW2), pc = node(tree, "name", "pc");
        assertNotNull(n1);
        assertNotNull(n2);
        assertTrue(node(n1.get("children"), "serial", SW2) != null || node(n2.get("children"), "serial", SW1) != null);
        assertEquals("127.0.15.99", pc.get("ipAddress").getString());
        assertEquals("1/0/2", pc.get("portStrUsp").getString());

        // the neighbor scan's 60 s timer deletes and saves the site neighbors again, so a line may be missing for a moment
        ONode line = null;
        for (int i = 0; i < 20 && line == null; i++) {
            Thread.sleep(i == 0 ? 0 : 500);
            for (ONode l : get("/ac/api/v1/topology/line?siteId=" + site).get("lines").get("normal").ary()) {
                if (List.of(SW1, SW2).containsAll(List.of(l.get("switch1").get("serial").getString(), l.get("switch2").get("serial").getString()))) {
                    line = l;
                }
            }
        }
        assertNotNull(line);
        assertEquals("1/0/1", line.get("switch1").get("ports").get(0).get("portName").getString());
        assertEquals("1/0/1", line.get("switch2").get("ports").get(0).get("portName").getString());

        assertEquals("[1,20]", get("/ac/api/v1/topology/vlanlist?serial=" + SW1).get("vlan_list").toJson());
        ONode port = get("/ac/api/v1/topology/devicePortInformation?serial=" + SW1 + "&siteId=" + site + "&port=1");
        assertEquals(0, TestApp.code(port));
        assertEquals("1/0/1", port.get("topologyPortInformation").get("llpdRemoteId").getString());
        assertEquals("Root", port.get("topologyPortInformation").get("stpStatus").getString());
        assertEquals("1G", port.get("topologyPortInformation").get("linkSpeed").getString());
        assertEquals("[1,2,11]", get("/ac/api/v1/topology/vlanPortList?serial=" + SW1 + "&vlanId=1").get("vlanPortInformation").toJson());

        // a port with nothing connected has no port information
        assertEquals(ErrorCode.PORT_INFORMATION_IS_NOT_AVAILABLE.getCode(),
                TestApp.code(get("/ac/api/v1/topology/devicePortInformation?serial=" + SW1 + "&siteId=" + site + "&port=11")));
    }

    @Test
    void linkThresholdsAndAlerts() throws Exception {
        ONode set = json("POST", "/ac/api/v1/topology/setLinkThreshold", "{\"siteId\":" + site + ",\"maxPacket\":2,\"maxPhysical\":0,\"maxBandwidth\":30}");
        assertEquals(0, TestApp.code(set));
        assertEquals(30, get("/ac/api/v1/topology/getLinkThreshold?siteId=" + site).get("linkthresold").get("maxBandwidth").getInt());
        // sw1 port 1: 100 drops of the 2000 packets sw2 sent on the link (5 % > 2 %), 40 % rx load (> 30 %)
        Map<String, Object> p1 = Config.db1.table("thresold_crossed_ports").whereEq("serial", SW1).andEq("port", 1).selectMap("*");
        assertEquals(1, ((Number) p1.get("IN_DROP_PKTS_CROSSED")).intValue());
        assertEquals(1, ((Number) p1.get("RX_BW_UTIL_CROSSED")).intValue());
        assertEquals(0, ((Number) p1.get("RX_ERROR_CROSSED")).intValue());
        Map<String, Object> p2 = Config.db1.table("thresold_crossed_ports").whereEq("serial", SW2).andEq("port", 1).selectMap("*");
        assertEquals(0, ((Number) p2.get("THRESHOLD_CROSSED")).intValue());

        List<ONode> crossed = mine(get("/ac/api/v1/topology/getLinkThresholdCrossed?siteId=" + site).get("thresoldCrossed"));
        assertEquals(1, crossed.size());
        assertEquals("1/0/1", crossed.get(0).get("portUsp").getString());

        ONode table = json("POST", "/ac/api/v1/topology/singleLinkMonitoring?siteId=" + site,
                "{\"devices\":[\"" + SW1 + "\",\"" + SW2 + "\"],\"devicePortsList\":{\"" + SW1 + "\":[\"1\"],\"" + SW2 + "\":[\"1\"]},\"lag\":false}");
        assertEquals(0, TestApp.code(table));
        assertEquals(100, find(table.get("singleLinkWatchTable").ary(), "serial", SW1).get("rxPacketDrop").getInt());
        assertEquals(10, find(table.get("singleLinkWatchTable").ary(), "serial", SW2).get("rxBitratePercent").getInt());
        assertEquals(0, TestApp.code(get("/ac/api/v1/topology/watchThreshold?siteId=" + site + "&watch=true")));
        assertEquals(0, TestApp.code(get("/ac/api/v1/topology/watchThreshold?siteId=" + site + "&watch=false")));

        // one of the two link ends is not in the site
        ONode bad = json("POST", "/ac/api/v1/topology/singleLinkMonitoring?siteId=" + site,
                "{\"devices\":[\"" + SW1 + "\",\"J15NOPE\"],\"devicePortsList\":{\"" + SW1 + "\":[\"1\"],\"J15NOPE\":[\"1\"]},\"lag\":false}");
        assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(), TestApp.code(bad));
    }

    @Test
    void portWatchTable() throws Exception {
        for (String p : new String[]{"1", "2"}) {
            assertEquals(0, TestApp.code(post("/ac/api/v1/topology/addToPortsMonitorTable", "siteId", site, "deviceSerial", SW1, "portId", p)));
        }
        assertEquals(0, TestApp.code(post("/ac/api/v1/topology/startPortsMonitor", "siteId", site, "deviceSerial", SW1)));
        try {
            for (int i = 0; i < 100 && Config.db1.table("ports_watch").whereEq("switch_serial", SW1).andIn("port_name", List.of("1/0/1", "1/0/2")).selectCount() < 2; i++) {
                Thread.sleep(100);
            }
        } finally {
            assertEquals(0, TestApp.code(post("/ac/api/v1/topology/stopPortsMonitor")));
        }
        List<ONode> rows = get("/ac/api/v1/topology/getPortsMonitorTable?siteId=" + site + "&deviceSerial=" + SW1).get("portsWatchTable").ary();
        assertEquals(2, rows.size());
        ONode r1 = find(rows, "portId", "1"), r2 = find(rows, "portId", "2");
        assertEquals(100, r1.get("rxPacketDrop").getInt());
        assertEquals("sw2", r1.get("host").getString());
        assertEquals("[1,20]", r1.get("vlanIdList").toJson());
        assertEquals(7, r2.get("rxErrors").getInt());
        assertEquals("pc", r2.get("host").getString());

        // resetting port 2 clears its counters on the switch only
        assertEquals(0, TestApp.code(post("/ac/api/v1/topology/resetPort", "siteId", site, "deviceSerial", SW1, "portId", "2")));
        assertEquals(0, rowOf(sw1, 2).get("rxError").getInt());
        assertEquals(100, rowOf(sw1, 1).get("inDropPkts").getInt());
        assertEquals(ErrorCode.ALREADY_PRESENT_IN_MONITORING_TABLE.getCode(),
                TestApp.code(post("/ac/api/v1/topology/addToPortsMonitorTable", "siteId", site, "deviceSerial", SW1, "portId", "1")));

        ONode removed = TestApp.call("DELETE", "/ac/api/v1/topology/removePortsFromMonitorTable?siteId=" + site + "&deviceSerial=" + SW1 + "&portId=2", s, null);
        assertTrue(removed.get("isDeleted").getBoolean());
        assertEquals(1L, Config.db1.table("ports_watch").whereEq("switch_serial", SW1).selectCount());
        sw1.seed("/api/v1/port_statistics", ports(row(1, 1000, 100, 3, 40), row(2, 500, 0, 7, 1)));
    }

    @Test
    void linkPortMonitoring() throws Exception {
        assertEquals(0, TestApp.code(post("/ac/api/v1/topology/addLinkPortToMonitor", "siteId", site, "deviceSerial", SW1, "portName", "1/0/1", "portId", "1")));
        assertEquals(0, TestApp.code(post("/ac/api/v1/topology/addLinkPortToMonitor", "siteId", site, "deviceSerial", SW2, "portName", "1/0/2", "portId", "2")));
        Map<String, Object> stored = Config.db1.table("link_port_monitor").whereEq("serial", SW1).selectMap("*");
        assertEquals(100, ((Number) stored.get("RX_DROPPED_PACKETS")).intValue());
        assertEquals(40, ((Number) stored.get("RX_BW_UTIL")).intValue());

        // the monitor follows what the switch reports
        sw2.seed("/api/v1/port_statistics", ports(row(1, 2000, 0, 0, 10), row(2, 900, 0, 9, 2)));
        assertEquals(0, TestApp.code(post("/ac/api/v1/topology/startLinkPortMonitoring", "siteId", site)));
        try {
            for (int i = 0; i < 50 && Config.db1.table("link_port_monitor").whereEq("serial", SW2).andEq("rx_errors", 9).selectCount() == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            assertEquals(0, TestApp.code(post("/ac/api/v1/topology/stopLinkPortMonitoring", "siteId", site)));
        }
        List<ONode> rows = mine(get("/ac/api/v1/topology/getLinkPortMonitoringData?siteId=" + site).get("data").get("linkPortWatchTable"));
        assertEquals(2, rows.size());
        assertEquals(9, find(rows, "serial", SW2).get("rxErrors").getInt());
        assertEquals("1/0/1", find(rows, "serial", SW1).get("portName").getString());

        long id = find(rows, "serial", SW2).get("id").getLong();
        assertEquals(0, TestApp.code(TestApp.call("DELETE", "/ac/api/v1/topology/deleteLinkPortMonitoring?id=" + id, s, null)));
        assertEquals(0L, Config.db1.table("link_port_monitor").whereEq("serial", SW2).selectCount());
        assertEquals(ErrorCode.DEVICE_NOT_EXISTS.getCode(),
                TestApp.code(post("/ac/api/v1/topology/addLinkPortToMonitor", "siteId", site, "deviceSerial", "J15NOPE", "portName", "1/0/1", "portId", "1")));
        assertEquals(1L, Config.db1.table("link_port_monitor").whereEq("serial", SW1).selectCount());
        sw2.seed("/api/v1/port_statistics", ports(row(1, 2000, 0, 0, 10), row(2, 900, 0, 0, 2)));
    }

    @Test
    void healthDashboard() throws Exception {
        List<ONode> all = mine(get("/ac/api/v1/network/switchesHealth?siteId=" + site).get("SwitchHealthDetails"), "serialNumber");
        assertEquals(2, all.size());
        assertEquals(32768, find(all, "serialNumber", SW1).get("stpBridgePriority").getInt());
        assertEquals(4096, find(all, "serialNumber", SW2).get("stpBridgePriority").getInt());
        assertEquals("3 hours, 5 minutes", find(all, "serialNumber", SW2).get("timeSinceTopologyChange").getString());
        assertEquals("02:15:00:00:03:00", find(all, "serialNumber", SW2).get("macAddress").getString());

        ONode filtered = json("POST", "/ac/api/v1/network/switchesHealthFilter?siteId=" + site, filter(""));
        assertEquals(2, mine(filtered.get("SwitchHealthDetails"), "serialNumber").size());

        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(get("/ac/api/v1/network/switchesHealth")));

        ONode aps = get("/ac/api/v1/network/apSwitchHealth?siteId=" + apSite);
        assertEquals(0, TestApp.code(aps), aps.toJson());
        ONode h1 = find(aps.get("Sucessdevices").ary(), "sysSerialNumber", AP1), h2 = find(aps.get("Sucessdevices").ary(), "sysSerialNumber", AP2);
        assertEquals("WBE718", h1.get("switchModel").getString());
        assertEquals("ap-" + AP1, h1.get("apName").getString());
        assertEquals("12", h1.get("stats").get("wlan0").get("channelUtil").getString());
        assertEquals("7", h2.get("radioApStatus").get("wlan1").get("numberOfStations").getString());
        assertEquals("127.0.25.3", h2.get("ipAddress").getString());
        assertFalse(aps.get("faileddevices").toJson().contains("J15AP"), aps.toJson());
    }

    @Test
    void portStatistics() throws Exception {
        List<ONode> rows = mine(get("/ac/api/v1/network/networkStatistics?siteId=" + site).get("networkStatistics"));
        assertEquals(6, rows.size());
        ONode p1 = port(rows, SW1, "1/0/1");
        assertEquals(100, p1.get("inDropPkts").getInt());
        assertEquals(3, p1.get("rxError").getInt());
        assertEquals("[1,20]", p1.get("vlanId").toJson());
        assertEquals(0, port(rows, SW2, "1/0/1").get("inDropPkts").getInt());

        assertEquals(6, mine(json("POST", "/ac/api/v1/network/networkStatisticFilter?siteId=" + site, filter("")).get("networkStatistics")).size());
        // a filter the statistics cannot be read with is answered as an error, not as an empty success
        assertEquals(ErrorCode.UNKONOW_ERROR.getCode(), TestApp.code(json("POST", "/ac/api/v1/network/networkStatisticFilter?siteId=" + site, "{}")));
        List<ONode> one = mine(json("POST", "/ac/api/v1/network/networkStatisticsRefresh?siteId=" + site,
                "{\"swcfglist\":[{\"serial\":\"" + SW2 + "\",\"portusp\":\"1/0/2\"}]}").get("networkStatistics"));
        assertEquals(1, one.size());
        assertEquals(SW2, one.get(0).get("serial").getString());
        assertEquals("1/0/2", one.get(0).get("portusp").getString());

        ONode reset = get("/ac/api/v1/network/reset_port_statistics?siteId=" + site);
        assertEquals(0, TestApp.code(reset));
        assertTrue(reset.get("success").toJson().contains(MODEL));
        assertEquals(0, rowOf(sw1, 1).get("inDropPkts").getInt());
        assertEquals(0, port(mine(get("/ac/api/v1/network/networkStatistics?siteId=" + site).get("networkStatistics")), SW1, "1/0/1").get("inDropPkts").getInt());
        sw1.seed("/api/v1/port_statistics", ports(row(1, 1000, 100, 3, 40), row(2, 500, 0, 7, 1)));
        sw2.seed("/api/v1/port_statistics", ports(row(1, 2000, 0, 0, 10), row(2, 900, 0, 0, 2)));

        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(get("/ac/api/v1/network/reset_port_statistics")));
    }

    @Test
    void fiberModules() throws Exception {
        List<ONode> mods = mine(get("/ac/api/v1/network/fiberModules?siteId=" + site).get("fiberModules"));
        assertEquals(2, mods.size());
        ONode m1 = find(mods, "serial", SW1);
        assertEquals("1/0/11", m1.get("portusp").getString());
        assertEquals("ACME", m1.get("vendorName").getString());
        assertEquals("40.1", m1.get("temperature").getString());
        assertEquals("10G-SR", m1.get("compliance").getString());

        assertEquals(2, mine(json("POST", "/ac/api/v1/network/fiberModuleFilter?siteId=" + site, filter("SFP+")).get("fiberModules")).size());
        List<ONode> one = mine(json("POST", "/ac/api/v1/network/fiberModulesRefresh?siteId=" + site,
                "{\"swcfglist\":[{\"serial\":\"" + SW2 + "\",\"portusp\":\"1/0/11\"}]}").get("fiberModules"));
        assertEquals(1, one.size());
        assertEquals(SW2, one.get(0).get("serial").getString());

        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(get("/ac/api/v1/network/fiberModules")));
    }

    @Test
    void deviceLogs() throws Exception {
        List<ONode> logs = mine(get("/ac/api/v1/network/networkLogs?siteId=" + site).get("networkLogsDetails"));
        assertEquals(2, logs.size());
        assertTrue(find(logs, "serial", SW2).get("event").getString().contains("logged in"));

        assertEquals(0, TestApp.code(post("/ac/api/v1/network/networkLogsClear", "siteId", site)));
        assertTrue(sw1.events().get(0).contains("log cleared"), sw1.events().toString());
        assertTrue(find(mine(get("/ac/api/v1/network/networkLogs?siteId=" + site).get("networkLogsDetails")), "serial", SW1)
                .get("event").getString().contains("log cleared"));
        ONode download = get("/ac/api/v1/network/networkLogDownload?serial=" + SW2);
        assertEquals(0, TestApp.code(download));
        assertTrue(download.get("downloadLog").getString().contains("log cleared"));

        assertEquals(ErrorCode.PARAM_ERROR.getCode(), TestApp.code(get("/ac/api/v1/network/networkLogDownload")));

        // a switch that does not answer is listed among the failures of the clear
        StandInDevice sw3 = device("127.0.15.4", "J15SW0003", "02:15:00:00:04:00", ports(row(1, 1, 0, 0, 1)), 32768).start();
        try {
            add("127.0.15.4", site);
        } finally {
            sw3.stop();
        }
        try {
            assertEquals("[\"J15SW0003\"]", post("/ac/api/v1/network/networkLogsClear", "siteId", site).get("failMsg").toJson());
        } finally {
            TestApp.call("DELETE", "/ac/api/v1/device/delete?sn=J15SW0003", s, null);
        }

        assertTrue(get("/ac/api/v1/network/apClearNetworkLogs?serial=" + AP1).get("status").getBoolean());
        assertTrue(ap1.events().get(0).contains("log cleared"), ap1.events().toString());
        assertTrue(get("/ac/api/v1/network/apDownloadNetworkLogs?serial=" + AP1 + "&saveAsFile=false").get("downloadLog").getString().contains("log cleared"));
        // saved as a file in the program's working directory instead; AP2's log is whole
        String file = get("/ac/api/v1/network/apDownloadNetworkLogs?serial=" + AP2 + "&saveAsFile=true").get("downloadLogFile").getString();
        assertTrue(file.startsWith("WBE758-"), file);
        assertTrue(Files.readString(Path.of(file)).contains("cold start"));
        Files.delete(Path.of(file));
        // a switch is no access point: nothing is cleared
        List<String> before = sw2.events();
        assertFalse(get("/ac/api/v1/network/apClearNetworkLogs?serial=" + SW2).get("status").getBoolean());
        assertEquals(before, sw2.events());
    }

    // ------------------------------------------------------------------ helpers

    /** A stand-in switch of the given model holding ports 1, 2 and fiber port 11, VLANs 1 and 20, STP and an SFP module. */
    private static StandInDevice device(String ip, String serial, String mac, String portStats, int stpPriority) throws Exception {
        StringBuilder cfg = new StringBuilder(), status = new StringBuilder();
        for (int p : new int[]{1, 2, 11}) {
            cfg.append(cfg.length() == 0 ? "" : ",").append("{\"portNum\":").append(p).append(",\"portName\":\"1/0/").append(p)
                    .append("\",\"linkState\":1,\"linkSpeed\":\"1G\",\"vlan\":").append(p == 1 ? "[1,20]" : "[1]").append(",\"powerUsage\":2.5,\"pvid\":1}");
            status.append(status.length() == 0 ? "" : ",").append("{\"portNum\":").append(p).append(",\"portStr\":\"1/0/").append(p).append("\",\"linkState\":1}");
        }
        String sfp = "{\"portName\":\"1/0/11\",\"compliance\":\"10G-SR\",\"possibleSpeedDetected\":\"10G\",\"vendorName\":\"ACME\",\"serialNumber\":\"SFP-" + serial
                + "\",\"temperature\":\"40.1\",\"voltage\":\"3.3\"}";
        return new StandInDevice(ip, "switch", MODEL, serial, mac, "13.0.4.26")
                .seed("/api/v1/port_statistics", portStats)
                .seed("/api/v1/swcfg_port", "{\"switchPortConfig\":{\"unit\":[{\"id\":1,\"slot\":[{\"port\":[" + cfg + "]}]}]}}")
                .seed("/api/v1/swcfg_ports_status", "{\"switchPortStatus\":{\"rows\":[" + status + "]}}")
                .seed("/api/v1/stacking", "{\"stacking\":[{\"unit\":1,\"model\":\"" + MODEL + "\"}]}")
                .seed("/api/v1/sw_lag_cfg", "{\"switchConfigLagGroup\":[]}")
                .seed("/api/v1/vlan_list", "{\"switchConfigVlan\":[{\"vlanId\":1,\"name\":\"default\"},{\"vlanId\":20,\"name\":\"av\"}]}")
                .seed("/api/v1/vlan", "{\"switchConfigVlan\":{\"vlanId\":1,\"assignedUntagPort\":[1,2],\"assignedtagPort\":[11]}}")
                .seed("/api/v1/stp_config", "{\"stp_config\":{\"priority\":" + stpPriority
                        + ",\"designatedRoot\":\"80:00:02:15\",\"timeSinceTopologyChange\":\"3 hour 5 minute\",\"topChanges\":4}}")
                .seed("/api/v1/stp_port_status", "{\"stpPortStatus\":{\"instance\":[{\"vlanList\":[1],\"portList\":[{\"portid\":1,\"role\":\"Root\"}]}]}}")
                .seed("/api/v1/fiber_optics", "{\"fiberOptics\":[" + sfp + "]}")
                .seed("/api/v1/fiber_optics_eeprom", "{\"fiber_optics_eeprom\":[" + sfp + "]}")
                .seed("/api/v1/fiber_optics_diag", "{\"fiber_optics_diag\":[" + sfp + "]}");
    }

    /** A stand-in access point holding its management settings, region (so the add's sync does not restart it) and health figures. */
    private static StandInDevice accessPoint(String ip, String model, String serial, String util, int stations) throws Exception {
        return new StandInDevice(ip, "ap", model, serial, "02:25:00:00:00:0" + ip.charAt(ip.length() - 1), "11.7.0.10")
                .seed("/api/v2/mgmtSettings", "{\"mgmtSettings\":{\"dhcpClientStatus\":\"1\",\"untaggedVlanID\":\"1\",\"managementVlanID\":\"1\",\"ip\":\""
                        + ip + "\",\"mask\":\"255.0.0.0\",\"gw\":\"127.0.0.1\",\"primaryDNS\":\"127.0.0.1\",\"secondaryDNS\":\"127.0.0.1\"}}")
                .seed("/api/v2/countryRegion", "{\"region\":\"EU\",\"sysCountryRegion\":\"DE\"}")
                .seed("/api/v2/apConnectedClients", "{\"system\":{\"basicSettings\":{\"apName\":\"ap-" + serial + "\"},\"monitor\":{\"ipAddress\":\"" + ip
                        + "\",\"sysSerialNumber\":\"" + serial + "\",\"sysVersion\":\"11.7.0.10\",\"DeviceInfo\":{\"UpTime\":\"2 days\"},\"stats\":{\"wlan0\":{\"channelUtil\":\""
                        + util + "\"}},\"radioApStatus\":{\"wlan1\":{\"numberOfStations\":\"" + stations + "\"}}}}}")
                .start();
    }

    /** Port counters of one port, as /api/v1/port_statistics lists them. */
    private static String row(int port, long inPkts, long inDrops, long rxErrors, int rxLoad) {
        return "{\"port\":" + port + ",\"portName\":\"1/0/" + port + "\",\"unit\":1,\"inTotalPkts\":" + inPkts + ",\"outTotalPkts\":1000,\"inDropPkts\":" + inDrops
                + ",\"outDropPkts\":1,\"rxError\":" + rxErrors + ",\"txError\":0,\"rxBwUtil%\":" + rxLoad + ",\"txBwUtil%\":5,\"inBitRate\":\"12.5\",\"outBitRate\":\"7.5\"}";
    }

    private static String ports(String... rows) {
        return "{\"portStatistics\":{\"rows\":[" + String.join(",", rows) + "," + row(11, 800, 0, 0, 2) + "]}}";
    }

    private static String nb(int port, String host, String mac, String ip, String source) {
        return "{\"portNum\":" + port + ",\"portName\":\"1/0/" + port + "\",\"hostName\":\"" + host + "\",\"capabilities\":\"" + ("lldp".equals(source) ? "Bridge" : "-")
                + "\",\"hostMacAddress\":\"" + mac + "\",\"remotePortId\":\"" + ("lldp".equals(source) ? "1/0/1" : "-") + "\",\"vlanId\":1,\"source\":\"" + source
                + "\",\"hostIpAddress\":\"" + ip + "\"}";
    }

    private static String lldp(String... rows) {
        return "{\"lldpRemoteDevice\":{\"rows\":[" + String.join(",", rows) + "]}}";
    }

    private static String filter(String nature) {
        return "{\"switchType\":[\"M4250\"],\"networkLayer\":[],\"interfaceNature\":[" + (nature.isEmpty() ? "" : "\"" + nature + "\"")
                + "],\"interfaceType\":[],\"linkState\":[],\"linkType\":[]}";
    }

    /** Onboards a stand-in by IP (preadd finds it, add logs in with the site password). */
    private static void add(String ip, String site) throws Exception {
        ONode r = null;
        // an add re-initialises discovery, which can drop the next device's discovery row: one more try then
        for (int i = 0; i < 3; i++) {
            post("/ac/api/v1/device/preadd", "ip", ip, "siteid", site);
            r = post("/ac/api/v1/device/add", "ip", ip, "userName", "admin", "siteId", site, "inputtype", "2");
            if (TestApp.code(r) == 0) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("add " + ip + ": " + r.toJson());
    }

    /** The stand-in's stored counters of one port. */
    private static ONode rowOf(StandInDevice d, int port) {
        return find(ONode.load(d.stored("/api/v1/port_statistics")).get("portStatistics").get("rows").ary(), "port", String.valueOf(port));
    }

    private static ONode port(List<ONode> rows, String serial, String usp) {
        for (ONode r : rows) {
            if (serial.equals(r.get("serial").getString()) && usp.equals(r.get("portusp").getString())) {
                return r;
            }
        }
        throw new AssertionError(serial + " " + usp + " not in " + rows);
    }

    private static List<ONode> mine(ONode list) {
        return mine(list, "serial");
    }

    /** The entries of this class's two switches. */
    private static List<ONode> mine(ONode list, String key) {
        List<ONode> out = new ArrayList<>();
        for (ONode n : list.ary()) {
            if (List.of(SW1, SW2).contains(n.get(key).getString())) {
                out.add(n);
            }
        }
        return out;
    }

    private static ONode find(List<ONode> list, String key, String value) {
        for (ONode n : list) {
            if (value.equals(n.get(key).getString())) {
                return n;
            }
        }
        throw new AssertionError(key + "=" + value + " not in " + list);
    }

    /** Depth-first search of a topology tree for the node whose key has the value. */
    private static ONode node(ONode items, String key, String value) {
        for (ONode n : items.ary()) {
            if (value.equals(n.get(key).getString())) {
                return n;
            }
            ONode c = node(n.get("children"), key, value);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private static ONode get(String path) throws Exception {
        return TestApp.call("GET", path, s, null);
    }

    private static ONode post(String path, String... kv) throws Exception {
        return TestApp.call("POST", path, s, kv.length == 0 ? null : TestApp.form(kv));
    }

    private static ONode json(String method, String path, String body) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestApp.port + path))
                .header("User-Agent", TestApp.UA).header("session", s).header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return ONode.load(TestApp.http.send(r, HttpResponse.BodyHandlers.ofString()).body());
    }
}
