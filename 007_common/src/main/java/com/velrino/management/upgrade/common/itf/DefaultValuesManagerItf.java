package com.velrino.management.upgrade.common.itf;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObjectBase;

public interface DefaultValuesManagerItf  {

	/**
	 * Create a new instance of the given DleObjectBase descendant object and apply to it all the needed default values.
	 * In case the newly created object is suppose to be stored (isNew==true) the relevant common objects will be created (like CPMiscLever,...)
	 * Note: the newly created object (isNew==true) will have an empty UID - this create the possibility of having two objects with the SAME name, which can cause failure in
	 *       other areas - take this into account !!!
	 * @param clazz - the class name to create
	 * @param isNew - the purpose of the object, whether it is supposed to be stored (value==true) or not (in which case the object will be created on return with all minimal 
	 *                default values).
	 */
	public <T extends DleObjectBase> T createInstanceWithDefaults(Class<T> clazz, CPUUID ownerDomainUid, boolean isNew);	
}
