/*
 * After each revision, decides whether the protections aggregators must be rebuilt and rebuilds
 * them at most once per call. apply first asks IpsNewUpgradeDiffSvc whether the revision matters
 * at all, then tests conditions in a fixed order: first work session, IPS version change, IPS
 * profile change, IPS static activation change, parser profile change, parser activation change.
 * The first true condition triggers createProtectionsAggregators(true) and returns. Only the two
 * parser branches also clear the per-revision data that ParserActivationUpgradeRule stored in the
 * shared ParsersNewUpgradeDiffSvc. Any exception is logged and rethrown as CpmGeneralException.
 */
package com.velrino.management.parsers.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.services.internal.ParsersAggregatorsUtils;
import com.velrino.management.threat.upgrade_import.IpsNewUpgradeDiffSvc;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForRevision;

/**
 * Registered for the POST_REVISION phase; apply reads change data gathered per revision, so it
 * relies on the per-object rules having already recorded it.
 */
@RunPost(phase=RunPost.RunPostPhase.POST_REVISION)
public class ParserAggregatorsUpgradeRule implements UpgradeRulePrePost{
    
    /**
     * All three services must be injected before apply; a missing one causes an exception inside
     * the try, which is rethrown as CpmGeneralException.
     */
    private IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc;
    private ParsersNewUpgradeDiffSvc parsersNewUpgradeDiffSvc;
    private ParsersAggregatorsUtils parsersAggregatorsUtils;

    public void setIpsNewUpgradeDiffSvc(IpsNewUpgradeDiffSvc ipsNewUpgradeDiffSvc) {
        this.ipsNewUpgradeDiffSvc = ipsNewUpgradeDiffSvc;
    }

    public void setParsersNewUpgradeDiffSvc(ParsersNewUpgradeDiffSvc parsersNewUpgradeDiffSvc) {
        this.parsersNewUpgradeDiffSvc = parsersNewUpgradeDiffSvc;
    }
    
    public void setParsersAggregatorsUtils(ParsersAggregatorsUtils parsersAggregatorsUtils) {
        this.parsersAggregatorsUtils = parsersAggregatorsUtils;
    }

    private static final CPLogger logger = new CPLogger(ParserAggregatorsUpgradeRule.class);

    /**
     * Log texts indexed by the branches of apply, built once at class load.
     */
    private static final String[] messages = {
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            };

    /**
     * Every normal return is UPGRADE; the branches differ only in whether aggregators are rebuilt
     * and whether cached parser data is cleared.
     */
    public UpgradeRuleAction apply(UpgradeEnvironment ue) {
        try {

            // If there is no fw parser or ips changes, there is nothing to recreate
            if (!ipsNewUpgradeDiffSvc.isUpgradeRelevantForAggregators(ue)) 
            {
                // Early exit: nothing is rebuilt and no cached parser data is touched.
                TdLog.debug(messages[10],new Object[] {
                        ue.getCurrDomain(), ue.getCurrWorkSession()});
                return UpgradeRuleAction.UPGRADE;
            }
            
            // currEnv may be null, in which case the first-session branch is skipped and the chain
            // moves on to the IPS version check.
            UpgradeEnvironmentForRevision currEnv = ue.getUpgradeEnvironmentForDomainAndRevision(ue.getCurrDomain(), ue.getCurrWorkSession());
            if(currEnv!=null && currEnv.isFirstWorkSession()){
                // First work session: recreate the protections aggregators.
                TdLog.info(messages[5]);
                // The first work session rebuilds whatever the change flags say and leaves the
                // parser diff data cached.
                parsersAggregatorsUtils.createProtectionsAggregators(true);
                TdLog.info(logger, messages[11]);
                return UpgradeRuleAction.UPGRADE;
            }  else if (ipsNewUpgradeDiffSvc.isIpsVersionChanged(ue)) 
            {
                // Enforces the re-creation of aggregators (according to the new version)
                TdLog.info(messages[14]);
                // An IPS version change alone is enough to rebuild, even if no parser data was
                // recorded.
                parsersAggregatorsUtils.createProtectionsAggregators(true);
                TdLog.info(messages[1]);
                return UpgradeRuleAction.UPGRADE;               
            } else if (ipsNewUpgradeDiffSvc.isIpsProfileChanged(ue))
            {
                TdLog.info(
                        logger, messages[8], new Object[] {ue.getCurrWorkSession()});
                parsersAggregatorsUtils.createProtectionsAggregators(true);
                TdLog.info(messages[7]);
                return UpgradeRuleAction.UPGRADE;
            }  else if (parsersNewUpgradeDiffSvc.isIpsStaticActivationChanged(ue))
            {
                TdLog.info(
                        logger, messages[6], new Object[] {ue.getCurrWorkSession()});                                
                // The IPS branches rebuild without calling clearCurrEnvData, so entries recorded
                // for this domain and work session stay cached after this rule.
                parsersAggregatorsUtils.createProtectionsAggregators(true);
                TdLog.info(messages[2]);
                return UpgradeRuleAction.UPGRADE;
            }  else if (parsersNewUpgradeDiffSvc.isParserProfileChanged(ue))
            {
                TdLog.info(
                        logger, messages[0], new Object[] {ue.getCurrWorkSession()});
                parsersAggregatorsUtils.createProtectionsAggregators(true);                
                // Clearing after the rebuild drops this domain and session's entry, so a later
                // activation query for the same pair creates a fresh, empty entry and returns
                // false.
                parsersNewUpgradeDiffSvc.clearCurrEnvData(ue);
                TdLog.info(messages[13]);
                return UpgradeRuleAction.UPGRADE;
            } else if(parsersNewUpgradeDiffSvc.isParserActivationChanged(ue))
            {
                TdLog.info(
                        logger, messages[3], new Object[] {ue.getCurrWorkSession()});
                parsersAggregatorsUtils.createProtectionsAggregators(true);
                parsersNewUpgradeDiffSvc.clearCurrEnvData(ue);
                TdLog.info(messages[9]);
                return UpgradeRuleAction.UPGRADE;
            } 
        } catch (Exception e) {
            // Logs the cause, then wraps it with a message and a null second argument so the
            // upgrade fails instead of going on.
            TdLog.error(messages[4],e);
            
            throw new CpmGeneralException(messages[12], null, e);            
        }
        // Reached when the revision is relevant but no condition holds, for example a later
        // session with no version, profile or activation change; nothing is rebuilt.
        return UpgradeRuleAction.UPGRADE;
    }
    
    /**
     * A one-char input gets its char XORed with 35 first; any other length passes through
     * unchanged.
     */
    private static char[] toXorChars(String str){
        char[] chars = str.toCharArray();
        chars = chars.length == 1 ? xorStringChars(chars) : chars;
        return chars;
    }

    private static char[] xorStringChars(char[] chars) {
        chars[0] =((char)(chars[0]^35));
        return chars;
    }

    /**
     * Keys by index modulo 5 are 16, 32, 16, 10, 35; index 3 uses key 10. The result is interned.
     */
    private static String xorToString(char[] chars) {
        int len=chars.length;
        for(int i=0;i<len;i++){
            switch(i%5){
                case 0:
                    chars[i] =((char)(chars[i]^16));
                    break;
                case 1:
                    chars[i] =((char)(chars[i]^32));
                    break;
                case 2:
                    chars[i] =((char)(chars[i]^16));
                    break;
                case 3:
                    chars[i] =((char)(chars[i]^10));
                    break;
                default:
                    chars[i] =((char)(chars[i]^35));
                    break;
            }
        }
        return (new java.lang.String(chars)).intern();
    }

}
