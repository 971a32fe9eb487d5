package com.appdynamics.util.threadprofiler;

import java.lang.instrument.Instrumentation;

/**
 * The agent's start: premain for -javaagent:javaagent.jar[=PROPS], agentmain for a dynamic attach;
 * the option string is the path of the properties file.
 */
public class AgentBootstrap {

	private static Agent agent;

	public static void premain(String agentArgs, Instrumentation inst) {
		start(agentArgs);
	}

	public static void agentmain(String agentArgs, Instrumentation inst) {
		start(agentArgs);
	}

	/** Starts the agent unless one already runs in this JVM. */
	private static synchronized void start(String configPath) {
		if (agent != null) {
			return;
		}
		agent = new Agent();
		agent.init(configPath);
		agent.setDaemon(true);
		agent.start();
	}

	/** Forgets the running agent, so that a later attach starts a new one. */
	public static synchronized void detach() {
		agent = null;
	}
}
