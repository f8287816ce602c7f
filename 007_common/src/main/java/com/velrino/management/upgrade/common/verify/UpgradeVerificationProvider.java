/*
 * Collects upgrade verification beans from the Spring context, keeps the ones whose annotations
 * match the current mode, server setup, HA role, upgrade method and source version, orders them,
 * runs them and groups their outcomes for callers. init must run first: it records the mode and
 * splits the beans into export and import lists by the phases named on their RunVerification
 * annotation. runVerifications then filters the list for that mode and sorts it into pre, default
 * and post groups that honor RunBefore, RunAfter and RunDependsOn. SkipPuvs may then drop some or
 * all of them, the primary server's name and IP are written into the environment, and each
 * remaining verify is called. Outcomes land in maps keyed by result and by failure severity, plus
 * a display-name-to-message map, which the getters and the isBlocking/isWarning checks read
 * afterward.
 */
package com.velrino.management.upgrade.common.verify;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.VersionIndependentInterface;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.common.PsqlUtils;
import com.velrino.management.upgrade.common.UpgradeSortClassesUtil;
import com.velrino.management.upgrade.common.verify.anno.RunDependsOn;
import com.velrino.management.upgrade.common.verify.anno.RunVerification;
import com.velrino.management.upgrade.common.verify.anno.RunVerificationPhase;
import com.velrino.management.upgrade.common.verify.anno.RunVersionRelevancy;
import com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure.SkipPuvs;
import com.velrino.management.upgrade.itf.MigrateUtilsSvc;
import com.velrino.management.upgrade.objects.ChangeMachineIp;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.cxf.common.util.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring supplies the context through setApplicationContext, and the other four collaborators
 * arrive through setters. runVerifications dereferences versionIndependentInterface,
 * migrateUtilsSvc, upgradeSortClassesUtil and psqlUtils without null checks, so all of them must
 * be set before it is called.
 */
public class UpgradeVerificationProvider implements ApplicationContextAware {

    private ApplicationContext applicationContext;
    private VersionIndependentInterface versionIndependentInterface;
    private MigrateUtilsSvc migrateUtilsSvc;
    private UpgradeSortClassesUtil upgradeSortClassesUtil;
    private PsqlUtils psqlUtils;
    private UpgradeMode upgradeMode;
    /**
     * Each result value maps to verifications in the order they were recorded. A list is created
     * only on the first add, so get returns null for a result that has not been seen yet.
     */
    private Map<UpgradeVerificationResult, ArrayList<UpgradeVerification>> verificationsByResult;
    /**
     * Entries are added only under the severity rule in runVerifications, plus WARNING for unmet
     * dependencies, ERROR for thrown exceptions and the SkipPuvs failure.
     */
    private Map<UpgradeVerificationFailureSeverity, ArrayList<UpgradeVerification>> verificationsBySeverity;
    /**
     * Keyed by display name, so a later put for the same name replaces the earlier message.
     */
    private Map<String, String> verificationMessages;
    /**
     * Filled by init from the phase annotation. A bean that names both phases lands in both lists.
     */
    private List<UpgradeVerification> exportVerifications;
    private List<UpgradeVerification> importVerifications;
    /**
     * Filled by addToRelevantVerificationsList while filtering, then sorted group by group and
     * concatenated in pre, default, post order.
     */
    List<UpgradeVerification> preVerifications = new ArrayList<>();
    List<UpgradeVerification> defaultVerifications = new ArrayList<>();
    List<UpgradeVerification> postVerifications = new ArrayList<>();

    private static final CPLogger logger = new CPLogger(UpgradeVerificationProvider.class);

