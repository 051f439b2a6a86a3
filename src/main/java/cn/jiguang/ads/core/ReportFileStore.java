/*
 * Builds report paths under the app's internal files folder and writes or reads one report file at
 * a time through FileUtils. Writing yields the file or null, and reading yields the text or "".
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.io.FileInputStream;

/**
 * Reports waiting to be sent: one file each, in a folder per kind (event, analysis).
 */
public class ReportFileStore {
    public static volatile ReportFileStore instance;

    /**
     * Creates the instance under the class lock when none is set yet.
     */
    public static ReportFileStore getInstance() {
        if (instance == null) {
            synchronized (ReportFileStore.class) {
                instance = new ReportFileStore();
            }
        }
        return instance;
    }

    public String getReportDir(Context context) {
        // A folder named jad_report inside the app's internal files folder.
        return context.getFilesDir().getAbsolutePath() + File.separator + "jad_report";
    }

    /**
     * The written file, or null when it could not be written.
     */
    public File writeReportFile(Context context, String folder, String kind, String name, String content) {
        // The path is folder/kind/name: folder …/jad_report, kind event and name a give
        // …/jad_report/event/a.
        File file = new File(folder + File.separator + kind, name);
        return FileUtils.writeString(file, content) ? file : null;
    }

    public String readReportFile(Context context, File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file's bytes are decoded as UTF-8.
            return new String(FileUtils.readAllBytes(in), "UTF-8");
        } catch (Throwable e) {
            Logger.w("JReportFileStore", "read failed " + e.getMessage());
            // Any failure returns "", so callers cannot tell a failed read from an empty file.
            return "";
        } finally {
            FileUtils.closeQuietly(in);
        }
    }
}
