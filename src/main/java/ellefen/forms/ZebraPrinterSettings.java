/*
 * Lets the current user set, test and save how the app reaches a label printer, either over
 * Bluetooth by MAC address or over TCP by IP address and port. The Test button starts a worker
 * thread that runs connect(). connect() builds a connection from the fields, opens it, asks the
 * printer SDK for a printer and its control language, then closes it again through disconnect().
 * printerConnection is shared by that thread, the save thread and onStop. Status updates are
 * posted to the UI thread, and setStatus then blocks the calling thread for one second, so a test
 * shows each step on screen.
 */
package ellefen.forms;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import ellefen.forms.user.CurrentUser;

public class ZebraPrinterSettings extends AppCompatActivity {
    private RadioButton btnBluetooth;
    private EditText macAddress;
    private EditText portNumber;
    private EditText ipAddress;
    private TextView status;
    private Button btnTest, btnSave;

    /**
     * Built by connect() from the field values and closed by disconnect(); onStop closes it only
     * while it is still open.
     */
    private Connection printerConnection;
    /**
     * Set by the Test thread: null when the test fails, otherwise the printer object connect()
     * obtained.
     */
    private ZebraPrinter printer;
    private CurrentUser currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.zebra_printer_settings);
        window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ellefen_icon);

        currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();
        // With no current user, the screen closes before any view is looked up or filled in.
        if (currentUser == null) {
            finish();
            return;
        }

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.zebra_printer_settings_radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Bluetooth needs only the MAC field; any other checked button enables the IP and
                // port fields and disables the MAC field.
                if (checkedId == R.id.zebra_printer_settings_bluetooth) {
                    toggleEditField(macAddress, true);
                    toggleEditField(portNumber, false);
                    toggleEditField(ipAddress, false);
                } else {
                    toggleEditField(portNumber, true);
                    toggleEditField(ipAddress, true);
                    toggleEditField(macAddress, false);
                }
            }
        });

        btnTest = (Button) this.findViewById(R.id.zebra_printer_settings_test);
        btnTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Buttons stay disabled during the test; connect() re-enables them on its
                        // failure returns, and disconnect() does so in its finally block.
                        enableButtons(false);
                        Looper.prepare();
                        printer = connect();
                        if (printer != null) {
                            // This message is shown after connect() has already closed the
                            // connection, so it reports a successful test, not an open link.
                            setStatus(getString(R.string.zebra_printer_settings_status_connected));
                        }
                        Looper.myLooper().quit();
                        Looper.loop();
                    }
                });
                t.start();
            }

        });

        btnSave = (Button) this.findViewById(R.id.zebra_printer_settings_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving copies the fields to the user and persists them, then any open connection
                // is closed on a separate thread, because disconnect() sleeps in setStatus.
                savePrinterSettings();
                new Thread(new Runnable() {
                    public void run() {
                        disconnect();
                    }
                }).start();
                finish();
            }
        });

        ipAddress = (EditText) this.findViewById(R.id.zebra_printer_settings_ipaddress);
        ipAddress.setText(currentUser.getPrinterSettingsIPAddress());

        portNumber = (EditText) this.findViewById(R.id.zebra_printer_settings_port);
        portNumber.setText(currentUser.getPrinterSettingsPort());

        macAddress = (EditText) this.findViewById(R.id.zebra_printer_settings_macaddress);
        macAddress.setText(currentUser.getPrinterSettingsMACAddress());

        btnBluetooth = (RadioButton) this.findViewById(R.id.zebra_printer_settings_bluetooth);
        btnBluetooth.setChecked(currentUser.isPrinterSettingsBluetooth());

        status = (TextView) this.findViewById(R.id.zebra_printer_settings_status);
    }


    /*
     * Disconnect anything connected when the activity stops.
     */
    @Override
    protected void onStop(){
        super.onStop();
        // Only an open connection is closed; disconnect() runs on the UI thread here and sleeps
        // one second for each status message.
        if (printerConnection != null && printerConnection.isConnected()) {
            disconnect();
        }
    }

    /*
     * Enables or disables the test and save buttons on the UI thread.
     */
    private void enableButtons(final boolean enabled) {
        runOnUiThread(new Runnable() {
            public void run() {
                btnTest.setEnabled(enabled);
                btnSave.setEnabled(enabled);
            }
        });
    }

    /*
     * This method toggles the focus on the EditView so when the RadioButton is selected
     * the user cannot enter a new value in a disabled field.
     */
    private void toggleEditField(EditText editText, boolean set) {
        // Setting focusability along with enabled keeps a disabled field from taking focus or
        // typed input.
        editText.setEnabled(set);
        editText.setFocusable(set);
        editText.setFocusableInTouchMode(set);
    }

    /*
     * Connects to the printer and returns a ZebraPrinter object which then can be used to issue
     * commands to the printer.
     */
    public ZebraPrinter connect() {
        setStatus(getString(R.string.zebra_printer_settings_status_connecting));
        // Clearing the field first means a failed port parse leaves no earlier connection behind
        // for onStop or disconnect.
        printerConnection = null;

        if (btnBluetooth.isChecked()) {
            printerConnection = new BluetoothConnection(macAddress.getText().toString());
        } else {
            try {
                // Port "1234" gives 1234; empty or non-numeric text throws NumberFormatException
                // and shows the invalid-port status.
                int port = Integer.parseInt(portNumber.getText().toString());
                printerConnection = new TcpConnection(ipAddress.getText().toString(), port);
            } catch (NumberFormatException e) {
                setStatus(getString(R.string.zebra_printer_settings_status_invalid_port_number));
                enableButtons(true);
                return null;
            }
        }

        try {
            printerConnection.open();
            setStatus(getString(R.string.zebra_printer_settings_status_connected));
        } catch (ConnectionException e) {
            setStatus(e.getMessage());
            enableButtons(true);
            return null;
        }

        ZebraPrinter printer = null;

        if (printerConnection.isConnected()) {
            try {
                printer = ZebraPrinterFactory.getInstance(printerConnection);
                // Asking for the control language checks that the printer answers; either
                // exception counts as a failed test.
                printer.getPrinterControlLanguage();
                // A successful test shows, about one second apart, connecting, connected,
                // disconnecting and not connected, before the caller shows connected again.
                disconnect(); //Test Connect part was successful, so disconnect this part
            } catch (ConnectionException e) {
                printer = null;
                setStatus(e.getMessage());
                // The extra second keeps the error text on screen before disconnect() replaces it.
                sleep(1000);
                disconnect();
            } catch (ZebraPrinterLanguageUnknownException e) {
                printer = null;
                setStatus(e.getMessage());
                sleep(1000);
                disconnect();
            }
        }
        return printer;
    }

    /*
     * Close the connection to a Zebra printer
     */
    public void disconnect() {
        try {
            // With no connection, only the not-connected status is shown.
            if (printerConnection != null) {
                setStatus(getString(R.string.zebra_printer_settings_status_disconnecting));
                printerConnection.close();
            }

            setStatus(getString(R.string.zebra_printer_settings_status_not_connected));
        } catch (ConnectionException e) {
            setStatus(getString(R.string.zebra_printer_settings_status_comm_error_disconnected));
        } finally {
            // Runs whether closing succeeded or failed, so the buttons come back after any
            // disconnect.
            enableButtons(true);
        }
    }

    /*
     * Shows a status message on the UI thread, then waits a second
     */
    private void setStatus(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                status.setText(message);
            }
        });
        // Runs on the calling thread, so a caller on the UI thread is blocked for the full second.
        sleep(1000);
    }

    /*
     * sleeps the current thread
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // An interrupt only cuts the wait short and is logged.
            e.printStackTrace();
        }
    }

    private void savePrinterSettings() {
        currentUser.setPrinterSettingsBluetooth(btnBluetooth.isChecked());
        currentUser.setPrinterSettingsIPAddress(ipAddress.getText().toString());
        currentUser.setPrinterSettingsPort(portNumber.getText().toString());
        currentUser.setPrinterSettingsMACAddress(macAddress.getText().toString());
        // updateSettings persists the four values just copied, and the screen then closes.
        currentUser.updateSettings(this);

        this.finish();
    }
}
