/*
 * Lets around advice resume ImportTask.updateTaskDuringDomainImport_aroundBody82 with two ints and
 * a flag from the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ImportTask$AjcClosure83 extends AroundClosure {

	public ImportTask$AjcClosure83(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slots 1 and 3 are unboxed as ints and slot 2 as a boolean, so the state array must keep
		// that order.
		ImportTask.updateTaskDuringDomainImport_aroundBody82
				((ImportTask) state[0],
						Conversions.intValue(state[1]),
						Conversions.booleanValue(state[2]),
						Conversions.intValue(state[3]),
						(JoinPoint) state[4]);
		return null;
	}
}
