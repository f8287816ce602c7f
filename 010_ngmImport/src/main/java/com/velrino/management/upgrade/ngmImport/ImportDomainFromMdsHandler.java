/*
 * Drives the import of a domain backup into a multi-domain server as the MDS_TO_MDS variant of
 * ImportDomainHandler. init must run first: it loads the backup metadata from the raw file and
 * records whether this is a restore, and most other methods read that metadata. validateMigrate
 * checks the backup against the current server and the global work session. preMigrateActions
 * removes an existing copy of the domain unless it is a clone, and postMigrateActions moves
 * fetched files on restore, revokes standby server certificates and builds a command for those
 * servers. Log and error texts come from a static string table built at class load.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.objects.DomainBackupMetaData;
import com.velrino.management.upgrade.objects.StandbyDomainServerMataData;
import com.velrino.management.upgrade.objects.UpgradeMachineState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AbstractDependencyInjectionAspect;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;

public class ImportDomainFromMdsHandler extends ImportDomainHandler {
    private static final CPLogger logger = new CPLogger(ImportDomainFromMdsHandler.class);

    /**
     * Replaced by init; the constructor sets an empty instance so that init has an object to call
     * getDomainBackupMetaData on.
     */
    private DomainBackupMetaData backupMetaData;
    /**
     * True when the import restores the domain; it makes validation require a matching source
     * server and makes postMigrateActions move fetched files.
     */
    private boolean restoreDomain;

    /**
     * Messages, environment keys, path parts and command fragments, looked up by index. It must
     * stay declared above the static block that calls initAspectJ, because static initializers run
     * in text order and initAspectJ reads indexes 10 to 12.
     */
    private static final String[] stringTable = (new String[] {
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor(""))
    });

    @Override
    public DomainMigrateSvc.MigrateOperation init(File rawFile, boolean restoreDomain) throws IOException {

        // Reads through the placeholder object the constructor created; the returned instance
        // replaces it.
        backupMetaData = backupMetaData.getDomainBackupMetaData(rawFile);
        this.restoreDomain = restoreDomain;
        // The returned operation tells the caller which migration path this handler serves.
        return DomainMigrateSvc.MigrateOperation.MDS_TO_MDS;
    }

    @Override
    public DomainBackupMetaData getBackupDomainMetaData() {
        return backupMetaData;
    }

    @Override
    public String getDomainIpsVersion(CPUUID destDomain) {
        // The destination domain is ignored; the version always comes from the backup.
        return backupMetaData.getDomainIpsVersion();
    }

    @Override
    public CPUUID getDomainIdMigrateFrom() {
        return backupMetaData.getDomainBackedUp().getObjId();
    }

    @Override
    public String getDomainNameMigrateFrom() {
        return backupMetaData.getDomainBackedUp().getName();
    }

    @Override
    public String getDomainIpMigrateFrom() {
        return backupMetaData.getDomainIp();
    }

    @Override
    public String getDomainServerNameMigrateFrom() {
        return backupMetaData.getDomainServerName();
    }

    @Override
    public boolean isGlobalActive(UpgradeMachineState upgradeMachineState) {
        // Both checks ask about the global domain, not the domain being imported.
        return upgradeMachineState.isActiveDomain(ObjectsConstants.Domains.GLOBAL_DOMAIN);
    }

    @Override
    public boolean isGlobalPrimary(UpgradeMachineState upgradeMachineState) {
        return upgradeMachineState.isPrimaryCmaInDomain(ObjectsConstants.Domains.GLOBAL_DOMAIN);
    }

    @Override
    public String getMigratePath(CPUUID cpmiObjId,String basePath, CPUUID ngmDomainId) {
        // Joins the destination domain id onto the base path and drops the last character of the
        // result; the CPMI object id is not used.
        String migratePath = FileUtils.joinPath(basePath, ngmDomainId);
        return migratePath.substring(0, migratePath.length() - 1);
    }

    @Override
    public void alterPartiallyUpgradedDataBeforeCreateDomain(DomainBase domainToCreate, CPUUID cpmiDomainId, String cpmiDomainName, String cpmiDomainIp, String cpmiDomainServerName) {

        // Nothing to do

    }

    @Override
    public void updateWorkSession(WorkSession domainToMigrateInto, DomainWorkSession sDomainData, CPUUID scmDomainToMigrateFromId) {
        // Nothing to do
    }

    @Override
    public CPUUID getDomainIdMigrateTo(CPUUID cpmiDomainId, boolean isClone) {
        //In MDS->MDS, the destination domain id is the same as the source
        return cpmiDomainId;
    }

    @Override
    public void uponFailureActions(String cpmiDomainIp, CPUUID targetDomainId) {
    }

    @Override
    public void preMigrateActions(String fileName,final CPUUID cpmiDomainId,final String ngmDomainName,final CPUUID mdsId) {

        // If the source domain already exists in the DB and is not being cloned, remove it before the import
        if (isDomainExistsInDbById(cpmiDomainId) && !domainMigrateSvc.isCloneDomain())
            deleteDomainPermanently(cpmiDomainId);
    }


    @Override
    public void postMigrateActions(String apiCmd) throws IOException {
        // Only a restore brings fetched files into place, under the environment of the backed-up
        // domain's IP.
        if(this.restoreDomain)
        {
            moveFetchedFiles(backupMetaData.getDomainIp());
        }

        // If revoking any standby certificate fails, the method stops here, so no command is built
        // or logged.
        if(!revokeCertificatesOfStandbyDomainServers(backupMetaData))
        {
            return;
        }

        // The rebuilt command repeats the incoming one once per standby server and is empty when
        // the backup lists none; here it is only logged.
        apiCmd = getApiCmd(backupMetaData, apiCmd);
        TdLog.info(logger,stringTable[28],apiCmd);
    }

    @Override
    public void validateMigrate(CPUUID mdsId) {

        //In case ActiveMds backupmetaData is not available will not be able to compare to central mds (complete backupmetaData file)
        if (backupMetaData.getCpmiMdsId() == null) {
            // Without the source server id nothing can be compared, so the import is rejected
            // outright.
            throw new CpmGeneralException(stringTable[22], null, stringTable[27]);
        }

        // A restore must come from this same server: the stored id is compared with the current
        // server's legacy object. A plain import may come from a different server.
        if (!backupMetaData.getCpmiMdsId().equals(domainManagementSvc.getCpNetworkObject(domainManagementSvc.getCurrentMdsId()).getLegacyObject()) && restoreDomain) {
            throw new CpmGeneralException(stringTable[21], null, stringTable[20]);
        }

        if (backupMetaData.getGlobalDomainWorkSession() != null) {
            // An admin session on the global domain is opened for the lookup and closed in
            // finally, whatever the outcome.
            String sessionUid = systemSessionManager.activateAdminSession(ObjectsConstants.Domains.GLOBAL_DOMAIN);

            try{
                //Will throw Exception if not found in the db. Used as validation to make sure this work session still exists
                WorkSession workSession = (WorkSession)objectCrudSvc.getObject(backupMetaData.getGlobalDomainWorkSession(), ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
            } catch (ObjectNotFoundException e) {
                // Restore and plain import report different texts, but both abort when the
                // recorded global session no longer exists.
                if(this.restoreDomain)
                {
                    throw new CpmGeneralException(stringTable[25], null, stringTable[26]);
                }
                else
                {
                    throw new CpmGeneralException(stringTable[23], null, stringTable[24]);
                }
            } finally {
                systemSessionManager.deactivateAdminSession(sessionUid);
            }
        }
    }

    /**
     * Under the MDS environment of the given IP, copies one file from a temporary location to a
     * management location and then deletes the temporary copy. The previous environment is put
     * back in finally, even on failure.
     */
    private void moveFetchedFiles(String domainIp) {
        String prevEnv = null;
        Path temporaryPath = null;
        Path mgmtPath = null;

        try {
            // Switching first makes the getEnv lookups below resolve for that domain; the returned
            // value is kept so it can be restored.
            prevEnv = CpRegistry.setMdsEnv(domainIp);

            mgmtPath = Paths.get(CpRegistry.getEnv().get(stringTable[5]) + File.separator +
                                 stringTable[4] + File.separator +
                                 stringTable[8]);

            temporaryPath = Paths.get(CpRegistry.getEnv().get(stringTable[2]) + File.separator +
                                      stringTable[6] + File.separator +
                                      stringTable[9]);


            TdLog.info(logger, stringTable[3], temporaryPath, mgmtPath);

            // A missing temporary file is only logged, and nothing is copied.
            if (Files.exists(temporaryPath))
            {
                TdLog.info(logger, stringTable[1], temporaryPath, mgmtPath);

                // Files.copy with no options fails if the target already exists; that error is
                // caught below, and the temporary file stays because the delete comes after the
                // copy.
                Files.
                        copy(temporaryPath, mgmtPath);
                Files.delete(temporaryPath);
            }
            else
            {
                TdLog.info(logger, stringTable[0], temporaryPath);
            }
        }
        catch (Throwable e) {
            // Any Throwable is logged, not rethrown, so a failed move does not stop
            // postMigrateActions.
            TdLog.error(logger, e, stringTable[7], temporaryPath.toString(), mgmtPath.toString());
        }
        finally {
            CpRegistry.setMdsEnv(prevEnv);
        }
    }

    /**
     * Runs one revoke command per standby server recorded in the backup, as an external process,
     * and returns false at the first failure so later servers are not tried. A backup with no
     * standby set has nothing to revoke and counts as success.
     */
    private boolean revokeCertificatesOfStandbyDomainServers(DomainBackupMetaData domainBackupMetaData) throws IOException {

        if(domainBackupMetaData.getStandbyDomainServerMataDataSet() == null)
        {
            return true;
        }

        // Part of the command comes from a process environment variable.
        final String retExecutionPath = System.getenv(stringTable[14]);

        // A template shared by all servers, holding the domain IP; String.format later fills it
        // with each server's CA certificate value.
        String UcliCertRevokeCmdStr = stringTable[17] +
                                      retExecutionPath +
                                      stringTable[13] +
                                      domainBackupMetaData.getDomainIp() +
                                      stringTable[19];

        DefaultExecutor executor = new DefaultExecutor();
        // One executor with a 60 * 1000 = 60000 ms watchdog runs every command, and a command that
        // runs longer is killed.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(60 * 1000);
        executor.setWatchdog(watchdog);

        for(StandbyDomainServerMataData standbyDomainServerMataData: domainBackupMetaData.getStandbyDomainServerMataDataSet())
        {
            String cnCaCertificate = standbyDomainServerMataData.getCnCaCertificate();

            String actualCmdStr = String.format(UcliCertRevokeCmdStr, cnCaCertificate);
            CommandLine cmdLine = new CommandLine(stringTable[16]);
            // The formatted command is passed as one argument after a fixed one; the false flag
            // turns off quoting, so it is passed unchanged.
            cmdLine.addArguments(new String[] { stringTable[18], actualCmdStr }, false);
            try {
                // DefaultExecutor throws on a non-zero exit code as well as on a launch failure,
                // so either one ends the loop with false.
                executor.execute(cmdLine);
            } catch (Exception e) {
                TdLog.error(logger,e, stringTable[15], actualCmdStr);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one segment per standby server: a fixed prefix, then the incoming command, the
     * server's IP, name, getMds and getHostCkp values, each followed by its own table separator.
     * Segments are joined with nothing between them, and the result is empty when there is no
     * standby set.
     */
    private String getApiCmd(DomainBackupMetaData backupMetaData, String apiCmd) {
        StringBuilder cmdBuilderMaster = new StringBuilder();

        if(backupMetaData.getStandbyDomainServerMataDataSet() != null)
        {
            for(StandbyDomainServerMataData standbyDomainServerMataData: backupMetaData.getStandbyDomainServerMataDataSet())
            {
                StringBuilder cmdBuilderSecond = new StringBuilder(stringTable[31]);
                // The leading empty append adds nothing, so each piece is just the value followed
                // by its separator.
                String apiCmdArg = new StringBuilder().append("")
                                            .append(apiCmd)
                                            .append(stringTable[34]).toString();

                cmdBuilderSecond.append(apiCmdArg);

                String ipAddress = new StringBuilder().append("")
                                                      .append(standbyDomainServerMataData.getIpAddress())
                                                      .append(stringTable[32]).toString();
                cmdBuilderSecond.append(ipAddress);

                String name = new StringBuilder().append("")
                                                 .append(standbyDomainServerMataData.getName())
                                                 .append(stringTable[36]).toString();
                cmdBuilderSecond.append(name);

                String mds = new StringBuilder().append("")
                                                .append(standbyDomainServerMataData.getMds())
                                                .append(stringTable[35]).toString();
                cmdBuilderSecond.append(mds);

                String hostCkp = new StringBuilder().append("")
                                                    .append(standbyDomainServerMataData.getHostCkp())
                                                    .append(stringTable[33]).toString();
                cmdBuilderSecond.append(hostCkp);

                cmdBuilderMaster.append(cmdBuilderSecond.toString());
            }
        }
        return cmdBuilderMaster.toString();
    }

    @Override
    public void setRestoreDomain(boolean restoreDomain) {
        this.restoreDomain = restoreDomain;
    }

    @Override
    public boolean shouldBeMarkedAsClone() {
        // A forced clone wins over the id check below.
        if (isForceCloneDomain()) {
            return true;
        }

        // An existing non-global domain with the same id means the import is a clone
        try {
            DomainBase sd = domainManagementSvc.getDomainById(getDomainIdMigrateFrom());
            // The global domain never counts as a clone target, even when it is found.
            if (sd != null && !sd.getObjId().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN))
            {
                return true;
            }
        } catch (DomainNotFoundException e1) {
            // A missing domain is the normal non-clone case: it is logged at info level and false
            // is returned.
            TdLog.info(logger, stringTable[29]);
        }

        return false;
    }

    @Override
    public CPUUID handleMirrorCpmiHostObjIdReplacement() {
        // No mirror host id is replaced in this flow, so null is returned.
        return null;
    }

    @Override
    public String getFromNameForDescription() {
        // Empty when the source domain has no name; otherwise a fixed prefix followed by the name.
        String description = "";
        if (getDomainNameMigrateFrom() != null) {
            description = new StringBuilder().append("").append(stringTable[30]).append(getDomainNameMigrateFrom()).toString();
        }
        return description;
    }

    /**
     * Static description of the constructor join point, set once by initAspectJ and reused by
     * every constructor call.
     */
    private static JoinPoint.StaticPart constructorStaticPart;
    /**
     * Only a one-character input gets an extra XOR with 44; others pass through unchanged.
     */
    private static char[] toCharArrayXor(String group) {
        char[] theChars = group.toCharArray();
        if (theChars.length == 1) {
            theChars[0] = (char) (theChars[0] ^ 44);
        }
        return theChars;
    }

    /**
     * XORs each character in place with one of five keys chosen by index modulo 5 (index 3 uses
     * key 79), then interns the result.
     */
    private static String xorToString(char[] group) {
        for (int i = 0; i < group.length; i++) {
            switch (i % 5) {
                case 0:
                    group[i] = (char) (group[i] ^ 82);
                    break;
                case 1:
                    group[i] = (char) (group[i] ^ 53);
                    break;
                case 2:
                    group[i] = (char) (group[i] ^ 119);
                    break;
                case 3:
                    group[i] = (char) (group[i] ^ 79);
                    break;
                default:
                    group[i] = (char) (group[i] ^ 44);
                    break;
            }
        }

        String xorStr = new String(group);
        xorStr = xorStr.intern();
        return xorStr;
    }

    /**
     * Builds the static join-point description that the constructor hands to the Spring configurer
     * aspect; it reads stringTable, so it has to run after that table is filled.
     */
    private static void initAspectJ() {
        Factory Factory = new Factory(stringTable[12], ImportDomainFromMdsHandler.class);
        constructorStaticPart = Factory.makeSJP(stringTable[10], Factory.makeConstructorSig("", stringTable[11], "", "", ""), 36);
    }

    static {
        initAspectJ();
    }

    public ImportDomainFromMdsHandler() {
        // The join point for this construction is made before any field is set.
        JoinPoint makeJP = Factory.makeJP(constructorStaticPart, this, this);
        this.backupMetaData = new DomainBackupMetaData();
        // When both aspect conditions hold (the first negated and checked against this class's
        // Configurable annotation, the second against the join point), the Spring bean-configurer
        // aspect runs its after-returning dependency injection on this new instance.
        if (!AnnotationBeanConfigurerAspect.ajc$if$bb0(getClass().getAnnotation(Configurable.class)) && AbstractDependencyInjectionAspect.ajc$if$6f1(makeJP)) {
            ((AbstractDependencyInjectionAspect) AnnotationBeanConfigurerAspect.aspectOf()).ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractDependencyInjectionAspect$2$1ea6722c(this);
        }
    }
}
