/*
 * Base for the export and verification task requests, holding the fields both share: target
 * version, migrate arguments, archive path, task id, cloud and all-servers flags, the statistics
 * and diagnostics helpers, and the thread pool. Setters store a value and return this request for
 * chaining. getMaxTasksNumberToRun derives a concurrency limit from the pool's maximum size, an
 * environment variable, a system property and a flags-file value. The lookup keys it reads are
 * built once when the class initialises.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.common.FlagsFileHandler;
import com.velrino.management.upgrade.common.MigrateUtils;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.common.verify.VerifyCPDiagHandler;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public abstract class ParentExportTaskRequest {

    private static final CPLogger logger = new CPLogger(ParentExportTaskRequest.class);
    /**
     * Protected so that subclass equals and hashCode can compare these fields directly.
     */
    protected VersionIndependentInterface versionIndependentInterface;
    protected String targetVersion;
    protected String migrateArgs;
    protected String tarGzPath;
    protected MigrateUtils migrateUtils;
    protected CPUUID taskId;
    protected boolean smart1Cloud;
    protected boolean verifyAllServers;
    protected UpgradeStatsUtils upgradeStatsUtils;
    protected VerifyCPDiagHandler verifyCPDiagHandler;
    /**
     * Must be set before getMaxTasksNumberToRun is called, since that method dereferences it
     * without a null check.
     */
    protected ThreadPoolTaskExecutor taskExecutor;
    protected boolean skipToolsCheckOnRemote;
    protected boolean apiUpgrade;

    /**
     * Starts at 20% of the pool's maximum size, truncated toward zero by the int cast. A maximum
     * of 10 gives 2, and a maximum of 4 gives 0.
     */
    public int getMaxTasksNumberToRun(String isMultiThread) {
        double ratio = 0.2;
        int numOfTasksToRun = (int)(taskExecutor.getMaxPoolSize() * ratio);
        String envValue = System.getenv(lookupKeys[1]);
        String propertyValue = System.getProperty(lookupKeys[4]);

        // && binds tighter than ||, so the count doubles when either the environment variable or
        // the system property equals its expected entry. A missing variable or property just fails
        // its own half. With a maximum of 10, the count goes from 2 to 4.
        if (envValue != null && envValue.equals(lookupKeys[5]) || propertyValue != null && propertyValue.equals(lookupKeys[3])){
            numOfTasksToRun *= 2;
            TdLog.info(lookupKeys[0],numOfTasksToRun);
        }

        // The isMultiThread argument is passed as the key to FlagsFileHandler. A positive result
        // replaces the computed count entirely, even a doubled one, while zero or a negative value
        // keeps it. A flag of 6 returns 6, and a flag of 0 with a maximum of 4 returns 0.
        int numberToRun = FlagsFileHandler.getFlagValueAsInt(isMultiThread);
        numOfTasksToRun = numberToRun > 0  ? numberToRun : numOfTasksToRun;
        TdLog.info(logger, lookupKeys[2], numOfTasksToRun);
        return numOfTasksToRun;
    }

    public boolean isSmart1Cloud() {
        return smart1Cloud;
    }

    /**
     * Returns the parent type, so a chained call after this one sees only parent setters unless
     * the result is cast back to the subclass.
     */
    public ParentExportTaskRequest setSmart1Cloud(boolean smart1Cloud) {
        this.smart1Cloud = smart1Cloud;
        return this;
    }

    public boolean isVerifyAllServers() {
        return verifyAllServers;
    }

    public ParentExportTaskRequest setVerifyAllServers(boolean verifyAllServers) {
        this.verifyAllServers = verifyAllServers;
        return this;
    }

    public UpgradeStatsUtils getUpgradeStatsUtils() {
        return upgradeStatsUtils;
    }

    public ParentExportTaskRequest setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils) {
        this.upgradeStatsUtils = upgradeStatsUtils;
        return this;
    }

    public VerifyCPDiagHandler getVerifyCPDiagHandler() {
        return verifyCPDiagHandler;
    }

    public ParentExportTaskRequest setVerifyCPDiagHandler(VerifyCPDiagHandler verifyCPDiagHandler) {
        this.verifyCPDiagHandler = verifyCPDiagHandler;
        return this;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public ParentExportTaskRequest setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
        return this;
    }

    public VersionIndependentInterface getVersionIndependentInterface() {
       return versionIndependentInterface;
    }


    public ParentExportTaskRequest setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
        return this;
    }
    public MigrateUtils getMigrateUtils() {
        return migrateUtils;
    }

    public ParentExportTaskRequest setMigrateUtils(MigrateUtils migrateUtils) {
        this.migrateUtils = migrateUtils;
        return this;
    }

    public String getMigrateArgs() {
        return migrateArgs;
    }

    public ParentExportTaskRequest setMigrateArgs(String migrateArgs) {
        this.migrateArgs = migrateArgs;
        return this;
    }

    public String getTarGzPath() {
        return tarGzPath;
    }

    public ParentExportTaskRequest setTarGzPath(String tarGzPath) {
        this.tarGzPath = tarGzPath;
        return this;
    }

    public CPUUID getTaskId() {
        return taskId;
    }

    public ParentExportTaskRequest setTaskId(CPUUID taskId) {
        this.taskId = taskId;
        return this;
    }

    public ThreadPoolTaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public ParentExportTaskRequest setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
        return this;
    }

    public boolean isSkipToolsCheckOnRemote() {
        return skipToolsCheckOnRemote;
    }

    public ParentExportTaskRequest setSkipToolsCheckOnRemote(boolean skipToolsCheckOnRemote) {
        this.skipToolsCheckOnRemote = skipToolsCheckOnRemote;
        return this;
    }

    public boolean isApiUpgrade() {
        return apiUpgrade;
    }

    public ParentExportTaskRequest setApiUpgrade(boolean apiUpgrade) {
        this.apiUpgrade = apiUpgrade;
        return this;
    }

    /**
     * Built at class initialisation, in textual order after the logger. getMaxTasksNumberToRun
     * reads entries 0 to 5 by index, so the array must keep at least six entries in this order.
     */
    private static final String[] lookupKeys = {decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")), };

    /**
     * XORs a one-character input with a fixed key before it reaches decodeString. Longer inputs
     * pass through unchanged. It works on the fresh array returned by String.toCharArray, so the
     * source string is left untouched.
     */
    private static char[] toCharArray(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x4a;
        }
        return c;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, so the key pattern
     * repeats every five characters.
     */
    private static String decodeString(char[] c) {
        for (int i = 0, l = c.length; i < l; i++) {

            int key;
            switch (i % 5) {
                case 0: key = 0x1b; break;
                case 1: key = 0x76; break;
                case 2: key = 0x6c; break;
                case 3: key = 0x39; break;
                default: key = 0x4a;
            }
            c[i] ^= key;
        }
        // Interned, so equal results share a single String instance.
        return new String(c).intern();
    }

    }
