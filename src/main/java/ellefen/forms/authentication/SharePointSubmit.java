/*
 * Uploads a local form file to a SharePoint document library through the shtml.dll and author.dll
 * RPC endpoints, after reading the server version and logging in by cookie when challenged.
 * execute drives the flow. getSharepointVersion probes the target URL, executeRequest resolves the
 * web and file URLs and reads the document metadata, and putDocument sends an RPC header followed
 * by the file. Callers set uri, instanceName, filePath, credentials and authScope first. execute
 * shuts down the connection manager when it ends, so the client cannot serve another call.
 */
package ellefen.forms.authentication;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import ellefen.forms.Utils;
import ellefen.forms.instances.Instance;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class SharePointSubmit extends SharePointAuthentication
{
	/**
	 * Appended with .xml to the target path in the url to web url statement.
	 */
	private String instanceName;
	/**
	 * Local file that is uploaded; a temporary copy named with a trailing underscore is written
	 * next to it.
	 */
	private String filePath;
	/**
	 * Full URL of the target document; its last path segment gives the file name.
	 */
	private URI uri;
	private boolean overWriteAllowed;
	/**
	 * Holds the server's msg text after a failed put, or an exception message.
	 */
	private String customErrorMessage = "";
	/**
	 * Set while executeRequest repeats a call after a 403 login, so that call is repeated once.
	 */
	private boolean loginRetried = false;

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public boolean isOverWriteAllowed()
	{
		return overWriteAllowed;
	}

	public void setOverWriteAllowed(boolean overWriteAllowed)
	{
		this.overWriteAllowed = overWriteAllowed;
	}

	public String getCustomErrorMessage()
	{
		return customErrorMessage;
	}
	
	public AuthScope getAuthScope()
	{
		return authScope;
	}

	public void setAuthScope(AuthScope authScope)
	{
		this.authScope = authScope;
	}
	

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	/**
	 * Returns the whole URI set by setURI, not only its host.
	 */
	public URI getTargetHost()
	{
		return uri;
	}

	public void setURI(URI uri)
	{
		this.uri = uri;
	}

	public SharePointSubmit()
	{	
		httpclient = new DefaultHttpClient();

		ClientConnectionManager mgr = httpclient.getConnectionManager();
		HttpParams params = httpclient.getParams();
		// The default client only supplies its params and scheme registry to this thread-safe
		// replacement.
		httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,mgr.getSchemeRegistry()), params);
	}

	/**
	 * GETs the target with NTLM and the redirect handler registered, and returns the
	 * MicrosoftSharePointTeamServices header, or "" with errCode set. A 200 reads the header, a
	 * 403 goes to getOffice365Version to log in, and other statuses are mapped through
	 * Utils.getErrorMessage.
	 */
	private String getSharepointVersion(String siteUrl)
	{
		HttpGet httpGet;
		String version = "";
	
		HttpResponse response = null;
		
		try
		{
			httpclient.setRedirectHandler(new RedirectHandler());
			httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
			httpclient.getCredentialsProvider().setCredentials( authScope, credentials);

			httpGet = new HttpGet(siteUrl);
			response = httpclient.execute(httpGet);
			// Only the status line and headers are used, so the body is released at once.
			if(response.getEntity() != null)
				response.getEntity().consumeContent();

			if(credentials != null)
			{
				// An empty user name with a password containing rtfa= or fedauth=, in any case,
				// skips the status check.
				if(credentials.getUserName().equals("") 
						&&  (credentials.getPassword().toLowerCase().contains("rtfa=") || 	credentials.getPassword().toLowerCase().contains("fedauth=") ))
				{	
					// The password is the FBA encrypted cookie 
					cookieFBA= credentials.getPassword();
					version = response.getHeaders( "MicrosoftSharePointTeamServices" )[0].getValue();
					return version;
				}
			}

			int statusCode=response.getStatusLine().getStatusCode();
			if(statusCode == 200)
			{
				// A 200 without this header throws ArrayIndexOutOfBoundsException, which the catch
				// turns into errSubmit and "".
				version= response.getHeaders( "MicrosoftSharePointTeamServices" )[0].getValue() ;
			}
			else if(statusCode == 403)
			{
				version = getOffice365Version(siteUrl, response);
			}
			else
				errCode = Utils.getErrorMessage(response.getStatusLine().getStatusCode());

		}
		catch (Exception e)
		{
			if(e instanceof ClientProtocolException)
			{
				System.out.println(e.getStackTrace());
			}

			// SSL failures get their own code; any other exception, ClientProtocolException
			// included, becomes errSubmit.
			if(e instanceof SSLException)
			{
				errCode = Instance.SubmitErrCode.errSSLException;
				e.printStackTrace();
			}
			
			else
				errCode = Instance.SubmitErrCode.errSubmit;

			version = "";
		}
		return version;
	}
	

	/**
	 * Posts one RPC statement and returns the body with its line breaks removed, or "" on failure.
	 * On a 403 it logs in again and repeats the call once if that login leaves errCode at none.
	 */
	private String executeRequest(String url, String ctValue) throws UnsupportedEncodingException
	{
		//Create request for Docs uploaded.
		httpclient.getCredentialsProvider().setCredentials(authScope,credentials);
		HttpPost httpost = new HttpPost(url);
		httpost.setHeader( "Content-Type", "application/x-www-form-urlencoded" );
		httpost.setHeader( "X-Vermeer-Content-Type", "application/x-www-form-urlencoded" );
		httpost.setHeader( "User-Agent", "DRSERPCClient" );
		httpost.setHeader( "Accept", "auth/sicily" );
		// After a login, cookieFBA carries the forms cookie; when it is empty, no Cookie header is
		// sent.
		if(!cookieFBA.equals(""))
			httpost.addHeader("Cookie", cookieFBA);
	
		httpost.setEntity( new StringEntity( ctValue ) );
		try
		{
			HttpResponse response = httpclient.execute(httpost);

			if(response.getStatusLine().getStatusCode() == 403)
			{
				if(response.getEntity() != null)
					response.getEntity().consumeContent();
				// The login goes to the scheme and authority of uri, which must already be set,
				// not to the posted URL.
				String siteURL =  String.format("%s://%s", uri.getScheme(),uri.getAuthority());
				getOffice365Version(siteURL,response);
				// getOffice365Version resets errCode to none before logging in, so only a failure
				// it records stops the retry. loginRetried limits the repeat to one level, and the
				// finally clears it so later calls may retry again.
				if(errCode == Instance.SubmitErrCode.none && !loginRetried)
				{
					loginRetried = true;
					try
					{
						return executeRequest(url,ctValue);
					}
					finally
					{
						loginRetried = false;
					}
				}
				else
					return "";
			}
			
			HttpEntity entity = response.getEntity();

			if (entity != null) {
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
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Reads the version from the 403 response and logs in. Four-part versions with a major above
	 * 14, or major 14 and fourth part of at least 5138, get a cookie through
	 * Office365Authentication. Other four-part versions use getFBACookie. The version is returned
	 * when cookieFBA ends non-empty, else "".
	 */
	private String getOffice365Version(String uriSite , HttpResponse response)
	{
		errCode = Instance.SubmitErrCode.none;
		// A 403 without this header throws ArrayIndexOutOfBoundsException to the caller.
		String version= response.getHeaders( "MicrosoftSharePointTeamServices" )[0].getValue() ;
		String []  parts = version.split("\\.");
		int isOfficeOrFBAError = 0;
		if(parts.length == 4)
		{
			String major = parts[0];
			String minor = parts[3];
			try
			{
				int majorInt = Integer.decode(major);
				int minorInt = Integer.decode(minor);
				// 14.0.0.5138 passes and 15.0.4420.1017 passes on its major alone, while
				// 14.0.0.5137 and 12.0.0.6500 take the getFBACookie path.
				if((majorInt >14) || (majorInt == 14 &&  minorInt>=5138))
				{
					isOfficeOrFBAError = 1;
				}
			}
			catch(NumberFormatException ex)
			{
				// When a part does not parse, the text is compared lexically, so a major such as
				// 9x counts as above 14.
				if((major.compareTo("14") > 0) || ((major.compareTo("14") == 0) &&  minor.compareTo("5138") >=0))
				{
					isOfficeOrFBAError = 1;
				}
			}
			if(isOfficeOrFBAError == 1)
			{
				//This is Office 365
				Office365Authentication office365Authentication = new Office365Authentication(httpclient,credentials);
				Uri uri = Uri.parse(uriSite);
				// The cookie request goes to scheme and authority only, so any site path is
				// dropped.
				String newUri = String.format("%s://%s", uri.getScheme(),uri.getAuthority());
				cookieFBA = office365Authentication.getFBAO365Cookies(newUri);
				if(!cookieFBA.equals(""))
					return version;
				else
				{
					errCode = Instance.SubmitErrCode.errInvalidCredentials;
					return "";
				}
			}
			else
			{
				// This is FBA or WindowsAuth.
				// Extract FBA cookie
				getFBACookie(uriSite);
				// A failed getFBACookie does not clear cookieFBA, so a cookie left from earlier
				// still counts as a success here.
				if(!cookieFBA.equals(""))
				{
					return version;
				}
				else
				{
					return "";
				}
			}
		}
		else
		{
			//Non Office 365 or FBA 
			version = "";
			// Versions without four parts give "" and the error code for the response status.
			errCode = Utils.getErrorMessage(response.getStatusLine().getStatusCode());
		}
		return version;

	}

	/**
	 * Posts localFilePath_ to author.dll with the same RPC headers and cookie as executeRequest,
	 * and returns the response body or "". The temporary file is deleted in the finally whether or
	 * not the post succeeded.
	 */
	private String putDocument(String uriSP , String statement, String localFilePath)
	{
		String resultUpload = "";
		//Start uploading the document via the URL: _vti_bin/_vti_aut/author.dll
		httpclient.getCredentialsProvider().setCredentials(authScope,credentials);
		HttpPost httpostCreate = new HttpPost(uriSP);
		httpostCreate.setHeader( "Content-Type", "application/x-www-form-urlencoded" );
		httpostCreate.setHeader( "X-Vermeer-Content-Type", "application/x-www-form-urlencoded" );
		httpostCreate.setHeader( "User-Agent", "DRSERPCClient" );
		httpostCreate.setHeader( "Accept", "auth/sicily" );
		if(!cookieFBA.equals(""))
			httpostCreate.addHeader("Cookie", cookieFBA);
		//Method=put document:6.0.2.5635&service_name=&document=[document_name=ff;meta_info=[]]&put_option=overwrite&comment=&keep_checked_out=false\n

		httpostCreate.setEntity( new FileEntity(new File(localFilePath +"_"),"text/xml" ));

		try
		{
			// This must run before execute, because the FileEntity only names localFilePath_ and
			// its contents are read when the post is sent.
			generateSubmitDocument(statement,localFilePath);
			HttpResponse response = httpclient.execute(httpostCreate);
			HttpEntity entity = response.getEntity();

			if (entity != null)
			{
				StringBuilder content = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = "";
				while ((line = rd.readLine()) != null) 
				{
					content.append(line);
				}
				entity.consumeContent();

				resultUpload = content.toString();

				return resultUpload;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			File f = new File(localFilePath +"_");	
			if(f.exists())
				f.delete();
		}
		return "";
	}
	/**
	 * Writes the RPC header, then every line of the file followed by CRLF, the last line included.
	 * IO errors are printed and thrown on, so nothing is uploaded.
	 */
	private void generateSubmitDocument(String headerPart, String localFileName) throws IOException
	{
		BufferedWriter writer = null;
		BufferedReader reader = null;
		try
		{
			writer = new BufferedWriter(new FileWriter(localFileName+"_" ));
			reader = new BufferedReader(new FileReader(localFileName));
			String pathPart= headerPart ;
			// No separator is added here; the put document statement ends in \n, which divides it
			// from the file text.
			writer.write(pathPart);
			String line;

			while ((line=reader.readLine())!=null)
			{	
				writer.append(line+"\r\n");
			}

			reader.close();
			writer.flush();
			writer.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			try
			{
				if(reader != null)
					reader.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
			try
			{
				if(writer != null)
					writer.close();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the text between the first keyWord= and the next delimiter, or "" if either is
	 * missing; the key can match inside a longer word. For example, webUrl with delimiter <p> on x
	 * webUrl=/sites/a<p> gives /sites/a.
	 */
	private String GetKeyValue( String keyWord, String delimiter, String result)
	{
		String val="";
		int nStart = result.indexOf(keyWord + "=") ;
		if (nStart < 0)
			return val ;

		nStart  += keyWord.length() + 1 ;
		int nEnd = result.indexOf(delimiter, nStart) ;
		if (nEnd < 0)
			return val ;
		else
			return result.substring(nStart, nEnd) ;

	}

	private boolean responseContainsErrors(String result)
	{
		// Success is recognised only by this phrase; any other reply, "" included, counts as an
		// error.
		return !result.contains("successfully put document");		
	}

	/**
	 * Returns none or the first failure code. After the version probe, a url to web url call finds
	 * webUrl and fileUrl and getDocsMetaInfo lists the document. The document is checked for
	 * removal when checkFileChanges is set and for overwrite permission, and put document then
	 * uploads it. Exceptions after the probe become errSubmit with their message kept.
	 */
	public Instance.SubmitErrCode execute(boolean checkFileChanges)
	{
		try
		{
			// Only %20 is decoded, so .../Forms/My%20Form.xml gives the file name My Form.xml.
			String fileName = uri.toString().substring(uri.toString().lastIndexOf("/")+1).replaceAll("%20", " ");
			String uriSite = "";

			String version = getSharepointVersion(uri.toString());

			if(version.equals(""))
				return errCode;
			else
			{
				String spVersion = version;

				try
				{
					// Create statement to start connection
					//Method=url to web url:6.0.2.5635&url=SubmitTest/Forms/bajo.xml&flags=0
					String siteUrl = uri.toString();
					siteUrl = siteUrl.replaceAll(uri.getAuthority(), "");
					siteUrl = siteUrl.replaceAll(uri.getScheme()+"://","");
					// instanceName.xml is appended after the whole document path, giving
					// url=/Docs/x.xml/inst.xml for that example.
					String statement = String.format("method=url+to+web+url:%s&url=%s/%s.xml&flags=0", spVersion ,siteUrl.replaceAll("%20", " "),instanceName);

					uriSite = String.format("%s://%s/_vti_bin/shtml.dll/_vti_rpc", uri.getScheme(), uri.getAuthority());
					String result = executeRequest(uriSite,statement);
					// webUrl ends at the next <p> and fileUrl at </body>, so both depend on the
					// HTML layout of the RPC reply.
					String webUrl=GetKeyValue("webUrl","<p>",result);
					String fileUrl = GetKeyValue("fileUrl","</body>", result);

					if(webUrl.equals("") || fileUrl.equals(""))
					{
						// An invalid-credentials code from a login inside executeRequest takes
						// priority over the generic parameter error.
						if(errCode == Instance.SubmitErrCode.errInvalidCredentials )
							return errCode;
						return Instance.SubmitErrCode.errSubmitWebDAVParam;
					}

					//Get RPC Result parameters.
					if(!webUrl.endsWith("/"))
					{	
						webUrl += "/";
					}
					fileUrl = Utils.unescapeHtml(fileUrl);

					statement = String.format("method=getDocsMetaInfo:%s&url_list=[%s;%s]&listHiddenDocs=false&listLinkInfo=false", spVersion, fileName,fileUrl );
					String uriSP = String.format("%s://%s_vti_bin/_vti_aut/author.dll",uri.getScheme(), uri.getAuthority() + webUrl);
					uriSP = Utils.getEncodedUrl(uriSP);
					result = executeRequest(uriSP,statement);
					result = Utils.unescapeHtml(result);

					//Step:5 check to see if document exists and can be over overwriten.
					if(!result.toLowerCase().contains("url=" + fileName.toLowerCase()) && checkFileChanges )
					{
						return Instance.SubmitErrCode.errDAVLibMovedRemoved;
					}


					// This test is case-sensitive and uses the server-relative fileUrl, unlike the
					// url= test above.
					boolean fileExists = result.contains("document_name=" + fileUrl);
					if(!overWriteAllowed && fileExists)
					{
						return Instance.SubmitErrCode.errDAVFileExists;
					}

					// put_option=overwrite is always sent, since permission was already checked
					// above. The trailing \n separates this header from the file text.
					statement = String.format("method=put+document:%s&service_name=&document=[document_name=%s;meta_info=[]]&put_option=overwrite&comment=&keep_checked_out=false\n" ,spVersion,fileUrl);

					//Step:6 Upload the file.
					result = putDocument(uriSP,statement, filePath);
					if(responseContainsErrors(result))
					{
						//Read the response text
						customErrorMessage = GetKeyValue("msg", "<li>", result);
						// The msg text up to <li> is HTML, and Html.fromHtml reduces it to plain
						// text.
						Spanned text = Html.fromHtml(customErrorMessage);
						customErrorMessage = text.toString();
						return Instance.SubmitErrCode.errSubmit;
					}
					else
						return Instance.SubmitErrCode.none;
				}
				catch(Exception ex)
				{
					// something went wrong  report general error
					customErrorMessage = ex.getMessage();
					// customErrorMessage now holds the exception message, which may be null.
					return Instance.SubmitErrCode.errSubmit;
				}
			}	
		}
		finally
		{
			//Release resource
			httpclient.getConnectionManager().shutdown();
		}
	}

}
