package com.velrino.management.upgrade.objects;

/**
 * A requested change of a machine's ip address, by machine name.
 */
public class ChangeMachineIp {

    private String name;
    private String newIpAddress4;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNewIpAddress4() {
        return newIpAddress4;
    }

    public void setNewIpAddress4(String newIpAddress4) {
        this.newIpAddress4 = newIpAddress4;
    }
}
