/*
 * Opens a Bluetooth or TCP connection to a Zebra label printer, obtains a printer object for it
 * and writes raw strings to it. connect has to create the printer object before print sends
 * anything, and disconnect closes whichever connection is held.
 */
package ellefen.forms.jsInterface;

import android.util.Log;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

public class ZebraPrinterManager {

    private String ipAddress;
    private String portNumber;
    /**
     * When true, connect dials macAddress over Bluetooth and ignores ipAddress and portNumber.
     */
    private boolean isBluetoothConnection = false;
    private String macAddress;
    private Connection printerConnection;

    ZebraPrinter printer;

    public ZebraPrinterManager(boolean isBluetoothConnection, String ipAddress, String portNumber, String macAddress) {
        this.isBluetoothConnection = isBluetoothConnection;
        this.ipAddress = ipAddress;
        this.portNumber = portNumber;
        this.macAddress = macAddress;
    }

    public boolean connect() {

        printerConnection = null;

        if (isBluetoothConnection) {
            printerConnection = new BluetoothConnection(macAddress);
        } else {

            int port = 0;

            try {
                // A non-numeric port such as "91a0" returns false before any connection object
                // exists.
                port = Integer.parseInt(portNumber);
                printerConnection = new TcpConnection(ipAddress, port);
            } catch (NumberFormatException e) {
                disconnect();
                return false;
            }
        }

        try {
            // Open failures close the connection and return false.
            printerConnection.open();
        } catch (ConnectionException e) {
            disconnect();
            return false;
        }

        /* create the printer */
        if (printerConnection.isConnected()) {
            try {
                printer = ZebraPrinterFactory.getInstance(printerConnection);

                // Query the printer language; an unknown language drops the printer.
                printer.getPrinterControlLanguage();

            } catch (ConnectionException | ZebraPrinterLanguageUnknownException e) {
                printer = null;
                disconnect();
            }
        }

        return true;
    }

    public void disconnect() {
        try {
            if (printerConnection != null) {
                printerConnection.close();
            }
        } catch (ConnectionException e) {
            // Close failures are only logged, so disconnect never throws ConnectionException.
            Log.i(getClass().toString(), String.valueOf(e.getMessage()));
        }
    }

    public void print(String printStr) {
        // Bytes use the platform default charset; nothing is sent without a printer, and write
        // errors are only logged.
        byte[] configLabel = printStr.getBytes();

        if (null != printer) {
            try {
                printerConnection.write(configLabel);
            } catch (ConnectionException e) {
                Log.i(getClass().toString(), String.valueOf(e.getMessage()));
            }
        }
    }
}
