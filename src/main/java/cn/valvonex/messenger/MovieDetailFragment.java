/*
 * Base list fragment for a movie's detail page: a header with poster, title, credits, optional
 * story and links, a list of the movie's video parts with per-row cache status, and a toolbar
 * footer. Movie, selection and resume data live in ShowFromWXActivity.sharedState, which the
 * fragment reads when it creates, loads and refreshes its page, and writes when a row is played or
 * a resume reply arrives. A Timer drives an idle slideshow: after ten seconds with no reset, movie
 * photos are loaded one by one and cross-faded against the poster, and resetIdleTimer or
 * resetPhotoCycle bring the poster back. On resume it asks the push service for a resume point
 * and, on a well-formed reply, shows a link that plays the matching part from the stored offset.
 * Cache service broadcasts reach onCacheIntent, which updates the part's record and redraws its
 * row.
 */
package cn.valvonex.messenger;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fragments.PagerListFragment;
import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.AppUiHelper;
import cn.valvonex.messenger.Utility.MoviePhotoLoader;
import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.Utility.PlayerLauncher;
import cn.valvonex.messenger.Utility.PushManager;
import cn.valvonex.messenger.Utility.PushSettings;
import cn.valvonex.messenger.Utility.VideoCacheDao;
import cn.valvonex.messenger.Utility.VideoCacheManager;
import cn.valvonex.messenger.service.VideoCacheService;
import cn.valvonex.streaminforetriever.SUParse.SourceParser;

import app.util.AppUtils;
import app.util.NetworkConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply bindExtraViews, getBringBackText and onSubtitleClick. As a RowViewDecorator it
 * fills list rows through decorateRowView. When the concrete class is MovieVideoListFragment, the
 * poster is also cached on disk and its height is clamped to the screen in scalePosterParams.
 */
