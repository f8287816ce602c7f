/*
 * Template for checks that run several parameterized database queries. verify stores the
 * environment, asks isRelevant, and takes parallel lists of queries and parameter arrays from the
 * subclass. It runs each pair through psqlUtils in order and passes all result lists to
 * verifyQueryResults. On failure the subclass's createSeverityAndMessage is expected to fill the
 * message and severity through the setters, and the getters return them. setPsqlUtils must be
 * called before verify.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.ArrayList;
import java.util.List;

public abstract class MultipleQueryUpgradeVerification implements UpgradeVerification {

    /**
     * Protected, unlike in QueryUpgradeVerification, so subclasses can call psqlUtils directly;
     * null until setPsqlUtils is called.
     */
    protected PsqlUtils psqlUtils;
    private UpgradeVerificationEnvironment env;
    /**
     * Together with severity, this stays null until a failing run calls createSeverityAndMessage.
     * A later passing run does not reset either one, so values from an earlier failure remain.
     */
    private String message;
    private UpgradeVerificationFailureSeverity severity;

    /**
     * Index 0 is a log format taking the query and parameter counts; indexes 1 and 2 build the
     * exception, with 2 put in front of the subclass's simple name.
     */
    private static final String[] messages = new String[]{decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars(""))};

    public MultipleQueryUpgradeVerification() {
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    @Override
    public UpgradeVerificationResult verify(UpgradeVerificationEnvironment env) {
        // Stored before isRelevant runs, so an overriding isRelevant or a subclass hook can read
        // the current environment through getEnv.
        this.env = env;
        if (!isRelevant()) {
            return UpgradeVerificationResult.PASS;
        } else {
            List<String> queries = this.getQueries();
            List<String[]> params = this.getParams();
            // Queries and parameter arrays are paired by index. For example, 3 queries with 2
            // parameter arrays logs 3 and 2, then throws CpmGeneralException before any query
            // runs.
            if (queries.size() != params.size()) {
                TdLog.error(messages[0], new Object[]{queries.size(), params.size()});
                throw new CpmGeneralException(messages[1], messages[2] + this.getClass().getSimpleName());
            } else {
                List<List<Object[]>> results = new ArrayList<>();

                // results.get(i) holds the rows of queries.get(i), so verifyQueryResults and
                // createSeverityAndMessage can rely on that order.
                for(int i = 0; i < queries.size(); ++i) {
                    results.add(this.psqlUtils.query((String)queries.get(i), (String[])params.get(i)));
                }

                // The same results list goes to createSeverityAndMessage, which is called only
                // when verifyQueryResults returns false.
                if (!this.verifyQueryResults(results)) {
                    this.createSeverityAndMessage(results);
                    return UpgradeVerificationResult.FAIL;
                } else {
                    return UpgradeVerificationResult.PASS;
                }
            }
        }
    }

    protected abstract List<String> getQueries();

    protected abstract List<String[]> getParams();

    protected abstract boolean verifyQueryResults(List<List<Object[]>> results);

    protected abstract void createSeverityAndMessage(List<List<Object[]>> results);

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
     * The default is true. Override it to return PASS without touching the database, for example
     * when a check applies only to some environments.
     */
    protected boolean isRelevant() {
        return true;
    }

    /**
     * A one-character input has its char XORed with this class's fixed value; inputs of any other
     * length are returned unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x64;
        }
        return chars;
    }

    // XOR each character with a key cycling over five values
    private static String decodeString(char[] chars) {
        // Uses this class's own five keys, cycled by i % 5. The array is changed in place and the
        // interned string is returned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
