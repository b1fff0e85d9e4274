/*
 * Connects the forms app to OneDrive: it signs in through a login activity, downloads a form by
 * drive path or by share id, and uploads XML, PDF and photo files. Most public transfer methods
 * take this object's monitor and first try their work with the stored client. When
 * getOneDriveClient throws because no client is stored yet, they start the login activity with a
 * callback, and that callback resumes the work once onOneDriveActivityCreated has built a client.
 * The caller then blocks in wait() until an SDK callback or a worker thread calls notify().
 * Results come back through shared fields: contentFile for downloads, srcPhoto and instanceName
 * for extra data, and error for the last failure message.
 */
package ellefen.forms.OneDrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.http.OneDriveServiceException;
import com.onedrive.sdk.logger.LoggerLevel;

import ellefen.forms.OneDriveLogin;
import ellefen.forms.Outbox;
import ellefen.forms.R;
import ellefen.forms.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The monitor of this object is shared by every waiting caller and every notifying worker, so only
 * one blocking transfer can hold it between its start and its wait().
 */
public class OneDriveManager implements OneDriveLoginActivityCreated {
    // The Client object reference.
    private final AtomicReference<IOneDriveClient> mClient = new AtomicReference<>();
    private Context context;
    /**
     * Result slot that download workers write and the waiting caller reads; it is reset to null
     * before each download, so a null return means the content was never read.
     */
    private String contentFile;
    /**
     * Set from the "name" field of the share metadata fetched by processOneDriveItemWithId.
     */
    private String instanceName;
    /**
     * Semicolon-terminated list of web links to uploaded photos; the photo upload appends to it
     * and this class never resets it, so links from earlier calls remain.
     */
    private String srcPhoto = "";
    /**
     * Last failure text written by any callback or worker; it is never cleared here, so after a
     * successful call it may still hold an older message.
     */
    private String error;

