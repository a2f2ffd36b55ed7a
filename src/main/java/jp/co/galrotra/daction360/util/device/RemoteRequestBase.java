package jp.co.galrotra.daction360.util.device;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.galrotra.daction360.App;

/**
 * Base of the camera's HTTP client. Each request runs on a background thread, so a download and
 * an AbortDownload can run at the same time. Results reach the ResponseListener on the main
 * thread: XML replies through onResponse, file bodies through onStart, onProgress, onData and
 * onComplete. The SentListener is told of each request on the caller's thread before it goes out.
 */
public abstract class RemoteRequestBase {
    private static final String TAG = "RemoteRequestBase";
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface SentListener {
        void onSent(String request);
    }

    public interface ResponseListener {
        void onStart(String key);

        /** progress is the number of bytes moved since the previous call. */
        void onProgress(String key, double progress);

        void onComplete(String key);

        void onError(Exception error);

        /** value is the temporary file holding the body, or null when the transfer broke off. */
        void onData(String key, String value);

        void onResponse(XmlResponseParser.Response response);

        /** An upload that the camera refused. */
        default void onFailure(String failure) {
        }

        default void onCancel(String key) {
        }
    }

    private final ResponseListener listener;
    private SentListener sentListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RemoteRequestBase(ResponseListener listener) {
        this.listener = listener;
    }

    public abstract String getHost();

    public void setSentListener(SentListener listener) {
        sentListener = listener;
    }

    /**
     * GETs the url and hands the parsed XML reply to onResponse. A new parser is made for every
     * reply, since one parser keeps adding into the same Response.
     */
    protected boolean requestXml(final String url) {
        notifySent(url);
        executor.execute(() -> {
            try {
                HttpURLConnection connection = open(url);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    InputStream in = connection.getInputStream();
                    copy(in, body, null);
                } finally {
                    connection.disconnect();
                }
                final XmlResponseParser.Response response = new XmlResponseParser().parse(body.toString("UTF-8"));
                handler.post(() -> listener.onResponse(response));
            } catch (Exception e) {
                postError(e);
            }
        });
        return true;
    }

    /**
     * GETs a file body into a temporary file in the cache folder. The key is the camera path
     * named by "data=". A failure before the body starts goes to onError; a body that breaks off,
     * as after AbortDownload, gives onData with a null path.
     */
    protected boolean fetchData(final String url) {
        String data = url.substring(url.indexOf("data=") + 5);
        final String key = data.contains("&") ? data.substring(0, data.indexOf("&")) : data;
        notifySent(url);
        executor.execute(() -> {
            HttpURLConnection connection;
            InputStream in;
            try {
                connection = open(url);
                in = connection.getInputStream();
            } catch (Exception e) {
                postError(e);
                return;
            }
            handler.post(() -> listener.onStart(key));
            File temp = null;
            try {
                temp = File.createTempFile("data", null, App.getAppContext().getCacheDir());
                OutputStream out = new FileOutputStream(temp);
                try {
                    copy(in, out, key);
                } finally {
                    out.close();
                    connection.disconnect();
                }
                // A body shorter than its announced length broke off on the way.
                if (temp.length() < connection.getContentLengthLong()) throw new IOException("body broken off");
                final String path = temp.getAbsolutePath();
                handler.post(() -> {
                    listener.onData(key, path);
                    listener.onComplete(key);
                });
            } catch (IOException e) {
                AppLog.error(TAG, "fetchData: " + key + ": " + e);
                if (temp != null) temp.delete();
                handler.post(() -> listener.onData(key, null));
            }
        });
        return true;
    }

    /**
     * POSTs the file at localPath as the request body. A 200 reply gives onComplete, any other
     * status onFailure.
     */
    protected boolean uploadFile(final String url, final String localPath) {
        notifySent(url);
        executor.execute(() -> {
            try {
                File file = new File(localPath);
                InputStream in = new FileInputStream(file);
                HttpURLConnection connection;
                OutputStream out;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(60000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setFixedLengthStreamingMode(file.length());
                    out = connection.getOutputStream();
                } catch (Exception e) {
                    in.close();
                    throw e;
                }
                try {
                    copy(in, out, url);
                } finally {
                    in.close();
                    out.close();
                }
                final int code = connection.getResponseCode();
                connection.disconnect();
                if (code == HttpURLConnection.HTTP_OK) {
                    handler.post(() -> listener.onComplete(url));
                } else {
                    handler.post(() -> listener.onFailure("HTTP Status Code = " + code));
                }
            } catch (Exception e) {
                postError(e);
            }
        });
        return true;
    }

    private void notifySent(String url) {
        if (sentListener != null) sentListener.onSent(url);
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP Status Code = " + code);
        }
        return connection;
    }

    /**
     * Copies in to out; with a key, each chunk is reported through onProgress.
     */
    private void copy(InputStream in, OutputStream out, final String key) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
            if (key != null) {
                final int chunk = length;
                handler.post(() -> listener.onProgress(key, chunk));
            }
        }
        in.close();
    }

    /**
     * Callers tell a camera that does not answer by the text "failed to connect to /<host>", as
     * the platform's client words a refused connection; the message keeps the URL out, since
     * callers also route errors by command names.
     */
    private void postError(Exception e) {
        final Exception error = (e instanceof ConnectException)
            ? new ConnectException("failed to connect to /" + getHost() + " (" + e.getMessage() + ")") : e;
        AppLog.error(TAG, "request failed: " + error);
        handler.post(() -> listener.onError(error));
    }
}
