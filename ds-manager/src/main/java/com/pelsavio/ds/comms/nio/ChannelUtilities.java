package com.pelsavio.ds.comms.nio;

import com.pelsavio.ds.comms.AgentIdentity;
import com.pelsavio.ds.comms.AgentVersion;
import com.pelsavio.ds.comms.NoAgentHostAddressException;
import com.pelsavio.ds.comms.NoAgentVersionException;
import com.pelsavio.ds.comms.ssl.NoAgentIdentityException;

import io.netty.channel.Channel;

/**
 * Utility class to query channels for particular information.
 */
public final class ChannelUtilities {
    /**
     * Only static lookups, so instances are never created.
     */
    private ChannelUtilities() {}

    /**
     * @return non-null {@code AgentIdentity} if the {@code Channel}
     *         has it set as an attribute of type
     *         {@code AttributeKeys.AGENT_IDENTITY}, otherwise throws an
     *         exception
     * @throws NoAgentIdentityException
     *             when no {@code AgentIdentity} is attached to the channel
     */
    public static AgentIdentity getAgentIdentity(Channel ch) throws NoAgentIdentityException {
        // Netty returns null for an attribute that was never set, so a missing value becomes a
        // checked exception here and the method never returns null.
        final AgentIdentity id = ch.attr(AttributeKeys.AGENT_IDENTITY).get();
        if (id == null) {
            throw new NoAgentIdentityException("Channel didn't contain Agent Identity attribute");
        }
        return id;
    }

    /**
     * @return non-null {@code AgentVersion} if the {@code Channel}
     *         has it set as an attribute of type
     *         {@code AttributeKeys.AGENT_VERSION}, otherwise throws an
     *         exception
     * @throws NoAgentVersionException
     *             when no {@code AgentVersion} is attached to the channel
     */
    public static AgentVersion getAgentVersion(Channel ch)
            throws NoAgentVersionException {
        // As with the identity, an unset version attribute reads as null and is turned into the
        // exception.
        final AgentVersion version = ch.attr(AttributeKeys.AGENT_VERSION).get();
        if (version == null) {
            throw new NoAgentVersionException("Channel didn't contain Agent Version attribute");
        }
        return version;
    }

    /**
     * @return non-null {@code Agent Host Address} if the {@code Channel}
     *         has it set as an attribute of type
     *         {@code AttributeKeys.AGENT_HOST_ADDRESS}, otherwise throws an
     *         exception
     * @throws NoAgentHostAddressException
     *             when no agent host address is attached to the channel
     */
    public static String getAgentHostAddress(Channel ch) throws NoAgentHostAddressException {
        // An unset host address reads as null and is reported by exception, never returned as
        // null.
        final String agentHostAddress = ch.attr(AttributeKeys.AGENT_HOST_ADDRESS).get();
        if (agentHostAddress == null) {
            throw new NoAgentHostAddressException("Channel didn't contain Agent Host Address attribute");
        }
        return agentHostAddress;
    }

}
