/*
 * Lets AspectJ around advice proceed into doImportStandbyDomain_aroundBody10 with the ImportTask,
 * DomainBase, String, File, DomainServer and JoinPoint held in state slots 0 to 5.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure11 extends AroundClosure {
    public ImportTask$AjcClosure11(Object[] args) {
        super(args);
    }

    public Object run(Object[] _state) {
        Object[] state = this.state;
        // The casts fix the slot layout that the creator of the state array must follow; the body
        // is void, so run returns null.
        ImportTask.doImportStandbyDomain_aroundBody10((ImportTask) state[0], (DomainBase) state[1], (String) state[2], (File) state[3], (DomainServer) state[4], (JoinPoint) state[5]);
        return null;
    }
}
