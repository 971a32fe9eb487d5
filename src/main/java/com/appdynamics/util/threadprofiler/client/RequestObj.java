/*
 * Holds one console line, the agent's host and port, and the reply once one is set. It splits the
 * line into a command word and space-separated parameters for CommandDelegate. The second
 * constructor rebuilds the line from a request path, undoing the URL that CommandDelegate builds.
 * The host is always "localhost".
 */
package com.appdynamics.util.threadprofiler.client;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class RequestObj
{
    private ResponseObj response;
    private String rawCommand;
    private String host;
    private int port;
    private IRemoteAgent context;

    public RequestObj(String raw, int port)
    {
        this.host = "localhost";
        rawCommand = raw;
        this.port = port;
    }

    /**
     * Rebuilds the console form from a request path, e.g. "/command/add/ignore/foo" gives "add
     * ignore foo" and "/command/set/logdir/%2Ftmp" gives "set logdir /tmp"; port stays 0.
     */
    public RequestObj(String uri)
    {
        host = "localhost";
        int start = uri.indexOf("command/");
        // 8 is the length of "command/"; a path without that text gives an empty command.
        rawCommand = start == -1 ? "" : uri.substring(start + 8);
        // Slashes become spaces before decoding, so an encoded %2F turns into a literal "/" inside
        // one parameter rather than a separator.
        rawCommand = URLDecoder.decode(rawCommand.replace("/", " "), StandardCharsets.UTF_8);
    }

    public void setResponse(ResponseObj r)
    {
        this.response = r;
    }

    public ResponseObj getResponse()
    {
        return response;
    }

    public boolean hasResponse()
    {
        return this.response != null;
    }

    public String getRawCommand()
    {
        return rawCommand;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getCommand()
    {
        // The command is the text before the first space: "add ignore foo" gives "add", and a line
        // with no space is returned whole.
        if (rawCommand.indexOf(" ") != -1)
            return rawCommand.substring(0, rawCommand.indexOf(" "));
        else
            return rawCommand;
    }

    public String[] getParams()
    {
        if (rawCommand.indexOf(" ") != -1)
        {
            String paramStr = rawCommand.substring(rawCommand.indexOf(" ") + 1);
            // split(" ") keeps the empty strings between repeated spaces: "a  b" gives ["a", "",
            // "b"]. Trailing empty strings are dropped.
            return paramStr.split(" ");
        } else
        {
            return new String[0];
        }
    }

    public void setContext(IRemoteAgent context)
    {
        this.context = context;
    }

    public IRemoteAgent getContext()
    {
        return context;
    }
}
