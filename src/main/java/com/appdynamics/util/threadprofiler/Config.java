/*
 * Holds the profiler settings and builds them from a properties file, merging in an optional
 * override and locating the agent's install directory. readProps parses the delay, ignore,
 * include, logdir, server and enabled keys into a fresh Config, with defaults for missing keys;
 * the two-argument form then merges an override on top. merge copies logDir only when it is
 * non-null, always copies enabled, sleep and both lists, and leaves serverPort and syslogFile
 * alone, which the copy constructor copies separately. getAgentInstallDirectory first tries this
 * class's code source, then scans java.class.path for the entry-point jar name.
 */
package com.appdynamics.util.threadprofiler;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class Config {
    public static String AGENT_ENTRY_POINT_JAR = "javaagent.jar";

    public final static String AGENT_CONFIG_FILENAME = "threadprofiler.properties";
    public final static String THREAD_PROFILER_LOG_FILENAME = "threadprofiler.log";
    public final static String VERSION = "0.1";
    public static String getVersion() {return VERSION;};

    /**
     * readProps always overwrites this, either with the logdir value or with a directory beside
     * the config file.
     */
    public String logDir = "/tmp/threadprofiler-logs/";
    public boolean enabled = false;
    /**
     * Milliseconds between profiler passes, read from the delay key; ThreadProfilerSession treats
     * zero as its two-millisecond default.
     */
    public int sleep = 2;
    public List<String> ignoreList = new LinkedList<String>();
    public List<String> includeList = new LinkedList<String>();
    /**
     * -1 means no local server; Agent starts one for any other value.
     */
    public int serverPort = -1;

    public String syslogFile;

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("logdir       [" + logDir + "]\n");
        buffer.append("enabled      [" + enabled + "]\n");
        buffer.append("sleep        [" + sleep + "]\n");
        // serverPort is not part of this text.
        buffer.append("ignore list  " + (ignoreList.size() > 0 ? ignoreList : "<empty>") + "\n");
        buffer.append("include list " + (includeList.size() > 0 ? includeList : "<empty>") + "\n");
        buffer.append("syslog       [" + syslogFile + "]\n");
        return buffer.toString();
    }

    public Config(Config config) {
        this();
        merge(config);
        serverPort = config.serverPort;
        syslogFile = config.syslogFile;
    }

    private Config() {

    }

    /**
     * A null argument changes nothing. The lists are assigned by reference, so after a merge both
     * configs share the same list objects.
     */
    public void merge(Config that) {
        if (that != null) {
            if (that.logDir != null) {
               this.logDir = that.logDir;
            }
            this.enabled = that.enabled;
            this.sleep = that.sleep;
            this.ignoreList = that.ignoreList;
            this.includeList = that.includeList;
        }
    }

    public static Config readProps(String configPath) throws Exception {
        File file = new File(configPath);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        Config config = new Config();

        String val = props.getProperty("delay");
        if (val != null) {
            // A non-numeric delay or server value throws NumberFormatException out of readProps;
            // Agent's watchdog catches it and retries on its next cycle.
            config.sleep = Integer.parseInt(val);
        }

        val = props.getProperty("ignore");
        if (val != null) {
            // Entries are split on commas and trimmed, and blank ones are dropped, so " foo, ,bar
            // " gives [foo, bar].
            for (String filter : val.split(",")) {
                if (filter != null && filter.trim().length() > 0) {
                    config.ignoreList.add(filter.trim());
                }
            }
        }

        val = props.getProperty("include");
        if (val != null) {
            for (String filter : val.split(",")) {
                if (filter != null && filter.trim().length() > 0) {
                    config.includeList.add(filter.trim());
                }
            }
        }

        val = props.getProperty("logdir");
        if (val != null && !val.trim().isEmpty()) {
            // The configured value is stored untrimmed; only an absent or blank value selects the
            // default.
            config.logDir = val;
        } else {
            config.logDir = new File(configPath).getParent() + File.separator + "threadprofiler-logs" + File.separator;
        }

        val = props.getProperty("server");
        if (val != null) {
            config.serverPort = Integer.parseInt(val);
        }

        val = props.getProperty("enabled");
        if (val != null) {
            // Boolean.valueOf is true only for "true" in any letter case; any other text disables
            // profiling.
            config.enabled = Boolean.valueOf(val);
        }
        return config;
    }

    public static Config readProps(String configPath, Config overrideConfig) throws Exception {
        // The file is read in full first, so the override wins for every field merge copies.
        Config config = readProps(configPath);
        if (overrideConfig != null) {
            config.merge(overrideConfig);
        }
        return config;
    }

    /**
     * Finds and returns the installation directory of the JavaAgent, provided one has been assigned.
     * @return the install directory, or null if it cannot be found
     */
    public static String getAgentInstallDirectory() {
        try {

            // When the class is loaded from a jar, the code source location is that jar file, so
            // its parent is the install directory. A path that does not exist drops through to the
            // class path scan.
            String jarPath = Config.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            File jar = new File(jarPath);

            if (jar.exists()) {
                System.out.println("Thread profiler install directory [" + jar.getParent() + "].");
                return jar.getParentFile().getAbsolutePath();
            } else {
                System.out.println("Error finding install directory from path [" + jarPath + "]. " + 
                        "Will find " + AGENT_ENTRY_POINT_JAR + " from system class path");
            }
        } catch (Throwable e) {
            System.out.println("WARN: " + e.getMessage());
            System.out.println("WARN: Error finding jar path. Finding " + AGENT_ENTRY_POINT_JAR + " in system class path");
        }

        try {
            String classPath = System.getProperty("java.class.path");
            // The last class path entry is checked first, and with no separator lastIndexOf gives
            // -1, so the whole path is used. For example, "app.jar:/opt/tp/javaagent.jar" yields
            // "/opt/tp/javaagent.jar". Otherwise every entry is scanned in order, and the first
            // that contains the jar name wins.
            String agentInstallPath = classPath.substring(classPath.lastIndexOf(File.pathSeparator) + 1);
            if (agentInstallPath.contains(AGENT_ENTRY_POINT_JAR)) {
                return getInstallDirPath(agentInstallPath);
            }
            StringTokenizer tokenizer = new StringTokenizer(classPath, File.pathSeparator);
            while (tokenizer.hasMoreTokens()) {
               String token = tokenizer.nextToken();
               System.out.println(token);
               if (token.contains(AGENT_ENTRY_POINT_JAR)) {
                   return getInstallDirPath(token);
               }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // give up
        return null;
    }

    // strip jar file name and return directory path
    private static String getInstallDirPath(String agentInstallPath) {
        // Returns null when the entry does not exist on disk, and callers pass that null back
        // as-is. A bare name such as "javaagent.jar" has no parent, so the working directory is
        // returned.
        if (new File(agentInstallPath).exists()) {
            File agentInstallDir = new File(agentInstallPath).getParentFile();
            if (agentInstallDir != null) { // if relative path, there will be no parent
                return agentInstallDir.getAbsolutePath();
            } else {
                return System.getProperty("user.dir");
            }
        }

        return null;
    }

}
