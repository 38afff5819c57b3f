package com.pelsavio.ds.comms;

import java.net.BindException;

/**
 * The interface which caller can use to interact with agent comms
 * 
 *
 */
public interface IAgentCommsFacade {

    /**
     * This will initialize and start to listen to the port
     * 
     * @throws InterruptedException
     * @throws BindException
     */
    public void start() throws InterruptedException, BindException;

    /**
     * This is used to release the resource and clean up
     */
    public void stop();

    /**
     * This is used to check agent comms started successfully
     * 
     * @return true if successfully listening to the given port
     */
    public boolean isAlive();

    /**
     * This is used to get the port, commands/agent is listening on.
     * 
     * @return port
     */
    public int getPort();
}
