/*
 * Writes one append-mode text file per profiled thread, named after the thread, holding its state
 * transitions and stack snapshots. A header is written when the logger is created. logStateChange
 * records each transition, and logStackForCurrentThread writes a full summary only when it differs
 * from the last one written, ignoring the timestamp. The static getStackSummary methods render
 * thread details and frames, dropping Thread.getStackTrace frames and any class whose name
 * contains "singularity". Every write is flushed at once, and close releases the file.
 */
package com.appdynamics.util.threadprofiler;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class FileThreadLogger {

	private PrintWriter traceWriter;
	/**
	 * Last written summary with its Time line removed; it stays null until the first write, so the
	 * first call always writes.
	 */
	private String lastStackSummary;

	public static final String NEW_LINE = "\n";

	public static final String THREAD_CLASS = "java.lang.Thread";

	public static final String GET_STACKTRACE_METHOD = "getStackTrace";

	public static final String SINGULARITY_PKG = "singularity";

	/**
	 * Each character that is not an ASCII letter or digit becomes an underscore, so "pool-1
	 * thread#2" gives "pool_1_thread_2", and distinct names such as "a-b" and "a.b" map to the
	 * same file.
	 */
	private String fixThreadName(String name) {
		for (char c : name.toCharArray()) {
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
				name = name.replace(c, '_');
			}
		}
		return name;
	}

	public void close() {
		traceWriter.close();
	}

	public FileThreadLogger(String threadName, String rootDir) {
		File traceFile = new File(rootDir + File.separator + fixThreadName(threadName) + ".log");
		try {
			// Opened in append mode, so a later thread with the same fixed name adds to the
			// existing file rather than replacing it.
			traceWriter = new PrintWriter(new FileWriter(traceFile, true));
		} catch (Exception e) {
			e.printStackTrace();
		}

		traceWriter.println("########################################################################");
		traceWriter.println("########################################################################");
		traceWriter.println("Logger for Thread - " + threadName);
		traceWriter.println("########################################################################");
		traceWriter.println("########################################################################");
		traceWriter.flush();
	}

	public void logStackForCurrentThread(Thread thread) {
		String stackSummary = getStackSummary(thread);
		// The Time line follows the ID line, so removing the first newline-plus-Time segment
		// leaves a string that changes only when the name, ID, state, priority or frames change.
		String summaryWithoutTime = stackSummary.replaceFirst("\nTime:[^\n]*", "");
		
		// Two polls of a RUNNABLE thread with the same frames produce one entry; the text that is
		// written still carries its timestamp.
		if (lastStackSummary == null || !(lastStackSummary.equals(summaryWithoutTime))) {
	    	traceWriter.println("########################################################################");
			traceWriter.println("Thread Summary - Timestamp :"+new Date(System.currentTimeMillis()));
			traceWriter.println(stackSummary);
			traceWriter.flush();
			lastStackSummary = summaryWithoutTime;
		}

	}

	public void logStateChange(Thread.State prevState, Thread.State currentState) {
		traceWriter.println("########################################################################");
		// On a thread's first sighting the previous state is null, so only the "changed to" line
		// is written.
		if (prevState != null && currentState != null) {
			traceWriter.println("Thread State changed from :" + prevState.toString() + " to :" + currentState.toString());
		} else {
			if (currentState != null) {
				traceWriter.println("Thread State changed to :" + currentState.toString());
			}
			if (prevState != null) {
				traceWriter.println("Thread State changed from :" + prevState.toString());
			}

		}
		traceWriter.flush();
	}

	public static String getStackSummary(Thread thread) {
		
		StackTraceElement[] stackTrace = thread.getStackTrace();

		StringBuilder sb = new StringBuilder();
		sb.append("Thread Name:").append(thread.getName()).append(NEW_LINE);
		sb.append("ID:").append(thread.getId()).append(NEW_LINE);
		sb.append("Time:").append(new Date(System.currentTimeMillis())).append(NEW_LINE);
		sb.append("State:").append(thread.getState()).append(NEW_LINE);
		sb.append("Priority:").append(thread.getPriority()).append(NEW_LINE).append(NEW_LINE);

		sb.append(getStackSummary(stackTrace));
		sb.append(NEW_LINE);
		return sb.toString();
	}

	public static String getStackSummary(StackTraceElement[] stackTrace) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement traceElement : stackTrace) {
			// A thread that samples itself has Thread.getStackTrace as its top frame; that frame
			// and any class containing "singularity" are left out.
			if (!((traceElement.getClassName().equals(THREAD_CLASS) && traceElement.getMethodName().equals(
					GET_STACKTRACE_METHOD)) || traceElement.getClassName().contains(SINGULARITY_PKG))) {
				sb.append(traceElement).append(NEW_LINE);
			}
		}
		return sb.toString();
	}

}
