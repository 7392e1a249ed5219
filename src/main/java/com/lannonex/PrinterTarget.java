package com.lannonex;

import java.net.URI;

/**
 * A printer the Print Queue can address: either a queue installed on this
 * machine (selected by name) or a network printer reached over IPP.
 *
 * <p>Network printers are stored as {@code ipp://host:port/path}.</p>
 */
public final class PrinterTarget {

    public enum Kind { LOCAL, IPP }

    private final Kind kind;
    private final String storedName; // exact name, or ipp://host:port/path
    private final String label;      // the name, or "Name (host) [Network]"
    private final String host;       // IPP only
    private final int port;          // IPP only
    private final String resourcePath; // IPP only, no leading slash

    private PrinterTarget(Kind kind, String storedName, String label,
                          String host, int port, String resourcePath) {
        this.kind = kind;
        this.storedName = storedName;
        this.label = label;
        this.host = host;
        this.port = port;
        this.resourcePath = resourcePath;
    }

    public static PrinterTarget local(String printerName) {
        // Null becomes an empty name, and the label is the name itself.
        String name = printerName == null ? "" : printerName.trim();
        return new PrinterTarget(Kind.LOCAL, name, name, null, 0, null);
    }

    public static PrinterTarget ipp(String host, int port, String resourcePath, String displayName) {
        String rp = (resourcePath == null || resourcePath.isBlank())
                ? "ipp/print" : resourcePath.replaceFirst("^/+", "");
        int p = port > 0 ? port : 631;
        String stored = "ipp://" + host + ":" + p + "/" + rp;
        String shown = (displayName == null || displayName.isBlank()) ? host : displayName.trim();
        String label = shown + " (" + host + ") [Network]";
        return new PrinterTarget(Kind.IPP, stored, label, host, p, rp);
    }

    /**
     * Builds a target from a stored printer entry. Accepts:
     * <ul>
     *   <li>{@code ipp://host:port/path} or {@code ipps://...}</li>
     *   <li>{@code host|port|path|displayName}</li>
     *   <li>anything else → a local queue name</li>
     * </ul>
     * Returns {@code null} for a null or blank entry.
     */
    public static PrinterTarget fromStored(String stored) {
        if (stored == null || stored.isBlank()) return null;
        String value = stored.trim();

        if (value.startsWith("ipp://") || value.startsWith("ipps://")) {
            try {
                URI uri = URI.create(value.replaceFirst("^ipps://", "ipp://"));
                String host = uri.getHost();
                int port = uri.getPort() > 0 ? uri.getPort() : 631;
                // A name that is no valid host name, such as office_printer.local, leaves the
                // host unset; it is then read from the authority, host:port.
                if (host == null && uri.getAuthority() != null) {
                    String[] hostPort = uri.getAuthority().split(":", 2);
                    host = hostPort[0];
                    if (hostPort.length > 1) port = Integer.parseInt(hostPort[1]);
                }
                String path = uri.getPath();
                if (path == null || path.isBlank() || "/".equals(path)) path = "ipp/print";
                return ipp(host, port, path, host);
            } catch (Exception e) {
                // A malformed URI makes URI.create throw, and the whole text is then kept as a
                // local queue name.
                return local(value);
            }
        }

        if (value.contains("|")) {
            String[] parts = value.split("\\|", -1);
            if (parts.length >= 3 && !parts[0].isBlank() && !parts[0].contains(" ")) {
                String host = parts[0].trim();
                int port = 631;
                try { port = Integer.parseInt(parts[1].trim()); } catch (NumberFormatException ignored) { }
                String rp = parts[2];
                String display = parts.length > 3 && !parts[3].isBlank() ? parts[3] : host;
                return ipp(host, port, rp, display);
            }
        }

        return local(value);
    }

    public Kind getKind() { return kind; }
    public boolean isNetwork() { return kind == Kind.IPP; }
    public String getStoredName() { return storedName; }
    public String getLabel() { return label; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getResourcePath() { return resourcePath; }

    /** {@code ipp://host:port/path} for probing. Only valid for {@link Kind#IPP}. */
    public String getIppUri() {
        return "ipp://" + host + ":" + port + "/" + resourcePath;
    }

    /** {@code http://host:port/path}, the HTTP address of the same IPP resource. */
    public String getHttpUrl() {
        return "http://" + host + ":" + port + "/" + resourcePath;
    }

    @Override
    public String toString() {
        return label;
    }
}
