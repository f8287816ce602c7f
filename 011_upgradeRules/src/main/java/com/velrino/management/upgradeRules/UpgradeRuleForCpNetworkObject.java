/*
 * Checks each CpNetworkObject given to apply and decides whether it stands for the machine running
 * the upgrade. If it does, the rule replaces the stored data with local values. If not, it applies
 * an IP change requested in the upgrade environment. The local SIC name and the imported machine
 * state are fetched lazily and cached in fields, so one rule instance carries state from object to
 * object. On the local path the order is fixed: delete the object found by a named query, correct
 * the SIC name, then correct the IPv4 address from the host's interfaces and persist it to a file.
 * Collaborators arrive through setters and must be set before apply runs.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.infrastructure.utils.runtime.CpAssert;
import com.velrino.management.api.objects.profile_settings.MgmtApiProfileSettings;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectDeletionException;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunAfter;
import com.velrino.management.upgrade.base.itf.DomainMigrateSvcEx;
import com.velrino.management.upgrade.itf.MigrateExtraDataSvc;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.ChangeMachineIp;
import com.velrino.management.upgrade.objects.ChangeMachinesIpRequest;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.management.upgrade.objects.UpgradeMachineState;
import com.velrino.objects.mdsclasses.dummy.CpmiMds;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Called for each imported CpNetworkObject, and either:
 * 1. Deletes the local machine's object and fixes its SIC name and IP address.
 * 2. Otherwise applies a requested IP change to the remote machine.
 */
