/*
 * Collects IPS domain revision data and a UID mapping during an upgrade export, then writes both
 * to the request's base output directory. The calls must come in order: beginExportDomain resets
 * the shared state and seeds uidMapping from the latest revision, runForWorkSession then runs once
 * per work session, and endExportDomain writes the results. Each work session reads its package
 * file, marks it SILENT or NORMAL against the silent version on the machine, and adds the UIDs of
 * missing objects to the shared uidMapping. endExportDomain sorts the revisions by IPS version,
 * may put a silent revision first, and records a success task.
 */
package com.velrino.management.threat.upgrade_export;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.threat.upgrade_common.IpsDataFileHandler;
import com.velrino.management.threat.upgrade_common.IpsDataUidMapping;
import com.velrino.management.threat.upgrade_common.IpsDataUidMappingHandler;
import com.velrino.management.threat.upgrade_common.IpsDataUidMappingKey;
import com.velrino.management.threat.upgrade_common.IpsExportPackageType;
import com.velrino.management.threat.upgrade_common.IpsRevisionData;
import com.velrino.management.threat.upgrade_common.IpsRevisionDataForExport;
import com.velrino.management.upgrade.anno.ExportExtender;
import com.velrino.management.upgrade.common.IpsFlowManager;
import com.velrino.management.upgrade.export.internal.ExportExtenderBase;
import com.velrino.management.upgrade.export.internal.ExportFileUtils;
import com.velrino.management.upgrade.export.internal.ExportTaskStatus;
import com.velrino.objects.DleObjectDeref;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exports the IPS domain revision data.
 * <p>
 * If needed (silent version) adds a dummy silent revision data object, see {@link #isAddedDummySilentWorkSession()}.
 * <p>Creates a UID mapping both on the domain level and on the work-session level.
 * <p>Adds the domain objects to the mapping through the IpsDataUidMappingHandler.
 * <p>Per work session, adds the revision data to revisionDataList, which is written at the end of the export.
 * <p>For a silent package, the package is deleted after its objects were read.
 * <p>Finally writes the uidMapping to the output directory.
 */
@ExportExtender(relevantDomainIds = "a0bbbc99-adef-4ef8-bb6d-cebcebcebceb")
public class IpsDomainExportExtender extends ExportExtenderBase {
    // obfuscated string table, decoded at class initialization
    private static final String[] STRINGS = {decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")), decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")), decode(toCharArray("")),
            decode(toCharArray("")), decode(toCharArray("")), decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray("")),
            decode(toCharArray(""))};

    /**
     * The export name is the IpsRevisionDataForExport class name with a suffix from the string
     * table; endExportDomain passes it to ExportFileUtils.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final String exportName = IpsRevisionDataForExport.class.getName() + decode(toCharArray(""));
    private static final CPLogger logger = new CPLogger(IpsDomainExportExtender.class);

    /**
     * Set from outside through its setter and read only in endExportDomain; that method's finally
     * block resets it to false, even after a failure, so the next domain export starts clear.
     */
    private boolean addedDummySilentWorkSession = false;
    /**
     * Created in beginExportDomain, so it stays null if runForWorkSession or endExportDomain runs
     * first; each entry is added only after its work session succeeds.
     */
    private List<IpsRevisionDataForExport> revisionDataList;
    /**
     * Injected by its setter and needed before beginExportDomain, which queries objects through
     * it.
     */
    private IpsDataUidMappingHandler uidMappingHandler;
    /**
     * Shared across the domain export: seeded from the latest revision, extended with missing UIDs
     * per work session, and written once at the end.
     */
    private IpsDataUidMapping uidMapping;
    private IpsFlowManager flowManager;
    /**
     * Looked up lazily on the first work session and cleared in beginExportDomain; while the
     * lookup returns null it is retried on each later session, and a null value makes every
     * revision NORMAL.
     */
    Integer silentIpsVersion;

    public void setIpsFlowManager(IpsFlowManager ipsFlowManager) {
        this.flowManager = ipsFlowManager;
    }

    public void setAddedDummySilentWorkSession(boolean addedDummySilentWorkSession) {
        this.addedDummySilentWorkSession = addedDummySilentWorkSession;
    }

    public boolean isAddedDummySilentWorkSession() {
        return this.addedDummySilentWorkSession;
    }

    public void setIpsDataUidMappingHandler(IpsDataUidMappingHandler uidMappingHandler) {
        this.uidMappingHandler = uidMappingHandler;
    }

    /**
     * Resets the silent version, the mapping and the list before seeding, so state from a previous
     * domain export is not reused; any failure is logged and rethrown unchecked, which aborts the
     * export.
     */
    public void beginExportDomain() {
        TdLog.info(logger, STRINGS[36]);
        silentIpsVersion = null;
        uidMapping = new IpsDataUidMapping();
        revisionDataList = new ArrayList();
        try {
            TdLog.info(logger, STRINGS[35]);
            addObjectsToIpsDataUidMappingFromLatestRevision();
        } catch (Exception e) {
            TdLog.error(logger, STRINGS[34], e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The revision is appended only after its package has been processed, so a failing session
     * throws without leaving a partial entry in the list.
     */
    public void runForWorkSession(CPUUID wwSessionId) {
        IpsRevisionDataForExport revisionData = new IpsRevisionDataForExport();
        revisionData.setWorkSessionId(wwSessionId);
        try {
            addObjectsToIpsDataUidMappingFromRevision(revisionData);
        } catch (Exception e) {
            TdLog.error(logger, e, STRINGS[31], new Object[]{wwSessionId});
            throw new RuntimeException(e);
        }
        this.revisionDataList.add(revisionData);
    }

    public void endExportDomain() {
        // Both flags are passed unchanged to writeExportObjects along with the whole list, so the
        // list is written in a single call.
        boolean isTempFile = false;
        boolean isLast = true;
        try {
            TdLog.info(logger, STRINGS[2]);
            ExportFileUtils exportFileUtils = new ExportFileUtils(exportName, request.getBaseOutputDir()).init();

            // Sorts in ascending IPS version, so versions 7, 3, 5 come out as 3, 5, 7; the sort
            // runs before any silent revision is inserted, so that revision stays at index 0
            // whatever its version.
            Collections.sort(revisionDataList, new Comparator<IpsRevisionDataForExport>() {
                @Override
                public int compare(IpsRevisionDataForExport o1, IpsRevisionDataForExport o2) {
                    return Integer.compare(o1.getIpsVersion(), o2.getIpsVersion());
                }
            });

            // The silent revision is requested only when the flag is set, and if the extender
            // returns null nothing is inserted.
            IpsRevisionDataForExport dummyRevisionData = null;
            if (addedDummySilentWorkSession) {
                dummyRevisionData = createNewSilentRevisionData();
            }

            if (dummyRevisionData != null) {
                TdLog.info(STRINGS[5]);
                revisionDataList.add(0, dummyRevisionData);

            }

            // The revision list is written before the mapping, so if this write fails the mapping
            // is not written and no success task is recorded.
            exportFileUtils.writeExportObjects(revisionDataList, isTempFile, IpsRevisionDataForExport.class, isLast);

            TdLog.debug(logger, STRINGS[4]);
            uidMapping.write(request.getBaseOutputDir());
            TdLog.debug(logger, STRINGS[0]);
            // Reached only after both writes finish, so the SUCCESS task marks a complete IPS
            // domain export.
            request.getUpgradeTaskListManager().addTask(request.getTaskCompletionId(), Thread.currentThread().getId(), ExportTaskStatus.SUCCESS, ObjectsConstants.Domains.IPS_DOMAIN, STRINGS[1]);
        } catch (IOException e) {
            TdLog.error(logger, STRINGS[3]);
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            addedDummySilentWorkSession = false;
        }
    }

    /**
     * Looks up the extender again on every call instead of caching it.
     */
    private IpsRevisionDataForExport createNewSilentRevisionData() {
        return getThreatVipiExtender().createSilentRevisionData();
    }

    /**
     * Saves the caller's session id, logs in read-only as system admin to the IPS domain to read
     * objects, then restores the saved id. The flag makes logout run only if login succeeded, and
     * the nested finally puts back the original session id even when logout throws.
     */
    private void addObjectsToIpsDataUidMappingFromLatestRevision() {
        TdLog.debug(logger, STRINGS[32]);
        String originalSessionId = request.getVersionIndependentInterface().getSessionId();
        boolean loggedInToIpsSession = false;
        try {
            request.getVersionIndependentInterface().loginAsSystemAdminWithSession(null, ObjectsConstants.Domains.IPS_DOMAIN, ConnectionMode.READ_ONLY);
            loggedInToIpsSession = true;
            fillObjectsInIpsUidMapping();
        } finally {
            try {
                if (loggedInToIpsSession) {
                    request.getVersionIndependentInterface().logout();
                }
            } finally {
                request.getVersionIndependentInterface().setCurrentDleSessionId(originalSessionId);
            }
        }
    }

    /**
     * Asks the handler for IPS objects by class name, with the hybrid flag passed through, and
     * feeds the cursor into uidMapping. The cursor is closed even if filling fails, and the null
     * check covers a query that threw before returning.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private void fillObjectsInIpsUidMapping() {
        // iterating the IPS custom domain object and add them to the domain uid mapping.
        Iterable cursor = null;
        try {
            cursor = uidMappingHandler.getIpsObjectsByObjClassNames(flowManager.getIsHybrid());
            uidMappingHandler.fillIpsDataMapping(uidMapping, cursor);
        } finally {
            if (cursor != null) {
                request.getVersionIndependentInterface().closeCursor(cursor);
            }
        }
    }

    /**
     * For one work session this fetches its revision, stores its IPS version, classifies the
     * package, opens the package file under the base output directory, resolves missing UIDs, and
     * for a silent package deletes the package.
     */
    private void addObjectsToIpsDataUidMappingFromRevision(IpsRevisionDataForExport revisionData) {
        TdLog.debug(logger, STRINGS[9]);

        ThreatVipiExtender vipiExtender = getThreatVipiExtender();

        IpsRevisionData ipsRevData = getIpsRevisionData(revisionData, vipiExtender);
        int ipsVersion = ipsRevData.getIpsVersion();
        revisionData.setIpsVersion(ipsVersion);


        if (silentIpsVersion == null) {
            silentIpsVersion = vipiExtender.getIpsSilentPkgVersionOnMachine();
        }

        boolean isSilent = false;
        // If the silent version on the machine is 12, a revision with version 12 becomes SILENT
        // and one with version 13 becomes NORMAL.
        if (silentIpsVersion != null && silentIpsVersion.equals(ipsVersion)) {
            isSilent = true;
            revisionData.setIpsPackageType(IpsExportPackageType.SILENT);
        } else {
            revisionData.setIpsPackageType(IpsExportPackageType.NORMAL);
        }

        // The file name is the fixed prefix followed by the version number, so version 12 gives
        // the prefix with "12" appended, placed directly under the base output directory.
        String ipsPackageFileName = STRINGS[10] + ipsVersion;
        String ipsPackagePath = Paths.get(request.getBaseOutputDir(), ipsPackageFileName).toString();

        // Only NORMAL revisions record a file path, made of the IPS domain constant followed
        // directly by the file name; a silent package is deleted below, so it gets none.
        if (!isSilent) {
            revisionData.setFilePath(ObjectsConstants.Domains.IPS_DOMAIN + "" + ipsPackageFileName);
        }

        TdLog.debug(logger, STRINGS[8]);
        IpsDataFileHandler ipsDataFileHandler = new IpsDataFileHandler();

        try {
            TdLog.debug(logger, STRINGS[6], new Object[]{ipsVersion});
            ipsDataFileHandler.open(ipsPackagePath);

            TdLog.debug(logger, STRINGS[7]);

            addMissingObjectsUidToUidMapping(ipsDataFileHandler);

            // Deletion comes after the missing UIDs were resolved, so the package's objects have
            // already been read when it is removed.
            if (isSilent) {
                ipsDataFileHandler.deletePackage();
            }
        } catch (IOException e) {
            // An IOException from opening, reading or deleting the package is logged and rethrown
            // unchecked.
            TdLog.error(logger, STRINGS[11]);
            throw new RuntimeException(e);
        }
    }


    /**
     * Resolves ThreatVipiExtender through the version independent interface;
     * ObjectNotFoundException is logged and rethrown unchecked, so callers do not have to handle
     * the not-found case.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private ThreatVipiExtender getThreatVipiExtender() {
        try {
            return (ThreatVipiExtender) request.getVersionIndependentInterface().getExtender(ThreatVipiExtender.class);
        } catch (ObjectNotFoundException e) {
            TdLog.error(logger, STRINGS[40]);
            throw new RuntimeException(e);
        }
    }

    /**
     * A work session with no IPS revision data stops the export with a RuntimeException and is not
     * skipped.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private IpsRevisionData getIpsRevisionData(IpsRevisionDataForExport revisionData, ThreatVipiExtender vipiExtender) {
        IpsRevisionData ipsRevData = vipiExtender.getIpsRevisionData(revisionData.getWorkSessionId());

        if (ipsRevData == null) {
            String errorMsg = STRINGS[33];
            TdLog.error(errorMsg);
            throw new RuntimeException(errorMsg);
        }

        return ipsRevData;
    }

    /**
     * The handler compares the open package with uidMapping and records the missing name and class
     * pairs in it, and fillMissingIpsDataUids then resolves them. The temp files are deleted only
     * if both steps succeed, because an exception skips the deletion.
     */
    private void addMissingObjectsUidToUidMapping(IpsDataFileHandler ipsDataFileHandler) throws IOException {
        uidMappingHandler.getMissingUids(ipsDataFileHandler, uidMapping, flowManager.getIsHybrid());
        fillMissingIpsDataUids();

        /** Deleting temporary files of this package */
        ipsDataFileHandler.deleteTempFiles();
    }

    /**
     * Does nothing when no pairs are missing; otherwise it runs one named query for all missing
     * objects and feeds the results into uidMapping.
     */
    @Transactional
    private void fillMissingIpsDataUids() {
        if (!uidMapping.getMissingUidsNamesClasses().isEmpty()) {
            TdLog.debug(logger, STRINGS[37] + StringUtils.join(uidMapping.getMissingUidsNamesClasses(), "\n"));
            // Classes and names go into separate sets, so duplicates collapse and the query
            // receives the two sets independently, not as pairs.
            Set<String> objectClasses = new HashSet<>();
            Set<String> objectNames = new HashSet<>(uidMapping.getMissingUidsNamesClasses().size());
            // collecting both the class names and the object names of the missing objects for the query
            for (IpsDataUidMappingKey key : uidMapping.getMissingUidsNamesClasses()) {
                objectClasses.add(key.getObjClass());
                objectNames.add(key.getName());
            }
            // The map holds the two sets under the OBJ_CLASSES and NAMES keys and is passed as the
            // parameter map of the named query.
            Map<String, Object> paramMap = new HashMap<String, Object>() {
                {
                    put("OBJ_CLASSES", objectClasses);
                    put("NAMES", objectNames);
                }
            };
            Iterable<DleObjectDeref> dleObjectDrefs = request.getVersionIndependentInterface().buildNamedQueryByDomainAndReturnCursor(DleObjectDeref.class, STRINGS[38], paramMap, true);
            try {
                // The result cursor is closed even if filling the mapping throws.
                uidMappingHandler.fillIpsDataMapping(uidMapping, dleObjectDrefs);
            } finally {
                if (dleObjectDrefs != null) {
                    request.getVersionIndependentInterface().closeCursor(dleObjectDrefs);
                }
            }
            // Pairs still unresolved after the query are only logged as a warning, and the export
            // goes on.
            if (!uidMapping.getMissingUidsNamesClasses().isEmpty()) {
                TdLog.warn(STRINGS[39] + StringUtils.join(uidMapping.getMissingUidsNamesClasses(), "\n"));
            }
        }
    }

    /**
     * XORs the character of a one-character string before returning the array; longer strings pass
     * through unchanged.
     */
    private static char[] toCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xc;
        }
        return chars;
    }

    /**
     * Changes the given array in place by XORing each character with one of five keys chosen by
     * its index modulo 5, so the keys repeat every five characters; the result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
