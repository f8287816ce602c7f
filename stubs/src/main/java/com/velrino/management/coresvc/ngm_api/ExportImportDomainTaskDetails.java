/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

/** Details of a domain export or import task: the file it wrote or read. */
public class ExportImportDomainTaskDetails extends UpgradeTaskDetails {

    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
