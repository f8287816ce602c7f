/*
 * Runtime-retained annotation carrying a single Phase value, PRE or POST, which every use must
 * set.
 */
package com.velrino.management.upgrade.common.verify.anno;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface RunVerificationPhase {
    
    public enum Phase {
        PRE, POST;
    }

    Phase phase();

}
