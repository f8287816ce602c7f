/*
 * ImportMain takes import and migrate requests as JSON strings and turns each into a background
 * import task. Every entry point first reads its parameters, either into a typed params object or
 * a generic map whose keys are matched against entries of encodedStrings. It then builds an
 * ImportTask or a subclass and either runs it on the calling thread or hands it to the shared
 * AsyncTaskExecutor. The "start" methods answer with a small JSON reply holding the task id, while
 * the "do" methods return the id itself, or null when a task ran inline or the server is a log
 * server. All paths read the injected executor, configuration, interface or application context,
 * so the setters must have run before any entry point is called.
 */
package com.velrino.management.upgrade.ngmImport;

import static com.velrino.management.objects_constants.ObjectsConstants.Domains.SMC_USER_DOMAIN;
import static com.velrino.management.objects_constants.ObjectsConstants.Domains.SMC_USER_DOMAIN_NAME;

import com.velrino.infrastructure.jackson_context.JacksonContext;
import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.base.internal.LoginAsApplicationReadOnlyPublicSessionParams;
import com.velrino.management.upgrade.base.internal.MigrateImportDomainFromTarAsyncParams;
import com.velrino.management.upgrade.base.internal.MigrateImportSMCBackupFromTarAsyncParams;
import com.velrino.management.upgrade.objects.ChangeMachinesIpRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.task.AsyncTaskExecutor;

/**
 * Implementing ApplicationContextAware lets the container hand in the context through
 * setApplicationContext; this class reads its class loader and passes the context to every task it
 * builds.
 */
public class ImportMain implements ApplicationContextAware{
    protected static final CPLogger logger = new CPLogger(ImportMain.class);

    /**
     * Every background task built here is queued on this executor, and the same executor is also
     * passed into the tasks themselves.
     */
    private AsyncTaskExecutor taskExecutor;
    /**
     * Read by the migrate methods to stop early on log servers, to switch strict upgrade mode off,
     * and to choose between the multi-domain and the single-domain task.
     */
    private ServerConfiguration serverConfiguration;
    /**
     * Target of the session login and logout calls; no import path uses it.
     */
    private VersionIndependentInterface versionIndependentInterface;
    private ApplicationContext applicationContext;

