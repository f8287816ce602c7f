/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api.db_sync;

import com.velrino.management.dlecommon.ngm_api.DleObject;

/** The state of the database synchronization between management servers. */
public class DbSyncStatus extends DleObject {

    private static final long serialVersionUID = 1L;
}
