/*
 * Runs once per domain after that domain's objects are upgraded. It looks up a fixed import-file
 * UID in the current domain's UID mapping, and when a mapped UID exists it replaces every
 * reference to a second fixed UID with the mapped one through the links manager. When no mapping
 * exists it does nothing and still returns UPGRADE. Lookup and replace failures of the four caught
 * kinds are rethrown as CpmGeneralException with the original cause attached.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.LinksManagerSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.replace_criteria.ReplaceAllInUsingCriteria;
import com.velrino.management.coresvc.replace_criteria.ReplaceMode;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.common.impl.Utils;
import com.velrino.management.upgrade.common.itf.UidManager;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.Map;

/**
 * Replaces all references to a fixed recommended object with the object
 * it is mapped to in the current domain.
 */
@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public class RecommendedProfileUpgradeRule implements UpgradeRulePrePost {

    private LinksManagerSvc linksManagerSvc;
    /**
     * Runs at construction and reads strings[8]; that works because the static array is filled
     * when the class loads, before any instance is built.
     */
    private UidManager uidManager = Utils.unwrapBean(UidManager.class, strings[8]);

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment env) {
        // The mapping translates UIDs from the import file into UIDs in the current database for
        // this domain only.
        Map<CPUUID, CPUUID> domainUidMapping = uidManager.getDomainUidMappings(env.getCurrDomain());
        try {
            CPUUID uidInImportFile = CPUUID.fromString(strings[1]);
            // A null here means the fixed object has no counterpart in this domain, so the replace
            // step is skipped.
            CPUUID uidInCurrentDb = domainUidMapping.get(uidInImportFile);

            if (uidInCurrentDb != null) {
                TdLog.info(strings[3], strings[0], uidInCurrentDb);
                // The UID being replaced comes from a different constant than the one looked up in
                // the mapping; All mode replaces every reference to it.
                final ReplaceAllInUsingCriteria replaceRecommendedObjectsCriteria
                        = new ReplaceAllInUsingCriteria(
                                CPUUID.fromString(strings[7]),
                                uidInCurrentDb,
                                ReplaceMode.All);
                linksManagerSvc.replaceByReplaceCriteria(replaceRecommendedObjectsCriteria);
            }

        } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
            TdLog.error(strings[4], strings[2]);
            // Passing e as the cause keeps the original failure in the stack trace of the wrapping
            // exception.
            throw new CpmGeneralException(strings[5], null, strings[6], e);
        }
        return UpgradeRuleAction.UPGRADE;
    }
    public static final String mappingKey = decrypt(prepare(""));

    public LinksManagerSvc getLinksManagerSvc() {
        return linksManagerSvc;
    }

    /**
     * Must be set before apply runs a replace, or that call dereferences null.
     */
    public void setLinksManagerSvc(LinksManagerSvc linksManagerSvc) {
        this.linksManagerSvc = linksManagerSvc;
    }
    /**
     * Static constants built at class load; index 8 is read by the uidManager initializer.
     */
    private static final String[] strings = {decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare("")), decrypt(prepare(""))
    , decrypt(prepare(""))};
    /**
     * Same scheme as the other rules: a one-character input is XORed with a fixed mask, longer
     * inputs pass through unchanged.
     */
    private static char[] prepare(String value) {
        char[] result = value.toCharArray();
        if(result.length == 1) result[0] ^= 0x47;
        return result;
    }

    /**
     * XORs each char with a key chosen by index modulo 5 and interns the result.
     */
    private static String decrypt(char[] data) {
        int len = data.length;
        char c;
        int val;
        for(int i = 0; i < (len = data.length); ++i) {
            c = data[i];
            switch(i % 5) {
                case 0: val = 127; break;
                case 1: val = 24; break;
                case 2: val = 92; break;
                case 3: val = 123; break;
                case 4: val = 71; break;
                default: continue;
            }
            data[i] = (char)(c ^ val);
        }
        return new String(data).intern();
    }
}