    /**
     * Chooses which phase list getUpgradeVerifications uses, how isRelevantHaState detects the
     * active role, and whether the CPUSE rule in isRelevantMethod rejects everything.
     */
    public static enum UpgradeMode {
        EXPORT, IMPORT
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Must be called before runVerifications. It replaces the result maps and both phase lists,
     * then reads every UpgradeVerification bean the context holds.
     */
    public void init(UpgradeMode upgradeMode) {

        TdLog.info(messages[4]);

        this.upgradeMode = upgradeMode;
        verificationsByResult = new HashMap<>();
        verificationsBySeverity = new HashMap<>();
        verificationMessages = new HashMap<>();
        exportVerifications = new ArrayList<>();
        importVerifications = new ArrayList<>();

        Map<String, UpgradeVerification> verificationMap = applicationContext.getBeansOfType(UpgradeVerification.class);
        for (UpgradeVerification verification : verificationMap.values()) {

            // A bean without RunVerification is logged and left out of both lists, so it never
            // runs.
            RunVerification annoAction = verification.getClass().getAnnotation(RunVerification.class);
            if(annoAction==null) {
                TdLog.error(logger, messages[3], verification.getClass().toString());
                continue;
            }

            // An empty phase array is only logged. The loop below then adds the bean nowhere.
            if (ArrayUtils.isEmpty(annoAction.phase())){
                TdLog.error(logger, messages[2], verification.getClass().toString());
            }

            // A bean is added once for each phase it lists. A phase other than IMPORT_ACTION or
            // EXPORT_ACTION aborts init with CpmGeneralException, leaving the lists partly filled.
            for (UpgradeVerificationActionPhase actionPhase: annoAction.phase()) {
                switch (actionPhase) {
                    case IMPORT_ACTION:
                        importVerifications.add(verification);
                        break;
                    case EXPORT_ACTION:
                        exportVerifications.add(verification);
                        break;
                    default:
                        throw new CpmGeneralException(messages[0], null, messages[1]);

                }
            }
        }
    }

    /**
     * Accepts the server version only if its versionId lies inside the inclusive range from
     * fromSourceVersion to toSourceVersion and its name is not excluded. An empty toSourceVersion
     * makes the upgrade tools' own version the upper bound. Any name that Version.fromString
     * cannot match gives null and a false result. Example: with bounds of id 30 and id 50, a
     * server at 30 or 40 passes and a server at 60 fails the upper check.
     */
    private boolean isRelevantVersion(RunVersionRelevancy annotation) {

        Version runFromVersion = Version.fromString(annotation.fromSourceVersion());
        String toSourceVersion;
        if(StringUtils.isEmpty(annotation.toSourceVersion())) {
            toSourceVersion = migrateUtilsSvc.getUpgradeToolsVersion().getVersionName();
        } else {
            toSourceVersion = annotation.toSourceVersion();
        }
        Version runToVersion = Version.fromString(toSourceVersion);
        Version serverVersion = Version.fromString(versionIndependentInterface.getServerVersion());

        if (serverVersion == null || runFromVersion == null || runToVersion == null) {
            return false;
        }

        if (serverVersion.getVersionId() < runFromVersion.getVersionId()) {
            return false;
        }

        if(serverVersion.getVersionId() > runToVersion.getVersionId()) {
            return false;
        }

        // The exclusion list is compared with the server Version's name field using exact,
        // case-sensitive List.contains, unlike the case-insensitive match in fromString.
        if (Arrays.asList(annotation.exclusionList()).contains(serverVersion.getName())) {
            return false;
        }

        return true;
    }

