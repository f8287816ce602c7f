package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.DateUtils;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.dle.objects.TrackerLog;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.DomainBase;
import com.velrino.management.mgmt_blade.objects.DomainServer;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.itf.DomainMigrateSvc;
import com.velrino.management.upgrade.objects.DomainBackupMetaData;
import com.velrino.management.upgrade.objects.ExtraDataObjectGeneral;
import com.velrino.management.upgrade.objects.UpgradeMachineState;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.AbstractDependencyInjectionAspect;
import org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.AsyncTaskExecutor;

public class MigrateImportDomainToSMCTask extends MigrateImportDomainTask
{
    private DomainBackupMetaData backupMetaData;
    private static JoinPoint.StaticPart constructorJoinPoint;
    private static JoinPoint.StaticPart constructorWithTaskUidJoinPoint;
    private static final String[] messages = { xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")), xorToString(toCharsBuffer("")) };
    
    static {
        initJoinPointStaticParts();
    }
    
    public MigrateImportDomainToSMCTask(boolean p_isSync, File p_ngmFile, String p_targetDomainUid, String p_targetDomainName, boolean p_restoreSmartView, String p_serverIp, AsyncTaskExecutor p_taskExecutor, CPUUID p_smcUserDomainId, String p_uuid, ApplicationContext p_applicationContext, CPUUID p_domainId, boolean p_keepComments) { super(p_isSync, p_ngmFile, p_restoreSmartView, p_serverIp, p_taskExecutor, DomainMigrateSvc.MigrateOperation.MDS_TO_SMC, p_smcUserDomainId, null, p_uuid, null, p_targetDomainUid, p_targetDomainName, true , p_applicationContext, p_domainId, p_keepComments);
        final JoinPoint joinPoint = Factory.makeJP(constructorJoinPoint, this, this, new Object[] { Conversions.booleanObject(p_isSync), p_ngmFile, p_targetDomainUid, p_targetDomainName, Conversions.booleanObject(p_restoreSmartView), p_serverIp, p_taskExecutor, p_smcUserDomainId, p_uuid, p_applicationContext, p_domainId, Conversions.booleanObject(p_keepComments) });
        this.backupMetaData = new DomainBackupMetaData();
        // let Spring configure this instance once construction is done
        if (!AnnotationBeanConfigurerAspect.ajc$if$bb0(this.getClass().getAnnotation(Configurable.class)) && AbstractDependencyInjectionAspect.ajc$if$6f1(joinPoint)) {
            ((AbstractDependencyInjectionAspect) AnnotationBeanConfigurerAspect.aspectOf()).ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractDependencyInjectionAspect$2$1ea6722c(this);
        }
    }
    
    public MigrateImportDomainToSMCTask(String p_taskUid, boolean p_isSync, File p_ngmFile, String p_targetDomainUid, String p_targetDomainName, boolean p_restoreSmartView, String p_serverIp, AsyncTaskExecutor p_taskExecutor, boolean p_skipChecks, CPUUID p_smcUserDomainId, String p_uuid, ApplicationContext p_applicationContext, CPUUID p_domainId, boolean p_keepComments) { super(p_taskUid, p_isSync, p_ngmFile, p_restoreSmartView, p_serverIp, p_taskExecutor, DomainMigrateSvc.MigrateOperation.MDS_TO_SMC, p_smcUserDomainId, null, p_uuid, null, p_targetDomainUid, p_targetDomainName, p_skipChecks, p_applicationContext, p_domainId, p_keepComments);
        final JoinPoint joinPoint = Factory.makeJP(constructorWithTaskUidJoinPoint, this, this, new Object[] { p_taskUid, Conversions.booleanObject(p_isSync), p_ngmFile, p_targetDomainUid, p_targetDomainName, Conversions.booleanObject(p_restoreSmartView), p_serverIp, p_taskExecutor, Conversions.booleanObject(p_skipChecks), p_smcUserDomainId, p_uuid, p_applicationContext, p_domainId, Conversions.booleanObject(p_keepComments) });
        this.backupMetaData = new DomainBackupMetaData();
        // let Spring configure this instance once construction is done
        if (!AnnotationBeanConfigurerAspect.ajc$if$bb0(this.getClass().getAnnotation(Configurable.class)) && AbstractDependencyInjectionAspect.ajc$if$6f1(joinPoint)) {
            ((AbstractDependencyInjectionAspect) AnnotationBeanConfigurerAspect.aspectOf()).ajc$afterReturning$org_springframework_beans_factory_aspectj_AbstractDependencyInjectionAspect$2$1ea6722c(this);
        }
    }
    
    public CPUUID runTask() {
        TdLog.info(MigrateImportDomainToSMCTask.messages[24]);
        this.setDomainIdMigrateTo(ObjectsConstants.Domains.SMC_USER_DOMAIN);
        this.setDomainNameMigrateTo(ObjectsConstants.Domains.SMC_USER_DOMAIN_NAME);
        TdLog.info(MigrateImportDomainToSMCTask.messages[25], this.serverConfiguration2.getSmcUserDomainUid(), this.serverConfiguration2.getSmcUserDomainName());
        return super.runTask();
    }
    
    protected void uponFailureActions() {
    }
    
    protected void preStartActions() {
    }
    
    protected void preMigrateActions() {
        this.initIpsObjectsIdsMappingUsedInLinks();
        final ExtraDataObjectGeneral extraData = (ExtraDataObjectGeneral) (Object) this.getMigrateExtraDataSvc().importExtraData(this.getDestFile().getPath(), this.getDomainIdMigrateFrom(), MigrateImportDomainToSMCTask.messages[23]);
        super.domainMigrateSvc2.setPrimaryDomainServer((DomainServer) extraData.getDataObject());
    }
    
    @Override
    protected void chooseHandler() throws IOException {
    }
    
    protected void clearMigrateVars() {
    }
    
    protected void validateTarFile() {
        if (this.backupMetaData != null && this.backupMetaData.getGlobalDomainWorkSession() != null) {
            throw new CpmGeneralException(MigrateImportDomainToSMCTask.messages[27], null, MigrateImportDomainToSMCTask.messages[26]);
        }
    }
    
    @Override
    protected void setMigrateSvcVars() throws IOException {
        if (this.getDomainIdMigrateFrom() == null || this.getDomainNameMigrateFrom() == null) {
            this.backupMetaData = this.backupMetaData.getDomainBackupMetaData(this.getDestFile());
        }
        if (this.getDomainIdMigrateFrom() == null) {
            TdLog.info(MigrateImportDomainToSMCTask.messages[2]);
            CpAssert.cpassert(this.backupMetaData != null, MigrateImportDomainToSMCTask.messages[3], new Object[0]);
            final CPUUID domainMigrateFrom = this.backupMetaData.getDomainBackedUp().getObjId();
            CpAssert.cpassert(domainMigrateFrom != null, MigrateImportDomainToSMCTask.messages[0], new Object[0]);
            this.setDomainIdMigrateFrom(domainMigrateFrom);
        }
        if (this.getDomainNameMigrateFrom() == null) {
            TdLog.info(MigrateImportDomainToSMCTask.messages[4]);
            CpAssert.cpassert(this.backupMetaData != null, MigrateImportDomainToSMCTask.messages[1], new Object[0]);
            final String domainNameMigrateFrom = this.backupMetaData.getDomainBackedUp().getName();
            CpAssert.cpassert(domainNameMigrateFrom != null, MigrateImportDomainToSMCTask.messages[5], new Object[0]);
            this.setDomainNameMigrateFrom(domainNameMigrateFrom);
        }
        super.domainMigrateSvc2.setDomainDuringMigrate(this.getDomainIdMigrateTo(), false);
        super.domainMigrateSvc2.setDomainBackupMetaData(this.backupMetaData);
        super.domainMigrateSvc2.setImportOnExportMachine(false);
        super.setMigrateSvcVars();
    }
    
    @Override
    protected void doMigrateDomain(final String tmpDir) throws Throwable {
        this.doImport(tmpDir);
    }
    
    protected void postMigrateActions() throws IOException {
    }
    
    @Override
    protected void validateMigrateDomain() throws CpmGeneralException {
        super.validateMigrateDomain();
        if (!upgradeManager.isNewUpgradeMode(ObjectsConstants.Domains.SYSTEM_DOMAIN)) {
            throw new CpmGeneralException(MigrateImportDomainToSMCTask.messages[20], null, MigrateImportDomainToSMCTask.messages[17]);
        }
        if (this.serverConfiguration2.isMultiDomain()) {
            throw new CpmGeneralException(MigrateImportDomainToSMCTask.messages[18], null, MigrateImportDomainToSMCTask.messages[16]);
        }
        if (StringUtils.isEmpty(this.getServerIp())) {
            throw new CpmGeneralException(MigrateImportDomainToSMCTask.messages[19], null, MigrateImportDomainToSMCTask.messages[15]);
        }
        if (StringUtils.isEmpty(this.getServerName())) {
            throw new CpmGeneralException(MigrateImportDomainToSMCTask.messages[21], null, MigrateImportDomainToSMCTask.messages[22]);
        }
    }
    
    @Override
    protected CPUUID getDomainIdForMigrateTool(final DomainBase domain) {
        if (this.getDomainIdMigrateTo().equals(domain.getObjId())) {
            return ObjectsConstants.Domains.SYSTEM_DOMAIN;
        }
        return domain.getObjId();
    }
    
    @Override
    protected boolean shouldBeImported(final CPUUID domainId, final UpgradeMachineState machineState) {
        if (domainId.equals(ObjectsConstants.Domains.IPS_DOMAIN)) {
            super.cpDiagEvent.setAssignToIps(true);
            return true;
        }
        if (domainId.equals(ObjectsConstants.Domains.APPI_DOMAIN)) {
            super.cpDiagEvent.setAssignToAppi(true);
            return true;
        }
        return super.shouldBeImported(domainId, machineState);
    }
    
    @Override
    protected boolean isGlobalActive(final UpgradeMachineState machineState) {
        return machineState.isActiveDomain(ObjectsConstants.Domains.GLOBAL_DOMAIN);
    }
    
    @Override
    protected boolean isGlobalPrimary(final UpgradeMachineState machineState) {
        return machineState.isPrimaryCmaInDomain(ObjectsConstants.Domains.GLOBAL_DOMAIN);
    }
    
    @Override
    protected boolean isActiveDomain(final UpgradeMachineState machineState, final CPUUID domainId) {
        return ObjectsConstants.Domains.SMC_USER_DOMAIN.equals(domainId) || machineState.isActiveDomain(domainId);
    }
    
    @Override
    protected void sendLogToTracker(final String status, final String logId) {
        TdLog.info(MigrateImportDomainToSMCTask.messages[29], this.getDomainNameMigrateTo());
        String sessionId = null;
        try {
            sessionId = ImportUtils.getSystemSessionManager().activateAdminSession(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            final String operation = this.getOperation().getName();
            try {
                final TrackerLog log = new TrackerLog();
                log.setOperation(operation);
                log.setDisplayedSimpleFieldsChanges(String.valueOf(operation) + " " + this.getDomainNameMigrateTo());
                log.setSubject(MigrateImportDomainToSMCTask.messages[28]);
                log.setStatus(status);
                log.setTime(DateUtils.getSystemTime().getTime());
                if (logId != null) {
                    final Map additionalFields = new HashMap<>();
                    additionalFields.put(MigrateImportDomainToSMCTask.messages[31], logId);
                    log.setAdditionalFields(additionalFields);
                }
                TdLog.info(MigrateImportDomainTask.logger4, MigrateImportDomainToSMCTask.messages[32], operation, status);
                super.trackerDataSenderSvc.sendLogToTracker(log, ObjectsConstants.Domains.SYSTEM_DOMAIN);
            }
            catch (Throwable e) {
                TdLog.error(MigrateImportDomainTask.logger4, e, MigrateImportDomainToSMCTask.messages[30], operation, this.getDomainIdMigrateTo());
            }
        }
        finally {
            ImportUtils.getSystemSessionManager().deactivateAdminSession(sessionId);
        }
    }
    
    private static void initJoinPointStaticParts() {
        final Factory factory = new Factory(MigrateImportDomainToSMCTask.messages[13], MigrateImportDomainToSMCTask.class);
        constructorJoinPoint = factory.makeSJP(MigrateImportDomainToSMCTask.messages[6], factory.makeConstructorSig("", MigrateImportDomainToSMCTask.messages[8], MigrateImportDomainToSMCTask.messages[11], MigrateImportDomainToSMCTask.messages[12], ""), 28);
        constructorWithTaskUidJoinPoint = factory.makeSJP(MigrateImportDomainToSMCTask.messages[10], factory.makeConstructorSig("", MigrateImportDomainToSMCTask.messages[7], MigrateImportDomainToSMCTask.messages[14], MigrateImportDomainToSMCTask.messages[9], ""), 39);
    }
    
    private static char[] toCharsBuffer(final String input) {
        final char[] c = input.toCharArray();
        if (c.length == 1) {
            final int n = 0;
            c[n] ^= '\u000f';
        }
        return c;
    }
    
    private static String xorToString(final char[] chars) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            chars[i] ^= (char)((i % 5 == 0) ? 38 : ((i % 5 == 1) ? 32 : ((i % 5 == 2) ? 123 : ((i % 5 == 3) ? 87 : 15))));
        }
        return new String(chars).intern();
    }
}
