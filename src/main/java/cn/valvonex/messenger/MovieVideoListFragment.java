/*
 * List page of the videos of the movie in ShowFromWXActivity.sharedState, read from the video
 * content provider by that movie's guid and ordered by display order, then title. onViewCreated
 * builds the adapter on a directly queried cursor and starts a CursorLoader for the same query,
 * whose results are swapped into the adapter; loadPage restarts that loader. The fragment passes
 * itself to the adapter as the RowViewDecorator for each row. A long press opens a seven-item
 * context menu whose item ids select an action carried out through the host activity,
 * VideoCacheDao or PlayerLauncher. The directly queried cursor is held in movieCursor and closed
 * on requery and in onDestroyView.
 */
package cn.valvonex.messenger;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.PlayerLauncher;
import cn.valvonex.messenger.Utility.VideoCacheDao;

import app.util.AppUtils;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

public class MovieVideoListFragment
        extends MovieDetailFragment
{
    /**
     * This static class allows a row view to hold
     * a VideoRecord object.
     */
    static class VideoListAdapter extends SimpleCursorAdapter {
        /**
         * May be null, in which case rows are returned as bound, without decoration.
         */
        private RowViewDecorator rowDecorator;

        public VideoListAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
                           RowViewDecorator rowDecorator) {
            super(context, layout, cursor, from, to, 0);
            this.rowDecorator = rowDecorator;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null before the cursor is moved.
            if (position >= getCount() || position < 0) {
                return null;
            }
            // super.getItem moves the adapter's cursor to this row, so getCursor below reads the
            // same row; each call builds a new VideoRecord.
            Cursor item = (Cursor) super.getItem(position);
            if (item == null){
                return null;
            }

            VideoRecord record = new VideoRecord();
            VideoCacheDao.fillVideoFromCursor(getCursor(), record);

            return record;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView positions the cursor at this row, so the record filled here describes
            // the row being decorated.
            View view = super.getView(position, convertView, parent);
            if (null != rowDecorator) {
                VideoRecord item = new VideoRecord();
                VideoCacheDao.fillVideoFromCursor(getCursor(), item);
                view = rowDecorator.decorateRowView(view, position, convertView, parent, item);
            }
            return view;
        }
    }

    private Cursor movieCursor = null;

    /**
     * Query movie cursor wth current selected movie guid.
     * @return the movie structure cursor.
     */
    private Cursor queryMovieCursor() {
        // With no movie selected the previous cursor is returned unchanged, which is null before
        // the first query.
        if (null == ShowFromWXActivity.sharedState.currentMovie) {
            return movieCursor;
        }
        // The old cursor is closed before requerying so at most one is held. onDestroyView closes
        // the last one.
        if (null != movieCursor) {
            movieCursor.close();
            movieCursor = null;
        }

        ContentResolver resolver = getActivity().getContentResolver();
        // Same selection, argument and order as onCreateLoader, so both sources list the same
        // rows.
        movieCursor = resolver.query(VideoDataProvider.VIDEO_URI,
                VideoDataProvider.VIDEO_COLUMNS, "ZMOVIEGUID=?",
                new String[] { ShowFromWXActivity.sharedState.currentMovie.guid },
                "ZDISPLAYORDER,ZTITLE");

        return movieCursor;
    }

    /**
     * Create a list adapter to reset list
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Columns bind to views in index order, so with a single target id only ZTITLE is shown,
        // in textViewVideoTitle; the fragment itself is the row decorator.
        listAdapter = new VideoListAdapter(getActivity(), R.layout.list_row_video,
            queryMovieCursor(),
            new String[] { // from
                "ZTITLE",
                "ZMOVIEGUID",
                "ZVIDEOID",
                "ZSOURCE",
                "ZTITLE",
                "ZIMAGEURL",
                "ZLENGTH",
                "ZDISPLAYORDER",
                "ZFEATURE",
                "ZFLAG",
                "ZEPISODE",
                "ZFRAMENT",
                "ZCACHE",
                "ZSTREAMURL",
                "ZLASTPOSITION",
                "ZDATEWATCHED",
                "_id",
            },
            new int[] { // to
                R.id.textViewVideoTitle
            }, this
        );

        setListAdapter(listAdapter);

        // Loader id 0 is the one onCreateLoader builds, which ignores the id, so any id would
        // create the same query.
        getLoaderManager().initLoader(0, null, this);
        // A long press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void showResults(Loader loader, Cursor data) {
        ((SimpleCursorAdapter) listAdapter).swapCursor(data);
        // The new cursor is in place before the superclass handles the results.
        super.showResults(loader, data);
    }

    @Override
    void bindExtraViews(View view) {
        // Only the movie title color is refreshed here.
        ShowFromWXActivity.sharedState.updateMovieTitleColor(view);
    }

    @Override
    void onSubtitleClick(View view) {
        ShowFromWXActivity.sharedState.toggleMovieFavorite(getActivity());
        ShowFromWXActivity.sharedState.updateMovieTitleColor(getView());
    }

    @Override
    public void loadPage() {
        // fill video list with local data
        super.loadPage();

        // Restarting drops the old loader and queries again, so a changed current movie is picked
        // up.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onIndexChanged(int position) {
        bindExtraViews(getView());
    }

    /**
     * Detaches the cursor from the adapter when the loader's data is reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        ((SimpleCursorAdapter) listAdapter).swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader built in onCreateLoader delivers a Cursor, so the cast holds for it.
        showResults(loader, (Cursor) data);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 0 to 6 also set the menu order and are exactly the cases handled in
        // onContextItemSelected. Adding or reordering items must keep both in step.
        menu.add(R.id.fragment_movie, 0, 0, R.string.open_source_page);
        menu.add(R.id.fragment_movie, 1, 1, R.string.share_it);
        menu.add(R.id.fragment_movie, 2, 2, R.string.cache___);
        menu.add(R.id.fragment_movie, 3, 3, R.string.app_delete);
        menu.add(R.id.fragment_movie, 4, 4, R.string.play_live_video);
        menu.add(R.id.fragment_movie, 5, 5, R.string.modify_video_title);
        menu.add(R.id.fragment_movie, 6, 6, R.string.like_it);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to other fragments as well; returning false leaves
        // items from other groups to them.
        if (item.getGroupId() != R.id.fragment_movie) {
            return false;
        }
        // menuInfo.id is the long-pressed row's _id, and the video is loaded again by that id
        // rather than taken from the adapter.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final VideoRecord video = VideoCacheDao.getVideoById(getActivity(), menuInfo.id);
        // When no video is found nothing happens, yet the selection still counts as handled.
        if (null != video) {
            switch (item.getItemId()) {
                case 0: {
                    ShowFromWXActivity host = (ShowFromWXActivity) getActivity();
                    // The video id is dispatched to the fragments before the source page task
                    // starts.
                    host.dispatchMessageToFragments(video.videoId, true);
                    new OpenSourceTask().execute(video);
                    break;
                }

                case 1: {
                    FragmentActivity host = getActivity();
                    // Passes one-element arrays built from this video to the host.
                    if (host instanceof ShowFromWXActivity) {
                        ((ShowFromWXActivity) host).chooseVideos(
                                new String[]{video.title},
                                new boolean[]{true},
                                new VideoRecord[]{video},
                                true
                        );
                    }
                    break;
                }

                case 2:{
                    ShowFromWXActivity host = (ShowFromWXActivity) getActivity();
                    host.showCacheDialog(video);
                    break;
                }

                case 3:{
                    VideoCacheDao.deleteVideo(getActivity(), video);
                    break;
                }

                case 4: {
                    PlayerLauncher.playVideoItem(getActivity(), video,
                            ((ShowFromWXActivity) getActivity()).getHandler(), false, true);
                    break;
                }

                case 5: {
                    // The dialog reports back through this Handler, created on the calling thread.
                    AppUtils.showEditDialog(getActivity(), "请复制或修改视频标题", video.title, new Handler(){
                        @Override
                        public void handleMessage(Message msg){
                            super.handleMessage(msg);
                            // Only a message with what equal to 1 and a String payload renames the
                            // video; any other message is ignored.
                            if (1 == msg.what && msg.obj instanceof String) {
                                String title = (String) msg.obj;
                                VideoCacheDao.updateVideoTitle(getActivity(),
                                        video.videoId, video.sourceId, title);
                            }
                        }
                    });
                    break;
                }

                case 6: {
                    // targetView is the long-pressed row; the like action runs as if that row's
                    // like button were clicked, and is skipped when the row has none.
                    View view = menuInfo.targetView;
                    view = view.findViewById(R.id.imageButtonLike);
                    if (null != view) {
                        ((ShowFromWXActivity)getActivity()).onClickLike(view);
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
        // Every item of this fragment's group counts as handled, including ids without a case.
        return true;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // With no movie selected no loader is created.
        if (null == ShowFromWXActivity.sharedState.currentMovie) {
            return null;
        }

        Uri uri = VideoDataProvider.VIDEO_URI;
        CursorLoader loader = new CursorLoader(
                getActivity(), uri, VideoDataProvider.VIDEO_COLUMNS, "ZMOVIEGUID=?",
                new String[] { ShowFromWXActivity.sharedState.currentMovie.guid },
                "ZDISPLAYORDER,ZTITLE");

        // The loader delivers content changes at most once every 100 ms.
        loader.setUpdateThrottle(100);

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the superclass inflates the view: a width of 1080 px makes it true, 480 px
        // false.
        storyShown = getResources().getDisplayMetrics().widthPixels >= 720;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the directly queried cursor is closed here; loader cursors belong to the loader.
        if (null != movieCursor) {
            movieCursor.close();
            movieCursor = null;
        }
    }

    @Override
    public String getBringBackText() {
        return "创建影视聚消息发往微信";
    }
}
