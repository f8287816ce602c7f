/*
 * Decides how each Folder object is upgraded. While a domain migration runs, it renames the source
 * domain to the destination domain in the folder's path and name, and skips folders unrelated to
 * either domain unless the operation is MDS_TO_MDS. It then checks two system-domain path
 * prefixes: a matching folder is recorded as partially upgraded for the domain named in its path
 * and skipped. Folders that shouldSkipFolders rejects are also skipped, and all others return
 * UPGRADE. The services are injected through setters and must be set before apply runs.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.Folder;

import java.util.HashSet;
import java.util.Set;

@Infrastructure
public class PartiallyUpgradedDomainSystemFolderRule implements UpgradeRule {

	/**
	 * Entries are used by fixed index as path prefixes, lengths and log text, so their order must
	 * match the indexes in apply and the helpers.
	 */
	private static final String[] messages = {
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars("")), 
            fromKeyedChars(toKeyedChars(""))
    };
    private PartiallyUpgradedUtils partiallyUpgradedUtils;
    private ServerConfiguration serverConfiguration;
    private DomainSystemFolderUpgradeRuleUtils domainSystemFolderUpgradeRuleUtils;
    private DomainMigrateSvc domainMigrateSvc;
    private DomainMigrateSvcEx domainMigrateSvcEx;

    public UpgradeRuleAction apply(Object o, UpgradeEnvironment upgradeEnvironment) {

		Folder systemFolder = (Folder) o;

        if (domainMigrateSvcEx.getDomainDuringMigrate() != null) {
            if (systemFolder.getFullPath().contains(domainMigrateSvc.getDomainNameMigrateFrom())) {
                // String.replace changes every occurrence of the source domain name in the path,
                // not just the first.
                systemFolder.setFullPath(systemFolder.getFullPath().replace(
                        domainMigrateSvc.getDomainNameMigrateFrom(), domainMigrateSvc.getDomainNameMigrateTo()));
                // The folder's own name is renamed only on an exact match, so a name that merely
                // contains the source domain name is kept.
                if (systemFolder.getName().equals(domainMigrateSvc.getDomainNameMigrateFrom())) {
                    systemFolder.setName(domainMigrateSvc.getDomainNameMigrateTo());
                }
            }
            else if (!domainMigrateSvc.getDomainIdMigrateTo().equals(systemFolder.getDomainId())
                    && !DomainMigrateSvc.MigrateOperation.MDS_TO_MDS.equals(domainMigrateSvc.getMigrateTaskOperation())) {
                return UpgradeRuleAction.SKIP;
            }
        }

        // The length check requires the path to extend past messages[0], so that there is a domain
        // name segment to extract.
        if (systemFolder.getDomainId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN) &&
                systemFolder.getFullPath().startsWith(messages[1]) &&
                systemFolder.getFullPath().length() > messages[0].length()) {

            Set<CPUUID> relevantDomainsList = getRelevantDomainsList(systemFolder, messages[3], upgradeEnvironment);
            // A folder whose domain name is not in the environment map is still skipped, but no
            // partially upgraded object is created.
            if (!relevantDomainsList.isEmpty()) {
                partiallyUpgradedUtils.createPartiallyUpgradedObject(systemFolder.getObjId(), systemFolder.getClass().getCanonicalName(), systemFolder,
                        relevantDomainsList);
            }

            return UpgradeRuleAction.SKIP;
        }

		// Only on multi-domain servers. Unlike the branch above, the object is created even when
		// the domain lookup returns an empty set.
		if (serverConfiguration.isMultiDomain() && systemFolder.getDomainId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)
                && systemFolder.getFullPath().startsWith(messages[6]) && systemFolder.getFullPath().length() > messages[4].length()) {
            partiallyUpgradedUtils.createPartiallyUpgradedObject(systemFolder.getObjId(), systemFolder.getClass().getCanonicalName(), systemFolder,
                    getRelevantDomainsList(systemFolder, messages[5], upgradeEnvironment));
            return UpgradeRuleAction.SKIP;
		}

        // Reached only by folders that matched neither prefix branch.
        if (domainSystemFolderUpgradeRuleUtils.shouldSkipFolders(systemFolder)) {
            TdLog.info(messages[2], systemFolder.getFullPath(), systemFolder.getObjId());
            return UpgradeRuleAction.SKIP;
        }

        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Returns folderFullPath prefixed with messages[7]; appending the literal does not change the
     * result.
     */
    private String getLocalDomainPath(String folderFullPath){
        String name = folderFullPath;
        return new StringBuilder(messages[7]).append(name).append("").toString();
    }

    /**
     * Takes the domain name as the path between the prefix length and the last character, dropping
     * the final char. For example, prefix length 3 and path length 10 give substring(3, 9). A path
     * shorter than the prefix length plus one makes substring throw. An unknown name yields an
     * empty set.
     */
    protected Set<CPUUID> getRelevantDomainsList(Folder systemFolder, String prefix, UpgradeEnvironment upgradeEnvironment) {
        Set<CPUUID> relevantDomainsList = new HashSet<>();
        int startDomainNameIndex = prefix.length();
        int endDomainNameIndex = systemFolder.getFullPath().length() - 1;
        String domainName = systemFolder.getFullPath().substring(startDomainNameIndex, endDomainNameIndex);
        CPUUID domainId = upgradeEnvironment.getDomainNameToIdMap().get(domainName);
        if (domainId != null) {
            relevantDomainsList.add(domainId);
        }

        return relevantDomainsList;
    }

    public Class target() {
    		// Returns appliesTo, so both entry points select Folder objects.
    		return appliesTo();
    	}

    @Override
    public Class<?> appliesTo() {
        return Folder.class;
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setDomainSystemFolderUpgradeRuleUtils(DomainSystemFolderUpgradeRuleUtils
                                                              domainSystemFolderUpgradeRuleUtils) {
        this.domainSystemFolderUpgradeRuleUtils = domainSystemFolderUpgradeRuleUtils;
    }
    public DomainMigrateSvc getDomainMigrateSvc() {
        return domainMigrateSvc;
    }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvcEx) {
        this.domainMigrateSvcEx = domainMigrateSvcEx;
    }

    private static final char MASTER_XOR_KEY = 0x0a;
    private static final int MASTER_KEY_BREAK = 5;

    /**
     * Only a one-character input is changed; longer input is returned as its plain char array.
     */
    private static char[] toKeyedChars(final String data) {

        char[] chars = data.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= MASTER_XOR_KEY;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key cycling every MASTER_KEY_BREAK positions; e.g. index 6
     * uses getCryoXorKey(1). The passed array itself is modified.
     */
    private static String fromKeyedChars(final char[] data) {

        char[] modData = data;
        int size = data.length;
        for (int index = 0; index < size; index++) {
            modData[index] ^= (char) getCryoXorKey(index % MASTER_KEY_BREAK);
        }
        String result = new String(modData);
        return result.intern(); // Not normally something you should do..
    }

    /**
     * Only positions 1 and 3 have their own keys; positions 0, 2, 4 and any other value use
     * MASTER_XOR_KEY.
     */
    private static int getCryoXorKey(final int iteration) {
        switch (iteration) {
            case 1:
                return 0x3a;
            case 3:
                return 0x40;
            default:
                return MASTER_XOR_KEY;
        }
    }

}
