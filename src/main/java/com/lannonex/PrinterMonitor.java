/*
 * Reads the live state of up to two selected printers and folds the readings into one immutable
 * Snapshot. probe resolves the mono entry, falling back to the system default print service, and
 * adds the colour entry only when it names a different printer. Each entry goes to probeOne, which
 * parses it into a PrinterTarget and takes either the network path or the local path. Network
 * targets are asked over IPP and fall back to a raw TCP port test. Local queues are read through a
 * PowerShell query on Windows, or through CUPS over IPP plus lpstat elsewhere, with USB presence
 * checks. Failures become PrinterHealth readings rather than exceptions, and Snapshot then
 * aggregates them by severity, sums and minima.
 */
package com.lannonex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Probes the states the selected printers are in.
 *
 * <p>Network printers are asked over IPP. Queues installed on this machine are
 * read from Win32_Printer on Windows and from CUPS elsewhere.
 */
public final class PrinterMonitor {

    /* ------------------------------------------------------------------ */
    /* Public model                                                         */
    /* ------------------------------------------------------------------ */

    /** Everything the two selected printers look like right now. */
    public static final class Snapshot {
        /**
         * Readings in probe order: mono first, then colour only if it was probed separately;
         * healthFor depends on this order.
         */
        private final List<PrinterHealth> printers;
        /**
         * Wall-clock milliseconds taken after every probe in the snapshot had finished.
         */
        private final long checkedAt;

        /**
         * Copies the list so later changes to the caller's list do not reach the snapshot;
         * List.copyOf also rejects null elements.
         */
        Snapshot(List<PrinterHealth> printers, long checkedAt) {
            this.printers = List.copyOf(printers);
            this.checkedAt = checkedAt;
        }

        public List<PrinterHealth> getPrinters()  { return printers; }
        public long getCheckedAt()                { return checkedAt; }

        /** False when there is no reading or any reading is "not_configured". */
        public boolean isConfigured() {
            // An empty list also counts as unconfigured, although probe always adds at least one
            // reading.
            return !printers.isEmpty() && printers.stream()
                    .noneMatch(p -> PrinterHealth.NOT_CONFIGURED.equals(p.getState()));
        }

        /**
         * The isEmpty guard is needed because allMatch on an empty stream would return true, so an
         * empty snapshot is never ready.
         */
        public boolean isReady() {
            return !printers.isEmpty() && printers.stream().allMatch(PrinterHealth::isReady);
        }

        /**
         * A single unreachable reading is enough; an empty snapshot yields false.
         */
        public boolean hasUnreachablePrinter() {
            return printers.stream().anyMatch(p -> !p.isReachable());
        }

        /** The single worst status across every selected printer. */
        public PrinterHealth getWorst() {
            // Starts below every severity so the first printer always becomes the candidate, and
            // the strict comparison lets the earliest printer win ties. Example: ink_low (20) and
            // paused (40) give the paused reading; two jam readings give the first one. Returns
            // null only for an empty list.
            PrinterHealth worst = null;
            int worstRank = -1;
            for (PrinterHealth p : printers) {
                int rank = severity(p.getState());
                if (rank > worstRank) {
                    worst = p;
                    worstRank = rank;
                }
            }
            return worst;
        }

        public String getStateCode() {
            PrinterHealth w = getWorst();
            // An empty snapshot reports not_configured, the state that also ranks worst.
            return w == null ? PrinterHealth.NOT_CONFIGURED : w.getState();
        }

        public String getHeadline() {
            PrinterHealth w = getWorst();
            return w == null ? "No printer selected" : w.getHeadline();
        }

        /** Ordered, de-duplicated problem lines for every selected printer. */
        public List<String> getIssues() {
            // Duplicates are found by a linear contains check, so a message both printers report
            // appears once, at its first-seen position.
            List<String> out = new ArrayList<>();
            for (PrinterHealth p : printers) {
                for (String issue : p.getIssues()) {
                    if (!out.contains(issue)) out.add(issue);
                }
            }
            return out;
        }

