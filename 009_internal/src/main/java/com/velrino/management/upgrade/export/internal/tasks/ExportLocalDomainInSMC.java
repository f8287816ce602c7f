/*
 * Exports a local domain for an SMC setup together with the system, IPS and APPI domains, plus a
 * set of extra data entries. init resolves the object store bean and runs the parent init;
 * initExportDomainTaskRequest then copies the domain, backup flag and executor from the request,
 * builds a tar creation handler for the requested domain, and sets the labels, output name and
 * event. Before export, validatingExportDomain rejects an empty SIC name from the registry and any
 * extra certificate authority returned by a SQL query. No metadata file is written, and the
 * per-domain final step does nothing.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.CPDiagDomainImportExportEvent;
import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.export.internal.ExportDomainTarGzCreatorHandler;
import com.velrino.management.upgrade.export.internal.ExportDomainTaskRequest;
import com.velrino.management.upgrade.export.internal.ExportTaskRequest;
import com.velrino.management.upgrade.itf.MigrationType;
import com.velrino.management.upgrade.objects.MigrationTypeExtraDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ExportLocalDomainInSMC extends ExportLocalDomainTask {

    @Autowired
    private ServerConfiguration serverConfig;

    /**
     * Filled by getDomainsToExport and read by getNumOfSubTask, so it stays null until
     * getDomainsToExport has run.
     */
    private List<CPUUID> domainIds;
    private ObjectStoreUpgradeInterface objectStore;
    /**
     * Taken from the request in initExportDomainTaskRequest and used only by the certificate
     * authority query; it is null before that call.
     */
    private PsqlUtils psqlUtils;

    public static final String exportTag;
    /**
     * Holds 28 strings that the methods below read by fixed index.
     */
    private static final String[] decodedStrings;

    static {
        // Each slot is filled through toXorChars and then xorDecode. Other methods read these
        // indexes directly, so moving an entry breaks those lookups.
        String[] strings = new String[28];
        exportTag = xorDecode(toXorChars(""));
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));
        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
        strings[16] = xorDecode(toXorChars(""));
        strings[17] = xorDecode(toXorChars(""));
        strings[18] = xorDecode(toXorChars(""));
        strings[19] = xorDecode(toXorChars(""));
        strings[20] = xorDecode(toXorChars(""));
        strings[21] = xorDecode(toXorChars(""));
        strings[22] = xorDecode(toXorChars(""));
        strings[23] = xorDecode(toXorChars(""));
        strings[24] = xorDecode(toXorChars(""));
        strings[25] = xorDecode(toXorChars(""));
        strings[26] = xorDecode(toXorChars(""));
        strings[27] = xorDecode(toXorChars(""));
        decodedStrings = strings;
    }

    @Override
    public Runnable init(ExportTaskRequest request) {
        // Looks up the bean registered under a fixed name and unwraps it as an
        // ObjectStoreUpgradeInterface. The request must be an ExportDomainTaskRequest, or the cast
        // on the return line throws ClassCastException.
        objectStore = (ObjectStoreUpgradeInterface) Utils.unwrapBean(ObjectStoreUpgradeInterface.class, decodedStrings[0]);
        super.init(request);
        return initExportDomainTaskRequest((ExportDomainTaskRequest) request);
    }

    public Runnable initExportDomainTaskRequest(ExportDomainTaskRequest request) {
        // init all not initialized members
        domain = request.getDomain();
        exportFlag = request.getIsSmcBackup();
        taskExecutor = request.getTaskExecutor();
        // This local list shadows the domainIds field and holds only the requested domain, so the
        // tar handler is given one domain while getDomainsToExport later exports four.
        List domainIds = new ArrayList<>();
        domainIds.add(domain);
        // Tar creation logic
        taskHandler = new ExportDomainTarGzCreatorHandler(versionIndependentInterface,
                request, taskId, taskExecutor,
                outputFileName, getOutputDirName(),
                migrateExtraDataSvc,
                taskListManager,
                domainIds);
        taskLabel = decodedStrings[5];
        operationName = decodedStrings[7];
        psqlUtils = request.getPsqlUtils();
        // The handler above was already built with the value outputFileName held before this call,
        // because Java passes the reference by value.
        defineOutputFileName(request);
        exportEvent = new CPDiagDomainImportExportEvent(decodedStrings[6]);
        // The no-argument parent init runs last, after every member above has been assigned.
        super.init();
        return this;
    }

    @Override
    protected void setBeansForTaskHandler() {
        ((ExportDomainTarGzCreatorHandler)this.taskHandler).setUpgradeStatsUtils(this.upgradeStatsUtils);
    }

    /**
     * In SMC no metadata file is created.
     */
    @Override
    protected void createMetaDataFile(String domainBackupData) throws IOException {}

    @Override
    protected void exportExtraData(String outputDirPath){

        // Each call exports one extra data entry into the output directory, keyed by a fixed
        // string. The domain argument is either null or the SMC user domain, and only the
        // migration entry carries an extra data object.
        migrateExtraDataSvc.exportExtraData(outputDirPath, null, decodedStrings[8], null);
        migrateExtraDataSvc.exportExtraData(outputDirPath, null, decodedStrings[15], null);
        migrateExtraDataSvc.exportExtraData(outputDirPath, null, decodedStrings[14], null);

        migrateExtraDataSvc.exportExtraData(outputDirPath,  ObjectsConstants.Domains.SMC_USER_DOMAIN, decodedStrings[18], null);
        migrateExtraDataSvc.exportExtraData(outputDirPath,  ObjectsConstants.Domains.SMC_USER_DOMAIN, decodedStrings[12], null);
        migrateExtraDataSvc.exportExtraData(outputDirPath,  ObjectsConstants.Domains.SMC_USER_DOMAIN, decodedStrings[9], null);
        migrateExtraDataSvc.exportExtraData(outputDirPath,  ObjectsConstants.Domains.SMC_USER_DOMAIN, decodedStrings[11], null);

        //Add an extended data for migration import.
        migrateExtraDataSvc.exportExtraData(outputDirPath,  null, decodedStrings[19], new MigrationTypeExtraDataObject(MigrationType.Migration));

        migrateExtraDataSvc.exportExtraData(outputDirPath, null, decodedStrings[10], null);
        migrateExtraDataSvc.exportExtraData(outputDirPath, null, decodedStrings[16], null);

        migrateExtraDataSvc.exportExtraData(outputDirPath,  ObjectsConstants.Domains.SMC_USER_DOMAIN, decodedStrings[13], null);
        migrateExtraDataSvc.exportExtraData(outputDirPath,  ObjectsConstants.Domains.SMC_USER_DOMAIN, decodedStrings[17], null);

        // The parent's extra data is exported after all the entries above.
        super.exportExtraData(outputDirPath);
    }


    @Override
    protected int getNumOfSubTask() {
        // Returns four once getDomainsToExport has run, one per listed id; a call before that
        // throws NullPointerException.
        return domainIds.size();
    }

    @Override
    protected List<DomainBase> getDomainsToExport() throws ObjectNotFoundException {
        List<DomainBase> domains = new ArrayList<DomainBase>();
        // The list is rebuilt on every call as the system, IPS and APPI domains followed by the
        // requested domain, in that order.
        domainIds = new ArrayList<>();
        domainIds.add(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        domainIds.add(ObjectsConstants.Domains.IPS_DOMAIN);
        domainIds.add(ObjectsConstants.Domains.APPI_DOMAIN);
        domainIds.add(domain.getObjId());
        if (!domainIds.isEmpty()) {
            domains = versionIndependentInterface.getObjectsNoValidate(domainIds);
            // A null result or a count mismatch stops the export: if, for example, only three
            // objects come back for four ids, a RuntimeException is thrown.
            if (domains == null || domains.size() != domainIds.size()) {
                throw new RuntimeException(decodedStrings[4]);
            }
        }
        return domains;
    }

    @Override
    protected void finallyExportDomain(CPUUID domainId, CPUUID abstractTaskRequestId) {

    }

    @Override
    protected void validatingExportDomain() throws ObjectNotFoundException {
        // the SIC name read from the registry must not be empty
        String sicName = versionIndependentInterface.getValueFromRegistryByPath(new String[]{decodedStrings[22], decodedStrings[25]});
        // An empty name fails here; a null value from the registry would throw
        // NullPointerException on equals instead.
        if(sicName.equals("")){
            TdLog.error(decodedStrings[26], new Object[]{sicName});
            throw new CpmGeneralException(decodedStrings[27], null, decodedStrings[20]);
        }

        // Get redundant CAs
        List<String> redundantCas = getRedundantCertificateAuthorities();
        // Any certificate authority name other than the expected one blocks the export; the names
        // are joined into the explanation, logged, and thrown.
        if (CollectionUtils.isNotEmpty(redundantCas)) {
            String casString = "";
            for (String ca : redundantCas) {
                casString += ca + decodedStrings[24];
            }
            // Removes the last two characters of the joined string before it is formatted into the
            // explanation.
            casString = casString.substring(0, casString.length() - 2);
            String explanation = String.format(decodedStrings[21], casString);
            TdLog.error(logger, explanation);
            throw new CpmGeneralException(decodedStrings[23], null, explanation);
        }

        // The parent validation runs only after both SMC checks have passed.
        super.validatingExportDomain();
    }

    /**
     * Returns the names of the certificate authorities found for the SMC user domain, except the expected one.
     */
    private List<String> getRedundantCertificateAuthorities() {
        String[] sqlParams = new String[] { decodedStrings[2] };
        // The query is a format string filled with the SMC user domain id and run with one bound
        // parameter; the first column of each row is read as a String CA name.
        String query = String.format(decodedStrings[3], ObjectsConstants.Domains.SMC_USER_DOMAIN);
        List<Object[]> result = psqlUtils.query(query, sqlParams);

        List<String> redundantCas = new ArrayList<>();
        // CollectionUtils treats null as empty, so no rows or a null result gives an empty list,
        // which the caller reads as no redundant CAs.
        if (!CollectionUtils.isEmpty(result)) {
            for (Object[] caEntry : result) {
                String caName = (String) caEntry[0];
                // Rows equal to the expected name are skipped, so rows [expected, X, Y] yield [X,
                // Y]; a null name in a row would throw NullPointerException.
                if (!caName.equals(decodedStrings[1])) {
                    redundantCas.add(caName);
                }
            }
            return redundantCas;
        } else {
            return redundantCas;
        }
    }

    /**
     * A one-character input is first flipped with a fixed mask; any other length passes through
     * unchanged.
     */
    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }

    /**
     * XORs each char in place with one of five keys that rotate by index modulo 5, then interns
     * the result, so equal outputs share one String instance.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
