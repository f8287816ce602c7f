/*
 * Imports a domain into the SMC user domain that serverConfiguration2 provides, by extending
 * MigrateImportDomainToSMCTask and overriding its hooks. runTask sets the target domain id and
 * name, raises the import-to-SMC-backup flag on domainMigrateSvc2, and then hands control to the
 * parent run. setMigrateSvcVars raises the same flag before its parent logic, and clearMigrateVars
 * lowers it. The IPS and APPI domains are skipped, and each domain is filtered through
 * DomainBaseClassesFilterForSMCBackupHandler. Archive validation and the migrate tools are
 * switched off.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.ObjectFilter;
import com.velrino.management.upgrade.objects.UpgradeMachineState;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.AsyncTaskExecutor;

@Configurable
public class MigrateImportToSMCBackup extends MigrateImportDomainToSMCTask {
    /**
     * Built once when the class loads, each entry decoded through toCharsBuffer and then
     * xorToString; runTask uses entries 10 and 9 as log messages.
     */
    private static final String[] strings = {xorToString(toCharsBuffer("")),
            xorToString(toCharsBuffer("")),
            xorToString(toCharsBuffer("")),
            xorToString(toCharsBuffer("")),
            xorToString(toCharsBuffer("")),
            xorToString(toCharsBuffer("")),
            xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")),
            xorToString(toCharsBuffer("")),
            xorToString(toCharsBuffer("")),
            xorToString(toCharsBuffer(""))};

    public MigrateImportToSMCBackup(boolean swapDomains, File licensesFile, String filePath, String taskLogPath, String primaryIp,
                                    AsyncTaskExecutor asyncTaskExecutor, CPUUID rebuildBatchId, String importedSiteIp, ApplicationContext context,
                                    CPUUID currentUserId) {
        // Passes false for the two parent boolean parameters that this constructor does not
        // expose, so callers cannot change them here.
        super(swapDomains, licensesFile, filePath, taskLogPath, false, primaryIp, asyncTaskExecutor, rebuildBatchId, importedSiteIp, context, currentUserId, false);
    }

    public MigrateImportToSMCBackup(String taskName, boolean swapDomains, File licensesFile, String filePath, String thisSiteIpAddresses,
                                    String primarySiteIpAddresses, AsyncTaskExecutor asyncTaskExecutor, boolean allowObjectIdToStay,
                                    CPUUID rebuildBatchId, String importedSiteIp, ApplicationContext context, CPUUID currentUserId) {

        super(taskName, swapDomains, licensesFile, filePath, thisSiteIpAddresses, false, primarySiteIpAddresses, asyncTaskExecutor,
                allowObjectIdToStay, rebuildBatchId, importedSiteIp, context, currentUserId, false);
    }

    @Override
    protected boolean shouldBeImported(CPUUID domainId, UpgradeMachineState activeMachineState) {
        // IPS and APPI domains always return false; every other domain gets the parent's decision.
        if (!domainId.equals(ObjectsConstants.Domains.IPS_DOMAIN) && !domainId.equals(ObjectsConstants.Domains.APPI_DOMAIN)) {
            return super.shouldBeImported(domainId, activeMachineState);
        }
        return false;
    }

    @Override
    public CPUUID runTask() {
        TdLog.info(strings[10]);
        // The target domain id and name are set before super.runTask is called, so the parent run
        // starts with them already in place.
        setDomainIdMigrateTo(serverConfiguration2.getSmcUserDomainUid());
        setDomainNameMigrateTo(serverConfiguration2.getSmcUserDomainName());
        TdLog.info(strings[9],
                serverConfiguration2.getSmcUserDomainUid(), serverConfiguration2.getSmcUserDomainName());
        // The flag is also raised in setMigrateSvcVars; it is lowered only in clearMigrateVars.
        domainMigrateSvc2.setDomainDuringImportToSMCBackup(true);
        return super.runTask();
    }

    @Override
    protected void initDomainClassFilters(DomainBase domainBase, CPUUID domainId, boolean isDestination) {
        // A new handler replaces domainBaseFilterHandler on every call, and a repeated domainId
        // overwrites its earlier map entry; isDestination is not consulted.
        domainBaseFilterHandler = new DomainBaseClassesFilterForSMCBackupHandler();
        ObjectFilter domainFilter = domainBaseFilterHandler.getDomainFilter(domainBase);

        objectFiltersByDomain.put(domainId, domainFilter);
    }

    @Override
    protected void setMigrateSvcVars() throws IOException {
        domainMigrateSvc2.setDomainDuringImportToSMCBackup(true);
        super.setMigrateSvcVars();
    }

    @Override
    protected void clearMigrateVars() {
        // Only lowers the flag; unlike setMigrateSvcVars, this override does not call the parent
        // method.
        domainMigrateSvc2.setDomainDuringImportToSMCBackup(false);
    }

    @Override
    protected void validateTarFile() {
        // the SMC backup archive is not validated
    }

    @Override
    protected boolean shouldRunMigrateTools(CPUUID currentDomainId) {
        // Returns false for every domain, so the migrate tools never run during this import.
        return false;
    }

    /**
     * Only a one-character string has its character XORed with 'W' here; strings of any other
     * length come back unchanged.
     */
    private static char[] toCharsBuffer(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 'W');
        }

        return chars;
    }

    // Decodes an XOR-encoded string literal.
    private static String xorToString(char[] chars) {
        // The key cycles by index modulo 5, so index 7 gives 7 % 5 = 2 and takes the case 2 key;
        // the array passed in is overwritten in place, and intern returns the canonical String
        // instance.
        int key = 0;
        int length = chars.length;
        char[] buffer = chars;

        for (int i = 0; length > i; ++i) {
            char current = buffer[i];
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 87;
            }

            buffer[i] = (char) (current ^ key);
        }

        return (new String(buffer)).intern();
    }
}
