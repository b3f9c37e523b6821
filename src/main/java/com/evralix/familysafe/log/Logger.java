/*
 * Static logging that tags each message with the calling class, line and method, taken from stack
 * frame 1 of a fresh Throwable, which is the caller of the logging method. Messages go to logcat
 * when isDebug is set and are appended to a log file when saveLogToSD is set. memo dumps Android
 * version, package version and every Build field, then an optional exception. Every file write
 * goes through writeLogToLocalFile, which creates the directory and file as needed, deletes the
 * file once it passes 10 MB and writes only if it gets a file lock.
 */
package com.evralix.familysafe.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Logger {

    private static boolean isDebug = true;
    private static boolean saveLogToSD = true;
    /**
     * Resolved when the class loads; writeLogToLocalFile resolves it again if it is null or blank.
     */
    private static String validLogStoragePath = FileUtil.getValidPath(App.getInstance().getBaseContext());
    private static String TAG = "FamilySafeRe";
    /**
     * Messages longer than this are cut before being written to the file. The default
     * Integer.MAX_VALUE means no cut.
     */
    public static int MAX_MESSAGE_SIZE = Integer.MAX_VALUE;

    public static void v(String msg) {
        // Frame 0 is v itself, and frame 1 is the code that called v.
        String className = new Throwable().getStackTrace()[1].getClassName();
        int line = new Throwable().getStackTrace()[1].getLineNumber();
        String method = new Throwable().getStackTrace()[1].getMethodName();


        if( null != msg ) {
            if(isDebug) {
                Log.v(className, " @Line"+line+":"+method+"() " + msg) ;
            }
            if (saveLogToSD) {
                writeLogToLocalFile(className, msg, line, method);
            }
        }
        else
        {
            Log.e(Logger.class.getName(), "Invalid parameters: " + className+", " +msg);
        }
    }

    public static void d(String msg) {
        // d uses the fixed TAG as the logcat tag and as the class name in the file, and moves the
        // real caller class into the logcat message text.
        String className =TAG;
        int line = new Throwable().getStackTrace()[1].getLineNumber();
        String method = new Throwable().getStackTrace()[1].getMethodName();
        if( null != msg ) {
            if(isDebug) {
                Log.d(className, new Throwable().getStackTrace()[1].getClassName()+" @Line"+line+":" + method + "() " + msg);
            }
            if (saveLogToSD) {
                writeLogToLocalFile(className, msg, line, method);
            }
        }
        else
        {
            Log.e(Logger.class.getName(), "Invalid parameters: " + className+", " +msg);
        }
    }

    public static void i(String msg) {
        String className = new Throwable().getStackTrace()[1].getClassName();
        int line = new Throwable().getStackTrace()[1].getLineNumber();
        String method = new Throwable().getStackTrace()[1].getMethodName();

        if( null != msg ) {
            if(isDebug) {
                Log.i(className, " @Line"+line+":"+method+"() " + msg) ;
            }
            if (saveLogToSD) {
                writeLogToLocalFile(className, msg, line, method);
            }
        }
        else
        {
            Log.e(Logger.class.getName(), "Invalid parameters: " + className+", " +msg);
        }
    }

    public static void w(String msg) {
        String className = new Throwable().getStackTrace()[1].getClassName();
        int line = new Throwable().getStackTrace()[1].getLineNumber();
        String method = new Throwable().getStackTrace()[1].getMethodName();

        if( null != msg ) {
            if(isDebug) {
                Log.w(className, " @Line"+line+":"+method+"() " + msg) ;
            }
            if (saveLogToSD) {
                writeLogToLocalFile(className, msg, line, method);
            }
        }
        else
        {
            Log.e(Logger.class.getName(), "Invalid parameters: " + className+", " +msg);
        }
    }

    public static void e(String msg)
    {
        String className = new Throwable().getStackTrace()[1].getClassName();
        int line = new Throwable().getStackTrace()[1].getLineNumber();
        String method = new Throwable().getStackTrace()[1].getMethodName();

        if( null != msg ) {
            if(isDebug) {
                Log.e(className, " @Line"+line+":"+method+"() " + msg) ;
            }
            if (saveLogToSD) {
                writeLogToLocalFile(className, msg, line, method);
            }
        }
        else
        {
            Log.e(Logger.class.getName(), "Invalid parameters: " + className+", " +msg);
        }
    }

    /**
     * The stack trace goes to standard error and to the file, not through Log, so with saveLogToSD
     * off it reaches only standard error.
     */
    public static void ex(Throwable e)
    {
        String className = new Throwable().getStackTrace()[1].getClassName();

        if( null != e ) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            e.printStackTrace();
            String s = sw.toString();
            int line = new Throwable().getStackTrace()[1].getLineNumber();
            String method = new Throwable().getStackTrace()[1].getMethodName();
            if (saveLogToSD) {
                writeLogToLocalFile(className, s, line, method);
            }
        }
        else
        {
            Log.e(Logger.class.getName(), "Invalid parameters: " + className+", " +e);
        }
    }

    public static void memo(Context context, Throwable ex) {
        String className = new Throwable().getStackTrace()[1].getClassName();

        if (context != null) {
            i("************************"+System.currentTimeMillis());
            try {
                i("Android " + Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT);
                PackageManager pm = context.getPackageManager();
                // The version name is logged as "null" when it is missing.
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    String s = pi.versionName == null ? "null" : pi.versionName;
                    i(context.getPackageName()+" "+s);

                }
                // Reads every declared field of Build as a static value through get(null).
                // setAccessible lets private fields be read too.
                Field[] fields = Build.class.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    i(field.getName()+ " = " + field.get(null));
                }
            } catch (Exception xe) {
                // A failure partway through still lets the passed exception and the closing marker
                // be logged.
                ex(xe);
            }

            if (ex != null) {
                ex(ex);
            }
            i("************************"+System.currentTimeMillis());
        }
        else
        {
            Log.e(Logger.class.getName(), "Invalid parameters: " + context+", " +className+", "+ex);
        }
    }
    private static void writeLogToLocalFile(String className, String msg, int line, String method)
    {
        try {

            if(validLogStoragePath == null || "".equals(validLogStoragePath.trim()))
            {
                validLogStoragePath = FileUtil.getValidPath(App.getInstance().getBaseContext());
            }

            if(validLogStoragePath != null && !"".equals(validLogStoragePath.trim()))
            {
                String fileName="familyRelogJava.log";
                SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
                Calendar c=Calendar.getInstance();
                String date=df.format(c.getTime());
                // Line format: date/class @LineN:method()message, with no space before the
                // message.
                String storeLog = date+"/" +className+" @Line"+line+":"+method+"()"+ (msg.length() > MAX_MESSAGE_SIZE?msg.substring(0, MAX_MESSAGE_SIZE):msg) +"\n";
                File path = new File(validLogStoragePath+"/evralix");
                File file = new File(path.getAbsolutePath() + File.separator + fileName);
                if(!path.exists())
                {
                    path.mkdirs();
                }

                if(!file.exists())
                {
                    file.createNewFile();
                }
                else if(file.length() > 1024*1024*10) //10*1024*1024
                {
                    file.delete();
                }

                FileOutputStream fOut = new FileOutputStream(file,true); //true: will append the new message
                try {
                    FileChannel channel = fOut.getChannel();
                    // tryLock returns null when another program holds the lock, and the line is
                    // then dropped rather than waited for. An overlapping lock inside this process
                    // throws instead and lands in the outer catch.
                    FileLock fileLock = channel.tryLock();
                    if (fileLock != null) {
                        byte[] buf = storeLog.getBytes();
                        fOut.write(buf);
                    }
                } finally {
                    // Closing the stream also closes its channel, which releases the lock.
                    fOut.close();
                }
            }
        } catch (Exception e) {
            // Write failures are only reported to logcat and are never passed to the caller.
            Log.e("","Error on writeFilToSD + " + e.toString());
        }
    }
}
