package com.velrino.management.upgrade.common.itf;

import com.velrino.management.coresvc.InterBeanNotificationSvc.Notification;

/**
 * Upgrade Fixer Bean interceptor bean interface
 */
public interface UpgradeFixerBeanInterface {

    public void onNotification(Notification notification);
}
