/*
 * Serves the upgrade export web service. Login and logout pass straight to
 * VersionIndependentInterface. Verify and export requests are packed into a JSON argument string
 * for UpgradeSvc, which returns a task id the caller then waits on. Both collaborators come in
 * through setters and must be set before any call. A CpmGeneralException raised by UpgradeSvc goes
 * to the inherited mapExceptionToRemoteFaultAndThrow.
 */
package com.velrino.management.upgrade.common.web_services.internal;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.annotations.RequiredTokens;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.web_services.UpgradeExportSvcRemote;
import com.velrino.management.upgrade.itf.UpgradeSvc;
import com.velrino.web_services.BaseSvcRemote;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Upgrade export web service implementation
 */
@WebService(endpointInterface = "com.velrino.management.upgrade.common.web_services.UpgradeExportSvcRemote")
public class UpgradeExportSvcRemoteImpl extends BaseSvcRemote implements UpgradeExportSvcRemote {

    /**
     * Receives verifyDb and exportDb calls.
     */
    private UpgradeSvc upgradeSvc;
    private VersionIndependentInterface versionIndependentInterface;

    public void setUpgradeSvc(UpgradeSvc upgradeSvc) {this.upgradeSvc = upgradeSvc;}

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    @Override
    @RequiredTokens(dleSession = false)
    public String loginAsApplicationReadOnlyPublicSession(
            @WebParam(name = "domainId") CPUUID domainId,
            @WebParam(name = "applicationName") String applicationName,
            @WebParam(name = "timeout") int timeout) {

        // All three arguments pass through unchanged, and the delegate's session string is
        // returned as is.
        return versionIndependentInterface.loginAsApplicationReadOnlyPublicSession(domainId, applicationName, timeout);
    }


    /**
     * verifyRestart internal use for upgrade
     *
     * @param targetVersion version to verify restart for
     * @return task id to wait for
     */
    @Override
    public CPUUID verifyRestart(@WebParam(name = "targetVersion") String targetVersion) {
        // Null is returned only if mapExceptionToRemoteFaultAndThrow comes back without throwing.
        CPUUID resultTaskUid = null;
        try {
            Map<String, Object> map = new HashMap<>();
            // For targetVersion "1.2" the JSON becomes {"targetVersion":"1.2"}, and a null
            // targetVersion is written as {"targetVersion":null}.
            map.put("targetVersion", targetVersion);

            ObjectMapper objectMapper = new ObjectMapper();

            String argsString = null;
            try {
                argsString = objectMapper.writeValueAsString(map);
            } catch (JsonProcessingException e) {
                // On a serialization error the stack trace is printed and argsString stays null,
                // and that null is what verifyDb then receives.
                e.printStackTrace();
            }

            resultTaskUid = upgradeSvc.verifyDb(argsString);
        } catch (CpmGeneralException e) {
            mapExceptionToRemoteFaultAndThrow(e);
        }
        return resultTaskUid;
    }

    @Override
    public CPUUID exportRestart(
            @WebParam(name = "outputFileName") String outputFileName,
            @WebParam(name = "migrateArgs") String migrateArgs,
            @WebParam(name = "targetVersion") String targetVersion,
            @WebParam(name = "doNotArchive") boolean doNotArchive,
            @WebParam(name = "ignoreWarnings") boolean ignoreWarnings,
            @WebParam(name = "smart1Cloud") boolean smart1Cloud
    ) {
        CPUUID resultTaskUid = null;
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("outputFileName", outputFileName);
            map.put("migrateArgs", migrateArgs);
            map.put("targetVersion", targetVersion);
            // lastRevision is always sent as true and cannot be set by the caller.
            map.put("lastRevision", true);
            map.put("doNotArchive", doNotArchive);
            map.put("ignoreWarnings", ignoreWarnings);
            // HashMap keeps no key order, so the JSON fields may come out in any order; the reader
            // must look them up by name.
            map.put("smart1Cloud", smart1Cloud);

            ObjectMapper objectMapper = new ObjectMapper();

            String argsString = null;
            try {
                argsString = objectMapper.writeValueAsString(map);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            // Returns the id of the export task started by UpgradeSvc, with the same null and
            // serialization handling as verifyRestart.
            resultTaskUid = upgradeSvc.exportDb(argsString);
        }
        catch (CpmGeneralException e) {
            mapExceptionToRemoteFaultAndThrow(e);
        }
        return resultTaskUid;
    }

    /**
     * Logout
     */
    @Override
    public void logout() {
        // Ends the session through the same delegate that created it at login.
        versionIndependentInterface.logout();
    }
}
