/*
 * A static logger: developers plant Tree sinks and tune one shared LogConfig, and each message
 * passes the config's filter and then goes out to every tree. Nothing prints until allowLog is
 * set, since it starts false, and with no trees planted, messages go nowhere.
 */
package cn.jiguang.ads.base.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The developer-facing log: what it prints goes to every planted tree, and only while the config
 * allows it.
 */
public class JAdLogger {

    public static final LogConfig logConfig = new LogConfig();
    /**
     * A copy-on-write list lets plant run on one thread while log walks the trees on another.
     */
    public static final List<Tree> trees = new CopyOnWriteArrayList<>();

    public static LogConfig getLogConfig() {
        return logConfig;
    }

    public static void plant(Tree tree) {
        trees.add(tree);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg);
    }

    public static void log(int level, String tag, String msg) {
        // Levels follow android.util.Log's numbering. For example, configLevel(INFO) sets 4, which
        // drops d() (DEBUG, 3) and keeps i() (4).
        if (!logConfig.allowLog || level < logConfig.level) {
            return;
        }
        // The prefix, empty by default, goes in front of every tag.
        String fullTag = logConfig.tagPrefix + tag;
        // Borders add one line above and one line below the message.
        String text = logConfig.showBorders ? "┌──\n" + msg + "\n└──" : msg;
        for (Tree tree : trees) {
            tree.log(level, fullTag, text);
        }
    }

    public interface Tree {
        void log(int level, String tag, String msg);
    }

    public static class LogConfig {
        public boolean allowLog;
        /**
         * VERBOSE, the lowest level, lets every message through once logging is allowed.
         */
        public int level = android.util.Log.VERBOSE;
        public boolean showBorders;
        public String tagPrefix = "";

        /**
         * Each setter returns this so calls chain, as in
         * getLogConfig().configAllowLog(true).configLevel(Log.INFO).
         */
        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }

        public LogConfig configLevel(int level) {
            this.level = level;
            return this;
        }

        public LogConfig configShowBorders(boolean showBorders) {
            this.showBorders = showBorders;
            return this;
        }

        public LogConfig configTagPrefix(String tagPrefix) {
            this.tagPrefix = tagPrefix;
            return this;
        }
    }
}
