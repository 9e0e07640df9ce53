package com.torvilor.avcontroller.pojo;

/**
 * The global SSID of a site and its first MPSK passphrase.
 */
public class Wireless {
    private String ssidName;
    private String passphrase;

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }
}
