/*
 * Gives upgrade code one facade over the management services of the running server. It forwards
 * session, domain, object, query, task, registry and rulebase calls to services injected through
 * setters. It also builds cached dynamic proxies that bind a contract interface to a bean from the
 * Spring context, and it computes object and rulebase differences between two work sessions.
 * Unless the server version is on the list filled by init, it reaches an upgrade task queue bean
 * through reflection. Shared state covers the proxy cache, the registered extenders, and an object
 * counter with a last-GC timestamp; isEnoughFreeMemory and decreaseAndGetObjectCounter use these
 * together to pace memory-heavy diffs.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.cpprod.CpprodUtilsIs;
import com.velrino.infrastructure.cpprod.QuestionItf;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ClientSessionPropagator;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.coresvc.DleSessionPropagator;
import com.velrino.management.coresvc.DomainSession;
import com.velrino.management.coresvc.FileSvc;
import com.velrino.management.coresvc.GlobalDomainAssignmentSvc;
import com.velrino.management.coresvc.InterBeanNotificationSvc;
import com.velrino.management.coresvc.LoginSvc;
import com.velrino.management.coresvc.NewUpgradeManager;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.RulebaseCrudSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.TaskSvc;
import com.velrino.management.coresvc.TrackerDataSenderSvc;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.WorkSessionMgmtSvc;
import com.velrino.management.coresvc.annotations.SyncWriteOperation;
import com.velrino.management.coresvc.cpdiag.CPDiagDumperSvc;
import com.velrino.management.coresvc.cpdiag.CPDiagTableClass;
import com.velrino.management.coresvc.diff.DiffHandlerFilter;
import com.velrino.management.coresvc.diff.DiffRequest;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.CPApplicationAuthenticationInfo;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.LoginRequest;
import com.velrino.management.coresvc.ngm_api.LoginWorkSessionMode;
import com.velrino.management.coresvc.ngm_api.LoginWorkSessionType;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.coresvc.ngm_api.UpdateObjectRequest;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationDetails;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.diff.CrudDiffHandler;
import com.velrino.management.diff.CrudDiffResultPart;
import com.velrino.management.dle.objects.TrackerLog;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainWorkSession;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.coresvc.DomainServerAggregatorManagement;
import com.velrino.management.mgmt_blade.objects.CPDataDomain;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.plugins_manager.PluginsManager;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.VersionIndependentInterfaceExtender;
import com.velrino.objects.Folder;
import com.velrino.objects.rulebase.OrderedRulebase;
import com.velrino.objects.rulebase.RulebaseEntity;
import com.velrino.objects.rulebase.RulebaseResponse;
import com.velrino.objects.rulebase.diff.RulebaseDiff;
import com.velrino.objects.rulebase.diff.RulebaseDiffHandler;
import com.velrino.objects.rulebase.diff.RulebaseDiffResultPart;
import com.velrino.objects.rulebase.diff.RulebaseEntityDiff;
import com.velrino.objects.rulebase.diff.RulebaseRuleDiff;
import com.velrino.objects.rulebase.diff.RulebaseSectionDiff;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.activation.DataHandler;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Use this interface to access bean between different server versions
 */
public class VersionIndependentInterfaceImpl implements VersionIndependentInterface, ApplicationContextAware {
    private static final CPLogger logger = new CPLogger(VersionIndependentInterfaceImpl.class);
    /**
     * Holds the proxies built by unwrap, keyed only by contract interface. Once an entry exists,
     * the class name passed with a later call for the same contract is never consulted. A
     * ConcurrentHashMap lets concurrent callers read and write it without extra locking.
     */
    Map<Class<?>, Object> beanCache = new ConcurrentHashMap<>();
    private PluginsManager pluginsManager;
    private QuerySvc querySvc;
    LoginSvc loginSvc;
    private SystemSessionManager sessionManager;
    private DomainManagementSvc domainManagementSvc;
    private ObjectCrudSvc objectCrudSvc;
    private TaskSvc taskSvc;
    private ApplicationContext applicationContext;
    private DomainSession domainSession;
    private DleSessionPropagator dleSessionPropagator;
    private RulebaseCrudSvc rulebaseCrudSvc;
    WorkSessionMgmtSvc workSessionMgmtSvc;
    private NewUpgradeManager newUpgradeManager;
    private GlobalDomainAssignmentSvc globalDomainAssignmentSvc;
    private CPDiagDumperSvc cpDiagDumperSvc;
    private FileSvc fileSvc;
    private ServerConfiguration serverConfiguration;
    private PsqlUtils psqlUtils;
    private TrackerDataSenderSvc trackerDataSenderSvc;
    private CpprodUtilsSvc cpprodUtilsSvc;

    private AsyncTaskExecutor taskExecutor;
    private InterBeanNotificationSvc interBeanNotificationSvc;
    /**
     * Server versions for which getUpgradeTaskQueue returns null. The list stays empty until init
     * runs fillOldVersionList.
     */
    private List<String> oldVersions = new ArrayList<>();

    private DomainServerAggregatorManagement domainServerAggregatorManagement;

    ClientSessionPropagator clientSessionPropagator;

    /**
     * Extenders added by registerExtender, keyed by each extender's concrete runtime class.
     * getExtender therefore finds an extender only by that exact class, not by a supertype or
     * interface.
     */
    private Map<Class<? extends VersionIndependentInterfaceExtender>, VersionIndependentInterfaceExtender> extenders = new HashMap<>();

    /**
     * Running estimate of objects held for pending diffs. isEnoughFreeMemory adds to it and
     * decreaseAndGetObjectCounter subtracts from it, so every call that admits objects needs a
     * matching release later, or the estimate keeps growing.
     */
    private final AtomicInteger objectCounter = new AtomicInteger(0);
    /**
     * Time of the last forced GC, seeded with the construction time. The first GC from
     * isEnoughFreeMemory can therefore only happen once gcIntervalSeconds have passed after this
     * object is created.
     */
    private final AtomicLong lastGcTimeMillis = new AtomicLong(System.currentTimeMillis());
    // Minimum number of seconds between two forced GC calls
    private final long gcIntervalSeconds = FlagsFileHandler.getFlagValueAsInt(encodedStrings[116], 60);

    /**
     * Must run before getUpgradeTaskQueue or getOldVersions is relied on. Without it the
     * old-version list is empty, and every server version is treated as having a task queue.
     */
    public void init() {
        fillOldVersionList();
    }

    public void setClientSessionPropagator(ClientSessionPropagator clientSessionPropagator) {
        this.clientSessionPropagator = clientSessionPropagator;
    }

    /**
     * A null session id selects a login with no session, and connectionMode is not passed on in
     * that case. Otherwise the session id, domain id and mode are all forwarded.
     */
    public void loginAsSystemAdminWithSession(CPUUID sessionId, CPUUID domainId, ConnectionMode connectionMode) {
        if (sessionId == null) {
            loginSvc.loginAsSystemAdminWithNoSession(domainId);
        } else {
            loginSvc.loginAsSystemAdminWithSession(sessionId, domainId, connectionMode);
        }
    }

    public void logout() {
        loginSvc.logout();
    }

    public List<CPUUID> whereUsed(CPUUID id) {
        throw new NotImplementedException();
    }

    public Set<String> getObjectsPackages() {
        return pluginsManager.getObjectsPackages();
    }

    @Override
    public List<DomainBase> getAllDomains(){
        // Starts as null so the finally block can tell whether activation produced an id. With an
        // id, that exact session is deactivated. Otherwise the no-argument deactivate is used,
        // which also covers activation throwing before assigning.
        String adminSessionId = null;
        try {
            adminSessionId = sessionManager.activateAdminSession();
            return domainManagementSvc.getAllDomains();
        } finally {
            if (adminSessionId != null) {
                sessionManager.deactivateAdminSession(adminSessionId);
            } else {
                sessionManager.deactivateAdminSession();
            }
        }
    }

    @Override
    public List<DomainBase> getDomainsOnCurrentMds() throws DomainNotFoundException {
        String adminSessionId = null;
        try {
            adminSessionId = sessionManager.activateAdminSession();
            // Collects data domains first, then each login-candidate domain. The list is not
            // de-duplicated, so a domain returned by both lookups appears twice.
            List<DomainBase> domains = new ArrayList<>();

            // A raw list, because getDomainsByType takes a list of domain classes; only
            // CPDataDomain is requested here.
            List dataDomainClasses = new ArrayList<>();
            dataDomainClasses.add(CPDataDomain.class);
            domains.addAll(domainManagementSvc.getDomainsByType(dataDomainClasses));

            for (DomainBase domain : domains) {
                TdLog.info(encodedStrings[47], domain.getName(), domain.getObjId());
            }

            // Each candidate id is resolved to its domain object one at a time before being
            // appended, keeping the order the service returned.
            List<CPUUID> loginCandidateDomainsOnCurrentMds = domainManagementSvc.getLoginCandidateDomains();
            for (CPUUID domainId : loginCandidateDomainsOnCurrentMds) {
                DomainBase domain = domainManagementSvc.getDomainById(domainId);
                TdLog.info(encodedStrings[48], domain.getName(), domainId);
                domains.add(domain);
            }

            return domains;
        } finally {
            if (adminSessionId != null) {
                sessionManager.deactivateAdminSession(adminSessionId);
            } else {
                sessionManager.deactivateAdminSession();
            }
        }
    }

