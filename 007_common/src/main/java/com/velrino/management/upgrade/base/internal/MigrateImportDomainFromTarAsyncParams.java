/*
 * Plain bean for the JSON arguments of this import, filled through its setters; absent booleans
 * stay false and absent strings stay null. Its keys are those of the SMC backup import parameters
 * plus restore, startFwm, enableCloudSharing and optionalParams, so one JSON layout can feed both
 * beans.
 */
package com.velrino.management.upgrade.base.internal;

/**
 * JSON parameters of a migrate-import of a domain from an export archive.
 */
public class MigrateImportDomainFromTarAsyncParams {

    /**
     * A boolean key missing from the JSON leaves false here, as it does for restore, startFwm and
     * enableCloudSharing.
     */
    private boolean validationsOnly;
    private String tarFile;
    private String domainName;
    private String serverName;
    private String serverIp;
    private String migrateArgs;
    private boolean restore;
    private boolean startFwm;
    /**
     * The task id is kept as text; it is null when the request names none.
     */
    private String taskId;
    private boolean enableCloudSharing;
    /**
     * Further parameters held as one string; this class only stores it and never splits or parses
     * it.
     */
    private String optionalParams;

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

    public boolean isRestore() {
        return restore;
    }

    public void setRestore(boolean restore) {
        this.restore = restore;
    }

    public boolean isStartFwm() {
        return startFwm;
    }

    public void setStartFwm(boolean startFwm) {
        this.startFwm = startFwm;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isEnableCloudSharing() {
        return enableCloudSharing;
    }

    public void setEnableCloudSharing(boolean enableCloudSharing) {
        this.enableCloudSharing = enableCloudSharing;
    }

    public String getOptionalParams() {
        return optionalParams;
    }

    public void setOptionalParams(String optionalParams) {
        this.optionalParams = optionalParams;
    }
}
