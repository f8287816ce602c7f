/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dle.aspects;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The advice woven after a persistence call throws. The callers rethrow the exception themselves; the
 * in-memory store has no JPA exceptions to translate, so the advice records the failure.
 */
public class CPJpaExceptionTranslatorAspect {

    private static final CPJpaExceptionTranslatorAspect INSTANCE = new CPJpaExceptionTranslatorAspect();
    private static final Logger LOG = Logger.getLogger(CPJpaExceptionTranslatorAspect.class.getName());

    public static CPJpaExceptionTranslatorAspect aspectOf() {
        return INSTANCE;
    }

    public void AfterThrowing(Throwable e) {
        LOG.log(Level.FINE, "store operation failed", e);
    }
}
