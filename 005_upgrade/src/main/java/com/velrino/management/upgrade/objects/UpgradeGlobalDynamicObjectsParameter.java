package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;

import java.util.HashMap;
import java.util.Map;

/**
 * Global domain assignment parameter of the global dynamic objects provider: the object each
 * global dynamic object stands for in the local domain, and the class that computes it.
 */
public class UpgradeGlobalDynamicObjectsParameter extends UpgradeAssignGlobalDomainParameter {

    private Map<CPUUID, CPUUID> dynamicObjToActualObj = new HashMap<CPUUID, CPUUID>();
    private Map<CPUUID, String> dynamicObjToClassName = new HashMap<CPUUID, String>();

    public UpgradeGlobalDynamicObjectsParameter() {
    }

    public UpgradeGlobalDynamicObjectsParameter(String globalDomainAssignmentProviderClassName) {
        super(globalDomainAssignmentProviderClassName);
    }

    public Map<CPUUID, CPUUID> getDynamicObjToActualObj() {
        return dynamicObjToActualObj;
    }

    public void setDynamicObjToActualObj(Map<CPUUID, CPUUID> dynamicObjToActualObj) {
        this.dynamicObjToActualObj = dynamicObjToActualObj;
    }

    public Map<CPUUID, String> getDynamicObjToClassName() {
        return dynamicObjToClassName;
    }

    public void setDynamicObjToClassName(Map<CPUUID, String> dynamicObjToClassName) {
        this.dynamicObjToClassName = dynamicObjToClassName;
    }
}
