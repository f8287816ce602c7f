/*
 * Holds one domain's server backup data for upgrade: the backed-up domain, two ids, the domain IP,
 * server name and IPS version, and a set of standby server entries. Instances are plain mutable
 * beans, and equals and hashCode use all seven fields. getDomainBackupMetaData reads the JSON file
 * named by BACKUP_DOMAIN_PREFIX_FILE_NAME inside a given directory and binds it into a new
 * instance through the shared Jackson mapper. That method does not read or change the fields of
 * the instance it is called on.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.FileUtils;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.dle.annotations.dle_extender.ClassExtended;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@ClassExtended
/**
 * Server backup data of a domain, kept for upgrade.
 *
 * For each backed-up domain it is stored in a separate file named BACKUP_DOMAIN_PREFIX_FILE_NAME.
 */
public class DomainBackupMetaData {

    private DomainBase domainBackedUp;
    private CPUUID cpmiMdsId;
    private CPUUID globalDomainWorkSession;
    private String domainIp;
    /**
     * Stays null until addStandbyDomainServerMataData is first called, so the getter can return
     * null instead of an empty set, and equals treats null and an empty set as different.
     */
    private Set<StandbyDomainServerMataData> standbyDomainServerMataDataSet;
    private String domainIpsVersion;
    private String domainServerName;

    /**
     * Used as the bare file name, joined onto the destination directory's path when the metadata
     * is read back.
     */
    public final static String BACKUP_DOMAIN_PREFIX_FILE_NAME = "BACKUP_DOMAIN_META_DATA";

    public DomainBackupMetaData() {
    }

    public DomainBase getDomainBackedUp() {
        return domainBackedUp;
    }

    public void setDomainBackedUp(DomainBase domainBackedUp) {
        this.domainBackedUp = domainBackedUp;
    }

    public CPUUID getCpmiMdsId() {
        return cpmiMdsId;
    }

    public void setCpmiMdsId(CPUUID cpmiMdsId) {
        this.cpmiMdsId = cpmiMdsId;
    }

    public CPUUID getGlobalDomainWorkSession() {
        return globalDomainWorkSession;
    }

    public void setGlobalDomainWorkSession(CPUUID globalDomainWorkSession) {
        this.globalDomainWorkSession = globalDomainWorkSession;
    }

    public String getDomainIp() {
        return domainIp;
    }

    public void setDomainIP(String domainIp) {
        this.domainIp = domainIp;
    }

    /**
     * Creates the HashSet on first use. An entry that equals one already present, by
     * StandbyDomainServerMataData's equals and hashCode, is not added again.
     */
    public void addStandbyDomainServerMataData(StandbyDomainServerMataData standbyDomainServerMataData) {
        if (standbyDomainServerMataDataSet == null) {
            standbyDomainServerMataDataSet = new HashSet<>();
        }
        standbyDomainServerMataDataSet.add(standbyDomainServerMataData);
    }

    /**
     * Returns the field itself rather than a copy, so a caller's changes to the set show up in
     * this object, and the result is null before any entry has been added.
     */
    public Set<StandbyDomainServerMataData> getStandbyDomainServerMataDataSet() {
        return standbyDomainServerMataDataSet;
    }

    public String getDomainIpsVersion() {
        return domainIpsVersion;
    }

    public void setDomainIpsVersion(String domainIpsVersion) {
        this.domainIpsVersion = domainIpsVersion;
    }

    public String getDomainServerName() {
        return domainServerName;
    }

