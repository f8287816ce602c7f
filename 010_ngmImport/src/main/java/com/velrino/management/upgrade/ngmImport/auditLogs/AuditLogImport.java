/*
 * Loads the config-change audit logs exported with one revision, keeps the ones some rule cares
 * about, and replays those when the revision ends. A caller drives it in three steps.
 * handleAuditLogForSingleRevisionStart reads the JSON audit file, builds parent/child trees
 * ordered by log sequence id, and prunes audits that no AuditLogRule bean accepts.
 * checkObjectIsRelevant is then offered each imported object and keeps those named by a relevant
 * audit. handleAuditLogForSingleRevisionEnd walks the trees again and hands each relevant audit
 * and its kept objects to its rule. All steps share per-revision fields that the start call
 * replaces, so later calls only see the revision last started.
 */
package com.velrino.management.upgrade.ngmImport.auditLogs;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.management.coresvc.NewUpgradeManager;
import com.velrino.management.coresvc.annotations.SyncWriteOperation;
import com.velrino.management.dlecommon.ngm_api.AbstractAuditLogBase;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.CheckPointObject;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.itf.AuditLogImportSvc;
import com.velrino.management.upgrade.itf.AuditLogRule;
import com.velrino.management.upgrade.objects.JsonObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.audit_logs.CreateObjectAuditLog;
import com.velrino.objects.audit_logs.DeleteObjectAuditLog;
import com.velrino.objects.audit_logs.DeleteObjectsAuditLog;
import com.sun.tools.javac.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring injects the application context through ApplicationContextAware, and the rule beans are
 * looked up from it lazily.
 */
public class AuditLogImport implements ApplicationContextAware, AuditLogImportSvc {
    private static final CPLogger logger = new CPLogger(AuditLogImport.class);
    public static final String FIND_OBJECT_AUDIT_INFO;
    public static final String FIND_OBJECT_AUDIT_EXCEPTION_INFO;
    /**
     * Log messages and path parts used by the methods below, read by index and filled once in the
     * static block.
     */
    private static final String[] strings;
    private ApplicationContext applicationContext;
    private NewUpgradeManager newUpgradeManager;
    // Holds whether the current handled revision has relevant audit logs
    boolean revisionHasRelevantAudits;
    private File auditLogFile;
    /**
     * Holds every audit read from the file, keyed by its id in file order; the query methods at
     * the end scan all of them, relevant or not.
     */
    private Map<CPUUID, AbstractConfigChangeAuditLog> auditLogsById;
    /**
     * Starts out holding every id and shrinks as rules reject audits; being an ArrayList, its
     * contains and remove calls are linear scans.
     */
    private List<CPUUID> relevantAuditLogIds;
    /**
     * Maps audits that have no parent id to their direct children, with keys in ascending sequence
     * order.
     */
    private Map<CPUUID, List<CPUUID>> topLevelChildren;
    /**
     * Maps every audit that has a parent id to its own direct children; it is only used for
     * lookups, so a plain HashMap is enough.
     */
    private Map<CPUUID, List<CPUUID>> nestedChildren;
    /**
     * Filled only for audits that a rule judged RELEVANT_WITH_OBJECTS, mapping each to the object
     * ids the rule reported.
     */
    private Map<CPUUID, List<CPUUID>> auditObjectIds;
    /**
     * Holds the objects accepted by checkObjectIsRelevant, which are read back when the rules are
     * applied.
     */
    private Map<CPUUID, DleObject> relevantObjectsById;
    /**
     * Holds the targets of delete audits that survived pruning.
     */
    private Set<CPUUID> deletedObjectIds;
    private UpgradeEnvironment upgradeEnvironment;

    /**
     * Keyed by the class that each rule's appliesTo returns. It is filled once, on the first
     * revision that has audits, and kept across revisions. If two rules return the same class, the
     * one iterated later replaces the earlier one.
     */
    Map<Class, AuditLogRule> rulesByClass = new HashMap<Class, AuditLogRule>();

