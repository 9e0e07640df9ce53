/*
 * Fixed set of operating system kinds, each carrying a lowercase name string read through
 * getOsName.
 */
package com.torvilor.avcontroller.enums;

public enum OsType {
    LINUX("linux"),
    MAC("mac"),
    WINDOWS("windows"),
    OTHER("other");
    private final String osName;


    OsType(String osName) {
        this.osName = osName;
    }

    public String getOsName() {
        return osName;
    }

}