        /** Lowest ink across the selected printers, or {@code null} if unknown. */
        public Integer getInkLevel() {
            // Unknown levels are skipped. Example: 40 and unknown give 40; 40 and 15 give 15; all
            // unknown gives null.
            Integer min = null;
            for (PrinterHealth p : printers) {
                if (p.getInkLevel() != null && (min == null || p.getInkLevel() < min)) {
                    min = p.getInkLevel();
                }
            }
            return min;
        }

        public boolean isInkLow() {
            return printers.stream().anyMatch(PrinterHealth::isInkLow);
        }

        /** True while any selected printer reports an empty cartridge. */
        public boolean isInkEmpty() {
            return printers.stream().anyMatch(PrinterHealth::isInkEmpty);
        }

        public boolean isPaperOut() {
            return printers.stream().anyMatch(PrinterHealth::isPaperOut);
        }

        public boolean isPaperLow() {
            return printers.stream().anyMatch(PrinterHealth::isPaperLow);
        }

        /** All jobs waiting across the selected printers. */
        public int getQueueJobs() {
            // With one printer serving both roles, probe reads it only once, so its queue is
            // counted once.
            return printers.stream().mapToInt(PrinterHealth::getQueueJobs).sum();
        }

        /** Pages waiting ahead across the selected printers. */
        public int getQueuePages() {
            return printers.stream().mapToInt(PrinterHealth::getQueuePages).sum();
        }

        /**
         * The lowest positive rated speed across the selected printers, or
         * {@code null} if none is known.
         */
        public Integer getRatedPagesPerMinute() {
            // Zero or negative speeds count as unknown. Example: 20 and 0 give 20; 20 and 30 give
            // 20.
            Integer min = null;
            for (PrinterHealth p : printers) {
                Integer r = p.getRatedPagesPerMinute();
                if (r != null && r > 0 && (min == null || r < min)) min = r;
            }
            return min;
        }

        /**
         * The speed used for the queue estimate: the owner's own assumption if
         * they set one, else the printer's rated PPM, else a default.
         */
        public int effectivePagesPerMinute(int ownerSetting) {
            // Example: owner 0 with rated 25 gives 25; owner 0 with no rated speed gives
            // DEFAULT_PAGES_PER_MINUTE (12); owner 8 gives 8 whatever the rating.
            if (ownerSetting > 0) return ownerSetting;
            Integer rated = getRatedPagesPerMinute();
            return (rated != null && rated > 0) ? rated : DEFAULT_PAGES_PER_MINUTE;
        }

        /** How long the queue will take to clear, at the given speed. 0 when empty. */
        public int queueWaitMinutes(int pagesPerMinute) {
            // A non-empty queue never reports less than one minute, and a zero or negative speed
            // is clamped to 1 to avoid dividing by zero. Example: 25 pages at 12 ppm gives
            // ceil(2.08) = 3 minutes; 5 pages at 12 ppm gives 1.
            int pages = getQueuePages();
            if (pages <= 0) return 0;
            return Math.max(1, (int) Math.ceil(pages / (double) Math.max(1, pagesPerMinute)));
        }

        /**
         * The printer to judge a mono or colour submission by. With two
         * selected printers the colour one is the second entry; with one
         * selected the same reading stands in for both.
         */
        public PrinterHealth healthFor(boolean colour) {
            // Returns null with no readings; with one reading, mono and colour both map to it.
            if (printers.isEmpty()) return null;
            if (colour && printers.size() > 1) return printers.get(1);
            return printers.get(0);
        }

        /**
         * Higher means worse, and any other state ranks 0. rank also uses this table to choose
         * between Windows and IPP readings, so changing an entry affects both places.
         */
        private static int severity(String state) {
            return switch (state) {
                case PrinterHealth.NOT_CONFIGURED -> 100;
                case PrinterHealth.DISCONNECTED   -> 90;
                case PrinterHealth.JAM            -> 80;
                case PrinterHealth.DOOR_OPEN      -> 70;
                case PrinterHealth.NO_PAPER       -> 65;
                case PrinterHealth.NO_INK         -> 60;
                case PrinterHealth.NEEDS_SERVICE  -> 50;
                case PrinterHealth.PAUSED         -> 40;
                case PrinterHealth.INK_LOW        -> 20;
                case PrinterHealth.PAPER_LOW      -> 10;
                default -> 0;
            };
        }
    }

