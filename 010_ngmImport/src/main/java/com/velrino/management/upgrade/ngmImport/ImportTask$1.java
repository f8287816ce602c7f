/*
 * Runs one domain's concurrent import as a Callable and returns that domain's id whether or not
 * the import threw. The first throwable seen while importTask.importFailed is still false is
 * stored in the owning ImportTask's shared error and lastUuid fields, the flag is set, the failure
 * is logged and the report timer is cancelled. The task then reports completion with its success
 * flag. A failing domain whose id is not the stored one has its own upgrade stats marked as
 * failed. Message and status text come from a static table built at class load.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.upgrade.objects.UpgradeStatsData;

import java.util.concurrent.Callable;

class ImportTask$1 implements Callable<CPUUID> {
    final ImportTask importTask;

    private final int index;
    private final ImportTask$ConcurrentImportDomainData domainData;
    /**
     * Built once at class load by passing each entry through toCharArrayWithKey and then
     * xorCharsToString; index 0 is the status text, 1 the import-error log message and 2 the
     * timer-cancel log message.
     */
    private static final String[] strings = new String[]{xorCharsToString(toCharArrayWithKey("")),
            xorCharsToString(toCharArrayWithKey("")),
            xorCharsToString(toCharArrayWithKey(""))
    };

    ImportTask$1(ImportTask importTask, int index, ImportTask$ConcurrentImportDomainData domainData) {
        this.importTask = importTask;
        this.index = index;
        this.domainData = domainData;
    }

    @Override
    public CPUUID call() {
        boolean success = true;
        try {
            // Any Throwable, Errors included, is caught here so the completion update below still
            // runs for this domain.
            importTask.doConcurrentImportDomain(this.index, domainData);
        } catch (Throwable throwable) {
            success = false;
            // importFailed works as a latch shared by all tasks of the owning ImportTask: once it
            // is set, later failing tasks leave error and lastUuid pointing at the failure already
            // recorded.
            if (!importTask.importFailed) {
                // Do it only if no other thread errored
                // Save last error and UUID.
                importTask.lastUuid = this.domainData.getDomainId();
                importTask.error = throwable;
                importTask.importFailed = true;
                // Print logs and report on error
                TdLog.error(ImportTask.logger, strings[1],
                        new Object[]{this.domainData.getDomainId(), importTask.error});

                // Killing the running timer;
                try {
                    // Cancellation has its own try block, so a failure to stop the report timer is
                    // only logged and cannot replace the import error already stored.
                    importTask.reportTimerTask.cancel();
                } catch (Throwable cancelException) {
                    TdLog.error(ImportTask.logger, cancelException, strings[2],
                            new Object[]{cancelException});
                }
            }
        }

        // Runs for both outcomes, after the shared error fields are written, so the owner already
        // sees the recorded failure state when this domain is reported done.
        this.importTask.updateConcurrentImportDomainCompleted(this.domainData.getDomainId(), success);

        // Updating the domain status if not success and not trigger the error.
        // The error already been set.
        if (!importTask.lastUuid.equals(this.domainData.getDomainId()) && !success) {
            // Reached only when this domain failed while lastUuid holds another domain's id; such
            // a domain gets just its stats entry marked failed, with status strings[0].
            UpgradeStatsData domainStatsData = importTask.upgradeStatsUtils.getUpgradeStatsData(this.domainData.getDomainId().toString());
            domainStatsData.setImportSucceeded(false);
            domainStatsData.setStatus(strings[0]);
        }

        // The same id comes back on success and on failure, so the outcome is visible only through
        // the completion update and the shared fields.
        return this.domainData.getDomainId();
    }

    /**
     * Only a one-character input is XOR-ed here, with 0x45, before the per-position pass in
     * xorCharsToString; longer arrays pass through unchanged.
     */
    private static char[] toCharArrayWithKey(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x45);
        }
        return chars;
    }

    private static String xorCharsToString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int key;
            // The key cycles every five positions through 11, 62, 16, 124, 69; for example
            // position 7 gives 7 % 5 = 2, so it uses key 16.
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 69;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes each table entry the canonical pooled String instance.
        return new String(chars).intern();
    }
}
