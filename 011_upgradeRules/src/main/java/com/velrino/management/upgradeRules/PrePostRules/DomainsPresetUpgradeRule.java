/*
 * Post-revision rule that acts only for the global domain, where it writes the domain preset
 * records to the database through partialAssignmentDomainsMgrSvc. Outside the first work session,
 * the validation service's batch mode is finished before that write and started again after it.
 * For every other domain the rule returns UPGRADE at once.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ngm_api.ValidationsSvc;
import com.velrino.management.dleserver.coresvc.internal.PartialAssignmentDomainsMgrSvcImpl;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class DomainsPresetUpgradeRule implements UpgradeRulePrePost
{
	private MigrateExtraDataSvc migrateExtraDataSvc;
	private ObjectCrudSvc objectCrudSvc;
	private ValidationsSvc validationsSvc;
	private PartialAssignmentDomainsMgrSvcImpl partialAssignmentDomainsMgrSvc;

	public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
		this.migrateExtraDataSvc = migrateExtraDataSvc;
	}
	
	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
		this.objectCrudSvc = objectCrudSvc;
	}
	
	public void setValidationsSvc(ValidationsSvc validationsSvc) {
		this.validationsSvc = validationsSvc;
	}
	
	public void setPartialAssignmentDomainsMgrSvc(PartialAssignmentDomainsMgrSvcImpl partialAssignmentDomainsMgrSvc) {
		this.partialAssignmentDomainsMgrSvc = partialAssignmentDomainsMgrSvc;
	}
	
	@Override
	public UpgradeRuleAction apply(UpgradeEnvironment upEnv) {

		// The domain check comes first, so in other domains no environment lookup and no
		// batch-mode change happens.
		if (!ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(upEnv.getCurrDomain())) {
			return UpgradeRuleAction.UPGRADE;
		}
		
		// The flag is read from the environment for this domain and the current work session.
		boolean firstWorkSession = upEnv.getUpgradeEnvironmentForDomainAndRevision(
				upEnv.getCurrDomain(), upEnv.getCurrWorkSession()).isFirstWorkSession();
		
		if (!firstWorkSession) {
			// batch mode is suspended while the preset records are written
			validationsSvc.finishOperationBatchMode(); 
		}
		
		// Runs for the global domain in every work session; only the batch-mode handling around it
		// depends on firstWorkSession.
		partialAssignmentDomainsMgrSvc.updateDomainsPresetRecordsToDB();

		// Uses the same condition as the finish call, so batch mode is restarted only when it was
		// finished, and in the first work session neither call is made.
		if (!firstWorkSession) {
			validationsSvc.startOperationBatchMode();
		}
		
		return UpgradeRuleAction.UPGRADE;
	}
}
