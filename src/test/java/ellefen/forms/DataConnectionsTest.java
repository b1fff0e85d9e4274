package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import ellefen.forms.jsInterface.JsInterface;
import ellefen.forms.uiHelpers.SharepointUsers;

/**
 * The form's data connections, write-back, Zendesk tickets and photo
 * uploads, called by the page (played here) on the bridge of a draft of Inspection.
 */
public class DataConnectionsTest extends AppTest {
	static final String SITE = "http://localhost:8081/sites/test";
	static final String UPDATE = "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems";

	@Before
	public void sharePointUp() throws Exception {
		sharePoint();
	}

	@Test
	public void udcxNamesTheSoapServiceTheFormQueries() throws Exception {
		Form form = openDraft("Inspection");
		JsInterface page = getField(form, "jsInterface");
		PageCall<String> udcx = onPage(() -> page.getUdcx(SITE + "/DataConnections/Inventory.udcx"));
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		String connection = udcx.result();
		String service = tag(connection, "udc:ServiceUrl"), action = tag(connection, "udc:SoapAction");
		assertEquals("http://localhost:8081/ws/Inventory.asmx", service);

		PageCall<String> query = onPage(() -> page.callWebService(service, action,
				"<GetItems xmlns='http://tempuri.org/'><category>Safety</category></GetItems>", false));
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		String items = query.result();
		assertTrue(items, items.contains("<Sku>SB-042</Sku>") && items.contains("<Sku>HV-010</Sku>"));
		assertFalse(items.contains("GP-220"));
	}

	@Test
	public void peoplePickerReturnsTheChosenUsers() throws Exception {
		Form form = openDraft("Inspection");
		JsInterface page = getField(form, "jsInterface");
		PageCall<String> users = onPage(() -> page.getSharepointUsers(SITE, true, false, false));
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		assertEquals(7, pick(form, users, "Erin Test", "Field Staff"));
		assertEquals("Erin Test~TEST\\erin~User~~Field Staff~Field Staff~SharePointGroup", users.result());
	}

	/** The picker's query through the app's web service (SharepointWSCall), which calls the site. */
	@Test
	public void peoplePickerThroughTheAppsWebService() throws Exception {
		Form form = openDraft("Inspection");
		JsInterface page = getField(form, "jsInterface");
		PageCall<String> users = onPage(() -> page.getSharepointUsers(SITE, false, true, false));
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		assertEquals(7, pick(form, users, "Bob Test"));
		assertEquals("Bob Test~TEST\\bob~User", users.result());
	}

