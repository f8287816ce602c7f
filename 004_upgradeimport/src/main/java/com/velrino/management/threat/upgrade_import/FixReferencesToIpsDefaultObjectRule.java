/*
 * Post-revision upgrade step that works domain by domain. For each domain not excluded, it
 * redirects every reference to a default IPS object to the UID that IpsDefaultObjectsUtil's map
 * pairs with it. In a hybrid work session on the IPS domain, it also deletes each default object
 * right after redirecting it. apply returns SKIP when the map is empty or the domain is excluded,
 * and UPGRADE otherwise. All three services come in through setters and must be set before apply;
 * failures are logged and rethrown as CpmGeneralException.
 */
package com.velrino.management.threat.upgrade_import;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.LinksManagerSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.replace_criteria.ReplaceAllInUsingCriteria;
import com.velrino.management.coresvc.replace_criteria.ReplaceMode;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.threat.upgrade_common.IpsDefaultObjectsUtil;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

@RunPost(phase = RunPost.RunPostPhase.POST_REVISION)
public class FixReferencesToIpsDefaultObjectRule implements UpgradeRulePrePost {

    private LinksManagerSvc linksManagerSvc;
    private IpsDefaultObjectsUtil ipsDefaultObjectsUtil;
    private ObjectCrudSvc objectCrudSvc;

    /**
     * Set of domains to exclude from the upgrade proccess.
     */
    private Set<CPUUID> excludedDomains = Sets.newHashSet(ObjectsConstants.Domains.APPI_DOMAIN,
            ObjectsConstants.Domains.SYSTEM_DOMAIN,
            ObjectsConstants.Domains.LOG_DOMAIN);

    /**
     * Log formats and exception texts built at class load through decodeChars and decodeString.
     * Indexes 2 and 7 are combined with the UIDs or the domain to form the info text of the thrown
     * exception.
     */
    private static final String[] messages = {decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),};

    public void setIpsDefaultObjectsUtil(IpsDefaultObjectsUtil ipsDefaultObjectsUtil) {
        this.ipsDefaultObjectsUtil = ipsDefaultObjectsUtil;
    }

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment env) {
        // Checked before any work, so an excluded domain or an empty map costs no service calls.
        if (!shouldRun(env.getCurrDomain())) {
            return UpgradeRuleAction.SKIP;
        }

        replaceUidsForDefaultIpsObjectsInDomain(env);

        return UpgradeRuleAction.UPGRADE;
    }

    private boolean shouldRun(CPUUID currDomain) {
        // Both conditions must hold. The map is fetched here and fetched again in
        // replaceUidsForDefaultIpsObjectsInDomain.
        return !ipsDefaultObjectsUtil.getDefaultIpsObjectIdsToSourceObjIdMap().isEmpty() &&
                !excludedDomains.contains(currDomain);
    }

    private void replaceUidsForDefaultIpsObjectsInDomain(UpgradeEnvironment env) {
        CPUUID currDomain = env.getCurrDomain();

        Map<CPUUID, CPUUID> defaultObjectsMap =
                ipsDefaultObjectsUtil.getDefaultIpsObjectIdsToSourceObjIdMap();

        try {
            // Computed once per domain, before the loop, so every map entry gets the same delete
            // decision. An exception thrown here is handled by the outer catch.
            boolean isHybrid = isCurrentWorkSessionHybrid(env, currDomain);

            for (CPUUID defaultObjId : defaultObjectsMap.keySet()) {
                CPUUID newUid = defaultObjectsMap.get(defaultObjId);

                TdLog.info(messages[1], defaultObjId, newUid);
                // Replacement runs before the delete below, so each default object's references
                // have already been redirected to newUid by the time it is deleted.
                linksManagerSvc.replaceByReplaceCriteria(new ReplaceAllInUsingCriteria(defaultObjId, newUid, ReplaceMode.All));

                if (isHybrid) {
                    try {
                        TdLog.info(messages[5], defaultObjId, newUid);
                        // A failed delete is wrapped and thrown, which ends the loop and leaves
                        // later map entries neither replaced nor deleted.
                        objectCrudSvc.delete(defaultObjId);
                    } catch (ObjectNotFoundException | ValidationException | EntityLockException
                            | ActionCannotBeExecutedException | ObjectDeletionException e) {
                        String errMsg = messages[3];

                        String infoMsg = String.format(messages[2], defaultObjId, newUid);
                        TdLog.error(messages[0], defaultObjId, newUid);
                        throw new CpmGeneralException(errMsg, null, infoMsg, e);
                    }
                }
            }
        } catch (ObjectNotFoundException | ValidationException | EntityLockException
                | ActionCannotBeExecutedException e) {
            String errMsg = messages[6];
            String infoMsg = messages[7] + currDomain;

            TdLog.error(messages[4], currDomain);
            throw new CpmGeneralException(errMsg, null, infoMsg, e);
        }
    }

    private boolean isCurrentWorkSessionHybrid(UpgradeEnvironment env, CPUUID currDomain) {
        // Only the IPS domain can be hybrid. Its per-domain environment is cast to
        // IpsDomainUpgradeEnvironment, and every other domain returns false without a cast.
        if (currDomain.equals(ObjectsConstants.Domains.IPS_DOMAIN))
            return ((IpsDomainUpgradeEnvironment) env.getUpgradeEnvironmentForDomain(env.getCurrDomain()))
                    .isHybridWorkSession(env, env.getCurrWorkSession());

        return false;
    }

    public void setLinksManagerSvc(LinksManagerSvc linksManagerSvc) {
        this.linksManagerSvc = linksManagerSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    /**
     * XORs the character with 76 only for a one-character input.
     */
    private static final char[] decodeChars(String toDecode) {
        char[] toRet = toDecode.toCharArray();
        if (toRet.length == 1) {
            toRet[0] ^= 76;
        }
        return toRet;
    }

    /**
     * Decodes in place with the key cycle 110, 83, 20, 46, 76 chosen by index mod 5. For example,
     * index 6 has remainder 1 and so uses key 83. The result is interned.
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
                key = 110;
            } else if (iRem == 1) {
                key = 83;
            } else if (iRem == 2) {
                key = 20;
            } else if (iRem == 3) {
                key = 46;
            } else {
                key = 76;
            }
            cTmp[iTmp] = (char) (current ^ key);
        }
        return (new String(toDecode)).intern();
    }
}
