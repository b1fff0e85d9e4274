/*
 * CurrentUser holds one user's identity, session, server-reported versions and per-user
 * preferences (printer, pen, camera, drafts, update flags) as plain fields, and carries the login
 * flow. onlineLogin builds a property table from either username/password or the device's first
 * Google account, adds device details, calls the web service and turns the '#'-separated reply
 * into a session id or a failure status kept in messageLogin. offlineLogin, updateInfo,
 * updateOfflineInfo, retrieveSettings and updateSettings pass this object to EllefenDBAdapter,
 * which reads or writes its fields. The version checks compare apkVersion and jsVersion, which
 * must be set first, with the versions stored locally. getLastUserLogged rebuilds a user from the
 * last stored credentials, and getOauthUserInfo fetches a JSON document by HTTP POST.
 */
package ellefen.forms.user;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenWebService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

public class CurrentUser
{
	/**
	 * Status words the server may put in the first '#'-separated field of its login reply;
	 * onlineLogin checks only BADPASSWORD, FULL, DISABLED and EXPIRED, so a reply starting with
	 * any other word is taken as a session.
	 */
	public enum AuthenticationStatus
	{
		ADDED,
		BADPASSWORD,
		DISABLED,
		EXPIRED,
		FULL,
		SESSIONEXPIRED,
		CHANGEPASSWORD,
		ACCOUNTLOCKED
	};
	
	/**
	 * Stored in orderDrafts through toString(), so the field holds the constant's name as a
	 * string, not the enum.
	 */
	public enum OrderDrafts
	{
		creationDate,
		name
	};

	// Private data
	private String id = null;
	/**
	 * Set by the credentials constructor; onlineLogin sends userName and password unless
	 * usesGoogleAccount is set, and in the Google case replaces userName with the fourth field of
	 * the reply.
	 */
	private String userName = null;
	private String password = null;
	private String name = null;
	private String orgName = null;
	private String adminEmail = null;

	/**
	 * Filled by onlineLogin on success and null before that.
	 */
	private String sessionId = null;
	/**
	 * Server-side versions, null until their setters run; isNewAPKVersion and isNewJSVersion
	 * compare them with the stored versions.
	 */
	private String apkVersion = null;
	private String jsVersion = null;

	private String pathAPK = null;

	/**
	 * Written only by onlineLogin, on failure or when no Google account is found; it is not reset
	 * on success.
	 */
	private String messageLogin;
	private String orgId;

	/**
	 * Chooses which credentials onlineLogin sends and which web method it calls.
	 */
	private boolean usesGoogleAccount;

	private String googleAccountName;

	private boolean submitServiceEmail;

	private String printerSettingsMACAddress;

	private String printerSettingsPort;

	private String printerSettingsIPAddress;

	private boolean printerSettingsBluetooth;

	/**
	 * Defaults to ordering by creation date until set.
	 */
	private String orderDrafts = OrderDrafts.creationDate.toString();

	/**
	 * Optional; when set, onlineLogin asks UserCoordinates for a location before calling the
	 * server, otherwise the location is sent empty.
	 */
	private Activity activity;

	private boolean updateNotification = true;
	
	private String cameraFlashMode;

	private float penWidth;

	private boolean o365BrowserAuthentication;

	private boolean ssoAuthentication;

	private boolean duplicateDrafts;

	private int defaultResolution;

	private boolean allowInstallFormUpdates;

	private int penColor;

	public boolean isSubmitServiceEmail()
	{
		return submitServiceEmail;
	}

	public void setSubmitServiceEmail(boolean submitServiceEmail)
	{
		this.submitServiceEmail = submitServiceEmail;
	}

	public String getGoogleAccountName()
	{
		return googleAccountName;
	}

	public void setGoogleAccountName(String googleAccountName)
	{
		this.googleAccountName = googleAccountName;
	}

	public String getPrinterSettingsMACAddress()
	{
		return printerSettingsMACAddress;
	}

	public void setPrinterSettingsMACAddress(String printerSettingsMACAddress)
	{
		this.printerSettingsMACAddress = printerSettingsMACAddress;
	}

