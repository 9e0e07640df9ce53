package com.torvilor.avcontroller.telnet;

import com.torvilor.avcontroller.dto.UpgradeDto;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short-lived telnet sessions to devices: a reachability probe and a scripted console login.
 */
public class TelnetUtil {

    private static Logger LOG = LoggerFactory.getLogger(TelnetUtil.class);

    /**
     * 检查在线状态
     */
    public static boolean checkOnline(String ip) {
        LOG.info("checkOnline   {} ", ip);
        LOG.debug("TelnetUtil checkOnline   {} ", ip);

        boolean online = false;

        try {
            TelnetClient telnetClinet = new TelnetClient();
            // Online means a TCP connect to port 80, or failing that port 4443, succeeds within 2
            // s each, so an offline device costs about 4 s.
            telnetClinet.setConnectTimeout(2000);
            telnetClinet.connect(ip, 80);
            // A failed disconnect is only logged; the port already answered, so the device still
            // counts as online.
            try {
                telnetClinet.disconnect();
            } catch (Exception e) {
                LOG.debug("TelnetUtil checkOnline Exception Error", e);
                LOG.error("TelnetUtil checkOnline Exception Error", e);
            }

            online = true;
        } catch (Exception e) {
            LOG.debug("TelnetUtil checkOnline Exception Error", e);
            LOG.error("TelnetUtil checkOnline Exception Error", e);
        }


        if (online == false) {
            try {
                TelnetClient telnetClinet = new TelnetClient();
                telnetClinet.setConnectTimeout(2000);
                telnetClinet.connect(ip, 4443);
                try {
                    telnetClinet.disconnect();
                } catch (Exception e) {
                    LOG.debug("TelnetUtil checkOnline Exception Error", e);
                    LOG.error("TelnetUtil checkOnline Exception Error", e);
                }

                online = true;
            } catch (Exception e) {
                LOG.debug("TelnetUtil checkOnline Exception Error", e);
                LOG.info("checkOnline fail {} ", ip, e);
            }
        }

        return online;
    }

    /**
     * Applies workaround via Telnet to set boardrev to 1 on the device if its boardid is 10, 11 or 12.
     *
     * @param upgradeDto Contains device IP and credentials.
     * @return true if workaround applied successfully, false otherwise.
     */
    public static boolean applyWorkaroundViaTelnet(UpgradeDto upgradeDto) {
        LOG.info("Starting Telnet session to apply workaround on {}", upgradeDto.getIp());

        TelnetClient telnet = new TelnetClient();
        try {
            telnet.setConnectTimeout(10000); // Set connection timeout to 10s
            telnet.connect(upgradeDto.getIp(), 23);
            telnet.setSoTimeout(10000); // Set socket timeout to 10s
            InputStream in = telnet.getInputStream();
            PrintStream out = new PrintStream(telnet.getOutputStream());

            // Wait for each prompt before sending the next line
            LOG.info("Waiting for User prompt...");
            // readUntil throws if a prompt does not arrive within 5 s, so no further line is
            // sent.
            String output = readUntil(in, "User:");
            out.println(upgradeDto.getUser());
            out.flush();

            LOG.info("Waiting for Password prompt...");
            output = readUntil(in, "Password:");
            out.println(upgradeDto.getPsd());
            out.flush();

            LOG.info("Waiting for login shell prompt...)>");
            output = readUntil(in, ")>");
            out.println("enable");
            out.flush();

            LOG.info("Waiting for privileged shell prompt...)#");
            output = readUntil(in, ")#");
            out.println("debug console");
            out.flush();

            // Wait for shell prompt after entering debug console
            output = readUntil(in, ")#");
            // Enter shell mode and run command before exec
            out.println("shexec (n=`fw_printenv -n boardid`; br=`fw_printenv -n boardrev`; echo 'Before exec: boardid:'$n', boardrev:'$br)");
            out.flush();

            // Wait for shell response
            output = readUntil(in, ")#");
            // The text is all output read since the previous prompt, up to and including this one.
            String beforeOutput = output.trim();
            LOG.info("Output before exec: {}", beforeOutput);

            // Execute the conditional command block
            out.println("shexec (n=`fw_printenv -n boardid`;if [ $n == 10 ]||[ $n == 11 ]||[ $n == 12 ]; then fw_setenv boardrev 1; fi)");
            out.flush();
            // Wait for shell response (even if empty output, wait for prompt)
            output = readUntil(in, ")#");

            // Run command after exec
            out.println("shexec (br=`fw_printenv -n boardrev`; echo 'After exec: boardrev:'$br)");
            out.flush();
            // Wait for shell response
            output = readUntil(in, ")#");
            String afterOutput = output.trim();
            LOG.info("Output after exec: {}", afterOutput);

            // Cleanly disconnect after command execution
            telnet.disconnect();

            LOG.info("Workaround applied successfully on {}", upgradeDto.getIp());
            // True only means no exception occurred; the before and after boardrev values are
            // logged, not checked.
            return true;
        } catch (Exception e) {
            // Any failure, from a refused connect to a write error, ends here and yields false.
            LOG.error("Failed to apply workaround on {}: {}", upgradeDto.getIp(), e.getMessage(), e);
            if (telnet.isConnected()) {
                try {
                    telnet.disconnect();
                } catch (Exception ex) {
                    LOG.error("TelnetUtil applyWorkaroundViaTelnet disconnect Error", ex);
                }
            }
            return false;
        }
    }

    /**
     * Reads from the input stream until the expected string is found or timeout (5 seconds).
     *
     * @param in       InputStream from the Telnet connection.
     * @param expected The string to wait for (e.g., "User:").
     * @return The accumulated output.
     * @throws IOException If reading from the stream fails or the expected string does not arrive in time.
     */
    private static String readUntil(InputStream in, String expected) throws IOException {
        StringBuilder output = new StringBuilder();
        long timeoutMillis = 5000;  // 5 seconds timeout
        long startTime = System.currentTimeMillis();
        byte[] buffer = new byte[1024];

        // Reads only when available() reports data, so read() does not block and the 5 s limit
        // holds; idle polls sleep 100 ms.
        while (System.currentTimeMillis() - startTime < timeoutMillis) {
            if (in.available() > 0) {
                int len = in.read(buffer);
                if (len > 0) {
                    // Bytes are decoded with the platform default charset.
                    String chunk = new String(buffer, 0, len);
                    output.append(chunk);
                    // Searching the whole accumulated text finds a marker split across two chunks.
                    if (output.toString().contains(expected)) {
                        break;
                    }
                }
            } else {
                try {
                    Thread.sleep(100);  // Short sleep to avoid busy-waiting
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag and stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // On timeout the expected marker is missing and an IOException is thrown.
        if (output.indexOf(expected) < 0) {
            throw new IOException("Timed out waiting for " + expected);
        }
        return output.toString();
    }
}
