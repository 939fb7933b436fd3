package cn.alnotia.player;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The app under Robolectric: its cache folder stays the same for the whole run, as an installed app's does. */
public class TestApplication extends Application {
    /**
     * Made once when the class loads, so every call in the run gets the same temporary folder.
     */
    private static final File ROOT = createRoot();

    private static File createRoot() {
        try {
            return Files.createTempDirectory("alnotia").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public File getCacheDir() {
        File dir = new File(ROOT, "cache");
        // Created on each call, so callers can write into it at once.
        dir.mkdirs();
        return dir;
    }
}
