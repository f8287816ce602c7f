/*
 * Holds per-import state for the APPI domain. It extends the generic environment with the
 * applications recorded before import, the installed and export release strings, and the flag
 * saying whether the export is newer. AppiBeforeDomainImport sets all four fields, while
 * AppUpdateConfigUpgradeRule and AppiAfterDomainImport only read them.
 */
package com.velrino.management.access.upgrade_import;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;

import java.util.List;
import java.util.Map;

public class AppiDomainUpgradeEnvironment extends UpgradeEnvironmentForDomain
{
	/**
	 * Stores the list object passed to the setter as is, and stays null until it is set.
	 */
	private List<CPUUID> existingAppsList;
	/**
	 * Defaults to false, so readers see "no upgrade" until the pre-import rule computes it.
	 */
	boolean upgradeAppiVersion;
	String existingAppiVersion;
	String exportAppiVersion;

	public AppiDomainUpgradeEnvironment(Map<CPUUID, String> folderUidMapInExport, Map<String, CPUUID> folderNameMapInCurrDb)
	{
		super(folderUidMapInExport, folderNameMapInCurrDb);
	}

	public List<CPUUID> getExistingAppsList()
	{
		return existingAppsList;
	}

	public void setExistingAppsList(List<CPUUID> existingAppsList)
	{
		this.existingAppsList = existingAppsList;
	}

	public String getExistingAppiVersion()
	{
		return existingAppiVersion;
	}

	public void setExistingAppiVersion(String existingAppiVersion)
	{
		this.existingAppiVersion = existingAppiVersion;
	}

	public String getExportAppiVersion()
	{
		return exportAppiVersion;
	}

	public void setExportAppiVersion(String exportAppiVersion)
	{
		this.exportAppiVersion = exportAppiVersion;
	}

	public boolean isUpgradeAppiVersion()
	{
		return upgradeAppiVersion;
	}

	public void setUpgradeAppiVersion(boolean upgradeAppiVersion)
	{
		this.upgradeAppiVersion = upgradeAppiVersion;
	}
}
