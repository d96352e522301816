/*
 * Provides a static logging facade that writes either to logcat or, after a successful init with a
 * Context, to a timestamped log file under external storage. It also installs itself as the
 * default uncaught-exception handler and passes each crash on to the handler it replaced. A single
 * instance holds the file writer, the partial wake lock and a reference count that keeps the lock
 * held while writes are in progress. Any write failure goes through outputStreamErrorHandler,
 * which closes the file, drops the wake lock and clears isFileOk, so all later messages fall back
 * to logcat. The static silent, verbose and library fields are shared by every caller.
 */
package com.lorsara.util;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.lorsara.util.connect2.R;
import com.lorsara.util.connect2.gson.GsonRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LOG implements Thread.UncaughtExceptionHandler {
    // Longer messages are split into chunks of this size for logcat
    private static final int MAX_LINE_SIZE = 1024;

    /**
     * True only after the constructor has created the file, the wake lock and the library details;
     * any error sets it back to false for good.
     */
    private boolean isFileOk = false;
    private OutputStreamWriter outputStream = null;
    private PowerManager.WakeLock mWakeLock = null;
    private SimpleDateFormat dateFormat;
    /**
     * Counts writes in progress: the wake lock is acquired on the move from 0 to 1 and released
     * when the count returns to 0.
     */
    private int powerCount = 0;

    private static boolean silent;
    private static boolean verbose;

    private static String libname, libversion;
    private static int libversioncode;

    /**
     * Set once by init and cleared by deinit; the static methods write to logcat while it is null.
     */
    private static LOG instance;

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;


    @Override
    public void uncaughtException(final Thread t, final Throwable e) {

        if(isFileOk) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(!mWakeLock.isHeld()) { mWakeLock.acquire(); }

                    try {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);

                        String stackTrace = sw.toString();

                        Calendar c = Calendar.getInstance();
                        String currTimeTrack = dateFormat.format(c.getTime());

                        // Crash entries use the same tab-separated layout as log lines, with type
                        // letter A.
                        outputStream.write("A\t" + currTimeTrack + "\tEnViewer Crash\tCrash found:\n" + stackTrace + "\n");
                        outputStream.flush();
                    } catch (Exception ex) {
                        e.printStackTrace();
                        outputStreamErrorHandler(ex);
                    }

                    showCrashMessageBox(t, e);
                }
            }).start();
        } else {
            showCrashMessageBox(t, e);
        }
    }

    private void showCrashMessageBox(Thread t, Throwable e) {
        if (defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(t, e);
        }
    }

    @SuppressWarnings("deprecation")
    private LOG(Context context, String AppName){
        // The handler is installed before the null-context check, so crashes are forwarded even
        // when no file logging is set up.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);
        if (context == null) return;

        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "HttpConnector2:LOG");

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyMMdd-HHmmss-SSS");
        Calendar c = Calendar.getInstance();
        String currTimeLog = dateFormat2.format(c.getTime());
        // The directory name starts with a dot and is the app name followed by _temp, at the root
        // of external storage.
        String sPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/." + AppName +"_temp/";
        try {
            File f = new File(sPath);
            if(!f.exists()){
                f.mkdirs();
            }

            // Each init creates a new file named app name, a dash, the start time in
            // yyMMdd-HHmmss-SSS form, then .log.
            File fout = new File(sPath + AppName + "-" + currTimeLog + ".log");
            if(fout.exists()){
                fout.delete();
            }
            outputStream = new OutputStreamWriter(new FileOutputStream(fout));

        } catch (Exception e) {
            outputStreamErrorHandler(e);
            return;
        }

        try {
            libname = context.getResources().getString(R.string.httpconnector_name);
            libversion = context.getResources().getString(R.string.httpconnector_version);
            // These library details are read before isFileOk is set, so if any resource is missing
            // the file is closed and file logging stays off.
            libversioncode = context.getResources().getInteger(R.integer.httpconnector_versioncode);

        }catch (Exception e){
            outputStreamErrorHandler(e);
            return;
        }

        isFileOk = true;
    }

    /**
     * Resetting powerCount and nulling the wake lock is safe because isFileOk is now false, so no
     * later write path touches either one.
     */
    private void outputStreamErrorHandler(Exception e) {
        isFileOk = false;
        Log.e("LOG", "Output stream error found!");

        e.printStackTrace();
        try{
            outputStream.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        outputStream = null;

        if(mWakeLock != null) {
            if(mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
            powerCount = 0;
        }
    }

    private synchronized void printException(String TAG, Exception e) {
        if (outputStream == null || !isFileOk) {
            e.printStackTrace();
            return;
        }

        // After a write failure the method returns early without decrementing; the error handler
        // has already released the lock and reset the count.
        if(powerCount == 0) { mWakeLock.acquire(); }
        powerCount++;

        Calendar c = Calendar.getInstance();
        String currTimeTrack = dateFormat.format(c.getTime());

        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            String stackTrace = sw.toString();

            outputStream.write("E\t" + currTimeTrack + "\t" + TAG + "\tException found:\n" + stackTrace + "\n");

        } catch (Exception ex) {
            e.printStackTrace();
            outputStreamErrorHandler(ex);
            return;
        }

        powerCount--;
        if(powerCount == 0) { mWakeLock.release(); }
    }

    /**
     * The message is logged first and the stack trace after it, so both appear in order in the
     * same output.
     */
    public static void printStackTrace(String TAG, String Msg, Exception e) {
        e(TAG, Msg);
        printStackTrace(TAG, e);
    }

    /**
     * Objects that are neither an Exception nor a GsonRes are ignored.
     */
    public static void printStackTrace(String TAG, Object e) {
        if(e instanceof Exception) {
            printStackTrace(TAG, (Exception)e);
        } else if(e instanceof GsonRes) {
            printStackTrace(TAG, (GsonRes)e);
        }
    }

    public static void printStackTrace(String TAG, Exception e) {
        if (instance != null) {
            instance.printException(TAG, e);
        } else {
            e.printStackTrace();
        }
    }

    public static void printStackTrace(String TAG, GsonRes e) {
        // A GsonRes is logged as an error line built from its status, reason and error fields; no
        // stack trace is written.
        e(TAG, e.status_code + ": " + e.reason_phrase + " (" + e.error_code + " " + e.error_message + ")");
    }

    public static boolean isVerbose(){
        return verbose;
    }

    public static void setSilent(boolean silent) {
        LOG.silent = silent;
    }

    public static String getLibraryVersion(){
        return (null==libversion)?"":libversion;
    }

    public static String getLibraryName(){
        return (null==libname)?"":libname;
    }

    public static int getLibraryVersionCode(){
        return libversioncode;
    }

    /**
     * Type codes 0 to 3 map to verbose, debug, info and warn; any other value is logged as an
     * error. silent suppresses output to both logcat and the file.
     */
    private synchronized void log(int type, String TAG, String msg) {
        if(silent)
            return;

        // Long messages are chunked only for logcat; the file gets each message whole on one line.
        if (outputStream == null || !isFileOk) {
            switch(type) {
                case 0: //verbose
                    if(msg.length() > MAX_LINE_SIZE) {
                        logVerboseChunked(TAG, msg);
                    } else {
                        Log.v(TAG, msg);
                    }
                    break;

                case 1: //debug
                    if(msg.length() > MAX_LINE_SIZE) {
                        logDebugChunked(TAG, msg);
                    } else {
                        Log.d(TAG, msg);
                    }
                    break;

                case 2: //info
                    if(msg.length() > MAX_LINE_SIZE) {
                        logInfoChunked(TAG, msg);
                    } else {
                        Log.i(TAG, msg);
                    }
                    break;

                case 3: //warn
                    if(msg.length() > MAX_LINE_SIZE) {
                        logWarnChunked(TAG, msg);
                    } else {
                        Log.w(TAG, msg);
                    }
                    break;

                default:
                    if(msg.length() > MAX_LINE_SIZE) {
                        logErrorChunked(TAG, msg);
                    } else {
                        Log.e(TAG, msg);
                    }
            }
            return;
        }

        if(powerCount == 0) { mWakeLock.acquire(); }
        powerCount++;

        Calendar c = Calendar.getInstance();
        String currTimeTrack = dateFormat.format(c.getTime());

        try {
            switch(type) {
                case 0: //verbose
                    outputStream.write("V\t" + currTimeTrack + "\t" + TAG + "\t" + msg + "\n");
                    break;

                case 1: //debug
                    outputStream.write("D\t" + currTimeTrack + "\t" + TAG + "\t" + msg + "\n");
                    break;

                case 2: //info
                    outputStream.write("I\t" + currTimeTrack + "\t" + TAG + "\t" + msg + "\n");
                    break;

                case 3: //warn
                    outputStream.write("W\t" + currTimeTrack + "\t" + TAG + "\t" + msg + "\n");
                    break;

                default:
                    outputStream.write("E\t" + currTimeTrack + "\t" + TAG + "\t" + msg + "\n");
            }
        } catch (Exception e) {
            // After the handler clears isFileOk, the call to e re-enters this synchronized method
            // on the same thread and now takes the logcat path, so the failed message still
            // appears once.
            outputStreamErrorHandler(e);
            e(TAG, msg);
            return;
        }

        powerCount--;
        if(powerCount == 0) { mWakeLock.release(); }
    }

    public static void v(String TAG, String Msg){
        // Verbose messages are dropped unless init was called with verbose true, even when no
        // instance exists.
        if(!verbose) return;

        if(instance != null) {
            instance.log(0, TAG, Msg);
        } else {
            if(silent)
                return;

            if(Msg.length() > MAX_LINE_SIZE) {
                logVerboseChunked(TAG, Msg);
                return;
            }
            Log.v(TAG, Msg);
        }
    }

    public static void d(String TAG, String Msg){
        if(instance != null) {
            instance.log(1, TAG, Msg);
        } else {
            if(silent)
                return;

            if(Msg.length() > MAX_LINE_SIZE) {
                logDebugChunked(TAG, Msg);
                return;
            }
            Log.d(TAG, Msg);
        }
    }

    public static void i(String TAG, String Msg){
        if(instance != null) {
            instance.log(2, TAG, Msg);
        } else {
            if(silent)
                return;

            if(Msg.length() > MAX_LINE_SIZE) {
                logInfoChunked(TAG, Msg);
                return;
            }
            Log.i(TAG, Msg);
        }
    }

    /**
     * This overload writes only the stack trace, with no message line.
     */
    public static void w(String TAG, Exception e) {
        printStackTrace(TAG, e);
    }

    public static void w(String TAG, String Msg, Exception e){
        w(TAG, Msg);
        printStackTrace(TAG, e);
    }

    public static void w(String TAG, String Msg){
        if(instance != null) {
            instance.log(3, TAG, Msg);
        } else {
            if(silent)
                return;

            if(Msg.length() > MAX_LINE_SIZE) {
                logWarnChunked(TAG, Msg);
                return;
            }
            Log.w(TAG, Msg);
        }
    }

    public static void e(String TAG, String Msg){
        if(instance != null) {
            instance.log(4, TAG, Msg);
        } else {
            if(silent)
                return;

            if(Msg.length() > MAX_LINE_SIZE) {
                logErrorChunked(TAG, Msg);
                return;
            }
            Log.e(TAG, Msg);
        }
    }

    private static void logVerboseChunked(String TAG, String Msg) {
        // Rounds the chunk count up: 2500 characters gives 2 full chunks plus 1 for the remainder,
        // so the pieces are 0 to 1024, 1024 to 2048 and 2048 to 2500.
        int total = Msg.length() / MAX_LINE_SIZE + (Msg.length() % MAX_LINE_SIZE == 0 ? 0 : 1);
        for (int i = 0; i < total; i++) {
            int from = i * MAX_LINE_SIZE;
            int to = Math.min(from + MAX_LINE_SIZE, Msg.length());
            Log.v(TAG, Msg.substring(from, to));
        }
    }

    private static void logDebugChunked(String TAG, String Msg) {
        int total = Msg.length() / MAX_LINE_SIZE + (Msg.length() % MAX_LINE_SIZE == 0 ? 0 : 1);
        for (int i = 0; i < total; i++) {
            int from = i * MAX_LINE_SIZE;
            int to = Math.min(from + MAX_LINE_SIZE, Msg.length());
            Log.d(TAG, Msg.substring(from, to));
        }
    }

    private static void logInfoChunked(String TAG, String msg) {
        int total = msg.length() / MAX_LINE_SIZE + (msg.length() % MAX_LINE_SIZE == 0 ? 0 : 1);
        for (int i = 0; i < total; i++) {
            int from = i * MAX_LINE_SIZE;
            int to = Math.min(from + MAX_LINE_SIZE, msg.length());
            Log.i(TAG, msg.substring(from, to));
        }
    }

    private static void logWarnChunked(String TAG, String msg) {
        int total = msg.length() / MAX_LINE_SIZE + (msg.length() % MAX_LINE_SIZE == 0 ? 0 : 1);
        for (int i = 0; i < total; i++) {
            int from = i * MAX_LINE_SIZE;
            int to = Math.min(from + MAX_LINE_SIZE, msg.length());
            Log.w(TAG, msg.substring(from, to));
        }
    }

    private static void logErrorChunked(String TAG, String msg) {
        int total = msg.length() / MAX_LINE_SIZE + (msg.length() % MAX_LINE_SIZE == 0 ? 0 : 1);
        for (int i = 0; i < total; i++) {
            int from = i * MAX_LINE_SIZE;
            int to = Math.min(from + MAX_LINE_SIZE, msg.length());
            Log.e(TAG, msg.substring(from, to));
        }
    }

    /**
     * The instance is built only on the first call; later calls ignore context and App and only
     * change the verbose flag.
     */
    public static boolean init(Context context, String App, boolean verbose) {
        if(instance == null)
            instance = new LOG(context, App);

        LOG.verbose = verbose;

        // The result tells whether init got what was asked for: with a Context it is true only if
        // the log file was opened; without one, true when no file stream exists.
        if(context != null)
            return instance.outputStream != null;
        else
            return instance.outputStream == null;
    }

    /**
     * Closes the file and releases the wake lock before dropping the instance, so a later init
     * creates a new file.
     */
    public static void deinit(){
        if(instance != null) {
            if (instance.outputStream != null) {
                try {
                    instance.outputStream.close();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            if (LOG.instance.mWakeLock != null && LOG.instance.mWakeLock.isHeld()){
                LOG.instance.mWakeLock.release();
            }
            instance = null;
        }
    }
}
