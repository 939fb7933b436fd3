/*
 * Lets script callers turn Chrome remote debugging of WebViews on or off. Both calls report the
 * outcome to the caller as JSON through UZModuleContext.
 */
package cn.alnotia.player;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class chromeDebug extends UZModule {
    public chromeDebug(UZWebView webView) {
        super(webView);
    }

    /**
     * 开启Chrome真机调试WebView
     *
     * @param moduleContext
     */
    @SuppressLint("NewApi")
    public void jsmethod_openDebug(UZModuleContext moduleContext) {
        try {
            JSONObject resultJson = new JSONObject();
            // setWebContentsDebuggingEnabled needs API 19 (KITKAT), so older devices get an error
            // result instead of the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The setting is static, so it applies to every WebView in the app's process.
                WebView.setWebContentsDebuggingEnabled(true);
                resultJson.put("result", "success");
                resultJson.put("code", 1000);
            } else {
                Log.e("---opendebug---", "Version below KITKAT");
                // Code 212 marks the unsupported case and 1000 marks success.
                resultJson.put("code", 212);
                resultJson.put("result", "Version below KITKAT");
            }
            moduleContext.success(resultJson, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same version check as jsmethod_openDebug, but its result carries only the text and
     * no code.
     */
    @SuppressLint("NewApi")
    public void jsmethod_closeDebug(UZModuleContext moduleContext) {
        try {
            JSONObject resultJson = new JSONObject();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(false);
                resultJson.put("result", "success");
            } else {
                Log.e("---opendebug---", "Version below KITKAT");
                resultJson.put("result", "Version below KITKAT");
            }
            moduleContext.success(resultJson, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
