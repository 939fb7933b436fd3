package cn.alnotia.player;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** chromeDebug, nanoServerModule and m3u8Downloader's calls that download nothing. */
public class ModulesTest extends ModuleTestBase {

    @Test
    public void openDebugAndCloseDebugTurnRemoteDebuggingOnAndOff() throws Exception {
        chromeDebug module = new chromeDebug(webView);
        Call open = new Call("{}");
        module.jsmethod_openDebug(open.context);
        // openDebug answers with code 1000; closeDebug below answers with the result only.
        assertEquals("success {\"result\":\"success\",\"code\":1000} last=true", open.last());

        Call close = new Call("{}");
        module.jsmethod_closeDebug(close.context);
        assertEquals("success {\"result\":\"success\"} last=true", close.last());
    }

    @Test
    public void serverModuleStartsAndStopsTheLocalServer() throws Exception {
        nanoServerModule module = new nanoServerModule(webView);
        module.jsmethod_start(new Call("{}").context);
        // The base class's get always targets port 23977, so this response comes from the server
        // the module started.
        assertEquals("200 text/html The local server is runing", get("/"));
        module.jsmethod_stop(new Call("{}").context);
        assertServerStopped();
    }

    @Test
    public void miniServerStartsAndStopsTheSameServer() throws Exception {
        m3u8Downloader module = new m3u8Downloader(webView);
        module.jsmethod_startMiniServer(new Call("{}").context);
        // m3u8Downloader's mini server answers /favicon.ico with the same page nanoServerModule
        // gives for /. stopMiniServer then frees the port in the same way.
        assertEquals("200 text/html The local server is runing", get("/favicon.ico"));
        module.jsmethod_stopMiniServer(new Call("{}").context);
        assertServerStopped();
    }

    @Test
    public void cleaningUpTheServerModuleStopsItsServer() throws Exception {
        nanoServerModule module = new nanoServerModule(webView);
        module.jsmethod_start(new Call("{}").context);
        // onClean by itself is enough to stop the server.
        module.onClean();
        assertServerStopped();
    }

    private static void assertServerStopped() {
        // When nothing listens, the connection throws IOException; any HTTP response, whatever its
        // status, reaches fail.
        try {
            get("/");
            fail("the server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void serverModuleChecksTheReadPermission() throws Exception {
        nanoServerModule module = new nanoServerModule(webView);
        // The base class grants no permissions, so the check starts false and turns true once
        // READ_EXTERNAL_STORAGE is granted.
        assertEquals("false", module.jsmethod_checkPermission_sync(new Call("{}").context).toString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("true", module.jsmethod_checkPermission_sync(new Call("{}").context).toString());
    }

    @Test
    public void bothModulesGiveThePackageName() throws Exception {
        assertEquals(app.getPackageName(), new nanoServerModule(webView).jsmethod_getPackageName_sync(new Call("{}").context).toString());
        assertEquals(app.getPackageName(), new m3u8Downloader(webView).jsmethod_getPackageName_sync(new Call("{}").context).toString());
    }

    @Test
    public void initFixesTheRootAndRunsTheForegroundService() throws Exception {
        m3u8Downloader module = new m3u8Downloader(webView);
        module.jsmethod_init(new Call("{}").context);
        // init only asks for the service to start; host.pump builds it with Robolectric and runs
        // its onStartCommand.
        host.pump();

        foregroundService service = (foregroundService) host.services.get(foregroundService.class.getName()).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(android.R.drawable.stat_sys_download, notification.getSmallIcon().getResId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // There is exactly one notification, the foreground one.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(null, service.onBind(new Intent()));
    }

    @Test
    public void downloaderPermissionIsWhetherTheRootTakesAFile() throws Exception {
        m3u8Downloader module = new m3u8Downloader(webView);
        module.jsmethod_init(new Call("{}").context);
        // The check is on the folder: with root's parent deleted it answers false, and once root
        // exists again it answers true.
        m3u8Downloader.RecursionDeleteFile(root.getParentFile());
        assertEquals("false", module.jsmethod_checkPermission_sync(new Call("{}").context).toString());
        root.mkdirs();
        assertEquals("true", module.jsmethod_checkPermission_sync(new Call("{}").context).toString());
    }

    @Test
    public void openPerSettingOpensTheAppDetails() throws Exception {
        new m3u8Downloader(webView).jsmethod_openPerSetting(new Call("{}").context);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        // The activity is started from a non-activity context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
