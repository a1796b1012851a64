/*
 * Serves two SQLite tables, ZVIDEO and ZMOVIE, through Android's ContentProvider interface,
 * choosing the table by the video or movie content URI. onCreate restores the database file
 * through NasUtility, opens it through the nested helper, and seeds in-memory _id counters from
 * each table's maximum, so that video and movie inserts can assign ids themselves. Inserts,
 * updates and deletes notify observers of the table's base URI when rows change, and query ties
 * the returned cursor to the request URI. An insert whose values carry "_trans" begins, commits or
 * rolls back a transaction instead of writing a row. Movie queries first rebuild every ZSEARCHKEY
 * in the configured title order whenever MovieTitlePrefs reports that step as not yet done.
 */
package cn.valvonex.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.SubtitleMode;
import cn.valvonex.messenger.Utility.MovieTitlePrefs;
import cn.valvonex.messenger.Utility.NasUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.util.AppUtils;

public class VideoDataProvider extends ContentProvider {
    /**
     * Base URI for ZVIDEO. query also accepts it with a trailing numeric id, while insert, update
     * and delete act on it only when the URI matches exactly.
     */
    public static final Uri VIDEO_URI = Uri.parse("content://cn.valvonex.video");
    /**
     * Base URI for ZMOVIE. query, insert and update act on it only when the URI matches exactly,
     * with no id segment.
     */
    public static final Uri MOVIE_URI = Uri.parse("content://cn.valvonex.movie");
    /**
     * Lists the columns in the same order as the ZVIDEO table in createSchema. A new column must
     * go in both places, and because onCreate runs only for a new file, existing databases gain it
     * only after DATABASE_VERSION rises.
     */
    public static final String[] VIDEO_COLUMNS = new String[] { "_id", "ZMOVIEGUID", "ZVIDEOID", "ZSOURCE", "ZTITLE", "ZIMAGEURL", "ZSTREAMURL",
            "ZDISPLAYORDER", "ZEPISODE", "ZFRAMENT", "ZBEGIN", "ZEND", "ZFROMSYNC", "ZHD", "ZWIDTH", "ZHEIGHT", "ZHIDE",
            "ZLASTPOSITION", "ZLENGTH", "ZFAVOR", "ZFEATURE", "ZFLAG", "ZCACHE", "ZRATING",
            "ZDATECOLLECTED", "ZDATESYNCED", "ZDATEUPDATED", "ZDATEWATCHED", "ZSEARCHCONTENT" };
    /**
     * Mirrors the ZMOVIE column order in createSchema, so the same rule applies when columns
     * change.
     */
    public static final String[] MOVIE_COLUMNS = new String[] { "_id", "ZCRC", "ZFAVOR", "ZHIDE", "ZMOVIEFLAG", "ZOFYEAR", "ZRATERS", "ZRUNTIME",
            "ZVIDEOFLAG", "ZDATECOLLECTED", "ZDATESYNCED", "ZDATEUPDATED", "ZDATEVISITED", "ZRATING", "ZAKAEN", "ZAKAZHS",
            "ZCAST", "ZCOUNTRY", "ZDIRECTOR", "ZDURATION", "ZMOVIEGUID", "ZIMAGEURL", "ZIMDB", "ZLANGUAGE",
            "ZPAGEURL", "ZPUBDATE", "ZSEARCHKEY", "ZTAGS", "ZTITLE", "ZTYPES", "ZWEBSITE", "ZWRITER" };

    /**
     * Column-list prefix for raw queries; searchVideos and queryVideoById append the FROM clause,
     * the filter and the ordering.
     */
    public static final String VIDEO_SELECT = "SELECT " + AppUtils.join(VIDEO_COLUMNS, ',');
    public static final String MOVIE_SELECT = "SELECT " + AppUtils.join(MOVIE_COLUMNS, ',');

