/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.coresvc;

import com.velrino.management.mgmt_blade.exceptions.DomainTrustManagerException;

/** The trust (certificate authorities) of the domains: the stand-in keeps no trust store to reload. */
public class DomainTrustManagerSvc {

    public void reloadTrust() {
    }

    public void reloadTrustFiles() throws DomainTrustManagerException {
    }
}