    public Set<Class<?>> scanPackages(Collection<String> packages, TypeFilter[] typeFilters) {
        return ClassScanner.scanPackages(packages, typeFilters);
    }

    public String activateAdminSession() {
        return sessionManager.activateAdminSession();
    }

    @Override
    public void deactivateAdminSession(String sessionId) {
        sessionManager.deactivateAdminSession(sessionId);
    }

    public void deactivateAdminSession() {
        sessionManager.deactivateAdminSession();
    }

    /**
     * Reads the current DLE session id from the propagator. startNewWorkSession captures this
     * value and sets it back after its work.
     */
    public String getSessionId() {
        return dleSessionPropagator.getCurrentSessionId();
    }

    public CPUUID getCurrentDomainId() {
        return dleSessionPropagator.getCurrentDomainId();
    }

    public String setCurrentDleSessionId(String dleSessionId) {
        return dleSessionPropagator.setCurrentDleSessionId(dleSessionId);
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc){
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    @Transactional
    @SyncWriteOperation
    public CPUUID createNewTask(String displayName, CPUUID taskId, boolean suppressTask) {
        CPUUID id = null;
        // A null task id creates nothing and yields null, so callers must check the result before
        // using it as a task id.
        if (taskId == null) {
            TdLog.warn(encodedStrings[110]);
            return null;
        } else {
            // The object id is set to the task id as well, so updateTask and updateTaskComments
            // can later fetch this notification with that same id.
            TaskNotification taskNotification = objectCrudSvc.createInstance(TaskNotification.class, null, true);
            taskNotification.setTaskId(taskId);
            taskNotification.setObjId(taskId);

            // A new task starts in progress at 0 percent, with start and last-update times both
            // set to now. suppressTask only sets the suppressed flag; the user-notification flag
            // is set to true either way.
            taskNotification.setStatus(TaskNotificationStatus.INPROGRESS);
            taskNotification.setDisplayName(displayName);
            taskNotification.setStartTime(new Date());
            taskNotification.setLastUpdateTime(new Date());
            taskNotification.setShouldShowUserNotification(true);
            taskNotification.setProgressPercentage(0);
            taskNotification.setSuppressed(suppressTask);
            // A failed save is logged with the task id and display name, and the exception is then
            // handed to CpAssert.fail along with the display name and object id.
            try {
                objectCrudSvc.update(taskNotification);
            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
                TdLog.error(encodedStrings[112], taskId, displayName, e.getMessage());
                e.printStackTrace();
                CpAssert.fail(e, encodedStrings[111],
                        taskNotification.getDisplayName(),
                        taskNotification.getObjId());
            }
            // Reads the id back from the notification, which holds the taskId argument set above.
            id = taskNotification.getTaskId();
        }
        return id;
    }

    @Transactional
    @SyncWriteOperation
    public void updateTask(final CPUUID id, final TaskNotificationStatus status, final int progress, final String comments) {
        // A null id is only logged as a warning; nothing is fetched or saved.
        if (id == null) {
            TdLog.warn(encodedStrings[123]);
            return;
        } else {
            // Progress, comments and status replace the stored values outright. Comments are not
            // appended here, unlike updateTaskComments without reset.
            TaskNotification taskNotification = taskSvc.getTaskNotification(id);
            taskNotification.setProgressPercentage(progress);
            taskNotification.setComments(comments);
            taskNotification.setStatus(status);
            try {
                // The last-update time is refreshed just before saving, so it reflects this write.
                taskNotification.setLastUpdateTime(new Date());
                taskSvc.updateTask(taskNotification);
            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
                TdLog.error(encodedStrings[122], id, e.getMessage());
                e.printStackTrace();
                CpAssert.fail(e, encodedStrings[124],
                        taskNotification.getDisplayName(),
                        taskNotification.getObjId());
            }
        }
    }

    @Transactional
    @SyncWriteOperation
    public void updateTaskComments(final CPUUID id, final String comments, boolean reset) {
        // A null id is only logged; nothing is fetched or saved.
        if (id == null) {
            TdLog.warn(encodedStrings[45]);
        } else {
            TaskNotification taskNotification = taskSvc.getTaskNotification(id);
            String newComment = comments;
            if (!reset && comments.trim().startsWith("") && taskNotification.getComments().trim().endsWith("")) {
                String prefix = "";
                if (comments.startsWith(" ")) {
                    prefix = " ";
                }
                newComment = prefix + comments.trim().substring(1);
            }
            // With reset, newComment replaces the stored comments. Without it, newComment is
            // appended directly after the existing text, and this line inserts no separator
            // between them.
            taskNotification.setComments(reset ? newComment : taskNotification.getComments() + newComment);
            try {
                taskNotification.setLastUpdateTime(new Date());
                taskSvc.updateTask(taskNotification);
            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
                TdLog.error(encodedStrings[46], id, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void updateTaskAndTaskDetails(CPUUID id, TaskNotificationStatus status, int progress, String comments, TaskNotificationDetails taskNotificationDetails) {
        // Task details are saved first. Any failure there, including an Error, is only logged, so
        // the status, progress and comments update below still runs.
        try {
            taskSvc.updateTaskDetails(taskNotificationDetails);
        } catch (Throwable e){
            TdLog.error(encodedStrings[50], id, e.getMessage() );
        }
        updateTask(id, status, progress, comments);
    }

    /**
     * Build Select Criteria query with all objects from wanted type and domain
     *
     * @param type       Wanted object type
     * @param domain     domain of requested objects
     * @param isReadOnly whether the query is read only
     * @return Cursor to all Objects from given type in given domain
     */
    public <T> Iterable<T> buildCriteriaQueryByDomainAndReturnCursor(Class<T> type, CPUUID domain, boolean isReadOnly) {
        return querySvc.buildCriteriaQueryByDomainAndReturnCursor(type, domain, isReadOnly);
    }

    /**
     * Build a named query restricted to the given domain
     *
     * @param type       Wanted object type
     * @param queryName  name of the query
     * @param params     query parameters, the domain id is added to them
     * @param domain     domain of requested objects
     * @param isReadOnly whether the query is read only
     * @return Cursor to the query results
     */
    @Override
    public <T> Iterable<T> buildNamedQueryByDomainAndReturnCursor(Class<T> type, String queryName, Map<String, Object> params, CPUUID domain, boolean isReadOnly) {
        // Copies the caller's parameters into a new map, so the domain entry added below never
        // changes the caller's map. A null params map is treated as empty.
        Map<String, Object> extendedParams = new HashMap<>();
        if (params != null) {
            extendedParams.putAll(params);
        }
        // The domain id goes in under a fixed key and overwrites any caller entry stored under
        // that same key.
        extendedParams.put(encodedStrings[55], domain); //Add domainId to query
        return querySvc.buildNamedQueryByDomainAndReturnCursor(type, queryName, extendedParams, isReadOnly);
    }

    @Override
    public <T> Iterable<T> buildNamedQueryByDomainAndReturnCursor(final Class<T> type, String queryName, Map<String, Object> params, boolean isReadOnly) {
        return querySvc.buildNamedQueryByDomainAndReturnCursor(type, queryName, params, isReadOnly);
    }


    /**
     * Dispose a cursor and release all resources
     *
     * @param cursor Cursor to be disposed
     */
    @Override
    public void closeCursor(final Iterable<?> cursor) {
        querySvc.closeCursor(cursor);
    }

    /**
     * Returns a cached delegating proxy that implements the given contract interface
     * and forwards the calls to the bean of the given class
     *
     * @param contract   A version independent interface
     * @param className  Name of the class whose bean the proxy delegates to
     * @param <TContract> Type of contract interface
     * @return delegating proxy
     */
    public <TContract> TContract unwrap(Class<TContract> contract, String className) {
        // A cache hit returns the existing proxy without loading className. The first className
        // given for a contract therefore stays bound to it for the life of this object.
        Object beanCached = beanCache.get(contract);
        if (beanCached != null) {
            return (TContract) beanCached; // cast the new object to the destination type...
        }

        Class<?> targetInterface = null;
        try {
            // Resolves the bean's class by name at runtime, so callers don't need a compile-time
            // reference to it. CpAssert.failHard is called with the name if the class cannot be
            // loaded.
            targetInterface = Class.forName(className);
        } catch (ClassNotFoundException e) {
            CpAssert.failHard(encodedStrings[23], -1, className);
        }
        // Fetches the bean of that type from this application context, the one set through
        // setApplicationContext.
        Object o = applicationContext.getBean(targetInterface);

        // The proxy implements only the contract interface and is created with the class loader of
        // VersionIndependentInterface. Every call on it goes to the handler that wraps the target
        // bean.
        Object proxy = Proxy.newProxyInstance(
                VersionIndependentInterface.class.getClassLoader(),
                new Class[]{contract},
                new VersionIndependentInterfaceImpl$DelegatingMethodProxyHandler(o)); // Here we just passing the target object to the intercepting object
        // Two threads that miss the cache at once can each build a proxy. The later put replaces
        // the earlier entry, while both callers still receive a working proxy.
        beanCache.put(contract, proxy);
        return (TContract) proxy;
    }

    public void setPluginsManager(PluginsManager pluginsManager) {
        this.pluginsManager = pluginsManager;
    }

    public void setQuerySvc(QuerySvc querySvc) {
        this.querySvc = querySvc;
    }

    public void setLoginSvc(LoginSvc loginSvc) {
        this.loginSvc = loginSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setSystemSessionManager(SystemSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    public void setDomainServerAggregatorManagement(DomainServerAggregatorManagement domainServerAggregatorManagement) {
        this.domainServerAggregatorManagement = domainServerAggregatorManagement;
    }

    public void setTaskSvc(TaskSvc taskSvc) {
        this.taskSvc = taskSvc;
    }

    public void setDomainSession(DomainSession domainSession) {
        this.domainSession = domainSession;
    }

    public void setDleSessionPropagator(DleSessionPropagator dleSessionPropagator) {
        this.dleSessionPropagator = dleSessionPropagator;
    }

    public void setRulebaseCrudSvc(RulebaseCrudSvc rulebaseCrudSvc) {
        this.rulebaseCrudSvc = rulebaseCrudSvc;
    }

    public void setWorkSessionMgmtSvc(WorkSessionMgmtSvc workSessionMgmtSvc) {
        this.workSessionMgmtSvc = workSessionMgmtSvc;
    }

    public void setNewUpgradeManager(NewUpgradeManager newUpgradeManager) {
        this.newUpgradeManager = newUpgradeManager;
    }

    public void setGlobalDomainAssignmentSvc(GlobalDomainAssignmentSvc globalDomainAssignmentSvc) {
        this.globalDomainAssignmentSvc = globalDomainAssignmentSvc;
    }

    public void setCpDiagDumperSvc(CPDiagDumperSvc cpDiagDumperSvc) {
        this.cpDiagDumperSvc = cpDiagDumperSvc;
    }

    public void setFileSvc(FileSvc fileSvc) {
        this.fileSvc = fileSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setInterBeanNotificationSvc(InterBeanNotificationSvc interBeanNotificationSvc) {
        this.interBeanNotificationSvc = interBeanNotificationSvc;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setTrackerDataSenderSvc(TrackerDataSenderSvc trackerDataSenderSvc) {
        this.trackerDataSenderSvc = trackerDataSenderSvc;
    }

    /**
     * Search for rulebases objects under the given rulebase id ,and return in hierarchy structure
     *
     * @param ruleBaseId the rulebase id
     * */
    public RulebaseResponse getRuleBaseStructure(CPUUID ruleBaseId) throws ObjectNotFoundException {
        return rulebaseCrudSvc.getRuleBaseStructure(ruleBaseId, null, true, null);
    }

    /**
     * Get data for rulebase entities under the given RB, according to the list of world wide identifiers.
     *
     * @param ruleBaseId      the rule base id
     * @param entityWorldUids the entities uids list, for which their data should be retrieved
     * */
    public RulebaseResponse getRuleBaseEntities(CPUUID ruleBaseId, List<CPUUID> entityWorldUids) throws ObjectNotFoundException {
        return rulebaseCrudSvc.getRuleBaseEntities(ruleBaseId, null, entityWorldUids, false, null);

    }


    /**
     * Search for a rulebase object by ruleBase object id, rule world uid or section world uid
     *
     * @param ruleBaseId the ruleBase id
     * @param worldUid the world uid of the rulebase entity object
     * */
    public RulebaseEntity getRulebaseEntity(CPUUID ruleBaseId, CPUUID worldUid) throws ObjectNotFoundException {
        return rulebaseCrudSvc.getRuleBaseEntity(ruleBaseId, worldUid);
    }

    /**
     * get Rulebase
     *
     * @param worldUid - the world uid of the rulebase entity object
     */
    public OrderedRulebase getRulebaseObject(CPUUID worldUid) throws ObjectNotFoundException {
        return rulebaseCrudSvc.getRulebaseObject(worldUid);
    }

    /**
     * Retrieve object according to the input id
     *
     * @param id - object id
     * @return DleObject value
     */
    @Override
    public <T extends DleObject> T getObject(CPUUID id) throws ObjectNotFoundException {
        // Loads basic fields only; getObjectWithSensitiveFields differs only in asking for
        // sensitive fields too. The unchecked cast means a wrong T fails at the caller's
        // assignment, not inside this method.
        return (T) objectCrudSvc.getObject(id, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
    }


    @Override
    public <T extends DleObject> T getObjectWithSensitiveFields(CPUUID id) throws ObjectNotFoundException {
        return (T) objectCrudSvc.getObject(id, ObjectCrudSvc.ObjectInfo.WITH_SENSITIVE_FIELDS);
    }

    public Integer getDomainVersionByWorkSessionId(CPUUID workSessionId, CPUUID domainId) {
        // Picks the lookup by whether a particular table exists. If it does, the version comes
        // from the work session's per-domain entries; otherwise the work session service answers
        // directly.
        if(psqlUtils.isTableExist(encodedStrings[27]) == true){
            return getDomainVersionByWorkSessionIdFromDomainWorkSession(workSessionId, domainId);
        }
        return workSessionMgmtSvc.getDomainVersionByWorkSessionId(workSessionId, domainId);
    }

    /**
     * Scans the work session's domain work sessions for the one whose domain id equals domainId
     * and returns its session version. It returns -1 when none matches: with entries for domains A
     * and B, asking for C gives -1.
     */
    private Integer getDomainVersionByWorkSessionIdFromDomainWorkSession(CPUUID workSessionId, CPUUID domainId) {
        WorkSession workSession = workSessionMgmtSvc.getWorkSession(workSessionId);
        for (DomainWorkSession domainWorkSession : workSession.getDomainWorkSessions()) {
            if(domainWorkSession.getDleDomainId().equals(domainId) ) {
                return domainWorkSession.getSessionVersion();
            }
        }
        return -1;
    }

    /**
     * Retrieve list of objects
     *
     * @param ids - list of object ids
     * @return DleObject value
     */
    public <T extends DleObject> List<T> getObjectsNoValidate(List<CPUUID> ids) throws ObjectNotFoundException {
        // Fetches with validation turned off (the false argument) and with sensitive fields
        // included.
        return objectCrudSvc.getObjects(ids, false, ObjectCrudSvc.ObjectInfo.WITH_SENSITIVE_FIELDS);
    }

    /**
     * The request asks for READ_WRITE connection mode, a PUBLIC work session type and a freshly
     * started work session. The keep-alive timeout is taken from timeoutInSeconds.
     */
    public String loginAsApplicationReadOnlyPublicSession(CPUUID domainId, String applicationName, int timeoutInSeconds) {
        CPApplicationAuthenticationInfo auth = new CPApplicationAuthenticationInfo();
        LoginRequest loginRequest = new LoginRequest(auth);

        loginRequest.setConnectionMode(ConnectionMode.READ_WRITE);
        loginRequest.setApplicationName(applicationName);
        loginRequest.setWorkSessionType(LoginWorkSessionType.PUBLIC);
        loginRequest.setDomain(domainId);
        loginRequest.setKeepAliveTimeout(timeoutInSeconds);
        loginRequest.setWorkSessionMode(LoginWorkSessionMode.START_NEW);

        // Any login failure is wrapped in an unchecked RuntimeException that keeps the original
        // cause. On success only the auth token is returned.
        try {
            return loginSvc.login(loginRequest).getAuthToken();
        } catch (Exception e) {
            throw new RuntimeException(encodedStrings[61], e);
        }
    }

    /**
     * Resolves the current MDS id first, then asks for this domain's IP on that MDS.
     */
    @Override
    public String getDomainIpOnCurrentMds(CPUUID domainId) {
        //Get local MDS to get the domain ip:
        final CPUUID currentMds = domainManagementSvc.getCurrentMdsId();

        //Get the domain ip:
        return domainManagementSvc.getIpForDomain(domainId, currentMds);
    }

    @Override
    public CPUUID getCurrentLegacyMdsId() {
        // Returns the legacy object id of the current MDS's network object, or null when no
        // network object is found for that MDS.
        final CpNetworkObject mdsObject = domainManagementSvc.getCpNetworkObject(domainManagementSvc.getCurrentMdsId());
        if (mdsObject != null) {
            return mdsObject.getLegacyObject();
        }
        return null;
    }

    @Override
    public CPUUID getActiveLegacyMdsIdForDomain(CPUUID domainId) {
        // Returns null when the domain has no active MDS, or when that MDS has no network object.
        // Otherwise it returns the legacy object id of the active MDS.
        final CPUUID activeMdsId = domainManagementSvc.getActiveMdsForDomain(domainId);
        if (activeMdsId == null) {
            return null;
        }
        final CpNetworkObject mdsObject = domainManagementSvc.getCpNetworkObject(activeMdsId);
        if (mdsObject != null) {
            return mdsObject.getLegacyObject();
        }
        return null;
    }

    public CpNetworkObject getActiveNetworkObjectForDomain(CPUUID domainId) {
        CPUUID activeMdsId = domainManagementSvc.getActiveMdsForDomain(domainId);

        if(activeMdsId == null) {
            return null;
        }
        CpNetworkObject mdsObject = domainManagementSvc.getCpNetworkObject(activeMdsId);
        return mdsObject;
    }

    @Override
    public List<CPUUID> getActiveMDSsForDomain(CPUUID domainId){
        return domainServerAggregatorManagement.getActiveMDSsForDomain(domainId);
    }

    /**
     * Returns false without asking the registry when the domain has no domain server on the
     * current MDS.
     */
    @Override
    public boolean isPrimaryManagement(CPUUID domainId) {
        //Get local MDS to get the domain ip:
        final CPUUID currentMds = domainManagementSvc.getCurrentMdsId();

        //Get the domain server:
        if (domainManagementSvc.getDomainServer(domainId, currentMds) == null ){
            return false;
        }

        // Reached only when the domain has a server on this MDS. A missing registry value is
        // turned into a CpmGeneralException rather than answered false.
        try{
            return cpprodUtilsSvc.isTrue(domainId, (CpprodUtils.Question.IS_PRIMARY_MANAGEMENT));
        } catch (CpprodUtils.ValueNotFoundException e){
            throw new CpmGeneralException(encodedStrings[31], null, e.getMessage());
        }
    }

    /**
     * False when the domain has no domain server on the current MDS.
     * */
    @Override
    public boolean isActiveManagement(CPUUID domainId) {
        //Get local MDS to get the domain ip:
        final CPUUID currentMds = domainManagementSvc.getCurrentMdsId();

        //Get the domain server:
        if (domainManagementSvc.getDomainServer(domainId, currentMds) == null ){
            return false;
        }

        // A missing registry value raises CpmGeneralException, so only a value actually present
        // yields true or false here.
        try{
            return cpprodUtilsSvc.isTrue(domainId, (CpprodUtils.Question.IS_ACTIVE_MANAGEMENT));
        } catch (CpprodUtils.ValueNotFoundException e){
            throw new CpmGeneralException(encodedStrings[118], null, e.getMessage());
        }
    }

    /**
     * Filters are added only when the list is non-empty; null and empty both leave the handler
     * unfiltered.
     */
    public DiffOutput diff(WorkSession sessionBefore, WorkSession sessionAfter, List<DiffHandlerFilter> filters, CPUUID domainId) {
        CrudDiffHandler handler = new CrudDiffHandler();
        if (filters != null && !filters.isEmpty()) {
            handler.addDiffHandlerFilters(filters);
        }
        // Both ids must resolve for this domain. If either is null, the diff is not run and a
        // CpmGeneralException whose message includes both work sessions is thrown.
        CPUUID sessionBeforeId = getSessionIdForDiff(sessionBefore, domainId);
        CPUUID sessionAfterId = getSessionIdForDiff(sessionAfter, domainId);
        if (sessionBeforeId == null || sessionAfterId == null) {
            String crudDiffExceptionMessage = new StringBuilder(encodedStrings[25])
                    .append(sessionBefore)
                    .append(encodedStrings[26])
                    .append(sessionAfter).toString();
            throw new CpmGeneralException(encodedStrings[24], null, crudDiffExceptionMessage);
        }
        // Wraps the handler into an audit-log upgrade pair. The request holds just this one pair,
        // so the part looked up by the CrudDiffResultPart class comes from it.
        DiffRequest.DiffHandlerPair auditlogPair = objectCrudSvc.createAuditLogUpgradeDiffHandlerPairByType(handler);
        DiffRequest diffRequest = new DiffRequest(sessionBeforeId, sessionAfterId, Arrays.asList(auditlogPair));
        CrudDiffResultPart crudDiff = (CrudDiffResultPart) objectCrudSvc.diff(diffRequest).getParts().get(CrudDiffResultPart.class);
        // The output carries three id collections taken from the diff part: new objects, changed
        // objects and deleted objects.
        return new DiffOutput(crudDiff.getNewObjectsIds(), crudDiff.getChangedObjectsIds(), crudDiff.getDeletedObjectsIds());
    }

    /**
     * Picks the id that the diffs compare. When a particular table is absent, this is the work
     * session's own id. When it is present, this is the id of the domain work session for
     * domainId: with entries for A and B, domainId B gives B's entry id, while C gives null, which
     * both diff methods turn into an exception.
     */
    private CPUUID getSessionIdForDiff(WorkSession workSession, CPUUID domainId) {
        if(!psqlUtils.isTableExist(encodedStrings[44])){
            return workSession.getObjId();
        }

        //Global work session diff (multi domain environment):
        CPUUID domainSessionIdForDiff = null;
        for (DomainWorkSession domainWorkSession : workSession.getDomainWorkSessions()){
            if (domainWorkSession.getDleDomainId().equals(domainId)){
                domainSessionIdForDiff = domainWorkSession.getObjId();
                break;
            }
        }
        return domainSessionIdForDiff;
    }

    /**
     * Uses a rulebase diff handler instead of the object diff handler. It then reduces the
     * per-rulebase result to two structures: the ids of rulebases created or updated, and for each
     * rulebase the set of its changed rules and sections.
     */
    public RulebaseDiffOutput diffRulebase(WorkSession sessionBefore, WorkSession sessionAfter, CPUUID domainId) {
        DiffRequest.DiffHandlerPair rulebasePair = objectCrudSvc.createAuditLogUpgradeDiffHandlerPairByType(new RulebaseDiffHandler());
        CPUUID sessionBeforeId = getSessionIdForDiff(sessionBefore, domainId);
        CPUUID sessionAfterId = getSessionIdForDiff(sessionAfter, domainId);
        if (sessionBeforeId == null || sessionAfterId == null) {
            String rulebaseDiffExceptionMessage = new StringBuilder(encodedStrings[10])
                    .append(sessionBefore)
                    .append(encodedStrings[11])
                    .append(sessionAfter).toString();
            throw new CpmGeneralException(encodedStrings[9], null, rulebaseDiffExceptionMessage);
        }
        DiffRequest diffRequest = new DiffRequest(sessionBeforeId, sessionAfterId, Arrays.asList(rulebasePair));
        RulebaseDiffResultPart rulebaseDiffResultPart = (RulebaseDiffResultPart) objectCrudSvc.diff(diffRequest).getParts().get(RulebaseDiffResultPart.class);
        Map<?, RulebaseDiff> rulebaseDiffMap = rulebaseDiffResultPart.getRulebaseDiff();
        Collection<RulebaseDiff> rulebasesDiffList = rulebaseDiffMap.values();

        Map<CPUUID, Set<CPUUID>> rulesAndSectionsChanges = new HashMap<>();
        Set<CPUUID> rulebasesChanges = new HashSet<>();

        // A created rulebase has its set started with its root section id. An updated rulebase
        // only enters rulebasesChanges, and it gets a set only if the tree walk finds changed
        // entities. Example: rulebase R created with root section S and a created rule X gives
        // rulebasesChanges {R} and R mapped to {S, X}.
        for (RulebaseDiff rulebaseDiff : rulebasesDiffList) {
            CPUUID rulebaseId = rulebaseDiff.getRulebaseId();
            RulebaseCrudSvc.RulebaseOperation operation = rulebaseDiff.getOperation();
            if (operation != null && rulebaseDiff.getOperation().equals(RulebaseCrudSvc.RulebaseOperation.CREATE)) {
                rulebasesChanges.add(rulebaseDiff.getRulebaseId());
                // put replaces any set already stored for this id, so a created rulebase's set
                // starts from exactly its root section.
                rulesAndSectionsChanges.put(rulebaseId, new HashSet<CPUUID>());
                rulesAndSectionsChanges.get(rulebaseId).add(rulebaseDiff.getRootSection().getObjId());
            } else if (operation != null && rulebaseDiff.getOperation().equals(RulebaseCrudSvc.RulebaseOperation.UPDATE)) {
                rulebasesChanges.add(rulebaseDiff.getRulebaseId());
            }
            // Every rulebase diff has its root section walked, whatever its operation, so changes
            // inside a rulebase that is itself unchanged are still found.
            RulebaseEntityDiff rulebaseEntityDiff = rulebaseDiff.getRootSection();
            checkEntitiesDiff(rulebaseId, rulebaseEntityDiff, rulesAndSectionsChanges);
        }
        RulebaseDiffOutput rulebaseDiffOutput = new RulebaseDiffOutput(rulesAndSectionsChanges, rulebasesChanges);
        return rulebaseDiffOutput;
    }

    /**
     * Walks one entity diff and records changed ids into the set for rulebaseId, creating that set
     * on first use. Rule diffs and section diffs are tested before the general entity case,
     * because that last branch accepts any RulebaseEntityDiff. A null diff falls to the final else
     * and records nothing.
     */
    private void checkEntitiesDiff(CPUUID rulebaseId, RulebaseEntityDiff rulebaseEntityDiff, Map<CPUUID, Set<CPUUID>> rulesAndSectionsChanges) {
        if (rulebaseEntityDiff instanceof RulebaseRuleDiff) {
            // A rule with no recorded operations is ignored.
            if (rulebaseEntityDiff.getRulebaseOperations() == null || rulebaseEntityDiff.getRulebaseOperations().isEmpty()) {
                return;
            }
            if (rulebaseEntityDiff.getRulebaseOperations().contains(RulebaseCrudSvc.RulebaseOperation.UPDATE)) {
                List<UpdateObjectRequest.Instruction> diffInstructions = rulebaseEntityDiff.getDiff();
                // An update whose only instruction touches one particular field path is skipped
                // entirely, and this early return also skips the CREATE check below. Two or more
                // instructions, or a single one on another field, record the rule.
                if (diffInstructions.size() == 1) {
                    UpdateObjectRequest.Instruction instruction = diffInstructions.get(0);
                    if (instruction.getFieldPath() != null && instruction.getFieldPath().equals(encodedStrings[106])) {
                        return;
                    }
                }
                if (!rulesAndSectionsChanges.containsKey(rulebaseId)) {
                    rulesAndSectionsChanges.put(rulebaseId, new HashSet<CPUUID>());
                }
                rulesAndSectionsChanges.get(rulebaseId).add(rulebaseEntityDiff.getObjId());
            }
            // A rule created in this diff is recorded as well. A rule carrying both UPDATE and
            // CREATE is stored once, because the target is a set.
            if (rulebaseEntityDiff.getRulebaseOperations().contains(RulebaseCrudSvc.RulebaseOperation.CREATE)) {
                if (!rulesAndSectionsChanges.containsKey(rulebaseId)) {
                    rulesAndSectionsChanges.put(rulebaseId, new HashSet<CPUUID>());
                }
                rulesAndSectionsChanges.get(rulebaseId).add(rulebaseEntityDiff.getObjId());
            }

        } else if (rulebaseEntityDiff instanceof RulebaseSectionDiff) {
            RulebaseSectionDiff rulebaseSectionDiff = (RulebaseSectionDiff) rulebaseEntityDiff;
            // The section itself is recorded only for CREATE or UPDATE, but its children are
            // walked in every case. A changed rule inside an unchanged section is therefore still
            // recorded.
            if (rulebaseSectionDiff.getRulebaseOperations() != null && (rulebaseSectionDiff.getRulebaseOperations().contains(RulebaseCrudSvc.RulebaseOperation.CREATE)
                    || rulebaseSectionDiff.getRulebaseOperations().contains(RulebaseCrudSvc.RulebaseOperation.UPDATE))) {
                if (!rulesAndSectionsChanges.containsKey(rulebaseId)) {
                    rulesAndSectionsChanges.put(rulebaseId, new HashSet<CPUUID>());
                }
                rulesAndSectionsChanges.get(rulebaseId).add(rulebaseSectionDiff.getObjId());
            }
            // Null or empty children end the walk at this section.
            List<RulebaseEntityDiff> childrenList = rulebaseSectionDiff.getChildrenDiff();
            if (childrenList == null || childrenList.isEmpty()) {
                return;
            }
            for (RulebaseEntityDiff childEntity : childrenList) {
                checkEntitiesDiff(rulebaseId, childEntity, rulesAndSectionsChanges);
            }
            return;

        } else if (rulebaseEntityDiff instanceof RulebaseEntityDiff) {
            // Other entity kinds are recorded only for CREATE or UPDATE. An empty or null
            // operation set, or any other operations, records nothing.
            if (rulebaseEntityDiff.getRulebaseOperations() == null || rulebaseEntityDiff.getRulebaseOperations().isEmpty()) {
                return;
            }
            if (rulebaseEntityDiff.getRulebaseOperations().contains(RulebaseCrudSvc.RulebaseOperation.CREATE) || rulebaseEntityDiff.getRulebaseOperations().contains(RulebaseCrudSvc.RulebaseOperation.UPDATE)) {
                if (!rulesAndSectionsChanges.containsKey(rulebaseId)) {
                    rulesAndSectionsChanges.put(rulebaseId, new HashSet<CPUUID>());
                }
                rulesAndSectionsChanges.get(rulebaseId).add(rulebaseEntityDiff.getObjId());
            } else {
                return;
            }

        } else {
            return;
        }

    }

    @Override
    public String getServerVersion() {
        return newUpgradeManager.getServerVersion();
    }

    @Override
    public Map<CPUUID, CPUUID> getGlobalDomainsWorkSessionsByDomainId(CPUUID domainId) {
        return globalDomainAssignmentSvc.getGlobalDomainsWorkSessionsByDomainId(domainId);
    }

    @Override
    public boolean isMultiDomain() {
        return serverConfiguration.isMultiDomain();
    }

    @Override
    public boolean isSmcBackup() {
        // A multi-domain server is never reported as an SMC backup. Only a single-domain server
        // asks the local registry, through its domain's IP, whether it is one.
        if (isMultiDomain()){
            return false;
        }

        // Single domain server:
        CPUUID domainId = domainManagementSvc.getMyDomainId();
        // A missing registry value counts as not a backup, and it is logged at info level rather
        // than as an error.
        try {
            String ip = domainManagementSvc.getIpForDomain(domainId);
            boolean rc = CpprodUtilsIs.isTrue(ip, Question.SMC_BACKUP);
            if (rc){
                TdLog.info(encodedStrings[67]);
                return true;
            }
            return false;
        }catch (CpprodUtilsIs.ValueNotFoundException e) {
            TdLog.info(encodedStrings[66]);
            return false;
        }
    }

    @Override
    public String getSmcBackupDomainName() {
        // Returns null on a multi-domain server. On a single-domain server it reads the domain
        // name from the registry through the domain's IP.
        if (isMultiDomain()){
            return null;
        }

        // Single domain server:
        CPUUID domainId = domainManagementSvc.getMyDomainId();
        try {
            String ip = domainManagementSvc.getIpForDomain(domainId);
            String domainName = CpprodUtilsIs.cpProdGetValue(ip, Question.DOMAIN_NAME);
            TdLog.info(encodedStrings[121], domainName);
            return domainName;
        }catch (CpprodUtilsIs.ValueNotFoundException e) {
            // If the value is missing, the error is logged and the built-in SMC user domain name
            // is returned instead of null.
            TdLog.error(encodedStrings[119], e);
            TdLog.warn(encodedStrings[120], ObjectsConstants.Domains.SMC_USER_DOMAIN_NAME);
            return ObjectsConstants.Domains.SMC_USER_DOMAIN_NAME;
        }
    }

    @Override
    public boolean isLogServer() {
        return serverConfiguration.isLogServer();
    }

    @Override
    public DataHandler downloadFile(CPUUID domainId, String root, String hash) {
        return fileSvc.downloadFile(domainId, root, hash);
    }

    public void registerExtender(VersionIndependentInterfaceExtender blade){
        // Registering a second extender of the same concrete class trips the assertion, and the
        // message names that class.
        CpAssert.cpassert(!extenders.containsKey(blade.getClass()),
                encodedStrings[104] + blade.getClass().getCanonicalName() + encodedStrings[105]);
        extenders.put(blade.getClass(), blade);
    }

    public <T extends VersionIndependentInterfaceExtender> T getExtender(Class<T> clazz) throws ObjectNotFoundException {
        // The lookup is by the exact class that was registered, so asking for a supertype or
        // interface of an extender throws ObjectNotFoundException.
        if (!extenders.containsKey(clazz)) {
            throw new ObjectNotFoundException(encodedStrings[52] + clazz.getCanonicalName());
        }

        VersionIndependentInterfaceExtender extender = extenders.get(clazz);

        T extenderToReturn = (T) extender;
        if (extenderToReturn == null) {
            throw new ObjectNotFoundException(encodedStrings[51] + clazz.getCanonicalName() + encodedStrings[54] + (extender == null ? encodedStrings[53] : extender.getClass().getCanonicalName()));
        }
        return extenderToReturn;
    }

    @Override
    public int getPeerDomainVersionPerSessionId(CPUUID sessionId, CPUUID domainId) {
        return globalDomainAssignmentSvc.getPeerDomainVersionPerSessionId(sessionId, domainId);
    }

    public DleObject cloneObject(CPUUID id) {
        try {
            // A missing object is logged with its id and rethrown as an unchecked RuntimeException
            // that wraps the ObjectNotFoundException.
            DleObject dleObject = objectCrudSvc.cloneObject(id);
            return dleObject;
        }catch (ObjectNotFoundException ex){
            TdLog.error(encodedStrings[115], id);
            throw new RuntimeException(ex);
        }
    }

    public DleObject cloneObject(DleObject dleObject) {
        DleObject clonedObject = objectCrudSvc.cloneObject(dleObject);
        return clonedObject;
    }

    /**
     * Sends a tracker log about an upgrade operation
     * @param collectionName the operation, also the start of the displayed changes
     * @param collectionField appended to the displayed changes
     * @param dleActionStatus A status provided by dle of the current action.
     * @param levelOfSupportability optional additional field, added only when not null
     * */
    public void sendLogToTracker(String collectionName, String collectionField, String dleActionStatus, String levelOfSupportability){
        try {
            // Builds one tracker log whose operation is collectionName. Its displayed change text
            // is collectionName and collectionField joined by a single space, and its status is
            // the given DLE status.
            TrackerLog trackerLog = new TrackerLog();
            trackerLog.setOperation(collectionName);
            trackerLog.setDisplayedSimpleFieldsChanges(collectionName + " " + collectionField);
            trackerLog.setSubject(encodedStrings[20]);
            trackerLog.setStatus(dleActionStatus);

            // The additional-fields map is attached only for a non-null level; with null, no
            // additional fields are set here.
            if (levelOfSupportability != null) {
                Map<String, String> trackerAdditionalFields = new HashMap<>();
                trackerAdditionalFields.put(encodedStrings[19], levelOfSupportability);
                trackerLog.setAdditionalFields(trackerAdditionalFields);
            }

            TdLog.info(encodedStrings[21], collectionName, dleActionStatus);
            // Sent under the system domain. Any failure, including an Error, is logged with
            // collectionName and swallowed, so the upgrade flow that called this continues.
            trackerDataSenderSvc.sendLogToTracker(trackerLog, ObjectsConstants.Domains.SYSTEM_DOMAIN);
        }catch (Throwable t){
            TdLog.error(encodedStrings[22], collectionName, t.getStackTrace());
        }
    }

    /**
     * Get value from domain's registry according to business logic
     *
     * If the given question will be true, return true, otherwise false
     *
     * @param domainId - id of relevant domain
     * @param question - registry question according to possible values list
     * @return true, if registry question is true.
     */
    public boolean getValueFromRegistryForDomain(CPUUID domainId, CpprodUtils.Question question){
        // A question missing from the registry is logged and answered false, so callers cannot
        // tell a missing value from false. getValueFromRegistryForDomainDependsOnValueReturned
        // returns null for that case instead.
        try{
            return cpprodUtilsSvc.isTrue(domainId, question);
        }catch (CpprodUtils.ValueNotFoundException e){
            TdLog.error(encodedStrings[49], question.toString(), domainId);
            return false;
        }
    }

    /**
     * Get value from domain's registry according to business logic
     *
     * If the given question will be true, return true, otherwise false
     *
     * @param domainId - id of relevant domain
     * @param question - registry question according to possible values list
     *
     * @return true, if registry question is true, otherwise false.
     *         null, if given question isn't found in the registry.
     */
    @Override
    public Boolean getValueFromRegistryForDomainDependsOnValueReturned(CPUUID domainId, CpprodUtils.Question question){
        try{
            if (cpprodUtilsSvc.isTrue(domainId, question)) {
                return true;
            } else {
                return false;
            }
        }catch (CpprodUtils.ValueNotFoundException e){
            TdLog.error(encodedStrings[32], question.toString(), domainId);
            return null;
        }
    }

    @Override
    public String getValueFromRegistryByPathForDomain(String domainIp, String... path){
        // Reads a raw value by path for the domain at the given IP. A missing value is logged with
        // the path and returned as null.
        try{
            return CpprodUtilsIs.cpProdGetValue(domainIp, path);
        } catch (CpprodUtilsIs.ValueNotFoundException e){
            TdLog.error(encodedStrings[62], path);
            return null;
        }
    }

    @Override
    public String getValueFromRegistryByPath(String... path){
        // Reads by path through the service instead of by IP. A missing value is logged with the
        // exception and returned as null.
        try{
            return cpprodUtilsSvc.cpProdGetValue(path);
        } catch(CpprodUtils.ValueNotFoundException e) {
            TdLog.error(logger, e, encodedStrings[94], path);
            return null;
        }
    }

    @Override
    public String setMdsEnvForRegistry(String mdsName) {
        return CpRegistry.setMdsEnv(mdsName);
    }

    @Override
    public String getCpDirOfCurrentEnv() {
        return CpRegistry.getCpDir();
    }

    public <T extends DleObject> List<T> getObjects(final Class<T> type, Set<CPUUID> ids, boolean exxClontNeeded)
            throws ObjectNotFoundException {
        return objectCrudSvc.getObjectsByClassAndIds(type, ids, exxClontNeeded);
    }

    @Override
    public DleObject fromSetString(String from) {
        return SerializationContext.fromSetString(from);
    }

    public WorkSession startNewWorkSession(CPUUID domainId) {

        // Captures the caller's DLE session id before the work session is created on another
        // thread. This lets the id be handed to that thread and put back on this one afterwards.
        String currentSessionId = getSessionId();
        WorkSession workSession;
        try {
            try {
                // Submits the work to the task executor, and get() blocks this thread until it
                // finishes. The call thus stays synchronous while the session work runs on an
                // executor thread.
                workSession = taskExecutor.submit(new Callable<WorkSession>() {
                    // The anonymous Callable keeps its inputs in fields filled by init. init
                    // returns the same instance, so the Callable can be built and submitted in one
                    // expression.
                    private CPUUID targetDomainId;
                    private String callerSessionId;

                    Callable<WorkSession> init(CPUUID targetDomainId, String callerSessionId) {
                        this.targetDomainId = targetDomainId;
                        this.callerSessionId = callerSessionId;
                        return this;
                    }

                    @Override
                    public WorkSession call() throws Exception {
                        // On the executor thread the caller's session id is installed first, when
                        // there is one, so createWorkSession runs under the caller's session.
                        if (callerSessionId != null) {
                            setCurrentDleSessionId(callerSessionId);
                        }
                        return createWorkSession(targetDomainId);
                    }
                }.init(domainId, currentSessionId)).get();
            } catch (InterruptedException | ExecutionException e) {
                // Interruption, or a failure inside the callable, is logged and rethrown as
                // CpmGeneralException carrying the original message.
                TdLog.error(encodedStrings[97], domainId, e.getMessage());
                e.printStackTrace();
                throw new CpmGeneralException(encodedStrings[95], null, e.getMessage());
            }
        } catch (Throwable t) {
            // On any failure the caller's session id is set back on this thread before the
            // exception is rethrown.
            if (currentSessionId != null) {
                TdLog.info(encodedStrings[96], currentSessionId, domainId);
                setCurrentDleSessionId(currentSessionId);
            }
            throw t;
        }
        // On success the caller's session id is likewise set back on this thread. A null captured
        // id leaves the session untouched on both paths.
        if (currentSessionId != null) {
            TdLog.info(encodedStrings[98], currentSessionId, domainId);
            setCurrentDleSessionId(currentSessionId);
        }
        return workSession;
    }

    /**
     * Starts a new session, locks it for the domain and reads back the matching work session.
     * publishSession runs in finally, so the session is published even if locking or reading
     * fails, and any such exception still propagates.
     */
    private WorkSession createWorkSession(CPUUID domainId) throws Exception {
        CPUUID newWorkSessionId = this.newUpgradeManager.startNewSession(null);

        try {
            this.newUpgradeManager.lockSession(domainId, newWorkSessionId);
            return workSessionMgmtSvc.getWorkSession(newWorkSessionId);
        } finally {
            this.newUpgradeManager.publishSession(domainId, newWorkSessionId);
        }
    }

    @Override
    public boolean isClm(CPUUID domainId) {
        try {
            // A missing registry value is logged and answered false.
            return cpprodUtilsSvc.isTrue(domainId, CpprodUtils.Question.IS_LOG_SERVER);
        } catch (CpprodUtils.ValueNotFoundException e) {
            TdLog.error(encodedStrings[117], e.getMessage());
            return false;
        }
    }

    public void setTaskExecutor(AsyncTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public <T extends DleObject> T getObjectByAlias(String alias) throws ObjectNotFoundException, ClassNotFoundException {
        return (T) objectCrudSvc.getObjectByAlias(alias);
    }

    public Folder getDomainSystemFolder(CPUUID domainId) {
        return domainManagementSvc.getDomainSystemFolder(domainId);
    }

    @Override
    public CpNetworkObject getCurrentMds() {
        return domainManagementSvc.getCpNetworkObject(domainManagementSvc.getCurrentMdsId());
    }

    /**
     * REQUIRES_NEW runs this lookup in its own transaction, separate from any transaction the
     * caller has open.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public DomainServer getDomainServerForCma(CPUUID cmaId) {
        return domainManagementSvc.getDomainServerByCma(cmaId);
    }

    public List<DomainServer> getAllDomainServersForDomain(CPUUID domainId) {
        return domainManagementSvc.getDomainServersForDomain(domainId);
    }

    @Override
    public String activateAdminSession(CPUUID domainId) {
        return sessionManager.activateAdminSession(domainId);
    }

    @Override
    public DomainServer getDomainServerByMdsAndDomain(CPUUID mdsId, CPUUID domainId) {
        return domainManagementSvc.getDomainServer(mdsId, domainId);
    }

    @Override
    public CPUUID getCurrentMdsId() {
        return domainManagementSvc.getCurrentMdsId();
    }

    @Override
    public void dumpObjToXml(CPDiagTableClass tbl) {
        cpDiagDumperSvc.dumpObjToXml(tbl);
    }

    public boolean isDomainActiveOnCurrentMds(CPUUID domainId) {
        // Fetches the active domains on this machine, passing true, and checks whether domainId is
        // among them.
        return domainManagementSvc.getActiveDomainsOnCurrentMachine(true).contains(domainId);
    }

    @Override
    public String getIpsVersionForWorkSession(final CPUUID workSessionId) {
        // The work session id is the only query parameter, and the named query is run read-only.
        final Map<String, Object> queryParams = new HashMap<>();
        queryParams.put(encodedStrings[4], workSessionId);

        final Iterable<String> results = querySvc.buildNamedQueryByDomainAndReturnCursor(String.class, encodedStrings[5], queryParams, true);

        String version = null;
        while (results.iterator().hasNext()) {
            version = (String) results.iterator().next();
        }

        // The cursor is closed before the null check, so it is released even when the method then
        // throws.
        querySvc.closeCursor(results);

        // When no version is found for the session, the method logs and raises
        // CpmGeneralException, so callers never receive null.
        if (version == null) {
            TdLog.error(encodedStrings[2], workSessionId);
            throw new CpmGeneralException(encodedStrings[1], null,
                    String.format(encodedStrings[0], workSessionId));
        }

        TdLog.info(encodedStrings[3], workSessionId, version);
        return version;
    }

    public void permissionsCheckForExportDomain(DomainBase domain) throws ValidationException {
        domainManagementSvc.permissionsCheckForExportDomain(domain);
    }

    public void publish(InterBeanNotificationSvc.Notification notification) {
        interBeanNotificationSvc.publish(notification);
    }

    @Override
    public boolean isMultiDomainLogServer() {
        return serverConfiguration.isMultiDomainLogger();
    }

    /**
     * Adds five fixed version strings. A second call would add them again, which doesn't change
     * the contains checks that read this list.
     */
    private void fillOldVersionList() {
        oldVersions.add(encodedStrings[59]);
        oldVersions.add(encodedStrings[56]);
        oldVersions.add(encodedStrings[58]);
        oldVersions.add(encodedStrings[57]);
        oldVersions.add(encodedStrings[60]);
    }

    public Object getUpgradeTaskQueue() {

        // An old server version has no queue and gets null. Each queue operation below turns that
        // null into a CpmGeneralException.
        if (oldVersions.contains(newUpgradeManager.getServerVersion())) {
            return null;
        }

        // When a parent context exists, the queue bean is fetched from it under one bean name.
        // Otherwise this context is asked under another name.
        ApplicationContext parentApplicationContext = applicationContext.getParent();
        if (parentApplicationContext != null) {
            return parentApplicationContext.getBean(encodedStrings[113]);
        }

        return applicationContext.getBean(encodedStrings[114]);
    }

    /**
     * Every queue operation takes the same path. It checks that the queue exists, finds the
     * queue's public method by name through getMethod, calls it through invoke, and casts the
     * result to the expected type.
     */
    public Runnable peekUpgradeTaskQueue() {
        if (getUpgradeTaskQueue() == null) {
            throw new CpmGeneralException(encodedStrings[34],
                    encodedStrings[35]);
        }
        Method peek = getMethod(encodedStrings[33], getUpgradeTaskQueue().getClass());
        return (Runnable) invoke(peek, getUpgradeTaskQueue());
    }

    public Runnable removeUpgradeTaskQueue() {
        if (getUpgradeTaskQueue() == null) {
            throw new CpmGeneralException(encodedStrings[13],
                    encodedStrings[14]);
        }
        Method removeUpgradeTaskQueue = getMethod(encodedStrings[12], getUpgradeTaskQueue().getClass());
        return (Runnable) invoke(removeUpgradeTaskQueue, getUpgradeTaskQueue());
    }

    public int sizeUpgradeTaskQueue() {
        if (getUpgradeTaskQueue() == null) {
            throw new CpmGeneralException(encodedStrings[29],
                    encodedStrings[28]);
        }
        Method sizeUpgradeTaskQueue = getMethod(encodedStrings[30], getUpgradeTaskQueue().getClass());
        // The reflective result is cast to Integer and unboxed, so a null result would fail here.
        return (Integer) invoke(sizeUpgradeTaskQueue, getUpgradeTaskQueue());
    }

    public void addUpgradeTaskQueue(Runnable runnable) {
        if (getUpgradeTaskQueue() == null) {
            throw new CpmGeneralException(encodedStrings[63],
                    encodedStrings[64]);
        }
        Method addUpgradeTaskQueue = getMethod(encodedStrings[65], getUpgradeTaskQueue().getClass());
        // The runnable is passed as the only argument of the looked-up method.
        invoke(addUpgradeTaskQueue, getUpgradeTaskQueue(), runnable);
    }

    public void clearUpgradeTaskQueue() {
        if (getUpgradeTaskQueue() == null) {
            throw new CpmGeneralException(encodedStrings[101],
                    encodedStrings[100]);
        }
        Method clearUpgradeTaskQueue = getMethod(encodedStrings[99], getUpgradeTaskQueue().getClass());
        invoke(clearUpgradeTaskQueue, getUpgradeTaskQueue());
    }

    /**
     * Logs the method, target and arguments, then calls the method. An InvocationTargetException
     * is unwrapped so the RuntimeException carries the queue method's own exception as its cause;
     * an access failure is wrapped as it is.
     */
    private <T> T invoke(Method method, Object object, Object... args) {
        try {
            TdLog.info(encodedStrings[93], method, object, args);
            return (T) method.invoke(object, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Returns the first public method, inherited ones included, whose name matches; with
     * overloads, which one wins depends on getMethods order. If none matches, it repeats on the
     * superclass, and returns null once Object or a class without a superclass is reached.
     */
    private Method getMethod(String name, Class<?> clazz) {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }

        if (!clazz.equals(Object.class)) {
            Class<?> superClazz = clazz.getSuperclass();
            if (superClazz != null) {
                return getMethod(name, superClazz);
            }
        }

        return null;
    }

    @Override
    public List<String> getOldVersions() {
        return oldVersions;
    }

    /**
     * Decreases the objectCounter by the given amount and returns the new value
     * @param objectsNumber the amount of objects
     */
    public int decreaseAndGetObjectCounter(int objectsNumber) {
        // Adding the negated amount releases objects counted by isEnoughFreeMemory. Example: a
        // counter of 12,000 released by 2,000 returns 10,000.
        return objectCounter.addAndGet(-objectsNumber);
    }

    /**
     * Checks whether there is enough heap memory in order to calculate the diff between sessions.
     * The used heap after the diff is estimated as the current used heap plus about 10KB per counted object.
     *
     * If the estimate reaches 99% of the total heap, a GC is invoked when more than gcIntervalSeconds
     * have passed since the last one, and the call returns false. Otherwise the call returns true only
     * once the number of iterations reaches 30.
     *
     * @param objects the amount of objects
     * @param iterations the number of attempts made so far
     * @return returns true if there is enough heap memory to calculate the diff between sessions, false otherwise.
     */
    public synchronized boolean isEnoughFreeMemory(int objects, int iterations) {
        // Starts as true, so any path below that does not set it to false admits the objects.
        boolean isEnoughFreeMemory = true;

        // The method is synchronized, which keeps the counter update, the GC decision and the
        // timestamp update from interleaving between concurrent callers.
        final Runtime rt = Runtime.getRuntime();
        // The percentage base is the heap currently reserved (totalMemory), and used memory is
        // that amount minus free memory.
        final long maxMemory = rt.totalMemory();
        final long usedBefore = maxMemory - rt.freeMemory();

        // The objects are added to the shared counter first. The estimate therefore covers every
        // object still held by earlier admitted calls plus these: 10,000 already counted plus
        // 2,000 gives 12,000.
        final int totalObjects = objectCounter.addAndGet(objects);
        final long assumedAverageObjectSizeInByte = 1024 * 10;
        // Estimated use after the diff is 10 KB per counted object on top of current use. With
        // 1,024 MB reserved and 900 MB used, 12,000 objects add about 117 MB, reaching about 1,017
        // MB or 99 percent. 10,000 objects reach about 998 MB or 97 percent, and that call returns
        // true.
        final long usedAfter = usedBefore + (totalObjects * assumedAverageObjectSizeInByte);
        // Casting to int truncates, so 98.9 percent counts as 98 and stays below the threshold of
        // 99.
        final int usedPercentBefore = (int) (((double) usedBefore / maxMemory) * 100);
        final int usedPercentAfter = (int) (((double) usedAfter / maxMemory) * 100);

        TdLog.info(encodedStrings[102],
                usedBefore / 1024,
                usedAfter / 1024,
                totalObjects,
                iterations,
                usedPercentBefore,
                usedPercentAfter);

        // At 99 percent or more with the GC interval passed, this call's objects are released and
        // a GC is forced. The freed amount is logged, the GC time is recorded, and false is
        // returned whatever iterations is.
        if (usedPercentAfter >= 99) {
            //case when the used heap memory (including objects from next session)
            //is equal or larger to the heap memory.
            if (checkWhetherEnoughTimeHasElapsedSinceLastGcCall()) {
                //Release the objects counted by this call:
                objectCounter.addAndGet(-objects);
                rt.gc();
                // Freed memory is used memory before minus used memory after the GC, in KB. It can
                // come out negative if reserved heap or usage grew in the meantime.
                final long freedMemoryKb = (usedBefore - (maxMemory - rt.freeMemory())) / 1024;
                TdLog.warn(encodedStrings[103], freedMemoryKb);
                lastGcTimeMillis.set(System.currentTimeMillis());
                isEnoughFreeMemory = false;
            } else {
                // Without an elapsed interval, an attempt before the thirtieth releases its
                // objects and returns false. From iteration 30 on, the objects stay counted and
                // true is returned, so a caller retrying with a rising count eventually proceeds.
                if (iterations < 30) {
                    //Release the objects counted by this call:
                    objectCounter.addAndGet(-objects);
                    isEnoughFreeMemory = false;
                }
            }
        }

        return isEnoughFreeMemory;
    }

    /**
     * Compares whole seconds since the last forced GC with gcIntervalSeconds and requires strictly
     * more. With an interval of 60, 60.9 seconds truncates to 60 and gives false, while 61.0
     * seconds gives true.
     */
    private boolean checkWhetherEnoughTimeHasElapsedSinceLastGcCall() {
        final long currentGcTime = System.currentTimeMillis();
        final long elapsedTime = (currentGcTime - lastGcTimeMillis.get()) / 1000;
        final boolean isEnoughTimeHasElapsedSinceLastGcCall;
        if (elapsedTime > gcIntervalSeconds) {
            isEnoughTimeHasElapsedSinceLastGcCall = true;
        } else {
            isEnoughTimeHasElapsedSinceLastGcCall = false;
        }
        return isEnoughTimeHasElapsedSinceLastGcCall;
    }

    /**
     * Get the objects amount per type, saved in the domain.
     * @param domainId the domainId to search
     * @return Map<ObjectName, ObjectAmount>
     */
    public Map<String, Integer> objectsAmountPerDomain(CPUUID domainId) {
        Map<String, Integer> objectsAmountPerType = new HashMap<>();
        Iterable<Object[]> objectsCountPerType = null;
        try {
            // One specific server version is counted through a direct SQL query, with the domain
            // id formatted into the query text; its counts are read as strings. All other versions
            // use a named query whose counts come back as Long. In both cases each row maps a type
            // name to its count, and a repeated name keeps the last count read.
            if (getServerVersion().equals(encodedStrings[42])){
                String queryName = String.format(encodedStrings[40], domainId);
                List<Object[]> results= psqlUtils.query(queryName, new String[]{encodedStrings[36], encodedStrings[41]});
                for (Object[] objectCountPerType : results) {
                    // Integer.parseInt throws for a non-numeric count. The catch below logs this,
                    // and the rows read before it stay in the map.
                    objectsAmountPerType.put((String) objectCountPerType[0], Integer.parseInt((String) objectCountPerType[1]));
                }
            }
            else{
                Map<String, Object> queryParams = new HashMap<>();
                queryParams.put(encodedStrings[39], domainId);
                objectsCountPerType = buildNamedQueryByDomainAndReturnCursor(Object[].class, encodedStrings[37], queryParams, true);
                if (objectsCountPerType != null) {
                    for (Object[] objectCountPerType : objectsCountPerType) {
                        objectsAmountPerType.put((String) objectCountPerType[0], ((Long) objectCountPerType[1]).intValue());
                    }
                }
            }

        } catch (Exception e){
            // Any failure is logged and not rethrown. The returned map holds whatever was
            // collected before the failure, possibly nothing.
            TdLog.error(encodedStrings[43],
                    domainId,
                    e,
                    e.getMessage(),
                    e.getStackTrace());
        }finally{
            // Only the named-query path opens a cursor, so only that cursor is closed here,
            // including after a failure during iteration.
            if( objectsCountPerType != null ) {
                closeCursor(objectsCountPerType);
            }
        }

        TdLog.info(encodedStrings[38], domainId, objectsAmountPerType);

        return objectsAmountPerType;
    }

    /**
     * This function returns a cursor for iterating over results of a SQL query.
     */
    public <T> Iterable<T> buildQueryAndReturnCursor(Class<T> type,
                                                     CPUUID domainId,
                                                     boolean returnLatestVersion,
                                                     boolean excludeNotInUse,
                                                     int from,
                                                     int numberOfObjects){
        return psqlUtils.buildQueryAndReturnCursor(type, domainId, returnLatestVersion, excludeNotInUse, from, numberOfObjects);
    }

    public List<Object[]> query(String query, String[] columnNames){
        return psqlUtils.query(query, columnNames);
    }

    /**
     * Checks if server is standalone server
     * @return True if server is Standalone, false otherwise.
     * */
    @Override
    public boolean isStandalone(){
        TdLog.info(logger, encodedStrings[8]);
        // A multi-domain server is never standalone. A single-domain server asks the registry
        // through its domain's IP, and a missing value counts as false.
        if (isMultiDomain()){
            return false;
        }

        // Single domain server:
        CPUUID domainId = domainManagementSvc.getMyDomainId();
        try {
            String ip = domainManagementSvc.getIpForDomain(domainId);
            boolean rc = CpprodUtilsIs.isTrue(ip, Question.IS_STANDALONE);
            if (rc){
                TdLog.info(logger, encodedStrings[6]);
                return true;
            }
            return false;
        }catch (CpprodUtilsIs.ValueNotFoundException e) {
            TdLog.info(logger, encodedStrings[7]);
            return false;
        }
    }

    public void updateAssignedGlobalWorkSessionAfterDomainBackup(CPUUID domainId) throws Exception {
        WorkSessionMgmtSvc dleMgmtSVC = workSessionMgmtSvc;
        try {

            // 1. get the current assigned global session for this domain (domain id)
            TdLog.info(logger, encodedStrings[17]);
            // The latest assigned global work session may be null. In that case nothing is updated
            // and only a debug line is logged.
            WorkSession latestAssignedGlobalWorkSession = dleMgmtSVC.getLatestAssignedWorkSession(domainId); // may return null

            if (latestAssignedGlobalWorkSession != null) {
                // The description is a JSON string that maps this domain id to the current backup
                // time, built by getBackupDomainJSONString.
                String description = getBackupDomainJSONString(domainId.toString());
                // 2. store the backup description on the session
                dleMgmtSVC.updateWorkSessionAfterBackup(latestAssignedGlobalWorkSession, description);
            } else{
                TdLog.debug(logger, encodedStrings[15]);
            }
        } catch (NoSuchMethodError e) {
            // A NoSuchMethodError, raised when the loaded work session service lacks a method
            // called above, is logged as a warning. The method then returns normally instead of
            // failing the caller.
            TdLog.warn(logger, encodedStrings[16], domainId, e.toString());
            return;
        } catch (Exception e) {
            // Any other exception is logged with the domain id and rethrown unchanged.
            TdLog.error(logger, String.format(encodedStrings[18], domainId));
            throw e;
        }

    }

    /**
     * Builds a two-level JSON object with Jackson. One fixed outer key maps to an object whose
     * only entry pairs the domain id with the current time in a SimpleDateFormat pattern, giving
     * the shape {outer: {domainId: time}}. Each call creates a new formatter and a new mapper.
     */
    private String getBackupDomainJSONString(String  domainId) throws JsonProcessingException {
        Map<String, String> backupTimeByDomain = new HashMap<>();

        Date now = new Date();

        backupTimeByDomain.put(domainId, new SimpleDateFormat(encodedStrings[107]).format(now));
        Map<String, Map<String, String>> descriptionFields = new HashMap<>();
        descriptionFields.put(encodedStrings[109], backupTimeByDomain);

        ObjectMapper objectMapper = new ObjectMapper();
        String description = objectMapper.writeValueAsString(descriptionFields);

        TdLog.debug(logger, encodedStrings[108], description);

        return description;
    }

    /**
     * Text used throughout the class, built once when the class is initialized; each entry passes
     * through toXorChars and then decodeChars. The instance field gcIntervalSeconds reads from
     * this array, which works because class initialization completes before any instance is
     * constructed.
     */
    private static final String[] encodedStrings = {
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars("")), decodeChars(toXorChars(""))
    };

    /**
     * Changes only a one-character string, XORing its single char with 97. Longer strings keep
     * their chars. decodeChars then applies its own XOR, so a one-character entry goes through
     * both steps.
     */
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        if(ac.length == 1) {
            ac[0] =(char)(ac[0] ^ 97);
        }
        return ac;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, so positions 0, 5 and 10
     * share one key and positions 1, 6 and 11 share the next. The result is interned, so equal
     * strings share one instance.
     */
    private static String decodeChars(char[] ca) {
        int len = ca.length;
        for(int n = 0; n < len;n++){
            ca[n] ^= (n % 5) == 0 ? 94 : ((n % 5) == 1 ? 49 : ((n % 5) == 2 ? 82 : ((n % 5) == 3 ? 16 : 97)));
        }
        return new String(ca).intern();
    }

    /**
     * Registry questions, used only inside this class by isSmcBackup, getSmcBackupDomainName and
     * isStandalone. They implement QuestionItf and are passed to CpprodUtilsIs together with a
     * domain IP.
     */
    private enum Question implements QuestionItf {
        /**
         * IS_STANDALONE uses the function constructor, so its type and level stay at -1 and
         * hasSetParams is false. DOMAIN_NAME and SMC_BACKUP use the type-and-level constructor, so
         * hasSetParams reports true for them.
         */
        IS_STANDALONE(new String[]{""}, "", null, true, true, null),
        DOMAIN_NAME(new String[]{"", ""}, null, null, true, 1, 1),
        SMC_BACKUP(new String[]{"", ""}, "", null, true, 4, 1);

        private String[] path;
        private String trueValue;
        private String defaultValue;
        private int type;
        private int level;
        private boolean caseSensitiveComparison;
        private boolean function;
        private String functionParameter;

        /**
         * Base constructor that each of the other two calls first. It asserts that the path is
         * non-empty and sets type and level to -1 and function to false; the other constructors
         * then overwrite the values they take.
         */
        private Question(String[] path, String trueValue, String defaultValue, boolean caseSensitiveComparison) {
            this.type = -1;
            this.level = -1;
            this.function = false;
            CpAssert.cpassert(!ArrayUtils.isEmpty(path), "", new Object[0]);
            this.path = path;
            this.trueValue = trueValue;
            this.defaultValue = defaultValue;
            this.caseSensitiveComparison = caseSensitiveComparison;
        }

        private Question(String[] path, String trueValue, String defaultValue, boolean caseSensitiveComparison, int type, int level) {
            this(path, trueValue, defaultValue, caseSensitiveComparison);
            this.type = type;
            this.level = level;
        }

        private Question(String[] path, String trueValue, String defaultValue, boolean caseSensitiveComparison, boolean isFunction, String functionParameter) {
            this(path, trueValue, defaultValue, caseSensitiveComparison);
            this.function = isFunction;
            this.functionParameter = functionParameter;
        }

        public String[] getPath() {
            return this.path;
        }

        public String getTrueValue() {
            return this.trueValue;
        }

        public boolean isCaseSensitiveComparison() {
            return this.caseSensitiveComparison;
        }

        public String getDefaultValue() {
            return this.defaultValue;
        }

        public int getType() {
            return this.type;
        }

        public int getLevel() {
            return this.level;
        }

        /**
         * True only when both type and level were set by the type-and-level constructor, since
         * each defaults to -1.
         */
        public boolean hasSetParams() {
            return this.type != -1 && this.level != -1;
        }

        public boolean isFunction() {
            return this.function;
        }

        public String getFunctionParameter() {
            return this.functionParameter;
        }


    }

}
