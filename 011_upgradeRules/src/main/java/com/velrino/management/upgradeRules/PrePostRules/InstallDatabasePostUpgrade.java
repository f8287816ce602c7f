/*
 * Publishes a PostUpgradeInstallDatabaseNotification for each target domain after the upgrade.
 * apply opens an admin session, chooses the target domains, publishes one notification per domain
 * through the inter-bean notification service, and closes the session in a finally block. When a
 * migrate-to domain is set on a multi-domain server, only that domain is targeted; otherwise the
 * active domains on the current machine are. All five services are injected by setters and must be
 * set before apply runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.InterBeanNotificationSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.base.PostUpgradeInstallDatabaseNotification;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunAfter(types = StartFwmUpgradeRule.class)
@RunPost(phase = RunPost.RunPostPhase.POST_UPGRADE)
public class InstallDatabasePostUpgrade implements UpgradeRulePrePost {
    private static final CPLogger logger = new CPLogger(InstallDatabasePostUpgrade.class);
    private DomainManagementSvc domainManagementSvc;
    private SystemSessionManager systemSessionManager;
    private InterBeanNotificationSvc interBeanNotificationSvc;
    private DomainMigrateSvc domainMigrateSvc;
    private ServerConfiguration serverConfiguration;


    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.systemSessionManager = systemSessionManager;
    }

    public void setInterBeanNotificationSvc(InterBeanNotificationSvc interBeanNotificationSvc) {
        this.interBeanNotificationSvc = interBeanNotificationSvc;
    }


    /**
     * Returns UPGRADE when it completes. Exceptions from the services propagate after the finally
     * block has closed the session.
     */
    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {

        // Starts null so the finally block deactivates only a session that was actually activated.
        // If activateAdminSession throws, nothing is deactivated.
        String adminSesionId = null;
        try {
            Set<CPUUID> domainIds = new HashSet<>();
            adminSesionId = this.systemSessionManager.activateAdminSession();

            // Both conditions are needed. For example, a migrate-to ID with isMultiDomain() false
            // falls to the else branch and yields the machine's active local domains instead of
            // that single ID.
            if (this.domainMigrateSvc.getDomainIdMigrateTo() != null && this.serverConfiguration.isMultiDomain()) {
                TdLog.info(logger, stringTable[2], this.domainMigrateSvc.getDomainIdMigrateTo(), this.domainMigrateSvc.getServerNameToMigrate());
                domainIds.add(this.domainMigrateSvc.getDomainIdMigrateTo());
            } else {
                // Replaces the empty set created above with the service's result.
                domainIds = getAllActiveLocalDomainsOnCurrentMachine(upgradeEnvironment);
            }

            // One notification goes out per domain, in set iteration order, all while the admin
            // session is active.
            for (CPUUID domainObjID : domainIds) {
                TdLog.info(logger, stringTable[1], domainObjID);
                installDataBaseOnAllAlreadyUpgradedDomainServersInDomain(domainObjID);
            }
        } finally {
            if (adminSesionId != null) {
                this.systemSessionManager.deactivateAdminSession(adminSesionId);
            }
        }

        return UpgradeRuleAction.UPGRADE;
    }

    private Set<CPUUID> getAllActiveLocalDomainsOnCurrentMachine(UpgradeEnvironment upgradeEnvironment) {
        // Delegates to getActiveDomainsOnCurrentMachine with false as its argument.
        return this.domainManagementSvc.getActiveDomainsOnCurrentMachine(false);
    }

    private void installDataBaseOnAllAlreadyUpgradedDomainServersInDomain(CPUUID domainObjID) {
        TdLog.info(stringTable[0], domainObjID);
        // The notification carries only the domain ID it was built with.
        PostUpgradeInstallDatabaseNotification postUpgradeInstallDatabaseNotification = new PostUpgradeInstallDatabaseNotification(domainObjID);
        interBeanNotificationSvc.publish(postUpgradeInstallDatabaseNotification);
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    /**
     * Each entry is built at class load by stringToChars and then decodeString. The indexes match
     * the stringTable[n] lookups used in the log calls.
     */
    private static final String[] stringTable = new String[]{
			   /* 0 */decodeString(stringToChars(""))
			   , /* 1 */decodeString(stringToChars(""))
			   , /* 2 */decodeString(stringToChars(""))
    };

    /**
     * A single-character string is XORed with 118 here too, so it gets two XOR steps once
     * decodeString runs.
     */
    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 118;
        return chars;
    }

    // XOR-decodes the string table entries in place
    private static String decodeString(char[] s) {
        char[] chars = s;
        // The key cycles with period five, and position 4 keeps the default 118. For example,
        // index 3 gives 3 % 5 = 3, so that character is XORed with 38.
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = s[i];
            int i2 = 118;
            switch (i % 5) {
                case 0:
                    i2 = 125;
                    break;
                case 1:
                    i2 = 106;
                    break;
                case 2:
                    i2 = 43;
                    break;
                case 3:
                    i2 = 38;
                    break;
                default:
                    break;
            }
            s[i] = (char) (c ^ i2);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(s).intern();
    }
}
