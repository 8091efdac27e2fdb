/*
 * Checks that UncaughtExceptionHandlerImp writes a trace file into its directory before the
 * throwable reaches the default handler that was in place when it was built.
 */
package com.allezo.component_mqtt;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UncaughtExceptionHandlerImpTest {
    @Rule
    public TemporaryFolder traceDir = new TemporaryFolder();

    @Test
    public void crashWritesTraceBeforePassingThrowableOn() throws Exception {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        LinkedBlockingQueue<String> passedOn = new LinkedBlockingQueue<>();
        // the previous handler may end the process at once, so the trace must be on disk by then
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            String heard = throwable.getMessage() + " passed on after";
            // Reading the directory inside the default handler captures exactly what was on disk
            // at the moment the throwable was passed on.
            for (File trace : traceDir.getRoot().listFiles()) {
                try {
                    heard += " " + trace.getName() + ": " + new String(Files.readAllBytes(trace.toPath()));
                } catch (IOException e) {
                    heard += " " + e;
                }
            }
            passedOn.add(heard);
        });
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("robot crashed");
            });
            thread.setUncaughtExceptionHandler(new UncaughtExceptionHandlerImp(traceDir.getRoot()));
            thread.start();
            String heard = passedOn.poll(10, TimeUnit.SECONDS);
            // The file name is four digits followed by five groups of an underscore and two
            // digits, with the .mqttTrace suffix; the content starts with the throwable's toString
            // and a stack frame.
            assertTrue(heard, heard.matches("(?s)robot crashed passed on after \\d{4}(_\\d\\d){5}\\.mqttTrace: "
                    + "java\\.lang\\.IllegalStateException: robot crashed\\s+at .*"));
        } finally {
            // Restoring the JVM-wide default keeps the recording handler from catching crashes in
            // other tests.
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }
}
