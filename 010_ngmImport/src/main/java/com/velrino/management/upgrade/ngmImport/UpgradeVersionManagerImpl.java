/*
 * Loads two XML classpath resources through JAXB and answers which chain of version-to-version
 * steps leads from one release to another. init reads the version catalog into upgradeVersionMap,
 * then reads the tree of GA and mgmt successor pairs into gaVersionMap and mgmtVersionMap, and
 * records the pair that ends at the server's version. getUpgradePath walks one of the two
 * successor chains from the start version to the target. For each step it attaches the related
 * pairs from the other chain. setMigrateUtilsSvc must run before init, and the catalog must load
 * before the tree, because tree loading looks up the server version in the catalog.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;
import com.velrino.management.upgrade.itf.UpgradeVersionManager;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.UpgradeGaVersionPair;
import com.velrino.management.upgrade.objects.UpgradeMgmtVersionPair;
import com.velrino.management.upgrade.objects.UpgradeVersion;
import com.velrino.management.upgrade.objects.UpgradeVersionData;
import com.velrino.management.upgrade.objects.UpgradeVersionPair;
import com.velrino.management.upgrade.objects.UpgradeVersionPath;
import com.velrino.management.upgrade.objects.UpgradeVersionTree;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * All instance state is filled once by init and afterwards only read by getUpgradePath and its
 * helpers.
 */
public class UpgradeVersionManagerImpl implements UpgradeVersionManager {

    private static final CPLogger logger = new CPLogger(UpgradeVersionManagerImpl.class);

    /**
     * Each table entry is built at class load by passing a literal through stringToXorChars and
     * then decodeChars; the indexes used below pick log formats, error codes, message prefixes and
     * resource names.
     */
    private static final String encodedLabelB = decodeChars(stringToXorChars(""));
    private static final String encodedLabelC = decodeChars(stringToXorChars(""));
    private static final String[] messageStrings =
      { decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")),
        decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")),
        decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")),
        decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")),
        decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")),
        decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")),
        decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")),
        decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")),
        decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")),
        decodeChars(stringToXorChars("")), decodeChars(stringToXorChars("")) };

    /**
     * Catalog of known releases keyed by their version, which getUpgradePath uses to tell GA
     * releases from mgmt releases.
     */
    private Map<CpUpgradeVersion, UpgradeVersion> upgradeVersionMap = new HashMap<CpUpgradeVersion, UpgradeVersion>();
    /**
     * GA successor chain: from-version to next GA version; a from-version may appear only once, so
     * each walk step is unambiguous.
     */
    private Map<CpUpgradeVersion, CpUpgradeVersion> gaVersionMap = new HashMap<CpUpgradeVersion, CpUpgradeVersion>();
    /**
     * Mgmt successor chain, with the same one-successor-per-version rule as gaVersionMap.
     */
    private Map<CpUpgradeVersion, CpUpgradeVersion> mgmtVersionMap = new HashMap<CpUpgradeVersion, CpUpgradeVersion>();
    /**
     * The last loaded pair whose to-version is the server version; mgmt pairs are processed after
     * GA pairs, so a qualifying mgmt pair replaces a GA one.
     */
    private UpgradeVersionPair serverUpgradePair = null;

    /**
     * Source of the server version; both loaders call it, so it must be set before init.
     */
    private MigrateUtilsSvc migrateUtilsSvc;

    /**
     * The tree step relies on the catalog step having already proved that the server version is in
     * upgradeVersionMap; reversing the calls would leave serverUpgradeVersion null in
     * initUpgradeVersionMap.
     */
    public void init() {
        initUpgradeVersionDataMap();
        initUpgradeVersionTree();
    }

    private void initUpgradeVersionDataMap() {
        try {
            InputStream xmlStream = this.getClass().getClassLoader().getResourceAsStream(messageStrings[28]);
            JAXBContext jc = JAXBContext.newInstance(UpgradeVersionData.class);
            Unmarshaller um = jc.createUnmarshaller();
            UpgradeVersionData upgradeVersionData = (UpgradeVersionData)um.unmarshal(xmlStream);

            for (UpgradeVersion v : upgradeVersionData.getUpgradeVersions()) {
                // A mgmt release must name the GA release it sits on, because
                // getGaReleasesForMgmtVersions compares those GA releases without null checks.
                if (v.isMgmtRelease() && (v.getGaRelease() == null)) {
                    TdLog.error(messageStrings[32], v.getVersionName());
                    throw new CpmGeneralException(messageStrings[27], null, new StringBuilder(messageStrings[24]).append(v.getVersionName()).toString());
                }
                // If a version appears twice in the catalog, the later entry silently replaces the
                // earlier one.
                upgradeVersionMap.put(v.getVersion(), v);
            }

            // make sure we know the server version.
            if (!upgradeVersionMap.containsKey(migrateUtilsSvc.getServerVersion().getVersion())) {
                TdLog.error(messageStrings[30], migrateUtilsSvc.getServerVersion().getVersion());
                throw new CpmGeneralException(messageStrings[33], null, new StringBuilder(messageStrings[26]).append(migrateUtilsSvc.getServerVersion().getVersion()).toString());
            }

        } catch (JAXBException e) {
            // JAXB parse and binding errors are logged and rethrown unchecked, with the original
            // exception kept as the cause.
            TdLog.error(messageStrings[31], messageStrings[29]);
            throw new RuntimeException(messageStrings[25], e);
        }
    }

