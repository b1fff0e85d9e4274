/*
 * Holds the shared state and the SOAP and form helpers a SharePoint client uses to learn how a
 * site authenticates and to log in by forms. Subclasses must set httpclient, authScope and
 * credentials before calling the instance methods, which post through that client. getFBACookie
 * keeps a returned cookie in cookieFBA and records failures in errCode. isWindowsAuthentication is
 * static and uses its own short-lived client to ask the authentication web service for its mode.
 */
package ellefen.forms.authentication;

import ellefen.forms.Utils;
import ellefen.forms.instances.Instance;
import ellefen.forms.parsers.XPathParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SharePointAuthentication
{
	protected NTCredentials credentials;
	public NTCredentials getCredentials()
	{
		return credentials;
	}
	public void setCredentials(NTCredentials credentials)
	{
		this.credentials = credentials;
	}
	/**
	 * Set by subclasses; getFBACookie and getResponse post through it, so it must be non-null
	 * before they run.
	 */
	protected DefaultHttpClient httpclient;
	protected AuthScope authScope;
	protected boolean isFBAO365;
	/**
	 * getFBACookie writes this only on failure and never clears it.
	 */
	protected Instance.SubmitErrCode errCode;
	/**
	 * Empty means no forms cookie; getFBACookie replaces it only when a Set-Cookie header arrives.
	 */
	protected String cookieFBA = "";

	/**
	 * Returns false only when the Mode call answers 200 with exactly one ModeResult whose text is
	 * not "windows" in any letter case. An exception, a non-200 status, a missing body or any
	 * other result count gives true.
	 */
	public static boolean isWindowsAuthentication(String siteUrl)
	{
		DefaultHttpClient clientAuth = new DefaultHttpClient();
		ClientConnectionManager mgr = clientAuth.getConnectionManager();
		HttpParams params = clientAuth.getParams();
		// The first client only supplies its params and scheme registry; the client actually used
		// is rebuilt on a thread-safe connection manager.
		clientAuth = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
		mgr.getSchemeRegistry()), params);
		URI uriTarget = null;
		try
		{
			String authUrl;
			if(new URI(siteUrl).getPath().split("/").length == 1)
				authUrl = siteUrl + "/_vti_bin/authentication.asmx";
			else
				authUrl = siteUrl.substring(0,siteUrl.lastIndexOf("/")) + "/_vti_bin/authentication.asmx";
			uriTarget = new URI(authUrl);
	
			HttpPost httpostTarget = new HttpPost(uriTarget);
			
			httpostTarget.addHeader("Content-Type", "text/xml; charset=utf-8");
			httpostTarget.addHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/Mode");
			String soapbody ="<?xml version='1.0' encoding='utf-8'?>" +
					"<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
					"<soap:Body>" +
					"<Mode xmlns='http://schemas.microsoft.com/sharepoint/soap/' />" +
					"</soap:Body>" +
					"</soap:Envelope>";
			
			httpostTarget.setEntity(new StringEntity(soapbody));
			HttpResponse response =  clientAuth.execute(httpostTarget);			
			HttpEntity entity = response.getEntity();

			if (entity != null && response.getStatusLine().getStatusCode() == 200) 
			{
				//Parse response to determine XML result
				StringBuilder content = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = "";
				while ((line = rd.readLine()) != null) 
				{
					content.append(line);
				}

				//free resources
				entity.consumeContent();

				//Start parsing to determine authentication method
				Document doc = XPathParser.loadXmlDoc(content.toString());
				XPathParser xpathParser = new XPathParser();
				// The response elements sit in the SharePoint SOAP default namespace, so the XPath
				// needs this prefix to match them.
				xpathParser.addNamespace("ns", "http://schemas.microsoft.com/sharepoint/soap/");
				NodeList nl = xpathParser.selectNodes(doc,	"//ns:ModeResponse/ns:ModeResult");
				if(nl.getLength() == 1)
				{
					Node item = nl.item(0);	
					String value = item.getTextContent(); 
					if(value.toLowerCase().equals("windows"))
						return true;
					else
						return false;
				}
			}
		} 
		catch (Exception e) 
		{
			//Error determining the authentication mode,
			// continue trying to connect by using Windows authentication
			return true;
		}
		finally
		{
			//close connection that are opened by client
			clientAuth.getConnectionManager().shutdown();
		}
		
		return true;
	}
	
	/**
	 * Posts a SOAP Login with the credentials and returns the first Set-Cookie value, also kept in
	 * cookieFBA, or "" otherwise. A 200 without a cookie sets errInvalidCredentials, and any other
	 * status is mapped through Utils.getErrorMessage. A missing body returns "" with errCode
	 * unchanged, and so does an exception, which is printed; null credentials end up there too.
	 */
	public  String getFBACookie(String siteUrl) 
	{
		HttpResponse response = null;
		URI uriTarget = null;
		HttpEntity entity = null;

		try 
		{
			uriTarget = new URI(siteUrl);
			String authUrl =  String.format( "%s://%s/_vti_bin/authentication.asmx", uriTarget.getScheme(), uriTarget.getAuthority() );

			uriTarget = new URI(authUrl);
			HttpPost httpostTarget = new HttpPost(uriTarget);
			
			httpostTarget.addHeader("Content-Type", "text/xml; charset=utf-8");
			httpostTarget.addHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/Login");
			String soapbody =String.format("<?xml version='1.0' encoding='utf-8'?>" +
					"<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
					"<soap:Body>" +
					"<Login xmlns='http://schemas.microsoft.com/sharepoint/soap/'>" +
					"<username>%s</username>" +
					"<password>%s</password>" +
					"</Login>" +
					"</soap:Body>" +
					"</soap:Envelope>", escapeXml(credentials.getUserName()), escapeXml(credentials.getPassword()));
			httpostTarget.setEntity(new StringEntity(soapbody));
			response =  httpclient.execute(httpostTarget);
			entity = response.getEntity() ;

			if (entity != null) 
			{
				int statusCode =  response.getStatusLine().getStatusCode();
				if (statusCode == 200) 
				{
					if(response.getHeaders( "Set-Cookie" ).length >0)
					{
						// Only the first Set-Cookie header is kept; any further cookies in this
						// response are dropped.
						cookieFBA = response.getHeaders( "Set-Cookie" )[0].getValue();
						entity.consumeContent();
						return cookieFBA ;
					}
					else
						errCode = Instance.SubmitErrCode.errInvalidCredentials;
				}
				else
				{
					errCode = Utils.getErrorMessage(statusCode);
					entity.consumeContent();
				}
				entity.consumeContent();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return "";		
	}

	// Escapes XML special characters so credentials cannot alter the SOAP body
	public static String escapeXml(String value)
	{
		// Null passes through, and String.format then writes it as the text null.
		if(value == null)
			return null;
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	// Encodes a value for an application/x-www-form-urlencoded body
	private static String urlEncode(String value)
	{
		if(value == null)
			return null;
		try
		{
			// Spaces become + and reserved characters become percent escapes, so a b&c encodes as
			// a+b%26c.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}
	
	/**
	 * Logs in by form in two steps. A blank post to the site's forms page returns the login page,
	 * from which the PPFT token and the post URL are scraped. The encoded user name, password and
	 * token are then posted to that URL. The second response is discarded, so success is not
	 * checked here.
	 */
	protected void getFBAO365Cookies(String siteUrl)
	{
		// Each %% produces a literal %, so the query ends in
		// Source=%2f_layouts%2fAuthenticate.aspx.
		String postUrl = String.format("%s/_forms/default.aspx?ReturnUrl=/_layouts/Error.aspx&Source=%%2f_layouts%%2fAuthenticate.aspx", siteUrl);
		// If the page lacks a marker, the matching entry is "" and that empty value is used as it
		// stands.
		String [] values = parseResponseFBAO365(getResponse(postUrl,""));
		String ppft = values[0];
		String action = values[1];
		String body = String.format("login=%s&passwd=%s&type=11&LoginOptions=2&PPSX=Passp&PPFT=%s&idsbho=1&",
				urlEncode(credentials.getUserName()),urlEncode(credentials.getPassword()),  ppft);
		getResponse(action,body);
	}
	
	/**
	 * Sends a form post with a browser User-Agent and the URL as its own Referer, and returns the
	 * body with its line breaks removed. A missing body or any exception gives "". Credentials are
	 * set for authScope before every post so that challenged requests can answer.
	 */
	protected String getResponse(String url, String postData)
	{
		try
		{
			httpclient.getCredentialsProvider().setCredentials(authScope,credentials);
			HttpPost httpost = new HttpPost(url);
			httpost.setHeader( "Content-Type", "application/x-www-form-urlencoded" );
			httpost.setHeader( "Referer", url  );
			httpost.setHeader( "User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; InfoPath.3; .NET CLR 1.1.4322)" );
			httpost.setEntity( new StringEntity( postData ) );
			HttpResponse response = httpclient.execute(httpost);
		    
			HttpEntity entity = response.getEntity();
			if(entity != null)
			{
			    StringBuilder content = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = "";
				while ((line = rd.readLine()) != null) 
				{
					content.append(line);
				}
				entity.consumeContent();
				String resp = content.toString();
				return resp;
			}
			return "";
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns {ppft, uPost}, each "" when its pattern does not match.
	 */
	private String[] parseResponseFBAO365(String response)
	{
		String ppft = "";
		String uPost = "";
		// Group 2 is the input's value attribute. getResponse joins all lines and (.)+ is greedy,
		// so when several value attributes follow, the last one that fits is taken.
		Pattern p = Pattern.compile("var srf_sFT='<input(.)+ value=\"([^>]+)\"");
		Matcher m = p.matcher( response );
		boolean b = m.find();
		if(b)
			ppft+=m.group(2);
		// Group 1 is the single-quoted srf_uPost string, which getFBAO365Cookies uses as the URL
		// for the login post.
		p = Pattern.compile("var srf_uPost='([^']+)'");
		m = p.matcher(response);
		b = m.find();
		if(b)
			uPost += m.group(1);
		return new String[] {ppft,uPost};
	}

}