    private static final String TAG = VideoDataProvider.class.getSimpleName();
    private static final String DATABASE_NAME = "BLAPPV";
    /**
     * Raising this makes DatabaseHelper.onUpgrade drop and recreate both tables, which discards
     * every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase database;
    /**
     * Highest _id seen in each table, set by loadMaxIds. Inserts pre-increment the counter under
     * the provider's lock to choose the next row's _id.
     */
    private int movieMaxId = 0;
    private int videoMaxId = 0;
    /**
     * Set while refreshSearchKeys runs. A second call made in the meantime returns at once and
     * does no work.
     */
    boolean updating = false;

    /**
     * Opens the database named by DATABASE_NAME and builds the schema when the file is new.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            VideoDataProvider.createSchema(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS ZVIDEO;");
            db.execSQL("DROP TABLE IF EXISTS ZMOVIE;");
            onCreate(db);
        }

    }

    public VideoDataProvider() {

    }

    /**
     * Recomputes ZSEARCHKEY for every movie from its title, alternate titles, country and
     * language, and writes only those rows whose stored key differs, ignoring case. A stored NULL
     * key never matches, so such rows are always rewritten. The English alternate title chosen by
     * MovieInfo.pickAkaEn feeds only the key and is never stored back into ZAKAEN.
     */
    private void refreshSearchKeys(SubtitleMode order) {
        if (updating) {
            return;
        }
        updating = true;
        
        Cursor c = database.query(
                "ZMOVIE",
                new String[] { "_id", "ZTITLE", "ZAKAEN", "ZAKAZHS", "ZCOUNTRY", "ZLANGUAGE", "ZSEARCHKEY" },
                null,
                null,
                null,
                null,
                null);

        List<PendingUpdate> updates = new ArrayList<PendingUpdate>(20);
        int idIndex = -1;
        int titleIndex = -1;
        int akaEnIndex = -1;
        int akaZhsIndex = -1;
        int countryIndex = -1;
        int languageIndex = -1;
        int searchKeyIndex = -1;
        while (c.moveToNext()) {
            // Column indexes are looked up once, on the first row, and then reused; -1 means they
            // have not been resolved yet.
            if (idIndex == -1) {
                idIndex = c.getColumnIndex("_id");
                titleIndex = c.getColumnIndex("ZTITLE");
                akaEnIndex = c.getColumnIndex("ZAKAEN");
                akaZhsIndex = c.getColumnIndex("ZAKAZHS");
                countryIndex = c.getColumnIndex("ZCOUNTRY");
                languageIndex = c.getColumnIndex("ZLANGUAGE");
                searchKeyIndex = c.getColumnIndex("ZSEARCHKEY");
            }
            String title = c.getString(titleIndex);
            String akaEn = c.getString(akaEnIndex);
            String akaZhs = c.getString(akaZhsIndex);
            String country = c.getString(countryIndex);
            String language = c.getString(languageIndex);
            akaEn = MovieInfo.pickAkaEn(title, akaEn, akaZhs, country, language);
            String searchKey = MovieInfo.formatByOrder(title, akaEn, akaZhs, country, language, order);
            if (!searchKey.equalsIgnoreCase(c.getString(searchKeyIndex))) {
                ContentValues values = new ContentValues();
                values.put("ZSEARCHKEY", searchKey);
                updates.add(new PendingUpdate(values, "_id=?", new String[] { String.valueOf(c.getLong(idIndex)) }));
                if (updates.size() >= 20) {
                    updateBatch(updates);
                    updates.clear();
                }
            }
            if (updates.size() > 0) {
                updateBatch(updates);
                updates.clear();
            }
        }
        c.close();
        
        updating = false;
    }

