/*
 * Connects the domain being upgraded to its peer domains, using peer-domain data read from the
 * export. apply reads that data for the current domain and returns early when the domain has no
 * entry or the machine is an SMC backup. Otherwise connectPeerDomains works out a version for each
 * peer and adds or updates the peer link through DomainManagementSvc. The peer-to-session map it
 * returns is merged into the revision environment. The IPS peer gets its own work-session
 * resolution, which relies on IpsWorkSessionsInitRule and on the collaborators injected through
 * the setters before apply runs.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.management.coresvc.GlobalDomainAssignmentSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.object_store.ObjectStoreSessionImpl;
import com.velrino.management.object_store.entities.mgmt.ObjectStoreDomain;
import com.velrino.management.object_store.entities.mgmt.PeerDomain;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.threat.services.internal.IpsDomainManagementSvc;
import com.velrino.management.threat.upgrade_common.IpsRevisionDataForExport;
import com.velrino.management.threat.upgrade_import.IpsDomainUpgradeEnvironment;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPre;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.common.UpgradeConstants;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.itf.UpgradeRulePrePost;
import com.velrino.management.upgrade.objects.ExtraDataObject;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeEnvironmentForRevision;
import com.velrino.management.upgrade.objects.UpgradePeerDomain;
import com.velrino.management.upgrade.objects.UpgradePeerDomainData;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

/**
 * The annotations order this rule after IpsWorkSessionsInitRule and place it in the PRE_REVISION
 * pre phase; calculateIpsDomainWorkSession calls init on that rule before using its exported
 * work-session ids.
 */
@RunAfter(types = { IpsWorkSessionsInitRule.class })
@RunPre(phase = RunPre.RunPrePhase.PRE_REVISION)
public class PeerDomainUpgradeRule implements UpgradeRulePrePost
{
    private MigrateExtraDataSvc migrateExtraDataSvc;
    private GlobalDomainAssignmentSvc globalDomainAssignmentSvc;
    private DomainManagementSvc domainManagementSvc;
    private ObjectStoreSession objectStoreSession;
    private ServerConfiguration serverConfiguration;
    private Set<CPUUID> seenDomains = new HashSet<CPUUID>();
    private IpsWorkSessionsInitRule ipsWorkSessionsInitRule;
    private IpsDomainManagementSvc ipsDomainManagementSvc;
    private DomainMigrateSvcEx domainMigrateSvcEx;
    private DomainMigrateSvc domainMigrateSvc;
    private ObjectCrudSvc objectCrudSvc;
    // Every TdLog call in this class passes this logger, with a message taken from encodedStrings
    // by index.
    private final static CPLogger logger = new CPLogger(PeerDomainUpgradeRule.class);
    // IPS package version used when the calculated work session does not exist
    private final static int FALLBACK_IPS_PACKAGE_VERSION = 635158746;
    // Key table cycled by str(char[]): character i of a string is XORed with positions[i % 5].
    private final static int[] positions = { 19, 89, 120, 81, 105 };
    // Built once at class load by passing each literal through both str overloads. Entries are
    // used by index as log messages, exception arguments, the extra-data key, the named query, the
    // system property name and the manifest file name.
    private final static String[] encodedStrings = 
            { str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")),
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")), 
                str(str("")) };
    
    // Builds an empty rule; each collaborator arrives through its setter, and none are
    // null-checked where they are used.
    public PeerDomainUpgradeRule()
    {
    }
    
