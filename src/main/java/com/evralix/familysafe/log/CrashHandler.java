/*
 * Installs itself as the process-wide default uncaught-exception handler on the first getInstance
 * call, remembering the handler it replaced. On a crash it records the throwable through Logger.
 * When the save flag is on, it also writes the stack trace to a timestamped file in the crash-log
 * folder. It then passes the same thread and throwable to the previous handler.
 */
package com.evralix.familysafe.log;

import android.content.Context;

import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.utils.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Uncaught-exception handler: logs the crash, keeps its trace as a file in the crash folder (sent
 * by mail at the next start) when SAVE_CRASH_LOG_TO_SD, then hands on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = null;

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(Context context) {
        this.context = context;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Registration happens in the constructor. getInstance must therefore run once early, and
        // later calls with another context change nothing.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static synchronized CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.memo(context, ex);
        if (Configuration.SAVE_CRASH_LOG_TO_SD) {
            try {
                File folder = new File(FileUtil.getValidPath(context) + Configuration.LOCALE_CRASH_LOG__PATH);
                // The result of mkdirs is not checked. If the folder cannot be made, the
                // FileWriter below throws and that is caught.
                folder.mkdirs();
                // The millisecond timestamp in the name keeps files from successive crashes apart,
                // as crash-<millis>.log.
                PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, "crash-" + System.currentTimeMillis() + ".log")));
                ex.printStackTrace(writer);
                writer.close();
            } catch (Exception e) {
                // A failure while writing the file is only logged, so the crash still reaches the
                // previous handler.
                Logger.ex(e);
            }
        }
        // Null when no default handler was set before this one.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
