/*
 * Holds the settings and collaborators for one export task: the output file name and base
 * directory, the candidate and excluded classes, the queue, managers, services and helpers it
 * carries, and the flags for last revision, no archiving, task suppression and ignored warnings.
 * Each setter stores its value and returns this request, so a caller builds one by chaining
 * setters and later reads it back through the getters. Equality and hashing combine these fields
 * with the protected fields of the parent, such as target version, task id, executor and the cloud
 * and all-servers flags.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.management.upgrade.common.GenerateUpgradeReportTimerTask;
import com.velrino.management.upgrade.common.IpsFlowManager;
import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.common.UpgradeCpdiagHandler;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;

import java.util.Set;

import org.springframework.context.ApplicationContext;

/**
 * Abstract, so only concrete subclasses are built. Because equals checks the exact runtime class,
 * instances of two different subclasses never compare equal even when every field matches.
 */
public abstract class ExportTaskRequest extends ParentExportTaskRequest {

    /**
     * Protected fields can be read directly by subclasses. Every private field below is reached
     * only through its accessor.
     */
    protected String outputFileName;
    protected String baseOutputDir;
    protected ExclusionClasses exclusionClasses;
    protected UpgradeTaskListManager upgradeTaskListManager;
    protected ExportDomainQueue exportDomainQueue;
    protected MigrateExtraDataSvc migrateExtraDataSvc;
    /**
     * Holds the very set passed to setCandidateClasses, not a copy, so later changes made through
     * the caller's reference show up here and in equals and hashCode.
     */
    protected Set<Class<?>> candidateClasses;
    private MigrateUtilsSvc migrateUtilsSvc;
    private UpgradeExportDiffFiler upgradeExportDiffFiler;
    private WorkSessionUtils workSessionUtils;
    private IpsFlowManager ipsFlowManager;
    /**
     * These primitive flags are false until their setters are called.
     */
    private boolean lastRevision;
    private boolean doNotArchive;
    private boolean suppressTask;
    private ApplicationContext applicationContext;
    private GenerateUpgradeReportTimerTask generateUpgradeReportTimerTask;
    private UpgradeCpdiagHandler upgradeCpdiagHandler;
    private DomainMigrateSvc domainMigrateSvc;
    /**
     * Boxed, so it stays null until setIsSmcBackup is called. Unboxing the result of
     * getIsSmcBackup into a boolean before then throws NullPointerException.
     */
    private Boolean smcBackup;
    private PsqlUtils psqlUtils;
    /**
     * Primitive, so it defaults to false.
     */
    private boolean ignoreWarnings;


    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Returns this typed as ExportTaskRequest, while the inherited setters return
     * ParentExportTaskRequest. In a chain, call the setters declared here before any inherited
     * one, or cast back to reach them again.
     */
    public ExportTaskRequest setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        return this;
    }


    public boolean isLastRevision() {
        return lastRevision;
    }

    public ExportTaskRequest setLastRevision(boolean lastRevision) {
        this.lastRevision = lastRevision;
        return this;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    /**
     * Stored exactly as given. Nothing in this class joins the name with baseOutputDir or checks
     * either one for null or empty.
     */
    public ExportTaskRequest setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
        return this;
    }

    public String getBaseOutputDir() {
        return baseOutputDir;
    }

    public ExportTaskRequest setBaseOutputDir(String baseOutputDir) {
        this.baseOutputDir = baseOutputDir;
        return this;
    }

    public ExclusionClasses getExclusionClasses() {
        return exclusionClasses;
    }

    public ExportTaskRequest setExclusionClasses(ExclusionClasses exclusionClasses) {
        this.exclusionClasses = exclusionClasses;
        return this;
    }

    public UpgradeTaskListManager getUpgradeTaskListManager() {
        return upgradeTaskListManager;
    }

    public ExportTaskRequest setUpgradeTaskListManager(UpgradeTaskListManager upgradeTaskListManager) {
        this.upgradeTaskListManager = upgradeTaskListManager;
        return this;
    }
    public GenerateUpgradeReportTimerTask getGenerateUpgradeReportTimerTask() {
        return generateUpgradeReportTimerTask;
    }

    public ExportTaskRequest setGenerateUpgradeReportTimerTask(GenerateUpgradeReportTimerTask generateUpgradeReportTimerTask) {
        this.generateUpgradeReportTimerTask = generateUpgradeReportTimerTask;
        return this;
    }

    public UpgradeCpdiagHandler getUpgradeCpdiagHandler() {
        return upgradeCpdiagHandler;
    }

    public ExportTaskRequest setUpgradeCpdiagHandler(UpgradeCpdiagHandler upgradeCpdiagHandler) {
        this.upgradeCpdiagHandler = upgradeCpdiagHandler;
        return this;
    }

    /**
     * Returns the stored reference itself, which is null until setCandidateClasses is called.
     */
    public Set<Class<?>> getCandidateClasses() {
        return candidateClasses;
    }

    public ExportTaskRequest setCandidateClasses(Set<Class<?>> candidateClasses) {
        this.candidateClasses = candidateClasses;
        return this;
    }

    public MigrateExtraDataSvc getMigrateExtraDataSvc() {
        return migrateExtraDataSvc;
    }

    /**
     * Setters do no validation. Null is accepted and stored for every object field.
     */
    public ExportTaskRequest setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
        return this;
    }

    public MigrateUtilsSvc getMigrateUtilsSvc() {
        return migrateUtilsSvc;
    }

    public ExportTaskRequest setMigrateUtilsSvc(MigrateUtilsSvc migrateUtilsSvc) {
        this.migrateUtilsSvc = migrateUtilsSvc;
        return this;
    }


    public DomainMigrateSvc getDomainMigrateSvc() {
        return domainMigrateSvc;
    }

    public ExportTaskRequest setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
        return this;
    }

    /**
     * Returns the boxed value unchanged, including null when it was never set.
     */
    public Boolean getIsSmcBackup() { return smcBackup; }

    public ExportTaskRequest setIsSmcBackup(Boolean isSmcBackup) {
        this.smcBackup = isSmcBackup;
        return this;
    }

    public ExportDomainQueue getExportDomainQueue() {
        return exportDomainQueue;
    }

    public ExportTaskRequest setExportDomainQueue(ExportDomainQueue exportDomainQueue) {
        this.exportDomainQueue = exportDomainQueue;
        return this;
    }

    public UpgradeExportDiffFiler getUpgradeExportDiffFiler() {
        return upgradeExportDiffFiler;
    }

    public ExportTaskRequest setUpgradeExportDiffFiler(UpgradeExportDiffFiler upgradeExportDiffFiler) {
        this.upgradeExportDiffFiler = upgradeExportDiffFiler;
        return this;
    }

    public WorkSessionUtils getWorkSessionUtils() {
        return workSessionUtils;
    }

    public ExportTaskRequest setWorkSessionUtils(WorkSessionUtils workSessionUtils) {
        this.workSessionUtils = workSessionUtils;
        return this;
    }

    public IpsFlowManager getIpsFlowManager() {
        return ipsFlowManager;
    }

    public ExportTaskRequest setIpsFlowManager(IpsFlowManager ipsFlowManager) {
        this.ipsFlowManager = ipsFlowManager;
        return this;
    }

    public boolean isDoNotArchive() {
        return doNotArchive;
    }

    /**
     * Only stored here. The request itself never acts on this flag or on suppressTask.
     */
    public ExportTaskRequest setDoNotArchive(boolean doNotArchive) {
        this.doNotArchive = doNotArchive;
        return this;
    }

    public boolean isSuppressTask() {
        return suppressTask;
    }

    public ExportTaskRequest setSuppressTask(boolean suppressTask) {
        this.suppressTask = suppressTask;
        return this;
    }

    public PsqlUtils getPsqlUtils() {
        return psqlUtils;
    }

    public ExportTaskRequest setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
        return this;
    }

    public boolean isIgnoreWarnings() {
        return ignoreWarnings;
    }

    public ExportTaskRequest setIgnoreWarnings(boolean ignoreWarnings) {
        this.ignoreWarnings = ignoreWarnings;
        return this;
    }

    /**
     * Two requests are equal only when their runtime classes match and every compared field
     * matches. Each object field uses a null-safe test in which two nulls count as equal and null
     * against non-null does not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExportTaskRequest that = (ExportTaskRequest) o;

        if (lastRevision != that.lastRevision) return false;
        if (doNotArchive != that.doNotArchive) return false;
        if (applicationContext != null ? !applicationContext.equals(that.applicationContext) : that.applicationContext != null)
            return false;
        if (suppressTask != that.suppressTask) return false;
        if (outputFileName != null ? !outputFileName.equals(that.outputFileName) : that.outputFileName != null)
            return false;
        if (baseOutputDir != null ? !baseOutputDir.equals(that.baseOutputDir) : that.baseOutputDir != null)
            return false;
        // Parent fields are compared directly because they are protected in
        // ParentExportTaskRequest: versionIndependentInterface, taskExecutor, migrateUtils,
        // taskId, migrateArgs, and below them smart1Cloud, verifyAllServers and targetVersion.
        if (versionIndependentInterface != null ? !versionIndependentInterface.equals(that.versionIndependentInterface) : that.versionIndependentInterface != null)
            return false;
        if (taskExecutor != null ? !taskExecutor.equals(that.taskExecutor) : that.taskExecutor != null)
            return false;
        if (exclusionClasses != null ? !exclusionClasses.equals(that.exclusionClasses) : that.exclusionClasses != null)
            return false;
        if (upgradeTaskListManager != null ? !upgradeTaskListManager.equals(that.upgradeTaskListManager) : that.upgradeTaskListManager != null)
            return false;
        if (migrateUtils != null ? !migrateUtils.equals(that.migrateUtils) : that.migrateUtils != null) return false;
        if (migrateExtraDataSvc != null ? !migrateExtraDataSvc.equals(that.migrateExtraDataSvc) : that.migrateExtraDataSvc != null)
            return false;
        if (taskId != null ? !taskId.equals(that.taskId) : that.taskId != null) return false;
        if (candidateClasses != null ? !candidateClasses.equals(that.candidateClasses) : that.candidateClasses != null) return false;
        if (migrateArgs != null ? !migrateArgs.equals(that.migrateArgs) : that.migrateArgs != null) return false;

        // No check appears for exportDomainQueue, domainMigrateSvc, smcBackup, ignoreWarnings, the
        // report timer task, the cpdiag handler, or the parent's tarGzPath, verifyCPDiagHandler,
        // skipToolsCheckOnRemote and apiUpgrade. Requests that differ only in those fields are
        // equal.
        if (migrateUtilsSvc != null ? !migrateUtilsSvc.equals(that.migrateUtilsSvc) : that.migrateUtilsSvc != null)
            return false;
        if (upgradeExportDiffFiler != null ? !upgradeExportDiffFiler.equals(that.upgradeExportDiffFiler) : that.upgradeExportDiffFiler != null)
            return false;
        if (workSessionUtils != null ? !workSessionUtils.equals(that.workSessionUtils) : that.workSessionUtils != null)
            return false;
        if (ipsFlowManager != null ? !ipsFlowManager.equals(that.ipsFlowManager) : that.ipsFlowManager != null)
            return false;
        if ((psqlUtils != null ? !psqlUtils.equals(that.psqlUtils) : that.psqlUtils != null)
                && (upgradeStatsUtils != null ? !upgradeStatsUtils.equals(that.upgradeStatsUtils) : that.upgradeStatsUtils != null))
            return false;
        if (smart1Cloud != that.smart1Cloud) return false;
        if (verifyAllServers != that.verifyAllServers) return false;
        // Reached only when every earlier check has passed, so the targetVersion comparison alone
        // decides the result.
        return targetVersion != null ? targetVersion.equals(that.targetVersion) : that.targetVersion == null;
    }

    @Override
    public int hashCode() {
        // Builds the hash as a base-31 polynomial over the fields in a fixed order, using 0 for a
        // null field. For example, with outputFileName null and baseOutputDir hashing to 7, the
        // first two steps give 0 and then 31*0+7 = 7.
        int result = outputFileName != null ? outputFileName.hashCode() : 0;
        result = 31 * result + (baseOutputDir != null ? baseOutputDir.hashCode() : 0);
        result = 31 * result + (versionIndependentInterface != null ? versionIndependentInterface.hashCode() : 0);
        result = 31 * result + (taskExecutor != null ? taskExecutor.hashCode() : 0);
        result = 31 * result + (exclusionClasses != null ? exclusionClasses.hashCode() : 0);
        result = 31 * result + (upgradeTaskListManager != null ? upgradeTaskListManager.hashCode() : 0);
        result = 31 * result + (migrateUtils != null ? migrateUtils.hashCode() : 0);
        result = 31 * result + (migrateExtraDataSvc != null ? migrateExtraDataSvc.hashCode() : 0);
        result = 31 * result + (taskId != null ? taskId.hashCode() : 0);
        result = 31 * result + (candidateClasses != null ? candidateClasses.hashCode() : 0);
        result = 31 * result + (migrateArgs != null ? migrateArgs.hashCode() : 0);
        result = 31 * result + (migrateUtilsSvc != null ? migrateUtilsSvc.hashCode() : 0);
        result = 31 * result + (upgradeExportDiffFiler != null ? upgradeExportDiffFiler.hashCode() : 0);
        result = 31 * result + (workSessionUtils != null ? workSessionUtils.hashCode() : 0);
        result = 31 * result + (ipsFlowManager != null ? ipsFlowManager.hashCode() : 0);
        // Each boolean contributes 1 for true and 0 for false, so flipping lastRevision alone
        // changes the running value by exactly 1 at this step.
        result = 31 * result + (lastRevision ? 1 : 0);
        result = 31 * result + (doNotArchive ? 1 : 0);
        result = 31 * result + (targetVersion != null ? targetVersion.hashCode() : 0);
        result = 31 * result + (suppressTask ? 1 : 0);
        result = 31 * result + (applicationContext != null ? applicationContext.hashCode() : 0);
        result = 31 * result + (psqlUtils != null ? psqlUtils.hashCode() : 0);
        result = 31 * result + (upgradeStatsUtils != null ? upgradeStatsUtils.hashCode() : 0);
        result = 31 * result + (smart1Cloud ? 1 : 0);
        result = 31 * result + (verifyAllServers ? 1 : 0);
        // Int arithmetic wraps on overflow without error, so the result may be negative.
        return result;
    }
}
