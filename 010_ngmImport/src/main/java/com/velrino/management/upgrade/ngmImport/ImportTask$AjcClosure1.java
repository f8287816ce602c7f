/*
 * Lets AspectJ around advice proceed into tagRevision_aroundBody0: run reads the ImportTask, a
 * String and the JoinPoint from the captured state, in that order, and returns null.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure1 extends AroundClosure {
    public ImportTask$AjcClosure1(Object[] state) {
        super(state);
    }

    public Object run(Object[] stateEncapsulated) {
        Object[] state = super.state;
        ImportTask.tagRevision_aroundBody0((ImportTask) state[0], (String) state[1], (JoinPoint) state[2]);
        return null;
    }
}
