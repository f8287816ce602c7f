/*
 * Imports an exported or backed-up domain into a multi-domain server, as a migration task built on
 * the template steps of MigrateImportDomainTask. chooseHandler picks an MDS-sourced or SMC-sourced
 * handler by checking for a marker file in the extracted directory. The handler then supplies the
 * source id, the names, the IP and the server name for any task arguments still empty. The
 * validation, pre-migrate, per-object JSON and post-migrate overrides share two sources of
 * replacement objIds: objIdReplacements for regular imports and the replace-objId manager service
 * for clones. Clone imports also rename directories and rewrite objIds inside exported JSON files.
 * A Global Domain import first deletes the existing Global Domain and afterwards adds inactive
 * Global Domain servers on every other MDS.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.infrastructure.utils.StopWatch;
import com.velrino.management.coresvc.DleQueryRequest;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dlecommon.CmaUtils;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.exceptions.DomainManagementException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.CreateDomainRecoveryRequest;
import com.velrino.management.mgmt_blade.objects.CreateDomainServerRequest;
import com.velrino.management.mgmt_blade.objects.DeleteDomainRequest;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.mgmt_blade.objects.DomainServer.ServerType;
import com.velrino.management.mgmt_blade.objects.LocalDomain;
import com.velrino.management.mgmt_blade.objects.UpdateDomainRequest;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.UpgradeConstants;
import com.velrino.management.upgrade.itf.DomainMigrateSvc.MigrateOperation;
import com.velrino.management.upgrade.objects.DuplicateObjIdExtraDataObject;
import com.velrino.management.upgrade.objects.ExportedIpsWorkSessionsData;
import com.velrino.management.upgrade.objects.ExtraDataObjectGeneral;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.MigratedDomainIpsPeer;
import com.velrino.management.upgrade.objects.UpgradeMachineState;
import com.velrino.management.upgrade.objects.UserDomainObjectsExtraDataObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.transaction.annotation.Transactional;

import static com.velrino.management.objects_constants.ObjectsConstants.Domains.APPI_DOMAIN;
import static com.velrino.management.objects_constants.ObjectsConstants.Domains.GLOBAL_DOMAIN;
import static com.velrino.management.objects_constants.ObjectsConstants.Domains.IPS_DOMAIN;
import static com.velrino.management.objects_constants.ObjectsConstants.Domains.SYSTEM_DOMAIN;

public class ImportDomainToMdsTask extends MigrateImportDomainTask {

    public static final String constant;
    /**
     * Assigned only in chooseHandler. Every later override calls it without a null check, so
     * chooseHandler has to run before any of them.
     */
    private ImportDomainHandler handler;
    /**
     * Read only in postMigrateActions, where true starts the CMA of a non-global imported domain.
     * A start failure there is only logged.
     */
    private boolean startCmaAfterMigrate;
    /**
     * Taken from the constructor, but defineMigrationType clears it when the import becomes a
     * clone. It decides whether user-domain extra data is loaded, whether APPI is skipped, and
     * which display and description strings are used.
     */
    private boolean isFileMigration;
    /**
     * maskPrivateKeys does anything only when this flag and clone mode are both set.
     */
    private boolean maskPrivateKeysEnabled;
    /**
     * Null until getExtraData runs, and rebuilt there on each call. Maps old objId strings to
     * freshly generated random objId strings and is filled only for non-clone imports. The JSON
     * overrides skip replacement when it is null or empty.
     */
    private Map<String, String> objIdReplacements;
    /**
     * Filled lazily on the first maskPrivateKeys call that finds it empty. If the keys file is
     * missing the set stays empty, so the load is tried again on every later call.
     */
    private Set<String> keysToMask;
    /**
     * Set in addAllDuplications, either from the first objId of a matching file under the system
     * domain path or from the handler. editXorCpmiHostCkp uses it to derive the old and new CMA
     * objIds.
     */
    private CPUUID cpmiHostObjId;
    /**
     * Lookup table of the message, key and file-name strings used throughout the class, filled
     * once by the static initializer and read by index.
     */
    private static final String[] STRINGS;

    // Encoded string table
    static {
        // The array has 152 slots, indices 0 to 151, and every slot is assigned below before the
        // array is published.
        String[] strings = new String[152];
        constant = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        strings[13] = decode(toChars(""));
        strings[14] = decode(toChars(""));
        strings[15] = decode(toChars(""));
        strings[16] = decode(toChars(""));
        strings[17] = decode(toChars(""));
        strings[18] = decode(toChars(""));
        strings[19] = decode(toChars(""));
        strings[20] = decode(toChars(""));
        strings[21] = decode(toChars(""));
        strings[22] = decode(toChars(""));
        strings[23] = decode(toChars(""));
        strings[24] = decode(toChars(""));
        strings[25] = decode(toChars(""));
        strings[26] = decode(toChars(""));
        strings[27] = decode(toChars(""));
        strings[28] = decode(toChars(""));
        strings[29] = decode(toChars(""));
        strings[30] = decode(toChars(""));
        strings[31] = decode(toChars(""));
        strings[32] = decode(toChars(""));
        strings[33] = decode(toChars(""));
        strings[34] = decode(toChars(""));
        strings[35] = decode(toChars(""));
        strings[36] = decode(toChars(""));
        strings[37] = decode(toChars(""));
        strings[38] = decode(toChars(""));
        strings[39] = decode(toChars(""));
        strings[40] = decode(toChars(""));
        strings[41] = decode(toChars(""));
        strings[42] = decode(toChars(""));
        strings[43] = decode(toChars(""));
        strings[44] = decode(toChars(""));
        strings[45] = decode(toChars(""));
        strings[46] = decode(toChars(""));
        strings[47] = decode(toChars(""));
        strings[48] = decode(toChars(""));
        strings[49] = decode(toChars(""));
        strings[50] = decode(toChars(""));
        strings[51] = decode(toChars(""));
        strings[52] = decode(toChars(""));
        strings[53] = decode(toChars(""));
        strings[54] = decode(toChars(""));
        strings[55] = decode(toChars(""));
        strings[56] = decode(toChars(""));
        strings[57] = decode(toChars(""));
        strings[58] = decode(toChars(""));
        strings[59] = decode(toChars(""));
        strings[60] = decode(toChars(""));
        strings[61] = decode(toChars(""));
        strings[62] = decode(toChars(""));
        strings[63] = decode(toChars(""));
        strings[64] = decode(toChars(""));
        strings[65] = decode(toChars(""));
        strings[66] = decode(toChars(""));
        strings[67] = decode(toChars(""));
        strings[68] = decode(toChars(""));
        strings[69] = decode(toChars(""));
        strings[70] = decode(toChars(""));
        strings[71] = decode(toChars(""));
        strings[72] = decode(toChars(""));
        strings[73] = decode(toChars(""));
        strings[74] = decode(toChars(""));
        strings[75] = decode(toChars(""));
        strings[76] = decode(toChars(""));
        strings[77] = decode(toChars(""));
        strings[78] = decode(toChars(""));
        strings[79] = decode(toChars(""));
        strings[80] = decode(toChars(""));
        strings[81] = decode(toChars(""));
        strings[82] = decode(toChars(""));
        strings[83] = decode(toChars(""));
        strings[84] = decode(toChars(""));
        strings[85] = decode(toChars(""));
        strings[86] = decode(toChars(""));
        strings[87] = decode(toChars(""));
        strings[88] = decode(toChars(""));
        strings[89] = decode(toChars(""));
        strings[90] = decode(toChars(""));
        strings[91] = decode(toChars(""));
        strings[92] = decode(toChars(""));
        strings[93] = decode(toChars(""));
        strings[94] = decode(toChars(""));
        strings[95] = decode(toChars(""));
        strings[96] = decode(toChars(""));
        strings[97] = decode(toChars(""));
        strings[98] = decode(toChars(""));
        strings[99] = decode(toChars(""));
        strings[100] = decode(toChars(""));
        strings[101] = decode(toChars(""));
        strings[102] = decode(toChars(""));
        strings[103] = decode(toChars(""));
        strings[104] = decode(toChars(""));
        strings[105] = decode(toChars(""));
        strings[106] = decode(toChars(""));
        strings[107] = decode(toChars(""));
        strings[108] = decode(toChars(""));
        strings[109] = decode(toChars(""));
        strings[110] = decode(toChars(""));
        strings[111] = decode(toChars(""));
        strings[112] = decode(toChars(""));
        strings[113] = decode(toChars(""));
        strings[114] = decode(toChars(""));
        strings[115] = decode(toChars(""));
        strings[116] = decode(toChars(""));
        strings[117] = decode(toChars(""));
        strings[118] = decode(toChars(""));
        strings[119] = decode(toChars(""));
        strings[120] = decode(toChars(""));
        strings[121] = decode(toChars(""));
        strings[122] = decode(toChars(""));
        strings[123] = decode(toChars(""));
        strings[124] = decode(toChars(""));
        strings[125] = decode(toChars(""));
        strings[126] = decode(toChars(""));
        strings[127] = decode(toChars(""));
        strings[128] = decode(toChars(""));
        strings[129] = decode(toChars(""));
        strings[130] = decode(toChars(""));
        strings[131] = decode(toChars(""));
        strings[132] = decode(toChars(""));
        strings[133] = decode(toChars(""));
        strings[134] = decode(toChars(""));
        strings[135] = decode(toChars(""));
        strings[136] = decode(toChars(""));
        strings[137] = decode(toChars(""));
        strings[138] = decode(toChars(""));
        strings[139] = decode(toChars(""));
        strings[140] = decode(toChars(""));
        strings[141] = decode(toChars(""));
        strings[142] = decode(toChars(""));
        strings[143] = decode(toChars(""));
        strings[144] = decode(toChars(""));
        strings[145] = decode(toChars(""));
        strings[146] = decode(toChars(""));
        strings[147] = decode(toChars(""));
        strings[148] = decode(toChars(""));
        strings[149] = decode(toChars(""));
        strings[150] = decode(toChars(""));
        strings[151] = decode(toChars(""));
        // Published only after every slot is filled, so any later read by index finds a value.
        STRINGS = strings;
    }

    /**
     * The operation starts as UNDEFINED. chooseHandler replaces it with the value returned by the
     * handler's init, so nothing may rely on the operation before then.
     */
    public ImportDomainToMdsTask(boolean isValidationOnly, File tarFile, String domainIdToMigrate, String
            domainName, String domainServerIpv4, boolean isDebugInfoEnabled, String migrateArgs, AsyncTaskExecutor executor, boolean isFileMigration, boolean startCmaAfterMigrate, ApplicationContext context, CPUUID taskObjId, boolean updateCpInfo, boolean maskPrivateKeysEnabled) {
        super(isValidationOnly, tarFile, isDebugInfoEnabled, migrateArgs, executor, MigrateOperation.UNDEFINED,
                null, null, domainIdToMigrate, null, domainName, domainServerIpv4, true, context, taskObjId, updateCpInfo);
        // Created empty here so that maskPrivateKeys can test isEmpty without a null check.
        this.keysToMask = new HashSet<>();
        this.startCmaAfterMigrate = startCmaAfterMigrate;
        this.isFileMigration = isFileMigration;
        this.maskPrivateKeysEnabled = maskPrivateKeysEnabled;
    }

    @Override
    protected void chooseHandler() throws IOException, DomainNotFoundException {
        // The presence of this fixed file name under the extracted directory marks an export taken
        // from an MDS; without it the SMC handler is used.
        if (new File(getDestFile() + File.separator + STRINGS[124]).exists()) {
            this.handler = new ImportDomainFromMdsHandler();
        } else {
            this.handler = new ImportDomainFromSmcHandler();
        }
        // init has to run before any handler getter, because the getters answer from the data init
        // reads out of the extracted directory.
        MigrateOperation operation = this.handler.init(getDestFile(), isFileMigration);
        // The primary domain server is read from extra data using the source domain id known at
        // this point. It is stored before defineMigrationType may change the ids.
        DomainServer domainServerExtraData = getDomainServerExtraData();
        domainMigrateSvc2.setPrimaryDomainServer(domainServerExtraData);

        // defineMigrationType runs before setTaskArgs because it may assign a random target id.
        // setTaskArgs fills only empty values, so it keeps that random id instead of asking the
        // handler for one.
        defineMigrationType();
        setOperation(operation);
        setTaskArgs();
    }

    /**
     * Marks the import as a clone domain import when the handler requires it.
     */
    private void defineMigrationType() {
        // A validation-only run is never turned into a clone, even when the handler asks for it.
        if (this.handler.shouldBeMarkedAsClone() && !isValidationsOnly()) {
            TdLog.info(logger, STRINGS[37]);
            domainMigrateSvc2.setCloneDomain(true);
            // A clone is never a file migration. Clearing the flag makes getExtraData take the
            // non-file path and makes the display strings report a clone.
            this.isFileMigration = false;
            this.handler.setRestoreDomain(false);
            // Both domain-during-migrate entries are reset with the file-migration flag false: one
            // keeps the current domain, the other uses the handler's source id.
            domainMigrateSvcEx.setDomainDuringMigrate(domainMigrateSvcEx.getDomainDuringMigrate(), false);
            domainMigrateSvc2.setDomainDuringMigrate(this.handler.getDomainIdMigrateFrom(), false);
            // The clone gets a new random target id, so it cannot collide with the source domain
            // that already exists on this server.
            setDomainIdMigrateTo(CPUUID.randomCPUUID());
            // A fixed suffix is appended to the existing migrate arguments to mark clone mode.
            setMigrateArgs(getMigrateArgs() + STRINGS[36]);
        }
    }

    private void setTaskArgs() {
        // Each argument is filled from the handler only when it is still null or empty, so values
        // given to the constructor or set by defineMigrationType take precedence.
        if (getDomainIdMigrateFrom() == null) {
            setDomainIdMigrateFrom(this.handler.getDomainIdMigrateFrom());
        }

        if (StringUtils.isEmpty(getDomainNameMigrateFrom())) {
            setDomainNameMigrateFrom(this.handler.getDomainNameMigrateFrom());
        }

        if (getDomainIdMigrateTo() == null) {
            // The target id is computed from the source id, so the source id has to be settled
            // first. This is why it is filled above.
            setDomainIdMigrateTo(this.handler.getDomainIdMigrateTo(getDomainIdMigrateFrom(), this.isFileMigration));
        }

        if (StringUtils.isEmpty(getDomainNameMigrateTo())) {
            // With no target name given, the domain keeps its source name. For example, an empty
            // name and a handler source name "D1" give target "D1".
            setDomainNameMigrateTo(this.handler.getDomainNameMigrateFrom());
        }

        if (StringUtils.isEmpty(getServerName())) {
            setServerName(this.handler.getDomainServerNameMigrateFrom());
        }

        if (StringUtils.isEmpty(getServerIp())) {
            setServerIp(this.handler.getDomainIpMigrateFrom());
        }
    }

    @Override
    protected void clearMigrateVars() {
    }

    @Override
    protected void validateTarFile() {
        // The Global Domain has its own rule set and returns early, skipping the name, IP,
        // server-name and IP-uniqueness checks below.
        if (GLOBAL_DOMAIN.equals(getDomainIdMigrateFrom())) {
            validateGlobalDomainMigration();
            return;
        }

        // A regular import needs a target name, a server IP and a server name. Any one of them
        // empty stops validation with an exception.
        if (StringUtils.isEmpty(getDomainNameMigrateTo())) {
            throw new CpmGeneralException(STRINGS[146], null,
            		STRINGS[128]);
        }

        if (StringUtils.isEmpty(getServerIp())) {
            throw new CpmGeneralException(STRINGS[145], null,
            		STRINGS[130]);
        }

        if (StringUtils.isEmpty(getServerName())) {
            throw new CpmGeneralException(STRINGS[141], null,
            		STRINGS[129]);
        }

        try {
            // get domain by the same name
            DomainBase existingDomain = domainManagementSvc2.getDomainByName(getDomainNameMigrateTo());
            // Another domain with the target name but a different objId is always rejected. The
            // same objId under that name is rejected on a real run and allowed on a
            // validation-only run.
            if (existingDomain != null) {
                if (!existingDomain.getObjId().equals(getDomainIdMigrateFrom())) {
                    throw new CpmGeneralException(STRINGS[142], null,
                    		STRINGS[139]);
                } else if (existingDomain.getObjId().equals(getDomainIdMigrateFrom()) && !isValidationsOnly()) {
                    throw new CpmGeneralException(STRINGS[136], null,
                    		STRINGS[133] + getDomainNameMigrateTo() + STRINGS[137]);
                }
            }
        } catch (DomainManagementException e) {
            TdLog.debug(logger, STRINGS[132], getDomainNameMigrateTo());
        }

        try {
            // get domain exactly by the objId
            DomainBase existingDomain = domainManagementSvc2.getDomainById(getDomainIdMigrateFrom());
            // This branch is reached when the source id already exists locally on a real run.
            // Passing the name check above means the target name differs, so the request is
            // handled as a clone of an existing domain.
            if (existingDomain != null && existingDomain.getObjId().equals(getDomainIdMigrateFrom()) && !isValidationsOnly()) {
                // Cloning is refused unless the source domain is active on this MDS.
                if (domainMigrateSvc2.isCloneDomain() && !domainManagementSvc2.isDomainActiveOnCurrentMds(getDomainIdMigrateFrom())) {
                    throw new CpmGeneralException(STRINGS[126], null, STRINGS[135]);
                }
                if (existingDomain.getObjId().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN)) {
                    throw new CpmGeneralException(STRINGS[143], null,
                            STRINGS[144]);
                }
                // The name, IP and server name must all differ from those in the backup; see
                // validateCloneDomainMigration.
                if (!validateCloneDomainMigration()) {
                    throw new CpmGeneralException(STRINGS[140], null,
                    		STRINGS[138]);
                }
                TdLog.info(logger,
                        STRINGS[125], getDomainNameMigrateFrom(), getDomainIdMigrateFrom(), getDomainNameMigrateTo());
            }
        } catch (DomainNotFoundException e) {
            TdLog.debug(logger, STRINGS[131], getDomainNameMigrateTo());
        }

        // Each login-candidate domain other than the source is checked for the target IP. For
        // example, if a domain with another id already uses the requested IP, the import is
        // rejected. The source's own IP is allowed.
        for (CPUUID destinationCpuuid : domainManagementSvc2.getLoginCandidateDomains()) {
            String ipForDomain = domainManagementSvc2.getIpForDomain(destinationCpuuid);
            if (ipForDomain.equals(getServerIp()) && !getDomainIdMigrateFrom().equals(destinationCpuuid)) {
                throw new CpmGeneralException(STRINGS[127], null,
                		STRINGS[134]);

            }
        }
        // The handler's own checks run last, after all the server-side checks above have passed.
        this.handler.validateMigrate(getDomainIdMigrateFrom());

    }

    private void validateGlobalDomainMigration() {
        // More than one CpNetworkObject means several MDS machines. That case is allowed only when
        // the environment variable read here is set.
        if (getAllCpNetworkObjects().size() > 1 && this.envVariablesMgr.getValue(STRINGS[113]) == null) {
            throw new CpmGeneralException(STRINGS[111],
                    null, STRINGS[107]);
        }

        // The Global Domain cannot be cloned.
        if (domainMigrateSvc2.isCloneDomain()) {
            throw new CpmGeneralException(STRINGS[120], null,
                    STRINGS[109]);
        }

        // Any current work session assigned to the Global Domain blocks the import.
        if (!this.globalDomainAssignmentSvc.getCurrentDomainWorkSessionsByAssignedDomains(GLOBAL_DOMAIN).isEmpty()) {
            throw new CpmGeneralException(STRINGS[117],
                    null, STRINGS[112]);
        }

        // The Global Domain import keeps its existing server identity, so a server IP or server
        // name supplied for it is rejected.
        if (!StringUtils.isEmpty(getServerIp())) {
            throw new CpmGeneralException(STRINGS[115],
                    null, STRINGS[110]);
        }

        if (!StringUtils.isEmpty(getServerName())) {
            throw new CpmGeneralException(STRINGS[121],
                    null, STRINGS[114]);
        }

        // Renaming is not allowed: the target name must equal the source name.
        if (!getDomainNameMigrateTo().equals(getDomainNameMigrateFrom())) {
            throw new CpmGeneralException(STRINGS[118],
                    null, STRINGS[108]);
        }

        // The import has to run where the Global Domain is not on standby.
        if (mgmtHaSvc.isStandby(GLOBAL_DOMAIN)) {
            throw new CpmGeneralException(STRINGS[116], null,
                    STRINGS[119]);
        }
    }

    /**
     * Returns false on the first field that matches the backup. For example, the same IP but a new
     * name and server name still fails, because all three have to differ.
     */
    private boolean validateCloneDomainMigration() {
        // Multiple clones have to be imported with different names
        if (getDomainNameMigrateTo().equals(this.handler.getDomainNameMigrateFrom())) {
            return false;
        }

        // same backup but with different restored domain ip
        if (getServerIp().equals(this.handler.getDomainIpMigrateFrom())) {
            return false;
        }

        // same backup but with different restored domain server name
        if (getServerName().equals(this.handler.getDomainServerNameMigrateFrom())) {
            return false;
        }

        return true;
    }

    @Override
    protected void uponFailureActions() {
        // Recovery runs only after the upgrade has started, and only when the environment variable
        // read here is unset or empty. Setting it leaves a failed import in place.
        if (StringUtils.isEmpty(this.envVariablesMgr.getValue(STRINGS[58])) && upgradeStarted) {
            TdLog.info(logger, STRINGS[59], getDomainNameMigrateTo());
            // The server name is passed as the second argument, which domainMigrateRecovery passes
            // first into the recovery request.
            domainMigrateRecovery(getDomainNameMigrateTo(), getServerName());
            this.handler.uponFailureActions(getDomainNameMigrateTo(), getDomainIdMigrateTo());
        }
    }

    @Override
    protected void preStartActions() {
    }

    @Override
    protected void preMigrateActions() {
        // The existing Global Domain is deleted before any extra data is read or the handler's
        // pre-migrate step runs.
        if (GLOBAL_DOMAIN.equals(getDomainIdMigrateFrom())) {
            deleteGlobalDomain();
        }

        // Builds objIdReplacements and may change the primary server objId. The JSON upgrade
        // overrides depend on that work, so it has to come before them.
        getExtraData();

        // The legacy server comes from a new read of the primary domain server extra data.
        this.handler.preMigrateActions(getDomainNameMigrateTo(), getDomainIdMigrateFrom(), getDestFile().getPath(),
                getDomainServerExtraData().getLegacyServer());
    }

    private void getExtraData() {
        // A new map on each call, so replacements from an earlier run are not reused.
        this.objIdReplacements = new HashMap<>();

        // For file migration, user-domain objIds are left alone and only the global-domain extra
        // data below is processed.
        if (!this.isFileMigration) {
            initIpsObjectsIdsMappingUsedInLinks();
            if (!domainMigrateSvc2.isCloneDomain()) {
                // For a non-clone import, every objId used by user-domain objects on the
                // destination machine gets a fresh random replacement, grouped per class.
                final UserDomainObjectsExtraDataObject userDomainObjectsExtraDataObject = getMigrateExtraDataSvc().importExtraData(getDestFile().getPath(), getDomainIdMigrateFrom(), STRINGS[96]);
                domainMigrateSvc2.setObjidsUsedInDestinationMachineByClass(userDomainObjectsExtraDataObject);

                for (final Map<CPUUID, UserDomainObjectsExtraDataObject.UserDomainObject> map : domainMigrateSvc2.getObjidsUsedInDestinationMachineByClass().values()) {
                    for (final CPUUID objId : map.keySet()) {
                        this.objIdReplacements.put(objId.toString(), CPUUID.randomCPUUID().toString());
                    }
                }
            }
        }

        // The ids of Global Domain objects used in the MDS are either mapped to random ids
        // (regular import) or registered with the replace manager under the system domain (clone).
        final ExtraDataObjectGeneral globalDomainObjectsUsedInMdsExtraData = getMigrateExtraDataSvc()
                .importExtraData(getDestFile().getPath(), getDomainIdMigrateFrom(),
                        STRINGS[97]);
        if (globalDomainObjectsUsedInMdsExtraData != null) {
            final List<CPUUID> usedObjIds = (List<CPUUID>) globalDomainObjectsUsedInMdsExtraData.getDataObject();
            if (usedObjIds != null) {
                if (!domainMigrateSvc2.isCloneDomain()) {
                    for (final CPUUID usedObjId : usedObjIds) {
                        this.objIdReplacements.put(usedObjId.toString(), CPUUID.randomCPUUID().toString());
                    }
                } else {
                    getReplaceObjIdManagerSvc().addObjIdsToReplace(ObjectsConstants.Domains.SYSTEM_DOMAIN, usedObjIds);
                }
            }
        }

        final DomainServer primaryDomainServer = domainMigrateSvc2.getPrimaryDomainServer();
        // For a clone, the primary server objId is swapped only when the replace manager holds a
        // replacement for it under the system domain. Otherwise only a warning is logged.
        if (domainMigrateSvc2.isCloneDomain()) {
            if (getReplaceObjIdManagerSvc().isObjIdReplaced(ObjectsConstants.Domains.SYSTEM_DOMAIN, primaryDomainServer.getObjId())) {
                TdLog.info(logger, STRINGS[99], primaryDomainServer.getObjId(),
                        getReplaceObjIdManagerSvc().getReplacedObjId(getDomainIdMigrateTo(), primaryDomainServer.getObjId()));
                primaryDomainServer.setObjId(getReplaceObjIdManagerSvc().getReplacedObjId(ObjectsConstants.Domains.SYSTEM_DOMAIN, primaryDomainServer.getObjId()));
            } else {
                TdLog.warn(logger, STRINGS[98]);
            }
        } else if (primaryDomainServer != null) {
            if (this.objIdReplacements.get(primaryDomainServer.getObjId().toString()) != null) {
                primaryDomainServer.setObjId(CPUUID.fromString(this.objIdReplacements.get(primaryDomainServer.getObjId().toString())));
            }
        }
    }

    /**
     * Reads the extra data stored under the source domain id and casts its payload to
     * DomainServer. The extra data is expected to exist, because getDataObject is called on it
     * directly.
     */
    private DomainServer getDomainServerExtraData() {
        final ExtraDataObjectGeneral extraDataObjectPrimaryDomainServer = getMigrateExtraDataSvc()
                .importExtraData(getDestFile().getPath(), getDomainIdMigrateFrom(),
                        STRINGS[32]);
        return (DomainServer) extraDataObjectPrimaryDomainServer.getDataObject();
    }

    private void deleteGlobalDomain() {
        // Reports task progress at 20 before the deletion starts.
        createOrUpdateTask(20, STRINGS[23]);
        DeleteDomainRequest deleteDomainRequest = new DeleteDomainRequest();
        deleteDomainRequest.setDomainId(GLOBAL_DOMAIN);
        // The delete is forced, runs without its own task, and is explicitly allowed to remove the
        // Global Domain.
        deleteDomainRequest.setForceDelete(true);
        deleteDomainRequest.setSuppressTask(true);
        deleteDomainRequest.setShouldAllowGlobalDomainDeletion(true);
        try {
            // Any status other than SUCCEEDED throws. That exception is not of a caught type, so
            // it propagates unchanged; only the service exceptions are logged and wrapped.
            if (!domainManagementSvc2.deleteDomain(deleteDomainRequest).getStatus().equals(TaskNotificationStatus.SUCCEEDED)) {
                throw new CpmGeneralException(STRINGS[20], null,
                		STRINGS[21]);
            }
        } catch (DomainManagementException | ValidationException e) {
            TdLog.error(logger, e,
                    STRINGS[24]);
            throw new CpmGeneralException(STRINGS[22], null, STRINGS[25]);
        }
    }

    @Override
    protected void doMigrateDomain(String pathToImport) throws Throwable {
        doImport(pathToImport);
    }

    @Override
    protected void postMigrateActions() throws IOException {
        // For the Global Domain, post-migrate work is only the creation of standby servers. The
        // CMA start, the port reload and the handler's post actions are all skipped.
        if (GLOBAL_DOMAIN.equals(getDomainIdMigrateTo())) {
            createGlobalStandbyDomainServers();
            return;
        }
        if (this.startCmaAfterMigrate) {
            // The CMA runs under the legacy server name of this domain's server on the current
            // MDS. Any failure is logged and not rethrown, so the import still counts as
            // completed.
            try {
                domainManagementSvc2.startCma(getDomainIdMigrateTo(), domainManagementSvc2.getDomainServer(getDomainIdMigrateTo(),domainManagementSvc2.getCurrentMdsId()).getLegacyServerName());
            } catch (Throwable e) {
                TdLog.error(logger, e, STRINGS[3]);
            }
        }
        // FWM ports are reloaded from the database for the new domain before the handler's post
        // actions run.
        fwmProxyManager.reloadFwmPortsFromDBForDomain(getDomainIdMigrateTo());
        this.handler.postMigrateActions(getDomainNameMigrateTo());
    }

    /**
     * Builds one inactive CMA server request for each MDS other than the current one, where the
     * Global Domain already exists.
     */
    @Transactional
    private void createGlobalStandbyDomainServers() {
        try {
            TdLog.info(logger, STRINGS[9]);

            List<CpNetworkObject> allCpNetworkObjects = getAllCpNetworkObjects();
            DomainBase domainBase = domainManagementSvc2.getDomainById(GLOBAL_DOMAIN);

            List<CreateDomainServerRequest> createDomainServerRequest = new ArrayList<>();
            for (CpNetworkObject cpNetworkObject : allCpNetworkObjects) {
                if (!cpNetworkObject.getObjId().equals(domainManagementSvc2.getCurrentMdsId())) {
                    // do not create domain on MDS where it was already created
                    TdLog.info(logger, STRINGS[6], cpNetworkObject.getObjId());
                    CreateDomainServerRequest request = new CreateDomainServerRequest();
                    request.setServerType(ServerType.CMA);
                    request.setMds(cpNetworkObject.getObjId());
                    request.setActive(false);
                    request.setDomainBase(domainBase);
                    createDomainServerRequest.add(request);
                }
            }

            UpdateDomainRequest updateDomainRequest = new UpdateDomainRequest();
            updateDomainRequest.setDomainBase(domainBase);
            updateDomainRequest.setCreateDomainServerRequests(createDomainServerRequest);
            updateDomainRequest.setSuppressTask(true);

            // updateDomain is called only when at least one request exists. With a single MDS the
            // list is empty and nothing is sent.
            if (createDomainServerRequest.size() > 0) {
                TdLog.info(logger, STRINGS[4]);
                List<TaskNotification> updateDomain = domainManagementSvc2.updateDomain(updateDomainRequest);
                for (TaskNotification taskNotification : updateDomain) {
                    // Any notification that is not SUCCEEDED throws. The outer catch logs it and
                    // rethrows a general exception with its own message.
                    if (!taskNotification.getStatus().equals(TaskNotificationStatus.SUCCEEDED)) {
                        throw new CpmGeneralException(STRINGS[10], null,
                        		STRINGS[11]);
                    }
                }
            }
        } catch (Throwable e) {
            TdLog.error(logger, e, STRINGS[7]);
            throw new CpmGeneralException(STRINGS[5], null, STRINGS[8]);
        }

    }

    /**
     * Runs the named DLE query and returns its result list as network objects.
     * validateGlobalDomainMigration and createGlobalStandbyDomainServers both use it to count or
     * walk every MDS.
     */
    @Transactional
    private List<CpNetworkObject> getAllCpNetworkObjects() {
        DleQueryRequest request = new DleQueryRequest();
        request.setQueryId(STRINGS[147]);
        return querySvc2.query(request).getResultList();
    }

    public void domainMigrateRecovery(String targetDomainName, String migrateToDomain) {
        // The admin session in the system domain is opened before the recovery work and released
        // in the finally block, even when the work throws.
        String adminToken = ImportUtils.getSystemSessionManager().activateAdminSession(SYSTEM_DOMAIN);
        String mdsName = "";

        try {
            // The current MDS name is needed for the recovery request. If this lookup throws, the
            // session is still released and the exception propagates.
            CpNetworkObject networkObject = domainManagementSvc2.getCpNetworkObject(domainManagementSvc2.getCurrentMdsId());
            mdsName = networkObject.getName();

            TdLog.info(logger,
                    STRINGS[94], migrateToDomain, targetDomainName, mdsName);
            CreateDomainRecoveryRequest recoveryRequest = new CreateDomainRecoveryRequest(migrateToDomain, mdsName,
                    targetDomainName, true, false, null, true);

            try {
                // The boolean result only selects which message is logged. Service exceptions are
                // logged with their class and message and are not rethrown, so recovery never
                // raises these on top of the original failure.
                if (domainManagementSvc2.createDomainRecovery(recoveryRequest)) {
                    TdLog.info(logger, STRINGS[95]);
                } else {
                    TdLog.info(logger, STRINGS[93]);
                }

            } catch (ValidationException | DomainManagementException e) {
                TdLog.error(logger, STRINGS[92], e.getClass(), e.getMessage());
            }
        } finally {
            ImportUtils.getSystemSessionManager().deactivateAdminSession(adminToken);
        }
    }

    @Override
    protected void validateMigrateDomain() throws CpmGeneralException {
        // The base checks run first; then the server has to be multi-domain and the Global Domain
        // has to be active here.
        super.validateMigrateDomain();
        if (!serverConfiguration2.isMultiDomain()) {
            throw new CpmGeneralException(STRINGS[71],
                    null, STRINGS[72]);
        }
        if (!isGlobalDomainActive()) {
            throw new CpmGeneralException(STRINGS[73], null,
                    STRINGS[74]);
        }
    }

    @Override
    protected void setMigrateSvcVars() throws IOException {
        domainMigrateSvc2.setDomainDuringMigrate(getDomainIdMigrateTo(), this.isFileMigration);
        domainMigrateSvc2.setDomainBackupMetaData(this.handler.getBackupDomainMetaData());

        // The import runs on the machine that made the export when the backup's CPMI MDS id equals
        // the current MDS's legacy object. Missing backup metadata gives false.
        if (this.handler.getBackupDomainMetaData() != null && this.handler.getBackupDomainMetaData().getCpmiMdsId()
                .equals(domainManagementSvc2.getCpNetworkObject(domainManagementSvc2.getCurrentMdsId()).getLegacyObject())) {
            domainMigrateSvc2.setImportOnExportMachine(true);
        } else {
            domainMigrateSvc2.setImportOnExportMachine(false);
        }
        // The base class runs last, after the domain-during-migrate, metadata and
        // import-on-export-machine settings are in place.
        super.setMigrateSvcVars();
    }

    @Override
    protected boolean shouldBeImported(CPUUID specialDomainId, UpgradeMachineState machineState) {
        // For IPS, the decision is as follows. A missing IPS version throws. A known version whose
        // assigned work session was exported gives false. A known version without it gives true.
        // An unknown version also gives true.
        if (specialDomainId.equals(IPS_DOMAIN)) {
            this.cpDiagEvent.setAssignToIps(true);
            String ipsVersion = this.handler.getDomainIpsVersion(getDomainIdMigrateFrom());
            if (ipsVersion == null) {
                TdLog.error(logger, STRINGS[65]);
                throw new CpmGeneralException(STRINGS[66], null,
                		STRINGS[70]);
            }
            // Version lookup needs an admin session in the IPS domain, which the finally block
            // always releases.
            String token = ImportUtils.getSystemSessionManager().activateAdminSession(IPS_DOMAIN);
            try {
                if (this.isIpsVersionExists(ipsVersion)) {
                    if (assignedIpsWorkSessionIsExported()) {
                        TdLog.info(logger, STRINGS[67],
                                ipsVersion);
                        return false;
                    } else {
                        TdLog.info(logger,
                                STRINGS[68],
                                ipsVersion);
                        return true;
                    }
                } else {
                    TdLog.info(logger, STRINGS[69],
                            ipsVersion);
                }
            } finally {
                ImportUtils.getSystemSessionManager().deactivateAdminSession(token);
            }
            return true;
        } else if (specialDomainId.equals(APPI_DOMAIN)) {
            // APPI is flagged on the diagnostic event, then skipped for restores and clones and
            // imported otherwise.
            this.cpDiagEvent.setAssignToAppi(true);
            // skip the APPI domain on restore or clone
            if (isFileMigration || domainMigrateSvc2.isCloneDomain()) {
                return false;
            }
            return true;
        }

        // Any other special domain follows the base class rule.
        return super.shouldBeImported(specialDomainId, machineState);
    }

    /**
     * Returns true only when both extra data objects exist, the exported list is non-empty, the
     * worksession id is non-null, and the list contains that id.
     */
    private boolean assignedIpsWorkSessionIsExported() {
        // Exported IPS work sessions are read from a subdirectory named after the IPS domain id,
        // while the peer data is read from the extract root.
        String ipsDirPath = getDestFile().getPath() + File.separator + IPS_DOMAIN.toString();

        ExportedIpsWorkSessionsData sessionsData = (ExportedIpsWorkSessionsData) getMigrateExtraDataSvc().importExtraData(
                ipsDirPath, null, STRINGS[101]);
        MigratedDomainIpsPeer ipsExtraData = (MigratedDomainIpsPeer) getMigrateExtraDataSvc().importExtraData(
                getDestFile().getPath(), null, STRINGS[103]);

        if (sessionsData != null && ipsExtraData != null) {
            List<CPUUID> ipsWorkSessionDataList = sessionsData.getIpsWorkSessionDataList();
            CPUUID ipsWorksessionId = ipsExtraData.getIpsWorksessionId();
            if (!ipsWorkSessionDataList.isEmpty() && ipsWorksessionId != null
                    && ipsWorkSessionDataList.contains(ipsWorksessionId)) {
                TdLog.info(STRINGS[100], ipsWorksessionId);
                return true;
            } else {
                TdLog.info(STRINGS[102], ipsWorksessionId);
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    @Transactional
    protected void alterPartiallyUpgradedDataBeforeCreateDomain(final DomainBase domain) {
        this.handler.alterPartiallyUpgradedDataBeforeCreateDomain(domain, getDomainIdMigrateTo(), getServerName(),
                getDomainNameMigrateTo(), getServerIp());
    }

    @Override
    protected String getMigratePath(String path, CPUUID orgObjId) {
        // Path mapping is the handler's job, keyed by the source domain id.
        return this.handler.getMigratePath(getDomainIdMigrateFrom(), path, orgObjId);
    }

    @Override
    protected void updateWorkSession(WorkSession session, DomainWorkSession domainWorkSession, CPUUID domainUid)
            throws Exception {
        // The handler adjusts the session first; the base update then runs on the result.
        this.handler.updateWorkSession(session, domainWorkSession, domainUid);
        super.updateWorkSession(session, domainWorkSession, domainUid);
    }

    @Override
    protected boolean isGlobalActive(UpgradeMachineState machineState) {
        return this.handler.isGlobalActive(machineState);
    }

    @Override
    protected boolean isGlobalPrimary(UpgradeMachineState machineState) {
        return this.handler.isGlobalPrimary(machineState);
    }

    // Every domain except the Global Domain is added to the port file
    @Override
    protected boolean shouldAddCmaToPortFile() {
        return !GLOBAL_DOMAIN.equals(this.getDomainIdMigrateTo());
    }

    @Override
    protected String getDisplayName() {
        // A leading space is added so the name can be appended to a fixed label. With no name,
        // only the label is returned.
        String printDomainName = (getDomainNameMigrateTo() != null) ? " " + getDomainNameMigrateTo() : "";

        // Four labels are possible: file validation, file restore, clone (which adds the handler's
        // source name), and plain import.
        if (this.isFileMigration) {
            if (isValidationsOnly()) {
                return STRINGS[62] + printDomainName;
            } else {
                return STRINGS[61] + printDomainName;
            }
        } else {
            if (domainMigrateSvc2.isCloneDomain()) {
                return STRINGS[60] + this.handler.getFromNameForDescription()
                        + STRINGS[63] + printDomainName;
            } else {
                return STRINGS[64] + printDomainName;
            }
        }
    }

    @Override
    protected String getSuccessMessage() {
        // Picks one of four success messages by the same file/validation/clone split used for the
        // display name.
        if (this.isFileMigration) {
            if (isValidationsOnly()) {
                return STRINGS[148];
            } else {
                return STRINGS[149];
            }
        } else {
            if (domainMigrateSvc2.isCloneDomain()) {
                return STRINGS[150];
            } else {
                return STRINGS[151];
            }
        }
    }

    @Override
    protected String getTaskDescription(String migrateToDomain) {
        // The description depends only on the mode: file migration, clone, or plain import.
        if (this.isFileMigration) {
            return STRINGS[15];
        } else if (domainMigrateSvc2.isCloneDomain()) {
            // create clone domain from already existing domain
            return STRINGS[16];
        } else {
            return STRINGS[17];
        }
    }

    /**
     * Override because some migration replace ObjId's and some don't. Also, need to
     * handle differently cloned domains
     */
    @Override
    protected void updateJsonFolderObjects(final List<JsonObject> objectList, Class<?> dleClazz,
                                           CPUUID objectClassId) throws Exception {
        TdLog.info(STRINGS[75], objectClassId);
        // When the domain is not being replaced, objects go to the base update untouched. The same
        // pattern is shared by the two overrides below and by upgradeDleObject.
        if (!isReplaceDomainInMigration()) {
            super.updateJsonFolderObjects(objectList, dleClazz, objectClassId);
            return;
        }

        // Only regular imports rewrite values here, using the random ids from getExtraData. Clones
        // rely on the replace manager instead.
        if (!domainMigrateSvc2.isCloneDomain() && (this.objIdReplacements != null) && !this.objIdReplacements.isEmpty()) {
            final StopWatch timerReplaceObjIds = measureTimeStart();
            for (final JsonObject jsonObject : objectList) {
                // Each object has every value matching a map key replaced by the mapped string
                // before the base update sees it.
                jsonObject.replaceValuesInObject(this.objIdReplacements);
            }
            // The timing message includes the number of objects processed.
            measureTimeStop(timerReplaceObjIds, STRINGS[76] + objectList.size() + STRINGS[77]);
        }

        super.updateJsonFolderObjects(objectList, dleClazz, objectClassId);
    }

    /**
     * Override because some migration replace ObjId's and some don't. Also, need to
     * handle differently cloned domains
     */
    @Override
    protected void upgradeJsonRulebaseEntities(final List<JsonObject> objectList, final Class<?> dleClazz,
                                               final CPUUID objectClassId) throws Exception {
        TdLog.info(STRINGS[30], objectClassId);

        // Without domain replacement, the rulebase entities are upgraded as-is.
        if (!isReplaceDomainInMigration()) {
            super.upgradeJsonRulebaseEntities(objectList, dleClazz, objectClassId);
            return;
        }

        // Rulebase entities get the same regular-import objId rewrite as folder objects.
        if (!domainMigrateSvc2.isCloneDomain() && (this.objIdReplacements != null) && !this.objIdReplacements.isEmpty()) {
            final StopWatch timerReplaceObjIds = measureTimeStart();
            for (final JsonObject jsonObject : objectList) {
                jsonObject.replaceValuesInObject(this.objIdReplacements);
            }
            measureTimeStop(timerReplaceObjIds, STRINGS[31] + objectList.size() + STRINGS[29]);
        }

        super.upgradeJsonRulebaseEntities(objectList, dleClazz, objectClassId);
    }

    /**
     * Override because some migration replace ObjId's and some don't. Also, need to
     * handle differently cloned domains
     */
    @Override
    protected void upgradeJsonRegularObjects(final List<JsonObject> objectList, final Class<?> dleClazz,
                                             final CPUUID objectClassId) throws Exception {
        TdLog.info(STRINGS[27], objectClassId);

        // Without domain replacement, regular objects are upgraded as-is.
        if (!isReplaceDomainInMigration()) {
            super.upgradeJsonRegularObjects(objectList, dleClazz, objectClassId);
            return;
        }

        // Regular objects get the same regular-import objId rewrite as folder objects.
        if (!domainMigrateSvc2.isCloneDomain() && (this.objIdReplacements != null) && !this.objIdReplacements.isEmpty()) {
            final StopWatch timerReplaceObjIds = measureTimeStart();
            for (final JsonObject jsonObject : objectList) {
                jsonObject.replaceValuesInObject(this.objIdReplacements);
            }
            measureTimeStop(timerReplaceObjIds, STRINGS[28] + objectList.size() + STRINGS[26]);
        }

        super.upgradeJsonRegularObjects(objectList, dleClazz, objectClassId);
    }

    @Override
    protected DleObject upgradeDleObject(final Class<? extends DleObject> dleCls, final JsonObject jsonObj, final CPUUID folder) throws Exception {

        TdLog.debug(STRINGS[122], folder);
        // For a single object, the rewrite is applied and timed only when replacement mode and a
        // non-empty regular-import map both hold.
        if (!isReplaceDomainInMigration()) {
            return super.upgradeDleObject(dleCls, jsonObj, folder);
        }

        if (!domainMigrateSvc2.isCloneDomain() && (this.objIdReplacements != null) && !this.objIdReplacements.isEmpty()) {
            StopWatch timerReplaceObjIds = measureTimeStart();
            jsonObj.replaceValuesInObject(this.objIdReplacements);
            measureTimeStop(timerReplaceObjIds, STRINGS[123]);

        }

        return super.upgradeDleObject(dleCls, jsonObj, folder);
    }

    /**
     * Replaces the folder of the migrated domain with its replacement objId.
     */
    @Override
    protected DomainBase getEvaluatedDomainBase(DomainBase domainBase) {
        CPUUID replacedObjId = null;
        // For a clone, the target or source domain gets its folder from the replace manager,
        // looked up in the domain's own domain id.
        if (domainMigrateSvc2.isCloneDomain() && (domainMigrateSvc2.getDomainIdMigrateTo().equals(domainBase.getObjId())
                || domainMigrateSvc2.getDomainIdMigrateFrom().equals(domainBase.getObjId()))) {
            replacedObjId = getReplaceObjIdManagerSvc().getReplacedObjId(domainBase.getDomainId(),
                    domainBase.getFolder());
        }

        // For a regular import, the source domain's folder is mapped through objIdReplacements.
        // For example, folder F mapped to F' gives setFolder(F').
        if (!domainMigrateSvc2.isCloneDomain() && getDomainIdMigrateFrom().equals(domainBase.getObjId())) {
            replacedObjId = CPUUID.fromString(this.objIdReplacements.get(domainBase.getFolder().toString()));
        }

        // The folder is changed only when a replacement was found; otherwise it stays as it was.
        if (replacedObjId != null) {
            domainBase.setFolder(replacedObjId);
        }
        return super.getEvaluatedDomainBase(domainBase);
    }

    private boolean isGlobalDomainActive() {
        TdLog.info(logger, STRINGS[89]);
        String adminToken = null;
        boolean isGlobalActive = false;
        try {
            // Any exception while checking leaves the result false and is logged. The session is
            // released only if it was opened.
            adminToken = ImportUtils.getSystemSessionManager().activateAdminSession();
            isGlobalActive = domainManagementSvc2.isDomainActiveOnCurrentMds(ObjectsConstants.Domains.GLOBAL_DOMAIN);
        } catch (Exception e) {
            TdLog.error(logger, STRINGS[91] + e);
        } finally {
            if (adminToken != null) {
                ImportUtils.getSystemSessionManager().deactivateAdminSession(adminToken);
            }
        }
        TdLog.info(logger, STRINGS[90] + isGlobalActive);
        return isGlobalActive;
    }

    @Override
    protected void localDomainObjIdDuplications() {
        // All of the work below happens only for a clone; a regular import leaves the local-domain
        // files untouched.
        final String orgDirJsonLocation = this.importPath + STRINGS[79];
        if (domainMigrateSvc2.isCloneDomain()) {
            CPUUID fromDomainId = getDomainIdMigrateFrom();
            CPUUID toDomainId = getDomainIdMigrateTo();
            // LocalDomain objects in the origin JSON are pointed at the new domain id first.
            changeUidToLocalDomain(orgDirJsonLocation);

            // Only an MDS-to-MDS operation has the extra per-domain subdirectory that also needs
            // renaming.
            if (MigrateOperation.MDS_TO_MDS.equals(domainMigrateSvc2.getMigrateTaskOperation())) {
                String fromDomainSubDir = this.importPath + File.separator + fromDomainId + STRINGS[81];
                changeDirNameForNewDomain(fromDomainSubDir, fromDomainId, toDomainId);
            }

            String fromDomainDir = this.importPath + File.separator + fromDomainId;
            // The domain directory is renamed before the file paths below are built, which is why
            // those paths use the target id.
            changeDirNameForNewDomain(fromDomainDir, fromDomainId, toDomainId);

            String firstJsonFile = this.importPath + File.separator + toDomainId + STRINGS[82];
            // ObjIds are collected before any rewriting, so the lists hold the original ids used
            // for the replacements below.
            List<CPUUID> firstFileObjIds = CollectObjIdUtil.collectObjIdsFromJson(firstJsonFile);

            String secondJsonFile = this.importPath + File.separator + toDomainId + STRINGS[80];
            List<CPUUID> secondFileObjIds = CollectObjIdUtil.collectObjIdsFromJson(secondJsonFile);
            // Both files first get the source domain id replaced with the target id.
            ChangeAndSaveUidInJson(firstJsonFile, fromDomainId, toDomainId);
            ChangeAndSaveUidInJson(secondJsonFile, fromDomainId, toDomainId);

            // changing domain UUid to new domain location
            domainMigrateSvc2.getPrimaryDomainServer().setDomain(toDomainId);

            // Add replace ObjiD , Old - Domain ID , new - new domain ID
            getReplaceObjIdManagerSvc().addObjIdToReplace(toDomainId, fromDomainId, toDomainId);


            CPUUID firstNewObjId = CPUUID.randomCPUUID();
            // Only the first collected objId of each file is regenerated. An empty list makes
            // get(0) throw.
            CPUUID firstOldObjId = firstFileObjIds.get(0);

            CPUUID secondNewObjId = CPUUID.randomCPUUID();
            CPUUID secondOldObjId = secondFileObjIds.get(0);


            // Replace the first objId in both files
            ChangeAndSaveUidInJson(firstJsonFile, firstOldObjId, firstNewObjId);
            // Each new id is written into both files, because either file may reference the
            // other's id.
            ChangeAndSaveUidInJson(secondJsonFile, firstOldObjId, firstNewObjId);

            // Replace the second objId in both files
            ChangeAndSaveUidInJson(firstJsonFile, secondOldObjId, secondNewObjId);
            ChangeAndSaveUidInJson(secondJsonFile, secondOldObjId, secondNewObjId);


            String dirToRename = this.importPath + File.separator + toDomainId + STRINGS[78] + firstOldObjId;
            // The directory named after the first old objId is renamed to the new one, so file
            // locations match the rewritten ids.
            changeDirNameForNewDomain(dirToRename, firstOldObjId, firstNewObjId);



            // Both objId swaps are registered under the target domain, so later lookups through
            // the replace manager return the new ids.
            getReplaceObjIdManagerSvc().addObjIdToReplace(toDomainId, firstOldObjId, firstNewObjId);
            getReplaceObjIdManagerSvc().addObjIdToReplace(toDomainId, secondOldObjId, secondNewObjId);

        }

    }

    private void changeDirNameForNewDomain(String oldDomainDir, CPUUID fromDomainId, CPUUID toDomainId) {
        // Every occurrence of the old id in the whole path is replaced, not just the last segment.
        // For example, /imp/OLD/x becomes /imp/NEW/x.
        String newDomainDir = oldDomainDir.replaceAll(fromDomainId.toString(), toDomainId.toString());
        boolean rename = (new File(oldDomainDir)).renameTo(new File(newDomainDir));
        // A failed rename stops the import with an exception rather than leaving the paths out of
        // step.
        if (!rename) {
            throw new CpmGeneralException(STRINGS[18], null,
            		STRINGS[19]);
        }
    }

    @Override
    protected void addAllDuplications() {

        List<CPUUID> allLocalObjId = new ArrayList<>();

        List<File> tgzFileList = new ArrayList<>();
        // Gathers every matching file under the import path, recursively and depth-first.
        getAllTgzFilesToRun(new File(this.importPath), tgzFileList);

        for (File tgzFiles : tgzFileList) {
            List<CPUUID> duplication = CollectObjIdUtil.collectObjIdsFromJson(tgzFiles.getPath());
            allLocalObjId.addAll(duplication);
            // The first objId of a matching file whose path contains the system domain id becomes
            // the CPMI host id. If several match, the last one visited wins.
            if (tgzFiles.getName().endsWith(STRINGS[106])
                    && tgzFiles.getPath().contains(SYSTEM_DOMAIN.toString())) {

                this.cpmiHostObjId = duplication.get(0);
            }
        }

        // When no such file exists, the handler supplies the CPMI host id.
        if (this.cpmiHostObjId == null) {
            this.cpmiHostObjId = this.handler.handleMirrorCpmiHostObjIdReplacement();
        }

        List<Class<?>> localType = new ArrayList<>();
        localType.add(LocalDomain.class);

        List<DomainBase> domainsByType = domainManagementSvc2.getDomainsByType(localType);
        List<CPUUID> localDomain = new ArrayList<>();

        List<DuplicateObjIdExtraDataObject.DuplicateObjId> dupObjIds = new ArrayList<>();
        for (DomainBase domainBase : domainsByType) {
            TdLog.info(logger, STRINGS[104], domainBase.getObjId());
            localDomain.add(domainBase.getObjId());
            // Collected ids are checked for duplicates against each local domain and then against
            // the system domain.
            dupObjIds.addAll(objIdDuplicationFinderHandler.getDuplicateObjId(domainBase.getObjId(), allLocalObjId));
        }
        TdLog.info(logger, STRINGS[105], ObjectsConstants.Domains.SYSTEM_DOMAIN);
        dupObjIds.addAll(objIdDuplicationFinderHandler.getDuplicateObjId(ObjectsConstants.Domains.SYSTEM_DOMAIN, allLocalObjId));

        for (DuplicateObjIdExtraDataObject.DuplicateObjId dupObjId : dupObjIds) {
            CPUUID domainUid = dupObjId.getDomainId();
            // Duplicates found in a local domain are registered under the target domain id; others
            // keep their own domain id.
            if (localDomain.contains(domainUid)) {
                domainUid = this.getDomainIdMigrateTo();
            }
            getReplaceObjIdManagerSvc().addObjIdToReplace(domainUid, dupObjId.getObjId());
        }

        DomainServer primaryDomainServer = domainMigrateSvc2.getPrimaryDomainServer();
        // The primary server objId is swapped only after all duplicates are registered, so its
        // replacement is already known.
        CPUUID replacedObjId = getReplaceObjIdManagerSvc().getReplacedObjId(ObjectsConstants.Domains.SYSTEM_DOMAIN, primaryDomainServer.getObjId());
        primaryDomainServer.setObjId(replacedObjId);

        // The CMA objId swap depends on the CPMI host replacement registered above, so it runs
        // last.
        editXorCpmiHostCkp();

    }

    private void editXorCpmiHostCkp() {
        CPUUID replacedCpmiHost = getReplaceObjIdManagerSvc().getReplacedObjId(ObjectsConstants.Domains.SYSTEM_DOMAIN, this.cpmiHostObjId);
        // New and old CMA objIds are each derived from the new and old CPMI host objIds by the
        // same CmaUtils calculation.
        CPUUID cmaObjIdNew = CmaUtils.calcCmaObjIdFromSystemaObjId(replacedCpmiHost);
        CPUUID cmaObjIdOld = CmaUtils.calcCmaObjIdFromSystemaObjId(this.cpmiHostObjId);

        getReplaceObjIdManagerSvc().addObjIdToReplace(getDomainIdMigrateTo(), cmaObjIdOld, cmaObjIdNew);
        // The primary server's legacy server now points at the replaced CPMI host id.
        domainMigrateSvc2.getPrimaryDomainServer().setLegacyServer(replacedCpmiHost);

    }

    private void changeUidToLocalDomain(String jsonFilePath) {
        CPUUID toDomainId = getDomainIdMigrateTo();
        CPUUID fromDomainId = getDomainIdMigrateFrom();
        List<JsonObject> jsonObjects = new ArrayList<>();
        Iterator<JsonObject> iterator = JsonUtils.readJsonFile(new File(jsonFilePath));
        while (iterator.hasNext()) {
            JsonObject jsonObject = iterator.next();
            // Only LocalDomain objects get the source id replaced. All objects, changed or not,
            // are written back.
            if (jsonObject.getObjectClass().equals(LocalDomain.class)) {
                jsonObject.replaceValueInObject(fromDomainId.toString(), toDomainId.toString());
            }
            jsonObjects.add(jsonObject);
        }
        updateJsonObjectInFile(jsonObjects, jsonFilePath);
    }

    private void ChangeAndSaveUidInJson(String jsonFilePath, CPUUID oldObjId, CPUUID newObjId) {
        List<JsonObject> jsonObjects = new ArrayList<>();
        // The whole file is read into memory before updateJsonObjectInFile deletes and rewrites
        // it.
        Iterator<JsonObject> iterator = JsonUtils.readJsonFile(new File(jsonFilePath));
        while (iterator.hasNext()) {
            JsonObject jsonObject = iterator.next();
            // Every object in the file has each value equal to the old id replaced by the new one.
            jsonObject.replaceValueInObject(oldObjId.toString(), newObjId.toString());
            jsonObjects.add(jsonObject);
        }
        updateJsonObjectInFile(jsonObjects, jsonFilePath);
    }

    private void updateJsonObjectInFile(List<JsonObject> jsonObjects, String jsonFilePath) {
        TdLog.info(STRINGS[2], jsonFilePath);
        // The file is deleted first, so the append-mode writer below starts from an empty file.
        new File(jsonFilePath).delete();
        PrintWriter printWriter = null;
        FileWriter fileWriter = null;
        try {
            if (printWriter == null) {
                try {
                    fileWriter = new FileWriter(jsonFilePath, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            printWriter = new PrintWriter(fileWriter, true);
            try {
                for (JsonObject jsonObject : jsonObjects) {
                    // Each object is written as one line, matching the one-object-per-line form
                    // the readers here expect.
                    printWriter.println(jsonObject.toString());
                }
                return;
            } catch (Exception e) {
                TdLog.error(STRINGS[1], e);
            }
        } finally {
            // The writer is closed whether writing succeeded or not.
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    // Collects matching files recursively, skipping the excluded file names
    private void getAllTgzFilesToRun(File dir, List<File> result) {
        File[] files = dir.listFiles();
        // Files are visited in the order listFiles returns them, so the result order is not
        // defined.
        for (File file : files) {
            if (file.isDirectory()) {
                getAllTgzFilesToRun(file, result);
            } else if (file.getName().endsWith(STRINGS[57]) && !UpgradeConstants.reservedNames.contains(file.getName())) {
                result.add(file);
            }
        }
    }

    @Override
    protected CPUUID getOldObjIdForCloneDomain() {
        // For a clone, the base class replaces the source domain id with the target id returned
        // below.
        return getDomainIdMigrateFrom();
    }

    @Override
    protected CPUUID getNewObjIdForCloneDomain() {
        return getDomainIdMigrateTo();
    }

    @Override
    protected void maskPrivateKeys(final JsonObject jsonObject, final Class<? extends DleObject> dleCls) {
        // Masking applies only to clone imports with masking enabled; any other import keeps its
        // keys.
        if (!domainMigrateSvc2.isCloneDomain() || !this.maskPrivateKeysEnabled) {
            return;
        }

        try {
            // The key set loads on the first call. If it stays empty, the load is tried again next
            // time.
            if (this.keysToMask.isEmpty()) {
                initKeysToMask();
            }

            for (final String key : this.keysToMask) {
                if (jsonObject.has(key)) {
                    TdLog.info(STRINGS[35], dleCls, key);
                    // Only keys present with a non-empty string are replaced, by a JSON node made
                    // from a fixed string.
                    if (!Strings.isNullOrEmpty(jsonObject.getString(key))) {
                        jsonObject.put(key, new JsonObject(JacksonContext.getObjectMapper().valueToTree(STRINGS[33])));
                    }
                }
            }
        } catch (final Throwable e) {
            TdLog.error(logger, e, STRINGS[34], e);
        }
    }


    private void initKeysToMask() {
        try {
            // The keys file path is built from an environment variable and a fixed file name.
            String keysFilePath = FileUtils.joinPath(System.getenv(STRINGS[83]), STRINGS[84]);
            File keysFile = new File(keysFilePath);
            if (!keysFile.exists()) {
                TdLog.error(STRINGS[87], keysFilePath);
                return;
            }

            Iterator<JsonObject> iterator = JsonUtils.readJsonFile(keysFile);
            // Only the first JSON object is read. Its last field is kept, and that field's value
            // is treated as an array.
            if (iterator.hasNext()) {
                JsonObject keysJsonObject = iterator.next();
                Iterator<Map.Entry<String, JsonNode>> fields = keysJsonObject.getJsonNode().fields();
                JsonNode arr = null;
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> next = fields.next();
                    arr = next.getValue();
                }

                Iterator<JsonNode> elements = ((ArrayNode) arr).elements();

                while (elements.hasNext()) {
                    JsonNode node = elements.next();
                    // Non-text elements are skipped; each text element is added in camel-case
                    // form.
                    if (node.isTextual()) {
                        String key = toCamelCase(node.textValue());
                        this.keysToMask.add(key);
                        TdLog.info(STRINGS[88], node.textValue());
                    }
                }
            } else {
                TdLog.warn(logger, STRINGS[85], keysFilePath);
            }
        } catch (final Throwable e) {
            TdLog.error(logger, e, STRINGS[86], e);
        }
    }

    private String toCamelCase(String str) {
        // Input that already matches the camel-case pattern is returned unchanged.
        if (isCamelCase(str)) {
            return str;
        }
        String result = null;
        // Backslashes become underscores before splitting. Empty chunks are skipped, and if no
        // chunk is non-empty the result stays null.
        for (final String s : str.replace('\\', '_').split(STRINGS[12])) {
            if (!StringUtils.isEmpty(s)) {
                if ((result == null) && str.startsWith("")) {
                    // uppercase the first LETTER
                    result = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                } else if (result == null) {
                    // lowercase the first chunk
                    String startStr =  (Character.isDigit(s.charAt(0))) ? "" + s :  s;
                    result = startStr.toLowerCase();
                    if(startStr.startsWith("")) {
                        result = STRINGS[13] + startStr.substring(1,2).toUpperCase() + startStr.substring(2).toLowerCase();
                    }
                } else {
                    // uppercase the first LETTER in the rest chunks
                    result += s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                }
            }
        }
        // The input and its converted form are both logged.
        TdLog.info(STRINGS[14], str, result);
        return result;
    }

    private boolean isCamelCase(final String str) {
        // The pattern is compiled on every call and has to match the whole string.
        final Pattern p = Pattern.compile(STRINGS[0]);
        return p.matcher(str).matches();
    }

    private static char[] toChars(String value) {
        // String.toCharArray returns a new array, so editing it in place leaves the literal
        // unchanged.
        char[] chars = value.toCharArray();
        // Only an array of exactly one char is changed, XORed with 0x4d; longer or empty arrays
        // pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x4d;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            // The key cycles every five positions through 36, 6, 13, 84, 77. For example, index 7
            // gives 7 % 5 = 2, which gives key 13.
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // The chars are changed in place and the result is interned, so equal strings share one
        // instance.
        return new String(chars).intern();
    }

}
