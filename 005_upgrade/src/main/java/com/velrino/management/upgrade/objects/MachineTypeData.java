/*
 * Describes the exported machine as an import result: a standalone flag, an original uid, a
 * MachineType and a primary flag. Unset booleans read false and the other fields read null.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.itf.MachineType;

/**
 * The type of the exported machine: standalone or not, its original id, and whether it is the primary.
 */
public class MachineTypeData implements ExtraDataObject {

    /**
     * sa and machineType are set separately, and nothing here keeps them consistent.
     */
    private boolean sa;
    private CPUUID originalSaId;
    private MachineType machineType;
    private boolean primary;

    public boolean isSa() {
        return sa;
    }

    public void setSa(boolean sa) {
        this.sa = sa;
    }

    public CPUUID getOriginalSaId() {
        return originalSaId;
    }

    public void setOriginalSaId(CPUUID originalSaId) {
        this.originalSaId = originalSaId;
    }

    public MachineType getMachineType() {
        return machineType;
    }

    public void setMachineType(MachineType machineType) {
        this.machineType = machineType;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
