/*
 * Empties the app's cache directory by deleting everything in it recursively, children before
 * their parents, while leaving the directory itself in place.
 */
package app.core.tasks;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * What the app has cached for the site's modules, kept under the app's cache folder.
 */
public final class ModuleCache {
    private ModuleCache() {}

    public static void clear(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, so only directories recurse.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A failed delete is logged, and the walk goes on.
        if (!file.delete()) {
            Log.w("ModuleCache", "Could not delete " + file);
        }
    }
}
