/*
 * Sends a PDF to a printer by hand-encoding an IPP Print-Job request and POSTing it over HTTP,
 * with raw TCP port 9100 as the last resort. printPdf makes up to three attempts in order: IPP
 * with the requested quality, IPP without quality attributes, then the raw socket. An exception is
 * thrown only when the socket also fails, and it carries both error messages. buildPrintJob lays
 * out the binary request with the small big-endian writer helpers at the bottom, and request ids
 * come from one shared atomic counter.
 */
package com.lannonex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IPP Print-Job client using JDK-only HTTP/socket primitives, with a raw
 * port 9100 fallback.
 */
public final class IppPrintClient {

    /**
     * Delimiter tags open each attribute group and close the attribute section; the document bytes
     * follow the end tag.
     */
    private static final int TAG_OPERATION_GROUP = 0x01;
    private static final int TAG_JOB_GROUP = 0x02;
    private static final int TAG_END_OF_ATTRIBUTES = 0x03;

    /**
     * Value tags precede each attribute. The writers below emit one tag, a length-prefixed name,
     * then a length-prefixed value.
     */
    private static final int TAG_INTEGER = 0x21;
    private static final int TAG_BOOLEAN = 0x22;
    private static final int TAG_ENUM = 0x23;
    private static final int TAG_RESOLUTION = 0x32;
    private static final int TAG_NAME = 0x42;
    private static final int TAG_KEYWORD = 0x44;
    private static final int TAG_URI = 0x45;
    private static final int TAG_CHARSET = 0x47;
    private static final int TAG_NATURAL_LANGUAGE = 0x48;
    private static final int TAG_MIME_MEDIA_TYPE = 0x49;

    private static final int OP_PRINT_JOB = 0x0002;
    /**
     * Shared by all threads; getAndIncrement hands each request a distinct id, starting at 1.
     */
    private static final AtomicInteger REQUEST_ID = new AtomicInteger(1);

    private IppPrintClient() {}

    /**
     * Submit one PDF as one IPP Print-Job. On failure the job is retried
     * without quality settings, then sent to raw port 9100.
     */
    public static void printPdf(PrinterTarget target, File pdf, String jobName) throws Exception {
        // Shortest overload: colour, one-sided, and quality taken from settings.
        printPdf(target, pdf, jobName, true);
    }

    public static void printPdf(PrinterTarget target, File pdf, String jobName, boolean color) throws Exception {
        printPdf(target, pdf, jobName, color, "one-sided");
    }

    public static void printPdf(PrinterTarget target, File pdf, String jobName, boolean color, String sides) throws Exception {
        // Quality is read from settings at call time; for example a stored "Draft" gives 3.
        printPdf(target, pdf, jobName, color, sides, ConfigurationManager.getInstance().getIppPrintQuality());
    }

    public static void printPdf(PrinterTarget target, File pdf, String jobName, boolean color, String sides, int printQuality) throws Exception {
        // The file is read into memory once and reused for every attempt, so an unreadable file
        // throws here before any network traffic.
        byte[] document = Files.readAllBytes(pdf.toPath());
        Exception ippError = null;
        try {
            // A null job name is replaced by a fixed label, and the retry repeats the same
            // replacement.
            printIpp(target, document, jobName == null ? "MOP print job" : jobName, color, sides, printQuality);
            return;
        } catch (Exception e) {
            ippError = e;
        }
        // The retry passes 0, which buildPrintJob treats as out of range, so print-quality and
        // printer-resolution are left out. The retry is skipped when quality is already 0 or
        // below, because it would repeat the first request.
        if (printQuality > 0) {
            try {
                printIpp(target, document, jobName == null ? "MOP print job" : jobName, color, sides, 0);
                return;
            } catch (Exception e) {
                // The first IPP error is the one reported.
            }
        }
        try {
            // Only the host is used here. The printer receives the bare PDF bytes with no IPP
            // header, so colour, sides, quality and job name are not sent on this path.
            printRaw9100(target.getHost(), document);
        } catch (Exception e) {
            // Both messages go into the text, but the IPP exception is kept as the cause.
            throw new Exception("Could not send the job to " + target.getLabel()
                    + ". IPP: " + ippError.getMessage() + ". Raw port 9100: " + e.getMessage(), ippError);
        }
    }

    private static void printIpp(PrinterTarget target, byte[] document, String jobName, boolean color, String sides, int printQuality) throws Exception {
        byte[] body = buildPrintJob(target, document, jobName, color, sides, printQuality);
        URL url = new URL(target.getHttpUrl());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000);
        // The connect timeout covers opening the connection only; the read timeout bounds the wait
        // for the printer's reply after the body is sent.
        conn.setReadTimeout(90000);
        conn.setRequestProperty("Content-Type", "application/ipp");
        conn.setRequestProperty("Accept", "application/ipp");
        conn.setRequestProperty("User-Agent", "MOP-Stationery/1.1.3");

        // Closing the stream ends the request body; getResponseCode then waits for the reply.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }

