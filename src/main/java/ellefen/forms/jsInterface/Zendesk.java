/*
 * Creates helpdesk tickets over a REST API on a background thread and reports the results back to
 * a JsInterface. doInBackground first registers the sender through createOrUpdateUser, then splits
 * the ■-separated subjects, descriptions, types, priorities and photo paths and, for each subject,
 * may upload a changed photo before submitting one ticket. Every request authenticates with HTTP
 * Basic credentials built from the account email and API key. Ticket ids, agent links and the most
 * recent error are kept in fields, which onPostExecute hands to the sender once the background
 * work ends.
 */
package ellefen.forms.jsInterface;

import android.os.AsyncTask;
import android.util.Log;

import ellefen.forms.Utils;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The task's result type goes unused: doInBackground returns null on every path, and results
 * travel through fields instead.
 */
public class Zendesk extends AsyncTask<Void, Void, List<String>> {

    /**
     * Set by whichever step failed most recently and never cleared, so it stays null only when no
     * step failed.
     */
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    private CurrentUser user;
    private String url;
    private String email;
    private String apiKey;

    /**
     * Parallel values joined with ■, where entry i of each belongs to the ticket for subject i;
     * srcPhotos holds file names relative to pathForm.
     */
    private String subjects;
    private String descriptions;
    private String types;
    private String priorities;
    private String srcPhotos;
    /**
     * File name, under pathForm, of the unedited photo that each entry of srcPhotos is compared
     * against.
     */
    private String srcPhotoOriginal;

    private String senderName;
    private String senderEmail;

    private String controlGroupXPath;

    private JsInterface sender;

    private String pathForm;

    /**
     * Parallel results in which position i holds the ticket id and agent link for subject i.
     */
    private ArrayList<String> ticketsList;
    private ArrayList<String> linksList;

    public Zendesk(JsInterface sender, CurrentUser user, String url, String email, String apiKey,
                   String subjects, String descriptions, String types, String priorities,
                   String srcPhotos, String srcPhotoOriginal,
                   String senderName, String senderEmail,
                   String controlGroupXPath, String pathForm) {

        this.user = user;
        this.url = url;
        this.email = email;
        this.apiKey = apiKey;
        this.subjects = subjects;
        this.descriptions = descriptions;
        this.types = types;
        this.priorities = priorities;
        this.srcPhotos = srcPhotos;
        this.srcPhotoOriginal = srcPhotoOriginal;
        this.senderName = senderName;
        this.senderEmail = senderEmail;
        this.controlGroupXPath = controlGroupXPath;
        this.pathForm = pathForm;

        this.sender = sender;
    }

