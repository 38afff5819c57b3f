/*
 * Drives a queue of steps over one HTTP client channel. When the handler is added, the first step
 * that can start gets onEntry; each FullHttpResponse read is handed to the head step, and
 * exceptions and inactivity go to it as well. A close that reaches this handler through the
 * pipeline counts as the end of the current step. That step is removed, its duration recorded and
 * the next one started on the same channel, and the close goes through only when no step is left
 * or none starts. stepStartTime is the shared timer, with -1 meaning no step is being timed.
 */
package com.pelsavio.ds.comms.nio;

import com.netflix.spectator.api.Id;
import com.netflix.spectator.api.Tag;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;
import com.pelsavio.ds.comms.nio.steps.IStep;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link io.netty.channel.ChannelInboundHandler} that processes {@link io.netty.handler.codec.http.FullHttpResponse}
 * and delegates execution to a number of {@link IStep}.
 */
public class AgentHttpClientHandler extends ChannelDuplexHandler {
    private static final Logger logger = LoggerFactory.getLogger(AgentHttpClientHandler.class);
    protected static final String CHANNEL_HANDLER_NAME = "agentHttpClientHandler";

    /**
     * The head is the current step; steps leave only through removeStep, either on close or when
     * onEntry throws.
     */
    private final Deque<IStep> steps;
    private final AgentCommsFacadeMetricsRegistry metricsRegistry;
    /**
     * Set just before each onEntry and reset to -1 after a duration is recorded, so one step's
     * time is recorded at most once.
     */
    private long stepStartTime = -1;

    protected static final String METRIC_KEY = "StepName";

    /**
     * The handler, which will mark the channel close on completion or exception thrown during step execution.
     *
     * @param steps A collection of {@link IStep} to be executed consecutively.
     * @param metricsRegistry A class for reporting metrics.
     */
    public AgentHttpClientHandler(List<IStep> steps, AgentCommsFacadeMetricsRegistry metricsRegistry) {
        // A null list gives an empty queue, so handlerAdded finds nothing to start and closes the
        // channel at once.
        this.steps = steps == null ? new ArrayDeque<>(1) : new ArrayDeque<>(steps);
        this.metricsRegistry = metricsRegistry;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // peek does not remove the step; it stays current until a close reaches this handler.
        final IStep step = this.steps.peek();
        if (step == null) {
            this.metricsRegistry.counter("dscomms.agentHttpClientHandler.read.nonStep").increment();
            logger.error("No step found, will close the channel. channelId={}", ctx.channel().id());
            // The message is neither given to a step nor passed on, so it is released here.
            ReferenceCountUtil.release(msg);
            // ctx.close() from this handler's own context starts at the handlers before it, so
            // this closes the channel without passing through close() below and without starting
            // another step.
            ctx.close();
            return;
        }

        if (!(msg instanceof FullHttpResponse)) {
            logger.error("Message is not FullHttpResponse. channelId={}, msg={}", ctx.channel().id(), msg);
            ReferenceCountUtil.release(msg);
            ctx.close();
            return;
        }
        final Id metricId = this.metricsRegistry.createId("dscomms.agentHttpClientHandler.read").withTag(Tag.of(METRIC_KEY, step.getStepName()));
        this.metricsRegistry.counter(metricId).increment();
        // Only the head step sees the response; later steps get nothing until the head is removed.
        step.channelRead(ctx, (FullHttpResponse) msg);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // If there is request already, then skip
        if (isNextStepTriggered(ctx) == false) {
            // Reached when the channel is not active or every step's onEntry threw, so no request
            // can be sent.
            logger.trace("Added to channel, but could not invoke any steps so will close the channel. channelId={}", ctx.channel().id());
            ctx.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        final IStep step = this.steps.peek();
        if (step == null) {
            this.metricsRegistry.counter("dscomms.agentHttpClientHandler.exception.nonStep").increment();
            logger.error("No step found, will close the channel. channelId={}", ctx.channel().id(), cause);
            ctx.close();
            return;
        }
        final Id metricId = this.metricsRegistry.createId("dscomms.agentHttpClientHandler.exception").withTag(Tag.of(METRIC_KEY, step.getStepName()));
        this.metricsRegistry.counter(metricId).increment();
        logger.error("Error processing step={}, channelId={}", step.getStepName(), ctx.channel().id(), cause);
        // The exception is not passed further down the pipeline; the step decides how to react.
        step.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        IStep step;
        if ((step = this.steps.peek()) != null) {
            // Recording here and resetting to -1 keeps removeStep from recording the same step
            // again when the close follows; the step itself stays queued.
            if (this.stepStartTime != -1) {
                final Id metricId = this.metricsRegistry.createId("dscomms.agentHttpClientHandler.duration").withTag(Tag.of(METRIC_KEY, step.getStepName()));
                this.metricsRegistry.timer(metricId).record(System.currentTimeMillis() - this.stepStartTime, TimeUnit.MILLISECONDS);
                this.stepStartTime = -1;
            }
            step.channelInactive(ctx);
        }
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) {
        IStep step;
        if ((step = this.steps.peek()) != null) {
            removeStep(step);
        }

        // If there is request still, then skip
        if (isNextStepTriggered(ctx) == false) {
            logger.trace("No more steps, closing channel; channelId={}", ctx.channel().id());
            ctx.close(promise);
        }
    }

    private boolean isNextStepTriggered(ChannelHandlerContext ctx) {
        // Keep peeking the next request command and send to server
        while (ctx.channel().isActive() && this.steps.isEmpty() == false) {
            final IStep step = this.steps.peek();
            try {
                // Set before onEntry so a step's duration includes its entry work, and a step that
                // fails here is still timed when removeStep drops it.
                this.stepStartTime = System.currentTimeMillis();
                step.onEntry(ctx);
                return true;
            } catch (Exception e) {
                logger.error("Failed to invoke step, will skip; stepName={}, channelId={}", step.getStepName(), ctx.channel().id(), e);
                removeStep(step);
            }
        }
        return false;
    }

    private void removeStep(IStep step) {
        if (this.stepStartTime != -1) {
            final Id metricId = this.metricsRegistry.createId("dscomms.agentHttpClientHandler.duration").withTag(Tag.of(METRIC_KEY, step.getStepName()));
            this.metricsRegistry.timer(metricId).record(System.currentTimeMillis() - this.stepStartTime, TimeUnit.MILLISECONDS);
            this.stepStartTime = -1;
        }
        // remove drops the first equal element, which is the head for both callers, since each
        // passes the result of peek.
        this.steps.remove(step);
    }
}
