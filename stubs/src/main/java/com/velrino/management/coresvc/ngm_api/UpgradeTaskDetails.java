/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationDetails;

/** Details of an upgrade task. */
public class UpgradeTaskDetails extends TaskNotificationDetails {
}