	public String getPrinterSettingsPort()
	{
		return printerSettingsPort;
	}

	public void setPrinterSettingsPort(String printerSettingsPort)
	{
		this.printerSettingsPort = printerSettingsPort;
	}

	public String getPrinterSettingsIPAddress()
	{
		return printerSettingsIPAddress;
	}

	public void setPrinterSettingsIPAddress(String printerSettingsIPAddress)
	{
		this.printerSettingsIPAddress = printerSettingsIPAddress;
	}

	public boolean isPrinterSettingsBluetooth()
	{
		return printerSettingsBluetooth;
	}

	public void setPrinterSettingsBluetooth(boolean printerSettingsBluetooth)
	{
		this.printerSettingsBluetooth = printerSettingsBluetooth;
	}

	public String getOrderDrafts()
	{
		return orderDrafts;
	}

	public void setOrderDrafts(String orderDrafts)
	{
		this.orderDrafts = orderDrafts;
	}

	public boolean isUpdateNotification()
	{
		return updateNotification;
	}

	public void setUpdateNotification(boolean updateNotification)
	{
		this.updateNotification = updateNotification;
	}

	public boolean isO365BrowserAuthentication()
	{
		return o365BrowserAuthentication;
	}

	public void setO365BrowserAuthentication(boolean o365BrowserAuthentication)
	{
		this.o365BrowserAuthentication = o365BrowserAuthentication;
	}

	public boolean isSSOAuthentication()
	{
		return ssoAuthentication;
	}

	public void setSSOAuthentication(boolean ssoAuthentication)
	{
		this.ssoAuthentication = ssoAuthentication;
	}

	public boolean isDuplicateDrafts()
	{
		return duplicateDrafts;
	}

	public void setDuplicateDrafts(boolean duplicateDrafts)
	{
		this.duplicateDrafts = duplicateDrafts;
	}

	public boolean getAllowInstallFormUpdates()
	{
		return allowInstallFormUpdates;
	}

	public void setAllowInstallFormUpdates(boolean allowInstallFormUpdates)
	{
		this.allowInstallFormUpdates = allowInstallFormUpdates;
	}

	public int getDefaultResolution()
	{
		return defaultResolution;
	}

	public void setDefaultResolution(int defaultResolution)
	{
		this.defaultResolution = defaultResolution;
	}

	public float getPenWidth()
	{
		return penWidth;
	}

	public void setPenWidth(float penWidth)
	{
		this.penWidth = penWidth;
	}

	public int getPenColor()
	{
		return penColor;
	}

	public void setPenColor(int penColor)
	{
		this.penColor = penColor;
	}

	public String getCameraFlashMode()
	{
		return cameraFlashMode;
	}

