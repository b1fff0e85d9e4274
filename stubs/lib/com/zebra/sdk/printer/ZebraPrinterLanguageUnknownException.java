/*
 * Stand-in for the Zebra printer SDK (a device, not rebuilt): the printer did not name a language
 * this SDK knows.
 */
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
    private static final long serialVersionUID = 1L;

    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