    /**
     * JSONObject.quote escapes the text and wraps it in double quotes, and the substring drops
     * those outer quotes so the result can sit inside a hand-built JSON string; for example, a"b
     * becomes a\"b.
     */
    private static String escapeJson(String value) {
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    private String submitTicket(String senderEmail, String senderName, String subject,
                                String description, String type, String priority, String tokenPhoto) {
        HttpURLConnection con = null;
        try {
            // The creation timestamp is formatted in GMT with no zone suffix.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            String departureDate = formatter.format(new Date());

            // The uploads array is added to the comment object only when a photo token exists;
            // otherwise the comment carries just public and body.
            String uploads = "";
            if (!tokenPhoto.equals("")) {
                uploads = String.format(",\"uploads\": [ \"%s\" ]", tokenPhoto);
            }

            String json = String.format("{\"ticket\": {" +
                    "\"subject\": \"%s\"," +
                    "\"priority\": \"%s\"," +
                    "\"type\": \"%s\"," +
                    "\"status\": \"new\"," +
                    "\"comment\": {" +
                    "\"public\": true," +
                    "\"body\": \"%s\"" +
                    "%s" +
                    "}," +
                    "\"requester\": {" +
                    "\"name\": \"%s\"," +
                    "\"email\": \"%s\"}," +
                    "\"created_at\": \"%s\"" +
                    "}" +
                    "}",
                    escapeJson(subject), priority.toLowerCase(), type.toLowerCase(), escapeJson(description), uploads,
                    escapeJson(senderName), senderEmail, departureDate);

            URL urlObj = new URL(this.url + "/api/v2/tickets.json");
            con = (HttpURLConnection) urlObj.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // Credentials take the form email/token:apiKey, are Base64-encoded, and have any line
            // breaks stripped so the header stays on one line.
            byte[] data = String.format("%s/token:%s", this.email, this.apiKey).getBytes();
            String authHeader = "Basic " + Utils.bytesToBase64(data, 0, data.length);

            con.setRequestProperty("Authorization", authHeader.replace("\n", ""));
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("X-Zendesk-Marketplace-Name", "ExampleVendor");
            con.setRequestProperty("X-Zendesk-Marketplace-Organization-Id", "YOUR_ORGANIZATION_ID");
            con.setRequestProperty("X-Zendesk-Marketplace-App-Id", "YOUR_APP_ID");

            byte[] body = json.getBytes();
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(body, 0, body.length);
            os.flush();
            os.close();

            // Response lines are joined with '\r' before parsing; the ticket's id is read back as
            // text from the ticket object.
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder resultBuilder = new StringBuilder();
            String str;
            while ((str = inputStream.readLine()) != null) {
                resultBuilder.append(str).append('\r');
            }
            inputStream.close();
            JSONObject result = new JSONObject(resultBuilder.toString()).getJSONObject("ticket");
            con.disconnect();

            return result.getString("id");
        } catch (Exception e) {
            if (con != null) {
                con.disconnect();
            }
            // HttpURLConnection's getInputStream throws FileNotFoundException when the server
            // answers with an error status, which this method reports as an authentication
            // problem.
            if (e instanceof FileNotFoundException) {
                errorMessage = "User not authenticated or API key incorrect.";
            } else {
                errorMessage = Arrays.toString(e.getStackTrace());
            }
            Log.e(getClass().toString(), String.format("submitTicket: %s %s", e.getMessage(),
                    Arrays.toString(e.getStackTrace())));
        }

        // An empty id signals failure to doInBackground, with the reason left in errorMessage.
        return "";
    }

    /**
     * Registers or updates the requester by email and returns the email the server reports, or an
     * empty string on any failure.
     */
    private String createOrUpdateUser(String senderName, String senderEmail) {
        try {
            String json = String.format("{\"user\": {" +
                    "\"name\": \"%s\"," +
                    "\"email\": \"%s\"" +
                    "}," +
                    "\"verified\": true" +
                    "}",
                    escapeJson(senderName), senderEmail);

            URL urlObj = new URL(this.url + "/api/v2/users/create_or_update.json");
            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            byte[] data = String.format("%s/token:%s", this.email, this.apiKey).getBytes();
            String authHeader = "Basic " + Utils.bytesToBase64(data, 0, data.length);

            con.setRequestProperty("Authorization", authHeader.replace("\n", ""));
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("X-Zendesk-Marketplace-Name", "ExampleVendor");
            con.setRequestProperty("X-Zendesk-Marketplace-Organization-Id", "YOUR_ORGANIZATION_ID");
            con.setRequestProperty("X-Zendesk-Marketplace-App-Id", "YOUR_APP_ID");

            byte[] body = json.getBytes();
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(body, 0, body.length);
            os.flush();

            BufferedReader inputStream = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder resultBuilder = new StringBuilder();
            String str;
            while ((str = inputStream.readLine()) != null) {
                resultBuilder.append(str).append('\r');
            }
            JSONObject result = new JSONObject(resultBuilder.toString()).getJSONObject("user");
            con.disconnect();

            // A JSON null email reads back as the text null, so that case is treated as a rejected
            // user.
            String senderEmailReturn = result.getString("email");

            if (senderEmailReturn.equals("null")) {
                errorMessage = "Invalid email or user name.";
                return "";

            } else {
                return senderEmailReturn;
            }

        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                errorMessage = "Invalid email or user name.";
            } else {
                errorMessage = Arrays.toString(e.getStackTrace());
            }
            Log.e(getClass().toString(), String.format("submitTicket: %s %s", e.getMessage(),
                    Arrays.toString(e.getStackTrace())));
        }

        return "";
    }

    @Override
    protected List<String> doInBackground(Void... voids) {
        // Both result lists are rebuilt here, so onPostExecute sees empty lists when the user step
        // fails early.
        ticketsList = new ArrayList<String>();
        linksList = new ArrayList<String>();

        try {
            String senderEmailReturn = createOrUpdateUser(senderName, senderEmail);

            // Without a registered requester no ticket is attempted; errorMessage already holds
            // the reason.
            if (senderEmailReturn.equals("")) {
                return null;
            }

            // Descriptions and photos are split with limit -1 so trailing empty entries survive;
            // for example, x■ gives ["x", ""] rather than ["x"], which keeps index i aligned with
            // a subject that has no description. Subjects, types and priorities drop trailing
            // empties.
            String[] subjectsSplit = subjects.split("■");
            String[] descriptionsSplit = descriptions.split("■", -1);
            String[] typesSplit = types.split("■");
            String[] prioritiesSplit = priorities.split("■");
            String[] srcPhotosSplit = srcPhotos.split("■", -1);

            for (int i = 0; i < subjectsSplit.length; i++) {
                String ticketId;
                String tokenPhoto = "";
                String link;

                // A photo is uploaded only when a path is given and its bytes differ from the
                // original photo; otherwise tokenPhoto stays empty and the ticket has no
                // attachment.
                if (!srcPhotosSplit[i].equals("")) {
                    boolean isPhotoEdited = isPhotoEdited(srcPhotosSplit[i]);
                    Log.i(getClass().toString(), "isPhotoEdited: " + isPhotoEdited);

                    if (isPhotoEdited) {
                        tokenPhoto = uploadPhoto(srcPhotosSplit[i], subjectsSplit[i]);
                    }
                }
                Log.i(getClass().toString(), "tokenPhoto: " + tokenPhoto);

                // Types and priorities may have fewer entries than subjects; missing ones are sent
                // as empty strings.
                String type = typesSplit.length > i ? typesSplit[i] : "";
                String priority = prioritiesSplit.length > i ? prioritiesSplit[i] : "";
                // A failed submission still appends an empty id and a link ending in
                // /agent/tickets/, so both lists keep one entry per subject.
                ticketId = submitTicket(senderEmailReturn, senderName, subjectsSplit[i],
                        descriptionsSplit[i], type, priority, tokenPhoto);
                ticketsList.add(ticketId);
                link = String.format("%s/agent/tickets/%s", url, ticketId);
                linksList.add(link);
            }
        } catch (Exception e) {
            // Any exception stops the remaining subjects, keeps the tickets already added, and
            // replaces errorMessage with the exception's message.
            errorMessage = e.getMessage();
        }

        return null;
    }

