/*
 * Pairs a movie, taken from Douban pages, with a video from a parsed source site, then opens a
 * share link for both in the browser. A movie comes from ChooseMovieActivity, a typed Douban
 * subject id or the last visited movie, and MovieInfoLoader answers on movieInfoHandler. A video
 * comes from shared text, ChooseVideoActivity or a typed id; SourceParser answers on
 * videoInfoHandler, which calls setVideo. The movie and video fields are the state every view
 * update reads; they survive recreation through the saved-instance bundle. Preferences keep the
 * last source, the last page, the last movie and the last edited title between visits.
 */
package cn.valvonex.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.AppUiHelper;
import cn.valvonex.messenger.Utility.MovieInfoLoader;
import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.Utility.PlayerLauncher;
import cn.valvonex.messenger.Utility.SourceParse.SourceParser;
import cn.valvonex.messenger.Utility.SourceParse.VideoPageParsingConfig;
import cn.valvonex.messenger.Utility.SourceParse.VideoSourceParsingRule;
import cn.valvonex.messenger.Utility.VideoCacheDao;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

import ui.LoadingIndicator;

import app.util.AppUtils;
import app.util.NetworkConstants;
import util.RequestCodes;

public class VideoImporterActivity extends ProjectionBaseActivity
{
    /**
     * Null until a movie is loaded or restored. showContent, the title logic and importVideo all
     * branch on it.
     */
    private MovieInfo movie;
    /**
     * Package-private so the video-id dialog listeners can read the current source and id. Null
     * until setVideo accepts a non-empty id and source.
     */
    VideoRecord       video;

