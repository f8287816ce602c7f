/*
 * Lets AspectJ around advice proceed into tagRevision_aroundBody2, reading the ImportTask, a
 * String and the JoinPoint from state, and returns null.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure3 extends AroundClosure {
    public ImportTask$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        ImportTask.tagRevision_aroundBody2((ImportTask) state[0], (String) state[1], (JoinPoint) state[2]);
        return null;
    }
}
