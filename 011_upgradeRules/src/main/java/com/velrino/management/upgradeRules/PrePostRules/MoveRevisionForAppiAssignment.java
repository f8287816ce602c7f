/*
 * Post-revision upgrade step whose apply returns UPGRADE for every environment and changes no
 * objects.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.coresvc.GlobalDomainAssignmentSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class MoveRevisionForAppiAssignment implements UpgradeRulePrePost {

    /**
     * Dependencies are injected through the setters below.
     */
    private MigrateExtraDataSvc migrateExtraDataSvc;
    private GlobalDomainAssignmentSvc globalDomainAssignmentSvc;
    private ObjectCrudSvc objectCrudSvc;

    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) { this.migrateExtraDataSvc = migrateExtraDataSvc; }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setGlobalDomainAssignmentSvc(GlobalDomainAssignmentSvc globalDomainAssignmentSvc) {
        this.globalDomainAssignmentSvc = globalDomainAssignmentSvc;
    }

    /**
     * Returns UPGRADE without reading the environment or calling any service, so running it has no
     * effect on data.
     */
    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {

        return UpgradeRuleAction.UPGRADE;

    }
}
