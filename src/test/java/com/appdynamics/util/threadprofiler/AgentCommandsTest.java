/*
 * Drives a live agent in the test JVM through its command port, checking both the replies and the
 * files the profiler writes. The agent starts through agentmain with a disabled properties file.
 * Once it answers, the test sends config, add, set, clear, start, stop and detach through
 * CommandDelegate. The port field is set before the first send, because send and answer both read
 * it.
 */
package com.appdynamics.util.threadprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appdynamics.util.threadprofiler.client.CommandDelegate;
import com.appdynamics.util.threadprofiler.client.RequestObj;
import com.appdynamics.util.threadprofiler.client.ResponseObj;

import java.io.File;
import java.util.concurrent.locks.LockSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent's command server, started as an attach starts it, answering CommandDelegate. */
public class AgentCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int port;

	private ResponseObj send(String line) {
		return CommandDelegate.runCommand(new RequestObj(line, port));
	}

	private String answer(String line) {
		ResponseObj response = send(line);
		assertFalse(line + ": " + response.getError(), response.hasError());
		return response.getData();
	}

	private void assertBadRequest(String line) {
		ResponseObj response = send(line);
		// A malformed command must fail with 400 in the error message, not just any error; this
		// tells bad syntax apart from an agent that does not answer.
		assertTrue(line, response.hasError() && response.getError().getMessage().contains("400"));
	}

	@Test
	public void commandsChangeTheRunningAgent() throws Exception {
		port = TestSupport.freePort();
		File logs = tmp.newFolder("logs");
		File moved = new File(tmp.getRoot(), "moved");
		// Null works for the Instrumentation because agentmain only passes the path on to start;
		// the file is written disabled, so no profiling runs before the start command.
		AgentBootstrap.agentmain(TestSupport.writeProps(tmp.newFile("tp.properties"), false, port, logs).getPath(), null);
		assertTrue(TestSupport.awaitAgent(port));

		assertTrue(answer("config").contains("enabled      [false]"));
		assertBadRequest("add foo");
		assertBadRequest("set sleep abc");
		assertBadRequest("clear foo");
		answer("add ignore Skip");
		answer("set sleep 5");
		assertTrue(answer("config").contains("sleep        [5]\nignore list  [Skip]"));

		assertTrue(answer("start").startsWith("Thread profiler enabled"));
		assertTrue(TestSupport.waitFor(() -> TestSupport.activityDirs(logs).length == 1, 15000));
		// A short-lived thread shows that a thread's log follows its life: the file must appear
		// while it parks for half a second, and no handle may stay open once it has ended.
		Thread ended = new Thread(() -> LockSupport.parkNanos(500_000_000L), "Ended");
		ended.start();
		File endedLog = new File(TestSupport.activityDirs(logs)[0], "Ended.log");
		assertTrue(TestSupport.waitFor(endedLog::exists, 5000));
		ended.join();
		assertTrue(TestSupport.waitFor(() -> !TestSupport.isOpen(endedLog.getPath()), 5000));
		answer("set logdir " + moved);
		// Changing logdir while profiling runs must open a fresh activity folder under the new
		// directory.
		assertTrue(TestSupport.waitFor(() -> TestSupport.activityDirs(moved).length == 1, 15000));
		assertEquals("Thread profiler disabled.", answer("stop"));

		assertTrue(answer("detach").startsWith("Agent is shutdown: "));
		// After detach the command server no longer answers, so the same request that worked above
		// now fails.
		assertTrue(send("config").hasError());
		assertTrue(TestSupport.awaitProfilerStopped());
	}
}
