/*
 * Holds the parameters of one domain export as a mutable bean on top of ExportTaskRequest: the
 * domain, a from and to revision pair, a completion id and four flags for full export, backup, SMC
 * backup export and allowing VSX. Each setter returns the same instance so that calls can be
 * chained while a request is built. ExportExtenderBase.init accepts such a request and keeps the
 * reference it was given. equals and hashCode also defer to the superclass, while toString prints
 * only the fields declared here.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.mgmt_blade.objects.DomainBase;

public class ExportDomainTaskRequest extends ExportTaskRequest {
    private DomainBase domain;
    private CPUUID fromRevision;
    private CPUUID toRevision;
    private boolean fullExport;
    private CPUUID taskCompletionId;
    private boolean backupTask;
    private boolean smcBackupExportTask;
    private boolean allowVsx;
    /**
     * Label table read only by toString; each of its eight entries is built at class
     * initialization by passing its literal through mask and then decode.
     */
    private static final String[] STRINGS = {decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")), decode(mask("")),
            decode(mask("")), decode(mask("")),
            decode(mask(""))};

    public ExportDomainTaskRequest() {
    }

    public DomainBase getDomain() {
        return domain;
    }

    /**
     * Setters validate nothing and store null as given, so a request is typically built in one
     * chain such as new ExportDomainTaskRequest().setDomain(d).setFullExport(true).
     */
    public ExportDomainTaskRequest setDomain(DomainBase domain) {
        this.domain = domain;
        return this;
    }

    public CPUUID getFromRevision() {
        return fromRevision;
    }

    public ExportDomainTaskRequest setFromRevision(CPUUID fromRevision) {
        this.fromRevision = fromRevision;
        return this;
    }

    public CPUUID getToRevision() {
        return toRevision;
    }

    public ExportDomainTaskRequest setToRevision(CPUUID toRevision) {
        this.toRevision = toRevision;
        return this;
    }

    public boolean isFullExport() {
        return fullExport;
    }

    public ExportDomainTaskRequest setFullExport(boolean fullExport) {
        this.fullExport = fullExport;
        return this;
    }

    public CPUUID getTaskCompletionId() {
        return taskCompletionId;
    }

    public ExportDomainTaskRequest setTaskCompletionId(CPUUID taskCompletionId) {
        this.taskCompletionId = taskCompletionId;
        return this;
    }

    public boolean isBackupTask() {
        return backupTask;
    }

    /**
     * This flag is independent of backupTask: neither setter touches the other field, so both can
     * be true at once.
     */
    public boolean isSMCBackupExportTask() {
        return smcBackupExportTask;
    }

    public ExportDomainTaskRequest setBackupTask(boolean backupTask) {
        this.backupTask = backupTask;
        return this;
    }

    public ExportDomainTaskRequest setSMCBackupExportTask(boolean smcBackupExportTask) {
        this.smcBackupExportTask = smcBackupExportTask;
        return this;
    }

    public boolean isAllowVsx() {
        return allowVsx;
    }

    public ExportDomainTaskRequest setAllowVsx(boolean allowVsx) {
        this.allowVsx = allowVsx;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a plain ExportDomainTaskRequest, even with identical fields, which keeps equals
        // symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        // Fields inherited from ExportTaskRequest are compared by its own equals before any field
        // declared here.
        if (!super.equals(o)) return false;

        ExportDomainTaskRequest that = (ExportDomainTaskRequest) o;

        // The primitive flags are compared before the object fields; for the nullable fields, two
        // nulls count as equal and a null against a non-null does not.
        if (fullExport != that.fullExport) return false;
        if (backupTask != that.backupTask) return false;
        if (smcBackupExportTask != that.smcBackupExportTask) return false;
        if (allowVsx != that.allowVsx) return false;
        if (domain != null ? !domain.equals(that.domain) : that.domain != null) return false;
        if (fromRevision != null ? !fromRevision.equals(that.fromRevision) : that.fromRevision != null) return false;
        if (toRevision != null ? !toRevision.equals(that.toRevision) : that.toRevision != null) return false;
        return taskCompletionId != null ? taskCompletionId.equals(that.taskCompletionId) : that.taskCompletionId == null;
    }

    @Override
    public int hashCode() {
        // Starts from super.hashCode to match equals, then for each field multiplies by 31 and
        // adds the field's hash, with null as 0 and booleans as 1 or 0; int overflow simply wraps.
        // Example with super 0, all object fields null, only fullExport true: 0, 0, 0, 1, then 31,
        // 961, 29791, 923521.
        int result = super.hashCode();
        result = 31 * result + (domain != null ? domain.hashCode() : 0);
        result = 31 * result + (fromRevision != null ? fromRevision.hashCode() : 0);
        result = 31 * result + (toRevision != null ? toRevision.hashCode() : 0);
        result = 31 * result + (fullExport ? 1 : 0);
        result = 31 * result + (taskCompletionId != null ? taskCompletionId.hashCode() : 0);
        result = 31 * result + (backupTask ? 1 : 0);
        result = 31 * result + (smcBackupExportTask ? 1 : 0);
        result = 31 * result + (allowVsx ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // One STRINGS label goes before each field value, taken in the index order 2, 4, 5, 3, 1,
        // 7, 0, 6; null fields print as null through StringBuilder.append, and the closing brace
        // is appended as a literal char.
        final StringBuilder sb = new StringBuilder(STRINGS[2]);
        sb.append(domain);
        sb.append(STRINGS[4]).append(fromRevision);
        sb.append(STRINGS[5]).append(toRevision);
        sb.append(STRINGS[3]).append(fullExport);
        sb.append(STRINGS[1]).append(taskCompletionId);
        sb.append(STRINGS[7]).append(backupTask);
        sb.append(STRINGS[0]).append(smcBackupExportTask);
        sb.append(STRINGS[6]).append(allowVsx);
        sb.append('}');
        return sb.toString();
    }

    // First step of decoding the obfuscated string table
    private static char[] mask(String s) {
        // Only a one-character input is altered, by XOR of that char with 0x40; other lengths pass
        // through unchanged, and toCharArray gives a fresh array that decode can rewrite in place.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x40;
        }
        return chars;
    }

    // Second step: xor with a repeating five-value key
    private static String decode(char[] chars) {
        // Each char is XORed with a key chosen by its index modulo 5 from 95, 2, 121, 107, 64; for
        // example index 7 gives 7 % 5 = 2, so key 121.
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled canonical instance, so equal decoded texts share one String
        // object.
        return new String(chars).intern();
    }
}
