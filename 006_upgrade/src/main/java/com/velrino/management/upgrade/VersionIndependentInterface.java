/*
 * Declares a single contract through which callers query objects by domain, log sessions in and
 * out, track tasks, read registry values, diff work sessions, read rulebases, locate domain
 * servers and manage a queue of Runnable tasks. No implementation appears here. Two nested holders
 * carry diff results: DiffOutput groups three id sets, and RulebaseDiffOutput pairs an id-to-ids
 * map with an id set. Both keep the references passed to their constructors and return those same
 * collections from their getters. Extenders of a second interface are registered on this contract
 * and later looked up by class.
 */
package com.velrino.management.upgrade;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.InterBeanNotificationSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.cpdiag.CPDiagTableClass;
import com.velrino.management.coresvc.diff.DiffHandlerFilter;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationDetails;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.objects.Folder;
import com.velrino.objects.rulebase.OrderedRulebase;
import com.velrino.objects.rulebase.RulebaseEntity;
import com.velrino.objects.rulebase.RulebaseResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;

import org.springframework.core.type.filter.TypeFilter;

public interface VersionIndependentInterface {

    /**
     * The generic cursor builders let the caller choose T by passing its Class, and each returns a
     * plain Iterable. The distinct flag is passed through as given.
     */
    public <T> Iterable<T> buildCriteriaQueryByDomainAndReturnCursor(Class<T> classz, CPUUID domainId, boolean distinct);

    public <T> Iterable<T> buildNamedQueryByDomainAndReturnCursor(Class<T> input, String query, Map<String, Object> params, CPUUID domainId, boolean distinct);
    
    /**
     * This overload takes no domain id, so which domain applies, if any, is left to the
     * implementation.
     */
    public <T> Iterable<T> buildNamedQueryByDomainAndReturnCursor(Class<T> input, String query, Map<String, Object> params, boolean distinct);

    /**
     * Accepts any Iterable, including those returned by the cursor builders. Nothing in the
     * signature ties a cursor to the call that opened it.
     */
    public void closeCursor(Iterable<?> hibernateCursor);

    /**
     * T is inferred at the call site, not checked against the stored objects. An element of
     * another type would surface as a ClassCastException where the caller reads it. A lookup
     * failure is declared as the checked ObjectNotFoundException.
     */
    public <T extends DleObject> List<T> getObjectsNoValidate(List<CPUUID> ids) throws ObjectNotFoundException;

    public List<CPUUID> whereUsed(CPUUID objectIds);

    public String getDomainIpOnCurrentMds(CPUUID domainId);

    public List<DomainBase> getAllDomains();

    /**
     * Unlike getAllDomains, this declares the checked DomainNotFoundException, which callers must
     * handle or rethrow.
     */
    public List<DomainBase> getDomainsOnCurrentMds() throws DomainNotFoundException;

    public String loginAsApplicationReadOnlyPublicSession(CPUUID domainId, String publicSessionUID, int timeout);

    public void loginAsSystemAdminWithSession(CPUUID domainId, CPUUID sessionUID, ConnectionMode connectionMode);

    public void logout();

    public Set<String> getObjectsPackages();

    public Set<Class<?>> scanPackages(Collection<String> basePackages,
                                      TypeFilter[] typeFilter);

    /**
     * Activation returns a String, and an overload further down takes a company id. Deactivation
     * comes in two forms: one with no argument and one taking a statement string.
     */
    public String activateAdminSession();

    public void deactivateAdminSession();

    public void deactivateAdminSession(String statement);

    public String getSessionId();

    public CPUUID getCurrentDomainId();
    
    public String setCurrentDleSessionId(String sessionUid);
    
    public CPUUID createNewTask(String name, CPUUID domainUid, boolean isBlocking);
	
    public void updateTask(CPUUID taskId, TaskNotificationStatus status, int progress, String comment);
    
    public void updateTaskComments(CPUUID taskId, String comment, boolean isTmp);
    
    public void updateTaskAndTaskDetails(CPUUID taskId, TaskNotificationStatus status, int progress, String comment, TaskNotificationDetails details);

    public <T> T unwrap(Class<T> unwrapTo, String filterField);

    public DleObject cloneObject(CPUUID itemId);

