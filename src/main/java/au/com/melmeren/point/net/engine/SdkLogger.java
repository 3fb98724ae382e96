/*
 * Static logger writing to logcat, an optional sink and an appended CSV file, only when the remote
 * config enables logging and the probe class cannot be loaded. A single writer is opened lazily on
 * the first file write and reused until closeStreams drops it. The short log overload delegates to
 * the synchronized one with the current time.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class SdkLogger {

    private static OutputStreamWriter writer;
    private static FileOutputStream outputStream;
    private static LogSink logSink;

    private static String formatTimestamp(long timestamp) {
        String formatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(new Date(timestamp)).toString();
        return formatted.trim();
    }

    /**
     * True when the named class loads; the lookup runs on every log call.
     */
    public static boolean isTestRun() {
            boolean isTestRun;
            try {
                Class.forName("au.com.melmeren.point.net.engine.EvaluationEngineCheckInFencesTest");
                isTestRun = true;
            } catch (ClassNotFoundException e) {
                isTestRun = false; // Not a test run
            }
            return isTestRun;
    }

    public static void log(String line, Context context, boolean doConsole, boolean doFile) {
        log(line, System.currentTimeMillis(), context, doConsole, doFile);
    }

    /**
     * Calling ControlEngine.getInstance here creates that singleton if none exists; doConsole only
     * controls the sink, not logcat.
     */
    public synchronized static void log(String line, long time, Context context, boolean doConsole, boolean doFile) {
        // log only if remote config says yes
        if (ControlEngine.getInstance(context).getRemoteConfig().isLogEnabled() && !isTestRun()) {

            String timestamp = formatTimestamp(time);

            // logcat...
            Log.i("SessionLog", line);

            if (doConsole && logSink != null)
                logSink.write(line);

            if (doFile) {
                // Each row is the formatted time, the epoch milliseconds and the text, with a
                // newline added only when the text lacks one.
                line = timestamp + "," + time + "," + (!line.endsWith("\n") ? line + "\n" : line);
                // Created one level deep under the app-specific external files directory.
                File path = new File(context.getExternalFilesDir(null) + "/bluelogs");
                if (!path.exists()) {
                    path.mkdir();
                }
                String filename = buildFileName(context);

                try {
                    // A file name is built on every call, but only the first one after a close is
                    // opened, so rows go to that file until closeStreams.
                    if (writer == null) {
                        File file = new File(path, filename);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        outputStream = new FileOutputStream(file, true);
                        writer = new OutputStreamWriter(outputStream);
                    }

                    if (writer != null) {
                        writer.append(line);
                        writer.flush();
                    }
                } catch (Exception ignored) {
                }

            }
        }
    }

    /**
     * Nulls both fields after closing, so the next file write opens a new file with a new name.
     */
    public synchronized static void closeStreams() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Joins the current minute stamp, the install reference and the device model without spaces,
     * then a fixed CSV suffix.
     */
    private static String buildFileName(Context context) {
        String format = new SimpleDateFormat("yyyyMMdd'_'HHmm", Locale.ENGLISH).format(new Date());
        String modelName = android.os.Build.MODEL;
        modelName = modelName.replace(" ", "");
        format = format + "_" + ServiceManager.getInstance(context).getInstallRef() + "_" + modelName + "_SDKLog.csv";
        return format;
    }
}
