package com.velrino.management.upgrade.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.upgrade.objects.DomainBackupMetaData;
import com.velrino.management.upgrade.objects.UserDomainLinkToIpsParameters;
import com.velrino.management.upgrade.objects.UserDomainObjectsExtraDataObject;

import java.util.List;
import java.util.Map;

/**
 * State of the domain migration in progress (export of a domain, migrate-import of a domain into a
 * multi-domain server or an SMC, SMC backup), shared by the tasks and the upgrade rules.
 */
public interface DomainMigrateSvc {

    /**
     * Direction of the running migrate operation.
     */
    enum MigrateOperation {
        UNDEFINED,
        SMC_TO_MDS,
        MDS_TO_MDS,
        MDS_TO_SMC;

        public String getName() {
            return name();
        }
    }

    boolean isDuringDomainImportToMds();

    boolean isDomainDuringImportToSMCBackup();

    void setDomainDuringImportToSMCBackup(boolean domainDuringImportToSMCBackup);

    void setDomainDuringMigrate(CPUUID domainDuringMigrate, boolean restore);

    void finishMigrateDomainOperation();

    void setIpsObjectsUsedInLinksOfDomain(List<UserDomainLinkToIpsParameters.IpsObject> ipsObjectsUsedInLinksOfDomain);

    MigrateOperation getMigrateTaskOperation();

    void setMigrateTaskOperation(MigrateOperation migrateTaskOperation);

    CPUUID getDomainIdMigrateTo();

    void setDomainIdMigrateTo(CPUUID domainIdMigrateTo);

    CPUUID getDomainIdMigrateFrom();

    void setDomainIdMigrateFrom(CPUUID domainIdMigrateFrom);

    String getDomainNameMigrateTo();

    void setDomainNameMigrateTo(String domainNameMigrateTo);

    String getDomainNameMigrateFrom();

    void setDomainNameMigrateFrom(String domainNameMigrateFrom);

    String getServerNameToMigrate();

    void setServerNameToMigrate(String serverNameToMigrate);

    String getServerIpToMigrate();

    void setServerIpToMigrate(String serverIpToMigrate);

    /**
     * Looks up which objects of the imported user domain are already used on this machine.
     */
    void setObjidsUsedInDestinationMachineByClass(UserDomainObjectsExtraDataObject objectsExtraDataObject);

    /**
     * @return class name -> (object id -> user-domain object) of the objects already used on this machine
     */
    Map<String, Map<CPUUID, UserDomainObjectsExtraDataObject.UserDomainObject>> getObjidsUsedInDestinationMachineByClass();

    DomainServer getPrimaryDomainServer();

    void setPrimaryDomainServer(DomainServer primaryDomainServer);

    DomainBackupMetaData getDomainBackupMetaData();

    void setDomainBackupMetaData(DomainBackupMetaData domainBackupMetaData);

    boolean isDuringExportDomainTask();

    void setDuringExportDomainTask(boolean duringExportDomainTask);

    CPUUID getLocalExportedDomain();

    void setLocalExportedDomain(CPUUID localExportedDomain);

    boolean isCloneDomain();

    void setCloneDomain(boolean cloneDomain);

    boolean isImportOnExportMachine();

    void setImportOnExportMachine(boolean importOnExportMachine);
}
