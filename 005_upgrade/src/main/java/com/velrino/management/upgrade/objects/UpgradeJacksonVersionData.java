/*
 * Records the Jackson version an export was written with, both as a full string and as separate
 * major, minor and patch numbers. The string and the numbers are stored independently, so nothing
 * here checks that they agree.
 */
package com.velrino.management.upgrade.objects;

/**
 * The Jackson version the export was written with.
 */
public class UpgradeJacksonVersionData implements ExtraDataObject {

    private String jacksonVersion;
    /**
     * Each numeric part stays 0 until it is set.
     */
    private int majorVersion;
    private int minorVersion;
    private int patchLevel;

    public String getJacksonVersion() {
        return jacksonVersion;
    }

    public void setJacksonVersion(String jacksonVersion) {
        this.jacksonVersion = jacksonVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getPatchLevel() {
        return patchLevel;
    }

    public void setPatchLevel(int patchLevel) {
        this.patchLevel = patchLevel;
    }
}
