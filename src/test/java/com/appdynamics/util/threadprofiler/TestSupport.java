package com.appdynamics.util.threadprofiler;

import com.appdynamics.util.threadprofiler.client.CommandDelegate;
import com.appdynamics.util.threadprofiler.client.RequestObj;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: properties files, ports, child JVMs and waiting. */
public class TestSupport {

	public static final File AGENT_JAR = new File("target/javaagent.jar").getAbsoluteFile();
	public static final String TEST_CLASSES = new File("target/test-classes").getAbsolutePath();

	public static File writeProps(File file, boolean enabled, int port, File logDir) throws IOException {
		Files.writeString(file.toPath(), "enabled=" + enabled + "\nserver=" + port + "\nlogdir=" + logDir + "\n");
		return file;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static ProcessBuilder java(String... args) {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command);
	}

	/** The thread_activity_<time> folders under a log directory. */
	public static File[] activityDirs(File logDir) {
		File[] dirs = logDir.listFiles((dir, name) -> name.startsWith(ThreadProfilerSession.THREAD_PROFILER_DIR));
		return dirs == null ? new File[0] : dirs;
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(100);
		}
		return true;
	}

	/** Waits until no profiler pass runs in this JVM, so that its folders can go. */
	public static boolean awaitProfilerStopped() throws InterruptedException {
		return waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().equals(ThreadProfilerSession.class.getName())), 10000);
	}

	/** Whether this JVM holds the file open. */
	public static boolean isOpen(String path) {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(path)) {
					return true;
				}
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return false;
	}

	/** Waits until the agent on the port answers, which it does once it has read its config. */
	public static boolean awaitAgent(int port) throws InterruptedException {
		return waitFor(() -> !CommandDelegate.runCommand(new RequestObj("config", port)).hasError(), 30000);
	}
}
