package com.torvilor.avcontroller;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.utils.AESCryptoForUI;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.noear.snack.ONode;

/** Starts the program once per test JVM, as App.main does, and calls its HTTP API. */
public final class TestApp {
    static final String UA = "Engage";
    static final String ADMIN_PASSWORD = "Admin#pass1";
    static final String SITE_PASSWORD = "Site#pass1";
    static int port;
    static boolean setUpDone;
    static String session;
    static final HttpClient http = HttpClient.newHttpClient();

    static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // a fresh database for every run (the home is under target/)
        FileUtils.delete(System.getProperty("user.home") + "/Documents");
        App.main(new String[]{UA, "--server.port=" + port});
    }

    /**
     * Runs the set-up wizard once (admin password, first site on the loopback interface), then
     * answers an admin session.
     */
    static synchronized String setUp() throws Exception {
        start();
        if (!setUpDone) {
            call("POST", "/ac/api/v1/initguide", null, form("siteType", "0", "userPass", ui(ADMIN_PASSWORD),
                    "sitePass", ui(SITE_PASSWORD), "siteName", "Main", "siteDesc", "test site", "networktype", "1",
                    "ipAddress", "127.0.0.1", "displayName", "lo"));
            setUpDone = true;
        }
        if (session == null) {
            session = call("POST", "/ac/api/v1/login", null, form("userName", "admin", "password", ui(ADMIN_PASSWORD)))
                    .get("user").get("session").getString();
        }
        return session;
    }

    /** A password as the UI sends it: encrypted with the UI key. */
    static String ui(String password) {
        return AESCryptoForUI.encryptForUI(password, Constants.getVerionUiMd5());
    }

    /** Form-encodes name/value pairs. */
    static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** Sends a request with the access-token User-Agent; body is a form string or null. */
    static HttpResponse<String> send(String method, String path, String session, String form) throws Exception {
        return send(port, method, path, session, form);
    }

    /** The same, to a program on another port. */
    static HttpResponse<String> send(int port, String method, String path, String session, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("User-Agent", UA)
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (form != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (session != null) {
            b.header("session", session);
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static ONode call(String method, String path, String session, String form) throws Exception {
        return ONode.load(send(method, path, session, form).body());
    }

    static int code(ONode answer) {
        return answer.get("resp").get("respCode").getInt();
    }

    /** Makes a site current with site/changeSite (a site on an interface without mDNS answers SOME_ERRORS_ON_CHANGESITE). */
    static void changeSite(long id) throws Exception {
        ONode answer = call("POST", "/ac/api/v1/site/changeSite", session, form("siteId", "" + id));
        assertTrue(code(answer) == 0 || code(answer) == ErrorCode.SOME_ERRORS_ON_CHANGESITE.getCode(), answer.toJson());
        assertEquals(id, ComponentManager.currentSiteId);
    }

    /** Runs a command; answers its exit code, -1 if it cannot be started. */
    static int sh(String command) throws Exception {
        try {
            Process p = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