    private void initUpgradeVersionTree() {
        try {
            InputStream xmlStream = this.getClass().getClassLoader().getResourceAsStream(messageStrings[6]);
            JAXBContext jc = JAXBContext.newInstance(UpgradeVersionTree.class);
            Unmarshaller um = jc.createUnmarshaller();
            UpgradeVersionTree upgradeVersionTree = (UpgradeVersionTree)um.unmarshal(xmlStream);

            // GA pairs go first, so a mgmt pair ending at the server version takes precedence in
            // serverUpgradePair.
            initUpgradeGaVersionMap(upgradeVersionTree.getUpgradeGaVersionPairs());
            initUpgradeMgmtVersionMap(upgradeVersionTree.getUpgradeMgmtVersionPairs());

            // a pair leading to the server version must exist
            if (serverUpgradePair == null) {
                // No pair in either chain ends at the server version, so getUpgradePath would have
                // nothing to fall back on when its two versions are equal.
                TdLog.error(messageStrings[9], migrateUtilsSvc.getServerVersion().getVersion());
                throw new CpmGeneralException(messageStrings[10], null, new StringBuilder(messageStrings[7]).append(migrateUtilsSvc.getServerVersion().getVersion()).toString());

            }

        } catch (JAXBException e) {
            TdLog.error(messageStrings[5], messageStrings[8]);
            throw new RuntimeException(messageStrings[11], e);
        }
    }

    private void initUpgradeGaVersionMap(List<UpgradeGaVersionPair> upgradeVersionPairList) {
        initUpgradeVersionMap(upgradeVersionPairList, gaVersionMap, false);
    }

    private void initUpgradeMgmtVersionMap(List<UpgradeMgmtVersionPair> upgradeVersionPairList) {
        initUpgradeVersionMap(upgradeVersionPairList, mgmtVersionMap, true);
    }

    /**
     * Shared loader for both chains; isMgmt only changes which pairs may become serverUpgradePair.
     */
    private void initUpgradeVersionMap(List<? extends UpgradeVersionPair> upgradeVersionPairList, Map<CpUpgradeVersion, CpUpgradeVersion> map, boolean isMgmt) {

        UpgradeVersion serverUpgradeVersion = upgradeVersionMap.get(migrateUtilsSvc.getServerVersion().getVersion());

        for (UpgradeVersionPair upgradeVersionPair : upgradeVersionPairList) {

            // A second successor for the same version is rejected rather than overwritten.
            if (map.containsKey(upgradeVersionPair.getFromVersion())) {
                TdLog.error(messageStrings[4], upgradeVersionPair.getFromVersion());
                throw new CpmGeneralException(messageStrings[3], null, new StringBuilder(messageStrings[0]).append(upgradeVersionPair.getFromVersion()).append(messageStrings[1]).toString());
            }
            TdLog.info(logger, messageStrings[2], upgradeVersionPair.getFromVersion(), upgradeVersionPair.getToVersion());

            map.put(upgradeVersionPair.getFromVersion(), upgradeVersionPair.getToVersion());

            // A GA pair qualifies whenever it ends at the server version. A mgmt pair qualifies
            // only if the server is itself a mgmt release. For example, with a GA server G, a mgmt
            // pair M→G is stored but not recorded, while a GA pair F→G is recorded.
            if (upgradeVersionPair.getToVersion().equals(serverUpgradeVersion.getVersion()) && (!isMgmt || serverUpgradeVersion.isMgmtRelease())) {
                serverUpgradePair = upgradeVersionPair;
            }
        }

    }

