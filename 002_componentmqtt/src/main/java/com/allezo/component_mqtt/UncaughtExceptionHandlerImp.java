/*
 * Records each uncaught throwable as a stack trace file in the given directory, then runs an
 * overridable hook, and finally passes the throwable to the handler that was the default when this
 * one was built. Subclasses override onUncaughtException to add work, and can use the pool to run
 * that work off the crashing thread.
 */
package com.allezo.component_mqtt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UncaughtExceptionHandlerImp implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    final ThreadPoolExecutor uncaughtExceptionPool;
    private final SimpleDateFormat simpleDateFormat;
    private File traceDir;

    public UncaughtExceptionHandlerImp(File traceDir) {
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // With a core size of 0 and a SynchronousQueue, each task starts a new thread unless one
        // is idle, idle threads end after 20 seconds, and tasks beyond 127 running at once are
        // rejected.
        uncaughtExceptionPool = new ThreadPoolExecutor(0, 127, 20L, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadFactory("UncaughtExceptionHandlerImp"));
        simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        this.traceDir = traceDir;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Written before the hook and the default handler run, as the default handler may end the
        // process at once.
        writeThrowable(e);
        onUncaughtException(t, e);
        defaultUncaughtExceptionHandler.uncaughtException(t, e);
    }

    public void onUncaughtException(Thread t, Throwable e) {

    }

    private void writeThrowable(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        PrintWriter printWriter = null;
        try {
            // File names have one-second resolution and the stream does not append, so a second
            // trace in the same second replaces the first.
            printWriter = new PrintWriter(new FileOutputStream(traceDir.getAbsolutePath() + File.separator + simpleDateFormat.format(new Date()) + ".mqttTrace"));
            throwable.printStackTrace(printWriter);
            printWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }
}
