/*
 * Decides once per instance whether the upgrade runs in hybrid mode. It works through a chain of
 * checks: a flags file, a system property, the domain migration service, and database queries run
 * through PsqlUtils. getIsHybrid computes the answer lazily through initializeFlow and caches it,
 * while setIsHybrid overrides the answer and stops the computation from running. The three
 * collaborators must be injected before the first computing call, since initializeFlow can reach
 * each of them.
 */
package com.velrino.management.upgrade.common;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class IpsFlowManager {

    private final CPLogger logger = new CPLogger(IpsFlowManager.class);
    /**
     * Built once at class load by passing each entry through stringToChars and then charsToString;
     * the code below reads entries only by index.
     */
    private static final String[] STRINGS = {charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars("")),
            charsToString(stringToChars(""))};

    private Boolean isHybrid = false;
    /**
     * Guards the lazy computation: once true, getIsHybrid returns the cached isHybrid without
     * running any query.
     */
    private Boolean flowInitialized = false;

    private PsqlUtils psqlUtils;
    private ServerConfiguration serverConfiguration;
    private DomainMigrateSvc domainMigrateSvc;

    /**
     * Setting a value explicitly marks the flow initialized, so a later getIsHybrid never runs
     * initializeFlow and returns exactly this value, null included.
     */
    public void setIsHybrid(Boolean isHybrid){
        this.flowInitialized = true;
        this.isHybrid = isHybrid;
    }

    public Boolean getIsHybrid() {
        if (!flowInitialized) {
            this.isHybrid = initializeFlow();
        }
        return isHybrid;
    }

    /**
     * Returns false at the first check that rules hybrid out, throws when the DLE object query
     * comes back empty, and returns true only after every check passes.
     */
    private Boolean initializeFlow() {
        // Set before any check, so if a later step throws, the next getIsHybrid does not retry and
        // returns the previous isHybrid, false by default.
        this.flowInitialized = true;

        String propertyValue = System.getProperty(STRINGS[3]);

        // A present flags file ends the flow with false after deleting the flags entry named by
        // STRINGS[16] and setting a system property.
        if (FlagsFileHandler.exists(STRINGS[0])) {
            TdLog.info(logger, STRINGS[8]);
            FlagsFileHandler.delete(STRINGS[16]);
            System.setProperty(STRINGS[13], "");

            return false;
        } else if (propertyValue != null && propertyValue.equals("")) {
            System.setProperty(STRINGS[6], "");
            TdLog.info(STRINGS[20]);
        }

        if (domainMigrateSvc.isDuringExportDomainTask()) {
            TdLog.info(logger, STRINGS[18]);
            return false;
        }

        String requiredObjectsQuery = STRINGS[14];
        String dleObjectsQuery = STRINGS[9];
        List<?> requiredObjectIds;
        requiredObjectIds = psqlUtils.getDleObjectIdsByQuery(requiredObjectsQuery);
        // An empty or null result here ends the flow with false, unlike the empty DLE result
        // below, which throws.
        if (CollectionUtils.isEmpty(requiredObjectIds)) {
            TdLog.info(logger, STRINGS[17]);
            return false;
        }

        List<?> dleObjectIds;
        dleObjectIds = psqlUtils.getDleObjectIdsByQuery(dleObjectsQuery);
        TdLog.info(logger, STRINGS[12], new Object[]{dleObjectIds.size()});
        if (CollectionUtils.isEmpty(dleObjectIds)) {
            String errorMessage = STRINGS[7];
            TdLog.error(logger, errorMessage);

            throw new CpmGeneralException(STRINGS[15], null, errorMessage);
        } else if (dleObjectIds.size() == 1) {
            TdLog.info(logger, STRINGS[19]);
            return false;
        }

        // Only multi-domain servers run the id comparison; the column name is substituted into the
        // query format and is also the column read back.
        if (serverConfiguration.isMultiDomain()) {
            String columnName = STRINGS[4];
            String query = String.format(STRINGS[1], columnName);
            List<String> objectIdStrings = psqlUtils.getDleObjectStringsByQueryAndColumnName(query, columnName);
            List<CPUUID> cpuuids = new ArrayList<>();
            for (String objectStringId : objectIdStrings) {
                cpuuids.add(CPUUID.fromString(objectStringId));
            }

            if (CollectionUtils.isEmpty(cpuuids)) {
                String errorMessage = STRINGS[2];
                TdLog.error(logger, errorMessage);

                throw new CpmGeneralException(STRINGS[10], null, errorMessage);
            }

            // All ids must be the same; a differing id ends the flow
            CPUUID lastCpuuid = new CPUUID();
            // Each id is compared with the one before it, and the comparison is skipped while the
            // previous value equals CPUUID.DUMMY_UID; for ids A, A, B the loop returns false at B,
            // while A, A, A falls through to true.
            for (CPUUID cpuuid : cpuuids) {
                if (!lastCpuuid.equals(CPUUID.DUMMY_UID) && !lastCpuuid.equals(cpuuid)) {
                    TdLog.info(logger, STRINGS[5]);
                    return false;
                }

                lastCpuuid = cpuuid;
            }
        }

        TdLog.info(logger, STRINGS[11]);
        return true;
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) { this.serverConfiguration = serverConfiguration; }

    public void setDomainMigrateSvc(DomainMigrateSvc domainMigrateSvc) { this.domainMigrateSvc = domainMigrateSvc; }

    private static char[] stringToChars(String str) {
        char[] chr = str.toCharArray();
        if (chr.length == 1) {
            chr[0] ^= 41;
        }
        return chr;
    }

    /**
     * Rewrites the array in place, XOR-ing each char with one of five keys chosen by index modulo
     * 5, then interns the String so equal entries share one instance.
     */
    private static String charsToString(final char[] charArray) {
        for (int i = 0, n = charArray.length; i< n; i++) {
            switch (i % 5) {
                case 0:
                    charArray[i] ^= 72;
                    break;
                case 1:
                    charArray[i] ^= 87;
                    break;
                case 2:
                    charArray[i] ^= 67;
                    break;
                case 3:
                    charArray[i] ^= 47;
                    break;
                default:
                    charArray[i] ^= 41;
            }
        }
        return new String(charArray).intern();
    }
}
