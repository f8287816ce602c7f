package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.objects.ExtraDataObjectGeneral;

/**
 * Handler that supplies the primary domain server of a domain (the domain server located on the current MDS)
 * as general extra data.
 **/
public class PrimaryDomainServerHandler extends ExtraDataGeneralHandler {

    protected DomainManagementSvc domainManagementSvc;

    private static final String[] errorMessages = new String[]{
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
    };
    private DomainServer getPrimaryDomainServerId(CPUUID domainUID) {
        //first, find the MDS ID of the primary domain server
        CPUUID primaryDomainServerId = domainManagementSvc.getCurrentMdsId();
        if (primaryDomainServerId == null) {
            throw new CpmGeneralException(errorMessages[1],
                    null, errorMessages[0] +
                    ObjectsConstants.Domains.SMC_USER_DOMAIN);
        }

        //now find the domain server object for this id and domain
        for (DomainServer domainServer : domainManagementSvc.getDomainServersForDomain(domainUID)) {
            if (domainServer.getMds().equals(primaryDomainServerId)) {
                return domainServer;
            }
        }

        return null;
    }

    @Override
    protected ExtraDataObjectGeneral getExtraDataGeneralObject(CPUUID domainUID) {
        DomainServer primaryDomainServerId = getPrimaryDomainServerId(domainUID);
        if (primaryDomainServerId == null) {
            throw new CpmGeneralException(errorMessages[3],
                    null, errorMessages[2] +
                    ObjectsConstants.Domains.SMC_USER_DOMAIN);
        }
        return new ExtraDataObjectGeneral(primaryDomainServerId);
    }

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        //single-character strings get an extra XOR on their only char
        if(chars.length == 1) {
            chars[0] ^= '&';
        }
        return chars;
    }

    private static String decodeString(final char[] chars) {
        char[] _chars = chars;
        for(int i=0, n=_chars.length; i<n; i++) {
            _chars[i] ^= (i%5==0 ? 6 : (i%5==1 ? 'M' : (i%5==2 ? 'm' : (i%5==3 ? ';' : '&'))));
        }
        return new String(_chars).intern();
    }
}