	@Test
	public void chartImageFromTheWorkbook() throws Exception {
		Form form = openDraft("Inspection");
		JsInterface page = getField(form, "jsInterface");
		PageCall<String> chart = onPage(() -> page.getChartImage(SITE + "/_vti_bin/ExcelRest.aspx/Reports/Sales.xlsx/model/Charts('Sales')"));
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		String image = chart.result();
		assertTrue(image, image.startsWith("data:image/png;base64,"));
		byte[] png = Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1));
		assertEquals(320, ImageIO.read(new java.io.ByteArrayInputStream(png)).getWidth());
		assertEquals("javascript:refreshImagesFromSharePoint()", shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void ellefenUsersOfTheOrganisation() throws Exception {
		Form form = openDraft("Inspection");
		JsInterface page = getField(form, "jsInterface");
		String users = onPage(() -> page.getEllefenUsers(page.getOrgId())).result();
		assertTrue(users, users.contains("<UserName>alice</UserName><Name>Alice Test</Name><Email>alice@example.com</Email>"));
		assertTrue(users, users.contains("<UserName>erin</UserName>"));
	}

	@Test
	public void writeBackAddsUpdatesAndDeletesListItems() throws Exception {
		Form form = openDraft("Inspection");
		JsInterface page = getField(form, "jsInterface");
		String lists = SITE + "/_vti_bin/Lists.asmx";
		PageCall<Void> add = onPage(() -> page.submitToSharePointList(SITE, UPDATE,
				updates("New", null, "<Field Name='Title'>Hard hat</Field><Field Name='Amount'>24</Field>")));
		answerCredentials(form, "TEST\\alice", "alice-sp1", true);
		add.result();
		assertTrue(ShadowToast.showedToast(form.getString(R.string.form_CustomShpListItemsSuccess)));
		String id = requestItem("Hard hat").get("ID");
		assertEquals("24", requestItem("Hard hat").get("Amount"));

		onPage(() -> page.updateSharePointItems(lists, UPDATE, updates("Update", id, "<Field Name='Status'>Approved</Field>"),
				false, "Requests", "requestsGroup")).result();
		assertEquals("Approved", requestItem("Hard hat").get("Status"));
		assertEquals("javascript:displayHideNotificationDCUpdate(\"Requests\", \"requestsGroup\", true)",
				shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl());

		onPage(() -> page.deleteMDSInstance(lists, UPDATE, updates("Delete", id, ""))).result();
		assertNull(requestItem("Hard hat"));
		assertTrue(form.isFinishing());
	}

	@Test
	public void photosUploadedToSharePointImaging() throws Exception {
		Form form = openDraft("Inspection");
		JsInterface page = getField(form, "jsInterface");
		byte[] photo = png(64, 48);
		Files.write(new File((String) getField(form, "pathForm"), "photo1.png").toPath(), photo);
		PageCall<Void> upload = onPage(() -> page.submitPhotosToSharePoint("/my:Inspection/my:Photos", SITE, "Photos", "photo1.png", "front-gate"));
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		upload.result();
		assertTrue(Arrays.equals(photo, Files.readAllBytes(sharePoint.getDocument("Photos", "front-gate.png").toPath())));
		assertEquals("javascript:doPostSubmitPhotos(\"/my:Inspection/my:Photos\", \"photo1.png\", \"" + SITE + "/Photos/front-gate.png;\")",
				shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void zendeskTicketWithAPhoto() throws Exception {
		Form form = openDraft("Inspection");
		JsInterface page = getField(form, "jsInterface");
		byte[] photo = png(40, 30);
		String folder = getField(form, "pathForm");
		Files.write(new File(folder, "ticket1.png").toPath(), photo);
		Files.write(new File(folder, "picture.png.original").toPath(), png(1, 1));
		WebView webView = form.findViewById(R.id.webView);
		// arguments as Zendesk takes them: callback, site, agent, API token, subject, description,
		// type, priority, photo, empty picture, requester name and e-mail
		onPage(() -> page.submitTickets("ticketsDone", "http://localhost:8081", "agent@helpdesk.example", "zd-token-4711",
				"Broken gate", "The \"north\" gate hinge is broken", "incident", "high", "ticket1.png", "picture.png",
				"Alice Test", "alice@example.com")).result();
		waitFor("the ticket callback", () -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:submitTicketsCallback"));

		List<Map<String, Object>> tickets = sharePoint.getZendeskTickets();
		Map<String, Object> ticket = tickets.get(tickets.size() - 1);
		assertEquals("Broken gate", ticket.get("subject"));
		assertEquals("The \"north\" gate hinge is broken", ticket.get("description"));
		assertEquals("high", ticket.get("priority"));
		String uploaded = (String) ((List<?>) ticket.get("attachments")).get(0);
		assertTrue(Arrays.equals(photo, sharePoint.getZendeskUploads().get(uploaded)));
		Object id = ticket.get("id");
		assertEquals(String.format("javascript:submitTicketsCallback(\"ticketsDone\", \"%s\", \"http://localhost:8081/agent/tickets/%s\")", id, id),
				shadowOf(webView).getLastLoadedUrl());
	}

	// ---- the page, the user and the stand-ins

	/** The screen the call started for a result, once the call waits for it. */
	static Intent startedFor(Form form, PageCall<?> call, Class<?> screen) {
		waitFor(screen.getSimpleName() + " to open",
				() -> shadowOf(form).peekNextStartedActivityForResult() != null && call.getState() == Thread.State.WAITING);
		Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Ticks the named rows of the people picker the call opened and leaves it; the number of rows. */
	private static int pick(Form form, PageCall<?> call, String... names) {
		ActivityController<SharepointUsers> picker = Robolectric.buildActivity(SharepointUsers.class,
				startedFor(form, call, SharepointUsers.class)).setup();
		ListView list = picker.get().findViewById(R.id.listUsers);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (Arrays.asList(names).contains(((TextView) row.findViewById(R.id.firstLine)).getText().toString()))
				row.findViewById(R.id.cb_sharepointUsers).performClick();
		}
		picker.pause().stop().destroy();
		return list.getAdapter().getCount();
	}

	private static String updates(String cmd, String id, String fields) {
		return "<UpdateListItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'><listName>Requests</listName><updates>"
				+ "<Batch OnError='Continue'><Method ID='1' Cmd='" + cmd + "'>" + (id == null ? "" : "<Field Name='ID'>" + id + "</Field>")
				+ fields + "</Method></Batch></updates></UpdateListItems>";
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(xml);
		assertTrue(name + " in " + xml, m.find());
		return m.group(1);
	}

	static byte[] png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			image.setRGB(x, x * height / width, 0x2CA02C);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
