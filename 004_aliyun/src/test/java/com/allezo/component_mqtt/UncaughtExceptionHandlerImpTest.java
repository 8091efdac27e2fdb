package com.allezo.component_mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UncaughtExceptionHandlerImpTest {
    @Rule
    public TemporaryFolder traceDir = new TemporaryFolder();

    @Test
    public void crashWritesTraceAndPassesThrowableOn() throws Exception {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        LinkedBlockingQueue<Throwable> passedOn = new LinkedBlockingQueue<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("robot crashed");
            });
            thread.setUncaughtExceptionHandler(new UncaughtExceptionHandlerImp(traceDir.getRoot()));
            thread.start();
            assertEquals("robot crashed", passedOn.poll(10, TimeUnit.SECONDS).getMessage());

            // the trace is written on the handler's own thread
            String trace = "";
            for (int i = 0; i < 100 && !trace.contains("\tat "); i++) {
                Thread.sleep(100);
                File[] traces = traceDir.getRoot().listFiles();
                if (traces.length == 1) {
                    assertTrue(traces[0].getName().matches("\\d{4}(_\\d\\d){5}\\.mqttTrace"));
                    trace = new String(Files.readAllBytes(traces[0].toPath()));
                }
            }
            assertTrue(trace.startsWith("java.lang.IllegalStateException: robot crashed"));
            assertTrue(trace.contains("\tat "));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }
}
