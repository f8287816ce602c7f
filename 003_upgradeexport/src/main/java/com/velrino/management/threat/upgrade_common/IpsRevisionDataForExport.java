package com.velrino.management.threat.upgrade_common;

import com.velrino.infrastructure.types.CPUUID;

/**
 * What the export records for each exported IPS work session: the version of its IPS package, where the
 * package is in the export (none for the silent package) and the kind of package.
 */
public class IpsRevisionDataForExport {

    private CPUUID workSessionId;
    private int ipsVersion;
    private String filePath;
    private IpsExportPackageType ipsPackageType;

    public CPUUID getWorkSessionId() {
        return workSessionId;
    }

    public void setWorkSessionId(CPUUID workSessionId) {
        this.workSessionId = workSessionId;
    }

    public int getIpsVersion() {
        return ipsVersion;
    }

    public void setIpsVersion(int ipsVersion) {
        this.ipsVersion = ipsVersion;
    }

    /**
     * @return the path of the package relative to the export root, or null for the silent package
     */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public IpsExportPackageType getIpsPackageType() {
        return ipsPackageType;
    }

    public void setIpsPackageType(IpsExportPackageType ipsPackageType) {
        this.ipsPackageType = ipsPackageType;
    }
}
