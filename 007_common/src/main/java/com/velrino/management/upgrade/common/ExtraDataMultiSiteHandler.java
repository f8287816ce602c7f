/*
 * Records this machine's upgrade state as one JSON line appended to a file, and reads that state
 * back. exportHandler asks versionIndependentInterface whether the server is multi-domain and
 * builds either a per-domain state map or a single-domain state. It then stamps the migration type
 * taken from the input and serializes the result with Jackson. In the multi-domain case, system
 * domains are skipped, and the active server id is corrected when it disagrees with the domain's
 * active flag. importHandler returns the first stored object, or an empty state of the matching
 * subtype. setVersionIndependentInterface must be called before either handler runs.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.MigrationTypeExtraDataObject;
import com.velrino.management.upgrade.objects.UpgradeDomainStateMds;
import com.velrino.management.upgrade.objects.UpgradeDomainStateSmc;
import com.velrino.management.upgrade.objects.UpgradeMachineState;
import com.velrino.management.upgrade.objects.UpgradeMachineStateMds;
import com.velrino.management.upgrade.objects.UpgradeMachineStateSmc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

public class ExtraDataMultiSiteHandler implements ExtraDataCustomHandler {
    /**
     * Set through the setter below; every builder, check and import fallback calls it.
     */
    private VersionIndependentInterface versionIndependentInterface;

    /**
     * Texts for the log calls and the exception, built once at class load by running each entry
     * through decodeInput and then decodeString. Calls refer to them by index, so reordering the
     * entries changes which text each call uses.
     */
    private final static String[] logMessages = {
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput("")),
        decodeString(decodeInput(""))};

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    /**
     * The machineId argument is ignored; all state comes from versionIndependentInterface.
     * inputData must be a MigrationTypeExtraDataObject, or the cast below throws
     * ClassCastException before anything is written.
     */
    @Override
    public <T extends ExtraDataInputObject> void exportHandler(String outputFile, CPUUID machineId, T inputData) {
        UpgradeMachineState machineState;

        if (versionIndependentInterface.isMultiDomain()) {
            machineState = createUpgradeMachineStateMds();
        } else {
            machineState = createUpgradeMachineStateSmc();
        }

        machineState.setMigrationType(((MigrationTypeExtraDataObject)inputData).getMigrationType());

        TdLog.info(logMessages[14], new Object[]{outputFile});

        PrintWriter outputStream = null;
        try {
            try {
                // FileWriter opens in append mode, so each export adds a line instead of replacing
                // the file, while importHandler reads back only the first object.
                outputStream = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, true)));
                // Write object to file
                outputStream.println(JacksonContext.getObjectMapper().writeValueAsString(machineState));
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // The IOException is wrapped in CpmGeneralException; the outer catch still sees
                // it, closes the stream and rethrows it.
                throw new CpmGeneralException(logMessages[12], null, logMessages[15], e);
            }
        } catch (Throwable e) {
            // Failure path: close the file and log before rethrowing
            if (outputStream != null) {
                outputStream.close();
            }

            // The caught throwable is rethrown unchanged after logging, so callers get the
            // CpmGeneralException or any unchecked failure from serialization.
            TdLog.info(logMessages[11],  new Object[]{outputFile});
            throw e;
        }

        // This close is reached only on success, because the failure path always exits by
        // rethrowing, so the stream is never closed twice.
        if (outputStream != null) {
            outputStream.close();
        }

        TdLog.info(logMessages[13], new Object[]{outputFile});
    }

    /**
     * Builds the multi-domain state: the legacy id is the current machine id, the backup fields
     * are cleared, and each non-skipped domain gets one UpgradeDomainStateMds entry keyed by its
     * domain id.
     */
    private UpgradeMachineState createUpgradeMachineStateMds() {
        CPUUID currentMachineId = versionIndependentInterface.getCurrentLegacyMdsId();

        UpgradeMachineStateMds outputObject = new UpgradeMachineStateMds();
        outputObject.setCurrentMachineId(currentMachineId);
        // No SMC domain for mds
        outputObject.setSmcBackupDomainId(null);
        outputObject.setSmcBackup(false);
        outputObject.setSmcBackupDomainName(null);
        // Initialize domain state per machine map
        outputObject.setDomainStatePerMachine(new HashMap<>());
        // The network object id comes from getCurrentMdsId, which is a separate call from the
        // legacy id used as the machine id above.
        outputObject.setCurrentCpNetworkObjId(versionIndependentInterface.getCurrentMdsId());

        List<DomainBase> domains = versionIndependentInterface.getAllDomains();
        for (DomainBase domain : domains) {
            TdLog.info(logMessages[3], new Object[]{domain.getObjId()});

            // Skipped domains get no entry at all in the map, not even a placeholder.
            if (shouldSkipDomain(domain.getObjId())) {
                TdLog.info(logMessages[7],  new Object[]{domain.getObjId()});
                continue;
            }
            
            CPUUID activeMdsId = versionIndependentInterface.getActiveLegacyMdsIdForDomain(domain.getObjId());
            Boolean primary = versionIndependentInterface.isPrimaryManagement(domain.getObjId());
            Boolean active = versionIndependentInterface.isActiveManagement(domain.getObjId());

            UpgradeDomainStateMds domainStateMds = new UpgradeDomainStateMds();
            domainStateMds.setPrimary(primary);
            domainStateMds.setActive(active);

            // When no active server is known, the entry is still stored with only its primary and
            // active flags, and an error is logged.
            if (activeMdsId != null) {
                TdLog.info(logMessages[4], new Object[]{activeMdsId, domain.getObjId()});

                // The id is replaced only when the domain claims to be active here but another
                // server is reported active. For example, with active=true, current A and reported
                // B, validation fails and B becomes A. With active=false and reported A,
                // validation also fails, but A is kept.
                if (!validateActiveDomain(active, currentMachineId, activeMdsId, domain.getObjId()) && active) {
                    TdLog.warn(logMessages[5], new Object[]{currentMachineId});
                    activeMdsId = currentMachineId;
                }
                domainStateMds.setActiveMdsId(activeMdsId);
            } else {
                TdLog.error(logMessages[6], new Object[]{domain.getObjId()});
            }

            outputObject.getDomainStatePerMachine().put(domain.getObjId(), domainStateMds);
        }

        return outputObject;
    }

    /**
     * Returns whether the active flag matches "reported active server equals this machine". On a
     * mismatch it logs an error whose arguments mark which side was false. The caller guarantees
     * activeMdsId is non-null.
     */
    private boolean validateActiveDomain(boolean isDomainActive, CPUUID currentMachineId, CPUUID activeMdsId, CPUUID domainId) {
        boolean actuallyActive = activeMdsId.equals(currentMachineId);

        if (actuallyActive != isDomainActive) {
            TdLog.error(logMessages[8], new Object[]{domainId, isDomainActive ? "" : logMessages[10], actuallyActive ? "" : logMessages[9]});

            return false;
        }

        return true;
    }

    /**
     * Builds the single-domain state: exactly one entry, for SMC_USER_DOMAIN, which is also
     * recorded as the backup domain id along with its name and the backup flag.
     */
    private UpgradeMachineState createUpgradeMachineStateSmc() {
        UpgradeMachineState outputObject = new UpgradeMachineStateSmc();
        outputObject.setCurrentMachineId(versionIndependentInterface.getCurrentLegacyMdsId());
        outputObject.setDomainStatePerMachine(new HashMap<>());

        CPUUID domainId = ObjectsConstants.Domains.SMC_USER_DOMAIN;

        TdLog.info(logMessages[0],  new Object[]{domainId});

        boolean primary = versionIndependentInterface.isPrimaryManagement(domainId);
        boolean active = versionIndependentInterface.isActiveManagement(domainId);

        UpgradeDomainStateSmc domainStateSmc = new UpgradeDomainStateSmc();
        domainStateSmc.setPrimary(primary);
        domainStateSmc.setActive(active);

        outputObject.getDomainStatePerMachine().put(domainId, domainStateSmc);
        outputObject.setSmcBackupDomainId(domainId);
        outputObject.setSmcBackupDomainName(versionIndependentInterface.getSmcBackupDomainName());
        outputObject.setSmcBackup(versionIndependentInterface.isSmcBackup());
        outputObject.setCurrentCpNetworkObjId(versionIndependentInterface.getCurrentMdsId());

        return outputObject;
    }

    /**
     * The five listed system domains are always skipped. GLOBAL_DOMAIN is skipped only when the
     * server is not multi-domain.
     */
    private boolean shouldSkipDomain(CPUUID domainId) {
        // Do not handle system domains
        return domainId.equals(ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN) ||
                domainId.equals(ObjectsConstants.Domains.SYSTEM_DOMAIN) ||
                domainId.equals(ObjectsConstants.Domains.IPS_DOMAIN) ||
                domainId.equals(ObjectsConstants.Domains.APPI_DOMAIN) ||
                domainId.equals(ObjectsConstants.Domains.LOG_DOMAIN) ||
                (!versionIndependentInterface.isMultiDomain() && domainId.equals(ObjectsConstants.Domains.GLOBAL_DOMAIN));
    }

    /**
     * objId is ignored. A missing file, or a deserialization that yields null or an empty list,
     * returns a fresh, empty state whose subtype matches the current server type.
     */
    @Override
    public UpgradeMachineState importHandler(String inputFile, CPUUID objId) {
        UpgradeMachineState importData;

        File file = new File(inputFile);
        if (!file.exists()) {
            TdLog.warn(logMessages[1],  new Object[]{file});

            if (versionIndependentInterface.isMultiDomain()) {
                return new UpgradeMachineStateMds();
            } else {
                return new UpgradeMachineStateSmc();
            }
        }

        List<UpgradeMachineState> result = JsonUtils.deserializeJsonFile(file, UpgradeMachineState.class);
        if (result != null && result.size() > 0) {
            importData = result.get(0);
        } else {
            TdLog.warn(logMessages[2], new Object[]{result});

            if (versionIndependentInterface.isMultiDomain()) {
                importData = new UpgradeMachineStateMds();
            } else {
                importData = new UpgradeMachineStateSmc();
            }
        }

        return importData;
    }

    /**
     * Flips a lone character with the same constant used as the fifth key position below; strings
     * of any other length pass through untouched.
     */
    private static char[] decodeInput(String input) {
        char[] result = input.toCharArray();
        if (result.length == 1) {
            result[0] ^= (char)0x04;
        }
        return result;
    }

    /**
     * XORs the array in place, without copying it, and returns the interned string so that equal
     * texts share one instance.
     */
    private static String decodeString(char[] in) {
        char[] out = in;
        for (int i = 0, len = out.length; len > i; ++i) {
            // XOR key repeats every five characters
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x2e;
                    break;
                case 1:
                    key = 0x44;
                    break;
                case 2:
                    key = 0x55;
                    break;
                case 3:
                    key = 0x18;
                    break;
                default:
                    key = 0x04;
                    break;
            }
            out[i] ^= (char) key;
        }
        return new String(out).intern();
    }
}
