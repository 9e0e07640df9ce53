package com.torvilor.avcontroller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.tftp.TFTPServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A TFTP read request on loopback port 69 gets the firmware file byte for byte. */
class TftpServerTest {

    @Test
    void servesFirmwareFile(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("m4300"));
        String firmwareWorkdir = Constants.firmware_workdir;
        Constants.firmware_workdir = dir.toString();
        try {
            serves(dir);
        } finally {
            Constants.firmware_workdir = firmwareWorkdir;
        }
    }

    private static void serves(Path dir) throws Exception {
        new TFTPServer().init();
        assertTrue(TFTPServer.tftpserverrun);
        // 1536 is a multiple of the block size, so it ends with an empty block
        for (int size : new int[] {1536, 70000}) {
            byte[] data = new byte[size];
            new Random(size).nextBytes(data);
            Files.write(dir.resolve("m4300/fw.stk"), data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TFTPClient client = new TFTPClient();
            client.open();
            try {
                client.receiveFile("/m4300/fw.stk", TFTP.BINARY_MODE, out, InetAddress.getLoopbackAddress(), 69);
            } finally {
                client.close();
            }
            assertArrayEquals(data, out.toByteArray());
            assertEquals(size, TFTPServer.rrq.getFilesize());
        }
    }
}
