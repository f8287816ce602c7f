/*
 * Upgrades CpmiPatternsActionsList objects but changes only the list whose check point object id
 * equals HTTP_SQL_INJECTION_DISTINCT_COMMANDS_OBJID; any other list is returned untouched. For
 * that list it takes the pattern actions from getPatternsActions and removes, in place, each
 * simple pattern action whose pattern definition is one of four fixed pattern UIDs. apply returns
 * UPGRADE in every case, so this rule never skips an object.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CpmiOwned;
import com.velrino.management.threat.upgrade_common.IpsUpgradeConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiSimplePatternActionInt;
import com.velrino.objects.classes.dummy.CpmiPatternsActionsList;

import java.util.ArrayList;
import java.util.Iterator;

@Infrastructure
public class HttpSqlInjectionCommandFixUidsRule implements UpgradeRule<CpmiPatternsActionsList> {
    private static final CPLogger logger = new CPLogger(HttpSqlInjectionCommandFixUidsRule.class);

    /**
     * Nine log texts built at class load through decodeChars and decodeString.
     */
    private static final String[] messages = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    @Override
    public UpgradeRuleAction apply(CpmiPatternsActionsList toUpgrade, UpgradeEnvironment env) {
        TdLog.info(logger, messages[8]);

        // equals is called on the constant, so a null object id simply fails the match instead of
        // throwing.
        if (!IpsUpgradeConstants.ObjectsUids.HTTP_SQL_INJECTION_DISTINCT_COMMANDS_OBJID.equals(toUpgrade.getCheckPointObjId())) {
            TdLog.info(logger, messages[6], toUpgrade.getName());
            return UpgradeRuleAction.UPGRADE;
        }

        // Edits the list returned by getPatternsActions directly; no setter is called afterwards.
        removeRedundantPatternActions(extractCurrentPatternsActions(toUpgrade));

        TdLog.info(logger, messages[7]);
        return UpgradeRuleAction.UPGRADE;
    }

    private ArrayList<CpmiOwned> extractCurrentPatternsActions(CpmiPatternsActionsList currentList) {
        return currentList.getPatternsActions();
    }

    private void removeRedundantPatternActions(ArrayList<CpmiOwned> currPatternActions) {
        TdLog.info(logger, messages[5]);
        // A null pattern-actions list is logged and left alone, and apply still returns UPGRADE.
        if (currPatternActions == null) {
            TdLog.info(logger, messages[0]);
            return;
        }
        CpmiSimplePatternActionInt currSimplePatternActtion;
        CPUUID currPatternUid;
        // An explicit Iterator lets entries be removed during the walk through currItr.remove().
        // Removing through the list itself would make the next call to next() on an ArrayList
        // throw ConcurrentModificationException.
        for (Iterator<CpmiOwned> currItr = currPatternActions.iterator(); currItr.hasNext(); ) {
            CpmiOwned currPatternAction = currItr.next();
            // Entries of any other CpmiOwned type are logged as errors but kept, and the walk
            // continues.
            if (!(currPatternAction instanceof CpmiSimplePatternActionInt)) {
                TdLog.error(logger, messages[1]);
                continue;
            }

            currSimplePatternActtion = (CpmiSimplePatternActionInt) currPatternAction;
            currPatternUid = currSimplePatternActtion.getPatternDefinition();
            TdLog.debug(logger, messages[3], currPatternUid);
            // Any one of the four constants causes removal. A null pattern definition matches none
            // of them, so that entry is kept.
            if (IpsUpgradeConstants.ObjectsUids.HTTP_SQL_INJECTION_DISTINCT_COMMANDS_PATTERN_SP_UNDERSCORE_OBJID.equals(currPatternUid) ||
                    IpsUpgradeConstants.ObjectsUids.HTTP_SQL_INJECTION_DISTINCT_COMMANDS_PATTERN_SP_OBJID.equals(currPatternUid) ||
                    IpsUpgradeConstants.ObjectsUids.HTTP_SQL_INJECTION_DISTINCT_COMMANDS_PATTERN_ALL_OBJID.equals(currPatternUid) ||
                    IpsUpgradeConstants.ObjectsUids.HTTP_SQL_INJECTION_DISTINCT_COMMANDS_PATTERN_ALL_UNDERSCORE_OBJID.equals(currPatternUid)) {
                TdLog.info(logger, messages[4], currPatternUid);
                currItr.remove();
            }
        }

        TdLog.info(logger, messages[2]);
    }

    @Override
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiPatternsActionsList.class;
    }

    /**
     * XORs the character with 12 only for a one-character input.
     */
    private static final char[] decodeChars(String toDecode) {
        char[] toRet = toDecode.toCharArray();
        if (toRet.length == 1) {
            toRet[0] ^= 12;
        }
        return toRet;
    }

    /**
     * XORs in place with the key cycle 77, 68, 100, 56, 12 chosen by index mod 5. For example, a
     * six-character input uses key 77 at index 0 and again at index 5. The interned result is what
     * the messages array holds.
     */
    private static final String decodeString(char[] toDecode) {
        int s = toDecode.length;
        for (int j = 0; s > j; j++) {
            char[] cTmp = toDecode;
            int iTmp = j;
            char current = cTmp[iTmp];

            char key;
            int iRem = j % 5;
            if (iRem == 0) {
                key = 77;
            } else if (iRem == 1) {
                key = 68;
            } else if (iRem == 2) {
                key = 100;
            } else if (iRem == 3) {
                key = 56;
            } else {
                key = 12;
            }
            cTmp[iTmp] = (char) (current ^ key);
        }
        return (new String(toDecode)).intern();
    }
}
