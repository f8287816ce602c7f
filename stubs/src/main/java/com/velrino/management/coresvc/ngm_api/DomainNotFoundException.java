/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.management.is.exceptions.CpmGeneralException;

public class DomainNotFoundException extends CpmGeneralException {

    private static final long serialVersionUID = 1L;

    private final String domainName;

    public DomainNotFoundException(String domainName) {
        super(DomainNotFoundException.class.getSimpleName(), "domain not found: " + domainName);
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }
}
