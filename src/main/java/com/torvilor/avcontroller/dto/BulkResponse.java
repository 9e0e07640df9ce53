package com.torvilor.avcontroller.dto;

/**
 * Result of onboarding one device of a bulk request: code 0 onboarded, 1 upgraded first, else
 * the error code and message.
 */
public class BulkResponse {
    private String serial;
    private String switchModel;
    private String systemName;
    private int code;
    private String error;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setSwitchModel(String switchModel) {
        this.switchModel = switchModel;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setError(String error) {
        this.error = error;
    }
}
