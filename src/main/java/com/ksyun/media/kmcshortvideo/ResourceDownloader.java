/*
 * Downloads one URL over HttpURLConnection on an AsyncTask into the app's external cache directory
 * and reports progress, success or failure to a DownloadListener. setUrl, and optionally
 * setFileName in either order, fixes filePath before download is called. The background task
 * writes to filePath plus ".tmp"; on success the main thread renames that file to filePath, and on
 * failure it deletes it. contentLength and tempPath are fields written by the background thread
 * and read by the callbacks on the main thread.
 */
package com.ksyun.media.kmcshortvideo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResourceDownloader {
    private Context context = null;
    private String url = null;
    private DownloadListener listener = null;
    /**
     * Set from the response headers during a download; -1 when the server sends no length.
     */
    private int contentLength = 0;
    private static final String TEMP_SUFFIX = ".tmp";
    private String tempPath = null;
    private String fileName = null;
    private String filePath = null;
    private int readTimeout = 0;
    private int connectTimeout = 0;
    private static final int EXTENSION_LENGTH = 8;

    public ResourceDownloader(Context context) {
        this.context = context;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public void setFileName(String filename) {
        fileName = filename;
        if (fileName != null && url != null) {
            try {
                // With no URL set yet, filePath stays unset and setUrl later builds it from this
                // name.
                filePath = context.getExternalCacheDir().getCanonicalPath() + "/" + fileName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setUrl(String url) {
        this.url = url;
        // A name set earlier through setFileName takes precedence over the one taken from the URL.
        if (fileName == null) {
            fileName = resolveFileName(url);
        }
        if (fileName != null && this.url != null) {
            try {
                filePath = context.getExternalCacheDir().getCanonicalPath() + "/" + fileName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call starts a new task on the URL current at that moment and replaces the listener that
     * every running task reports to.
     */
    public void download(DownloadListener listener) {
        this.listener = listener;
        DownloadTask task = new DownloadTask(context);
        task.execute(url);
    }

    public String getFilePath() {
        return filePath;
    }

    public int getContentLength() {
        return contentLength;
    }

    public interface DownloadListener {
        void onSuccess(String path);

        void onFailure(int code, String msg);

        void onProgress(float value, int total);
    }

    private String resolveFileName(String url) {
        if (fileName != null) {
            return fileName;
        } else {
            return extractFileName(url);
        }
    }

    // Takes the last path segment when it ends with an extension of at most EXTENSION_LENGTH chars,
    // else null: the download then has no file path and fails
    private String extractFileName(String url) {
        String filename = null;
        int pos1 = url.lastIndexOf('.');
        int pos2 = url.lastIndexOf('/');
        if (pos1 != -1 && pos1 > pos2) {
            pos2 += 1;
            // For "x/a.zip" the dot is at 3 and the slash at 1; 3+10=13 exceeds the length 7, so
            // the name is the substring from index 2, "a.zip".
            pos1 += 2 + EXTENSION_LENGTH;
            if (pos1 <= url.length()) {
                filename = null;
            } else {
                filename = url.substring(pos2, url.length());
            }
        }
        return filename;
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            notifyResult(result);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            return downloadFile(sUrl);
        }

        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            if (listener != null) {
                // progress[0] is a percentage from 0 to 100, passed as a float alongside the byte
                // total.
                listener.onProgress(progress[0], contentLength);
            }
        }

        protected void notifyResult(String result) {
            // A non-null result is an error message and always maps to code 1; null means the body
            // was fully written. The temp-file delete and rename run only when a listener is set.
            if (result != null) {
                if (listener != null) {
                    listener.onFailure(1, result);
                    deleteTempFile();
                }
            } else {
                if (listener != null) {
                    renameTempFile();
                    listener.onSuccess(getFilePath());
                }
            }
        }

        protected String downloadFile(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            // filePath is null when no file name could be taken from the URL, so the task fails
            // before any network use.
            if (filePath == null) {
                return "no file name in " + sUrl[0];
            }
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                if (connectTimeout > 0) {
                    connection.setConnectTimeout(connectTimeout);
                }
                if (readTimeout > 0) {
                    connection.setReadTimeout(readTimeout);
                }
                connection.connect();
                // Any status other than 200 fails, including other 2xx codes.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                contentLength = connection.getContentLength();
                input = connection.getInputStream();
                tempPath = filePath + TEMP_SUFFIX;
                output = new FileOutputStream(tempPath);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // A cancelled task returns without reporting, because AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // Progress is published only when the length is known: 2048 of 8192 bytes
                    // gives 2048*100/8192 = 25.
                    if (contentLength > 0) {
                        publishProgress((int) (total * 100 / contentLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a failed file open or a network error mid-stream,
                // becomes the failure message.
                return e.toString();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                // The streams are closed before the connection is released; a failure while
                // closing is ignored and does not change the result.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reaching this point means success, and onPostExecute then moves the temp file into
            // place.
            return null;
        }
    }

    private void deleteTempFile() {
        // tempPath stays null until the first 200 response, so a failure before that deletes
        // nothing.
        if (tempPath != null) {
            File file = new File(tempPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void renameTempFile() {
        if (tempPath != null) {
            File file = new File(tempPath);
            // The temp file is renamed to the final path, replacing the ".tmp" name the download
            // was written under.
            File dest = new File(filePath);
            if (file.exists()) {
                file.renameTo(dest);
            }
        }
    }

    private boolean isTempFile(File file) {
        return file.getName().endsWith(TEMP_SUFFIX);
    }
}
