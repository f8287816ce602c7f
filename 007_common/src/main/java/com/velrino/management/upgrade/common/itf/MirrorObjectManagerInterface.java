package com.velrino.management.upgrade.common.itf;

import com.velrino.infrastructure.types.CPUUID;

/**
 * Controls the creation of mirror objects per thread.
 */
public interface MirrorObjectManagerInterface {

	/**
	 * Current thread will be suppressed, meaning - interceptor of this bean
	 * will suppress the mirror creation.
	 */
    public void suppressCurrentThread();

    /**
     * Current thread will be unsuppressed, meaning - interceptor of this bean
     * will resume the work of creation of mirrors for the current thread.
     */
    public void unsupressCurrentThread();
    
    /**
     * Will ignore the suppress indicator and will force mirror objects to be created.
     */
    public void forceMirrors(CPUUID modifiedDomain);
}
