/*
 * Stand-in for the Zebra printer SDK (a device, not rebuilt): the command languages a printer may
 * speak.
 */
package com.zebra.sdk.printer;

public enum PrinterLanguage {
    ZPL,
    CPCL
}
