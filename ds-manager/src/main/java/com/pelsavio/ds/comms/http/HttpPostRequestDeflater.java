/*
 * Compresses the body of outgoing full POST requests with deflate as a Netty outbound encoder.
 * Each request goes from encode into compressPost, which either forwards the same request with one
 * more reference or sets new Content-Encoding and Content-Length headers and swaps in a buffer
 * holding the compressed bytes. The metrics registry supplied at construction counts each
 * compression and records how long it took.
 */
package com.pelsavio.ds.comms.http;

import com.google.common.base.Preconditions;
import com.pelsavio.ds.comms.metrics.AgentCommsFacadeMetricsRegistry;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPostRequestDeflater extends MessageToMessageEncoder<FullHttpRequest> {
  protected static final String COMPRESSION_SCHEME = "deflate";
  private static final Logger logger = LoggerFactory.getLogger(HttpPostRequestDeflater.class);
  private final AgentCommsFacadeMetricsRegistry metricsRegistry;

  public HttpPostRequestDeflater(final AgentCommsFacadeMetricsRegistry metricsRegistry) {
    this.metricsRegistry = metricsRegistry;
  }

  @Override
  protected void encode(final ChannelHandlerContext ctx, final FullHttpRequest req, final List<Object> out) throws Exception {
    out.add(compressPost(ctx, req));
  }

  private FullHttpRequest compressPost(final ChannelHandlerContext ctx, final FullHttpRequest request) throws IOException {
    Preconditions.checkArgument(request != null);
    Preconditions.checkArgument(request.method() != null);
    Preconditions.checkArgument(request.content() != null);

    // Only POST requests whose content is a heap buffer with a non-empty backing array are
    // compressed; direct buffers and all other methods pass through unchanged.
    if (!request.method().equals(HttpMethod.POST)
        || !request.content().hasArray()
        || request.content().array().length == 0
    ) {
      logger.debug("Not compressing request; channelId={}", ctx.channel().id());
      // MessageToMessageEncoder releases the input message after encode returns, so the extra
      // reference keeps the forwarded request alive.
      return request.retain();
    }
    metricsRegistry.counter("dscomms.requestCompressioncount").increment();
    long startTimeNs = System.nanoTime();
    request.headers().set(HttpHeaderNames.CONTENT_ENCODING, COMPRESSION_SCHEME);
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final Deflater customCompressor = new Deflater(Deflater.BEST_COMPRESSION);
    final DeflaterOutputStream deflater = new DeflaterOutputStream(baos, customCompressor);
    // Adding arrayOffset and readerIndex compresses only the readable region, even when the buffer
    // is a slice of a larger array.
    deflater.write(
        request.content().array(),
        request.content().arrayOffset() + request.content().readerIndex(),
        request.content().readableBytes());
    // finish writes the remaining compressed data into baos; a Deflater passed in by the caller is
    // not ended by the stream, so end is called here to free its native memory.
    deflater.finish();
    customCompressor.end();
    // The header must carry the compressed size, because the original body is replaced below.
    request.headers().set(HttpHeaderNames.CONTENT_LENGTH, String.valueOf(baos.size()));
    metricsRegistry.timer("dscomms.requestCompressionduration")
        .record(System.nanoTime() - startTimeNs, TimeUnit.NANOSECONDS);
    logger.debug(
        "Compressed request from {} bytes to {} bytes; channelId={}",
        request.content().array().length,
        baos.size(),
        ctx.channel().id());
    // replace builds a request with the same method, URI and headers but the compressed content.
    return request.replace(Unpooled.wrappedBuffer(baos.toByteArray()));
  }
}
