package com.velrino.management.upgrade.common.web_services;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.annotations.RequiredTokens;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * This is the interface of the upgrade export web service
 */
@WebService(targetNamespace = "http://cpmws.velrino.com/UpgradeExportSvcRemote")
public interface UpgradeExportSvcRemote {
    /**
     * login
     */
    @RequiredTokens(dleSession = false)
    String loginAsApplicationReadOnlyPublicSession (
            @WebParam(name = "domainId") CPUUID domainId,
            @WebParam(name = "applicationName") String applicationName,
            @WebParam(name = "timeout") int timeout);

    /**
     * verifyRestart internal use for upgrade
     * @param targetVersion version to verify restart for
     * @return task id to wait for
     */
    CPUUID verifyRestart(@WebParam(name = "targetVersion") String targetVersion);


    /** Upgrade export internal use */
    CPUUID exportRestart(
        @WebParam(name = "outputFileName") String outputFileName,
        @WebParam(name = "migrateArgs") String migrateArgs,
        @WebParam(name = "targetVersion") String targetVersion,
        @WebParam(name = "doNotArchive") boolean doNotArchive,
        @WebParam(name = "ignoreWarnings") boolean ignoreWarnings,
        @WebParam(name = "smart1Cloud") boolean smart1Cloud);


    /**
     * Logout
     */
    void logout();

}
