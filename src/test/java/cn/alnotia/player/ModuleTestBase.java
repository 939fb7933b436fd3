package cn.alnotia.player;

import android.app.Application;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The modules as Host joins them, on one UZWebView, with the calls' answers kept for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    /** A key made with: printf 0123456789abcdef | openssl enc -aes-256-cbc -md md5 -a -A -pass pass:YOUR_SECRET_HERE */
    static final String OPENSSL_KEY = "U2FsdGVkX1+Qii21gIIUtJfSgbK+sZJUpDRD921TCrZG7NLVfHFJvWPokGH/Uaxj";
    /** That key as the remote server sends it: Base64 once more. */
    static final String REMOTE_KEY = "VTJGc2RHVmtYMStRaWkyMWdJSVV0SmZTZ2JLK3NaSlVwRFJEOTIxVENyWkc3TkxWZkhGSnZXUG9rR0gvVWF4ag==";

    Host host;
    Application app;
    UZWebView webView;
    /** The download folder, below which m3u8Downloader saves and SimpleServer serves. */
    File root;

    @Before
    public void setUpHost() {
        host = new Host();
        app = host.app;
        // Host keeps the download service in a static field, so it is created once for all tests,
        // as in one app process.
        host.bindDownloadService();
        webView = new UZWebView(app);
        // The root must match where m3u8Downloader saves. It is emptied so each test starts
        // without folders. Every "cache" in the path is replaced, not only the last.
        root = new File(app.getCacheDir().getPath().replace("cache", "file"), "m3u8DownloadFile");
        m3u8Downloader.RecursionDeleteFile(root);
    }

    /**
     * The main looper runs on after a test, as in the app, so that FileDownloader hands over what
     * it has queued: Robolectric drops what is left, and FileDownloader would wait for it for good.
     */
    @After
    public void drainMainLooper() throws InterruptedException {
        // Ten rounds of 20 ms pump and sleep give FileDownloader time to hand over what is queued.
        for (int i = 0; i < 10; i++) {
            host.pump();
            Thread.sleep(20);
        }
    }

    /** One call: its UZModuleContext and the answers the callback got. */
    class Call implements UZModuleContext.Callback {
        /**
         * Callbacks come from download threads while the test reads the list, hence a
         * copy-on-write list.
         */
        final List<String> answers = new CopyOnWriteArrayList<>();
        final UZModuleContext context;

        Call(String params) throws Exception {
            context = new UZModuleContext(new JSONObject(params), app, this);
        }

        @Override
        public void answer(JSONObject ret, JSONObject err, boolean last) {
            answers.add(Host.answer(ret, err, last));
        }

        String last() {
            return answers.isEmpty() ? "" : answers.get(answers.size() - 1);
        }

        /** Runs the host until the last answer comes, for at most 20 s. */
        String awaitLast() throws InterruptedException {
            // Pumping is needed because FileDownloader delivers its callbacks on the main looper.
            for (long end = System.currentTimeMillis() + 20000; !last().endsWith("last=true") && System.currentTimeMillis() < end; ) {
                host.pump();
                Thread.sleep(20);
            }
            return last();
        }
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** GET on the local server: "code content-type body". */
    static String get(String path) throws IOException {
        // 23977 is the port SimpleServer listens on.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:23977" + path).openConnection();
        // For codes of 400 and up, the body is read from the error stream so 403 and 404 pages can
        // be checked. getInputStream would throw for them.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return connection.getResponseCode() + " " + connection.getContentType() + " " + body.toString("UTF-8");
    }

    /** The remote side on 127.0.0.1: serves the files put in it; a slow one trickles its bytes. */
    static class Origin extends NanoHTTPD {
        final Map<String, byte[]> files = new HashMap<>();
        final Set<String> slow = new HashSet<>();

        Origin() throws IOException {
            // Port 0 lets the system pick a free port, and url() reads it back.
            super("127.0.0.1", 0);
            start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + getListeningPort() + path;
        }

        Origin put(String path, String body) {
            files.put(path, body.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        @Override
        public Response serve(IHTTPSession session) {
            byte[] body = files.get(session.getUri());
            if (body == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "missing");
            }
            InputStream in = new ByteArrayInputStream(body);
            if (slow.contains(session.getUri())) {
                in = new FilterInputStream(in) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            // Each read waits 50 ms and passes at most 4096 bytes, about 80 KiB/s.
                            // An interrupt becomes an IOException that ends the response.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        return super.read(b, off, Math.min(len, 4096));
                    }
                };
            }
            // The length is given up front, so the client knows the full size even while bytes
            // trickle.
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", in, body.length);
        }
    }
}
