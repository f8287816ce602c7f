/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.management.validations_is.BatchValidationDiff;

/**
 * Validation of the configuration after changes: the stand-in has no validation rules, so batch and upgrade
 * phases hold nothing back and validating finds nothing.
 */
public class ValidationsSvc {

    public void startOperationBatchMode() {
    }

    public void finishOperationBatchMode() {
    }

    public void startDomainUpgradeProcess() {
    }

    public void finishDomainUpgradeProcess() {
    }

    public void validateBatch(BatchValidationDiff diff) {
    }

    public void validateBatchPostUpgrade() {
    }

    public void validateRulebasesPostUpgrade() {
    }
}
