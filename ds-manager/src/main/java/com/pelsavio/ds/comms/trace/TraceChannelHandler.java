/*
 * Records a Trace for each lifecycle, read, write and flush event that passes through the Netty
 * pipeline, then forwards the event unchanged. Each method builds a Trace with the event name, the
 * channel's long id and the current time. Most also add local and remote addresses through
 * setSrcDst. The trace is handed to the collector synchronously before the event moves on, so
 * collector work runs inline on the calling thread. Reads and writes also record up to the first
 * 1024 readable bytes of the message as Base64.
 */
package com.pelsavio.ds.comms.trace;

import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceChannelHandler extends ChannelDuplexHandler {

    /**
     * Also used by Trace to log packet-encoding failures.
     */
    protected static final Logger LOGGER =
            LoggerFactory.getLogger(TraceChannelHandler.class);

    private final ITraceCollector traceCollector;
    private final AgentCommsFacadeMetricsRegistry registry;

    public TraceChannelHandler(ITraceCollector traceCollector, AgentCommsFacadeMetricsRegistry registry) {
        this.traceCollector = traceCollector;
        this.registry = registry;
    }


    // inbound handlers

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        LOGGER.trace("Channel registered, chId={}", ctx.channel().id().asLongText());

        // Unlike the other events, registration records no addresses.
        Trace t = new Trace();
        t.setChEvtName("REGISTERED");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        traceCollector.add(t, registry);

        // Forwarding keeps later handlers in the pipeline seeing the event; dropping this call
        // would stall them.
        ctx.fireChannelRegistered();
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        LOGGER.trace("Channel unregistered, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("UNREGISTERED");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);

        ctx.fireChannelUnregistered();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.trace("Channel active, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("ACTIVE");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);

        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.trace("Channel inactive, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("INACTIVE");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);

        ctx.fireChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.trace("Channel exception caught, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("EXCEPTION");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());
        // The message may be null, leaving packet null in the JSON.
        t.setPacket(cause.getMessage());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);

        // Passed on so later handlers can still handle or log the error.
        ctx.fireExceptionCaught(cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        LOGGER.trace("Channel user event triggered, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("USER_EVENT");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());
        // The packet field carries the event's toString text rather than bytes.
        t.setPacket(evt.toString());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);

        ctx.fireUserEventTriggered(evt);
    }

    // outbound handlers


    @Override
    public void bind(ChannelHandlerContext ctx, SocketAddress localAddress, ChannelPromise promise) throws Exception {
        LOGGER.trace("Channel bound, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("BIND");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);
        // Outbound methods must pass the call and its promise on; otherwise the bind never happens
        // and the promise never completes.
        ctx.bind(localAddress, promise);
    }

    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) throws Exception {
        // Traced when the connect is requested, not when it succeeds; the outcome arrives only
        // through the promise.
        LOGGER.trace("Channel connected, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("CONNECT");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);
        ctx.connect(remoteAddress, localAddress, promise);
    }

    @Override
    public void disconnect(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        LOGGER.trace("Channel disconnected, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("DISCONNECT");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);
        // Forwarded with the same promise so the caller learns the result.
        ctx.disconnect(promise);
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        LOGGER.trace("Channel closed, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("CLOSE");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);
        // As with disconnect, the CLOSE trace is taken before the close is carried out.
        ctx.close(promise);
    }

    @Override
    public void deregister(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        LOGGER.trace("Channel deregistered, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("DEREGISTER");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);

        // The promise goes on unchanged so deregistration still completes for the caller.
        ctx.deregister(promise);
    }


    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        LOGGER.trace("Channel read complete, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("READCOMPLETE");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);
        // Forwarded so downstream handlers still see the end of the read batch.
        ctx.fireChannelReadComplete();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        LOGGER.trace("Channel read, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("READ");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        // Assumes every inbound message is a ByteBuf; any other type throws ClassCastException
        // here, before the message is forwarded.
        int msgBytes = ((ByteBuf) msg).readableBytes();
        // Copies from readerIndex and caps the copy at 1024 bytes.
        // Example: a 4000-byte message records its first 1024 bytes as 1368 Base64 characters. The
        // copy is separate, so msg's indices stay untouched.
        ByteBuf packet = ((ByteBuf) msg).copy(((ByteBuf) msg).readerIndex(), msgBytes > 1024 ? 1024 : msgBytes);
        t.setPacket(packet);
        // The copy is owned here, so it is released right after setPacket has consumed it; msg
        // itself is left alone.
        packet.release();

        traceCollector.add(t, registry);

        // msg is passed on unreleased, so releasing it stays with downstream handlers.
        ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        LOGGER.trace("Channel write, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("WRITE");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        int msgBytes = ((ByteBuf) msg).readableBytes();
        // Same 1024-byte cap and separate copy as for reads, so the outgoing message's indices are
        // untouched.
        ByteBuf packet = ((ByteBuf) msg).copy(((ByteBuf) msg).readerIndex(), msgBytes > 1024 ? 1024 : msgBytes);
        t.setPacket(packet);
        packet.release();

        traceCollector.add(t, registry);

        // Writes are only queued here; bytes leave the channel on flush.
        ctx.write(msg, promise);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        LOGGER.trace("Channel writability changed, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("WRITABILITYCHANGED");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);
        // Forwarded so other handlers can react to back-pressure changes.
        ctx.fireChannelWritabilityChanged();
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        LOGGER.trace("Channel flush, chId={}", ctx.channel().id().asLongText());

        Trace t = new Trace();
        t.setChEvtName("FLUSH");
        t.setChId(ctx.channel().id().asLongText());
        t.setChEvtTime(System.currentTimeMillis());

        setSrcDst(t, ctx);

        traceCollector.add(t, registry);
        // Traced before the flush is passed toward the socket.
        ctx.flush();
    }


    /**
     * Sets addresses only for NioSocketChannel; other channel types leave both IPs null. The
     * address strings include the port, so srcPort and dstPort are never set and stay 0. Any
     * exception, such as a null address on an unconnected channel, is logged at trace level and
     * leaves the fields unset.
     */
    private void setSrcDst(Trace t, ChannelHandlerContext ctx) {
        try {
            if (ctx.channel() instanceof NioSocketChannel) {
                NioSocketChannel ch = (NioSocketChannel) ctx.channel();
                t.setSrcIp(ch.localAddress().toString());
                t.setDstIp(ch.remoteAddress().toString());
            }
        } catch (Exception e) {
            LOGGER.trace("Failed to set src dst in trace", e);
        }
    }
}
