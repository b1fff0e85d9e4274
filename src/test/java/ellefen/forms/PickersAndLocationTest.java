package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ellefen.forms.uiHelpers.Calendar;
import ellefen.forms.uiHelpers.HyperlinkBox;
import ellefen.forms.uiHelpers.LocationService;
import ellefen.forms.uiHelpers.ModalDialogBoxSaveDraft;
import ellefen.forms.uiHelpers.ModalMessageBox;
import ellefen.forms.uiHelpers.Time;
import ellefen.forms.user.UserCoordinates;

/** Location and compass, pickers and modal dialogs, barcode scan, from the form's page. */
public class PickersAndLocationTest extends FormPageTest {

	@Test
	public void dateTimeAndHyperlinkPickersAnswerTheWaitingPage() throws Exception {
		openInspection();

		PageCall<String> date = onPage(() -> page.getDate("2024-03-05"));
		Calendar calendar = show(Calendar.class);
		date.waiting();
		((DatePicker) calendar.findViewById(R.id.DatePicker)).updateDate(2025, 0, 31);
		calendar.findViewById(R.id.msgButtonSet).performClick();
		assertEquals("2025-01-31", date.result());

		PageCall<String> time = onPage(() -> page.getTime("09:30:00", -1));
		Time timeBox = show(Time.class);
		time.waiting();
		TimePicker picker = timeBox.findViewById(R.id.TimePicker);
		picker.setHour(14);
		picker.setMinute(5);
		timeBox.findViewById(R.id.msgButtonSet).performClick();
		assertTrue(time.result().startsWith("14:05:"));

		PageCall<String> link = onPage(() -> page.setHyperlinkValues("http://old.example", "Old"));
		HyperlinkBox box = show(HyperlinkBox.class);
		link.waiting();
		assertEquals("http://old.example", ((EditText) box.findViewById(R.id.etAddress)).getText().toString());
		((EditText) box.findViewById(R.id.etAddress)).setText("https://site.example/plan");
		((EditText) box.findViewById(R.id.etText)).setText("Site plan");
		box.findViewById(R.id.msgButtonSet).performClick();
		assertEquals("https://site.example/plan,Site plan", link.result());

		PageCall<String> cancelled = onPage(() -> page.setHyperlinkValues("http://old.example", "Old"));
		box = show(HyperlinkBox.class);
		cancelled.waiting();
		box.findViewById(R.id.msgButtonCancel).performClick();
		assertNull(cancelled.result());
	}

	@Test
	public void saveDraftDialogAnswersTheWaitingPage() throws Exception {
		openInspection();

		PageCall<Integer> save = onPage(() -> page.showSaveDialog());
		ModalDialogBoxSaveDraft saveDraft = show(ModalDialogBoxSaveDraft.class);
		save.waiting();
		saveDraft.findViewById(R.id.modal_DialogBoxNegativeButton).performClick(); // "Don't save"
		assertEquals(1, (int) save.result());

		save = onPage(() -> page.showSaveDialog());
		saveDraft = show(ModalDialogBoxSaveDraft.class);
		save.waiting();
		saveDraft.findViewById(R.id.modal_DialogBoxCancelButton).performClick();
		assertEquals(2, (int) save.result());
		assertTrue(form.cancelSave);
	}

	/** The modal message of a refused password (the people picker here), and the page's call going on after OK. */
	@Test
	public void refusedPasswordIsShownInAModalMessageBeforeTheCallGoesOn() throws Exception {
		openInspection();
		sharePoint();
		PageCall<String> users = onPage(() -> page.getSharepointUsers("http://localhost:8081/sites/test", false, false, false));
		ShadowActivity.IntentForResult prompt = startedForResult(form, Credentials.class);
		users.waiting();
		shadowOf(form).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
				.putExtra("username", "TEST\\alice").putExtra("password", "wrong").putExtra("savecredentials", false));

		ShadowActivity.IntentForResult shown = startedForResult(form, ModalMessageBox.class);
		ModalMessageBox message = Robolectric.buildActivity(ModalMessageBox.class, shown.intent).setup().get();
		users.waiting();
		assertEquals(form.getString(R.string.errsubmit_invalidCredentials),
				((TextView) message.findViewById(R.id.modal_MessageBoxMsg)).getText().toString());
		message.findViewById(R.id.modal_MessageBoxOk).performClick();

