/*
 * Mutable holder for one server in a verification run. It carries the server's identity (name,
 * IPv4 address, whether it is the current server, owning domain) and the results set as
 * verification proceeds: report path, output text, exit code, status and a finished flag. Until
 * their setters run, the result fields keep the defaults below, such as status FAILED_TO_VERIFY
 * and exit code -1. Callers should check isVerificationFinished before reading the results.
 */
package com.velrino.management.upgrade.common.verify;

public class ServerToVerify {

    private String name;
    private String ipAddress4;
    private boolean currentServer = false;
    /**
     * Empty rather than null at start so these can be read before verification; the setters accept
     * any value, null included.
     */
    private String reportPath = "";
    private String verificationOutput = "";
    /**
     * Stays -1 until setVerificationExitCode is called.
     */
    private int verificationExitCode = -1;
    // Domain that owns the server
    private String ownedByDomain = "";
    // Verification result (pass, fail, warning) against the server we wish to upgrade
    private RemoteVerificationStatus remoteVerificationStatus = RemoteVerificationStatus.FAILED_TO_VERIFY;
    // True once the verification of this server has finished
    private boolean verificationFinished = false;

    public ServerToVerify(String name, String ipAddress4, boolean currentServer) {
        this.name = name;
        this.ipAddress4 = ipAddress4;
        this.currentServer = currentServer;
    }

    /**
     * Runs the three-argument constructor first, then sets ownedByDomain; the shorter constructor
     * leaves it as the empty-string default.
     */
    public ServerToVerify(String name, String ipAddress4, boolean currentServer, String ownedByDomain) {
        this(name, ipAddress4, currentServer);
        this.ownedByDomain = ownedByDomain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress4() {
        return ipAddress4;
    }

    public void setIpAddress4(String ipAddress4) {
        this.ipAddress4 = ipAddress4;
    }

    public boolean isCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(boolean currentServer) {
        this.currentServer = currentServer;
    }

    public String getReportPath() {
        return reportPath;
    }

    public void setReportPath(String reportPath) {
        this.reportPath = reportPath;
    }

    public String getVerificationOutput() {
        return verificationOutput;
    }

    public void setVerificationOutput(String verificationOutput) {
        this.verificationOutput = verificationOutput;
    }

    public int getVerificationExitCode() {
        return verificationExitCode;
    }

    public void setVerificationExitCode(int verificationExitCode) {
        this.verificationExitCode = verificationExitCode;
    }

    public String getOwnedByDomain() {
        return ownedByDomain;
    }

    public void setOwnedByDomain(String ownedByDomain) {
        this.ownedByDomain = ownedByDomain;
    }

    public RemoteVerificationStatus getRemoteVerificationStatus() {
        return remoteVerificationStatus;
    }

    public void setRemoteVerificationStatus(RemoteVerificationStatus remoteVerificationStatus) {
        this.remoteVerificationStatus = remoteVerificationStatus;
    }

    public boolean isVerificationFinished() {
        return verificationFinished;
    }

    public void setVerificationFinished(boolean verificationFinished) {
        this.verificationFinished = verificationFinished;
    }
}
