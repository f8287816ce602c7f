/*
 * Runs per domain in the POST_DOMAIN phase, only for the global domain and after
 * ForceMirrorUpdateRule, and does nothing on CLM servers. Otherwise it loads all admins with a
 * named query and builds a name-keyed map of legacy administrator objects deserialized from stored
 * strings. For each admin using RADIUS or TACACS, it resolves the server UID to a name, caching by
 * UID, and sets that name as the pv1 auth server of the legacy entry with the same name. The
 * changed entries are saved in one batch, and a save failure is rethrown as CpmGeneralException.
 */
package com.velrino.management.upgradeRules.PrePostRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.CpprodUtilsSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.PartiallyUpgradedSvc;
import com.velrino.management.coresvc.SystemSessionManager;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.dlecommon.ngm_api.VisualisedCheckPointObject;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunPost;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.ngmImport.UpgradeSystemPostDomainRule;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.Admin;
import com.velrino.objects.mdsclasses.dummy.CpmiPv1Administrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 *  AdministratorsUpgradeRule sets the pv1 authentication server of legacy administrators
 *  to the name of their Radius or Tacacs server object, in the global domain.
 *
 */
@RunPost(phase = RunPost.RunPostPhase.POST_DOMAIN)
@RunAfter(types = {ForceMirrorUpdateRule.class})
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.GLOBALDOMAIN)
public class AdministratorsUpgradeRule extends UpgradeSystemPostDomainRule {

    PartiallyUpgradedSvc partiallyUpgradedSvc;
    // Source of both the admin query and the serialized legacy administrator strings, injected by
    // the setter below.
    ObjectStoreSession objectStoreSession;
    private CpprodUtilsSvc cpprodUtilsSvc;

    public void setPartiallyUpgradedSvc(PartiallyUpgradedSvc partiallyUpgradedSvc) {
        this.partiallyUpgradedSvc = partiallyUpgradedSvc;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setCpprodUtilsSvc(CpprodUtilsSvc cpprodUtilsSvc){
        this.cpprodUtilsSvc = cpprodUtilsSvc;
    }

    @Override
    public UpgradeRuleAction applyAction(UpgradeEnvironment env) {
        DomainServer.ServerType serverType = env.getCurrServerType();
        // CLM servers are only logged, and the rule still reports UPGRADE so the phase continues.
        if (DomainServer.ServerType.CLM.equals(serverType)) { //if CLM server - no need to fix
            TdLog.info(lookupStrings[8]);
            return UpgradeRuleAction.UPGRADE;
        }

        // otherwise fix admins
        fixRadiusAndTacacsName();

        return UpgradeRuleAction.UPGRADE;
    }

    private void fixRadiusAndTacacsName() {
        // Get all global admins and the legacy administrators mapped by name.
        // For each admin that uses Radius or Tacacs authentication, set the pv1 auth server
        // of the legacy administrator with the same name to the name of the Radius or Tacacs object.
        try {
            List<Admin> allGlobalAdmins = objectStoreSession.findWithNamedQuery(Admin.class, lookupStrings[1]);
            TdLog.info(lookupStrings[6], allGlobalAdmins.size());
            Map<String, CpmiPv1Administrator> legacyAdminsFromJson = new HashMap<>();
            initLegacyAdminsMap(legacyAdminsFromJson);
            TdLog.info(lookupStrings[5], legacyAdminsFromJson.size());
            // Caches the resolved name for each UID, including null for a server that could not be
            // found; containsKey still matches such entries, so each server object is loaded at
            // most once per run.
            Map<CPUUID, String> uidToRadiusOrTacacsMap = new HashMap<>();
            List<CpmiPv1Administrator> legacyAdminsToUpdate = new ArrayList<>();
            for (Admin admin : allGlobalAdmins) {
                // Admins with any auth method other than RADIUS or TACACS are skipped.
                if (!Admin.AuthMethod.RADIUS.equals(admin.getAuthMethod()) && !Admin.AuthMethod.TACACS.equals(admin.getAuthMethod()))
                    continue;

                // The UID comes from the server field that matches the method; for example, a
                // TACACS admin uses getTacacsServer and ignores any RADIUS server that is set.
                CPUUID uid = Admin.AuthMethod.RADIUS.equals(admin.getAuthMethod()) ? admin.getRadiusServer() : admin.getTacacsServer();
                // An admin whose method is set but who has no server UID is logged and skipped.
                if (uid == null) {
                    TdLog.error(lookupStrings[3]);
                    continue;
                }
                String serverName;
                if (uidToRadiusOrTacacsMap.containsKey(uid)) {
                    serverName = uidToRadiusOrTacacsMap.get(uid);
                } else {
                    serverName = getRadiusOrTacacsName(uid);
                    uidToRadiusOrTacacsMap.put(uid, serverName);
                }
                // Matching is by exact admin name. Admins with no legacy entry, or whose server
                // name could not be resolved, are left out of the update.
                CpmiPv1Administrator cpmi = legacyAdminsFromJson.get(admin.getName());
                if (cpmi == null || serverName == null) {
                    continue;
                }

                TdLog.info(lookupStrings[0], cpmi.getName(), serverName);
                cpmi.setPv1AuthServer(serverName);
                legacyAdminsToUpdate.add(cpmi);
            }
            // Called even when no legacy entry changed, in which case the list is empty.
            objectCrudSvc.update(legacyAdminsToUpdate);
        }  catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException e) {
            // Each caught failure is logged and then rethrown with the exception text appended, so
            // the rule ends with an exception instead of returning UPGRADE.
            TdLog.error(lookupStrings[2], e);
            throw new CpmGeneralException(lookupStrings[4], null, lookupStrings[7] + e);
        }
    }

