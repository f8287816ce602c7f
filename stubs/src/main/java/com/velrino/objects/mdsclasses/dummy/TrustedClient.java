/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.mdsclasses.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.util.ArrayList;

public class TrustedClient extends DleObject {
    private ArrayList<CPUUID> customerClients;

    public ArrayList<CPUUID> getCustomerClients() {
        return customerClients;
    }

    public void setCustomerClients(ArrayList<CPUUID> customerClients) {
        this.customerClients = customerClients;
    }
}