	public void setCameraFlashMode(String cameraFlashMode)
	{
		this.cameraFlashMode = cameraFlashMode;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	// The user settings
	private boolean sendThroughGMail = true;
	/**
	 * Like sendThroughGMail, defaults to true until changed.
	 */
	private boolean autoSend = true;

	public boolean isSendThroughGMail()
	{
		return sendThroughGMail;
	}

	public void setSendThroughGMail(boolean sendThroughGMail)
	{
		this.sendThroughGMail = sendThroughGMail;
	}

	public boolean isAutoSend()
	{
		return autoSend;
	}

	public void setAutoSend(boolean autoSend)
	{
		this.autoSend = autoSend;
	}

	// End of user settings

	public String getMessageLogin()
	{
		return messageLogin;
	}

	public String getAPKVersion()
	{
		return apkVersion;
	}

	public void setAPKVersion(String apkVersion)
	{
		this.apkVersion = apkVersion;
	}

	public String getJSVersion()
	{
		return jsVersion;
	}

	public void setJSVersion(String jsVersion)
	{
		this.jsVersion = jsVersion;
	}

	public String getPathAPK()
	{
		return pathAPK;
	}

	public void setPathAPK(String pathAPK)
	{
		this.pathAPK = pathAPK;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public String getAdminEmail()
	{
		return adminEmail;
	}

	public void setAdminEmail(String adminEmail)
	{
		this.adminEmail = adminEmail;
	}

	public String getOrgName()
	{
		return orgName;
	}

	public void setOrgName(String orgName)
	{
		this.orgName = orgName;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId)
	{
		this.orgId = orgId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public boolean isUsesGoogleAccount()
	{
		return usesGoogleAccount;
	}

	public void setUsesGoogleAccount(boolean usesGoogleAccount)
	{
		this.usesGoogleAccount = usesGoogleAccount;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Creates a user from entered credentials
	 * 
	 * @param userName
	 *            The entered username
	 * @param password
	 *            The entered password
	 */
	public CurrentUser(String userName, String password)
	{
		// Only the credentials are set; id, name and organisation fields stay null until the
		// database or a login fills them.
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Creates a user from its stored information
	 * 
	 */
	public CurrentUser(String id, String userName, String name, String orgName,
			String adminEmail)
	{
		// Password stays null here, so it must be set before a login call uses it.
		this.id = id;
		this.userName = userName;
		this.name = name;
		this.orgName = orgName;
		this.adminEmail = adminEmail;
	}

	public String getPath(Context context)
	{
		// getFileStreamPath resolves userName inside the app's private files directory; the
		// returned path may not exist yet.
		return context.getFileStreamPath(userName).toString();
	}

	public void updateInfo(Context context, boolean removeForms)
	{
		// Writes the user information first, passing removeForms through, then the settings
		// through updateUserSettings1, both through one adapter.
		EllefenDBAdapter adapter = new EllefenDBAdapter(context);
		adapter.updateUserInformation(this, removeForms);
		adapter.updateUserSettings1(this);
	}

	public void updateOfflineInfo(Context context)
	{
		EllefenDBAdapter adapter = new EllefenDBAdapter(context);
		adapter.updateOfflineInfo(this);
	}

	public boolean offlineLogin(Context context)
	{
		// Checks the credentials against the stored ones without any network call.
		EllefenDBAdapter adapter = new EllefenDBAdapter(context);
		return adapter.verifyCredentials(userName, password);
	}

	public boolean onlineLogin(Context context)
	{
		// Only the value assigned after the web service call decides the outcome.
		boolean result = true;

		String location = "";

		EllefenWebService ellefenWebService = new EllefenWebService(context.getString(R.string.webservice_url));

		Hashtable<String, Object> properties = new Hashtable<String, Object>();

		if (usesGoogleAccount)
		{

			AccountManager am = AccountManager.get(context);
			// Uses the first Google account on the device; with none, messageLogin becomes
			// BADPASSWORD but the call still goes ahead without emailId or hashCode.
			Account[] accounts = am.getAccountsByType("com.google");
			if (accounts.length > 0)
			{
				properties.put("emailId", accounts[0].name);
				// Proof of the account: the value Utils.encryptStringHmacSHA256 computes from the
				// hashCodeKey resource and the account name, upper-cased.
				properties.put("hashCode", Utils.encryptStringHmacSHA256(
						context.getString(R.string.hashCodeKey),
						accounts[0].name).toUpperCase());
			} else
			{
				messageLogin = AuthenticationStatus.BADPASSWORD.toString();
			}
		} else
		{
			properties.put("UserName", userName);
			properties.put("Password", password);
		}

		String result_compare;
		// Sent in both branches; platform values are fixed strings.
		properties.put("DeviceId", Utils.getDeviceId(context));
		properties.put("platformType", "2");
		properties.put("supportedPlatform", "16");

		String deviceName = "";
		// Each device detail is read inside a try and replaced by "" when null, because
		// Hashtable.put throws NullPointerException on a null value.
		try
		{
			deviceName = android.os.Build.DEVICE;
		} catch (Exception exc)
		{
			String message = (exc.getMessage() != null) ? exc.getMessage() : "";
			Log.e(getClass().toString(),
					"cannot retrieve android.os.Build.DEVICE " + message);
		}
		if (deviceName == null)
		{
			deviceName = "";
		}
		properties.put("DeviceName", deviceName);

		String os = "";
		try
		{
			os = Utils.getOS();
		} catch (Exception exc)
		{
			String message = (exc.getMessage() != null) ? exc.getMessage() : "";
			Log.e(getClass().toString(), "cannot retrieve Utils.getOS() "
					+ message);
		}
		if (os == null)
		{
			os = "";
		}
		properties.put("OS", os);

		String IMEI = "";
		String carrier = "";
		String model = "";
		try
		{

			// Telephony devices send the telephony device id and carrier name; others send the
			// hardware id and an empty carrier.
			if (checkForAvailableFeatures(context,
					PackageManager.FEATURE_TELEPHONY))
			{
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String permission = Manifest.permission.READ_PHONE_STATE;
				// The telephony id is read only when READ_PHONE_STATE is granted; otherwise an
				// empty IMEI is sent.
				if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
					IMEI = telephonyManager.getDeviceId();
				else {
					IMEI = "";
				}
				carrier = telephonyManager.getNetworkOperatorName();
			} else
			{
				// without telephony there is no IMEI, so the hardware Id is sent instead
				IMEI = Utils.getDeviceId(context);
			}
		} catch (Exception exc)
		{
			String message = (exc.getMessage() != null) ? exc.getMessage() : "";
			Log.e(getClass().toString(),
					"cannot retrieve settings from TelephonyManager "
							+ message);
		}
		if (IMEI == null)
		{
			IMEI = "";
		}
		properties.put("IMEI", IMEI);
		// Always sent empty.
		properties.put("number", "");
		try
		{
			model = android.os.Build.MODEL;
		} catch (Exception exc)
		{
			String message = (exc.getMessage() != null) ? exc.getMessage() : "";
			Log.e(getClass().toString(),
					"cannot retrieve settings from TelephonyManager "
							+ message);
		}
		if (model == null)
		{
			model = "";
		}
		properties.put("model", model);
		properties.put("carrier", carrier);

		if (activity != null)
		{
			// Shows a signing-in progress message while the location is obtained; the string from
			// get(false) is sent as is.
			UserCoordinates userCoordinate = new UserCoordinates(activity, true);
			userCoordinate.setMessageProgressDialog(context.getString(R.string.user_signingIn));
			location = userCoordinate.get(false);
		}

		properties.put("location", location);

		// Sends the build's own version from resources, not the server-reported apkVersion field.
		properties.put("runtimeVersion", context.getString(R.string.apk_version));

		properties.put("ssoAuthentication", ssoAuthentication);

		Object object;

		// Google users go to GetSessionIdForGoogleAccount, all others to GetSessionId_v84, with
		// the same property table.
		if (usesGoogleAccount)
		{
			object = ellefenWebService.callMethod(
					"GetSessionIdForGoogleAccount", properties);
		} else
		{
			object = ellefenWebService.callMethod("GetSessionId_v84",
					properties);
		}

		// A null reply means the service could not be reached; the result is false and
		// messageLogin keeps its earlier value.
		if (object != null)
		{
			// Only the first field is compared; for example the reply "BADPASSWORD#x" gives
			// result_compare "BADPASSWORD", result false and messageLogin "BADPASSWORD".
			result_compare = object.toString().split("#")[0];

			result = true;
			if (result_compare.toString().equals(
					AuthenticationStatus.BADPASSWORD.toString()))
			{
				result = false;
			} else if (result_compare.toString().equals(
					AuthenticationStatus.FULL.toString()))
			{
				result = false;
			} else if (result_compare.toString().equals(
					AuthenticationStatus.DISABLED.toString()))
			{
				result = false;
			} else if (object.toString().equals(
					AuthenticationStatus.EXPIRED.toString()))
			{
				result = false;
			}

			if (result)
			{
				// The Google reply needs at least four fields, or split throws
				// ArrayIndexOutOfBoundsException; for example "S1#a#b#U1" gives sessionId "S1" and
				// userName "U1", while a password login keeps the whole reply, '#' fields
				// included, as sessionId.
				if (usesGoogleAccount)
				{
					sessionId = object.toString().split("#")[0];
					userName = object.toString().split("#")[3];
				} else
				{
					sessionId = object.toString();
				}
			} else
			{
				messageLogin = result_compare;
			}
		} else
		{
			// There was an error accessing the webservice.
			result = false;
		}

		return result;
	}

	/**
	 * Compares the version from web to local APK. If the version from web
	 * compared to the local one, is newer then it will return TRUE.
	 * 
	 * @param context
	 * @return
	 */
	public boolean isNewAPKVersion(Context context)
	{
		// Reads the stored version, logs both and passes the server version first and the stored
		// one second; swapping the arguments would invert the answer.
		EllefenDBAdapter adapter = new EllefenDBAdapter(context);

		String currentAPKVersion = adapter.getAPKVersion();
		Log.i(this.getClass().toString(), String.format(
				"currentAPKVersion = %s, serverAPKVersion = %s",
				currentAPKVersion, apkVersion));
		return Utils.compareVersions(apkVersion, currentAPKVersion);
	}

	/**
	 * 
	 * @param context
	 * @return TRUE when the version from web is newer than the version from
	 *         local.
	 */
	public boolean isNewJSVersion(Context context)
	{
		// Same check as isNewAPKVersion but for the JS version.
		EllefenDBAdapter adapter = new EllefenDBAdapter(context);

		String currentJSVersion = adapter.getJSVersion();
		Log.i(this.getClass().toString(), String.format(
				"currentJSVersion = %s, serverJSVersion = %s", currentJSVersion,
				jsVersion));

		return Utils.compareVersions(jsVersion, currentJSVersion);
	}

	public void retrieveSettings(Context context)
	{
		// The adapter fills this object's setting fields from the database; updateSettings below
		// writes them back.
		EllefenDBAdapter adapter = new EllefenDBAdapter(context);
		adapter.getCurrentUserSettings(this);
	}

	public void updateSettings(Context context)
	{
		EllefenDBAdapter adapter = new EllefenDBAdapter(context);
		adapter.updateUserSettings(this);
	}

	private boolean checkForAvailableFeatures(Context context, String feature)
	{
		// Scans every system feature for an exact name match and returns false when none matches.
		PackageManager pm = context.getPackageManager();
		FeatureInfo[] features = pm.getSystemAvailableFeatures();

		for (FeatureInfo f : features)
		{
			if (feature.equals(f.name))
			{
				return true;
			}
		}

		return false;
	}

	public static CurrentUser getLastUserLogged(Context context)
	{
		CurrentUser currentUser = null;

		EllefenDBAdapter adapter = new EllefenDBAdapter(context);
		// Expects index 0 to hold the username and index 1 the stored password, with empty strings
		// meaning absent.
		String[] userInfo = adapter.getLastUserLogged();

		if (!userInfo[1].equals(""))
		{
			// Decrypt the password
			userInfo[1] = Utils.decryptPassword(context, userInfo[1]);
		}

		if (!userInfo[0].equals(""))
		{
			// Returns null when no username is stored; otherwise only username and password are
			// set, and the other fields are left for later calls to fill.
			currentUser = new CurrentUser(userInfo[0], userInfo[1]);
		}
		return currentUser;
	}

	public static JSONObject getOauthUserInfo(String url)
	{
		// Any exception, whether network, reading or JSON parsing, is printed and turns into a
		// null result.
		JSONObject userInfo = null;
		DefaultHttpClient httpClient = null;
		try
		{
			// Posts to the URL with a JSON content type and no body, then reads the whole response
			// as UTF-8.
			httpClient = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-type", "application/json");

			HttpResponse response = httpClient.execute(httpPost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			// Lines are joined with no separator; JSON allows no raw line breaks inside strings,
			// so the parse is unchanged.
			for (String line = null; (line = reader.readLine()) != null;)
			{
				builder.append(line);
			}
			reader.close();
			userInfo = new JSONObject(builder.toString());
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			if (httpClient != null)
			{
				// Runs on success and on failure, releasing the client's connections once per
				// call.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return userInfo;
	}

}