    /**
     * ALL accepts the verification on any server. Otherwise the server's role picks whether ACTIVE
     * or STANDBY must be listed, so a list that names both also runs everywhere.
     */
    private boolean isRelevantHaState(UpgradeVerificationHaState[] verificationHaStates) {
        boolean isHa = false;
        List<UpgradeVerificationHaState> verificationHaStateList = Arrays.asList(verificationHaStates);

        if (verificationHaStateList.contains(UpgradeVerificationHaState.ALL)) {
            return true;
        }

        // isHa is true when this server is the active management
        if (upgradeMode.equals(UpgradeMode.EXPORT)) {
            // In export on a multi-domain server, the global domain's active legacy MDS id is
            // compared with this server's id. A null active id throws CpmGeneralException and
            // stops the whole filtering pass.
            if (versionIndependentInterface.isMultiDomain()) {
                CPUUID activeLegacyId = versionIndependentInterface.getActiveLegacyMdsIdForDomain(ObjectsConstants.Domains.GLOBAL_DOMAIN);
                if (activeLegacyId == null) {
                    throw new CpmGeneralException(messages[19], null, messages[20]);
                }
                isHa = activeLegacyId.equals(versionIndependentInterface.getCurrentLegacyMdsId());
            } else {
                isHa = versionIndependentInterface.isActiveManagement(ObjectsConstants.Domains.SMC_USER_DOMAIN);
            }
        } else {
            // In import, a multi-domain server is asked about the system domain and any other
            // server about the SMC user domain.
            if (versionIndependentInterface.isMultiDomain()) {
                isHa = versionIndependentInterface.isActiveManagement(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            } else {
                isHa = versionIndependentInterface.isActiveManagement(ObjectsConstants.Domains.SMC_USER_DOMAIN);
            }
        }

        return isHa ? verificationHaStateList.contains(UpgradeVerificationHaState.ACTIVE) :
                verificationHaStateList.contains(UpgradeVerificationHaState.STANDBY);
    }

    /**
     * After the ALL and Smart-1 Cloud shortcuts, the server type is tested in a fixed order: SMC
     * backup, multi-domain log server, log server, multi-domain, then plain SMC. Only the first
     * test that holds decides the answer. For example, when isLogServer is true and
     * isMultiDomainLogServer is false, a verification that lists only MDS is rejected without
     * isMultiDomain being asked.
     */
    private boolean isRelevantServerSetup(UpgradeVerificationSetup[] verificationServerSetups, UpgradeVerificationEnvironment environment) {

        List<UpgradeVerificationSetup> allowedServerSetups = Arrays.asList(verificationServerSetups);

        if (allowedServerSetups.contains(UpgradeVerificationSetup.ALL)) {
            return true;
        }

        // Cloud is an extra allowance only. A cloud environment whose verification does not list
        // SMART_1_CLOUD falls through to the type checks below.
        if (environment.isSmart1Cloud() && allowedServerSetups.contains(UpgradeVerificationSetup.SMART_1_CLOUD)) {
            return true;
        }

        if (versionIndependentInterface.isSmcBackup()) {
            return allowedServerSetups.contains(UpgradeVerificationSetup.SMC_BACKUP);
        }

        if (versionIndependentInterface.isMultiDomainLogServer()) {
            return allowedServerSetups.contains(UpgradeVerificationSetup.MLM);
        }

        if (versionIndependentInterface.isLogServer()) {
            return allowedServerSetups.contains(UpgradeVerificationSetup.LOG_SERVER);
        }

        if (versionIndependentInterface.isMultiDomain()) {
            return allowedServerSetups.contains(UpgradeVerificationSetup.MDS);
        }

        return allowedServerSetups.contains(UpgradeVerificationSetup.SMC);
    }

    /**
     * Either source is enough: the environment variable named by messages[23] matching
     * messages[25], or the system property named by messages[24] matching messages[26]. A missing
     * variable or property counts as no match.
     */
    private boolean isCPUSE() {
        String upgMop = System.getenv(messages[23]);
        String upgMopVal = System.getProperty(messages[24]);

        return (upgMop != null && upgMop.equals(messages[25])) ||
                (upgMopVal != null && upgMopVal.equals(messages[26]));
    }

    /**
     * In IMPORT mode under CPUSE nothing passes, not even ALL, because that check comes first.
     * Otherwise ALL passes, and CPUSE or ADVANCED pass only when they match the detected method.
     */
    private boolean isRelevantMethod(UpgradeMethod[] upgradeMethod) {
        List<UpgradeMethod> upgradeMethods = Arrays.asList(upgradeMethod);
        boolean isCPUSE = isCPUSE();

        if (isCPUSE && upgradeMode.equals(UpgradeMode.IMPORT)) {
            TdLog.info(logger, messages[16]);
            return false;
        }

        if (upgradeMethods.contains(UpgradeMethod.ALL)) {
            return true;
        }

        if (isCPUSE && upgradeMethods.contains(UpgradeMethod.CPUSE)) {
            return true;
        }

        if (!isCPUSE && upgradeMethods.contains(UpgradeMethod.ADVANCED)) {
            return true;

        }

        return false;
    }

    /**
     * Returns early when there is no list or when SkipPuvs asks to skip everything. In that second
     * case setPrimaryData never runs. Results build up in the maps created by init and are only
     * cleared here when a FAIL_ALL occurs.
     */
    public void runVerifications(UpgradeVerificationEnvironment environment) {

        UpgradeVerificationResult result;

        List<UpgradeVerification> upgradeVerifications = getUpgradeVerifications(environment);
        if (upgradeVerifications == null) {
            return;
        }

        // SkipPuvs is given the sorted list and runs before any real verification. A FAIL from it
        // is recorded by handleSkipPuvs.
        SkipPuvs skipPuvs = handleSkipPuvs(upgradeVerifications, environment);
        if (skipPuvs.shouldSkipAll()) {
            return;
        }

        // Runs before the loop so that each verify can read the primary name and IP from the
        // environment.
        setPrimaryData(environment);

        for (UpgradeVerification upgradeVerification : upgradeVerifications) {

            String verificationName = upgradeVerification.getClass().getSimpleName();

            TdLog.info(messages[30], upgradeMode, verificationName);

            try {
                // Dependencies were sorted to run first, so their PASS entries already exist when
                // dependsOnPassed checks them. A verification skipped by name is logged only and
                // recorded in no map, while an unmet dependency is recorded inside
                // dependsOnPassed.
                if (skipPuvs.shouldSkipPuv(verificationName) || !dependsOnPassed(upgradeVerification)) {
                    TdLog.info(messages[29], verificationName);
                    continue;
                } else {
                    result = upgradeVerification.verify(environment);
                }
            } catch (Exception e) {
                // An exception from verify or from the dependency lookup is recorded as FAIL with
                // ERROR severity, and the loop moves on to the next verification.
                TdLog.error(logger, e, messages[27], verificationName, e.getMessage());
                handleExceptionDuringVerification(upgradeVerification, e);
                continue;
            }

            // FAIL_ALL wipes everything recorded so far, including any SkipPuvs entries, so only
            // this verification remains. The check further down then ends the loop.
            if (result.equals(UpgradeVerificationResult.FAIL_ALL)) {
                verificationsByResult.clear();
                verificationsBySeverity.clear();
                verificationMessages.clear();
            }

            List<UpgradeVerification> resultList = verificationsByResult.get(result);

            if (resultList != null) {
                resultList.add(upgradeVerification);
            } else {
                verificationsByResult.put(result, new ArrayList<>(Collections.singletonList(upgradeVerification)));
            }

            UpgradeVerificationFailureSeverity severity = upgradeVerification.getVerificationFailureSeverity();

            // Recorded under its severity when the severity is non-null and either the result is
            // FAIL_ALL, or the result is not SKIP and the severity is INFO or the result is FAIL.
            // Examples: INFO with PASS is recorded under INFO, WARNING with PASS is not recorded,
            // WARNING with FAIL goes under WARNING, any SKIP is left out, and a null severity is
            // never recorded, even for FAIL_ALL.
            if ((severity != null
                    && ((!result.equals(UpgradeVerificationResult.SKIP)
                    && (severity.equals(UpgradeVerificationFailureSeverity.INFO) || result.equals(UpgradeVerificationResult.FAIL)))
                    || (result.equals(UpgradeVerificationResult.FAIL_ALL))))) {

                List<UpgradeVerification> severityList = verificationsBySeverity.get(severity);

                if (severityList != null) {
                    severityList.add(upgradeVerification);
                } else {
                    verificationsBySeverity.put(severity, new ArrayList<>(Collections.singletonList(upgradeVerification)));
                }

            }

            // Every verification that returned a result stores its failure message, whatever the
            // result, replacing any earlier entry under the same display name.
            verificationMessages.put(upgradeVerification.getDisplayName(), upgradeVerification.getVerificationFailureMessage());

            if (result.equals(UpgradeVerificationResult.FAIL_ALL)) {
                TdLog.info(logger, messages[28], result, upgradeVerification.getDisplayName());
                break;
            }

        }

    }

    /**
     * Each dependency bean is looked up by its class's simple name with the first letter
     * lowercased, so FooCheck is fetched as fooCheck and must be registered under that name. A
     * dependency counts only if it is in the PASS list. One that was filtered out, skipped or
     * failed counts as unmet. Any unmet dependency records this verification as SKIP with WARNING
     * severity and stores a message naming the unmet ones.
     */
    private boolean dependsOnPassed(UpgradeVerification upgradeVerification) {

        RunDependsOn requestedDependsOnAnnotation = upgradeVerification.getClass().getAnnotation(RunDependsOn.class);
        if (requestedDependsOnAnnotation == null) {
            return true;
        }

        List<UpgradeVerification> notPassedDependencies = new ArrayList<>();

        for (Class<?> clazz : requestedDependsOnAnnotation.types()) {
            String requestedDependencyName = Character.toLowerCase(clazz.getSimpleName().charAt(0)) + clazz.getSimpleName().substring(1);
            // getBean throws when no bean has that name, and the cast throws when the bean is of
            // another type. runVerifications catches either and records a FAIL with ERROR
            // severity.
            UpgradeVerification dependency = (UpgradeVerification) applicationContext.getBean(requestedDependencyName);
            List<UpgradeVerification> passedList = verificationsByResult.get(UpgradeVerificationResult.PASS);
            if (passedList == null || !passedList.contains(dependency)) {
                notPassedDependencies.add(dependency);
            }
        }

        if (!notPassedDependencies.isEmpty()) {
            StringBuilder failedDependenciesString = new StringBuilder();
            for (UpgradeVerification dependency : notPassedDependencies) {
                failedDependenciesString.append(dependency.getDisplayName()).append(messages[14]);
            }
            // The dependency message replaces any earlier message stored for this display name.
            verificationMessages.put(upgradeVerification.getDisplayName(), String.format(messages[13], failedDependenciesString.substring(0, failedDependenciesString.length() - 2).toString()));

            List<UpgradeVerification> skipList = verificationsByResult.get(UpgradeVerificationResult.SKIP);

            if (skipList != null) {
                skipList.add(upgradeVerification);
            } else {
                verificationsByResult.put(UpgradeVerificationResult.SKIP, new ArrayList<>(Collections.singletonList(upgradeVerification)));
            }

            // An unmet dependency always counts as a WARNING, whatever severity the verification
            // declares, so isWarningVerificationFound becomes true.
            List<UpgradeVerification> warningList = verificationsBySeverity.get(UpgradeVerificationFailureSeverity.WARNING);

            if (warningList != null) {
                warningList.add(upgradeVerification);
            } else {
                verificationsBySeverity.put(UpgradeVerificationFailureSeverity.WARNING, new ArrayList<>(Collections.singletonList(upgradeVerification)));
            }
        }
        return notPassedDependencies.isEmpty();
    }

    /**
     * A thrown exception always counts as blocking: FAIL under ERROR, whatever severity the
     * verification declares, so isBlockingVerificationFound returns true.
     */
    private void handleExceptionDuringVerification(UpgradeVerification upgradeVerification, Exception e) {
        List<UpgradeVerification> failList = verificationsByResult.get(UpgradeVerificationResult.FAIL);

        if (failList != null) {
            failList.add(upgradeVerification);
        } else {
            verificationsByResult.put(UpgradeVerificationResult.FAIL, new ArrayList<>(Collections.singletonList(upgradeVerification)));
        }

        List<UpgradeVerification> errorList = verificationsBySeverity.get(UpgradeVerificationFailureSeverity.ERROR);

        if (errorList != null) {
            errorList.add(upgradeVerification);
        } else {
            verificationsBySeverity.put(UpgradeVerificationFailureSeverity.ERROR, new ArrayList<>(Collections.singletonList(upgradeVerification)));
        }

        // When the exception has no message, string concatenation stores a newline followed by the
        // text null.
        verificationMessages.put(upgradeVerification.getDisplayName(), "\n" + e.getMessage());
    }

    /**
     * Chooses the query by domain mode and reads rows in which index 0 is the IP and index 1 is
     * the name. An empty result leaves the environment unchanged. Extra rows are only warned
     * about, and the first row is used. If the change-IP list has an entry with the primary's name
     * and a different IPv4, that address replaces the IP and primaryChangedIp is set. When several
     * entries match, the last one wins.
     */
    public void setPrimaryData(UpgradeVerificationEnvironment environment) {
        String query;
        if (versionIndependentInterface.isMultiDomain()) {
            query = messages[9];
        } else {
            query = messages[10];
        }
        String[] pathName = new String[]{messages[6], messages[7]};

        List<Object[]> primaryList = psqlUtils.query(query, pathName);
        if (primaryList.isEmpty()) {
            TdLog.error(messages[5]);
            return;
        }

        if (primaryList.size() > 1) {
            TdLog.warn(messages[8]);
        }

        TdLog.info(messages[11], primaryList.get(0)[1], primaryList.get(0)[0]);

        String primaryIp = (String) primaryList.get(0)[0];
        String primaryName = (String) primaryList.get(0)[1];

        List<ChangeMachineIp> changeMachineIpList = environment.getChangeMachineIpList();

        for (ChangeMachineIp changeMachineIp : changeMachineIpList) {
            if (primaryName.equals(changeMachineIp.getName()) && !primaryIp.equals(changeMachineIp.getNewIpAddress4())) {
                TdLog.info(messages[12], primaryIp, changeMachineIp.getNewIpAddress4());
                primaryIp = changeMachineIp.getNewIpAddress4();
                environment.setPrimaryChangedIp(true);
            }
        }

        environment.setPrimaryIp(primaryIp);
        environment.setPrimaryName(primaryName);
    }

    /**
     * The filtering step fills the pre, default and post fields as a side effect. The returned
     * list is built from those fields, not from the filtering method's return value.
     */
    public List<UpgradeVerification> getUpgradeVerifications(UpgradeVerificationEnvironment environment) {
        List<UpgradeVerification> list = null;

        if (upgradeMode.equals(UpgradeMode.EXPORT)) {
            list = exportVerifications;
        } else if (upgradeMode.equals(UpgradeMode.IMPORT)) {
            list = importVerifications;
        } else {
            TdLog.error(messages[15]);
            return null;
        }
        getFilteredUpgradeVerifications(list, environment);
        return getSortedUpgradeVerifications();
    }

    /**
     * Each phase group is sorted on its own and the groups are appended in a fixed order, so every
     * pre verification comes before every default one, and those before every post one.
     */
    private List<UpgradeVerification> getSortedUpgradeVerifications() {
        List<UpgradeVerification> sortedPreVerifications;
        List<UpgradeVerification> sortedDefaultVerifications;
        List<UpgradeVerification> sortedPostVerifications;
        List<UpgradeVerification> sortedUpgradeVerifications = new ArrayList<>();

        sortedPreVerifications = getSortedUpgradeVerifications(preVerifications);
        sortedDefaultVerifications  = getSortedUpgradeVerifications(defaultVerifications);
        sortedPostVerifications = getSortedUpgradeVerifications(postVerifications);

        sortedUpgradeVerifications.addAll(sortedPreVerifications);
        sortedUpgradeVerifications.addAll(sortedDefaultVerifications);
        sortedUpgradeVerifications.addAll(sortedPostVerifications);

        return sortedUpgradeVerifications;
    }

    /**
     * Keys are verification classes, one instance per class, so a second bean of the same class
     * replaces the first in verificationMap. Targets of RunBefore, RunAfter and RunDependsOn that
     * are not UpgradeVerification subtypes are dropped before sorting.
     */
    private List<UpgradeVerification> getSortedUpgradeVerifications(List<UpgradeVerification> upgradeVerifications) {
        Multimap<Class, Class> runToBefore = HashMultimap.create();
        Multimap<Class, Class> runToAfter = HashMultimap.create();
        Map<Class, UpgradeVerification> verificationMap = new HashMap<>();
        List<UpgradeVerification> sortedList = new ArrayList<>();
        List<Class> tempSortedList;

        for (UpgradeVerification upgradeVerification : upgradeVerifications) {
            RunBefore beforeAnnotation = upgradeVerification.getClass().getAnnotation(RunBefore.class);
            RunAfter afterAnnotation = upgradeVerification.getClass().getAnnotation(RunAfter.class);
            RunDependsOn dependsOnAnnotation = upgradeVerification.getClass().getAnnotation(RunDependsOn.class);

            if (beforeAnnotation != null) {
                for (Class clazz : beforeAnnotation.types()) {
                    if (UpgradeVerification.class.isAssignableFrom(clazz)) {
                        runToBefore.put(upgradeVerification.getClass(), clazz);
                    }
                }
            }

            if (afterAnnotation != null) {
                for (Class clazz : afterAnnotation.types()) {
                    if (UpgradeVerification.class.isAssignableFrom(clazz)) {
                        runToAfter.put(upgradeVerification.getClass(), clazz);
                    }
                }
            }

            // dependencies are also ordered to run before the dependent verification
            if (dependsOnAnnotation != null) {
                for (Class clazz : dependsOnAnnotation.types()) {
                    if (UpgradeVerification.class.isAssignableFrom(clazz)) {
                        runToAfter.put(upgradeVerification.getClass(), clazz);
                    }
                }
            }

            verificationMap.put(upgradeVerification.getClass(), upgradeVerification);
        }

        try {
            // Raw casts adapt the typed collections to the sorter's signature. A
            // ClassNotFoundException from the sorter becomes a CpmGeneralException that aborts
            // getting the list.
            tempSortedList = (List) upgradeSortClassesUtil.getSortedClasses((List) new ArrayList<>(verificationMap.keySet()), (Multimap) runToBefore, (Multimap) runToAfter);
        } catch (ClassNotFoundException e) {
            String exceptionMessage = messages[22] + e.getLocalizedMessage();
            TdLog.error(exceptionMessage);
            e.printStackTrace();
            throw new CpmGeneralException(messages[21], null, exceptionMessage);
        }

        // Maps each sorted class back to its bean instance from verificationMap.
        for (Class clazz : tempSortedList) {
            sortedList.add(verificationMap.get(clazz));
        }

        return sortedList;
    }

    /**
     * Checks run in order: setup, HA state, method, then version. Short-circuiting means
     * isRelevantHaState, which can throw, is only asked for verifications whose setup matched.
     * Beans without RunVerification are skipped silently here.
     */
    private List<UpgradeVerification> getFilteredUpgradeVerifications(List<UpgradeVerification> verificationList, UpgradeVerificationEnvironment environment) {
        List<UpgradeVerification> filteredVerificationList = new ArrayList<>();
        for (UpgradeVerification verification : verificationList) {
            RunVerification annotation = verification.getClass().getAnnotation(RunVerification.class);

            if (annotation != null) {

                TdLog.debug(logger, messages[17],
                        verification.getClass().toString(), Arrays.toString(annotation.setup()), Arrays.toString(annotation.haState()));

                if (!isRelevantServerSetup(annotation.setup(), environment)
                        || !isRelevantHaState(annotation.haState()) || !isRelevantMethod(annotation.method())) {
                    continue;
                }

                RunVersionRelevancy runVersionRelevancy = annotation.sourceVersion();

                TdLog.debug(logger, messages[18], verification.getClass().toString(), runVersionRelevancy.toString());
                if (isRelevantVersion(runVersionRelevancy)) {
                    filteredVerificationList.add(verification);
                    // The phase grouping filled here is what getSortedUpgradeVerifications later
                    // reads.
                    addToRelevantVerificationsList(verification);
                }
            }
        }
        return filteredVerificationList;
    }

    /**
     * Phase PRE goes to the pre list, any other phase value goes to the post list, and no
     * annotation at all goes to the default list.
     */
    private void addToRelevantVerificationsList(UpgradeVerification upgradeVerification) {
        RunVerificationPhase verificationPhase = upgradeVerification.getClass().getAnnotation(RunVerificationPhase.class);
        if (verificationPhase != null) {
            if (verificationPhase.phase().equals(RunVerificationPhase.Phase.PRE)) {
                preVerifications.add(upgradeVerification);
            } else {
                postVerifications.add(upgradeVerification);
            }
        } else {
            defaultVerifications.add(upgradeVerification);
        }
    }

    /**
     * versionId supplies the ordering that isRelevantVersion compares. Lookup uses the name field,
     * not the constant's identifier.
     */
    public enum Version {
        HALO_M1(15, ""),
        HALO(20, ""),
        HALO_M2(25, ""),
        HEAT(30, ""),
        HARRY(40, ""),
        ICE(50, ""),
        IGNIS(60, ""),
        IVORY(70, "");

        private int versionId;
        private String name;

        Version(int versionId, String name) {
            this.versionId = versionId;
            this.name = name;
        }

        public int getVersionId() {
            return versionId;
        }

        public String getName() {
            return name;
        }

        /**
         * Compares against the name field ignoring case and returns null when nothing matches. A
         * null argument never matches, because equalsIgnoreCase returns false for null.
         */
        public static Version fromString(String verName) {
            for (Version version : Version.values()) {
                if (version.name.equalsIgnoreCase(verName)) {
                    return version;
                }
            }
            return null;
        }
    }

    /**
     * True after any thrown exception, a FAIL or FAIL_ALL from a verification with ERROR severity,
     * or a SkipPuvs failure whose severity is ERROR.
     */
    public boolean isBlockingVerificationFound() {
        List<UpgradeVerification> errorList = getAllBlockingVerifications();
        return !errorList.isEmpty();
    }

    /**
     * True after any unmet dependency, or a FAIL or FAIL_ALL from a verification with WARNING
     * severity.
     */
    public boolean isWarningVerificationFound() {
        List<UpgradeVerification> warningList = getAllWarningVerifications();
        return !warningList.isEmpty();
    }

    public void setVersionIndependentInterface(VersionIndependentInterface versionIndependentInterface) {
        this.versionIndependentInterface = versionIndependentInterface;
    }

    public void setMigrateUtilsSvc(MigrateUtilsSvc migrateUtilsSvc) {
        this.migrateUtilsSvc = migrateUtilsSvc;
    }

    public void setUpgradeSortClassesUtil(UpgradeSortClassesUtil upgradeSortClassesUtil) {
        this.upgradeSortClassesUtil = upgradeSortClassesUtil;
    }

    public void setPsqlUtils(PsqlUtils psqlUtils) {
        this.psqlUtils = psqlUtils;
    }

    /**
     * Returns the provider's own list from the map, not a copy, so changing it changes recorded
     * state. The empty fallback from Collections.emptyList cannot be modified.
     */
    public List<UpgradeVerification> getAllBlockingVerifications() {
        return verificationsBySeverity.get(UpgradeVerificationFailureSeverity.ERROR) != null
                ? verificationsBySeverity.get(UpgradeVerificationFailureSeverity.ERROR) : Collections.<UpgradeVerification>emptyList();
    }

    public List<UpgradeVerification> getAllInfoVerifications() {
        return verificationsBySeverity.get(UpgradeVerificationFailureSeverity.INFO) != null
                ? verificationsBySeverity.get(UpgradeVerificationFailureSeverity.INFO) : Collections.<UpgradeVerification>emptyList();
    }

    public List<UpgradeVerification> getAllWarningVerifications() {
        return verificationsBySeverity.get(UpgradeVerificationFailureSeverity.WARNING) != null
                ? verificationsBySeverity.get(UpgradeVerificationFailureSeverity.WARNING) : Collections.<UpgradeVerification>emptyList();
    }

    /**
     * Returns the provider's own map, so callers see later updates and any change they make
     * affects it.
     */
    public Map<String, String> getVerificationNameToMessage() {
        return verificationMessages;
    }

    /**
     * Names come back in the order the blocking verifications were recorded.
     */
    public List<String> getAllBlockingVerificationsByName() {
        List<String> names = new ArrayList<>();
        for (UpgradeVerification verification : getAllBlockingVerifications()) {
            names.add(verification.getDisplayName());
        }
        return names;
    }

    /**
     * SkipPuvs is built directly over the sorted list rather than taken from the context. Only a
     * FAIL is recorded, and each put replaces whatever list already exists for that result or
     * severity.
     */
    private SkipPuvs handleSkipPuvs(List<UpgradeVerification> verifications, UpgradeVerificationEnvironment environment) {
        SkipPuvs skipPuvs = new SkipPuvs(verifications);
        UpgradeVerificationResult result = skipPuvs.verify(environment);
        if (result != null && result.equals(UpgradeVerificationResult.FAIL) ) {
            verificationsByResult.put(result, new ArrayList<>(Collections.singletonList(skipPuvs)));
            verificationsBySeverity.put(skipPuvs.getVerificationFailureSeverity(), new ArrayList<>(Collections.singletonList(skipPuvs)));
            verificationMessages.put(skipPuvs.getDisplayName(), skipPuvs.getVerificationFailureMessage());
        }
        return skipPuvs;
    }

    /**
     * Referenced by index throughout the class for log text, exception text, the SQL queries and
     * column paths, and environment and property names, so entries must keep their positions. Each
     * entry is built once at class initialization through toXorChars and decrypt.
     */
    private static final String[] messages = {
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
    };

    /**
     * Built at class initialization the same way as messages, and exposed publicly.
     */
    public static final String[] staticStrings = new String[]{
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars("")),
            decrypt(toXorChars(""))
    };

    /**
     * Only a one-character input has its single char XORed with 0x13 first. Empty and longer
     * inputs pass through unchanged. toCharArray gives a fresh array, so the in-place change in
     * decrypt leaves the source string alone.
     */
    private static char[] toXorChars(String i) {
        char[] ch = i.toCharArray();
        if (ch.length == 1) {
            ch[0] = (char) (ch[0] ^ '\u0013');
        }
        return ch;
    }

    // XOR-decodes the characters with a repeating five-value key
    private static String decrypt(char[] ch) {
        // Works in place on the given array. The key repeats every five positions, and position
        // four of each group (indexes 4, 9 and so on) keeps the initial value 19 because no case
        // sets it. The result is interned, so equal results share one String instance.
        for (int i = 0; i < ch.length; i++) {
            int xor = 19;
            switch (i % 5) {
                case 0:
                    xor = '$';
                    break;
                case 1:
                    xor = '+';
                    break;
                case 2:
                    xor = '~';
                    break;
                case 3:
                    xor = '\u001a';
                    break;
            }
            ch[i] = (char) (ch[i] ^ xor);
        }
        return new String(ch).intern();
    }

}
