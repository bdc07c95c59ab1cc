package com.zenbera.videodownloader;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenbera.videodownloader.entity.DownloadItem;
import com.zenbera.videodownloader.services.DownloaderService;
import com.zenbera.videodownloader.sqlite.DownloadDBHelper;
import com.zenbera.videodownloader.sqlite.SQLliteUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A test rule that serves files from memory on 127.0.0.1: HEAD, whole GETs and single byte ranges;
 * with the helpers the tests share.
 */
class TestServer extends ExternalResource implements HttpHandler {
    private HttpServer mServer;
    /**
     * Keyed by path only, so query strings on a link are ignored.
     */
    private final Map<String, byte[]> mBodies = new HashMap<>();
    private final Map<String, String> mTypes = new HashMap<>();
    private final Set<String> mCutShort = new HashSet<>();

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, so url() is valid only after before() has run.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" routes every path to handle.
        mServer.createContext("/", this);
        mServer.start();
    }

    @Override
    protected void after() {
        mServer.stop(0);
    }

    String serve(String path, String type, byte[] body) {
        mBodies.put(path, body);
        mTypes.put(path, type);
        return url(path);
    }

    /**
     * Serves body, but each range answer ends halfway through, as when the connection drops.
     */
    String serveCutShort(String path, String type, byte[] body) {
        mCutShort.add(path);
        return serve(path, type, body);
    }

    String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // An unregistered path gets a 404; -1 means no body is sent.
        byte[] body = mBodies.get(exchange.getRequestURI().getPath());
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", mTypes.get(exchange.getRequestURI().getPath()));
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // Only bytes=first-last is handled, and both ends are inclusive, hence the +1 below:
            // bytes=0-99 copies indexes 0 to 99, 100 bytes.
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
            m.matches();
            body = Arrays.copyOfRange(body, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) + 1);
            status = 206;
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            // For HEAD the length is set by hand, because -1 tells the server to send no body;
            // with a Range it is the ranged length.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // Only ranged GETs are cut, so a whole-file GET of a cut path still arrives complete.
        boolean cut = range != null && mCutShort.contains(exchange.getRequestURI().getPath());
        // Length 0 selects chunked transfer, so closing after half the bytes ends a
        // complete-looking response shorter than the range: a 0-999 range gets 500 bytes.
        exchange.sendResponseHeaders(status, cut ? 0 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body, 0, cut ? body.length / 2 : body.length);
        out.close();
    }

    /**
     * Creates the real service and lets bindService hand its binder over, as Android would.
     */
    static DownloaderService bindRealService() {
        Application app = RuntimeEnvironment.getApplication();
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        // Robolectric then answers a bindService for this component with this instance's binder
        // instead of creating another service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class), service.onBind(null));
        return service;
    }

    static List<DownloadItem> storedItems() {
        // Reads back what the downloads stored, which is independent of any service's in-memory
        // list.
        return SQLliteUtils.getObjectsFromDB(DownloadDBHelper.getInstance().getReadableDatabase());
    }

    /**
     * Idles the main looper until the condition holds, for 30 s at most.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 s after the first call.
        long until = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            // The sleep gives background threads time, and idling runs the main-thread work they
            // posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false at the deadline fails the test here instead of letting it go on.
        assertTrue(condition.getAsBoolean());
    }
}
