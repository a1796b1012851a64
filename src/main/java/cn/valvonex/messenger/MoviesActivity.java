/*
 * Shows the user's movie collection as a poster grid fed by a cursor loader over
 * VideoDataProvider.MOVIE_URI, with a favor filter, a cached-video filter, a free-text title
 * search and an optional most-recently-visited order. The activity only hosts MoviesFragment,
 * forwards its button clicks to it after hiding the menu, and lets the back key close the menu,
 * then the search box, before leaving. Inside the fragment, the fields filtering, filterText and
 * orderByVisited are the shared query state: every control that changes them restarts loader 0,
 * onCreateLoader turns them into a selection, and onLoadFinished uses them to pick the empty-list
 * text. The adapter and grid are built in onActivityCreated before initLoader runs, so the first
 * query already sees a restored or persisted filter.
 */
package cn.valvonex.messenger;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.NetworkConstants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.valvonex.common.entity.SubtitleMode;
import cn.valvonex.messenger.Utility.AppUiHelper;
import cn.valvonex.messenger.Utility.MovieTitlePrefs;
import cn.valvonex.messenger.Utility.PlayerLauncher;
import cn.valvonex.messenger.Utility.SortedCursorLoader;
import cn.valvonex.messenger.Utility.VideoCacheDao;
import cn.valvonex.messenger.Utility.VideoCacheManager;
import fragments.FastScrollListener;
import fragments.GridPositionFragment;
import fragments.ItemViewDecorator;

import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import strings.StringUtils;

/**
 * Hosts a single MoviesFragment in android.R.id.content and relays menu and title-bar clicks to
 * it, tracking whether the soft keyboard is up so the back key can decide what to close.
 */
public class MoviesActivity extends ProjectionBaseActivity {

    /**
     * Set by the global layout listener in onCreate and read by onBackPressed, so a back press
     * while the keyboard is up does not also close the search box.
     */
    private boolean keyboardShown;
    private MoviesFragment moviesFragment;

