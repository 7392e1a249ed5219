/*
 * Enables PrinterCatalog native polling, then runs Main with the same arguments.
 */
package com.lannonex;

public class Launcher {
    public static void main(String[] args) {
        PrinterCatalog.enableNativePolling();
        Main.main(args);
    }
}
