/*
 * Finds storage volumes by two routes. The first builds a name-to-directory map from the primary
 * external storage plus the SECONDARY_STORAGE environment variable. The second takes the root
 * paths from StorageRoots and filters out the primary volume.
 */
package storage;

import android.content.Context;
import android.os.Environment;

import app.util.StorageRoots;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage locations besides the primary one, for AppUtils.getStoragePaths when the app's own
 * external folders show only one volume.
 */
public abstract class ExternalStorage {

    // "sdCard" is the primary storage, "externalSdCard" the first removable card, if any.
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> map = new HashMap<>();
        map.put("sdCard", Environment.getExternalStorageDirectory());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null && !secondary.isEmpty()) {
            // SECONDARY_STORAGE may list several paths separated by colons, and only the first is
            // used: "/a:/b" yields "/a". That entry is dropped when the directory does not exist.
            File card = new File(secondary.split(":")[0]);
            if (card.exists()) map.put("externalSdCard", card);
        }
        return map;
    }

    // Root paths (without trailing "/") of every volume except the primary one, or null if none.
    public static String[] getStorageDirectories(Context context, String type) {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        List<String> dirs = new ArrayList<>();
        for (String root : StorageRoots.getRootPaths(context)) {
            // Stripping one trailing slash lets "/x/" compare equal to a primary path of "/x",
            // since java.io.File normalises away the trailing separator.
            String path = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
            if (!path.equals(primary)) dirs.add(path);
        }
        return dirs.isEmpty() ? null : dirs.toArray(new String[0]);
    }
}
