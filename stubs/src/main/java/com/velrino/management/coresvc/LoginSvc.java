/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ngm_api.CPApplicationAuthenticationInfo;
import com.velrino.management.coresvc.ngm_api.LoginRequest;
import com.velrino.management.coresvc.ngm_api.LoginResponseInternal;
import com.velrino.management.dlecommon.ngm_api.ConnectionMode;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.WorkSession;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.objects.Admin;

/**
 * Logins into a domain. A login switches the current domain, opens a new work session (the one current
 * from then on) and hands back a fresh session token; logout ends it.
 */
public class LoginSvc {

    private ObjectStoreSessionImpl objectStoreSession;
    private WorkSessionMgmtSvc workSessionMgmtSvc;
    private DleSessionPropagator dleSessionPropagator;
    private ClientSession clientSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setWorkSessionMgmtSvc(WorkSessionMgmtSvc workSessionMgmtSvc) {
        this.workSessionMgmtSvc = workSessionMgmtSvc;
    }

    public void setDleSessionPropagator(DleSessionPropagator dleSessionPropagator) {
        this.dleSessionPropagator = dleSessionPropagator;
    }

    public void setClientSession(ClientSession clientSession) {
        this.clientSession = clientSession;
    }

    public LoginResponseInternal login(LoginRequest request) {
        objectStoreSession.switchDomain(request.getDomain());
        String token = CPUUID.randomCPUUID().toString();
        dleSessionPropagator.setCurrentDleSessionId(token);
        clientSession.setApplicationName(request.getApplicationName());
        CPApplicationAuthenticationInfo auth = request.getAuthenticationInfo();
        if (auth != null) {
            DleObject admin = objectStoreSession.find(auth.getOnBehalfOfAdmin());
            clientSession.setAdmin(admin instanceof Admin ? (Admin) admin : null);
            clientSession.setOnBehalfOfContext(new ClientSession.OnBehalfOfContext(auth.getOnBehalfOfApplication(),
                    auth.getOnBehalfOfRemoteIpAddress()));
        }
        WorkSession workSession = workSessionMgmtSvc.startWorkSession(request.getDomain(), request.getApplicationName());
        return new LoginResponseInternal(token, workSession);
    }

    /** A login of the server's own component on behalf of the administrator the request names. */
    public LoginResponseInternal loginOnBehalfOfUserFromCpm(LoginRequest request) {
        return login(request);
    }

    /** A system-administrator login into the domain, without a work session. */
    public void loginAsSystemAdminWithNoSession(CPUUID domainId) {
        objectStoreSession.switchDomain(domainId);
        dleSessionPropagator.setCurrentDleSessionId(CPUUID.randomCPUUID().toString());
    }

    /** A system-administrator login into the domain that continues an existing work session. */
    public void loginAsSystemAdminWithSession(CPUUID sessionId, CPUUID domainId, ConnectionMode connectionMode) {
        loginAsSystemAdminWithNoSession(domainId);
        objectStoreSession.beginSession(sessionId);
    }

    public void logout() {
        dleSessionPropagator.setCurrentDleSessionId(null);
        clientSession.setAdmin(null);
        clientSession.setOnBehalfOfContext(null);
        objectStoreSession.switchDomain(null);
    }
}