    @Override
    public void onBackPressed() {
        // Order matters: an open menu is closed first; otherwise, with the keyboard hidden, a
        // visible search box is closed; only when neither applies does the activity finish. With
        // the keyboard up the search-box step is skipped and the press goes to the default back
        // handling.
        if (!closeMenuIfOpen()) {
            if (!keyboardShown && moviesFragment != null && moviesFragment.closeSearchIfVisible()) {
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * Each of these click handlers hides the menu before delegating, and the null check covers a
     * click arriving before onCreate has found or created the fragment.
     */
    public void onClickCheckMovieCache(View clicked) {
        hideMenu();
        if (moviesFragment != null)
            moviesFragment.onClickCheckMovieCache(clicked);
    }

    public void onClickChooseCacheLocation(View clicked) {
        hideMenu();
        if (moviesFragment != null)
            moviesFragment.onClickChooseCacheLocation(clicked);
    }

    public void onClickMovieMarksSwitch(View clicked) {
        hideMenu();
        if (moviesFragment != null)
            moviesFragment.onClickMovieMarksSwitch(clicked);
    }

    public void onClickMovieTitlesSorting(View clicked) {
        hideMenu();
        if (moviesFragment != null)
            moviesFragment.onClickMovieTitlesSorting(clicked);
    }

    public void onClickShowMoviesCached(View clicked) {
        hideMenu();
        if (moviesFragment != null)
            moviesFragment.onClickShowMoviesCached(clicked);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The gap between the root view and the content view grows when the
                        // keyboard takes screen space; for example a 1920 px root over 1200 px of
                        // content gives 720, above the 100 px threshold, so keyboardShown becomes
                        // true.
                        int heightDiff = activityRootView.getRootView().getHeight()
                                - activityRootView.getHeight();
                        keyboardShown = heightDiff > 100; // 软键盘已弹出
                    }
                });

        final FragmentManager fragments = getSupportFragmentManager();
        // After a recreation the fragment manager has already restored the fragment into
        // android.R.id.content, so it is looked up instead of adding a second copy on top of it.
        if (savedInstance != null && moviesFragment == null) {
            moviesFragment = (MoviesFragment) fragments.findFragmentById(android.R.id.content);
        }
        if (moviesFragment == null) {
            moviesFragment = new MoviesFragment();
            fragments.beginTransaction().add(android.R.id.content, moviesFragment).commit();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Same storage-card chooser the cache-location menu item opens, here called with false as
        // its third argument instead of true.
        AppUtils.chooseStorageCard(this, null, false, R.string.write_permission,
                R.string.write_permission_test_fail);
    }

    public void openSearch(View clicked) {
        if (moviesFragment != null)
            moviesFragment.toggleSearchBox();
    }

    /**
     * Hands off to the message history with start_request set to get_msg_title and this activity's
     * own extras nested under start_request_intent, then finishes so the two screens replace each
     * other instead of stacking. MoviesFragment checks the same request value to set
     * fromMessageList.
     */
    public void switchToMessageList(View clicked) {
        Intent it = new Intent(this, MessageHistoryActivity.class);
        it.putExtra("start_request", "get_msg_title");
        it.putExtra("start_request_intent", getIntent().getExtras());
        startActivity(it);
        finish();
    }

    /**
     * Loads, filters, sorts and shows the movie grid, handles taps, long presses and the options
     * menu, and decorates each cell with its poster, cache border and favor mark.
     */
    public static class MoviesFragment extends GridPositionFragment implements ItemViewDecorator {

        /**
         * The only loader id used; every restartLoader call with it discards the old query and
         * runs onCreateLoader again with the current filter and order.
         */
        private static int loaderId = 0;

        private SimpleCursorAdapter adapter;
        private DisplayImageOptions imageOptions;
        private GridView gridView;
        private Parcelable savedGridState;
        private TextView emptyView;
        private ProgressBar progressBar;
        /**
         * Each timer field is null when nothing is pending; the schedule methods create a timer
         * only while the field is null, and the cancel methods stop it and reset the field.
         */
        private Timer fastScrollShowTimer;
        private Timer fastScrollHideTimer;
        private FrameLayout searchContainer;
        private EditText searchBox;
        /**
         * Chooses which array onCreateLoader passes as the last argument to SortedCursorLoader;
         * loaded from the movies_order_by_visited preference in onActivityCreated.
         */
        private boolean orderByVisited = false;
        /**
         * When filtering is on, filterText is either one of the menu sentinels _favor_ and
         * _cached_ or a normalized search keyword; onCreateLoader, onLoadFinished and the toggles
         * all branch on these values.
         */
        protected boolean filtering;
        protected String filterText;
        private boolean fromMessageList = false;

        {
            // The instance initializer runs after the superclass constructor, so it prefixes
            // whatever positionKey the parent set, keeping this grid's saved position apart from
            // other grids.
            positionKey = "MOVIES" + positionKey;
        }

        private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent returns the cursor already moved to the tapped row, so the movie guid
                // is read from that row. When the grid was opened from the message list this
                // activity is finished after starting the review, so back does not return to the
                // grid.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                String movieGuid = cursor.getString(cursor.getColumnIndex("ZMOVIEGUID"));
                ShowFromWXActivity.startReviewMovie(getActivity(), movieGuid, fromMessageList,
                        getActivity().getIntent().getBundleExtra("start_request_intent"));
                if (fromMessageList)
                    getActivity().finish();
            }
        };

