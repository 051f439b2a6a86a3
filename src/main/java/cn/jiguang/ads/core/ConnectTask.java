/*
 * Meant to run once on a worker thread. It opens the URL asking for a range from byte 0 and calls
 * the listener exactly once: success reports whether a 206 came back, along with the length, and
 * failure passes the exception's message. running is true from construction until just before the
 * listener is called.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for a download's size and whether it serves ranges.
 */
public class ConnectTask implements Runnable {

    public interface ConnectListener {
        void onConnectSuccess(boolean supportBrokenPoint, int contentLength);

        void onConnectFailed(String errorPrint);
    }

    public final Context context;
    public final String url;
    public final ConnectListener listener;
    public volatile boolean running;
    /**
     * Checked only once, right after the response code arrives; a cancel set after that point is
     * not noticed.
     */
    public volatile boolean canceled;

    public ConnectTask(Context context, String url, ConnectListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
        this.running = true;
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        canceled = true;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A server that ignores ranges answers 200, and one that serves them answers 206, so
            // this one request also tells whether ranges work.
            connection.setRequestProperty("Range", "bytes=0-");
            int code = connection.getResponseCode();
            if (canceled) {
                throw new IllegalStateException("canceled");
            }
            if (code != 200 && code != 206) {
                throw new IllegalStateException("response code " + code);
            }
            // Is -1 when the server sends no length, and is then passed on as -1.
            long length = connection.getContentLengthLong();
            running = false;
            // With the example server, a 262144-byte file that is not in rangeRefused answers 206
            // from byte 0, giving (true, 262144).
            listener.onConnectSuccess(code == 206, (int) length);
        } catch (Throwable e) {
            // Catches every Throwable, including one thrown by onConnectSuccess itself, so a
            // throwing success callback is followed by onConnectFailed.
            running = false;
            listener.onConnectFailed(e.getMessage());
        } finally {
            // The connection is released whatever the outcome.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
