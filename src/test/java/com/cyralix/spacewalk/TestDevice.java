package com.cyralix.spacewalk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyralix.iap.google.GoogleIapStartActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the manifest's launcher activity as the device does, and reads what it sends to Unity. */
public final class TestDevice {
    private TestDevice() {
    }

    public static ActivityController<GoogleIapStartActivity> start() {
        StepDBHelper.sHelper = null;
        ExceptionDBHelper.sHelper = null;
        // The app's own bound services are created on bind, as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        return Robolectric.buildActivity(GoogleIapStartActivity.class).setup();
    }

    /** The Unity messages sent so far, each "object method message". */
    public static List<String> unityMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits for background work until the count-th message to that method, and answers its text. */
    public static String awaitUnity(String method, int count) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            int seen = 0;
            for (String message : unityMessages()) {
                String[] parts = message.split(" ", 3);
                if (parts[1].equals(method) && ++seen == count) {
                    return parts.length > 2 ? parts[2] : "";
                }
            }
            Thread.sleep(20);
        }
        fail("no Unity message " + method + " in " + unityMessages());
        return null;
    }

    /** A server on 127.0.0.1 that answers each request with the json given then and keeps each request's path and form. */
    public static HttpServer server(final Supplier<String> json, final List<String> requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            requests.add(exchange.getRequestURI().getPath() + "?" + (body.hasNext() ? body.next() : ""));
            byte[] answer = json.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
