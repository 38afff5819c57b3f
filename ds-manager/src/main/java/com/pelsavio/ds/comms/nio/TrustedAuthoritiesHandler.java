package com.pelsavio.ds.comms.nio;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.SettableFuture;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslClientHelloHandler;
import io.netty.util.concurrent.Future;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a helper to intercept the received {@code ClientHello} message. It completes the given promise
 * when the trusted authorities extension is parsed.
 * <p>
 * The handler removes itself as soon as parsing is finished (ref. {@link SslClientHelloHandler#lookup(ChannelHandlerContext, ByteBuf)}
 * </p>
 *
 */
public class TrustedAuthoritiesHandler extends SslClientHelloHandler {

    private static final Logger logger = LoggerFactory.getLogger(TrustedAuthoritiesHandler.class);
    /**
     * Extension type code of trusted_ca_keys in the ClientHello.
     */
    private static final int TRUSTED_CA_IDENTIFIER_TYPE = 3;
    /**
     * Identifier type code of an entry holding an X.509 name.
     */
    private static final int X509_NAME_IDENTIFIER_TYPE = 2;
    /**
     * Identifier type code of an entry with no body (pre_agreed).
     */
    private static final int PRE_AGREED_IDENTIFIER_TYPE = 0;
    /**
     * Body length of the key_sha1_hash and cert_sha1_hash entries.
     */
    private static final int SHA1_HASH_LENGTH = 20;
    private final SettableFuture<List<Principal>> trustedCAsPromise;
    private final AgentCommsFacadeMetricsRegistry metricsRegistry;

    /**
     * Class constructor.
     *
     * @param trustedCAsPromise
     *            the promise to be completed when procedure finishes
     * @param metricsRegistry
     *            the metrics registry
     */
    public TrustedAuthoritiesHandler(SettableFuture<List<Principal>> trustedCAsPromise, AgentCommsFacadeMetricsRegistry metricsRegistry) {
        // A completed promise would ignore the later set, so only a pending one is accepted.
        Preconditions.checkArgument(trustedCAsPromise != null && !trustedCAsPromise.isDone(), "Passed promise is invalid");
        Preconditions.checkArgument(metricsRegistry != null);

        this.trustedCAsPromise = trustedCAsPromise;
        this.metricsRegistry = metricsRegistry;
    }

    /**
     * Cancels the promise if it is still pending when this handler is removed, so anyone waiting
     * on it is released. After a successful set, cancel returns false and changes nothing.
     */
    @Override
    protected void handlerRemoved0(ChannelHandlerContext ctx) {
        boolean isSuccessfullyCancelled = trustedCAsPromise.cancel(true);
        logger.trace("Handler was removed so Promise was cancelled; success={}", isSuccessfullyCancelled);
    }

    /**
     * The event is matched by identity, which the singleton makes reliable. Removal also cancels a
     * pending promise through handlerRemoved0.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt == SwitchedToTLSClientEvent.getInstance()) {
            logger.trace("Removing handler since pipeline is changing to TLS client; channelId={}", ctx.channel().id());
            ctx.pipeline().remove(this);
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * Completes the promise with the parsed authorities, or with an empty list for an unparsable
     * ClientHello, then removes this handler.
     */
    @Override
    protected ChannelFuture lookup(ChannelHandlerContext ctx, ByteBuf clientHello) throws Exception {
        if (clientHello == null) {
            // Happens when the ClientHello can't be parsed.
            logger.trace("Received malformed ClientHello that can't be parsed; channelId={}", ctx.channel().id());
            trustedCAsPromise.set(Collections.emptyList());
        } else {
            logger.trace("Parsing the client_hello for trusted_ca_keys extension; channelId={}", ctx.channel().id());
            // The timer covers parsing only, not logging or pipeline changes.
            long startTimeNs = metricsRegistry.clock().monotonicTime();

            final List<Principal> principals = parseTrustedCAKeysExtension(clientHello);
            // Returns false when the promise was already cancelled or set.
            if (!trustedCAsPromise.set(principals)) {
                logger.warn("Failed to set promise with ClientHello principals; channelId={}", ctx.channel().id());
            }

            long stopTimeNs = metricsRegistry.clock().monotonicTime();
            metricsRegistry.timer("dscomms.trustedAuthorities.parseDuration")
                    .record(stopTimeNs - startTimeNs, TimeUnit.NANOSECONDS);

            logger.trace("Parsed {} trusted authorities; channelId={}", principals.size(), ctx.channel().id());
        }

        // Do not depend on a promise since, in case of any error it will not get completed.
        //  Always remove handler so it won't cause memory leak.
        ctx.pipeline().remove(this);

        // Return non-null future to indicate no lookup in progress
        return ctx.channel().newSucceededFuture();
    }

    /**
     * Nothing to do, since lookup always returns a future that has already succeeded.
     */
    @Override
    protected void onLookupComplete(ChannelHandlerContext ctx, Future future) throws Exception {
        // Not needed in this implementation
    }

    /**
     * Parses the ClientHello for the trusted_ca_keys extension and collects
     * the X.509 names of the trusted authorities listed in it.
     *
     * @param in
     *            input bytes
     * @return discovered client trusted authorities
     */
    private List<Principal> parseTrustedCAKeysExtension(ByteBuf in) {
        // Kept outside the try, so a failure still returns the entries parsed before it.
        final List<Principal> principals = new ArrayList<>();
        try {
            // Save reader index to return back to have the actual handshake unaffected.
            //   This handshake will be used in the final SSL engine to build the handshake with the client.
            in.markReaderIndex();
            // Protocol version is 2 bytes and random value is 32 bytes
            in.skipBytes(34);
            // The buffer starts at the client version. With a 32-byte session id, the cipher
            // suites length starts at offset 34 + 1 + 32 = 67.
            int sessionIdLength = in.readUnsignedByte();
            in.skipBytes(sessionIdLength);
            // Two-byte length in bytes, not suites: 10 suites give 20.
            int cipherSuitesLength = in.readUnsignedShort();
            in.skipBytes(cipherSuitesLength);
            int compressionMethodLength = in.readUnsignedByte();
            in.skipBytes(compressionMethodLength);

            // Extensions are optional, and nothing after the compression methods means none were
            // sent.
            if (in.readableBytes() == 0) {
                // No extensions are present, return empty trusted authorities list
                return principals;
            }

            int extensionsLength = in.readUnsignedShort();
            // The limit is an absolute reader index. Each extension needs at least a 2-byte type
            // and a 2-byte length, hence the 4 below.
            int extensionsLimit = in.readerIndex() + extensionsLength;

            // Rest of the bytes contain TLS extensions, find the trusted authorities
            while (extensionsLimit - in.readerIndex() >= 4) { //SUPPRESS CheckStyle MagicNumber
                int extensionType = in.readUnsignedShort();
                int extensionLength = in.readUnsignedShort();

                if (extensionType == TRUSTED_CA_IDENTIFIER_TYPE) {
                    logger.trace("trusted_ca_keys extension is present in Client Hello; type={}, size={}",
                            extensionType, extensionLength);
                    // The first two bytes of the extension body give the length of the authorities
                    // list. extensionLength is only logged.
                    int trustedCAKeysExtensionLength = in.readUnsignedShort();
                    int trustedCAKeysExtensionLimit = in.readerIndex() + trustedCAKeysExtensionLength;

                    // Retrieve all trusted authorities
                    while (trustedCAKeysExtensionLimit - in.readerIndex() >= 3) { //SUPPRESS CheckStyle MagicNumber
                        // Each entry starts with a 1-byte type; only an X.509 name carries a
                        // 2-byte length, the SHA-1 hash types a 20-byte body, pre_agreed none.
                        int trustedAuthorityType = in.readUnsignedByte();

                        if (trustedAuthorityType == X509_NAME_IDENTIFIER_TYPE) {
                            int trustedAuthorityLength = in.readUnsignedShort();
                            logger.trace("Trusted Authority is a X509 name; type={}, size={}",
                                    trustedAuthorityType, trustedAuthorityLength);
                            // Avoid UnnecessaryInternalBuffer option for now
                            // CHECKSTYLE:OFF UnnecessaryInternalBuffer
                            byte[] rawPrincipal = new byte[trustedAuthorityLength];
                            // CHECKSTYLE:ON UnnecessaryInternalBuffer
                            in.readBytes(rawPrincipal, 0, trustedAuthorityLength);
                            // A malformed DER name throws IllegalArgumentException, which the
                            // catch below handles, keeping earlier entries.
                            principals.add(new X500Principal(rawPrincipal));
                        } else if (trustedAuthorityType != PRE_AGREED_IDENTIFIER_TYPE) {
                            in.skipBytes(SHA1_HASH_LENGTH);
                        }
                    }

                    // Trusted CAs key extension type is found and parsed
                    break;
                } else {
                    // Skip any other extension
                    in.skipBytes(extensionLength);
                }
            }

            return principals;
        } catch (Exception e) {
            // Reading past the end of the buffer throws IndexOutOfBoundsException, which also ends
            // up here.
            logger.warn("Failed to parse ClientHello for trusted authorities", e);
            metricsRegistry.counter("dscomms.trustedAuthorities.parseFailure").increment();

            // In case of failures, the principals collected so far are returned
            return principals;
        } finally {
            // Runs on every exit, including the early return, so the SSL engine later reads the
            // ClientHello from its start.
            in.resetReaderIndex();
        }
    }
}
