/*
 * Lets around advice resume ImportTask.finishValidationBatchMode_aroundBody60 with a flag and a
 * CPUUID from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImportTask$AjcClosure61 extends AroundClosure {

	public ImportTask$AjcClosure61(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Here the boolean sits in slot 1, before the CPUUID, so the slot order differs from the
		// start-batch closure.
		ImportTask.finishValidationBatchMode_aroundBody60((ImportTask) state[0],
				Conversions.booleanValue(state[1]),
				(CPUUID) state[2], (JoinPoint) state[3]);
		return null;
	}
}
