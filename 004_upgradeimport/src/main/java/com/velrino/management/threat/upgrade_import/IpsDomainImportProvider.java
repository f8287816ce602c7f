/*
 * Registers itself as the IPS domain's import provider, builds the IPS upgrade environment for
 * that domain, and decides for each work session whether it is imported. The three services arrive
 * through setters and must all be set before init or shouldImportWorkSession runs, because both
 * use them without null checks. A work session is left out only when the domain is IPS, a domain
 * import is under way, and the IPS database already holds a work session for the same package
 * version. Every other case returns true and only logs.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.threat.services.internal.IpsDomainManagementSvc;
import com.velrino.management.threat.upgrade_common.IpsRevisionDataForExport;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.ImportDomainProvider;
import com.velrino.management.upgrade.itf.UpgradeDomainSvc;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;

public class IpsDomainImportProvider implements ImportDomainProvider
{
	private static final CPLogger		      logger				  = new CPLogger(IpsDomainImportProvider.class);

	private UpgradeDomainSvc		      upgradeDomainSvc;
	private DomainMigrateSvcEx		      domainMigrateSvcEx;
	private IpsDomainManagementSvc		  ipsDomainManagementSvc;

	/**
	 * Built once at class load by passing each literal through scrambleChars and then
	 * unscrambleString; shouldImportWorkSession uses index 1 when a matching work session exists,
	 * 0 when none does, and 2 when the check does not apply.
	 */
	private static final String[]		  logMessages			  = {
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars("")),
		unscrambleString(scrambleChars(""))

	};

	public void setUpgradeDomainSvc(UpgradeDomainSvc upgradeDomainSvc)
	{
		this.upgradeDomainSvc = upgradeDomainSvc;
	}

	
	public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx)
	{
		this.domainMigrateSvcEx = domainMigrateSvcEx;
	}

	public void setIpsDomainManagementSvc(IpsDomainManagementSvc ipsDomainManagementSvc)
	{
		this.ipsDomainManagementSvc = ipsDomainManagementSvc;
	}

	/**
	 * Must run after setUpgradeDomainSvc, since a null service here throws NullPointerException
	 * and the provider is then never registered for the IPS domain.
	 */
	public void init()
	{
		upgradeDomainSvc.registerImportDomainProvider(Domains.IPS_DOMAIN, this);
	}

	@Override
	public UpgradeEnvironmentForDomain createUpgradeEnvironmentForDomain(UpgradeEnvironmentForDomain upgradeEnvironment)
	{
		// The MDS environment setting is cleared while the environment object is built and the
		// value returned by the setter is put back afterwards, so the constructor runs with no MDS
		// environment set.
		String oldEnv = CpRegistry.setMdsEnv(null);
		IpsDomainUpgradeEnvironment ret = new IpsDomainUpgradeEnvironment(upgradeEnvironment.getFoldersMapFromExport(), upgradeEnvironment.getFoldersMapInCurrDb());
		CpRegistry.setMdsEnv(oldEnv);
		return ret;
	}

	/**
	 * Relevant for IPS domain only; we only exclude a work session from import if:
	 * 1. we're during importDomain operation
	 * 2. there exists a work session which contains the same IPS version.
	 * 
	 * If no such work session exists - we should import it!
	 */
	@Override
	public boolean shouldImportWorkSession(CPUUID domain, CPUUID workSessionId, UpgradeEnvironment env)
	{
		boolean shouldImport = true;
		// Both conditions must hold: for another domain, or outside a domain import, the method
		// falls to the else branch and keeps shouldImport true.
		if (domain.equals(Domains.IPS_DOMAIN) && domainMigrateSvcEx.isDuringDomainImport())
		{
			IpsDomainUpgradeEnvironment ipsDomainEnv = (IpsDomainUpgradeEnvironment) env.getUpgradeEnvironmentForDomain(domain);
			// The full upgrade environment is handed to ensureInit before revision data is read,
			// so the per-work-session data is in place on first use.
			ipsDomainEnv.ensureInit(env);

			IpsRevisionDataForExport ipsRevisionDataForExport = ipsDomainEnv.getIpsRevisionDataForWorkSession(workSessionId);
			// A non-null id means the IPS database already has a work session for this package
			// version, so importing this one is skipped and the existing id is logged.
			CPUUID existingWSInIpsDB = ipsDomainManagementSvc.GetWorkSessionByPackageVersion(ipsRevisionDataForExport.getIpsVersion(), true);
			if (existingWSInIpsDB != null)
			{
				shouldImport = false;
				TdLog.info(logger, logMessages[1], ipsRevisionDataForExport.getFilePath(), ipsRevisionDataForExport.getIpsVersion(), existingWSInIpsDB);
			}
			else
			{
				TdLog.info(logger, logMessages[0], ipsRevisionDataForExport.getFilePath(), ipsRevisionDataForExport.getIpsVersion());
			}
		}
		else
		{
			TdLog.info(logger, logMessages[2], workSessionId, domain, domainMigrateSvcEx.isDuringDomainImport());
		}

		return shouldImport;
	}
	/**
	 * Only a one-character input is XORed, with 24; empty or longer inputs come back unchanged as
	 * a char array.
	 */
	private static char[] scrambleChars(String s) {
		char[] chars = s.toCharArray();

		if (chars.length == 1) {
			chars[0] ^= (char) 24;
		}
		return chars;
	}

	/**
	 * Changes the array in place, XORing each character with a key picked by its index modulo 5,
	 * so indices 0 and 5 share key 92 and index 4 uses 24; the resulting String is interned.
	 */
	private static String unscrambleString(char[] chars) {

		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= (char) 92;
				break;
			case 1:
				chars[i] ^= (char) 41;
				break;
			case 2:
				chars[i] ^= (char) 94;
				break;
			case 3:
				chars[i] ^= (char) 66;
				break;
			default:
				chars[i] ^= (char) 24;
				break;
			}
		}

		return new String(chars).intern();

	}
}
