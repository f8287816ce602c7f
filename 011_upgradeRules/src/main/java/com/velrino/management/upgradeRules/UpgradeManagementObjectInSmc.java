/*
 * Upgrade rule for host objects that rewrites the IPv4 address of management objects and their
 * interfaces during an upgrade. apply sorts each object. On a single-domain server in the SMC user
 * domain, a management or log-server object whose SIC name matches this machine's gets an address
 * read from the machine's own network interfaces, and other such objects take one from the
 * environment's change-IP request list. On a multi-domain server, objects flagged as SmartCenter
 * backup also take theirs from that list. Interface rewrites go through fixInterfaceAddress and
 * fixSingleInterface, which record each real change in the static ipChanges map, and the five
 * service setters must be called before apply.
 */
package com.velrino.management.upgradeRules;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ObjectNotFoundException;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.coresvc.ValidationException;
import com.velrino.management.coresvc.ngm_api.ActionCannotBeExecutedException;
import com.velrino.management.coresvc.ngm_api.EntityLockException;
import com.velrino.management.dlecommon.ngm_api.CpmiOwned;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.is.exceptions.CpmGeneralException;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.object_store.itf.ObjectStoreSession;
import com.velrino.management.objects_constants.ObjectsConstants.Domains;
import com.velrino.management.upgrade.anno.Infrastructure;
import com.velrino.management.upgrade.anno.RunBefore;
import com.velrino.management.upgrade.common.UpgradeStatsUtils;
import com.velrino.management.upgrade.itf.UpgradeRule;
import com.velrino.management.upgrade.itf.UpgradeRuleAction;
import com.velrino.management.upgrade.objects.ChangeMachineIp;
import com.velrino.management.upgrade.objects.ChangeMachinesIpRequest;
import com.velrino.management.upgrade.objects.UpgradeEnvironment;
import com.velrino.objects.classes.CpmiObjectCkpInt;
import com.velrino.objects.classes.dummy.CpmiHostCkp;
import com.velrino.objects.classes.dummy.CpmiInterface;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Declared to run before PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule, so that rule sees
 * the addresses already rewritten here.
 */
@Infrastructure
@RunBefore(types = PartiallyUpgradedCpmiObjectCkpIntForSystemDomainRule.class)
public class UpgradeManagementObjectInSmc implements UpgradeRule
{
    private static final CPLogger logger = new CPLogger(UpgradeManagementObjectInSmc.class);
    /**
     * Texts looked up by fixed index throughout the class, used as log and exception messages.
     * Index 10 is the path of the hidden-interface pattern file, and index 3 is the regular
     * expression used to cut a system-domain name.
     */
    private static final String[] messageTable = new String[] {
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")), xorDecode(toCharArray("")), xorDecode(toCharArray("")),
            xorDecode(toCharArray("")) };
    private static final String unusedText;
    /**
     * Shared by all instances: one entry per object id, holding the first source address and the
     * latest target address. This class only adds to or updates it.
     */
    static HashMap<CPUUID, IpChange> ipChanges;
    private ServerConfiguration serverConfiguration;
    private ObjectStoreSession objectStoreSession;
    /**
     * Stays null until storeObjIdIfNotLocal first adds an id, so getNonLocalManagementObjects can
     * return null.
     */
    private Set<CPUUID> nonLocalObjIds;
    private UpgradeStatsUtils upgradeStatsUtils;
    private ObjectCrudSvc objectCrudSvc;
    private DomainManagementSvc domainManagementSvc;

    static {
        ipChanges = new HashMap();
        unusedText = xorDecode(toCharArray(""));
    }

    public Set<CPUUID> getNonLocalManagementObjects()
    {
        return this.nonLocalObjIds;
    }

    /**
     * Always returns UPGRADE, so the object is kept whether or not an address changed. The cast
     * requires every object passed here to be a CpmiObjectCkpInt.
     */
    public UpgradeRuleAction apply(Object obj, UpgradeEnvironment context)
    {
        CpmiObjectCkpInt obj2 = (CpmiObjectCkpInt) obj;
        if (this.isRuleApplicableForCpmiObjectCkp(obj2, context))
        {
            // A match with this machine's SIC name means the real address can be read from the
            // local interfaces; any other object needs an explicit change request.
            if (this.isLocalCpmiObjectCkpManagementObject(obj2))
            {
                this.fixIpAddress(obj2);
            }
            else
            {
                changeNonLocalIp(obj2, context);
            }
        }
        else if (serverConfiguration.isMultiDomain()
                && obj2.isSmartCenterBackup())
        {
            String name = obj2.getName();
            TdLog.info(logger, messageTable[4], name);
            if (obj2.getDomainId().equals(Domains.SYSTEM_DOMAIN))
            {
                // String.split treats the separator as a regular expression, and only the part
                // before the first match is kept as the lookup name.
                name = name.split(messageTable[3])[0];
                TdLog.info(messageTable[5], name);
            }
            changeNonLocalIp(obj2, context, name);
        }
        return UpgradeRuleAction.UPGRADE;
    }

