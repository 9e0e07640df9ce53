package com.torvilor.avcontroller.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torvilor.avcontroller.config.Config;

/**
 * Plain TCP forwarder: every connection accepted on the local port is joined to a new connection
 * to Config.proxyserver:Config.proxyport, with one thread per direction.
 */
public class ProxyServer {

    private static Logger LOG = LoggerFactory.getLogger(ProxyServer.class);

    /** Listens on localPort (all interfaces) and forwards until the server socket fails; blocks the calling thread. */
    public static void start(int localPort) throws IOException {
        try (ServerSocket server = new ServerSocket(localPort)) {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> forward(client), "proxy-" + client.getPort()).start();
            }
        }
    }

    private static void forward(Socket client) {
        Socket target = new Socket();
        try {
            target.connect(new InetSocketAddress(Config.proxyserver, Config.proxyport), 5000);
        } catch (IOException e) {
            LOG.warn("proxy: cannot reach {}:{}: {}", Config.proxyserver, Config.proxyport, e.toString());
            close(client);
            close(target);
            return;
        }
        AtomicInteger open = new AtomicInteger(2);
        new Thread(() -> pump(target, client, open), Thread.currentThread().getName() + "-back").start();
        pump(client, target, open);
    }

    /** Copies from → to; a clean end half-closes to, the last direction (or any error) closes both. */
    private static void pump(Socket from, Socket to, AtomicInteger open) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
            if (open.decrementAndGet() > 0) {
                return;
            }
        } catch (IOException e) {
            // the other direction fails on the closed sockets and ends too
        }
        close(from);
        close(to);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }
}
