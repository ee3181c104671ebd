/*
 * The class is both test and child program. The test sets an option in NewOptionsManager and runs
 * this class's main as a separate process through RemoteProcessRunner. It expects success only
 * when the child, reading the option on its own side, exits 0.
 */
package spry.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class RemoteProcessRunnerTest {
	/**
	 * The same option name is read by parent and child.
	 */
	static final String OPTION = "Remote Runner Test Option";

	/** Child: exits 0 when the option is true, 3 otherwise. */
	public static void main(String[] args) {
		System.exit(NewOptionsManager.getInstance().optionIsTrue(OPTION) ? 0 : 3);
	}

	@Test
	void childSeesParentOptionAndReportsItsStatus() throws Exception {
		Logger logger = Logger.getLogger("spry.test");
		NewOptionsManager.getInstance().setOption(OPTION, Boolean.FALSE);
		// With the option false the child exits 3, and the run reports false.
		assertFalse(RemoteProcessRunner.runRemoteProcess(RemoteProcessRunnerTest.class.getName(), List.of(), logger));
		NewOptionsManager.getInstance().setOption(OPTION, Boolean.TRUE);
		assertTrue(RemoteProcessRunner.runRemoteProcess(RemoteProcessRunnerTest.class.getName(), List.of(), logger));
	}
}