    public String getSrcPhoto() {
        return srcPhoto;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getError() {
        return error;
    }

    /**
     * The context supplies the client id resource and starts the login activity.
     */
    public OneDriveManager(Context context) {
        this.context = context;
    }

    /**
     * Builds the client by signing in on the given activity. On success the client is stored
     * before serviceCreated.success runs, because that callback's work calls getOneDriveClient and
     * would throw on an empty reference. The activity is finished on both outcomes.
     */
    @Override
    public void onOneDriveActivityCreated(final Activity activity, final ICallback<Void> serviceCreated) {
        ICallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>() {
            @Override
            public void success(IOneDriveClient oneDriveClient) {
                mClient.set(oneDriveClient);
                serviceCreated.success(null);
                // The Handler binds to the calling thread's Looper, and posting defers finish()
                // until the current callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }

            @Override
            public void failure(ClientException e) {
                serviceCreated.failure(e);
                // The failure handlers reached through serviceCreated also set error, so the
                // message written here is the one that remains.
                error = e.getMessage();
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        };

        final OneDriveClient.Builder clientBuilder = new OneDriveClient.Builder();
        // The login UI is hosted on the given activity, and the outcome arrives through the
        // callback above.
        clientBuilder.fromConfig(createConfig())
                .loginAndBuildClient(activity, callback);
    }

    /**
     * Builds an SDK config whose authenticator reads the client id from app resources and asks for
     * the scopes listed below, with SDK logging set to debug.
     */
    private IClientConfig createConfig() {
        final IClientConfig config = DefaultClientConfig.createWithAuthenticator(
                new MSAAuthenticator() {

                    @Override
                    public String getClientId() {
                        return context.getString(R.string.oneDriveClientId);
                    }

                    @Override
                    public String[] getScopes() {
                        // Read/write drive access, app-folder access, and offline access for
                        // keeping the session.
                        return new String[]{"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};
                    }
                });

        config.getLogger().setLoggingLevel(LoggerLevel.Debug);

        return config;
    }

    /**
     * Throwing UnsupportedOperationException is the signal callers catch to start a login, so the
     * exception type must stay the same.
     */
    private synchronized IOneDriveClient getOneDriveClient() {
        if (mClient.get() == null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return mClient.get();
    }

    /**
     * Stores this manager and the resume callback in static fields of OneDriveLogin, then starts
     * that activity. Both fields must be set before the start, because the activity is what
     * reaches onOneDriveActivityCreated.
     */
    private synchronized void createOneDriveClient(final ICallback<Void> serviceCreated) {
        OneDriveLogin.oneDriveLoginActivityCreated = this;
        OneDriveLogin.serviceCreated = serviceCreated;

        Intent intent = new Intent(context , OneDriveLogin.class);
        context.startActivity(intent);
    }

    /**
     * Blocks the caller until a notify() arrives, then returns contentFile as it stands at that
     * moment: the file's content, or null when the download failed.
     */
    public String downloadOneDriveInstanceWithFilePath(final String filePath) throws IOException {
        // Success runs the two-step path lookup with the now-available client. Failure, which
        // arrives from a failed login, records the message and wakes the waiting caller.
        ICallback<Void> callback = new DefaultCallback<Void>() {

            @Override
            public void success(Void aVoid) {
                processOneDriveItemWithFilePath(getOneDriveClient(), filePath);
            }

            @Override
            public void failure(ClientException e) {
                error = e.getMessage();

                synchronized (OneDriveManager.this) {
                    OneDriveManager.this.notify();
                }
            }
        };

        // The monitor is held from the reset through to wait(), and a notify from another thread
        // needs that monitor, so a worker cannot notify before this thread is waiting.
        synchronized (this){
            contentFile = null;
            try {
                // A direct call works when a client is already stored; otherwise getOneDriveClient
                // throws and the same callback is handed to the login flow.
                callback.success(null);
            } catch (UnsupportedOperationException e) {
                createOneDriveClient(callback);
            }

            try {
                // An interrupt ends the wait early, and whatever contentFile holds at that moment,
                // possibly still null, is returned.
                wait();
            } catch (InterruptedException ignored) {
            }

            return contentFile;
        }
    }

    /**
     * Needs no signed-in client: the share is read over plain HTTP on a worker thread, which also
     * sets instanceName and notifies when done.
     */
    public String downloadOneDriveInstanceWithId(String oneDriveFileId) throws IOException {

            synchronized (this) {
                contentFile = null;
                processOneDriveItemWithId(oneDriveFileId);
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }

                return contentFile;
            }
    }

    /**
     * Fetches the drive root item, resolves filePath relative to the root's id, and then downloads
     * that item's content. Every branch, success or failure, ends in a notify, so the waiting
     * caller always wakes.
     */
    private void processOneDriveItemWithFilePath(final IOneDriveClient oneDriveClient, final String filePath) {
        final ICallback<Item> itemCallback = new DefaultCallback<Item>() {
            @Override
            public void success(final Item item) {
                // The synchronous get() below blocks, so it runs on a fresh thread rather than on
                // the thread delivering this callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InputStream inputStream = oneDriveClient
                                .getDrive()
                                .getItems(item.id)
                                .getContent()
                                .buildRequest()
                                .get();

                        try {
                            // Reads the whole stream into a UTF-8 string
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                            ByteArrayOutputStream result = new ByteArrayOutputStream();

                            // Every byte is collected before decoding, so a multi-byte UTF-8
                            // character is never split between reads.
                            int byteToRead = bufferedInputStream.read();
                            while (byteToRead != -1) {
                                result.write((byte) byteToRead);
                                byteToRead = bufferedInputStream.read();
                            }
                            // contentFile is only set here; any exception leaves it null and
                            // records the message instead.
                            contentFile = result.toString("UTF-8");
                        } catch (Exception e) {
                            error = e.getMessage();
                        } finally {
                            try {
                                inputStream.close();
                            } catch (IOException ignored) {
                            }
                            // Notifying in finally wakes the caller whether the read succeeded or
                            // threw.
                            synchronized (OneDriveManager.this) {
                                OneDriveManager.this.notify();
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void failure(ClientException e) {
                error = e.getMessage();

                synchronized (OneDriveManager.this) {
                    OneDriveManager.this.notify();
                }
            }
        };

        // gets item with a needed filePath.
        oneDriveClient
                .getDrive()
                .getItems("root")
                .buildRequest()
                .get(new ICallback<Item>() {
                    @Override
                    public void success(Item item) {
                        oneDriveClient
                                .getDrive()
                                .getItems(item.id)
                                .getItemWithPath(filePath)
                                .buildRequest()
                                .get(itemCallback);
                    }

                    @Override
                    public void failure(ClientException e) {
                        error = e.getMessage();

                        synchronized (OneDriveManager.this) {
                            OneDriveManager.this.notify();
                        }
                    }
                });
    }

    /**
     * Looks up the target folder by id, then on a worker thread reads the local file and PUTs it
     * as the folder child named draftName plus fileExtension. For example, "Report" and ".xml"
     * give the child "Report.xml".
     */
    private void  processUploadOneDriveItemId(final IOneDriveClient oneDriveClient,
                                            final String oneDriveFolderId,
                                            final String filePath,
                                            final String draftName,
                                            final String fileExtension) {
        final ICallback<Item> callback = new DefaultCallback<Item>() {
            @Override
            public void success(final Item rootItem) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileInputStream f = new FileInputStream(filePath);
                            // The whole file is loaded into memory, using available() as its size.
                            int size = f.available();
                            byte[] bytes = new byte[size];
                            f.read(bytes, 0, size);
                            f.close();

                            oneDriveClient
                                    .getDrive()
                                    .getItems(rootItem.id)
                                    .getChildren()
                                    .byId(draftName+fileExtension)
                                    .getContent()
                                    .buildRequest()
                                    .put(bytes);
                        } catch (Exception e){
                            error = e.getMessage();
                        } finally {
                            synchronized (OneDriveManager.this) {
                                OneDriveManager.this.notify();
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void failure(ClientException e) {
                // Service errors are reported by their service error code; other client errors are
                // reported by their message.
                if (e instanceof OneDriveServiceException)
                    error = ((OneDriveServiceException)e).getServiceError().code;
                else
                    error = e.getMessage();

                synchronized (OneDriveManager.this) {
                    OneDriveManager.this.notify();
                }
            }
        };

        // Get the target folder item
        oneDriveClient
                .getDrive()
                .getItems(oneDriveFolderId)
                .buildRequest()
                .get(callback);
    }

    private void processOneDriveItemWithId(final String oneDriveShareId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpGet httpGet = new HttpGet("https://api.onedrive.com/v1.0/shares/" + oneDriveShareId + "/driveitem");

                    HttpResponse response = httpClient.execute(httpGet);
                    HttpEntity getEntity = response.getEntity();

                    if(response.getStatusLine().getStatusCode() == 200) {
                        // new String(byte[]) decodes with the platform default charset, which is
                        // UTF-8 on Android.
                        String body = new String(EntityUtils.toByteArray(response.getEntity()));
                        // Releases the first response's entity before the same client sends the
                        // second request.
                        getEntity.consumeContent();
                        JSONObject jsonObject = new JSONObject(body);
                        String downloadUrl = jsonObject.getString("@content.downloadUrl");
                        instanceName = jsonObject.getString("name");
                        httpGet = new HttpGet(downloadUrl);
                        response = httpClient.execute(httpGet);
                        getEntity = response.getEntity();

                        if (response.getStatusLine().getStatusCode() == 200){
                            contentFile = new String(EntityUtils.toByteArray(response.getEntity()));
                            getEntity.consumeContent();
                        } else {
                            error = response.getStatusLine().getReasonPhrase();
                            Log.i(this.getClass().toString(), "processOneDriveItemWithId returns " + response.getStatusLine().getReasonPhrase());
                        }
                    } else {
                        error = response.getStatusLine().getReasonPhrase();
                        Log.i(this.getClass().toString(), "processOneDriveItemWithId returns " + response.getStatusLine().getReasonPhrase());
                    }
                } catch (Exception e) {
                    Log.i(this.getClass().toString(), String.valueOf(e.getMessage()));
                    error = e.getMessage();
                } finally {
                    // Runs on every path: it closes the client's connections and wakes the waiting
                    // caller.
                    httpClient.getConnectionManager().shutdown();
                    synchronized (OneDriveManager.this) {
                        OneDriveManager.this.notify();
                    }
                }
            }
        }).start();
    }

    /**
     * Uploads the XML and, when pdfFilePath is not null, the PDF, both named draftName plus
     * extension. Each upload notifies when done; the PDF upload starts after the XML one has
     * notified and is waited for in turn.
     */
    public void uploadOneDriveInstanceById(
            final String oneDriveFolderId,
            final String filePath,
            final String pdfFilePath,
            final String draftName) throws IOException {
        // Success starts the XML upload only; the PDF step below runs after that upload has
        // notified.
        ICallback<Void> callback = new DefaultCallback<Void>() {

            @Override
            public void success(Void aVoid) {
                processUploadOneDriveItemId(getOneDriveClient(), oneDriveFolderId, filePath, draftName, ".xml");
            }

            @Override
            public void failure(ClientException e) {
                error = e.getMessage();

                synchronized (OneDriveManager.this) {
                    OneDriveManager.this.notify();
                }
            }
        };

        synchronized (this) {
            try {
                callback.success(null);
            } catch (UnsupportedOperationException e) {
                createOneDriveClient(callback);
            }

            try {
                wait();
                // A failed login leaves mClient null, so the PDF is skipped instead of letting
                // getOneDriveClient throw. If the XML upload itself failed but a client exists,
                // the PDF is still attempted.
                if (pdfFilePath != null && mClient.get() != null) {
                    processUploadOneDriveItemId(getOneDriveClient(), oneDriveFolderId, pdfFilePath, draftName, ".pdf");
                    wait();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * PUTs the file's bytes straight to the shares endpoint over HttpURLConnection, authorised
     * with the SDK's current access token. For example, draftName "Form 1" with ".xml" gives the
     * path root:/Form%201.xml:/content under the share.
     */
    private void  processUploadOneDriveItemByShareId(
            final IOneDriveClient oneDriveClient,
            final String oneDriveShareId,
            final String filePath,
            final String draftName,
            final String fileExtention) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    FileInputStream f = new FileInputStream(filePath);
                    int size = f.available();
                    byte[] bytes = new byte[size];
                    f.read(bytes, 0, size);
                    f.close();

                    URL url = new URL(String.format("https://api.onedrive.com/v1.0/shares/%s/root:/%s%s:/content",
                            oneDriveShareId, Uri.encode(draftName), fileExtention));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("PUT");
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    // The token is read from the authenticator's account info at request time, so
                    // this needs a signed-in client.
                    conn.setRequestProperty("Authorization", "bearer " + oneDriveClient.getAuthenticator().getAccountInfo().getAccessToken());

                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.write( bytes, 0, bytes.length );
                    out.flush();

                    // A 4xx or 5xx status makes getInputStream throw, and the catch below records
                    // that as error.
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null)
                    {
                        result.append( line ).append( '\r' );
                    }
                    conn.disconnect();
                } catch (Exception e){
                    error = e.getMessage();
                } finally {
                    // Disconnecting here covers the exception path as well, where the disconnect
                    // inside the try is never reached.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    synchronized (OneDriveManager.this) {
                        OneDriveManager.this.notify();
                    }
                }
            }
        }).start();
    }

    /**
     * Same flow as uploadOneDriveInstanceById, but both files go through the shares path, with
     * oneDriveFolderId passed in as the share id.
     */
    public void uploadOneDriveInstanceByShareId(
            final String oneDriveFolderId,
            final String filePath,
            final String pdfFilePath,
            final String draftName) throws IOException {
        ICallback<Void> callback = new DefaultCallback<Void>() {

            @Override
            public void success(Void aVoid) {
                processUploadOneDriveItemByShareId(getOneDriveClient(), oneDriveFolderId, filePath, draftName, ".xml");
            }

            @Override
            public void failure(ClientException e) {
                error = e.getMessage();

                synchronized (OneDriveManager.this) {
                    OneDriveManager.this.notify();
                }
            }
        };

        synchronized (this) {
            try {
                callback.success(null);
            } catch (UnsupportedOperationException e) {
                createOneDriveClient(callback);
            }

            try {
                wait();
                if (pdfFilePath != null && mClient.get() != null) {
                    processUploadOneDriveItemByShareId(getOneDriveClient(), oneDriveFolderId, pdfFilePath, draftName, ".pdf");
                    wait();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * On one worker thread, uploads each ";"-separated file to the share, named by its caption,
     * appends a link built from the returned item id to srcPhoto, and then compresses the local
     * file. The first exception stops the loop, so later files are not uploaded.
     */
    private void processUploadOneDrivePhoto(
            final IOneDriveClient oneDriveClient,
            final String oneDriveFolderId,
            final SubmitPhotosInfo submitPhotosInfo,
            final String pathToForm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String[] srcFiles = submitPhotosInfo.getSrcFiles().split(";");
                    // Captions are matched to files by index, so fewer captions than files makes
                    // captions[i] throw, and the catch ends the loop.
                    String[] captions = submitPhotosInfo.getCaptions().split(";");
                    for (int i = 0; i < srcFiles.length; i++) {
                        FileInputStream f = new FileInputStream(pathToForm + "/" + srcFiles[i]);
                        int size = f.available();
                        byte[] bytes = new byte[size];
                        f.read(bytes, 0, size);
                        f.close();

                        URL url = new URL(String.format("https://api.onedrive.com/v1.0/shares/%s/root:/%s:/content",
                                oneDriveFolderId,
                                Uri.encode(captions[i].trim() + srcFiles[i].substring(srcFiles[i].lastIndexOf(".")))));
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setDoOutput(true);
                        conn.setRequestMethod("PUT");
                        conn.setRequestProperty("Content-Type", "application/octet-stream");
                        conn.setRequestProperty("Authorization", "bearer " + oneDriveClient.getAuthenticator().getAccountInfo().getAccessToken());

                        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                        out.write( bytes, 0, bytes.length );
                        out.flush();

                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null)
                        {
                            result.append( line ).append( '\r' );
                        }
                        conn.disconnect();

                        JSONObject json = new JSONObject(result.toString());
                        // Each entry ends with ";", so two uploads give "...?id=X;...?id=Y;".
                        srcPhoto += "https://onedrive.live.com/?id=" + json.getString("id") + ";";
                        String srcFile = srcFiles[i];
                        // For a video entry the local .png counterpart is compressed:
                        // "video_b.mp4" becomes "b.png".
                        if (srcFile.startsWith("video_")) {
                            srcFile = srcFile
                                    .replace("video_", "")
                                    .replace(srcFiles[i].substring(srcFiles[i].lastIndexOf(".") + 1), "png");
                        }
                        // Compression runs only after this file's upload has finished.
                        Utils.compressImage(pathToForm + "/" + srcFile);
                    }
                } catch (Exception e){
                    error = e.getMessage();
                    synchronized (OneDriveManager.this) {
                        OneDriveManager.this.notify();
                    }
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    synchronized (OneDriveManager.this) {
                        OneDriveManager.this.notify();
                    }
                }
            }
        }).start();
    }

