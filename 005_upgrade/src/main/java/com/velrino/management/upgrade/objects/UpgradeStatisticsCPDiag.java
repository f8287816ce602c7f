/*
 * Presents one UpgradeStatsData as a row of a diagnostics table: annotated getters name the table
 * and each column. Every column except creation time and operation name is read straight from the
 * wrapped statistics at the moment the getter is called. The operation name decides which success
 * flag fills the succeeded column.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.management.coresvc.cpdiag.CPDiagColumnName;
import com.velrino.management.coresvc.cpdiag.CPDiagTableClass;
import com.velrino.management.coresvc.cpdiag.TableName;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A diagnostics row made of the upgrade statistics of the whole machine or of one domain.
 */
public class UpgradeStatisticsCPDiag implements CPDiagTableClass {

    public enum OperationName {
        ExportInfoAllDomains,
        ExportInfoPerDomain,
        ImportInfoAllDomains,
        ImportInfoPerDomain
    }

    public final String fileName = "upgradeStatistics.xml";

    private final String tableName = "upgrade_statistics_table";

    private final UpgradeStatsData stats;
    private final OperationName operationName;
    private final long creationTime;

    /**
     * stats must not be null, since every statistics column getter dereferences it. It is held,
     * not copied, so changes made to stats after construction show up in the row.
     */
    public UpgradeStatisticsCPDiag(UpgradeStatsData stats, OperationName operationName) {
        this.stats = stats;
        this.operationName = operationName;
        // Whole seconds since the epoch, fixed at construction, for instance 12345678 ms becomes
        // 12345.
        this.creationTime = System.currentTimeMillis() / 1000;
    }

    @XmlTransient
    public String getFileName() {
        return fileName;
    }

    @TableName
    public String getTableName() {
        return tableName;
    }

    @CPDiagColumnName(name = "creation_time")
    public long getCreationTime() {
        return creationTime;
    }

    @CPDiagColumnName(name = "operation_name")
    public String getOperationName() {
        // The column holds the constant's name, for instance "ImportInfoPerDomain".
        return operationName.name();
    }

    @CPDiagColumnName(name = "upgrade_id")
    public String getUpgradeId() {
        return stats.getUpgradeId();
    }

    @CPDiagColumnName(name = "domain_id")
    public String getDomainId() {
        return stats.getDomainId();
    }

    @CPDiagColumnName(name = "domain_name")
    public String getDomainName() {
        return stats.getDomainName();
    }

    @CPDiagColumnName(name = "source_version")
    public String getSourceVersion() {
        return stats.getSourceVersion();
    }

    @CPDiagColumnName(name = "target_version")
    public String getTargetVersion() {
        return stats.getTargetVersion();
    }

    @CPDiagColumnName(name = "machine_type")
    public String getMachineType() {
        return stats.getMachineType();
    }

    @CPDiagColumnName(name = "status")
    public String getStatus() {
        return stats.getStatus();
    }

    @CPDiagColumnName(name = "succeeded")
    public boolean isSucceeded() {
        // The two export operations report exportSucceeded and the two import operations report
        // importSucceeded, so ExportInfoPerDomain yields stats.isExportSucceeded() and
        // ImportInfoAllDomains yields stats.isImportSucceeded().
        return operationName == OperationName.ExportInfoAllDomains || operationName == OperationName.ExportInfoPerDomain
                ? stats.isExportSucceeded() : stats.isImportSucceeded();
    }

    @CPDiagColumnName(name = "objects_num")
    public int getObjectsNum() {
        return stats.getObjectsNum();
    }

    @CPDiagColumnName(name = "revisions_num")
    public int getRevisionsNum() {
        return stats.getRevisionsNum();
    }
}
