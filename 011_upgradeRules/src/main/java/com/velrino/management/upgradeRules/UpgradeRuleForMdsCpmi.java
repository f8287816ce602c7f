/*
 * Upgrades CpmiMds objects. apply compares each object's SIC name with this machine's SIC name
 * from CpprodUtils to decide if it is the local object. A local object is first stored as a
 * partially upgraded object in the system domain. Its matching records are then deleted through
 * fwmSvc inside a temporary switch to the system domain. Last, on multi-domain servers, its IP is
 * replaced by an address read from the machine's network interfaces. Any other object takes the
 * IPv4 address from a change request in the UpgradeEnvironment whose machine name matches its own.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.coresvc.FwmSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.coresvc.ngm_api.SerializationContext;
import com.velrino.management.dle.queries.DleQueryParamBase;
import com.velrino.management.dle.queries.StringQueryParam;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.ChangeMachineIp;
import com.velrino.management.upgrade.objects.ChangeMachinesIpRequest;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.mdsclasses.dummy.CpmiMds;
import com.velrino.objects.mdsclasses.dummy.CpmiMdsProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

@Infrastructure
@RunAfter(types = CpmiMdsProperties.class)
public class UpgradeRuleForMdsCpmi implements UpgradeRule {
    /**
     * The collaborators below are set only through the public setters and stay null until then, so
     * all of them must be set before apply runs.
     */
    private PartiallyUpgradedUtils partiallyUpgradedUtils;
    private ObjectStoreSession objectStoreSession;
    private FwmSvc fwmSvc;
    private ServerConfiguration serverConfiguration;
    private UpgradeStatsUtils upgradeStatsUtils;

    /**
     * Built once at class initialization; every environment variable name, path part, query name,
     * query value and log or error text below is picked by its position here, so reordering
     * entries changes what each call site receives.
     */
    private static final String[] encodedStrings = {
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
            xorToString(toXorChars("")),
	    xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars(""))
    };

    /**
     * Both flows end in UPGRADE; the only other way out is an exception, for example
     * CpmGeneralException when the local SIC name can't be read.
     */
    @Override
    public UpgradeRuleAction apply(Object input, UpgradeEnvironment upgradeEnvironment) {
        // The local MDS object is kept as a partially upgraded object, deleted and its IP address is fixed;
        // for any other MDS object a requested IP change is applied.
        CpmiMds cpmiMds = (CpmiMds) input;
        if (isLocalCpmiMdsObject(cpmiMds)) { // local object flow
            // The copy is stored before the delete and before fixIpAddress changes the in-memory
            // IP.
            createPartiallyUpgradedCpmiMdsObject(cpmiMds);
            deleteLocalCpmiMdsObject(cpmiMds);
            fixIpAddress(cpmiMds);
        } else { // new MDS flow
            changeNonLocalIp(cpmiMds, upgradeEnvironment);
        }
        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Keeps the current IP when it is already a usable address of a listed interface; otherwise it
     * sets the first candidate IPv4 address and records it.
     */
    private void fixIpAddress(CpmiMds cpmiMds) {
        // On servers that are not multi-domain the IP is left untouched and no file is read.
        if(!serverConfiguration.isMultiDomain()){
            return;
        }
        // Take the machine's IPv4 address from the network interfaces listed in the file,
        // skipping addresses that also belong to a sub-interface.
        try {
            // The list path is the directory from the environment variable named by
            // encodedStrings[4], then encodedStrings[0], then encodedStrings[8], joined with
            // File.separator; a missing variable fails the cpassert.
            String baseDir = System.getenv(encodedStrings[4]);
            CpAssert.cpassert(baseDir != null, encodedStrings[5]);
            String nicListPath = baseDir + File.separator + encodedStrings[0] + File.separator + encodedStrings[8];
            // Empty means no candidate yet; the first non-sub-interface IPv4 address found, in
            // file line order, wins.
            String leadingIp = "";
            try (BufferedReader br = new BufferedReader(new FileReader(nicListPath))) {
                String nicWithIpName;
                while ((nicWithIpName = br.readLine()) != null) {
                    InetAddress nicIp = null;
                    // Each line of the file is taken as an interface name; names the JVM can't
                    // resolve are logged and skipped.
                    NetworkInterface nic = NetworkInterface.getByName(nicWithIpName);
                    if (nic == null) {
                        TdLog.error(encodedStrings[2], nicWithIpName);
                        continue;
                    }
                    Enumeration<NetworkInterface> subNics = nic.getSubInterfaces();
                    // A null enumeration is logged and that interface is skipped as a whole.
                    if (subNics == null) {
                        TdLog.error(encodedStrings[6], nic);
                        continue;
                    }
                    // collect the sub-interface IPs so that they are skipped below
                    Set<String> usedIps = new HashSet<>();
                    while (subNics.hasMoreElements()) {
                        NetworkInterface subNic = subNics.nextElement();
                        Enumeration<InetAddress> subAddrs = subNic.getInetAddresses();
                        while (subAddrs.hasMoreElements()) {
                            InetAddress subAddr = subAddrs.nextElement();
                            usedIps.add(subAddr.getHostAddress());
                            TdLog.info(encodedStrings[1], subAddr.getHostAddress(), subNic.getDisplayName());
                        }
                    }
                    Enumeration<InetAddress> addrs = nic.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        String ipAddr = addr.getHostAddress();
                        TdLog.info(encodedStrings[9], ipAddr);
                        // The parent's address list can also hold the addresses of its
                        // sub-interfaces, so those are excluded from both the candidate choice and
                        // the match check.
                        if (usedIps.contains(ipAddr)) {
                            TdLog.info(encodedStrings[7], ipAddr);
                        } else {
                            // Only IPv4 addresses become candidates, but an IPv6 address can still
                            // match the current IP on the next check.
                            if (leadingIp.isEmpty() && addr instanceof Inet4Address) {
                                leadingIp = ipAddr;
                            }
                            // A match ends the method at once, so no candidate found before it is
                            // applied. For example, with interfaces X (address A) and Y (address
                            // B) listed in that order and a current IP of B, A is recorded as
                            // leadingIp, B then matches, and nothing changes.
                            if (ipAddr.equals(cpmiMds.getIpaddr())) {
                                TdLog.info(encodedStrings[3]);
                                return;
                            }
                        }
                    }
                }
            }
            // If no line gave a candidate, the IP stays as it was and nothing is written.
            if (! leadingIp.isEmpty()) {
                TdLog.info(encodedStrings[12], cpmiMds.getIpaddr(), leadingIp);
                cpmiMds.setIpaddr(leadingIp);
                writeIpAddressToLeadingIP(leadingIp);
                // A failure while updating the statistics is only printed, so the new IP and the
                // written file still stand.
                try {
                    upgradeStatsUtils.changeIp(leadingIp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            TdLog.error(encodedStrings[11], e.getMessage());
            throw new CpmGeneralException(encodedStrings[10], null, encodedStrings[13] + e.getMessage());
        }
    }

    /**
     * Writes the address as one line, creating or overwriting the file. A failure to open it
     * becomes a CpmGeneralException, although the caller has already set the new IP on the object
     * by then.
     */
    private void writeIpAddressToLeadingIP(String ipAddr) {
        String baseDir = System.getenv(encodedStrings[14]);
        CpAssert.cpassert(baseDir != null, encodedStrings[17]);
        // encodedStrings[19] is appended directly to the base directory with no separator added.
        String leadingIpPath = baseDir + encodedStrings[19];
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(leadingIpPath);
            writer.println(ipAddr);
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            TdLog.error(encodedStrings[15], e.getMessage());
            throw new CpmGeneralException(encodedStrings[16], null, encodedStrings[18] + e.getMessage());
        } finally {
            // The writer is closed on both the success and the failure path; it is null only when
            // opening failed.
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Records the object under its id and canonical class name, scoped to the system domain only.
     */
    private void createPartiallyUpgradedCpmiMdsObject(CpmiMds cpmiMds) {
        Set<CPUUID> domainUUIDList = new HashSet<>();
        domainUUIDList.add(ObjectsConstants.Domains.SYSTEM_DOMAIN);

        partiallyUpgradedUtils.updatePartiallyUpgradedObject(cpmiMds.getObjId(), cpmiMds.getClass().getCanonicalName(), cpmiMds, domainUUIDList);
    }

    /**
     * A null SIC name on either side counts as not local; the comparison is exact and
     * case-sensitive.
     */
    private boolean isLocalCpmiMdsObject(CpmiMds cpmiMds) {
        String realMySicName = null;

        // get this machine's SIC name
        try {
            realMySicName = CpprodUtils.cpProdGetValue("", CpprodUtils.Question.MY_SIC_NAME);
        } catch (CpprodUtils.ValueNotFoundException e) {
            // Failing to read the local SIC name stops the whole rule instead of treating the
            // object as non-local.
            TdLog.error(encodedStrings[23]);
            throw new CpmGeneralException(encodedStrings[24], null, encodedStrings[25]);
        }

        if (realMySicName != null && cpmiMds.getSicName() != null && cpmiMds.getSicName().equals(realMySicName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes every object returned by the named query encodedStrings[34], run in the system
     * domain with two string parameters.
     */
    private void deleteLocalCpmiMdsObject(CpmiMds cpmiMds) {
        CPUUID currentDomainUid = null;
        try {
            // switchDomain returns the previous domain, which the finally block restores even on
            // an early return or an exception.
            currentDomainUid = objectStoreSession.switchDomain(ObjectsConstants.Domains.SYSTEM_DOMAIN);
            DleQueryParamBase dleQueryParam1 = new StringQueryParam(encodedStrings[29], encodedStrings[33]);
            DleQueryParamBase dleQueryParam2 = new StringQueryParam(encodedStrings[27], encodedStrings[36]);
            List<? extends DleQueryParamBase> dleQueryParams = Arrays.asList(dleQueryParam1, dleQueryParam2);

            List<String> cpmiMdsAsString = objectStoreSession.findFieldsResultsWithParamsArrayNamedQuery(encodedStrings[34], dleQueryParams.toArray(new DleQueryParamBase[0]));
            // No results is not an error: a warning is logged and the domain is still restored.
            if (cpmiMdsAsString == null || cpmiMdsAsString.size() == 0) {
                TdLog.warn(encodedStrings[28]);
                return;
            }

            for (String cpmiMdstring : cpmiMdsAsString) {
                // delete the object by its name
                CpmiMds cpmiMdsToDelete = SerializationContext.fromSetString(cpmiMdstring);

                try {
                    fwmSvc.deleteObject(encodedStrings[30], cpmiMdsToDelete.getName());
                } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException | ObjectDeletionException e) {
                    TdLog.error(encodedStrings[35], cpmiMdsToDelete.getObjId(), e.getMessage());
                    throw new CpmGeneralException(encodedStrings[32], null, encodedStrings[31]);
                }
            }
        }
        finally {
            if (currentDomainUid != null) {
                objectStoreSession.switchDomain(currentDomainUid);
            }
        }
    }

    /**
     * If the current Mds object is not the local one,
     * apply the requested change of its ip address, if there is one.
     */
    private void changeNonLocalIp(CpmiMds cpmiMds, UpgradeEnvironment upgradeEnvironment) {
        ChangeMachineIp changeMachineIp = getChangeIpRequest(cpmiMds.getName(), upgradeEnvironment);
        if (changeMachineIp != null) {
            // Only the IPv4 value of the request is applied.
            TdLog.info(encodedStrings[26], cpmiMds.getName(), cpmiMds.getIpaddr(), changeMachineIp.getNewIpAddress4());
            cpmiMds.setIpaddr(changeMachineIp.getNewIpAddress4());
        }
    }

    /**
     * Returns the first request whose name equals machineName exactly, so for duplicate names the
     * earlier entry wins; it returns null when there are no requests, the list is null or empty,
     * or no name matches.
     */
    private ChangeMachineIp getChangeIpRequest(String machineName, UpgradeEnvironment upgradeEnvironment) {
        final ChangeMachinesIpRequest changeMachinesIpRequest = upgradeEnvironment.getChangeIps();
        if (changeMachinesIpRequest == null) {
            TdLog.info(encodedStrings[20]);
            return null;
        }

        final List<ChangeMachineIp> changeMachineIpList = changeMachinesIpRequest.getChangeMachineIpList();
        if (CollectionUtils.isEmpty(changeMachineIpList)) {
            TdLog.info(encodedStrings[22]);
            return null;
        }

        for (ChangeMachineIp changeMachineIp : changeMachineIpList) {
            if (machineName.equals(changeMachineIp.getName())) {
                TdLog.info(encodedStrings[21], machineName);
                return changeMachineIp;
            }
        }

        return null;
    }

    @Override
    public Class<?> appliesTo() {
        return CpmiMds.class;
    }

    /**
     * Returns the same class as appliesTo.
     */
    public Class target() {
        return appliesTo();
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setFwmSvc(FwmSvc fwmSvc) {
        this.fwmSvc = fwmSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils) {
        this.upgradeStatsUtils = upgradeStatsUtils;
    }

    /**
     * Only a one-character input is changed here, by an XOR with 'W'; it is then passed to
     * xorToString like every other input.
     */
    private static char[] toXorChars(String input) {
	char[] chars = input.toCharArray();

	if (chars.length == 1) {
	    chars[0] ^= 'W';
	}

	return chars;
    }

    /**
     * Changes the given array in place, XOR-ing each character with a key that repeats every five
     * positions ('C', 'k', 'C', 'B', 'W'); for example, index 8 gives 8 % 5 = 3, so the key is
     * 'B'. The result is interned.
     */
    private static String xorToString(char[] input) {
	int n = input.length;

	for (int i = 0; i < n; i++) {
	    input[i] = (char) (input[i] ^ ((i % 5 == 0) ? 'C' : (i % 5 == 1) ? 'k' : (i % 5 == 2) ? 'C' : (i % 5 == 3) ? 'B' : 'W'));
	}

	return new String(input).intern();
    }
}