    /**
     * Same login-or-run pattern as the other uploads, with a single wait, because all photos
     * upload on one worker thread that notifies at its end.
     */
    public void uploadPhotos(
            final String oneDriveFolderId,
            final SubmitPhotosInfo submitPhotosInfo,
            final String pathToForm) throws IOException {
        ICallback<Void> callback = new DefaultCallback<Void>() {

            @Override
            public void success(Void aVoid) {
                processUploadOneDrivePhoto(getOneDriveClient(), oneDriveFolderId, submitPhotosInfo, pathToForm);
            }

            @Override
            public void failure(ClientException e) {
                error = e.getMessage();

                synchronized (OneDriveManager.this) {
                    OneDriveManager.this.notify();
                }
            }
        };

        synchronized (this) {
            try {
                callback.success(null);
            } catch (UnsupportedOperationException e) {
                createOneDriveClient(callback);
            }

            try {
                wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Runs on a new thread. With a stored client it signs out at once; with none it first starts
     * the login activity and signs out in that login's success callback. Failures are ignored.
     */
    public void logout(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ICallback<Void> callback = new DefaultCallback<Void>() {

                    @Override
                    public void success(Void aVoid) {
                        getOneDriveClient().getAuthenticator().logout();
                    }

                    @Override
                    public void failure(ClientException e) { }
                };

                try {
                    getOneDriveClient().getAuthenticator().logout();
                } catch (UnsupportedOperationException e) {
                    createOneDriveClient(callback);
                }
            }
        }).start();
    }

