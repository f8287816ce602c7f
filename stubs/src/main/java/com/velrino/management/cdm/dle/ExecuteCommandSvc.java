/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cdm.dle;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cdm.objects.interfaces.NetworkInterface;
import com.velrino.management.cdm.utils.CreateNgmInterfacesWrapper;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.objects.classes.dummy.CpmiObjectCkp;

import java.util.ArrayList;
import java.util.List;

/** Runs gateway operations on the objects of the store. */
public class ExecuteCommandSvc {

    private ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /** Makes the interface objects of each given gateway anew from the interfaces of its legacy object. */
    public void reinitializeInterfacesFromCpmi(List<CPUUID> objIds) {
        for (CPUUID objId : objIds) {
            DleObject object = objectStoreSession.find(objId);
            if (object instanceof CpmiObjectCkp) {
                CreateNgmInterfacesWrapper.createInterfacesForObject((CpmiObjectCkp) object,
                        new ArrayList<NetworkInterface>(), true, true);
            }
        }
    }
}
