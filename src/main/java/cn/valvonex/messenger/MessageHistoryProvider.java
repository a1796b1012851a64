/*
 * Stores received messages in one SQLite table, ZMESSAGE, and exposes it through the
 * ContentProvider interface at CONTENT_URI. onCreate first restores the database and preferences
 * through NasUtility, then opens the database via DatabaseHelper and seeds an in-memory id counter
 * from the largest stored _id. insert either runs a transaction command or hands the values to
 * insertMessage, which skips arrival times already stored and takes the next id from that counter.
 * query answers by numeric id, by favourites or search text in the last path segment, or by a
 * caller-supplied selection. Inserts, updates and deletes that change at least one row notify
 * observers of CONTENT_URI.
 */
package cn.valvonex.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cn.valvonex.messenger.Utility.NasUtility;

import app.util.AppUtils;


public class MessageHistoryProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://cn.valvonex.message");
    private static final String TAG = MessageHistoryProvider.class.getSimpleName();
    private SQLiteDatabase database;
    /**
     * Highest _id handed out so far; loadLastId seeds it from the table and insertMessage advances
     * it, so new ids rise by one from the stored maximum.
     */
    private int lastId = 0;
    /**
     * Column order for selectColumns, so cursors from queryMessages and queryById have _id at
     * index 0 and ZSEARCHCONTENT last; ZHASH is stored but not listed, so those cursors never
     * return it.
     */
    public static final String[] columns = {
            "_id", "ZDELIVERER", "ZFAVOR", "ZFEEDBACK", "ZFLAG", "ZHIDE", "ZIMPORTED", "ZKIND",
            "ZDATEARRIVED", "ZIMAGE", "ZTITLE", "ZBODY", "ZSEARCHCONTENT"
    };
    /**
     * Ends without a FROM clause; callers append " FROM ZMESSAGE" and their own conditions.
     */
    public static final String selectColumns = "SELECT " + AppUtils.join(columns, ',');

    /**
     * Builds the version 5 layout, used for a new database and also from onCreate when the opened
     * file has no ZMESSAGE table. The ZHASH column matches the one onUpgrade adds when moving from
     * 4 to 5, so both paths end with the same table.
     */
    private static void createSchema(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE ZMESSAGE ( "
                        + "_id INTEGER PRIMARY KEY, "
                        + "ZDELIVERER INTEGER, "
                        + "ZFAVOR INTEGER, "
                        + "ZFEEDBACK INTEGER, "
                        + "ZFLAG INTEGER, "
                        + "ZHIDE INTEGER, "
                        + "ZIMPORTED INTEGER, "
                        + "ZKIND INTEGER, "
                        + "ZDATEARRIVED INTEGER, "
                        + "ZIMAGE VARCHAR, "
                        + "ZTITLE VARCHAR, "
                        + "ZBODY BLOB, "
                        + "ZSEARCHCONTENT VARCHAR, "
                        + "ZHASH VARCHAR "
                        + ");");

        db.execSQL("CREATE INDEX ZMESSAGE_ID_INDEX ON ZMESSAGE (_id);");
        db.execSQL("CREATE INDEX ZMESSAGE_ZDATEARRIVED_INDEX ON ZMESSAGE (ZDATEARRIVED);");
        db.execSQL("CREATE INDEX ZMESSAGE_ZTITLE_INDEX ON ZMESSAGE (ZTITLE);");
        db.execSQL("CREATE INDEX ZMESSAGE_ZSEARCHCONTENT_INDEX ON ZMESSAGE (ZSEARCHCONTENT);");
        db.execSQL("CREATE INDEX ZMESSAGE_ZHASH_INDEX ON ZMESSAGE (ZHASH);");
    }

    /**
     * Picks the WHERE clause from condition: null lists every message, the literal "_favor_" lists
     * rows with ZFAVOR=1, and any other text is matched as a substring of title or search content.
     * Results come newest first by ZDATEARRIVED.
     */
    private Cursor queryMessages(String condition) {
        String where = "";
        String[] args = null;
        if (condition != null) {
            if (condition.equals("_favor_")) {
                where = " WHERE ZFAVOR=1";
            } else {
                // For example condition "abc" binds "%abc%" to both placeholders; the text is
                // wrapped, not escaped, so % or _ inside it still act as LIKE wildcards.
                final String pattern = "%" + condition + "%";
                where = " WHERE ZTITLE LIKE ? OR ZSEARCHCONTENT LIKE ?";
                args = new String[]{pattern, pattern};
            }
        }
        String sql = selectColumns + " FROM ZMESSAGE" + where + " ORDER BY ZDATEARRIVED DESC";
        return database.rawQuery(sql, args);
    }

    /**
     * Returns zero or one row, since _id is the primary key.
     */
    private Cursor queryById(long idx) {
        String sql = selectColumns + " FROM ZMESSAGE WHERE _id=?";
        return database.rawQuery(sql, new String[]{String.valueOf(idx)});
    }

    /**
     * Opens the "VALVONEX" database at schema version 5; SQLiteOpenHelper calls onCreate for a new
     * file and onUpgrade when the stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "VALVONEX", null, 5);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createSchema(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases at version 1 or below are dropped and rebuilt, so their rows are lost; the
            // return skips the step-by-step path.
            if (oldVersion <= 1 && newVersion >= 2) {
                db.execSQL("DROP TABLE IF EXISTS ZMESSAGE;");
                onCreate(db);
                return;
            }
            // apply the remaining migrations one version at a time
            if (oldVersion == 2 && newVersion >= 3) {
                db.execSQL("CREATE INDEX ZMESSAGE_ZTITLE_INDEX ON ZMESSAGE (ZTITLE);");
                // Bumping oldVersion lets the next block run in the same call, so an upgrade from
                // 2 to 5 runs all three steps in order.
                oldVersion++;
            }
            if (oldVersion == 3 && newVersion >= 4) {
                db.execSQL("CREATE INDEX ZMESSAGE_ZSEARCHCONTENT_INDEX ON ZMESSAGE (ZSEARCHCONTENT);");
                oldVersion++;
            }
            if (oldVersion == 4 && newVersion >= 5) {
                db.execSQL("ALTER TABLE ZMESSAGE ADD COLUMN ZHASH VARCHAR;");
                db.execSQL("CREATE INDEX ZMESSAGE_ZHASH_INDEX ON ZMESSAGE (ZHASH);");
                // Back-fills rows written before the column existed: each row gets the SHA-1 hex
                // of its body as ZHASH and its title copied into ZSEARCHCONTENT, matching what
                // insertMessage writes for new rows.
                Cursor cursor = db.rawQuery("SELECT _id,ZBODY,ZTITLE FROM ZMESSAGE", null);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    final byte[] body = cursor.getBlob(1);
                    String hash = AppUtils.sha1Hex(body);
                    db.execSQL("UPDATE ZMESSAGE SET ZSEARCHCONTENT=?,ZHASH=? WHERE _id=?"
                            , new String[]{cursor.getString(2), hash, String.valueOf(id)});
                }
                cursor.close();
            }
        }
    }

    /**
     * Throws SQLiteException when ZMESSAGE is missing; onCreate catches that case.
     */
    private void loadLastId() {
        Cursor c = database.rawQuery("SELECT MAX(_id) FROM ZMESSAGE", null);
        if (c.moveToFirst()) {
            lastId = c.getInt(0);
        }
        c.close();
    }

    /**
     * Returns -1 without writing when a row with the same dateArrived exists, so arrival time acts
     * as the duplicate key. Otherwise it fills every column, with favour, hide, feedback and flag
     * cleared, ZIMAGE empty, ZSEARCHCONTENT set to the title and ZHASH to the body's SHA-1 hex,
     * and returns the row id from database.insert.
     */
    public long insertMessage(long dateArrived, String title, byte[] body, int kind, int deliverer, boolean imported) {
        Cursor c = database.rawQuery("SELECT _id FROM ZMESSAGE WHERE ZDATEARRIVED=?", new String[]{String.valueOf(dateArrived)});
        final boolean exist = c.moveToFirst();
        c.close();
        if (exist) {
            return -1;
        }
        ContentValues contentValues = new ContentValues();
        // The counter is advanced before the insert runs, one thread at a time.
        synchronized (this) {
            // With lastId at 41 the row gets _id 42 and lastId becomes 42.
            contentValues.put("_id", ++lastId);
        }
        contentValues.put("ZDELIVERER", deliverer);
        contentValues.put("ZFAVOR", false);
        contentValues.put("ZFEEDBACK", 0);
        contentValues.put("ZFLAG", 0);
        contentValues.put("ZHIDE", false);
        contentValues.put("ZIMPORTED", imported);
        contentValues.put("ZKIND", kind);
        contentValues.put("ZDATEARRIVED", dateArrived);
        contentValues.put("ZIMAGE", "");
        contentValues.put("ZTITLE", title);
        contentValues.put("ZBODY", body);
        contentValues.put("ZHASH", AppUtils.sha1Hex(body));
        contentValues.put("ZSEARCHCONTENT", title);
        return database.insert("ZMESSAGE", null, contentValues);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the bare CONTENT_URI deletes; any other uri, including one with an id segment,
        // returns 0 without touching the table.
        if (uri.equals(CONTENT_URI)) {
            final int count = database.delete("ZMESSAGE", selection, selectionArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(CONTENT_URI, null);
            }
            return count;
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri rc = null;
        // "_trans" carries transaction control commands instead of a message
        String command = contentValues.getAsString("_trans");
        if (command != null) {
            // begin, commit and rollback map onto SQLiteDatabase transaction calls; rollback ends
            // without marking success, so changes since begin are discarded. An unknown command
            // does nothing, and every command returns null without notifying.
            if ("begin".equals(command)) {
                database.beginTransaction();
            } else if ("commit".equals(command)) {
                database.setTransactionSuccessful();
                database.endTransaction();
            } else if ("rollback".equals(command)) {
                database.endTransaction();
            }
            return rc;
        }
        // ContentValues getters return null for a missing key, and unboxing that into
        // insertMessage's primitive parameters throws, so all six keys must be present.
        final long newId = insertMessage(
                contentValues.getAsLong("ZDATEARRIVED"),
                contentValues.getAsString("ZTITLE"),
                contentValues.getAsByteArray("ZBODY"),
                contentValues.getAsInteger("ZKIND"),
                contentValues.getAsInteger("ZDELIVERER"),
                contentValues.getAsBoolean("ZIMPORTED")
        );
        // -1 means a duplicate arrival time, or database.insert failing, which also reports -1.
        if (newId == -1) {
            rc = null;
        } else {
            // The row id of an INTEGER PRIMARY KEY table is the _id just inserted.
            rc = Uri.parse(CONTENT_URI.toString() + "/" + newId);
        }
        if (rc != null) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return rc;
    }

    @Override
    public boolean onCreate() {
        // Restoring must happen before the helper opens the file. If restoreFailed is TRUE the
        // provider reports failure and database stays unset; null counts as not failed.
        NasUtility.restoreDatabaseAndPrefs(getContext(), "VALVONEX");
        final Boolean failed = NasUtility.restoreFailed;
        if (failed != null && failed) {
            return false;
        }
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        database = dbHelper.getWritableDatabase();

        // A "no such table" error means the file exists without ZMESSAGE, so the schema is created
        // and lastId keeps its start value; any other SQLiteException is caught and ignored.
        try {
            loadLastId();
        } catch (final SQLiteException ex) {
            if (ex.getMessage().contains("no such table")) {
                createSchema(database);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Without a selection the last path segment decides: .../42 returns row 42, .../news
        // searches for "news", and a uri with no path gives null, which parseLong rejects, so
        // queryMessages(null) lists everything. With a selection, projection, selection and
        // sortOrder pass straight to database.query.
        if (selection == null) {
            String lastPathSegment = uri.getLastPathSegment();
            try {
                long idx = Long.parseLong(lastPathSegment);
                cursor = queryById(idx);
            } catch (NumberFormatException ex) {
                cursor = queryMessages(lastPathSegment);
            }
        } else {
            cursor = database.query("ZMESSAGE", projection, selection, selectionArgs, null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        // The uri is not checked here, so any uri updates ZMESSAGE.
        int count = database.update("ZMESSAGE", values, where, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return count;
    }
}