@RunAfter(types = {CpmiMds.class, MgmtApiProfileSettings.class})
@Infrastructure
public class UpgradeRuleForCpNetworkObject implements UpgradeRule {
    // Log and exception texts, used only by index below. Each entry is built once at class load by
    // passing a literal through toChars and then decode, and the result is interned.
    private static final String[] messages = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
    };

    // Collaborators set through the setters further down. Every call to apply reads
    // serverConfiguration, while the others are used only on the paths that need them.
    private PartiallyUpgradedUtils partiallyUpgradedUtils;
    private ObjectStoreSession objectStoreSession;
    private ObjectCrudSvc objectCrudSvc;
    private ServerConfiguration serverConfiguration;
    private MigrateExtraDataSvc migrateExtraDataSvc;
    private DomainMigrateSvcEx domainMigrateSvc;

    // Imported on the first local check and reused for every later object. It stays null until
    // then.
    private UpgradeMachineState upgradeMachineState;

    // Cached local SIC name. A null or empty value leaves the guard in apply open, so the lookup
    // is repeated on the next call.
    private String mySicName;

    @Override
    public Class<?> appliesTo() {
        return CpNetworkObject.class;
    }

    // Returns UPGRADE on every normal return, so the branches only change the object in place. The
    // SIC-name null check protects isLocalCpNetworkObject, whose fallback calls equals on that
    // name. On a log server the local branch runs for every object, with or without a SIC name,
    // and the remote-IP branch is never taken.
    public UpgradeRuleAction apply(Object o, UpgradeEnvironment environment) {
        CpNetworkObject networkObject = (CpNetworkObject) o;

        // get my SIC name, once
        if (Strings.isNullOrEmpty(mySicName)) {
            TdLog.info(messages[4]);
            mySicName = getMySicName();
        }

        // the local machine, or any machine on a log server, is deleted and fixed
        if ((networkObject.getSicName() != null && isLocalCpNetworkObject(networkObject, environment)) || serverConfiguration.isLogServer()) {
            // Runs first, so if it throws, neither fix is applied to the object.
            deleteLocalCpNetworkObject(networkObject);
            fixSicName(networkObject);      // in case the SIC name is not correct, overwrite it
            fixIpAddress(networkObject);    // in case the IP address is not correct, overwrite it
        } else {
            changeNonLocalIp(networkObject, environment);       // change IP of remote machine
        }

        return UpgradeRuleAction.UPGRADE;
    }

    /**
     * Overwrites the SIC name with ours when no domain is being migrated.
     */
    private void fixSicName(CpNetworkObject networkObject) {
        if (domainMigrateSvc.getDomainDuringMigrate() == null) {
            // running in global domain, validating SIC name
            if (!Strings.isNullOrEmpty(mySicName) && !mySicName.equals(networkObject.getSicName())) {
                TdLog.warn(messages[5], networkObject.getObjId(), networkObject.getSicName(), mySicName, mySicName);
                // Example: in a global run with stored name X and local name Y, the warning logs
                // both and the object ends with Y.
                networkObject.setSicName(mySicName);
            }
        }
    }

    /**
     * @param networkObject CpNetworkObject that represent machine
     * @return True if the given cpNetworkObject is about us.
     */
    private boolean isLocalCpNetworkObject(CpNetworkObject networkObject, UpgradeEnvironment environment) {

        // Imported from the root path of the environment on the first call only. Later calls reuse
        // the cached state even if a different environment is passed.
        if (upgradeMachineState == null) {
            // importing the machine state, once
            upgradeMachineState = (UpgradeMachineState) migrateExtraDataSvc.importExtraData(environment.getRootPath(), null, messages[7]);
            TdLog.info(messages[6]);
        }

        // The object-id comparison needs both a global run and a recorded id; if either is
        // missing, the SIC names decide. Precondition: the object's SIC name is non-null, which
        // apply checks before calling.
        if (domainMigrateSvc.getDomainDuringMigrate() == null && upgradeMachineState.getCurrentCpNetworkObjId() != null) {
            // running in global domain, compare objId
            return upgradeMachineState.getCurrentCpNetworkObjId().equals(networkObject.getObjId());
        }

        // otherwise, compare sic names.
        return networkObject.getSicName().equals(mySicName);
    }

    private String getMySicName() {
        try {
            // A missing product value is logged and turned into CpmGeneralException, which
            // propagates out of apply for the current object.
            return CpprodUtils.cpProdGetValue("", CpprodUtils.Question.MY_SIC_NAME);
        } catch (CpprodUtils.ValueNotFoundException ex) {
            TdLog.error(messages[8]);
            throw new CpmGeneralException(messages[10], null, messages[9]);
        }
    }

    private void deleteLocalCpNetworkObject(CpNetworkObject networkObject) {

        // The id to delete comes from a named query, not from the passed object. A null result
        // only logs a warning and lets both fixes run.
        CPUUID leadingMdsObjId = (CPUUID) objectStoreSession.findFieldSingleResultNamedQuery(messages[31]);
        if (leadingMdsObjId == null) {
            // nothing to delete
            TdLog.warn(messages[32]);
            return;
        }
        try {
            // Any of the five listed failures is logged with the id and rethrown as
            // CpmGeneralException, so fixSicName and fixIpAddress do not run.
            objectCrudSvc.delete(CpNetworkObject.class, leadingMdsObjId);
        } catch (ObjectNotFoundException | ValidationException | EntityLockException | ActionCannotBeExecutedException | ObjectDeletionException e) {
            e.printStackTrace();
            TdLog.error(messages[33], leadingMdsObjId, e.getMessage());
            throw new CpmGeneralException(messages[35], null, messages[34]);
        }
    }

    // Registers the object as partially upgraded with a one-element domain set holding only the
    // system domain. The object's canonical class name is passed as its type.
    private void createPartiallyUpgradedCpNetworkObject(CpNetworkObject networkObject) {
        // creating the partiallyUpgraded CpNetworkObject
        Set domainIdentifiers = new HashSet<>();
        domainIdentifiers.add(ObjectsConstants.Domains.SYSTEM_DOMAIN);
        partiallyUpgradedUtils.updatePartiallyUpgradedObject(networkObject.getObjId(), networkObject.getClass().getCanonicalName(), networkObject, domainIdentifiers);
    }

    /**
     * On a multi-domain server, scans the listed interfaces and, unless the current IP address is one of their
     * addresses (sub-interface addresses excluded), sets it to the first such address and writes it to disk.
     */
    private void fixIpAddress(CpNetworkObject networkObject) {
        // Servers that are not multi-domain keep the address as imported.
        if (!serverConfiguration.isMultiDomain()) {
            return;
        }

        try {
            String baseDir = System.getenv(messages[18]);
            CpAssert.cpassert(baseDir != null, messages[22]);
            // The interfaces file path is the base directory from an environment variable plus two
            // fixed segments joined with the platform separator.
            String interfacesFileName = baseDir + File.separator + messages[25]
                    + File.separator + messages[29];
            BufferedReader reader = new BufferedReader(new FileReader(interfacesFileName));



            String line;
            // Holds the first IPv4 address, across all listed interfaces in file order, that is
            // not a sub-interface address of its own interface. It stays empty if no such address
            // exists.
            String firstInterface = "";
            // Each line of the file is taken as an interface name. Names that NetworkInterface
            // cannot resolve are logged and skipped.
            while ((line = reader.readLine()) != null) {
                NetworkInterface eth0 = NetworkInterface.getByName(line);
                if (eth0 == null) {
                    TdLog.error(messages[23], line);
                    continue;
                }
                Enumeration subInterfaces = eth0.getSubInterfaces();
                if (subInterfaces == null) {
                    TdLog.error(messages[27], eth0);
                    continue;
                }

                // Rebuilt for each listed interface, so only that interface's own sub-interface
                // addresses are excluded.
                Set<String> addresses = new HashSet<>();

                // collecting the addresses of all sub-interfaces
                while (subInterfaces.hasMoreElements()) {
                    NetworkInterface subInterface = (NetworkInterface) subInterfaces.nextElement();

                    // getting all IPs of this interface
                    Enumeration inetAddresses = subInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress address = (InetAddress) inetAddresses.nextElement();
                        addresses.add(address.getHostAddress());
                        TdLog.info(messages[21], address.getHostAddress(), subInterface.getDisplayName());
                    }
                }

                // Example: the interface lists IPv4 A, IPv6 B and C, where C also belongs to a
                // sub-interface, and the object holds D. A becomes firstInterface, B is not IPv4,
                // C is logged as excluded, and nothing matches D, so A is stored afterwards. Had
                // the object held A, the method would return here with no change and no file
                // write.
                Enumeration<InetAddress> inetAddresses = eth0.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    String hostAddress = inetAddress.getHostAddress();
                    TdLog.info(messages[24], hostAddress);
                    if (!addresses.contains(hostAddress)) {
                        if (firstInterface.isEmpty() && inetAddress instanceof Inet4Address) {
                            firstInterface = hostAddress;
                        }
                        if (hostAddress.equals(networkObject.getIpAddress4())) {
                            TdLog.info(messages[28]);
                            return;
                        }
                    } else {
                        TdLog.info(messages[17], hostAddress);
                    }
                }
            }

            // the current IP address is not local, use the first IPv4 address that is not a sub-interface address
            if (!firstInterface.isEmpty()) {
                TdLog.info(messages[20], networkObject.getIpAddress4(), firstInterface);
                networkObject.setIpAddress4(firstInterface);
                // write it to disk
                writeIpAddressToLeadingIP(firstInterface);
            }

        } catch (IOException e) {
            e.printStackTrace();
            TdLog.error(messages[26], e.getMessage());
            throw new CpmGeneralException(messages[30], null, messages[19] + e.getMessage());
        }
    }

    private void writeIpAddressToLeadingIP(String firstInterface) {
        String baseDir = System.getenv(messages[13]);
        CpAssert.cpassert(baseDir != null, messages[12]);
        // Unlike the interfaces path, the file name is appended to the base directory with no
        // separator added here.
        String leadingIpFile = baseDir + messages[16];
        PrintWriter writer = null;
        try {
            // PrintWriter creates the file or truncates an existing one, so the file ends up
            // holding just this address and a line separator.
            writer = new PrintWriter(leadingIpFile);
            writer.println(firstInterface);
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            TdLog.error(messages[15], e.getMessage());
            throw new CpmGeneralException(messages[11], null, messages[14] + e.getMessage());
        } finally {
            // Closed in finally whether the write succeeded or threw.
            if (writer != null) {
                writer.close();
            }
        }
    }

    private void changeNonLocalIp(CpNetworkObject networkObject, UpgradeEnvironment environment) {

        // look up a requested IP change for this machine
        ChangeMachineIp changeMachineIpRequest = getChangeIpRequest(networkObject.getName(), environment);

        // Only the IPv4 address is replaced. Without a matching request the object keeps its
        // imported address.
        if (changeMachineIpRequest != null) {
            TdLog.info(messages[3], networkObject.getName(), networkObject.getIpAddress4(), changeMachineIpRequest.getNewIpAddress4());
            networkObject.setIpAddress4(changeMachineIpRequest.getNewIpAddress4());
        }
    }

    // Returns null when the environment has no request, its list is null or empty, or no entry
    // matches the name.
    private ChangeMachineIp getChangeIpRequest(String name, UpgradeEnvironment environment) {
        ChangeMachinesIpRequest changeIps = environment.getChangeIps();

        if (changeIps == null) {
            TdLog.info(messages[2]);
            return null;
        }

        List<ChangeMachineIp> changeMachineIps = changeIps.getChangeMachineIpList();
        if (CollectionUtils.isEmpty(changeMachineIps)) {
            TdLog.info(messages[1]);
            return null;
        }

        // Names are compared with String.equals, so case matters, and with duplicate names the
        // first entry wins.
        for (ChangeMachineIp changeMachineIp : changeMachineIps) {
            if (name.equals(changeMachineIp.getName())) {
                TdLog.info(messages[0], name);
                return changeMachineIp;
            }
        }

        return null;
    }

    // Reports the same class as appliesTo.
    public Class target() {
        return appliesTo();
    }

    public void setPartiallyUpgradedUtils(PartiallyUpgradedUtils partiallyUpgradedUtils) {
        this.partiallyUpgradedUtils = partiallyUpgradedUtils;
    }

    public void setObjectStoreSession(ObjectStoreSession objectStoreSession) {
        this.objectStoreSession = objectStoreSession;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc) {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    public void setMigrateExtraDataSvc(MigrateExtraDataSvc migrateExtraDataSvc) {
        this.migrateExtraDataSvc = migrateExtraDataSvc;
    }

    public void setDomainMigrateSvcEx(DomainMigrateSvcEx domainMigrateSvc) {
        this.domainMigrateSvc = domainMigrateSvc;
    }

    // A literal of exactly one character has that character XORed with 0x76 before decode runs;
    // longer or empty literals pass through unchanged. toCharArray returns a fresh array, so
    // decode may overwrite it.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x76;
        }
        return chars;
    }

    // XORs each character with a key repeating every five positions
    private static String decode(char[] chars) {
        // Example: index 7 gives 7 % 5 = 2 and key 67, and index 5 wraps back to key 43. A
        // one-character literal is XORed with 0x76 in toChars and then with 43 here.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned, so equal entries share one String instance.
        return new String(chars).intern();
    }
}