    /**
     * Signs out any current client and starts a login. When that login succeeds, it signs out
     * again and starts a second login, and only that second success calls
     * afterSwitchCredentials.onSuccess. Failures at either login are ignored, so the listener is
     * then never called.
     */
    public void switchCredentials(final Outbox.AfterSwitchCredentials afterSwitchCredentials){
        ICallback<Void> callback = new DefaultCallback<Void>() {

            @Override
            public void success(Void aVoid) {
                getOneDriveClient().getAuthenticator().logout();
                ICallback<Void> callback = new DefaultCallback<Void>() {

                    @Override
                    public void success(Void aVoid) {
                        afterSwitchCredentials.onSuccess();
                    }

                    @Override
                    public void failure(ClientException e) { }
                };
                createOneDriveClient(callback);
            }

            @Override
            public void failure(ClientException e) { }
        };

        try {
            getOneDriveClient().getAuthenticator().logout();
            createOneDriveClient(callback);
        } catch (UnsupportedOperationException e) {
            createOneDriveClient(callback);
        }
    }

    /**
     * Holds two parallel ";"-separated lists: local file names relative to the form folder, and
     * captions used as upload names.
     */
    public static class SubmitPhotosInfo {
        private String srcFiles;
        private String captions;

        public String getSrcFiles() {
            return srcFiles;
        }

        public void setSrcFiles(String srcFiles) {
            this.srcFiles = srcFiles;
        }

        public String getCaptions() {
            return captions;
        }

        public void setCaptions(String captions) {
            this.captions = captions;
        }

        public SubmitPhotosInfo(String srcFiles, String captions) {
            this.srcFiles = srcFiles;
            this.captions = captions;
        }
    }
}
