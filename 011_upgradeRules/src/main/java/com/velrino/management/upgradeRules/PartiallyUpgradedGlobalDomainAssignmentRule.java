package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.mgmt_blade.objects.GlobalDomainAssignment;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rule checks whether a GlobalDomainAssignment object should be added to the Partially Upgraded objects table.
 * The GlobalDomainAssignment object is not added when Multi Domain is not activated and the assignment is in the Global Domain.
 * During migration, only an assignment of the source domain (or any assignment when a domain is cloned) is added,
 * after its assigned domain is changed to the target domain.
 * The relevant domain for the GlobalDomainAssignment sent to the method of updating Partially Upgraded objects Utils is:
 * - The domain that the GlobalDomainAssignment currently belongs to.
 * In all cases the rule returns SKIP.
 */
@Infrastructure
public class PartiallyUpgradedGlobalDomainAssignmentRule implements UpgradeRule
{

    private PartiallyUpgradedUtils partiallyUpgradedUtils;

    private ServerConfiguration serverConfiguration;

    private DomainMigrateSvc domainMigrateSvc;

    private DomainMigrateSvcEx domainMigrateSvcEx;

    public UpgradeRuleAction apply(Object object, UpgradeEnvironment upgradeEnv)
    {
        GlobalDomainAssignment globalDomainAssignment = (GlobalDomainAssignment)object;

        //In case multi domain is not activated and the Global Domain Assignment is in the Global Domain,
        //the object is not added to the table.
        if (!serverConfiguration.isMultiDomain() && globalDomainAssignment.getAssignedDomain().equals(ObjectsConstants.Domains.GLOBAL_DOMAIN))
        {
            return UpgradeRuleAction.SKIP;
        }

        Set<CPUUID> relevantDomains = new HashSet<>();

        //During migration, the GlobalDomainAssignment domain assignment is changed to the target domain
        if (domainMigrateSvcEx.getDomainDuringMigrate() != null)
        {
            //An assignment of a domain other than the source domain is not added, unless the domain is cloned.
            if (domainMigrateSvc.getDomainIdMigrateFrom().equals(globalDomainAssignment.getAssignedDomain()) || domainMigrateSvc.isCloneDomain())
            {
                globalDomainAssignment.setAssignedDomain(domainMigrateSvc.getDomainIdMigrateTo());
            }
            else
            {
                return UpgradeRuleAction.SKIP;
            }
        }

        relevantDomains.add(globalDomainAssignment.getAssignedDomain());
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(
            globalDomainAssignment.getObjId(), globalDomainAssignment.getClass().getCanonicalName(), globalDomainAssignment, relevantDomains);

        return UpgradeRuleAction.SKIP;
    }

    @Override
    public Class<?> appliesTo()
    {
        return GlobalDomainAssignment.class;
    }

    public Class target()
    {
        return appliesTo();
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils)
    {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration)
    {
        this.serverConfiguration = serverConfiguration;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc)
    {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx)
    {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }
}
