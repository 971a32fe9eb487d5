/*
 * A small logger that writes each enabled message to every registered PrintStream, starting with
 * System.out. The level flags are fixed at construction. getLogger builds a new instance on every
 * call, so loggers with the same name share no appenders.
 */
package com.appdynamics.util.threadprofiler.log;

import java.io.PrintStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Logger
{
    String name;
    boolean errorEnabled;
    boolean debugEnabled;
    boolean infoEnabled;
    boolean warningEnabled;
    /**
     * Holds System.out from construction; call clearAppenders and then addAppender to redirect
     * output.
     */
    List<PrintStream> appenders = new LinkedList<PrintStream>();

    public enum LEVEL
    {
        INFO,
        DEBUG,
        WARN,
        ERROR
    };

    public Logger(String name)
    {
        this(name, true, true, true, true);
    }

    /**
     * The argument order is error, warning, info, debug, which differs from the field order.
     */
    public Logger(String name, boolean errorEnabled, boolean warningEnabled, boolean infoEnabled, boolean debugEnabled)
    {
        this.name = name;
        this.errorEnabled = errorEnabled;
        this.debugEnabled = debugEnabled;
        this.warningEnabled = warningEnabled;
        this.infoEnabled = infoEnabled;

        appenders.add(System.out);
    }

    public void clearAppenders()
    {
        appenders.clear();
    }

    public void addAppender(PrintStream stream)
    {
        // PrintStream does not override equals, so this blocks adding the same stream object
        // twice.
        if (!appenders.contains(stream))
            appenders.add(stream);
    }

    public static Logger getLogger(String name)
    {
        return new Logger(name);
    }

    public void info(String msg)
    {
        if (infoEnabled)
            log(LEVEL.INFO, msg);
    }

    private void log(LEVEL level, String msg)
    {
        for (PrintStream stream : appenders)
        {
            // Produces lines such as "[INFO] [main] [<current time>] - started".
            stream.println("[" + level + "] [" + Thread.currentThread().getName() + "] [" + new Date() +
                "] - " + msg);
            // Flushed after each line so output shows at once even on a buffered stream.
            stream.flush();
        }
    }

    public void debug(String msg)
    {
        if (debugEnabled)
            log(LEVEL.DEBUG, msg);
    }

    public void error(String msg, Exception e)
    {
        if (errorEnabled)
        {
            log(LEVEL.ERROR, msg);
            // The stack trace is written to every appender after the message line; with a null
            // exception only the message is logged.
            if (e != null)
                for (PrintStream stream : appenders)
                {
                    e.printStackTrace(stream);
                    stream.flush();
                }
        }
    }
}
