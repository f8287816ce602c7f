/*
 * Adds a new portal to gateways in local domains during an upgrade between the two versions named
 * in @RelevantVersions. apply asks the portal trigger checker whether the portal feature is active
 * on the gateway and skips the gateway if a portal with the target name already exists. Otherwise
 * it creates a portal through the factory and copies the SSL certificate from an existing portal
 * on the gateway's IP. It then appends the portal and persists the gateway through ObjectCrudSvc.
 * All three collaborators arrive through setters and must be set before apply; creation or
 * persistence failures are logged and rethrown as CpmGeneralException.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.gateway_legacy.portals_manager.IPortalsFactory;
import com.velrino.management.gateway_legacy.portals_manager.portal_triggers.PortalTriggersManager;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RuleId;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.dummy.CpmiPortalSettings;

@RelevantVersions(fromVersion =  CpUpgradeVersion.V_R81_10, toVersion = CpUpgradeVersion.V_R81_20)
@RelevantDomainsForUpgradeRule(releventDomainsByType= DomainType.LOCALDOMAIN)
@RuleId(id = "5122a73c-e0a1-49e6-8da5-abbd8d2d195a", version = 2)
public class SamlVpnUpgradeRule implements UpgradeRule {

    private ObjectCrudSvc objectCrudSvc;
    private PortalTriggersManager portalTriggersManager;
    private IPortalsFactory portalsFactory;
    private static final CPLogger logger = new CPLogger(SamlVpnUpgradeRule.class);

    /**
     * Messages are looked up by array position throughout the class, so reordering entries changes
     * which text each call uses.
     */
    private static final String[] msgs = {
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))
    };

    public static final String label = decodeString(xorChars(""));

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setPortalTriggersManager(PortalTriggersManager portalTriggersManager) {
        this.portalTriggersManager = portalTriggersManager;
    }

    public void setPortalsFactory(IPortalsFactory portalsFactory) {
        this.portalsFactory = portalsFactory;
    }

    /**
     * Scans the gateway's portals and returns true on the first one whose name equals msgs[12]; an
     * empty portal list gives false, which lets apply go on and create the portal.
     */
    private boolean isSamlPortalExists(CpmiObjectCkpInt mdsGateway) {
        for (CpmiPortalSettings portalSettings : mdsGateway.getPortals()) {
            if (msgs[12].equals(portalSettings.getPortalName())) {
                TdLog.info(logger, msgs[13], mdsGateway.getName());
                return true;
            }
        }
        return false;
    }

    /**
     * Runs before the new portal is added to the gateway, so only existing portals are scanned.
     * The first portal whose IP equals the gateway's main IP supplies the certificate. If none
     * matches, the certificate stays as the factory set it.
     */
    private void assignExistingCertificateToNewPortalAccordingToIp(CpmiPortalSettings portalSettings, CpmiObjectCkpInt mdsGateway) {
        // for portal with existing IP , assign his certificate to the new portal
        for (CpmiPortalSettings existingPortalSettings : mdsGateway.getPortals()){
            if(mdsGateway.getIpaddr().equals(existingPortalSettings.getIpAddress())) {
                portalSettings.setSslCertificate(existingPortalSettings.getSslCertificate());
                TdLog.info(logger, msgs[0], mdsGateway.getName(), existingPortalSettings.getPortalName());
                return;
            }
        }
    }

    public UpgradeRuleAction apply(Object o, UpgradeEnvironment upgradeEnvironment) {
        TdLog.info(logger, msgs[8]);
        CpmiObjectCkpInt objectToApply = (CpmiObjectCkpInt) o;
        // The checker is looked up by name on each call; the gateway is changed only when it
        // reports the portal as activated.
        if(portalTriggersManager.getPortalTriggerCheckerByName(msgs[6]).isPortalActivated(objectToApply))
        {
            if(!isSamlPortalExists(objectToApply))
            {
                TdLog.info(logger, msgs[3], objectToApply.getName());
                CpmiPortalSettings newPortalSettings = null;
                try {
                    // A failure in creation or in certificate assignment aborts the rule before
                    // the portal list is touched.
                    newPortalSettings = portalsFactory.createPortal(msgs[1], objectToApply);
                    assignExistingCertificateToNewPortalAccordingToIp(newPortalSettings, objectToApply);
                }
                catch(Exception e) {
                    String errorMessage = String.format(msgs[7], msgs[5], objectToApply.getName());
                    TdLog.error(logger, e, msgs[2] + errorMessage);
                    throw new CpmGeneralException(msgs[9],null,errorMessage);
                }
                // The portal is appended only after creation succeeded, so a failed creation
                // leaves the gateway's portals unchanged.
                objectToApply.getPortals().add(newPortalSettings);
                // update mds
                try {
                    // The gateway is cast to DleObject to be persisted; if the update fails, the
                    // in-memory list already holds the new portal when the exception is thrown.
                    objectCrudSvc.update((DleObject) objectToApply);
                }
                catch(Exception e) {
                    String errorMessage = String.format(msgs[4], objectToApply.getName());
                    TdLog.error(logger, e, String.format(msgs[11], errorMessage));
                    throw new CpmGeneralException(msgs[10],null,errorMessage);
                }
            }
        }
        // UPGRADE is returned both when a portal was added and when the gateway was skipped.
        return UpgradeRuleAction.UPGRADE;
    }

    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiObjectCkpInt.class;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chared) {
        // XORs each char in place with the key selected by index modulo 5, then interns the
        // result.
        for (int i = 0, len = chared.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chared[i] = (char) (chared[i] ^ 53);
                    break;
                case 1:
                    chared[i] = (char) (chared[i] ^ 55);
                    break;
                case 2:
                    chared[i] = (char) (chared[i] ^ 28);
                    break;
                case 3:
                    chared[i] = (char) (chared[i] ^ 84);
                    break;
                default:
                    chared[i] = (char) (chared[i] ^ 68);
                    break;
            }
        }
        return new String(chared).intern();
    }

    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // A one-char array gets the index-4 key from decodeString; longer arrays are untouched.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 68);
        }
        return chars;
    }
}
