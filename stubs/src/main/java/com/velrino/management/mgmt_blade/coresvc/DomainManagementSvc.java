/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.mgmt_blade.coresvc;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.DomainNotFoundException;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotification;
import com.velrino.management.coresvc.ngm_api.task_notifications.TaskNotificationStatus;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.mgmt_blade.exceptions.DomainManagementException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.mgmt_blade.objects.CreateDomainRecoveryRequest;
import com.velrino.management.mgmt_blade.objects.CreateDomainServerRequest;
import com.velrino.management.mgmt_blade.objects.DeleteDomainRequest;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.mgmt_blade.objects.LocalDomain;
import com.velrino.management.mgmt_blade.objects.UpdateDomainRequest;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.management.object_store.entities.mgmt.ObjectStoreDomain;
import com.velrino.management.object_store.entities.mgmt.PeerDomain;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.objects.DomainFolder;
import com.velrino.objects.Folder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The domains of the server, answered from the store: {@link DomainBase} objects, their {@link DomainServer}s
 * and the {@link CpNetworkObject}s of the servers. This machine is the network object whose SIC name is the
 * registry's MY_SIC_NAME. The stand-in runs no domain processes.
 */
public class DomainManagementSvc {

    private ObjectStoreSessionImpl objectStoreSession;
    private final Map<CPUUID, Integer> fwmPorts = new ConcurrentHashMap<>();
    private volatile boolean publicSession;

