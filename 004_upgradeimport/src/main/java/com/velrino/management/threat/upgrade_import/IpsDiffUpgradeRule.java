/*
 * Refreshes IPS protection aggregators after each revision of an upgrade, choosing one kind of
 * update from what IpsNewUpgradeDiffSvc reports for the current domain and work session. A
 * relevance check comes first and can end the rule at once. After it the checks run in a fixed
 * order (first work session of the domain, IPS version change, profile change, override change),
 * and the first one that matches picks the ProtectionAggregatorsUpgradeSvc call. Both services are
 * injected through setters and must be set before apply runs. Failures inside the update branches
 * are rethrown as CpmGeneralException, and every normal path returns UPGRADE.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.threat.services.internal.ProtectionAggregatorsUpgradeSvc;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForRevision;

/**
 * The RunPost annotation places this rule in the POST_REVISION phase of the upgrade.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class IpsDiffUpgradeRule implements UpgradeRulePrePost {

    private static final CPLogger logger = new CPLogger(IpsDiffUpgradeRule.class);

    /**
     * Null until its setter runs; apply uses both services without a null check.
     */
    private  ProtectionAggregatorsUpgradeSvc protectionAggregatorsUpgradeSvc;
    private  IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc;

    /**
     * Message table read by index; each entry is built once at class load by passing a literal
     * through scramble and then unscramble.
     */
    private static final String[] logMessages = {
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
        unscramble(scramble("")),
    };

    /************************************************************************************
     ***************************************  Setters  **********************************
     ************************************************************************************/

    public  void setProtectionAggregatorsUpgradeSvc(ProtectionAggregatorsUpgradeSvc protectionAggregatorsUpgradeSvc) {
        this.protectionAggregatorsUpgradeSvc = protectionAggregatorsUpgradeSvc;
    }

    public void setIpsNewUpgradeDiffSvc(IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc) {
        this.ipsNewUpgradeDiffSvc = ipsNewUpgradeDiffSvc;
    }

    /************************************************************************************
     *********************  UpgradeRulePrePost interface implementation  ****************
     ************************************************************************************/

    /**
     * Updates the protection aggregators according to the IPS changes found for the
     * current domain and work session.
     *
     * @param environment  UpgradeEnvironment (use domain/current work session to determine the instance)
     * @return always UPGRADE
     */
    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment environment) {

        // This check is outside the try block, so an exception here reaches the caller unwrapped
        // rather than as CpmGeneralException.
        if(!ipsNewUpgradeDiffSvc.isUpgradeRelevantForAggregators(environment) ) {
            TdLog.debug(logMessages[0], environment.getCurrDomain(), environment.getCurrWorkSession());
            return UpgradeRuleAction.UPGRADE;
        }
        TdLog.info(logMessages[7],   environment.getCurrWorkSession());
        CPUUID currDomain = environment.getCurrDomain();
        CPUUID currWorkSession = environment.getCurrWorkSession();

        try {
            // A null result skips the first-session branch and falls through to the diff checks.
            UpgradeEnvironmentForRevision upgradeEnvironmentForRevision = environment.getUpgradeEnvironmentForDomainAndRevision(currDomain, currWorkSession);
            // On the domain's first work session the aggregators are updated for the whole domain
            // and the rule returns early, so no diff check runs.
            if (  upgradeEnvironmentForRevision != null && upgradeEnvironmentForRevision.isFirstWorkSession() ) {
                TdLog.info(logMessages[1]);
                protectionAggregatorsUpgradeSvc.updateAggregatorsOnCreateDomain(currDomain);
                TdLog.info(logger, logMessages[10]);
                return UpgradeRuleAction.UPGRADE;
            } if(ipsNewUpgradeDiffSvc.isIpsVersionChanged(environment)) {
                TdLog.info(logMessages[11]);
                protectionAggregatorsUpgradeSvc.updateAggregatorsPostIpsUpdate();
                TdLog.info(logger, logMessages[8]);
                return UpgradeRuleAction.UPGRADE;
            } else if (ipsNewUpgradeDiffSvc.isIpsProfileChanged(environment)) {
                TdLog.info(logger, logMessages[6], currWorkSession);
                // The second argument is passed as null; only the deleted profiles from the diff
                // are supplied.
                protectionAggregatorsUpgradeSvc.updateAggregatorsOnProfileChanges(currDomain, null, ipsNewUpgradeDiffSvc.getDeletedProfiles(environment));
            } else if (ipsNewUpgradeDiffSvc.isIpsOverrideChanged(environment)) {
                TdLog.info(logger, logMessages[3], currWorkSession);
                protectionAggregatorsUpgradeSvc.updateAggregatorsOnOverrideChanges(ipsNewUpgradeDiffSvc.getUpdatedOverrides(environment), ipsNewUpgradeDiffSvc.getDeletedOverrides(environment));
                // Runs only after the aggregator update returns; if that update throws, the
                // overrides are not cleared.
                ipsNewUpgradeDiffSvc.clearOverrides(environment);
            } else {
                TdLog.info(logger, logMessages[4], currWorkSession);
            }

        } catch (Exception exp) {
            // Catches every Exception from the branches above and rethrows it wrapped, keeping the
            // original as the cause.
            TdLog.error(logMessages[2], exp);
            throw new CpmGeneralException(logMessages[9], exp.getMessage(),exp);
        }

        // Reached only by the profile, override and no-change paths.
        TdLog.info(logMessages[5]);
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Only a one-character string is XORed, with 0x15; strings of any other length come back
     * unchanged.
     */
    private static char[] scramble(String str) {
        final char[] arr = str.toCharArray();
        if (arr.length == 1) {
            arr[0] ^= 0x15;
            return arr;
        }
        return arr;
    }

    private static String unscramble(char[] arr) {
        for (int i = 0, n = arr.length; i < n; ++i) {
            // The key repeats every five positions: index 6 gives 6 % 5 = 1, so the key is 0x1A.
            // XOR reverses itself, so applying the same key twice restores the character.
            arr[i] ^= (i % 5) == 1 ? 0x1A : ((i % 5) == 3 ? 0x47 : ((i % 5) == 2 ? 0x56: ((i % 5) == 0 ? 0x63: 0x15)));
        }
        // Interning lets equal messages share one String instance.
        return (new String(arr)).intern();
    }

}
