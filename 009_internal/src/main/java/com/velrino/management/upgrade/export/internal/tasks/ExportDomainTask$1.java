/*
 * Wraps the export of one domain as a Callable that returns an id, so the export can be submitted
 * to an executor. The caller builds it around an ExportDomainTask and must call init, which fills
 * in the directory, domain, task id and DLE session, before call runs. call sets that session on
 * the enclosing task's shared version interface, logs the three ids, and delegates to
 * exportDomainData. Any IO, lookup or reflection exception from the export reaches the caller
 * through the Future.
 */
package com.velrino.management.upgrade.export.internal.tasks;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectNotFoundException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

/**
 * This class contains the logic for exporting the data of one domain, run as a Callable
 */
class ExportDomainTask$1 implements Callable<CPUUID> {
    private String dirName;
    private CPUUID domainId;
    private CPUUID taskId;
    private String dleSessionId;
    final ExportDomainTask exportTask;

    ExportDomainTask$1(ExportDomainTask task) {
        exportTask = task;
    }

    /**
     * Returns this so construction, init and submission can be chained; the arguments are stored
     * as given, without null checks.
     */
    public Callable<CPUUID> init(String dirName, CPUUID domainId, CPUUID abstractTaskRequestId, String dleSessionId){
        this.dirName = dirName;
        this.taskId = abstractTaskRequestId;
        this.domainId = domainId;
        this.dleSessionId = dleSessionId;
        return this;
    }

    @Override
    public CPUUID call() throws IOException, ObjectNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The version interface belongs to the enclosing task, so each call must set its own
        // session first; otherwise the export would run under whichever session was set last.
        exportTask.versionIndependentInterface.setCurrentDleSessionId(this.dleSessionId);

        TdLog.info(logTag, new Object[]{taskId, domainId, this.dleSessionId});
        exportTask.exportDomainData(dirName, domainId, taskId);
        // The result is the task request id, not the domain id, so the Future's value names the
        // request.
        return taskId;
    }

    /**
     * Built once at class load through the XOR helpers below.
     */
    private static final String logTag = xorDecode(toXorChars(""));

    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x24;
        }
        return chars;
    }

    /**
     * Applies the same positional scheme as the other helpers: each char is XORed with one of five
     * keys picked by index modulo 5, and the result is interned.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
