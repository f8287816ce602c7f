/*
 * Imports the IPS package of one domain work session during an upgrade, packaged as a Callable so
 * it can be submitted for asynchronous execution. The caller sets env, domain, workSession and the
 * services through setters before call runs. call skips hybrid work sessions, resolves the package
 * path through IpsPackageHandler, and may tag the work session as the silent or basic package. It
 * then extracts the package under the domain folder, writes UIDs into the IPS data unless a domain
 * import is running, and deploys it through IpsDeploymentAgent. Temporary folders gathered while
 * resolving the path are deleted on both the success and the failure paths.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.threat.coresvc.IpsUpdateUtils;
import com.velrino.management.threat.ipsDeploymentAgent.IpsDeploymentAgent;
import com.velrino.management.threat.upgrade_common.IpsDataUidMapping;
import com.velrino.management.threat.upgrade_common.IpsDataUidMappingHandler;
import com.velrino.management.threat.upgrade_common.IpsRevisionDataForExport;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Its inputs are instance fields set before call, so each concurrent import needs its own
 * instance.
 */
public class IpsDomainAsyncImportRule implements Callable<UpgradeRuleAction>   {
    private static final CPLogger logger = new CPLogger(IpsDomainAsyncImportRule.class);


    private IpsUpdateUtils ipsUpdateUtils;
    private IpsDataUidMappingHandler uidMappingHandler;
    private IpsDomainUpgradeEnvironment ipsDomainUpgradeEnvironment;
    private DomainMigrateSvcEx domainMigrateSvcEx;
    private DomainMigrateSvc domainMigrateSvc;


    /**
     * Its root path is the base for both the domain folder and the package path.
     */
    private UpgradeEnvironment env;
    private CPUUID domain;
    private CPUUID workSession;

    private IpsDeploymentAgent ipsDeploymentAgent;
    private SystemSessionManager systemSessionManager;

