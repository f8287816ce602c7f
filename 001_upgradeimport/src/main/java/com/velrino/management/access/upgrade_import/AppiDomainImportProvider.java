/*
 * Plugs the APPI domain into the import flow. init registers this provider for APPI_DOMAIN through
 * upgradeDomainSvc, which therefore must be injected first. createUpgradeEnvironmentForDomain
 * turns the generic per-domain environment into an AppiDomainUpgradeEnvironment that keeps the
 * same two folder maps, and this is the type the APPI rules cast to.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.upgrade.itf.ImportDomainProvider;
import com.velrino.management.upgrade.itf.UpgradeDomainSvc;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;

public class AppiDomainImportProvider implements ImportDomainProvider
{
	private UpgradeDomainSvc upgradeDomainSvc;

	public void setUpgradeDomainSvc(UpgradeDomainSvc upgradeDomainSvc)
	{
		this.upgradeDomainSvc = upgradeDomainSvc;
	}

	@Override
	public void init()
	{
		upgradeDomainSvc.registerImportDomainProvider(Domains.APPI_DOMAIN, this);
	}

	@Override
	public UpgradeEnvironmentForDomain createUpgradeEnvironmentForDomain(UpgradeEnvironmentForDomain upgradeEnvironmentForDomain)
	{
		return new AppiDomainUpgradeEnvironment(upgradeEnvironmentForDomain.getFoldersMapFromExport(), upgradeEnvironmentForDomain.getFoldersMapInCurrDb());
	}

	@Override
	public boolean shouldImportWorkSession(CPUUID currUid, CPUUID exportUid, UpgradeEnvironment upgradeCtx)
	{
		// Every work session is imported, whatever the current and export UIDs are.
		return true;
	}
}
