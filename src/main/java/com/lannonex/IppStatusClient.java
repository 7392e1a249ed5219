/*
 * Builds binary IPP requests for Get-Printer-Attributes and Get-Jobs, posts them over HTTP and
 * decodes the reply into attribute groups. The public entry points choose an operation and a fixed
 * list of requested attribute names. buildRequest encodes them, send posts the bytes and passes
 * the reply body to parse, which returns a Response holding the status code and one Group per
 * delimiter tag. Each Group maps an attribute name to all of its values. The only shared mutable
 * state is the atomic request-id counter.
 */
package com.lannonex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Minimal, read-only IPP client: just enough to ask a printer for its state
 * and its queued jobs over plain HTTP.
 */
public final class IppStatusClient {

    // --- operations -----------------------------------------------------
    private static final int OP_GET_JOBS = 0x000A;
    private static final int OP_GET_PRINTER_ATTRIBUTES = 0x000B;

    // --- delimiter tags -------------------------------------------------
    private static final int TAG_OPERATION_GROUP = 0x01;
    /**
     * buildRequest writes this tag last, and parse stops reading when it meets it.
     */
    private static final int TAG_END_OF_ATTRIBUTES = 0x03;

    // --- value tags -----------------------------------------------------
    private static final int TAG_INTEGER = 0x21;
    private static final int TAG_BOOLEAN = 0x22;
    private static final int TAG_ENUM = 0x23;
    private static final int TAG_NAME = 0x42;
    private static final int TAG_KEYWORD = 0x44;
    private static final int TAG_URI = 0x45;
    private static final int TAG_CHARSET = 0x47;
    private static final int TAG_NATURAL_LANGUAGE = 0x48;

    // --- group tags in the response -------------------------------------
    private static final int GROUP_JOB = 0x02;
    private static final int GROUP_PRINTER = 0x04;

    /**
     * Every request takes the next id from this shared counter, starting at 1000; parse skips the
     * id bytes of the reply and never compares them.
     */
    private static final AtomicInteger REQUEST_ID = new AtomicInteger(1000);

    /** Printer-group attributes we always ask for. */
    private static final String[] PRINTER_ATTRIBUTES = {
            "printer-state",
            "printer-state-reasons",
            "printer-state-message",
            "printer-is-accepting-jobs",
            "queued-job-count",
            "marker-levels",
            "marker-low-levels",
            "marker-names",
            "marker-types",
            "pages-per-minute",
            "pages-per-minute-color",
            "printer-make-and-model",
            "sides-supported",
    };

    /** Job-group attributes for the queue view. */
    private static final String[] JOB_ATTRIBUTES = {
            "job-id",
            "job-state",
            "job-impressions",
            "job-media-sheets",
            "job-impressions-completed",
            "job-media-sheets-completed",
    };

    /**
     * Never instantiated; all entry points are static.
     */
    private IppStatusClient() {
    }

    /** One parsed attribute value — the printer may send several per name. */
    public record Value(int tag, byte[] data) {
        /**
         * Reads up to the first four bytes big-endian, so {0x00,0x00,0x00,0x03} gives 3, a
         * one-byte {0x05} gives 5 and an empty value gives 0.
         */
        public int asInt() {
            int v = 0;
            for (int i = 0; i < Math.min(4, data.length); i++) {
                v = (v << 8) | (data[i] & 0xFF);
            }
            return v;
        }

        /**
         * An empty value reads as false.
         */
        public boolean asBoolean() {
            return data.length > 0 && data[0] != 0;
        }

        public String asString() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Attributes of one IPP group (printer-attributes / job-attributes). */
    public static final class Group {
        private final int tag;
        /**
         * Kept in insertion order; each name's values are appended in the order parse meets them.
         */
        private final Map<String, List<Value>> attributes = new LinkedHashMap<>();

        Group(int tag) {
            this.tag = tag;
        }

        public int tag() {
            return tag;
        }

        public boolean has(String name) {
            return attributes.containsKey(name);
        }

        public List<Value> values(String name) {
            // An absent name yields an immutable empty list, so callers must not add to the
            // result.
            return attributes.getOrDefault(name, List.of());
        }

