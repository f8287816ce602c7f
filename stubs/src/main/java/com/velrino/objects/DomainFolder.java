/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects;

import com.velrino.infrastructure.types.CPUUID;

public class DomainFolder extends Folder {

    private CPUUID domainOfFolder;
    private CPUUID domainSystemFolder;

    public CPUUID getDomainOfFolder() {
        return domainOfFolder;
    }

    public void setDomainOfFolder(CPUUID domainOfFolder) {
        this.domainOfFolder = domainOfFolder;
    }

    public CPUUID getDomainSystemFolder() {
        return domainSystemFolder;
    }

    public void setDomainSystemFolder(CPUUID domainSystemFolder) {
        this.domainSystemFolder = domainSystemFolder;
    }
}
