/*
 * Stand-in for the Zebra printer SDK (a device, not rebuilt): a printer on an open connection.
 */
package com.zebra.sdk.printer;

public interface ZebraPrinter {
    PrinterLanguage getPrinterControlLanguage();
}
