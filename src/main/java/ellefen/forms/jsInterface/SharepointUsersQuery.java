package ellefen.forms.jsInterface;

import android.content.Context;

import org.apache.http.auth.NTCredentials;

/**
 * Lists the users and SharePoint groups of a site for the people picker, through the site's
 * UserGroup web service (GetUserCollectionFromSite, GetGroupCollectionFromSite). The reply is
 * {body, status}: the body holds the User and Group elements of both answers under one root.
 */
public class SharepointUsersQuery {
    private static final String NS = "http://schemas.microsoft.com/sharepoint/soap/directory/";

    private String siteUrl;

    public SharepointUsersQuery(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /**
     * Runs on the caller's thread. With isWebService the requests go through the app's web service
     * proxy, otherwise straight to SharePoint. The status is that of the users request; groups are
     * added when their request succeeds too.
     */
    public String[] call(Context context, String user, String password, boolean isWebService) {
        String domain = "";
        String[] parts = user.split("\\\\");
        if (parts.length > 1) {
            user = parts[1];
            domain = parts[0];
        }
        NTCredentials credentials = new NTCredentials(user, password, "", domain);

        String url = siteUrl.endsWith("/") ? siteUrl.substring(0, siteUrl.length() - 1) : siteUrl;
        url = url + "/_vti_bin/UserGroup.asmx";
        String[] users = request(context, url, credentials, "GetUserCollectionFromSite", isWebService);
        if (!users[1].equals("200"))
            return users;
        String[] groups = request(context, url, credentials, "GetGroupCollectionFromSite", isWebService);
        String body = "<SharepointPrincipals>" + withoutDeclaration(users[0])
                + (groups[1].equals("200") ? withoutDeclaration(groups[0]) : "") + "</SharepointPrincipals>";
        return new String[]{body, users[1]};
    }

    /**
     * One request on its own WebService, which closes its connection afterwards.
     */
    private String[] request(Context context, String url, NTCredentials credentials, String method, boolean isWebService) {
        WebService webService = new WebService(false);
        webService.setUrlString(url);
        String xml = String.format("<%s xmlns='%s' />", method, NS);
        String soapAction = NS + method;
        if (isWebService)
            return webService.callWebServiceProxy(context, soapAction, xml, credentials, false);
        return webService.syncronizedCall(credentials, soapAction, xml, false);
    }

    private static String withoutDeclaration(String xml) {
        xml = xml.trim();
        if (xml.startsWith("\ufeff"))
            xml = xml.substring(1);
        if (xml.startsWith("<?xml"))
            xml = xml.substring(xml.indexOf("?>") + 2);
        return xml;
    }
}
