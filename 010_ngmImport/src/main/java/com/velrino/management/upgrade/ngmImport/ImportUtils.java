/*
 * Pushes the current import task to the task service at most once per hour of successful updates,
 * and only while sync mode is off. All state is static, so every instance and the static accessors
 * share one task, flag, timestamp and pair of services. The public updateImportTask checks the
 * gate, stamps the task and opens an admin session. It then calls the private annotated method,
 * which runs through the retry advice, then the sync advice, then Spring's transaction advice
 * around taskSvc.updateTask. The static initializer must build the join-point description before
 * any of this runs.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.TaskSvc;
import com.velrino.management.coresvc.annotations.SyncWriteOperation;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;
import com.velrino.management.dle.aspects.OperationSyncAspect;
import com.velrino.management.dle.aspects.TransactionRetryAspect;

import java.util.Calendar;
import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.aspectj.AnnotationTransactionAspect;

public class ImportUtils {

    /**
     * When true, the public updateImportTask does nothing.
     */
    private static boolean isSync;
    /**
     * A null task also disables updates.
     */
    private static TaskNotification task;
    /**
     * A null value lets the next eligible call update at once; otherwise it is set only after
     * updateTask returns.
     */
    private static Date lastImportTaskUpdate = null;
    private static TaskSvc taskSvc;
    private static SystemSessionManager systemSessionManager;
    private static final CPLogger logger = new CPLogger(ImportUtils.class);
    /**
     * These are filled in declaration order and must come before the static block, because
     * ajc$preClinit reads them.
     */
    private static final String[] strings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };
    /**
     * Describes the private updateImportTask; it is shared by makeJP and the transaction advice.
     */
    private static JoinPoint.StaticPart updateImportTaskJoinPoint;

    static {
        ajc$preClinit();
    }

    public void updateImportTask() {
        if (!isSync && task != null) {
            Date now = new Date();
            if (checkIfOneHourElapsed(now)) {
                TdLog.info(strings[9], new Object[]{task.getTaskId(), now});
                // The task is stamped before it is persisted, so the stamp stays on the object
                // even if persisting fails.
                task.setLastUpdateTime(now);
                // If activation throws, this stays empty and the finally block skips deactivation.
                String adminTaskId = "";
                try {
                    adminTaskId = systemSessionManager.activateAdminSession();
                    // Passing the same now keeps the stored timestamp equal to the value the gate
                    // checked.
                    updateImportTask(now, task);

                } finally {
                    if (!adminTaskId.isEmpty()) {
                        systemSessionManager.deactivateAdminSession(adminTaskId);
                    }
                }


            }
        }
    }

    /**
     * The boundary is inclusive: with the last update at 10:00, now 10:59 gives false and 11:00
     * gives true.
     */
    private boolean checkIfOneHourElapsed(Date now) {
        if (lastImportTaskUpdate == null) {
            return true;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastImportTaskUpdate);

            cal.add(Calendar.HOUR, 1);

            if (now.compareTo(cal.getTime()) >= 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Parameters shadow the static fields of the same name.
     */
    @SyncWriteOperation
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    private void updateImportTask(Date lastImportTaskUpdate, TaskNotification task){
        // woven call: transaction retry around sync around the transactional body
        JoinPoint tjp = Factory.makeJP(updateImportTaskJoinPoint, this, this, lastImportTaskUpdate, task);
        TransactionRetryAspect.aspectOf().aroundOperation(
                new ImportUtils$AjcClosure3(new Object[]{this, lastImportTaskUpdate, task, tjp})
                        .linkClosureAndJoinPoint(69648));
    }

    public static boolean getIsSync() {
        return isSync;
    }

    public static void setIsSync(boolean isSync) {
        ImportUtils.isSync = isSync;
    }

    public static TaskNotification getTask() {
        return task;
    }

    public static void setTask(TaskNotification task) {
        ImportUtils.task = task;
    }

    public static Date getLastImportTaskUpdate() {
        return lastImportTaskUpdate;
    }

    public static void setLastImportTaskUpdate(Date lastImportTaskUpdate) {
        ImportUtils.lastImportTaskUpdate = lastImportTaskUpdate;
    }


    public static TaskSvc getTaskSvc() {
        return taskSvc;
    }

    /**
     * This instance setter writes a static field, so it changes the value for all instances.
     */
    public void setTaskSvc(TaskSvc taskSvc) {
        ImportUtils.taskSvc = taskSvc;
    }

    public static SystemSessionManager getSystemSessionManager() {
        return systemSessionManager;
    }

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        ImportUtils.systemSessionManager = systemSessionManager;
    }

    /**
     * This is the innermost layer: the before advice starts the transaction, then the task is
     * persisted and the timestamp is recorded.
     */
    static final void updateImportTask_aroundBody0(ImportUtils ajc$this, Date lastImportTaskUpdate, TaskNotification task, JoinPoint tjp)  {

        try {
            try {
                AnnotationTransactionAspect.aspectOf()
                        .ajc$before$org_springframework_transaction_aspectj_AbstractTransactionAspect$1$2a73e96c(ajc$this,
                        updateImportTaskJoinPoint);
                try {
                    taskSvc.updateTask(task);
                    // A failed update leaves the timestamp unchanged, so the next call retries
                    // right away.
                    setLastImportTaskUpdate(lastImportTaskUpdate);
                } catch (Exception e) {
                    // Failures are logged and swallowed here, so they reach neither afterThrowing
                    // nor the retry aspect, and the transaction still ends through afterReturning.
                    TdLog.error(logger, e, strings[7],
                            new Object[]{task.getTaskId(),
                                    lastImportTaskUpdate, e});
                } catch (Throwable t) {
                    TdLog.error(logger, t, strings[8],
                            new Object[]{task.getTaskId(),
                                    lastImportTaskUpdate, t});
                }
            } catch (Throwable ex) {
                // Errors from the before advice or from logging arrive here; the aspect is told
                // before the error is rethrown.
                AnnotationTransactionAspect.aspectOf()
                        .ajc$afterThrowing$org_springframework_transaction_aspectj_AbstractTransactionAspect$2$2a73e96c(ajc$this,
                        ex);
                throw ex;
            }
            AnnotationTransactionAspect.aspectOf()
                    .ajc$afterReturning$org_springframework_transaction_aspectj_AbstractTransactionAspect$3$2a73e96c(ajc$this);
        } finally {
            // This after advice runs whether the body returned or threw.
            AnnotationTransactionAspect.aspectOf()
                    .ajc$after$org_springframework_transaction_aspectj_AbstractTransactionAspect$4$2a73e96c(ajc$this);
        }
    }



    /**
     * This is the middle layer: the sync advice decides whether to proceed into the transactional
     * body through AjcClosure1.
     */
    static final void updateImportTask_aroundBody2(ImportUtils ajc$this, Date lastImportTaskUpdate,  TaskNotification task, JoinPoint tjp)  {
        OperationSyncAspect.aspectOf().aroundRequiredForPublishOperation(
                new ImportUtils$AjcClosure1(new Object[]{ajc$this, lastImportTaskUpdate, task, tjp})
                        .linkClosureAndJoinPoint(69648));
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory(strings[2], ImportUtils.class);
        updateImportTaskJoinPoint = factory.makeSJP(strings[4],
                factory.makeMethodSig("", strings[0], strings[1], strings[5], strings[3], "", strings[6]), 63);
    }

    // single-character strings get an extra mask on their first character
    private static char[] toXorChars(String text) {
        // toCharArray yields a new array, so xorDecode can change it in place.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    // XORs each character with a key cycling over five values
    private static String xorDecode(char[] chars) {
        for (int idx = 0; idx < chars.length; idx++) {
            int key;
            // For example, idx 7 gives 7 % 5 = 2 and therefore key 18.
            switch (idx % 5) {
                case 0: key = 41; break;
                case 1: key = 113; break;
                case 2: key = 18; break;
                case 3: key = 2; break;
                default: key = 104;
            }
            chars[idx] = (char) (chars[idx] ^ key);
        }
        // Interning returns the canonical shared instance of the resulting string.
        return new String(chars).intern();
    }
}
