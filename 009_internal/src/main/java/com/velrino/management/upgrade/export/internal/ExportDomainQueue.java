/*
 * Runs domain export tasks one at a time. It keeps them in the upgrade task queue held by the
 * injected VersionIndependentInterface, and that queue object is also the lock.
 * addExportDomainTask starts a task only when the queue is empty, then enqueues it, so the head of
 * the queue is the task that is running. removeExportDomainTask drops that head and starts the
 * next entry. Both setters must be called before the queue methods, which dereference the injected
 * fields.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.export.internal.tasks.ExportLocalDomainTask;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ExportDomainQueue {

    private ThreadPoolTaskExecutor taskExecutor;
    private VersionIndependentInterface versionIndependentInterface;
    private final static CPLogger logger = new CPLogger(ExportDomainQueue.class);
    /**
     * Log texts looked up by index; each entry is produced once at class load by running a literal
     * through toXorChars and then xorDecode.
     */
    private static final String[] messages = { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

    public void init(){
        TdLog.info(logger, messages[1]);
    }



    /**
     * Null is rejected before the lock is taken. Example: with an empty queue, task A is executed
     * at once and then added, giving size 1; a later task B is only added, giving size 2, and
     * waits until A is removed.
     */
    public void addExportDomainTask(ExportLocalDomainTask task) {
        if (task == null) {
            throw new CpmGeneralException(null, null, messages[3]);
        }
        synchronized (versionIndependentInterface.getUpgradeTaskQueue()) {
            if (versionIndependentInterface.sizeUpgradeTaskQueue() == 0) {
                TdLog.info(logger, messages[4], task.getTaskId(), task.getDomainId(), task.getDomainName());
                taskExecutor.execute(task);
            }
            TdLog.info(logger, messages[2], task.getClass().getSimpleName(), task.getTaskId(), task.getDomainId(), task.getDomainName(), versionIndependentInterface.sizeUpgradeTaskQueue());
            versionIndependentInterface.addUpgradeTaskQueue(task);
        }
    }

    /**
     * taskId appears only in the log messages; the entry removed is whatever sits at the head of
     * the queue.
     */
    public void removeExportDomainTask(CPUUID taskId) {
        if (versionIndependentInterface.peekUpgradeTaskQueue() == null) {
            TdLog.warn(logger, messages[5], taskId);
            return;
        }
        synchronized (versionIndependentInterface.getUpgradeTaskQueue()) {
            TdLog.info(logger, messages[7], taskId);
            versionIndependentInterface.removeUpgradeTaskQueue();
            // Any entry left at the head becomes the next running task and stays queued until its
            // own removal call.
            if (versionIndependentInterface.sizeUpgradeTaskQueue() >= 1) {
                TdLog.info(logger, messages[6]);
                taskExecutor.execute(versionIndependentInterface.peekUpgradeTaskQueue());
            }
        }
    }

    private void emptyQueue() {
        synchronized (versionIndependentInterface.getUpgradeTaskQueue()) {
            TdLog.info(logger, messages[0], versionIndependentInterface.sizeUpgradeTaskQueue());
            versionIndependentInterface.clearUpgradeTaskQueue();
        }
    }

    public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    /**
     * For a one-character input, XORs that character with 89 before xorDecode runs; other inputs
     * pass through unchanged.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) chars[0] ^= (char)89;
        return chars;
    }

    /**
     * XORs each character in place with a key that repeats every five positions and returns the
     * interned result.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= (char)((i % 5 == 0) ? 0x6A : (i % 5 == 1) ? 0x42 : (i % 5 == 2) ? 0x26 : (i % 5 == 3) ? 0x24 : 0x59);
        }
        return new String(chars).intern();
    }
}
