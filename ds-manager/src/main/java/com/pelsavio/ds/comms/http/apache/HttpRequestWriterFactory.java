/*
 * Supplies Apache HttpCore request writers through a single shared instance. After the standard
 * writer emits the request line and headers, each writer copies the entity body into the same
 * session buffer. The number of bytes copied comes from the last Content-Length header, not from
 * the entity itself.
 */
package com.pelsavio.ds.comms.http.apache;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.impl.io.DefaultHttpRequestWriter;
import org.apache.http.io.HttpMessageWriter;
import org.apache.http.io.HttpMessageWriterFactory;
import org.apache.http.io.SessionOutputBuffer;

public class HttpRequestWriterFactory implements HttpMessageWriterFactory<HttpRequest> {

  public static final HttpRequestWriterFactory INSTANCE = new HttpRequestWriterFactory();

  private HttpRequestWriterFactory() {
  }

  public HttpMessageWriter<HttpRequest> create(final SessionOutputBuffer buffer) {
    class MyHttpRequestWriter extends DefaultHttpRequestWriter {

      public MyHttpRequestWriter(final SessionOutputBuffer buffer) {
        super(buffer);
      }

      @Override
      public void write(final HttpRequest message) throws IOException, HttpException {
        super.write(message);

        // Requests that cannot carry an entity, or that lack Content-Length, end after the
        // headers.
        if (message instanceof HttpEntityEnclosingRequest
            && message.getLastHeader("Content-Length") != null) {
          final HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest) message;
          if (req.getEntity() != null) {
            // A non-numeric header value makes parseInt throw NumberFormatException.
            final int contentLength =
                Integer.parseInt(req.getLastHeader("Content-Length").getValue());
            InputStream is = req.getEntity().getContent();
            if (is != null) {
              try {
                // A zero length skips the copy because HttpUtils.copy rejects lengths below one;
                // the stream is still closed by the finally block.
                if (contentLength > 0) {
                  // sessionBuffer is the parent writer's output buffer; if the entity stream ends
                  // early, fewer bytes than the header states are written.
                  HttpUtils.copy(is, super.sessionBuffer, contentLength);
                }
              } finally {
                is.close();
              }
            }
          }
        }
      }
    }
    ;
    return new MyHttpRequestWriter(buffer);
  }
}
