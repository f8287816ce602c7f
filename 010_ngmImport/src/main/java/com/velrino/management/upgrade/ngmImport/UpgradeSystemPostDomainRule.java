/*
 * Base class for upgrade rules that run in the post-domain phase. apply opens an admin session and
 * calls doApply, which turns on forced audit logging, validation batch mode and upgrade trigger
 * mode for the system domain, each behind an overridable should… hook. It then runs the subclass's
 * applyAction and fires the batched triggers. A finally block validates the batch and undoes the
 * modes. The four services are setter-injected and must be set before apply, since none is
 * null-checked. The error texts used by runBatchTriggers come from a static table built at class
 * load by prepare and decode.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.AuditLogInternalSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.annotations.SyncWriteOperation;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.ValidationsSvc;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.validations_is.BatchValidationDiff;

import java.util.HashSet;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
public abstract class UpgradeSystemPostDomainRule implements UpgradeRulePrePost {

    /**
     * Shared with subclasses, which may call these services from applyAction while the batch and
     * upgrade modes are active.
     */
    protected ValidationsSvc validationsSvc;
    protected SystemSessionManager sessionManager;
    protected AuditLogInternalSvc auditLogSvc;
    protected ObjectCrudSvc objectCrudSvc;

    // Encoded string table, decoded once at class load
    private static final String[] STRINGS = {decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    public void setValidationsSvc(ValidationsSvc validationsSvc) {
        this.validationsSvc = validationsSvc;
    }

    public void setSystemSessionManager(SystemSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setAuditLogInternalSvc(AuditLogInternalSvc auditLogSvc) {
        this.auditLogSvc = auditLogSvc;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    /**
     * Overridable hooks that default to true; returning false skips the matching setup in doApply,
     * and its teardown is then skipped too.
     */
    public boolean shouldStartValidations(UpgradeEnvironment environment) {
        return true;
    }

    public boolean shouldEnableAuditLogs(UpgradeEnvironment environment) {
        return true;
    }

    public boolean shouldEnableTriggerUpgradeBehavior(UpgradeEnvironment environment) {
        return true;
    }


    @Override
    public UpgradeRuleAction apply(UpgradeEnvironment environment) {
        // Starts empty so that, if activateAdminSession throws, the finally block does not try to
        // deactivate a session that was never opened.
        String adminSessionUid = "";
        try {
            adminSessionUid = sessionManager.activateAdminSession();

            return doApply(environment);
        } finally {
            if (!adminSessionUid.isEmpty()) {
                sessionManager.deactivateAdminSession(adminSessionUid);
            }
        }
    }


    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @SyncWriteOperation
    private UpgradeRuleAction doApply(UpgradeEnvironment environment) {
        // Starts true so the cancel call in the finally block is skipped when the audit-log hook
        // is off; cancel runs only when forceEnableDomainLogsForThread returned false.
        boolean areAuditLogsEnabled = true;
        // These flags record what was actually started, so the finally block undoes only that,
        // even if a later setup step throws.
        boolean validationsStarted = false;
        boolean triggersStarted = false;
        try {
            if (shouldEnableAuditLogs(environment)) {
                areAuditLogsEnabled = auditLogSvc.forceEnableDomainLogsForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            }
            if (shouldStartValidations(environment)) {
                validationsSvc.startOperationBatchMode();
                validationsStarted = true;
            }
            if (shouldEnableTriggerUpgradeBehavior(environment)) {
                objectCrudSvc.startUpgradeModeForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN);
                triggersStarted = true;
            }

            UpgradeRuleAction result = applyAction(environment);

            // Runs only when applyAction returns normally; if it throws, the batched triggers are
            // not run but the finally cleanup still happens.
            if (triggersStarted) {
                runBatchTriggers();
            }

            return result;
        } finally {
            // Nested finally ensures upgrade mode is stopped and the audit-log override cancelled
            // even if finishOperationBatchMode or validateBatch throws.
            try {
                if (validationsStarted) {
                    validationsSvc.finishOperationBatchMode();
                    // Batch mode is finished before the diff is validated, and the diff comes from
                    // the overridable getBatchValidationDiff.
                    BatchValidationDiff diff = getBatchValidationDiff();
                    validationsSvc.validateBatch(diff);
                }
            } finally {
                if (triggersStarted) {
                    objectCrudSvc.stopUpgradeModeForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN);
                }
                if (!areAuditLogsEnabled) {
                    auditLogSvc.cancelForceEnableDomainLogsForThread(ObjectsConstants.Domains.SYSTEM_DOMAIN);
                }
            }
        }
    }

    /**
     * Turns the checked exceptions from the trigger run into an unchecked CpmGeneralException,
     * after logging, with the original message appended to its detail text.
     */
    private void runBatchTriggers() {
        try {
            objectCrudSvc.runUpgradeBatchTriggers(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        } catch (ActionCannotBeExecutedException | ObjectNotFoundException |
                EntityLockException | ValidationException | ObjectDeletionException e) {
            TdLog.error(STRINGS[7], e);
            throw new CpmGeneralException(STRINGS[9], null, STRINGS[8] + e.getMessage());
        }
    }

    /**
     * Default diff has an empty set and two nulls; subclasses can override it to give
     * validateBatch a specific scope.
     */
    public BatchValidationDiff getBatchValidationDiff() {
        return new BatchValidationDiff(new HashSet<>(), null, null);
    }

    public abstract UpgradeRuleAction applyAction(UpgradeEnvironment environment);

    // Single-character inputs get an extra XOR before decoding
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 5;
        }
        return chars;
    }

    // XORs each character with a key cycling over five values
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 5;
                    break;
            }
            // Changes the passed array in place, so the array from prepare ends up holding the
            // decoded characters.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern makes equal decoded strings share one canonical instance.
        return new String(chars).intern();
    }
}
