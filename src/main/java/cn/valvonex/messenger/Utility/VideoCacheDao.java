/*
 * Reads and writes the movie, video and message tables behind VideoDataProvider and
 * MessageHistoryProvider through the context's ContentResolver, converting rows to and from
 * MovieInfo, VideoRecord and VideoMessage. A video row belongs to a movie through ZMOVIEGUID and
 * is otherwise keyed by ZVIDEOID plus ZSOURCE, and one such key can occur under several movies, so
 * key-based updates touch every matching row. Each video's ZCACHE packs a cache state and a ratio
 * through VideoRecord.encodeCache, and each movie's ZVIDEOFLAG summarises the states of its
 * videos. Methods that change cache state therefore end by calling refreshFlagsForVideo or
 * refreshVideoFlag, and reconcileCache rebuilds both from the files actually present under a cache
 * directory.
 */
package cn.valvonex.messenger.Utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.util.AppUtils;
import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.SubtitleMode;
import cn.valvonex.common.entity.VideoMessage;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.MessageHistoryProvider;
import cn.valvonex.messenger.VideoDataProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no state; each method opens and closes its own cursors.
 */
public abstract class VideoCacheDao {

    /**
     * Copies the row the cursor currently points at, so the caller must position it first; a null
     * cursor leaves the record untouched. Every caller in this class passes a cursor queried with
     * VideoDataProvider.VIDEO_COLUMNS, which must therefore contain each column read here.
     */
    public static void fillVideoFromCursor(Cursor cursor, VideoRecord video) {
        if (cursor != null) {
            video.movieGuid = cursor.getString(cursor.getColumnIndex("ZMOVIEGUID"));
            video.videoId = cursor.getString(cursor.getColumnIndex("ZVIDEOID"));
            video.sourceId = cursor.getString(cursor.getColumnIndex("ZSOURCE"));
            // Built from the two key fields assigned just above, so this line must stay after
            // them.
            video.compositeId = VideoRecord.joinWithTab(video.sourceId, video.videoId);
            video.title = cursor.getString(cursor.getColumnIndex("ZTITLE"));
            video.imageUrl = cursor.getString(cursor.getColumnIndex("ZIMAGEURL"));
            video.length = cursor.getInt(cursor.getColumnIndex("ZLENGTH"));
            video.displayOrder = cursor.getInt(cursor.getColumnIndex("ZDISPLAYORDER"));
            video.feature = cursor.getInt(cursor.getColumnIndex("ZFEATURE"));
            video.flag = cursor.getInt(cursor.getColumnIndex("ZFLAG"));
            video.episode = cursor.getInt(cursor.getColumnIndex("ZEPISODE"));
            video.fragment = cursor.getInt(cursor.getColumnIndex("ZFRAMENT"));
            video.cache = cursor.getInt(cursor.getColumnIndex("ZCACHE"));
            video.streamUrl = cursor.getString(cursor.getColumnIndex("ZSTREAMURL"));
            video.dateWatched = cursor.getLong(cursor.getColumnIndex("ZDATEWATCHED"));
            // The stored resume position becomes initialPlaybackTime, and updateWatchProgress is
            // what writes this column.
            video.initialPlaybackTime = cursor.getInt(cursor.getColumnIndex("ZLASTPOSITION"));
            video.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
    }

    /**
     * Refreshes only the four progress fields from the row matching all three keys of the record;
     * if no row matches, the record keeps its old values. The getters below use indexes 0 to 3, so
     * they must follow the projection order.
     */
    public static void loadVideoProgress(Context context, VideoRecord video) {
        Cursor cursor = context.getContentResolver().query(
                VideoDataProvider.VIDEO_URI,
                new String[]{
                        "ZCACHE",
                        "ZSTREAMURL",
                        "ZDATEWATCHED",
                        "ZLASTPOSITION"
                },
                "ZMOVIEGUID=? AND ZVIDEOID=? AND ZSOURCE=?",
                new String[]{video.movieGuid, video.videoId, video.sourceId},
                null
        );

        if (cursor.moveToNext()) {
            video.cache = cursor.getInt(0);
            video.streamUrl = cursor.getString(1);
            video.dateWatched = cursor.getLong(2);
            video.initialPlaybackTime = cursor.getInt(3);
        }

        cursor.close();
    }

    /**
     * Changes every row with this video id and source, whichever movie it belongs to; returns true
     * when at least one row changed and false when none matched.
     */
    public static boolean updateVideoLength(Context context, String videoId, String source, int length) {
        ContentValues values = new ContentValues();
        values.put("ZLENGTH", length);

        int result = context.getContentResolver().update(
                VideoDataProvider.VIDEO_URI,
                values,
                "ZVIDEOID=? AND ZSOURCE=?",
                new String[]{videoId, source}
        );

        return result > 0;
    }

    /**
     * Same matching as updateVideoLength: every row sharing the video id and source gets the new
     * title.
     */
    public static boolean updateVideoTitle(Context context, String videoId, String source, String title) {
        ContentValues values = new ContentValues();
        values.put("ZTITLE", title);

        int result = context.getContentResolver().update(
                VideoDataProvider.VIDEO_URI,
                values,
                "ZVIDEOID=? AND ZSOURCE=?",
                new String[]{videoId, source}
        );

        return result > 0;
    }

    public static void insertMovie(Context context, MovieInfo movie) {
        // Mutates the caller's movie before its fields are read, so the caller sees the normalised
        // values afterwards.
        movie.normalizeEmptyFields();

        ContentValues values = new ContentValues();
        // The column-to-field pairing here (e.g. ZFAVOR from watched, ZHIDE from downloaded) is
        // mirrored in fillMovie. Change both together or values swap on reload.
        values.put("ZCRC", movie.total);
        values.put("ZFAVOR", movie.watched ? 1 : 0);
        values.put("ZHIDE", movie.downloaded ? 1 : 0);
        values.put("ZMOVIEFLAG", movie.createdTime);
        values.put("ZOFYEAR", movie.year);
        values.put("ZRATERS", movie.ratingCount);
        values.put("ZRUNTIME", movie.runtime);
        values.put("ZVIDEOFLAG", movie.sortOrder);
        values.put("ZDATECOLLECTED", movie.addedTime);
        values.put("ZDATESYNCED", movie.fileSize);
        values.put("ZDATEUPDATED", movie.updatedTime);
        values.put("ZDATEVISITED", movie.lastPlayedTime);
        values.put("ZRATING", movie.rating);
        values.put("ZAKAEN", movie.englishAka);
        values.put("ZAKAZHS", movie.chineseAka);
        values.put("ZCAST", movie.cast);
        values.put("ZCOUNTRY", movie.country);
        values.put("ZDIRECTOR", movie.directors);
        values.put("ZDURATION", movie.duration);
        values.put("ZMOVIEGUID", movie.guid);
        // Two URLs share one column separated by a newline; fillMovie splits on that newline, so
        // neither URL may itself contain one.
        values.put("ZIMAGEURL", movie.imageUrl + "\n" + movie.largeImageUrl);
        values.put("ZIMDB", movie.imdbId);
        values.put("ZLANGUAGE", movie.language);
        values.put("ZPAGEURL", movie.pageUrl);
        values.put("ZPUBDATE", movie.pubDate);
        // The search key is computed once, from the title-sorting preference current at insert
        // time, and stored with the row.
        values.put("ZSEARCHKEY", buildSearchKey(context, movie));
        values.put("ZTAGS", movie.tags);
        values.put("ZTITLE", movie.title);
        values.put("ZTYPES", movie.genres);
        values.put("ZWEBSITE", movie.website);
        values.put("ZWRITER", movie.writers);

        // The returned Uri is discarded, so the caller gets no indication whether the insert
        // produced a row.
        context.getContentResolver().insert(VideoDataProvider.MOVIE_URI, values);
    }

    /**
     * Returns how many videos were stored; a null array stores nothing and returns 0. With
     * fetchLinks each record is inserted on its own and an existing row is refreshed instead, so
     * three videos of which one already exists count 1 + 1 + that row's update result. Without it,
     * one bulkInsert is issued and its count returned, with no refresh of existing rows.
     */
    public static int insertVideos(Context context, String movieGuid, VideoRecord[] videos, boolean fetchLinks) {
        if (videos == null) {
            return 0;
        }

        ContentResolver resolver = context.getContentResolver();
        int inserted = 0;

        if (fetchLinks) {
            for (VideoRecord video : videos) {
                inserted += insertOrUpdateVideo(resolver, video, movieGuid);
            }
        } else {
            // One ContentValues per record, in array order, so bulkInsert receives the batch in
            // the caller's order.
            ContentValues[] values = new ContentValues[videos.length];
            for (int i = 0; i < videos.length; i++) {
                values[i] = buildVideoValues(videos[i], movieGuid);
            }
            inserted = resolver.bulkInsert(VideoDataProvider.VIDEO_URI, values);
        }

        return inserted;
    }

    /**
     * Builds a fresh video row: episode, fragment and last position start at 0 and ZFROMSYNC at
     * false whatever the record holds. ZCACHE is not written, so the stored cache state comes from
     * the provider's insert.
     */
    private static ContentValues buildVideoValues(VideoRecord video, String movieGuid) {
        ContentValues values = new ContentValues();
        values.put("ZMOVIEGUID", movieGuid);
        values.put("ZVIDEOID", video.videoId);
        values.put("ZSOURCE", video.sourceId);
        values.put("ZTITLE", video.title);
        values.put("ZFROMSYNC", false);
        values.put("ZEPISODE", 0);
        values.put("ZFRAMENT", 0);
        values.put("ZFEATURE", video.feature);
        values.put("ZFLAG", video.flag);
        values.put("ZDISPLAYORDER", video.displayOrder);
        values.put("ZLASTPOSITION", 0);
        values.put("ZLENGTH", video.length);
        values.put("ZWIDTH", video.width);
        values.put("ZHEIGHT", video.height);
        values.put("ZIMAGEURL", video.imageUrl);
        // Stores the raw stream URL string, the form later split by getPrimaryStreamUrl and
        // getSecondStreamUrl.
        values.put("ZSTREAMURL", video.getStreamUrlRaw());
        values.put("ZDATEWATCHED", video.dateWatched);
        return values;
    }

    /**
     * Looks up the movie's guid by row id; an unknown row returns false before anything is
     * deleted. With deleteVideos, its videos are deleted one by one through deleteVideo, and the
     * movie row goes only if every one of those succeeded.
     */
    public static boolean deleteMovie(Context context, long rowId, boolean deleteVideos) {
        ContentResolver resolver = context.getContentResolver();
        String movieGuid = null;

        Cursor cursor = resolver.query(
                VideoDataProvider.MOVIE_URI,
                new String[]{"ZMOVIEGUID"},
                "_id=?",
                new String[]{String.valueOf(rowId)},
                null
        );

        if (cursor.moveToNext()) {
            movieGuid = cursor.getString(cursor.getColumnIndex("ZMOVIEGUID"));
        }
        cursor.close();

        if (movieGuid == null) {
            return false;
        }

        boolean cont = true;

        if (deleteVideos) {
            // Ids are collected and the cursor closed before any deletion starts, so no deletion
            // runs while that cursor over the same rows is still open.
            List<Long> videoIds = new ArrayList<>();

            cursor = resolver.query(
                    VideoDataProvider.VIDEO_URI,
                    new String[]{"_id"},
                    "ZMOVIEGUID=?",
                    new String[]{movieGuid},
                    null
            );

            while (cursor.moveToNext()) {
                videoIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
            }
            cursor.close();

            for (long id : videoIds) {
                // After the first failed video deletion the remaining videos are skipped, and cont
                // stays false.
                if (cont) {
                    // getVideoById returns null for a row that has vanished, and deleteVideo then
                    // returns false, which also stops the loop.
                    cont = deleteVideo(context, getVideoById(context, id));
                }
            }
        }

        // The && short-circuits, so when a video deletion failed the movie row is kept and false
        // is returned.
        return cont && resolver.delete(
                VideoDataProvider.MOVIE_URI,
                "_id=?",
                new String[]{String.valueOf(rowId)}
        ) > 0;
    }

    /**
     * Deletes the one row given by rowId. When the record's getCount() is 1 and both key parts are
     * set, it also removes the cache files if no other row still uses the same video id and
     * source, then refreshes the owning movie's flag. A null record returns false.
     */
    public static boolean deleteVideo(Context context, VideoRecord video) {
        if (video == null) {
            return false;
        }

        String videoId = video.videoId;
        String source = video.sourceId;
        String movieGuid = video.movieGuid;
        // Captured before the delete, which does not use the record again.
        boolean onlyVideo = 1 == video.getCount();

        ContentResolver resolver = context.getContentResolver();

        boolean deleted = resolver.delete(
                VideoDataProvider.VIDEO_URI,
                "_id=?",
                new String[]{String.valueOf(video.rowId)}
        ) > 0;

        // The query runs after the delete, so it only sees other rows sharing the key, possibly
        // under other movies.
        if (onlyVideo && videoId != null && source != null) {
            Cursor cursor = context.getContentResolver().query(
                    VideoDataProvider.VIDEO_URI,
                    new String[]{"_id"},
                    "ZVIDEOID=? AND ZSOURCE=?",
                    new String[]{videoId, source},
                    null
            );
            boolean hasChildVideo = cursor.moveToNext();
            cursor.close();

            // Files are shared by every row with the same key, so they are removed only when none
            // remain.
            if (!hasChildVideo) {
                VideoCacheManager.getInstance().deleteJobFiles(videoId, source, true);
            }

            refreshVideoFlag(context, movieGuid);
        }

        // Reflects only the row delete; the file cleanup and flag refresh do not affect it.
        return deleted;
    }

    /**
     * Reads every message column into the object, moving a fresh cursor onto its first row when it
     * has not been advanced yet. The column-to-field pairing must match updateMessage, which
     * writes the same columns back.
     */
    private static void fillMessageFromCursor(Cursor cursor, VideoMessage message) {
        if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }

        // The row id is kept as a string in message.source, and updateMessage uses it as the _id
        // key.
        message.source = String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
        message.position = cursor.getInt(cursor.getColumnIndex("ZDELIVERER"));
        message.timestamp = cursor.getLong(cursor.getColumnIndex("ZDATEARRIVED"));
        message.title = cursor.getString(cursor.getColumnIndex("ZTITLE"));
        message.type = cursor.getInt(cursor.getColumnIndex("ZKIND"));
        message.data = cursor.getBlob(cursor.getColumnIndex("ZBODY"));
        message.parsed = cursor.getInt(cursor.getColumnIndex("ZIMPORTED")) != 0;
        message.pending = cursor.getInt(cursor.getColumnIndex("ZFAVOR")) != 0;
        message.sequence = cursor.getInt(cursor.getColumnIndex("ZFEEDBACK"));
        message.flags = cursor.getInt(cursor.getColumnIndex("ZFLAG"));
        message.hasSubtitle = cursor.getInt(cursor.getColumnIndex("ZHIDE")) != 0;
        message.language = cursor.getString(cursor.getColumnIndex("ZIMAGE"));
        message.region = cursor.getString(cursor.getColumnIndex("ZSEARCHCONTENT"));
    }

