/*
 * Packs the service instance, the extra-data input and the join point into one state array, so
 * that the transaction retry aspect's around advice can later run the transactional body through
 * run.
 */
package com.velrino.management.upgrade.export.internal.assignmentProviders;

import com.velrino.management.upgrade.objects.GlobalDomainAssignmentExtraDataInput;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExportAccessPolicyAssignmentSvcImpl$AjcClosure1 extends AroundClosure {
    public ExportAccessPolicyAssignmentSvcImpl$AjcClosure1(Object[] args) {
        super(args);
    }

    /**
     * Reads the state array back in the order the service filled it (instance, input, join point)
     * and calls the static body; the args parameter is not used.
     */
    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        Object result = ExportAccessPolicyAssignmentSvcImpl
                .getUpgradeAssignGlobalDomainParameter_aroundBody0((ExportAccessPolicyAssignmentSvcImpl) state[0],
                        (GlobalDomainAssignmentExtraDataInput) state[1], (JoinPoint) state[2]);
        return result;
    }
}
