/*
 * Holds the version name read from the version reply; CommonUtils.checkVersion compares it with
 * the installed version.
 */
package com.evralix.familysafe.model;

/**
 * The server's newest app version (GetVersion).
 */
public class FSUpdate {
    private String VersionName;

    public String getVersionName() {
        return VersionName;
    }

    public void setVersionName(String versionName) {
        this.VersionName = versionName;
    }
}
