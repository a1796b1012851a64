/*
 * Keeps named collections of saved media sources in one process-wide JSON array, loaded lazily
 * from collections.json on first access. Each collection is an object with a "name" and an
 * optional "list" of items holding a title, a source object and two timestamps. Every change edits
 * the cached array in place, then persist rewrites the whole array to the file. The file uses the
 * same typed "valvonex.collections" envelope that import and export use. clearInstance drops the
 * cache so the next call reloads from disk.
 */
package cn.valvonex.player2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import res.Strings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class CollectionStore {
    private static CollectionStore instance;
    private JSONArray collections;

    /**
     * Appends to the end of the list, creating the list if the collection has none. Returns false
     * when no collection matches the name (ignoring case) or when anything throws, and otherwise
     * returns the result of the write.
     */
    static boolean addCollectionItem(Context context, JSONObject source, String title, String collectionName) {
        try {
            JSONObject collection = findCollection(context, collectionName);
            if (collection != null) {
                JSONArray items = collection.optJSONArray("list");
                if (items == null) {
                    items = new JSONArray();
                    collection.put("list", items);
                }
                items.put(createItem(title, source));
                return persist(context);
            }
        } catch (Exception unused) {
        }
        return false;
    }

    static JSONObject exportSelected(Context context, String collectionName, boolean[] selected) throws JSONException {
        return wrapForTransfer(selectItems(context, collectionName, selected));
    }

    /**
     * Wraps the items in a single collection named "transfer", so importing the result creates a
     * collection named "transfer" plus a timestamp.
     */
    static JSONObject wrapForTransfer(JSONArray items) throws JSONException {
        JSONArray transferTemplate = transferTemplate();
        transferTemplate.getJSONObject(0).put("list", items);
        return AppUtils.createTypedData("valvonex.collections", "1.0", transferTemplate);
    }

    /**
     * With no collections a toast is shown, with exactly one the chooser is skipped, and otherwise
     * the picked index selects the name from the same array shown in the dialog.
     */
    public static void showCollectionChooser(final Activity activity, final Handler handler) {
        final String[] collectionNames = getCollectionNames(activity);
        if (collectionNames == null || collectionNames.length == 0) {
            AppUtils.showToast(activity, activity.getString(Strings.no_collections));
        } else if (collectionNames.length == 1) {
            showItemSelector(activity, collectionNames[0], handler);
        } else {
            AppUtils.showChoiceDialog(MediaOpenHelper.createAlertBuilder(activity), activity.getString(Strings.choose_collection), collectionNames, -1, new AppUtils.ChoiceListener() {
                @Override
                public void onSelected(int i) {
                    showItemSelector(activity, collectionNames[i], handler);
                }
            }, null);
        }
    }

    public static void showItemSelector(Activity activity, String collectionName, Handler handler) {
        String[] itemTitles = getItemTitles(activity, collectionName);
        // The selection flags start all false, one per item title.
        boolean[] selected = new boolean[itemTitles.length];
        AppUtils.showSelectDialog(activity, MediaOpenHelper.createAlertBuilder(activity), handler, itemTitles, selected, collectionName);
    }

    /**
     * Both timestamps are set to the current time in milliseconds at creation.
     */
    static JSONObject createItem(String title, JSONObject source) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("title", title);
        item.put("src", source);
        item.put("tc", System.currentTimeMillis());
        item.put("ta", System.currentTimeMillis());
        return item;
    }

    /**
     * Matches names ignoring case and returns the first hit. Any error, including a failed load,
     * yields null.
     */
    static JSONObject findCollection(Context context, String name) {
        try {
            JSONArray collections = getInstance(context).collections;
            for (int i = 0; i < collections.length(); i++) {
                if (((JSONObject) collections.get(i)).optString("name").equalsIgnoreCase(name)) {
                    return (JSONObject) collections.get(i);
                }
            }
        } catch (Exception unused) {
        }
        return null;
    }

    static JSONObject getCollectionAt(Context context, int index) {
        try {
            return (JSONObject) getInstance(context).collections.get(index);
        } catch (Exception unused) {
            return null;
        }
    }

    static String[] getCollectionNames(Context context) {
        try {
            JSONArray collections = getInstance(context).collections;
            String[] names = new String[collections.length()];
            for (int i = 0; i < collections.length(); i++) {
                // A collection without a name is shown as "collection " plus its index, e.g.
                // "collection 2".
                names[i] = collections.getJSONObject(i).optString("name", "collection " + i);
            }
            return names;
        } catch (JSONException unused) {
            // If the cache cannot be built, the three default names are returned without being
            // stored.
            return new String[]{"TV", "Favor", "The Best"};
        }
    }

    /**
     * Builds the cache once and reuses it. A missing, unreadable or empty saved array falls back
     * to the three default collections, which are written to disk only on the next persist.
     */
    private static CollectionStore getInstance(Context context) throws JSONException {
        if (instance == null) {
            instance = new CollectionStore();
            JSONArray savedCollections = loadSavedCollections(context);
            if (savedCollections == null || savedCollections.length() <= 0) {
                instance.collections = defaultCollections();
            } else {
                instance.collections = savedCollections;
            }
        }
        return instance;
    }

    // Moves a file left in the old location before returning the current one.
    private static File getCollectionFile(Context context) {
        File oldFile = new File(AppUtils.getSubsDir(context), "collections.json");
        File file = new File(AppUtils.getFilesDirectory(context), "collections.json");
        // This runs on every load and every persist, so a file in the old location is moved each
        // time the path is requested.
        AppUtils.moveFile(oldFile, file, false);
        return file;
    }

    static JSONObject getCollectionItem(Context context, String collectionName, int index) {
        JSONArray items = getItemList(context, collectionName);
        if (items == null || items.length() <= 0) {
            return null;
        }
        // Wraps the index into range in both directions: with 3 items, index -1 gives (-1 + 3) % 3
        // = 2 and index 5 gives (2 + 3) % 3 = 2.
        JSONObject item = items.optJSONObject(((index % items.length()) + items.length()) % items.length());
        JSONObject source = item.optJSONObject("src");
        if (source != null) {
            try {
                // The item title is copied into the cached source object, so it is also written
                // out on the next persist.
                source.put("videotitle", item.optString("title"));
            } catch (JSONException unused) {
            }
        }
        return source;
    }

    static String[] getItemTitles(Context context, String collectionName) {
        return AppUtils.extractStrings(getItemList(context, collectionName), "title", null);
    }

    static JSONArray getItemList(Context context, String collectionName) {
        JSONObject collection = findCollection(context, collectionName);
        if (collection == null) {
            return null;
        }
        return collection.optJSONArray("list");
    }

    static JSONArray selectItems(Context context, String collectionName, boolean[] selected) {
        JSONArray items = getItemList(context, collectionName);
        // The flags must line up one to one with the items; a missing list or a length mismatch
        // returns null.
        if (items == null || selected == null || items.length() != selected.length) {
            return null;
        }
        JSONArray selection = new JSONArray();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                try {
                    selection.put(items.get(i));
                } catch (JSONException unused) {
                }
            }
        }
        return selection;
    }

    static String saveNamedCollection(Context context, JSONObject collection) {
        try {
            // Always appends a month-day hour:minute suffix, so "TV" becomes "TV - " followed by
            // that stamp. The object is renamed in place and appended to the cache before the
            // write.
            String name = collection.optString("name") + " - " + new SimpleDateFormat("MM-dd HH:mm").format(new Date());
            collection.put("name", name);
            getInstance(context).collections.put(collection);
            if (persist(context)) {
                return name;
            }
        } catch (Exception unused) {
        }
        return null;
    }

    /**
     * Returns the names under which collections were saved, skipping any that failed to save.
     * Returns null if the text is not JSON or not a collection envelope, and also if a parse error
     * occurs partway through.
     */
    public static List importCollections(Context context, String json) {
        try {
            JSONObject data = new JSONObject(json);
            if (isCollectionJson(data)) {
                JSONArray imported = (JSONArray) AppUtils.getDataField(data);
                ArrayList savedNames = new ArrayList(imported.length());
                for (int i = 0; i < imported.length(); i++) {
                    String savedName = saveNamedCollection(context, imported.getJSONObject(i));
                    if (savedName != null) {
                        savedNames.add(savedName);
                    }
                }
                return savedNames;
            }
        } catch (JSONException unused) {
        }
        return null;
    }

    private static JSONArray defaultCollections() throws JSONException {
        return new JSONArray("[{'name': 'TV'}, {'name': 'Favor'}, {'name': 'The Best'}]");
    }

    private static JSONArray transferTemplate() throws JSONException {
        return new JSONArray("[{'name': 'transfer'}]");
    }

    public static boolean isCollectionJson(JSONObject data) {
        return AppUtils.isTypedData(data, "valvonex.collections");
    }

    /**
     * A missing file, bad JSON or a different data type all yield null, which getInstance treats
     * as "use defaults".
     */
    private static JSONArray loadSavedCollections(Context context) {
        try {
            JSONObject data = new JSONObject(AppUtils.readFileText(getCollectionFile(context)));
            if (isCollectionJson(data)) {
                return (JSONArray) AppUtils.getDataField(data);
            }
        } catch (Exception unused) {
        }
        return null;
    }

    static boolean removeCollectionAt(Context context, int index) {
        try {
            // The cached array is changed first, so a failed write leaves memory and disk out of
            // step until the next successful persist.
            getInstance(context).collections.remove(index);
            return persist(context);
        } catch (Exception unused) {
            return false;
        }
    }

    static boolean removeItem(Context context, String collectionName, int index) {
        JSONObject collection = findCollection(context, collectionName);
        if (collection != null) {
            try {
                // Persists only when remove returned an item. A collection without a "list" throws
                // and returns false.
                if (collection.getJSONArray("list").remove(index) != null) {
                    return persist(context);
                }
            } catch (Exception unused) {
            }
        }
        return false;
    }

    // An empty name removes the collection (JSONArray.remove needs API 19).
    static boolean renameCollection(Context context, int index, String newName) {
        if (newName == null || newName.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return removeCollectionAt(context, index);
            }
            return false;
        } else if (findCollection(context, newName) != null) {
            return false;
        } else {
            JSONObject collection = getCollectionAt(context, index);
            if (collection == null) {
                return false;
            }
            try {
                collection.put("name", newName);
                return persist(context);
            } catch (Exception unused) {
                return false;
            }
        }
    }

    /**
     * The next getInstance call reloads the collections from the file.
     */
    static void clearInstance() {
        CollectionStore store = instance;
        if (store != null) {
            store.collections = null;
            instance = null;
        }
    }

    /**
     * Rewrites the full cached array on each call and returns whether the file write succeeded.
     */
    private static boolean persist(Context context) {
        try {
            JSONObject data = AppUtils.createTypedData("valvonex.collections", "1.0", getInstance(context).collections);
            return AppUtils.writeStringToFile(getCollectionFile(context), data.toString());
        } catch (JSONException unused) {
            return false;
        }
    }
}
