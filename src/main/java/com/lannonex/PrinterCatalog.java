/*
 * Builds and caches a merged list of printer targets from the JDK print lookup, the operating
 * system's queue listing and IPP services announced over mDNS, and maps a stored printer name back
 * to a PrintService or target. discover is the central path: it refreshes the JDK lookup caches,
 * feeds each source through add, which deduplicates by normalized local name or by host and port,
 * sorts by label and replaces LAST_SCAN. resolve and describeAvailable read LAST_SCAN and only run
 * a discovery when it is empty, so they can return stale entries until discover runs again. Name
 * comparisons go through normalize and namesMatch, and every process, reflection or network
 * failure is swallowed and turned into an empty result or false.
 */
package com.lannonex;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Discovers printers from three sources:
 * 1. Java Print Services (what PrinterJob sees).
 * 2. Operating system print queues (PowerShell on Windows, lpstat elsewhere).
 * 3. Network printers (IPP over mDNS).
 */
public final class PrinterCatalog {

    /**
     * Matches a trailing parenthesized suffix such as "(redirected 3)" or "(Copy 1)" in any case,
     * with the whitespace around it, so normalize can drop it: "HP LaserJet (redirected 3)"
     * becomes "hp laserjet".
     */
    private static final Pattern REDIRECTED =
            Pattern.compile("\\s*\\((?:redirected|copy)\\s*\\d+\\)\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Snapshot of the latest discover result; a discovery swaps in a new unmodifiable list in one
     * step, so readers never see it emptied or half filled.
     */
    private static volatile List<PrinterTarget> LAST_SCAN = List.of();

    private PrinterCatalog() {}

    /** Enables the JDK's native print-service polling so queue changes are picked up. */
    public static void enableNativePolling() {
        // These are plain system properties, so only lookup code that reads them after this call
        // is affected; call it before the first print-service lookup.
        System.setProperty("sun.java2d.print.polling", "true");
        System.setProperty("sun.java2d.print.minRefreshTime", "2");
    }

    public static List<PrinterTarget> lastScan() {
        // Returns a copy, so callers can change the list without touching the cache.
        return new ArrayList<>(LAST_SCAN);
    }

    /** Full discovery (Java lookup + OS queues + network printers); caches the result. */
    public static synchronized List<PrinterTarget> discover() {
        // Refresh first so queues added since the last lookup are visible to listJavaServices
        // below.
        refreshJavaPrintCache();
        Map<String, PrinterTarget> byKey = new LinkedHashMap<>();

        // Source order sets precedence because add uses putIfAbsent: a Java service named "Office
        // Printer" wins over an OS queue "office  printer", since both normalize to the same key.
        for (PrintService service : listJavaServices()) {
            add(byKey, PrinterTarget.local(service.getName()));
        }
        for (String name : listOperatingSystemPrinters()) {
            add(byKey, PrinterTarget.local(name));
        }
        for (PrinterTarget network : listNetworkPrinters()) {
            add(byKey, network);
        }

        List<PrinterTarget> result = new ArrayList<>(byKey.values());
        // Sorting by label with Locale.ROOT keeps the order independent of the default locale; the
        // map's insertion order is discarded here.
        result.sort(Comparator.comparing(t -> t.getLabel().toLowerCase(Locale.ROOT)));
        LAST_SCAN = List.copyOf(result);
        return result;
    }

    public static PrintService findJavaService(String storedName) {
        refreshJavaPrintCache();
        // A null or blank name means the system default service, which can itself be null.
        if (storedName == null || storedName.isBlank()) {
            return PrintServiceLookup.lookupDefaultPrintService();
        }
        PrinterTarget requested = PrinterTarget.fromStored(storedName);
        // A stored name that parses as a network target never maps to a Java service.
        if (requested != null && requested.isNetwork()) {
            return null;
        }
        // fromStored can return null for names it does not recognise; the raw string is then used
        // as given.
        String wanted = requested == null ? storedName : requested.getStoredName();
        PrintService[] services = listJavaServices();
        // The exact pass runs first so a service whose name equals the request is not shadowed by
        // an earlier one that only contains it under the loose pass.
        PrintService exact = match(services, wanted, true);
        if (exact != null) {
            return exact;
        }
        return match(services, wanted, false);
    }

    public static PrinterTarget resolve(String storedName) {
        PrinterTarget parsed = PrinterTarget.fromStored(storedName);
        if (parsed != null && parsed.isNetwork()) {
            return parsed;
        }
        // A null name becomes ""; namesMatch rejects empty input, so it can only match an exact
        // empty stored name or label.
        String wanted = storedName == null ? "" : storedName.trim();
        // The first hit in sorted order wins, so with containment matching "Office" can resolve to
        // "Back Office Printer" if that sorts before "Office".
        for (PrinterTarget target : LAST_SCAN.isEmpty() ? discover() : LAST_SCAN) {
            if (target.getStoredName().equals(wanted) || target.getLabel().equals(wanted)) {
                return target;
            }
            if (!target.isNetwork() && namesMatch(target.getStoredName(), wanted)) {
                return target;
            }
        }
        // With no match, the parsed target is returned, which may be null.
        return parsed;
    }

    /**
     * Asks the Windows shell to print the document to the named queue.
     * Returns whether the command finished successfully.
     */
    public static boolean tryWindowsShellPrint(File document, String printerName) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win") || document == null || !document.exists()) {
            return false;
        }
        String wanted = printerName == null ? "" : printerName.trim();
        if (wanted.isEmpty() || wanted.startsWith("ipp://")) {
            return false;
        }
        String matched = null;
        // The request is mapped to a listed queue name so the command receives the exact spelling
        // Windows reports.
        for (String name : listOperatingSystemPrinters()) {
            if (name.equals(wanted) || namesMatch(name, wanted)) {
                matched = name;
                break;
            }
        }
        if (matched == null) {
            return false;
        }
        // PowerShell treats typographic quotes as single quotes too; double every variant.
        String printerEsc = matched.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
        String fileEsc = document.getAbsolutePath().replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
        // Both values sit inside single-quoted PowerShell literals, where a doubled quote is the
        // escape; -Wait makes the exit code reflect the launched PrintTo handler.
        String command = "Start-Process -FilePath '" + fileEsc + "' -Verb PrintTo -ArgumentList '"
                + printerEsc + "' -Wait -WindowStyle Hidden";
        try {
            ProcessBuilder builder = new ProcessBuilder(
                    "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                    "-Command", command);
            builder.redirectErrorStream(true);
            Process process = builder.start();
            // The wait is capped at 60 seconds; on timeout the process is killed and the print
            // counts as failed.
            boolean finished = process.waitFor(60, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static String describeAvailable() {
        // Returns the labels joined with ", ", or "none" when nothing was found.
        List<PrinterTarget> printers = LAST_SCAN.isEmpty() ? discover() : lastScan();
        if (printers.isEmpty()) {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        for (PrinterTarget printer : printers) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(printer.getLabel());
        }
        return sb.toString();
    }

    /**
     * Pokes the JDK's internal print lookup caches via reflection so that
     * newly added queues show up.
     */
    public static void refreshJavaPrintCache() {
        // Calling the public lookup first makes the JDK populate its lookup-service list before
        // the reflective read.
        PrintServiceLookup.lookupDefaultPrintService();
        try {
            // On runtimes where this private field is absent or access is refused, the exception
            // is ignored and only the public lookups below run.
            Field field = PrintServiceLookup.class.getDeclaredField("listOfLookupServices");
            field.setAccessible(true);
            Object list = field.get(null);
            if (list instanceof List<?> lookups) {
                for (Object lookup : lookups) {
                    if (lookup == null) {
                        continue;
                    }
                    // Each call runs only if the lookup's own class declares a no-argument method
                    // of that name; getDeclaredMethod does not see inherited methods.
                    invokeIfPresent(lookup, "refreshServices");
                    invokeIfPresent(lookup, "getPrintServices");
                }
            }
        } catch (Exception ignored) {
        }
        // The public lookups run again so later callers see the refreshed services.
        PrintServiceLookup.lookupPrintServices(null, null);
        PrinterJob.lookupPrintServices();
    }

    private static void invokeIfPresent(Object target, String methodName) {
        try {
            Method method = target.getClass().getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(target);
        } catch (Exception ignored) {
        }
    }

    private static PrintService[] listJavaServices() {
        Map<String, PrintService> unique = new LinkedHashMap<>();
        // The default service is inserted first with put, so its instance wins and leads the
        // array; later services with the same normalized name are dropped.
        PrintService def = PrintServiceLookup.lookupDefaultPrintService();
        if (def != null) {
            unique.put(normalize(def.getName()), def);
        }
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            unique.putIfAbsent(normalize(service.getName()), service);
        }
        for (PrintService service : PrinterJob.lookupPrintServices()) {
            unique.putIfAbsent(normalize(service.getName()), service);
        }
        return unique.values().toArray(PrintService[]::new);
    }

    private static PrintService match(PrintService[] services, String wanted, boolean exact) {
        // Exact mode compares trimmed raw names; loose mode defers to namesMatch.
        String needle = exact ? wanted.trim() : normalize(wanted);
        for (PrintService service : services) {
            String name = service.getName();
            if (name == null) {
                continue;
            }
            if (exact && name.equals(wanted.trim())) {
                return service;
            }
            if (!exact && namesMatch(name, needle)) {
                return service;
            }
        }
        return null;
    }

    /**
     * True on equality or containment either way after normalizing: "HP" vs "HP LaserJet 400"
     * gives "hp" inside "hp laserjet 400". Empty input on either side never matches.
     */
    static boolean namesMatch(String left, String right) {
        String a = normalize(left);
        String b = normalize(right);
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        return a.equals(b) || a.contains(b) || b.contains(a);
    }

    static String normalize(String name) {
        if (name == null) {
            return "";
        }
        // Trim, drop the suffix, then collapse whitespace and lowercase: "  Lab  Printer (Copy 2)
        // " becomes "lab printer".
        String trimmed = REDIRECTED.matcher(name.trim()).replaceAll("");
        return trimmed.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static void add(Map<String, PrinterTarget> byKey, PrinterTarget target) {
        // Targets without a usable stored name are silently dropped.
        if (target == null || target.getStoredName() == null || target.getStoredName().isBlank()) {
            return;
        }
        // Network keys use only host and port, so two queues announced on the same host and port
        // collapse to the first one seen.
        String key = target.isNetwork()
                ? "ipp:" + target.getHost() + ":" + target.getPort()
                : "local:" + normalize(target.getStoredName());
        byKey.putIfAbsent(key, target);
    }

    private static List<String> listOperatingSystemPrinters() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            // Get-Printer is tried with Win32_Printer as a fallback inside the same PowerShell
            // call; wmic runs only if PowerShell produced no lines, and its "Name" header row is
            // removed.
            List<String> names = runLines(8, "powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-Command",
                    "try { Get-Printer | ForEach-Object { $_.Name } } catch { "
                            + "Get-CimInstance Win32_Printer | ForEach-Object { $_.Name } }");
            if (names.isEmpty()) {
                names = runLines(8, "wmic", "printer", "get", "name");
                names.removeIf(line -> line.isBlank() || line.equalsIgnoreCase("Name")
                        || line.equalsIgnoreCase("Name  "));
            }
            return names;
        }
        List<String> cups = new ArrayList<>();
        // Only lines beginning "printer " are used, and the second whitespace-separated token is
        // taken as the queue name.
        for (String line : runLines(5, "lpstat", "-p")) {
            if (line.startsWith("printer ")) {
                String[] parts = line.split("\\s+");
                if (parts.length >= 2) {
                    cups.add(parts[1]);
                }
            }
        }
        return cups;
    }

    private static List<PrinterTarget> listNetworkPrinters() {
        List<PrinterTarget> found = new ArrayList<>();
        InetAddress local = pickLanAddress();
        if (local == null) {
            return found;
        }
        // try-with-resources closes the JmDNS instance; any failure keeps whatever was already
        // collected.
        try (JmDNS jmdns = JmDNS.create(local, "mop-stationery")) {
            collect(found, jmdns.list("_ipp._tcp.local.", 3000));
            // _ipps is queried only when _ipp found nothing, so _ipps-only devices are missed
            // whenever any _ipp service answers.
            if (found.isEmpty()) {
                collect(found, jmdns.list("_ipps._tcp.local.", 2000));
            }
        } catch (Exception ignored) {
        }
        return found;
    }

    private static InetAddress pickLanAddress() {
        List<InetAddress> locals = localIpv4Addresses();
        for (InetAddress address : locals) {
            String host = address.getHostAddress();
            // Prefers an address starting with 192.168., 10. or 172.; otherwise the first
            // interface address, then getLocalHost, then null.
            if (host.startsWith("192.168.") || host.startsWith("10.") || host.startsWith("172.")) {
                return address;
            }
        }
        if (!locals.isEmpty()) {
            return locals.get(0);
        }
        try {
            return InetAddress.getLocalHost();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void collect(List<PrinterTarget> found, ServiceInfo[] infos) {
        if (infos == null) {
            return;
        }
        for (ServiceInfo info : infos) {
            String host = firstIpv4(info);
            if (host == null || host.isBlank()) {
                continue;
            }
            String rp = info.getPropertyString("rp");
            String display = info.getName();
            String model = info.getPropertyString("ty");
            if (display == null || display.isBlank()) {
                // Display name falls back from the service name to the "ty" property, then to the
                // host.
                display = model == null ? host : model;
            }
            // The "rp" property is passed on even when null.
            found.add(PrinterTarget.ipp(host, info.getPort(), rp, display));
        }
    }

    private static String firstIpv4(ServiceInfo info) {
        Inet4Address[] addresses = info.getInet4Addresses();
        if (addresses != null && addresses.length > 0) {
            return addresses[0].getHostAddress();
        }
        // When no IPv4 address is resolved, the first host address string is used, which is not
        // guaranteed to be IPv4.
        String[] hosts = info.getHostAddresses();
        if (hosts != null && hosts.length > 0) {
            return hosts[0];
        }
        return null;
    }

    private static List<InetAddress> localIpv4Addresses() {
        List<InetAddress> result = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            if (nics == null) {
                return result;
            }
            for (NetworkInterface nic : Collections.list(nics)) {
                try {
                    // Interfaces that are down, loopback, virtual or that throw when queried are
                    // skipped.
                    if (!nic.isUp() || nic.isLoopback() || nic.isVirtual()) {
                        continue;
                    }
                } catch (Exception ignored) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        result.add(address);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private static List<String> runLines(int timeoutSeconds, String... command) {
        List<String> lines = new ArrayList<>();
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            Process process = builder.start();
            process.getOutputStream().close();
            // Output is read while the process runs, so a long listing cannot fill the pipe and
            // stall it, and the stream is closed at its end; stderr is merged into it, and a
            // timeout or any failure yields an empty list.
            CompletableFuture<byte[]> read = CompletableFuture.supplyAsync(() -> {
                try (InputStream in = process.getInputStream()) { return in.readAllBytes(); } catch (IOException e) { return new byte[0]; }
            });
            boolean finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return lines;
            }
            // Bytes are decoded with the platform default charset, then split on any line break,
            // trimmed, with blank lines dropped.
            String output = new String(read.join());
            for (String line : output.split("\\R")) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) {
                    lines.add(trimmed);
                }
            }
        } catch (Exception ignored) {
        }
        return lines;
    }
}