        public Integer integer(String name) {
            List<Value> values = values(name);
            // Only the first value is used, and null (not 0) signals that the attribute was
            // absent.
            return values.isEmpty() ? null : values.get(0).asInt();
        }

        public Boolean bool(String name) {
            List<Value> values = values(name);
            return values.isEmpty() ? null : values.get(0).asBoolean();
        }

        public String string(String name) {
            List<Value> values = values(name);
            return values.isEmpty() ? null : values.get(0).asString();
        }

        /**
         * Builds a fresh list on every call, which is empty when the name is absent.
         */
        public List<String> strings(String name) {
            List<String> out = new ArrayList<>();
            for (Value v : values(name)) {
                out.add(v.asString());
            }
            return out;
        }

        public List<Integer> integers(String name) {
            List<Integer> out = new ArrayList<>();
            for (Value v : values(name)) {
                out.add(v.asInt());
            }
            return out;
        }

        /**
         * Package-private; parse is the only caller in this class.
         */
        void add(String name, Value value) {
            attributes.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    /** A parsed IPP response: status-code + attribute groups. */
    public static final class Response {
        private final int status;
        private final List<Group> groups;

        Response(int status, List<Group> groups) {
            this.status = status;
            this.groups = groups;
        }

        public int status() {
            return status;
        }

        public boolean isSuccess() {
            // IPP success codes lie in 0x0000 to 0x00FF, so 0x0001 counts as success and 0x0400
            // does not.
            return status < 0x0100;
        }

        /**
         * Returns the first printer group, or null when the reply has none.
         */
        public Group printer() {
            for (Group g : groups) {
                if (g.tag() == GROUP_PRINTER) {
                    return g;
                }
            }
            return null;
        }

        /**
         * Each job arrives as its own delimited group, so every job becomes a separate Group, in
         * reply order.
         */
        public List<Group> jobs() {
            List<Group> jobs = new ArrayList<>();
            for (Group g : groups) {
                if (g.tag() == GROUP_JOB) {
                    jobs.add(g);
                }
            }
            return jobs;
        }
    }

    public static Response getPrinterAttributes(String httpUrl, String ippUri,
                                                int connectMs, int readMs) throws IOException {
        // httpUrl is the endpoint that gets the POST, while ippUri travels inside the request as
        // printer-uri.
        return send(httpUrl, buildRequest(OP_GET_PRINTER_ATTRIBUTES, ippUri, null,
                PRINTER_ATTRIBUTES), connectMs, readMs);
    }

    public static Response getJobs(String httpUrl, String ippUri,
                                   int connectMs, int readMs) throws IOException {
        // Limits the reply to jobs that are not completed.
        return send(httpUrl, buildRequest(OP_GET_JOBS, ippUri, "not-completed",
                JOB_ATTRIBUTES), connectMs, readMs);
    }

    private static Response send(String httpUrl, byte[] body,
                                 int connectMs, int readMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(httpUrl).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            conn.setRequestProperty("Content-Type", "application/ipp");
            conn.setRequestProperty("Accept", "application/ipp");
            conn.setRequestProperty("User-Agent", "PrintDesk/" + Config.APP_VERSION);
            // The body must be written and the stream closed before getResponseCode sends the
            // request.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int http = conn.getResponseCode();
            // HTTP 400 and above is treated as a failure; IPP-level errors
            // are carried in the status-code of the payload instead.
            InputStream stream = http >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // A null stream is read as an empty payload, and on HTTP errors the body is read
            // before the exception is thrown.
            byte[] payload = stream == null ? new byte[0] : stream.readAllBytes();
            if (http >= 400) {
                throw new IOException("Printer answered HTTP " + http);
            }
            return parse(payload);
        } finally {
            // Runs on both success and failure paths.
            conn.disconnect();
        }
    }

    static byte[] buildRequest(int operation, String printerUri,
                               String whichJobs, String[] requested) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        // The header is a two-byte version, a two-byte operation code and a four-byte request id,
        // eight bytes in all, matching the offset parse skips.
        out.write(0x02); // version 2.0
        out.write(0x00);
        writeShort(out, operation);
        writeInt(out, REQUEST_ID.getAndIncrement());