    private boolean isRuleApplicableForCpmiObjectCkp(CpmiObjectCkpInt obj, UpgradeEnvironment context)
    {
        // All three conditions must hold: not multi-domain, current domain is the SMC user domain,
        // and the object is a management or log server.
        if (!serverConfiguration.isMultiDomain()
                && context.getCurrDomain().equals(Domains.SMC_USER_DOMAIN)
                && (obj.isManagement() || obj.isLogServer()))
        {
            return true;
        }
        return false;
    }

    /**
     * Collects ids under the same domain conditions as isRuleApplicableForCpmiObjectCkp, but for
     * management objects only (not log servers) whose SIC name differs from this machine's.
     */
    private void storeObjIdIfNotLocal(CpmiObjectCkpInt obj, UpgradeEnvironment context)
    {
        if (!this.serverConfiguration.isMultiDomain())
        {
            if (context.getCurrDomain().equals(
                    Domains.SMC_USER_DOMAIN))
            {
                if (obj.isManagement())
                {
                    if (!this.isLocalCpmiObjectCkpManagementObject(obj))
                    {
                        if (this.nonLocalObjIds == null) {
                            this.nonLocalObjIds = new HashSet<CPUUID>();
                        }
                        this.nonLocalObjIds.add(obj.getObjId());
                    }
                }
            }
        }
    }

    /**
     * Reads the pattern file one line at a time into a set. A missing file is logged and yields an
     * empty set, so no interface is hidden; any other read error propagates to fixIpAddress.
     */
    private Set<String> retrieveHiddenInterfaces() throws IOException
    {
        Set<String> hiddenInterfaces = new HashSet<String>();
        String line2 = messageTable[11];
        try (BufferedReader reader2 = new BufferedReader(new FileReader(
                messageTable[10])))
        {
            while ((line2 = reader2.readLine()) != null)
            {
                if (line2.startsWith(""))
                {
                    TdLog.debug(messageTable[9], line2);
                }
                else
                {
                    TdLog.debug(messageTable[6], line2);
                    hiddenInterfaces.add(line2);
                }
            }
        }
        catch (FileNotFoundException e2)
        {
            e2.printStackTrace();
            TdLog.error(messageTable[7], messageTable[8]);
        }
        return hiddenInterfaces;
    }

    private boolean isHiddenInterface(String name, Set<String> hiddenInterfaces)
    {
        for (String hiddenInterface : hiddenInterfaces)
        {
            // wildcardMatch takes ? and * patterns, so a pattern such as eth* matches eth0 and
            // eth1. The first matching pattern ends the search.
            if (FilenameUtils.wildcardMatch(name, hiddenInterface))
            {
                TdLog.info(messageTable[25], name, hiddenInterface);
                return true;
            }
        }
        return false;
    }

