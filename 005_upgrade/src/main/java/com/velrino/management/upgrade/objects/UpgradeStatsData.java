/*
 * Holds the statistics of one upgrade run as a flat bean of counters, flags, strings, collections
 * and per-stage timings, which callers fill in piece by piece. Most fields are set directly. Int
 * counters may instead be raised by field name through accumulate, and class counts are summed
 * through putInAllClassesAndFrequencies. Stage timings pair startStopWatch with endStopWatch,
 * which turns the stored start time into a millisecond duration keyed by UpgradeProcess.
 * Reflection over the declared instance fields drives both the copy constructor and toString, so a
 * newly added field takes part in both without further code.
 */
package com.velrino.management.upgrade.objects;

import com.velrino.infrastructure.objects.DiskSpaceObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Statistics of an upgrade, for the whole machine or for one domain (domainId set), kept during
 * the export and the import and written to the upgrade report.
 */
public class UpgradeStatsData {

    /** The file of the upgrade tools folder that holds their build number. */
    public static final String BUILD_NUMBER_FILE_NAME = "build_number";

    private String upgradeId;
    private String migrationId;
    private String domainId;
    private String domainName;
    private String sourceVersion;
    private String targetVersion;
    private int sourceTake;
    /**
     * Besides its setter, collectUpgradeToolsBuildNum writes this field on the target machine,
     * giving it the same value as upgradeToolsBuildNum.
     */
    private int targetTake;
    /**
     * Stays 0 until it is set or until collectUpgradeToolsBuildNum reads a number from the build
     * number file.
     */
    private int upgradeToolsBuildNum;
    private String machineType;
    private boolean primary;
    private boolean standAlone;
    private boolean saSplit;
    private boolean standaloneVerify;
    private boolean smart1Cloud;
    private boolean cloneDomain;
    private boolean fullUpgrade;
    private boolean migration;
    private boolean upgradeRevisions;
    private String upgradeMethod;
    private String migrateArgs;
    private String migrationType;
    private String status;
    private String description;
    private String debugLogsPath;
    private long lastUpdatedDate;
    /**
     * Starts true, unlike every other primitive boolean field here, so data collection counts as
     * succeeded until a caller sets it to false.
     */
    private boolean dataCollectionSucceeded = true;
    private boolean exportSucceeded;
    private boolean importSucceeded;
    private String exportVerificationsSucceeded;
    private String importVerificationsSucceeded;
    private String remoteVerificationsSucceeded;
    /**
     * These three verification lists, localMachine and multisiteEnv start null, whereas the domain
     * lists and the maps and set further down start empty.
     */
    private List<HashMap<String, String>> exportVerificationsList;
    private List<HashMap<String, String>> importVerificationsList;
    private List<Map<String, Object>> remoteServersVerificationsList;
    private String exportPostUpgradeStatus;
    /**
     * Plain int counters such as this one can also be raised by name through accumulate. Long
     * fields like exportFileSize and boxed fields cannot be raised that way.
     */
    private int objectsNum;
    private int revisionsNum;
    private int rulebaseNum;
    private int globalAssignedNum;
    private int objectsUpdatedNum;
    private int domainNum;
    /**
     * Starts empty rather than null. The setter stores whatever list it is given, null included,
     * without copying it.
     */
    private List<String> domainListExport = new ArrayList<String>();
    private List<String> domainListImport = new ArrayList<String>();
    private HashMap<String, String> localMachine;
    private HashSet<HashMap<String, String>> multisiteEnv;
    /**
     * Set on its own: nothing here keeps it equal to the size of multisiteEnv.
     */
    private int multisiteEnvSize;
    /**
     * Maps a class name to its summed count. putInAllClassesAndFrequencies recreates the map if a
     * setter left it null.
     */
    private HashMap<String, Integer> allClassesAndFrequencies = new HashMap<String, Integer>();
    private HashMap<String, Integer> commonObjectTypes = new HashMap<String, Integer>();
    private HashSet<String> allGlobalAssignments = new HashSet<String>();
    /**
     * Boxed, so it stays null when it is never set, which is a third state beside true and false.
     */
    private Boolean hasEndpoint;
    private String appiVersionSource;
    private String appiVersionTarget;
    private long exportFileSize;
    private int cpuSize;
    private long memorySize;
    private long diskSpaceTotal;
    private long diskSpaceFree;
    /**
     * Start times in epoch milliseconds, keyed by stage. startStopWatch writes them, and they are
     * kept after endStopWatch runs.
     */
    private HashMap<UpgradeProcess, Long> startTimes = new HashMap<UpgradeProcess, Long>();
    /**
     * Elapsed milliseconds, keyed by stage. A stage gets an entry only when endStopWatch runs
     * after a startStopWatch for that stage.
     */
    private HashMap<UpgradeProcess, Long> durations = new HashMap<UpgradeProcess, Long>();

