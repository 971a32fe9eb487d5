/*
 * Lets a command ask the console's owner to release the attached JVM.
 */
package com.appdynamics.util.threadprofiler.client;

public interface IRemoteAgent
{
    void detach();
}
