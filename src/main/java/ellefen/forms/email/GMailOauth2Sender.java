/*
 * Builds a MIME email from a submitted form and sends it through the Gmail API on an AsyncTask
 * background thread. A caller constructs the task, calls buildService with the credential,
 * recipients and attachment paths, then executes it. doInBackground assembles the message in
 * prepareMessage (HTML body plus optional XML, HTML and generated PDF attachments), serializes it
 * to base64url in createMessageWithEmail, and sends it. On success onPostExecute reports to the
 * Instance. On failure the task cancels itself so that onCancelled either starts GMailAuthHandler
 * for a recoverable authorization error or reports the error to the Instance.
 */
package ellefen.forms.email;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import ellefen.forms.GMailAuthHandler;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Each instance carries one send; every parameter is stored as a field by buildService and read
 * later on the background thread and the UI thread.
 */
public class GMailOauth2Sender extends

        AsyncTask<Void, Void, List<String>> {
    /**
     * Kept so it can be handed to GMailAuthHandler if the user must grant access.
     */
    private GoogleAccountCredential credential;
    private Gmail gmailService;
    /**
     * Set only on the background thread when sending fails, and read in onCancelled to choose
     * between reauthorization and error reporting.
     */
    private Exception exception;
    /**
     * Stays null on success; after a failure it is never null, because it falls back to the
     * exception's toString.
     */
    private String errorMessage;
    private Context context;
    private Instance instance;
    private String pathToForm;
    private String subject;
    private String body;
    private String xmlToSubmit;
    private String htmlToPrint;
    private String pdfToPrint;
    private String xmlToSubmitPath;
    private String htmlToPrintPath;
    private String pdfToPrintPath;
    private String to;
    private String cc;
    private String bcc;
    private String formId;

    public GMailOauth2Sender(Context context) {
        this.context = context;
    }

    /**
     * Must be called before execute(), since doInBackground reads gmailService and all message
     * fields without checks. The string arguments are dereferenced in prepareMessage, so to, cc,
     * bcc and the three path arguments must be non-null; empty cc, bcc or paths mean "none".
     */
    public void buildService(GoogleAccountCredential _credential, Instance _instance, String _pathToForm, String _subject,
                             String _body, String _xmlToSubmit, String _xmlToSubmitPath, String _htmlToPrint, String _htmlToPrintPath,
                             String _pdfToPrint, String _pdfToPrintPath, String _to, String _cc, String _bcc, String _formId) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        // The credential doubles as the request initializer, so every API call is authorized with
        // its token.
        gmailService = new com.google.api.services.gmail.Gmail.Builder(
                transport, jsonFactory, _credential)
                .setApplicationName(context.getString(R.string.app_name))
                .build();

        credential = _credential;

        // parameters to send
        instance = _instance;
        pathToForm = _pathToForm;
        subject = _subject;
        body = _body;
        xmlToSubmit = _xmlToSubmit;
        xmlToSubmitPath = _xmlToSubmitPath;
        htmlToPrint = _htmlToPrint;
        htmlToPrintPath = _htmlToPrintPath;
        pdfToPrint = _pdfToPrint;
        pdfToPrintPath = _pdfToPrintPath;
        to = _to;
        cc = _cc;
        bcc = _bcc;
        formId = _formId;

    }

    /**
     * Any exception from building, encoding or sending lands in one catch. The result list is
     * never produced; success or failure is signalled only through which callback runs afterwards.
     */
    protected List<String> doInBackground(Void... arg0) {
        try {
            com.google.api.services.gmail.model.Message
                    message = createMessageWithEmail(prepareMessage(subject, body, xmlToSubmit,
                    xmlToSubmitPath,  htmlToPrint, htmlToPrintPath, pdfToPrint, pdfToPrintPath, to, cc, bcc, formId));

            // execute() blocks this background thread until the API answers and returns the stored
            // message, whose id is logged below.
            com.google.api.services.gmail.model.Message messageSend = gmailService.users()
                    .messages().send("", message).execute();

            Log.i(getClass().toString(), String.format("doInBackground: %s",
                    "Message id: " + messageSend.getId()));
            Log.i(getClass().toString(), String.format("doInBackground: %s",
                    "Message: " + messageSend.toPrettyString()));

        } catch (Exception e) {
            exception = e;

            // A NullPointerException without a message, for example, is recorded as its class name
            // rather than null.
            errorMessage  = e.getMessage() == null ? e.toString() : e.getMessage();

            Log.e(this.getClass().toString(), String.format("doInBackground exception: %s %s",
                    e.getMessage() == null ? e.toString() : e.getMessage(),
                    Arrays.toString(e.getStackTrace())));

            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute once this
            // method returns.
            cancel(true);
        }

        // Always null; neither callback uses the result.
        return null;
    }
    /**
     * Reached only when no exception was caught, so errorMessage is still null here.
     */
    protected void onPostExecute(List<String> output) {
        // after finished send
        instance.doPostSubmitToEmail(context, errorMessage, pathToForm, subject, to, cc, bcc, body);
    }

    @Override
    protected void onCancelled() {
        // Cancellation from outside the task, with no stored exception, reports nothing.
        if (exception != null) {
            if (exception instanceof UserRecoverableAuthIOException) {
                // activity for authorization
                GMailAuthHandler.exception = exception;
                GMailAuthHandler.instance = instance;
                GMailAuthHandler.credential = credential;
                GMailAuthHandler.pathToForm = pathToForm;

                Intent intentAuth = new Intent(context, GMailAuthHandler.class);
                context.startActivity(intentAuth);
            } else {
                instance.doPostSubmitToEmail(context, errorMessage, pathToForm, subject, to, cc, bcc, body);
            }
        }
    }

    /**
     * Returns a fully populated message or rethrows. The Session has empty properties because it
     * is only used to build and serialize the message; the Gmail API does the transport.
     */
    private MimeMessage prepareMessage(String subject, String body, String xmlToSubmit,
                                       String xmlToSubmitPath, String htmlToPrint,
                                       String htmlToPrintPath, String pdfToPrint,
                                       String pdfToPrintPath, String to, String cc,
                                       String bcc, String formId) throws MessagingException, IOException
 {
        MimeMessage msg = null;

        Properties props = new java.util.Properties();

        Session session = Session.getInstance(props);
        msg = new MimeMessage(session);

        try {

            msg.setSubject(subject);
            // TO
            if (to.indexOf(',') > 0 || to.indexOf(';') > 0)
                msg.setRecipients(javax.mail.Message.RecipientType.TO, javax.mail.internet.InternetAddress.parse(to.replace(';', ',')));
            else
                msg.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
            // CC
            if (cc.indexOf(',') > 0 || cc.indexOf(';') > 0)
                msg.setRecipients(javax.mail.Message.RecipientType.CC, javax.mail.internet.InternetAddress.parse(cc.replace(';', ',')));
            else if (!cc.equals(""))
                msg.setRecipient(javax.mail.Message.RecipientType.CC, new InternetAddress(cc));
            // BCC
            if (bcc.indexOf(',') > 0 || bcc.indexOf(';') > 0)
                msg.setRecipients(javax.mail.Message.RecipientType.BCC, javax.mail.internet.InternetAddress.parse(bcc.replace(';', ',')));
            else if (!bcc.equals(""))
                msg.setRecipient(javax.mail.Message.RecipientType.BCC, new InternetAddress(bcc));

            Multipart multipart = new MimeMultipart();
            MimeBodyPart htmlPart = new MimeBodyPart();
            // The form body is sent as the first part, marked as UTF-8 HTML in quoted-printable.
            htmlPart.setText(body, "utf-8");
            htmlPart.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
            htmlPart.setHeader("Content-Transfer-Encoding", "quoted-printable");

            multipart.addBodyPart(htmlPart);
            // add attache xml
            if (!xmlToSubmitPath.equals("")) {
                // Added only when a path is given; xmlToSubmit supplies the file name shown to the
                // recipient.
                MimeBodyPart attachFileXml = new MimeBodyPart();
                attachFileXml.setFileName(xmlToSubmit);
                // FileDataSource opens the file only when the message is serialized, so a missing
                // file fails in createMessageWithEmail, not here.
                FileDataSource ds = new FileDataSource(xmlToSubmitPath);
                attachFileXml.setDataHandler(new DataHandler(ds));
                attachFileXml.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
                attachFileXml.setHeader("Content-Transfer-Encoding", "quoted-printable");
                multipart.addBodyPart(attachFileXml);
            }
            // add attache html
            if (!htmlToPrintPath.equals("")) {
                // Same pattern as the XML attachment, using htmlToPrint as the displayed name.
                MimeBodyPart attachFileHtml = new MimeBodyPart();
                attachFileHtml.setFileName(htmlToPrint);
                FileDataSource ds = new FileDataSource(htmlToPrintPath);
                attachFileHtml.setDataHandler(new DataHandler(ds));
                attachFileHtml.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
                attachFileHtml.setHeader("Content-Transfer-Encoding", "quoted-printable");
                multipart.addBodyPart(attachFileHtml);
            }
            // add attache pdf
            if (!pdfToPrintPath.equals("")) {
                // Appending the current time in milliseconds makes the intermediate HTML name
                // distinct per call, e.g. "report" + millis + ".html".
                String pdfHtmlName = pdfToPrint + new Date().getTime() + ".html";
                // GetPdf's result is decoded below as base64. An empty string means no PDF, and
                // the attachment is then skipped.
                String pdfFile = ManagerInstances.getInstance(context).GetPdf(pdfHtmlName, pdfToPrintPath, formId, pdfToPrint);
                if (!pdfFile.equals("")) {
                    MimeBodyPart attachFilePdf = new MimeBodyPart();
                    attachFilePdf.setFileName(pdfToPrint + ".pdf");
                    // The decoded bytes feed both the attachment and the copy written to disk, so
                    // the PDF is decoded once.
                    byte[] pdfInBytes = Utils.base64ToBytes(pdfFile);
                    ByteArrayDataSource ds = new ByteArrayDataSource(pdfInBytes);
                    attachFilePdf.setDataHandler(new DataHandler(ds));
                    attachFilePdf.setHeader("Content-Type", "application/pdf");
                    multipart.addBodyPart(attachFilePdf);
                    InputStream fileToWrite = new ByteArrayInputStream(pdfInBytes);
                    // The PDF is also saved beside the HTML file. replaceFirst changes only the
                    // first match of the name in the path.
                    Utils.copyFile(fileToWrite,pdfToPrintPath.replaceFirst("instanceToPrint.html", "instanceToPrint.pdf"));
                }
            }
            // set content
            msg.setContent(multipart);
        } catch (Exception e) {
            // Logged here and rethrown, so doInBackground still sees the failure.
            Log.e(this.getClass().toString(), String.format("prepareMessage exception: %s %s",
                    e.getMessage(), Arrays.toString(e.getStackTrace())));
            throw e;
        }

        return msg;
    }



    /**
     * The Gmail API takes the whole RFC 822 message as a raw string. writeTo serializes headers
     * and all parts, and this is where attachment files are actually read.
     */
    private com.google.api.services.gmail.model.Message createMessageWithEmail(
            MimeMessage email) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        email.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        // The URL-safe, unpadded base64 variant is used, which is the encoding the raw field
        // carries.
        String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
        com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
        message.setRaw(encodedEmail);
        return message;
    }

    /**
     * Read-only in-memory DataSource used for the decoded PDF bytes.
     */
    public class ByteArrayDataSource implements DataSource {
        private byte[] data;
        private String type;

        public ByteArrayDataSource(byte[] data, String type) {
            super();
            this.data = data;
            this.type = type;
        }

        public ByteArrayDataSource(byte[] data) {
            super();
            this.data = data;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Falls back to a generic binary type when no type is given, as with the one-argument
         * constructor. The PDF part overrides this with its own Content-Type header.
         */
        public String getContentType() {
            if (type == null)
                return "application/octet-stream";
            else
                return type;
        }

        /**
         * A fresh stream per call lets JavaMail read the content more than once.
         */
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(data);
        }

        public String getName() {
            return "ByteArrayDataSource";
        }

        /**
         * Writing is refused, so this source cannot be modified through JavaMail.
         */
        public OutputStream getOutputStream() throws IOException {
            throw new IOException("Not Supported");
        }
    }
}
