/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dleserver.coresvc.internal.mirror;

import com.velrino.infrastructure.types.CPUUID;

/** Mirror objects (copies of system-domain objects in domains): the stand-in keeps no mirrors to refresh. */
public class MirrorObjectManager {

    public void forceMirrors(CPUUID domainId) {
    }
}