    static {
        // Each slot is produced by encodeChars followed by decodeString, and the array is
        // published to strings only after all fourteen slots are set.
        String[] decoded = new String[14];
        FIND_OBJECT_AUDIT_EXCEPTION_INFO = decodeString(encodeChars(""));
        FIND_OBJECT_AUDIT_INFO = decodeString(encodeChars(""));
        decoded[0] = decodeString(encodeChars(""));
        decoded[1] = decodeString(encodeChars(""));
        decoded[2] = decodeString(encodeChars(""));
        decoded[3] = decodeString(encodeChars(""));
        decoded[4] = decodeString(encodeChars(""));
        decoded[5] = decodeString(encodeChars(""));
        decoded[6] = decodeString(encodeChars(""));
        decoded[7] = decodeString(encodeChars(""));
        decoded[8] = decodeString(encodeChars(""));
        decoded[9] = decodeString(encodeChars(""));
        decoded[10] = decodeString(encodeChars(""));
        decoded[11] = decodeString(encodeChars(""));
        decoded[12] = decodeString(encodeChars(""));
        decoded[13] = decodeString(encodeChars(""));
        strings = decoded;
    }

    /**
     * Clears the per-revision collections in place; it calls clear on each one, so
     * initAuditLogsForRevision must have run first or a NullPointerException follows.
     */
    private void cleanEnv(){
        this.auditLogFile = null;
        this.auditLogsById.clear();
        this.relevantAuditLogIds.clear();
        this.topLevelChildren.clear();
        this.nestedChildren.clear();
        this.auditObjectIds.clear();
        this.relevantObjectsById.clear();
        this.deletedObjectIds.clear();
    }

    /**
     * Fresh collections are created on every call, so the previous revision's data is dropped even
     * when the audit file below is missing.
     */
    private void initAuditLogsForRevision(File inTmpDir, UpgradeEnvironment upgradeEnvironment) {
        this.auditLogsById = new LinkedHashMap<CPUUID, AbstractConfigChangeAuditLog>();
        this.relevantAuditLogIds = new ArrayList<CPUUID>();
        this.topLevelChildren = new LinkedHashMap<CPUUID, List<CPUUID>>();
        this.nestedChildren = new HashMap<CPUUID, List<CPUUID>>();
        this.auditObjectIds = new HashMap<CPUUID, List<CPUUID>>();
        this.relevantObjectsById = new HashMap<CPUUID, DleObject>();
        this.deletedObjectIds = new HashSet<CPUUID>();
        this.upgradeEnvironment = upgradeEnvironment;

        // When the file is absent, the method returns with all collections empty, which makes
        // checkAuditsAreRelevantForRevision return false.
        this.auditLogFile = new File(FileUtils.joinPath(new Object[]{inTmpDir.getPath(), strings[3], strings[2]}));
        if (!auditLogFile.exists()) {
            TdLog.info(logger, strings[4]);
            return;
        }
        Iterator<JsonObject> itr = JsonUtils.readJsonFile(auditLogFile);
        while (itr.hasNext()) {
            JsonObject auditJson = itr.next();
            // Every record must deserialize to an AbstractConfigChangeAuditLog or the cast throws
            // ClassCastException. A repeated id overwrites its map entry but is added to the id
            // list a second time.
            AbstractConfigChangeAuditLog auditLog = (AbstractConfigChangeAuditLog) auditJson.deserialize();
            auditLogsById.put(auditLog.getObjId(), auditLog);
            relevantAuditLogIds.add(auditLog.getObjId()); // Start with audits as to be relevant, and then remove irrelevant ones.
        }
        // The trees are built only after the whole file is loaded, because a parent may appear
        // after its children in the file.
        createAuditLogParentToChildrenMaps();
    }

