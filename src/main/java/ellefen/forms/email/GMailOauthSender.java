/*
 * Sends a form submission email synchronously over SMTP with OAuth-style token authentication.
 * sendMail starts a worker thread and blocks its caller on this object's monitor until the worker
 * finishes. The worker calls connectToSmtp, which also creates the Session that prepareMessage
 * needs, then builds the multipart message and sends it. Success or failure comes back as the
 * boolean result, with the failure text available from getErrorMessage.
 */
package ellefen.forms.email;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import ellefen.forms.Utils;
import ellefen.forms.instances.ManagerInstances;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class GMailOauthSender {
    /**
     * Created by connectToSmtp and used by prepareMessage, so a connection must be made before a
     * message is built.
     */
    private Session session;
    private String errorMessage = "";
    /**
     * Written by the worker thread and read by the caller after wait() returns.
     */
    private boolean resultSubmit;
    private Context context;

    public GMailOauthSender(Context _context) {
        this.context = _context;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Opens an SMTP connection upgraded with STARTTLS, turns off JavaMail's own SASL handling, and
     * authenticates by a raw command. The command carries the base64 encoding of the formatted
     * user and token. It replaces this.session on every call.
     */
    public SMTPTransport connectToSmtp(String host, int port, String userEmail,
                                       String oauthToken) throws Exception
 {
        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable", "true");
        // With starttls.required, the connection fails if the server does not offer TLS, rather
        // than falling back to plain text.
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "false");

        session = Session.getInstance(props);
        SMTPTransport transport = new SMTPTransport(session, null);
        // The null password leaves authentication to the explicit command below.
        transport.connect(host, port, userEmail, null);

        byte[] response = BASE64EncoderStream.encode(String.format("", userEmail, oauthToken).getBytes());
        // issueCommand throws unless the server answers 235, the SMTP "authentication succeeded"
        // code. A rejected token therefore surfaces as an exception in sendMail.
        transport.issueCommand("" + new String(response), 235);

        return transport;
    }

    /**
     * Blocks the calling thread until the worker finishes. It returns true on success; on failure
     * it returns false and stores the exception message. The argument rules match prepareMessage:
     * to, cc, bcc and the paths must be non-null.
     */
    public boolean sendMail(final String oauthToken, final String subject, final String body, final String sender,
                            final String xmlToSubmit, final String xmlToSubmitPath, final String htmlToPrint,
                            final String htmlToPrintPath, final String pdfToPrint, final String pdfToPrintPath,
                            final String to, final String cc, final String bcc, final String formId)
    {
        // Reset on each call, so a previous failure does not leak into this result.
        resultSubmit = true;
        Runnable sendMail = new Runnable() {

            @Override
            public void run() {
                try {
                    // Each call uses a new thread, so prepare() is called once per thread and
                    // gives it a message queue for any code that needs a Looper.
                    Looper.prepare();
                    SMTPTransport transport = null;
                    // Port 587 is the standard SMTP submission port, used with STARTTLS.
                    transport = connectToSmtp("", 587, sender, oauthToken);
                    MimeMessage message = prepareMessage(subject, body, sender, xmlToSubmit, xmlToSubmitPath,
                            htmlToPrint, htmlToPrintPath,pdfToPrint, pdfToPrintPath, to, cc, bcc, formId);
                    // Sends to every TO, CC and BCC address gathered on the message.
                    transport.sendMessage(message, message.getAllRecipients());
                }
                catch (Exception e) {
                    resultSubmit = false;
                    // A failure without a message leaves the error text empty rather than null.
                    errorMessage = e.getMessage() == null ? "" : e.getMessage();
                    Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
                }
                finally {
                    // wake the waiting caller, then run this thread's pending messages and end its looper
                    synchronized (GMailOauthSender.this) {
                        GMailOauthSender.this.notify();
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }
        };

        // The caller holds the monitor while starting the worker, and wait() releases it. The
        // worker's notify can therefore only run after the caller is waiting, so the wake-up
        // cannot be lost.
        synchronized(this) {
            new Thread(sendMail).start();
            try {
                wait();
            } catch (InterruptedException e) {
                // On interrupt the method returns whatever resultSubmit holds at that moment,
                // which is still true if the worker has not yet failed.
                Log.d(this.getClass().toString(), String.valueOf(e.getMessage()));
            }
        }

        return resultSubmit;
    }
    /**
     * Builds the same multipart message as the Gmail API sender: recipients split on ',' or ';',
     * HTML body, and optional XML, HTML and PDF attachments. It also sets the Sender header. It
     * needs session from connectToSmtp.
     */
    private MimeMessage prepareMessage(String subject, String body, String sender, String xmlToSubmit,
                                       String xmlToSubmitPath, String htmlToPrint, String htmlToPrintPath,
                                       String pdfToPrint, String pdfToPrintPath, String to, String cc,
                                       String bcc, String formId) throws Exception
 {
        MimeMessage msg = new MimeMessage(session);

        try {
            msg.setSender(new InternetAddress(sender));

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
            htmlPart.setText(body, "utf-8");
            htmlPart.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
            htmlPart.setHeader("Content-Transfer-Encoding", "quoted-printable");

            multipart.addBodyPart(htmlPart);
            // add attache xml
            if (!xmlToSubmitPath.equals("")) {
                MimeBodyPart attachFileXml = new MimeBodyPart();
                attachFileXml.setFileName(xmlToSubmit);
                FileDataSource ds = new FileDataSource(xmlToSubmitPath);
                attachFileXml.setDataHandler(new DataHandler(ds));
                attachFileXml.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
                attachFileXml.setHeader("Content-Transfer-Encoding", "quoted-printable");
                multipart.addBodyPart(attachFileXml);
            }
            // add attache html
            if (!htmlToPrintPath.equals("")) {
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
                // The millisecond timestamp keeps the intermediate HTML name distinct between
                // calls.
                String pdfHtmlName = pdfToPrint + new Date().getTime() + ".html";
                String pdfFile = ManagerInstances.getInstance(context).GetPdf(pdfHtmlName, pdfToPrintPath, formId, pdfToPrint);
                // An empty result from GetPdf skips the PDF attachment and its copy on disk.
                if (!pdfFile.equals("")) {
                    MimeBodyPart attachFilePdf = new MimeBodyPart();
                    attachFilePdf.setFileName(pdfToPrint + ".pdf");
                    byte[] pdfInBytes = Utils.base64ToBytes(pdfFile);
                    ByteArrayDataSource ds = new ByteArrayDataSource(pdfInBytes);
                    attachFilePdf.setDataHandler(new DataHandler(ds));
                    attachFilePdf.setHeader("Content-Type", "application/pdf");
                    multipart.addBodyPart(attachFilePdf);
                    InputStream fileToWrite = new ByteArrayInputStream(pdfInBytes);
                    // Writes the decoded PDF next to the HTML file by swapping the first match of
                    // the file name in the path.
                    Utils.copyFile(fileToWrite,pdfToPrintPath.replaceFirst("instanceToPrint.html", "instanceToPrint.pdf"));
                }
            }
            // set content
            msg.setContent(multipart);
        } catch (Exception e) { throw e; }

        return msg;
    }

    /**
     * In-memory read-only DataSource for the decoded PDF. It reports a generic binary type unless
     * a type is supplied, and it returns a new stream on each read.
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

        public String getContentType() {
            if (type == null)
                return "application/octet-stream";
            else
                return type;
        }

        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(data);
        }

        public String getName() {
            return "ByteArrayDataSource";
        }

        public OutputStream getOutputStream() throws IOException {
            throw new IOException("Not Supported");
        }
    }

}
