/*
 * Runs a subclass-supplied upgrade task on its own thread under an administrator identity captured
 * when the task is built. The constructor pulls service beans from Utils and then takes one of two
 * paths. It either records the current admin, domain, application and IP, or falls back to the
 * initiator's session. run() then logs in on behalf of that admin with retries, or reinstates the
 * originating session id, and calls runTask(). Its finally block publishes the open work session
 * after checking its audit logs, and announces completion with the task id.
 */
package com.velrino.management.upgrade.common.impl;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.ClientSession;
import com.velrino.management.coresvc.DleSessionPropagator;
import com.velrino.management.coresvc.DomainSession;
import com.velrino.management.coresvc.InterBeanNotificationSvc;
import com.velrino.management.coresvc.LoginSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.WorkSessionMgmtSvc;
import com.velrino.management.coresvc.annotations.SyncReadOperation;
import com.velrino.management.coresvc.ngm_api.CPApplicationAuthenticationInfo;
import com.velrino.management.coresvc.ngm_api.LoginRequest;
import com.velrino.management.coresvc.ngm_api.LoginResponseInternal;
import com.velrino.management.coresvc.ngm_api.LoginWorkSessionMode;
import com.velrino.management.dlecommon.ngm_api.AbstractConfigChangeAuditLog;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.InterBeanMigrationCompletedNotification;
import com.velrino.management.upgrade.common.itf.ObjectStoreUpgradeInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Subclasses implement runTask(). A task must be constructed on a thread whose client session and
 * session propagator reflect the initiating admin, because the constructor reads them immediately.
 */
public abstract class VersionIndependentUnattendedTask implements Runnable {

    private static final CPLogger logger = new CPLogger(VersionIndependentUnattendedTask.class);

    /**
     * Starting value of the remaining-retry counter passed to loginWithUserId. With 3, login is
     * tried at counts 3, 2, 1 and 0, so up to four times.
     */
    private static final int maxLoginAttempts = 3;
    private static final int loginRetryDelayMs = 3000;

