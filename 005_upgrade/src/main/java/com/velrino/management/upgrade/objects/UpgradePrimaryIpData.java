package com.velrino.management.upgrade.objects;

/**
 * The ip of the primary management server.
 */
public class UpgradePrimaryIpData implements ExtraDataObject {

    private String primaryIp;

    public String getPrimaryIp() {
        return primaryIp;
    }

    public void setPrimaryIp(String primaryIp) {
        this.primaryIp = primaryIp;
    }
}