    private void createAuditLogParentToChildrenMaps() {
        // Sort a copy of the audit logs by their sequence id
        List<AbstractConfigChangeAuditLog> auditLogs = new ArrayList<AbstractConfigChangeAuditLog>(auditLogsById.values());
        // Explicit comparisons avoid the overflow that subtracting longs could cause. For sequence
        // ids 5 and 9 the result is -1, so 5 sorts first. Equal ids keep their file order because
        // Collections.sort is stable.
        Collections.sort(auditLogs, new Comparator<AbstractConfigChangeAuditLog>() {
            @Override
            public int compare(AbstractConfigChangeAuditLog o1, AbstractConfigChangeAuditLog o2) {
                long logSequenceId1 = o1.getLogSequenceId();
                long logSequenceId2 = o2.getLogSequenceId();
                if (logSequenceId1 == logSequenceId2) {
                    return 0;
                }
                if (logSequenceId1 < logSequenceId2) {
                    return -1;
                }
                return 1;
            }
        });

        // The first pass registers every audit as a root or a nested node, so the second pass can
        // find any parent wherever it falls in the order.
        for (AbstractConfigChangeAuditLog auditLogT : auditLogs) {
            if (auditLogT.getParentAuditLogId() == null) {
                topLevelChildren.put(auditLogT.getObjId(), new ArrayList<CPUUID>());
            } else {
                nestedChildren.put(auditLogT.getObjId(), new ArrayList<CPUUID>());
            }
        }

        for (AbstractConfigChangeAuditLog auditLogT : auditLogs) {
            CPUUID parentId = auditLogT.getParentAuditLogId();
            if (parentId == null) {
                continue;
            }
            // Children are appended in sequence order. A parent id missing from the file matches
            // neither map, so that audit is linked under nothing and no tree walk reaches it.
            if (topLevelChildren.containsKey(parentId)) {
                List<CPUUID> children = topLevelChildren.get(parentId);
                children.add(auditLogT.getObjId());
            } else if (nestedChildren.containsKey(parentId)) {
                List<CPUUID> children = nestedChildren.get(parentId);
                children.add(auditLogT.getObjId());
            }
        }
    }

    /*
        Called at the start of every revision.
        Return true if this revision contains relevant audit logs.
     */
    private boolean checkAuditsAreRelevantForRevision() {
        // An empty or missing file returns false here, before any rule beans are loaded.
        if (relevantAuditLogIds.isEmpty()) {
            return false;
        }
        if (rulesByClass.isEmpty()) {
            Map<String, AuditLogRule> rulesByName = applicationContext.getBeansOfType(AuditLogRule.class);
            for (AuditLogRule rule : rulesByName.values()) {
                rulesByClass.put(rule.appliesTo(), rule);
            }
        }
        // Deleted ids are collected only after pruning, so only delete audits still judged
        // relevant add to deletedObjectIds.
        checkAuditsAreRelevant();
        checkForDeletedObjects();

        if (relevantAuditLogIds.isEmpty()) {
            return false;
        }
        return true;
    }

    private void checkForDeletedObjects(){
        for(CPUUID id : relevantAuditLogIds){
            AbstractConfigChangeAuditLog auditLog = auditLogsById.get(id);
            if(auditLog instanceof DeleteObjectAuditLog){
                DeleteObjectAuditLog deleteAudit = (DeleteObjectAuditLog)auditLog;
                deletedObjectIds.add(deleteAudit.getTargetObjId());
            }
            if(auditLog instanceof DeleteObjectsAuditLog ){
                DeleteObjectsAuditLog deletesAudits = (DeleteObjectsAuditLog)auditLog;
                deletedObjectIds.addAll(deletesAudits.getTargetObjIds());
            }
        }
    }

    private void checkAuditsAreRelevant() {
        // Visits each root and then its subtree depth-first, so every audit reachable from a root
        // is judged once, parents before children.
        for (CPUUID topLevelId : topLevelChildren.keySet()) {
            checkAuditIsRelevant(topLevelId);
            checkChildrenAuditsAreRelevant(topLevelChildren.get(topLevelId));
        }
    }

    /**
     * The lookup uses the audit's exact runtime class, so a subclass of a rule's class does not
     * match. Rejecting a parent here does not stop its children from being judged.
     */
    private void checkAuditIsRelevant(CPUUID auditId) {
        AbstractConfigChangeAuditLog log = auditLogsById.get(auditId);
        Class logClass = log.getClass();
        if (!rulesByClass.containsKey(logClass)) {
            // No rule matches this audit log
            relevantAuditLogIds.remove(auditId);
            return;
        }
        AuditLogRule rule = rulesByClass.get(logClass);
        // The rule receives the full audit map, so it can inspect other audits when deciding.
        AuditLogRule.AuditLogRelevantResult isRelevant = rule.auditLogIsRelevant(log, auditLogsById);
        switch (isRelevant) {
            case NO_RELEVANT:
                relevantAuditLogIds.remove(auditId);
                break;
            case RELEVANT_WITH_OBJECTS:
                List<CPUUID> auditObjIds = rule.findAuditLogObjects(log);
                this.auditObjectIds.put(auditId, auditObjIds);
                break;
            // The audit stays relevant but gets no entry in auditObjectIds, so its rule is later
            // applied with an empty object list.
            case RELEVANT_NO_OBJECTS:
                break;
        }
    }

