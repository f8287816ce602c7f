/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc.ngm_api;

import com.velrino.management.dlecommon.ngm_api.WorkSession;

/** The answer to a login: the session token and the work session the login opened. */
public class LoginResponseInternal {

    private final String authToken;
    private final WorkSession workSession;

    public LoginResponseInternal(String authToken, WorkSession workSession) {
        this.authToken = authToken;
        this.workSession = workSession;
    }

    public String getAuthToken() {
        return authToken;
    }

    public WorkSession getWorkSession() {
        return workSession;
    }
}
