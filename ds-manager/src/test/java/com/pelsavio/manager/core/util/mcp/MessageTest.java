/*
 * Encodes a Message and reads it back with a DataInputStream, so each expected value pins a
 * big-endian int, a byte or a length-prefixed string at its exact offset. The tests cover the byte
 * layout of a logon header followed by one blob of two items, the rejection of an unclosed group,
 * and the GUID-to-text conversion.
 */
package com.pelsavio.manager.core.util.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MessageTest {

    @Test
    void itemsAreEncodedAfterTheHeaderInsideTheirBlob() throws IOException {
        Message message = new Message();
        message.pushHeader(Message.ActionType.AC_LOGON, "ABC", "5.0");
        message.beginBlob();
        message.push(MessageUniqueID.SLF_ProductGUID.getCode(), "ABC");
        message.push(MessageUniqueID.SLF_Port.getCode(), (short) 4119, false);
        message.endBlob();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.getContent()));
        assertEquals(Message.ActionType.AC_LOGON.getCode(), in.readInt());
        assertEquals("ABC", readString(in));
        assertEquals("5.0", readString(in));
        // A zero int sits between the header strings and the blob-begin marker, and another zero
        // int comes before the blob-end marker.
        assertEquals(0, in.readInt());
        assertEquals(Message.TYPE_BLOB_BEGIN, in.readByte());
        assertEquals(MessageUniqueID.SLF_ProductGUID.getCode(), in.readInt());
        assertEquals(Message.TYPE_STRING, in.readByte());
        assertEquals("ABC", readString(in));
        assertEquals(MessageUniqueID.SLF_Port.getCode(), in.readInt());
        assertEquals(Message.TYPE_UNSIGNED_SHORT, in.readByte());
        assertEquals(4119, in.readUnsignedShort());
        assertEquals(0, in.readInt());
        assertEquals(Message.TYPE_BLOB_END, in.readByte());
        // Reading -1 here proves that no bytes follow the blob-end marker.
        assertEquals(-1, in.read());
    }

    @Test
    void unbalancedBlobsAndGroupsAreRejected() {
        Message message = new Message();
        // The group opened inside the blob is never closed, so endBlob throws, and getContent also
        // refuses to return the unbalanced bytes.
        message.beginBlob();
        message.pushGroup(MessageUniqueID.SLF_ScanPatternInfo.getCode(), true);
        assertThrows(IllegalStateException.class, message::endBlob);
        assertThrows(IllegalStateException.class, message::getContent);
    }

    @Test
    void guidsBecomeUpperCaseHexWithoutDashes() {
        assertEquals("0A1B2C3D4E5F4A6B8C7D9E0F1A2B3C4D", Message.convertGUIDtoTUID("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"));
        assertEquals("", Message.convertGUIDtoTUID(null));
    }

    /**
     * Expects a four-byte length and then that many UTF-8 bytes; readFully throws EOFException if
     * fewer bytes remain, which fails the test instead of returning a short string.
     */
    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