    /**
     * Leaves every field at its declared default: counters 0, dataCollectionSucceeded true, the
     * initialised collections empty and every other object field null.
     */
    public UpgradeStatsData() {
    }

    /**
     * A copy whose collections are copies too, so that changing one does not change the other.
     */
    public UpgradeStatsData(UpgradeStatsData other) {
        // Walks every field declared in this class, so a new field is copied without editing this
        // constructor. getDeclaredFields leaves out inherited fields.
        for (Field field : UpgradeStatsData.class.getDeclaredFields()) {
            // Static fields such as BUILD_NUMBER_FILE_NAME belong to the class, not to the
            // instance. Because that one is final, setting it would throw.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                // The caller is this same class, so private fields can be read without
                // setAccessible. A null other makes get throw NullPointerException.
                Object value = field.get(other);
                // Only HashMap, HashSet and List values get a new container, and only one level
                // deep. For instance, the maps inside exportVerificationsList stay shared with the
                // source. A subclass such as LinkedHashMap becomes a plain HashMap, any other
                // mutable value is shared as it is, and null stays null.
                if (value instanceof HashMap) {
                    value = new HashMap<Object, Object>((HashMap<?, ?>) value);
                } else if (value instanceof HashSet) {
                    value = new HashSet<Object>((HashSet<?>) value);
                } else if (value instanceof List) {
                    value = new ArrayList<Object>((List<?>) value);
                }
                // Primitive values come back boxed from get and are unboxed again by set, so int,
                // long and boolean fields copy without any special case.
                field.set(this, value);
            } catch (IllegalAccessException e) {
                // The fields belong to this class, so access is not expected to fail; the checked
                // exception is wrapped so the constructor need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    public String getUpgradeId() {
        return upgradeId;
    }

    public void setUpgradeId(String upgradeId) {
        this.upgradeId = upgradeId;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public void setMigrationId(String migrationId) {
        this.migrationId = migrationId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public int getSourceTake() {
        return sourceTake;
    }

    public void setSourceTake(int sourceTake) {
        this.sourceTake = sourceTake;
    }

    public int getTargetTake() {
        return targetTake;
    }

    public void setTargetTake(int targetTake) {
        this.targetTake = targetTake;
    }

    public int getUpgradeToolsBuildNum() {
        return upgradeToolsBuildNum;
    }

    public void setUpgradeToolsBuildNum(int upgradeToolsBuildNum) {
        this.upgradeToolsBuildNum = upgradeToolsBuildNum;
    }

    public String getMachineType() {
        return machineType;
    }

    public void setMachineType(String machineType) {
        this.machineType = machineType;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isStandAlone() {
        return standAlone;
    }

    public void setStandAlone(boolean standAlone) {
        this.standAlone = standAlone;
    }

    public boolean isSaSplit() {
        return saSplit;
    }

    public void setSaSplit(boolean saSplit) {
        this.saSplit = saSplit;
    }

    public boolean isStandaloneVerify() {
        return standaloneVerify;
    }

    public void setStandaloneVerify(boolean standaloneVerify) {
        this.standaloneVerify = standaloneVerify;
    }

    public boolean isSmart1Cloud() {
        return smart1Cloud;
    }

    public void setSmart1Cloud(boolean smart1Cloud) {
        this.smart1Cloud = smart1Cloud;
    }

    public boolean isCloneDomain() {
        return cloneDomain;
    }

    public void setCloneDomain(boolean cloneDomain) {
        this.cloneDomain = cloneDomain;
    }

    public boolean isFullUpgrade() {
        return fullUpgrade;
    }

    public void setFullUpgrade(boolean fullUpgrade) {
        this.fullUpgrade = fullUpgrade;
    }

    public boolean isMigration() {
        return migration;
    }

    public void setMigration(boolean migration) {
        this.migration = migration;
    }

    public boolean isUpgradeRevisions() {
        return upgradeRevisions;
    }

    public void setUpgradeRevisions(boolean upgradeRevisions) {
        this.upgradeRevisions = upgradeRevisions;
    }

    public String getUpgradeMethod() {
        return upgradeMethod;
    }

    public void setUpgradeMethod(String upgradeMethod) {
        this.upgradeMethod = upgradeMethod;
    }

    public String getMigrateArgs() {
        return migrateArgs;
    }

    public void setMigrateArgs(String migrateArgs) {
        this.migrateArgs = migrateArgs;
    }

    public String getMigrationType() {
        return migrationType;
    }

    public void setMigrationType(String migrationType) {
        this.migrationType = migrationType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDebugLogsPath() {
        return debugLogsPath;
    }

    public void setDebugLogsPath(String debugLogsPath) {
        this.debugLogsPath = debugLogsPath;
    }

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(long lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public boolean isDataCollectionSucceeded() {
        return dataCollectionSucceeded;
    }

    public void setDataCollectionSucceeded(boolean dataCollectionSucceeded) {
        this.dataCollectionSucceeded = dataCollectionSucceeded;
    }

    public boolean isExportSucceeded() {
        return exportSucceeded;
    }

    public void setExportSucceeded(boolean exportSucceeded) {
        this.exportSucceeded = exportSucceeded;
    }

    public boolean isImportSucceeded() {
        return importSucceeded;
    }

    public void setImportSucceeded(boolean importSucceeded) {
        this.importSucceeded = importSucceeded;
    }

    public String getExportVerificationsSucceeded() {
        return exportVerificationsSucceeded;
    }

    public void setExportVerificationsSucceeded(String exportVerificationsSucceeded) {
        this.exportVerificationsSucceeded = exportVerificationsSucceeded;
    }

    public String getImportVerificationsSucceeded() {
        return importVerificationsSucceeded;
    }

    public void setImportVerificationsSucceeded(String importVerificationsSucceeded) {
        this.importVerificationsSucceeded = importVerificationsSucceeded;
    }

    public String getRemoteVerificationsSucceeded() {
        return remoteVerificationsSucceeded;
    }

    public void setRemoteVerificationsSucceeded(String remoteVerificationsSucceeded) {
        this.remoteVerificationsSucceeded = remoteVerificationsSucceeded;
    }

    public List<HashMap<String, String>> getExportVerificationsList() {
        return exportVerificationsList;
    }

    public void setExportVerificationsList(List<HashMap<String, String>> exportVerificationsList) {
        this.exportVerificationsList = exportVerificationsList;
    }

    public List<HashMap<String, String>> getImportVerificationsList() {
        return importVerificationsList;
    }

    public void setImportVerificationsList(List<HashMap<String, String>> importVerificationsList) {
        this.importVerificationsList = importVerificationsList;
    }

    public List<Map<String, Object>> getRemoteServersVerificationsList() {
        return remoteServersVerificationsList;
    }

    public void setRemoteServersVerificationsList(List<Map<String, Object>> remoteServersVerificationsList) {
        this.remoteServersVerificationsList = remoteServersVerificationsList;
    }

    public String getExportPostUpgradeStatus() {
        return exportPostUpgradeStatus;
    }

    public void setExportPostUpgradeStatus(String exportPostUpgradeStatus) {
        this.exportPostUpgradeStatus = exportPostUpgradeStatus;
    }

    public int getObjectsNum() {
        return objectsNum;
    }

    public void setObjectsNum(int objectsNum) {
        this.objectsNum = objectsNum;
    }

    public int getRevisionsNum() {
        return revisionsNum;
    }

    public void setRevisionsNum(int revisionsNum) {
        this.revisionsNum = revisionsNum;
    }

    public int getRulebaseNum() {
        return rulebaseNum;
    }

    public void setRulebaseNum(int rulebaseNum) {
        this.rulebaseNum = rulebaseNum;
    }

    public int getGlobalAssignedNum() {
        return globalAssignedNum;
    }

    public void setGlobalAssignedNum(int globalAssignedNum) {
        this.globalAssignedNum = globalAssignedNum;
    }

    public int getObjectsUpdatedNum() {
        return objectsUpdatedNum;
    }

    public void setObjectsUpdatedNum(int objectsUpdatedNum) {
        this.objectsUpdatedNum = objectsUpdatedNum;
    }

    public int getDomainNum() {
        return domainNum;
    }

    public void setDomainNum(int domainNum) {
        this.domainNum = domainNum;
    }

    public List<String> getDomainListExport() {
        return domainListExport;
    }

    public void setDomainListExport(List<String> domainListExport) {
        this.domainListExport = domainListExport;
    }

    public List<String> getDomainListImport() {
        return domainListImport;
    }

    public void setDomainListImport(List<String> domainListImport) {
        this.domainListImport = domainListImport;
    }

    public HashMap<String, String> getLocalMachine() {
        return localMachine;
    }

    public void setLocalMachine(HashMap<String, String> localMachine) {
        this.localMachine = localMachine;
    }

    public HashSet<HashMap<String, String>> getMultisiteEnv() {
        return multisiteEnv;
    }

    public void setMultisiteEnv(HashSet<HashMap<String, String>> multisiteEnv) {
        this.multisiteEnv = multisiteEnv;
    }

    public int getMultisiteEnvSize() {
        return multisiteEnvSize;
    }

    public void setMultisiteEnvSize(int multisiteEnvSize) {
        this.multisiteEnvSize = multisiteEnvSize;
    }

    public HashMap<String, Integer> getAllClassesAndFrequencies() {
        return allClassesAndFrequencies;
    }

    public void setAllClassesAndFrequencies(HashMap<String, Integer> allClassesAndFrequencies) {
        this.allClassesAndFrequencies = allClassesAndFrequencies;
    }

    public HashMap<String, Integer> getCommonObjectTypes() {
        return commonObjectTypes;
    }

    public void setCommonObjectTypes(HashMap<String, Integer> commonObjectTypes) {
        this.commonObjectTypes = commonObjectTypes;
    }

    public HashSet<String> getAllGlobalAssignments() {
        return allGlobalAssignments;
    }

    public void setAllGlobalAssignments(HashSet<String> allGlobalAssignments) {
        this.allGlobalAssignments = allGlobalAssignments;
    }

    public Boolean getHasEndpoint() {
        return hasEndpoint;
    }

    public void setHasEndpoint(Boolean hasEndpoint) {
        this.hasEndpoint = hasEndpoint;
    }

    public String getAppiVersionSource() {
        return appiVersionSource;
    }

    public void setAppiVersionSource(String appiVersionSource) {
        this.appiVersionSource = appiVersionSource;
    }

    public String getAppiVersionTarget() {
        return appiVersionTarget;
    }

    public void setAppiVersionTarget(String appiVersionTarget) {
        this.appiVersionTarget = appiVersionTarget;
    }

    public long getExportFileSize() {
        return exportFileSize;
    }

    public void setExportFileSize(long exportFileSize) {
        this.exportFileSize = exportFileSize;
    }

    public int getCpuSize() {
        return cpuSize;
    }

    public void setCpuSize(int cpuSize) {
        this.cpuSize = cpuSize;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }

    public long getDiskSpaceTotal() {
        return diskSpaceTotal;
    }

    public void setDiskSpaceTotal(long diskSpaceTotal) {
        this.diskSpaceTotal = diskSpaceTotal;
    }

    public long getDiskSpaceFree() {
        return diskSpaceFree;
    }

    public void setDiskSpaceFree(long diskSpaceFree) {
        this.diskSpaceFree = diskSpaceFree;
    }

    public HashMap<UpgradeProcess, Long> getStartTimes() {
        return startTimes;
    }

    /**
     * Replacing this map with null makes both startStopWatch and endStopWatch throw
     * NullPointerException, since neither of them recreates the map the way
     * putInAllClassesAndFrequencies does.
     */
    public void setStartTimes(HashMap<UpgradeProcess, Long> startTimes) {
        this.startTimes = startTimes;
    }

    public HashMap<UpgradeProcess, Long> getDurations() {
        return durations;
    }

    /**
     * Stored as given. Setting it to null makes endStopWatch and getExportPostUpgradeDuration
     * throw NullPointerException.
     */
    public void setDurations(HashMap<UpgradeProcess, Long> durations) {
        this.durations = durations;
    }

    /**
     * Adds the value to the int counter field of the given name (for instance objectsNum).
     */
    public void accumulate(String counterName, int value) {
        try {
            // getDeclaredField finds this class's own fields, private ones included. An unknown
            // name throws NoSuchFieldException, which is rethrown below as
            // IllegalArgumentException with the same message.
            Field field = UpgradeStatsData.class.getDeclaredField(counterName);
            // Only primitive int fields qualify. A boolean, a long such as diskSpaceFree or a
            // boxed field is refused even when the name exists.
            if (field.getType() != int.class) {
                throw new IllegalArgumentException("Not a counter: " + counterName);
            }
            // Locking this object keeps two concurrent accumulate calls from both reading the old
            // value and losing one addition. The plain setters do not take this lock.
            synchronized (this) {
                // Example: with objectsNum at 10, accumulate("objectsNum", 5) leaves 15. A
                // negative value subtracts, and a sum past Integer.MAX_VALUE wraps around as int
                // arithmetic does.
                field.setInt(this, field.getInt(this) + value);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Not a counter: " + counterName, e);
        }
    }

    /**
     * Adds the number of exported objects of a class to the count of all domains.
     */
    public void putInAllClassesAndFrequencies(String className, Integer frequency) {
        // Covers a map that setAllClassesAndFrequencies(null) left null, so callers can add counts
        // at any time.
        if (allClassesAndFrequencies == null) {
            allClassesAndFrequencies = new HashMap<String, Integer>();
        }
        // Adds to any existing count, so "rule" with 3 and then "rule" with 4 gives 7, while a new
        // name is stored as given. HashMap.merge throws NullPointerException on a null frequency.
        allClassesAndFrequencies.merge(className, frequency, Integer::sum);
    }

    public void startStopWatch(UpgradeProcess process) {
        // A second start of the same stage overwrites the earlier start time, so a later
        // endStopWatch measures from the latest start.
        startTimes.put(process, System.currentTimeMillis());
    }

    /**
     * Records the time since the matching startStopWatch; nothing if the watch was not started.
     */
    public void endStopWatch(UpgradeProcess process) {
        // Example: a start at 1000 ms and an end at 3500 ms store a duration of 2500. The start is
        // not removed, so ending the same stage again measures from that same start and overwrites
        // the duration.
        Long start = startTimes.get(process);
        if (start != null) {
            durations.put(process, System.currentTimeMillis() - start);
        }
    }

    /**
     * Duration of the post-upgrade export in milliseconds, 0 if it was not measured.
     */
    @JsonIgnore
    public long getExportPostUpgradeDuration() {
        // JsonIgnore keeps this derived value from being written by Jackson as a property of its
        // own, since durations already carries it. A stage with no entry yields 0 rather than
        // null.
        Long duration = durations.get(UpgradeProcess.EXPORT_POST_UPGRADE);
        return duration != null ? duration : 0L;
    }

    /**
     * Records the size and free space of the given partition.
     */
    public void setDiskSpace(List<DiskSpaceObject> disks, String partitionName) {
        // Every disk is checked, so if several disks match, the values of the last match remain,
        // and if none match, the earlier values are kept. Names must match exactly, case included.
        // The list and each partition name must not be null.
        for (DiskSpaceObject disk : disks) {
            if (disk.getPartitionName().equals(partitionName)) {
                diskSpaceTotal = disk.getTotalSpace();
                diskSpaceFree = disk.getUsableSpace();
            }
        }
    }

    /**
     * Reads the build number of the upgrade tools in the given folder (first line of its
     * BUILD_NUMBER_FILE_NAME file); on the target machine it is also the target take. Leaves the
     * values as they are if the file is missing or unreadable.
     */
    public void collectUpgradeToolsBuildNum(String upgradeToolsPath, boolean targetMachine) {
        // The build number file is looked up directly inside upgradeToolsPath, not in a subfolder.
        File file = new File(upgradeToolsPath, BUILD_NUMBER_FILE_NAME);
        // A missing path, or a directory with that name, returns at once without touching either
        // field.
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // Only the first line is used. An empty file gives null here and changes nothing.
            String line = reader.readLine();
            if (line != null) {
                // Surrounding blanks are trimmed, so " 1234 " gives 1234. Parsing happens before
                // targetTake is assigned, so a non-numeric line leaves both fields unchanged.
                upgradeToolsBuildNum = Integer.parseInt(line.trim());
                if (targetMachine) {
                    targetTake = upgradeToolsBuildNum;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // the build number stays unknown
        }
    }

    @Override
    public String toString() {
        // Appends each instance field as name=value, in the order getDeclaredFields returns them,
        // which Java does not specify. Collections print through their own toString. Every entry,
        // the last one included, ends in ", ", for instance "UpgradeStatsData{upgradeId=u1, ...,
        // durations={}, }".
        StringBuilder sb = new StringBuilder("UpgradeStatsData{");
        for (Field field : UpgradeStatsData.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                sb.append(field.getName()).append('=').append(field.get(this)).append(", ");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.append('}').toString();
    }

}
