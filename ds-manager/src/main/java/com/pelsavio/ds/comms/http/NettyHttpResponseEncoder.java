/*
 * Gives public access to Netty's HttpResponseEncoder encoding of one full response, returning the
 * encoded parts in a new list instead of passing them down a pipeline.
 */
package com.pelsavio.ds.comms.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseEncoder;

import java.util.ArrayList;
import java.util.List;

public class NettyHttpResponseEncoder extends HttpResponseEncoder {
  public List<Object> encode(
      final ChannelHandlerContext ctx, final FullHttpResponse responseToEncode) throws Exception {
    List<Object> out = new ArrayList<>();
    super.encode(ctx, responseToEncode, out);
    return out;
  }
}
