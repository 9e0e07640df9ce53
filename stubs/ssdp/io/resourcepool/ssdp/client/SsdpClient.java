// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.client;

import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.DiscoveryOptions;
import io.resourcepool.ssdp.model.DiscoveryRequest;
import io.resourcepool.ssdp.model.SsdpClientOptions;
import io.resourcepool.ssdp.model.SsdpService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends M-SEARCH to 239.255.255.250:1900 from the appointed interface, repeated every
 * intervalBetweenRequests, and hands each "200 OK" reply to the listener.
 */
public class SsdpClient {
    private NetworkInterface networkInterface;
    private MulticastSocket socket;
    private ScheduledExecutorService sender;

    public static SsdpClient create() {
        return new SsdpClient();
    }

    /** Search from this interface (its first IPv4 address); without one, the system picks. */
    public void appointInterface(NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    /** Starts searching and returns at once; replies arrive on a background thread. */
    public synchronized void discoverServices(DiscoveryRequest request, SsdpClientOptions options, DiscoveryListener listener) {
        DiscoveryOptions o = request.getDiscoveryOptions();
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: "
                + o.getMaxWaitTimeSeconds() + "\r\nST: " + request.getServiceType() + "\r\n"
                + (o.getUserAgent() == null ? "" : "USER-AGENT: " + o.getUserAgent() + "\r\n") + "\r\n";
        byte[] data = search.getBytes(StandardCharsets.US_ASCII);
        MulticastSocket s;
        try {
            InetAddress local = null;
            if (networkInterface != null) {
                for (InetAddress a : Collections.list(networkInterface.getInetAddresses())) {
                    if (local == null && a instanceof Inet4Address) {
                        local = a;
                    }
                }
            }
            s = new MulticastSocket(new InetSocketAddress(local, SsdpParams.getBindLocalPort()));
            if (networkInterface != null) {
                s.setNetworkInterface(networkInterface);
            }
            s.setTimeToLive(2);
        } catch (IOException e) {
            listener.onFailed(e);
            return;
        }
        socket = s;
        InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
        sender = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ssdp-search");
            t.setDaemon(true);
            return t;
        });
        Runnable send = () -> {
            try {
                s.send(new DatagramPacket(data, data.length, group));
            } catch (IOException e) {
                listener.onFailed(e);
            }
        };
        if (o.getIntervalBetweenRequests() == null) {
            sender.execute(send);
        } else {
            sender.scheduleWithFixedDelay(send, 0, o.getIntervalBetweenRequests(), TimeUnit.MILLISECONDS);
        }
        Thread receiver = new Thread(() -> receive(s, listener), "ssdp-receive");
        receiver.setDaemon(true);
        receiver.start();
    }

    private static void receive(MulticastSocket s, DiscoveryListener listener) {
        byte[] buf = new byte[8192];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
            } catch (IOException e) {
                if (!s.isClosed()) {
                    listener.onFailed(e);
                }
                continue;
            }
            String[] lines = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.ISO_8859_1).split("\r?\n");
            if (!lines[0].matches("(?i)HTTP/1\\.[01] 200.*")) {
                continue;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line : lines) {
                int i = line.indexOf(':');
                if (i > 0) {
                    headers.put(line.substring(0, i).trim().toUpperCase(Locale.ROOT), line.substring(i + 1).trim());
                }
            }
            if (headers.get("USN") == null || headers.get("LOCATION") == null) {
                listener.onFailedAndIgnored(new IOException("SSDP reply without USN or LOCATION from " + p.getAddress()));
                continue;
            }
            listener.onServiceDiscovered(new SsdpService(headers.get("USN"), headers.get("LOCATION"), p.getAddress()));
        }
    }

    public synchronized void stopDiscovery() {
        if (sender != null) {
            sender.shutdownNow();
        }
        if (socket != null) {
            socket.close();
        }
    }
}
