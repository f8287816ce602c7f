/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes;

import com.velrino.management.dlecommon.ngm_api.CpmiOwned;

import java.util.ArrayList;

/** An object holding certificates. */
public interface CpmiObjectWithCertificatesInt {
    void setCertificates(ArrayList<CpmiOwned> certificates);
}
