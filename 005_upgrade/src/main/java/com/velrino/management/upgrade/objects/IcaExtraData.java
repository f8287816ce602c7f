package com.velrino.management.upgrade.objects;

/**
 * The ip and machine name of the internal certificate authority of the exported server.
 */
public class IcaExtraData implements ExtraDataObject {

    private String icaIp;
    private String icaMachineName;

    public String getIcaIp() {
        return icaIp;
    }

    public void setIcaIp(String icaIp) {
        this.icaIp = icaIp;
    }

    public String getIcaMachineName() {
        return icaMachineName;
    }

    public void setIcaMachineName(String icaMachineName) {
        this.icaMachineName = icaMachineName;
    }
}
