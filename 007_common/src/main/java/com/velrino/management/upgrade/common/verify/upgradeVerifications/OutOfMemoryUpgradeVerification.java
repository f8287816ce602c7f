/*
 * Warns during export when the JVM's maximum heap looks small compared with a memory figure from a
 * query. verifyQueryResults stores the queried value and the JVM maximum in fields, replaces the
 * heap cap with half of a command's output and then applies the heuristic.
 * createSeverityAndMessage runs afterwards and reuses those fields to suggest a heap size. The
 * fields are instance state, so verifyQueryResults must run before the message is built.
 */
package com.velrino.management.upgrade.common.verify.upgradeVerifications;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationActionPhase;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.QueryUpgradeVerification;

import java.util.List;

@RunVerification(phase = UpgradeVerificationActionPhase.EXPORT_ACTION)
public class OutOfMemoryUpgradeVerification extends QueryUpgradeVerification {

    private static final long kilobyte = 1024;
    private static final long megabyte = kilobyte * 1024;
    /**
     * 1024 × 1048576 × 64 bytes, or 64 GiB, is kept only if getTH's command fails.
     */
    private long maxHeapCap = kilobyte * megabyte * 64;
    private long systemMemory;
    private long jvmMaxMemory;
    private static final String[] strings = {
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray("")),
        xorDecodeToString(toXorCharArray(""))
    };

    @Override
    public String getDisplayName() {
        return strings[5];
    }

    @Override
    protected String getQuery() {
        return strings[3];
    }

    @Override
    protected String[] getParams() {
        return new String[]{strings[4]};
    }

    @Override
    protected boolean verifyQueryResults(List<Object[]> result) {
        // The first column of the first row, read as kilobytes; an empty result or a non-numeric
        // value throws here.
        systemMemory = Long.parseLong(result.get(0)[0].toString());
        jvmMaxMemory = Runtime.getRuntime().maxMemory();
        TdLog.info(strings[6], jvmMaxMemory / kilobyte, systemMemory);
        // The cap must be updated before heuristicCondition uses it; getTH is static and receives
        // the current cap as its fallback.
        maxHeapCap = getTH(maxHeapCap);
        return heuristicCondition(jvmMaxMemory);
    }

    @Override
    protected void createSeverityAndMessage(List<Object[]> result) {
        // Example: a 4096 MB heap, a cap of 8192 MB and a queried 2,000,000 KB fail, because 3906
        // MB doubled-system ≥ 4096−1100 MB. One doubling gives 8192, which reaches the cap and
        // passes, so the suggestion is 8192 MB.
        long recommendedMemory = makeProperMemorySuggestion();
        setMessage(new StringBuilder(strings[11])
                .append(jvmMaxMemory / megabyte).append(strings[8]).append(strings[12])
                .append(strings[9]).append(recommendedMemory).append(strings[7])
                .append(strings[10])
                .toString());
        setSeverity(UpgradeVerificationFailureSeverity.WARNING);
    }

    // Fails only when the memory is below the cap and the queried amount, doubled, reaches it minus 1100 MB
    private boolean heuristicCondition(long memory) {
        return !(memory < maxHeapCap &&
                systemMemory * 2 * kilobyte >= memory - (1100 * megabyte));
    }

    private long makeProperMemorySuggestion() {
        long suggestedMemory = jvmMaxMemory;
        // Each doubling either passes the 1100 MB margin or reaches the cap, and Math.min keeps
        // the suggestion at or below the cap.
        while (!heuristicCondition(suggestedMemory)) {
            suggestedMemory *= 2;
        }
        return Math.min(suggestedMemory, maxHeapCap) / megabyte;
    }

    // Half of the command's output, taken as kilobytes, in bytes; the given value if the command fails
    private static long getTH(long defaultValue) {
        try {
            // Output of 16,000,000 gives 16,000,000 × 1024 / 2 = 8,192,000,000 bytes. Output that
            // isn't a plain decimal number, including surrounding whitespace, throws a
            // NumberFormatException, which is an IllegalArgumentException, so the fallback is
            // returned.
            return Long.parseLong(new CommandExec(new String[]{
                strings[1], strings[2], strings[0]
            }, true).run().getOutput()) * kilobyte / 2;
        } catch (CommandExec.CommandExecException | IllegalArgumentException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Only a one-character input is XORed, with 104.
     */
    private static char[] toXorCharArray(String str) {
        char[] chars = str.toCharArray();
        final int xorMask = 104;
        if (chars.length == 1) {
            chars[0] ^= xorMask;
        }
        return chars;
    }

    /**
     * Characters are XORed with five repeating keys by position, and the decoded text is interned.
     */
    private static String xorDecodeToString(char[] encoded) {
        final int[] keys = {87, 2, 4, 43, 104};
        for (int i = 0, len = encoded.length; i < len; i++) {
            encoded[i] ^= keys[i % keys.length];
        }
        return new String(encoded).intern();
    }
}
