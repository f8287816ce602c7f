/*
 * Outcomes of verifying a remote server, each with a level string; five outcomes share "error",
 * and getName returns that level, not the constant's name().
 */
package com.velrino.management.upgrade.common.verify;

public enum RemoteVerificationStatus {

    VERIFICATION_PASSED("success"),
    VERIFICATION_FAILED("error"),
    VERIFICATION_SUCCEEDED_WITH_WARNINGS("warning"),
    NO_LICENSE("error"),
    NO_UPGRADE_TOOLS("error"),
    FAILED_TO_VERIFY("error"),
    UNSUPPORTED_VERSION("error");
    
    String name;

    RemoteVerificationStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