    public void setObjectStoreSession(ObjectStoreSessionImpl objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    // ---- this machine ----

    public CPUUID getCurrentMdsId() {
        String sicName;
        try {
            sicName = CpprodUtils.cpProdGetValue("", CpprodUtils.Question.MY_SIC_NAME);
        } catch (CpprodUtils.ValueNotFoundException e) {
            return null;
        }
        for (CpNetworkObject o : objectStoreSession.allOfClass(CpNetworkObject.class)) {
            if (sicName.equals(o.getSicName())) {
                return o.getObjId();
            }
        }
        return null;
    }

    public CpNetworkObject getCpNetworkObject(CPUUID id) {
        DleObject o = objectStoreSession.find(id);
        return o instanceof CpNetworkObject ? (CpNetworkObject) o : null;
    }

    /** The domain of the first domain server on this machine. */
    public CPUUID getMyDomainId() {
        CPUUID mds = getCurrentMdsId();
        for (DomainServer server : objectStoreSession.allOfClass(DomainServer.class)) {
            if (mds != null && mds.equals(server.getMds())) {
                return server.getDomain();
            }
        }
        return null;
    }

    // ---- domains ----

    public List<DomainBase> getAllDomains() {
        return objectStoreSession.allOfClass(DomainBase.class);
    }

    public List<DomainBase> getDomainsByType(List<? extends Class<?>> types) {
        List<DomainBase> result = new ArrayList<>();
        for (DomainBase domain : getAllDomains()) {
            for (Class<?> type : types) {
                if (type.isInstance(domain)) {
                    result.add(domain);
                    break;
                }
            }
        }
        return result;
    }

    public DomainBase getDomainById(CPUUID domainId) throws DomainNotFoundException {
        DleObject o = objectStoreSession.find(domainId);
        if (!(o instanceof DomainBase)) {
            throw new DomainNotFoundException(String.valueOf(domainId));
        }
        return (DomainBase) o;
    }

    public DomainBase getDomainByName(String name) {
        for (DomainBase domain : getAllDomains()) {
            if (Objects.equals(name, domain.getName())) {
                return domain;
            }
        }
        return null;
    }

    /** The system folder of the domain: the one its domain folder names. */
    public Folder getDomainSystemFolder(CPUUID domainId) {
        for (DomainFolder folder : objectStoreSession.allOfClass(DomainFolder.class)) {
            if (domainId.equals(folder.getDomainOfFolder())) {
                return objectStoreSession.readFolderById(folder.getDomainSystemFolder());
            }
        }
        return null;
    }

    /** The server's own domains (the fixed ones), or a domain of that id among them. */
    public boolean isDefaultDomain(CPUUID domainId) {
        return defaultDomains().contains(domainId);
    }

    /** The fixed domains every server has. */
    public static Set<CPUUID> defaultDomains() {
        Set<CPUUID> ids = new LinkedHashSet<>();
        ids.add(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        ids.add(ObjectsConstants.Domains.GLOBAL_DOMAIN);
        ids.add(ObjectsConstants.Domains.SMC_USER_DOMAIN);
        ids.add(ObjectsConstants.Domains.IPS_DOMAIN);
        ids.add(ObjectsConstants.Domains.APPI_DOMAIN);
        ids.add(ObjectsConstants.Domains.LOG_DOMAIN);
        ids.add(ObjectsConstants.Domains.CHECK_POINT_DATA_DOMAIN);
        return ids;
    }

    public int getLatestDomainVersion(CPUUID domainId) {
        return objectStoreSession.getDomainVersion(domainId);
    }

    // ---- domain servers ----

    public List<DomainServer> getDomainServersForDomain(CPUUID domainId) {
        List<DomainServer> result = new ArrayList<>();
        for (DomainServer server : objectStoreSession.allOfClass(DomainServer.class)) {
            if (domainId.equals(server.getDomain())) {
                result.add(server);
            }
        }
        return result;
    }

    /** The server of the domain on the MDS (the two ids may come in either order: ids are unique). */
    public DomainServer getDomainServer(CPUUID first, CPUUID second) {
        for (DomainServer server : objectStoreSession.allOfClass(DomainServer.class)) {
            if ((Objects.equals(first, server.getDomain()) && Objects.equals(second, server.getMds()))
                    || (Objects.equals(first, server.getMds()) && Objects.equals(second, server.getDomain()))) {
                return server;
            }
        }
        return null;
    }

    public DomainServer getDomainServerByCma(CPUUID cmaId) {
        for (DomainServer server : objectStoreSession.allOfClass(DomainServer.class)) {
            if (cmaId.equals(server.getLegacyServer())) {
                return server;
            }
        }
        return null;
    }

    public CPUUID getActiveMdsForDomain(CPUUID domainId) {
        for (DomainServer server : getDomainServersForDomain(domainId)) {
            if (server.isActive()) {
                return server.getMds();
            }
        }
        return null;
    }

    /** The address of the domain's server on this machine, else of any of its servers. */
    public String getIpForDomain(CPUUID domainId) {
        DomainServer server = getDomainServer(domainId, getCurrentMdsId());
        if (server == null && !getDomainServersForDomain(domainId).isEmpty()) {
            server = getDomainServersForDomain(domainId).get(0);
        }
        return server == null ? null : server.getLegacyServerIp();
    }

    public String getIpForDomain(CPUUID domainId, CPUUID mdsId) {
        DomainServer server = getDomainServer(domainId, mdsId);
        return server == null ? null : server.getLegacyServerIp();
    }

    /** The domains with an active server on this machine; the store is always current, so nothing to refresh. */
    public Set<CPUUID> getActiveDomainsOnCurrentMachine(boolean refresh) {
        Set<CPUUID> result = new LinkedHashSet<>();
        CPUUID mds = getCurrentMdsId();
        for (DomainServer server : objectStoreSession.allOfClass(DomainServer.class)) {
            if (server.isActive() && mds != null && mds.equals(server.getMds())) {
                result.add(server.getDomain());
            }
        }
        return result;
    }

    public List<CPUUID> getLoginCandidateDomains() {
        return new ArrayList<>(getActiveDomainsOnCurrentMachine(false));
    }

    public boolean isDomainActiveOnCurrentMds(CPUUID domainId) {
        return getActiveDomainsOnCurrentMachine(false).contains(domainId);
    }

    // ---- changes ----

    /** Stores the domain and creates the servers asked for; one task per created server. */
    public List<TaskNotification> updateDomain(UpdateDomainRequest request) {
        DomainBase domain = request.getDomainBase();
        objectStoreSession.add(domain);
        List<TaskNotification> tasks = new ArrayList<>();
        if (request.getCreateDomainServerRequests() != null) {
            for (CreateDomainServerRequest serverRequest : request.getCreateDomainServerRequests()) {
                DomainServer server = new DomainServer();
                server.setObjId(CPUUID.randomCPUUID());
                server.setDomainId(ObjectsConstants.Domains.SYSTEM_DOMAIN);
                server.setDomain(domain.getObjId());
                server.setMds(serverRequest.getMds());
                server.setServerType(serverRequest.getServerType());
                server.setActive(serverRequest.isActive());
                objectStoreSession.add(server);
                tasks.add(task("create domain server " + server.getObjId(), TaskNotificationStatus.SUCCEEDED, request.isSuppressTask()));
            }
        }
        return tasks;
    }

    public TaskNotification deleteDomain(DeleteDomainRequest request) throws DomainManagementException, ValidationException {
        if (ObjectsConstants.Domains.GLOBAL_DOMAIN.equals(request.getDomainId()) && !request.isShouldAllowGlobalDomainDeletion()) {
            return task("delete domain " + request.getDomainId(), TaskNotificationStatus.FAILED, request.isSuppressTask());
        }
        runDeleteDomainPermanently(request.getDomainId());
        return task("delete domain " + request.getDomainId(), TaskNotificationStatus.SUCCEEDED, request.isSuppressTask());
    }

    /** Removes the domain, its servers and every object of it. */
    public void runDeleteDomainPermanently(CPUUID domainId) {
        for (DomainServer server : getDomainServersForDomain(domainId)) {
            objectStoreSession.remove(server);
        }
        DleObject domain = objectStoreSession.find(domainId);
        if (domain instanceof DomainBase) {
            objectStoreSession.remove(domain);
        }
        objectStoreSession.removeDomain(domainId);
    }

    /**
     * Recreates the record of a domain whose data exists: a local domain of that name with a server (named after
     * the request's domain) on the named MDS. False when the MDS is unknown.
     */
    public boolean createDomainRecovery(CreateDomainRecoveryRequest request) throws ValidationException, DomainManagementException {
        CpNetworkObject mds = null;
        for (CpNetworkObject o : objectStoreSession.allOfClass(CpNetworkObject.class)) {
            if (Objects.equals(request.getMdsName(), o.getName())) {
                mds = o;
            }
        }
        if (mds == null) {
            return false;
        }
        DomainBase domain = getDomainByName(request.getDomainName());
        if (domain == null || request.isOverwrite()) {
            if (domain == null) {
                domain = new LocalDomain();
                domain.setObjId(CPUUID.randomCPUUID());
                domain.setName(request.getDomainName());
                domain.setDomainId(ObjectsConstants.Domains.SYSTEM_DOMAIN);
                objectStoreSession.add(domain);
            }
            DomainServer server = getDomainServer(domain.getObjId(), mds.getObjId());
            if (server == null) {
                server = new DomainServer();
                server.setObjId(CPUUID.randomCPUUID());
                server.setDomainId(ObjectsConstants.Domains.SYSTEM_DOMAIN);
                server.setDomain(domain.getObjId());
                server.setMds(mds.getObjId());
            }
            server.setLegacyServerName(request.getDomain());
            server.setActive(request.isActive());
            objectStoreSession.add(server);
        }
        return true;
    }

    public void afterDomainCreatedDuringUpgrade(DomainBase domain) {
        objectStoreSession.createDomain(domain.getObjId());
    }

    /** Marks the domain's server on this machine active (the stand-in starts no processes). */
    public void startCma(CPUUID domainId, String cmaName) {
        DomainServer server = getDomainServer(domainId, getCurrentMdsId());
        if (server != null) {
            server.setActive(true);
        }
    }

    public void setFwmPortForDomain(CPUUID domainId, int port) {
        fwmPorts.put(domainId, port);
    }

    public void addPeerDomain(CPUUID domainId, CPUUID peerDomainId, int peerVersion) {
        updatePeerDomain(domainId, peerDomainId, peerVersion);
    }

    /** Records the peer domain (and the version of it the domain uses) on the domain's store record. */
    public void updatePeerDomain(CPUUID domainId, CPUUID peerDomainId, int peerVersion) {
        DleObject o = objectStoreSession.find(domainId);
        ObjectStoreDomain domain;
        if (o instanceof ObjectStoreDomain) {
            domain = (ObjectStoreDomain) o;
        } else {
            domain = new ObjectStoreDomain();
            domain.setObjId(domainId);
            domain.setDomainId(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            objectStoreSession.add(domain);
        }
        for (PeerDomain peer : domain.getPeerDomains()) {
            if (peerDomainId.equals(peer.getPeerDomain())) {
                peer.setVersion(peerVersion);
                return;
            }
        }
        domain.getPeerDomains().add(new PeerDomain(peerDomainId, peerVersion));
    }

    // ---- permissions and processes: sessions of the stand-in are system administrators ----

    public void permissionsCheckForImportDomain() throws ValidationException {
    }

    public void permissionsCheckForExportDomain(DomainBase domain) throws ValidationException {
    }

    public void addDomainReadPermissionForSystemAdmin(CPUUID domainId) {
    }

    /** The stand-in runs no domain processes, so there are no cores to assign. */
    public void assignCoresForDomain(DomainBase domain) {
    }

    /** Switches to the public session; returns whether it switched (false when already public). */
    public boolean usePublicSession() {
        boolean switched = !publicSession;
        publicSession = true;
        return switched;
    }

    public void usePrivateSession() {
        publicSession = false;
    }

    private TaskNotification task(String name, TaskNotificationStatus status, boolean suppress) {
        TaskNotification task = new TaskNotification();
        task.setObjId(CPUUID.randomCPUUID());
        task.setTaskId(task.getObjId());
        task.setDomainId(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        task.setDisplayName(name);
        task.setStatus(status);
        task.setProgressPercentage(100);
        task.setStartTime(new Date());
        task.setLastUpdateTime(new Date());
        task.setSuppressed(suppress);
        objectStoreSession.add(task);
        return task;
    }
}