    /**
     * Resolves both versions in the catalog. When the two are equal, it substitutes the recorded
     * server pair, so the result is the final step into the server version.
     */
    @Override
    public UpgradeVersionPath getUpgradePath(CpUpgradeVersion fromCpVersion, CpUpgradeVersion toCpVersion) {

        UpgradeVersionPath upgradeVersionPath = new UpgradeVersionPath();

        UpgradeVersion fromVersion = upgradeVersionMap.get(fromCpVersion);
        UpgradeVersion toVersion = upgradeVersionMap.get(toCpVersion);
        if (fromCpVersion.equals(toCpVersion)) {
            fromVersion = upgradeVersionMap.get(serverUpgradePair.getFromVersion());
            toVersion = upgradeVersionMap.get(serverUpgradePair.getToVersion());
        }
        // Either version is missing from the catalog, or the server pair's ends are.
        if ((fromVersion == null) || (toVersion == null)) {
            TdLog.error(messageStrings[35], fromCpVersion, toCpVersion);
            throw new CpmGeneralException(messageStrings[36], null, new StringBuilder(messageStrings[34]).append(fromCpVersion).append(messageStrings[37]).append(toCpVersion).toString());
        }

        // If either end is a mgmt release, the walk follows the mgmt chain; otherwise it follows
        // the GA chain.
        if (fromVersion.isMgmtRelease() || toVersion.isMgmtRelease())
            getUpgradePathForMgmtVersions(upgradeVersionPath, fromVersion, toVersion);
        else
            getUpgradePathForGaVersions(upgradeVersionPath, fromVersion, toVersion);

        return upgradeVersionPath;
    }

    /**
     * Follows gaVersionMap from the start until it reaches the target, adding one entry per hop.
     * With A→B and B→C, going from A to C yields steps (A,B) and (B,C). A version with no
     * successor before the target is reached raises an error.
     */
    private void getUpgradePathForGaVersions(UpgradeVersionPath upgradeVersionPath, UpgradeVersion fromVersion, UpgradeVersion toVersion) {
        CpUpgradeVersion endpoint = fromVersion.getVersion();
        while (!endpoint.equals(toVersion.getVersion())) {
            if (!gaVersionMap.containsKey(endpoint)) {
                TdLog.error(messageStrings[16], endpoint);
                throw new CpmGeneralException(messageStrings[19], null, new StringBuilder(messageStrings[17]).append(endpoint).append(messageStrings[18]).toString());
            }
            UpgradeVersionPair nextGaVersionPair = new UpgradeVersionPair(endpoint, gaVersionMap.get(endpoint));
            List<UpgradeVersionPair> mgmtReleases = getMgmtReleasesForGaVersions(endpoint, gaVersionMap.get(endpoint));
            // The GA pair goes last, so any mgmt hops between the two GA versions come before it.
            mgmtReleases.add(nextGaVersionPair);
            upgradeVersionPath.add(nextGaVersionPair, mgmtReleases);
            endpoint = gaVersionMap.get(endpoint);
        }
    }

    /**
     * Collects the mgmt hops that lead from one GA version to the next. With mgmt A→A1, A1→A2 and
     * A2→B, the result is (A,A1), (A1,A2), (A2,B). A direct mgmt link A→B gives an empty list.
     */
    private List<UpgradeVersionPair> getMgmtReleasesForGaVersions(CpUpgradeVersion fromVersion, CpUpgradeVersion toVersion) {
        List<UpgradeVersionPair> listUpgradeVersionPair = new ArrayList<UpgradeVersionPair>();
        if (toVersion.equals(mgmtVersionMap.get(fromVersion))) {
            return listUpgradeVersionPair;
        }
        CpUpgradeVersion endpoint = fromVersion;
        while (!endpoint.equals(toVersion)) {
            if (!mgmtVersionMap.containsKey(endpoint)) {
                // A break in the mgmt chain ends the collection quietly and returns the hops
                // gathered so far, not an error.
                return listUpgradeVersionPair;
            }
            listUpgradeVersionPair.add(new UpgradeVersionPair(endpoint, mgmtVersionMap.get(endpoint)));
            endpoint = mgmtVersionMap.get(endpoint);
        }

        return listUpgradeVersionPair;
    }

    /**
     * Same walk as the GA version, over mgmtVersionMap, with each hop's matching GA pairs
     * attached.
     */
    private void getUpgradePathForMgmtVersions(UpgradeVersionPath upgradeVersionPath, UpgradeVersion fromVersion, UpgradeVersion toVersion) {
        CpUpgradeVersion endpoint = fromVersion.getVersion();
        while (!endpoint.equals(toVersion.getVersion())) {
            if (!mgmtVersionMap.containsKey(endpoint)) {
                TdLog.error(messageStrings[21], endpoint);
                throw new CpmGeneralException(messageStrings[22], null, new StringBuilder(messageStrings[20]).append(endpoint).append(messageStrings[23]).toString());
            }
            UpgradeVersionPair nextMgmtVersionPair = new UpgradeVersionPair(endpoint, mgmtVersionMap.get(endpoint));
            List<UpgradeVersionPair> gaReleases = getGaReleasesForMgmtVersions(endpoint, mgmtVersionMap.get(endpoint));
            // Here the mgmt pair goes first, ahead of the GA pairs for that hop.
            gaReleases.add(0, nextMgmtVersionPair);
            upgradeVersionPath.add(nextMgmtVersionPair, gaReleases);
            endpoint = mgmtVersionMap.get(endpoint);
        }
    }

