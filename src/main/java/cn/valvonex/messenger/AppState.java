/*
 * Holds the navigation state of the movie and message pages: the current movie, its episode list,
 * the current message detail and the data for resuming playback. playDetail and openMovie each
 * begin by calling reset, fill the current movie and then call markMovieVisited, which records the
 * movie in preferences and fills it from the cache. The two toggle methods write a favorite flag
 * through a content provider and then update the in-memory object. The two title-color methods
 * read that same flag to tint a page subtitle.
 */
package cn.valvonex.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.VideoMessage;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.MoviePhotoLoader;
import cn.valvonex.messenger.Utility.VideoCacheDao;

public class AppState extends ActivityState {

	public MovieInfo currentMovie;

	/**
	 * Episode list of the current movie, set from the chosen episode group in playDetail; reset
	 * here does not clear it.
	 */
	public VideoRecord[] movieParts;
	public String guestBookDraft = "";
	public String resumeVideoId = null;
	/**
	 * -1 means no resume offset; reset restores that value.
	 */
	public int resumeOffset = -1;

	public boolean fromDetail = false;

	public int pendingIndex;

	/**
	 * List row of the video last started from a movie page, or -1; the page flashes that row
	 * when the player returns.
	 */
	public int listPosition = -1;

	public boolean loadingMovieInfo = false;
	public boolean resumeRequestPending = false;
	public boolean forWeChatRequest = false;

	private VideoMessage currentDetail;

	private String lastDetailId;

	/**
	 * Episode group that the next playDetail call picks; it wraps around and is never cleared by
	 * this class's reset.
	 */
	public int rotationIndex = 0;

	/**
	 * Stores the movie id as the last one visited, and also as the marked home-image movie unless
	 * "lock_home_image" is set. It then fills the movie from the video cache and asks the photo
	 * loader for more photos.
	 */
	private void markMovieVisited(Context context, MovieInfo mi) {
		AppUtils.setStringPref(context, "last_movie_id_visited", mi.guid);
		if (!AppUtils.getBooleanPref(context, "lock_home_image", false))
			AppUtils.setStringPref(context, "movie_id_marked", mi.guid);
		VideoCacheDao.fillMovie(context, mi, true);
		MoviePhotoLoader.getInstance().loadMorePhotos(mi.guid);
	}

	@Override
	public void reset() {
		super.reset();
		currentMovie = null;
		currentDetail = null;
		lastDetailId = null;
		resumeVideoId = null;
		resumeOffset = -1;
	}

	/**
	 * Returns the index of the first part whose video id and source both match, or -1 when there
	 * is no movie, no parts or no match; both arguments must be non-null once parts exist.
	 */
	public int indexOfPart(String videoId, String source) {

		int partIndex = -1;

		if (currentMovie == null || movieParts == null
				|| movieParts.length == 0)
			return partIndex;

		for (int i = 0; i < movieParts.length; ++i) {
			VideoRecord part = movieParts[i];
			if (videoId.equals(part.videoId) && source.equals(part.sourceId)) {
				partIndex = i;
				break;
			}
		}

		return partIndex;
	}