    private static String buildSearchKey(Context context, MovieInfo movie) {
        SubtitleMode titleSorting = MovieTitlePrefs.getTitleSorting(context);
        return movie.getFormattedTitle(titleSorting);
    }

    /**
     * Advances the cursor by one row each call, so callers can loop until null. Returns null both
     * when the rows are exhausted and when the body is not a JSON object.
     */
    public static VideoMessage readMessage(Cursor cursor) {
        if (!cursor.moveToNext()) {
            return null;
        }

        VideoMessage message = new VideoMessage();
        fillMessageFromCursor(cursor, message);

        // new String(byte[]) decodes the stored body with the platform default charset.
        String json = new String(message.data);
        try {
            message.parseGroups(new JSONObject(json), message.type);
        } catch (JSONException e) {
            return null;
        }
        return message;
    }

    /**
     * Always returns a new object; when no row matches the guid only movie.guid is set and the
     * rest keep their defaults.
     */
    public static MovieInfo getMovie(Context context, String guid, boolean loadVideos) {
        MovieInfo movie = new MovieInfo();
        movie.guid = guid;
        fillMovie(context, movie, loadVideos);
        return movie;
    }

    /**
     * The numeric id is placed straight into the selection, so no selection arguments are needed;
     * returns null when no row has this id.
     */
    public static VideoRecord getVideoById(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(
                VideoDataProvider.VIDEO_URI,
                VideoDataProvider.VIDEO_COLUMNS,
                "_id=" + id,
                null,
                null
        );

        VideoRecord video = null;
        if (cursor.moveToNext()) {
            video = new VideoRecord();
            fillVideoFromCursor(cursor, video);
        }
        cursor.close();

        return video;
    }

