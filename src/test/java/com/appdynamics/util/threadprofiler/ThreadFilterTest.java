/*
 * Runs a ThreadProfilerSession directly in the test JVM against named daemon threads that wait on
 * a latch. It checks which threads get a log file under include, ignore and built-in system-thread
 * filtering. Each test sets its filters before profileUntilLogged switches the session on, and the
 * After hook undoes that.
 */
package com.appdynamics.util.threadprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThreadFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final CountDownLatch release = new CountDownLatch(1);
	private final ThreadProfilerSession session = new ThreadProfilerSession();

	@After
	public void stop() throws InterruptedException {
		// The session is switched off before the latch is released and the pass is awaited, so
		// nothing still writes when TemporaryFolder removes the folder.
		session.setInitialized(false);
		release.countDown();
		TestSupport.awaitProfilerStopped();
	}

	private void startThread(String name) {
		Thread thread = new Thread(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts profiling and returns the folder once the named thread has its log. */
	private File profileUntilLogged(String fileName) throws Exception {
		session.setInitialized(true);
		// reset on the root must create exactly one activity folder there, which the tests then
		// read.
		session.reset(tmp.getRoot().getPath());
		File[] dirs = TestSupport.activityDirs(tmp.getRoot());
		assertEquals(1, dirs.length);
		assertTrue(TestSupport.waitFor(() -> new File(dirs[0], fileName).exists(), 5000));
		// The pause gives the pass time to write any unwanted logs before the caller counts or
		// probes files.
		Thread.sleep(300);
		return dirs[0];
	}

	@Test
	public void includeListKeepsOnlyMatchingThreadsIgnoringCase() throws Exception {
		startThread("Keep-Me");
		startThread("other-worker");
		// Prefixes match regardless of case, and include beats an ignore entry for the same
		// thread, since Keep-Me still gets its log.
		session.setIncludePrefix(new String[] { "kEEp" });
		session.setIgnorePrefix(new String[] { "keep" });

		File dir = profileUntilLogged("Keep_Me.log");

		// A single file means other-worker, main and the JVM's own threads were all left out.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void ignoreListAndSystemThreadsAreLeftOut() throws Exception {
		startThread("Skip-Me");
		startThread("plain-worker");
		session.setIgnorePrefix(new String[] { "SKIP" });

		// Waiting for the kept thread's log first makes the absence checks below meaningful.
		File dir = profileUntilLogged("plain_worker.log");

		assertFalse(new File(dir, "Skip_Me.log").exists());
		assertFalse(new File(dir, "Reference_Handler.log").exists());
		assertFalse(new File(dir, "Signal_Dispatcher.log").exists());
		assertFalse(new File(dir, "Finalizer.log").exists());
	}
}
