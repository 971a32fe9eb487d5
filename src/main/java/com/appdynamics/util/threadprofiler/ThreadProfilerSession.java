/*
 * Samples every live JVM thread on a background daemon thread and gives each one its own
 * FileThreadLogger in a timestamped directory. reset closes the existing loggers, creates the
 * directory and starts the sampling thread, which runs profile until the initialized flag is
 * cleared. Each pass snapshots all threads, skips those excluded by the include, ignore,
 * fixed-prefix, system and error rules, and logs state changes and RUNNABLE stacks. It then closes
 * the loggers of dead threads and sleeps for the configured interval. The setters are called from
 * another thread and take effect on the next pass through volatile or atomic fields.
 */
package com.appdynamics.util.threadprofiler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadProfilerSession extends Thread {

	public static final String APPDYNAMICS_PREFIX = "AppDynamics";

	private static Set<String> systemThreads = new HashSet<String>();
	/**
	 * Names of threads whose sampling threw. The set is static, so those names stay excluded
	 * across resets and instances, and matching is by prefix.
	 */
	private static Set<String> errorThreads = new HashSet<String>();
	static {
		systemThreads.add("Signal");
		systemThreads.add("Reference Handler");
		systemThreads.add("Finalizer");
		systemThreads.add("Poller Sun");
	}

	public static final String DATE_FORMAT = "yyyy_MM_dd__hh_mm_ss";
	public static final String THREAD_PROFILER_DIR = "thread_activity_";

	/**
	 * A concurrent map, because reset clears it from the caller's thread while a sampler may still
	 * be iterating it.
	 */
	private Map<Thread, ThreadSession> threadLoggers = new ConcurrentHashMap<Thread, ThreadSession>();
	private volatile boolean initialized;
	private String threadProfileDirPath;
	private volatile String[] ignorePrefixList;
	private volatile String[] includePrefixList;
	/**
	 * Starts at the two-millisecond default; Agent overwrites it from the config's delay value.
	 */
	private AtomicInteger sleepInterval = new AtomicInteger(THREAD_SLEEP_MILLIS);
	private static final int DEFAULT_SLEEP_MILLIS = 2;

	/**
	 * Closes existing thread loggers, creates a new timestamped log directory
	 * and starts the profiler thread.
	 */
	public void reset(String logsDir) {

		for (ThreadSession logger : threadLoggers.values()) {
			logger.getThreadLogger().close();
		}
		threadLoggers.clear();

		// Prints the calling stack to standard error, tracing each reset.
		Thread.dumpStack();

		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		String formattedTime = formatter.format(today);

		// The format uses the 12-hour hh field, so runs twelve hours apart at the same clock time
		// produce the same directory name.
		this.threadProfileDirPath = logsDir + File.separator + THREAD_PROFILER_DIR + formattedTime;
		File threadProfileDir = new File(this.threadProfileDirPath);
		System.out.println("creating dir:" + threadProfileDir);
		boolean create = threadProfileDir.mkdirs();
		System.out.println("created:" + create);
		System.out.println("can read:" + threadProfileDir.canRead());
		System.out.println("can write:" + threadProfileDir.canWrite());

		// mkdirs returns false when the directory already exists, so a second reset within the
		// same second also leaves the session uninitialized. The caller must have set initialized
		// to true beforehand, or the sampler returns at once.
		if (!(create && threadProfileDir.canRead() && threadProfileDir.canWrite())) {
			initialized = false;
		}
		System.out.println("initialized:" + initialized);

		// The session object is run by a new daemon thread rather than started itself, so each
		// reset starts a fresh sampler, and the JVM can exit without stopping it.
		Thread profilerThread = new Thread(this);
		profilerThread.setDaemon(true);
		profilerThread.start();
	}

	@Override
	public void run() {
		try {
			profile();
			System.out.println("Agent thread sniffer shutdown.");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Clearing the flag after any exit, including an uncaught error, lets Agent's watchdog see
		// an uninitialized session and reload.
		setInitialized(false);
	}

	public void profile() {

		while (true) {
			if (!initialized) {
				System.out.println("not initialized");
				return;
			}

			final Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();

			for (Thread thread : allThreads.keySet()) {

				if (thread == null)
					continue;

				try {
					if (excludeThread(thread))
						continue;
					// A logger is created lazily the first time a thread that is not excluded is
					// seen.
					if (!threadLoggers.containsKey(thread)) {
						System.out.println("added to thread logger >>>>>" + thread);
						threadLoggers.put(thread,
								new ThreadSession(new FileThreadLogger(thread.getName(), threadProfileDirPath)));
					}

					ThreadSession threadSession = threadLoggers.get(thread);
					// A new ThreadSession's state is null, so the first sighting always logs a
					// state change and a stack.
					if (threadSession.getCurrentState() != thread.getState() ) {
						threadSession.getThreadLogger().logStateChange(threadSession.getCurrentState(),
								thread.getState());
						threadSession.setCurrentState(thread.getState());
						threadSession.getThreadLogger().logStackForCurrentThread(thread);
					}
					// RUNNABLE threads are sampled on every pass; the logger's duplicate check
					// stops unchanged stacks from being written again, including just after the
					// state-change write above.
					if (thread.isAlive() && thread.getState() == State.RUNNABLE) {
						threadSession.getThreadLogger().logStackForCurrentThread(thread);
					}
				} catch (Exception e) {
					// A failure adds the thread's name to errorThreads, with the message printed
					// once, so the thread is excluded on later passes.
					if (thread != null && !errorThreads.contains(thread.getName())) {
						System.out.println("ERROR gathering data from thread: [" + (thread != null ? thread.getName() : "NULL") + "] will ignore thread.");
						errorThreads.add(thread.getName());
					}
				}
			}
			for (Map.Entry<Thread, ThreadSession> entry : threadLoggers.entrySet()) {
				// The two-argument remove succeeds only while the entry still maps to this logger,
				// so each logger is closed once even if the map changed in between.
				if (!entry.getKey().isAlive() && threadLoggers.remove(entry.getKey(), entry.getValue())) {
					entry.getValue().getThreadLogger().close();
				}
			}

			sleep();
		}
	}

	private boolean excludeThread(Thread thread) {

		// A non-empty include list overrides every other rule. A thread is kept only if its
		// lowercased name contains an entry, so include [http] keeps "HTTP-worker" and excludes
		// "main".
		if (includePrefixList != null && includePrefixList.length > 0) {
			for (String includePrefix : includePrefixList) {
				if (thread.getName().toLowerCase().contains(includePrefix.toLowerCase())) {
					return false;
				}
			}
			return true;
		}

		if (thread.getName().startsWith("AD Thread-"))
			return true;
		if (thread.getName().startsWith("AD Thread Pool-"))
			return true;
		if (thread.getName().startsWith(APPDYNAMICS_PREFIX))
			return true;

		// Ignore entries match anywhere in the name, ignoring case, whereas system and error names
		// must match at the start.
		if (ignorePrefixList != null && ignorePrefixList.length != 0) {
			for (String ignorePrefix : ignorePrefixList) {
				if (thread.getName().toLowerCase().contains(ignorePrefix.toLowerCase()))
					return true;
			}
		}
		for (String ignoreSystemPrefix : systemThreads) {
			if (thread.getName().startsWith(ignoreSystemPrefix))
				return true;
		}
		for (String errorThreadName : errorThreads) {
			if (thread.getName().startsWith(errorThreadName))
				return true;
		}

		return false;

	}

	private static final int THREAD_SLEEP_MILLIS = 2;

	private void sleep() {
		try {
			// Zero falls back to two milliseconds. A negative value makes Thread.sleep throw
			// IllegalArgumentException, which is printed, and the next pass starts without a
			// pause.
			if (sleepInterval.get() != 0) {
				Thread.sleep(sleepInterval.get());
			} else {
				Thread.sleep(THREAD_SLEEP_MILLIS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param ignorePrefixList
	 *            the ignorePrefixList to set
	 */
	public void setIgnorePrefix(String[] ignorePrefixList) {
		this.ignorePrefixList = ignorePrefixList;
	}

	/**
	 * @param list
	 *            the includePrefixList to set
	 */
	public void setIncludePrefix(String[] list) {
		this.includePrefixList = list;
	}

	public void setSleepInterval(int sleepInterval) {
		this.sleepInterval.set(sleepInterval);
	}

	/**
	 * @param initialized
	 *            the initialized to set
	 */
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * @return the initialized
	 */
	public boolean isInitialized() {
		return initialized;
	}
}