    /**
     * Static helpers only; never instantiated.
     */
    private PrinterMonitor() {
    }

    // Windows address of a queue: "IP_192.168.0.108" or "IP_192.168.0.108_1"
    // for a second port.
    private static final Pattern WINDOWS_IP_PORT =
            Pattern.compile("^(?:IP_)?(\\d{1,3}(?:\\.\\d{1,3}){3})(?:_\\d+)?$");

    /** The default throughput used when nothing better is known about the printer. */
    public static final int DEFAULT_PAGES_PER_MINUTE = 12;

    /* ------------------------------------------------------------------ */
    /* Probing                                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Reads the live state of the selected mono and colour printers.
     *
     * @param bwStored    stored mono printer entry, or blank for the system default
     * @param colorStored stored colour printer entry, or blank / equal to mono
     * @param inkLowThreshold level (percent) the owner is warned below
     */
    public static Snapshot probe(String bwStored, String colorStored, int inkLowThreshold) {
        List<PrinterHealth> readings = new ArrayList<>();

        // A null or blank mono entry falls back to the system default service's name, so mono is
        // empty only when there is no default either.
        String bw = effectiveName(bwStored);
        // The colour entry has no such fallback; blank means colour shares the mono printer.
        String color = (colorStored == null) ? "" : colorStored.trim();

        if (bw.isEmpty()) {
            // No printer selected and no system default: unconfigured, not a problem.
            readings.add(PrinterHealth.notConfigured());
        } else {
            readings.add(probeOne(bw, inkLowThreshold));
        }

        // Colour is probed only when it differs from mono both literally and after
        // PrinterHealth.norm. This stops the same printer, spelled two ways, from being probed
        // twice; healthFor then hands the single reading to both roles.
        if (!color.isEmpty() && !color.equals(bw) && !norm(color).equals(norm(bw))) {
            readings.add(probeOne(color, inkLowThreshold));
        }

        return new Snapshot(readings, System.currentTimeMillis());
    }

