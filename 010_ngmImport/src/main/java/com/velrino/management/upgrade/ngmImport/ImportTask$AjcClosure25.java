/*
 * Lets AspectJ around advice proceed into updateSystemDomainWorkSession_aroundBody24; state holds
 * only the ImportTask and the JoinPoint, and run returns null.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure25 extends AroundClosure {
    public ImportTask$AjcClosure25(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        ImportTask.updateSystemDomainWorkSession_aroundBody24((ImportTask) state[0], (JoinPoint) state[1]);
        return null;
    }
}