    /**
     * Reads both whole files from pathForm and compares their Base64 encodings; identical bytes
     * give identical encodings, so equality means the photo is unchanged.
     */
    private boolean isPhotoEdited(String srcPhoto) {
        boolean result;
        try {
            FileInputStream fis;
            fis = new FileInputStream(pathForm + "/" + srcPhoto);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer, 0, buffer.length);
            fis.close();
            String bytes = Utils.bytesToBase64(buffer, 0, buffer.length);

            fis = new FileInputStream(pathForm + "/" + srcPhotoOriginal);
            size = fis.available();
            buffer = new byte[size];
            fis.read(buffer, 0, buffer.length);
            fis.close();
            String bytesOriginal = Utils.bytesToBase64(buffer, 0, buffer.length);

            result = !bytes.equals(bytesOriginal);
        } catch (Exception e) {
            Log.e(getClass().toString(), String.format("isPhotoEdited: %s",
                    Arrays.toString(e.getStackTrace())));
            // A read failure counts as unedited, so the ticket goes out without an upload.
            return false;
        }
        return result;
    }

    /**
     * Uploads the photo's raw bytes as a PNG and returns the token the server issues, which
     * submitTicket attaches to the ticket comment; returns an empty string on failure.
     */
    private String uploadPhoto(String srcPhoto, String subject) {
        try {
            // The subject plus the current epoch milliseconds gives the upload name; it is
            // URL-encoded below because subjects may contain spaces or symbols.
            String filename = subject + "_" + (new Date()).getTime() + ".png";

            FileInputStream fis = new FileInputStream(pathForm + "/" + srcPhoto);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer, 0, buffer.length);
            fis.close();

            URL urlObj = new URL(this.url + "/api/v2/uploads.json?filename=" + URLEncoder.encode(filename, "UTF-8"));
            HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "image/png");

            byte[] data = String.format("%s/token:%s", this.email, this.apiKey).getBytes();
            String authHeader = "Basic " + Utils.bytesToBase64(data, 0, data.length);

            con.setRequestProperty("Authorization", authHeader.replace("\n", ""));
            con.setRequestProperty("X-Zendesk-Marketplace-Name", "ExampleVendor");
            con.setRequestProperty("X-Zendesk-Marketplace-Organization-Id", "YOUR_ORGANIZATION_ID");
            con.setRequestProperty("X-Zendesk-Marketplace-App-Id", "YOUR_APP_ID");

            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            os.write(buffer, 0, buffer.length);
            os.flush();

            BufferedReader inputStream = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuilder resultBuilder = new StringBuilder();
            String str;

            while ((str = inputStream.readLine()) != null) {
                resultBuilder.append(str).append('\r');
            }

            JSONObject result = new JSONObject(resultBuilder.toString()).getJSONObject("upload");
            con.disconnect();

            // The token comes from the upload object in the JSON response.
            return result.getString("token");

        } catch (Exception e) {
            Log.e(getClass().toString(), String.format("isPhotoEdited: %s", e.getMessage()));
            Log.e(getClass().toString(), String.format("isPhotoEdited: %s",
                    Arrays.toString(e.getStackTrace())));
        }

        // An empty token makes submitTicket omit the uploads array.
        return "";
    }

    @Override
    protected void onPostExecute(List<String>s) {
        // Runs on the UI thread after doInBackground and passes the collected fields to the
        // caller; the method's list argument is always null and is ignored.
        this.sender.postSubmitTicketsOperation(controlGroupXPath, errorMessage, ticketsList, linksList);
    }
}
