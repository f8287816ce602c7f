/*
 * Checks and repairs the SIC certificates of management servers by running external commands and
 * copying certificate files. For the active server, fixSicCertificateOnActive reads the SIC path
 * through CpprodUtils and asks shouldFixCertificateCrlDp whether a fix is needed. If the check
 * command exits nonzero, it runs a CA renewal command built from the CA address, SMC address and
 * UUID. The standby path does the same check, then calls renewSicCertificate, which runs a renewal
 * command, may attempt recovery on the active server, and copies the resulting certificate into
 * the SIC path. All log texts, command names, arguments and file names are read from the static
 * messages table, and commandExecResult holds the outcome of the latest executeShellCommand call.
 */
package com.velrino.management.upgrade.ngmImport;

import com.velrino.infrastructure.logging.CPLogger;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.infrastructure.types.CPUUID;
import com.velrino.management.coresvc.ObjectCrudSvc;
import com.velrino.management.coresvc.ServerConfiguration;
import com.velrino.management.is.cpprod.CpprodUtils;
import com.velrino.management.mgmt_blade.coresvc.DomainManagementSvc;
import com.velrino.management.mgmt_blade.objects.CpNetworkObject;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.CpridUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.aspectj.util.FileUtil;

public class FixSicCertificateFqdnSvcImpl implements FixSicCertificateFqdnSvc {

    /**
     * Shared string table read by index everywhere in the class; each entry is built once at class
     * initialization by passing a literal through xorStringToChars and then decodeChars, which
     * interns the result. Each method reads its own block of indices, for example 0 to 4 in
     * executeShellCommand, 36 to 39 in fixSicCertificateOnStandby and 65 to 76 in
     * shouldFixCertificateCrlDp, so a new text needs a new entry at an index no other method uses.
     */
    private static final String[] messages = new String[]{
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")), decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars("")),
            decodeChars(xorStringToChars(""))};

    private static final CPLogger logger = new CPLogger(FixSicCertificateFqdnSvcImpl.class);

    private MultiSiteNewUpgradeSvc multiSiteNewUpgradeSvc;
    private ServerConfiguration serverConfiguration;
    /**
     * Must be injected through setDomainManagementSvc before
     * renewCaCertificateFqdnAndCrlDpInMdsToSmc runs, because that method dereferences it without a
     * null check.
     */
    private DomainManagementSvc domainManagementSvc;
    private ObjectCrudSvc objectCrudSvc;

    /**
     * Replaced on every executeShellCommand call, so after a sequence of commands it holds only
     * the last one's output and exit code; instances that run commands concurrently overwrite each
     * other's value.
     */
    protected CommandExec.CommandExecResult commandExecResult;

    public void setMultiSiteNewUpgradeSvc(MultiSiteNewUpgradeSvc multiSiteNewUpgradeSvc) {
        this.multiSiteNewUpgradeSvc = multiSiteNewUpgradeSvc;
    }

    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    @Override
    public void fixSicCertificateOnActive(CPUUID cpuuid, String activeIp, boolean testCase) {
        String sicPathThisServer;
        try {
            sicPathThisServer = CpprodUtils.cpProdGetValue(activeIp, CpprodUtils.Question.MY_SIC_PATH).replaceAll("", "");
        } catch (CpprodUtils.ValueNotFoundException e) {
            TdLog.error(logger, messages[93]);
            throw new RuntimeException(messages[96]);
        }
        // A null cpuuid makes the check return false without running any command, so the server is
        // logged as not needing a fix.
        if (shouldFixCertificateCrlDp(cpuuid, sicPathThisServer)) {
            TdLog.info(logger, messages[95], sicPathThisServer);
            renewCaCertificateFqdnAndCrlDp(cpuuid, activeIp, testCase);
        } else {
            TdLog.info(logger, messages[94], sicPathThisServer);
        }
    }

    @Override
    public void fixSicCertificateOnStandby(CPUUID cpuuid, String standbyIp) {
        // Passing a null activeIp turns off both recovery attempts in renewSicCertificate, since
        // that method requires a non-empty activeIp before trying them.
        fixSicCertificateOnStandby(cpuuid, standbyIp, null);
    }

