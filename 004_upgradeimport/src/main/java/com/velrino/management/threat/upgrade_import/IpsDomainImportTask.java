/*
 * An asynchronous upgrade rule whose createTask returns the Callable that does the IPS import for
 * the current work session. For any domain other than IPS, it returns a Callable that only answers
 * SKIP. For IPS, it builds a fresh IpsDomainAsyncImportRule on each call and fills it with the
 * environment, the IPS upgrade environment, the current domain and work session, and injected
 * services. The DomainMigrateSvcEx it passes on is not injected here but looked up by name in the
 * parent application context of the environment. Setters must run before createTask, because the
 * values they store are copied into each new task as they are at that moment.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.FileSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.QuerySvc;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.threat.coresvc.IpsUpdateUtils;
import com.velrino.management.threat.ipsDeploymentAgent.IpsDeploymentAgent;
import com.velrino.management.threat.services.internal.IpsUpdateSvc;
import com.velrino.management.threat.upgrade_common.IpsDataUidMappingHandler;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.AsyncUpgradeRule;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForDomain;

import java.util.concurrent.Callable;

public class IpsDomainImportTask implements AsyncUpgradeRule {
	private static final CPLogger logger = new CPLogger(IpsDomainImportTask.class);

	private ObjectCrudSvc objectCrudSvc;
	private QuerySvc querySvc;
	private FileSvc fileSvc;
	private IpsUpdateSvc ipsUpdateSvc;
	private IpsUpdateUtils ipsUpdateUtils;
	private IpsDataUidMappingHandler ipsDataUidMappingHandler;
	private DomainMigrateSvc domainMigrateSvc;
	private IpsDeploymentAgent ipsDeploymentAgent;
	private SystemSessionManager systemSessionManager;

	/**
	 * Index 0 and index 1 make up the assertion message in createTask, and index 2 is the bean
	 * name used to fetch DomainMigrateSvcEx.
	 */
	private static final String[] logMessages = { unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")),
			unscrambleString(scrambleChars("")) };

	public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
		this.objectCrudSvc = objectCrudSvc;
	}

	public void setFileSvc(FileSvc fileSvc) {
		this.fileSvc = fileSvc;
	}

	public void setIpsUpdateUtils(IpsUpdateUtils ipsUpdateUtils) {
		this.ipsUpdateUtils = ipsUpdateUtils;
	}

	public void setIpsUpdateSvc(IpsUpdateSvc ipsUpdateSvc) {
		this.ipsUpdateSvc = ipsUpdateSvc;
	}

	public void setQuerySvc(QuerySvc querySvc) {
		this.querySvc = querySvc;
	}

	public void setIpsDataUidMappingHandler(IpsDataUidMappingHandler ipsDataUidMappingHandler) {
		this.ipsDataUidMappingHandler = ipsDataUidMappingHandler;
	}

	public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
		this.domainMigrateSvc = domainMigrateSvc;
	}

	public void setIpsDeploymentAgent(IpsDeploymentAgent ipsDeploymentAgent) {
		this.ipsDeploymentAgent = ipsDeploymentAgent;
	}

	public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
		this.systemSessionManager = systemSessionManager;
	}

	/**
	 * Creates the import task for the current work session.
	 */
	@Override
	public Callable<UpgradeRuleAction> createTask(UpgradeEnvironment env) {
		// Check that we're working on IPS domain.
		if (!env.getCurrDomain().equals(Domains.IPS_DOMAIN)) {
			// A new Callable is made on each call; it does no work and answers SKIP when run.
			return new Callable<UpgradeRuleAction>() {

				@Override
				public UpgradeRuleAction call() throws Exception {
					return UpgradeRuleAction.SKIP;
				}

			};
		}

		UpgradeEnvironmentForDomain upgradeEnvironment = env.getUpgradeEnvironmentPerDomain().get(env.getCurrDomain());
		// Casting null succeeds in Java, so a missing environment gets past this line and is
		// caught by the assertion below, while a wrong type fails here with ClassCastException.
		IpsDomainUpgradeEnvironment ipsUpgradeEnv = (IpsDomainUpgradeEnvironment) upgradeEnvironment;

		CpAssert.cpassert(ipsUpgradeEnv != null, logMessages[0] + (upgradeEnvironment == null ? logMessages[1] : upgradeEnvironment.getClass().getCanonicalName()), new Object[0]);

		// Each work session gets its own instance, so the domain and work session set below are
		// never shared between tasks; the class must implement Callable<UpgradeRuleAction> because
		// it is returned as one.
		IpsDomainAsyncImportRule ipsDomainAsyncImportRule = new IpsDomainAsyncImportRule();
		ipsDomainAsyncImportRule.setEnv(env);
		ipsDomainAsyncImportRule.setIpsDomainUpgradeEnvironment(ipsUpgradeEnv);
		ipsDomainAsyncImportRule.setIpsUpdateUtils(ipsUpdateUtils);
		ipsDomainAsyncImportRule.setIpsDataUidMappingHandler(ipsDataUidMappingHandler);
		ipsDomainAsyncImportRule.setDomain(env.getCurrDomain());
		ipsDomainAsyncImportRule.setWorkSession(env.getCurrWorkSession());
		ipsDomainAsyncImportRule.setDomainMigrateSvc(domainMigrateSvc);
		// The bean is fetched from the parent of the environment's application context under the
		// name in index 2, and a bean of another type fails the cast.
		ipsDomainAsyncImportRule.setDomainMigrateSvcEx((DomainMigrateSvcEx) env.getApplicationContext().getParent().getBean(logMessages[2]));
		ipsDomainAsyncImportRule.setIpsDeploymentAgent(ipsDeploymentAgent);
		ipsDomainAsyncImportRule.setSystemSessionManager(systemSessionManager);

		return ipsDomainAsyncImportRule;
	}

	/**
	 * Only a one-character input is XORed, with 5; empty or longer inputs come back unchanged.
	 */
	private static char[] scrambleChars(String s) {
		char[] chars = s.toCharArray();

		if (chars.length == 1) {
			chars[0] ^= (char) 5;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key picked by index modulo 5 (44, 76, 100, 116, then 5)
	 * and returns the interned String.
	 */
	private static String unscrambleString(char[] chars) {

		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] ^= (char) 44;
				break;
			case 1:
				chars[i] ^= (char) 76;
				break;
			case 2:
				chars[i] ^= (char) 100;
				break;
			case 3:
				chars[i] ^= (char) 116;
				break;
			default:
				chars[i] ^= (char) 5;
				break;
			}
		}

		return new String(chars).intern();

	}

}
