/*
 * Single-query counterpart of MultipleQueryUpgradeVerification. verify records the environment and
 * returns PASS when isRelevant is false. Otherwise it runs getQuery with getParams through
 * psqlUtils and lets the subclass judge the rows. On failure createSeverityAndMessage sets the
 * message and severity through the setters, which the getters then return. psqlUtils is private
 * here, so subclasses reach the database only through this flow, and it must be injected before
 * verify.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure;

import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.List;

public abstract class QueryUpgradeVerification implements UpgradeVerification {

    private PsqlUtils psqlUtils;
    private UpgradeVerificationEnvironment env;
    /**
     * Together with severity, this stays null until a failing run calls createSeverityAndMessage
     * and is not cleared by a later passing run.
     */
    private String message;
    private UpgradeVerificationFailureSeverity severity;

    public QueryUpgradeVerification() {
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env) {
        // Set before isRelevant runs, so an overriding isRelevant can read the current environment
        // through getEnv.
        this.env = env;
        if (!isRelevant()) {
            return UpgradeVerificationResult.PASS;
        } else {
            // getQuery and getParams are each called once per verify; each returned row is an
            // Object[] of column values.
            List<Object[]> result = this.psqlUtils.query(this.getQuery(), this.getParams());
            // createSeverityAndMessage runs only when the rows fail and gets the same list; a pass
            // leaves the message and severity as they were.
            if (!this.verifyQueryResults(result)) {
                this.createSeverityAndMessage(result);
                return UpgradeVerificationResult.FAIL;
            } else {
                return UpgradeVerificationResult.PASS;
            }
        }
    }

    protected abstract String getQuery();

    protected abstract String[] getParams();

    protected abstract boolean verifyQueryResults(List<Object[]> result);

    protected abstract void createSeverityAndMessage(List<Object[]> result);

    @Override
    public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
        return this.severity;
    }

    @Override
    public String getVerificationFailureMessage() {
        return this.message;
    }

    @Override
    public UpgradeVerificationAction[] getVerifyAction() {
        return new UpgradeVerificationAction[0];
    }

    public UpgradeVerificationEnvironment getEnv() {
        return this.env;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSeverity(UpgradeVerificationFailureSeverity severity) {
        this.severity = severity;
    }

    /**
     * The default is true. Override it to pass without running the query.
     */
    protected boolean isRelevant() {
        return true;
    }
}