    @Override
    public void fixSicCertificateOnStandby(CPUUID cpuuid, String standbyIp, String activeIp) {
        String sicPathStandby;
        try {
            sicPathStandby = CpprodUtils.cpProdGetValue(standbyIp, CpprodUtils.Question.MY_SIC_PATH).replaceAll("", "");
        } catch (CpprodUtils.ValueNotFoundException e) {
            TdLog.error(logger, messages[36]);
            throw new RuntimeException(messages[37]);
        }
        // Order matters: the SIC path read above is both the argument of the check and the copy
        // destination used by renewSicCertificate.
        if (shouldFixCertificateCrlDp(cpuuid, sicPathStandby)) {
            TdLog.info(logger, messages[39], sicPathStandby);
            renewSicCertificate(sicPathStandby, standbyIp, activeIp);
        } else {
            TdLog.info(logger, messages[38], sicPathStandby);
        }
    }

    @Override
    public void renewCaCertificateFqdnAndCrlDpInMdsToSmc() {
        TdLog.info(logger, messages[82]);
        String expectKeyLocation = CpprodUtils.getCpDir();

        // Stops before any lookup or command runs when CpprodUtils cannot supply the CP directory.
        if (expectKeyLocation == null || expectKeyLocation.isEmpty()) {
            TdLog.error(logger, messages[77]);
            throw new RuntimeException(messages[79]);
        }

        CpNetworkObject smcObject = domainManagementSvc.getCpNetworkObject(domainManagementSvc.getCurrentMdsId());

        TdLog.info(logger, messages[85], smcObject);
        String arguments = String.format(messages[78], expectKeyLocation, smcObject.getName());
        TdLog.info(logger, messages[83], arguments);

        Map<String, String> environment = null;
        CommandLine cmdLine = new CommandLine(messages[81]);
        // With handleQuoting false, the formatted argument string is passed unchanged as a single
        // argument after messages[84], instead of being quoted or split.
        cmdLine.addArguments(new String[]{messages[84], arguments}, false);

        DefaultExecutor executor = new DefaultExecutor();
        try {
            // A null environment makes commons-exec inherit this process's environment. By default
            // DefaultExecutor treats any nonzero exit as an ExecuteException, which is an
            // IOException, so a failing command ends up in this catch as well.
            executor.execute(cmdLine, environment);
        } catch (IOException e) {
            TdLog.error(logger, e, messages[80], e);
        }
    }

    /**
     * Queries the CA address from the active server with a two-key cpprod lookup, picks the SMC
     * address, builds the argument string, and runs it through the program named by messages[119].
     * A failed or empty CA lookup always throws, while a failed command throws only for a local
     * run.
     */
    private void renewCaCertificateFqdnAndCrlDp(CPUUID cpuuid, String activeIp, boolean testCase) {
        TdLog.info(logger, messages[105]);
        String caIp;
        try {
            caIp = CpprodUtils.cpProdGetValue(activeIp, new String[]{messages[120],messages[109]});
        } catch (CpprodUtils.ValueNotFoundException e) {
            TdLog.error(logger, messages[113]);
            throw new RuntimeException(messages[114] + e.getCause());
        }

        if (caIp == null || caIp.isEmpty()) {
            TdLog.error(logger, messages[111]);
            throw new RuntimeException(messages[121]);
        }

        String smcIp;
        if (activeIp == null || activeIp.isEmpty()) {
            smcIp = System.getenv(messages[122]);

            if (smcIp == null || smcIp.isEmpty()) {
                TdLog.error(logger, messages[100]);
                throw new RuntimeException(messages[107]);
            }
        } else {
            smcIp = activeIp;
        }

        String expectKeyLocation = System.getenv(messages[101]);
        String arguments = messages[104] + expectKeyLocation + messages[118] + activeIp + messages[115];

        // Both formats receive the same four values in the same order: the prefix built above,
        // caIp, smcIp and the UUID text. Only the template differs between the test and normal
        // runs.
        if (testCase) {
            TdLog.info(logger, messages[102]);
            arguments = String.format(messages[110], arguments, caIp, smcIp, cpuuid.toString());
        } else {
            arguments = String.format(messages[106], arguments, caIp, smcIp, cpuuid.toString());
        }

        TdLog.info(logger, messages[116], arguments);

        Map<String, String> environment = null;
        CommandLine cmdLine = new CommandLine(messages[119]);
        cmdLine.addArguments(new String[]{messages[108], arguments}, false);

        DefaultExecutor executor = new DefaultExecutor();
        try {
            executor.execute(cmdLine, environment);
        } catch (IOException e) {
            // An empty activeIp means the command ran for this machine, so failure is fatal. With
            // a remote active server the failure is only logged and the caller continues.
            if (activeIp == null || activeIp.isEmpty()) {
                TdLog.error(logger, messages[117], arguments, e);
                throw new RuntimeException(messages[112] + arguments, e);
            } else {
                TdLog.error(logger, messages[103]);
            }
        }
    }