    /**
     * Applies queued ZMOVIE updates inside one transaction. On SQLException the transaction ends
     * without being marked successful, so none of that batch's updates are kept, and the method
     * still returns normally.
     */
    private void updateBatch(Collection<PendingUpdate> updates) {
        try {
            database.beginTransaction();
            for (PendingUpdate update : updates) {
                database.update("ZMOVIE", update.values, update.where, update.args);
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
        } finally {
            database.endTransaction();
        }
    }
    
    /**
     * Builds both tables and their indexes. The helper calls this for a new file, and onCreate
     * calls it when a restored file lacks the tables.
     */
    private static void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ZMOVIE ( _id INTEGER PRIMARY KEY, ZCRC INTEGER, ZFAVOR INTEGER, ZHIDE INTEGER, ZMOVIEFLAG INTEGER, ZOFYEAR INTEGER, ZRATERS INTEGER, ZRUNTIME INTEGER, ZVIDEOFLAG INTEGER, ZDATECOLLECTED INTEGER, ZDATESYNCED INTEGER, ZDATEUPDATED INTEGER, ZDATEVISITED INTEGER, ZRATING FLOAT, ZAKAEN VARCHAR, ZAKAZHS VARCHAR, ZCAST VARCHAR, ZCOUNTRY VARCHAR, ZDIRECTOR VARCHAR, ZDURATION VARCHAR, ZMOVIEGUID VARCHAR, ZIMAGEURL VARCHAR, ZIMDB VARCHAR, ZLANGUAGE VARCHAR, ZPAGEURL VARCHAR, ZPUBDATE VARCHAR, ZSEARCHKEY VARCHAR, ZTAGS VARCHAR, ZTITLE VARCHAR, ZTYPES VARCHAR, ZWEBSITE VARCHAR, ZWRITER VARCHAR );");
        db.execSQL("CREATE INDEX ZMOVIE_ID_INDEX ON ZMOVIE (_id);");
        db.execSQL("CREATE INDEX ZMOVIE_ZMOVIEGUID_INDEX ON ZMOVIE (ZMOVIEGUID);");
        db.execSQL("CREATE INDEX ZMOVIE_ZAKAZHS_INDEX ON ZMOVIE (ZAKAZHS);");
        db.execSQL("CREATE INDEX ZMOVIE_ZTITLE_INDEX ON ZMOVIE (ZTITLE);");
        db.execSQL("CREATE INDEX ZMOVIE_ZOFYEAR_INDEX ON ZMOVIE (ZOFYEAR);");
        db.execSQL("CREATE INDEX ZMOVIE_ZVIDEOFLAG_INDEX ON ZMOVIE (ZVIDEOFLAG);");
        db.execSQL("CREATE INDEX ZMOVIE_ZMOVIEFLAG_INDEX ON ZMOVIE (ZMOVIEFLAG);");
        db.execSQL("CREATE INDEX ZMOVIE_ZFAVOR_INDEX ON ZMOVIE (ZFAVOR);");
        db.execSQL("CREATE INDEX ZMOVIE_ZDATECOLLECTED_INDEX ON ZMOVIE (ZDATECOLLECTED);");
        db.execSQL("CREATE INDEX ZMOVIE_ZDATEVISITED_INDEX ON ZMOVIE (ZDATEVISITED);");

        db.execSQL("CREATE TABLE ZVIDEO ( _id INTEGER PRIMARY KEY, ZMOVIEGUID VARCHAR, ZVIDEOID VARCHAR, ZSOURCE VARCHAR, ZTITLE VARCHAR, ZIMAGEURL VARCHAR, ZSTREAMURL VARCHAR, ZDISPLAYORDER INTEGER, ZEPISODE INTEGER, ZFRAMENT INTEGER, ZBEGIN INTEGER, ZEND INTEGER, ZFROMSYNC INTEGER, ZHD INTEGER, ZWIDTH INTEGER, ZHEIGHT INTEGER, ZHIDE INTEGER, ZLASTPOSITION INTEGER, ZLENGTH INTEGER, ZFAVOR INTEGER, ZFEATURE INTEGER, ZFLAG INTEGER, ZCACHE INTEGER, ZRATING INTEGER, ZDATECOLLECTED INTEGER, ZDATESYNCED INTEGER, ZDATEUPDATED INTEGER, ZDATEWATCHED INTEGER, ZSEARCHCONTENT VARCHAR );");
        db.execSQL("CREATE INDEX ZVIDEO_ID_INDEX ON ZVIDEO (_id);");
        db.execSQL("CREATE INDEX ZVIDEO_ZMOVIEGUID_INDEX ON ZVIDEO (ZMOVIEGUID, ZVIDEOID);");
        db.execSQL("CREATE INDEX ZVIDEO_ZVIDEOID_ZSOURCE_INDEX ON ZVIDEO (ZVIDEOID, ZSOURCE);");
        db.execSQL("CREATE INDEX ZVIDEO_ZDATEUPDATED_INDEX ON ZVIDEO (ZDATEUPDATED);");
        db.execSQL("CREATE INDEX ZVIDEO_ZDATEWATCHED_INDEX ON ZVIDEO (ZDATEWATCHED);");
        db.execSQL("CREATE INDEX ZVIDEO_ZDATECOLLECTED_INDEX ON ZVIDEO (ZDATECOLLECTED);");
        db.execSQL("CREATE INDEX ZVIDEO_ZCACHE_INDEX ON ZVIDEO (ZCACHE);");
    }

