package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.objects.Folder;
import com.velrino.objects.FolderMirror;

import java.util.HashSet;

public class DomainSystemFolderUpgradeRuleUtils {
    private ServerConfiguration serverConfiguration;
    private HashSet<CPUUID> systemFolderIds = new HashSet<>();
    private HashSet<String> systemFolderPaths = new HashSet<>();

    public DomainSystemFolderUpgradeRuleUtils() {
        systemFolderIds.add(CPUUID.fromString(lookupStrings[27]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[21]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[31]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[23]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[18]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[19]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[24]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[20]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[28]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[16]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[13]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[17]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[25]));
        systemFolderIds.add(CPUUID.fromString(lookupStrings[12]));
        systemFolderPaths.add(lookupStrings[15]);
        systemFolderPaths.add(lookupStrings[14]);
        systemFolderPaths.add(lookupStrings[29]);
        systemFolderPaths.add(lookupStrings[30]);
        systemFolderPaths.add(lookupStrings[26]);
        systemFolderPaths.add(lookupStrings[22]);
    }

    void init (){
        if (!serverConfiguration.isMultiDomain()){
            systemFolderPaths.add(lookupStrings[0]);
        }
    }

    public boolean shouldSkipFolders(Folder obj) {
        if (obj.getDomainId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
            // only folders of the system domain may be skipped
            if (FolderMirror.class.isAssignableFrom(obj.getClass())) {
                return shouldSkipUpgradeForMirrorFolder((FolderMirror) obj);
            } else {
                return shouldSkipUpgradeForFolders(obj);
            }
        }
        return false;
    }

    private boolean shouldSkipUpgradeForFolders(Folder folder) {
        return systemFolderIds.contains(folder.getObjId()) || systemFolderPaths.contains(folder.getFullPath()) || isIlegalSystemDomainFolder(folder);
    }

    private boolean isIlegalSystemDomainFolder(Folder folder) {
        String fullPathOfOrigin = folder.getFullPath();
        if (fullPathOfOrigin.contains(lookupStrings[9]) && !fullPathOfOrigin.equals(lookupStrings[6])
                && !fullPathOfOrigin.contains(lookupStrings[2]) && !fullPathOfOrigin.contains(lookupStrings[8])
                && !fullPathOfOrigin.contains(lookupStrings[5]) && !fullPathOfOrigin.contains(lookupStrings[7])
                && !fullPathOfOrigin.contains(lookupStrings[10]) && !fullPathOfOrigin.contains(lookupStrings[11])
                && !fullPathOfOrigin.contains(lookupStrings[1]) && !fullPathOfOrigin.contains(lookupStrings[3])) {
            TdLog.info(lookupStrings[4], fullPathOfOrigin, folder.getObjId());
            return true;
        }
        return false;
    }

    private boolean shouldSkipUpgradeForMirrorFolder(FolderMirror obj) {
        if (systemFolderIds.contains(obj.getOriginalObjId()))
            return true;

        for (String systemObjPath: systemFolderPaths)
            if (obj.getFullPath().endsWith(systemObjPath))
                return true;

        if (obj.getOriginalDomainId().equals(ObjectsConstants.Domains.SYSTEM_DOMAIN))
            return true;
        return false;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    private static char[] encodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 90;
        }
        return chars;
    }

    private static String decodeString(char[] string) {
        // XOR each char with a key that repeats every five positions
        int length = string.length;
        char chars[] = string;
        for (int i = 0; i<length; i++) {
            switch (i % 5) {
                case (0): {
                    chars[i] ^= 31;
                    break;
                }
                case (1): {
                    chars[i] ^= 120;
                    break;
                }
                case (2): {
                    chars[i] ^= 17;
                    break;
                }
                case (3): {
                    chars[i] ^= 14;
                    break;
                }
                default: {
                    chars[i] ^= 90;
                }
            }
        }
        return new String(chars).intern();
    }


    private static final String[] lookupStrings = new String[]{
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))};
}
