/*
 * Asks a printer over SNMPv1 for the current level and maximum capacity of each of up to six
 * supply slots, and reduces them to the lowest percentage. lowestSupplyPercent opens one UDP
 * socket and reuses it; for each slot getSupplySlot sends a request built by buildGetRequest and
 * reads the reply with parseTwoIntegers. The request is built with hand-written BER encoding, from
 * the innermost fields outward, and the reply is read by a Cursor that walks a fixed layout. Any
 * failure along the way turns into a null result rather than an exception.
 */
package com.lannonex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** Tiny SNMPv1 GetRequest client for printer-MIB supply levels. */
final class SnmpSupplyProbe {
    private static final int SNMP_PORT = 161;
    /**
     * Applies to each single receive call on the socket.
     */
    private static final int TIMEOUT_MS = 800;
    private static final int MAX_SUPPLY_SLOTS = 6;

    // prtMarkerSuppliesLevel and prtMarkerSuppliesMaxCapacity for device index 1; the supply index is appended.
    private static final int[] LEVEL_OID_PREFIX =
            new int[] { 1, 3, 6, 1, 2, 1, 43, 11, 1, 1, 9, 1 };
    private static final int[] MAX_OID_PREFIX =
            new int[] { 1, 3, 6, 1, 2, 1, 43, 11, 1, 1, 8, 1 };

    private SnmpSupplyProbe() {}

