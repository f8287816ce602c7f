/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.objects.classes.dummy;

import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.dlecommon.ngm_api.VisualisedCheckPointObject;
import com.velrino.objects.classes.CpmiGtpServiceInt;

/** A GTP service. */
public class CpmiGtpServices extends VisualisedCheckPointObject implements CpmiGtpServiceInt {
    private String type;
    private String port;
    private boolean mobilityManagement;
    private boolean etmEnabled;
    private boolean updatedBySd;
    private CPUUID protoType;
    private boolean reloadProof;
    private boolean hasDetect;
    private CPUUID protocolUuid;
    private String imsi;
    private boolean imsiAny;
    private CPUUID apnObj;
    private boolean apnAny;
    private int selMode;
    private boolean selModeAny;
    private boolean staticEua;
    private boolean includeInAny;
    private boolean dataPacket;
    private boolean signalingPacket;
    private int weight;
    private String msIsdn;
    private boolean msIsdnAny;
    private int timeout;
    private CPUUID ldapGrp;
    private boolean ldapAny;
    private boolean ldapByImsi;
    private boolean intraTunnel;
    private boolean intraTunnelLogField;
    private String strippedInformationElements;
    private boolean accelerate;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean isMobilityManagement() {
        return mobilityManagement;
    }

    public void setMobilityManagement(boolean mobilityManagement) {
        this.mobilityManagement = mobilityManagement;
    }

    public boolean isEtmEnabled() {
        return etmEnabled;
    }

    public void setEtmEnabled(boolean etmEnabled) {
        this.etmEnabled = etmEnabled;
    }

    public boolean isUpdatedBySd() {
        return updatedBySd;
    }

    public void setUpdatedBySd(boolean updatedBySd) {
        this.updatedBySd = updatedBySd;
    }

    public CPUUID getProtoType() {
        return protoType;
    }

    public void setProtoType(CPUUID protoType) {
        this.protoType = protoType;
    }

    public boolean isReloadProof() {
        return reloadProof;
    }

    public void setReloadProof(boolean reloadProof) {
        this.reloadProof = reloadProof;
    }

    public boolean isHasDetect() {
        return hasDetect;
    }

    public void setHasDetect(boolean hasDetect) {
        this.hasDetect = hasDetect;
    }

    public CPUUID getProtocolUuid() {
        return protocolUuid;
    }

    public void setProtocolUuid(CPUUID protocolUuid) {
        this.protocolUuid = protocolUuid;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public boolean isImsiAny() {
        return imsiAny;
    }

    public void setImsiAny(boolean imsiAny) {
        this.imsiAny = imsiAny;
    }

    public CPUUID getApnObj() {
        return apnObj;
    }

    public void setApnObj(CPUUID apnObj) {
        this.apnObj = apnObj;
    }

    public boolean isApnAny() {
        return apnAny;
    }

    public void setApnAny(boolean apnAny) {
        this.apnAny = apnAny;
    }

    public int getSelMode() {
        return selMode;
    }

    public void setSelMode(int selMode) {
        this.selMode = selMode;
    }

    public boolean isSelModeAny() {
        return selModeAny;
    }

    public void setSelModeAny(boolean selModeAny) {
        this.selModeAny = selModeAny;
    }

    public boolean isStaticEua() {
        return staticEua;
    }

    public void setStaticEua(boolean staticEua) {
        this.staticEua = staticEua;
    }

    public boolean isIncludeInAny() {
        return includeInAny;
    }

    public void setIncludeInAny(boolean includeInAny) {
        this.includeInAny = includeInAny;
    }

    public boolean isDataPacket() {
        return dataPacket;
    }

    public void setDataPacket(boolean dataPacket) {
        this.dataPacket = dataPacket;
    }

    public boolean isSignalingPacket() {
        return signalingPacket;
    }

    public void setSignalingPacket(boolean signalingPacket) {
        this.signalingPacket = signalingPacket;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getMsIsdn() {
        return msIsdn;
    }

    public void setMsIsdn(String msIsdn) {
        this.msIsdn = msIsdn;
    }

    public boolean isMsIsdnAny() {
        return msIsdnAny;
    }

    public void setMsIsdnAny(boolean msIsdnAny) {
        this.msIsdnAny = msIsdnAny;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public CPUUID getLdapGrp() {
        return ldapGrp;
    }

    public void setLdapGrp(CPUUID ldapGrp) {
        this.ldapGrp = ldapGrp;
    }

    public boolean isLdapAny() {
        return ldapAny;
    }

    public void setLdapAny(boolean ldapAny) {
        this.ldapAny = ldapAny;
    }

    public boolean isLdapByImsi() {
        return ldapByImsi;
    }

    public void setLdapByImsi(boolean ldapByImsi) {
        this.ldapByImsi = ldapByImsi;
    }

    public boolean isIntraTunnel() {
        return intraTunnel;
    }

    public void setIntraTunnel(boolean intraTunnel) {
        this.intraTunnel = intraTunnel;
    }

    public boolean isIntraTunnelLogField() {
        return intraTunnelLogField;
    }

    public void setIntraTunnelLogField(boolean intraTunnelLogField) {
        this.intraTunnelLogField = intraTunnelLogField;
    }

    public String getStrippedInformationElements() {
        return strippedInformationElements;
    }

    public void setStrippedInformationElements(String strippedInformationElements) {
        this.strippedInformationElements = strippedInformationElements;
    }

    public boolean isAccelerate() {
        return accelerate;
    }

    public void setAccelerate(boolean accelerate) {
        this.accelerate = accelerate;
    }
}
