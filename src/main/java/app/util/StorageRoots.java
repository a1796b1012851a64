/*
 * Derives each volume root by cutting the app's external files folder path just before
 * /Android/data/, dropping duplicates and keeping the platform's order. When no folder yields a
 * root, the primary external storage directory is returned alone.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Root folders of the storage volumes (internal storage first, then cards), each ending in "/".
 * Worked out from the app's external files folders, which sit at ROOT/Android/data/PACKAGE/files.
 */
public abstract class StorageRoots {

    public static String[] getRootPaths(Context context) {
        List<String> roots = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) continue;
                String path = dir.getAbsolutePath();
                int p = path.indexOf("/Android/data/");
                // p <= 0 skips a path without the marker and one that starts with it, where no
                // root precedes it.
                if (p <= 0) continue;
                // Keeps the slash: /storage/emulated/0/Android/data/x/files has p = 19 and gives
                // /storage/emulated/0/.
                String root = path.substring(0, p + 1);
                if (!roots.contains(root)) roots.add(root);
            }
        }
        if (roots.isEmpty()) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            roots.add(root.endsWith("/") ? root : root + "/");
        }
        return roots.toArray(new String[0]);
    }
}