    /**
     * Best-effort query for the printer's supply levels via SNMP.
     *
     * @return percent of the LOWEST known consumable, or null when the printer
     *     exposes no recognisable SNMP supply table (or is unreachable).
     */
    static Integer lowestSupplyPercent(String host) {
        if (host == null || host.isBlank()) return null;
        String community = ConfigurationManager.getInstance().getSnmpCommunity();

        Integer lowest = null;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress target = InetAddress.getByName(host);

            // Stops at the first slot that gets no usable reply (timeout, error status or a
            // non-integer value), so later slots are not asked. A slot whose capacity is zero or
            // less, or whose level is negative, is skipped and the loop goes on.
            for (int slot = 1; slot <= MAX_SUPPLY_SLOTS; slot++) {
                long[] values = getSupplySlot(socket, target, community, slot);
                if (values == null) break;
                long level = values[0];
                long maxCapacity = values[1];
                if (maxCapacity <= 0 || level < 0) continue;
                // For example a level of 30 with a capacity of 120 gives 25; the result is then
                // clamped to 0 to 100.
                int percent = (int) Math.round(level * 100.0 / maxCapacity);
                percent = Math.max(0, Math.min(100, percent));
                if (lowest == null || percent < lowest) lowest = percent;
            }
        } catch (Exception ignored) {
            // Timeouts and network errors simply mean no SNMP data is available.
        } finally {
            if (socket != null) socket.close();
        }
        return lowest;
    }

    private static long[] getSupplySlot(DatagramSocket socket, InetAddress target,
                                        String community, int slot) {
        try {
            int[] levelOid = withSlot(LEVEL_OID_PREFIX, slot);
            int[] maxOid = withSlot(MAX_OID_PREFIX, slot);
            // The slot number doubles as the request id; the parser skips the id in the reply
            // without comparing it.
            byte[] request = buildGetRequest(community, slot, levelOid, maxOid);
            socket.send(new DatagramPacket(request, request.length, target, SNMP_PORT));

            byte[] buffer = new byte[2048];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // Parses the whole buffer rather than only the received length, relying on the
            // parser's fixed layout to stop at the right place.
            return parseTwoIntegers(buffer);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns a new array, so the shared prefix constants are never changed.
     */
    private static int[] withSlot(int[] prefix, int slot) {
        int[] oid = new int[prefix.length + 1];
        System.arraycopy(prefix, 0, oid, 0, prefix.length);
        oid[prefix.length] = slot;
        return oid;
    }

    // ---- BER encoding of a minimal SNMPv1 GetRequest ----

    private static byte[] buildGetRequest(String community, int requestId, int[] levelOid, int[] maxOid) {
        ByteArrayOutputStream varbinds = new ByteArrayOutputStream();
        append(varbinds, varbind(levelOid));
        append(varbinds, varbind(maxOid));
        byte[] varbindList = tlv(0x30, varbinds.toByteArray());

        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // BigInteger gives the shortest two's-complement bytes, so slot 3 becomes a one-byte
        // value; the two zeros after it are error-status and error-index.
        append(pdu, tlv(0x02, BigInteger.valueOf(requestId).toByteArray()));
        append(pdu, tlv(0x02, new byte[] {0}));
        append(pdu, tlv(0x02, new byte[] {0}));
        append(pdu, varbindList);
        byte[] getRequest = tlv(0xA0, pdu.toByteArray());

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        append(message, tlv(0x02, new byte[] {0}));
        append(message, tlv(0x04, community.getBytes(StandardCharsets.US_ASCII)));
        append(message, getRequest);
        return tlv(0x30, message.toByteArray());
    }

    /**
     * Each variable binding is a SEQUENCE of the OID and an ASN.1 NULL, because a GetRequest
     * carries names only.
     */
    private static byte[] varbind(int[] oid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        append(out, encodeOid(oid));
        append(out, new byte[] {0x05, 0x00}); // value: ASN.1 NULL
        return tlv(0x30, out.toByteArray());
    }

    private static byte[] encodeOid(int[] arcs) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // BER packs the first two arcs into one byte as 40 × first + second, so 1.3 becomes 43;
        // every arc after that uses base-128 encoding.
        body.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            writeBase128(body, arcs[i]);
        }
        return tlv(0x06, body.toByteArray());
    }

    /**
     * Writes 7-bit groups, most significant first, with the high bit set on every group except the
     * last; for example 300 is split into 44 and 2 and written as 0x82 0x2C. Five groups are
     * enough to hold 35 bits.
     */
    private static void writeBase128(ByteArrayOutputStream out, int value) {
        if (value < 128) {
            out.write(value);
            return;
        }
        int[] groups = new int[5];
        int count = 0;
        int remaining = value;
        while (remaining > 0) {
            groups[count++] = remaining & 0x7F;
            remaining >>>= 7;
        }
        for (int i = count - 1; i >= 0; i--) {
            int group = groups[i];
            out.write(i == 0 ? group : group | 0x80);
        }
    }

    /**
     * Lengths below 128 use the one-byte short form, lengths up to 255 use 0x81 followed by one
     * byte (200 becomes 0x81 0xC8), and larger ones use 0x82 followed by two big-endian bytes.
     */
    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        if (length < 128) {
            out.write(length);
        } else if (length < 256) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write((length >> 8) & 0xFF);
            out.write(length & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static void append(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    // ---- BER parsing of exactly two integer varbind values ----

    private static long[] parseTwoIntegers(byte[] data) {
        try {
            Cursor cursor = new Cursor(data);
            expect(cursor, 0x30);            // Message
            cursor.readLength();
            expect(cursor, 0x02);            // version
            cursor.skip(cursor.readLength());
            expect(cursor, 0x04);            // community
            cursor.skip(cursor.readLength());
            expect(cursor, 0xA2);            // GetResponse
            cursor.readLength();
            expect(cursor, 0x02);            // request id
            cursor.skip(cursor.readLength());
            expect(cursor, 0x02);            // error status
            if (cursor.readInteger(cursor.readLength()) != 0) return null; // noSuchName etc.
            expect(cursor, 0x02);            // error index
            cursor.skip(cursor.readLength());
            expect(cursor, 0x30);            // varbind list
            cursor.readLength();

            // Values come back in request order, so index 0 is the level and index 1 is the
            // capacity used by lowestSupplyPercent.
            long[] values = new long[2];
            for (int slot = 0; slot < values.length; slot++) {
                expect(cursor, 0x30);        // varbind
                cursor.readLength();
                expect(cursor, 0x06);        // OID (echoed; not verified)
                cursor.skip(cursor.readLength());
                int valueTag = cursor.readTag();
                int valueLength = cursor.readLength();
                if (!isIntegerTag(valueTag)) return null; // noSuchInstance/noSuchObject/octets
                values[slot] = cursor.readInteger(valueLength);
            }
            return values;
        } catch (Exception ignored) {
            return null; // malformed or non-integer response
        }
    }

    private static boolean isIntegerTag(int tag) {
        return tag == 0x02   // INTEGER
                || tag == 0x41 // Counter32
                || tag == 0x42 // Gauge32
                || tag == 0x43 // TimeTicks
                || tag == 0x46; // Counter64
    }

    /**
     * Reads and consumes the tag, so the cursor always moves forward even when the check fails.
     */
    private static void expect(Cursor cursor, int tag) {
        if (cursor.readTag() != tag) {
            throw new IllegalStateException("Unexpected SNMP tag");
        }
    }

    /**
     * Keeps one read position shared by every call; each read moves it forward, and nothing checks
     * it against the buffer length.
     */
    private static final class Cursor {
        private final byte[] buffer;
        private int position;

        Cursor(byte[] buffer) {
            this.buffer = buffer;
        }

        int readTag() {
            return buffer[position++] & 0xFF;
        }

        /**
         * With the high bit clear the byte is the length itself; otherwise its low 7 bits count
         * the big-endian length bytes that follow, so 0x82 0x01 0x00 gives 256.
         */
        int readLength() {
            int first = buffer[position++] & 0xFF;
            if ((first & 0x80) == 0) return first;
            int byteCount = first & 0x7F;
            int length = 0;
            for (int i = 0; i < byteCount; i++) {
                length = (length << 8) | (buffer[position++] & 0xFF);
            }
            return length;
        }

        /**
         * Reads big-endian two's complement and sign-extends when the first byte has its high bit
         * set, so the single byte 0xFF gives 255 - 256 = -1. A zero or negative length returns 0
         * without moving the cursor.
         */
        long readInteger(int length) {
            if (length <= 0) return 0;
            boolean negative = (buffer[position] & 0x80) != 0;
            long value = 0;
            for (int i = 0; i < length; i++) {
                value = (value << 8) | (buffer[position++] & 0xFF);
            }
            if (negative && length < 8) {
                value -= 1L << (8 * length);
            }
            return value;
        }

        void skip(int count) {
            position += count;
        }
    }
}
