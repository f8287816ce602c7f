/*
 * Persisted system entity that records, for one MDS, domain and legacy domain server, whether that
 * server has been upgraded. The class annotations store it in the database, include it in the CRUD
 * audit log, and set its read and write permissions to no_permissions. They also register an
 * on-update trigger bean that runs in the BEFORE_END phase and is not run during upgrade. Two
 * named JPQL queries look up records either by all three ids or by the legacy server alone.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.annotations.objcrud.ObjCrudTriggers;
import com.velrino.management.coresvc.annotations.objcrud.OnUpdateTrigger;
import com.velrino.management.dle.annotations.AuditLogObjectCrudOperations;
import com.velrino.management.dle.annotations.DleType;
import com.velrino.management.dle.annotations.ObjectStoreAccessPermission;
import com.velrino.management.dle.annotations.SystemObject;
import com.velrino.management.dle.annotations.dle_extender.ClassExtended;
import com.velrino.management.dlecommon.ngm_api.DleObject;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@DleType(
        readPermission = "no_permissions",
        writePermission = "no_permissions",
        auditLogObjectCrudOperations = true,        // Include this object into CRUD audit log
        storedInDataBase = true,
        systemObject = true)
@ObjCrudTriggers(onUpdateTriggers = @OnUpdateTrigger(        // Installing OnUpdate trigger
        handlerBeanClass = "com.velrino.management.upgrade.base.DomainServerUpgradeStatusTrigger", // Here is the bean reference
        updatePhase = ObjectCrudSvc.UpdatePhase.BEFORE_END,         // Here we set the phase
        upgradeBehavior = ObjectCrudSvc.UpgradeBehavior.DO_NOT_RUN  // Disable upgrade
))
@NamedQueries({
        // Each query string is built by concatenation, so its placeholders come out as :MDS_ID,
        // :DOMAIN_ID and :LEGACY_SERVER_ID. The queries also name the properties mds, domain and
        // legacyDomainServer, so renaming those fields or their accessors requires changing these
        // strings too.
        @NamedQuery(
                name = DomainServerUpgradeStatus.getDomainServerUpgradeStatusByDomainMdsAndLegacyServer,
                query = "select d from DomainServerUpgradeStatus d where d.mds =:" + DomainServerUpgradeStatus.MDS_PARAM + " and d.domain=:" + DomainServerUpgradeStatus.DOMAINID_PARAM + " and d.legacyDomainServer=:" + DomainServerUpgradeStatus.LEGACY_SERVER_PARAM + " "
        ),
        @NamedQuery(
                name = DomainServerUpgradeStatus.getDomainServerUpgradeStatusByLegacyServer,
                query = "select d from DomainServerUpgradeStatus d where d.legacyDomainServer=:" + DomainServerUpgradeStatus.LEGACY_SERVER_PARAM + " "
        ),
})
@XmlRootElement
@XmlType(name = "DomainServerUpgradeStatus")
@XmlAccessorType(XmlAccessType.PROPERTY)
@Entity
@SystemObject
@AuditLogObjectCrudOperations(true)
@ObjectStoreAccessPermission(
        readPermission = "no_permissions",
        writePermission = "no_permissions")
@ClassExtended
public class DomainServerUpgradeStatus extends DleObject implements Serializable {
    // These values are the placeholder names inside the named queries, and callers must bind
    // parameters under exactly these names.
    public final static String MDS_PARAM = "MDS_ID";
    public final static String DOMAINID_PARAM = "DOMAIN_ID";
    public final static String LEGACY_SERVER_PARAM = "LEGACY_SERVER_ID";
    // The value is the registered named-query name, and callers look the query up by this string.
    public final static String getDomainServerUpgradeStatusByDomainMdsAndLegacyServer = "getDomainServerUpgradeStatusByDomainMdsAndLegacyServer";
    public final static String getDomainServerUpgradeStatusByLegacyServer = "getDomainServerUpgradeStatusByLegacyServer";
    private CPUUID mds;
    private CPUUID domain;
    private CPUUID legacyDomainServer;
    // A primitive field, so a new instance starts as not upgraded.
    private boolean upgraded;

    public CPUUID getMds() {
        return mds;
    }

    public void setMds(CPUUID mds) {
        this.mds = mds;
    }

    public CPUUID getDomain() {
        return domain;
    }

    public void setDomain(CPUUID domain) {
        this.domain = domain;
    }

    public boolean isUpgraded() {
        return upgraded;
    }

    public void setUpgraded(boolean upgraded) {
        this.upgraded = upgraded;
    }

    public CPUUID getLegacyDomainServer() {
        return legacyDomainServer;
    }

    public void setLegacyDomainServer(CPUUID legacyDomainServer) {
        this.legacyDomainServer = legacyDomainServer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can compare equal. It also requires DleObject's
        // equals to hold before comparing this class's four fields.
        if (!(o instanceof DomainServerUpgradeStatus)) return false;
        if (!super.equals(o)) return false;
        DomainServerUpgradeStatus that = (DomainServerUpgradeStatus) o;
        if (upgraded != that.upgraded) return false;
        if (domain != null ? !domain.equals(that.domain) : that.domain != null) return false;
        if (legacyDomainServer != null ? !legacyDomainServer.equals(that.legacyDomainServer) : that.legacyDomainServer != null)
            return false;
        if (mds != null ? !mds.equals(that.mds) : that.mds != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from DleObject's hash so the result stays consistent with equals, which checks
        // the superclass too; upgraded adds 1 when true and 0 when false.
        int result = super.hashCode();
        result = 31 * result + (mds != null ? mds.hashCode() : 0);
        result = 31 * result + (domain != null ? domain.hashCode() : 0);
        result = 31 * result + (legacyDomainServer != null ? legacyDomainServer.hashCode() : 0);
        result = 31 * result + (upgraded ? 1 : 0);
        return result;
    }
}
