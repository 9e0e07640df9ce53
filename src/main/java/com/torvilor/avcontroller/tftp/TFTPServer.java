package com.torvilor.avcontroller.tftp;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.config.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.noear.solon.annotation.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only TFTP server (RFC 1350, blksize option of RFC 2348) on UDP 69 for the files under
 * Constants.firmware_workdir. Switches fetch their images from it during the telnet upgrade.
 * Modes are not converted: every file is sent byte for byte.
 */
@Component
public class TFTPServer {
    private static final Logger LOG = LoggerFactory.getLogger(TFTPServer.class);
    private static final int PORT = 69, TIMEOUT = 3000, TRIES = 5;

    public static volatile boolean tftpserverrun = false;

    /** Progress of the latest read request. */
    public static volatile Rrq rrq = new Rrq("", 0);

    private DatagramSocket socket;

    /** Starts the server once; while it runs, later calls do nothing. */
    public synchronized void init() {
        if (tftpserverrun) {
            return;
        }
        try {
            socket = new DatagramSocket(PORT);
        } catch (IOException e) {
            LOG.error("TFTP server cannot bind UDP port {}", PORT, e);
            return;
        }
        tftpserverrun = Global.tftpstarted = true;
        Thread t = new Thread(this::listen, "tftp-server");
        t.setDaemon(true);
        t.start();
        LOG.info("TFTP server started, root {}", Constants.firmware_workdir);
    }

    private void listen() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                LOG.error("TFTP server receive error", e);
                continue;
            }
            TFTPpacket req = new TFTPpacket(p);
            SocketAddress client = p.getSocketAddress();
            Thread t = new Thread(() -> serve(req, client), "tftp-" + client);
            t.setDaemon(true);
            t.start();
        }
        tftpserverrun = Global.tftpstarted = false;
    }

    /** Answers one request from a new port (the transfer id of the server side). */
    private void serve(TFTPpacket req, SocketAddress client) {
        try (DatagramSocket s = new DatagramSocket()) {
            if (req.length < 4 || req.get(0) != 1) {
                s.send(TFTPpacket.error(4, "Only read requests are served").toDatagram(client));
                return;
            }
            // filename, mode, then option name / value pairs
            List<String> f = new ArrayList<>();
            for (int at = 2; at < req.length; at += f.get(f.size() - 1).length() + 1) {
                f.add(req.get(at, (byte) 0));
            }
            File base = new File(Constants.firmware_workdir).getCanonicalFile();
            File file = new File(base, f.get(0)).getCanonicalFile();
            if (!file.toPath().startsWith(base.toPath()) || !file.isFile()) {
                s.send(TFTPpacket.error(1, "File not found").toDatagram(client));
                return;
            }
            int blk = 512;
            for (int i = 2; i + 1 < f.size(); i += 2) {
                if ("blksize".equalsIgnoreCase(f.get(i)) && f.get(i + 1).matches("\\d{4,5}")) {
                    // The option ack carries a four digit value.
                    blk = Math.min(Integer.parseInt(f.get(i + 1)), 8192);
                }
            }
            blk = blk < 1000 ? 512 : blk;
            TFTPpacket.blksize.set(blk);
            Rrq r = new Rrq(f.get(0), file.length());
            rrq = r;
            LOG.info("TFTP read {} by {}, blksize {}", file, client, blk);
            try (FileInputStream in = new FileInputStream(file)) {
                int block = 0;
                TFTPpacket out = blk != 512 ? new TFTOptionACK(blk) : null;
                while (true) {
                    if (out == null) {
                        out = new TFTPdata(++block, in);
                    }
                    if (!exchange(s, out, block, client)) {
                        LOG.info("TFTP read {} by {} aborted after {} bytes", file, client, r.down);
                        return;
                    }
                    if (out instanceof TFTPdata) {
                        r.down += out.length - 4;
                        if (out.length - 4 < blk) {
                            LOG.info("TFTP read {} by {} done, {} bytes", file, client, r.down);
                            return;
                        }
                    }
                    out = null;
                }
            }
        } catch (IOException e) {
            LOG.error("TFTP transfer to {} failed", client, e);
        }
    }

    /** Sends the packet until the client acknowledges the block; false on error or timeout. */
    private static boolean exchange(DatagramSocket s, TFTPpacket out, int block, SocketAddress client) throws IOException {
        byte[] buf = new byte[1024];
        for (int tries = 0; tries < TRIES; tries++) {
            s.send(out.toDatagram(client));
            long until = System.currentTimeMillis() + TIMEOUT;
            while (System.currentTimeMillis() < until) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.setSoTimeout((int) Math.max(1, until - System.currentTimeMillis()));
                try {
                    s.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (!client.equals(p.getSocketAddress())) {
                    s.send(TFTPpacket.error(5, "Unknown transfer ID").toDatagram(p.getSocketAddress()));
                    continue;
                }
                TFTPpacket in = new TFTPpacket(p);
                if (in.length >= 4 && in.get(0) == 5) {
                    return false;
                }
                // duplicate acks of earlier blocks are ignored, not answered
                if (in.length >= 4 && in.get(0) == 4 && in.get(2) == (block & 0xffff)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** One read request: the file asked for, its size and the bytes acknowledged so far. */
    public static class Rrq {
        private final String fileName;
        private final long filesize;
        private volatile long down;

        Rrq(String fileName, long filesize) {
            this.fileName = fileName;
            this.filesize = filesize;
        }

        public String getFileName() {
            return fileName;
        }

        public long getFilesize() {
            return filesize;
        }

        public long getDown() {
            return down;
        }

        /** Percent of the file acknowledged, 0 while the size is 0. */
        public long getDownrate() {
            return filesize <= 0 ? 0 : down * 100 / filesize;
        }
    }
}
