/*
 * Lazily builds and caches the set of classes assignable to DleObject that are found in the
 * packages reported by the injected VersionIndependentInterface. setVersionIndependentInterface
 * must run before the first getSetCandidateClasses call, because the scan reads that field. The
 * message logged before scanning is built once in the static initializer by XOR-ing its characters
 * with a repeating five-character key.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.ClassScanner;
import com.velrino.management.dlecommon.ngm_api.DleObject;
import com.velrino.management.upgrade.VersionIndependentInterface;

import java.util.HashSet;
import java.util.Set;

import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

public class CandidateClassesUtil {
    private static final CPLogger logger = new CPLogger(CandidateClassesUtil.class);
    private static final String scanMessage;
    private Set<Class<?>> candidateClasses = new HashSet<>();
    private VersionIndependentInterface versionIndependentInterface;

    public void init(){}

    /**
     * The scan runs only while the cached set is empty, so later calls return the same set. If a
     * scan finds nothing, the set stays empty and every later call scans again.
     */
    public Set<Class<?>> getSetCandidateClasses() {
        synchronized (candidateClasses) {
            if (candidateClasses.isEmpty()) {
                TdLog.info(scanMessage);
                candidateClasses = ClassScanner.scanPackages(versionIndependentInterface.getObjectsPackages(), new TypeFilter[]{new AssignableTypeFilter(DleObject.class)});
            }
        }

        return candidateClasses;
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    static {
        // decodeChars first adjusts a single-character input, then decodeString applies the
        // positional key to the same array.
        scanMessage = decodeString(decodeChars(""));
    }

    private static char[] decodeChars(String str) {
        char[] c = str.toCharArray();
        if (c.length == 1)
            c[0] ^= '\u0053';
        return c;
    }

    private static String decodeString(char[] cArray) {
        int len = cArray.length;
        char enc;
        // The key repeats every five positions: index 0 and index 5 both use '#', and index 7 uses
        // the case 2 key.
        for (int i = 0; len > i; i++) {
            switch (i % 5) {
                case 0:
                    enc = '#';
                    break;
                case 1:
                    enc = '~';
                    break;
                case 2:
                    enc = '\u0012';
                    break;
                case 3:
                    enc = '^';
                    break;
                default:
                    enc = '\u0053';
                    break;
            }
            cArray[i] = (char) (cArray[i] ^ enc);
        }
        // intern makes equal decoded texts share one pooled String instance.
        return new String(cArray).intern();
    }
}
