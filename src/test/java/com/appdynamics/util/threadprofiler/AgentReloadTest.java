/*
 * Starts the agent through premain with profiling disabled, then rewrites the properties file
 * twice without sending any command. Each edit must reach the agent: the first starts profiling
 * into the first directory, the second moves it to the second directory.
 */
package com.appdynamics.util.threadprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appdynamics.util.threadprofiler.client.CommandDelegate;
import com.appdynamics.util.threadprofiler.client.RequestObj;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Edits of the properties file reach the running agent (its watch loop sleeps ten seconds). */
public class AgentReloadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void editedPropertiesRestartProfiling() throws Exception {
		int port = TestSupport.freePort();
		File first = tmp.newFolder("first");
		File second = tmp.newFolder("second");
		File props = TestSupport.writeProps(tmp.newFile("tp.properties"), false, port, first);
		File agentLog = new File(tmp.getRoot(), Config.THREAD_PROFILER_LOG_FILENAME);
		AgentBootstrap.premain(props.getPath(), null);

		// A non-empty agent log shows that init has run; the extra two seconds give a disabled
		// agent time to create a folder it must not create.
		assertTrue(TestSupport.waitFor(() -> agentLog.length() > 0, 10000));
		Thread.sleep(2000);
		assertEquals(0, TestSupport.activityDirs(first).length);

		TestSupport.writeProps(props, true, port, first);
		assertTrue(TestSupport.waitFor(() -> TestSupport.activityDirs(first).length == 1, 20000));

		TestSupport.writeProps(props, true, port, second);
		assertTrue(TestSupport.waitFor(() -> TestSupport.activityDirs(second).length == 1, 20000));

		// Detach first, so the profiler thread has stopped before TemporaryFolder deletes the
		// directories.
		CommandDelegate.runCommand(new RequestObj("detach", port));
		assertTrue(TestSupport.awaitProfilerStopped());
	}
}
