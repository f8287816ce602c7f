/*
 * Records one domain export or import operation as a CPDiagTableClass row: timing, outcome, source
 * and destination domains, file sizes, arguments, machine, error code and three assignment flags.
 * The constructor stamps a creation time in seconds. startStopWatch and endStopWatch bracket the
 * operation, reading the millisecond clock and then converting both stamps to seconds. Every
 * getter except the file and table name carries a column-style name, while equals, hashCode and
 * toString cover all per-event fields but not the two constant names.
 */
package com.velrino.management.upgrade.common;

import com.velrino.management.coresvc.cpdiag.CPDiagColumnName;
import com.velrino.management.coresvc.cpdiag.CPDiagTableClass;
import com.velrino.management.coresvc.cpdiag.TableName;

import javax.xml.bind.annotation.XmlTransient;

public class CPDiagDomainImportExportEvent implements CPDiagTableClass {

    /**
     * Constant name paired with the constant tableName; neither takes part in equals, hashCode or
     * toString.
     */
    public final String fileName= "domainExportImport.xml";

    private final String tableName = "domain_export_import_table";

    /**
     * Whole seconds since the epoch, set by the constructor unless overwritten.
     */
    private long creationTime;
    private String operationName;
    private String domainId;
    /**
     * Raw System.currentTimeMillis values between startStopWatch and endStopWatch; endStopWatch
     * then leaves them in seconds.
     */
    private long startTime;
    private long endTime;
    private String durationInMs;
    /**
     * Boxed and nullable, so an event never marked keeps null rather than false, and equals tells
     * the two apart.
     */
    private Boolean operationSucceeded;
    private String srcDomain;
    private String destDomain;
    private long outputFileSize;
    private long inputFileSize;
    private String migrateArgs;
    private String machineId;
    /**
     * Stays 0 unless set; ErrorCode supplies the ints for the two failure cases.
     */
    private int errorCode;
    /**
     * Boxed so null marks a flag never set; the setters take primitives, so once a flag is set it
     * is never null again.
     */
    private Boolean assignToGlobal;
    private Boolean assignToIps;
    private Boolean assignToAppi;
    public enum ErrorCode {
        EXPORT_DOMAIN_FAILED(3456),
        IMPORT_DOMAIN_FAILED(3457);

        private final int val;

        ErrorCode(int val) {
            this.val = val;
        }

        /**
         * Gives the plain int that setErrorCode accepts, e.g. EXPORT_DOMAIN_FAILED yields 3456.
         */
        public int getVal() {
            return val;
        }

    }


    @XmlTransient
    public String getFileName() {
       return fileName;
    }

    @TableName
    public String getTableName() {
        return tableName;
    }


    /**
     * Integer division truncates to whole seconds, so 5,999 ms becomes 5; all other fields keep
     * Java defaults (null, 0) until set.
     */
    public CPDiagDomainImportExportEvent(String operationName) {
        this.operationName = operationName;
        this.creationTime = System.currentTimeMillis() / 1000;
    }


