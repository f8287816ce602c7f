/*
 * Converts stored CpmiFile objects of one section into CloudApplication objects while a local
 * domain is upgraded from V_R81 to V_R81_10. apply checks each file's section. For a match,
 * convertToCloudApp follows the file to its CheckPointFile, then its file id, then the
 * InternalFile found by a named query. It reads that InternalFile's large object as JSON, saves
 * the resulting CloudApplication and skips the file itself. The setters must supply the three
 * services and init must build the mapper before apply meets a matching file, because reading and
 * saving depend on both.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.FolderCrudSvc;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.CheckPointFile;
import com.velrino.management.dlecommon.ngm_api.DomainType;
import com.velrino.management.dlecommon.ngm_api.InternalFile;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.upgrade.anno.RelevantDomainsForUpgradeRule;
import com.velrino.management.upgrade.anno.RelevantVersions;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.CpUpgradeVersion;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.CloudApplication;
import com.velrino.objects.classes.dummy.CpmiFile;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.postgresql.largeobject.LargeObject;
import org.springframework.transaction.annotation.Transactional;

/**
 * Ordered after the InternalFile rule, since the conversion looks up InternalFile objects; limited
 * to local domains and to the listed version range.
 */
@RunAfter(types = {InternalFile.class})
@RelevantDomainsForUpgradeRule(releventDomainsByType = DomainType.LOCALDOMAIN)
@RelevantVersions(fromVersion = CpUpgradeVersion.V_R81, toVersion = CpUpgradeVersion.V_R81_10)
public class CpmiFileToCloudAppUpgradeRule implements UpgradeRule<CpmiFile>
{
    private static final CPLogger logger = new CPLogger(CpmiFileToCloudAppUpgradeRule.class);
    // Used both to create each CloudApplication while JSON is read and to save it afterwards; set
    // through setObjectCrudSvc.
    ObjectCrudSvc objectCrudSvc;
    private ObjectStoreSession objectStoreSession;
    // Built in init and null until then, so a matching file reaching convertToCloudApp before init
    // cannot be read.
    private ObjectMapper objectMapper;
    FolderCrudSvc folderCrudSvc;

    // Path of the folder in which every new CloudApplication instance is created; the instantiator
    // registered in init resolves it to a folder id.
    private static final String folderPath = decode(toCharArray(""));

    // Encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS;

    // Fills all 24 entries through decode once at class load, so the rest of the class indexes
    // STRINGS instead of decoding again.
    static
    {
        String[] strings = new String[24];
        strings[0] = decode(toCharArray(""));
        strings[1] = decode(toCharArray(""));
        strings[2] = decode(toCharArray(""));
        strings[3] = decode(toCharArray(""));
        strings[4] = decode(toCharArray(""));
        strings[5] = decode(toCharArray(""));
        strings[6] = decode(toCharArray(""));
        strings[7] = decode(toCharArray(""));
        strings[8] = decode(toCharArray(""));
        strings[9] = decode(toCharArray(""));
        strings[10] = decode(toCharArray(""));
        strings[11] = decode(toCharArray(""));
        strings[12] = decode(toCharArray(""));
        strings[13] = decode(toCharArray(""));
        strings[14] = decode(toCharArray(""));
        strings[15] = decode(toCharArray(""));
        strings[16] = decode(toCharArray(""));
        strings[17] = decode(toCharArray(""));
        strings[18] = decode(toCharArray(""));
        strings[19] = decode(toCharArray(""));
        strings[20] = decode(toCharArray(""));
        strings[21] = decode(toCharArray(""));
        strings[22] = decode(toCharArray(""));
        strings[23] = decode(toCharArray(""));
        STRINGS = strings;
    }

    // Has to run before apply; it does not need the services yet, because the instantiator reads
    // objectCrudSvc and folderCrudSvc only when an instance is actually created.
    public void init()
    {
        TdLog.trace(logger, STRINGS[9]);

        // Create an ObjectMapper instance
        this.objectMapper = JacksonContext.newMapperInstance();

        // Makes this mapper obtain each CloudApplication from objectCrudSvc, so the object filled
        // from JSON is one the service created and can later save with update.
        JacksonContext.registerInstantiator(this.objectMapper, CloudApplication.class, new JacksonContext.Instantiator<CloudApplication>()
        {
            @Override
            public CloudApplication createInstance(Class<CloudApplication> type)
            {
                // The folder id is looked up again for every instance, using the service fields as
                // they are at that moment.
                return (CloudApplication) objectCrudSvc.createInstance(
                        CloudApplication.class,
                        folderCrudSvc.getFolderIdByPath(folderPath),
                        true);
            }
        });
    }

