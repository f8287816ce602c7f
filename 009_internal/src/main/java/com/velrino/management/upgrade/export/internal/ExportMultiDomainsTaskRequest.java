/*
 * Carries the domain ids and the verification provider for a multi-domain export, on top of the
 * fields of ExportTaskRequest. Its setters return this so calls can be chained, and equality and
 * hashing also take in the superclass state.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationProvider;

import java.util.List;
import java.util.Objects;

public class ExportMultiDomainsTaskRequest extends ExportTaskRequest {
    private List<CPUUID> domains;
    private UpgradeVerificationProvider upgradeVerificationProvider;

    public List<CPUUID> getDomains() {
        return domains;
    }

    public ExportMultiDomainsTaskRequest setDomains(List<CPUUID> domains) {
        this.domains = domains;
        return this;
    }

    public UpgradeVerificationProvider getUpgradeVerificationProvider() {
        return upgradeVerificationProvider;
    }

    public ExportMultiDomainsTaskRequest setUpgradeVerificationProvider(UpgradeVerificationProvider upgradeVerificationProvider) {
        this.upgradeVerificationProvider = upgradeVerificationProvider;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals an
        // ExportMultiDomainsTaskRequest, even with the same field values.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ExportMultiDomainsTaskRequest that = (ExportMultiDomainsTaskRequest) o;
        return Objects.equals(domains, that.domains) &&
                Objects.equals(upgradeVerificationProvider, that.upgradeVerificationProvider);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), domains, upgradeVerificationProvider);
    }
}
