/*
 * Pre-type step for ParserActivationPerTopic in the global domain that, on its first run, creates
 * a ParserActivationPerTopic in a folder found by path. It gives that object a FwParserActivation
 * whose action id is parsed from a fixed text, saves it and then deletes it. The pending flag
 * makes every later apply on the same instance only return UPGRADE. A failed save or delete throws
 * CpmGeneralException and leaves pending true.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.FolderCrudSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.base_classes.FwParserActivation;
import com.velrino.objects.base_classes.ParserActivationPerTopic;

@RunPre(phase = RunPre.RunPrePhase.PRE_TYPE, types = {ParserActivationPerTopic.class})
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.GLOBALDOMAIN)
public class ParserLinkSchemaUpgradeRule implements UpgradeRulePrePost {

    // Package-private, and filled by the setters; both must be set before apply runs.
    ObjectCrudSvc objectCrudSvc;
    FolderCrudSvc folderCrudSvc;

    // Per instance; it turns false only after both the save and the delete succeed.
    private boolean pending = true;

    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment) {
        if (pending)
        {
            // The new object is placed in the folder and given its activation before anything is
            // stored.
            ParserActivationPerTopic topic = (ParserActivationPerTopic) objectCrudSvc.create(ParserActivationPerTopic.class.getName());
            topic.setFolder(folderCrudSvc.getFolderIdByPath(messages[2]));
            FwParserActivation action = new FwParserActivation();
            action.setAction(CPUUID.fromString(messages[3]));
            topic.setParserActivation(action);
            try {
                // The object is saved first and then deleted by its id, so it does not remain once
                // the step completes.
                TdLog.info(messages[6], topic.getObjId());
                objectCrudSvc.update(topic);
                TdLog.info(messages[0], topic.getObjId());
                objectCrudSvc.delete(topic.getObjId());
            } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException |
                     ObjectDeletionException e) {
                // pending stays true here, so a later call would create a new object and try
                // again.
                TdLog.error(messages[5], topic.getObjId(), e);
                throw new CpmGeneralException(messages[4], null, messages[1] + topic.getObjId());
            }

            // Reached only when both the save and the delete succeeded.
            pending = false;
        }
        return UpgradeRuleAction.UPGRADE;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setFolderCrudSvc(FolderCrudSvc folderCrudSvc) {
        this.folderCrudSvc = folderCrudSvc;
    }

    private static final String[] messages = {
            xorDecode(toXorChars("")) /*0*/,
            xorDecode(toXorChars("")) /*1*/,
            xorDecode(toXorChars("")) /*2*/,
            xorDecode(toXorChars("")) /*3*/,
            xorDecode(toXorChars("")) /*4*/,
            xorDecode(toXorChars("")) /*5*/,
            xorDecode(toXorChars("")) /*6*/
    };

    // Only a one-character text is XORed, with 94; others pass through as their char array.
    private static char[] toXorChars(String raw) {
        char[] chars = raw.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 94);
        }
        return chars;
    }

    // XORs each char by position modulo 5 with keys 127, 48, 87, 3, then 94; for example, position
    // 6 gives 6 % 5 = 1 and uses 48.
    private static String xorDecode(char[] chars) {
        for (int i = 0, n = chars.length; i < n; ++i) {
            switch (i % 5) {
            case 0: {
                chars[i] = (char)(chars[i] ^ 127);
                break;
            }
            case 1: {
                chars[i] = (char)(chars[i] ^ 48);
                break;
            }
            case 2: {
                chars[i] = (char)(chars[i] ^ 87);
                break;
            }
            case 3: {
                chars[i] = (char)(chars[i] ^ 3);
                break;
            }
            default: {
                chars[i] = (char)(chars[i] ^ 94);
            }
            }
        }
        return new String(chars).intern();
    }
}
