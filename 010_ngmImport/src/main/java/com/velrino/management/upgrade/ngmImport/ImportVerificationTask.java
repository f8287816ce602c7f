/*
 * Prepares and runs import verifications and reports the task's progress as a TaskNotification.
 * The constructor resolves its services from the Spring context, then queries the active domain
 * ids inside a transaction and stores them, with the archive path, IP change request and migrate
 * args, in an UpgradeVerificationEnvironment. runTask posts two progress updates through
 * createOrUpdateTask, which creates the notification on first use and saves it under a short admin
 * session. doRunVerifications loads stats from the archive, runs the provider in IMPORT mode and
 * maps its findings to a status string. getActiveDomains and createTask hand a closure to
 * TransactionRetryAspect, which calls back into the matching static body wrapped in transaction
 * aspect callbacks.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.DomainManagementIsSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.TaskSvc;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dle.aspects.TransactionRetryAspect;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.impl.VersionIndependentUnattendedTask;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationProvider;
import com.velrino.management.upgrade.common.verify.VerifyCPDiagHandler;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.objects.ChangeMachinesIpRequest;
import com.velrino.management.upgrade.objects.UpgradeProcess;
import com.velrino.management.upgrade.objects.UpgradeStatsData;
import com.velrino.management.upgrade.objects.UpgradeStatsExtraDataObject;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AbstractTransactionAspect;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class ImportVerificationTask extends VersionIndependentUnattendedTask {

    private ObjectCrudSvc objectCrudSvc;
    private ApplicationContext appContext;
    /**
     * Created by the first createOrUpdateTask call and reused by later calls, so all updates go to
     * one notification.
     */
    private TaskNotification taskNotification;

    private SystemSessionManager sessionManager;
    private TaskSvc taskSvc;
    /**
     * Archive path that doRunVerifications() reads; it is also copied into verifyEnvironment.
     */
    private String tarGzPath;

    /**
     * Text table filled once in the static initializer and read by fixed index: bean names for
     * initBeans, log and task comments, status values, display name and the join point signature
     * parts.
     */
    private static final String[] strings = new String[40];
    private static final String SIGNATURE_MODIFIERS;
    private static final String SIGNATURE_PARAMETER_NAMES;
    private static final String SIGNATURE_PARAMETER_TYPES;
    static {
    	// Each entry passes through xorChars and then xorToString; ajc$preClinit is called last
    	// because it reads strings[2] through strings[10].
    	SIGNATURE_MODIFIERS = xorToString(xorChars(""));
    	SIGNATURE_PARAMETER_TYPES = xorToString(xorChars(""));
    	SIGNATURE_PARAMETER_NAMES = xorToString(xorChars(""));
    	strings[0] = xorToString(xorChars(""));
    	strings[1] = xorToString(xorChars(""));
    	strings[2] = xorToString(xorChars(""));
    	strings[3] = xorToString(xorChars(""));
    	strings[4] = xorToString(xorChars(""));
    	strings[5] = xorToString(xorChars(""));
    	strings[6] = xorToString(xorChars(""));
    	strings[7] = xorToString(xorChars(""));
    	strings[8] = xorToString(xorChars(""));
    	strings[9] = xorToString(xorChars(""));
    	strings[10] = xorToString(xorChars(""));
    	strings[11] = xorToString(xorChars(""));
    	strings[12] = xorToString(xorChars(""));
    	strings[13] = xorToString(xorChars(""));
    	strings[14] = xorToString(xorChars(""));
    	strings[15] = xorToString(xorChars(""));
    	strings[16] = xorToString(xorChars(""));
    	strings[17] = xorToString(xorChars(""));
    	strings[18] = xorToString(xorChars(""));
    	strings[19] = xorToString(xorChars(""));
    	strings[20] = xorToString(xorChars(""));
    	strings[21] = xorToString(xorChars(""));
    	strings[22] = xorToString(xorChars(""));
    	strings[23] = xorToString(xorChars(""));
    	strings[24] = xorToString(xorChars(""));
    	strings[25] = xorToString(xorChars(""));
    	strings[26] = xorToString(xorChars(""));
    	strings[27] = xorToString(xorChars(""));
    	strings[28] = xorToString(xorChars(""));
    	strings[29] = xorToString(xorChars(""));
    	strings[30] = xorToString(xorChars(""));
    	strings[31] = xorToString(xorChars(""));
    	strings[32] = xorToString(xorChars(""));
    	strings[33] = xorToString(xorChars(""));
    	strings[34] = xorToString(xorChars(""));
    	strings[35] = xorToString(xorChars(""));
    	strings[36] = xorToString(xorChars(""));
    	strings[37] = xorToString(xorChars(""));
    	strings[38] = xorToString(xorChars(""));
    	strings[39] = xorToString(xorChars(""));
    	ajc$preClinit();
    }

    /**
     * Services resolved by initBeans; all are set before the constructor uses them to build
     * verifyEnvironment.
     */
    private UpgradeVerificationProvider verificationProvider;
    private UpgradeStatsUtils statsUtils;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    /**
     * Built once in the constructor and passed to each runVerifications call, so the domain list
     * inside it is the one read at construction time.
     */
    private UpgradeVerificationEnvironment verifyEnvironment;
    private ObjectStoreUpgradeInterface objectStoreUpgrade;
    private ServerConfiguration serverConfiguration;
    private DomainManagementIsSvc domainManagementSvc;
    private VerifyCPDiagHandler cpDiagHandler;

    /**
     * The order matters: taskId is set first so later updates carry it, and initBeans must run
     * before getActiveDomains, which needs objectStoreUpgrade, serverConfiguration and
     * domainManagementSvc.
     */
    public ImportVerificationTask(CPUUID taskId, String tarGzPath, ApplicationContext appContext, ChangeMachinesIpRequest ChangeIps
    		,String extraArgs) {
        this.taskId = taskId;
        this.tarGzPath = tarGzPath;
        this.appContext = appContext;
        initBeans();
        verifyEnvironment = new UpgradeVerificationEnvironment();
        // Runs a transactional domain query during construction; a failure there escapes the
        // constructor.
        verifyEnvironment.setActiveCmas(getActiveDomains());
        verifyEnvironment.setTargetVersion(strings[30]);
        verifyEnvironment.setTarGzPath(tarGzPath);
        verifyEnvironment.setChangeIps(ChangeIps);
        verifyEnvironment.setMigrateArgs(extraArgs);
    }

    public ImportVerificationTask(CPUUID taskId, String tarGzPath, ApplicationContext appContext, ChangeMachinesIpRequest ChangeIps) {
       // Delegates with null migrate args.
       this(taskId, tarGzPath, appContext, ChangeIps,null);
    }

    public ImportVerificationTask(CPUUID taskId, String tarGzPath, ApplicationContext appContext) {
        // Delegates with a null IP change request and null migrate args.
        this(taskId,tarGzPath ,appContext,null);
    }

    // Runs getActiveDomains_aroundBody0 through the transaction retry aspect
    @Transactional
    private List<CPUUID> getActiveDomains() {
        // The join point is built from the static part made in ajc$preClinit; the closure state
        // order, task then join point, must match what ImportVerificationTask$AjcClosure1.run
        // reads.
        JoinPoint joinPoint = Factory.makeJP(getActiveDomainsPoint, this, this);
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = joinPoint;
        return (List<CPUUID>) retryAspect.aroundOperation(new ImportVerificationTask$AjcClosure1(closureState)
                .linkClosureAndJoinPoint(69648));
    }

    /**
     * Core services come from the parent context, upgrade services from appContext itself, and
     * objectStoreUpgrade from Utils.unwrapBean; if appContext has no parent, getParent() returns
     * null and the first lookup throws NullPointerException.
     */
    private void initBeans() {
        objectCrudSvc = (ObjectCrudSvc) appContext.getParent().getBean(strings[13]);
        sessionManager = (SystemSessionManager) appContext.getParent().getBean(strings[19]);
        taskSvc = (TaskSvc) appContext.getParent().getBean(strings[15]);
        serverConfiguration = (ServerConfiguration) appContext.getParent().getBean(strings[20]);
        domainManagementSvc = (DomainManagementIsSvc) appContext.getParent().getBean(strings[14]);

        verificationProvider = (UpgradeVerificationProvider) appContext.getBean(strings[17]);
        statsUtils = (UpgradeStatsUtils) appContext.getBean(strings[18]);
        migrateExtraDataSvc = (MigrateExtraDataSvc) appContext.getBean(strings[16]);
        objectStoreUpgrade = Utils.unwrapBean(ObjectStoreUpgradeInterface.class, strings[12]);
        cpDiagHandler = (VerifyCPDiagHandler) appContext.getBean(strings[21]);
    }

    @Override
    public CPUUID runTask() {
        // The first call creates the notification at 10 percent with status INPROGRESS; the second
        // sets 100 percent and SUCCEEDED.
        createOrUpdateTask(10, strings[33], null);

        TdLog.info(strings[34]);

        createOrUpdateTask(100, strings[32], TaskNotificationStatus.SUCCEEDED);

        return this.taskId;
    }

    /**
     * On every call the display name, progress, comment and update time are refreshed; a null
     * status keeps the current one. Example: (10, text, null) leaves INPROGRESS, then (100, text,
     * SUCCEEDED) switches it.
     */
    protected void createOrUpdateTask(int score, String comment, TaskNotificationStatus status) {
        Date currentTime = new Date();
        // Only the first call sets ids, the INPROGRESS status and the start time, so the start
        // time stays that of the first update.
        if (taskNotification == null) {
            taskNotification = createTask();
            taskNotification.setObjId(this.taskId);
            taskNotification.setTaskId(this.taskId);
            taskNotification.setObjId(this.taskId);
            taskNotification.setStatus(TaskNotificationStatus.INPROGRESS);
            taskNotification.setStartTime(currentTime);
        }
        taskNotification.setDisplayName(getDisplayName());
        taskNotification.setProgressPercentage(score);
        taskNotification.setComments(comment);
        taskNotification.setLastUpdateTime(currentTime);

        if (status != null) {
            taskNotification.setStatus(status);
        }
        TdLog.info(strings[37], score, comment);
        // An admin session is opened just for the save and closed in finally even when updateTask
        // fails; the failure is rethrown as CpmGeneralException with the original cause kept.
        String sessionId = sessionManager.activateAdminSession();
        try {
            taskSvc.updateTask(taskNotification);
        } catch (Exception e) {
            throw new CpmGeneralException(strings[36], null, strings[35], e);
        } finally {
            sessionManager.deactivateAdminSession(sessionId);
        }
    }

    private String getDisplayName() {
        return strings[23];
    }

    // Runs createTask_aroundBody2 through the transaction retry aspect
    @Transactional
    private TaskNotification createTask() {
        // Same pattern as getActiveDomains: the state order, task then join point, must match what
        // ImportVerificationTask$AjcClosure3.run reads.
        JoinPoint joinPoint = Factory.makeJP(createTaskPoint, this, this);
        TransactionRetryAspect retryAspect = TransactionRetryAspect.aspectOf();
        Object[] closureState = new Object[2];
        closureState[0] = this;
        closureState[1] = joinPoint;
        return (TaskNotification) retryAspect.aroundOperation(new ImportVerificationTask$AjcClosure3(closureState)
                .linkClosureAndJoinPoint(69648));
    }

    @Override
    public CPUUID getTaskId() {
        return this.taskId;
    }

    public String doRunVerifications() {
        // Reads the extra data stored in the archive at tarGzPath, then picks one UpgradeStatsData
        // entry by a fixed key from its map.
        UpgradeStatsExtraDataObject extraFile = migrateExtraDataSvc.importExtraData(new File(tarGzPath), null, null,strings[38]);

        UpgradeStatsData impData = extraFile.getUpgradeStatsDataHashMap().get(strings[39]);

        return doRunVerifications(impData);
    }

    /**
     * Stores the stats for all domains, collects IMPORT-phase info for the data's target version,
     * then runs the provider in IMPORT mode on the constructor's environment; init must come
     * before runVerifications.
     */
    public String doRunVerifications(UpgradeStatsData impData) {
        statsUtils.setUpgradeStatsAllDomains(impData);
        statsUtils.collectPhaseSpecificInfo(UpgradeStatsUtils.UpgradeStatsPhase.IMPORT, impData.getTargetVersion());
        verificationProvider.init(UpgradeVerificationProvider.UpgradeMode.IMPORT);
        verificationProvider.runVerifications(verifyEnvironment);
        String status;

        // Blocking findings win over warnings: with both flags set the result is strings[25], with
        // warnings only strings[29], with neither strings[26].
        if (verificationProvider.isBlockingVerificationFound()) {
            status = strings[25];
        } else {
            if (verificationProvider.isWarningVerificationFound()) {
                status = strings[29];
            } else {
                status = strings[26];
            }
        }
        TdLog.info(strings[28], status);
        // The chosen status is recorded as post-action data and then sent, with the collected
        // stats, to the diag handler before being returned.
        statsUtils.collectPostActionData(UpgradeProcess.IMPORT_VERIFICATIONS, strings[24], status);

        cpDiagHandler.VerifyStatsToCPDiag(statsUtils.getUpgradeStatsAllDomains(), strings[27]);
        return status;
    }

    /**
     * These static getters read the same text table, which is filled when the class is
     * initialized.
     */
    public static String getSuccessMsg() {
        return strings[11];
    }

    public static String getFailedMsg() {
        return strings[22];
    }
    public static String getSuccessWithWarningsMsg() {
        return strings[31];
    }

    /**
     * Body run by the retry aspect through ImportVerificationTask$AjcClosure1; the transaction
     * aspect's before, afterThrowing and afterReturning callbacks bracket the query, and after
     * runs in finally on every exit.
     */
    static final List getActiveDomains_aroundBody0(ImportVerificationTask importVerificationTask, JoinPoint joinPoint) {
        try {
            List<CPUUID> result;
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(importVerificationTask,
                        getActiveDomainsPoint);
                TdLog.info(strings[1]);
                List<CPUUID> allDomainIds = new ArrayList<>();
                CPUUID prevDomain = null;

                try {
                    // Switches to the system domain for the lookup; the finally block restores the
                    // previous domain, or does nothing if switchDomain returned null.
                    prevDomain = importVerificationTask.objectStoreUpgrade.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);

                    // A multi-domain server gives the ids of all local domains; otherwise the list
                    // holds only the SMC user domain id.
                    if (importVerificationTask.serverConfiguration.isMultiDomain()) {
                        allDomainIds = importVerificationTask.domainManagementSvc.getDomainsIdsByType(Arrays.asList(DomainType.LOCALDOMAIN), true);
                    } else {
                        allDomainIds.add(ObjectsConstants.Domains.SMC_USER_DOMAIN);
                    }
                } finally {
                    if (prevDomain != null) {
                        importVerificationTask.objectStoreUpgrade.switchDomain(prevDomain);
                    }
                }
                TdLog.info(strings[0], allDomainIds);
                result = allDomainIds;
            } catch (Throwable e) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(importVerificationTask,
                        e);
                // The throwable is rethrown after the aspect sees it, so the caller still gets the
                // failure.
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(importVerificationTask);
            return result;
        } finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(importVerificationTask);
        }
    }

    /**
     * Same callback bracket as getActiveDomains_aroundBody0, around creating a new
     * TaskNotification through objectCrudSvc.
     */
    static final TaskNotification createTask_aroundBody2(ImportVerificationTask importVerificationTask, JoinPoint joinPoint) {
        try {
            TaskNotification notification;
            try {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(importVerificationTask,
                        createTaskPoint);
                notification = importVerificationTask.objectCrudSvc.createInstance(TaskNotification.class, null, false);
            } catch (Throwable e) {
                ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(importVerificationTask,
                        e);
                throw e;
            }
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(importVerificationTask);
            return notification;
        } finally {
            ((AbstractTransactionAspect) AnnotationTransactionAspect.aspectOf())
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(importVerificationTask);
        }
    }
    /**
     * Builds the static join point parts that getActiveDomains and createTask pass to
     * Factory.makeJP; it runs from the static initializer after the text table is filled.
     */
    private static void ajc$preClinit() {

        Factory factory = new Factory(strings[2], ImportVerificationTask.class);
        getActiveDomainsPoint = factory.makeSJP(strings[9], factory.makeMethodSig("", strings[4], strings[10], "", "", "", strings[5]), 77);
        createTaskPoint = factory.makeSJP(strings[6], factory.makeMethodSig("", strings[3], strings[7], "", "", "", strings[8]), 174);
    }
    private static char[] xorChars(String input) {
        // Only a one-character input gets an extra XOR on its single char before xorToString
        // processes it.
        char[] temp = input.toCharArray();
        if (temp.length == 1)
            temp[0] ^= (char)(93 + 0 * 32);
        return temp;
    }
    private static String xorToString(char[] input) {
        // Each char is XORed in place with a key chosen by its position modulo 5; the result is
        // interned.
        for (int i = 0, length = input.length; i < length; i++)
            input[i] = (char) (input[i] ^ (i % 5 != 1 ? i % 5 == 2 ? 84 : i % 5 == 3 ? 75 : i % 5 != 0 ? 93 : 113 : 1 + 0 * 1));
        return new String(input).intern();
    }
    /**
     * These declarations have no initializer, so their position after the static block does not
     * reset the values ajc$preClinit assigned.
     */
    private static JoinPoint.StaticPart getActiveDomainsPoint;
    private static JoinPoint.StaticPart createTaskPoint;
}
