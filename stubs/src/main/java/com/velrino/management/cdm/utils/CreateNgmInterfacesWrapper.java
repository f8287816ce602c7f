/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cdm.utils;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.cdm.objects.interfaces.NetworkInterface;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.objects.classes.dummy.CpmiInterface;
import com.velrino.objects.classes.dummy.CpmiObjectCkp;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the interface objects of a gateway from the interfaces of its legacy object. The store is set
 * once on the bean of this class (the methods are static).
 */
public class CreateNgmInterfacesWrapper {

    private static ObjectStoreSessionImpl objectStoreSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        CreateNgmInterfacesWrapper.objectStoreSession = objectStoreSession;
    }

    /**
     * Adds to {@code created} one interface object per legacy interface of the gateway.
     *
     * @param removeExisting first remove the interface objects the gateway has in the store
     * @param store          also keep the new interface objects in the store
     */
    public static void createInterfacesForObject(CpmiObjectCkp gateway, List<NetworkInterface> created,
            boolean removeExisting, boolean store) {
        if (removeExisting) {
            for (NetworkInterface old : objectStoreSession.visibleOfClass(NetworkInterface.class)) {
                if (gateway.getObjId().equals(old.getGatewayOwner())) {
                    objectStoreSession.remove(old);
                }
            }
        }
        List<CpmiInterface> legacyInterfaces = gateway.getInterfaces() == null
                ? new ArrayList<CpmiInterface>() : gateway.getInterfaces();
        for (CpmiInterface legacy : legacyInterfaces) {
            NetworkInterface networkInterface = new NetworkInterface();
            networkInterface.setObjId(CPUUID.randomCPUUID());
            networkInterface.setDomainId(gateway.getDomainId());
            networkInterface.setName(legacy.getOwnedName());
            networkInterface.setGatewayOwner(gateway.getObjId());
            networkInterface.setIpv4Address(legacy.getIpaddr());
            if (store) {
                objectStoreSession.add(networkInterface);
            }
            created.add(networkInterface);
        }
    }
}
