/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.CpmiOwned;
import com.velrino.management.dlecommon.ngm_api.VisualisedCheckPointObject;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.enums.EnumInstallationStatus;

import java.util.ArrayList;

/** Base of the legacy network objects: the fields of CpmiObjectCkpInt. */
public class CpmiObjectCkp extends VisualisedCheckPointObject implements CpmiObjectCkpInt {
    private String sicName;
    private String connectionState;
    private CpmiNat nat;
    private ArrayList<CpmiOwned> certificates;
    private String ipaddr;
    private String ipaddr6;
    private ArrayList<CpmiInterface> interfaces;
    private CPUUID owner;
    private CPUUID mds;
    private String hostedByMds;
    private boolean management;
    private boolean logServer;
    private boolean logIndexer;
    private boolean primaryManagement;
    private boolean smartCenterBackup;
    private boolean integrityServer;
    private boolean epsRemotehelp;
    private String slimFwHardwareType;
    private String svnVersionName;
    private Integer optionPack;
    private String cpver;
    private EnumInstallationStatus cdmModule;
    private ArrayList<CpmiPortalSettings> portals;

    public String getSicName() {
        return sicName;
    }

    public void setSicName(String sicName) {
        this.sicName = sicName;
    }

    public String getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public CpmiNat getNat() {
        return nat;
    }

    public void setNat(CpmiNat nat) {
        this.nat = nat;
    }

    public ArrayList<CpmiOwned> getCertificates() {
        return certificates;
    }

    public void setCertificates(ArrayList<CpmiOwned> certificates) {
        this.certificates = certificates;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }

    public ArrayList<CpmiInterface> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(ArrayList<CpmiInterface> interfaces) {
        this.interfaces = interfaces;
    }

    public CPUUID getOwner() {
        return owner;
    }

    public void setOwner(CPUUID owner) {
        this.owner = owner;
    }

    public CPUUID getMds() {
        return mds;
    }

    public void setMds(CPUUID mds) {
        this.mds = mds;
    }

    public String getHostedByMds() {
        return hostedByMds;
    }

    public void setHostedByMds(String hostedByMds) {
        this.hostedByMds = hostedByMds;
    }

    public boolean isManagement() {
        return management;
    }

    public void setManagement(boolean management) {
        this.management = management;
    }

    public boolean isLogServer() {
        return logServer;
    }

    public void setLogServer(boolean logServer) {
        this.logServer = logServer;
    }

    public boolean isLogIndexer() {
        return logIndexer;
    }

    public void setLogIndexer(boolean logIndexer) {
        this.logIndexer = logIndexer;
    }

    public boolean isPrimaryManagement() {
        return primaryManagement;
    }

    public void setPrimaryManagement(boolean primaryManagement) {
        this.primaryManagement = primaryManagement;
    }

    public boolean isSmartCenterBackup() {
        return smartCenterBackup;
    }

    public void setSmartCenterBackup(boolean smartCenterBackup) {
        this.smartCenterBackup = smartCenterBackup;
    }

    public boolean isIntegrityServer() {
        return integrityServer;
    }

    public void setIntegrityServer(boolean integrityServer) {
        this.integrityServer = integrityServer;
    }

    public boolean isEpsRemotehelp() {
        return epsRemotehelp;
    }

    public void setEpsRemotehelp(boolean epsRemotehelp) {
        this.epsRemotehelp = epsRemotehelp;
    }

    public String getSlimFwHardwareType() {
        return slimFwHardwareType;
    }

    public void setSlimFwHardwareType(String slimFwHardwareType) {
        this.slimFwHardwareType = slimFwHardwareType;
    }

    public String getSvnVersionName() {
        return svnVersionName;
    }

    public void setSvnVersionName(String svnVersionName) {
        this.svnVersionName = svnVersionName;
    }

    public Integer getOptionPack() {
        return optionPack;
    }

    public void setOptionPack(Integer optionPack) {
        this.optionPack = optionPack;
    }

    public String getCpver() {
        return cpver;
    }

    public void setCpver(String cpver) {
        this.cpver = cpver;
    }

    public EnumInstallationStatus getCdmModule() {
        return cdmModule;
    }

    public void setCdmModule(EnumInstallationStatus cdmModule) {
        this.cdmModule = cdmModule;
    }

    public ArrayList<CpmiPortalSettings> getPortals() {
        return portals;
    }

    public void setPortals(ArrayList<CpmiPortalSettings> portals) {
        this.portals = portals;
    }
}
