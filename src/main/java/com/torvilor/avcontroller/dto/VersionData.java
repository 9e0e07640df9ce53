/*
 * Groups three version strings, a base version, a minimum version and a prefix. All three are set
 * together by the only constructor and can be changed later through setters.
 */
package com.torvilor.avcontroller.dto;

public class VersionData {

    private String baseVersion;
    private String minVersion;
    private String prefix;

    /**
     * There is no no-argument constructor, so every instance starts from these three values as
     * given, nulls included.
     */
    public VersionData(String baseVersion, String minVersion, String prefix) {
        this.baseVersion = baseVersion;
        this.minVersion = minVersion;
        this.prefix = prefix;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public void setBaseVersion(String baseVersion) {
        this.baseVersion = baseVersion;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