	/**
	 * Opens a message detail and returns false only when it is the same source as last time with
	 * at most one episode group. A detail with several groups rotates through them on each call:
	 * with 3 groups and rotationIndex 0 it takes group 0 and leaves rotationIndex at 1, so the
	 * next call takes group 1.
	 */
	public boolean playDetail(VideoMessage detail, Context context) {

		fromDetail = true;

		if (detail.source.equals(lastDetailId)
				&& (detail.episodeGroups == null || detail.episodeGroups.length <= 1))
			return false;

		reset();
		currentDetail = detail;

		if (detail.episodeGroups != null && detail.episodeGroups.length > 0) {

			// A rotationIndex left over from a detail with more groups falls back to group 0.
			currentMovie = detail.episodeGroups[rotationIndex < detail.episodeGroups.length ? rotationIndex
					: 0];
			rotationIndex++;
			rotationIndex %= detail.episodeGroups.length;

			// Take the title, and a year written as "(yyyy)", from the first episode
			if (currentMovie.guid.equals(currentMovie.title)
					&& currentMovie.episodes != null
					&& currentMovie.episodes.length > 0) {

				String fullTitle = currentMovie.episodes[0].title;
				currentMovie.title = fullTitle;
				int open = fullTitle.indexOf('(');
				int close = fullTitle.indexOf(')');

				if (open > 0)
					currentMovie.title = fullTitle.substring(0, open);
				// Requires exactly four characters between the parentheses. For "Foo (2010)" open
				// is 4 and close is 9, so the title becomes "Foo " (trailing space kept) and the
				// year becomes 2010 if the parsed value exceeds 1900.
				if (close == open + 5) {
					int year = AppUtils.parseLeadingInt(fullTitle
							.substring(open + 1, close));
					if (year > 1900)
						currentMovie.year = year;
				}
			}

			currentMovie.extraData = detail.data;
			movieParts = currentMovie.episodes;
			VideoCacheDao.insertVideos(context, currentMovie.guid,
					movieParts, true);
			// Loads the saved playback progress into each part after the parts are inserted into
			// the cache.
			if (movieParts != null && movieParts.length > 0) {
				for (int i = 0; i < movieParts.length; ++i) {
					VideoCacheDao.loadVideoProgress(context,
							movieParts[i]);
				}
			}
			markMovieVisited(context, currentMovie);
		}

		// Set even when the detail has no episode groups, so the same single-group source is
		// skipped next time.
		lastDetailId = detail.source;
		return true;
	}

	public boolean openMovie(String guid, Context context) {

		fromDetail = false;
		reset();
		currentMovie = new MovieInfo();
		currentMovie.guid = guid;
		markMovieVisited(context, currentMovie);

		return true;
	}

	/**
	 * Flips the detail's pending flag and stores it as ZFAVOR in the message-history row whose _id
	 * is the detail's source. Nothing happens when no detail is open.
	 */
	public void toggleDetailFavorite(Context context) {
		if (currentDetail == null)
			return;

		boolean favor = !currentDetail.pending;
		ContentValues values = new ContentValues();
		values.put("ZFAVOR", favor);
		context.getContentResolver().update(
				MessageHistoryProvider.CONTENT_URI, values, "_id=?",
				new String[] { String.valueOf(currentDetail.source) });

		currentDetail.pending = favor;
		Toast.makeText(context, favor ? "消息标记已完成" : "已取消消息标记",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same pattern for movies: watched is the stored flag, and the row is keyed by position.
	 */
	public void toggleMovieFavorite(Context context) {

		if (currentMovie == null)
			return;

		boolean favor = !currentMovie.watched;

		ContentValues values = new ContentValues();
		values.put("ZFAVOR", favor);
		context.getContentResolver().update(VideoDataProvider.MOVIE_URI, values,
				"_id=?", new String[] { String.valueOf(currentMovie.position) });

		currentMovie.watched = favor;
		Toast.makeText(context, favor ? "影片已标记收藏" : "已取消影片标记",
				Toast.LENGTH_SHORT).show();
	}

	public void updateDetailTitleColor(View view) {

		if (view == null)
			return;

		// Highlights the subtitle while the current detail is pending; without a detail it uses
		// the normal color.
		TextView textViewSubtitle = (TextView) view
				.findViewById(R.id.textViewSubtitle);
		VideoMessage detail = currentDetail;
		if (textViewSubtitle != null) {
			textViewSubtitle.setTextColor(view.getResources().getColor(
					detail != null && detail.pending ? R.color.page_title_highlight
							: R.color.page_title_normal));
		}

	}

	public void updateMovieTitleColor(View view) {

		if (view == null)
			return;

		TextView textViewSubtitle = (TextView) view
				.findViewById(R.id.textViewSubtitle);
		// Same as updateDetailTitleColor, but the highlight follows the current movie's watched
		// flag.
		MovieInfo mi = currentMovie;
		if (textViewSubtitle != null) {
			textViewSubtitle.setTextColor(view.getResources().getColor(
					mi != null && mi.watched ? R.color.page_title_highlight
							: R.color.page_title_normal));
		}

	}

}
