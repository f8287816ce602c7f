/*
 * Request for a verification task. It adds a verification provider and a standalone flag to the
 * parent's shared fields, and its setters return this request for chaining.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.management.upgrade.common.verify.UpgradeVerificationProvider;

import java.util.Objects;

public class ExportVerificationTaskRequest extends ParentExportTaskRequest {


    private UpgradeVerificationProvider upgradeVerificationProvider;
    /**
     * Boxed, so it is null until set, and unboxing it before then throws NullPointerException.
     */
    private Boolean standaloneVerify;


    public UpgradeVerificationProvider getUpgradeVerificationProvider() {
        return upgradeVerificationProvider;
    }

    public ExportVerificationTaskRequest setUpgradeVerificationProvider(UpgradeVerificationProvider upgradeVerificationProvider) {
        this.upgradeVerificationProvider = upgradeVerificationProvider;
        return this;
    }

    public Boolean getStandaloneVerify() {
        return standaloneVerify;
    }

    public ExportVerificationTaskRequest setStandaloneVerify(Boolean stanadaloneVerify) {
        this.standaloneVerify = stanadaloneVerify;
        return this;
    }

    /**
     * Requires the exact same runtime class. It compares the two parent booleans with == and
     * everything else with null-safe Objects.equals, including tarGzPath and verifyCPDiagHandler.
     * taskExecutor, skipToolsCheckOnRemote and apiUpgrade take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExportVerificationTaskRequest that = (ExportVerificationTaskRequest) o;
        return smart1Cloud == that.smart1Cloud && verifyAllServers == that.verifyAllServers && Objects.equals(versionIndependentInterface, that.versionIndependentInterface) && Objects.equals(taskId, that.taskId) && Objects.equals(targetVersion, that.targetVersion) && Objects.equals(migrateUtils, that.migrateUtils) && Objects.equals(upgradeVerificationProvider, that.upgradeVerificationProvider) && Objects.equals(upgradeStatsUtils, that.upgradeStatsUtils) && Objects.equals(standaloneVerify, that.standaloneVerify) && Objects.equals(verifyCPDiagHandler, that.verifyCPDiagHandler) && Objects.equals(migrateArgs, that.migrateArgs) && Objects.equals(tarGzPath, that.tarGzPath);
    }

    /**
     * Hashes the same twelve values that equals compares, so equal requests always get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(versionIndependentInterface,taskId, targetVersion, migrateUtils, upgradeVerificationProvider,upgradeStatsUtils, standaloneVerify, verifyCPDiagHandler,migrateArgs, tarGzPath, smart1Cloud, verifyAllServers);
    }
}
