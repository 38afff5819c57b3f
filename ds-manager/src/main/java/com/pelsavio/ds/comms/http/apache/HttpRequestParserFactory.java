/*
 * Supplies Apache HttpCore request parsers through a single shared instance. After the standard
 * parser reads the request line and headers, each parser also reads the body from the same session
 * buffer and attaches it as the entity. HttpUtils.getEntity does the body reading: it sizes the
 * body by Content-Length and may inflate it.
 */
package com.pelsavio.ds.comms.http.apache;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.config.MessageConstraints;
import org.apache.http.impl.io.DefaultHttpRequestParser;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.HttpMessageParserFactory;
import org.apache.http.io.SessionInputBuffer;

public class HttpRequestParserFactory implements HttpMessageParserFactory<HttpRequest> {

  public static final HttpRequestParserFactory INSTANCE = new HttpRequestParserFactory();

  private HttpRequestParserFactory() {
  }

  public HttpMessageParser<HttpRequest> create(
      final SessionInputBuffer inbuffer, final MessageConstraints constraints) {

    class MyHttpRequestParser extends DefaultHttpRequestParser {
      public MyHttpRequestParser(final SessionInputBuffer inbuffer,
          final MessageConstraints constraints) {
        super(inbuffer, constraints);
      }

      @Override
      public HttpRequest parse() throws IOException, HttpException {
        final HttpRequest req = super.parse();
        // A null result is passed on as is, and only requests that can carry an entity get a body
        // read.
        if (req == null) {
          return req;
        }
        if (!(req instanceof HttpEntityEnclosingRequest)) {
          return req;
        }
        HttpEntityEnclosingRequest r = (HttpEntityEnclosingRequest) req;
        // The body bytes follow the headers in inbuffer, so they have to be consumed here or they
        // would be read as the start of the next message; getEntity yields null when
        // Content-Length is missing or not positive, or when Content-Type is missing.
        r.setEntity(HttpUtils.getEntity(req, inbuffer));
        return r;
      }
    }
    ;
    return new MyHttpRequestParser(inbuffer, constraints);
  }
}
