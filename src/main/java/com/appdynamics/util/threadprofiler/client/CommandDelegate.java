/*
 * Sends one console command to the agent's local HTTP endpoint and returns either the reply body
 * or the caught failure in a ResponseObj. runCommand builds the URL from the request's host, port,
 * command word and encoded parameters. It reads the whole body and disconnects in the finally
 * block whenever a connection was opened.
 */
package com.appdynamics.util.threadprofiler.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class CommandDelegate
{
    public static ResponseObj runCommand(RequestObj req)
    {
        HttpURLConnection conn = null;
        try
        {
            String url = "http://" + req.getHost() + ":" + req.getPort() + "/command/" + req.getCommand() + join(req.getParams());
            URL urlObj = new URL(url);

            conn = (HttpURLConnection) urlObj.openConnection();
            // On an HTTP error status the IOException message carries the code, such as "response
            // code: 400", which RemoteAgent checks for.
            InputStream stream = conn.getInputStream(); // throws exception on error.
            StringBuilder data = new StringBuilder();
            byte[] bytes = new byte[1024];
            int count;
            while ((count = stream.read(bytes)) != -1)
            {
                // Each chunk is decoded with the platform default charset.
                data.append(new String(bytes, 0, count));
            }
            return new ResponseObj(data.toString(), null);

        } catch (IOException e)
        {
            return new ResponseObj(null, e);
        } finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static String join(String[] params)
    {
        StringBuilder buffer = new StringBuilder();
        for (String param : params)
        {
            // Blank parameters, such as those split(" ") makes from doubled spaces, are skipped so
            // no empty path segment is added.
            if (!param.trim().equals(""))
                buffer.append("/").append(URLEncoder.encode(param, StandardCharsets.UTF_8));
        }
        return buffer.toString();
    }
}
