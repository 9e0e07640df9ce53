package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.resourcepool.ssdp.client.SsdpClient;
import io.resourcepool.ssdp.client.SsdpParams;
import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.DiscoveryOptions;
import io.resourcepool.ssdp.model.SsdpClientOptions;
import io.resourcepool.ssdp.model.SsdpRequest;
import io.resourcepool.ssdp.model.SsdpService;
import io.resourcepool.ssdp.model.SsdpServiceAnnouncement;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The SSDP client searches on the loopback interface and hands a responder's reply to its listener. */
class SsdpDiscoveryTest {

    @Test
    void replyReachesListener() throws Exception {
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        BlockingQueue<SsdpService> found = new LinkedBlockingQueue<>();
        try (MulticastSocket responder = new MulticastSocket(1900)) {
            responder.joinGroup(new InetSocketAddress("239.255.255.250", 1900), lo);
            responder.setSoTimeout(5000);
            SsdpClient client = SsdpClient.create();
            client.appointInterface(lo);
            SsdpParams.setBindLocalPort(0);
            client.discoverServices(SsdpRequest.builder().serviceType("urn:test:device:1")
                            .discoveryOptions(DiscoveryOptions.builder().intervalBetweenRequests(1000L).maxWaitTimeSeconds(1).userAgent("test").build()).build(),
                    SsdpClientOptions.builder().disableAutoLookup().disableCache().build(), new DiscoveryListener() {
                        public void onServiceDiscovered(SsdpService service) { found.add(service); }
                        public void onServiceAnnouncement(SsdpServiceAnnouncement announcement) { }
                        public void onFailed(Exception ex) { ex.printStackTrace(); }
                        public void onFailedAndIgnored(Exception ex) { ex.printStackTrace(); }
                    });
            try {
                // the running program may search on loopback too: take this client's search
                DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                String search;
                do {
                    responder.receive(p);
                    search = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                } while (!search.contains("\r\nST: urn:test:device:1\r\n"));
                assertTrue(search.startsWith("M-SEARCH * HTTP/1.1\r\n"), search);
                byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:test:device:1\r\nUSN: uuid:sn-1::urn:test:device:1\r\n"
                        + "LOCATION: https://127.0.0.1:4443/rootDesc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                responder.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                // stand-in devices running on this machine may answer too: wait for this responder's reply
                SsdpService s;
                do {
                    s = found.poll(5, TimeUnit.SECONDS);
                    assertNotNull(s);
                } while (!"127.0.0.1".equals(s.getRemoteIp().getHostAddress()));
                assertEquals("uuid:sn-1::urn:test:device:1", s.getSerialNumber());
                assertEquals("https://127.0.0.1:4443/rootDesc.xml", s.getLocation());
                assertEquals("127.0.0.1", s.getRemoteIp().getHostAddress());
            } finally {
                client.stopDiscovery();
            }
        }
    }
}
