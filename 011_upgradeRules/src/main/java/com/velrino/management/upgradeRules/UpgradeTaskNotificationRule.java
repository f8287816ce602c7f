/*
 * Processes each TaskNotification during upgrade. A notification whose display name equals
 * messages[10] and whose status is INPROGRESS is marked SUCCEEDED at 100 percent with a comment.
 * Every notification with a name and a status is then saved, and its meta-info fields are written
 * back through a second update request. apply always returns SKIP, and a failure in either update
 * is logged rather than thrown.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ngm_api.UpdateObjectRequest;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dlecommon.annotation.validation.ngm_api.ValidationSeverity;
import com.velrino.management.dlecommon.ngm_api.MetaInfoForTopLevel;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;

import java.util.ArrayList;
import java.util.List;

@Infrastructure
public class UpgradeTaskNotificationRule implements UpgradeRule<TaskNotification> {
    /**
     * Set by the setter; apply uses it without a null check, though a resulting exception inside
     * the try is swallowed.
     */
    private ObjectCrudSvc objectCrudSvc;

    /**
     * Indices 0 to 5 are meta-info field names, 6 is the completion comment, 7 to 9 are log
     * templates and 10 is the display name that is matched.
     */
    private static final String[] messages = {
            decodeString(prepareChars("")), /*0*/
            decodeString(prepareChars("")), /*1*/
            decodeString(prepareChars("")), /*2*/
            decodeString(prepareChars("")), /*3*/
            decodeString(prepareChars("")), /*4*/
            decodeString(prepareChars("")), /*5*/
            decodeString(prepareChars("")), /*6*/
            decodeString(prepareChars("")), /*7*/
            decodeString(prepareChars("")), /*8*/
            decodeString(prepareChars("")), /*9*/
            decodeString(prepareChars(""))/*10*/,
    };

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    @Override
    public UpgradeRuleAction apply(final TaskNotification taskNotification, final UpgradeEnvironment environment) {
        // A null, nameless or statusless notification is skipped before any write.
        if (taskNotification == null){
            return UpgradeRuleAction.SKIP;
        }

        final String displayStr = taskNotification.getDisplayName();
        final TaskNotificationStatus status = taskNotification.getStatus();

        if (displayStr == null || status == null) {
            return UpgradeRuleAction.SKIP;
        }

        // Only this exact name and status pair is rewritten; other notifications still go through
        // both updates unchanged.
        if (displayStr.equals(messages[10]) && status.equals(TaskNotificationStatus.INPROGRESS)) {
            TdLog.info(messages[9], taskNotification.getTaskId(),
                    displayStr);
            taskNotification.setStatus(TaskNotificationStatus.SUCCEEDED);
            taskNotification.setComments(messages[6]);
            taskNotification.setProgressPercentage(100);
        }

        try {
            objectCrudSvc.update(taskNotification);
            // Meta-info is read after the first update, so the values sent back are those the
            // object holds once it is saved.
            MetaInfoForTopLevel metaInfoForTopLevel = taskNotification.getMetaInfo();
            TdLog.info(messages[7],
                    displayStr, metaInfoForTopLevel.getCreator(), metaInfoForTopLevel.getNewObject(), metaInfoForTopLevel.getCreationTime(),
                    metaInfoForTopLevel.getLastModifytime());

            UpdateObjectRequest updateRequest = new UpdateObjectRequest();
            updateRequest.setObjectId(taskNotification.getObjId());
            updateRequest.setInstructions(convertMetaInfoToInstructions(metaInfoForTopLevel));
            // Replays the six meta-info fields as field-change instructions on the same object ID,
            // validated at ERROR severity.
            objectCrudSvc.update(updateRequest, ValidationSeverity.ERROR, null);
        }
        catch (Exception e) {
            TdLog.error(messages[8], taskNotification.getTaskId(), displayStr);
        }

        // SKIP is returned even after saving.
        return UpgradeRuleAction.SKIP;
    }

    /**
     * Builds six change instructions, one per meta-info field, keyed by names from messages[0] to
     * messages[5].
     */
    private List<UpdateObjectRequest.Instruction> convertMetaInfoToInstructions(MetaInfoForTopLevel metaInfo) {
        List<UpdateObjectRequest.Instruction> instructions = new ArrayList<>();

        instructions.add(new UpdateObjectRequest.ChangeFieldValueInstruction(messages[2], metaInfo.getNewObject()));
        instructions.add(new UpdateObjectRequest.ChangeFieldValueInstruction(messages[0], metaInfo.getLockStateResponse()));
        instructions.add(new UpdateObjectRequest.ChangeFieldValueInstruction(messages[5], metaInfo.getLastModifytime()));
        instructions.add(new UpdateObjectRequest.ChangeFieldValueInstruction(messages[3], metaInfo.getLastModifier()));
        instructions.add(new UpdateObjectRequest.ChangeFieldValueInstruction(messages[4], metaInfo.getCreationTime()));
        instructions.add(new UpdateObjectRequest.ChangeFieldValueInstruction(messages[1], metaInfo.getCreator()));

        return instructions;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return TaskNotification.class;
    }

    /**
     * Only a one-char string is XORed here before the key pass; longer strings are left unchanged.
     */
    private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x03;
        }
        return chars;
    }

    // XORs each char with a repeating five-value key
    private static String decodeString(char[] chars) {
        final int key[] = {0x47, 0x62, 0x68, 0x73, 0x03};
        for (int i = 0,length = chars.length; i < length; i++) {
            // The key index cycles every five chars, so char 6 uses key[1].
            chars[i] ^= key[i % 5];
        }
        return (new String(chars)).intern();
    }

}
