/*
 * Upgrade rule for CpmiPatternsActionsList objects that changes only the list whose CheckPoint
 * object id equals the HTTP worm pattern constant; every other list is passed through. For that
 * list it starts from three candidate pattern ids to add. It then walks the existing actions,
 * dropping those that point at three other pattern definitions and striking from the candidates
 * any pattern already present. Finally it creates one simple pattern action for each remaining
 * candidate through the injected ObjectCrudSvc. setObjectCrudSvc must be called before apply
 * reaches the add step, and both branches of apply return UPGRADE.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.dlecommon.ngm_api.CpmiOwned;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.threat.upgrade_common.IpsUpgradeConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiSimplePatternActionInt;
import com.velrino.objects.classes.dummy.CpmiPatternsActionsList;
import com.velrino.objects.classes.dummy.CpmiSimplePatternAction;

import java.util.ArrayList;
import java.util.Iterator;

@Infrastructure
public class IpsHttpWormPatternsFixRule implements UpgradeRule<CpmiPatternsActionsList> {
    private static final CPLogger logger = new CPLogger(IpsHttpWormPatternsFixRule.class);
    private ObjectCrudSvc objectCrudSvc;
    /**
     * Built once at class load; the entries serve as log texts, the exception message and the id
     * strings compared in filterHttpWormPatternsToAddlist.
     */
    private static final String[] strings = new String[]{decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars(""))};

    public IpsHttpWormPatternsFixRule() {
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc1) {
        this.objectCrudSvc = objectCrudSvc1;
    }

    @Override
    public UpgradeRuleAction apply(CpmiPatternsActionsList pattern, UpgradeEnvironment upgradeEnvironment) {
        TdLog.info(logger, strings[18]);
        // Any other patterns-actions list is left untouched but still marked UPGRADE, so this rule
        // never blocks an upgrade.
        if (!IpsUpgradeConstants.ObjectsUids.HTTP_WARM_PATTERN_CHECKPOINT_OBJID.equals(pattern.getCheckPointObjId())) {
            TdLog.info(logger, strings[19], new Object[]{pattern.getName()});
            return UpgradeRuleAction.UPGRADE;
        } else {
            ArrayList patternsToAdd = this.initHttpWormPatternListToAdd();
            // The returned list is the pattern's own list, not a copy, so the removals and
            // additions below change the pattern in place.
            ArrayList currentPatternsActions = this.extractCurrentPatternsActions(pattern);
            // Removal must run before addition because it also strips already-present patterns
            // from the candidates; in the other order, duplicate actions would be created.
            this.removeRedundantPatternActions(patternsToAdd, currentPatternsActions);
            this.addMissingPatternActions(patternsToAdd, currentPatternsActions);
            TdLog.info(logger, strings[20]);
            return UpgradeRuleAction.UPGRADE;
        }
    }

    private ArrayList<CpmiOwned> extractCurrentPatternsActions(CpmiPatternsActionsList pattern) {
        ArrayList currentPatternsActions = pattern.getPatternsActions();
        // A missing list is replaced by an empty one and attached to the pattern, so that the
        // actions added later land on the object.
        if (currentPatternsActions == null) {
            TdLog.info(logger, strings[21]);
            currentPatternsActions = new ArrayList();
            pattern.setPatternsActions(currentPatternsActions);
        }

        return currentPatternsActions;
    }

    private void removeRedundantPatternActions(ArrayList<CPUUID> patternsToAddList, ArrayList<CpmiOwned> currentPatternActions) {
        TdLog.info(logger, strings[4]);
        Iterator it = currentPatternActions.iterator();

        while (it.hasNext()) {
            CpmiOwned patternAction = (CpmiOwned) it.next();
            // Entries of any other type are logged as errors and kept in the list without being
            // inspected or filtered.
            if (!(patternAction instanceof CpmiSimplePatternActionInt)) {
                TdLog.error(logger, strings[7]);
            } else {
                CPUUID patternDefintionId = ((CpmiSimplePatternActionInt) patternAction).getPatternDefinition();
                TdLog.debug(logger, strings[5], new Object[]{patternDefintionId});
                // Iterator.remove is used so that deleting during the walk does not break the
                // iteration.
                if (IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_HTR_OVERFLOW_OBJID.equals(patternDefintionId) || IpsUpgradeConstants.ObjectsUids.HTTP_WARM_PATTERN_CODERED_OBJID.equals(patternDefintionId) || IpsUpgradeConstants.ObjectsUids.HTTP_WARM_PATTERN_NIMDA_OBJID.equals(patternDefintionId)) {
                    TdLog.info(logger, strings[6], new Object[]{patternDefintionId});
                    it.remove();
                }

                // The filter runs for every inspected entry, including one that was just removed
                // above.
                this.filterHttpWormPatternsToAddlist(patternsToAddList, patternDefintionId);
            }
        }

        TdLog.info(logger, strings[8]);
    }

    private void addMissingPatternActions(ArrayList<CPUUID> patternsToAdd, ArrayList<CpmiOwned> currentPatternActions) {
        TdLog.info(logger, strings[3]);
        Iterator patternIterator = patternsToAdd.iterator();

        while (patternIterator.hasNext()) {
            CPUUID patternToAdd = (CPUUID) patternIterator.next();
            // The action is created by class name; a result of any other type aborts the whole
            // rule with a RuntimeException.
            DleObject obj = this.objectCrudSvc.create(CpmiSimplePatternAction.class.getName());
            if (!((Object) obj instanceof CpmiSimplePatternAction)) {
                throw new RuntimeException(strings[1]);
            }

            ((CpmiSimplePatternAction) (Object) obj).setPatternDefinition(patternToAdd);
            // Appending keeps the existing actions, so each surviving candidate becomes one new
            // action at the end of the list.
            currentPatternActions.add((CpmiOwned) (Object) obj);
            TdLog.info(logger, strings[0], new Object[]{patternToAdd});
        }

        TdLog.info(logger, strings[2]);
    }

    private ArrayList<CPUUID> initHttpWormPatternListToAdd() {
        // The order here sets the order in which the new actions are appended.
        ArrayList patternList = new ArrayList();
        patternList.add(IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_ADWARE_HOTBAR_OBJID);
        patternList.add(IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_SANITY_A_WORM_OBJID);
        patternList.add(IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_MX_SMARTOR_REMOTE_FILE_VULNERABILITY_OBJID);
        return patternList;
    }

    private void filterHttpWormPatternsToAddlist(ArrayList<CPUUID> patternsToAddList, CPUUID patternDefintionId) {
        TdLog.info(logger, strings[9]);
        TdLog.debug(logger, strings[17], new Object[]{patternDefintionId});
        // A null definition id fails here with a NullPointerException.
        String patternId = patternDefintionId.toString();
        // A value of -1 means no match, so the second switch removes nothing.
        byte matchIndex = -1;
        // A case is chosen by the id string's hash and then confirmed with equals, because
        // different strings can share a hash.
        switch (patternId.hashCode()) {
            case -1934781810:
                if (patternId.equals(strings[11])) {
                    matchIndex = 1;
                }
                break;
            case -1224163444:
                if (patternId.equals(strings[13])) {
                    matchIndex = 0;
                }
                break;
            case 814479501:
                if (patternId.equals(strings[14])) {
                    matchIndex = 2;
                }
        }

        // Each match removes one candidate; for example, an id equal to strings[13] gives index 0,
        // removing ADWARE_HOTBAR, so only two actions are created later. Removing an absent
        // candidate, such as on a repeat match, does nothing.
        switch (matchIndex) {
            case 0:
                patternsToAddList.remove(IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_ADWARE_HOTBAR_OBJID);
                TdLog.info(logger, strings[10], new Object[]{IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_ADWARE_HOTBAR_OBJID});
                break;
            case 1:
                patternsToAddList.remove(IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_MX_SMARTOR_REMOTE_FILE_VULNERABILITY_OBJID);
                TdLog.info(logger, strings[15], new Object[]{IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_MX_SMARTOR_REMOTE_FILE_VULNERABILITY_OBJID});
                break;
            case 2:
                patternsToAddList.remove(IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_SANITY_A_WORM_OBJID);
                TdLog.info(logger, strings[12], new Object[]{IpsUpgradeConstants.ObjectsUids.HTTP_WORM_PATTERN_SANITY_A_WORM_OBJID});
        }

        TdLog.info(logger, strings[16]);
    }

    /**
     * Delegates to appliesTo, so both report the same target class.
     */
    public Class target() {
        return this.appliesTo();
    }

    public Class<?> appliesTo() {
        return CpmiPatternsActionsList.class;
    }

    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) ((short) chars[0] ^ 52);
        }

        return chars;
    }

    // XORs each char with a repeating 5-char key and interns the result
    private static String decode(char[] chars) {
        char[] originalChars = chars;
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            chars[i] = (char)(originalChars[i] ^ "\u001a\u001b+\n4".toCharArray()[i % 5]);
        }

        return (new String(chars)).intern();
    }
}