		prompt = startedForResult(form, Credentials.class); // asked again; the user gives up
		users.waiting();
		shadowOf(form).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", users.result());
	}

	/** A device with location, GPS and network on, and the app allowed to use them. */
	private ShadowLocationManager locationHost() {
		FeatureInfo location = new FeatureInfo();
		location.name = PackageManager.FEATURE_LOCATION;
		shadowOf(app().getPackageManager()).addSystemAvailableFeature(location);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager host = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		host.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return host;
	}

	private static Location fix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.1699);
		fix.setLongitude(24.9384);
		fix.setAltitude(12.345);
		fix.setSpeed(1.5f);
		fix.setAccuracy(8f);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void gpsScreenReturnsTheHostsFixToThePage() throws Exception {
		openInspection();
		ShadowLocationManager host = locationHost();

		PageCall<String> coordinates = onPage(() -> page.getLBSCoordinates(""));
		ShadowActivity.IntentForResult started = startedForResult(form, LocationService.class);
		LocationService gps = Robolectric.buildActivity(LocationService.class, started.intent).setup().get();
		waitFor("the GPS listener", () -> !host.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		host.simulateLocation(fix());
		waitFor("the fix shown", () -> ((TextView) gps.findViewById(R.id.gps_provider)).getText().toString().equals("GPS"));
		assertEquals("60.1699", ((TextView) gps.findViewById(R.id.gps_latitude)).getText().toString());

		gps.findViewById(R.id.gps_stop).performClick();
		coordinates.waiting();
		shadowOf(form).receiveResult(started.intent, shadowOf(gps).getResultCode(), shadowOf(gps).getResultIntent());
		String result = coordinates.result();
		assertTrue(result, result.startsWith("60.1699~24.9384~12.35~1.5~"));
		assertTrue(result, result.endsWith("~8.00"));
	}

	/**
	 * Google's hosts as seen from here (trace): the JVM's HTTP proxy is set to a local socket that
	 * keeps each request (first line and body) and answers 404. Only HttpURLConnection uses it: the
	 * static map and the address lookup go through httpclient, which ignores the proxy.
	 */
	private static final class GoogleTrace implements AutoCloseable {
		private final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final List<String> requests = new CopyOnWriteArrayList<>();
		final List<byte[]> bodies = new CopyOnWriteArrayList<>();

		GoogleTrace() throws Exception {
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
			Thread accept = new Thread(() -> {
				while (!socket.isClosed())
					try (Socket client = socket.accept()) {
						DataInputStream in = new DataInputStream(client.getInputStream());
						String request = readLine(in);
						int length = 0;
						for (String header = readLine(in); !header.isEmpty(); header = readLine(in))
							if (header.toLowerCase().startsWith("content-length:"))
								length = Integer.parseInt(header.substring(15).trim());
						byte[] body = new byte[length];
						in.readFully(body);
						bodies.add(body);
						requests.add(request);
						client.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					} catch (Exception closed) {
					}
			});
			accept.setDaemon(true);
			accept.start();
		}

		private static String readLine(DataInputStream in) throws Exception {
			StringBuilder line = new StringBuilder();
			for (int c = in.read(); c != '\n' && c != -1; c = in.read())
				if (c != '\r')
					line.append((char) c);
			return line.toString();
		}

		@Override
		public void close() throws Exception {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			socket.close();
		}
	}

	/** No fix: the page gets empty fields. Meanwhile the screen asks Google's cell database where the serving cell is. */
	@Test
	public void withNoFixThePageGetsEmptyFieldsAndTheCellLookupIsAsked() throws Exception {
		openInspection();
		locationHost();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4711, 123456);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);

		try (GoogleTrace google = new GoogleTrace()) {
			PageCall<String> coordinates = onPage(() -> page.getLBSCoordinates(""));
			ShadowActivity.IntentForResult started = startedForResult(form, LocationService.class);
			LocationService gps = Robolectric.buildActivity(LocationService.class, started.intent).setup().get();
			waitFor("the cell lookup", () -> !google.requests.isEmpty());
			assertEquals("POST http://www.google.com/glm/mmap HTTP/1.1", google.requests.get(0));
			byte[] body = google.bodies.get(0);
			DataInputStream request = new DataInputStream(new ByteArrayInputStream(body, body.length - 6 * 4, 8));
			assertEquals(123456, request.readInt()); // cell id
			assertEquals(4711, request.readInt()); // location area code

			gps.findViewById(R.id.gps_stop).performClick();
			coordinates.waiting();
			shadowOf(form).receiveResult(started.intent, shadowOf(gps).getResultCode(), shadowOf(gps).getResultIntent());
			assertEquals("~~~~~", coordinates.result());
		}
	}

	@Test
	public void userCoordinatesReachThePageCallbacks() throws Exception {
		openInspection();
		ShadowLocationManager host = locationHost();
		ShadowWebView webView = shadowOf((android.webkit.WebView) form.findViewById(R.id.webView));

		page.getUserCoordinates("ctrl1", "/my:Inspection/my:Photo", "photo.png", "/my:Lat", "/my:Lon");
		waitFor("the GPS listener", () -> !host.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		host.simulateLocation(fix());
		waitFor("the annotation callback", () -> webView.getLastLoadedUrl().startsWith("javascript:setCameraAnnotation"));
		assertEquals("javascript:setCameraAnnotationCoordinates(\"ctrl1\", \"/my:Inspection/my:Photo\", \"/my:Lat\", "
				+ "\"60.1699\", \"/my:Lon\", \"24.9384\")", webView.getLastLoadedUrl());

		page.getUserCoordinatesOnLoad("setSite", "group1", "", false);
		waitFor("the GPS listener", () -> !host.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		host.simulateLocation(fix());
		waitFor("the on-load callback", () -> webView.getLastLoadedUrl().startsWith("javascript:updateLocation"));
		String onLoad = webView.getLastLoadedUrl();
		assertTrue(onLoad, onLoad.startsWith("javascript:updateLocationCoordinatesOnLoadCallback(\"setSite\", \"group1\", \"\", "
				+ "\"60.1699;24.9384;12.345;"));
		assertTrue(onLoad, onLoad.endsWith(";8.0\")"));
	}

	@Test
	public void userCoordinatesLeaveNoThreadRunning() throws Exception {
		openInspection();
		new UserCoordinates(form, false).get(false);
		waitFor("the location threads to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
				Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(UserCoordinates.class.getName()))));
	}

	@Test
	public void compassGivesTheAzimuthOfTheSensorValues() throws Exception {
		openInspection();
		ShadowSensorManager sensors = shadowOf((SensorManager) form.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);

		PageCall<String> azimuth = onPage(() -> page.getAzimuthDegree());
		waitFor("the sensor listener", () -> !sensors.getListeners().isEmpty());
		azimuth.waiting();
		// lying flat, screen up; magnetic north along the device's x axis: its top points west
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.81f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(magnetometer).setValues(new float[] {22f, 0f, -40f}).build());
		assertEquals("270.0000", azimuth.result());
	}

	@Test
	public void barcodeScannerResultGoesBackToThePage() throws Exception {
		openInspection();
		Intent scan = new Intent("com.google.zxing.client.android.SCAN");
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new android.content.pm.ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(scan, scanner);

		PageCall<String> barcode = onPage(() -> page.getBarcodeInfo("QR_CODE_MODE"));
		ShadowActivity.IntentForResult started = startedForResult(form, "com.google.zxing.client.android.SCAN");
		assertEquals("QR_CODE_MODE", started.intent.getStringExtra("SCAN_MODE"));
		barcode.waiting();
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		assertEquals("4006381333931~EAN_13", barcode.result());
	}

	@Test
	public void withNoScannerThePlayStorePageOpens() throws Exception {
		openInspection();
		assertEquals("", onPage(() -> page.getBarcodeInfo("")).result());
		Intent store = started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.google.zxing.client.android", store.getDataString());
		assertEquals(form.getString(R.string.form_barcodeNotInstalled), ShadowToast.getTextOfLatestToast());
	}
}