    private void checkChildrenAuditsAreRelevant(List<CPUUID> children) {
        for (CPUUID childId : children) {
            checkAuditIsRelevant(childId);
            // This lookup never comes back empty for a visited child, because any audit that is
            // someone's child has a parent id and so is a key of nestedChildren.
            checkChildrenAuditsAreRelevant(nestedChildren.get(childId));
        }
    }

    @Override
    public void handleAuditLogForSingleRevisionStart(File inTmpDir, UpgradeEnvironment upgradeEnvironment) {
        TdLog.info(logger, strings[5]);
        initAuditLogsForRevision(inTmpDir, upgradeEnvironment);
        this.revisionHasRelevantAudits = checkAuditsAreRelevantForRevision();
        if (!this.revisionHasRelevantAudits) {
            TdLog.info(logger, strings[7]);
        } else {
            TdLog.info(logger, strings[6], relevantAuditLogIds.size());
        }
    }

    /**
     * Scans the object-id lists of all audits and stores the first match for the end step.
     * Example: if audit A listed ids X and Y, offering X returns true and keeps X, while offering
     * Z returns false.
     */
    public boolean checkObjectIsRelevant(DleObject object) {
        if (!this.revisionHasRelevantAudits) {
            return false;
        }
        for (List<CPUUID> auditLogObjectIds : auditObjectIds.values()) {
            if (auditLogObjectIds.contains(object.getObjId())) {
                // The object is relevant for some audit log
                relevantObjectsById.put(object.getObjId(), object);
                TdLog.info(logger, strings[0], object.getObjId().toString());
                return true;
            }
        }
        TdLog.info(logger, strings[1], object.getObjId().toString());
        return false;
    }

    /**
     * Runs in one transaction when invoked through the Spring proxy, and does nothing unless the
     * start call found relevant audits.
     */
    @Transactional
    @SyncWriteOperation
    public void handleAuditLogForSingleRevisionEnd() {
        if (revisionHasRelevantAudits) {
            applyRelevantAuditLogs();
        }
    }

    private void applyRelevantAuditLogs() {
        TdLog.info(logger, strings[13]);
        // Uses the same order as the pruning walk: roots in ascending sequence, each parent before
        // its children. Pruned audits are skipped, but their subtrees are still visited.
        for (CPUUID topLevelAuditId : topLevelChildren.keySet()) {
            if (this.relevantAuditLogIds.contains(topLevelAuditId)) {
                applyRelevantAuditLog(topLevelAuditId);
            }
            applyChildrenRelevantAuditLogs(topLevelChildren.get(topLevelAuditId));
        }
    }

    private void applyChildrenRelevantAuditLogs(List<CPUUID> children) {
        for (CPUUID childAuditId : children) {
            if (relevantAuditLogIds.contains(childAuditId)) {
                applyRelevantAuditLog(childAuditId);
            }
            applyChildrenRelevantAuditLogs(nestedChildren.get(childAuditId));
        }
    }

    private List<DleObject> getRelevantObjectsForAudit(CPUUID auditId) {
        List<DleObject> result = new ArrayList<DleObject>();
        // An audit judged RELEVANT_NO_OBJECTS has no entry here and gets the empty list.
        if (!auditObjectIds.containsKey(auditId)) {
            return result;
        }
        for (CPUUID objectId : auditObjectIds.get(auditId)) {
            // An id that was never passed to checkObjectIsRelevant yields null, which skips the
            // creator step but is still added to the result.
            DleObject object = relevantObjectsById.get(objectId);
            if (object instanceof CheckPointObject){
                CheckPointObject checkPointObject = (CheckPointObject) object;
                String creator = checkPointObject.getMetaInfo().getCreator();
                Date creationData = checkPointObject.getMetaInfo().getCreationTime();
                // Records each object's creator and creation time in the manager's shared map so
                // the rule applied next can read them.
                newUpgradeManager.getObjectToCreatorMap().put(checkPointObject.getObjId(), new Pair<String, Date>(creator,creationData));
            }
            result.add(object);
        }
        return result;
    }

