/*
 * Holds, as plain settable properties, the SIC name, the certificate file and the ip address and
 * machine name of the certificate authority for one exported server. It can be passed wherever an
 * ExtraDataObject is expected. Every field stays null until its setter is called.
 */
package com.velrino.management.upgrade.objects;

import java.io.File;

/**
 * The SIC name and certificate of the exported server and its certificate authority.
 */
public class UpgradeSicData implements ExtraDataObject {

    private String sicName;
    private String icaIp;
    private String icaMachineName;
    private File sicCert;

    public String getSicName() {
        return sicName;
    }

    public void setSicName(String sicName) {
        this.sicName = sicName;
    }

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

    public File getSicCert() {
        return sicCert;
    }

    public void setSicCert(File sicCert) {
        this.sicCert = sicCert;
    }
}