    /**
     * Returns every video with the full column set, newest ZDATEUPDATED first, optionally narrowed
     * to rows whose title or search content contains the pattern. Example: the pattern it's
     * becomes its, which gives WHERE ZTITLE LIKE '%its%' OR ZSEARCHCONTENT LIKE '%its%'. A null
     * pattern drops the WHERE clause.
     */
    private Cursor searchVideos(String searchPattern) {
        String filter = "";
        if (searchPattern != null) {
            // quotes are stripped so the pattern cannot leave the string literal
            searchPattern = searchPattern.replace("'", "").replace("\"", "");
            filter = " WHERE ZTITLE LIKE '%" + searchPattern + "%' OR ZSEARCHCONTENT LIKE '%" + searchPattern + "%'";
        }
        String sql = VIDEO_SELECT + " FROM ZVIDEO" + filter + " ORDER BY ZDATEUPDATED DESC";
        return database.rawQuery(sql, null);
    }

    /**
     * Fetches one video by _id, passing the id as a bound argument rather than splicing it into
     * the SQL.
     */
    private Cursor queryVideoById(long id) {
        String sql = VIDEO_SELECT + " FROM ZVIDEO WHERE _id=?";
        return database.rawQuery(sql, new String[] { String.valueOf(id) });
    }

    /**
     * Seeds both id counters. An empty table yields one row holding NULL, which getInt reads as 0,
     * so the first insert gets _id 1. A missing table throws SQLiteException, which onCreate
     * handles.
     */
    private void loadMaxIds() {
        Cursor c = database.rawQuery("SELECT MAX(_id) FROM ZVIDEO", null);
        if (c.moveToFirst()) {
            videoMaxId = c.getInt(0);
        }
        c.close();

        c = database.rawQuery("SELECT MAX(_id) FROM ZMOVIE", null);
        if (c.moveToFirst()) {
            movieMaxId = c.getInt(0);
        }
        c.close();
    }