    /**
     * Picks the GA pairs that accompany one mgmt hop, depending on whether each end is GA or mgmt
     * and on which GA releases the mgmt ends sit on.
     */
    private List<UpgradeVersionPair> getGaReleasesForMgmtVersions(CpUpgradeVersion fromVersion, CpUpgradeVersion toVersion) {
        List<UpgradeVersionPair> listUpgradeVersionPair = new ArrayList<UpgradeVersionPair>();

        UpgradeVersion fromMgmtVersion = upgradeVersionMap.get(fromVersion);
        UpgradeVersion toMgmtVersion = upgradeVersionMap.get(toVersion);
        // Tree versions are not checked against the catalog when loading, so a hop can reach a
        // version unknown here.
        if ((fromMgmtVersion == null) || (toMgmtVersion == null)) {
            TdLog.error(messageStrings[15], fromVersion, toVersion);
            throw new CpmGeneralException(messageStrings[13], null, new StringBuilder(messageStrings[14]).append(fromVersion).append(messageStrings[12]).append(toVersion).toString());
        }

        // the from version is GA
        if (!fromMgmtVersion.isMgmtRelease()) {
            // From a GA version to a mgmt release on a different GA, the single pair is
            // from-version to that GA; otherwise the list is empty.
            if (toMgmtVersion.isMgmtRelease() && !fromVersion.equals(toMgmtVersion.getGaRelease()))
                listUpgradeVersionPair.add(new UpgradeVersionPair(fromVersion, toMgmtVersion.getGaRelease()));
            return listUpgradeVersionPair;
        }

        // the from version is mgmt, get the GA version under it
        CpUpgradeVersion toGaVersion;
        if (toMgmtVersion.isMgmtRelease()) {
            // The two mgmt releases sit on different GA releases, which gives two pairs that both
            // start at the from-release's GA.
            if (!fromMgmtVersion.getGaRelease().equals(toMgmtVersion.getGaRelease())) {
                // the two mgmt versions sit on different GA releases
                listUpgradeVersionPair.add(new UpgradeVersionPair(fromMgmtVersion.getGaRelease(), toVersion));
                listUpgradeVersionPair.add(new UpgradeVersionPair(fromMgmtVersion.getGaRelease(), toMgmtVersion.getGaRelease()));
                return listUpgradeVersionPair;
            }
        toGaVersion = toMgmtVersion.getGaRelease();
        } else {
            // the to version is GA
            toGaVersion = toVersion;
        }

        // find the GA version whose successor is the target GA version
        for (Map.Entry<CpUpgradeVersion, CpUpgradeVersion> entry : gaVersionMap.entrySet()) {
            if (entry.getValue().equals(toGaVersion)) {
                listUpgradeVersionPair.add(new UpgradeVersionPair(entry.getKey(), toGaVersion));
                return listUpgradeVersionPair;
            }
        }

        return listUpgradeVersionPair;
    }

    /**
     * Injection point used before init.
     */
    public void setMigrateUtilsSvc(MigrateUtilsSvc migrateUtilsSvc) {
        this.migrateUtilsSvc = migrateUtilsSvc;
    }

    /**
     * Only a one-character input is altered, by XOR with 0x25; any other length comes back
     * unchanged as a char array.
     */
    private static char[] stringToXorChars(String str) {
      char[] chars = str.toCharArray();
      if (chars.length == 1) {
        chars[0] = (char)(chars[0] ^ 0x25);
      }
      return chars;
    }

    /**
     * XORs each char in place with a key that cycles through 60, 65, 45, 59 and 37 by position
     * modulo 5, so position 7 uses key 45.
     */
    private static String decodeChars(char[] chars) {
      int i = 0;
      for (int len = chars.length; i < len; i++) {
        int key_char;
        switch (i % 5) {
          case 0: 
            key_char = 60; break;
          case 1: 
            key_char = 65; break;
          case 2: 
            key_char = 45; break;
          case 3: 
            key_char = 59; break;
          default: 
            key_char = 37;
        }
        chars[i] = ((char)(chars[i] ^ key_char));
      }
      // Interning makes equal table entries share one String instance.
      return new String(chars).intern();
    }
}
