package com.pelsavio.ds.comms.nio.steps;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * One exchange that the manager runs on an agent channel after the heartbeat, driven by
 * {@link com.pelsavio.ds.comms.nio.AgentHttpClientHandler}. A step ends by calling
 * {@code ctx.close()}, which starts the next step or closes the channel after the last one.
 */
public interface IStep {

    /**
     * Name used in logs and as the metric tag.
     */
    String getStepName();

    /**
     * Starts the step, typically by writing a request. Throwing skips the step.
     */
    void onEntry(ChannelHandlerContext ctx) throws Exception;

    /**
     * Receives the agent's response. The step owns the message and must release it.
     */
    void channelRead(ChannelHandlerContext ctx, FullHttpResponse response) throws Exception;

    void exceptionCaught(ChannelHandlerContext ctx, Throwable cause);

    void channelInactive(ChannelHandlerContext ctx) throws Exception;
}