    /**
     * Looks up the CA address on the standby, runs the renewal command, tries recovery on the
     * active server if that fails, and finally copies the certificate file, if it exists, into the
     * standby's SIC path.
     */
    private void renewSicCertificate(String sicPathStandby, String standbyIp, String activeIp) {
        String caIp;
        try {
            caIp = CpprodUtils.cpProdGetValue(standbyIp, new String[]{messages[56],messages[54]});
        } catch (CpprodUtils.ValueNotFoundException e) {
            TdLog.error(logger, messages[40]);
            throw new RuntimeException(messages[43] + e.getCause());
        }

        if (caIp == null || caIp.isEmpty()) {
            TdLog.error(logger, messages[60]);
            throw new RuntimeException(messages[46]);
        }

        String expectKeyLocation = System.getenv(messages[45]);
        // Only when standbyIp is empty, an existing file at this location under the environment
        // directory is deleted before the command runs. With a standby address it is left in
        // place.
        if (standbyIp == null || standbyIp.isEmpty()) {
            File expectKeyFile = new File(expectKeyLocation + File.separator + messages[49] + File.separator + messages[47]);
            if (expectKeyFile.exists()) {
                TdLog.info(logger, messages[55], expectKeyFile.getAbsolutePath());
                expectKeyFile.delete();
            }
        }

        String arguments = messages[64] + expectKeyLocation + messages[61] + standbyIp + messages[62];
        String command = messages[51] + arguments + caIp + messages[53];

        TdLog.info(logger, messages[44], command);

        Map<String, String> environment = null;
        CommandLine cmdLine = new CommandLine(messages[41]);
        cmdLine.addArguments(new String[]{messages[48], command}, false);

        DefaultExecutor executor = new DefaultExecutor();

        try {
            executor.execute(cmdLine, environment);
        } catch (IOException e) {
            // The || short-circuits, so tryFixingInvalidCert runs only when
            // tryRetrievingCAServerConnection returns false, and neither runs without a non-empty
            // activeIp. Despite its name, the flag is true when one of the recovery paths reports
            // success.
            boolean failGettingCertFromCaServer = (activeIp != null && !activeIp.isEmpty()) && (tryRetrievingCAServerConnection(cmdLine, environment, activeIp) ||
                    tryFixingInvalidCert(command, standbyIp, activeIp));

            if(failGettingCertFromCaServer) {
                TdLog.info(logger, messages[63]);
            }
            else {
                // Without a successful recovery, the error is rethrown only for an empty
                // standbyIp, meaning a local run. For a named standby it is logged and execution
                // falls through to the copy step.
                if (standbyIp == null || standbyIp.isEmpty()) {
                    TdLog.error(logger, messages[57], command, e, activeIp);
                    throw new RuntimeException(messages[50] + command, e);
                } else {
                    TdLog.error(logger, messages[59]);
                }
            }
        }

        // The source path joins caIp and a file name, and the copy runs after every outcome that
        // did not throw above. If the file is missing, nothing is copied and nothing is logged. A
        // failed copy is logged but not rethrown.
        File sicCert = new File(caIp + File.separator + messages[42]);
        File sicPathDestination = new File(sicPathStandby);
        if (sicCert.exists()) {
            try {
                FileUtil.copyFile(sicCert, sicPathDestination);
                TdLog.info(logger, messages[58], sicCert.getAbsolutePath(), sicPathDestination.getAbsolutePath());
            } catch (IOException e) {
                TdLog.error(logger, messages[52], sicPathDestination.getAbsolutePath(), sicCert.getAbsolutePath());
            }
        }
    }