    public void setDomainServerName(String domainServerName) {
        this.domainServerName = domainServerName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        DomainBackupMetaData that = (DomainBackupMetaData) o;

        if (domainBackedUp != null ? !domainBackedUp.equals(that.domainBackedUp) : that.domainBackedUp != null)
            return false;
        if (cpmiMdsId != null ? !cpmiMdsId.equals(that.cpmiMdsId) : that.cpmiMdsId != null) return false;
        if (globalDomainWorkSession != null ? !globalDomainWorkSession.equals(that.globalDomainWorkSession) : that.globalDomainWorkSession != null)
            return false;
        if (domainIp != null ? !domainIp.equals(that.domainIp) : that.domainIp != null) return false;
        if (standbyDomainServerMataDataSet != null ? !standbyDomainServerMataDataSet.equals(that.standbyDomainServerMataDataSet) : that.standbyDomainServerMataDataSet != null)
            return false;
        if (domainIpsVersion != null ? !domainIpsVersion.equals(that.domainIpsVersion) : that.domainIpsVersion != null)
            return false;
        return domainServerName != null ? domainServerName.equals(that.domainServerName) : that.domainServerName == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, with multiplier 31 and 0 for null, so
        // equal objects hash equally. Changing a field after the object is placed in a hash-based
        // collection changes its hash.
        int result = domainBackedUp != null ? domainBackedUp.hashCode() : 0;
        result = 31 * result + (cpmiMdsId != null ? cpmiMdsId.hashCode() : 0);
        result = 31 * result + (globalDomainWorkSession != null ? globalDomainWorkSession.hashCode() : 0);
        result = 31 * result + (domainIp != null ? domainIp.hashCode() : 0);
        result = 31 * result + (standbyDomainServerMataDataSet != null ? standbyDomainServerMataDataSet.hashCode() : 0);
        result = 31 * result + (domainIpsVersion != null ? domainIpsVersion.hashCode() : 0);
        result = 31 * result + (domainServerName != null ? domainServerName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DomainBackupMetaData{" +
                "domainBackedUp=" + domainBackedUp +
                ", cpmiMdsId=" + cpmiMdsId +
                ", globalDomainWorkSession=" + globalDomainWorkSession +
                ", domainIp='" + domainIp + '\'' +
                ", standbyDomainServerMataDataSet=" + standbyDomainServerMataDataSet +
                ", domainIpsVersion='" + domainIpsVersion + '\'' +
                ", domainServerName='" + domainServerName + '\'' +
                '}';
    }

    /**
     * Builds the path dest/BACKUP_DOMAIN_META_DATA and reads it only if it exists. On an
     * IOException it logs the error, calls failHard and then returns null. If the file is missing
     * or holds no JSON value, the result stays null and that false condition is passed to
     * cpassert.
     */
    public DomainBackupMetaData getDomainBackupMetaData(File dest) throws IOException {

        File metaDataFile = new File(FileUtils.joinPath(dest.getPath(), BACKUP_DOMAIN_PREFIX_FILE_NAME));

        DomainBackupMetaData domainBackupMetaData = null;

        // This local mapper only splits the file into top-level JSON values; the binding into the
        // class is done by JacksonContext's mapper.
        ObjectMapper mapper = new ObjectMapper();

        if (metaDataFile.exists()) {
            try {
                JsonParser jp = new MappingJsonFactory().createParser(metaDataFile);
                // readValues iterates over root-level values, so a file holding several JSON
                // objects one after another is accepted, not only a single object.
                MappingIterator<JsonNode> it = mapper.readValues(jp, JsonNode.class);
                // Each pass overwrites the previous result, so with two objects in the file the
                // second one is returned.
                while (it.hasNext()) {
                    // Turns the node back into text and parses it again with the shared mapper, so
                    // that mapper's configuration decides how fields are bound.
                    domainBackupMetaData = JacksonContext.getObjectMapper().readValue(it.next().toString(), DomainBackupMetaData.class);
                }
            } catch (IOException e) {
                TdLog.error("Exception thrown while reading file", e);
                CpAssert.failHard("Failed reading file {}", -1, metaDataFile.getName());
                return null;
            }
        }

        // Reached with null when the file does not exist or contains no JSON value.
        CpAssert.cpassert(domainBackupMetaData != null, "Failed to find backup domain meta data file.");

        return domainBackupMetaData;
    }

}