    /**
     * Takes a resolver rather than a context so insertOrUpdateVideo can reuse its own; returns the
     * first row matching all three keys, or null.
     */
    public static VideoRecord getVideoByKey(ContentResolver resolver, String movieGuid, String videoId, String sourceId) {
        Cursor cursor = resolver.query(
                VideoDataProvider.VIDEO_URI,
                VideoDataProvider.VIDEO_COLUMNS,
                "ZMOVIEGUID=? AND ZVIDEOID=? AND ZSOURCE=?",
                new String[]{movieGuid, videoId, sourceId},
                null
        );

        VideoRecord video = null;
        if (cursor.moveToNext()) {
            video = new VideoRecord();
            fillVideoFromCursor(cursor, video);
        }
        cursor.close();
        return video;
    }

    /**
     * Sorted by ZDISPLAYORDER and then ZTITLE; a movie with no videos yields an empty array, never
     * null.
     */
    public static VideoRecord[] getVideosByMovie(Context context, String movieGuid) {
        Vector<VideoRecord> videos = new Vector<>();

        Cursor cursor = context.getContentResolver().query(
                VideoDataProvider.VIDEO_URI,
                VideoDataProvider.VIDEO_COLUMNS,
                "ZMOVIEGUID=?",
                new String[]{movieGuid},
                "ZDISPLAYORDER,ZTITLE"
        );

        while (cursor.moveToNext()) {
            VideoRecord video = new VideoRecord();
            fillVideoFromCursor(cursor, video);
            videos.add(video);
        }
        cursor.close();

        return videos.toArray(new VideoRecord[0]);
    }