    private void applyRelevantAuditLog(CPUUID auditId) {
        AbstractConfigChangeAuditLog log = this.auditLogsById.get(auditId);
        Class logClass = log.getClass();
        // Audits whose class has no rule are skipped here too, although pruning has already
        // removed them from the relevant list.
        if (!rulesByClass.containsKey(logClass)) {
            return;
        }

        AuditLogRule rule = rulesByClass.get(logClass);
        List<DleObject> relevantObjects = getRelevantObjectsForAudit(auditId);
        rule.apply(log, relevantObjects, upgradeEnvironment);
        // The creator map is cleared after every audit, so entries from one rule call never reach
        // the next.
        newUpgradeManager.clearObjectToCreatorMap();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void setNewUpgradeManager(NewUpgradeManager newUpgradeManager) {
        this.newUpgradeManager = newUpgradeManager;
    }

    /**
     * Returns the live set, not a copy; it is filled by the start call and replaced by the next
     * one.
     */
    public Set<CPUUID> getDeletedObjects(){
        return deletedObjectIds;
    }

    /**
     * Scans every loaded audit, not only the relevant ones, and matches its displayed class name
     * against clazz's canonical name; audits with no displayed name are skipped.
     */
    public List<CPUUID> getDeletedObjectsByClass(Class clazz){
        List<CPUUID> result = new ArrayList<>();
        for(AbstractAuditLogBase auditLog: auditLogsById.values()){
            if(auditLog instanceof DeleteObjectAuditLog && auditLog.getDisplayedObjClassName() != null && auditLog.getDisplayedObjClassName().equals(clazz.getCanonicalName())){
                result.add(((DeleteObjectAuditLog)auditLog).getTargetObjId());
            }
            if(auditLog instanceof DeleteObjectsAuditLog && auditLog.getDisplayedObjClassName() != null && auditLog.getDisplayedObjClassName().equals(clazz.getCanonicalName())){
                result.addAll(((DeleteObjectsAuditLog)auditLog).getTargetObjIds());
            }
        }
        return result;
    }

    /**
     * Uses the same name match as getDeletedObjectsByClass, but collects the targets of create
     * audits.
     */
    public List<CPUUID> getNewObjectsByClass(Class clazz){
        List<CPUUID> result = new ArrayList<>();
        for(AbstractAuditLogBase auditLog: auditLogsById.values()){
            if(auditLog instanceof CreateObjectAuditLog && auditLog.getDisplayedObjClassName() != null && auditLog.getDisplayedObjClassName().equals(clazz.getCanonicalName())){
                result.add(((CreateObjectAuditLog)auditLog).getTargetObjId());
            }
        }
        return result;
    }

    /**
     * Matches audits of any type whose displayed class name equals clazz's canonical name, in file
     * order.
     */
    public List<AbstractConfigChangeAuditLog> getAuditLogsByClass(Class clazz){
        List<AbstractConfigChangeAuditLog> result = new ArrayList<>();
        for(AbstractConfigChangeAuditLog auditLog: auditLogsById.values()){
            if(auditLog.getDisplayedObjClassName() != null && auditLog.getDisplayedObjClassName().equals(clazz.getCanonicalName())){
                result.add(auditLog);
            }
        }
        return result;
    }

    /**
     * XORs the input with '!' only when it is one character long; longer input comes back as its
     * unchanged char array.
     */
    private static char[] encodeChars(String inputString) {
        char[] encodedChars = inputString.toCharArray();
        if (encodedChars.length == 1) {
            encodedChars[0] ^= '!';
        }
        return encodedChars;
    }

    // Reverses the repeating five-key XOR applied to the string constants
    private static String decodeString(char[] encodedChars) {
        for (int i = 0; i < encodedChars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 33;
                    break;
            }
            encodedChars[i] = (char) (encodedChars[i] ^ key);
        }
        return new String(encodedChars).intern();
    }
}
