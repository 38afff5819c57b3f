/*
 * Supplies Apache HttpCore response writers through a single shared instance. After the standard
 * writer emits the status line and headers, each writer copies the entity body into the same
 * session buffer. The byte count comes from the last Content-Length header.
 */
package com.pelsavio.ds.comms.http.apache;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.impl.io.DefaultHttpResponseWriter;
import org.apache.http.io.HttpMessageWriter;
import org.apache.http.io.HttpMessageWriterFactory;
import org.apache.http.io.SessionOutputBuffer;

public class HttpResponseWriterFactory implements HttpMessageWriterFactory<HttpResponse> {

  public static final HttpResponseWriterFactory INSTANCE = new HttpResponseWriterFactory();

  private HttpResponseWriterFactory() {
  }

  public HttpMessageWriter<HttpResponse> create(final SessionOutputBuffer buffer) {
    class MyHttpReponseWriter extends DefaultHttpResponseWriter {

      public MyHttpReponseWriter(SessionOutputBuffer buffer) {
        super(buffer);
      }

      @Override
      public void write(final HttpResponse resp) throws IOException, HttpException {
        super.write(resp);
        // Responses without Content-Length, or without an entity, end after the headers.
        if (resp != null && resp.getLastHeader("Content-Length") != null) {
          if (resp.getEntity() != null) {
            final int contentLength =
                Integer.parseInt(resp.getLastHeader("Content-Length").getValue());
            InputStream is = resp.getEntity().getContent();
            if (is != null) {
              try {
                // A zero length skips the copy because HttpUtils.copy rejects lengths below one; a
                // stream shorter than the header value stops the copy early without an error.
                if (contentLength > 0) {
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
    return new MyHttpReponseWriter(buffer);
  }
}
