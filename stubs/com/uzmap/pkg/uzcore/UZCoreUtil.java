// Stand-in for the APICloud engine's UZCoreUtil: only the members this plug-in calls.
package com.uzmap.pkg.uzcore;

import java.io.File;

public class UZCoreUtil {
    /** The bytes of a file, or of every file below a folder. */
    public static long computeDirOrFileSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += computeDirOrFileSize(child);
        }
        return size;
    }
}