    public DleObject cloneObject(DleObject dleObject);

    public void sendLogToTracker(String userName, String source, String text, String logLevel);

    /**
     * Returns a primitive boolean, while the next method returns Boolean, which may be null.
     * Unboxing a null from that variant into a boolean throws NullPointerException.
     */
    public boolean getValueFromRegistryForDomain(CPUUID domainId, CpprodUtils.Question question);

    public Boolean getValueFromRegistryForDomainDependsOnValueReturned(CPUUID domainId, CpprodUtils.Question question);

    /**
     * The varargs subkeys arrive as an array, which is empty when the caller passes none.
     */
    public String getValueFromRegistryByPathForDomain(String registryKey, String... subkeys);
    
    public String getValueFromRegistryByPath(String... subkeys);

    /**
     * Both diff methods compare two WorkSession instances, with oldSession first. They report ids
     * through the nested holders declared at the end of this interface.
     */
    public DiffOutput diff(WorkSession oldSession, WorkSession newSession, List<DiffHandlerFilter> domainfilters, CPUUID domainId);

    public RulebaseDiffOutput diffRulebase(WorkSession oldSession, WorkSession newSession, CPUUID rulebaseId);

    public RulebaseResponse getRuleBaseStructure(CPUUID rulebaseId) throws ObjectNotFoundException;

    public RulebaseResponse getRuleBaseEntities(CPUUID rulebaseId, List<CPUUID> entities_uids) throws ObjectNotFoundException;

    public OrderedRulebase getRulebaseObject(CPUUID rulebaseCpuid) throws ObjectNotFoundException;

    public RulebaseEntity getRulebaseEntity(CPUUID workSession, CPUUID rulebaseCpuid) throws ObjectNotFoundException;

    public <T extends DleObject> T getObject(CPUUID id) throws ObjectNotFoundException;

    public <T extends DleObject> T getObjectWithSensitiveFields(CPUUID id) throws ObjectNotFoundException;

    public String setMdsEnvForRegistry(String registryFilePath);

    public String getCpDirOfCurrentEnv();

    /**
     * Ids are taken as a Set, so duplicates collapse before the call. The signature does not fix
     * the order of the returned List.
     */
    public <T extends DleObject> List<T> getObjects(Class<T> classz, Set<CPUUID> ids, boolean refreshObjectFromDb) throws ObjectNotFoundException;

    public <T extends DleObject> T getObjectByAlias(String alias) throws ObjectNotFoundException, ClassNotFoundException;

    Integer getDomainVersionByWorkSessionId(CPUUID workSessionId, CPUUID globalWorkSessionId);

    String getServerVersion();

    Map<CPUUID, CPUUID> getGlobalDomainsWorkSessionsByDomainId(CPUUID domainInPeerMdsId);

    boolean isMultiDomain();

    boolean isSmcBackup();

    String getSmcBackupDomainName();

    boolean isLogServer();

    boolean isStandalone();

    DataHandler downloadFile(CPUUID domain1, String permanentTaskFolderPrefix, String filename);

    /**
     * Extenders are registered as instances and retrieved by their Class. A failed retrieval is
     * declared as ObjectNotFoundException.
     */
    void registerExtender(VersionIndependentInterfaceExtender vipiExtender);

    <T extends VersionIndependentInterfaceExtender> T getExtender(Class<T> extenderClass) throws ObjectNotFoundException;

    int getPeerDomainVersionPerSessionId(CPUUID workSessionId, CPUUID peerDomainId);

    CPUUID getCurrentLegacyMdsId();

    CPUUID getActiveLegacyMdsIdForDomain(CPUUID domainId);

    CpNetworkObject getActiveNetworkObjectForDomain(CPUUID domainId);

    List<CPUUID> getActiveMDSsForDomain(CPUUID domainId);

    boolean isPrimaryManagement(CPUUID mdsId);

    boolean isActiveManagement(CPUUID managementId);

    DleObject fromSetString(String expectedCs);
    
    public WorkSession startNewWorkSession(CPUUID domainId);

    public boolean isClm(CPUUID domainId);

    public Folder getDomainSystemFolder(CPUUID id);

    public CpNetworkObject getCurrentMds();

    DomainServer getDomainServerForCma(CPUUID cpuid);
    