    /**
     * Message table read by index, built once at class load like the one in IpsDiffUpgradeRule but
     * with different XOR keys.
     */
    private static final String[] logMessages = {
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble(""))
    };


    /************************************************************************************
     ***************************************  Setters  **********************************
     ************************************************************************************/
    public IpsUpdateUtils getIpsUpdateUtils() {
        return ipsUpdateUtils;
    }

    public void setIpsUpdateUtils(IpsUpdateUtils ipsUpdateUtils) {
        this.ipsUpdateUtils = ipsUpdateUtils;
    }

    public IpsDomainUpgradeEnvironment getIpsDomainUpgradeEnvironment() {
        return ipsDomainUpgradeEnvironment;
    }

    public void setIpsDomainUpgradeEnvironment(IpsDomainUpgradeEnvironment ipsDomainUpgradeEnvironment) {
        this.ipsDomainUpgradeEnvironment = ipsDomainUpgradeEnvironment;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) { this.domainMigrateSvcEx = domainMigrateSvcEx; }

    public UpgradeEnvironment getEnv() {
        return env;
    }

    public void setEnv(UpgradeEnvironment env) {
        this.env = env;
    }

    public CPUUID getDomain() {
        return domain;
    }

    public void setDomain(CPUUID domain) {
        this.domain = domain;
    }

    public CPUUID getWorkSession() {
        return workSession;
    }

    public void setWorkSession(CPUUID workSession) {
        this.workSession = workSession;
    }

    public void setIpsDataUidMappingHandler(IpsDataUidMappingHandler uidMappingHandler) {
        this.uidMappingHandler = uidMappingHandler;
    }

    public void setIpsDeploymentAgent(IpsDeploymentAgent ipsDeploymentAgent) {
        this.ipsDeploymentAgent = ipsDeploymentAgent;
    }

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }

    @Override
    public UpgradeRuleAction call() {
        // Hybrid work sessions return before ensureInit, so no package is resolved, extracted or
        // deployed for them.
        if (ipsDomainUpgradeEnvironment.isHybridWorkSession(env, workSession)) {
            TdLog.info(logger,logMessages[11], workSession);
            return UpgradeRuleAction.UPGRADE;
        }
        // Runs before the revision data and the package handler are read from the upgrade
        // environment.
        ipsDomainUpgradeEnvironment.ensureInit(env);


        IpsRevisionDataForExport ipsRevisionDataForExport = ipsDomainUpgradeEnvironment.getIpsRevisionDataForWorkSession(workSession);

        // For example, root "/up" and a domain UUID u give "/up/u"; the extracted package goes
        // under this folder.
        String domainPath = Paths.get(env.getRootPath() , domain.toString()).toString() ;
        IpsPackageHandler ipsPackageHandler = ipsDomainUpgradeEnvironment.getIpsPackageHandler();

        // Build the path of the ips package under the upgrade root, in order to import it
        String ipsPackagePath = env.getRootPath() + "" + ipsRevisionDataForExport.getFilePath();
        TdLog.info(logger, logMessages[19], ipsPackagePath);
        // Filled by getCorrectIpsPath with folders it creates; both cleanup loops below delete
        // whatever it contains.
        List<String> tempFoldersForDeletion = new ArrayList<>();
        try {
            try {
                try {
                    // May replace the path with another one; whether a domain import to MDS is in
                    // progress is passed in.
                    ipsPackagePath = ipsPackageHandler.getCorrectIpsPath(ipsPackagePath, tempFoldersForDeletion, ipsUpdateUtils, domainMigrateSvc.isDuringDomainImportToMds());
                } catch (Throwable e) {
                    TdLog.error(logMessages[13]);
                    TdLog.error(logMessages[22],ipsPackagePath);
                    TdLog.error(logMessages[14], tempFoldersForDeletion);
                    TdLog.error(logMessages[10], ipsRevisionDataForExport.getFilePath());
                    TdLog.error(logMessages[15]);
                    throw e;
                }
                TdLog.info(logger,logMessages[23],ipsPackagePath);
                // The handler decides whether anything is imported. Before import, the two marker
                // paths record this work session on the handler as the silent or the basic
                // package.
                if (ipsPackageHandler.shouldImportProtectionsFromPath(ipsPackagePath)) {
                    if (ipsPackagePath.equals(IpsPackageHandler.defaultPath)) {
                        ipsPackageHandler.setSilentPackageWorkSessionId(workSession);
                    } else if (ipsPackagePath.equals(IpsPackageHandler.skipPath)) {
                        ipsPackageHandler.setBasicPackageWorkSessionId(workSession);
                    }
                    importIpsContentFromFile(domainPath, ipsPackagePath, ipsDomainUpgradeEnvironment);
                }
            } catch (Throwable e) {
                TdLog.error(logger, e, logMessages[21] + workSession, new Object[]{});
                throw new RuntimeException(e);
            }
        } catch (Throwable e) {
            // Failure path: the temporary folders are removed before the error is rethrown. If a
            // deletion fails, its wrapped IOException is thrown in place of the import error.
            try {
                for (String tempFolderForDeletion : tempFoldersForDeletion) {
                    FileUtils.deleteDirectory(new File(tempFolderForDeletion));
                }
            } catch (IOException ex) {
                TdLog.error(logger, ex, logMessages[16] + StringUtils.join(tempFoldersForDeletion, logMessages[17]) + "", new Object[]{});
                throw new RuntimeException(ex);
            }
            throw e;
        }
        // Success path cleanup; deletion stops at the first folder that fails, and any later
        // folders in the list are left on disk.
        try {
            for (String tempFolderForDeletion : tempFoldersForDeletion) {
                FileUtils.deleteDirectory(new File(tempFolderForDeletion));
            }
        } catch (IOException ex) {
            TdLog.error(logger, ex, logMessages[12] + StringUtils.join(tempFoldersForDeletion, logMessages[18]) + "", new Object[]{});
            throw new RuntimeException(ex);
        }
        // Reached only after a successful import or skip and a complete cleanup.
        TdLog.info(logger, logMessages[20]);

        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Extracts the package into a subfolder of domainPath, optionally writes UIDs into the
     * extracted IPS data, then deploys that folder.
     */
    private void importIpsContentFromFile(String domainPath, String blobPath, IpsDomainUpgradeEnvironment ipsDomainUpgradeEnvironment) throws IOException {
        TdLog.info(logger, logMessages[4]);
        // The subfolder name, and the IPS data file name below, are entries of the message table.
        String ipsDeploymentPath = Paths.get(domainPath , logMessages[2]).toString();
        extractPackage(blobPath, ipsDeploymentPath);
        try {
            IpsDataUidMapping ipsDataUidMapping = ipsDomainUpgradeEnvironment.getIpsDataUidMapping();
            String ipsDataFullPath = Paths.get(ipsDeploymentPath,logMessages[0]).toString();
            // The UID mapping is written only when no domain import is running.
            if (!domainMigrateSvcEx.isDuringDomainImport()) {
                uidMappingHandler.writeUidsInIpsData(ipsDataUidMapping, ipsDataFullPath);
            }

            TdLog.info(logger, logMessages[3], blobPath);
            try {
                ipsDeploymentAgent.performDeployment(ipsDeploymentPath, true);
            } catch (RuntimeException e) {
                TdLog.error(logger, e, logMessages[5],new Object[]{});
                throw new RuntimeException(e);
            }
            TdLog.info(logger, logMessages[6],  blobPath);
            TdLog.info(logger, logMessages[1]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The existence check turns a missing package into a RuntimeException with a formatted message
     * instead of an error from the agent.
     */
    private void extractPackage(String ipsPackagePath, String targetPath) throws IOException{
        TdLog.info(logger, logMessages[8],ipsPackagePath);

        if (!new File(ipsPackagePath).exists()) {
            // The package path fills the single format argument of the message.
            String errorMessage = String.format(logMessages[7], ipsPackagePath);
            TdLog.error(logger, errorMessage);
            throw new RuntimeException(errorMessage);
        }

        // The version returned by the agent is not used here; only the extraction into targetPath
        // matters.
        this.ipsDeploymentAgent.extractAndGetVersion(ipsPackagePath, targetPath);

        TdLog.info(logger, logMessages[9], ipsPackagePath);
    }

    /**
     * Only a one-character string is XORed, here with 0x7B; other lengths pass through unchanged.
     */
    private static char[] scramble(String str) {
        final char[] arr = str.toCharArray();
        if (arr.length == 1) {
            arr[0] ^= 0x7B;
            return arr;
        }
        return arr;
    }

    private static String unscramble(char[] arr) {
        for (int i = 0, n = arr.length; i < n; ++i) {
            // Same five-position cycle as in IpsDiffUpgradeRule with different keys: index 3 gives
            // 0x2F and index 4 gives 0x7B.
            arr[i] ^= (i % 5) == 1 ? 0x6E : ((i % 5) == 3 ? 0x2F : ((i % 5) == 2 ? 0x68: ((i % 5) == 0 ? 0x5A: 0x7B)));
        }
        return (new String(arr)).intern();
    }
}