    private LoadingIndicator loadingIndicator;
    /**
     * A Handler built from a Callback with no explicit looper uses the looper of the thread that
     * creates the activity. Code 1 carries the movie JSON under "movieinfo"; any other code is
     * treated as a load failure.
     */
    private Handler          movieInfoHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(final Message msg)
        {
            if (1 == msg.what) {
                final String json = msg.getData().getString("movieinfo");
                try {
                    final JSONObject jsonObject = new JSONObject(json);
                    movie = new MovieInfo();
                    movie.parseDetailJson(jsonObject);
                    onMovieLoaded();

                }
                catch (final JSONException e) {
                    // On both failure paths the movie-choice buttons come back, so the user can
                    // pick a movie again.
                    showSpecifyButtons(true, false);
                    Toast.makeText(VideoImporterActivity.this, "无法解析影片信息。", Toast.LENGTH_LONG).show();
                }
            }
            else {
                showSpecifyButtons(true, false);
                Toast.makeText(VideoImporterActivity.this, "无法获取影片信息。", Toast.LENGTH_LONG).show();
            }

            // The indicator is hidden on every path, success or failure.
            loadingIndicator.setVisible(false);

            return true;
        }
    });

    /**
     * Bound to the main looper because it updates views. Code 1 carries a bundle with the keys
     * videoid, sourceid and source_name.
     */
    private Handler videoInfoHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(final Message msg)
        {
            if (1 == msg.what) {
                final Bundle data = msg.getData();
                setVideo(data.getString("videoid"), data.getString("sourceid"), data.getString("source_name"));
            }
            else {
                // The progress view is visible only after onCreate called showProgress for shared
                // text. A failed first parse therefore switches the screen to its empty state,
                // while a later failure just shows a toast and keeps the current content.
                if (findViewById(android.R.id.progress).getVisibility() == View.VISIBLE) {
                    showEmptyState();
                }
                else {
                    Toast.makeText(VideoImporterActivity.this, "无法获取视频信息", Toast.LENGTH_LONG).show();
                }
            }

            loadingIndicator.setVisible(false);
        }
    };
    private Handler        playResultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            // A message with code 11 hides the loading indicator; every other code keeps it
            // visible.
            loadingIndicator.setVisible(msg.what != 11);
            return true;
        }
    });

    /**
     * Display options for the poster image, which is stretched exactly to its view.
     */
    private DisplayImageOptions posterOptions = AppUiHelper.createDisplayOptions(false, ImageScaleType.EXACTLY_STRETCHED);

    // Returns the previously chosen source id; the remembered page is cleared when the source changes.
    final String rememberSourceId(final String newSourceId)
    {
        final String oldSourceId = AppUtils.getStringPrefAlias(this, "last_source_id_chosen", null);
        // TextUtils.equals also handles a null stored id. When the source changes, the saved page
        // is cleared, so openSourcePage cannot reopen a page from another site.
        if (!TextUtils.equals(oldSourceId, newSourceId)) {
            AppUtils.setStringPref(this, "last_source_id_chosen", newSourceId);
            saveLastVisitedPage(null);
        }
        return oldSourceId;
    }

    private void saveLastVisitedPage(final String lastPageVisited)
    {
        AppUtils.setStringPref(this, "last_source_page_visited", lastPageVisited);
    }

    final void setVideo(final String videoId, final String sourceId, final String sourceName)
    {
        // An empty id or source builds no record; the current video is kept and only the views are
        // refreshed.
        if (!TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(sourceId)) {
            VideoRecord video = new VideoRecord();
            video.videoId = videoId;
            video.sourceId = sourceId;
            // The placeholder title holds until a movie is known; onMovieLoaded then replaces it
            // through resolveVideoTitle.
            video.title = movie == null ? "等待指定电影" : resolveVideoTitle();
            this.video = video;
        }

        // The local record is out of scope here, so these checks read the field.
        showContent(movie != null, video != null);
        if (video != null) {
            bindVideoInfo(video);
        }
    }

    private void showProgress()
    {
        updateViewVisibility(true, false, false, false);
    }

    private VideoRecord getVideo()
    {
        return video;
    }

    // Prefers the title last edited by the user for the same movie.
    private String resolveVideoTitle()
    {
        String title = movie.getTitleWithYear();

        String movieIdVideoEdited = AppUtils.getStringPrefAlias(this, "last_movie_id_of_video_edited", "");
        // The edited title is tied to a single movie guid. For example, a title edited while movie
        // X was shown is reused only while movie.guid equals X's guid; any other movie gets
        // getTitleWithYear.
        if (movie.guid.equals(movieIdVideoEdited)) {
            String titleEdited = AppUtils.getStringPrefAlias(this, "last_video_title_edited", "");
            if (!TextUtils.isEmpty(titleEdited))
                title = titleEdited;
        }
        return title;
    }

    private void showEditTitleDialog()
    {
        // Both must be set, because a confirmed title is stored against the movie's guid.
        if (video == null || movie == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("需要影视剧和视频都指定后，才能修改视频名称。");
            AlertDialog dialog = alertDialog.create();
            dialog.show();
            return;
        }

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("请输入视频名称");

        final EditText input = new EditText(this);
        input.setText(video.title);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSelection(input.length());

        input.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                AppUtils.showKeyboard(input);
            }
        }, 100);

        alertDialog.setView(input);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                // OK saves the title on the record and in preferences, keyed by the movie guid, so
                // resolveVideoTitle can reuse it.
                video.title = input.getText().toString();
                setVideoTitleText(video.title);
                if (movie != null) {
                    AppUtils.setStringPref(VideoImporterActivity.this, "last_movie_id_of_video_edited", movie.guid);
                    AppUtils.setStringPref(VideoImporterActivity.this, "last_video_title_edited", video.title);
                }
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = alertDialog.create();
        dialog.show();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (AppUtils.isSubmitKey(actionId, event)) {
                    // The submit key updates the record and the label, then closes the dialog.
                    video.title = input.getText().toString();
                    setVideoTitleText(video.title);
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    private void showEmptyState()
    {
        updateViewVisibility(false, true, false, false);
    }

    private void showContent(boolean showMovie, boolean showVideo)
    {
        updateViewVisibility(false, false, showMovie, showVideo);
    }

    /**
     * Only three combinations occur. Progress hides both the empty view and main. Empty hides
     * main. Otherwise main is shown; the poster area and the movie-choice buttons swap on
     * showMovie, and the video info area follows showVideo.
     */
    private void updateViewVisibility(boolean showProgress, boolean showEmpty, boolean showMovie, boolean showVideo)
    {
        if (showProgress) {
            findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            findViewById(R.id.main).setVisibility(View.GONE);
        }
        else {
            findViewById(android.R.id.progress).setVisibility(View.GONE);
            View emptyView = findViewById(android.R.id.empty);
            if (!showEmpty) {
                emptyView.setVisibility(View.GONE);
                findViewById(R.id.main).setVisibility(View.VISIBLE);
                View movieSpec = findViewById(R.id.btn_specify_movie_container);
                if (showMovie) {
                    movieSpec.setVisibility(View.GONE);
                    findViewById(R.id.movie_poster_container).setVisibility(View.VISIBLE);
                }
                else {
                    movieSpec.setVisibility(View.VISIBLE);
                    findViewById(R.id.movie_poster_container).setVisibility(View.GONE);
                }

                View videoInfo = findViewById(R.id.video_info_container);

                if (showVideo) {
                    videoInfo.setVisibility(View.VISIBLE);
                }
                else {
                    videoInfo.setVisibility(View.GONE);
                }
            }
            else {
                emptyView.setVisibility(View.VISIBLE);
                findViewById(R.id.main).setVisibility(View.GONE);
            }
        }
    }

    /**
     * When show is true, the movie-choice buttons are shown and the poster is hidden, because
     * showContent gets !show. When isSearching is true, the search button becomes INVISIBLE rather
     * than GONE, so the layout keeps its space.
     */
    private void showSpecifyButtons(boolean show, boolean isSearching)
    {
        showContent(!show, video != null);

        findViewById(R.id.btn_specify_movie_by_searching).setVisibility(
                isSearching ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.btn_specify_movie_container).setVisibility(
                show ? View.VISIBLE : View.GONE);
    }

    public static void launch(Activity parent)
    {
        Intent intent = new Intent(parent, VideoImporterActivity.class);
        parent.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A movie-chooser result is a link in EXTRA_TEXT. Group 1 of doubanSubjectPattern is the
        // subject id. lastLink ends up null when the chooser was cancelled, returned no data,
        // returned no link, or the link did not match; the null triggers the toast and brings the
        // buttons back.
        if (requestCode == NetworkConstants.chooseMovieRequestCode) {
            String lastLink = null;
            if (resultCode == RESULT_OK && data != null) {
                lastLink = data.getStringExtra(Intent.EXTRA_TEXT);

                if (lastLink != null) {
                    final Matcher m = NetworkConstants.doubanSubjectPattern.matcher(lastLink);
                    if (m.find()) {
                        final String subjectId = m.group(1);
                        fetchMovieInfo(subjectId);
                        lastLink = subjectId;
                    }
                    else {
                        lastLink = null;
                    }
                }
            }

            if (lastLink == null) {
                Toast.makeText(this, "没有发现指定的电影，请重试。", Toast.LENGTH_LONG).show();
                showSpecifyButtons(true, false);
            }

            return;
        }
        else if (requestCode == NetworkConstants.chooseVideoRequestCode) {
            if (data == null)
                return;
            // The page is saved whenever data comes back, even on cancel. A missing extra stores
            // null, which clears it. The next openSourcePage for the same source resumes from this
            // page.
            saveLastVisitedPage(data.getStringExtra("extra_last_page_visited"));
            if (resultCode == RESULT_OK) {
                String url = data.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(url)) {
                    // The parse result arrives on videoInfoHandler, which hides the indicator
                    // again.
                    SourceParser.getInstance().parseFromUrl(this, url, videoInfoHandler);
                    loadingIndicator.setVisible(true);
                }
            }

            return;
        }
        else if (requestCode == RequestCodes.PLAY_VIDEO) {
            if (data == null)
                return;

            // After the player result is handled, the duration label is redrawn from video.length.
            PlayerLauncher.handlePlayerResult(this, video, resultCode, data, false, true);

            ((TextView)findViewById(R.id.text_video_duration)).setText("视频长度："
                    + AppUtils.formatDuration(video.length));
        }

    }

    private final void fetchMovieInfo(String subjectId)
    {
        // Only null is rejected here. The loader answers on movieInfoHandler, which hides the
        // indicator.
        if (subjectId != null) {
            MovieInfoLoader movieInfoLoader = MovieInfoLoader.getInstance();
            movieInfoLoader.setContext(getApplicationContext());
            movieInfoLoader.loadMovieInfo(subjectId, movieInfoHandler);
            loadingIndicator.setVisible(true);
        }
    }

    // Reopens the last visited page when the same source is chosen again.
    private void openSourcePage(String sourceId, String url)
    {
        // rememberSourceId must run first: it returns the id from before this call, and it clears
        // the saved page when the source changes.
        String oldSourceId = rememberSourceId(sourceId);
        // Example: choosing the same source twice reopens the page saved by onActivityResult.
        // Choosing a different source uses the given home url.
        if (sourceId != null && sourceId.equals(oldSourceId)) {
            String lastPage = AppUtils.getStringPrefAlias(this, "last_source_page_visited", null);
            if (!TextUtils.isEmpty(lastPage))
                url = lastPage;
        }
        ChooseVideoActivity.launch(this, url, NetworkConstants.chooseVideoRequestCode);
    }

    public void onClickChooseMovie(View unused)
    {
        String url = "https://m.douban.com/movie/";
        ChooseMovieActivity.launch(this, url, NetworkConstants.chooseMovieRequestCode);

        showSpecifyButtons(true, true);
    }

    public void onClickChooseVideo(View unused)
    {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("请选择视频来源站点");
        // The rules are sorted by source name. The list, the preselection and selected[0] all
        // index this sorted array, which is also shared with ManualVideoIdListener.
        final VideoSourceParsingRule[] rules = VideoPageParsingConfig.sDefaultConfig.getRules().values().toArray(
                new VideoSourceParsingRule[0]);

        Arrays.sort(rules, new Comparator() {
            public int compare(Object obj1, Object obj2)
            {
                VideoSourceParsingRule rule1 = (VideoSourceParsingRule)obj1;
                VideoSourceParsingRule rule2 = (VideoSourceParsingRule)obj2;
                return rule1.getSourceName().compareTo(rule2.getSourceName());
            }
        });

        final CharSequence[] displayValues = new CharSequence[rules.length];
        // A one-element array, so the anonymous listeners and ManualVideoIdListener share one
        // mutable index; -1 means nothing is selected.
        final int[] selected = { -1 };

        String lastSourceId = AppUtils.getStringPrefAlias(this, "last_source_id_chosen", "");

        for (int i = 0; i < rules.length; ++i) {
            displayValues[i] = rules[i].getSourceName();
            // Preselects the last chosen source. An empty preference leaves the index at -1.
            if (lastSourceId.length() > 0 && rules[i].getSourceId().equals(lastSourceId))
                selected[0] = i;
        }
        dialog.setSingleChoiceItems(displayValues, selected[0], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                selected[0] = which;
            }
        });

        dialog.setPositiveButton("前往站点", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos)
            {
                // With nothing selected, the button opens no page.
                if (selected[0] < 0)
                    return;

                dialog.dismiss();
                openSourcePage(rules[selected[0]].getSourceId(), rules[selected[0]].getHomeUrl());
            }
        });

        // The neutral button hands over the same selected array and rules array, so it sees the
        // user's current pick.
        dialog.setNeutralButton("输入视频号", new ManualVideoIdListener(this, selected, rules));

        dialog.setNegativeButton("搜索百度", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos)
            {
                dialog.dismiss();
                // Search also goes through openSourcePage under the fixed id "__search__", so it
                // is remembered like a source and its last page is reused.
                openSourcePage("__search__", "http://v.baidu.com/");
            }
        });

        dialog.show();
    }

    public void onClickImportVideo(View v)
    {
        importVideo(true);
    }

    public void onClickInputLastMovieId(View v)
    {
        // This preference is written by onMovieLoaded when a movie with a non-empty title loads.
        String movieId = AppUtils.getStringPref(this, "last_movie_id_visited");
        if (TextUtils.isEmpty(movieId)) {
            Toast.makeText(this, "未能找到最近访问的影片", Toast.LENGTH_LONG).show();
            return;
        }

        // Reads the movie from VideoCacheDao instead of the network, then runs the same binding as
        // a fetched movie.
        movie = VideoCacheDao.getMovie(this, movieId, false);
        onMovieLoaded();
    }

    public void onClickInputMovieId(View unused)
    {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("请输入豆瓣电影编号");
        final EditText input = new EditText(this);
        // A numeric keypad for the subject id.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        input.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                AppUtils.showKeyboard(input);
            }
        }, 100);

        dialog.setView(input);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                String subjectId = input.getText().toString();
                fetchMovieInfo(subjectId);
            }
        });

        dialog.setNegativeButton(android.R.string.cancel, null);

        // The dialog is kept so that the submit-key listener below can dismiss it.
        final AlertDialog d = dialog.create();
        d.show();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (AppUtils.isSubmitKey(actionId, event)) {
                    String subjectId = input.getText().toString();
                    fetchMovieInfo(subjectId);
                    d.dismiss();
                    return true;
                }
                return false;
            }
        });

    }

    public void onClickPlayVideo(View view)
    {
        // Playback needs a set video. The indicator stays up until playResultHandler receives code
        // 11.
        VideoRecord video = getVideo();
        if (video != null) {
            PlayerLauncher.playVideoItem(this, video, playResultHandler, false, false);
            loadingIndicator.setVisible(true);
        }
        else {
            Toast.makeText(this, "视频尚未获取到", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_importer_activity);

        loadingIndicator = LoadingIndicator.from(this);

        // A long press imports without requiring a known length. A tap goes through
        // onClickImportVideo, which does require it.
        View btn_import = findViewById(R.id.btn_import);
        btn_import.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                onLongClickImportVideo(v);
                return true;
            }
        });

        View btn_play = findViewById(R.id.btn_play);
        // Play stays disabled until bindVideoInfo enables it.
        btn_play.setEnabled(false);

        View tv_video_title = findViewById(R.id.text_video_title);
        tv_video_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showEditTitleDialog();
            }
        });

        // Restores the values written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.movie = savedInstanceState.getParcelable("key_movie");
            this.video = savedInstanceState.getParcelable("key_video");
        }

        Intent intent = getIntent();
        boolean contentChanged = false;

        // Shared text is parsed only when no movie was restored. If a URL is found, the progress
        // view is shown and the static binding below is skipped, because videoInfoHandler fills
        // the screen instead.
        if (this.movie == null && intent.hasExtra(Intent.EXTRA_TEXT)) {
            final String url = intent.getStringExtra(Intent.EXTRA_TEXT);
            final String urlIfContains = AppUtils.extractUrl(url);
            if (!TextUtils.isEmpty(urlIfContains)) {
                showProgress();
                SourceParser.getInstance().parseFromUrl(this, urlIfContains, videoInfoHandler);
                contentChanged = true;
            }
        }

        if (!contentChanged) {
            showContent(this.movie != null, this.video != null);

            if (this.movie != null) {
                bindMovieInfo(this.movie, findViewById(R.id.movie_poster_container));
            }
            if (this.video != null) {
                bindVideoInfo(this.video);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        // Menu ids 1 to 3 are routed in onOptionsItemSelected to the same handlers as the
        // on-screen buttons.
        menu.add(Menu.NONE, 1, Menu.NONE, "前往豆瓣搜索");
        menu.add(Menu.NONE, 2, Menu.NONE, "输入电影编号");
        menu.add(Menu.NONE, 3, Menu.NONE, "选择视频");

        return true;
    }

    public void onLongClickImportVideo(View v)
    {
        importVideo(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every selection returns true, including ids not handled here.
        switch (item.getItemId()) {
            case 1:
                onClickChooseMovie(findViewById(R.id.btn_specify_movie_by_searching));
                break;

            case 2:
                onClickInputMovieId(findViewById(R.id.btn_specify_movie_by_id));
                break;

            case 3:
                onClickChooseVideo(findViewById(R.id.btn_specify_video));
                break;
        }
        return true;
    }

    private void importVideo(boolean lengthRequired)
    {
        MovieInfo movie = this.movie;
        if (movie == null) {
            Toast.makeText(this, "影片尚未指定", Toast.LENGTH_SHORT).show();
            return;
        }

        VideoRecord video = this.video;
        if (video == null) {
            Toast.makeText(this, "视频尚未指定", Toast.LENGTH_SHORT).show();
            return;
        }

        // The length is known only after a test play. Example: with length 0, a tap shows this
        // toast, while a long press (lengthRequired false) still builds the link.
        if (lengthRequired && video.length <= 0) {
            Toast.makeText(this, "视频长度未知，请先试播", Toast.LENGTH_SHORT).show();
            return;
        }

        // The share link covers this one movie and a single video, and AppUtils opens it in the
        // browser.
        String importLink = NasUtility.buildShareLink(movie, new VideoRecord[] { video },
                video != null ? video.title : movie.getTitleWithYear(), true);
        AppUtils.openInBrowser(this, importLink);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys are read back in onCreate.
        outState.putParcelable("key_movie", movie);
        outState.putParcelable("key_video", video);
    }

    private void setVideoTitleText(String title)
    {
        TextView view = (TextView)findViewById(R.id.text_video_title);
        view.setText("视频标题：" + title);
    }

    private void bindMovieInfo(MovieInfo movie, View containerView)
    {
        if (containerView == null || movie == null)
            return;

        String movieTitle = movie.buildSummary(false, false);
        String storyAbstract = movie.getPlotText(false);
        String creditsText = movie.buildCredits(false);

        // Small screens load imageUrl; other screens load largeImageUrl.
        final String imageUrl = AppUiHelper.isSmallScreen(this) ? movie.imageUrl : movie.largeImageUrl;

        final ImageView imagePoster = (ImageView)containerView.findViewById(R.id.imageViewPoster);
        if (imagePoster == null)
            return;

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(imageUrl, imagePoster, posterOptions);
        // Both the link text and the poster open movie.getPageUrl, even though the text shows
        // getImdbLink.
        final View.OnClickListener openMoviePage = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppUiHelper.openUrl(VideoImporterActivity.this, movie.getPageUrl(), true);
            }
        };

        TextView tx = (TextView)containerView.findViewById(R.id.textViewMovieLink);
        tx.setMovementMethod(LinkMovementMethod.getInstance());
        tx.setText(movie.getImdbLink());
        tx.setOnClickListener(openMoviePage);
        imagePoster.setOnClickListener(openMoviePage);

        tx = (TextView)containerView.findViewById(R.id.textViewMovieTitle);
        tx.setText(movieTitle);

        tx = (TextView)containerView.findViewById(R.id.textViewCasts);
        tx.setText(creditsText);

        final TextView txtStory = (TextView)containerView.findViewById(R.id.textViewStory);
        txtStory.setText(storyAbstract);
        txtStory.setVisibility(View.VISIBLE);
    }

    private void bindVideoInfo(VideoRecord video)
    {
        // Shows the source name looked up by sourceId, the source id in parentheses, and then the
        // video id.
        TextView tx = (TextView)findViewById(R.id.text_video_source);
        tx.setText("视频编号："
                + VideoPageParsingConfig.sDefaultConfig.getVideoSourceName(video.sourceId) + " ("
                + video.sourceId + "), " + video.videoId);

        setVideoTitleText(this.video.title);

        tx = (TextView)findViewById(R.id.text_video_duration);
        // The duration is reset until a play result fills it in.
        tx.setText("视频长度：等待试播后可知");

        findViewById(R.id.btn_play).setEnabled(true);
    }

    private void onMovieLoaded()
    {
        // A video set before the movie loaded gets its title resolved again, replacing the
        // placeholder with the movie title or a remembered edit.
        VideoRecord video = getVideo();
        if (video != null) {
            video.title = resolveVideoTitle();
            setVideoTitleText(video.title);
        }

        bindMovieInfo(movie, findViewById(R.id.movie_poster_container));

        // Hides the movie-choice buttons and shows the poster area.
        showSpecifyButtons(false, false);

        // Only a movie with a non-empty title is remembered for onClickInputLastMovieId.
        if (!TextUtils.isEmpty(movie.title)) {
            AppUtils.setStringPref(VideoImporterActivity.this, "last_movie_id_visited", movie.guid);
        }
    }
}