    /**
     * Temporarily moves the shared session into the system domain to update the current MDS
     * network object. The value returned by the first switchDomain is passed back to switchDomain
     * on both the normal and the failure path, so the session is restored either way.
     */
    private void fixIpAddressOfCpNetworkObjectByCpmiObjectCkpInt(CpmiObjectCkpInt cpmiObject)
    {
        CPUUID systemDomainId = null;
        try
        {
            try
            {
                TdLog.info(messageTable[16]);
                systemDomainId = objectStoreSession.switchDomain(Domains.SYSTEM_DOMAIN);
                List<CPUUID> networkObjectIds = new ArrayList<>();

                CPUUID currentMdsId = domainManagementSvc.getCurrentMdsId();
                networkObjectIds.add(currentMdsId);
                // Only one id is requested, so more than one result is treated as an error.
                List<CpNetworkObject> networkObjects = objectCrudSvc.getObjectsByClassAndIds(CpNetworkObject.class,
                        networkObjectIds,
                        false);
                if (networkObjects.size() > 1)
                {
                    TdLog.error(messageTable[20]);
                    throw new CpmGeneralException(messageTable[17], null);
                }
                CpNetworkObject networkObject = networkObjects.get(0);
                if (networkObject == null)
                {
                    TdLog.error(messageTable[22], cpmiObject.getName());
                    throw new CpmGeneralException(messageTable[23],
                            null,
                            messageTable[18] + cpmiObject.getName());
                }
                TdLog.info(messageTable[24],
                        networkObject.getObjId(),
                        networkObject.getIpAddress4(),
                        cpmiObject.getIpaddr());
                // Copies the address already set on the host object, so this must run after
                // obj.setIpaddr in fixIpAddress.
                networkObject.setIpAddress4(cpmiObject.getIpaddr());
                objectCrudSvc.update(networkObject);
            }
            catch (ActionCannotBeExecutedException | ObjectNotFoundException
                    | EntityLockException | ValidationException e)
            {
                TdLog.error(messageTable[13], cpmiObject.getName(), e.getMessage());
                throw new CpmGeneralException(messageTable[14],
                        null,
                        messageTable[21] + cpmiObject.getName());
            }
        }
        catch (Throwable t)
        {
            // switch back to the previous domain before propagating the failure
            if (systemDomainId != null)
            {
                TdLog.info(messageTable[19]);
                objectStoreSession.switchDomain(systemDomainId);
            }
            throw t;
        }
        if (systemDomainId != null)
        {
            TdLog.info(messageTable[15]);
            objectStoreSession.switchDomain(systemDomainId);
        }
    }

    /**
     * Returns false only when the object's current address is found on a visible local interface;
     * in that case the address is kept and only a single interface is synced to it. In every other
     * case it returns true, even when no usable address was found.
     */
    public boolean fixIpAddress(CpmiObjectCkpInt obj)
    {
        boolean fixed;
        Set<String> hiddenInterfaces;
        try
        {
            hiddenInterfaces = retrieveHiddenInterfaces();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            TdLog.error(messageTable[39], e.getMessage());
            throw new CpmGeneralException(messageTable[33],
                    null,
                    messageTable[41] + e.getMessage());
        }

        String newIpAddress = "";
        try
        {
            // Walks every interface except hidden ones, remembering the first non-loopback IPv4
            // address as the fallback, and keeps scanning for an exact match with the stored
            // address.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface netInt = interfaces.nextElement();
                if (isHiddenInterface(netInt.getName(), hiddenInterfaces))
                {
                    TdLog.info(messageTable[35], netInt.getName());
                    continue;
                }
                Enumeration<InetAddress> addresses = netInt.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress address = addresses.nextElement();
                    String addr = address.getHostAddress();
                    if (newIpAddress.isEmpty() && address instanceof Inet4Address && !address.isLoopbackAddress())
                    {
                        newIpAddress = addr;
                    }
                    if (addr.equals(obj.getIpaddr()))
                    {
                        TdLog.info(messageTable[34]);
                        fixSingleInterface(obj, obj.getIpaddr());
                        return false;
                    }
                }
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
            TdLog.error(messageTable[38], e.getMessage());
            throw new CpmGeneralException(messageTable[40],
                    null,
                    messageTable[36] + e.getMessage());
        }
        if (!newIpAddress.isEmpty())
        {
            // The candidate may be replaced by the address the local host name resolves to.
            String chosenIp = chooseIp(newIpAddress);
            TdLog.info(messageTable[37],
                    obj.getObjId(),
                    obj.getIpaddr(),
                    chosenIp);
            // Interfaces are rewritten while obj still holds the old address, since
            // fixInterfaceAddress matches on the old value.
            fixInterfaceAddress(obj, obj.getIpaddr(), chosenIp);
            obj.setIpaddr(chosenIp);
            fixIpAddressOfCpNetworkObjectByCpmiObjectCkpInt(obj);
            try
            {
                // A failure here is only printed; the address change still counts as done.
                upgradeStatsUtils.changeIp(chosenIp);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
            fixed = true;
        }
        else
        {
            fixed = true;
            fixSingleInterface(obj, obj.getIpaddr());
        }
        return fixed;
    }

    private String chooseIp(String newIpAddress) {
        String hostIpAddress = "";
        String loopbackIp = InetAddress.getLoopbackAddress().getHostAddress();
        try
        {
            hostIpAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            TdLog.error(logger, messageTable[45], e);
        }
        TdLog.info(messageTable[43], hostIpAddress, newIpAddress);
        if (hostIpAddress == null || hostIpAddress.isEmpty() || hostIpAddress.equals(loopbackIp) || hostIpAddress.equals(newIpAddress))
        {
            return newIpAddress;
        }
        else
        {
            TdLog.info(messageTable[44], hostIpAddress, newIpAddress);
            return hostIpAddress;
        }
    }

