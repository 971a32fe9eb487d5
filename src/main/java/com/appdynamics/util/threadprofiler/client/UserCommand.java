/*
 * Console commands, each matched against the raw line by equals or startsWith. Help prints a local
 * list. Exit tells the agent to detach, releases the local attachment through the request's
 * context, and ends the process. Every other command is forwarded as typed to the agent through
 * CommandDelegate, and the reply is stored on the request. The console tries the constants in
 * declaration order, so that order decides which command takes a line.
 */
package com.appdynamics.util.threadprofiler.client;

/**
 * Console commands; exactMatch=true demands an exact match, false a prefix match for commands that
 * take arguments, e.g. "add ignore x".
 */
public enum UserCommand
{
    Detach("detach", true),
    Exit("exit", true),
    Config("config", true),
    Clear("clear", false),
    Add("add", false),
    Set("set", false),
    Help("help", false),
    Start("start", true),
    Stop("stop", true);

    private String cmd;
    private boolean exactMatch;

    UserCommand(String cmd, boolean exactMatch)
    {
        this.cmd = cmd;
        this.exactMatch = exactMatch;
    }

    private boolean matches(String line)
    {
        // Prefix matching is on raw text, so "setx" and "helpme" also match Set and Help. Exact
        // commands reject trailing spaces, so "stop " matches nothing.
        return exactMatch ? line.equals(cmd) : line.startsWith(cmd);
    }

    public boolean run(RequestObj req)
    {
        if (!matches(req.getRawCommand()))
            return false;

        if (equals(Help))
        {
            System.out.println("");
            System.out.println("Commands to communicate with the remote agent:");
            System.out.println("  detach              - detach");
            System.out.println("  config              - prints current configuration");
            System.out.println("  exit                - detach and exit");
            System.out.println("  start               - start profiling");
            System.out.println("  stop                - stop profiling");
            System.out.println("  add   [key] [value] - adds to ignore or include list");
            System.out.println("                        keys: ignore, include");
            System.out.println("  clear [key]         - clears the ignore or include list");
            System.out.println("                        keys: ignore, include");
            System.out.println("  set   [key] [value] - sets config variables");
            System.out.println("                        keys: sleep, logdir");
            System.out.println("");
        } else if (equals(Exit))
        {
            // The agent gets "detach" in a fresh request whose result is ignored. The local handle
            // is then released, which needs the context that startCommunicating sets.
            CommandDelegate.runCommand(new RequestObj("detach", req.getPort()));
            req.getContext().detach();
            System.exit(0);
        }
        else
        {
            // The reply or the error is left on req for the caller to print.
            req.setResponse(CommandDelegate.runCommand(req));    // only send non-builtin method to agent
        }
        // true means the line was handled, which ends the caller's scan, even for Help with no
        // response.
        return true;
    }
}
