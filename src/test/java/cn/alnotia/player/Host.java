package cn.alnotia.player;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a host example that does the APICloud engine's part under Robolectric. It creates the
 * three modules on one UZWebView, reads lines "MODULE METHOD {json params}" from standard input,
 * calls jsmethod_METHOD and prints every answer. At the end of input it cleans the modules up.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    private static final String EOF = "\u0000";
    private static ServiceController<? extends Service> downloadService;
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Application app = RuntimeEnvironment.getApplication();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bindDownloadService();
        UZWebView webView = new UZWebView(app);
        Map<String, UZModule> modules = new LinkedHashMap<>();
        modules.put("chromeDebug", new chromeDebug(webView));
        modules.put("nanoServerModule", new nanoServerModule(webView));
        modules.put("m3u8Downloader", new m3u8Downloader(webView));

        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready: MODULE METHOD {json params}");
        for (String line; !EOF.equals(line = lines.poll(20, TimeUnit.MILLISECONDS)); ) {
            if (line != null && !line.trim().isEmpty()) {
                call(modules, line.trim());
            }
            pump();
        }
        for (UZModule module : modules.values()) {
            Method onClean = UZModule.class.getDeclaredMethod("onClean");
            onClean.setAccessible(true);
            onClean.invoke(module);
        }
        pump();
        System.out.println("cleaned up");
    }

    /** Calls MODULE's jsmethod_METHOD as the engine does and prints what it answers. */
    private void call(Map<String, UZModule> modules, String line) {
        String[] parts = line.split("\\s+", 3);
        final String name = parts[0] + "." + (parts.length > 1 ? parts[1] : "");
        try {
            UZModule module = modules.get(parts[0]);
            Method method = module.getClass().getMethod("jsmethod_" + parts[1], UZModuleContext.class);
            JSONObject params = new JSONObject(parts.length > 2 ? parts[2] : "{}");
            Object returned = method.invoke(module, new UZModuleContext(params, app, (ret, err, last) ->
                    print(name + " " + answer(ret, err, last))));
            if (returned != null) {
                print(name + " returned " + returned);
            }
        } catch (InvocationTargetException e) {
            print(name + " threw " + e.getCause());
        } catch (Exception e) {
            print(name + " can't be called: " + e);
        }
    }

    /** An answer as the script's callback gets it. */
    static String answer(JSONObject ret, JSONObject err, boolean last) {
        return (err == null ? "success " + ret : "error " + ret + " " + err) + " last=" + last;
    }

    private static synchronized void print(String text) {
        System.out.println(text);
    }

    /** Runs the main looper for a while and does what Android does with started services and activities. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            startService(intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            print("activity started: " + intent + " data=" + intent.getData());
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            String className = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(className);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create();
                services.put(className, controller);
                print("service started: " + className);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            print("service not found: " + intent);
        }
    }

    /**
     * FileDownloader binds its download service before the first download: create it, once as in
     * one app process, and hand on its binder.
     */
    void bindDownloadService() {
        Class<? extends Service> cls = FileDownloadService.SeparateProcessService.class;
        Intent intent = new Intent(app, cls);
        if (downloadService == null) {
            downloadService = Robolectric.buildService(cls, intent).create();
        }
        services.put(cls.getName(), downloadService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), downloadService.get().onBind(intent));
    }
}