        int http = conn.getResponseCode();
        // From HTTP 400 upward the body comes from the error stream, which may be null and is then
        // treated as an empty reply.
        InputStream stream = http >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] response = stream == null ? new byte[0] : stream.readAllBytes();
        conn.disconnect();
        if (http >= 400) {
            throw new IOException("Printer returned HTTP " + http);
        }
        // An IPP reply starts with two version bytes and then a two-byte big-endian status. Under
        // the IPP standard, 0x0000 to 0x00ff are successful statuses, so anything higher means
        // rejection; for example, bytes 04 00 give 0x0400 and throw. A reply shorter than four
        // bytes is accepted as success.
        if (response.length >= 4) {
            int status = ((response[2] & 0xff) << 8) | (response[3] & 0xff);
            if (status > 0x00ff) {
                throw new IOException("Printer refused the job (IPP 0x" + Integer.toHexString(status) + ")");
            }
        }
    }

    private static void printRaw9100(String host, byte[] document) throws IOException {
        try (Socket socket = new Socket()) {
            // Connects within 8 seconds, and each blocking socket operation is then limited to 60
            // seconds. Only writes happen; closing the socket marks the end of the job for the
            // printer.
            socket.connect(new InetSocketAddress(host, 9100), 8000);
            socket.setSoTimeout(60000);
            OutputStream out = socket.getOutputStream();
            out.write(document);
            out.flush();
        }
    }

    private static byte[] buildPrintJob(PrinterTarget target, byte[] pdf, String jobName, boolean color, String sides, int printQuality) throws IOException {
        // Sized for the PDF plus room for the header, so the buffer usually doesn't need to grow.
        ByteArrayOutputStream out = new ByteArrayOutputStream(512 + pdf.length);
        // IPP version 2.0
        out.write(0x02); out.write(0x00);
        writeShort(out, OP_PRINT_JOB);
        // Completes the fixed eight-byte header: two version bytes, two operation bytes and four
        // request-id bytes.
        writeInt(out, REQUEST_ID.getAndIncrement());

        out.write(TAG_OPERATION_GROUP);
        // IPP requires charset and natural-language as the first two operation attributes,
        // followed by printer-uri, so this order must be kept.
        writeStringAttr(out, TAG_CHARSET, "attributes-charset", "utf-8");
        writeStringAttr(out, TAG_NATURAL_LANGUAGE, "attributes-natural-language", "en");
        writeStringAttr(out, TAG_URI, "printer-uri", target.getIppUri());
        writeStringAttr(out, TAG_NAME, "requesting-user-name", "MOP Stationery");
        // The name is cut to 120 characters, not bytes, so multi-byte text can still be longer
        // than 120 bytes once encoded.
        writeStringAttr(out, TAG_NAME, "job-name", jobName.length() > 120 ? jobName.substring(0, 120) : jobName);
        // Fidelity false asks the printer to accept the job even if it can't honour every job
        // attribute, rather than reject it.
        writeByteAttr(out, TAG_BOOLEAN, "ipp-attribute-fidelity", 0);
        writeStringAttr(out, TAG_MIME_MEDIA_TYPE, "document-format", "application/pdf");

        out.write(TAG_JOB_GROUP);
        writeIntAttr(out, "copies", 1);
        writeStringAttr(out, TAG_KEYWORD, "print-color-mode", color ? "color" : "monochrome");
        // Duplex choice travels with the job.
        writeStringAttr(out, TAG_KEYWORD, "sides", sides == null || sides.isBlank() ? "one-sided" : sides);
        // Only the enums 3, 4 and 5 are sent; 0 or any other value omits both attributes. Example:
        // 5 sends print-quality 5 with 600x600 resolution, and 4 sends 300x300.
        if (printQuality >= 3 && printQuality <= 5) {
            writeEnumAttr(out, "print-quality", printQuality);
            int dpi = printQuality == 3 ? 150 : (printQuality == 5 ? 600 : 300);
            writeResolutionAttr(out, "printer-resolution", dpi);
        }
        out.write(TAG_END_OF_ATTRIBUTES);
        out.write(pdf);
        return out.toByteArray();
    }

    private static void writeStringAttr(ByteArrayOutputStream out, int tag, String name, String value) throws IOException {
        out.write(tag); writeBytes(out, name.getBytes(StandardCharsets.UTF_8));
        writeBytes(out, value.getBytes(StandardCharsets.UTF_8));
    }
    private static void writeByteAttr(ByteArrayOutputStream out, int tag, String name, int value) throws IOException {
        out.write(tag); writeBytes(out, name.getBytes(StandardCharsets.UTF_8));
        writeShort(out, 1); out.write(value);
    }
    private static void writeIntAttr(ByteArrayOutputStream out, String name, int value) throws IOException {
        out.write(TAG_INTEGER); writeBytes(out, name.getBytes(StandardCharsets.UTF_8));
        writeShort(out, 4); writeInt(out, value);
    }
    private static void writeEnumAttr(ByteArrayOutputStream out, String name, int value) throws IOException {
        out.write(TAG_ENUM); writeBytes(out, name.getBytes(StandardCharsets.UTF_8));
        writeShort(out, 4); writeInt(out, value);
    }
    private static void writeResolutionAttr(ByteArrayOutputStream out, String name, int dpi) throws IOException {
        out.write(TAG_RESOLUTION); writeBytes(out, name.getBytes(StandardCharsets.UTF_8));
        // The value is 9 bytes: cross-feed and feed dpi as two four-byte ints, then one units
        // byte, where 3 means dots per inch in IPP.
        writeShort(out, 9); writeInt(out, dpi); writeInt(out, dpi); out.write(3);
    }
    private static void writeBytes(ByteArrayOutputStream out, byte[] bytes) throws IOException {
        // Every name and value is preceded by its byte length as an unsigned 16-bit big-endian
        // number.
        writeShort(out, bytes.length); out.write(bytes);
    }
    private static void writeShort(ByteArrayOutputStream out, int value) {
        // High byte first; for example the operation 0x0002 is written as 00 02.
        out.write((value >> 8) & 0xff); out.write(value & 0xff);
    }
    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Big-endian; for example request id 1 is written as 00 00 00 01.
        out.write((value >> 24) & 0xff); out.write((value >> 16) & 0xff);
        out.write((value >> 8) & 0xff); out.write(value & 0xff);
    }
}
