/*
 * Carries the export call's arguments into the retry aspect: the state array holds the handler,
 * file path, server id, input object and join point, and run passes them by position to the static
 * export body, returning null.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ExtraDataUpgradeStatisticsHandler$AjcClosure1 extends AroundClosure {
    public ExtraDataUpgradeStatisticsHandler$AjcClosure1(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ExtraDataUpgradeStatisticsHandler.exportHandler_aroundBody0((ExtraDataUpgradeStatisticsHandler) state[0], (String) state[1], (CPUUID) state[2], (ExtraDataInputObject) state[3], (JoinPoint) state[4]);
        return null;
    }
}
