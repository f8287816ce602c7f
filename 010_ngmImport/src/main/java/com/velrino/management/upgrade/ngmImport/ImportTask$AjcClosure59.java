/*
 * Lets around advice resume ImportTask.startValidationBatchMode_aroundBody58 with a CPUUID and a
 * flag taken from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImportTask$AjcClosure59 extends AroundClosure {

	public ImportTask$AjcClosure59(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slot 2 carries the flag as a boxed Boolean, which Conversions.booleanValue turns back
		// into the primitive the body expects.
		ImportTask.startValidationBatchMode_aroundBody58((ImportTask) state[0],
				(CPUUID) state[1],
				Conversions.booleanValue(state[2]),
						(JoinPoint) state[3]);
		return null;
	}
}
