/*
 * Plain bean for the JSON arguments of an SMC backup import, filled through its setters. Its seven
 * keys are a subset of those of the domain import parameters, lacking restore, startFwm,
 * enableCloudSharing and optionalParams; absent strings stay null and an absent validationsOnly
 * stays false.
 */
package com.velrino.management.upgrade.base.internal;

/**
 * JSON parameters of an import of an SMC backup from an export archive.
 */
public class MigrateImportSMCBackupFromTarAsyncParams {

    private boolean validationsOnly;
    private String tarFile;
    private String domainName;
    private String serverName;
    private String serverIp;
    private String migrateArgs;
    /**
     * The task id is kept as text, null when not given.
     */
    private String taskId;

    public boolean isValidationsOnly() {
        return validationsOnly;
    }

    public void setValidationsOnly(boolean validationsOnly) {
        this.validationsOnly = validationsOnly;
    }

    public String getTarFile() {
        return tarFile;
    }

    public void setTarFile(String tarFile) {
        this.tarFile = tarFile;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getMigrateArgs() {
        return migrateArgs;
    }

    public void setMigrateArgs(String migrateArgs) {
        this.migrateArgs = migrateArgs;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
