package com.torvilor.avcontroller.dto.request;

import java.util.HashMap;
import java.util.Map;

/**
 * A request the program sends to a device: method, path, body and headers. The headers start
 * with the device's serial, by which the call finds the device.
 */
public class ProxyRequest {
    private String method;
    private String path;
    private String body;
    private Map<String, String> headers = new HashMap<>();
    private boolean skipUpgrading;

    public ProxyRequest(String method, String serial) {
        this.method = method;
        headers.put("serial", serial);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isSkipUpgrading() {
        return skipUpgrading;
    }

    public void setSkipUpgrading(boolean skipUpgrading) {
        this.skipUpgrading = skipUpgrading;
    }
}
