/*
 * Persistent record, kept in sync across HA peers, that pairs a rule id with the set of version
 * numbers stored for it. It is exposed to XML as the ruleId and versions elements. A single named
 * query returns every row, and equality and hashing include the inherited state plus both fields.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dle.annotations.HaSync;
import com.velrino.management.dle.annotations.ObjectStoreAccessPermission;
import com.velrino.management.dle.annotations.dle_extender.ClassExtended;
import com.velrino.management.object_store.entities.NonOsObject;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Named query names share one scope across the persistence unit, and this one has no class prefix,
 * so it must not clash with any other query name.
 */
@NamedQuery(name = UpgradeRuleData.GetAllUpgradeRuleData, query = "select u from UpgradeRuleData u")
@ObjectStoreAccessPermission(readPermission = "no_permissions", writePermission = "no_permissions")
@Entity
@HaSync(fullSyncHandler = "com.velrino.management.dleserver.coresvc.internal.ha.SystemOnlyNonOsFullSyncHandler")
@XmlType(name = "upgradeRuleData")
@XmlRootElement
@ClassExtended
public class UpgradeRuleData extends NonOsObject implements Serializable {
    /**
     * Marked as a required element on the XML side through the getter annotation.
     */
    private CPUUID ruleId;
    /**
     * Being a set, a version number can appear only once. In XML it appears under the element name
     * "versions", not the property name.
     */
    private Set<Integer> ruleVersions;

    public static final String GetAllUpgradeRuleData = "GetAllUpgradeRuleData";
    static final long serialVersionUID = 6166661465183615566L;

    /**
     * Gets rule id.
     *
     * @return the rule id
     */
    @XmlElement(name = "ruleId", required = true)
    public CPUUID getRuleId() {
        return ruleId;
    }

    /**
     * Sets rule id.
     *
     * @param ruleId the rule id
     */
    public void setRuleId(CPUUID ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * Gets rule versions.
     *
     * @return the rule versions
     */
    @XmlElement(name = "versions")
    public Set<Integer> getRuleVersions() {
        return ruleVersions;
    }

    /**
     * Sets rule versions.
     *
     * @param ruleVersions the rule versions
     */
    public void setRuleVersions(Set<Integer> ruleVersions) {
        this.ruleVersions = ruleVersions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpgradeRuleData)) return false;
        // The superclass state must match before rule id and versions are compared.
        if (!super.equals(o)) return false;

        UpgradeRuleData that = (UpgradeRuleData) o;

        if (ruleId != null ? !ruleId.equals(that.ruleId) : that.ruleId != null) return false;
        if (ruleVersions != null ? !ruleVersions.equals(that.ruleVersions) : that.ruleVersions != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash to stay consistent with equals. For example, a super
        // hash of 1 with both fields null gives 31 and then 961.
        int result = super.hashCode();
        result = 31 * result + (ruleId != null ? ruleId.hashCode() : 0);
        result = 31 * result + (ruleVersions != null ? ruleVersions.hashCode() : 0);
        return result;
    }
}