    /**
     * With exactly one interface, that interface takes newip regardless of its old address.
     * Otherwise only interfaces whose address equals ipaddr are changed, and nothing changes when
     * the two addresses are equal. Any failure is logged and not thrown, so callers go on to set
     * the object address anyway.
     */
    public void fixInterfaceAddress(CpmiObjectCkpInt obj, String ipaddr, String newip)
    {
        try
        {
            if (fixSingleInterface(obj, newip))
            {
                return;
            }

            ArrayList<CpmiOwned> interfaces = (ArrayList<CpmiOwned>) (ArrayList) obj.getInterfaces();
            for (CpmiOwned owned : interfaces)
            {
                CpmiInterface inter = (CpmiInterface) (Object) owned;
                TdLog.info(logger, messageTable[30], inter.getOwnedName(), inter.getObjId(), inter.getIpaddr(), inter.getIpaddr6(), inter);
                if (inter.getIpaddr().equals(ipaddr) && !ipaddr.equals(newip))
                {
                    inter.setIpaddr(newip);
                    addChangedInter(obj.getObjId(), ipaddr, newip);
                    TdLog.info(logger, messageTable[31], inter.getOwnedName(), inter.getObjId());
                }
            }
        }
        catch (Throwable t)
        {
            TdLog.error(logger, messageTable[32], t);
        }
    }

    /**
     * Applies only when the object has exactly one interface; with zero or several it does nothing
     * and returns false. The change is recorded from the interface's own current address before
     * that address is overwritten.
     */
    private boolean fixSingleInterface(CpmiObjectCkpInt obj, String newip) {
        ArrayList interfaces = obj.getInterfaces();
        if (interfaces.size() == 1)
        {
            TdLog.info(logger,
                    messageTable[12],
                    obj.getObjId(),
                    newip);
            addChangedInter(obj.getObjId(),
                    ((CpmiInterface) interfaces.get(0)).getIpaddr(),
                    newip);
            ((CpmiInterface) interfaces.get(0)).setIpaddr(newip);
            return true;
        }
        return false;
    }

    /**
     * Equal addresses record nothing. A later change to an already recorded object keeps the first
     * source and replaces only the target: A to B, then B to C, is stored as A to C.
     */
    private void addChangedInter(CPUUID objId, String orgip, String newip)
    {
        if (orgip.equals(newip)) {return;}

        if (!ipChanges.containsKey(objId))
        {
            ipChanges.put(objId, new IpChange(orgip, newip));
        }
        else
        {
            TdLog.info(logger, messageTable[26], objId, orgip, newip);
            ipChanges.get(objId).setTargetIp(newip);
        }
    }

    /**
     * Reads this machine's SIC name from cpprod and fails hard when it is unavailable. A null name
     * on either side counts as not local.
     */
    private boolean isLocalCpmiObjectCkpManagementObject(CpmiObjectCkpInt obj)
    {
        boolean equal = false;
        String mySicName;
        try
        {
            mySicName = CpprodUtils.cpProdGetValue("",
                    CpprodUtils.Question.MY_SIC_NAME);
        }
        catch (CpprodUtils.ValueNotFoundException e)
        {
            TdLog.error(messageTable[28]);
            throw new CpmGeneralException(messageTable[29],
                    null,
                    messageTable[27]);
        }
        if (mySicName != null && obj.getSicName() != null)
        {
            if (obj.getSicName().equals(mySicName))
            {
                equal = true;
            }
        }
        return equal;
    }

    private void changeNonLocalIp(CpmiObjectCkpInt cpmiObject,
            UpgradeEnvironment environment)
    {
        changeNonLocalIp(cpmiObject, environment, null);
    }

