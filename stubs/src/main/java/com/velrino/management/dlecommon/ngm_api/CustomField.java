/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.dlecommon.ngm_api;

/** A user-defined field of objects. */
public class CustomField extends DleObject {

    private static final long serialVersionUID = 1L;
}
