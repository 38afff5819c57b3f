package com.pelsavio.ds.comms;

/**
 * metrics arrives as the raw JSON string, not parsed.
 */
public interface IAgentMetricsConsumer {

    /**
     * process the agent metrics
     *
     * @param metrics - raw metrics as a json string
     */
    void process(String metrics);
}