    @Override
    public void copyNewCertificateFile(String standbyIp) {

        String caIp;
        try {
            caIp = CpprodUtils.cpProdGetValue(standbyIp, new String[]{messages[8], messages[11]});
        } catch (CpprodUtils.ValueNotFoundException e) {
            TdLog.error(logger, messages[12]);
            throw new RuntimeException(messages[15] + e.getCause());
        }

        if (caIp == null || caIp.isEmpty()) {
            TdLog.error(logger, messages[9]);
            throw new RuntimeException(messages[17]);
        }

        String sicPathStandby;
        try {
            sicPathStandby = CpprodUtils.cpProdGetValue(standbyIp, CpprodUtils.Question.MY_SIC_PATH).replaceAll("", "");
        } catch (CpprodUtils.ValueNotFoundException e) {
            TdLog.error(logger, messages[14]);
            throw new RuntimeException(messages[16]);
        }

        File sicCert = new File(caIp + File.separator + messages[13]);
        File sicPathDestination = new File(sicPathStandby);

        if (sicCert.exists()) {
            try {
                FileUtil.copyFile(sicCert, sicPathDestination);
                TdLog.info(logger, messages[10], sicCert.getAbsolutePath(), sicPathDestination.getAbsolutePath());
            } catch (IOException e) {
                TdLog.error(logger, messages[7], sicPathDestination.getAbsolutePath(), sicCert.getAbsolutePath());
            }
        }
    }

    public void setDomainManagementSvc(DomainManagementSvc domainManagementSvc) {
        this.domainManagementSvc = domainManagementSvc;
    }