    /**
     * Adds one ZVIDEO row unless a row with the same movie GUID, video id and source already
     * exists; in that case it returns -1 and writes nothing. Otherwise it returns the row id from
     * SQLiteDatabase.insert, which is also -1 on failure. Favour, hide, cache, rating, HD, begin,
     * end and sync date all start at 0, and the title doubles as ZSEARCHCONTENT.
     */
    public long insertVideo(String movieGuid, String videoId, String source, String title, boolean fromSync, int episode, int frament, int feature,
            int flag, int order, int lastPosition, int length, int width, int height, String imageUrl, long dateWatched, String streamUrl) {
        Cursor c = database.rawQuery(
                "SELECT _id FROM ZVIDEO WHERE ZMOVIEGUID=? AND ZVIDEOID=? AND ZSOURCE=?",
                new String[] { movieGuid, videoId, source });
        boolean exists = c.moveToFirst();
        c.close();
        if (exists) {
            return -1;
        }

        ContentValues values = new ContentValues();
        // The counter is bumped before the insert, one thread at a time, so it advances even if
        // the insert fails.
        synchronized (this) {
            values.put("_id", ++videoMaxId);
        }
        values.put("ZMOVIEGUID", movieGuid);
        values.put("ZVIDEOID", videoId);
        values.put("ZSOURCE", source);
        values.put("ZTITLE", title);
        values.put("ZIMAGEURL", imageUrl);
        values.put("ZSTREAMURL", streamUrl);
        values.put("ZDISPLAYORDER", order);
        values.put("ZEPISODE", episode);
        values.put("ZFRAMENT", frament);
        values.put("ZBEGIN", 0);
        values.put("ZEND", 0);
        values.put("ZFROMSYNC", fromSync);
        values.put("ZHD", 0);
        values.put("ZWIDTH", width);
        values.put("ZHEIGHT", height);
        values.put("ZLASTPOSITION", lastPosition);
        values.put("ZLENGTH", length);
        values.put("ZFAVOR", 0);
        values.put("ZFEATURE", feature);
        values.put("ZFLAG", flag);
        values.put("ZHIDE", 0);
        values.put("ZCACHE", 0);
        values.put("ZRATING", 0);
        // The clock is read twice, so ZDATEUPDATED and ZDATECOLLECTED can differ by a millisecond.
        values.put("ZDATEUPDATED", System.currentTimeMillis());
        values.put("ZDATECOLLECTED", System.currentTimeMillis());
        values.put("ZDATEWATCHED", dateWatched);
        values.put("ZDATESYNCED", 0);
        values.put("ZSEARCHCONTENT", title);

        return database.insert("ZVIDEO", null, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affected = 0;
        if (uri.equals(VIDEO_URI)) {
            affected = database.delete("ZVIDEO", selection, selectionArgs);
            if (affected > 0) {
                getContext().getContentResolver().notifyChange(VIDEO_URI, null);
            }
        } else {
            affected = database.delete("ZMOVIE", selection, selectionArgs);
            if (affected > 0) {
                getContext().getContentResolver().notifyChange(MOVIE_URI, null);
            }
        }
        return affected;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // an insert carrying "_trans" controls a transaction instead of adding a row
        String action = values.getAsString("_trans");
        // Example: {_trans: begin} starts a transaction; {_trans: commit} marks it successful and
        // ends it; {_trans: rollback} ends it unmarked, which discards its changes. Any other
        // value returns null and leaves the transaction state unchanged. In every case the call
        // returns null and adds no row.
        if (action != null) {
            if ("begin".equals(action)) {
                database.beginTransaction();
                return null;
            }
            if ("commit".equals(action)) {
                database.setTransactionSuccessful();
            } else if (!"rollback".equals(action)) {
                return null;
            }
            database.endTransaction();
            return null;
        }

        Uri newUri = null;
        if (uri.equals(VIDEO_URI)) {
            // The numeric and boolean fields must all be present, because their boxed getAs values
            // are unboxed into insertVideo's primitive parameters.
            long id = insertVideo(values.getAsString("ZMOVIEGUID"),
                    values.getAsString("ZVIDEOID"),
                    values.getAsString("ZSOURCE"),
                    values.getAsString("ZTITLE"),
                    values.getAsBoolean("ZFROMSYNC"),
                    values.getAsInteger("ZEPISODE"),
                    values.getAsInteger("ZFRAMENT"),
                    values.getAsInteger("ZFEATURE"), values.getAsInteger("ZFLAG"),
                    values.getAsInteger("ZDISPLAYORDER"),
                    values.getAsInteger("ZLASTPOSITION"),
                    values.getAsInteger("ZLENGTH"),
                    values.getAsInteger("ZWIDTH"),
                    values.getAsInteger("ZHEIGHT"),
                    values.getAsString("ZIMAGEURL"), values.getAsLong("ZDATEWATCHED"), values.getAsString("ZSTREAMURL"));
            // The id in the URI is the row id, which is the _id insertVideo just used.
            newUri = id == -1 ? null : Uri.parse("content://cn.valvonex.video/" + id);
            // A duplicate or failed insert yields a null URI and sends no notification.
            if (newUri != null) {
                getContext().getContentResolver().notifyChange(VIDEO_URI, null);
            }
            return newUri;
        }

        // Movie inserts act as upserts keyed by ZMOVIEGUID. An existing row is updated in place
        // and its current _id is reported; otherwise a new row takes the next counter value.
        if (uri.equals(MOVIE_URI)) {
            String movieGuid = values.getAsString("ZMOVIEGUID");
            Cursor c = database.rawQuery("SELECT _id FROM ZMOVIE WHERE ZMOVIEGUID=?", new String[] { movieGuid });
            if (c.moveToFirst()) {
                int movieId = c.getInt(0);
                c.close();
                // Goes through update, which notifies MOVIE_URI by itself when rows change; the
                // notification below then fires again for the same call.
                update(uri, values, "ZMOVIEGUID=?", new String[] { movieGuid });
                newUri = Uri.parse("content://cn.valvonex.movie/" + movieId);
            } else {
                c.close();
                synchronized (this) {
                    // Writes the chosen _id into the caller's ContentValues, and the returned URI
                    // reads it back from there.
                    values.put("_id", ++movieMaxId);
                }
                database.insert("ZMOVIE", null, values);
                newUri = Uri.parse("content://cn.valvonex.movie/" + values.getAsInteger("_id"));
            }
            if (newUri != null) {
                getContext().getContentResolver().notifyChange(MOVIE_URI, null);
            }
            return newUri;
        }

        return null;

    }

    @Override
    public boolean onCreate() {
        NasUtility.restoreDatabase(getContext(), DATABASE_NAME);
        if (NasUtility.restoreFailed != null && NasUtility.restoreFailed.booleanValue()) {
            return false;
        }
        database = new DatabaseHelper(getContext()).getWritableDatabase();
        try {
            loadMaxIds();
        } catch (SQLiteException e) {
            String message = e.getMessage();
            if (message.contains("no such table")) {
                database.execSQL("DROP TABLE IF EXISTS ZVIDEO;");
                database.execSQL("DROP TABLE IF EXISTS ZMOVIE;");
                createSchema(database);
            }
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        Context context = getContext();
        if (VIDEO_URI.getAuthority().equals(uri.getAuthority())) {
            // Without a selection, the last path segment picks the mode. The bare base URI has
            // none and lists all videos newest first, ignoring projection and sortOrder. A segment
            // such as 42 must be a decimal id, and the query returns just that row.
            if (selection == null) {
                String lastSegment = uri.getLastPathSegment();
                c = lastSegment == null ? searchVideos(null) : queryVideoById(Long.parseLong(lastSegment));
            } else {
                // With a selection, projection, selection, arguments and sortOrder all pass
                // straight to ZVIDEO.
                c = database.query("ZVIDEO", projection, selection, selectionArgs, null, null, sortOrder);
            }
        } else if (uri.equals(MOVIE_URI)) {
            // The search-key rebuild runs before the movie query while the preference says it is
            // not done. The flag is saved afterwards, so later queries skip the rebuild.
            if (!MovieTitlePrefs.isTitleSortingDone(context)) {
                refreshSearchKeys(MovieTitlePrefs.getTitleSorting(getContext()));
                MovieTitlePrefs.saveTitleSortingDone(getContext());
            }
            c = database.query("ZMOVIE", projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            // Unmatched URIs return a null cursor, which also skips the notification setup below.
            return c;
        }

        // Ties the cursor to the request URI so it can react to later notifyChange calls.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int affected = 0;
        if (uri.equals(VIDEO_URI)) {
            affected = database.update("ZVIDEO", values, selection, selectionArgs);
            if (affected > 0) {
                getContext().getContentResolver().notifyChange(VIDEO_URI, null);
            } else {
                return affected;
            }
        } else if (uri.equals(MOVIE_URI)) {
            affected = database.update("ZMOVIE", values, selection, selectionArgs);
            if (affected > 0) {
                getContext().getContentResolver().notifyChange(MOVIE_URI, null);
            } else {
                return affected;
            }
        } else {
            return affected;
        }
        return affected;
    }

    /**
     * One queued ZMOVIE update from refreshSearchKeys: the new values plus the where clause and
     * its bound arguments, applied later by updateBatch.
     */
    private class PendingUpdate {
        public ContentValues values;
        public String where;
        public String[] args;

        public PendingUpdate(ContentValues values, String where, String[] args) {
            this.values = values;
            this.where = where;
            this.args = args;
        }
    }
}
