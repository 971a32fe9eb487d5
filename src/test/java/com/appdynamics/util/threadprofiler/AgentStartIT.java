/*
 * Runs ProfiledApp in a child JVM with the packaged agent enabled from the start. After it exits,
 * the test checks three things: the agent log beside the properties file, a single activity
 * folder, and a main.log holding state changes and stack summaries.
 */
package com.appdynamics.util.threadprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A program started with -javaagent:javaagent.jar=PROPS. */
public class AgentStartIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void programStartedWithTheAgentGetsOneLogFileAThreadAndStillExits() throws Exception {
		// Not created here, so the agent must create the log directory itself.
		File logs = new File(tmp.getRoot(), "logs");
		File props = TestSupport.writeProps(tmp.newFile("app.properties"), true, TestSupport.freePort(), logs);

		// Four seconds of spinning keep main RUNNABLE through several summaries; exiting within 60
		// s shows the agent thread, a daemon, does not hold the JVM open.
		Process app = TestSupport.java("-javaagent:" + TestSupport.AGENT_JAR + "=" + props, "-cp", TestSupport.TEST_CLASSES,
				ProfiledApp.class.getName(), "4000", "0").redirectOutput(tmp.newFile("app.out")).redirectErrorStream(true).start();

		assertTrue(app.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, app.exitValue());
		assertTrue(new File(tmp.getRoot(), Config.THREAD_PROFILER_LOG_FILENAME).exists());
		File[] dirs = TestSupport.activityDirs(logs);
		assertEquals(1, dirs.length);
		String mainLog = Files.readString(new File(dirs[0], "main.log").toPath());
		assertTrue(mainLog.contains("Logger for Thread - main"));
		assertTrue(mainLog.contains("Thread State changed to :RUNNABLE"));
		assertTrue(mainLog.contains("State:RUNNABLE"));
		assertTrue(mainLog.contains(ProfiledApp.class.getName() + ".main("));
		// Time lines are stripped and the text is split at each summary header, so neighbours
		// compare by content; part 0 is the text before the first header, so three headers give
		// parts 1 to 3 and comparisons 1–2 and 2–3.
		String[] summaries = mainLog.replaceAll("\nTime:[^\n]*", "").split("Thread Summary - Timestamp :[^\n]*");
		for (int i = 2; i < summaries.length; i++) {
			assertNotEquals(summaries[i - 1], summaries[i]);
		}
		// JDK threads are logged too, the hyphen in the name written as an underscore.
		assertTrue(new File(dirs[0], "Common_Cleaner.log").exists());
	}
}
