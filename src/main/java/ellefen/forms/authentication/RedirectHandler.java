package ellefen.forms.authentication;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Follows redirects after a POST too (the default handler follows 301, 302 and 307 only for GET and
 * HEAD), as SharePoint and Office 365 sign-in pages answer form posts with a redirect. The next
 * request is a GET to the Location, resolved by the default handler.
 */
@SuppressWarnings("deprecation")
public class RedirectHandler extends DefaultRedirectHandler
{
	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context)
	{
		switch (response.getStatusLine().getStatusCode())
		{
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_SEE_OTHER:
			case HttpStatus.SC_TEMPORARY_REDIRECT:
				return response.getFirstHeader("Location") != null;
			default:
				return false;
		}
	}
}
