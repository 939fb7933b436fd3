package cn.alnotia.player;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** SimpleServer on 127.0.0.1:23977, started by nanoServerModule. */
public class SimpleServerTest extends ModuleTestBase {
    private nanoServerModule module;
    private Origin origin;

    @Before
    public void startServer() throws Exception {
        module = new nanoServerModule(webView);
        module.jsmethod_start(new Call("{}").context);
        origin = new Origin();
    }

    @After
    public void stopServer() {
        // onClean frees port 23977 so the next test's start can bind it again.
        module.onClean();
        origin.stop();
    }

    @Test
    public void originPlaylistPointsItsKeyAtTheServerAndItsSegmentsAtTheHost() throws Exception {
        origin.put("/v.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + origin.url("/key") + "\"\n#EXTINF:10,\n/seg/1.ts\n#EXTINF:10,\nseg/2.ts\n#EXT-X-ENDLIST\n");
        // The key URI becomes a ?decode= link on the local server carrying the origin key URL.
        // Both segment lines become absolute on the origin's host; here they coincide because the
        // playlist sits at the origin's root.
        assertEquals("200 application/vnd.apple.mpegurl #EXTM3U\n"
                        + "#EXT-X-KEY:METHOD=AES-128,URI=\"http://127.0.0.1:23977/?decode=" + origin.url("/key") + "\"\n"
                        + "#EXTINF:10,\n" + origin.url("/seg/1.ts") + "\n#EXTINF:10,\n" + origin.url("/seg/2.ts") + "\n#EXT-X-ENDLIST\n",
                get("/?origin=" + origin.url("/v.m3u8")));
    }

    @Test
    public void decodeFetchesAndDecryptsTheKey() throws Exception {
        origin.put("/key", REMOTE_KEY);
        assertEquals("200 text/plain 0123456789abcdef", get("/?decode=" + origin.url("/key")));
        // A failed key fetch still answers 200, with "Request failed" in the body.
        assertEquals("200 text/plain Request failed", get("/?decode=" + origin.url("/missing")));
    }

    @Test
    public void downloadedFilesAreServedByKind() throws Exception {
        write(new File(root, "v1/video.m3u8"), "#EXTM3U\n");
        write(new File(root, "v1/1.ts"), "segment");
        write(new File(root, "v1/key.ixk"), REMOTE_KEY + "\r\n");
        write(new File(root, "v2/key.ixk"), "0123456789abcdef\r\n");
        assertEquals("200 application/vnd.apple.mpegurl #EXTM3U\n", get("/v1/video.m3u8"));
        assertEquals("200 video/mp2t segment", get("/v1/1.ts"));
        assertEquals("200 text/plain 0123456789abcdef", get("/v1/key.ixk"));
        // The downloaded key in its remote form and a key that is already plain are both served as
        // the same plain text.
        assertEquals("200 text/plain 0123456789abcdef", get("/v2/key.ixk"));
        assertEquals("404 text/html NOT_FOUND", get("/v1/2.ts"));
        write(new File(root.getParentFile(), "secret.ts"), "secret");
        // The encoded ".." path is refused with 403 instead of serving the file above root.
        assertEquals("403 text/html FORBIDDEN", get("/%2e%2e/secret.ts"));
    }

    @Test
    public void requestForAnotherHostIsRefused() {
        Map<String, String> header = new HashMap<>();
        header.put("host", "192.168.1.2:23977");
        // serve is called directly so the Host header can name another machine; that alone makes
        // the request forbidden.
        NanoHTTPD.Response response = new SimpleServer().serve("/", NanoHTTPD.Method.GET, header,
                Collections.singletonMap("origin", origin.url("/v.m3u8")), new HashMap<String, String>());
        assertEquals(NanoHTTPD.Response.Status.FORBIDDEN, response.getStatus());
    }

    @Test
    public void decryptAesReadsOpensslSaltedData() {
        assertEquals("0123456789abcdef", SimpleServer.decryptAES(OPENSSL_KEY, "YOUR_SECRET_HERE"));
    }

    @Test
    public void hostKeepsNameAndPortWithOrWithoutScheme() {
        assertEquals("https://video-cdn.example.com:8443", SimpleServer.getHost("https://video-cdn.example.com:8443/a/v.m3u8"));
        // Unlike m3u8Downloader.getHost, this helper keeps the name and port when there is no
        // scheme, and returns "" for null.
        assertEquals("cdn.example.com", SimpleServer.getHost("cdn.example.com/v.m3u8"));
        assertEquals("", SimpleServer.getHost(null));
    }
}
