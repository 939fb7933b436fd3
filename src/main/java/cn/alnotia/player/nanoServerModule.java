/*
 * Lets script callers start and stop the local SimpleServer, and ask for the storage permission
 * state and the package name. The module holds at most one server: start stops any existing
 * instance before creating a new one, and stop and onClean stop it when present.
 */
package cn.alnotia.player;

import android.content.pm.PackageManager;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;

/**
 * 启动HTTP 服务
 */
public class nanoServerModule extends UZModule {
    private SimpleServer server;

    public nanoServerModule(UZWebView webView) {
        super(webView);
    }

    /**
     * 开启 HTTP 服务
     *
     * @param context
     */
    public void jsmethod_start(UZModuleContext context) {

        // Stopping the old instance first frees port 23977 so the new one can bind. A failed start
        // is only logged and leaves server pointing at the unstarted instance.
        if (server != null) {
            server.stop();
        }
        server = new SimpleServer();
        try {
            server.start();
            Log.i("Httpd", "The local server started.");
        } catch (IOException ioe) {
            Log.w("Httpd", "The local server could not start.");
        }

    }

    public void jsmethod_stop(UZModuleContext context) {
        if (server != null) {
            server.stop();
        }
        Log.w("Httpd", "The server stopped.");
    }

    /**
     * Checks READ_EXTERNAL_STORAGE for the calling process or this app.
     */
    private boolean checkReadExternalPermission() {
        String permission = "android.permission.READ_EXTERNAL_STORAGE";//检查一下权限
        int res = getContext().checkCallingOrSelfPermission(permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    public ModuleResult jsmethod_checkPermission_sync(UZModuleContext context) {
        return new ModuleResult(checkReadExternalPermission());
    }

    public ModuleResult jsmethod_getPackageName_sync(UZModuleContext context) {
        return new ModuleResult(context.getContext().getPackageName());
    }

    @Override
    protected void onClean() {
        if (server != null) {
            server.stop();
        }
        Log.w("Httpd", "The server stopped.");
    }

}
