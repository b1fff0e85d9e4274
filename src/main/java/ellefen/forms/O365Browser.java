package ellefen.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ellefen.forms.jsInterface.HttpWebServer;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads the "url" extra, then probes that URL with the WebView's cookie. Status 200 or 404 counts
 * as signed in and returns the URL and cookie with result code 8.
 */
public class O365Browser extends Activity {
	public WebView webView;
	private String urlValue;

	public static final String URL = "url";
	public static final String COOKIE = "cookie";
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// urlValue stays null when the extra is missing.
			if (extras.getString(URL) != null)
				urlValue = extras.getString(URL);
		}
		
		setTitle(urlValue);
				
		setContentView(R.layout.ssobrowser);
		
		webView = (WebView) findViewById(R.id.ssoWebView);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ssoProgressBar);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The page stays hidden behind the progress bar until it finishes loading.
				webView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				String cookie = CookieManager.getInstance().getCookie(urlValue);
				String host = "";
				try {
					 host = new URL(url).getAuthority();
					 // The domain drops the first label of the loaded host, so "login.example.com"
					 // gives "example.com". A host without a dot gives itself, since indexOf
					 // returns -1. On a malformed URL the cookie stays the raw CookieManager
					 // value.
					 cookie = "RpsContextCookie=; path=/; " + cookie + "; path=/; secure; HttpOnly; domain=" + host.substring(host.indexOf(".")+1);			
				} catch (MalformedURLException e) {
					
				}
				// Stays 0 if the probe throws, so the activity stays open.
				int code = 0;		
				HttpWebServer temp = new HttpWebServer(urlValue);	
				try {
					temp.setCookie(cookie);
					temp.getContent(null);
					code = temp.getStatusCode();
				} catch (Exception e) {
					Log.e(getClass().toString(),String.valueOf(e.getMessage()));
				}				
				if(code == 200 || code == 404){
					Intent returnIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString(URL, urlValue);
					bundle.putString(COOKIE, cookie);
					returnIntent.putExtras(bundle);	
					setResult(8,returnIntent);
					webView.stopLoading();
					finish();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String cookie = CookieManager.getInstance().getCookie(urlValue);
				String host = "";
				try {
					 host = new URL(url).getAuthority();
					 cookie = "RpsContextCookie=; path=/; " + cookie + "; path=/; secure; HttpOnly; domain=" + host.substring(host.indexOf(".")+1);			
				} catch (MalformedURLException e) {
					
				}
				int code = 0;		
				HttpWebServer temp = new HttpWebServer(urlValue);	
				try {
					temp.setCookie(cookie);
					temp.getContent(null);
					code = temp.getStatusCode();
				} catch (Exception e) {}				
				// Same probe as onPageFinished, run before a navigation. On success the navigation
				// is consumed and the activity closes.
				if(code == 200 || code == 404){
					Intent returnIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString(URL, urlValue);
					bundle.putString(COOKIE, cookie);
					returnIntent.putExtras(bundle);	
					setResult(8,returnIntent);
					webView.stopLoading();
					finish();
					return true;
				}else{
					return super.shouldOverrideUrlLoading(view, url);
				}
			}

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(O365Browser.this);
				String message = "Certificate error: ";
		        switch (error.getPrimaryError()) 
		        {
		            case SslError.SSL_EXPIRED:
		                message += "expired.";
		                break;
		            case SslError.SSL_IDMISMATCH:
		                message += "Id missmatch.";
		                break;
		            case SslError.SSL_NOTYETVALID:
		                message += "not yes valid.";
		                break;
		            case SslError.SSL_UNTRUSTED:
		                message += "untrusted.";
		                break;
		            case SslError.SSL_DATE_INVALID:
		                    message += "Invalid date.";
		                    break;
		            case SslError.SSL_INVALID:
		                message += "invalid.";
		                break;
		            default:
		                message += "invalid";
		                break;
		        }
				builder.setMessage(message);
				// Only Cancel is offered, and it cancels the load.
				builder.setNegativeButton("Cancel", 
				  new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  handler.cancel();
					  }
				  });
				final AlertDialog dialog = builder.create();
				dialog.show();	
			}				
			
		});
		
		// Posting defers the load until after onCreate has returned.
		webView.post(new Runnable() {
            @Override
            public void run() {
            	webView.loadUrl(urlValue);
            }
        });		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent returnIntent = new Intent();
			// Same result code as success but with no extras, so the caller gets no URL or cookie.
			setResult(8,returnIntent);
			
			webView.stopLoading();
			finish();
	    }
	    return false;
	}	
}
