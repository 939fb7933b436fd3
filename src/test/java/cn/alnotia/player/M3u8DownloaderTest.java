/*
 * Runs m3u8Downloader end to end against a local Origin HTTP server that serves a playlist with an
 * AES key and two segments. Each test drives the module through Call contexts, then checks the
 * callback answers and the files left under root. Downloads finish asynchronously, so waiting
 * tests pump the host's main looper until the expected answer or file appears. Slow origin paths
 * keep a segment half-written long enough to pause or clean up mid-download. The remaining tests
 * cover the folder checks, the videoId guard and the static helpers.
 */
package cn.alnotia.player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** m3u8Downloader's downloads and the folders they leave. */
public class M3u8DownloaderTest extends ModuleTestBase {
    private Origin origin;
    private m3u8Downloader module;

    @Before
    public void setUpOrigin() throws Exception {
        origin = new Origin();
        origin.put("/key", REMOTE_KEY + "\n").put("/seg/1.ts", "segment one").put("/seg/2.ts", "segment two");
        // The key URI is absolute on the origin. The first segment is an absolute path and the
        // second is relative with a query string, so the downloader must resolve both forms and
        // strip the query when it names the saved files.
        origin.put("/v.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + origin.url("/key") + "\"\n"
                + "#EXTINF:10,\n/seg/1.ts\n#EXTINF:10,\nseg/2.ts?token=a\n#EXT-X-ENDLIST\n");
        module = new m3u8Downloader(webView);
        // init runs before any start, as in the app; ModulesTest shows that it fixes root and
        // starts foregroundService.
        module.jsmethod_init(new Call("{}").context);
    }

    @After
    public void stopOrigin() {
        origin.stop();
    }

    private Call start(String videoId) throws Exception {
        Call call = new Call("{\"url\":\"" + origin.url("/v.m3u8") + "\",\"videoId\":\"" + videoId + "\"}");
        module.jsmethod_start(call.context);
        // The Call comes back without waiting, so the caller can await it, pause it or clean up
        // while the download is still in progress.
        return call;
    }

    private String isDownloadFinish(String videoId) throws Exception {
        Call call = new Call("{\"videoId\":\"" + videoId + "\"}");
        module.jsmethod_isDownloadFinish(call.context);
        // isDownloadFinish answers inside the call, so reading the last answer right away is
        // enough.
        return call.last();
    }

