/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.api.objects.profile_settings;

public class MgmtApiProfileSettings extends BaseMgmtApiProfileSettings {

    private static final long serialVersionUID = 1L;
}
