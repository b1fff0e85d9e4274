package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.jsInterface.JsInterface;
import ellefen.stubs.sharepoint.SharePointStandIn.Received;

/** Submits to a SOAP web service, a SharePoint list, an HTTP handler and a Zapier hook. */
public class SubmitTargetsTest extends AppTest {
	private static final String SOAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope"
			+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";
	private static final String LIST_ITEM = "<!http://schemas.microsoft.com/sharepoint/soap/UpdateListItems!>" + String.format(SOAP,
			"<UpdateListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>Requests</listName><updates>"
			+ "<Batch OnError=\"Continue\"><Method ID=\"1\" Cmd=\"New\">%s</Method></Batch></updates></UpdateListItems>");

	@Before
	public void sharePointUp() throws Exception {
		sharePoint();
	}

	@Test
	public void webServiceSubmitPostsTheEnvelopeWithItsSoapAction() throws Exception {
		Form form = openDraft("Order");
		int before = sharePoint.getWebServicePosts().size();
		PageCall<Integer> submit = submit(form, "WebServiceSubmit", "http://localhost:8081/ws/Inventory.asmx",
				"<!http://tempuri.org/SubmitOrder!>" + String.format(SOAP,
						"<SubmitOrder xmlns=\"http://tempuri.org/\"><sku>GP-220</sku><quantity>3</quantity></SubmitOrder>"));
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		assertEquals(1, (int) submit.result());
		waitFor("the order", () -> sharePoint.getWebServicePosts().size() > before);

		Received order = sharePoint.getWebServicePosts().get(before);
		assertEquals("http://tempuri.org/SubmitOrder", order.soapAction);
		assertEquals("TEST\\alice", order.user);
		assertTrue(order.text(), order.text().startsWith("<?xml") && order.text().contains("<quantity>3</quantity>"));
		assertTrue(ShadowToast.showedToast("Order submitted"));
	}

	@Test
	public void sharePointListFormAddsTheItem() throws Exception {
		Form form = openDraft("Request");
		PageCall<Integer> submit = submit(form, "WebServiceSubmit", DataConnectionsTest.SITE + "/_vti_bin/Lists.asmx",
				String.format(LIST_ITEM, "<Field Name=\"Title\">Work gloves</Field><Field Name=\"Amount\">14.5</Field>"));
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		assertEquals(1, (int) submit.result());
		waitFor("the list item", () -> requestItem("Work gloves") != null);
		assertEquals("14.5", requestItem("Work gloves").get("Amount"));
	}

	/** A 200 reply whose UpdateListItems Result carries an error code is a failed submit. */
	@Test
	public void sharePointListErrorCodeKeepsTheDraftInTheOutbox() throws Exception {
		Form form = openDraft("Request");
		PageCall<Integer> submit = submit(form, "WebServiceSubmit", DataConnectionsTest.SITE + "/_vti_bin/Lists.asmx",
				String.format(LIST_ITEM, "<Field Name=\"Title\">Blue paint</Field><Field Name=\"Colour\">blue</Field>"));
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		assertEquals(1, (int) submit.result());
		String failed = String.format(form.getString(R.string.form_draftSentError), Form.instance.getName()) + "\n";
		waitFor("the error", () -> ShadowToast.showedToast(failed));
		assertEquals(1, new EllefenDBAdapter(form).getInstances(Form.instance.getEllefenApp(),
				EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE, "id").size());
		assertNull(requestItem("Blue paint"));
	}

	@Test
	public void httpHandlerSubmitPostsTheFile() throws Exception {
		Form form = openDraft("Report");
		int before = sharePoint.getHandlerPosts().size();
		String report = "<my:Report xmlns:my=\"http://forms.example/report\"><my:Site>North Yard</my:Site><my:Incident>Fence down</my:Incident></my:Report>";
		PageCall<Integer> submit = submit(form, "UseHttpHandler", "http://localhost:8081/handler/reports.ashx", report);
		answerCredentials(form, "TEST\\alice", "alice-sp1", false);
		assertEquals(1, (int) submit.result());
		waitFor("the report", () -> sharePoint.getHandlerPosts().size() > before);

		Received post = sharePoint.getHandlerPosts().get(before);
		assertEquals(report, post.text());
		assertEquals("TEST\\alice", post.user);
	}

	@Test
	public void zapierSubmitPostsTheFile() throws Exception {
		Form form = openDraft("Lead");
		int before = sharePoint.getZapierPosts().size();
		String lead = "<my:Lead xmlns:my=\"http://forms.example/lead\"><my:Company>Hill Farm</my:Company><my:Phone>555-0101</my:Phone></my:Lead>";
		// first a submit on the same page whose credentials the user saved
		AtomicInteger ended = submitsEnded();
		PageCall<Integer> handler = submit(form, "UseHttpHandler", "http://localhost:8081/handler/reports.ashx", lead);
		answerCredentials(form, "TEST\\alice", "alice-sp1", true);
		assertEquals(1, (int) handler.result());
		waitFor("the handler submit's end", () -> ended.get() == 1);
		assertEquals(1, (int) submit(form, "ZapierSubmit", "http://localhost:8081/hooks/catch/4711/leads", lead).result());
		waitFor("the lead", () -> sharePoint.getZapierPosts().size() > before);
		waitFor("the Zapier submit's end", () -> ended.get() == 2);

		List<Received> posts = sharePoint.getZapierPosts();
		assertEquals("/hooks/catch/4711/leads", posts.get(before).path);
		assertEquals(lead, posts.get(before).text());
	}

	/**
	 * Menu Submit, confirmed: Form loads about:blank, whose unload handler the page (played here)
	 * runs: it names the connection, saves the instance to submit and submits it.
	 */
	private static PageCall<Integer> submit(Form form, String type, String url, String content) throws Exception {
		JsInterface page = submitFromMenu(form);
		page.setSubmitUrl(url);
		page.setSubmitType(type);
		page.setDefaultSubmit("yes");
		page.saveInstanceToSubmit(content);
		page.saveInstance("", "", "", true);
		return onPage(page::submitInstance);
	}
}