    public List<DomainServer> getAllDomainServersForDomain(CPUUID domainId);
    
    public String activateAdminSession(CPUUID companyId);
    
    public DomainServer getDomainServerByMdsAndDomain(CPUUID mdsId, CPUUID domainId);
    
    public CPUUID getCurrentMdsId();

    public void dumpObjToXml(CPDiagTableClass cpDiagTableClass);

    boolean isDomainActiveOnCurrentMds(CPUUID domain2Id);

    String getIpsVersionForWorkSession(CPUUID sessionId);

    void permissionsCheckForExportDomain(DomainBase domain) throws ValidationException;

    public void publish(InterBeanNotificationSvc.Notification notification);

    boolean isMultiDomainLogServer();

    /**
     * The Runnable queue is reached through separate peek, remove, size, add and clear calls.
     * getUpgradeTaskQueue returns it as a plain Object, which a caller must cast before use.
     */
    Object getUpgradeTaskQueue();

    Runnable peekUpgradeTaskQueue();

    Runnable removeUpgradeTaskQueue();

    int sizeUpgradeTaskQueue();

    void addUpgradeTaskQueue(Runnable queue);

    void clearUpgradeTaskQueue();

    List<String> getOldVersions();

    /**
     * Takes two thresholds, a percentage and a megabyte count, both as int. How the two combine is
     * left to the implementation.
     */
    boolean isEnoughFreeMemory(int percentages, int mb);

    int decreaseAndGetObjectCounter(int numOfObjects);

    Map<String, Integer> objectsAmountPerDomain(CPUUID globalSession);

    /**
     * Extends the cursor builders with import and partial flags plus two int sizing values,
     * batchSize and multiplicationFactor.
     */
    public <T> Iterable<T> buildQueryAndReturnCursor(Class<T> classz, CPUUID domainId, boolean isImport, boolean allowPartial, int batchSize, int multiplicationFactor);

    public List<Object[]> query(String query, String[] columns);

    /**
     * Declares a bare Exception, so every caller must catch or rethrow Exception.
     */
    public void updateAssignedGlobalWorkSessionAfterDomainBackup(CPUUID domainCpUid) throws Exception;

    /**
     * Result of diff: three id sets for added, changed and deleted objects. They are set once in
     * the constructor and never reassigned, since the class has no setters.
     */
    public static class DiffOutput {
        private Set<CPUUID> addedObjects;
        private Set<CPUUID> changedObjects;
        private Set<CPUUID> deletedObjects;

        /**
         * Stores the given sets by reference, with no copy and no null check. A null argument is
         * later returned as null, and changes made to a passed set afterwards show through the
         * matching getter.
         */
        public DiffOutput(Set<CPUUID> addedObjects, Set<CPUUID> changedObjects, Set<CPUUID> deletedObjects) {
            this.addedObjects = addedObjects;
            this.changedObjects = changedObjects;
            this.deletedObjects = deletedObjects;
        }

        public Set<CPUUID> getAddedObjects() {
            return addedObjects;
        }

        public Set<CPUUID> getChangedObjects() {
            return changedObjects;
        }

        public Set<CPUUID> getDeletedObjects() {
            return deletedObjects;
        }
    }

    /**
     * Result of diffRulebase: a map from one CPUUID to a set of CPUUIDs, plus a separate set. Both
     * are stored by reference as passed and exposed without copies.
     */
    public static class RulebaseDiffOutput {
        private Map<CPUUID, Set<CPUUID>> createOrUpdateRulesAndSections;
        private Set<CPUUID> createOrUpdateRulebases;

        public RulebaseDiffOutput(Map<CPUUID, Set<CPUUID>> createOrUpdateRulesAndSections, Set<CPUUID> createOrUpdateRulebases) {
            this.createOrUpdateRulesAndSections = createOrUpdateRulesAndSections;
            this.createOrUpdateRulebases = createOrUpdateRulebases;
        }

        public Map<CPUUID, Set<CPUUID>> getCreateOrUpdateRulesAndSections() {
            return createOrUpdateRulesAndSections;
        }

        public Set<CPUUID> getCreateOrUpdateRulebases() {
            return createOrUpdateRulebases;
        }


    }
}
