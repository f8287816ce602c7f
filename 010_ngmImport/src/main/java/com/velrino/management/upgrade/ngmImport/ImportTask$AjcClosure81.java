/*
 * Lets around advice resume ImportTask.createTask_aroundBody80 and return what it creates.
 */
package com.velrino.management.upgrade.ngmImport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ImportTask$AjcClosure81 extends AroundClosure {

	public ImportTask$AjcClosure81(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Only the task and the join point are stored, and the created value is passed straight
		// back to the advice.
		return ImportTask.createTask_aroundBody80((ImportTask) state[0],
				(JoinPoint) state[1]);
	}
}
