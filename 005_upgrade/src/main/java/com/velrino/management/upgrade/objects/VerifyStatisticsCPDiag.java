/*
 * Builds one diagnostics row for a pre-export or pre-import verification run. Each annotated
 * getter feeds the column named in its annotation, and most of them read from the shared
 * statistics object. The operation kind picks which success figure the row reports, and the row is
 * fixed at construction, including its creation time.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.management.coresvc.cpdiag.CPDiagColumnName;
import com.velrino.management.coresvc.cpdiag.CPDiagTableClass;
import com.velrino.management.coresvc.cpdiag.TableName;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A diagnostics row of a pre-upgrade verification run, with the codes of the verifications of the
 * target version.
 */
public class VerifyStatisticsCPDiag implements CPDiagTableClass {

    public enum OperationName {
        PreExportVerification,
        PreImportVerification
    }

    /**
     * Public field read by getFileName; XmlTransient on that getter keeps the name out of XML
     * binding.
     */
    public final String fileName = "upgradeVerifications.xml";

    private final String tableName = "upgrade_verifications_table";

    private final UpgradeStatsData stats;
    private final OperationName operationName;
    private final Map<String, String> verificationCodes;
    private final long creationTime;

    public VerifyStatisticsCPDiag(UpgradeStatsData stats, OperationName operationName, Map<String, String> verificationCodes) {
        this.stats = stats;
        this.operationName = operationName;
        this.verificationCodes = verificationCodes;
        // Epoch seconds, truncated: 1700000000999 ms gives 1700000000.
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
        return operationName.name();
    }

    @CPDiagColumnName(name = "upgrade_id")
    public String getUpgradeId() {
        return stats.getUpgradeId();
    }

    @CPDiagColumnName(name = "source_version")
    public String getSourceVersion() {
        return stats.getSourceVersion();
    }

    @CPDiagColumnName(name = "target_version")
    public String getTargetVersion() {
        return stats.getTargetVersion();
    }

    @CPDiagColumnName(name = "verifications_succeeded")
    public String getVerificationsSucceeded() {
        // Only PreExportVerification reads the export figure; PreImportVerification, the only
        // other value, reads the import one.
        return operationName == OperationName.PreExportVerification
                ? stats.getExportVerificationsSucceeded() : stats.getImportVerificationsSucceeded();
    }

    @CPDiagColumnName(name = "verification_codes")
    public String getVerificationCodes() {
        // A null map gives a null column; otherwise the column holds Map.toString, for example
        // {A=1, B=2} for two entries, in the map's own order.
        return verificationCodes == null ? null : verificationCodes.toString();
    }
}
