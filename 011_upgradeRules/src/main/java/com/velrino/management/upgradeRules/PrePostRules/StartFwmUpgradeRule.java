/*
 * Runs in the post upgrade phase after the two rules named in RunAfter, starting domains and then
 * calling startFwm within one admin session. apply first picks the domains: on a multi-domain
 * server with a migration target, only that target and its server name; otherwise the
 * environment's domain-to-name map. Each domain is started through the domain management service,
 * falling back to the multi-site upgrade service if that throws. startFwm is then called and the
 * thread waits 20 seconds, and the session is released in a finally block.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.ngmImport.MultiSiteNewUpgradeSvc;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunPost(phase=RunPost.RunPostPhase.POST_UPGRADE)
@RunAfter(types = {ResetCacheUpgradeRule.class, CpmiObjectsForSystemDomainPostUpgradeRule.class})
public class StartFwmUpgradeRule implements UpgradeRulePrePost {
	private static final CPLogger logger = new CPLogger(StartFwmUpgradeRule.class);
	private MultiSiteNewUpgradeSvc multiSiteNewUpgradeSvc;
	private SystemSessionManager systemSessionManager;
	private DomainManagementSvc domainManagementSvc;
	private DomainMigrateSvc domainMigrateSvc;
	private ServerConfiguration serverConfiguration;
	private static final String[] messages = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

	public UpgradeRuleAction apply(UpgradeEnvironment environment) {
        // iterating on the CMAs to start and starting each of them within an admin session
        Map<CPUUID, String> domainIdsToCmaNames = new HashMap<>();
		// The same two-part test later chooses the startFwm arguments, so a migration run both
		// starts only the target domain and passes false as the first flag.
		if (domainMigrateSvc.getDomainIdMigrateTo() != null && serverConfiguration.isMultiDomain()) {
			TdLog.info(messages[4], domainMigrateSvc.getDomainIdMigrateTo(), domainMigrateSvc.getServerNameToMigrate() );
			domainIdsToCmaNames.put(domainMigrateSvc.getDomainIdMigrateTo(), domainMigrateSvc.getServerNameToMigrate());
		} else {
			// The environment's map is used as returned, with no copy; the loop below only reads
			// it.
			domainIdsToCmaNames = environment.getDomainIdToCmaName();
		}
		// Starting at null lets the finally block deactivate only a session that was actually
		// activated; if activateAdminSession throws, there is nothing to release.
		String sessionId = null;
		try {
			sessionId = systemSessionManager.activateAdminSession();
			if (!domainIdsToCmaNames.isEmpty()) {
				// Start order follows the map's key set, so for a HashMap it is unspecified.
				for (CPUUID domainUid : domainIdsToCmaNames.keySet()) {
					String cmaName = domainIdsToCmaNames.get(domainUid);
					TdLog.info(messages[5], cmaName,domainUid);
					try {
						domainManagementSvc.startCma(domainUid,cmaName);
					}catch (Exception ex){
						// If the fallback startCma also throws, the exception leaves the loop, the
						// remaining domains are not started and startFwm is skipped, though the
						// session is still released.
						TdLog.warn(logger,ex, messages[2],ex);
						//if starting the CMA using the domain management svc failed, the upgrade svc method is invoked instead.
						multiSiteNewUpgradeSvc.startCma(domainUid,cmaName);

					}
				}
			}
			// Migration passes false for the first flag and every other case passes true; the
			// second flag is false either way.
			if(domainMigrateSvc.getDomainIdMigrateTo() != null && serverConfiguration.isMultiDomain()){
				TdLog.info(logger, messages[3]);
				multiSiteNewUpgradeSvc.startFwm(false, false);
			}else{
				TdLog.info(messages[1]);
				multiSiteNewUpgradeSvc.startFwm(true, false);
			}
			//waiting 20 seconds after starting fwm
			try {
				// A fixed pause of 20000 ms; an interrupt cuts it short and is logged, and apply
				// goes on to release the session and return UPGRADE.
				Thread.sleep(20000);
			} catch (InterruptedException e) {
				TdLog.error(logger, messages[0], e);
			}
		} finally {
			// Runs whether or not starting a domain or startFwm threw, so an activated admin
			// session is always deactivated.
			if (sessionId != null) {
				systemSessionManager.deactivateAdminSession(sessionId);
			}
		}
		TdLog.info(messages[6]);
		return UpgradeRuleAction.UPGRADE;
	}

	// Each setter injects one collaborator; apply uses all five without null checks, so every
	// setter must be called first.
	public void setMultiSiteNewUpgradeSvc(
			MultiSiteNewUpgradeSvc multiSiteNewUpgradeSvc) {
		this.multiSiteNewUpgradeSvc = multiSiteNewUpgradeSvc;
	}

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }
    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

	// Decoding of the obfuscated string constants
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x22;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		// Each character is XORed with one of five keys chosen by its index modulo 5, and the
		// resulting String is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 42;
					break;
				default:
					key = 34;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
