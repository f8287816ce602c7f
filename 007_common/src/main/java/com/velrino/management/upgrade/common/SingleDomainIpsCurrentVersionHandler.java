package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.objects.ExtraDataObjectGeneral;

import org.springframework.transaction.annotation.Transactional;

/**
* A handler class that returns the IPS version of the SMC user domain.
*/

public class SingleDomainIpsCurrentVersionHandler extends ExtraDataGeneralHandler {
    private VersionIndependentInterface versionIndependentInterface;
    private ServerConfiguration serverConfiguration;
    /**
     * Finds the IPS version of the SMC user domain inside an admin session of the IPS domain.
     *
     * @return The IPS version of the domain.
     */
    @Override
    protected ExtraDataObjectGeneral getExtraDataGeneralObject(CPUUID domainId) {
        String auth = null;
        String ipsVersion = null;
        try {
            auth = versionIndependentInterface.activateAdminSession(ObjectsConstants.Domains.IPS_DOMAIN);
            ipsVersion = getIpsVersionForDomain(ObjectsConstants.Domains.SMC_USER_DOMAIN);
        }
        finally {
            if (auth != null) {
                versionIndependentInterface.deactivateAdminSession(auth);
            }
        }
        if (ipsVersion == null) {
            throw new CpmGeneralException(ERROR_KEY, null, ERROR_MESSAGE_PREFIX + ObjectsConstants.Domains.SMC_USER_DOMAIN);
        }
        return new ExtraDataObjectGeneral(ipsVersion);

    }

    /**
     * Reads the IPS version from the global work session of the IPS domain that belongs to the given domain.
     */
    @Transactional
    private String getIpsVersionForDomain(CPUUID domainId) {
        CPUUID dbWsid = versionIndependentInterface.getGlobalDomainsWorkSessionsByDomainId(domainId).get(ObjectsConstants.Domains.IPS_DOMAIN);
        String currentVersion = null;
        currentVersion = versionIndependentInterface.getIpsVersionForWorkSession(dbWsid);
        return currentVersion;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    // Decodes an encoded string constant: first step on the raw characters.
    private static char[] toChars(final String str) {
        final char[] value = str.toCharArray();
        if (value.length == 1) {
            value[0] ^= 0x3c;
        }
        return value;
    }

    // Decodes an encoded string constant: xors every character with a rotating key.
    private static String fromChars(char[] value) {
        for (int i = 0, n = value.length; i < n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 60;
                    break;
            }
            value[i] = (char) (value[i] ^ key);
        }
        return new String(value).intern();
    }

    private static final String ERROR_KEY = fromChars(toChars(""));
    private static final String ERROR_MESSAGE_PREFIX = fromChars(toChars(""));
}