    /**
     * Static table built once during class initialisation, each entry coming from toXorCharArray
     * and then decodeString; methods read entries by fixed index as log templates, JSON parameter
     * keys, system property names and values, and reply keys, so each index must stay paired with
     * the entry its caller expects.
     */
    private static final String[] encodedStrings = {decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")),
    decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray("")), decodeString(toXorCharArray(""))};


    /**
     * If the temporary file held in MigrateImportDomainTask.tempMigrateFile exists, its path is
     * logged and then it is deleted; the boolean result of delete is ignored, so a file that
     * cannot be removed stays in place without any error.
     */
    public void init(){
        if(MigrateImportDomainTask.tempMigrateFile.exists()){
            TdLog.info(logger, encodedStrings[70], MigrateImportDomainTask.tempMigrateFile);
            MigrateImportDomainTask.tempMigrateFile.delete();
        }

    }

    /**
     * @param paramsAsJson parameters in json format
     * @return sessionID
     */
    public String loginAsApplicationInToPublicSession( String paramsAsJson ) {
        // Parses the JSON into a LoginAsApplicationReadOnlyPublicSessionParams object and passes
        // its domain id, application name and timeout to versionIndependentInterface; a JSON parse
        // or mapping failure becomes an IllegalArgumentException whose message embeds the raw
        // input.
        final ObjectMapper mapper = new ObjectMapper();
        final CPUUID domainUUID;
        final String appName;
        final int timeout;
        try {
            LoginAsApplicationReadOnlyPublicSessionParams res =
                    mapper.readValue(paramsAsJson, LoginAsApplicationReadOnlyPublicSessionParams.class);
            domainUUID = CPUUID.fromString(res.getDomainId());
            appName = res.getApplicationName();
            timeout = res.getTimeout();
        } catch ( IOException e ) {
            e.printStackTrace();
            throw new IllegalArgumentException(
                    encodedStrings[72] + paramsAsJson + encodedStrings[71]);
        }
        return versionIndependentInterface.loginAsApplicationReadOnlyPublicSession(domainUUID, appName, timeout);
    }

    /**
     * Delegates straight to versionIndependentInterface, with no check that a login happened
     * first.
     */
    public void logout() {
        versionIndependentInterface.logout();
    }


    /**
     *  @param paramsAsJson parameters as a json string
     *  @return json with task id and status

     */
    public String startImport(String paramsAsJson){

        // Logs the raw request, then fills local settings from the JSON map; any key that is
        // absent leaves its default of null or false in place.
        TdLog.info(encodedStrings[67], paramsAsJson);

        String tarFile = null;
        CPUUID domainId = null;
        boolean cloudSharingEnabled = false;
        String serverIp = null;
        ChangeMachinesIpRequest changeMachinesIpRequest = null ;
        boolean restore = false;
        boolean startFwm = false;
        boolean validationsOnly = false;
        boolean sharedDomains = false;

        try{
            // Jackson reads a JSON object into a LinkedHashMap, so the loop below visits keys in
            // the order they appear in the JSON text; keys that match no table entry are ignored.
            Map map = new ObjectMapper().readValue(paramsAsJson, Map.class);

            for(Object key : map.keySet()){
                if (key.equals(encodedStrings[63])){
                    tarFile = (String) map.get(key);
                }
                if(key.equals(encodedStrings[59])){
                    domainId = CPUUID.fromString((String) map.get(key));
                }
                if(key.equals(encodedStrings[61])){
                    // The cast unboxes a Boolean, so a non-boolean JSON value throws
                    // ClassCastException and a JSON null throws NullPointerException; neither is
                    // an IOException, so both pass straight out of this method instead of becoming
                    // IllegalArgumentException.
                    cloudSharingEnabled = (boolean) map.get(key);
                }
                if(key.equals(encodedStrings[57])){
                    serverIp = (String) map.get(key);
                }
                if(key.equals(encodedStrings[64])){
                    sharedDomains = (boolean) map.get(key);
                }
                if(key.equals(encodedStrings[65])){
                    // The context class loader is swapped to the application's loader while the
                    // JacksonContext mapper reads the value, and the finally block puts the
                    // caller's loader back even when parsing fails.
                    ClassLoader tempClassLoader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(applicationContext.getClassLoader());
                    try {
                        // The map value must itself be a JSON string that holds the request,
                        // because it is cast to String before it is parsed a second time.
                        changeMachinesIpRequest = JacksonContext.newMapperInstance().readValue( (String) map.get(key), ChangeMachinesIpRequest.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Thread.currentThread().setContextClassLoader(tempClassLoader);
                    }

                    // If the first parse threw and its exception was swallowed, a plain
                    // ObjectMapper tries again; an IOException from this retry reaches the outer
                    // catch and becomes an IllegalArgumentException.
                    if(changeMachinesIpRequest == null) {
                        changeMachinesIpRequest = new ObjectMapper().readValue((String) map.get(key), ChangeMachinesIpRequest.class);
                    }
                }
                if(key.equals(encodedStrings[55])){
                    validationsOnly = (boolean) map.get(key);
                    if(validationsOnly){
                        // Sets a JVM-wide system property that nothing in this class clears, so it
                        // stays set for every later request in the same process.
                        System.setProperty(encodedStrings[69], encodedStrings[68]);
                    }
                }
                if(key.equals(encodedStrings[56])){
                    restore = (boolean) map.get(key);
                }
                if(key.equals(encodedStrings[54])){
                    startFwm = (boolean) map.get(key);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(encodedStrings[58] + paramsAsJson + encodedStrings[62], e);
        }

        // Logs the resolved settings, defaults included, before any task is built.
        TdLog.info(encodedStrings[66], tarFile, serverIp, changeMachinesIpRequest, domainId, cloudSharingEnabled, validationsOnly, restore, startFwm, sharedDomains);

        // If no tar file key was present, tarFile is still null and new File(null) throws
        // NullPointerException, so no task is created or queued.
        ImportTask importTask = new ImportTask(paramsAsJson, new File(tarFile), domainId, taskExecutor, applicationContext,
                cloudSharingEnabled, serverIp, changeMachinesIpRequest, restore, startFwm, sharedDomains);
        // Every task built in this class is flagged with setUseInitiatorSession(true) before it
        // runs or is queued.
        importTask.setUseInitiatorSession(true);
        // The reply is built from the new task's id before the task is queued, so the caller gets
        // an id at once and the reply says nothing about how the import ends.
        String resultAsJson = createReply(importTask.getTaskId());
       TdLog.info(encodedStrings[60], resultAsJson);
        taskExecutor.execute(importTask);

        return resultAsJson;
    }

    /**
     * Builds a two-entry map, one holding the task id as text and one holding a fixed status
     * string from the table, and serialises it; if serialisation fails, the error is logged with
     * the id and null is returned.
     */
    private String createReply(CPUUID id){
        String status = encodedStrings[50];
        Map<String,String> result = new HashMap<>();
        result.put(encodedStrings[53], id.toString());
        result.put(encodedStrings[52], status);
        ObjectMapper objectMapper = new ObjectMapper();
        String reply = null;
        try {
            reply = objectMapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
           TdLog.error(encodedStrings[51], id);
        }
        return reply;
    }


    /**
     * Reads the same kind of generic parameter map as startImport, with two additions: a null
     * domain id value is skipped, and sharedDomains can be set by either of two keys.
     */
    public CPUUID doImport(String paramsAsJson) {
        TdLog.info(encodedStrings[26], paramsAsJson);

        String tarFile = null;
        String serverIp = null;
        ChangeMachinesIpRequest changeMachinesIpRequest = null;
        CPUUID domainId = null;
        boolean cloudSharingEnabled = false;
        boolean validationsOnly = false;
        boolean restore = false;
        boolean startFwm = false;
        boolean sharedDomains = false;

        try{
            Map map = new ObjectMapper().readValue(paramsAsJson, Map.class);

            for(Object key : map.keySet()){
                if(key.equals(encodedStrings[28])){
                    tarFile = (String) map.get(key);
                }
                if(key.equals(encodedStrings[29])){
                    serverIp = (String) map.get(key);
                }
                if(key.equals(encodedStrings[31])){
                    ClassLoader tempClassLoader = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(applicationContext.getClassLoader());
                    try {
                        changeMachinesIpRequest = JacksonContext.newMapperInstance().readValue( (String) map.get(key), ChangeMachinesIpRequest.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Thread.currentThread().setContextClassLoader(tempClassLoader);
                    }
                    if(changeMachinesIpRequest == null) {
                        changeMachinesIpRequest = new ObjectMapper().readValue((String) map.get(key), ChangeMachinesIpRequest.class);
                    }
                }
                if(key.equals(encodedStrings[27])){
                    // A JSON null here leaves domainId null instead of passing null to
                    // CPUUID.fromString.
                    if(map.get(key) != null) {
                        domainId = CPUUID.fromString((String) map.get(key));
                    }
                }
                if(key.equals(encodedStrings[24])){
                    cloudSharingEnabled = (boolean) map.get(key);
                }
                if(key.equals(encodedStrings[22])){
                    validationsOnly = (boolean) map.get(key);
                    if(validationsOnly){
                        System.setProperty(encodedStrings[21], encodedStrings[25]);
                    }
                }
                if(key.equals(encodedStrings[19])){
                    restore = (boolean) map.get(key);
                }
                if(key.equals(encodedStrings[20])){
                    startFwm = (boolean) map.get(key);
                }
                if(key.equals(encodedStrings[30])){
                    // This key sets sharedDomains to true only when its value equals a fixed table
                    // entry; any other value leaves the flag as it was.
                    if(encodedStrings[34].equals(map.get(key))){
                        sharedDomains = true;
                    }
                }
                // Both keys write sharedDomains and the map keeps JSON order, so the key that
                // comes later in the text wins; for example, the matching string key followed by
                // this key with false leaves sharedDomains false.
                if(key.equals(encodedStrings[23])){
                    sharedDomains = (boolean) map.get(key);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(encodedStrings[33] + paramsAsJson + encodedStrings[32], e);
        }

        TdLog.info(encodedStrings[18], tarFile, serverIp, changeMachinesIpRequest, domainId, cloudSharingEnabled, validationsOnly, restore, startFwm, sharedDomains);

        // Without cloud sharing the value is treated as a tar file path; with it the same string
        // is passed on as an import root directory, and sharedDomains is dropped. Both calls pass
        // executeImmediately false, so this method always queues the task and returns its id.
        if(!cloudSharingEnabled) {
            return doImport(new File(tarFile), false, serverIp, changeMachinesIpRequest, domainId, cloudSharingEnabled, restore, startFwm, sharedDomains);
        } else {
            return doImportFromRootDir(tarFile, false, serverIp, changeMachinesIpRequest, domainId, cloudSharingEnabled, restore, startFwm);
        }
    }

    /**
     * Builds an ImportTask from a root directory path instead of a tar File; there is no
     * sharedDomains argument here.
     */
    public CPUUID doImportFromRootDir(String importRootDir, boolean executeImmediately, String serverIp,
                                      ChangeMachinesIpRequest changeMachinesIpRequest, CPUUID domainId,
                                      boolean cloudSharingEnabled, boolean restore,boolean startFwm) {
        ImportTask importTask = new ImportTask(importRootDir, executeImmediately, serverIp,
                changeMachinesIpRequest, domainId, taskExecutor, applicationContext, cloudSharingEnabled, restore, startFwm);
        importTask.setUseInitiatorSession(true);

        // Inline execution runs the task on the caller's thread and returns null, because the
        // caller already knows the outcome; otherwise the task is queued and its id is returned
        // for tracking.
        if(executeImmediately) {
            importTask.run();
            return null;
        } else {
            taskExecutor.execute(importTask);
            return importTask.getTaskId();
        }

    }


    /**
     * Same run-inline-or-queue rule as doImportFromRootDir, but for a tar File and with the
     * sharedDomains flag passed through to the task.
     */
    public CPUUID doImport(File tarFile, boolean executeImmediately, String serverIp, ChangeMachinesIpRequest changeMachinesIpRequest,
                           CPUUID domainId, boolean cloudSharingEnabled, boolean restore,boolean startFwm, boolean sharedDomains) {

        ImportTask importTask = new ImportTask(tarFile, executeImmediately, serverIp, changeMachinesIpRequest, domainId, taskExecutor,
                applicationContext, cloudSharingEnabled, restore, startFwm, sharedDomains);
        importTask.setUseInitiatorSession(true);

        if(executeImmediately) {
            importTask.run();
            return null;
        } else {
            taskExecutor.execute(importTask);
            return importTask.getTaskId();
        }
    }

    /**
     * @return CPUUID taskId, or null when executed immediately
     */
    public CPUUID doImport(File tarFile, boolean executeImmediately, String serverIp,boolean startFwm)
    {
        // Shortcut with no IP change request, no domain id, cloud sharing, restore and shared
        // domains all false, and only the tar file, server IP, execution mode and startFwm taken
        // from the caller.
        return doImport(tarFile,executeImmediately,serverIp,null, null, false, false, startFwm, false);
    }


    /**
     *  @param paramsAsJson parameters in json format
     *  @return task id

     */
    public CPUUID doMigrateImportDomain(String paramsAsJson) throws ValidationException {
        // Reads typed MigrateImportDomainFromTarAsyncParams, including the optional parameter
        // string that can set the mask-key flag; because executeImmediately is never set from the
        // parameters, this method queues the task and returns its id.
        TdLog.info(encodedStrings[15], paramsAsJson);

        boolean validationsOnly = false;
        File tarFile = null;
        String domainName = null;
        String serverName = null;
        String serverIp = null;
        String migrateArgs = null;
        boolean executeImmediately = false;
        boolean restore = false;
        boolean startFwm = false;
        CPUUID taskId = null;
        boolean cloudSharingEnabled = false;
        Map<String, Object> optionalParams = null;
        boolean isContainsMaskKeys = false;

        final ObjectMapper mapper = new ObjectMapper();
        MigrateImportDomainFromTarAsyncParams res;

        try {
            res = mapper.readValue(paramsAsJson, MigrateImportDomainFromTarAsyncParams.class);
            validationsOnly = res.isValidationsOnly();
            tarFile = new File(res.getTarFile());
            domainName = res.getDomainName();
            serverName = res.getServerName();
            serverIp = res.getServerIp();
            migrateArgs = res.getMigrateArgs();
            restore = res.isRestore();
            startFwm = res.isStartFwm();
            taskId = CPUUID.fromString(res.getTaskId());
            cloudSharingEnabled = res.isEnableCloudSharing();
            // Optional params are parsed only when present; when they are absent the map stays
            // null and ifContainsMaskKeys returns false.
            if(res.getOptionalParams()!=null){
                optionalParams = parseOptionalParams(res.getOptionalParams());
            }
            isContainsMaskKeys = ifContainsMaskKeys(optionalParams);

        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(
                    encodedStrings[17] + paramsAsJson + encodedStrings[12], e);
        }
        ImportTask importTask = null;

        // On a multi-domain logger or a log server this returns null before strict upgrade mode is
        // touched or any task is built.
        if (serverConfiguration.isMultiDomainLogger() || serverConfiguration.isLogServer()) {
            TdLog.info(logger, encodedStrings[16]);
            return null;
        }
        // Strict upgrade mode is switched off before either task is constructed and is not
        // switched back on in this method.
        serverConfiguration.setStrictUpgradeMode(false);
        // On a multi-domain server the task gets the domain name, restore, startFwm and mask-key
        // flag; its permissions are checked before it runs or is queued, so if the check throws,
        // nothing is queued.
        if (serverConfiguration.isMultiDomain()) {
            TdLog.info(logger, encodedStrings[13]);
            importTask = new ImportDomainToMdsTask(validationsOnly, tarFile, domainName, serverName, serverIp, executeImmediately,
                    migrateArgs, taskExecutor, restore,startFwm, applicationContext, taskId, cloudSharingEnabled, isContainsMaskKeys);
            ((ImportDomainToMdsTask) importTask).checkPermissions();
        } else {
            TdLog.info(logger, encodedStrings[14]);
            // On a single-domain server the task targets the fixed SMC user domain id and name
            // from ObjectsConstants; the parsed domainName, restore, startFwm and mask-key flag
            // are not passed to it.
            importTask = new MigrateImportDomainToSMCTask(validationsOnly, tarFile, serverName, serverIp, executeImmediately, migrateArgs, taskExecutor,
                    SMC_USER_DOMAIN, SMC_USER_DOMAIN_NAME, applicationContext, taskId, cloudSharingEnabled);
        }
        if (executeImmediately) {
            importTask.run();
            return null;
        } else {
            taskExecutor.execute(importTask);
            // The id returned is read back from the task after queuing, replacing the value parsed
            // from the parameters.
            taskId = importTask.getTaskId();
        }
        return taskId;
    }

    /**
     * @param paramsAsJson parameters in json format
     * @return task id
     */
    public CPUUID doMigrateImportToSMCBackup(String paramsAsJson) {
        // Reads MigrateImportSMCBackupFromTarAsyncParams, returns null on a multi-domain logger or
        // a log server, and otherwise turns strict upgrade mode off and queues a
        // MigrateImportToSMCBackup aimed at the fixed SMC user domain.
        TdLog.info(encodedStrings[4], paramsAsJson);

        boolean validationsOnly = false;
        File tarFile = null;
        String domainName = null;
        String serverName = null;
        String serverIp = null;
        String migrateArgs = null;
        boolean executeImmediately = false;
        CPUUID taskId = null;
        ImportTask importTask = null;
        final ObjectMapper mapper = new ObjectMapper();
        MigrateImportSMCBackupFromTarAsyncParams res;

        try {
            res = mapper.readValue(paramsAsJson, MigrateImportSMCBackupFromTarAsyncParams.class);
            validationsOnly = res.isValidationsOnly();
            tarFile = new File(res.getTarFile());
            domainName = res.getDomainName();
            serverName = res.getServerName();
            serverIp = res.getServerIp();
            migrateArgs = res.getMigrateArgs();
            taskId = CPUUID.fromString(res.getTaskId());
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(
                    encodedStrings[3] + paramsAsJson + encodedStrings[5], e);
        }

        if (serverConfiguration.isMultiDomainLogger() || serverConfiguration.isLogServer()) {
            TdLog.info(logger, encodedStrings[1]);
            return null;
        } else {
            serverConfiguration.setStrictUpgradeMode(false);

            if (!serverConfiguration.isMultiDomain()) {
                TdLog.info(logger, encodedStrings[2]);

                // The backup task is built only when the server is not multi-domain; the parsed
                // domainName is not passed to it.
                importTask = new MigrateImportToSMCBackup(validationsOnly, tarFile, serverName, serverIp, migrateArgs,
                        taskExecutor, SMC_USER_DOMAIN, SMC_USER_DOMAIN_NAME, applicationContext, taskId);
            }
            taskExecutor.execute(importTask);
            taskId = importTask.getTaskId();
        }
        return taskId;
    }

    /**
     * @param paramsAsJson parameters in json format
     * @return json with the id of the new import task and its status, or null on a log server
     */
    public String startMigrateImportToSMCBackup(String paramsAsJson) {
        // Reads the same parameters as doMigrateImportToSMCBackup, but the task also gets the raw
        // JSON and a true flag, and the caller receives a JSON reply instead of a CPUUID.
        TdLog.info(encodedStrings[6], paramsAsJson);

        boolean validationsOnly = false;
        File tarFile = null;
        String domainName = null;
        String serverName = null;
        String serverIp = null;
        String migrateArgs = null;
        CPUUID taskId = null;
        ImportTask importTask = null;
        final ObjectMapper mapper = new ObjectMapper();
        MigrateImportSMCBackupFromTarAsyncParams res;

        try {
            res = mapper.readValue(paramsAsJson, MigrateImportSMCBackupFromTarAsyncParams.class);
            validationsOnly = res.isValidationsOnly();
            tarFile = new File(res.getTarFile());
            domainName = res.getDomainName();
            serverName = res.getServerName();
            serverIp = res.getServerIp();
            migrateArgs = res.getMigrateArgs();
            taskId = CPUUID.fromString(res.getTaskId());
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(
                    encodedStrings[7] + paramsAsJson + encodedStrings[8], e);
        }

        String resultAsJson;
        if (serverConfiguration.isMultiDomainLogger() || serverConfiguration.isLogServer()) {
            TdLog.info(logger, encodedStrings[11]);
            return null;
        } else {
            serverConfiguration.setStrictUpgradeMode(false);

            if (!serverConfiguration.isMultiDomain()) {
                TdLog.info(logger, encodedStrings[9]);
                importTask = new MigrateImportToSMCBackup(paramsAsJson, validationsOnly, tarFile, serverName, serverIp, migrateArgs,
                        taskExecutor, true, SMC_USER_DOMAIN, SMC_USER_DOMAIN_NAME, applicationContext, taskId);
            }
            // As in startImport, the reply with the task id is made before the task is queued.
            resultAsJson = createReply(importTask.getTaskId());
            TdLog.info(encodedStrings[10], resultAsJson);
            taskExecutor.execute(importTask);
        }
        return resultAsJson;
    }

    /**
     *  @param paramsAsJson parameters in json format
     *  @return json with task id and status

     */
    public String startMigrateImportDomain(String paramsAsJson) throws ValidationException {
        // Follows the same server checks and task choice as doMigrateImportDomain, but reads no
        // optional parameters and always passes false for the mask-key flag.
        TdLog.info(encodedStrings[38], paramsAsJson);

        boolean validationsOnly = false;
        File tarFile = null;
        String domainName = null;
        String serverName = null;
        String serverIp = null;
        String migrateArgs = null;
        boolean executeImmediately = false;
        boolean restore = false;
        boolean startFwm = false;
        CPUUID taskId = null;
        boolean cloudSharingEnabled = false;

        final ObjectMapper mapper = new ObjectMapper();
        MigrateImportDomainFromTarAsyncParams res;

        try {
            res = mapper.readValue(paramsAsJson, MigrateImportDomainFromTarAsyncParams.class);
            validationsOnly = res.isValidationsOnly();
            tarFile = new File(res.getTarFile());
            domainName = res.getDomainName();
            serverName = res.getServerName();
            serverIp = res.getServerIp();
            migrateArgs = res.getMigrateArgs();
            restore = res.isRestore();
            startFwm = res.isStartFwm();
            taskId = CPUUID.fromString(res.getTaskId());
            cloudSharingEnabled = res.isEnableCloudSharing();

        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(
                    encodedStrings[39] + paramsAsJson + encodedStrings[41], e);
        }
        ImportTask importTask = null;

        if (serverConfiguration.isMultiDomainLogger() || serverConfiguration.isLogServer()) {
            TdLog.info(logger, encodedStrings[40]);
            return null;
        }
        serverConfiguration.setStrictUpgradeMode(false);
        if (serverConfiguration.isMultiDomain()) {
            TdLog.info(logger, encodedStrings[42]);

            // Permissions are checked before the reply is built, so an exception from
            // checkPermissions means no reply is produced and nothing is queued.
            importTask = new ImportDomainToMdsTask(validationsOnly, tarFile, domainName, serverName, serverIp, executeImmediately,
                    migrateArgs, taskExecutor, restore,startFwm, applicationContext, taskId, cloudSharingEnabled, false);
            ((ImportDomainToMdsTask) importTask).checkPermissions();
        } else {
            TdLog.info(logger, encodedStrings[36]);
            // Unlike the synchronous path, the SMC task here also receives the raw JSON and a true
            // flag.
            importTask = new MigrateImportDomainToSMCTask(paramsAsJson, validationsOnly, tarFile, serverName, serverIp,
                    executeImmediately, migrateArgs, taskExecutor, true, SMC_USER_DOMAIN, SMC_USER_DOMAIN_NAME, applicationContext,
                    taskId, cloudSharingEnabled);
        }
        String resultAsJson = createReply(importTask.getTaskId());
        TdLog.info(encodedStrings[37], resultAsJson);
        taskExecutor.execute(importTask);
        return resultAsJson;
    }


    /**
     * Starts a background ImportVerificationTask for a domain id, database name and server IP
     * taken from a generic JSON map, and returns the task's id.
     */
    public CPUUID verifyDb(String paramsAsJson) {
        TdLog.info(encodedStrings[48], paramsAsJson);

        // default values
        CPUUID domainId = null;
        String dbName = null;
        String serverIp = null;
        boolean validationsOnly = false;

        try{
            Map map = new ObjectMapper().readValue(paramsAsJson, Map.class);

            for(Object key : map.keySet()){
                // With no domain id key, domainId stays null and is passed to the task as null.
                if(key.equals(encodedStrings[44])) {
                    domainId = CPUUID.fromString((String) map.get(key));
                }
                if(key.equals(encodedStrings[49])) {
                    dbName = (String) map.get(key);
                }
                if(key.equals(encodedStrings[45])){
                    validationsOnly = (boolean) map.get(key);
                    if(validationsOnly){
                        System.setProperty(encodedStrings[43], encodedStrings[46]);
                    }
                }
                if(key.equals(encodedStrings[47])) {
                    serverIp = (String) map.get(key);
                }
            }

        } catch (IOException e) {
            // Unlike the other entry points, a parse failure here is only printed and null is
            // returned in place of a task id; nothing is queued.
            e.printStackTrace();
            return null;
        }


        // The fourth constructor argument is always null from this path.
        ImportVerificationTask importVerificationTask = new ImportVerificationTask(domainId, dbName,
                applicationContext, null, serverIp);
        taskExecutor.execute(importVerificationTask);
        return importVerificationTask.getTaskId();
    }

    /**
     * Must be set before any entry point runs, because every task is either queued on this
     * executor or given it as an argument.
     */
    public void setTaskExecutor( AsyncTaskExecutor taskExecutor ) {
        this.taskExecutor = taskExecutor;
    }

    public void setServerConfiguration( ServerConfiguration serverConfiguration ) {
        this.serverConfiguration = serverConfiguration;
    }


    public void setVersionIndependentInterface( VersionIndependentInterface versionIndependentInterface ) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    /**
     * Called by Spring as the ApplicationContextAware callback.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }


    //----------------private methods--------------------------------------------//

    /**
     * parse input string and put data in in map [key, value]
     */
    private Map<String, Object> parseOptionalParams( String optionalParams ) {
        // Values are kept as strings; an entry that does not split into exactly two parts is
        // dropped silently, and if a key repeats, the last pair wins.
        HashMap<String,Object> map = new HashMap<String, Object>();
        // replaceAll treats the table entry as a regular expression and removes every match before
        // the text is split into pairs.
        String[] arr = optionalParams.replaceAll(encodedStrings[0], "").split("");
        for(String value : arr){
            String[] splitKeyVal = value.split("");
            if (splitKeyVal.length == 2){
                map.put(splitKeyVal[0],splitKeyVal[1]);
            }
        }
        return map;
    }

    private boolean ifContainsMaskKeys( Map<String, Object> optionalParams ) {
        // A null map, which is what a request without optional params produces, counts as having
        // no mask key.
        return optionalParams != null && optionalParams.containsKey(encodedStrings[35]);
    }

    private static char[] toXorCharArray(String s)
    {
        // Only a one-character input is changed: that character is XORed with 78, for example 'a'
        // (97) becomes 97 ^ 78 = 47, which is '/'. Longer or empty input is returned unchanged.
        char[] cArr = s.toCharArray();

        if(cArr.length == 1) {
            cArr[0] =(char)(cArr[0] ^ 78);
        }

        return cArr;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, cycling 121, 86, 111,
     * 95, 78; for example index 7 gives 7 % 5 = 2 and key 111. The array passed in is modified, so
     * the caller's copy no longer holds the original characters.
     */
    private static String decodeString(char[] cArr) {
        int l=cArr.length;
        @SuppressWarnings("unused")
        char cArrTemp[]= cArr;
        for (int i = 0; i < l; i++) {
            int keyByte = 0;
            switch (i % 5) {
            case 0:
                keyByte = 121;
                break;
            case 1:
                keyByte = 86;
                break;
            case 2:
                keyByte = 111;
                break;
            case 3:
                keyByte = 95;
                break;
            case 4:
                keyByte = 78;
                break;
        }
        cArr[i] =(char)(cArr[i] ^ keyByte);
    }

    // The result is interned, so equal strings share one instance; callers here still compare with
    // equals.
    return new String(cArr).intern();
    }
}
