/*
 * Declares operations for fixing SIC certificates on active and standby servers, keyed by object
 * id and a mode string, and for renewing CA certificate data and copying new certificate files for
 * a domain IP.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

public interface FixSicCertificateFqdnSvc {
    boolean shouldFixCertificateCrlDp(CPUUID objId, String catMode);
    void fixSicCertificateOnActive(CPUUID objId, String catMode, boolean isMds);
    void fixSicCertificateOnStandby(CPUUID objId, String catMode);
    void renewCaCertificateFqdnAndCrlDpInMdsToSmc();
    void fixSicCertificateOnStandby(CPUUID objId, String catMode, String domainIp);
    void copyNewCertificateFile(String domainIp);

}