    private void initLegacyAdminsMap(Map<String, CpmiPv1Administrator> legacyAdminsFromJson) {
        // Reads one field of stored objects as strings through a named query with a single
        // parameter; each string is deserialized with SerializationContext and cast to
        // CpmiPv1Administrator.
        List<String> serializedCpmiObjects = objectStoreSession.findFieldsResultsWithOneParamNamedQuery(lookupStrings[10], lookupStrings[12], lookupStrings[11]);
        for (String serializedCpmiObject : serializedCpmiObjects) {
            CpmiPv1Administrator cpmi = (CpmiPv1Administrator) SerializationContext.fromSetString(serializedCpmiObject);
            // The map is keyed by name, so a later entry with a duplicate name overwrites the
            // earlier one.
            legacyAdminsFromJson.put(cpmi.getName(), cpmi);
        }
    }

    /**
     * Gets the name of the object with the given CPUUID, or null if it is not found.
     */
    private String getRadiusOrTacacsName(CPUUID uid) {
        try {
            VisualisedCheckPointObject obj = (VisualisedCheckPointObject) objectCrudSvc.getObject(uid, ObjectCrudSvc.ObjectInfo.BASIC_ONLY);
            return obj.getName();
        } catch (ObjectNotFoundException e) {
            // The null returned here is cached by the caller, so the same missing UID is not
            // looked up again during the run.
            TdLog.error(lookupStrings[9], uid);
            return null;
        }
    }

    // This setter and the next one assign fields from the superclass, since this class declares
    // neither of them.
    public void setSystemSessionManager(SystemSessionManager systemSessionManager) {
        this.sessionManager = systemSessionManager;
    }
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    // Turns the literal into a char array and XORs it with this file's constant only when it is
    // exactly one character long; any other length is returned unchanged.
    private static char[] stringToChars(String str){
        final int isBuggyProtectionLength = 2;
        final char magicValS = ';';
        char[] strChars = str.toCharArray();
        if(strChars.length == 1){
            strChars[0] = (char)(strChars[0] ^ magicValS);
        }
        return strChars;
    }

    // XORs each character in place with one of five fixed values chosen by its index modulo five,
    // then interns the result.
    private static String decodeString(char[] strChars){
        final int buggyXor = 5;
        int i=0 ;
        for(final int l = strChars.length ; i < l ; i++){
            int bugyXorByte;
            switch (i % buggyXor){
                case 0: bugyXorByte = 0x58; break;
                case 1: bugyXorByte = 0x7e; break;
                case 2: bugyXorByte = 0x3e; break;
                case 3: bugyXorByte = 0x4a; break;
                default: bugyXorByte = 0x3b; break;
            }
            strChars[i] = (char)(strChars[i] ^ bugyXorByte);
        }

        return new String(strChars).intern();
    }

    // Built once when the class loads. Entries are read by index as named-query names, query
    // parameter names, log messages and exception texts.
    private static final String[] lookupStrings = {
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
    };

}