    // Encoded string table, decoded at class initialization
    private static final String[] strings = {decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars(""))};

    /**
     * Service beans resolved by init(). They must be set before the constructor reads
     * dleSessionPropagator, serverConfiguration and clientSession.
     */
    private ClientSession clientSession;
    private DomainSession domainSession;
    private LoginSvc loginSvc;
    private DleSessionPropagator dleSessionPropagator;
    private WorkSessionMgmtSvc workSessionMgmtSvc;
    private ServerConfiguration serverConfiguration;
    private ObjectStoreUpgradeInterface objectStoreUpgrade;
    private InterBeanNotificationSvc notificationSvc;

    /**
     * Session id produced by this task's own login. It is set only on the login path in run() and
     * is restored as current before publishing.
     */
    private String dleSessionId;
    /**
     * Session id current on the constructing thread, captured right after init(). run() reinstates
     * it when no new login is made.
     */
    private String originDleSessionId;
    private CPUUID adminId;
    private CPUUID domainId;
    private String onBehalfOfIp;
    private String onBehalfOfApplication;

    /**
     * True when the constructor found default-DB mode, upgrade mode, or an admin name equal to
     * strings[26]. In that case run() neither logs in nor publishes.
     */
    private boolean useInitiatorSession = false;
    /**
     * Set only by a successful login call. It guards publishing in run()'s finally block, so a
     * failed or skipped login never publishes.
     */
    private boolean loginSucceeded = false;

    protected WorkSession myWorkSession;
    protected CPUUID taskId;
    /**
     * When true, run() skips login and reuses the originating session id. Because loginSucceeded
     * then stays false, nothing is published either.
     */
    protected boolean useExistingSession = false;

    protected CPUUID getTaskId() {
        return this.taskId;
    }

    public String getDleSessionId() {
        return this.dleSessionId;
    }

    /**
     * Logs in when needed, runs the task, then publishes the work session and sends the completion notification.
     */
    public void run() {
        TdLog.debug(logger, strings[3], (Object)this.adminId);
        CPUUID taskId = this.getTaskId();
        TdLog.info(logger, strings[2], (Object)taskId);

        try {
            // Login is attempted only when neither session flag is set. Otherwise the originating
            // id is put back as current on this thread.
            if (!useExistingSession && !useInitiatorSession) {
                LoginResponseInternal loginResponse = this.loginWithUserId(this.adminId, maxLoginAttempts);
                this.myWorkSession = loginResponse.getWorkSession();

                this.workSessionMgmtSvc.setInternalRevision(true);

                // Read after login so that it captures the session the login just started.
                this.dleSessionId = this.dleSessionPropagator.getCurrentSessionId();
            }
            else{
                this.dleSessionPropagator.setCurrentDleSessionId(this.originDleSessionId);
            }

            // Reassigns the local taskId. If runTask throws, the local keeps the getTaskId()
            // value, and the completion notification carries that instead.
            taskId = this.runTask();
        }
        catch (Throwable e) {
            // Catching Throwable keeps login failures (CpmGeneralException after the last retry)
            // and task errors from escaping run(). They are only logged, and the finally block
            // still runs.
            TdLog.error(logger, e, strings[5], new Object[0]);
        }
        finally {
            // Restoring dleSessionId as current before publishing makes publishMyWorkSession act
            // on the task's own login session, whatever runTask left as current.
            if (!useInitiatorSession && this.loginSucceeded) {
                this.dleSessionPropagator.setCurrentDleSessionId(this.dleSessionId);
                this.publishMyWorkSession();
            }

            // Cleared on every run, whether the task succeeded or failed.
            System.clearProperty(strings[4]);
            // Sent unconditionally, so listeners hear of completion even after a failed login or a
            // failed task.
            this.notificationSvc.publish(new InterBeanMigrationCompletedNotification(taskId));
        }
    }

    @Transactional
    private void publishMyWorkSession() {
        // Only an OPEN work session is published; any other state leaves it untouched, and the
        // audit-log check runs before the publish call.
        if (this.myWorkSession.getState().equals(WorkSession.State.OPEN)) {
            this.validateWsAuditLogsBeforePublishDiscard();

            try {
                // Publish errors are logged and swallowed, so the rest of run()'s finally block
                // still clears the property and sends the notification.
                this.workSessionMgmtSvc.publish(false, null, true);
            } catch (Exception e) {
                TdLog.error(logger, strings[39], e);
            }
        }
    }

    @Transactional
    @SyncReadOperation
    protected void validateWsAuditLogsBeforePublishDiscard() {
        // Loads every audit log of the current work session and keeps those whose
        // isPublicSession() is false, which is what filterAuditLogs returns for true.
        List<AbstractConfigChangeAuditLog> logsResults = this.filterAuditLogs(this.getAuditLogs(this.myWorkSession.getObjId()), true);

        // The non-public audit logs of the work session are expected to be empty
        CpAssert.cpassert(logsResults.size() == 0, strings[25], this.myWorkSession.getObjId());
    }

    // Splits audit logs by isPublicSession(): returns the non-public ones when includePublic is true, the public ones otherwise
    private List<AbstractConfigChangeAuditLog> filterAuditLogs(List<AbstractConfigChangeAuditLog> auditLogsResults, boolean includePublic) {
        // Both lists are filled in one pass, and only the one chosen by includePublic is returned.
        // Empty input gives an empty list either way.
        List<AbstractConfigChangeAuditLog> privateAuditLogs = new ArrayList();
        List<AbstractConfigChangeAuditLog> publicAuditLogs = new ArrayList();
        Iterator iterator = auditLogsResults.iterator();

        while(iterator.hasNext()) {
            AbstractConfigChangeAuditLog abstractConfigChangeAuditLog = (AbstractConfigChangeAuditLog)iterator.next();
            if (abstractConfigChangeAuditLog.isPublicSession()) {
                publicAuditLogs.add(abstractConfigChangeAuditLog);
            } else {
                privateAuditLogs.add(abstractConfigChangeAuditLog);
            }
        }

        if (includePublic) {
            return privateAuditLogs;
        } else {
            return publicAuditLogs;
        }
    }

    private List<AbstractConfigChangeAuditLog> getAuditLogs(CPUUID workSessionObjId) {
        // Creates a named query on the object store, binds the work session id as a parameter and
        // applies a query hint before fetching the results.
        Query auditLogsResultsQuery = this.objectStoreUpgrade.createNamedQuery(strings[28]);
        auditLogsResultsQuery.setParameter(strings[27], workSessionObjId);
        auditLogsResultsQuery.setHint(strings[30], strings[29]);
        List<AbstractConfigChangeAuditLog> auditLogsResults = auditLogsResultsQuery.getResultList();
        return auditLogsResults;
    }

    /**
     * Resolves each collaborator by bean name, except objectStoreUpgrade, which is unwrapped to
     * ObjectStoreUpgradeInterface. The constructor calls it before using any service.
     */
    public void init() {
        this.clientSession = (ClientSession)Utils.getBean(strings[33]);
        this.domainSession = (DomainSession)Utils.getBean(strings[34]);
        this.loginSvc = (LoginSvc)Utils.getBean(strings[32]);
        this.dleSessionPropagator = (DleSessionPropagator)Utils.getBean(strings[37]);
        this.workSessionMgmtSvc = (WorkSessionMgmtSvc)Utils.getBean(strings[35]);
        this.serverConfiguration = (ServerConfiguration)Utils.getBean(strings[31]);
        this.objectStoreUpgrade = (ObjectStoreUpgradeInterface)Utils.unwrapBean(ObjectStoreUpgradeInterface.class, strings[38]);
        this.notificationSvc = (InterBeanNotificationSvc)Utils.getBean(strings[36]);
    }

    public VersionIndependentUnattendedTask() {
        // init() must come first, because the next lines dereference dleSessionPropagator,
        // serverConfiguration and clientSession.
        this.init();
        this.originDleSessionId = this.dleSessionPropagator.getCurrentSessionId();
        // Admin identity is captured only outside default-DB and upgrade modes, and only when the
        // admin name differs from strings[26]. Otherwise adminId stays null and the task relies on
        // the initiator's session.
        if (!this.serverConfiguration.isDefaultDbMode()&& !this.serverConfiguration.isUpgradeMode() && !this.clientSession.getAdmin().getName().equals(strings[26])) {

            this.adminId = this.clientSession.getAdmin().getObjId();
            this.domainId = this.domainSession.getObjectStoreDomainId();

            // The on-behalf-of context wins when it is present with a non-empty value. For
            // example, a null context or an empty application name falls back to the session's own
            // application name. The IP below follows the same rule, using getRemoteIpAddress().
            if (this.clientSession.getOnBehalfOfContext() != null && StringUtils.isNotEmpty(this.clientSession.getOnBehalfOfContext().getOnBehalfOfApplication())) {
                this.onBehalfOfApplication = this.clientSession.getOnBehalfOfContext().getOnBehalfOfApplication();
            } else {
                this.onBehalfOfApplication = this.clientSession.getApplicationName();
            }

            if (this.clientSession.getOnBehalfOfContext() != null && StringUtils.isNotEmpty(this.clientSession.getOnBehalfOfContext().getOnBehalfOfIp())) {
                this.onBehalfOfIp = this.clientSession.getOnBehalfOfContext().getOnBehalfOfIp();
            } else {
                this.onBehalfOfIp = this.clientSession.getRemoteIpAddress();
            }
        } else {
            this.useInitiatorSession = true;
        }

    }

    /**
     * Retries by recursion: each failure logs, sleeps three seconds and calls again with one fewer
     * attempt. The call made with 0 throws CpmGeneralException instead. Starting from 3, a
     * persistent failure means four login calls and about nine seconds of sleep.
     */
    private LoginResponseInternal loginWithUserId(CPUUID adminId, int loginAttempts) {
        // A null or zero admin id fails at once without retry. That is the state left when the
        // constructor chose the initiator path and the flag was later cleared.
        if (adminId != null && !adminId.equals(CPUUID.ZERO_UID)) {
            TdLog.info(logger, strings[12], (Object)this.domainId);
            CPApplicationAuthenticationInfo authenticationInfo = new CPApplicationAuthenticationInfo();
            authenticationInfo.setOnBehalfOfAdmin(this.adminId);
            authenticationInfo.setOnBehalfOfApplication(this.onBehalfOfApplication);
            authenticationInfo.setOnBehalfOfRemoteIpAddress(this.onBehalfOfIp);
            LoginRequest loginRequest = new LoginRequest();
            loginRequest.setAuthenticationInfo(authenticationInfo);
            loginRequest.setDomain(this.domainId);
            // Always requests a brand-new read-write work session in the captured domain, acting
            // on behalf of the captured admin, application and IP.
            loginRequest.setApplicationName(strings[9]);
            loginRequest.setWorkSessionMode(LoginWorkSessionMode.START_NEW);
            loginRequest.setConnectionMode(ConnectionMode.READ_WRITE);

            try {
                LoginResponseInternal loginResponseInternal = this.loginSvc.loginOnBehalfOfUserFromCpm(loginRequest);
                this.loginSucceeded = true;
                return loginResponseInternal;
            } catch (Throwable e) {
                if (loginAttempts == 0) {
                    TdLog.error(logger, strings[6], e);
                    throw new CpmGeneralException(strings[7], null, strings[8]);
                } else {
                    TdLog.error(logger, strings[10], new Object[]{loginAttempts, e});

                    try {
                        // An interrupted sleep is logged, and the retry continues regardless.
                        Thread.sleep(3000L);
                    } catch (InterruptedException interrupted) {
                        TdLog.error(logger, strings[11], interrupted);
                    }

                    --loginAttempts;
                    return this.loginWithUserId(adminId, loginAttempts);
                }
            }
        } else {
            TdLog.error(logger, strings[13]);
            throw new CpmGeneralException(strings[14], null, strings[15]);
        }
    }

    public String getOriginDleSessionId() {
        return this.originDleSessionId;
    }

    /**
     * Setting this to true skips both login and publishing in run(). Clearing it after the
     * constructor chose the initiator path sends run() into loginWithUserId with a null adminId,
     * which throws and is logged.
     */
    public void setUseInitiatorSession(boolean useInitiatorSession) {
        this.useInitiatorSession = useInitiatorSession;
    }

    public boolean isUseInitiatorSession() {
        return this.useInitiatorSession;
    }

    /**
     * Does the actual work on the session that run() prepared. The returned id is carried by the
     * completion notification.
     */
    public abstract CPUUID runTask();

    public void setMyWorkSession(WorkSession workSession) {
        this.myWorkSession = workSession;
    }

    /**
     * XORs a one-character input with 0x3b before decodeChars. Longer or empty inputs pass through
     * unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3b;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, so index 7 uses the same
     * key as index 2. The result is interned, so equal decoded values share one String instance.
     */
    private static String decodeChars(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }
}
