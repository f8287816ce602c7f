package com.velrino.management.upgrade.common.verify.upgradeVerifications.infrastructure;

import com.velrino.infrastructure.cp_registry.CpRegistry;
import com.velrino.infrastructure.logging.TdLog;
import com.velrino.management.upgrade.common.CommandExec;
import com.velrino.management.upgrade.common.verify.UpgradeVerification;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationAction;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationFailureSeverity;
import com.velrino.management.upgrade.common.verify.UpgradeVerificationResult;
import com.velrino.management.upgrade.objects.UpgradeVerificationEnvironment;

import java.util.Map;

/**
 * Implement UpgradeVerification by executing a shell command and analyze its result. Extending classes should override
 * some or all of the following functions:
 * 
 * getCommand() - this function should return the command to be executed.
 * checkCommandSuccess() - in case the default check that compares the exit code of the command to 0 should be changed,
 * override this function.
 * createUpgradeVerificationFailureMessage() (and/or
 * createUpgradeVerificationFailureMessage(Throwable)
 * ), which are used to build the failure message in case the verification fails. The same is relevant for method
 * createUpgradeVerificationFailureSeverity() (and/or
 * createUpgradeVerificationFailureSeverity(Throwable)).
 * getCommandExecTimeout() - if a non-default timeout is needed for the command execution, override this function to
 * return the requested timeout.
 * getSuccessExitCode() - return the exit code for the shell command that indicates success (0 by default)
 */
public abstract class ShellCommandUpgradeVerification implements UpgradeVerification 
{
	// State of the latest verification run.
	private String savedEnvIp;
	private String failureMessage;
	private UpgradeVerificationFailureSeverity failureSeverity;

	protected CommandExec.CommandExecResult commandResult;
	private boolean contextEnabled;
	private boolean contextChanged;
	private Map<String, String> env;
	private boolean formatCmdOutput = true;
	
	@Override
	public UpgradeVerificationResult verify(UpgradeVerificationEnvironment environment) {
		initFields();
		TdLog.info(encodedStrings[9], contextEnabled, env.get(encodedStrings[8]), savedEnvIp, contextChanged);

		String command = getCommand();

		TdLog.info(encodedStrings[2], command);
		int commandExecTimeout = getCommandExecTimeout();

		try {
			changeContextBeforeCommand();
			CommandExec commandExec = new CommandExec(new String[]{encodedStrings[1], encodedStrings[4], command}, getEnv(), true, true);

			TdLog.info(encodedStrings[0], env.get(encodedStrings[7]), env.get(encodedStrings[5]));

			if (commandExecTimeout < 0) {
				commandExecTimeout = commandExec.getDefaultTimeout();
			}

			commandResult = commandExec.run(!formatCmdOutput, commandExecTimeout);

			changeContextAfterCommand();

			TdLog.info(encodedStrings[6], commandResult.getOutput(), commandResult.getErrorOutput(), commandResult.getExitCode());

			if (checkCommandSuccess()) {
				return UpgradeVerificationResult.PASS;
			}

			failureMessage = createUpgradeVerificationFailureMessage();
			failureSeverity = createUpgradeVerificationFailureSeverity();
			return UpgradeVerificationResult.FAIL;
		} catch (Throwable throwable) {
			changeContextAfterCommand();
			TdLog.error(encodedStrings[3], command, throwable);
			failureMessage = createUpgradeVerificationFailureMessage(throwable);
			failureSeverity = createUpgradeVerificationFailureSeverity(throwable);
			return UpgradeVerificationResult.FAIL;
		}
	}

	/**
	 * Check if the command succeeded. By default, will check that command's exit code is 0. Override this function for
	 * different behavior.
	 */
	protected boolean checkCommandSuccess() {
		if (commandResult.getExitCode() == getSuccessExitCode()) {
			return true;
		}

		return false;
	}

	/**
	 * Get the exit code for the shell command that indicates success (0 by default)
	 */
	protected int getSuccessExitCode() {
		return 0;
	}

	/**
	 * Get the timeout for the shell command execution. Override this function to return a non-negative timeout if a
	 * different than the default timeout is needed.
	 * 
	 * @return the timeout for the shell command execution. Return a negative value for CommandExec's default timeout.
	 */
	protected int getCommandExecTimeout() {
		return -1;
	}

	protected boolean setFormatCmdOutput(boolean formatCmdOutput) {
		boolean oldFormatCmdOutput = this.formatCmdOutput;
		this.formatCmdOutput = formatCmdOutput;
		return oldFormatCmdOutput;
	}

	/**
	 * Return the shell command to be executed.
	 * 
	 * @return the shell command to be executed.
	 */
	protected abstract String getCommand();

	/**
	 * Create the failure message to be reported when the command result indicates failure.
	 */
	protected abstract String createUpgradeVerificationFailureMessage();

	/**
	 * Create the failure severity to be reported when the command result indicates failure.
	 */
	protected abstract UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity();

	/**
	 * Create the failure message to be reported upon failure of executing the shell command.
	 */
	protected abstract String createUpgradeVerificationFailureMessage(Throwable t);

	/**
	 * Create failure severity upon failure of executing the shell command. Override this function to return a different
	 * severity.
	 * The default behavior is to return warning.
	 */
	protected UpgradeVerificationFailureSeverity createUpgradeVerificationFailureSeverity(Throwable t){
		return UpgradeVerificationFailureSeverity.WARNING;
	}
	@Override
	public String getVerificationFailureMessage() {
		return failureMessage;
	}

