/*
 * Holds the state array built by shouldCreateGlobalDomainAssignmentParam and, when the retry
 * advice proceeds, runs the query body with it and boxes the boolean result.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.types.CPUUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ShouldCreateGlobalDomainAssignmentParamClosure extends AroundClosure {
	public ShouldCreateGlobalDomainAssignmentParamClosure(Object[] state) {
		super(state);
	}
	public Object run(Object[] _state) {
		Object[] state = this.state;
		// The argument is not read; slots 0 to 3 are cast back to handler, local id, global id and
		// join point, so the caller's packing order must match.
		return (Conversions.booleanObject(ExtraDataGlobalDomainAssignmentHandler.shouldCreateGlobalDomainAssignmentParamBody((ExtraDataGlobalDomainAssignmentHandler)state[0], (CPUUID)state[1], (CPUUID)state[2], (JoinPoint)state[3])));
	}
}