    private static String effectiveName(String stored) {
        // Returns the trimmed stored name, else the default service's name, else an empty string.
        // Any Throwable from the lookup is swallowed, so a broken print subsystem reads as having
        // no default.
        if (stored != null && !stored.isBlank()) return stored.trim();
        try {
            PrintService def = PrintServiceLookup.lookupDefaultPrintService();
            return (def != null && def.getName() != null) ? def.getName() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /** Probes a single configured printer. */
    public static PrinterHealth probeOne(String stored, int inkLowThreshold) {
        PrinterTarget target = PrinterTarget.fromStored(stored);
        // fromStored returns null only for a null or blank entry, which becomes a not_configured
        // reading.
        if (target == null) {
            return PrinterHealth.notConfigured();
        }

        try {
            // Any Throwable from either path becomes an unreachable reading carrying its message,
            // so one printer's failure cannot abort the whole snapshot.
            return target.isNetwork()
                    ? probeNetwork(target, inkLowThreshold)
                    : probeLocal(target, inkLowThreshold);
        } catch (Throwable t) {
            return PrinterHealth.unreachable(target.getLabel(),
                    "Could not check the printer: " + t.getMessage());
        }
    }

    /* ------------------------------------------------------------------ */
    /* Network printers over IPP                                            */
    /* ------------------------------------------------------------------ */

    private static PrinterHealth probeNetwork(PrinterTarget target, int inkLowThreshold) {
        String label = target.getLabel();

        try {
            // Printer attributes are asked first. The job list is fetched only after a successful
            // answer, and a failed jobs query leaves jobs null so state and ink still show.
            IppStatusClient.Response attributes = IppStatusClient.getPrinterAttributes(
                    target.getHttpUrl(), target.getIppUri(), 4000, 8000);

            // An unsuccessful response, or one with no printer group, is handled like no answer
            // and drops to the port test.
            if (attributes.isSuccess() && attributes.printer() != null) {
                IppStatusClient.Response jobs = null;
                try {
                    jobs = IppStatusClient.getJobs(
                            target.getHttpUrl(), target.getIppUri(), 4000, 8000);
                } catch (IOException ignored) {
                    // A failed jobs query still leaves the printer attributes.
                }
                return PrinterHealth.fromIpp(label, attributes, jobs, inkLowThreshold);
            }
        } catch (IOException ignored) {
            // Fall through to a raw connection test below.
        }

        // No IPP answer: an open raw print port still means the printer is on.
        if (tcpOpen(target.getHost(), 9100, 2500)) {
            // An open port 9100 shows the device is powered and on the network, but it gives no
            // state, ink or queue data.
            return PrinterHealth.connectedWithoutDetail(label);
        }

        // Reached when neither IPP nor the raw port answered within their time limits.
        return PrinterHealth.unreachable(label,
                "No answer from " + target.getHost() + ".");
    }

    /* ------------------------------------------------------------------ */
    /* Queues installed on this machine                                     */
    /* ------------------------------------------------------------------ */

    private static PrinterHealth probeLocal(PrinterTarget target, int inkLowThreshold) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Any os.name containing "win" takes the Windows path; everything else, macOS included, is
        // read as a CUPS system.
        if (os.contains("win")) {
            // Local targets carry the exact trimmed queue name as their stored name.
            return probeWindowsQueue(target.getStoredName(), inkLowThreshold);
        }
        return probeCupsQueue(target.getStoredName(), inkLowThreshold);
    }

    private static PrinterHealth probeWindowsQueue(String name, int inkLowThreshold) {
        // PowerShell treats the typographic quotes as single quotes too, so all are doubled.
        String escaped = name.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
        // Prints "MISSING", or one "OK|" line with the queue's state fields,
        // its port, whether its USB device is present ("1"/"0"/""), and the
        // number of its jobs and of their pages still to print.
        String script =
                "$ErrorActionPreference='SilentlyContinue';" +
                "$n='" + escaped + "';" +
                "$p=Get-CimInstance Win32_Printer | " +
                "Where-Object { $_.Name -eq $n } | Select-Object -First 1;" +
                "if(-not $p){'MISSING';exit};" +
                "$present='';" +
                "if($p.PortName -like 'USB*' -and $p.PNPDeviceID){" +
                "$d=Get-PnpDevice | Where-Object { $_.InstanceId -eq $p.PNPDeviceID } | Select-Object -First 1;" +
                "if($d){ if($d.Present -eq $true -and $d.Status -eq 'OK'){$present='1'}else{$present='0'} } };" +
                "$jobs=@(Get-CimInstance Win32_PrintJob | Where-Object { $_.Name -like ($n+',*') });" +
                "$pages=0;foreach($j in $jobs){$t=[int]$j.TotalPages;$done=[int]$j.PagesPrinted;" +
                "if($t -gt $done){$pages+=($t-$done)}};" +
                "'OK|'+$p.PrinterState+'|'+$p.PrinterStatus+'|'+$p.ExtendedPrinterStatus+'|'+$p.WorkOffline+'|'+$p.DetectedErrorState+'|'+$p.PortName+'|'+$present+'|'+$jobs.Count+'|'+$pages";

        // Runs the script with a 12-second limit. Error output is merged into the returned lines,
        // and the parsers ignore it because they look only for the MISSING and OK| prefixes.
        List<String> lines = runLines(12, "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-Command", script);

        // A null result means either a MISSING line or no complete OK| record.
        PrinterHealth parsed = parseWindowsOutput(name, lines);

        if (parsed == null) {
            // No usable record: the queue is not listed, or the call failed.
            // A printer Java still knows as a PrintService counts as connected.
            if (lines.stream().anyMatch(l -> l.startsWith("MISSING"))) {
                // MISSING is checked again here because a null parse does not say which of the two
                // cases happened.
                return PrinterHealth.unreachable(name,
                        "Windows does not list a printer called \"" + name + "\".");
            }
            // Java's own print service list can still see a queue when the PowerShell call failed
            // or timed out.
            if (PrinterCatalog.findJavaService(name) != null) {
                return PrinterHealth.connectedWithoutDetail(name);
            }
            return PrinterHealth.unreachable(name,
                    "Could not read the printer status from Windows.");
        }

        // A TCP/IP port names the printer's address, so ask the printer itself.
        String port = windowsPort(lines);
        // Only a port of the form IP_ plus four dotted groups of up to three digits, with an
        // optional _n suffix (the IP_ prefix is optional too), yields a host in group 1. USB and
        // other ports go straight to the parsed Windows reading.
        Matcher ip = (port == null) ? null : WINDOWS_IP_PORT.matcher(port);
        if (ip != null && ip.matches()) {
            String host = ip.group(1);

            try {
                // The printer is asked at a fixed ipp/print resource on port 631, with shorter
                // limits than probeNetwork uses.
                String url = "http://" + host + ":631/ipp/print";
                IppStatusClient.Response attrs = IppStatusClient.getPrinterAttributes(
                        url, "ipp://" + host + ":631/ipp/print", 3000, 6000);
                if (attrs.isSuccess() && attrs.printer() != null) {
                    // No job list is fetched here, so the IPP reading is built without a jobs
                    // response.
                    PrinterHealth viaIpp = PrinterHealth.fromIpp(name, attrs, null, inkLowThreshold);
                    // Keeps whichever reading is worse by severity and prefers IPP on a tie.
                    // Example: Windows paused (40) against IPP jam (80) keeps the IPP reading;
                    // Windows paused against IPP ink_low (20) keeps the Windows one.
                    return rank(viaIpp) >= rank(parsed) ? viaIpp : parsed;
                }
            } catch (IOException e) {
                // Fall through to the raw connection test below.
            }

            // Any of the usual print ports answering means the printer is on the network.
            boolean answers = tcpOpen(host, 9100, 1500)
                    || tcpOpen(host, 631, 1500)
                    || tcpOpen(host, 80, 1500)
                    || tcpOpen(host, 515, 1500);

            // The ports are tried in order, each with a 1.5-second limit, stopping at the first
            // that connects. A silent host therefore costs about six seconds before it is reported
            // unreachable.
            if (!answers) {
                return PrinterHealth.unreachable(name, "No answer from " + host + ".");
            }
        }

        // Reached for ports that name no address, or when IPP failed but some port answered; the
        // Windows reading then stands.
        return parsed;
    }

    /** Parser for {@link #probeWindowsQueue} output. */
    static PrinterHealth parseWindowsOutput(String name, List<String> lines) {
        // Takes the first OK| line that has all ten fields. A MISSING line seen first ends the
        // search with null, and short or stray lines are skipped.
        for (String line : lines) {
            if (line.startsWith("MISSING")) return null;
            if (!line.startsWith("OK|")) continue;

            // The -1 limit keeps trailing empty fields, so an empty pages value still fills slot 9
            // and the length check passes.
            String[] f = line.split("\\|", -1);
            if (f.length < 10) continue;

            // parseLong turns blanks and non-numbers into 0, so an absent CIM property reads as 0
            // instead of failing the parse.
            long state = parseLong(f[1]);
            int status = (int) parseLong(f[2]);
            int extended = (int) parseLong(f[3]);
            // PowerShell writes booleans as True or False, hence the case-insensitive compare.
            boolean workOffline = f[4].equalsIgnoreCase("true");
            int detected = (int) parseLong(f[5]);
            // Three-way USB presence: "1" is present, "0" is absent, and anything else (not a USB
            // port, or no device found) is null for unknown.
            Boolean usb = f[7].equals("1") ? Boolean.TRUE : (f[7].equals("0") ? Boolean.FALSE : null);

            int jobs = (int) parseLong(f[8]);
            int pages = (int) parseLong(f[9]);

            return PrinterHealth.fromWindows(name, state, status, extended, workOffline,
                    detected, usb, jobs, pages);
        }
        return null;
    }

    private static String windowsPort(List<String> lines) {
        for (String line : lines) {
            // Uses the first OK| line even if it is short. Field 6 is the port name, trimmed, or
            // null when the line has too few fields.
            if (line.startsWith("OK|")) {
                String[] f = line.split("\\|", -1);
                return f.length > 6 ? f[6].trim() : null;
            }
        }
        return null;
    }

    /** How badly a status should rank — the same ordering as {@link Snapshot#getWorst()}. */
    private static int rank(PrinterHealth h) {
        return Snapshot.severity(h.getState());
    }

    private static PrinterHealth probeCupsQueue(String name, int inkLowThreshold) {
        // URLEncoder writes spaces as +, which a URL path would keep as a literal plus, so they
        // are rewritten to %20. Example: Office Laser becomes Office%20Laser.
        String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        String http = "http://localhost:631/printers/" + encoded;
        String ipp = "ipp://localhost:631/printers/" + encoded;

        // Whether the USB device behind the queue is attached; null when unknown.
        Boolean usbPresent = cupsUsbPresent(name);

        // A queue CUPS describes over IPP.
        try {
            // The USB check above runs first so that both the IPP branch and the lpstat branch can
            // override a healthy-looking answer with an unplugged reading.
            IppStatusClient.Response attrs = IppStatusClient.getPrinterAttributes(http, ipp, 3000, 6000);
            if (attrs.isSuccess() && attrs.printer() != null) {
                IppStatusClient.Response jobs = null;
                try {
                    jobs = IppStatusClient.getJobs(http, ipp, 3000, 6000);
                } catch (IOException ignored) {
                    // A failed jobs query still leaves the printer attributes.
                }
                PrinterHealth h = PrinterHealth.fromIpp(name, attrs, jobs, inkLowThreshold);
                // Only a definite false from the USB backend overrides the IPP reading; null
                // (unknown) leaves it as it is.
                if (Boolean.FALSE.equals(usbPresent)) {
                    return PrinterHealth.unreachable(name,
                            "The USB cable is unplugged or the printer is switched off.");
                }
                return h;
            }
        } catch (IOException ignored) {
            // Fall back to lpstat below.
        }

        // Without an IPP answer, lpstat's line for the queue decides.
        for (String line : runLines(5, "lpstat", "-p", name)) {
            // Only the first line starting with "printer " is judged, compared in lower case; the
            // raw line becomes the reason text for unreachable results.
            String l = line.toLowerCase(Locale.ROOT);
            if (l.startsWith("printer ")) {
                if (Boolean.FALSE.equals(usbPresent)) {
                    return PrinterHealth.unreachable(name, line);
                }
                // A "disabled" or "offline" anywhere in that line marks the queue unreachable;
                // otherwise it is listed and counted as connected without detail.
                if (l.contains("disabled") || l.contains("offline")) {
                    return PrinterHealth.unreachable(name, line);
                }
                return PrinterHealth.connectedWithoutDetail(name);
            }
        }

        // Reached when lpstat prints no printer line, including when the command is absent or
        // times out.
        return PrinterHealth.unreachable(name,
                "The system does not list a printer called \"" + name + "\".");
    }

    /**
     * Asks the CUPS USB backend whether the USB device behind a queue is
     * currently listed.
     *
     * @return {@code true} if it is listed, {@code false} if it is not, or
     *         {@code null} when the queue has no {@code usb://} device, no
     *         USB backend is found or the backend lists nothing.
     */
    static Boolean cupsUsbPresent(String queueName) {
        String deviceUri = null;
        for (String line : runLines(5, "lpstat", "-v", queueName)) {
            int idx = line.indexOf("usb://");
            if (idx >= 0) {
                deviceUri = line.substring(idx).trim();
                break;
            }
        }
        if (deviceUri == null) return null; // not a USB queue, or CUPS knows nothing of it

        String backend = null;
        // Backend locations are tried in this fixed order, and the first executable one is used.
        for (String candidate : new String[] {
                "/usr/lib/cups/backend/usb",
                "/usr/libexec/cups/backend/usb",
                "/usr/lib64/cups/backend/usb" }) {
            if (Files.isExecutable(Path.of(candidate))) {
                backend = candidate;
                break;
            }
        }
        if (backend == null) return null;

        // The backend's output is matched against the queue's URI; a listing without it yields
        // false, which callers treat as unplugged. An empty listing (a backend that failed or
        // timed out before writing anything) cannot tell, so it counts as unknown.
        List<String> listed = runLines(10, backend);
        if (listed.isEmpty()) return null;
        return usbDeviceListed(deviceUri, listed);
    }

    /**
     * Whether {@code deviceUri} appears in a {@code usb} backend listing.
     *
     * <p>Only a serial number present on both sides <em>and different</em>
     * counts as a different device.
     */
    static Boolean usbDeviceListed(String deviceUri, List<String> backendLines) {
        List<String> devices = new ArrayList<>();
        for (String line : backendLines) {
            int idx = line.indexOf("usb://");
            // backend lines are "<class> <uri> <description>"
            if (line.startsWith("direct") && idx >= 0) {
                int end = line.indexOf(' ', idx);
                devices.add(end > 0 ? line.substring(idx, end) : line.substring(idx));
            }
        }

        // Compare decoded, so differently escaped spellings of one URI match.
        String wantedBase = decodedBase(deviceUri);
        String wantedSerial = queryParam(deviceUri, "serial");
        // Bases compare case-insensitively after decoding, while serials compare exactly, and a
        // serial missing on either side does not block a match. Example: same base with serial A1
        // wanted and B2 listed is skipped; a listed URI with no serial matches.
        for (String d : devices) {
            if (!decodedBase(d).equalsIgnoreCase(wantedBase)) continue;
            String serial = queryParam(d, "serial");
            if (wantedSerial != null && serial != null && !wantedSerial.equals(serial)) continue;
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    // Everything before the query separator, decoded, so two USB URIs that
    // describe the same device compare equal however each was written out.
    private static String decodedBase(String uri) {
        // URLDecoder also turns + into a space; when a malformed escape makes decoding throw, the
        // raw base is compared instead.
        int q = uri.indexOf('?');
        String base = (q >= 0) ? uri.substring(0, q) : uri;
        try {
            return URLDecoder.decode(base, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return base;
        }
    }

    private static String queryParam(String uri, String key) {
        // Returns the decoded value of the first pair whose key matches exactly. Pairs without =
        // or with an empty key are skipped, and null means there is no query or no such key.
        int q = uri.indexOf('?');
        if (q < 0) return null;
        for (String part : uri.substring(q + 1).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(key)) {
                try {
                    return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    return part.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /* ------------------------------------------------------------------ */
    /* Helpers                                                              */
    /* ------------------------------------------------------------------ */

    private static boolean tcpOpen(String host, int port, int timeoutMs) {
        // Any failure, such as an unknown host, a refused connection or a timeout, counts as
        // closed; try-with-resources closes the socket in every case.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static long parseLong(String s) {
        try {
            // Null, blank, non-numeric or out-of-range input yields 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    private static List<String> runLines(int timeoutSeconds, String... command) {
        List<String> lines = new ArrayList<>();
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            // Error output is merged so that a single reader drains everything the process writes.
            builder.redirectErrorStream(true);
            Process process = builder.start();

            // Drain on a separate thread so the wait below can time out.
            Thread reader = new Thread(() -> {
                try {
                    // Reads until the process closes its output, decoding with the platform
                    // default charset; lines are trimmed and blank ones dropped.
                    String out = new String(process.getInputStream().readAllBytes());
                    for (String line : out.split("\\R")) {
                        String t = line.trim();
                        // Synchronized because after a timeout the caller may copy the list while
                        // this thread is still adding to it.
                        if (!t.isEmpty()) synchronized (lines) { lines.add(t); }
                    }
                } catch (Exception ignored) {
                    // Unreadable output leaves the lines collected so far.
                }
            }, "mop-probe-reader");
            // A daemon thread, so a reader stuck on a process that will not die cannot keep the
            // JVM alive.
            reader.setDaemon(true);
            reader.start();

            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                // Killing the process closes its output, which lets the reader finish.
                process.destroyForcibly();
            }
            // Waits at most 1.5 seconds more for the reader; lines it adds after that are not
            // returned.
            reader.join(1500);
        } catch (Exception ignored) {
            // A failed command yields whatever lines were read, possibly none.
        }
        // The copy is taken under the lock, so additions from a lingering reader never show in the
        // caller's list.
        synchronized (lines) { return new ArrayList<>(lines); }
    }

    private static String norm(String s) {
        // Used only in probe, to compare the mono and colour entries.
        return PrinterHealth.norm(s);
    }
}
