package com.torvilor.avcontroller.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small HTTP client. HTTPS connections use the defaults that SwitchInterfaceImpl sets when the
 * program starts (any certificate and host name, as devices use self-signed certificates).
 * Urls are trimmed. Only downloadNet throws; the other calls log failures.
 */
public class HttpRequest {

    private static Logger LOG = LoggerFactory.getLogger(HttpRequest.class);

    /** GET url (plus "?" + param when param is not empty); the body as UTF-8 text, or "" on any failure. */
    public static String sendGet(String url, String param) {
        HttpURLConnection conn = null;
        try {
            conn = open(url.trim() + (param == null || param.isEmpty() ? "" : "?" + param), 10000);
            return read(conn);
        } catch (Exception e) {
            LOG.warn("sendGet {} failed: {}", url, e.toString());
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** POST body to the url location with HTTP basic authentication; the reply as text, or "" on any failure. */
    public static String sendHttpsPost(String ip, String location, String body, String user, String password) {
        HttpURLConnection conn = null;
        try {
            conn = open(location.trim(), 10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            if (user != null) {
                String auth = user + ":" + (password == null ? "" : password);
                conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
            }
            return read(conn);
        } catch (Exception e) {
            LOG.warn("sendHttpsPost {} {} failed: {}", ip, location, e.toString());
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Opens and closes a connection to the host (a bare address means http://address), so the system resolves its MAC. */
    public static void connectionOnly(String url) {
        HttpURLConnection conn = null;
        try {
            String u = url.trim();
            conn = open(u.contains("://") ? u : "http://" + u, 1000);
            conn.connect();
        } catch (Exception e) {
            LOG.debug("connectionOnly {}: {}", url, e.toString());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Whether a HEAD request to url answers 200. */
    public static boolean isFileExists(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url.trim(), 10000);
            conn.setRequestMethod("HEAD");
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            LOG.warn("isFileExists {} failed: {}", url, e.toString());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Downloads url into the file path, replacing it. */
    public static void downloadNet(String url, String path) throws IOException {
        HttpURLConnection conn = open(url.trim(), 60000);
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
