/*
 * Runs a background watchdog thread that loads the profiler properties file, optionally opens a
 * local communication server on the configured port, and keeps a ThreadProfilerSession in step
 * with the file. Callers call init first to fix the config path and the log file, then start the
 * thread. run polls the file every ten seconds and reloads it when its modification time advances,
 * when the session is not running, or after an interrupt. An override Config set through
 * setOverrideConfig is merged over each freshly read file config, and updateConfig pushes it into
 * the live session. shutdownAgent stops the loop, the session and the server.
 */
package com.appdynamics.util.threadprofiler;

import com.appdynamics.util.threadprofiler.log.Logger;
import com.appdynamics.util.threadprofiler.server.LocalAgentServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class Agent extends Thread {

    /**
     * Default log location in the temp directory; setupLogger replaces it with a path beside the
     * config file, and run copies the current value into each loaded config's syslogFile.
     */
    private static String LOG_FILE = System.getProperty("java.io.tmpdir") + File.separator + Config.THREAD_PROFILER_LOG_FILENAME;
    private Logger logger;
    String configPath;

    /**
     * Cleared by shutdownAgent; the run loop checks it only once per ten-second cycle, so the
     * interrupt is what makes shutdown prompt.
     */
    AtomicBoolean isActive = new AtomicBoolean(false);

    public void init(String configPath) {
        // A null or nonexistent path falls back to the properties file in the directory holding
        // the agent jar. That fallback is not checked for existence here, so a bad path only
        // surfaces when run tries to read it.
        if (configPath == null || !(new File(configPath).exists())) {
            System.out.println("Looking for threadprofiler.properties in the agent directory");
            configPath = Config.getAgentInstallDirectory() + File.separator + Config.AGENT_CONFIG_FILENAME;
        }

        this.configPath = new File(configPath).getAbsolutePath();
        setupLogger();

        isActive.set(true);
    }

    private void setupLogger() {
        LOG_FILE = new File(configPath).getParent() + File.separator + Config.THREAD_PROFILER_LOG_FILENAME;
        logger = Logger.getLogger("agent");
        logger.clearAppenders();
        try {
            // A PrintStream on a File truncates any earlier log; if the file cannot be opened, the
            // catch fetches the logger again by name so init still completes without a log file.
            logger.addAppender(new PrintStream(new File(LOG_FILE)));
            logger.info("Log file initialized: " + new Date());
        } catch (Exception e) {
            logger = Logger.getLogger("agent");
        }
    }

    public Config getConfig() {
        return currentConfig;
    }

    public Config getOverrideConfig() {
        return overrideConfig;
    }

    /**
     * Needs run to have loaded currentConfig and created session first, or this throws
     * NullPointerException. The merge replaces enabled, sleep and both lists with the override's
     * values, the lists by reference. The setters then update the running session without a reset
     * or a new log directory.
     */
    public void updateConfig() {
        currentConfig.merge(overrideConfig);
        session.setSleepInterval(currentConfig.sleep);
        session.setIgnorePrefix(currentConfig.ignoreList.toArray(new String[0]));
        session.setIncludePrefix(currentConfig.includeList.toArray(new String[0]));
    }

    public void setOverrideConfig(Config c) {
        overrideConfig = c;
    }

    public void shutdownAgent() {
        isActive.set(false);
        // The interrupt cuts short the watchdog's current sleep so the loop sees isActive false at
        // once; clearing the session flag makes the profiler thread return on its next pass.
        interrupt();
        if (session != null) {
            session.setInitialized(false);
        }
        stopServer();
    }

    ThreadProfilerSession session = null;
    Config currentConfig = null;
    Config overrideConfig = null;

    @Override
    public void run() {
        try {
            Config cfg = Config.readProps(configPath);
            // The server port is read only once, at startup, so later edits to the file neither
            // move nor stop the server.
            if (cfg.serverPort != -1) {
                startServer(cfg.serverPort);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        session = new ThreadProfilerSession();
        long lastModified = -1;
        boolean interrupted = false;
        while (isActive.get()) {
            File file = new File(configPath);

            // A disabled config leaves the session uninitialized, so this condition stays true and
            // the file is re-read every ten-second cycle until enabled becomes true.
            if (file.lastModified() > lastModified || !session.isInitialized() || interrupted) {
                interrupted = false;
                try {
                    logger.info("Agent paused for config change.");
                    // Clearing the flag first makes the old profiler thread leave its loop. The
                    // one-second pause is far longer than one profiler pass at the two-millisecond
                    // default, so the old thread normally exits before reset starts a new one.
                    session.setInitialized(false);
                    Thread.sleep(1000);

                    currentConfig = Config.readProps(configPath, overrideConfig);
                    currentConfig.syslogFile = LOG_FILE;
                    if (currentConfig.enabled) {
                        session.setInitialized(true);
                        session.setSleepInterval(currentConfig.sleep);
                        session.setIgnorePrefix(currentConfig.ignoreList.toArray(new String[0]));
                        session.setIncludePrefix(currentConfig.includeList.toArray(new String[0]));
                        session.reset(currentConfig.logDir);
                        logger.info("Agent started");
                    }
                    // Recorded only after a successful load; if reading throws, lastModified keeps
                    // its old value and the next cycle retries.
                    lastModified = file.lastModified();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(10000);
            } catch (Exception ex) {
                logger.info("Interrupted.");
                // Forces a reload on the next cycle; during shutdown isActive is already false, so
                // the loop ends instead.
                interrupted = true;
            }
        }
        logger.info("Agent config watch dog has stopped.");
    }

    LocalAgentServer agentServer = null;

    private void startServer(int port) throws IOException {
        // Any previous server is stopped first, so agentServer holds at most one.
        stopServer();
        agentServer = new LocalAgentServer(port, this);
    }

    private void stopServer() {
        if (agentServer != null) {
            agentServer.stop();
            agentServer = null;
            logger.info("Agent communication channel has stopped.");
        }
    }

    public Logger getLogger() {
        return logger;
    }

}
