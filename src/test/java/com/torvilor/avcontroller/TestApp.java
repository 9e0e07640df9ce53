package com.torvilor.avcontroller;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.noear.snack.ONode;

/** Starts the program once per test JVM, as App.main does, and calls its HTTP API. */
public final class TestApp {
    static final String UA = "Engage";
    static int port;
    static final HttpClient http = HttpClient.newHttpClient();

    static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        App.main(new String[]{UA, "--server.port=" + port});
    }

    /** Sends a request with the access-token User-Agent; body is a form string or null. */
    static HttpResponse<String> send(String method, String path, String session, String form) throws Exception {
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
}