    /**
     * The getters in this class each carry the column-style name their value is labelled with; the
     * setters carry none.
     */
    @CPDiagColumnName(name = "creation_time")
    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }


    @CPDiagColumnName(name = "operation_name")
    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    @CPDiagColumnName(name = "domain_id")
    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    @CPDiagColumnName(name = "start_time")
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @CPDiagColumnName(name = "end_time")
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @CPDiagColumnName(name = "duration_in_ms")
    public String getDurationInMs() {
        return durationInMs;
    }

    public void setDurationInMs(String durationInMs) {
        this.durationInMs = durationInMs;
    }

    @CPDiagColumnName(name = "operation_succeeded")
    public Boolean getOperationSucceeded() {
        return operationSucceeded;
    }

    public void setOperationSucceeded(Boolean operationSucceeded) {
        this.operationSucceeded = operationSucceeded;
    }


    @CPDiagColumnName(name = "src_domain")
    public String getSrcDomain() {
        return srcDomain;
    }

    public void setSrcDomain(String srcDomain) {
        this.srcDomain = srcDomain;
    }

    @CPDiagColumnName(name = "dest_domain")
    public String getDestDomain() {
        return destDomain;
    }

    public void setDestDomain(String destDomain) {
        this.destDomain = destDomain;
    }


    @CPDiagColumnName(name = "output_file_size")
    public long getOutputFileSize() {
        return outputFileSize;
    }

    public void setOutputFileSize(long outputFileSize) {
        this.outputFileSize = outputFileSize;
    }

    @CPDiagColumnName(name = "input_file_size")
    public long getInputFileSize() {
        return inputFileSize;
    }

    public void setInputFileSize(long inputFileSize) {
        this.inputFileSize = inputFileSize;
    }

    @CPDiagColumnName(name = "migrate_args")
    public String getMigrateArgs() {
        return migrateArgs;
    }

    public void setMigrateArgs(String migrateArgs) {
        this.migrateArgs = migrateArgs;
    }


    @CPDiagColumnName(name = "machine_id")
    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }


    @CPDiagColumnName(name = "error_code")
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Boolean.TRUE.equals maps null to false, so this reads false for both an unset and a false
     * flag, while equals and hashCode still treat those two states as different.
     */
    @CPDiagColumnName(name = "assign_to_global")
    public boolean getAssignToGlobal() {
        return Boolean.TRUE.equals(assignToGlobal);
    }

    public void setAssignToGlobal(boolean assignToGlobal) {
        this.assignToGlobal = assignToGlobal;
    }

    @CPDiagColumnName(name = "assign_to_ips")
    public boolean getAssignToIps() {
        return Boolean.TRUE.equals(assignToIps);
    }

    public void setAssignToIps(boolean assignToIps) {
        this.assignToIps = assignToIps;
    }

    @CPDiagColumnName(name = "assign_to_appi")
    public boolean getAssignToAppi() {
        return Boolean.TRUE.equals(assignToAppi);
    }

    public void setAssignToAppi(boolean assignToAppi) {
        this.assignToAppi = assignToAppi;
    }




    /**
     * Must run before endStopWatch; it stores the raw millisecond clock that endStopWatch
     * subtracts from.
     */
    public void startStopWatch() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The difference is taken while both stamps are still in milliseconds, and only afterwards are
     * they divided down: start 12,000 and end 15,500 give a 3,500 ms span and stored times 12 and
     * 15.
     */
    public void endStopWatch() {
        this.endTime = System.currentTimeMillis();
        this.durationInMs = String.format("", this.endTime - this.startTime);

        // Each call divides startTime again, so a second call without a fresh startStopWatch
        // shrinks an already-seconds value by another factor of 1000.
        this.startTime = this.startTime / 1000;
        this.endTime = this.endTime / 1000;
    }

    /**
     * Compares every per-event field, primitives by value and references null-safely; the getClass
     * test means an instance of a subclass never equals an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CPDiagDomainImportExportEvent that = (CPDiagDomainImportExportEvent) o;

        if (creationTime != that.creationTime) return false;
        if (startTime != that.startTime) return false;
        if (endTime != that.endTime) return false;
        if (outputFileSize != that.outputFileSize) return false;
        if (inputFileSize != that.inputFileSize) return false;
        if (errorCode != that.errorCode) return false;
        if (operationName != null ? !operationName.equals(that.operationName) : that.operationName != null)
            return false;
        if (domainId != null ? !domainId.equals(that.domainId) : that.domainId != null) return false;
        if (durationInMs != null ? !durationInMs.equals(that.durationInMs) : that.durationInMs != null) return false;
        if (operationSucceeded != null ? !operationSucceeded.equals(that.operationSucceeded) : that.operationSucceeded != null)
            return false;
        if (srcDomain != null ? !srcDomain.equals(that.srcDomain) : that.srcDomain != null) return false;
        if (destDomain != null ? !destDomain.equals(that.destDomain) : that.destDomain != null) return false;
        if (migrateArgs != null ? !migrateArgs.equals(that.migrateArgs) : that.migrateArgs != null) return false;
        if (machineId != null ? !machineId.equals(that.machineId) : that.machineId != null) return false;

        if (assignToGlobal != null ? !assignToGlobal.equals(that.assignToGlobal) : that.assignToGlobal != null) return false;
        if(assignToIps != null ? !assignToIps.equals(that.assignToIps) : that.assignToIps != null) return false;
        return (assignToAppi != null ? assignToAppi.equals(that.assignToAppi) : that.assignToAppi == null);
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low halves (creationTime 5 gives 5 ^
        // 0 = 5), then mixes fields with the multiply-by-31 step over the same fields equals uses,
        // so equal events hash alike.
        int result = (int) (creationTime ^ (creationTime >>> 32));
        result = 31 * result + (operationName != null ? operationName.hashCode() : 0);
        result = 31 * result + (domainId != null ? domainId.hashCode() : 0);
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + (durationInMs != null ? durationInMs.hashCode() : 0);
        result = 31 * result + (operationSucceeded != null ? operationSucceeded.hashCode() : 0);
        result = 31 * result + (srcDomain != null ? srcDomain.hashCode() : 0);
        result = 31 * result + (destDomain != null ? destDomain.hashCode() : 0);
        result = 31 * result + (int) (outputFileSize ^ (outputFileSize >>> 32));
        result = 31 * result + (int) (inputFileSize ^ (inputFileSize >>> 32));
        result = 31 * result + (migrateArgs != null ? migrateArgs.hashCode() : 0);
        result = 31 * result + (machineId != null ? machineId.hashCode() : 0);
        result = 31 * result + errorCode;
        result = 31 * result + (assignToGlobal != null ? assignToGlobal.hashCode() : 0);
        result = 31 * result + (assignToIps != null ? assignToIps.hashCode() : 0);
        result = 31 * result + (assignToAppi != null ? assignToAppi.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String concatenation prints unset boxed flags and strings as null, so unset values stay
        // visible in logs.
        return "CPDiagDomainImportExportEvent{" +
                "creationTime=" + creationTime +
                ", operationName='" + operationName + '\'' +
                ", domainId='" + domainId + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", durationInMs='" + durationInMs + '\'' +
                ", operationSucceeded=" + operationSucceeded +
                ", srcDomain='" + srcDomain + '\'' +
                ", destDomain='" + destDomain + '\'' +
                ", outputFileSize=" + outputFileSize +
                ", inputFileSize=" + inputFileSize +
                ", migrateArgs='" + migrateArgs + '\'' +
                ", machineId='" + machineId + '\'' +
                ", errorCode=" + errorCode +
                ", assignToGlobal=" + assignToGlobal +
                "" + assignToIps +
                ", assignToAppi=" + assignToAppi +
                '}';
    }



}
