/*
 * Runs one download in a loop of connections: each pass opens the url, asking for a range from the
 * current position, and copies the body into the file while reporting every chunk to the listener.
 * A pass ends when the body is finished (completed), when state or stopped change (pause, cancel,
 * stop) or on an exception. pause only sets the state, which the copy loop reads after each chunk;
 * resume, cancel and stop change it under lock and wake a thread that is waiting in
 * waitWhilePaused.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file from startPos into the download's file. A pause closes the connection; a
 * resume goes on from where it stopped when the server serves ranges, and starts over when it
 * does not. A connection that breaks while downloading is tried again once, in the same way.
 */
public class DownloadThread implements Runnable {

    public interface DownloadThreadListener {
        void onDownloadCanceled(Context context, int threadNo);

        void onDownloadTryAgain(Context context, int threadNo);

        void onDownloadResume(Context context, int threadNo);

        void onDownloadCompleted(Context context, int threadNo);

        void onProgressChanged(Context context, int threadNo, int increaseSize, boolean delay);

        void onDownloadError(Context context, int threadNo, String error);

        void onDownloadPaused(Context context, int threadNo);
    }

    public final Context context;
    public final DownloadInfo info;
    public final int threadNo;
    public final long startPos;
    public final long endPos;
    public final DownloadThreadListener listener;
    public final Object lock = new Object();
    // 3下载中 4暂停 6取消 7完成 8失败
    public volatile int state = 3;
    public volatile boolean stopped;

    public DownloadThread(Context context, DownloadInfo info, int threadNo, long startPos, long endPos, DownloadThreadListener listener) {
        this.context = context;
        this.info = info;
        this.threadNo = threadNo;
        this.startPos = startPos;
        this.endPos = endPos;
        this.listener = listener;
    }

    public boolean isDownloading() {
        return state == 3;
    }

    public boolean isPaused() {
        return state == 4;
    }

    public void pause() {
        // No notify is needed: the download thread is not waiting while downloading, and it sees
        // the new state after its next chunk.
        state = 4;
    }

    public void resume() {
        synchronized (lock) {
            state = 3;
            lock.notifyAll();
        }
    }

    public void cancel() {
        synchronized (lock) {
            state = 6;
            lock.notifyAll();
        }
    }

    /**
     * Ends the thread without a callback.
     */
    public void stop() {
        synchronized (lock) {
            // Read after each chunk and during the wait, so stop ends the thread without the
            // paused, canceled or error callbacks.
            stopped = true;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        long pos = startPos;
        while (true) {
            HttpURLConnection connection = null;
            InputStream in = null;
            RandomAccessFile file = null;
            try {
                connection = (HttpURLConnection) new URL(info.url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Only a position past zero asks for a range; pos 4096 sends bytes=4096-.
                if (pos > 0) {
                    connection.setRequestProperty("Range", "bytes=" + pos + "-");
                }
                int code = connection.getResponseCode();
                // Resetting pos here also makes the file be truncated below, since the whole body
                // is written from zero.
                if (code == 200 && pos > 0) {
                    // 服务端不支持断点续传，从头下载
                    pos = 0;
                    info.downloadedSize = 0;
                } else if (code != 200 && code != 206) {
                    throw new IOException("response code " + code);
                }
                file = new RandomAccessFile(info.getFilePath(), "rw");
                // Truncating only on a fresh start keeps the bytes already written when going on
                // from pos.
                if (pos == 0) {
                    file.setLength(0);
                }
                file.seek(pos);
                in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int len;
                boolean interrupted = false;
                while ((len = in.read(buffer)) != -1) {
                    file.write(buffer, 0, len);
                    pos += len;
                    // The callback gets the size of this chunk, not the running total.
                    listener.onProgressChanged(context, threadNo, len, true);
                    // Checked after writing, so the chunk just read is kept and reported before a
                    // pause, cancel or stop takes effect.
                    if (state != 3 || stopped) {
                        interrupted = true;
                        break;
                    }
                }
                if (!interrupted) {
                    state = 7;
                    listener.onDownloadCompleted(context, threadNo);
                    return;
                }
            } catch (Throwable e) {
                // An exception that comes after a pause, cancel or stop is not reported as an
                // error; control falls through to the wait below.
                if (state == 3 && !stopped) {
                    // A retry needs the body stream to have been opened, so a failed connection or
                    // a bad response code fails at once; only a break while reading the body is
                    // retried, and only once.
                    if (in != null && info.retryEnabled) {
                        listener.onDownloadTryAgain(context, threadNo);
                        info.retryEnabled = false;
                        // Goes on from info.downloadedSize, the count kept outside this thread,
                        // not from the local pos.
                        pos = info.downloadedSize;
                        continue;
                    }
                    state = 8;
                    listener.onDownloadError(context, threadNo, e.getMessage());
                    return;
                }
            } finally {
                FileUtils.closeQuietly(in);
                FileUtils.closeQuietly(file);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached after an interruption or a swallowed exception; true loops back for a new
            // connection from pos.
            if (!waitWhilePaused()) {
                return;
            }
        }
    }

    /**
     * After an interruption: false when the thread ends (stopped or canceled), true to go on.
     */
    public final boolean waitWhilePaused() {
        // The paused callback fires once per pause, before the thread starts waiting.
        if (!stopped && state == 4) {
            listener.onDownloadPaused(context, threadNo);
            synchronized (lock) {
                // The loop guards against spurious wakeups and leaves on resume, cancel or stop.
                while (state == 4 && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread with no callback.
                        return false;
                    }
                }
            }
            if (state == 3 && !stopped) {
                listener.onDownloadResume(context, threadNo);
                return true;
            }
        }
        // A cancel made while downloading or while paused is reported here once; stop suppresses
        // it.
        if (state == 6 && !stopped) {
            listener.onDownloadCanceled(context, threadNo);
        }
        return false;
    }
}