	@Override
	public UpgradeVerificationFailureSeverity getVerificationFailureSeverity() {
		return failureSeverity;
	}

	@Override
	public UpgradeVerificationAction[] getVerifyAction() {
		return new UpgradeVerificationAction[0];
	}

	/**
	 * Initialize fields.
	 */
	private void initFields() {
		env = CpRegistry.getEnv();
		contextEnabled = env.get(encodedStrings[22]) != null && env.get(encodedStrings[21]).contains(encodedStrings[23]);
		savedEnvIp = env.get(encodedStrings[24]);
		contextChanged = shouldChangeContext();
	}

	/**
	 * Return the environment context the command should run in. Derived classes may override this according to the
	 * verification's specific requirements.
	 */
	protected String defaultEnvIp() {
		return encodedStrings[36];
	}

	/**
	 * Change context to md/mds.
	 *
	 * @param savedEnvIp saved ip.
	 * @param envIp      environment ip.
	 */
	private void changeEnvContext(String savedEnvIp, String envIp) {
		try {
			if (envIp.equals(encodedStrings[28])) {
				CpRegistry.setMdsEnv();
			} else {
				CpRegistry.setMdsEnv(envIp);
			}

			env = CpRegistry.getEnv();

			TdLog.info(encodedStrings[35], savedEnvIp, env.get(encodedStrings[34]));
		} catch (Throwable t) {
			try {
				TdLog.error(encodedStrings[29], envIp, t);
			} catch (Throwable logFailure) {
				// Record whether the environment still differs from the saved context.
				contextChanged = !savedEnvIp.equals(CpRegistry.getEnv().get(encodedStrings[26]));

				if (!contextChanged) {
					TdLog.info(encodedStrings[30]);
				}
				throw logFailure;
			}

			contextChanged = !savedEnvIp.equals(CpRegistry.getEnv().get(encodedStrings[27]));

			if (!contextChanged) {
				TdLog.info(encodedStrings[33]);
			}
			return;
		}

		contextChanged = !savedEnvIp.equals(CpRegistry.getEnv().get(encodedStrings[31]));

		if (!contextChanged) {
			TdLog.info(encodedStrings[32]);
		}
	}

	/**
	 * Switch to MD if needed.
	 */
	private void changeContextBeforeCommand() {
		if (contextChanged) {
			changeEnvContext(savedEnvIp, defaultEnvIp());
		}
	}

	/**
	 * Return back to the saved context after the command ran.
	 */
	private void changeContextAfterCommand() {
		if (contextChanged) {
			TdLog.info(encodedStrings[39], env.get(encodedStrings[38]));
			changeEnvContext(env.get(encodedStrings[37]), savedEnvIp);
		}
	}

	/**
	 * Check whether the context has to be changed before running the command.
	 *
	 * @return changeContext - should change context
	 */
	protected boolean shouldChangeContext() {
		boolean changeContext;

		if (!contextEnabled) {
			return false;
		}

		String envIp = defaultEnvIp();

		changeContext = false;

		if (encodedStrings[18].equals(envIp)) {
			if (env.get(encodedStrings[20]) != null && env.get(encodedStrings[15]).contains(encodedStrings[19])) {
				changeContext = true;
			}
		} else {
			if (env.get(encodedStrings[17]) != null && !env.get(encodedStrings[16]).equals(envIp)) {
				changeContext = true;
			}
		}

		return changeContext;
	}

	/**
	 * Return the environment entries for the command, updating one entry when shouldChangeFwdir requires it.
	 *
	 * @return = env
	 */

	private String[] getEnv() {
		if (shouldChangeFwdir(env.get(ShellCommandUpgradeVerification.encodedStrings[11]),
				env.get(ShellCommandUpgradeVerification.encodedStrings[14]), env.get(ShellCommandUpgradeVerification.encodedStrings[10]))) {
			env.put(ShellCommandUpgradeVerification.encodedStrings[13], env.get(ShellCommandUpgradeVerification.encodedStrings[12]));
		}

		String[] retVal = new String[env.size()];
		int index = 0;

		for (Map.Entry<String, String> entry : env.entrySet()) {
			retVal[index++] = entry.getKey() + "" + entry.getValue();
		}
		return retVal;
	}

	/**
	 * Check whether the fwdir value has to be replaced.
	 *
	 * @param fwdir          - the actual value
	 * @param currFwdir      - the value it is compared to
	 * @param managementName - the management value, which has to be set
	 * @return true if context is enabled, managementName is set and fwdir equals currFwdir, otherwise false.
	 */
	private boolean shouldChangeFwdir(String fwdir, String currFwdir, String managementName) {
		if (contextEnabled && managementName != null && fwdir != null) {
			if (fwdir.equals(currFwdir)) {
				TdLog.info(encodedStrings[25], currFwdir, managementName);
				return true;
			}
		}

		return false;
	}

	private static final String[] encodedStrings = {decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")),
			decodeString(xorToChars("")) };

	private static char[] xorToChars(String var) {
		char[] buff = var.toCharArray();
		if (buff.length == 1) {
			buff[0] = (char) (buff[0] ^ '{');
		}
		return buff;
	}

	private static String decodeString(char[] buff) {
		for (int i = 0, len = buff.length; i < len; i++) {
			buff[i] = (char) (buff[i] ^ (i % 5 == 0 ? 'm' : i % 5 == 1 ? '%' : i % 5 == 2 ? 'T' : i % 5 == 3 ? '9' : '{'));
		}
		return new String(buff).intern();
	}
}