    @Override
    public boolean shouldFixCertificateCrlDp(CPUUID cpuuid, String sicPath) {
        if (cpuuid == null) {
            TdLog.info(logger, messages[75], cpuuid == null? messages[66]:cpuuid);
            return false;
        }
        StringBuilder builder = new StringBuilder();
        String commandToExecute = builder.append(messages[68]).append(sicPath).append(messages[70]).append(messages[71]).toString();
        int exitCodeResult = -1;
        TdLog.info(logger,messages[76], commandToExecute);
        try {
            String connectivityCheckCommand[] = new String[] { messages[69], messages[72], commandToExecute };
            CommandExec execution = new CommandExec(connectivityCheckCommand);
            CommandExec.CommandExecResult result = execution.run();
            exitCodeResult = result.getExitCode();
            TdLog.info(logger, messages[65], result.getOutput(), result.getErrorOutput(), exitCodeResult);

            if (exitCodeResult != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            TdLog.error(logger, messages[67], commandToExecute, t);
            throw new RuntimeException(new StringBuilder()
                    .append(messages[73])
                    .append(commandToExecute)
                    .append(messages[74])
                    .append(t.getMessage())
                    .toString());
        }
    }
    /**
     * Runs two commands in order. The second runs only if the first exits with 0, and the result
     * is true only when both exit with 0.
     */
    private boolean restartCprid(){
        return executeShellCommand(messages[5], 0) && executeShellCommand(messages[6], 0);
    }
    /**
     * Reads the standby's SIC name and path, then sends two update commands to the active server
     * through a prefix built from an environment directory path and activeIp. If both exit with 0,
     * the result is the outcome of restartCprid. Any Throwable is logged and yields false.
     */
    private boolean tryFixingInvalidCert(String arguments, String standbyIp, String activeIp){
        String inactiveTempLocation = null;
        try {
            String memberName = CpprodUtils.cpProdGetValue(standbyIp, CpprodUtils.Question.MY_SIC_NAME).split("")[0];
            String sicPathInactive = CpprodUtils.cpProdGetValue(standbyIp, CpprodUtils.Question.MY_SIC_PATH).replaceAll("", "");
            String cpDir = System.getenv(messages[25]);
            String cpridStateFilePath = Paths.get(cpDir, messages[28], messages[26]).toString();
            String UpdateCridCmdOnActive = cpridStateFilePath + messages[32]+ activeIp + messages[20];
            // Assigned before the update commands run, so the finally block can remove the
            // temporary location on the active server even when a later step fails or throws.
            inactiveTempLocation = returnSicPathInPrimary(memberName);

            if(executeShellCommand((UpdateCridCmdOnActive + messages[23] + memberName + messages[29] + inactiveTempLocation), 0) &&
                    executeShellCommand((UpdateCridCmdOnActive + messages[34] + sicPathInactive + messages[35] + inactiveTempLocation), 0)){
                return restartCprid();
            }
            return false;
        }catch (Throwable ignored){
            TdLog.error(logger,messages[31],ignored);
        }
        finally {
            try{
                if (inactiveTempLocation != null) {
                    // Cleanup runs after success as well as failure. Its own errors are only
                    // logged as warnings, so they never change the returned value.
                    CpridUtil.runCommand(activeIp,new String[]{messages[30], inactiveTempLocation});
                }
            } catch (Throwable x) {
                TdLog.warn(logger,messages[33],x);
            }
        }
        return false;
    }

    // Waits a minute after restoring the CA server connection, then reruns the command
    private boolean tryRetrievingCAServerConnection(CommandLine cmdLine, Map<String,String> environment,String activeIp){
        String cpDir = System.getenv(messages[89]);
        String cpridStateFilePath = Paths.get(cpDir, messages[90], messages[87]).toString();
        String UpdateCridCmdOnActive = cpridStateFilePath + messages[92] + activeIp + messages[86];
        DefaultExecutor executor = new DefaultExecutor();
        // Both update commands must exit with 0. Only then does the method sleep 60000 ms and
        // rerun the original renewal command line. The result is true only if the rerun completes
        // without throwing, and a nonzero exit or an interrupted sleep returns false.
        if (executeShellCommand((UpdateCridCmdOnActive+messages[91]),0) &&
                executeShellCommand((UpdateCridCmdOnActive+messages[88]),0)) {
            try {
                Thread.sleep(60000L);
                executor.execute(cmdLine, environment);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs cmd as the last argument after messages[1] and messages[0] through
     * CommandExec.run(true). It returns false on any Exception, and otherwise compares the exit
     * code with expectedValue. For example, expected 0 with exit 2 gives false, while expected -1
     * accepts any exit code and gives true.
     */
    private boolean executeShellCommand(String cmd, int expectedValue){
        int resultExitCode = -1;
        try {
            TdLog.info(logger,messages[3], cmd);
            String connectivityCheckCommand[] = new String[] { messages[1], messages[0], cmd };
            CommandExec execution = new CommandExec(connectivityCheckCommand);
            commandExecResult = execution.run(true);
            resultExitCode = commandExecResult.getExitCode();
            TdLog.info(logger, messages[2], commandExecResult.getOutput(), commandExecResult.getErrorOutput(), resultExitCode);
        }catch (Exception e){
            TdLog.error(logger,messages[4], cmd, e);
            return false;
        }
        if (expectedValue != -1 && resultExitCode != expectedValue) {
            return false;
        }
        return true;
    }
    /**
     * Splits memberName and takes the second piece when the split yields more than one, otherwise
     * the first. It appends messages[99] and places the result under the environment directory and
     * messages[98]. For example, pieces ["a","b"] give "b" plus the suffix, and ["a"] gives "a"
     * plus the suffix.
     */
    private String returnSicPathInPrimary(String memberName) {
        String[] sicnameTeststrings = memberName.split("");
        return Paths.get(System.getenv(messages[97]), messages[98], sicnameTeststrings[sicnameTeststrings.length > 1 ? 1 : 0] + messages[99]).toString();    }

    /**
     * Only a one-character input is changed, by XOR with 87. Empty and longer inputs come back as
     * their plain character arrays.
     */
    private static char[] xorStringToChars(String input){
		char[] data = input.toCharArray();
		if(data.length == 1){
			data[0] ^= 87;
		}
		return data;
	}

	/**
	 * XORs each character in place with a key that cycles by position modulo 5 through 93, 39, 4,
	 * 20 and 87. For example, position 7 gives 7 % 5 = 2, so that character is XORed with 4. The
	 * passed array is modified, and the resulting string is interned.
	 */
	private static String decodeChars(char[] ref){
		int length = ref.length;
		for(int i=0;i<length;++i){
			ref[i] ^= (char)(i%5==0?93:(i%5==1?39:(i%5==2?4:(i%5==3?20:87))));
		}
		return new String(ref).intern();
	}
}
