package com.appdynamics.util.threadprofiler;

public class ThreadSession {

	private FileThreadLogger threadLogger;
	private Thread.State currentState;

	public ThreadSession(FileThreadLogger threadLogger) {
		this.threadLogger = threadLogger;
	}

	/**
	 * @return the currentState
	 */
	public Thread.State getCurrentState() {
		return currentState;
	}

	/**
	 * @param currentState
	 *            the currentState to set
	 */
	public void setCurrentState(Thread.State currentState) {
		this.currentState = currentState;
	}

	/**
	 * @return the threadLogger
	 */
	public FileThreadLogger getThreadLogger() {
		return threadLogger;
	}
}
