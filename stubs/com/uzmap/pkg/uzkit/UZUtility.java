// Stand-in for the APICloud engine's UZUtility: only the members this plug-in calls.
package com.uzmap.pkg.uzkit;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class UZUtility {
    /**
     * The app's external cache folder, or its internal one while no external storage is mounted:
     * the same root that FileDownloader's getDefaultSaveRootPath() gives.
     */
    public static String getExternalCacheDir() {
        Context context = ActivityThread.currentApplication();
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : null;
        return (dir != null ? dir : context.getCacheDir()).getAbsolutePath();
    }
}
