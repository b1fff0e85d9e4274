package ellefen.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.auth.NTCredentials;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import ellefen.forms.dispatch.ProcessDispatchItem;
import ellefen.forms.jsInterface.RestQuery;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.user.CurrentUser;

/** The added classes that carry logic, through their callers' path. */
public class MissingClassesTest extends AppTest {

	private static final String NS = "http://forms.example/dispatch";

	/** A grabbed job with a picture becomes the form's template.xml plus the picture file (Dispatch, OpenInstance). */
	@Test
	public void dispatchItemWithPictureBecomesTemplateAndFile() throws Exception {
		// the form folder as the installer lays it: user path + form name
		File formPath = new File(new CurrentUser("alice", "alice123").getPath(app()), "Dispatch");
		formPath.mkdirs();
		write(formPath, "templateOriginal.xml", "<my:Dispatch xmlns:my=\"" + NS + "\"><my:Title/><my:Report/>"
				+ "<my:Photo/></my:Dispatch>");
		write(formPath, "clickInfoOriginal.xml", "<root><version>1.0.0</version><isNew>true</isNew>"
				+ "<base64Fields><field xpath=\"//my:Photo\" src=\"photo.png\"/></base64Fields></root>");
		write(formPath, "info.xml", "<Info/>");
		byte[] picture = new byte[300];
		for (int i = 0; i < picture.length; i++)
			picture[i] = (byte) i;
		String job = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><?ellefen-creator name=\"Dispatch\"?>"
				+ "<my:Dispatch xmlns:my=\"" + NS + "\"><my:Title>Job 1001</my:Title><my:Photo>"
				+ Base64.getMimeEncoder().encodeToString(picture) + "</my:Photo></my:Dispatch>";

		ProcessDispatchItem item = new ProcessDispatchItem(formPath.getPath());
		item.loadTemplateContent(job);
		assertTrue(item.execute());

		String[] files = item.getBase64Fields();
		assertEquals(1, files.length);
		assertTrue(files[0].endsWith(";photo.png"));
		assertArrayEquals(picture, Files.readAllBytes(new File(formPath, files[0]).toPath()));
		Document template = XPathParser.loadXmlDoc(new File(formPath, "template.xml"));
		Element photo = (Element) template.getElementsByTagNameNS(NS, "Photo").item(0);
		assertEquals(files[0], photo.getAttribute("src"));
		assertEquals("", photo.getTextContent());
		assertEquals("Job 1001", template.getElementsByTagNameNS(NS, "Title").item(0).getTextContent());
		assertEquals(1, template.getElementsByTagNameNS(NS, "Report").getLength());
	}

	/** NTLM sign-in to SharePoint through the app's NTLMSchemeFactory (Type 1, challenge, Type 3). */
	@Test
	public void ntlmSignInThroughSchemeFactory() throws Exception {
		String url = sharePoint().getSiteUrl() + "/Jobs/Job-1001.xml";
		String[] ok = new RestQuery(this, url).synchronizedCall(new NTCredentials("spuser", "sppass", "", "TEST"), false);
		assertEquals("200", ok[1]);
		assertTrue(ok[0].contains("Job 1001"));
		// no header, then the Type 1 answered with the challenge, then the Type 3 accepted
		List<String> log = sharePoint.getRequestLog();
		String get = "GET /sites/test/Jobs/Job-1001.xml ";
		assertEquals(Arrays.asList(get + "401", get + "401", get + "200 TEST\\spuser"), log.subList(log.size() - 3, log.size()));

		String[] refused = new RestQuery(this, url).synchronizedCall(new NTCredentials("spuser", "wrong", "", "TEST"), false);
		assertEquals("401", refused[1]);
	}

	private static void write(File folder, String name, String text) throws Exception {
		Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