    // Only files whose section equals STRINGS[0] are converted; every other file goes through the
    // normal upgrade.
    @Override
    public UpgradeRuleAction apply(
            CpmiFile object,
            UpgradeEnvironment upgradeEnvironment)
    {
        if (object.getSection().equals(STRINGS[0]))
        {
            TdLog.debug(logger, STRINGS[1],
                        object.getName());
            // Any exception thrown by the conversion leaves apply without returning an action for
            // this file.
            convertToCloudApp(object);
            // bypass creation of this object as we already created it above
            return UpgradeRuleAction.SKIP;
        }
        return UpgradeRuleAction.UPGRADE;
    }

    @Transactional
    private void convertToCloudApp(CpmiFile file)
    {
        // Each missing link in the chain of file, CheckPointFile, file id, InternalFile and large
        // object stops the conversion with a CpmGeneralException.
        CheckPointFile cpFile = (CheckPointFile) file.getCpFile();
        if (cpFile == null)
        {
            throw new CpmGeneralException(STRINGS[14], STRINGS[13] + file.getObjId() + STRINGS[10]);
        }

        CPUUID fileId = cpFile.getFileId();
        if (fileId == null)
        {
            throw new CpmGeneralException(STRINGS[17], STRINGS[11] + cpFile.getObjId() + STRINGS[21]);
        }

        // Finds the InternalFile through a named query that takes fileId as its one parameter.
        InternalFile internalFile = (InternalFile) objectStoreSession.findFieldSingleResultWithOneParamNamedQuery(STRINGS[22], STRINGS[16], fileId);
        if (internalFile == null)
        {
            throw new CpmGeneralException(STRINGS[20], STRINGS[15] + cpFile.getFileId());
        }

        // Read the stored cloud application from the internal file's large object and save it
        LargeObject lobj;
        try
        {
            lobj = objectStoreSession.getLargeObj(internalFile);
            if (lobj == null)
            {
                throw new CpmGeneralException(STRINGS[19], STRINGS[23]);
            }

            // readValue consumes this stream before the large object is closed on the following
            // line.
            InputStream inputStream = lobj.getInputStream();

            CloudApplication cloudApp = this.objectMapper.readValue(inputStream, CloudApplication.class);
            lobj.close();
            // Saving happens only after the large object is closed; a failure here is wrapped the
            // same way as a read failure.
            this.objectCrudSvc.update(cloudApp);
        }
        catch (IOException | SQLException | ValidationException | EntityLockException | ActionCannotBeExecutedException | ObjectNotFoundException e)
        {
            // All six checked exception types become one CpmGeneralException that keeps the
            // original as its cause.
            throw new CpmGeneralException(STRINGS[18], STRINGS[12], e);
        }
    }

    // Typed view of appliesTo; the unchecked cast holds because appliesTo returns CpmiFile.class.
    public Class<CpmiFile> target()
    {
        return (Class<CpmiFile>) appliesTo();
    }

    @Override
    public Class<?> appliesTo()
    {
        return CpmiFile.class;
    }

    // These setters are the only way the services reach this rule; all three must be called before
    // apply reaches a matching file.
    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc)
    {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession)
    {
        this.objectStoreSession = objectStoreSession;
    }

    public void setFolderCrudSvc(FolderCrudSvc folderCrudSvc)
    {
        this.folderCrudSvc = folderCrudSvc;
    }

    // Flips a one-character input with 0x22 before decode applies its own key, so such a character
    // is XORed twice; longer inputs pass through as their plain characters.
    private static char[] toCharArray(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x22;
        }
        return chars;
    }

    // XOR with a repeating five-value key
    private static String decode(char[] chars)
    {
        // Each character is XORed with the key chosen by its position modulo 5, so positions 0, 5
        // and 10 all use 127 and position 7 uses 16.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
