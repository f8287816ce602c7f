/*
 * Exports the peer-domain pairs of a domain as JSON lines and reads them back, grouped under a
 * domain id. exportHandler looks up a domain version through versionIndependentInterface, then
 * picks one of two sources. For the last revision, pairs come from the interface's
 * domain-to-global-domain map. Otherwise psqlUtils runs a query whose table and columns depend on
 * whether the work-session table exists. writeExportObjects writes one object per line and creates
 * the file only when there is something to write. Both setters must be called before the handlers
 * run.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.itf.ExtraDataCustomHandler;
import com.velrino.management.upgrade.objects.ExtraDataInputObject;
import com.velrino.management.upgrade.objects.JsonUtils;
import com.velrino.management.upgrade.objects.PeerDomainExtraDataInput;
import com.velrino.management.upgrade.objects.UpgradePeerDomain;
import com.velrino.management.upgrade.objects.UpgradePeerDomainData;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public class ExtraDataPeerDomainsHandler implements ExtraDataCustomHandler {
    private VersionIndependentInterface versionIndependentInterface;
    /**
     * Used only for the table-existence check and the peer-domain query on the non-last-revision
     * path.
     */
    private PsqlUtils psqlUtils;

    /**
     * Fixed-position texts for log messages, query fragments, result column names and the table
     * name that isDomainWorkSessionSupported checks. They are built once at class load, and calls
     * use them by index.
     */
    private static final String[] texts = {
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
            decodeString(decodeInput("")),
    };

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    /**
     * machineId is used as the domain id for the peer lookup, while the input's own domain id only
     * feeds the version lookup. inputData must be a PeerDomainExtraDataInput. Write failures
     * surface as CpmGeneralException.
     */
    @Override
    @Transactional
    public <T extends ExtraDataInputObject> void exportHandler(String outputFile, CPUUID machineId, T inputData) {
        PeerDomainExtraDataInput peerDomainExtraDataInput = (PeerDomainExtraDataInput) inputData;
        List<UpgradePeerDomain> upgradePeerDomains = getUpgradePeerDomainsByDomainIdAndVersion(machineId,
                versionIndependentInterface.getPeerDomainVersionPerSessionId(peerDomainExtraDataInput.getDomainId(), peerDomainExtraDataInput.getCurrentWorkSessionId()),
                peerDomainExtraDataInput.isLastRevision());

        try {
            writeExportObjects(outputFile, upgradePeerDomains);
        } catch (IOException e) {
            throw new CpmGeneralException(texts[5], null, texts[6] + UpgradePeerDomain.class.getName(), e);
        }
    }

    /**
     * The table is checked on every call; the result is not cached.
     */
    public boolean isDomainWorkSessionSupported() {
        return psqlUtils.isTableExist(texts[27]);
    }

    /**
     * There are three outcomes. Last revision on a CLM of a multi-domain server gives an empty
     * list. Last revision otherwise gives one UpgradePeerDomain per map entry (peer, then its
     * global domain), or an empty list if the map is null. Any other case returns psqlUtils' query
     * result. currentDomainVersion matters only on the query path.
     */
    private List<UpgradePeerDomain> getUpgradePeerDomainsByDomainIdAndVersion(CPUUID domainId, int currentDomainVersion, boolean isLastRevision) {
        List<UpgradePeerDomain> upgradePeerDomains = null;
        String selectQuery;

        if (isLastRevision) {
            upgradePeerDomains = new ArrayList<>();

            if (versionIndependentInterface.isClm(domainId) && versionIndependentInterface.isMultiDomain()) {
                // A CLM on a multi-domain server gets an empty list
            } else {
                Map<CPUUID, CPUUID> domainsAndTheirGlobalDomains = versionIndependentInterface.getGlobalDomainsWorkSessionsByDomainId(domainId);
                if (domainsAndTheirGlobalDomains == null) {
                    return upgradePeerDomains;
                }

                for (CPUUID peerDomain : domainsAndTheirGlobalDomains.keySet()) {
                    upgradePeerDomains.add(new UpgradePeerDomain(peerDomain, domainsAndTheirGlobalDomains.get(peerDomain)));
                }

                return upgradePeerDomains;
            }
        } else {
            // Holds the two result columns handed to psqlUtils alongside the query; each branch
            // fills them to match the table it queries.
            String[] columnNames = new String[2];

            // The query depends on whether domain work sessions are stored
            if (isDomainWorkSessionSupported()) {
                // The domain id and version are concatenated straight into the query text, and the
                // version appears twice.
                selectQuery = texts[18] + domainId +
                        texts[12] +
                        texts[13] + currentDomainVersion +
                        texts[10] + currentDomainVersion;

                columnNames[0] = texts[7];
                columnNames[1] = texts[16];
            } else {
                selectQuery = texts[14] + domainId +
                        texts[15] +
                        texts[8] + currentDomainVersion +
                        texts[9] + currentDomainVersion;

                columnNames[0] = texts[11];
                columnNames[1] = texts[17];
            }

            upgradePeerDomains = psqlUtils.getUpgradePeerDomains(selectQuery, columnNames);
        }

        return upgradePeerDomains;
    }

    /**
     * The file is opened lazily on the first element, so an empty list never creates or truncates
     * it. A later import then finds no file and returns an empty result.
     */
    private void writeExportObjects(String outputFile, List<UpgradePeerDomain> upgradePeerDomains) throws IOException {
        TdLog.info(texts[3], new Object[]{outputFile});
        PrintWriter outputStream = null;
        try {
            int counter = 0;
            for (UpgradePeerDomain upgradePeerDomain : upgradePeerDomains) {
                counter++;
                if (outputStream == null) {
                    outputStream = new PrintWriter(outputFile);
                }
                try
                {
                    // Write object to file
                    outputStream.println(JacksonContext.getObjectMapper().writeValueAsString(upgradePeerDomain));
                }
                catch (IOException e)
                {
                    // An object that fails to serialize is logged and skipped, but it was already
                    // counted, so the logged total counts attempts rather than lines written.
                    TdLog.error(texts[1] + upgradePeerDomain + texts[4], e);
                }
            }

            if (counter == 0) {
                TdLog.info(texts[2], new Object[]{outputFile});
                return;
            }

            TdLog.info(texts[0], new Object[]{counter, outputFile});
            outputStream.flush();
            // PrintWriter hides write errors, so checkError after flush turns any of them into an
            // IOException naming the file, which exportHandler wraps.
            if (outputStream.checkError()) {
                throw new IOException(outputFile);
            }
        }
        finally {
            // This close covers every exit, including the early return for an empty list, where
            // the stream is still null.
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
    }

    /**
     * The path is read as a single file. A missing file gives an empty map, and a file with no
     * objects also leaves the map empty rather than mapping domainId to an empty list.
     */
    @Override
    public UpgradePeerDomainData importHandler(String sourceDirectoryPath, CPUUID domainId) {
        UpgradePeerDomainData result = new UpgradePeerDomainData();
        result.setUpgradePeerDomains(new HashMap<CPUUID, List<UpgradePeerDomain>>());

        File file = new File(sourceDirectoryPath);
        if (!file.exists()) {
            TdLog.warn(texts[26], new Object[]{file});
            return result;
        }

        List<UpgradePeerDomain> resultPeerDomains = JsonUtils.deserializeJsonFile(file, UpgradePeerDomain.class);

        if (!resultPeerDomains.isEmpty()) {
            result.getUpgradePeerDomains().put(domainId, resultPeerDomains);
        }

        return result;
    }

    /**
     * Flips a lone character with the constant used as the fifth key position below; longer or
     * empty strings are returned unchanged.
     */
    private static char[] decodeInput(String input) {
        char[] result = input.toCharArray();
        if (result.length == 1) {
            result[0] ^= (char)0x65;
        }
        return result;
    }

    /**
     * XORs the given array in place and returns the interned string.
     */
    private static String decodeString(char[] in) {
        char[] out = in;
        for (int i = 0, len = out.length; len > i; ++i) {
            // XOR key repeats every five characters
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x16;
                    break;
                case 1:
                    key = 0x07;
                    break;
                case 2:
                    key = 0x03;
                    break;
                case 3:
                    key = 0x08;
                    break;
                default:
                    key = 0x65;
                    break;
            }
            out[i] ^= (char) key;
        }
        return new String(out).intern();
    }
}
