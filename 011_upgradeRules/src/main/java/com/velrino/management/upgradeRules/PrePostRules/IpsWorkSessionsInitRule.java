/*
 * Loads the IPS work-session extra data and keeps it, so other steps can ask which exported work
 * session follows a given one. apply calls init only while the IPS domain is handled and returns
 * SKIP for every other domain. init imports the data from the IPS domain folder under the upgrade
 * root path and does nothing if the data is already held. getNextExportedWorkSessionId works only
 * after a successful init.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.threat.upgrade_common.IpsWorkSessionExtraDataObject;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.ExtraDataObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

/**
 * Imports the IPS work session extra data once, when the IPS domain is handled,
 * so that other upgrade components can use it.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class IpsWorkSessionsInitRule implements UpgradeRulePrePost {

    private MigrateExtraDataSvc migrateExtraDataSvc;

    /**
     * Stays null until init succeeds and is never reset, so one instance imports the data at most
     * once.
     */
    private  IpsWorkSessionExtraDataObject workSessionExtraData = null;
    private static final String[] messages = {
            xorDecode(toXorChars("")) /*0*/,
            xorDecode(toXorChars("")) /*1*/,
            xorDecode(toXorChars("")) /*2*/,
            xorDecode(toXorChars("")) /*3*/,
            xorDecode(toXorChars("")) /*4*/
    };

    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc){
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }

    /**
     * Before a successful init this throws instead of returning null.
     */
    public CPUUID getNextExportedWorkSessionId(CPUUID currentWorksessionId){
        if (workSessionExtraData != null) {
            return workSessionExtraData.getNextExportedWorkSessionId(currentWorksessionId);
        }
        throw new CpmGeneralException(messages[4], null, messages[3]);
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        // Only relevant for the IPS domain
        if (!upgradeEnvironment.getCurrDomain().equals(ObjectsConstants.Domains.IPS_DOMAIN))
            return UpgradeRuleAction.SKIP;

        init(upgradeEnvironment);

        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * The path joins the root path with the IPS domain id, whatever the environment's current
     * domain is, so a direct call from another step reads the same data.
     */
    public void init(UpgradeEnvironment upgradeEnvironment){
        if (workSessionExtraData!= null)
            return;

        // read worksession extra data
        ExtraDataObject extraDataObject = migrateExtraDataSvc.importExtraData(FileUtils.joinPath(new Object[]{upgradeEnvironment.getRootPath(), ObjectsConstants.Domains.IPS_DOMAIN.toString()}), ObjectsConstants.Domains.IPS_DOMAIN, messages[1]);
        // A null import throws and leaves the field null, so a later call tries the import again.
        if (extraDataObject == null)
            throw new CpmGeneralException(messages[2], null, messages[0]);

        // Any other ExtraDataObject type fails here with a ClassCastException.
        workSessionExtraData = (IpsWorkSessionExtraDataObject) extraDataObject;
    }

    /**
     * Only a one-character text is XORed, with 122; others pass through as their char array.
     */
    private static char[] toXorChars(String raw) {
        char[] chars = raw.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 122);
        }
        return chars;
    }

    /**
     * Same position-modulo-5 XOR as the other rules, here with keys 97, 94, 100, 75, then 122,
     * followed by interning.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, n = chars.length; i < n; ++i) {
            switch (i % 5) {
            case 0: {
                chars[i] = (char)(chars[i] ^ 97);
                break;
            }
            case 1: {
                chars[i] = (char)(chars[i] ^ 94);
                break;
            }
            case 2: {
                chars[i] = (char)(chars[i] ^ 100);
                break;
            }
            case 3: {
                chars[i] = (char)(chars[i] ^ 75);
                break;
            }
            default: {
                chars[i] = (char)(chars[i] ^ 122);
            }
            }
        }
        return new String(chars).intern();
    }
}