    private void changeNonLocalIp(CpmiObjectCkpInt cpmiObject,
            UpgradeEnvironment environment, String managedName)
    {
        ChangeMachineIp changeRequest = null;
        // With no name given, the object's own name is used for the lookup.
        if (Strings.isNullOrEmpty(managedName)) {
            managedName = cpmiObject.getName();
        }
        changeRequest = getChangeIpRequest(managedName, environment);
        if (changeRequest != null)
        {
            TdLog.info(messageTable[42], cpmiObject.getName(),
                    cpmiObject.getIpaddr(),
                    changeRequest.getNewIpAddress4());
            fixInterfaceAddress(cpmiObject, cpmiObject.getIpaddr(),
                    changeRequest.getNewIpAddress4());
            cpmiObject.setIpaddr(changeRequest.getNewIpAddress4());
        }
        else
        {
            // Without a request the address stays, but a lone interface is still aligned with the
            // object's address.
            fixSingleInterface(cpmiObject, cpmiObject.getIpaddr());
        }
    }

    /**
     * Returns the first entry whose name matches exactly (case-sensitive), or null when there is
     * no request, the list is empty, or no entry matches.
     */
    public ChangeMachineIp getChangeIpRequest(String name, UpgradeEnvironment environment)
    {
        String machineName = name;
        ChangeMachineIp ret = null;
        ChangeMachinesIpRequest changeRequestIps = environment.getChangeIps();
        if (changeRequestIps == null)
        {
            TdLog.info(messageTable[0]);
            return ret;
        }
        List<ChangeMachineIp> changeIps = changeRequestIps.getChangeMachineIpList();
        if (CollectionUtils.isEmpty(changeIps))
        {
            TdLog.info(messageTable[1]);
            return ret;
        }
        for (ChangeMachineIp change : changeIps)
        {
            if (machineName.equals(change.getName()))
            {
                TdLog.info(messageTable[2], machineName);
                ret = change;
                break;
            }
        }
        return ret;
    }

    /**
     * Same class as appliesTo, which is the host object class.
     */
    public Class target()
    {
        return appliesTo();
    }

    @Override
    public Class<?> appliesTo()
    {
        return CpmiHostCkp.class;
    }

    public void setServerConfiguration(
            ServerConfiguration serverConfiguration)
    {
        this.serverConfiguration = serverConfiguration;
    }

    public void setObjectStoreSession(
            ObjectStoreSession objectStoreSession)
    {
        this.objectStoreSession = objectStoreSession;
    }

    public void setObjectCrudSvc(ObjectCrudSvc objectCrudSvc)
    {
        this.objectCrudSvc = objectCrudSvc;
    }

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc)
    {
        this.domainManagementSvc = domainManagementSvc;
    }

    public void setUpgradeStatsUtils(UpgradeStatsUtils upgradeStatsUtils)
    {
        this.upgradeStatsUtils = upgradeStatsUtils;
    }

    /**
     * An inner (non-static) class, so each instance is tied to the rule instance that created it.
     */
    public class IpChange
    {
        String sourceIp;
        String targetIp;

        public IpChange(String sourceIp, String targetIp)
        {
            this.sourceIp = sourceIp;
            this.targetIp = targetIp;
        }

        public String getSourceIp()
        {
            return sourceIp;
        }

        public void setSourceIp(String sourceIp)
        {
            this.sourceIp = sourceIp;
        }

        public String getTargetIp()
        {
            return targetIp;
        }

        public void setTargetIp(String targetIp)
        {
            this.targetIp = targetIp;
        }
    }

    /**
     * Flips the lowest bit of the only character when the input has length one; longer or empty
     * input passes through unchanged.
     */
    private static char[] toCharArray(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 1;
        }
        return chars;
    }

    private static String xorDecode(char[] encoded) {
        return decode(encoded, 5, 65, 1, 52, 82, 61);
    }

    // XORs each character with a key picked by its position modulo seed1
    private static String decode(char[] encoded, int seed1, int seed2, int seed3, int seed4, int seed5, int seed6) {
        char[] chars = encoded;
        char[] arrc = chars;
        int n = chars.length;
        int n2 = 0;
        while (n2 < n) {
            char c = arrc[n2];
            int n3 = n2 % seed1;
            // The key depends on the position modulo seed1. With seed1 5 as passed by xorDecode,
            // positions 0, 1 and 2 use seed6, seed5 and seed4, position 4 uses seed3, and position
            // 3 falls to seed2; for example, index 7 gives 7 % 5 = 2 and is XORed with seed4.
            c = (char)(n3 == 0 ? (int)c ^ seed6 : (n3 == 1 ? (int)c ^ seed5 : (n3 == 2 ? (int)c ^ seed4 : (n3 == seed1 - 1 ? (int)c ^ seed3 : (int)c ^ seed2))));
            // Writes back into the array that was passed in, so the caller's array is changed in
            // place.
            arrc[n2] = c;
            ++n2;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
