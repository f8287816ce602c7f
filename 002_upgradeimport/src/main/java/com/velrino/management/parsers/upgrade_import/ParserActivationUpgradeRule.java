/*
 * Records, for each parser activation object met during an upgrade, a change for its domain and
 * work session in the shared ParsersNewUpgradeDiffSvc, then lets the object through with UPGRADE.
 * apply runs once per FwParserActivationPerTopic object, logs it, picks a change list by the
 * object's concrete subclass and hands the object to the diff service.
 * ParserAggregatorsUpgradeRule later reads that same service to decide whether aggregators are
 * rebuilt, so these records have to be added before it runs. The log messages are built once at
 * class load by the private char transforms at the bottom.
 */
package com.velrino.management.parsers.upgrade_import;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.base_classes.FwParserActivationPerTopic;
import com.velrino.objects.base_classes.ParserActivationPerTopic;
import com.velrino.objects.ips_static_objects.IpsStaticActivationPerTopic;

/**
 * UpgradeRule which handles ParserActivationPerTopic and IpsStaticActivationPerTopic objects.
 * The method {@link #apply} is executed for every such object.
 * This method only returns UpgradeRuleAction.UPGRADE and adds changes for future use.
 *
 */
@Infrastructure
public class ParserActivationUpgradeRule implements UpgradeRule<FwParserActivationPerTopic>{

    /**
     * Injected through the setter; apply dereferences it in both subclass branches, so it has to
     * be set before any matching object arrives.
     */
    private ParsersNewUpgradeDiffSvc parsersNewUpgradeDiffSvc; 
    
    public void setParsersNewUpgradeDiffSvc(ParsersNewUpgradeDiffSvc parsersNewUpgradeDiffSvc) {
        this.parsersNewUpgradeDiffSvc = parsersNewUpgradeDiffSvc;
    }

    /**
     * Log texts indexed by apply: 2 on entry, 1 for parser activations, 0 for IPS static
     * activations.
     */
    private static final String[] messages = {
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
    };

    @Override
    public UpgradeRuleAction apply(FwParserActivationPerTopic currObj, UpgradeEnvironment ue) {
        // Logs the current work session, name and object id before any branching.
        TdLog.info(messages[2], 
                new Object[] {ue.getCurrWorkSession(), currObj.getName(), currObj.getObjId()});

        // Handling the changes inside the objects, setting in the class ParsersUpgradeDiffData 
        // in order to get a message about the change in ParserAggregatorsUpgradeRule
        if(currObj instanceof ParserActivationPerTopic){
            TdLog.info(messages[1]);
            parsersNewUpgradeDiffSvc.
                addParserActivationChange(ue, (ParserActivationPerTopic)currObj);
        }
        else if(currObj instanceof IpsStaticActivationPerTopic){
            TdLog.info(messages[0]);
            parsersNewUpgradeDiffSvc.
                addIpsStaticActivationChange(ue, (IpsStaticActivationPerTopic)currObj);
        }
        // No path returns another action, so this rule never skips or drops an object.
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Delegates to appliesTo so both methods report the same class.
     */
    public Class target() {
        return appliesTo();
    }

    public Class<?> appliesTo() {
        return FwParserActivationPerTopic.class;
    }
    /**
     * A one-char input gets its char XORed with 73 before xorToString runs; any other length
     * passes through unchanged.
     */
    private static char[] toXorChars(String str){
        char[] chars = str.toCharArray();
        chars = chars.length == 1 ? xorStringChars(chars) : chars;
        return chars;
    }

    private static char[] xorStringChars(char[] chars) {
        chars[0] =((char)(chars[0]^73));
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index modulo 5 (41, 64, 108, 111, 73), so index
     * 7 uses 7%5=2 and key 108, then returns the interned String.
     */
    private static String xorToString(char[] chars) {
        int len=chars.length;
        for(int i=0;i<len;i++){
            switch(i%5){
                case 0:
                    chars[i] =((char)(chars[i]^41));
                    break;
                case 1:
                    chars[i] =((char)(chars[i]^64));
                    break;
                case 2:
                    chars[i] =((char)(chars[i]^108));
                    break;
                case 3:
                    chars[i] =((char)(chars[i]^111));
                    break;
                default:
                    chars[i] =((char)(chars[i]^73));
                    break;
            }
        }
        return (new java.lang.String(chars)).intern();
    }

}
