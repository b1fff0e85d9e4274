package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.user.CurrentUser;

/** The Zebra printer (settings test and save, ZPL sent) and the Android print of the print view. */
@Config(shadows = {PrintingTest.LoadingWebView.class, PrintingTest.PrintSpooler.class})
public class PrintingTest extends FormPageTest {

	/** Robolectric's WebView runs no page: this one reports a page given as data loaded, as the engine would. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		static String loadedData;

		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			loadedData = data;
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	/** Robolectric's PrintManager has no print service behind it: this one spools the jobs it is given. */
	@Implements(PrintManager.class)
	public static class PrintSpooler {
		static final List<String> spooled = new ArrayList<>();
		private final List<PrintJob> jobs = new ArrayList<>();
		@RealObject
		private PrintManager manager;

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			PrintJobInfo info = ReflectionHelpers.callConstructor(PrintJobInfo.class);
			ReflectionHelpers.callInstanceMethod(info, "setLabel", ClassParameter.from(String.class, printJobName));
			PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class,
					ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
			jobs.add(job);
			spooled.add(printJobName);
			return job;
		}

		@Implementation
		protected List<PrintJob> getPrintJobs() {
			return new ArrayList<>(jobs);
		}
	}

	@Test
	public void printMenuSendsThePrintViewToTheAndroidPrintManager() throws Exception {
		openInspection();
		shadowOf(form).clickMenuItem(Form.MENU_ITEM_PRINT);
		assertEquals("javascript:generatePrintViewLocally()",
				shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl());

		page.savePrintViewContent("<html><body><h1>Inspection</h1><p>Site 7</p></body></html>");
		onPage(() -> {
			page.generatePrintViewLocallyCallback();
			return null;
		}).result();
		assertEquals("<html><body><h1>Inspection</h1><p>Site 7</p></body></html>", LoadingWebView.loadedData);
		waitFor("the print job", () -> !PrintSpooler.spooled.isEmpty());
		assertEquals(Form.instance.getName() + " Document", PrintSpooler.spooled.get(0));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the progress shown by Print, no error
	}

	/** A Zebra printer on a local port: answers the SGD language query with "zpl", keeps what it is sent. */
	private static final class ZebraStandIn implements AutoCloseable {
		final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final StringBuffer received = new StringBuffer();

		ZebraStandIn() throws Exception {
			Thread accept = new Thread(() -> {
				while (!socket.isClosed())
					try (Socket client = socket.accept()) {
						InputStream in = client.getInputStream();
						byte[] buffer = new byte[1024];
						int n;
						while ((n = in.read(buffer)) > 0) {
							String text = new String(buffer, 0, n, StandardCharsets.US_ASCII);
							received.append(text);
							if (text.contains("getvar \"device.languages\""))
								client.getOutputStream().write("\"zpl\"\r\n".getBytes(StandardCharsets.US_ASCII));
						}
					} catch (Exception closed) {
					}
			});
			accept.setDaemon(true);
			accept.start();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	@Test
	public void zebraPrinterIsTestedSavedAndSentTheFormsZpl() throws Exception {
		try (ZebraStandIn printer = new ZebraStandIn()) {
			MyFormsLibrary library = signIn("alice", "alice123");
			shadowOf(library).clickMenuItem((Integer) getStatic(MyFormsLibrary.class, "MENU_ITEM_SETTINGS"));
			Settings settings = Robolectric.buildActivity(Settings.class, nextStarted(library, Settings.class)).setup().get();
			settings.findViewById(R.id.btnSettings_printer).performClick();
			ZebraPrinterSettings screen = Robolectric.buildActivity(ZebraPrinterSettings.class,
					nextStarted(settings, ZebraPrinterSettings.class)).setup().get();
			((EditText) screen.findViewById(R.id.zebra_printer_settings_ipaddress)).setText("localhost");
			((EditText) screen.findViewById(R.id.zebra_printer_settings_port)).setText(String.valueOf(printer.socket.getLocalPort()));

			screen.findViewById(R.id.zebra_printer_settings_test).performClick();
			TextView status = screen.findViewById(R.id.zebra_printer_settings_status);
			List<String> shown = new ArrayList<>();
			waitFor("the test to end", () -> {
				String now = status.getText().toString();
				if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now))
					shown.add(now);
				// connecting, connected, disconnecting, not connected (the test link closed), connected
				return shown.contains(screen.getString(R.string.zebra_printer_settings_status_disconnecting))
						&& shown.get(shown.size() - 2).equals(screen.getString(R.string.zebra_printer_settings_status_not_connected))
						&& now.equals(screen.getString(R.string.zebra_printer_settings_status_connected));
			});
			assertTrue(printer.received.toString().contains("! U1 getvar \"device.languages\""));

			screen.findViewById(R.id.zebra_printer_settings_save).performClick();
			assertTrue(screen.isFinishing());
			CurrentUser stored = new CurrentUser("alice", "alice123");
			new EllefenDBAdapter(app()).getCurrentUserSettings(stored);
			assertEquals("localhost", stored.getPrinterSettingsIPAddress());
			assertEquals(String.valueOf(printer.socket.getLocalPort()), stored.getPrinterSettingsPort());

			install(library, "Inspection");
			form = openNewDraft(library, "Inspection");
			page = getField(form, "jsInterface");
			printer.received.setLength(0);
			String zpl = "^XA^FO50,50^ADN,36,20^FDSite 7 inspected^FS^XZ";
			onPage(() -> {
				page.printToZebraPrinter(zpl);
				return null;
			}).result();
			waitFor("the label at the printer", () -> printer.received.toString().contains(zpl));
		}
	}
}
