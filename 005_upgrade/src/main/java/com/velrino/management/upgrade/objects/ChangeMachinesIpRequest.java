/*
 * Holds a list of machine ip changes for one request. The list starts empty, so an untouched
 * request reads as no changes rather than null.
 */
package com.velrino.management.upgrade.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The machine ip changes requested for an import.
 */
public class ChangeMachinesIpRequest {

    private List<ChangeMachineIp> changeMachineIpList = new ArrayList<ChangeMachineIp>();

    public List<ChangeMachineIp> getChangeMachineIpList() {
        return changeMachineIpList;
    }

    /**
     * Stores the given list reference itself, so passing null makes the getter return null.
     */
    public void setChangeMachineIpList(List<ChangeMachineIp> changeMachineIpList) {
        this.changeMachineIpList = changeMachineIpList;
    }
}
