/*
 * Gives public access to Netty's HttpRequestEncoder encoding of one full request, returning the
 * encoded parts in a new list instead of passing them down a pipeline.
 */
package com.pelsavio.ds.comms.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpRequestEncoder;

import java.util.ArrayList;
import java.util.List;

public class NettyHttpRequestEncoder extends HttpRequestEncoder {

  public List<Object> encode(final ChannelHandlerContext ctx, final FullHttpRequest requestToEncode)
      throws Exception {
    List<Object> out = new ArrayList<>();
    super.encode(ctx, requestToEncode, out);
    return out;
  }
}
