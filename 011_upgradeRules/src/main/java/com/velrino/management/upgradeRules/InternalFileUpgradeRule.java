/*
 * Upgrade rule that copies each InternalFile's large-object content into the object store during
 * upgrade. apply finds the file for the entity's large-object id in extra data imported for the
 * current root path and domain, then streams it into ObjectStoreSession.storeLargeObj. Both
 * services arrive through the setters and must be set before apply runs. In the IPS domain a
 * missing file yields SKIP; in any other domain it fails an assertion.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.dlecommon.ngm_api.InternalFile;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeInternalFilesData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

@Infrastructure
public class InternalFileUpgradeRule implements UpgradeRule {
    /**
     * Provides the per-domain extra data; stays null until setMigrateExtraDataSvc is called.
     */
    private MigrateExtraDataSvc migrateExtraDataSvc;
    /**
     * Package-private, set through setObjectStoreSession; receives the file contents.
     */
    ObjectStoreSession objectStoreSession;
    private static final CPLogger LOG = new CPLogger(InternalFileUpgradeRule.class);
    private static final String[] keys;

    static {
        String[] strings = new String[7];
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        keys = strings;
    }

    public UpgradeRuleAction apply(Object entity, UpgradeEnvironment upgradeEnvironment) {
        InternalFile internalFileToStore = (InternalFile) entity;
        CPUUID objId = internalFileToStore.getObjId();
        // Must be non-null, since its decimal string is the lookup key into the large-object map.
        Long largeObjOid = internalFileToStore.getLargeObjOid();

        TdLog.info(keys[1], objId, largeObjOid, internalFileToStore.getDomainId());

        // get the large object file path
        UpgradeInternalFilesData internalFilesData = migrateExtraDataSvc.importExtraData(upgradeEnvironment.getRootPath(),
                upgradeEnvironment.getCurrDomain(), keys[2]);
        // Map keyed by the oid's decimal text, e.g. oid 42 looks up "42"; null means no file was
        // exported for it.
        File largeObjFile = internalFilesData.getLargeObjectsMap().get(largeObjOid.toString());
        // The domain id must be non-null because equals is called on it.
        if (internalFileToStore.getDomainId().equals(ObjectsConstants.Domains.IPS_DOMAIN)) {
            // in the IPS domain a missing large object file is skipped instead of failing
            TdLog.debug(LOG,keys[0]);
            if (largeObjFile == null) {
                TdLog.debug(LOG, keys[3]);
                return UpgradeRuleAction.SKIP;
            }
        }

        // Outside the IPS domain a missing file fails here, with the oid and object id in the
        // message; inside it this point is reached only with a file.
        CpAssert.cpassert(largeObjFile != null, keys[5], largeObjOid, objId);
        try {
            // The file's byte length is passed alongside the stream and the entity it belongs to.
            objectStoreSession.storeLargeObj(new FileInputStream(largeObjFile), largeObjFile.length(), internalFileToStore);
        } catch (FileNotFoundException e) {
            // Covers a file that is in the map but cannot be opened, reporting the oid and file
            // name.
            CpAssert.fail(e, keys[4], largeObjOid, largeObjFile.getName());
        }
        // Logged only after storeLargeObj returns without throwing.
        TdLog.info(keys[6], internalFileToStore.getObjId(), internalFileToStore.getLargeObjOid(), internalFileToStore.getDomainId());
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Delegates to appliesTo so both report InternalFile.
     */
    public Class target() {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo() {
        return InternalFile.class;
    }

    /**
     * Must run before apply, which dereferences this service for every entity.
     */
    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }


    /**
     * Must run before apply, which stores through this session.
     */
    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    /**
     * Changes only a one-char input, by XOR with a fixed value.
     */
    private static char[] decodeChars(String codechars) {
        char[] str = codechars.toCharArray();
        if (str.length == 1)
            str[0] = (char) (str[0] ^ 89);
        return str;
    }

    /**
     * XORs each char with one of five values chosen by index mod 5, then interns.
     */
    private static String decodeString(char[] str) {
        for (int i = 0, len = str.length; i < len; i++)
            str[i] = (char) (str[i] ^ ((i % 5 == 0) ? 61 : (i % 5 == 1) ? 87 : (i % 5 == 2) ? 78 : (i % 5 == 3) ? 110 : 89));
        return new String(str).intern();
    }
}
