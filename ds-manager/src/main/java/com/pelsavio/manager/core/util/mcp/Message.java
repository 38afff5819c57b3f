package com.pelsavio.manager.core.util.mcp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * A message for the management console: a header naming the action, the sending product and the
 * protocol version, then items tagged with their {@link MessageUniqueID} code, nested in blobs
 * and groups. Encoded big-endian as:
 * <ul>
 * <li>header: action code (int), product GUID and version (strings);</li>
 * <li>item: code (int), type (byte), value: a string is its UTF-8 length (int) and bytes, binary
 * its length (int) and bytes, a short two bytes, an int four, a long eight; the type tells whether
 * the number is signed;</li>
 * <li>blob and group begin and end markers: code (int) and type (byte).</li>
 * </ul>
 */
public class Message {

    /**
     * What the message asks of the console.
     */
    public enum ActionType {
        AC_LOG(1),
        AC_LOGON(2),
        AC_UNREGISTER(3);

        private final int code;

        ActionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    static final byte TYPE_STRING = 1;
    static final byte TYPE_SHORT = 2;
    static final byte TYPE_UNSIGNED_SHORT = 3;
    static final byte TYPE_INT = 4;
    static final byte TYPE_UNSIGNED_INT = 5;
    static final byte TYPE_LONG = 6;
    static final byte TYPE_UNSIGNED_LONG = 7;
    static final byte TYPE_GROUP_BEGIN = 8;
    static final byte TYPE_GROUP_END = 9;
    static final byte TYPE_BLOB_BEGIN = 10;
    static final byte TYPE_BLOB_END = 11;
    static final byte TYPE_BINARY = 12;

    private static final int BLOB_CODE = 0;

    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(content);
    /**
     * Open blobs and groups, innermost first, as their codes.
     */
    private final Deque<Integer> open = new ArrayDeque<>();
    private boolean headerWritten = false;

    /**
     * Writes the header; it must come first and only once.
     */
    public void pushHeader(ActionType actionType, String productGUID, String version) {
        if (headerWritten || content.size() > 0) {
            throw new IllegalStateException("The header must be the first and only header of a message");
        }
        try {
            out.writeInt(actionType.getCode());
            writeString(productGUID);
            writeString(version);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        headerWritten = true;
    }

    public void beginBlob() {
        writeMarker(BLOB_CODE, TYPE_BLOB_BEGIN);
        open.push(BLOB_CODE);
    }

    public void endBlob() {
        close(BLOB_CODE, TYPE_BLOB_END);
    }

    /**
     * Opens (begin true) or closes (begin false) a group of items under the given code.
     */
    public void pushGroup(int code, boolean begin) {
        if (begin) {
            writeMarker(code, TYPE_GROUP_BEGIN);
            open.push(code);
        } else {
            close(code, TYPE_GROUP_END);
        }
    }

    /**
     * A text item; null is sent as an empty string.
     */
    public void push(int code, String value) {
        try {
            writeItemStart(code, TYPE_STRING);
            writeString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A binary item; null is sent as no bytes.
     */
    public void push(int code, byte[] value) {
        byte[] bytes = value != null ? value : new byte[0];
        try {
            writeItemStart(code, TYPE_BINARY);
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void push(int code, short value, boolean signed) {
        try {
            writeItemStart(code, signed ? TYPE_SHORT : TYPE_UNSIGNED_SHORT);
            out.writeShort(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void push(int code, int value, boolean signed) {
        try {
            writeItemStart(code, signed ? TYPE_INT : TYPE_UNSIGNED_INT);
            out.writeInt(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void push(int code, long value, boolean signed) {
        try {
            writeItemStart(code, signed ? TYPE_LONG : TYPE_UNSIGNED_LONG);
            out.writeLong(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The encoded message.
     *
     * @throws IllegalStateException while a blob or group is still open
     */
    public byte[] getContent() {
        if (!open.isEmpty()) {
            throw new IllegalStateException("Message has " + open.size() + " unclosed blob or group");
        }
        return content.toByteArray();
    }

    /**
     * A GUID in the console's form: its 32 hex digits, upper case, without dashes or braces. A
     * blank GUID gives "".
     */
    public static String convertGUIDtoTUID(String guid) {
        if (guid == null) {
            return "";
        }
        return guid.replaceAll("[{}\\-\\s]", "").toUpperCase(Locale.ROOT);
    }

    private void writeItemStart(int code, byte type) throws IOException {
        out.writeInt(code);
        out.writeByte(type);
    }

    private void writeMarker(int code, byte type) {
        try {
            writeItemStart(code, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void close(int code, byte endType) {
        if (open.isEmpty() || open.peek() != code) {
            throw new IllegalStateException("Nothing open under code " + code + " to close");
        }
        open.pop();
        writeMarker(code, endType);
    }

    private void writeString(String value) throws IOException {
        byte[] bytes = (value != null ? value : "").getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