public abstract class MovieDetailFragment extends PagerListFragment implements RowViewDecorator {
    /**
     * When true, bindMovie fills and shows the plot text and the loading progress bar may appear;
     * when false the story view is hidden. Nothing in this class changes it from its default.
     */
    public boolean storyShown = false;
    protected BaseAdapter listAdapter;
    private ImageView posterImage;
    private ImageView backgroundImage;
    private DisplayImageOptions posterOptions;
    private DisplayImageOptions photoOptions;
    /**
     * Runs the idle check on a Timer background thread. It is replaced on each bindMovie and
     * cancelled by cancelTimer, onDestroyView and resetPhotoCycle(true); showPhotoIfIdle treats
     * null as a cancelled cycle.
     */
    private Timer slideshowTimer;
    private ImageView photoImage;
    /**
     * Set by photoLoadListener when a slideshow photo finishes loading and cleared by reloadPhoto
     * before each new load; crossFade will not start until it is true, so no swap runs onto an
     * image that hasn't arrived.
     */
    private boolean imageLoaded;
    /**
     * True from the moment crossFade starts its animations until the fade-in ends or
     * resetPhotoCycle runs; it keeps a second cross-fade from overlapping the first.
     */
    private boolean transitioning;
    private Animation photoInAnimation;
    private Animation photoOutAnimation;
    /**
     * The two views of the cross-fade in progress, kept in fields because the animation listeners
     * receive only the Animation and must know which view to act on.
     */
    private ImageView fadingInImage;
    private ImageView fadingOutImage;
    /**
     * Paired with firstPosition as the list position to restore: onSaveInstanceState writes both
     * into the bundle and onCreateView passes them to setSelectionFromTop.
     */
    protected int scrollY = 0;
    protected int firstPosition = 0;
    /**
     * Index of the next movie photo to ask MoviePhotoLoader for; loadImageInto increments it after
     * each URL found, and resetPhotoCycle reads a value above zero as proof that at least one
     * photo was shown.
     */
    private int imageIndex = 0;
    /**
     * Handles slideshow photo loads. Only completion acts; a failed or cancelled load leaves
     * imageLoaded false, so no cross-fade starts from it.
     */
    ImageLoadingListener photoLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            imageLoaded = true;
            // Posted so the cross-fade runs on the UI thread after the load callback returns. The
            // loaded view fades in and the other of the pair fades out: a photo loaded into
            // photoImage fades in while posterImage fades out, and a photo loaded into posterImage
            // reverses that.
            view.post(new Runnable() {
                @Override
                public void run() {
                    crossFade((ImageView) view, view != posterImage ? posterImage : photoImage);
                }
            });
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };
    /**
     * Attached to the last animation of the fade-in set. At start it makes the incoming view fully
     * opaque and copies its drawable into the background at 40% alpha; at end it clears
     * transitioning and tries the reverse swap, which proceeds only once the next photo has
     * loaded, otherwise photoLoadListener starts it on completion.
     */
    private Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            transitioning = false;
            crossFade(fadingOutImage, fadingInImage);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            fadingInImage.setAlpha(1.0f);
            backgroundImage.setAlpha(0.4f);
            backgroundImage.setImageDrawable(fadingInImage.getDrawable());
        }
    };
    /**
     * When the outgoing view has faded it is hidden with alpha 0 and, through reloadPhoto, starts
     * loading the next photo, so the view that just left is the one that returns with a new
     * picture.
     */
    private Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            fadingOutImage.setAlpha(0f);
            reloadPhoto(fadingOutImage);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Cross-fades from the outgoing image view to the incoming one.
     */
    private void crossFade(ImageView incoming, ImageView outgoing) {
        // All must hold: attached and visible, no cross-fade running, a slideshow requested, the
        // latest photo loaded, and both image views created. A failed check drops the request
        // quietly; photoLoadListener or fadeInListener will call again later.
        if (getActivity() == null || !isVisible() || transitioning || !photoRequested
                || !imageLoaded
                || posterImage == null || photoImage == null) {
            return;
        }
        transitioning = true;
        // Each animation is loaded once and reused. When the resource is an AnimationSet, the
        // listener goes on its last child, so the callbacks follow that child's start and end
        // rather than the set's.
        if (photoInAnimation == null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.photo_in);
            photoInAnimation = animation;
            if (animation instanceof AnimationSet) {
                List<Animation> anims = ((AnimationSet)animation).getAnimations();
                animation = anims.get(anims.size() - 1);
            }
            animation.setAnimationListener(fadeInListener);
        }
        if (photoOutAnimation == null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.photo_out);
            photoOutAnimation = animation;
            if (animation instanceof AnimationSet) {
                List<Animation> anims = ((AnimationSet)animation).getAnimations();
                animation = anims.get(anims.size() - 1);
            }
            animation.setAnimationListener(fadeOutListener);
        }
        // Roles are stored before the animations start so the listeners read the right views; both
        // starts are posted together to the UI thread.
        fadingInImage = incoming;
        fadingOutImage = outgoing;
        posterImage.post(new Runnable() {
            @Override
            public void run() {
                fadingInImage.startAnimation(photoInAnimation);
                fadingOutImage.startAnimation(photoOutAnimation);
            }
        });
    }

    /**
     * Fills the header in view from movie, clearing the previous binding first, then restarts the
     * slideshow timer. With a null movie, or before posterImage exists, only the clearing happens.
     * A null title is replaced by the movie's own summary.
     */
    private void bindMovie(String title, MovieInfo movie, View view) {
        if (view == null) {
            return;
        }
        clearViewListeners(view);
        if (movie == null) {
            return;
        }
        if (title == null) {
            title = movie.buildSummary(false, false);
        }
        String plotText = null;
        String casts = null;
        // posterImage is assigned in onCreateView just before its own bindMovie call; until then
        // nothing is bound.
        if (posterImage == null) {
            return;
        }
        if (storyShown) {
            plotText = movie.getPlotText(false);
        }
        casts = movie.buildCredits(false);
        String imageUrl;
        // Small screens get the regular image URL and others the large one; resetPhotoCycle
        // chooses the same way, so the restored poster matches.
        if (AppUiHelper.isSmallScreen(getActivity())) {
            imageUrl = movie.imageUrl;
        } else {
            imageUrl = movie.largeImageUrl;
        }
        ImageLoader.getInstance().displayImage(imageUrl, posterImage, posterOptions);
        // The background gets the same image with the loader's default options, without the
        // fade-in and fallback drawable of posterOptions.
        ImageLoader.getInstance().displayImage(imageUrl, backgroundImage);
        // Unless the "lock_home_image" preference is set, the raw image URL of each movie bound is
        // saved as "home_image_url"; a null raw URL leaves the saved value as it was.
        if (!AppUtils.getBooleanPref(getContext(), "lock_home_image", false)) {
            String homePageUrl = movie.getRawImageUrl();
            if (homePageUrl != null) {
                AppUtils.setStringPref(getContext(), "home_image_url", homePageUrl);
            }
        }
        // The link text opens the movie's subject page, while both the poster and the photo view
        // open its photo listing, each through AppUiHelper.openUrl.
        View.OnClickListener imageLinkListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String url = "https://m.douban.com/movie/subject/" + movie.guid + "/";
                AppUiHelper.openUrl(getActivity(), url, true);
            }
        };
        View.OnClickListener posterListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String url = "https://m.douban.com/movie/subject/" + movie.guid + "/all_photos";
                AppUiHelper.openUrl(getActivity(), url, true);
            }
        };
        TextView textViewLink = (TextView) view.findViewById(R.id.textViewMovieLink);
        textViewLink.setMovementMethod(LinkMovementMethod.getInstance());
        textViewLink.setText(movie.getImdbLink());
        // Focus goes to the link only while this fragment is the activity's current one, so a page
        // bound off-screen doesn't steal focus.
        if (isCurrentPage(false)) {
            textViewLink.requestFocus();
        }
        // Long-press copies the movie id to the clipboard; an empty id copies nothing. Returning
        // true on every path consumes the long-press.
        textViewLink.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (movie != null && !TextUtils.isEmpty(movie.guid)) {
                    AppUtils.copyToClipboard(getActivity(), movie.guid, "影片ID已复制");
                }
                return true;
            }
        });
        textViewLink.setOnClickListener(imageLinkListener);
        posterImage.setOnClickListener(posterListener);
        photoImage.setOnClickListener(posterListener);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewMovieTitle);
        textViewTitle.setText(title);
        TextView textViewCasts = (TextView) view.findViewById(R.id.textViewCasts);
        textViewCasts.setText(casts);
        TextView textViewStory = (TextView) view.findViewById(R.id.textViewStory);
        if (storyShown) {
            textViewStory.setText(plotText);
            textViewStory.setVisibility(View.VISIBLE);
        } else {
            textViewStory.setVisibility(View.GONE);
        }
        // Records the current time as this movie's last visit in the video cache store each time
        // the header is bound, refreshes included.
        VideoCacheDao.updateDateVisitedByMovie(getActivity(), movie.guid, System.currentTimeMillis());
        // The old timer is cancelled before the new one is made, so one timer runs per fragment.
        // The first tick comes after 10 seconds and then one every 2 seconds; showPhotoIfIdle
        // separately requires 10 seconds since lastTouchTime.
        cancelTimer();
        slideshowTimer = new Timer();
        slideshowTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                showPhotoIfIdle();
            }
        }, 10000, 2000);
    }

    /**
     * Asks the push service for this movie's resume point under the stored "pref_resume_id". It
     * does nothing without that id, when the activity is finishing, before the view exists, or
     * without a current movie guid.
     */
    private void fetchResumeInfo() {
        String resumeId = AppUtils.getStringPrefOr(getContext(),
                "pref_resume_id", null);
        if (resumeId == null || resumeId.length() == 0 || getActivity().isFinishing()
                || getView() == null) {
            return;
        }
        MovieInfo movie = ShowFromWXActivity.sharedState.currentMovie;
        if (movie == null || movie.guid == null) {
            return;
        }
        // The shared resumeRequestPending flag keeps a second resume request from going out while
        // one is pending. The reply handler clears it on success and on failure alike, so every path
        // that sets it must go on to send the request.
        if (ShowFromWXActivity.sharedState.resumeRequestPending) {
            return;
        }
        ShowFromWXActivity.sharedState.resumeRequestPending = true;
        // The anonymous HashMap subclass fills the command, the read operation, the resume id and
        // the movie guid in its initializer, capturing resumeId and movie, which therefore must
        // stay effectively final.
        HashMap<String, String> params = new HashMap<String, String>() {
            {
                put("cmd", "resume");
                put("op", "read");
                put("id", resumeId);
                put("movie_id", movie.guid);
            }
        };
        PushManager.getInstance()
                .requestSigned(Uri.parse("https://push-service.example/push/api.php"),
                        null, params, true, 5000,
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                ShowFromWXActivity.sharedState.resumeRequestPending = false;
                                if (msg.what == 1) {
                                    Bundle b = msg.getData();
                                    String result = b
                                            .getString("result_content");
                                    handleResumeResult(result);
                                } else {
                                    AppUtils.showToast(getContext(), "续播信息获取失败");
                                }
                                return true;
                            }
                        }));
    }

    /**
     * Highlights a row by cross-fading its background from R.color.orangealpha to transparent over
     * 1500 ms, then removes the background drawable after the same 1500 ms so the row is left with
     * none.
     */
    private void flashBackground(View targetView) {
        final int originalBackground = getResources().getColor(
                R.color.orangealpha);
        ColorDrawable colorFrom = new ColorDrawable(originalBackground);
        ColorDrawable colorTo = new ColorDrawable(getResources().getColor(
                R.color.transparent));
        TransitionDrawable td = new TransitionDrawable(new ColorDrawable[]{
                colorFrom, colorTo
        });
        td.setCrossFadeEnabled(true);
        targetView.setBackgroundDrawable(td);
        td.startTransition(1500);
        targetView.postDelayed(new Runnable() {
            public void run() {
                targetView.setBackgroundDrawable(null);
            }
        }, 1500);
    }

    /**
     * Scales the poster container's params in place to a quarter of the screen width in landscape
     * or a third in portrait, keeping the aspect ratio. Example: a 1080 px portrait screen gives
     * width 356; a 200 x 300 container gets zoom 1.78 and becomes 356 x 534.
     */
    private ViewGroup.LayoutParams scalePosterParams(
            ViewGroup.LayoutParams l,
            boolean fittingScreen) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float ratio = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.25f
                : 0.33f;
        int photoContainerWidth = (int) (metrics.widthPixels * ratio);
        float zoomRatio = (float) photoContainerWidth
                / (float) l.width;
        // comfortableHeight is the screen height less 80% of a list item, 26 dp, the action bar
        // and the status bar. Example: 1920 px, 144 px item, density 3, 168 px bar and 72 px
        // status bar give 1920 − 115.2 − 78 − 168 → 1558, less 72 is 1486; a scaled height above
        // 1486 switches the zoom to 1486 / l.height.
        if (fittingScreen) {
            int comfortableHeight = (int) (metrics.heightPixels
                    - getListItemHeight() * 0.8f
                    - 26 * metrics.density - getActionBarHeight())
                    - getStatusBarHeight();
            if ((int) (zoomRatio
                    * l.height) > comfortableHeight) {
                zoomRatio = (float) comfortableHeight / (float) l.height;
            }
        }
        // Both sides use the same zoom and are truncated to int, so the ratio holds to within a
        // pixel.
        l.height = (int) (l.height * zoomRatio);
        l.width = (int) (l.width * zoomRatio);
        return l;
    }

    /**
     * Undoes what bindMovie attached to view: clears the link text and its click handler and
     * detaches the poster and photo click listeners. A null view is ignored and missing children
     * are skipped.
     */
    private void clearViewListeners(View view) {
        if (view == null) {
            return;
        }
        TextView textView = (TextView) view.findViewById(R.id.textViewMovieLink);
        if (textView != null) {
            textView.setText(null);
            textView.setOnClickListener(null);
        }
        TextView resumeTextView = (TextView) view.findViewById(R.id.textResumeLink);
        // The resume link stays visible while a resume id is held in resumeVideoId, so
        // rebinding doesn't hide an offer already shown.
        if (resumeTextView != null && resumeTextView.getVisibility() == View.VISIBLE
                && ShowFromWXActivity.sharedState.resumeVideoId == null) {
            resumeTextView.setVisibility(View.GONE);
            resumeTextView.setOnClickListener(null);
        }
        if (posterImage != null) {
            posterImage.setOnClickListener(null);
        }
        if (photoImage != null) {
            photoImage.setOnClickListener(null);
        }
    }

    /**
     * Stops the slideshow timer and nulls the field; a second call finds null and does nothing.
     */
    private void cancelTimer() {
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
        }
    }

    /**
     * Resolves a theme attribute to pixels using the default display's metrics; returns 0 when the
     * theme doesn't resolve it.
     */
    private float getThemeDimension(int dimenId) {
        TypedValue value = new TypedValue();
        float dimension = 0;
        if (getActivity().getTheme()
                .resolveAttribute(
                        dimenId,
                        value, true)) {
            TypedValue.coerceToString(value.type, value.data);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity()
                    .getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);
            dimension = value.getDimension(metrics);
        }
        return dimension;
    }

    /**
     * Takes the record's cache count as its state. An uncached record (0) that is already synced
     * to the NAS, with NAS enabled, is reported as 255, which updateCacheButton draws with the NAS
     * icon.
     */
    private int getCacheState(VideoRecord item) {
        int cacheState = item.getCount();
        if (cacheState == 0 && NasUtility.isNasEnabled(getActivity())) {
            if (VideoCacheManager.getInstance().isSyncedToNas(
                    item.videoId, item.sourceId)) {
                cacheState = 255;
            }
        }
        return cacheState;
    }

    /**
     * Sets the cache icon, progress bar, spinner and percentage text of a row for a cache state.
     * ratio is a 0 to 1 fraction shown as whole percent: 0.456 gives 45 and, in state 24, the text
     * "45%". A state outside the switch keeps the plain film icon and leaves the three indicators
     * as they were.
     */
    protected void updateCacheButton(View view, int cacheState, float ratio) {
        int cacheButtonRes = R.drawable.ic_film;
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
        ProgressBar spin = (ProgressBar) view.findViewById(R.id.progressBarSpin);
        TextView percentage = (TextView) view
                .findViewById(R.id.textViewPercentage);
        // Without a running cache service, downloading or queued entries are shown as state 7
        if ((cacheState == 24
                || cacheState == 8)
                && !VideoCacheService.running) {
            cacheState = 7;
        }
        // The values match what onCacheIntent writes: 0 cleared, 1 completed, 2 stopped, 4 flawed,
        // 6 paused, 8 queued, 24 in progress, plus 255 from getCacheState and 7 from the remap
        // above.
        switch (cacheState) {
            case 0:
                cacheButtonRes = R.drawable.ic_filmtocache;
                percentage.setVisibility(View.INVISIBLE);
                bar.setVisibility(View.INVISIBLE);
                spin.setVisibility(View.INVISIBLE);
                break;
            case 255:
                percentage.setVisibility(View.INVISIBLE);
                bar.setVisibility(View.INVISIBLE);
                spin.setVisibility(View.INVISIBLE);
                cacheButtonRes = R.drawable.ic_filmcachednas;
                break;
            case 1:
                percentage.setVisibility(View.INVISIBLE);
                bar.setVisibility(View.INVISIBLE);
                spin.setVisibility(View.INVISIBLE);
                cacheButtonRes = R.drawable.ic_filmcached;
                break;
            case 4:
                bar.setProgress((int) (ratio * 100));
                percentage.setVisibility(View.INVISIBLE);
                bar.setVisibility(View.VISIBLE);
                spin.setVisibility(View.INVISIBLE);
                cacheButtonRes = R.drawable.ic_filmcacheerror;
                break;
            case 2:
                bar.setProgress((int) (ratio * 100));
                percentage.setVisibility(View.INVISIBLE);
                bar.setVisibility(View.VISIBLE);
                spin.setVisibility(View.INVISIBLE);
                cacheButtonRes = R.drawable.ic_filmcachestop;
                break;
            case 24: {
                int percent = (int) (ratio * 100);
                bar.setProgress(percent);
                bar.setVisibility(View.VISIBLE);
                percentage.setText(percent + "%");
                percentage.setVisibility(View.VISIBLE);
                cacheButtonRes = R.drawable.ic_film;
                spin.setVisibility(View.INVISIBLE);
                break;
            }
            case 7: {
                percentage.setVisibility(View.INVISIBLE);
                int percent = (int) (ratio * 100);
                // A zero percent hides the bar here instead of showing an empty one; state 8 does
                // the same while also showing the spinner.
                if (percent > 0) {
                    bar.setProgress(percent);
                    bar.setVisibility(View.VISIBLE);
                } else
                    bar.setVisibility(View.INVISIBLE);
                spin.setVisibility(View.INVISIBLE);
                cacheButtonRes = R.drawable.ic_film;
                break;
            }
            case 8: {
                percentage.setVisibility(View.INVISIBLE);
                spin.setVisibility(View.VISIBLE);
                int percent = (int) (ratio * 100);
                if (percent > 0) {
                    bar.setProgress(percent);
                    bar.setVisibility(View.VISIBLE);
                } else
                    bar.setVisibility(View.INVISIBLE);
                cacheButtonRes = R.drawable.ic_film;
                break;
            }
            case 6:
                bar.setProgress((int) (ratio * 100));
                bar.setVisibility(View.VISIBLE);
                spin.setVisibility(View.VISIBLE);
                percentage.setVisibility(View.GONE);
                cacheButtonRes = R.drawable.ic_film;
                break;
        }
        ImageButton cacheButton = (ImageButton) view
                .findViewById(R.id.imageButtonCache);
        cacheButton.setImageResource(cacheButtonRes);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called last in onCreateView with the inflated root, after header, footer, subtitle, progress
     * bar and bring-back button are set up.
     */
    abstract void bindExtraViews(View view);

    /**
     * A null view or a layout without the button leaves everything unchanged.
     */
    public void bindBringBackButton(View view) {
        if (view == null) {
            return;
        }
        Button bringBackButton = (Button) view
                .findViewById(R.id.buttonBringBackToWeChat);
        if (bringBackButton != null) {
            // The button is shown only while the screen answers a WeChat request.
            bringBackButton.setText(getBringBackText());
            boolean bringBackShown = ShowFromWXActivity.sharedState.forWeChatRequest;
            bringBackButton.setVisibility(bringBackShown
                    ? View.VISIBLE : View.GONE);
        }
    }

    public abstract String getBringBackText();

    @Override
    public void loadPage() {
        // Rebinds the header from the shared current movie onto the fragment's root view.
        bindMovie(null, ShowFromWXActivity.sharedState.currentMovie, getView());
    }

    @Override
    public void refreshPage() {
        // A fragment without a view does nothing; otherwise the progress bar is synced with the
        // loading state before the header is rebound.
        if (getView() == null) {
            return;
        }
        View progressBar = getView().findViewById(R.id.progressBar);
        if (progressBar != null) {
            // The progress bar shows only while the movie info loads and the story is shown.
            progressBar
                    .setVisibility(ShowFromWXActivity.sharedState.loadingMovieInfo
                                           && storyShown ? View.VISIBLE
                            : View.GONE);
        }
        bindMovie(null, ShowFromWXActivity.sharedState.currentMovie, getView());
    }

    /**
     * Syncs only the progress bar; the header binding and the slideshow timer are left as they
     * are.
     */
    @Override
    public void releasePage() {
        if (getView() == null) {
            return;
        }
        View progressBar = getView().findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar
                    .setVisibility(ShowFromWXActivity.sharedState.loadingMovieInfo
                                           && storyShown ? View.VISIBLE
                            : View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(
                savedInstanceState);
        // Adds status-bar padding to the action bar panel and the list once the activity exists.
        AppUiHelper.addStatusBarPadding(getActivity(), getView(),
                new int[]{
                        R.id.action_bar_panel_container, android.R.id.list
                });
    }

    @Override
    public View decorateRowView(View view, int position, View convertView, ViewGroup parent, VideoRecord theRecord) {
        VideoRecord theRecord2 = theRecord;
        if (theRecord2 == null) {
            theRecord2 = (VideoRecord) getListAdapter().getItem(position);
        }
        if (theRecord2 == null) {
            return view;
        }
        // The row is tagged with the record's compositeId so onCacheIntent can find it with
        // findViewWithTag; the like and cache buttons carry the position instead.
        view.setTag(theRecord2.compositeId);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewVideoTitle);
        textViewTitle.setText(theRecord2.title);
        ImageButton button = (ImageButton) view.findViewById(R.id.imageButtonLike);
        button.setTag(position);
        View cacheContainer = view.findViewById(R.id.imageButtonCacheContainer);
        ImageButton cacheButton = (ImageButton) view.findViewById(R.id.imageButtonCache);
        TextView textViewLength = (TextView) view.findViewById(R.id.textViewVideoLength);
        if ("url".equals(theRecord2.sourceId) && !theRecord2.videoId.startsWith("mp://")
                && TextUtils.isEmpty(theRecord2.getSecondStreamUrl())) {
            cacheContainer.setVisibility(View.GONE);
            textViewLength.setVisibility(View.GONE);
        } else {
            cacheContainer.setVisibility(View.VISIBLE);
            cacheButton.setTag(position);
            textViewLength.setVisibility(View.VISIBLE);
            textViewLength.setText(AppUtils
                    .formatDuration(theRecord2.length) + " ");
            textViewTitle.setTypeface(null, theRecord2.dateWatched == 0
                    ? Typeface.BOLD : Typeface.NORMAL);
            updateCacheButton(view, getCacheState(theRecord2),
                    theRecord2.getRatio());
        }
        // The like button is hidden for records whose flag is 1.
        button
                .setVisibility(theRecord2.flag == 1 ? View.GONE
                        : View.VISIBLE);
        return view;
    }

    /**
     * Returns the record the shared state points at and flashes its row. With listPosition below 0
     * it returns null. A pendingIndex of 0 or more takes the part from movieParts; otherwise the
     * list item at listPosition is used when in range, and an out-of-range position is only
     * logged.
     */
    public VideoRecord takeFocusedItem() {
        if (getView() == null) {
            return null;
        }
        VideoRecord theRecord = null;
        if (ShowFromWXActivity.sharedState.listPosition >= 0) {
            AdapterView listView = getListView();
            if (ShowFromWXActivity.sharedState.pendingIndex >= 0) {
                theRecord = ShowFromWXActivity.sharedState.movieParts[ShowFromWXActivity.sharedState.pendingIndex];
            } else if (ShowFromWXActivity.sharedState.listPosition >= 0
                    && ShowFromWXActivity.sharedState.listPosition < listView
                    .getCount()) {
                theRecord = (VideoRecord) listView.getItemAtPosition(ShowFromWXActivity.sharedState.listPosition);
            } else {
                Log.v(logTag, String.valueOf(ShowFromWXActivity.sharedState.listPosition));
            }
            if (ShowFromWXActivity.sharedState.listPosition >= 0
                    && ShowFromWXActivity.sharedState.listPosition < listView
                    .getCount()) {
                // Subtracting the first visible position turns a list position into a child index:
                // listPosition 12 with position 9 first visible gives child 3. listPosition is
                // reset to -1 only once that row is found and flashed, so an off-screen row keeps
                // the request for a later call.
                int numVisible = listView.getFirstVisiblePosition();
                int position = ShowFromWXActivity.sharedState.listPosition - numVisible;
                View view = getListView().getChildAt(
                        position);
                if (view != null) {
                    ShowFromWXActivity.sharedState.listPosition = -1;
                    flashBackground(view);
                }
            }
        }
        return theRecord;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.show_from_wx,
                container, false);
        ListView listView = (ListView) view.findViewById(
                android.R.id.list);
        listView.setItemsCanFocus(true);
        View moviePoster = inflater.inflate(
                R.layout.include_movie_poster, listView, false);
        RelativeLayout rl = (RelativeLayout) moviePoster
                .findViewById(R.id.photoContainer);
        ViewGroup.LayoutParams l = rl.getLayoutParams();
        // MovieVideoListFragment gets its poster fitted to the screen height and cached on disk;
        // other subclasses scale only by width and cache posters in memory.
        l = scalePosterParams(l, this instanceof MovieVideoListFragment);
        rl.setLayoutParams(l);
        backgroundImage = (ImageView) view.findViewById(R.id.imageBackground);
        posterImage = (ImageView) moviePoster.findViewById(R.id.imageViewPoster);
        photoImage = (ImageView) moviePoster.findViewById(R.id.imageViewPhoto);
        MovieInfo movie = ShowFromWXActivity.sharedState.currentMovie;
        // Posters fade in over 750 ms, send the referer headers, and show R.drawable.ic_poster for
        // an empty or failed URL.
        posterOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(this instanceof MovieVideoListFragment)
                .displayer(new FadeInBitmapDisplayer(750))
                .extraForDownloader(NetworkConstants.refererHeaders)
                .showImageForEmptyUri(R.drawable.ic_poster).showImageOnFail(R.drawable.ic_poster)
                .build();
        bindMovie(null,
                ShowFromWXActivity.sharedState == null ? null
                        : movie, moviePoster);
        listView.addHeaderView(moviePoster);
        View toolbar = inflater
                .inflate(R.layout.include_movie_toolbar, listView, false);
        listView.addFooterView(toolbar);
        // Bundle values override the fields only when present; otherwise the current values, 0 and
        // 0 on a new fragment, are used.
        if (savedInstanceState != null) {
            scrollY = savedInstanceState.getInt(
                    "mScrollY", scrollY);
            firstPosition = savedInstanceState.getInt("mFirstPosition",
                    firstPosition);
        }
        // Restore the saved list position
        listView.setSelectionFromTop(firstPosition, scrollY);
        enlargeTexts(view);
        View viewSubtitle = view
                .findViewById(R.id.textViewSubtitle);
        // The subtitle shows this page's title from the pager adapter, and clicks go to the
        // subclass's onSubtitleClick.
        if (viewSubtitle != null) {
            ((TextView) viewSubtitle)
                    .setText(getViewPager().getAdapter()
                            .getPageTitle(
                                    getPagePosition()));
            viewSubtitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSubtitleClick(v);
                }
            });
        }
        // Visible only while movie info is loading and the story is shown, the same rule
        // refreshPage and releasePage apply.
        View progressBar = view.findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar
                    .setVisibility(!ShowFromWXActivity.sharedState.loadingMovieInfo
                                           || !storyShown ? View.GONE
                            : View.VISIBLE);
        }
        bindBringBackButton(view);
        bindExtraViews(view);
        return view;
    }

    /**
     * Reads the platform's "status_bar_height" dimension by name; returns 0 when the resource
     * isn't found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled first so its thread stops polling once the view is gone; scrollY
        // then takes the list's own scroll offset.
        cancelTimer();
        View listView = getListView();
        if (listView != null) {
            scrollY = listView.getScrollY();
        }
        super.onDestroyView();
    }

    /**
     * Plays the part matching the stored resume id. Each episode's compositeId is digested with
     * AppUtils.digestString and compared; the scan runs from the last episode down and stops at
     * the first match. Without a current movie or resume id it does nothing.
     */
    private void resumePlayback(View v) {
        VideoRecord theRecord = null;
        MovieInfo movie = ShowFromWXActivity.sharedState.currentMovie;
        String resumeId = ShowFromWXActivity.sharedState.resumeVideoId;
        if (movie == null || resumeId == null) {
            return;
        }
        VideoRecord[] parts = movie.episodes;
        if (parts != null) {
            for (int i = parts.length - 1; i >= 0; i--) {
                String digested = AppUtils.digestString(
                        parts[i].compositeId, true);
                if (digested.equals(resumeId)) {
                    theRecord = parts[i];
                    break;
                }
            }
        }
        if (theRecord != null) {
            // A negative offset leaves initialPlaybackTime as it was; 0 or more sets it before
            // playback. When no episode matches, a toast says so.
            int offset = ShowFromWXActivity.sharedState.resumeOffset;
            if (offset >= 0) {
                theRecord.initialPlaybackTime = offset;
            }
            PlayerLauncher.playVideoItem(getActivity(), theRecord,
                    ((ShowFromWXActivity) getActivity()).getHandler(),
                    false, false);
        } else {
            AppUtils.showToast(getContext(), "未找到对应视频，无法续播");
        }
    }

    abstract void onSubtitleClick(View view);

    /**
     * Runs on the Timer thread. Starts the slideshow once more than 10 seconds have passed since
     * lastTouchTime, the fragment is current and resumed, and none is running; photoRequested
     * makes later ticks skip until resetPhotoCycle clears it.
     */
    private void showPhotoIfIdle() {
        if (slideshowTimer == null) {
            return;
        }
        if (SystemClock.elapsedRealtime() - lastTouchTime > 10000L
                && getActivity() != null
                && isCurrentPage(true) && !photoRequested) {
            photoRequested = true;
            reloadPhoto(photoImage);
        }
    }

    /**
     * Looks up the photo URL at imageIndex for the current movie. When there is none,
     * resetPhotoCycle(true) is posted to stop the timer and restore the poster; otherwise the
     * index advances and the load is posted to the UI thread with listener. Returns whether a load
     * was queued.
     */
    private boolean loadImageInto(ImageView imageView, ImageLoadingListener listener) {
        MovieInfo movie = ShowFromWXActivity.sharedState.currentMovie;
        if (movie == null || imageView == null) {
            return false;
        }
        final String imageUrl = MoviePhotoLoader.getInstance()
                .getPhotoSmallUrl(movie.guid, imageIndex);
        if (imageUrl == null) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    resetPhotoCycle(true);
                }
            });
            return false;
        }
        imageIndex++;
        // Slideshow photos are cached neither in memory nor on disk, unlike the poster; the
        // options are built once.
        if (photoOptions == null) {
            photoOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(false).cacheOnDisk(false)
                    .extraForDownloader(NetworkConstants.refererHeaders)
                    .build();
        }
        imageView.post(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().displayImage(imageUrl, imageView, photoOptions, listener);
            }
        });
        return true;
    }

    private boolean reloadPhoto(ImageView imageView) {
        // Cleared first so crossFade waits for this new load rather than the previous one.
        imageLoaded = false;
        return loadImageInto(imageView, photoLoadListener);
    }

    /**
     * Called when we want to save out current position in the listview
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getView() != null) {
            ListView listView = getListView();
            if (listView != null && listView.getChildCount() > 0) {
                // The first visible position plus its child's top offset, negative when the child
                // is partly scrolled off, is the pair onCreateView restores with
                // setSelectionFromTop.
                firstPosition = listView.getFirstVisiblePosition();
                scrollY = listView.getChildAt(0).getTop();
            }
        }
        outState.putInt("mScrollY", scrollY);
        outState.putInt("mFirstPosition", firstPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops a running slideshow and restores the poster. With restart the timer is cancelled too
     * and the poster returns after 2.5 seconds; without it the timer keeps ticking and the poster
     * reloads at once. Does nothing more when no slideshow was requested.
     */
    public final void resetPhotoCycle(boolean restart) {
        if (restart) {
            cancelTimer();
        }
        if (!photoRequested) {
            return;
        }
        if (posterImage != null) {
            posterImage.clearAnimation();
        }
        if (photoImage != null) {
            photoImage.clearAnimation();
        }
        transitioning = false;
        photoRequested = false;
        MovieInfo movie = ShowFromWXActivity.sharedState.currentMovie;
        // An imageIndex of 0 means no photo was fetched, so the poster never left and isn't
        // reloaded.
        if (movie == null || posterImage == null || imageIndex <= 0) {
            return;
        }
        final String imageUrl;
        if (AppUiHelper.isSmallScreen(getActivity())) {
            imageUrl = movie.imageUrl;
        } else {
            imageUrl = movie.largeImageUrl;
        }
        long resetDelay = restart ? 2500L : 0L;
        posterImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getInstance().displayImage(imageUrl, posterImage, posterOptions,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Restores the resting look: poster fully opaque, photo hidden,
                                // and the background showing the poster at 15% alpha against 40%
                                // during the slideshow.
                                view.setAlpha(1f);
                                photoImage.setAlpha(0f);
                                backgroundImage.setAlpha(0.15f);
                                backgroundImage.setImageDrawable(posterImage.getDrawable());
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
            }
        }, resetDelay);
    }

    /**
     * The theme's preferred list item height in pixels, or 0 when the theme lacks it.
     */
    private float getListItemHeight() {
        return getThemeDimension(android.R.attr.listPreferredItemHeight);
    }

    private float getActionBarHeight() {
        return getResources()
                .getDimensionPixelSize(
                        R.dimen.action_bar_bottom_default_height);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // Becoming visible counts as activity: the idle clock restarts and a running slideshow
        // stops. The link takes focus when this is the current page.
        if (isVisible) {
            resetIdleTimer();
            if (getView() != null && isCurrentPage(false)) {
                View viewLink = getView().findViewById(R.id.textViewMovieLink);
                viewLink.requestFocus();
            }
        }
    }

    /**
     * Finds the row tagged with videoId and toggles its indeterminate loading spinner; a row or
     * spinner that isn't on screen is skipped.
     */
    public void setItemLoading(String videoId, boolean loading) {
        View target = getListView().findViewWithTag(videoId);
        if (target != null) {
            View item = target.findViewById(R.id.progressBarVideoLoading);
            if (item instanceof ProgressBar) {
                ProgressBar pb = (ProgressBar) item;
                if (loading) {
                    pb.setIndeterminate(true);
                    pb.setVisibility(View.VISIBLE);
                } else {
                    pb.setVisibility(View.GONE);
                    pb.setIndeterminate(false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing resets the idle clock and ends the slideshow; showPhotoIfIdle also needs
        // isResumed, so none starts while paused.
        resetIdleTimer();
    }

    /**
     * Marks now as the last activity and stops the slideshow without cancelling the timer, which
     * can start it again after another 10 idle seconds.
     */
    public void resetIdleTimer() {
        lastTouchTime = SystemClock.elapsedRealtime();
        resetPhotoCycle(false);
    }

    /**
     * With ignoreFocus true, isResumed() must also hold; with false only the current-fragment check
     * applies.
     */
    private boolean isCurrentPage(boolean ignoreFocus) {
        return getActivity() instanceof ShowFromWXActivity
                       && ((ShowFromWXActivity) getActivity()).getCurrentFragment() == this
                       && (!ignoreFocus || isResumed());
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Object data = getListView().getItemAtPosition(position);
        if (data != null && data instanceof VideoRecord) {
            VideoRecord theRecord = (VideoRecord) data;
            ShowFromWXActivity.sharedState.listPosition = position;
            ShowFromWXActivity.sharedState.pendingIndex = ShowFromWXActivity.sharedState
                    .indexOfPart(
                            theRecord.videoId,
                            theRecord.sourceId);
            PlayerLauncher.playVideoItem(getActivity(), theRecord,
                    ((ShowFromWXActivity) getActivity()).getHandler(),
                    false, false);
        }
    }

    /**
     * Starts at construction time, so with no reset the first slideshow may begin 10 seconds after
     * the fragment is made.
     */
    private long lastTouchTime = SystemClock.elapsedRealtime();
    /**
     * True while a slideshow runs; set by showPhotoIfIdle and cleared by resetPhotoCycle, and
     * crossFade needs it set.
     */
    private boolean photoRequested = false;

    /**
     * Updates the cache state of a listed video from a cache service broadcast.
     */
    public void onCacheIntent(Intent intent) {
        if (getView() == null) {
            return;
        }
        String videoId = intent.getStringExtra("videoid");
        String sourceId = intent.getStringExtra("sourceid");
        String notificationName = intent
                .getStringExtra("cachenotification");
        int index = ShowFromWXActivity.sharedState.indexOfPart(videoId,
                sourceId);
        VideoRecord theRecord = null;
        if (index >= 0) {
            // The part index from indexOfPart is used directly as the adapter position.
            theRecord = (VideoRecord) getListAdapter().getItem(index);
        }
        if (theRecord != null) {
            if ("cachecleared".equals(notificationName)) {
                theRecord.setCacheRaw(0,
                        0f);
                theRecord.setPrimaryStreamUrl(null);
            } else if ("cachepercentage"
                               .equals(notificationName)) {
                theRecord.setCacheRaw(24,
                        intent.getFloatExtra(
                                "videocachepercentage", 0f));
            } else if ("cachequeued".equals(notificationName)) {
                theRecord.setCacheCount(8
                );
            } else if ("cachestopped"
                               .equals(notificationName)) {
                theRecord.setCacheCount(2
                );
            } else if ("cachecompleted"
                               .equals(notificationName)) {
                theRecord.setCacheCount(1);
                theRecord.setPrimaryStreamUrl(intent.getStringExtra(
                        "videocachestreampath"));
            } else if ("cacheflawed"
                               .equals(notificationName)) {
                theRecord.setCacheCount(4
                );
            } else if ("cachepaused".equals(notificationName)) {
                theRecord.setCacheCount(6);
            }
            View found = getListView().findViewWithTag(theRecord.compositeId);
            if (found != null) {
                // Progress updates pass 24 straight in; other notifications go through
                // getCacheState, so a cleared part already synced to the NAS shows the NAS icon.
                if ("cachepercentage"
                            .equals(notificationName)) {
                    updateCacheButton(found, 24,
                            theRecord.getRatio());
                } else {
                    updateCacheButton(found, getCacheState(theRecord),
                            theRecord.getRatio());
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Each resume restarts the idle clock and asks again for resume info; the pending flag in
        // fetchResumeInfo keeps requests from piling up.
        super.onResume();
        resetIdleTimer();
        fetchResumeInfo();
    }

    private View.OnClickListener resumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resumePlayback(v);
        }
    };

    private void handleResumeResult(String result) {
        // Runs on the handler's thread; a reply that arrives after the view is gone is dropped.
        if (getView() == null) {
            return;
        }
        // Only a reply with ':' at index 32 is applied. The first 32 characters become the resume
        // id and the text after the colon the offset: 32 characters followed by ":125" store those
        // 32 characters in resumeVideoId and parse the offset from "125". Replies of two
        // characters or fewer, or starting with "0", are dropped silently. Anything else shows the
        // error toast.
        if (result.length() > 32 && result.charAt(32) == ':') {
            getView().post(() -> applyResume(result));
        } else if (result.length() > 2 && !result.startsWith("0")) {
            AppUtils.showToast(getContext(), "续播信息获取有误");
        }
    }

    /**
     * Stores the resume id and offset in shared state for resumePlayback and shows the resume link
     * wired to it. With resumeVideoId set, clearViewListeners leaves the link visible on later
     * rebinds.
     */
    private void applyResume(String result) {
        ShowFromWXActivity.sharedState.resumeVideoId = result.substring(0, 32);
        ShowFromWXActivity.sharedState.resumeOffset = AppUtils.parseLeadingInt(result
                .substring(32 + 1));
        TextView resumeLink = (TextView) getView().findViewById(
                R.id.textResumeLink);
        if (resumeLink != null) {
            resumeLink.setOnClickListener(resumeClickListener);
            resumeLink.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On large screens, multiplies the title, cast, story, link and resume text sizes by 1.2 in
     * pixels, so 30 px becomes 36 px. A second call on the same view would enlarge again;
     * onCreateView calls it once per new view.
     */
    private void enlargeTexts(View fragmentView) {
        boolean forTV = AppUiHelper.isLargeScreen(getActivity().getApplicationContext());
        if (!forTV) {
            return;
        }
        TextView titleView = (TextView) fragmentView
                .findViewById(R.id.textViewMovieTitle);
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 1.2f);
        }
        TextView castView = (TextView) fragmentView
                .findViewById(R.id.textViewCasts);
        if (castView != null) {
            castView.setTextSize(TypedValue.COMPLEX_UNIT_PX, castView.getTextSize() * 1.2f);
        }
        TextView storyView = (TextView) fragmentView
                .findViewById(R.id.textViewStory);
        if (storyView != null) {
            storyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, storyView.getTextSize() * 1.2f);
        }
        TextView linkView = (TextView) fragmentView
                .findViewById(R.id.textViewMovieLink);
        if (linkView != null) {
            linkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, linkView.getTextSize() * 1.2f);
        }
        TextView resumeView = (TextView) fragmentView
                .findViewById(R.id.textResumeLink);
        if (resumeView != null) {
            resumeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resumeView.getTextSize() * 1.2f);
        }
    }

    /**
     * Resolves a video's source page off the UI thread and opens it in a browser. Execute it with
     * the record as the first parameter; theRecord keeps that record for onPostExecute.
     */
    protected class OpenSourceTask extends AsyncTask {
        private VideoRecord theRecord;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return resolveSourceUrl((VideoRecord[]) params);
        }

        protected String resolveSourceUrl(VideoRecord... params) {
            theRecord = params[0];
            // The web URL is built from the video and source ids plus the encoded user id from
            // PushSettings.
            return SourceParser.buildWebUrl(getActivity(),
                    theRecord.videoId, theRecord.sourceId,
                    PushSettings.getEncodedUserId(getContext()));
        }

        @Override
        protected void onPostExecute(Object result) {
            openSourcePage((String) result);
        }

        protected void openSourcePage(String url) {
            if (url != null) {
                AppUiHelper.openBrowser(getActivity(), url, null);
            } else {
                Toast.makeText(getActivity(),
                        R.string.open_source_page_no_url,
                        Toast.LENGTH_LONG).show();
            }
            ((ShowFromWXActivity) getActivity()).dispatchMessageToFragments(
                    theRecord.videoId, false);
        }
    }
}