    /**
     * Deduplicates by the SHA-1 hex of the raw JSON stored in ZHASH. A message already present
     * only gets a new arrival time and a Uri built from its row id; otherwise a new row is
     * inserted and the provider's Uri returned.
     */
    public static Uri saveMessage(Context context, VideoMessage message) {
        String hash = AppUtils.sha1Hex(message.rawJson);
        long existingId = -1;

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(
                MessageHistoryProvider.CONTENT_URI,
                new String[]{"_id"},
                "ZHASH=?",
                new String[]{hash},
                null
        );

        if (cursor.moveToFirst()) {
            existingId = cursor.getLong(0);
        }
        cursor.close();

        // -1 marks not found, since the branch below is taken only when the query returned a row
        // id.
        if (existingId >= 0) {
            ContentValues values = new ContentValues();
            values.put("ZDATEARRIVED", System.currentTimeMillis());
            context.getContentResolver().update(MessageHistoryProvider.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(existingId)});
            // The Uri is assembled by hand from the fixed authority and the row id, not obtained
            // from the provider.
            return Uri.parse("content://cn.valvonex.message/" + existingId);
        } else {
            ContentValues values = new ContentValues();
            values.put("ZDELIVERER", message.position);
            values.put("ZDATEARRIVED", System.currentTimeMillis());
            values.put("ZTITLE", message.title);
            values.put("ZKIND", message.type);
            values.put("ZBODY", message.rawJson);
            values.put("ZIMPORTED", message.parsed);
            // The body is stored from rawJson, the same text hashed above.
            return context.getContentResolver().insert(MessageHistoryProvider.CONTENT_URI, values);
        }
    }

    /**
     * Inserts the row and returns 1; when insert returns null the row is taken to exist already,
     * and its title, image and stream URL are refreshed instead, returning the update count.
     */
    private static int insertOrUpdateVideo(ContentResolver resolver, VideoRecord video, String movieGuid) {
        Uri uri = resolver.insert(VideoDataProvider.VIDEO_URI, buildVideoValues(video, movieGuid));

        if (uri == null) {
            VideoRecord existing = getVideoByKey(resolver, movieGuid, video.videoId, video.sourceId);

            ContentValues values = new ContentValues();
            values.put("ZTITLE", video.title);
            values.put("ZIMAGEURL", video.imageUrl);
            // Keeps the stored primary stream URL and takes only the second part from the incoming
            // record, so the first part already stored survives a refresh.
            values.put("ZSTREAMURL", VideoRecord.joinWithSpace(existing.getPrimaryStreamUrl(), video.getSecondStreamUrl()));

            return resolver.update(VideoDataProvider.VIDEO_URI, values, "_id=?", new String[]{String.valueOf(existing.rowId)});
        } else {
            return 1;
        }
    }

    /**
     * Fills the movie from the first row whose guid matches, reading all columns because the
     * projection is null; without a matching row the object is left unchanged and no videos are
     * loaded. The column pairing mirrors insertMovie.
     */
    public static void fillMovie(Context context, MovieInfo movie, boolean loadVideos) {
        Cursor cursor = context.getContentResolver().query(
                VideoDataProvider.MOVIE_URI,
                null,
                "ZMOVIEGUID=?",
                new String[]{movie.guid},
                null
        );

        if (cursor.moveToFirst()) {
            // The row id is stored in movie.position, truncated to an int.
            movie.position = cursor.getInt(cursor.getColumnIndex("_id"));
            movie.total = cursor.getInt(cursor.getColumnIndex("ZCRC"));
            movie.watched = cursor.getInt(cursor.getColumnIndex("ZFAVOR")) != 0;
            movie.downloaded = cursor.getInt(cursor.getColumnIndex("ZHIDE")) != 0;
            movie.createdTime = cursor.getInt(cursor.getColumnIndex("ZMOVIEFLAG"));
            movie.year = cursor.getInt(cursor.getColumnIndex("ZOFYEAR"));
            movie.ratingCount = cursor.getInt(cursor.getColumnIndex("ZRATERS"));
            movie.runtime = cursor.getInt(cursor.getColumnIndex("ZRUNTIME"));
            movie.sortOrder = cursor.getInt(cursor.getColumnIndex("ZVIDEOFLAG"));
            movie.addedTime = cursor.getLong(cursor.getColumnIndex("ZDATECOLLECTED"));
            movie.fileSize = cursor.getLong(cursor.getColumnIndex("ZDATESYNCED"));
            movie.updatedTime = cursor.getLong(cursor.getColumnIndex("ZDATEUPDATED"));
            movie.lastPlayedTime = cursor.getLong(cursor.getColumnIndex("ZDATEVISITED"));
            movie.rating = cursor.getFloat(cursor.getColumnIndex("ZRATING"));
            movie.englishAka = cursor.getString(cursor.getColumnIndex("ZAKAEN"));
            movie.chineseAka = cursor.getString(cursor.getColumnIndex("ZAKAZHS"));
            movie.cast = cursor.getString(cursor.getColumnIndex("ZCAST"));
            movie.country = cursor.getString(cursor.getColumnIndex("ZCOUNTRY"));
            movie.directors = cursor.getString(cursor.getColumnIndex("ZDIRECTOR"));
            movie.duration = cursor.getString(cursor.getColumnIndex("ZDURATION"));
            movie.guid = cursor.getString(cursor.getColumnIndex("ZMOVIEGUID"));

            // Stored as "<image url>\n<large image url>"
            String imageUrl = cursor.getString(cursor.getColumnIndex("ZIMAGEURL"));
            // A null or empty column leaves both image fields as they were.
            if (!TextUtils.isEmpty(imageUrl)) {
                String[] urls = imageUrl.split("\n");
                if (urls != null && urls.length > 0) {
                    movie.imageUrl = urls[0];
                    if (urls.length > 1) {
                        movie.largeImageUrl = urls[1];
                    } else {
                        // Only one URL was stored, so updateImageUrl is left to set the large
                        // image field.
                        movie.updateImageUrl();
                    }
                }
            }

            movie.imdbId = cursor.getString(cursor.getColumnIndex("ZIMDB"));
            movie.language = cursor.getString(cursor.getColumnIndex("ZLANGUAGE"));
            movie.pageUrl = cursor.getString(cursor.getColumnIndex("ZPAGEURL"));
            movie.pubDate = cursor.getString(cursor.getColumnIndex("ZPUBDATE"));
            movie.searchKey = cursor.getString(cursor.getColumnIndex("ZSEARCHKEY"));
            movie.tags = cursor.getString(cursor.getColumnIndex("ZTAGS"));
            movie.title = cursor.getString(cursor.getColumnIndex("ZTITLE"));
            movie.genres = cursor.getString(cursor.getColumnIndex("ZTYPES"));
            movie.website = cursor.getString(cursor.getColumnIndex("ZWEBSITE"));
            movie.writers = cursor.getString(cursor.getColumnIndex("ZWRITER"));

            // Videos are loaded with the guid just read back from the row, ordered as in
            // getVideosByMovie.
            if (loadVideos) {
                movie.episodes = getVideosByMovie(context, movie.guid);
            }
        }
        cursor.close();
    }

    /**
     * Writes position and watch time to every row sharing this video id and source, across movies;
     * true when any row changed.
     */
    public static boolean updateWatchProgress(Context context, String videoId, String source, int position, long dateVisited) {
        ContentValues values = new ContentValues();
        values.put("ZLASTPOSITION", position);
        values.put("ZDATEWATCHED", dateVisited);
        int result = context.getContentResolver().update(
                VideoDataProvider.VIDEO_URI,
                values,
                "ZVIDEOID=? AND ZSOURCE=?",
                new String[]{videoId, source}
        );
        return result > 0;
    }

    /**
     * Writes every column of the message back to the row whose _id equals message.source,
     * including _id itself; the update count is ignored.
     */
    public static void updateMessage(Context context, VideoMessage message) {
        ContentValues values = new ContentValues();
        values.put("_id", message.source);
        values.put("ZDELIVERER", message.position);
        values.put("ZDATEARRIVED", message.timestamp);
        values.put("ZTITLE", message.title);
        values.put("ZKIND", message.type);
        values.put("ZBODY", message.data);
        values.put("ZIMPORTED", message.parsed);
        values.put("ZFAVOR", message.pending);
        values.put("ZFEEDBACK", message.sequence);
        values.put("ZFLAG", message.flags);
        values.put("ZHIDE", message.hasSubtitle);
        values.put("ZIMAGE", message.language);
        values.put("ZSEARCHCONTENT", message.region);
        context.getContentResolver().update(MessageHistoryProvider.CONTENT_URI, values, "_id=?", new String[]{message.source});
    }

    // Movie video flag: -1 while any video is still caching, 1 if any video is cached, else 0
    public static boolean refreshVideoFlag(Context context, String movieGuid) {
        // Returns true only when a movie row with this guid was updated; a movie with no videos is
        // set to 0.
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(
                VideoDataProvider.VIDEO_URI,
                new String[]{"ZCACHE"},
                "ZMOVIEGUID=?",
                new String[]{movieGuid},
                null
        );

        boolean hasDownloaded = false;
        boolean hasCaching = false;

        while (cursor.moveToNext()) {
            // Only the state part of the packed ZCACHE value matters here, decoded by decodeCount.
            // With decoded states 0, 1 and 3 across its videos, the 3 sets hasCaching and the flag
            // becomes -1; with only 0 and 1 it becomes 1.
            int cache = VideoRecord.decodeCount(cursor.getInt(cursor.getColumnIndex("ZCACHE")));
            if (!hasDownloaded && 1 == cache) {
                hasDownloaded = true;
            }
            if (!hasCaching && cache != 0 && 1 != cache) {
                hasCaching = true;
            }
        }
        cursor.close();

        // Caching outranks cached, so one video still caching hides any finished ones.
        ContentValues values = new ContentValues();
        values.put("ZVIDEOFLAG",
                hasCaching ? -1
                        : hasDownloaded ? 1
                        : 0);

        int result = resolver.update(
                VideoDataProvider.MOVIE_URI,
                values,
                "ZMOVIEGUID=?",
                new String[]{movieGuid}
        );

        return result > 0;
    }

    // Returns [report text, set of cached files not matched to any video]
    public static List reconcileCache(Context context, String baseDir) {
        // First resets each video marked cached whose file is gone, then lists the cache entries
        // and removes those referenced by cached rows. It next re-links each remaining file whose
        // name decodes to a video id and source, and then sets movie flags to match the movies
        // that still have cached videos. The report counts all entries found and lists reset and
        // recovered titles.
        List<String> missingTitles = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(
                VideoDataProvider.VIDEO_URI,
                VideoDataProvider.VIDEO_COLUMNS,
                "ZCACHE=" + VideoRecord.encodeCache(1, 0.0F),
                null,
                null
        );

        // One record is reused for every row; fillVideoFromCursor overwrites each field it sets,
        // so no value carries over between rows.
        VideoRecord video = new VideoRecord();
        while (cursor.moveToNext()) {
            fillVideoFromCursor(cursor, video);

            boolean fileExists = false;
            // The primary part of the stream URL is the path, relative to the done root, where the
            // file is expected.
            String cachedUrl = video.getPrimaryStreamUrl();

            if (!TextUtils.isEmpty(cachedUrl)) {
                File cacheFile = new File(VideoCacheManager.resolveDoneRoot(baseDir), cachedUrl);
                if (cacheFile.exists()) {
                    fileExists = true;
                    // Media info is written next to each file that was found, in the same pass
                    // that checks it.
                    NasUtility.writeMediaInfo(cacheFile.getParent(), video.videoId, video.sourceId, video.title, video.movieGuid, context);
                }
            }

            if (!fileExists) {
                ContentValues values = new ContentValues();
                values.put("ZCACHE", VideoRecord.encodeCache(0, 0.0F));

                // The cursor's own _id is the same value just copied into video.rowId.
                int updated = resolver.update(
                        VideoDataProvider.VIDEO_URI,
                        values,
                        "_id=" + cursor.getLong(cursor.getColumnIndex("_id")),
                        null
                );
                if (updated > 0) {
                    missingTitles.add(cursor.getString(cursor.getColumnIndex("ZTITLE")));
                }
            }
        }
        cursor.close();

        Set<String> activeGuids = new HashSet<>();
        // A null result is treated as no entries at all.
        Set<String> cacheFiles = VideoCacheManager.listCachedEntries(baseDir);
        if (cacheFiles == null) {
            cacheFiles = new HashSet<>();
        }

        // Counted before any removal, so the report shows every cache entry found on disk.
        int originalCount = cacheFiles.size();

        // Runs after the resets above, so rows reset in the first pass no longer count as cached
        // here.
        cursor = resolver.query(
                VideoDataProvider.VIDEO_URI,
                new String[]{"ZMOVIEGUID", "ZSTREAMURL"},
                "ZCACHE=" + VideoRecord.encodeCache(1, 0.0F),
                null,
                null
        );

        while (cursor.moveToNext()) {
            String streamUrl = cursor.getString(cursor.getColumnIndex("ZSTREAMURL"));
            // Only the first part of ZSTREAMURL is compared; entries referenced by a cached row
            // drop out, and what remains are files no cached row points to.
            cacheFiles.remove(VideoRecord.firstPart(streamUrl));
            activeGuids.add(cursor.getString(cursor.getColumnIndex("ZMOVIEGUID")));
        }
        cursor.close();

        Set<String> recoveredFiles = new HashSet<>();
        List<String> recoveredTitles = new ArrayList<>();

        for (String filePath : cacheFiles) {
            // Entries whose name yields no video id or no source are skipped and stay in the
            // returned set.
            String videoId = VideoCacheManager.decodeVideoId(filePath);
            String source = VideoCacheManager.extractSourceName(filePath);

            if (videoId == null || source == null) {
                continue;
            }

            boolean recovered = false;

            cursor = resolver.query(
                    VideoDataProvider.VIDEO_URI,
                    VideoDataProvider.VIDEO_COLUMNS,
                    "ZVIDEOID=? AND ZSOURCE=?",
                    new String[]{videoId, source},
                    null
            );

            // Every row with the decoded key is re-linked, across movies, each keeping its own
            // second stream URL.
            while (cursor.moveToNext()) {
                fillVideoFromCursor(cursor, video);

                ContentValues values = new ContentValues();
                values.put("ZCACHE", VideoRecord.encodeCache(1, 0.0F));
                // The file path becomes the primary stream URL and the state returns to cached
                // with ratio 0.
                values.put("ZSTREAMURL", VideoRecord.joinWithSpace(filePath, video.getSecondStreamUrl()));

                if (resolver.update(VideoDataProvider.VIDEO_URI, values, "_id=" + video.rowId, null) > 0) {
                    recovered = true;
                    recoveredTitles.add(video.title);
                    activeGuids.add(video.movieGuid);
                }

                // Written for each matching row even when its update changed nothing.
                NasUtility.writeMediaInfo(new File(filePath).getParent(), video.videoId, video.sourceId, video.title, video.movieGuid, context);
            }
            cursor.close();

            // A file counts as recovered when at least one row update succeeded; it is then
            // dropped from the returned set.
            if (recovered) {
                recoveredFiles.add(filePath);
            }
        }

        // Movies flagged 1 without a cached video are set to 0, and movies with a cached video but
        // a flag other than 1, including -1, are set to 1. Movies outside both groups keep their
        // flag, and any update that changes no row marks the repair as incomplete.
        Set<String> movieFlagGuids = new HashSet<>();
        cursor = resolver.query(
                VideoDataProvider.MOVIE_URI,
                new String[]{"ZMOVIEGUID"},
                "ZVIDEOFLAG=1",
                null,
                null
        );

        while (cursor.moveToNext()) {
            movieFlagGuids.add(cursor.getString(cursor.getColumnIndex("ZMOVIEGUID")));
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("ZVIDEOFLAG", 0);

        boolean success = true;
        for (String guid : movieFlagGuids) {
            if (!activeGuids.contains(guid)) {
                int updated = resolver.update(
                        VideoDataProvider.MOVIE_URI,
                        values,
                        "ZMOVIEGUID=?",
                        new String[]{guid}
                );
                if (updated <= 0) {
                    success = false;
                }
            }
        }

        values = new ContentValues();
        values.put("ZVIDEOFLAG", 1);

        for (String guid : activeGuids) {
            if (!movieFlagGuids.contains(guid)) {
                int updated = resolver.update(
                        VideoDataProvider.MOVIE_URI,
                        values,
                        "ZMOVIEGUID=?",
                        new String[]{guid}
                );
                if (updated <= 0) {
                    success = false;
                }
            }
        }

        // What remains are entries no row uses, including names that could not be decoded.
        cacheFiles.removeAll(recoveredFiles);

        // The first report line holds either the count of cache entries or a notice that none
        // exist.
        String message = originalCount == 0
                ? "尚无缓存任何视频文件。\n"
                : "现有缓存视频总共" + originalCount + "部。\n";

        if (missingTitles.size() > 0) {
            // Titles are joined with the ideographic enumeration comma.
            message += "由于缓存未找到，被重置的视频有：" + TextUtils.join("、", missingTitles) + "\n";
        }

        if (recoveredTitles.size() > 0) {
            message += "由于缓存被找到，重新捡回来的视频有：" + TextUtils.join("、", recoveredTitles) + "\n";
        }

        message += success ? "检修完毕，未发现问题。\n" : "检修没有完全成功。\n";

        // Raw list: element 0 is the report String and element 1 the Set of leftover entries, so
        // callers must cast each one.
        List result = new ArrayList(2);

        result.add(message);
        result.add(cacheFiles);

        return result;
    }

    /**
     * Sets the visit time on the movie row with this id; the update result is ignored.
     */
    public static void updateDateVisited(Context context, long rowId, Long dateVisited) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("ZDATEVISITED", dateVisited);

        resolver.update(
                VideoDataProvider.MOVIE_URI,
                values,
                "_id=?",
                new String[]{String.valueOf(rowId)}
        );
    }

    /**
     * Same as updateDateVisited but matched by guid, so every movie row carrying this guid
     * changes.
     */
    public static void updateDateVisitedByMovie(Context context, String movieGuid, Long dateVisited) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("ZDATEVISITED", dateVisited);

        resolver.update(
                VideoDataProvider.MOVIE_URI,
                values,
                "ZMOVIEGUID=?",
                new String[]{movieGuid}
        );
    }

    /**
     * Collects the distinct guids of movies holding this video key and refreshes each movie's
     * flag. After the first failed refresh the remaining movies are skipped and false is returned;
     * a key present in no movie returns true.
     */
    public static boolean refreshFlagsForVideo(Context context, String videoId, String sourceId) {
        Set<String> movieGuids = new HashSet<>();

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                VideoDataProvider.VIDEO_URI,
                new String[]{"ZMOVIEGUID"},
                "ZVIDEOID=? AND ZSOURCE=?",
                new String[]{videoId, sourceId},
                null
        );

        while (cursor.moveToNext()) {
            movieGuids.add(cursor.getString(cursor.getColumnIndex("ZMOVIEGUID")));
        }
        cursor.close();

        boolean success = true;
        for (String guid : movieGuids) {
            if (success) {
                success = refreshVideoFlag(context, guid);
            }
        }

        return success;
    }

    /**
     * Changes only the state part of ZCACHE, keeping the ratio already stored for the key, and
     * returns false when no row matches.
     */
    public static boolean updateCacheState(Context context, String videoId, String sourceId, int cache) {
        Cursor cursor = context.getContentResolver().query(
                VideoDataProvider.VIDEO_URI,
                new String[]{"ZCACHE"},
                "ZVIDEOID=? AND ZSOURCE=?",
                new String[]{videoId, sourceId},
                null
        );

        // -1 means no row was found, since the ratio is read only when a row was returned.
        int current = -1;
        if (cursor.moveToNext()) {
            current = cursor.getInt(0);
        }
        cursor.close();

        // The ratio comes from the first matching row and is written to every row with the key.
        if (current != -1) {
            return updateCacheRecord(context, videoId, sourceId, cache, VideoRecord.decodeRatio(current));
        } else {
            return false;
        }
    }

    /**
     * Packs state and ratio into ZCACHE for every row with this key and returns whether any row
     * changed.
     */
    public static boolean updateCacheRecord(Context context, String videoId, String sourceId, int flag, float ratio) {
        ContentValues values = new ContentValues();
        values.put("ZCACHE", VideoRecord.encodeCache(flag, ratio));

        boolean success = context.getContentResolver().update(
                VideoDataProvider.VIDEO_URI,
                values,
                "ZVIDEOID=? AND ZSOURCE=?",
                new String[]{videoId, sourceId}
        ) > 0;

        // The ternary binds looser than &&, so movie flags are refreshed only after a successful
        // update to state 8 or 0. With flag 8 the refresh result is returned; with flag 2 the
        // update result is returned unchanged.
        return success && (flag == 8 || flag == 0)
                ? refreshFlagsForVideo(context, videoId, sourceId)
                : success;
    }

    /**
     * Marks every row with this key as cached with ratio 0 and refreshes the owning movies' flags.
     * The result is false when no row changed or any refresh failed.
     */
    public static boolean markVideoCached(Context context, String videoId, String sourceId, String secondUrl, String primaryUrl) {
        ContentValues values = new ContentValues();
        values.put("ZCACHE", VideoRecord.encodeCache(1, 0.0F));
        // The primary URL is joined first even though it is the last parameter.
        values.put("ZSTREAMURL", VideoRecord.joinWithSpace(primaryUrl, secondUrl));

        int updated = context.getContentResolver().update(
                VideoDataProvider.VIDEO_URI,
                values,
                "ZVIDEOID=? AND ZSOURCE=?",
                new String[]{videoId, sourceId}
        );
        boolean success = updated > 0;

        if (success && !refreshFlagsForVideo(context, videoId, sourceId)) {
            success = false;
        }

        return success;
    }

    /**
     * Stores the boolean as 1 or 0 in every row with this key; true when any row changed.
     */
    public static boolean updateVideoFlag(Context context, String videoId, String sourceId, boolean flag) {
        ContentValues values = new ContentValues();
        values.put("ZFLAG", flag ? 1 : 0);
        int updated = context.getContentResolver().update(
                VideoDataProvider.VIDEO_URI,
                values,
                "ZVIDEOID=? AND ZSOURCE=?",
                new String[]{videoId, sourceId}
        );
        return updated > 0;
    }
}
