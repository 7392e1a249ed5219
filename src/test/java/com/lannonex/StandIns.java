/*
 * Starts the local shop server script once per test run as a child process, collects everything it
 * prints on a background thread, and waits for port 8000 to accept connections. Sign-in helpers
 * start the server first and then require a successful login, and the heartbeat lines collected so
 * far can be read back at any time.
 */
package com.lannonex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the shop server stand-in (stubs/shop_server.py) once for the test run, on
 * Config.LOCAL_URL, and keeps what it prints. The printer stand-ins are started by the test command
 * (stubs/printers.sh).
 */
final class StandIns {

    static final String DUPLEX_PRINTER = "ipp://127.0.0.1:8631/ipp/print";
    static final String SIMPLEX_PRINTER = "ipp://127.0.0.1:8632/ipp/print";
    static final String CUPS_QUEUE = "Shop_Queue";
    /**
     * Uses the SHOP_PRINTER_SPOOL directory, or /tmp/shop-printers when it is unset, with a
     * subfolder named after the duplex printer's port.
     */
    static final File PRINTER_SPOOL = new File(System.getenv().getOrDefault("SHOP_PRINTER_SPOOL", "/tmp/shop-printers"), "8631");

    private static Process server;
    /**
     * Shared by the reader thread and heartbeats(), so every access locks on the list itself.
     */
    private static final List<String> OUTPUT = new ArrayList<>();

    private StandIns() {}

    static synchronized void startServer() throws Exception {
        // A process that has already exited is started again.
        if (server != null && server.isAlive()) return;
        if (listening()) throw new IllegalStateException("Something already listens on 127.0.0.1:8000; stop it first.");
        server = new ProcessBuilder("python3", "stubs/shop_server.py").redirectErrorStream(true).start();
        // Keeps a reference to this exact process for the reader and the shutdown hook.
        Process started = server;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (OUTPUT) { OUTPUT.add(line); }
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so the reader never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Polls at most 100 times, 100 ms apart (about 10 s), and returns quietly even if the port
        // never opens.
        for (int i = 0; i < 100 && !listening(); i++) Thread.sleep(100);
    }

    static synchronized void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 8000)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The heartbeat lines the server printed so far. */
    static List<String> heartbeats() {
        synchronized (OUTPUT) {
            // Takes an unmodifiable snapshot while holding the lock.
            return OUTPUT.stream().filter(l -> l.contains(" heartbeat ")).toList();
        }
    }

    static void signIn(String email, String password) throws Exception {
        startServer();
        assertEquals("SUCCESS", APIManager.login(email, password));
    }

    static void signInShop() throws Exception {
        signIn("shop@example.com", "secret123");
    }
}
