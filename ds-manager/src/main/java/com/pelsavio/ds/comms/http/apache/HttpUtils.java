/*
 * Both copy methods move a given byte count in chunks of at most BUFFER_SIZE and stop early if the
 * source reports end of stream. getEntity reads exactly Content-Length bytes from a session buffer
 * and inflates them when they are deflate-encoded. It then wraps them as a text or byte entity,
 * chosen by MIME type.
 */
package com.pelsavio.ds.comms.http.apache;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.protocol.HTTP;

/**
 * Convenience class to copy between InputStreams, OutputStreams and the session buffers of the
 * HttpComponents Core Apache library, and to build an HttpEntity from a message payload.
 *
 * <p>Payloads with a "deflate" content encoding are decompressed when the entity is built.
 */
public final class HttpUtils {
  /**
   * An inflated body must be strictly smaller than this, 8192 bytes, and a body that fills the
   * whole buffer is rejected.
   */
  private static final int MAX_UNCOMPRESSED_SIZE = 1024 * 8;
  private static final String CONTENT_ENCODING_DEFLATE = "deflate";
  private static final int BUFFER_SIZE = 1024 * 8;

  public static void copy(
      final SessionInputBuffer inbuffer, final OutputStream outputStream, final int length)
      throws IOException {
    Preconditions.checkArgument(inbuffer != null);
    Preconditions.checkArgument(outputStream != null);
    Preconditions.checkArgument(length > 0);
    int read = 0;
    int remaining = length;
    // Each read asks for at most BUFFER_SIZE and never more than remains; for example, a length of
    // 20000 reads 8192, 8192, then 3616.
    int toRead = length > BUFFER_SIZE ? BUFFER_SIZE : length;
    byte[] buf = new byte[BUFFER_SIZE];
    // The loop ends when remaining reaches zero or the buffer returns -1; in the second case fewer
    // than length bytes are written and no error is raised.
    while ((read = inbuffer.read(buf, 0, toRead)) != -1) {
      outputStream.write(buf, 0, read);
      if ((remaining = remaining - read) == 0) {
        break;
      }
      toRead = remaining > BUFFER_SIZE ? BUFFER_SIZE : remaining;
    }
  }

  public static void copy(
      final InputStream inputStream, final SessionOutputBuffer outbuffer, final int length)
      throws IOException {
    Preconditions.checkArgument(inputStream != null);
    Preconditions.checkArgument(outbuffer != null);
    Preconditions.checkArgument(length > 0);
    int read = 0;
    int remaining = length;
    int toRead = length > BUFFER_SIZE ? BUFFER_SIZE : length;
    byte[] buf = new byte[BUFFER_SIZE];
    // Follows the same chunking and early-end rules as the copy above, in the opposite direction.
    while ((read = inputStream.read(buf, 0, toRead)) != -1) {
      outbuffer.write(buf, 0, read);
      if ((remaining = remaining - read) == 0) {
        break;
      }
      toRead = remaining > BUFFER_SIZE ? BUFFER_SIZE : remaining;
    }
  }

  public static HttpEntity getEntity(final HttpMessage msg, final SessionInputBuffer inbuffer)
      throws IOException {
    Preconditions.checkArgument(msg != null);
    Preconditions.checkArgument(inbuffer != null);
    ContentType contentType = null;
    Header contentTypeHeader = msg.getLastHeader(HTTP.CONTENT_TYPE);
    if (contentTypeHeader != null) {
      contentType = ContentType.parse(contentTypeHeader.getValue());
    }
    int contentLength = -1;
    Header contentLengthHeader = msg.getLastHeader(HTTP.CONTENT_LEN);
    if (contentLengthHeader != null) {
      contentLength = Integer.parseInt(contentLengthHeader.getValue());
    }
    // A missing, zero or negative Content-Length returns null before anything is read from
    // inbuffer.
    if (contentLength <= 0) {
      return null;
    }

    ByteArrayOutputStream boas = new ByteArrayOutputStream(Math.min(contentLength, BUFFER_SIZE));
    // Because the body is read before the Content-Type check, a message without Content-Type still
    // has its bytes removed from the stream, and those bytes are then dropped with a null result.
    copy(inbuffer, boas, contentLength);
    if (contentType == null) {
      return null;
    }

    // check to see if the contents were compressed, and uncompress
    Header contentEncodingHeader = msg.getLastHeader(HTTP.CONTENT_ENCODING);
    if (contentEncodingHeader != null) {
      // The match is exact and case-sensitive, so any other encoding value leaves the bytes as
      // read.
      if (contentEncodingHeader.getValue().equals(CONTENT_ENCODING_DEFLATE)) {
        Inflater inflater = new Inflater();
        inflater.setInput(boas.toByteArray());
        int length;
        byte[] decompressed = new byte[MAX_UNCOMPRESSED_SIZE];
        try {
          // A single inflate call fills at most the 8192-byte array, so a result equal to the
          // array size is treated as too large.
          length = inflater.inflate(decompressed);
          if (length >= MAX_UNCOMPRESSED_SIZE) {
            throw new IOException("Uncompressed content is larger than " + MAX_UNCOMPRESSED_SIZE);
          }
        } catch (DataFormatException e) {
          throw new IOException(e);
        } finally {
          // The inflater's native memory is freed on success and on both error paths.
          inflater.end();
        }
        // The compressed bytes in boas are replaced by the inflated ones, so the code below sees
        // only plain content.
        boas.reset();
        boas.write(decompressed, 0, length);
      }
    }
    // string entities
    if (contentType.getMimeType().equals(ContentType.TEXT_PLAIN.getMimeType())
        || contentType.getMimeType().equals(ContentType.TEXT_XML.getMimeType())
        || contentType.getMimeType().equals(ContentType.TEXT_HTML.getMimeType())) {
      // For text/plain, text/xml and text/html, a charset named in the header is used to decode
      // the bytes.
      if (contentType.getCharset() != null) {
        return new StringEntity(
            new String(boas.toByteArray(), contentType.getCharset()), contentType);
      }
      // Without a header charset, the text is decoded with the TEXT_PLAIN charset, and the entity
      // is built without the message's content type.
      return new StringEntity(
          new String(boas.toByteArray(), ContentType.TEXT_PLAIN.getCharset()));
    }
    // byte array entity
    return new ByteArrayEntity(boas.toByteArray());
  }

  private HttpUtils() {}
}
