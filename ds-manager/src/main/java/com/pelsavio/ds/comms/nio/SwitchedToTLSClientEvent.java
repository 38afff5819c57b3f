package com.pelsavio.ds.comms.nio;

/**
 * This is an event sent to the channels that have switched from server to
 * client mode. This usually happens when channel is idle for some time and
 * {@link TLSPolaritySwitchHandler#channelIdle(io.netty.channel.ChannelHandlerContext, io.netty.handler.timeout.IdleStateEvent)}
 * is called.
 *
 * The singleton instance should be used as in channel pipeline to make it
 * possible to catch this event.
 *
 */
final class SwitchedToTLSClientEvent {
    /**
     * Handlers detect this event with ==, so only this one instance may ever be fired.
     */
    private static final SwitchedToTLSClientEvent INSTANCE = new SwitchedToTLSClientEvent();

    private SwitchedToTLSClientEvent() {}

    /**
     * Returns the shared instance that receivers compare by identity.
     */
    public static final SwitchedToTLSClientEvent getInstance() {
        return INSTANCE;
    }
}
