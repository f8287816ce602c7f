/*
 * Plain bean that Jackson fills through its setters from the JSON arguments of a domain export,
 * each key going to the field of the same name. A key that is missing leaves its field at the Java
 * default, null for the strings and false for the booleans, so callers must test the string fields
 * before they convert them to ids.
 */
package com.velrino.management.upgrade.base.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON parameters of a domain export. The same JSON is read again, key by key, by the multi-domain
 * export, so keys that only that reader knows are ignored here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportDomainFromServerParams {

    /**
     * The domain id travels as text and stays null when the key is absent.
     */
    private String domainId;
    private boolean lastRevision;
    private String outputFileName;
    private String migrateArgs;
    private String targetVersion;
    /**
     * The revision bounds are text as well, and either one may be missing from the JSON.
     */
    private String fromRevision;
    private String toRevision;
    /**
     * An absent key reads as false, not as an error.
     */
    private boolean fullExport;
    private boolean allowVsx;
    /**
     * The task id is kept as text and is null when the JSON gives none.
     */
    private String taskId;

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public boolean isLastRevision() {
        return lastRevision;
    }

    public void setLastRevision(boolean lastRevision) {
        this.lastRevision = lastRevision;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public String getMigrateArgs() {
        return migrateArgs;
    }

    public void setMigrateArgs(String migrateArgs) {
        this.migrateArgs = migrateArgs;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public String getFromRevision() {
        return fromRevision;
    }

    public void setFromRevision(String fromRevision) {
        this.fromRevision = fromRevision;
    }

    public String getToRevision() {
        return toRevision;
    }

    public void setToRevision(String toRevision) {
        this.toRevision = toRevision;
    }

    public boolean isFullExport() {
        return fullExport;
    }

    public void setFullExport(boolean fullExport) {
        this.fullExport = fullExport;
    }

    public boolean isAllowVsx() {
        return allowVsx;
    }

    public void setAllowVsx(boolean allowVsx) {
        this.allowVsx = allowVsx;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