        private FastScrollListener scrollListener = new FastScrollListener() {
            @Override
            protected void onFastScrollStateChanged(AbsListView view, int scrollState,
                    boolean imeVisible) {
                // A fling schedules fast scroll to turn on after 1500 ms and any other state
                // cancels that pending step; idle schedules it to turn off after 1500 ms unless
                // the keyboard is up, and any non-idle state cancels that. Example: a fling longer
                // than 1.5 s shows the fast-scroll thumb, and stopping hides it 1.5 s later unless
                // scrolling resumes first.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (!gridView.isFastScrollEnabled()) {
                        scheduleFastScrollOn();
                    }
                } else {
                    cancelFastScrollOn();
                }

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (!imeVisible && gridView.isFastScrollEnabled()) {
                        scheduleFastScrollOff();
                    }
                } else {
                    cancelFastScrollOff();
                }
            }

            @Override
            protected void
                    onFastScroll(AbsListView view, int firstVisibleItem, boolean imeVisible,
                            int visibleItemCount, int totalItemCount, int firstDirection) {
                // Reaching the first item while fast scroll is on schedules it to turn off, as the
                // idle state does.
                if (firstVisibleItem == 0 && !imeVisible && gridView.isFastScrollEnabled()) {
                    scheduleFastScrollOff();
                }
            }
        };

        /**
         * The task runs on the Timer's thread, so the change is posted to the grid's UI thread.
         * The field stays set after the task fires; cancelFastScrollOff, called for every non-idle
         * scroll state, is what clears it so a later idle can schedule again.
         */
        private void scheduleFastScrollOff() {
            if (fastScrollHideTimer == null) {
                fastScrollHideTimer = new Timer();
                fastScrollHideTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        gridView.post(() -> gridView.setFastScrollEnabled(false));
                    }
                }, 1500);
            }
        }

        /**
         * Mirror of scheduleFastScrollOff for turning fast scroll on; cancelFastScrollOn, called
         * for every non-fling state, resets the field.
         */
        private void scheduleFastScrollOn() {
            if (fastScrollShowTimer == null) {
                fastScrollShowTimer = new Timer();
                fastScrollShowTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        gridView.post(() -> gridView.setFastScrollEnabled(true));
                    }
                }, 1500);
            }
        }

        private void cancelFastScrollOff() {
            if (fastScrollHideTimer != null) {
                fastScrollHideTimer.cancel();
                fastScrollHideTimer = null;
            }
        }

        private void cancelFastScrollOn() {
            if (fastScrollShowTimer != null) {
                fastScrollShowTimer.cancel();
                fastScrollShowTimer = null;
            }
        }

        @Override
        public void onSaveInstanceState(Bundle data) {
            super.onSaveInstanceState(data);
            // These keys must match the ones read back in onActivityCreated.
            data.putParcelable("movie_view", gridView.onSaveInstanceState());
            data.putBoolean("is_filtering", filtering);
            data.putString("filter_text", filterText);
        }

        /**
         * @return true if the search was visible
         */
        public boolean closeSearchIfVisible() {
            if (isSearchVisible()) {
                toggleSearchBox();
                return true;
            }
            return false;
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // Item ids 0, 1 and 2 are the mark, clear-visited and delete entries added in
            // onCreateContextMenu. For ids 1 and 2 the row id comes from the context-menu info;
            // every branch still returns the superclass result.
            ContextMenu.ContextMenuInfo info = item.getMenuInfo();
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) info;
            long rowId = acmi.id;
            switch (item.getItemId()) {
                case 0:
                    Cursor c = adapter.getCursor();
                    c.moveToPosition(acmi.position);
                    // Favor toggles: a stored 1 becomes 0, and any other value becomes 1. Both the
                    // flag and the row id are read from the adapter's cursor at the chosen position, not
                    // from the context-menu info.
                    int favor = c.getInt(c.getColumnIndex("ZFAVOR")) == 1 ? 0 : 1;
                    rowId = c.getLong(c.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();
                    values.put("ZFAVOR", favor);
                    getActivity().getContentResolver()
                            .update(VideoDataProvider.MOVIE_URI, values, "_id=?", new String[] {String.valueOf(rowId)});
                    break;
                case 1: {
                    // The clear-visited entry passes null as the visit date for the chosen row.
                    VideoCacheDao.updateDateVisited(getActivity(), rowId, null);
                    break;
                }
                case 2: {
                    // A false result from deleteMovie leaves the row in place and shows a long
                    // toast saying the movie could not be deleted.
                    if (!VideoCacheDao.deleteMovie(getActivity(), rowId, true)) {
                        Toast.makeText(getActivity(), "影片未能成功删除", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                default:
                    break;
            }
            return super.onContextItemSelected(item);
        }

        /**
         * Counts as visible when either the box or its container is showing; the null checks cover
         * calls before onCreateView has run initSearchBox.
         */
        private boolean isSearchVisible() {
            return (searchBox != null && searchBox.getVisibility() == View.VISIBLE)
                    || (searchContainer != null && searchContainer.getVisibility() == View.VISIBLE);
        }

        /**
         * Text with content becomes a normalized keyword and turns filtering on; empty text clears
         * both fields, which also drops a favor or cached filter. The loader restart is what makes
         * onCreateLoader rebuild the selection. It always returns true so the editor action counts
         * as handled.
         */
        private boolean applySearch(String text) {
            if (StringUtils.hasContent(text)) {
                filterText = StringUtils.normalizeKeyword(text);
                filtering = true;
            } else {
                filterText = null;
                filtering = false;
            }
            getLoaderManager().restartLoader(loaderId, null, this);
            return true;
        }

        /**
         * An index outside the offered modes, for example -1, leaves the stored title mode
         * unchanged, while the visited order is still stored and the list reloaded.
         */
        private void applySortChoice(int checkedItem, SubtitleMode[] values, boolean sortByVisited) {
            if (checkedItem >= 0 && checkedItem < values.length) {
                MovieTitlePrefs.setTitleSorting(getActivity(), values[checkedItem]);
            }
            setOrderByVisited(sortByVisited);
            getLoaderManager().restartLoader(loaderId, null, this);
        }

        private String[] visitedProjection = new String[] {"ZDATEVISITED", "ZSEARCHKEY"};
        private String[] defaultProjection = new String[] {"ZSEARCHKEY"};

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Builds the selection from the query state: _favor_ gives ZFAVOR=1, _cached_ gives
            // ZVIDEOFLAG!=0, both compared ignoring case, and any other text matches titles or
            // ZAKAZHS. Example: filterText abc binds %abc% to both placeholders, so a title
            // containing abc matches; with filtering off, selection stays null and every row
            // loads.
            Uri uri = VideoDataProvider.MOVIE_URI;
            String selection = null;
            String[] sArgs = null;
            if (filtering && filterText != null) {
                if (filterText.equalsIgnoreCase("_favor_")) {
                    selection = "ZFAVOR=1";
                } else if (filterText.equalsIgnoreCase("_cached_")) {
                    selection = "ZVIDEOFLAG!=0";
                } else {
                    selection = "ZTITLE LIKE ? OR ZAKAZHS LIKE ?";
                    sArgs = new String[] {"%" + filterText + "%", "%" + filterText + "%"};
                }
            }
            AsyncTaskLoader<Cursor> loader =
                    new SortedCursorLoader(getActivity(), uri, null, selection, sArgs,
                            (orderByVisited ? visitedProjection : defaultProjection));
            // Content changes reaching the loader reload it at most once per 100 ms instead of
            // once per change.
            loader.setUpdateThrottle(100);
            return loader;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String request = getActivity().getIntent().getStringExtra("start_request");
            // onCreateView and the item click listener both read this flag.
            fromMessageList = "get_msg_title".equals(request);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The item ids 1 to 5 are dispatched in onOptionsItemSelected and must stay in step
            // with it. The display order differs from the id order.
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.cachedVideoSwitch);
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.marksSwitch);
            menu.add(Menu.NONE, 5, Menu.NONE, R.string.movie_titles_sorting);
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.scanVideoCache);
            menu.add(Menu.NONE, 4, Menu.NONE, R.string.choose_sd_card);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
            // The search icon is always shown, the switch-to-messages button only when the
            // activity was started with the get_msg_title request, and the menu layout starts
            // hidden.
            View root = inflater.inflate(R.layout.movies, container, false);
            root.findViewById(R.id.imageViewSearch).setVisibility(View.VISIBLE);
            initSearchBox(root);
            root.findViewById(R.id.buttonSwitchToMessageList).setVisibility(
                    fromMessageList ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.layout_menu).setVisibility(View.GONE);
            root.findViewById(R.id.AppTitleBarPanel).setBackgroundColor(
                    getResources().getColor(R.color.appTitleBarBackground));
            return root;
        }

        /**
         * Stores the box and its container in fields that isSearchVisible and setSearchVisible
         * depend on; older Android versions get an input type without suggestions.
         */
        private void initSearchBox(View root) {
            searchContainer = (FrameLayout) root.findViewById(R.id.search_container);
            searchBox = (EditText) root.findViewById(R.id.search_text_box);
            if (AppUtils.isOldAndroid())
                AppUtils.setNoSuggestionsInputType(searchBox);
            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    String keyword = StringUtils.normalizeKeyword(view.getText().toString());
                    // The search is applied from here only for the search key, after the keyboard
                    // is hidden. Edits also reach applySearch through the text watcher
                    // below.
                    if (AppUtils.isSearchKey(actionId, event)) {
                        AppUtils.hideKeyboard(searchBox);
                        return applySearch(keyword);
                    }
                    return false;
                }
            });
            searchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                // Non-empty text is always applied and replaces any menu filter. An empty box is
                // applied only when no menu sentinel is set; for example with filterText _cached_,
                // clearing the box changes nothing, while with a keyword filter clearing it turns
                // filtering off.
                @Override
                public void afterTextChanged(Editable s) {
                    // The box restored empty with the screen leaves a restored menu filter on.
                    if (s.length() > 0 || !"_favor_".equalsIgnoreCase(filterText) && !"_cached_".equalsIgnoreCase(filterText))
                        applySearch(s.toString());
                }
            });
            // Focus is cleared so the box does not hold focus when the view is first shown.
            searchBox.clearFocus();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Ids 1 to 5 map to the same handlers the activity's buttons use; any other id is also
            // reported as handled.
            switch (item.getItemId()) {
                case 1:
                    onClickShowMoviesCached(null);
                    break;
                case 2:
                    onClickMovieMarksSwitch(null);
                    break;
                case 3:
                    onClickCheckMovieCache(null);
                    break;
                case 4:
                    onClickChooseCacheLocation(null);
                    break;
                case 5:
                    onClickMovieTitlesSorting(null);
                    break;
            }
            return true;
        }

        @Override
        protected GridView getListView() {
            return gridView;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The new cursor replaces the adapter's old one before the empty view is set up. The
            // empty text follows the filter: no filter gives no_movies, a search gives
            // no_movies_found, and _favor_ or _cached_ give their own texts; these two checks are
            // case sensitive, unlike onCreateLoader.
            adapter.swapCursor(cursor);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            int emptyTextId = R.string.no_movies;
            if (filtering) {
                emptyTextId = R.string.no_movies_found;
                if (filterText.equals("_favor_"))
                    emptyTextId = R.string.no_movies_marked;
                if (filterText.equals("_cached_"))
                    emptyTextId = R.string.no_movies_cached;
            }
            emptyView.setText(emptyTextId);
            gridView.setEmptyView(emptyView);
            int countValues = cursor.getCount();
            if (countValues != 0) {
                if (countValues > 0 && gridView != null) {
                    Log.v(logTag,
                            (isResumed() ? "onLoadFinished_isResumed"
                                    : "onLoadFinished_isResumed_no"));
                    // The grid state saved in onSaveInstanceState is restored once, on the first
                    // non-empty load, and then dropped so later reloads keep the current scroll
                    // position.
                    if (savedGridState != null) {
                        gridView.onRestoreInstanceState(savedGridState);
                        savedGridState = null;
                    }
                }
            }
            // The grid takes focus after each load only while the search box is hidden, so typing
            // in the box is not interrupted by a reload.
            if (!isSearchVisible())
                gridView.requestFocus();
            // The superclass handler runs last, after the cursor and the grid state are in place.
            super.onLoadFinished(loader, cursor);
        }

        /**
         * reconcileCache returns a list whose entry 1 is a set of paths and entry 0 a report text.
         * A non-empty set opens a multi-choice dialog in which checking a path plays it and the
         * positive button deletes the job files of every checked path; an empty set shows the
         * report text instead.
         */
        public void onClickCheckMovieCache(View clicked) {
            List result =
                    VideoCacheDao.reconcileCache(getActivity(), AppUtils.getVideoCacheDir(getActivity()));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final HashSet<String> set = (HashSet<String>) result.get(1);
            if (set.size() > 0) {
                builder.setTitle("以下视频文件未能找到视频信息，要删除吗（选中可浏览视频）？");
                final String[] paths = set.toArray(new String[] {});
                // Shared by the item listener and the positive button, so the button sees the
                // final checked states; all start unchecked.
                final boolean[] checked = new boolean[paths.length];
                builder.setMultiChoiceItems(paths, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                        if (isChecked) {
                            PlayerLauncher.playCachedStream(getActivity(), paths[which], null, -1, true);
                        }
                    }
                });
                builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0, c = checked.length; i < c; i++) {
                            if (checked[i]) {
                                String path = paths[i];
                                // Paths from which no video id or source name can be extracted are
                                // skipped; for the others the cache manager is configured with the
                                // current cache directory before each deletion.
                                String videoId = VideoCacheManager.decodeVideoId(path);
                                String sourceName = VideoCacheManager.extractSourceName(path);
                                if (videoId != null && sourceName != null) {
                                    VideoCacheManager.getInstance().configure(getActivity(),
                                            AppUtils.getVideoCacheDir(getActivity()));
                                    VideoCacheManager.getInstance().deleteJobFiles(videoId,
                                            sourceName, true);
                                }
                            }
                        }
                    }
                });
            } else {
                builder.setTitle("视频检修报告");
                builder.setMessage((String) result.get(0));
            }
            builder.setNegativeButton("取消", null);
            builder.create().show();
        }

        /**
         * Opens the storage-card chooser with true as its third argument, the only difference from
         * the call in the activity's onCreate.
         */
        public void onClickChooseCacheLocation(View clicked) {
            AppUtils.chooseStorageCard(getActivity(), null, true, R.string.write_permission,
                    R.string.write_permission_test_fail);
        }

        /**
         * Persists the new favor state, then reloads so the query reflects it.
         */
        public void onClickMovieMarksSwitch(View clicked) {
            toggleFavorFilter(true);
            getLoaderManager().restartLoader(loaderId, null, this);
        }

        /**
         * checkedItem is a one-element array so the anonymous listeners can update the choice. The
         * positive button keeps the plain title order, the neutral button puts recently visited
         * movies first, and both store the chosen title mode through applySortChoice.
         */
        public void onClickMovieTitlesSorting(View clicked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("选择影片片名显示方式");
            final int[] checkedItem = new int[1];
            final SubtitleMode[] titleSortings =
                    new SubtitleMode[] {SubtitleMode.chinese_english_original,
                            SubtitleMode.english_chinese_original,
                            SubtitleMode.original_chinese_english,
                            SubtitleMode.ce_original_chinese};
            CharSequence[] items = SubtitleMode.getLabels(getActivity(), titleSortings);
            SubtitleMode current = MovieTitlePrefs.getTitleSorting(getActivity());
            // Preselects the stored mode among the four offered ones.
            checkedItem[0] = SubtitleMode.indexOf(current, titleSortings);
            builder.setSingleChoiceItems(items, checkedItem[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkedItem[0] = which;
                }
            });
            builder.setPositiveButton("与访问无关", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    applySortChoice(checkedItem[0], titleSortings, false);
                }
            });
            builder.setNeutralButton("最近访问在前", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    applySortChoice(checkedItem[0], titleSortings, true);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        }

        public void setOrderByVisited(boolean orderByVisited) {
            this.orderByVisited = orderByVisited;
            // The preference stores "D" for visit order and null otherwise. onActivityCreated reads
            // any non-null value as true.
            AppUtils.setStringPref(getActivity(), "movies_order_by_visited",
                    (orderByVisited ? "D" : null));
        }

        /**
         * Turning the favor filter on replaces any search or cached filter; turning it off clears
         * every filter. With persist, the preference holds _favor_ or null. It does not reload the
         * list: onClickMovieMarksSwitch restarts the loader, and onActivityCreated calls it before
         * initLoader. It needs the fragment's view, so it must not run before onCreateView.
         */
        public void toggleFavorFilter(boolean persist) {
            TextView text = (TextView) getView().findViewById(R.id.textViewSubtitle);
            if (filtering && filterText.equalsIgnoreCase("_favor_")) {
                filtering = false;
                filterText = null;
                text.setTextColor(getResources().getColor(R.color.page_title_normal));
            } else {
                filtering = true;
                filterText = "_favor_";
                text.setTextColor(getResources().getColor(R.color.page_title_highlight));
            }
            if (persist)
                AppUtils.setStringPref(getActivity(), "movies_in_favor", filterText);
            Toast.makeText(getActivity(), (filtering ? "显示被标记的影片" : "显示所有影片"), Toast.LENGTH_SHORT)
                    .show();
        }

        /**
         * Called from a long tap on the title bar; flips and stores the order, reloads and reports
         * the new order in a toast.
         */
        public void toggleOrderByVisited() {
            setOrderByVisited(!orderByVisited);
            getLoaderManager().restartLoader(loaderId, null, this);
            Toast.makeText(getActivity(), orderByVisited ? "影片按访问顺序排列" : "影片按标题顺序排列",
                    Toast.LENGTH_SHORT).show();
        }

        public void toggleSearchBox() {
            setSearchVisible(!isSearchVisible(), true);
        }

        /**
         * Showing touches only the box and needs searchBox already set by initSearchBox; hiding
         * checks and hides both the box and its container.
         */
        private void setSearchVisible(boolean visible, boolean showKeyboard) {
            if (visible) {
                searchBox.setVisibility(View.VISIBLE);
                if (showKeyboard)
                    AppUtils.showKeyboard(searchBox);
            } else {
                if (searchBox != null && searchBox.getVisibility() == View.VISIBLE)
                    searchBox.setVisibility(View.GONE);
                if (searchContainer != null && searchContainer.getVisibility() == View.VISIBLE)
                    searchContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Toggles the cached filter, replacing any search or favor filter when switching on.
         * Unlike the favor filter it is not stored in preferences, so only a saved instance state
         * brings it back.
         */
        public void onClickShowMoviesCached(View clicked) {
            String showText = null;
            if (filtering && filterText.equalsIgnoreCase("_cached_")) {
                filtering = false;
                filterText = null;
                showText = "显示所有影片";
            } else {
                filtering = true;
                filterText = "_cached_";
                showText = "只显示已缓存和缓存中的影片";
            }
            Toast.makeText(getActivity(), showText, Toast.LENGTH_SHORT).show();
            getLoaderManager().restartLoader(loaderId, null, this);
        }

        @Override
        public void onActivityCreated(Bundle savedInstance) {
            super.onActivityCreated(savedInstance);
            // Posters are cached in memory and on disk, requested with the referer headers, and
            // each view is reset before loading so a recycled cell does not keep the previous
            // poster.
            imageOptions =
                    new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                            .extraForDownloader(NetworkConstants.refererHeaders).resetViewBeforeLoading(true)
                            .build();
            View root = getView();
            emptyView = (TextView) root.findViewById(android.R.id.empty);
            progressBar = (ProgressBar) root.findViewById(android.R.id.progress);
            // Tapping the page title toggles the favor filter, the same as the marks menu item.
            TextView title = (TextView) getView().findViewById(R.id.textViewSubtitle);
            title.setText("收藏目录");
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    onClickMovieMarksSwitch(clicked);
                }
            });
            View head = getView().findViewById(R.id.AppTitleBarPanel);
            // A long tap on the title bar toggles visit order and a tap scrolls the grid back to
            // the top; both run through handlers given to AppUiHelper.setTapHandlers.
            Handler onTapLongHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    toggleOrderByVisited();
                    return true;
                }
            });
            Handler onTapHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (gridView != null)
                        gridView.smoothScrollToPosition(0);
                    return true;
                }
            });
            AppUiHelper.setTapHandlers(getActivity(), head, onTapLongHandler, onTapHandler);
            setHasOptionsMenu(true);
            gridView = (GridView) root.findViewById(R.id.gridViewMovies);
            registerForContextMenu(gridView);
            // The fragment itself is passed as the adapter's ItemViewDecorator, the interface
            // whose getDecoratedView it implements below. The adapter starts with no cursor until
            // the first load.
            adapter =
                    new FavorCursorAdapter(getActivity(), R.layout.cell_movie, R.id.rowMark, null, new String[] {
                            "ZSEARCHKEY",
                            "ZIMAGEURL",
                            "ZFAVOR",
                            "ZVIDEOFLAG",
                            "_id"},
                            new int[] {R.id.textViewMoviesMovieTitle}, 0, this);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(itemClickListener);
            scrollListener.attach(gridView);
            gridView.setOnScrollListener(scrollListener);
            // Fast scroll starts off and is switched on only by the scroll listener's timers.
            gridView.setFastScrollEnabled(false);

            // Any non-null stored value means visit order, matching the D or null written by
            // setOrderByVisited.
            orderByVisited =
                    AppUtils.getStringPrefAlias(getActivity(), "movies_order_by_visited", null) != null;

            // On recreation the saved grid state waits for the first non-empty load, and a
            // free-text filter reopens the search box without raising the keyboard; menu sentinels
            // keep the box hidden.
            if (savedInstance != null) {
                savedGridState = savedInstance.getParcelable("movie_view");
                filtering = savedInstance.getBoolean("is_filtering", false);
                filterText = savedInstance.getString("filter_text");
                if (filterText != null
                        && !filterText.equalsIgnoreCase("_cached_")
                        && !filterText.equalsIgnoreCase("_favor_")) {
                    setSearchVisible(true, false);
                }
            } else if (AppUtils.getStringPrefAlias(getActivity(), "movies_in_favor", null) != null) {
                // A stored favor preference switches the favor filter back on at a fresh start; a
                // restore keeps the saved filter. It passes persist=false because the preference
                // already holds the value.
                toggleFavorFilter(false);
            }
            // Runs after the adapter and query state are ready, so the first onCreateLoader
            // already uses the restored filter and order.
            getLoaderManager().initLoader(loaderId, null, this);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Detaches the cursor the loader is about to release so the adapter no longer reads
            // from it.
            adapter.swapCursor(null);
            super.onLoaderReset(loader);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, view, menuInfo);
            // Ids 0, 1 and 2 must match the cases in onContextItemSelected.
            menu.add(0, 0, 1, R.string.app_mark);
            menu.add(0, 1, 2, R.string.app_clear_visited);
            menu.add(0, 2, 3, R.string.app_delete);
        }

        @Override
        public View getDecoratedView(View itemView, int position, View convertView, ViewGroup parent) {
            // Reads the adapter's cursor at its current row without moving it, so the caller must
            // have positioned it at this cell's row.
            Cursor cursor = adapter.getCursor();
            if (itemView != null) {
                ImageView thumb =
                        (ImageView) itemView.findViewById(R.id.imageViewMoviesMoviePoster);
                String thumbUrl = cursor.getString(cursor.getColumnIndex("ZIMAGEURL"));
                if (!StringUtils.isEmpty(thumbUrl)) {
                    // ZIMAGEURL may hold several newline-separated addresses: small screens or a
                    // single entry use the first, other screens the second; for example a\nb on a
                    // large screen loads b. A value made only of newlines splits into an empty
                    // array and clears the poster.
                    String segs[] = thumbUrl.split("\n");
                    if (segs.length > 0) {
                        if (AppUiHelper.isSmallScreen(getActivity()) || segs.length == 1)
                            thumbUrl = segs[0];
                        else
                            thumbUrl = segs[1];
                        ImageLoader.getInstance().displayImage(thumbUrl, thumb, imageOptions);
                    } else {
                        thumb.setImageDrawable(null);
                    }
                } else {
                    // No image address: the recycled cell drops the previous movie's poster.
                    ImageLoader.getInstance().cancelDisplayTask(thumb);
                    thumb.setImageDrawable(null);
                }

                // A flag of -1 gets the orange border and 1 the green one; any other value gets
                // the plain border.
                int videoFlag = cursor.getInt(cursor.getColumnIndex("ZVIDEOFLAG"));
                boolean cached = -1 == videoFlag;
                boolean cacheComplete = 1 == videoFlag;
                thumb.setBackgroundResource(cached ? R.drawable.border_highlight_orange :
                        cacheComplete ? R.drawable.border_highlight_green : R.drawable.border);
                View rowMark = itemView.findViewById(R.id.rowMark);
                // Layouts without a rowMark view are skipped; otherwise a favor of 1 shows the
                // mark, and any other value makes it invisible while keeping its space.
                if (rowMark != null) {
                    int favor = cursor.getInt(cursor.getColumnIndex("ZFAVOR"));
                    rowMark.setVisibility((favor == 1) ? View.VISIBLE : View.INVISIBLE);
                }
            }
            return itemView;
        }
    }
}