        out.write(TAG_OPERATION_GROUP);
        // IPP requires attributes-charset and attributes-natural-language as the first two
        // operation attributes, so this order must stay.
        writeString(out, TAG_CHARSET, "attributes-charset", "utf-8");
        writeString(out, TAG_NATURAL_LANGUAGE, "attributes-natural-language", "en");
        writeString(out, TAG_URI, "printer-uri", printerUri);
        writeString(out, TAG_NAME, "requesting-user-name", "Print Desk");
        if (whichJobs != null) {
            writeString(out, TAG_KEYWORD, "which-jobs", whichJobs);
        }
        // One named attribute + one unnamed additional value per further
        // requested keyword: the encoding for a 1setOf.
        for (int i = 0; i < requested.length; i++) {
            // For the thirteen printer attributes this writes one entry named requested-attributes
            // followed by twelve entries with an empty name.
            writeString(out, TAG_KEYWORD, i == 0 ? "requested-attributes" : "", requested[i]);
        }
        out.write(TAG_END_OF_ATTRIBUTES);
        return out.toByteArray();
    }

    static Response parse(byte[] data) throws IOException {
        // Anything shorter than the eight-byte header is rejected.
        if (data == null || data.length < 8) {
            throw new IOException("Printer sent an empty answer");
        }

        // Bytes 2 and 3 hold the big-endian status, so 0x00 0x01 gives 1.
        int status = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        List<Group> groups = new ArrayList<>();
        Group current = null;
        // Remembers the most recent non-empty name, so that unnamed values that follow are filed
        // under it.
        String lastName = null;

        int pos = 8; // skip version + status-code + request-id
        while (pos < data.length) {
            int tag = data[pos++] & 0xFF;

            if (tag == TAG_END_OF_ATTRIBUTES) {
                break;
            }
            // The delimiter value becomes Group.tag, so the operation group (0x01) is kept too,
            // and each job group (0x02) opens a new Group.
            if (tag <= 0x0F) { // delimiter tag: starts a new group
                current = new Group(tag);
                groups.add(current);
                lastName = null;
                continue;
            }

            // attribute: name-len + name + value-len + value
            if (pos + 2 > data.length) {
                // Truncated data ends the loop quietly, and the groups parsed so far are still
                // returned.
                break;
            }
            // Lengths are unsigned 16-bit big-endian, from 0 to 65535.
            int nameLen = readShort(data, pos);
            pos += 2;
            if (pos + nameLen + 2 > data.length) {
                break;
            }
            String name = new String(data, pos, nameLen, StandardCharsets.UTF_8);
            pos += nameLen;

            int valueLen = readShort(data, pos);
            pos += 2;
            if (pos + valueLen > data.length) {
                break;
            }
            byte[] value = new byte[valueLen];
            System.arraycopy(data, pos, value, 0, valueLen);
            pos += valueLen;

            if (current == null) {
                continue; // an attribute before any group is skipped
            }
            if (nameLen > 0) {
                lastName = name;
            } // else: additional value of lastName (1setOf)
            // lastName is null when an unnamed value comes straight after a delimiter; such a
            // value is dropped.
            if (lastName != null) {
                current.add(lastName, new Value(tag, value));
            }
        }
        return new Response(status, groups);
    }

    /**
     * Callers check that pos + 1 lies inside the array before calling.
     */
    private static int readShort(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    /**
     * Encodes tag, two-byte name length, name, two-byte value length and value; an empty name
     * writes a length of 0, which marks an additional value.
     */
    private static void writeString(ByteArrayOutputStream out, int tag,
                                    String name, String value) throws IOException {
        out.write(tag);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        writeShort(out, n.length);
        out.write(n);
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        writeShort(out, v.length);
        out.write(v);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // Writes the low 16 bits big-endian, so 0x000B becomes 0x00 0x0B.
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Writes big-endian, so 1000 becomes 00 00 03 E8.
        out.write((value >> 24) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }
}
