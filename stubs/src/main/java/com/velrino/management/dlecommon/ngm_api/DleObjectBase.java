/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

import java.io.Serializable;

/** Root of the server's data objects (stored objects and their owned parts). */
public abstract class DleObjectBase implements Serializable {

    private static final long serialVersionUID = 1L;
}