    @Test
    public void startSavesThePlaylistAndKeyAndDownloadsEverySegment() throws Exception {
        Call call = start("v1");
        // Two segments give three answers in all: a DownloadProgress answer first and
        // downloadSuccess at 100.00% with last=true at the end.
        assertEquals("success {\"status\":true,\"DownloadVideoId\":\"v1\",\"evenType\":\"downloadSuccess\",\"progress\":\"100.00%\"} last=true", call.awaitLast());
        assertEquals(3, call.answers.size());
        assertTrue(call.answers.get(0).contains("\"evenType\":\"DownloadProgress\""));

        File folder = new File(root, "v1");
        // In the saved playlist the key URI becomes the local key.ixk and each segment line
        // becomes its bare file name with the query dropped. The replace keeps the check
        // independent of the platform line separator, while the final \r\n is written literally.
        assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.ixk\"\n#EXTINF:10,\n1.ts\n#EXTINF:10,\n2.ts\n#EXT-X-ENDLIST\n\r\n",
                read(new File(folder, "video.m3u8")).replace(System.getProperty("line.separator"), "\n"));
        // The origin sends the key ending in \n and the saved copy ends in \r\n, so the module
        // writes the key line with its own line ending.
        assertEquals(REMOTE_KEY + "\r\n", read(new File(folder, "key.ixk")));
        assertEquals("segment one", read(new File(folder, "1.ts")));
        assertEquals("segment two", read(new File(folder, "2.ts")));
        assertEquals("success {\"status\":true,\"msg\":\"下载完成!\"} last=true", isDownloadFinish("v1"));
    }

    private void awaitPartialSegment() throws InterruptedException {
        // A 1.ts.temp file marks a segment that has started but not finished. The loop waits for
        // it for up to 10 s, pumping so that FileDownloader's main-looper work goes on.
        for (long end = System.currentTimeMillis() + 10000; !new File(root, "v1/1.ts.temp").exists() && System.currentTimeMillis() < end; ) {
            host.pump();
            Thread.sleep(20);
        }
    }

    @Test
    public void pauseStopsTheDownloadAndResumeFinishesIt() throws Exception {
        origin.slow.add("/seg/1.ts");
        // The slow origin reads at most 4096 bytes per 50 ms, so 200 KiB takes 204800 / 4096 = 50
        // reads, about 2.5 s, which leaves time to pause partway.
        origin.files.put("/seg/1.ts", new byte[200 * 1024]);
        Call resumeBeforeStart = new Call("{\"videoId\":\"v1\"}");
        module.jsmethod_resume(resumeBeforeStart.context);
        // Resuming an id that was never started is answered with plain success and does nothing
        // else.
        assertEquals("success {\"status\":true} last=true", resumeBeforeStart.last());
        Call call = start("v1");
        awaitPartialSegment();
        module.jsmethod_pause(new Call("{\"videoId\":\"v1\"}").context);
        // Three seconds is longer than the roughly 2.5 s the whole body needs, so a pause that did
        // not hold would already have let the segment complete.
        Thread.sleep(3000);
        assertFalse(call.last().endsWith("last=true"));
        assertTrue(isDownloadFinish("v1").contains("\"status\":false"));

        module.jsmethod_resume(new Call("{\"videoId\":\"v1\"}").context);
        assertTrue(call.awaitLast().contains("downloadSuccess"));
        // After the resume the segment on disk has the full 204800 bytes, not just the part
        // fetched before the pause.
        assertEquals(200 * 1024, new File(root, "v1/1.ts").length());
    }

    @Test
    public void cleaningUpPausesTheDownloads() throws Exception {
        origin.slow.add("/seg/1.ts");
        origin.files.put("/seg/1.ts", new byte[200 * 1024]);
        Call call = start("v1");
        awaitPartialSegment();
        // onClean is what Host invokes at the end of input; here it must leave the download paused
        // and unfinished, just as pause does.
        module.onClean();
        Thread.sleep(3000);
        assertFalse(call.last().endsWith("last=true"));
        assertTrue(isDownloadFinish("v1").contains("\"status\":false"));
    }

    @Test
    public void isDownloadFinishTellsEachStateOfTheFolder() throws Exception {
        File folder = new File(root, "v1");
        // An empty or absent folder reports status:1.
        assertEquals("success {\"status\":false,\"msg\":\"下载未完成，status:1\"} last=true", isDownloadFinish("v1"));

        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 20; i++) {
            playlist.append("#EXTINF:10,\n").append(i).append(".ts\n");
            write(new File(folder, i + ".ts"), "segment");
        }
        write(new File(folder, "video.m3u8"), playlist.toString());
        write(new File(folder, "3.ts.temp"), "partial");
        // All 20 segments are present, yet a single .temp file makes the folder count as
        // unfinished with status:2.
        assertEquals("success {\"status\":false,\"msg\":\"下载未完成，status:2\"} last=true", isDownloadFinish("v1"));

        new File(folder, "3.ts.temp").delete();
        new File(folder, "3.ts").delete();
        // With 3.ts gone, one segment of the 20 is missing and the folder still counts as
        // finished.
        assertEquals("success {\"status\":true,\"msg\":\"下载完成!\"} last=true", isDownloadFinish("v1"));
        new File(folder, "4.ts").delete();
        new File(folder, "5.ts").delete();
        // With 3.ts, 4.ts and 5.ts gone, three are missing and the answer switches to the
        // several-segments-missing message.
        assertEquals("success {\"status\":false,\"msg\":\"下载未完成，缺少多个分片文件\"} last=true", isDownloadFinish("v1"));
    }

    @Test
    public void addEventListenerAnswersEveryTwoSecondsUntilFinished() throws Exception {
        Call call = new Call("{\"videoId\":\"v1\"}");
        module.jsmethod_addEventListener(call.context);
        Thread.sleep(500);
        // Within 500 ms the listener has answered once with last=false and keeps running.
        assertEquals(Arrays.asList("success {\"status\":false,\"msg\":\"下载未完成，status:1\"} last=false"), call.answers);
        write(new File(root, "v1/video.m3u8"), "#EXTM3U\n");
        // A playlist with no segment lines counts as finished, so the next check ends the listener
        // with last=true, after exactly two answers.
        assertEquals("success {\"status\":true,\"msg\":\"下载完成!\"} last=true", call.awaitLast());
        assertEquals(2, call.answers.size());
    }

    @Test
    public void cacheSizeDeleteAndClearWorkOnTheFolders() throws Exception {
        // This writes 12 MiB + 350 KiB of NUL characters, one byte each in UTF-8, which is
        // 12941312 bytes. 12941312 / 1048576 = 12.34, shown below as 12.34MB.
        write(new File(root, "v1/1.ts"), new String(new char[12 * 1024 * 1024 + 350 * 1024]));
        write(new File(root, "v2/1.ts"), "x");
        write(new File(root, "v3/1.ts"), "x");
        Call size = new Call("{\"videoId\":\"v1\"}");
        module.jsmethod_getCacheSize(size.context);
        assertEquals("success {\"status\":true,\"cacheSize\":\"12.34MB\"} last=true", size.last());

        Call deleteCache = new Call("{\"videoId\":\"v1\"}");
        module.jsmethod_deleteCache(deleteCache.context);
        assertEquals("success {\"status\":true} last=true", deleteCache.last());
        assertFalse(new File(root, "v1").exists());
        Call delete = new Call("{\"videoId\":\"v2\"}");
        module.jsmethod_delete(delete.context);
        assertEquals("success {\"status\":true} last=true", delete.last());
        assertFalse(new File(root, "v2").exists());
        // deleteCache and delete each remove only the named folder; v3 stays.
        assertTrue(new File(root, "v3").exists());

        Call clear = new Call("{}");
        module.jsmethod_clearCache(clear.context);
        assertEquals("success {\"status\":true} last=true", clear.last());
        // clearCache removes root itself, not just its contents.
        assertFalse(root.exists());
    }

    @Test
    public void emptyUrlOrVideoIdIsAnsweredWithAnError() throws Exception {
        Call noUrl = new Call("{\"videoId\":\"v1\"}");
        module.jsmethod_start(noUrl.context);
        assertEquals("error {\"status\":false} {\"msg\":\"下载地址不能为空\"} last=false", noUrl.last());
        Call noVideoId = new Call("{\"url\":\"" + origin.url("/v.m3u8") + "\"}");
        module.jsmethod_start(noVideoId.context);
        assertEquals("error {\"status\":false} {\"msg\":\"videoId不能为空\"} last=false", noVideoId.last());
        assertEquals("error {\"status\":false} {\"msg\":\"videoId不能为空\"} last=false", isDownloadFinish(""));
        // Both fields are checked before anything is written, so no folder appears. The errors
        // come with last=false.
        assertFalse(root.exists());
    }

    @Test
    public void videoIdOutsideTheFolderIsRefused() throws Exception {
        File outside = write(new File(root.getParentFile(), "x/keep.txt"), "keep");
        // "../x" resolves to a folder beside root. start refuses it, and so do deleteCache and
        // getCacheSize below.
        assertEquals("error {\"status\":false} {\"msg\":\"videoId不合法\"} last=false", start("../x").last());
        Call delete = new Call("{\"videoId\":\"../x\"}");
        module.jsmethod_deleteCache(delete.context);
        assertEquals("error {\"status\":false} {\"msg\":\"videoId不合法\"} last=false", delete.last());
        Call size = new Call("{\"videoId\":\"../x\"}");
        module.jsmethod_getCacheSize(size.context);
        assertEquals("error {\"status\":false} {\"msg\":\"videoId不合法\"} last=false", size.last());
        // isDownloadFinish reports the same refusal as a success answer with status false, unlike
        // the error answers above.
        assertEquals("success {\"status\":false,\"msg\":\"videoId不合法\"} last=true", isDownloadFinish("../x"));
        assertTrue(outside.exists());
    }

    @Test
    public void failedPlaylistRequestIsAnsweredWithAnError() throws Exception {
        Call call = new Call("{\"url\":\"" + origin.url("/missing.m3u8") + "\",\"videoId\":\"v1\"}");
        module.jsmethod_start(call.context);
        // The loop polls the answers for up to 10 s and only sleeps; it does not pump the looper.
        for (long end = System.currentTimeMillis() + 10000; call.answers.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals("error {\"status\":false} {\"msg\":\"请求视频链接出错,请检查网络\"} last=false", call.last());
    }

    @Test
    public void playlistLinesBecomeSegmentUrls() throws Exception {
        List<String> segments = m3u8Downloader.parseStringFromUrl(new StringReader(
                "#EXTM3U\n#EXTINF:10,\n/seg/1.ts\n#EXTINF:10,\nhttps://cdn.example.com/seg/2.ts?token=a\nrelative.ts\n"), root.getPath(), false);
        // The parser returns each non-# line unchanged (absolute path, full URL with query, or
        // relative name) and resolves nothing itself.
        assertEquals(Arrays.asList("/seg/1.ts", "https://cdn.example.com/seg/2.ts?token=a", "relative.ts"), segments);
        // A failed request yields a one-element list holding "error" instead of an exception.
        assertEquals(Arrays.asList("error"), m3u8Downloader.parseStringFromUrl(m3u8Downloader.getRequest(origin.url("/missing")), root.getPath(), false));
        assertEquals("2.ts", m3u8Downloader.getFileName("https://cdn.example.com/seg/2.ts?token=a"));
    }

    @Test
    public void hostKeepsSchemeNameAndPort() {
        assertEquals("http://127.0.0.1:8000", m3u8Downloader.getHost("http://127.0.0.1:8000/v.m3u8"));
        assertEquals("https://video-cdn.example.com", m3u8Downloader.getHost("https://video-cdn.example.com/a/v.m3u8"));
        // getHost keeps scheme, name and port, and gives "" when there is no scheme.
        assertEquals("", m3u8Downloader.getHost("seg/1.ts"));
        assertEquals("", m3u8Downloader.getHost(""));
    }

    @Test
    public void printSizeUsesTheLargestUnit() {
        assertEquals("1023B", m3u8Downloader.getPrintSize(1023));
        // 2*1024+1000 = 3048 bytes is 2.98 KB; KB is shown without decimals and cut down, so the
        // result is 2KB, not 3KB.
        assertEquals("2KB", m3u8Downloader.getPrintSize(2 * 1024 + 1000));
        // 1024*1024+50*1024 = 1099776 bytes is 1.0488 MB, shown as 1.04MB, so the second decimal
        // is cut off rather than rounded.
        assertEquals("1.04MB", m3u8Downloader.getPrintSize(1024 * 1024 + 50 * 1024));
        assertEquals("1.50GB", m3u8Downloader.getPrintSize(1536L * 1024 * 1024));
    }
}
