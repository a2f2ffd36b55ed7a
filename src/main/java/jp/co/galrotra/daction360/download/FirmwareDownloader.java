/*
 * Downloads a URL into a destination file on a background thread. Back on the UI thread, it unzips
 * that archive beside itself and reports the outcome through Callback. doInBackground opens the
 * connection, copies bytes while counting them for getProgress, and closes the streams. Its
 * boolean result drives onPostExecute, which extracts, notifies the listener and deletes the
 * archive. The stream fields are shared by openConnection, the copy loop and closeStreams.
 */
package jp.co.galrotra.daction360.download;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.galrotra.daction360.util.device.AppLog;

public class FirmwareDownloader extends AsyncTask<String, Void, Boolean> {

    public static interface Callback {
        void onFailure();
        void onSuccess();
    }

    /**
     * Extracts each entry into the folder that holds the zip. It returns the written paths in
     * entry order, or null on any IOException. An archive with no entries gives an empty list,
     * which callers treat as success.
     */
    public static List<String> unzip(String zipFilePath) {
        List<String> unzipFilePaths = new ArrayList<>();
        ZipInputStream zipStream = null;
        try {
            zipStream = new ZipInputStream(new FileInputStream(zipFilePath));
            String[] strSplit = zipFilePath.split("\\/");
            String unzipFolder = zipFilePath.replace("/" + strSplit[strSplit.length-1], "") ;
            ZipEntry zipEntry = null;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                // Only the last name component of an entry is kept, so "dir/fw.bin" is written as
                // fw.bin directly in the folder. Entries with the same name in different
                // directories overwrite each other.
                File zipEntryFile = new File(zipEntry.getName());

                final File destFile = new File(unzipFolder, zipEntryFile.getName());
                if( destFile.exists()) {
                    boolean result = destFile.delete();
                    if( result ){
                        Log.d("FirmwareFileDownloader", destFile.getAbsolutePath()+" is deleted." );
                    }
                }
                FileOutputStream outputStream = new FileOutputStream(unzipFolder+"/"+zipEntryFile.getName());
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                unzipFilePaths.add(unzipFolder+"/"+zipEntryFile.getName());
                int size;
                byte[] buffer = new byte[1024 * 10];
                try {
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so this loop copies exactly one entry.
                    while ((size = zipStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, size);
                    }
                    zipStream.closeEntry();
                } finally {
                    bufferedOutputStream.close();
                }
            }
            return unzipFilePaths;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final String tag = FirmwareDownloader.class.getSimpleName();

    /**
     * contentLength comes from the response and is -1 when the length is unknown. downloadedBytes
     * grows with each chunk, and getProgress divides the two.
     */
    private int contentLength = 0;
    private int downloadedBytes = 0;
    private byte[] buffer = new byte[1024 * 10];

    private URL url;
    private URLConnection connection;
    private InputStream inputStream;
    private BufferedInputStream bufferedInput;

    private FileOutputStream outputStream;

    private String sourceUrl;
    private File destFile;
    private Callback listener;

    public FirmwareDownloader(final Activity activity, final String sourceUrl, final File destFile, final Callback listener) {
        this.sourceUrl = sourceUrl;
        this.destFile = destFile;
        this.listener = listener;
    }

    /* closes the stream */
    private void closeStreams() throws IOException {
        // Output is flushed and closed before input. Each field is then set to null, so a second
        // call skips it. Closing bufferedInput also closes the wrapped connection stream.
        if (outputStream != null) {
            outputStream.flush();
            outputStream.close();
            outputStream = null;
        }

        if (bufferedInput != null) {
            bufferedInput.close();
            bufferedInput = null;
        }
    }

    private void closeStreamsQuietly() {
        try {
            closeStreams();
        } catch (IOException ex) {
            AppLog.info(tag, "CloseError:" + ex);
        }
    }

    /* open a connection */
    private void openConnection() throws IOException {
        url = new URL(sourceUrl);
        connection = url.openConnection();
        // A blocking read that stalls for 5 s throws SocketTimeoutException, which the copy loop
        // treats as an IOException failure. Connecting may take up to 60 s.
        connection.setReadTimeout(5000);
        connection.setConnectTimeout(60000);
        inputStream = connection.getInputStream();
        bufferedInput = new BufferedInputStream(inputStream, 1024 * 10);
        outputStream = new FileOutputStream(destFile);
        contentLength = connection.getContentLength();
        downloadedBytes = 0;
    }

    /**
     * For 5,000 of 20,000 bytes this gives 5000*100L/20000 = 25. The long multiply avoids int
     * overflow once more than about 21 MB has arrived. A length of -1 or 0 reports 0.
     */
    public int getProgress()  {
        return (contentLength <= 0) ? 0 : (int) Math.floor(downloadedBytes * 100L / contentLength);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... params) {

        try {
            openConnection();
        } catch (IOException ex) {
            AppLog.info(tag, "ConnectError:" +  ex.toString());
            closeStreamsQuietly();
            return false;
        }

        if (isCancelled()) {
            closeStreamsQuietly();
            cancel(true);
            return false;
        }

        if (bufferedInput != null) {
            int len = 0;
            try {
                while ((len = bufferedInput.read(buffer)) != -1) {
                    if (outputStream != null)
                        outputStream.write(buffer, 0, len);

                    downloadedBytes += len;

                    // Each chunk is written and counted before this check, so at most one 10 KiB
                    // chunk follows a cancel. AsyncTask delivers a cancelled task's result to
                    // onCancelled, not onPostExecute.
                    if (isCancelled()) {
                        break;
                    }
                }

            } catch (IOException ex) {
                AppLog.info(tag, ex + "");
                closeStreamsQuietly();
                cancel(true);
                return false;
            }

            try {
                closeStreams();
            } catch (IOException ex) {
                AppLog.info(tag, "CloseError:" + ex);
                cancel(true);
                return false;
            }
            AppLog.info(tag, "didDownload");
            // download with success
            return true;
        }
        AppLog.info(tag, "bufferedInputStream == null");
        try {
            closeStreams();
        } catch (IOException ex) {
            AppLog.info(tag, "CloseError:" + ex);
            cancel(true);
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        AppLog.info(tag, "onProgressUpdate: " + values + " [" + getProgress() + " %]");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            final List<String> unzipFiles = unzip(destFile.getAbsolutePath());
            if (unzipFiles != null) {
                for (final String unzipFile : unzipFiles) {
                    AppLog.info(tag, "unzipFile: "+unzipFile);
                }
                if( listener != null )
                    listener.onSuccess();
            } else {
                if( listener != null )
                    listener.onFailure();
            }
            // After a successful download the archive is deleted whether or not extraction worked,
            // and only after the listener has been called.
            final String destPath = destFile.getAbsolutePath();
            if (destFile.delete()) {
                AppLog.info(tag, "Delete: "+destPath);
            } else {
                AppLog.info(tag, "Failed delete: "+destPath);
            }
        } else {
            if( listener != null )
                listener.onFailure();
        }
    }
}
