/*
 * Lets around advice resume ImportTask.handleDefaultObjects_aroundBody8 for one DomainBase held in
 * the captured state.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.mgmt_blade.objects.DomainBase;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure9 extends AroundClosure {

	public ImportTask$AjcClosure9(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// The DomainBase comes from slot 1, and the join point from slot 2.
		ImportTask.handleDefaultObjects_aroundBody8
				((ImportTask) state[0], (DomainBase) state[1],
						(JoinPoint) state[2]);
		return null;
	}
}
