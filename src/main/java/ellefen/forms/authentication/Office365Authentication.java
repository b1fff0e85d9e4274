package ellefen.forms.authentication;

import java.net.URI;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Office 365 form sign-in on a caller's HTTP client. The login itself is SharePointAuthentication's
 * form login; the cookies it leaves in the client's cookie store for the site make the Cookie
 * header later requests send.
 */
public class Office365Authentication
{
	private final SharePointAuthentication login;

	public Office365Authentication(DefaultHttpClient httpclient, NTCredentials credentials)
	{
		login = new SharePointAuthentication() { };
		login.httpclient = httpclient;
		login.credentials = credentials;
		login.authScope = AuthScope.ANY;
	}

	/**
	 * Signs in at siteUrl (scheme and host) and returns "name=value; ..." of the site's cookies, or
	 * "" when the sign-in gave no FedAuth or rtFa cookie.
	 */
	public String getFBAO365Cookies(String siteUrl)
	{
		try
		{
			login.getFBAO365Cookies(siteUrl);
			String host = new URI(siteUrl).getHost().toLowerCase();
			StringBuilder header = new StringBuilder();
			boolean signedIn = false;
			for (Cookie cookie : login.httpclient.getCookieStore().getCookies())
			{
				String domain = cookie.getDomain() == null ? host : cookie.getDomain().toLowerCase();
				if (domain.startsWith("."))
					domain = domain.substring(1);
				if (!host.equals(domain) && !host.endsWith("." + domain))
					continue;
				if (header.length() > 0)
					header.append("; ");
				header.append(cookie.getName()).append('=').append(cookie.getValue());
				String name = cookie.getName().toLowerCase();
				signedIn |= name.equals("fedauth") || name.equals("rtfa");
			}
			login.cookieFBA = signedIn ? header.toString() : "";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			login.cookieFBA = "";
		}
		return login.cookieFBA;
	}
}
