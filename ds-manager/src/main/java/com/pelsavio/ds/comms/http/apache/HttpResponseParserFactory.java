/*
 * Supplies Apache HttpCore response parsers through a single shared instance. After the standard
 * parser reads the status line and headers, each parser reads the body from the same session
 * buffer and attaches it as the entity, using HttpUtils.getEntity.
 */
package com.pelsavio.ds.comms.http.apache;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.config.MessageConstraints;
import org.apache.http.impl.io.DefaultHttpResponseParser;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.HttpMessageParserFactory;
import org.apache.http.io.SessionInputBuffer;

public class HttpResponseParserFactory implements HttpMessageParserFactory<HttpResponse> {

  public static final HttpResponseParserFactory INSTANCE = new HttpResponseParserFactory();

  private HttpResponseParserFactory() {
  }

  public HttpMessageParser<HttpResponse> create(
      final SessionInputBuffer inbuffer, final MessageConstraints constraints) {
    class MyHttpResponseParser extends DefaultHttpResponseParser {
      public MyHttpResponseParser(
          final SessionInputBuffer buffer, final MessageConstraints constraints) {
        super(buffer, constraints);
      }

      @Override
      public HttpResponse parse() throws IOException, HttpException {
        final HttpResponse resp = super.parse();
        if (resp == null) {
          return resp;
        }
        // Unlike the request parser, every non-null response gets the result of getEntity, which
        // is null when Content-Length or Content-Type is missing.
        resp.setEntity(HttpUtils.getEntity(resp, inbuffer));
        return resp;
      }
    }
    ;
    return new MyHttpResponseParser(inbuffer, constraints);
  }
}
