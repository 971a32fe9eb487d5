package com.appdynamics.util.threadprofiler.client;

/**
 * The agent's answer to one command: its text, or the error the request ended with.
 */
public class ResponseObj
{
    private String data;
    private Exception error;

    public ResponseObj(String data, Exception error)
    {
        this.data = data;
        this.error = error;
    }

    public boolean hasError()
    {
        return error != null;
    }

    public Exception getError()
    {
        return error;
    }

    public String getData()
    {
        return data;
    }
}
