/*
 * Stand-in for the Zebra printer SDK (a device, not rebuilt): asks the printer on the connection
 * for its languages (SGD getvar "device.languages") and gives a printer for the one it names.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.Charset;

public class ZebraPrinterFactory {
    private static final int ANSWER_TIMEOUT = 3000;

    private ZebraPrinterFactory() {
    }

    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        connection.write("! U1 getvar \"device.languages\"\r\n".getBytes(Charset.forName("US-ASCII")));
        String answer = new String(connection.read(ANSWER_TIMEOUT), Charset.forName("US-ASCII")).toLowerCase();
        final PrinterLanguage language;
        if (answer.contains("zpl"))
            language = PrinterLanguage.ZPL;
        else if (answer.contains("line_print") || answer.contains("cpcl"))
            language = PrinterLanguage.CPCL;
        else
            throw new ZebraPrinterLanguageUnknownException("Unknown printer language: \"" + answer.trim() + "\"");
        return new ZebraPrinter() {
            @Override
            public PrinterLanguage getPrinterControlLanguage() {
                return language;
            }
        };
    }
}