    // Each setter only stores its collaborator. A collaborator must be set before apply reaches
    // the path that uses it, or that call fails with a NullPointerException.
    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc)
    {
        this.domainMigrateSvc = domainMigrateSvc;
    }
    
    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc)
    {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }
    
    public void setGlobalDomainAssignmentSvc(GlobalDomainAssignmentSvc globalDomainAssignmentSvc)
    {
        this.globalDomainAssignmentSvc = globalDomainAssignmentSvc;
    }
    
    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc)
    {
        this.domainManagementSvc = domainManagementSvc;
    }
    
    public void setObjectStoreSession(ObjectStoreSession objectStoreSession)
    {
        this.objectStoreSession = objectStoreSession;
    }
    
    public void setServerConfiguration(ServerConfiguration serverConfiguration)
    {
        this.serverConfiguration = serverConfiguration;
    }
    
    public void setIpsWorkSessionsInitRule(IpsWorkSessionsInitRule ipsWorkSessionsInitRule)
    {
        this.ipsWorkSessionsInitRule = ipsWorkSessionsInitRule;
    }
    
    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx)
    {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }
    
    public void setIpsDomainManagementSvc(IpsDomainManagementSvc ipsDomainManagementSvc)
    {
        this.ipsDomainManagementSvc = ipsDomainManagementSvc;
    }
    
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc)
    {
        this.objectCrudSvc = objectCrudSvc;
    }
    
    // Returns UPGRADE on every path that completes normally; the only abnormal exits are
    // exceptions from the helpers or from a missing revision environment.
    public UpgradeRuleAction apply(UpgradeEnvironment upgradeEnvironment)
    {
        UpgradePeerDomainData upgradePeerDomainData = getUpgradePeerDomainData(upgradeEnvironment);
        CPUUID domainUid = upgradeEnvironment.getCurrDomain();
        // Peer lists are keyed by domain uid, so a domain absent from the exported data yields
        // null and nothing is connected.
        List<UpgradePeerDomain> upgradePeerDomains = upgradePeerDomainData.getUpgradePeerDomains().get(domainUid);
        if (upgradePeerDomains == null)
        {
            TdLog.info(logger, encodedStrings[19], new Object[] { domainUid });
            return UpgradeRuleAction.UPGRADE;
        }
        TdLog.info(logger, encodedStrings[18], new Object[] { upgradeEnvironment.getMachineHaState().isSmcBackup() });
        // Peer links are left untouched both while a domain is being imported to an SMC backup and
        // when this machine itself is an SMC backup.
        if (domainMigrateSvc.isDomainDuringImportToSMCBackup() || upgradeEnvironment.getMachineHaState().isSmcBackup())
        {
            TdLog.info(logger, encodedStrings[16]);
            return UpgradeRuleAction.UPGRADE;
        }
        Map<CPUUID, CPUUID> peerDomainToPrevWorkSession = connectPeerDomains(domainUid, upgradePeerDomains,
                                                                             upgradeEnvironment);
        // Looked up by the current domain and current work session, the same pair that is logged
        // and reported if the lookup returns null.
        UpgradeEnvironmentForRevision upgradeEnv = upgradeEnvironment
                .getUpgradeEnvironmentForDomainAndRevision(upgradeEnvironment.getCurrDomain(),
                                                           upgradeEnvironment.getCurrWorkSession());
        if (upgradeEnv == null)
        {
            TdLog.error(logger, encodedStrings[21], new Object[] { domainUid, upgradeEnvironment.getCurrWorkSession() });
            throw new CpmGeneralException(encodedStrings[20], encodedStrings[17]);
        }
        // putAll merges into the environment's existing map, so a peer already present there has
        // its previous session replaced.
        upgradeEnv.getPeerDomainToPrevWorkSession().putAll(peerDomainToPrevWorkSession);
        return UpgradeRuleAction.UPGRADE;
    }
    
    // Loads the extra data stored under the key encodedStrings[2] for the current domain and path,
    // and fails with CpmGeneralException when there is none. The cast throws ClassCastException if
    // the stored object is of another type.
    private UpgradePeerDomainData getUpgradePeerDomainData(UpgradeEnvironment upgradeEnvironment)
    {
        ExtraDataObject extra = migrateExtraDataSvc.importExtraData(upgradeEnvironment.getCurrentPath(),
                                                                    upgradeEnvironment.getCurrDomain(),
                                                                    encodedStrings[2]);
        if (extra == null)
        {
            throw new CpmGeneralException(encodedStrings[3], null, encodedStrings[1]);
        }
        return (UpgradePeerDomainData) extra;
    }
    
    // Processes peers in list order. For each peer it checks the omit rule, then the computed
    // version, and only then records the session and writes the link. For example, on a log server
    // a list of APPI, X and IPS leaves only X processed.
    private Map<CPUUID, CPUUID> connectPeerDomains(CPUUID domainUid, List<UpgradePeerDomain> upgradePeerDomains,
                                                   UpgradeEnvironment upgradeEnvironment)
    {
        Map<CPUUID, CPUUID> res = new HashMap<CPUUID, CPUUID>();
        for (UpgradePeerDomain upgradePeerDomain : upgradePeerDomains)
        {
            if (shouldOmitPeerDomain(upgradePeerDomain.getPeerDomainId()))
            {
                TdLog.info(logger, encodedStrings[0], new Object[] { upgradePeerDomain.getPeerDomainId() });
                continue;
            }
            int peerVersion = calculatePeerDomainVersion(upgradePeerDomain.getPeerDomainId(),
                                                         upgradePeerDomain.getPeerDomainWorkSessionId(),
                                                         upgradeEnvironment);
            // A version of -1 from getPeerDomainVersionPerSessionId means no usable version, so
            // the peer is neither recorded in the map nor linked.
            if (peerVersion == -1)
            {
                continue;
            }
            // The map entry is written before the add or update, and its value comes from
            // globalDomainAssignmentSvc rather than from the exported work session.
            res.put(upgradePeerDomain.getPeerDomainId(),
                    globalDomainAssignmentSvc.getPeerDomainSessionId(domainUid, upgradePeerDomain.getPeerDomainId()));
            if (shouldAddPeerDomain(domainUid, upgradePeerDomain.getPeerDomainId()))
            {
                domainManagementSvc.addPeerDomain(domainUid, upgradePeerDomain.getPeerDomainId(), peerVersion);
            }
            else
            {
                domainManagementSvc.updatePeerDomain(domainUid, upgradePeerDomain.getPeerDomainId(), peerVersion);
            }
        }
        return res;
    }
    

    // Non-IPS peers keep the exported work session as it is. For the IPS peer, a replacement
    // session is resolved first, and the version is then read for whichever session was chosen.
    private int calculatePeerDomainVersion(CPUUID peerDomainId, CPUUID workSessionId,
                                           UpgradeEnvironment upgradeEnvironment)
    {
        TdLog.info(logger, encodedStrings[5], new Object[] { peerDomainId, workSessionId });
        CPUUID upgradePeerWorkSession = workSessionId;
        if (peerDomainId.equals(ObjectsConstants.Domains.IPS_DOMAIN))
        {
            // When a domain migration is in progress, the session is chosen by package version
            // from the IPS upgrade environment's revision data. Otherwise the calculated session
            // is checked for existence in the object store.
            if (domainMigrateSvcEx.getDomainDuringMigrate() != null)
            {
                
                IpsDomainUpgradeEnvironment ipsEnv = (IpsDomainUpgradeEnvironment) upgradeEnvironment
                        .getUpgradeEnvironmentForDomain(ObjectsConstants.Domains.IPS_DOMAIN);
                // ensureInit runs before the revision-data lookup below, which reads from this IPS
                // environment.
                ipsEnv.ensureInit(upgradeEnvironment);
                try
                {
                    // If the calculation throws, the error is only logged and workSessionId keeps
                    // its incoming value, so revision data is then looked up by the original
                    // exported id.
                    workSessionId = calculateIpsDomainWorkSession(workSessionId, upgradeEnvironment);
                }
                catch (Exception e)
                {
                    TdLog.error(logger, encodedStrings[6]);
                }
                IpsRevisionDataForExport revisionData = ipsEnv.getIpsRevisionDataForWorkSession(workSessionId);
                // The true argument is passed through to the package-version search in
                // IpsDomainManagementSvc.
                upgradePeerWorkSession = ipsDomainManagementSvc.getExactOrNextWorkSessionByPackageVersion(revisionData.getIpsVersion(),
                                                                                                          true);
                TdLog.info(logger, encodedStrings[8], new Object[] { upgradePeerWorkSession,
                        revisionData.getIpsVersion() });
            }
            else
            {
                upgradePeerWorkSession = calculateIpsDomainWorkSession(workSessionId, upgradeEnvironment);
                try
                {
                    // BASIC_ONLY fetch used purely as an existence check; a missing object
                    // surfaces as ObjectNotFoundException, which switches to the fallback package
                    // version.
                    objectCrudSvc.getObject(upgradePeerWorkSession, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
                    TdLog.info(logger, encodedStrings[10], new Object[] { upgradePeerWorkSession });
                }
                catch (ObjectNotFoundException e)
                {
                    TdLog.error(logger, encodedStrings[7], new Object[] { upgradePeerWorkSession });
                    upgradePeerWorkSession = ipsDomainManagementSvc.GetWorkSessionByPackageVersion(FALLBACK_IPS_PACKAGE_VERSION,
                                                                                                   true);
                    // A null fallback session is only logged; it is still passed to the version
                    // lookup below.
                    if (upgradePeerWorkSession != null)
                    {
                        TdLog.info(logger, encodedStrings[4], new Object[] { upgradePeerWorkSession });
                    }
                    else
                    {
                        TdLog.error(logger, encodedStrings[9]);
                    }
                }
            }
        }
        return globalDomainAssignmentSvc.getPeerDomainVersionPerSessionId(peerDomainId, upgradePeerWorkSession);
    }
    
    // Returns the silent export work session when the export carries no IPS content. Otherwise it
    // initialises IpsWorkSessionsInitRule for this environment and maps the exported session to
    // the next exported work-session id.
    private CPUUID calculateIpsDomainWorkSession(CPUUID workSession, UpgradeEnvironment upgradeEnvironment)
    {
        if (exportedDummyWithNoIps(upgradeEnvironment))
        {
            TdLog.info(logger, encodedStrings[15]);
            return UpgradeConstants.ObjectsUids.IPS_SILENT_WORKSESSION_UID_FOR_EXPORT;
        }
        ipsWorkSessionsInitRule.init(upgradeEnvironment);
        CPUUID peerWorkSessionDuringRevision = ipsWorkSessionsInitRule.getNextExportedWorkSessionId(workSession);
        return peerWorkSessionDuringRevision;
    }
    
    // Rebuilt on every call so that the log-server check reflects the current configuration. APPI
    // and LOG peers are omitted everywhere, and the IPS peer is omitted only on a log server.
    private boolean shouldOmitPeerDomain(CPUUID peerDomainUid)
    {
        Set<CPUUID> omitDomains = new HashSet<CPUUID>();
        omitDomains.add(ObjectsConstants.Domains.APPI_DOMAIN);
        omitDomains.add(ObjectsConstants.Domains.LOG_DOMAIN);
        
        if (serverConfiguration.isLogServer())
        {
            omitDomains.add(ObjectsConstants.Domains.IPS_DOMAIN);
        }
        return omitDomains.contains(peerDomainUid);
    }
    
    // Returns true when the domain's stored peers do not include peerDomain, which makes the
    // caller add the link instead of updating it. For example, with stored peers {A} a request for
    // B returns true and a request for A returns false.
    private boolean shouldAddPeerDomain(CPUUID domainUid, CPUUID peerDomain)
    {
        
        // The named query runs in SYSTEM_DOMAIN. The previous domain is saved here so the finally
        // block can restore it even when the query throws, leaving the caller's session in its
        // original domain.
        CPUUID prev = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        try
        {
            Query query = objectStoreSession.createNamedQuery(encodedStrings[14]);
            ObjectStoreSessionImpl.markQueryAsReadonly(query);
            @SuppressWarnings("unchecked")
            List<ObjectStoreDomain> domains = query.getResultList();
            Set<PeerDomain> peerDomains = null;
            for (ObjectStoreDomain domain : domains)
            {
                // Only the first domain whose object id matches is used; if none matches,
                // peerDomains stays null and the method answers true.
                if (domain.getObjId().equals(domainUid))
                {
                    peerDomains = domain.getPeerDomains();
                    break;
                }
            }
            
            // A domain with no stored peers, or one not found at all, always gets an add.
            if (peerDomains == null || peerDomains.isEmpty())
            {
                return true;
            }
            for (PeerDomain peerDomainObj : peerDomains)
            {
                if (peerDomainObj.getPeerDomain().equals(peerDomain))
                {
                    return false;
                }
            }
            return true;
        }
        finally
        {
            objectStoreSession.switchDomain(prev);
        }
    }
    
    // Returns true only when the system property named by encodedStrings[12] is set and equals the
    // compared value, and the IPS domain has no file named by encodedStrings[13] under the export
    // root path.
    private boolean exportedDummyWithNoIps(UpgradeEnvironment upgradeEnvironment)
    {
        String mEnvironmentName = System.getProperty(encodedStrings[12]);
        if (mEnvironmentName != null && mEnvironmentName.equals(""))
        {
            TdLog.info(logger, encodedStrings[11]);
            // The path is joined as root path, then the IPS domain uid, then the file name, so the
            // check looks inside the IPS domain's own export folder.
            File manifest = new File(FileUtils.joinPath(upgradeEnvironment.getRootPath(),
                                                        ObjectsConstants.Domains.IPS_DOMAIN, encodedStrings[13]));
            return !manifest.exists();
        }
        return false;
    }
    
    // toCharArray returns a new array, so the overload below can XOR it in place without touching
    // the literal.
    private static char[] str(String encoded)
    {
        char[] out = encoded.toCharArray();
        // Strings shorter than two characters get an extra XOR on their first character.
        if (out.length == 1)
        {
            out[0] ^= 0x69;
        }
        return out;
    }
    
    // XORs every character in place with the key at its position modulo the table length; for
    // example, index 6 uses positions[1]. The result is interned, so equal decoded strings share
    // one pooled instance.
    private static String str(char[] encoded)
    {
        char[] b = encoded;
        for (int i = 0, size = b.length; i < size; i++)
        {
            b[i] ^= positions[i % positions.length];
        }
        return new String(b).intern();
    }
    

}
