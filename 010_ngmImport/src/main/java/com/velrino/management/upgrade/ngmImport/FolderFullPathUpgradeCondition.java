/*
 * Treats a folder as the original one when its full path equals a decoded prefix followed by the
 * domain name. The prefix depends on whether the domain is a LocalDomain.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.management.mgmt_blade.objects.LocalDomain;
import com.velrino.objects.Folder;

class FolderFullPathUpgradeCondition extends UpgradeDomainPartiallyUpgradedObjectCondition<Folder> {

  /**
   * Both entries are decoded once, when the class loads, by toXorChars followed by xorDecode.
   */
  private static final String[] encodedStrings = new String[] {
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
  };

  FolderFullPathUpgradeCondition(UpgradeDomainSvcImpl upgradeDomainSvc) {
    super(upgradeDomainSvc);
  }


  @Override
  public boolean isOriginalObject(Folder folder) {
    // LocalDomain domains use prefix index 1 and all other domains use index 0. For a domain named
    // D, the path must equal prefix + D exactly.
    if (domain instanceof LocalDomain) {
      return folder.getFullPath().equals(encodedStrings[1]  + domain.getName()+ "");
    }
    else {
      return folder.getFullPath().equals(encodedStrings[0]  + domain.getName()+ "");
    }
  }

  // XORs the character of a single-character string with 0x3d.
  private static char[] toXorChars(String str) {
    char[] charArray = str.toCharArray();

    // A string of any other length passes through unchanged, so only a one-character input is
    // pre-XORed.
    if (charArray.length == 1) {
      charArray[0] = (char) (charArray[0] ^ 0x3d);
    }

    return charArray;
  }

  // Decodes the characters with a repeating five-value XOR key.
  private static String xorDecode (char[] charArray) {

    // The key depends only on i % 5, so positions 0, 5, 10… use 0x51, 1, 6… use 0x71, and so on.
    // For example, i = 7 gives 7 % 5 = 2, so 0x36.
    for (int i=0; i<charArray.length; i++) {
      switch (i % 5) {
        case 4:
          charArray[i] = (char) (charArray[i] ^ 0x3d);
          break;
        case 3:
          charArray[i] = (char) (charArray[i] ^ 0x4b);
          break;
        case 0:
          charArray[i] = (char) (charArray[i] ^ 0x51);
          break;
        case 1:
          charArray[i] = (char) (charArray[i] ^ 0x71);
          break;
        case 2:
          charArray[i] = (char) (charArray[i] ^ 0x36);
      }
    }
    // The array is decoded in place. Interning returns the canonical String instance for equal
    // contents.
    return new String(charArray).intern();
  }

}
