/*
 * Runs a browser sign-in in a WebView and returns the signed-in user's mail address and access
 * token to the caller. It builds an authorize URL that asks for the token directly in the
 * redirect, then loads it. Each navigation is checked: when one targets the redirect URI, the code
 * reads the token, fetches user info through CurrentUser, sets the result and finishes.
 */
package ellefen.forms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import ellefen.forms.user.CurrentUser;

import org.json.JSONObject;

public class SSOBrowser extends Activity {

    private static final String URL_AUTHORIZE = "https://sso-demo.example:8443/tenant/auth/oauth/v2/authorize";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Scopes are joined with "+", which reads as spaces in a query string.
     */
    private static final String SCOPE = "phone+email+address+profile+openid";
    /**
     * Asks for the token itself rather than a code, which is why the redirect handler parses it
     * out of the URL.
     */
    private static final String RESPONSE_TYPE = "token";
    private static final String STATE = "state_test";
    /**
     * The WebView never loads this address; shouldOverrideUrlLoading intercepts it.
     */
    private static final String REDIRECT_URI = "http-ellefen-shell-poc-oauth://callback";

    public static final String URL_USERINFO = "https://sso-demo.example:8443/tenant/openid/connect/v1/userinfo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssobrowser);
        final WebView webView = (WebView) findViewById(R.id.ssoWebView);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ssoProgressBar);
        // Values are inserted without encoding, so they must already be URL-safe.
        final String ssoURL = String.format("%s?client_id=%s&scope=%s&state=%s&response_type=%s&redirect_uri=%s"
                , URL_AUTHORIZE, CLIENT_ID, SCOPE, STATE, RESPONSE_TYPE, REDIRECT_URI);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String ssoURL, Bitmap favicon) {
                // Hides the page while it loads so only the progress bar shows; onPageFinished
                // reverses this.
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String ssoURL) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.toString().startsWith(REDIRECT_URI)) {
                    // The token arrives in the URL fragment. Swapping "#" for "?" lets Uri parse
                    // it as a query, e.g. "<redirect>#access_token=t1&state=s" gives "t1".
                    String token = Uri.parse(url.toString().replace("#", "?")).getQueryParameter("access_token");
                    JSONObject jsonToken;
                    try {
                        // If the call fails or "mail" is missing, control lands in the catch, no
                        // result is set, and the caller sees RESULT_CANCELED.
                        jsonToken = CurrentUser.getOauthUserInfo(String.format("%s?access_token=%s", URL_USERINFO, token)); //fetch the user info with the access token from the redirect
                        Log.i("token:", jsonToken.get("mail").toString());
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putString("SSO_EMAIL", jsonToken.get("mail").toString());
                        b.putString("SSO_TOKEN",token);
                        intent.putExtras(b);
                        // Reuses Outbox.EDIT_CREDENTIALS_RESULT as the result code, with extras
                        // SSO_EMAIL and SSO_TOKEN.
                        setResult(Outbox.EDIT_CREDENTIALS_RESULT, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Finishes whether or not the lookup worked, and returns true so the redirect
                    // URL itself is never loaded.
                    SSOBrowser.this.finish();
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        // Posted to the WebView's queue, so loading starts after onCreate returns.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(ssoURL);
            }
        });


    }


}
