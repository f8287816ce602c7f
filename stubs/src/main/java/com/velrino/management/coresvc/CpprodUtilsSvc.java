/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.coresvc;

import com.velrino.infrastructure.cpprod.CpprodUtilsIs;
import com.velrino.infrastructure.cpprod.QuestionItf;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.object_store.ObjectStoreSessionImpl;

/**
 * Reads the registry (see {@link CpprodUtilsIs}) of this server or of another one: the server of a network
 * object, or of a domain's server, is asked by its address; anything else is this server.
 */
public class CpprodUtilsSvc {

    private ObjectStoreSessionImpl objectStoreSession;
    private DomainManagementSvc domainManagementSvc;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    public String cpProdGetValue(String... path) throws CpprodUtilsIs.ValueNotFoundException {
        return CpprodUtilsIs.cpProdGetValue("", path);
    }

    public boolean isTrue(CPUUID serverOrDomainId, QuestionItf question) throws CpprodUtilsIs.ValueNotFoundException {
        return CpprodUtilsIs.isTrue(ipOf(serverOrDomainId), question);
    }

    private String ipOf(CPUUID id) {
        DleObject o = objectStoreSession.find(id);
        String ip = null;
        if (o instanceof CpNetworkObject) {
            ip = ((CpNetworkObject) o).getIpAddress4();
        } else if (id != null && !DomainManagementSvc.defaultDomains().contains(id)) {
            ip = domainManagementSvc.getIpForDomain(id);
        }
        return ip == null ? "" : ip;
    }
}
