/*
 * Pairs an ExportDomainTaskRequest with the list of domain ids to export. Equality and hashing
 * cover both fields, and a null field equals only another null. toString joins the two fields
 * using label prefixes built once at class load.
 */
package com.velrino.management.upgrade.export.internal;

import com.velrino.infrastructure.types.CPUUID;

import java.util.List;

public class ExportPartialDomainTaskRequest {
    private ExportDomainTaskRequest exportDomainTaskRequest;
    private List<CPUUID> domainsToExport;
    /**
     * Prefixes used by toString: index 0 before the domain request and index 1 before the domain
     * list.
     */
    private static final String[] labels = {
            decodeString(prepareChars("")),
            decodeString(prepareChars(""))
    };

    public ExportPartialDomainTaskRequest(ExportDomainTaskRequest exportDomainTaskRequest,
                                          List<CPUUID> domainsToExport) {
        this.exportDomainTaskRequest = exportDomainTaskRequest;
        this.domainsToExport = domainsToExport;
    }

    public ExportDomainTaskRequest getExportDomainTaskRequest() {
        return exportDomainTaskRequest;
    }

    public void setExportDomainTaskRequest(ExportDomainTaskRequest exportDomainTaskRequest) {
        this.exportDomainTaskRequest = exportDomainTaskRequest;
    }

    public List<CPUUID> getDomainsToExport() {
        return this.domainsToExport;
    }

    public void setDomainsToExport(List<CPUUID> domainsToExport) {
        this.domainsToExport = domainsToExport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExportPartialDomainTaskRequest that = (ExportPartialDomainTaskRequest) o;

        // Null-safe comparison of each field in turn; the request is checked first and the list
        // only if the requests match.
        if (exportDomainTaskRequest != null ? !exportDomainTaskRequest.equals(that.exportDomainTaskRequest) : that.exportDomainTaskRequest != null)
            return false;
        return domainsToExport != null ? domainsToExport.equals(that.domainsToExport) : that.domainsToExport == null;
    }

    @Override
    public int hashCode() {
        // Folds the two field hashes with multiplier 31, using 0 for null fields. Two objects that
        // equals accepts therefore always get the same hash.
        int result = exportDomainTaskRequest != null ? exportDomainTaskRequest.hashCode() : 0;
        result = 31 * result + (domainsToExport != null ? domainsToExport.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as null rather than throwing.
        return labels[0] + exportDomainTaskRequest +
                labels[1] + domainsToExport +
                '}';
    }

    /**
     * Returns the input's characters unchanged, except that a one-character array is XORed with 2
     * before decodeString applies its keys.
     */
    private static char[] prepareChars(String in) {
        char[] out = in.toCharArray();
        if (out.length == 1) {
            out[0] ^= 2;
        }
        return out;
    }

    /**
     * XORs each character in place with a key chosen by index modulo 5, with the default branch
     * covering index 4. For example, index 3 uses key 34. The interned result lets equal labels
     * share one instance.
     */
    private static String decodeString(char[] in) {
        int len = in.length;
        for (int i = 0; len > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 2;
                    break;
            }
            in[i] = (char) (in[i] ^ key);
        }
        return new String(in).intern();
    }
}
