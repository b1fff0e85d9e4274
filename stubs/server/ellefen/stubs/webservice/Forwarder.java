/*
 * Stand-in for the app's own web service (the outgoing side): what the real service does on the
 * device's behalf, here plain HttpURLConnection calls to the target a call names (the SharePoint
 * stand-in, a SOAP service). Replies are turned into the app's SubmitErrCode names.
 */
package ellefen.stubs.webservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Forwarder {
	static class Reply {
		int code = -1;
		String body = "";
		String error = "";
		String spVersion;
	}

	static final Pattern SUBMIT_PI = Pattern.compile("<\\?ellefen-common-submit\\s+SOAPAction=\"([^\"]*)\"\\s*\\?>");

	/** One HTTP exchange; the credentials (DOMAIN\\user or user) answer one challenge (Basic, NTLM, Digest). */
	static Reply call(String method, String url, String contentType, String soapAction, byte[] body,
			final String user, final String password) {
		Reply reply = new Reply();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			if (user != null && !user.isEmpty()) {
				final String name = user.startsWith("\\") ? user.substring(1) : user;
				c.setAuthenticator(new Authenticator() {
					boolean asked;
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						if (asked) return null;
						asked = true;
						return new PasswordAuthentication(name, password == null ? new char[0] : password.toCharArray());
					}
				});
			}
			if (contentType != null) c.setRequestProperty("Content-Type", contentType);
			if (soapAction != null) c.setRequestProperty("SOAPAction", soapAction);
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				c.setRequestProperty("X-Vermeer-Content-Type", contentType);
			}
			if (body != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			reply.code = c.getResponseCode();
			reply.spVersion = c.getHeaderField("MicrosoftSharePointTeamServices");
			InputStream in = reply.code >= 400 ? c.getErrorStream() : c.getInputStream();
			if (in != null) {
				try (InputStream i = in) {
					reply.body = new String(i.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			reply.code = -1;
			reply.error = String.valueOf(e.getMessage());
		}
		return reply;
	}

	/** The SubmitErrCode name for an HTTP status, as Utils.getErrorMessage maps it; -1 = host not reached. */
	static String errCode(int code) {
		switch (code) {
			case -1: return "errSubmitRemoteName";
			case 400: return "errBadRequest";
			case 401: return "errInvalidCredentials";
			case 403: return "errSubmit403";
			case 500: return "errSubmit500";
			default: return "errSubmit";
		}
	}

	/** "code~detail" for a failed reply; the app splits the answer on '~'. */
	static String failure(Reply r) {
		String detail = r.code == -1 ? r.error : "HTTP " + r.code;
		return errCode(r.code) + "~" + detail.replace("~", "-");
	}

	/** Body on 200, else "~" + the SubmitErrCode name (SharepointWSCall, SharepointQuery, DispatchDownloadInstance). */
	static String proxied(Reply r) {
		return r.code == 200 ? r.body : "~" + errCode(r.code);
	}

	/** The instance file put into a SharePoint document library through FrontPage RPC, as SharePointSubmit does. */
	static String toLibrary(String libraryUrl, String itemName, byte[] file, String user, String password, boolean overwrite) {
		try {
			if (libraryUrl.endsWith("/")) libraryUrl = libraryUrl.substring(0, libraryUrl.length() - 1);
			URI uri = new URI(libraryUrl);
			String base = uri.getScheme() + "://" + uri.getRawAuthority();
			Reply site = call("GET", libraryUrl, null, null, null, user, password);
			if (site.code == -1 || site.code == 401 || site.code == 403) return failure(site);
			String ver = site.spVersion != null ? site.spVersion : "12.0.0.0";
			String form = "application/x-www-form-urlencoded";
			String stmt = "method=url+to+web+url:" + ver + "&url=" + uri.getPath() + "/" + itemName + ".xml&flags=0";
			Reply r = call("POST", base + "/_vti_bin/shtml.dll/_vti_rpc", form, null, bytes(stmt), user, password);
			if (r.code != 200) return failure(r);
			String webUrl = value(r.body, "webUrl");
			String fileUrl = value(r.body, "fileUrl");
			if (webUrl.isEmpty() || fileUrl.isEmpty()) return "errSubmitWebDAVParam~no web for " + libraryUrl;
			if (!webUrl.endsWith("/")) webUrl += "/";
			String author = base + webUrl + "_vti_bin/_vti_aut/author.dll";
			if (!overwrite) {
				stmt = "method=getDocsMetaInfo:" + ver + "&url_list=[" + fileUrl + "]&listHiddenDocs=false&listLinkInfo=false";
				r = call("POST", author, form, null, bytes(stmt), user, password);
				if (r.code != 200) return failure(r);
				if (unescape(r.body).contains("document_name=" + fileUrl)) return "errDAVFileExists~" + fileUrl;
			}
			stmt = "method=put+document:" + ver + "&service_name=&document=[document_name=" + fileUrl
					+ ";meta_info=[]]&put_option=overwrite&comment=&keep_checked_out=false\n";
			ByteArrayOutputStream put = new ByteArrayOutputStream();
			put.write(bytes(stmt));
			put.write(file);
			r = call("POST", author, form, null, put.toByteArray(), user, password);
			if (r.code != 200) return failure(r);
			if (!r.body.contains("successfully put document")) {
				String msg = value(r.body, "msg");
				return "errSubmit~" + (msg.isEmpty() ? "document not put" : msg.replace("~", "-"));
			}
			return "none";
		} catch (Exception e) {
			return "errSubmit~" + String.valueOf(e.getMessage()).replace("~", "-");
		}
	}

	/** The saved SOAP envelope posted to the web service with the SOAPAction its processing instruction names. */
	static String toWebService(String url, byte[] file, String user, String password) {
		String text = new String(file, StandardCharsets.UTF_8);
		Matcher m = SUBMIT_PI.matcher(text);
		String action = m.find() ? m.group(1) : "";
		Reply r = call("POST", url, "text/xml; charset=utf-8", action, bytes(m.replaceFirst("")), user, password);
		if (r.code != 200) return failure(r);
		String errorCode = element(r.body, "ErrorCode");
		if (errorCode != null && !errorCode.equals("0x00000000")) {
			String text2 = element(r.body, "ErrorText");
			return "errMainShpListError~" + (text2 == null ? errorCode : text2.replace("~", "-"));
		}
		return "none";
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** The text after "key=" up to the next markup or line end, e.g. webUrl=/sites/test<p>. */
	static String value(String body, String key) {
		int start = body.indexOf(key + "=");
		if (start < 0) return "";
		start += key.length() + 1;
		int end = start;
		while (end < body.length() && body.charAt(end) != '<' && body.charAt(end) != '\n' && body.charAt(end) != '\r') end++;
		return unescape(body.substring(start, end).trim());
	}

	static String element(String xml, String localName) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + localName + "[^>]*>([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	static String unescape(String s) {
		Matcher m = Pattern.compile("&#(\\d+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
		m.appendTail(sb);
		return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
