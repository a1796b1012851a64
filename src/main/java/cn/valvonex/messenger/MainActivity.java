/*
 * MainActivity is the home screen: a messenger panel laid over a WebView news page, which the user
 * uncovers by dragging the panel left or tapping a button, with showingWhatsNew tracking which one
 * is in front and surviving recreation. It also routes media: long-clicks, pickers and incoming
 * intents yield URIs that reach onActivityResult or a Handler callback and end in playUris,
 * handleIncomingUri or an export. Request codes tie each startActivityForResult or permission
 * request to its branch: 100, 101, 200 and 211 for results, and 110, 500 and 211 for permissions.
 * pendingUri and pendingName are stored by a play message and read later when a what==211 message
 * or the 211 results export that media.
 */
package cn.valvonex.messenger;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.FilePickerDialog;

import cn.valvonex.common.entity.ResultCache;
import cn.valvonex.messenger.Utility.AppUiHelper;
import cn.valvonex.messenger.Utility.AppUpgrader;
import cn.valvonex.messenger.Utility.MoviePhotoLoader;
import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.Utility.PushSettings;
import cn.valvonex.messenger.service.HttpServerService;
import cn.valvonex.messenger.service.VideoCacheService;
import cn.valvonex.player2.MediaOpenHelper;
import cn.valvonex.player2.Player2Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import lib.ui.subs.PlayerActivityBridge;
import web.BaseWebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import android.support.v4.provider.DocumentFile;

public class MainActivity extends AppUpdateActivity
{
	private static final String TAG = "MainActivity";
	/**
	 * The panel moved by dispatchTouchEvent; its left margin goes negative while dragged left and
	 * is reset to 0 when a slide ends.
	 */
	private View messengerLayout;
	/**
	 * dragStarted turns true once the finger has moved more than 5 px since ACTION_DOWN and blocks
	 * the photo's click and long-click; swipingLeft holds the direction of the latest move sample
	 * only.
	 */
	private boolean dragStarted, swipingLeft;
	/**
	 * Raw X at touch-down, panel left margin at touch-down, and their difference, which keeps the
	 * margin under the finger during ACTION_MOVE.
	 */
	private int touchStartX, slideStartMargin, touchOffsetX;
	/**
	 * True while the news WebView is in front; most click handlers return early while it is set.
	 */
	private boolean showingWhatsNew = false;
	private WebView webView;
	/**
	 * Created once in initHandlers; each forwards to one handle...Message method below.
	 */
	private Handler uriHandler, folderPickHandler, filePickerHandler, playHandler;
	/**
	 * Set by a play message carrying a Pair and read by every export path for code 211.
	 */
	Uri pendingUri;
	String pendingName;
	/**
	 * Time of the last permission request that was not already granted; a denial within 1500 ms of
	 * it opens the app details settings.
	 */
	private long lastRequestTime = 0;

	private void takePersistableUri(Uri uri)
	{
		// takePersistableUriPermission exists from API 19; older versions skip it.
		if (Build.VERSION.SDK_INT >= 19)
		{
			getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}

	private void requestFilePermission()
	{
		// A true result means read access is already granted, so the picker opens now; otherwise
		// the 500 result re-enters this method after a grant.
		if (AppUtils.checkReadPermission(this, 500, "cn.valvonex.messenger"))
			FilePickerDialog.showFilePicker(this, filePickerHandler);
		else
			lastRequestTime = System.currentTimeMillis();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// From Lollipop on the proxy setting is reset each time the screen comes back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			AppUtils.resetProxy(this);

		String url = AppUtils.getStringPref(this, "home_image_url");
		// The photo replaces the home panel only when the preference allows it and a URL is
		// stored; otherwise the panel shows and the photo is removed from layout.
		if(AppUtils.getBooleanPref(this,"show_home_image",true) && !TextUtils.isEmpty(url))
		{
			findViewById(R.id.homePanel).setVisibility(View.INVISIBLE);
			findViewById(R.id.photo).setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(url,(ImageView)findViewById(R.id.photo),getImageOptions()
					,new ImageLoadingListener()
					{
						@Override
						public void onLoadingComplete(String s, View view, Bitmap bitmap)
						{
						}

						@Override
						public void onLoadingCancelled(String s, View view)
						{
						}

						@Override
						public void onLoadingStarted(String s, View view)
						{

						}

						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason)
						{
							// On failure the cover of the marked movie is tried, with imageHandler
							// passed along so a later what==1 message with that id can retry.
							String movie_id_marked = AppUtils.getStringPref(MainActivity.this,"movie_id_marked");
							if(!TextUtils.isEmpty(movie_id_marked))
							{
								String coverUrl = MoviePhotoLoader.getInstance().getCoverLargeUrl(movie_id_marked,0,imageHandler);
								if(!TextUtils.isEmpty(coverUrl))
									ImageLoader.getInstance().displayImage(coverUrl,(ImageView)findViewById(R.id.photo),getImageOptions());
							}

						}
					});
		}
		else
		{
			findViewById(R.id.homePanel).setVisibility(View.VISIBLE);
			findViewById(R.id.photo).setVisibility(View.GONE);
		}

		// Returning while the news page is in front reloads its items through the page's getNews
		// script.
		if(showingWhatsNew)
		{
			refreshNews();
		}
	}

	private void initHandlers()
	{
		// Each null check keeps an existing instance, so calling this twice is harmless.
		if (uriHandler == null)
			uriHandler = new Handler(this::handlePickMessage);
		if (filePickerHandler == null)
			filePickerHandler = new Handler(this::handleFilePickerMessage);
		if (folderPickHandler == null)
			folderPickHandler = new Handler(this::handleRetryMessage);
		if (playHandler == null)
			playHandler = new Handler(this::handlePlayMessage);
	}

	/**
	 * what==2 reopens the folder picker, what==1 with a List plays those URIs; returning false
	 * lets Handler's own handleMessage run as well.
	 */
	private boolean handlePickMessage(Message msg)
	{
		List<Uri> uris;
		if (msg.what == 2)
		{
			pickFolder();
		}
		else if (msg.what == 1 && (msg.obj instanceof List))
		{
			uris = (List) msg.obj;
            playUris(uris.toArray(new Uri[0]));
		}
		return false;
	}

	private boolean handleFilePickerMessage(Message msg)
	{
        List<Uri> uris;
        // what==2 goes back through the permission check, which shows the picker again once access
        // is granted.
        if( msg.what == 2)
		{
			requestFilePermission();
        }
		else if (msg.what == 1 && (msg.obj instanceof List))
		{
			uris = (List) msg.obj;
			playUris(uris.toArray(new Uri[0]));
		}
		return false;
	}

	private boolean handlePlayMessage(Message msg)
	{
		// what==1 either stores the item for a later export (Pair of Uri and name) or hands a
		// batch of URI strings to an async import.
		if (msg.what == 1)
		{
			if (msg.obj instanceof Pair)
			{
				Pair result = (Pair) msg.obj;
				pendingUri = (Uri) result.first;
				pendingName = (String) result.second;
			}
			else if (msg.obj instanceof String[])
			{
				String[] result = (String[]) msg.obj;
				MediaOpenHelper.importUrisAsync(this, result);
			}
			return false;
		}
		else if (msg.what == 211)
		{
			// From Android Q on, the export goes to MediaStore without a storage permission. Older
			// versions first ask for the permission and then run savePendingCopy.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				final String mime = AppUtils.mimeTypeFromName(pendingName);
				MediaOpenHelper.downloadNamedDefault(this, pendingUri, pendingName, mime, false, null);
			}
			else
			{
				checkPermissionAndSaveCopy(211);
			}
		}
		return false;
	}

	private boolean handleRetryMessage(Message message)
	{
		// 200 is the request code pickFolder uses, so this falls back to the file picker for that
		// request.
		if (message.what == 200)
			requestFilePermission();
		return false;
	}

	private boolean onSlideAwayLongClick(View v)
	{
		// An external app is tried first with code 101; if it cannot open, API 26+ uses the system
		// document picker and older versions the in-app file picker.
		if (!AppUtils.openInMixplorer(MainActivity.this, 101))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				openDocumentPicker();
			else
				requestFilePermission();
		}
        return true;
    }

	private boolean onMessagesLongClick(View v)
	{
		// Long-pressing Messages opens the history screen even though a plain tap may be bound
		// elsewhere.
		showMessageHistory(null);
        return true;
    }

	private boolean onMoviesLongClick(View v)
	{
        // The folder tree picker is used from KitKat on; older versions fall back to the file
        // picker.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            pickFolder();
        else
            requestFilePermission();
		return true;
    }

	private final Handler imageHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// Only a what==1 message whose id matches the currently marked movie is acted on, so a
			// late reply for a movie that is no longer marked is dropped.
			if (msg.what == 1 && msg
					.obj != null)
			{
				String marked = AppUtils.getStringPref(MainActivity.this,"movie_id_marked");
				if(msg.obj.equals(marked))
				{
					String url = MoviePhotoLoader.getInstance().getCoverLargeUrl(marked,0,null);
					if(TextUtils.isEmpty(url))
						AppUtils.showToastAsync(MainActivity.this,"海报不见啦!",false);
					else {
						// The URL is stored as home_image_url, so the next onResume loads this
						// cover directly without the fallback.
						AppUtils.setStringPref(MainActivity.this, "home_image_url", url);
						ImageLoader.getInstance().displayImage(url, (ImageView) findViewById(R.id.photo), getImageOptions());
					}
				}
			}
			return true;
		}
	});

	/**
	 * Registered in setupMainView and unregistered in onDestroy; onReceive does nothing with the
	 * broadcast.
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	/**
	 * Runs only when no data restoration has failed; it wires listeners, sets up the WebView and
	 * clears the badge.
	 */
	private void setupMainView(Bundle savedInstanceState) {
        // From API 33 a receiver of the app's own broadcasts must say it is not exported.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(pushReceiver, new IntentFilter("cn.valvonex.messenger.NOTIFY_PUSH_MESSAGE_ACTION"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(pushReceiver, new IntentFilter("cn.valvonex.messenger.NOTIFY_PUSH_MESSAGE_ACTION"));
        showVersionTitle();
        // The setup callback reloads the news page only on what==1, but refreshes the intro text
        // and shows the backup reminder on any result.
        PushSettings.showSetupIfNeeded(this, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg != null && msg.what == 1)
                    loadNewsPage();
                updateIntroButtons();
                AppUiHelper.showBackupReminder(MainActivity.this);
                return false;
            }
        });
        findViewById(R.id.AppTitleBarPanel).setBackgroundColor(getResources().getColor(R.color.transparentBlackLight));
        View helpView =findViewById(R.id.imageViewHelp);

        helpView.setVisibility(View.VISIBLE);
		helpView.setOnLongClickListener(helpLongClickListener);
		findViewById(R.id.imageButtonSlideAway).requestFocus();
        findViewById(R.id.imageButtonSlideAway).setOnLongClickListener(this::onSlideAwayLongClick);
        findViewById(R.id.buttonMessages).setOnLongClickListener(this::onMessagesLongClick);
        findViewById(R.id.buttonMovies).setOnLongClickListener(this::onMoviesLongClick);
        messengerLayout = findViewById(R.id.messengerlayout);

        // The status bar height is read once and captured by both page callbacks below as top
        // padding for the page.
        int padding = new SystemBarTintManager(MainActivity.this).getConfig().getStatusBarHeight();

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
                if (progress != null)
                    progress.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    AppUiHelper.setWebViewPaddingTopDp(MainActivity.this, view, padding);
                // After the news page loads, a script passes the encoded user id, username,
                // subscription and the news list saved in the page's localStorage to init2.
                // Backslashes are escaped before quotes, so a name like O'Neil becomes O\'Neil
                // inside the single-quoted literal; escaping quotes first would let the second
                // replace double the new backslash.
                if ("https://app.videonews.example/douban.com/news/s1.html".equals(url))
                    view.loadUrl("javascript:(function() { " + "var a = '" + PushSettings.getEncodedUserId(MainActivity.this) + "';" + " var b = '" + PushSettings.getUsername(MainActivity.this).replace("\\", "\\\\").replace("'", "\\'") + "';" + " var c = '" + PushSettings.getSubscription(MainActivity.this) + "';" + " var s = window.localStorage;" + " var d = s && s.news ? JSON.parse(s.news) : [];" + " init2(a, b, c, d); })();");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
                if (progress != null)
                    progress.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    AppUiHelper.setWebViewPaddingTopDp(MainActivity.this, view, padding);
            }
        });
        WebSettings settings = webView.getSettings();
        // DOM storage backs the window.localStorage that the injected script reads.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Database path and default zoom are set only below KitKat, and only when a databases
        // directory is found.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String dir = AppUtils.getDatabasesDir(this);
            if (dir != null)
                settings.setDatabasePath(dir);
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // The app's version code is appended to the default user agent so the page can tell which
        // build is calling.
        settings.setUserAgentString(settings.getUserAgentString() + " ValvoNexMessengerForAndroid/" + AppUtils.getVersionCode(this));
        // On first creation the page loads hidden; on recreation history and which view is in
        // front come from the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            webView.setVisibility(View.GONE);
            webView.loadUrl("https://app.videonews.example/douban.com/news/s1.html");
        } else {
            webView.restoreState(savedInstanceState);
            showingWhatsNew = savedInstanceState.getBoolean("showing_whats_new", false);
            webView.setVisibility(showingWhatsNew ? View.VISIBLE : View.GONE);
            this.messengerLayout.setVisibility(showingWhatsNew ? View.GONE : View.VISIBLE);
        }

        findViewById(R.id.photo).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long-press that is part of a drag neither toggles the lock nor consumes the
                // event.
                if(!dragStarted)
                    toggleHomeImageLock();
                return !dragStarted;
            }
        });

        // The unread dot reflects a pending badge value, after which the badge count and the
        // stored value are both cleared, so the next setup hides the dot unless a new value
        // arrives.
        findViewById(R.id.unreadDot).setVisibility(TextUtils.isEmpty(AppUtils.getStringPref(MainActivity.this,"badger_number"))?View.GONE:View.VISIBLE);
        AppUiHelper.showNotification(MainActivity.this, 0);
        AppUtils.setStringPref(MainActivity.this, "badger_number", null);
    }

	private void showStoragePermissionDialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("需要存储权限以恢复数据");
        builder.setMessage("发现本机存有之前App的数据，需要存储权限恢复数据。");
        // Neutral asks for storage access with code 110, handled in onRequestPermissionsResult;
        // positive records that restoration is skipped and restarts the app.
        builder.setNeutralButton("好的",new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di,int which)
            {
                AppUtils.requestStoragePermissionsWith(MainActivity.this,110, R.string.write_permission);
            }
        });
        builder.setPositiveButton("放弃",new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di,int i)
            {
                AppUtils.setIgnoreRestoration(MainActivity.this);
                restartApp();
            }});
        builder.show();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// statusBarColor is assigned before super.onCreate, and requestWindowFeature comes before
		// setContentView as Android requires.
		statusBarColor = "#99003300";
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Returning from picture-in-picture or a duplicate launcher start finishes at once, so a
		// second copy of the screen is not stacked on an existing task.
		if (MediaOpenHelper.finishFromPip(this)) {
			finish();
			return;
		}
		if (MediaOpenHelper.isLauncherIntent(getIntent())) {
			if (!isTaskRoot()) {
				finish();
				return;
			}
		}
		setContentView(R.layout.main);
		// A null restoreFailed counts as no failure, so setup proceeds.
		Boolean restoreFailed = NasUtility.restoreFailed;
		if (restoreFailed == null || !restoreFailed)
			setupMainView(savedInstanceState);
		else
			showStoragePermissionDialog();
		VideoCacheService.startService(this);
		// Handlers must exist before startPlayerFromIntent, which passes playHandler to the
		// view-intent handling.
		initHandlers();
		startPlayerFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents arriving at a running instance go through the same path as the launching intent.
		startPlayerFromIntent(intent);
	}

	private void startPlayerFromIntent(Intent intent) {
		// Code 211 and playHandler connect the view intent to pendingUri, pendingName and the
		// later export.
		MediaOpenHelper.handleViewIntent(this, MediaOpenHelper.createAlertBuilder(this), intent, 211, playHandler);
	}

	private void refreshNews() {
		// webView is null after onDestroy, so the script call is skipped then.
		if (webView != null)
			webView.loadUrl("javascript:getNews();");
	}

	private void loadNewsPage() {
		if (webView != null)
			webView.loadUrl("https://app.videonews.example/douban.com/news/s1.html");
	}

	private void restartApp() {
		// The relaunch is scheduled 555 ms ahead before the process exits; FLAG_CANCEL_CURRENT
		// replaces an earlier pending intent with the same request code.
		PendingIntent intent = PendingIntent.getActivity(this, 12344567, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 555, intent);
		System.exit(0);
	}

	private void importFromUri(Uri uri) {
		// The tree URI becomes a DocumentFile whose picker reports back through uriHandler to
		// handlePickMessage.
		FilePickerDialog.showDocumentPicker(this, DocumentFile.fromTreeUri(this, uri), uriHandler);
	}

	private void runClipboardCommand() {
    	ClipboardManager cm = (ClipboardManager) getApplication().getSystemService(CLIPBOARD_SERVICE);
		boolean found = false;
		ClipData data = cm.getPrimaryClip();
		// Only the text of the first clip item is used; with no clip or empty text, onClickTbc
		// runs instead.
		if (data != null && data.getItemCount() > 0) {
			CharSequence cs = data.getItemAt(0).getText();
			if (cs != null && cs.length() > 0) {
				showEditMessageDialog("Command message", cs.toString());
				found = true;
			}
		}
		if (!found) {
			onClickTbc(null);
		}
	}

	private void animateSlide(final boolean swipeAway, boolean swipeDirectionLeft) {
		Animation anim;
		// Sliding away shows the WebView behind the panel and moves the panel from its place to
		// one parent width left.
		if (swipeAway) {
			webView.setVisibility(View.VISIBLE);
			anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		}
		else {
			this.messengerLayout.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) messengerLayout.getLayoutParams();
			// The current left margin becomes the start as a fraction of width, e.g. a margin of
			// -270 on a 1080 px panel starts at -0.25; margins are zeroed first so the animation
			// alone carries the offset.
			float width = (float) lp.leftMargin / messengerLayout.getWidth();
			lp.leftMargin = lp.rightMargin = 0;
			messengerLayout.setLayoutParams(lp);
			// swipeDirectionLeft starts the panel fully off-screen at -1, as the back key uses;
			// otherwise it starts from where the finger released it.
			anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, swipeDirectionLeft ? -1.0f : width, Animation.RELATIVE_TO_PARENT, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		}
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// When the slide ends the margins are reset and whichever view ended behind (panel
				// after sliding away, WebView after returning) is hidden.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) messengerLayout.getLayoutParams();
				lp.leftMargin = lp.rightMargin = 0;
				messengerLayout.setLayoutParams(lp);
				(swipeAway ? messengerLayout : webView).setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		anim.setDuration(500);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(anim);
		messengerLayout.startAnimation(set);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children receive the event first; while the panel is visible this method then tracks the
		// gesture and reports every event as consumed.
		boolean result = super.dispatchTouchEvent(ev);
		if (this.messengerLayout != null && this.messengerLayout.getVisibility() == View.VISIBLE) {
			int posX = (int) ev.getRawX();
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					this.slideStartMargin = ((FrameLayout.LayoutParams) this.messengerLayout.getLayoutParams()).leftMargin;
					this.touchOffsetX = posX - slideStartMargin;
					this.touchStartX = posX;
					// The WebView is shown on touch-down so it is visible behind the panel as soon
					// as dragging starts.
					if (this.webView != null) {
						this.webView.setVisibility(View.VISIBLE);
					}
					dragStarted = false;
					break;

				case MotionEvent.ACTION_MOVE:
					hideMenu();
					if (ev.getPointerCount() > 0 && ev.getHistorySize() > 0) {
						// Direction compares the current X with the newest historical sample of
						// the last pointer, so only the final move decides the swipe.
						swipingLeft = ev.getX() < ev.getHistoricalX(ev.getPointerCount() - 1, ev.getHistorySize() - 1);
					}
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.messengerLayout.getLayoutParams();
					// the layout follows the finger to the left only
					lp.rightMargin = (lp.leftMargin = Math.min(posX - touchOffsetX, 0)) * -1;
					this.messengerLayout.setLayoutParams(lp);
					if (!dragStarted)
						dragStarted = Math.abs(posX - touchStartX) > 5;
					break;

				case MotionEvent.ACTION_UP:
					lp = (FrameLayout.LayoutParams) this.messengerLayout.getLayoutParams();
					// A move of more than 70 px from the start margin completes the gesture:
					// leftward slides the panel away, otherwise it slides back; smaller moves snap
					// back and hide the WebView.
					if (Math.abs(slideStartMargin - lp.leftMargin) > 70) {
						if (swipingLeft)
							swipeAwayMainView(null);
						else
							animateSlide(false, false);
					}
					else {
						lp.leftMargin = lp.rightMargin = 0;
						this.messengerLayout.setLayoutParams(lp);
						if (webView != null) {
							webView.setVisibility(View.GONE);
						}
					}
					break;
			}
			this.messengerLayout.invalidate();
			return true;
		}
		return result;
	}

	private void pickFolder() {
		// The result arrives at onActivityResult code 200; a what==200 message to
		// folderPickHandler switches to the file picker.
		AppUtils.openTreePicker(this, 200, R.string.pick_folder_for_items, folderPickHandler);
	}

	private void toggleHomeImageLock() {
	    // The lock preference defaults to false, so the first toggle locks the home photo.
	    boolean locked = !AppUtils.getBooleanPref(this, "lock_home_image", false);
	    AppUtils.setBooleanPref(this, "lock_home_image", locked);
	    AppUtils.showToastRes(this, locked ? R.string.message_home_photo_locked : R.string.message_home_photo_unlocked, false);
    }

    @Override
	protected void onPause() {
		super.onPause();
		// The menu is closed when the screen leaves the foreground.
		hideMenu();
	}

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws when the receiver was never registered, which happens on the
		// restore-dialog path. The catch covers that case; the image callback is removed first.
		try {
			webView = null;
			MoviePhotoLoader.getInstance().removeCallback(imageHandler);
			unregisterReceiver(pushReceiver);
		} catch (Exception ex) {
			Log.e(TAG, "UnRegister Receiver Error > " + ex.getMessage());
		}
		AppUtils.saveRecentTime(this, "last_date_quit_app");
		// The quit time is saved and the stored request code reset, whether or not unregistering
		// succeeded.
		AppUtils.resetStoredRequestCode();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// An open menu takes the back press first; otherwise the panel view backs out or keeps the
		// player's task alive, and the news view steps back through page history before sliding
		// the panel back in.
		if (closeMenuIfOpen());
		else if (!showingWhatsNew) {
            // While the player activity is alive, the task goes to the background instead of
            // finishing this screen.
            if(PlayerActivityBridge.getInstance().isActivityAlive()) {
                moveTaskToBack(false);
            }
			else {
                super.onBackPressed();
            }
        }
		else {
			if (webView.canGoBack())
				webView.goBack();
			else {
				animateSlide(false, true);
				findViewById(R.id.imageButtonSlideAway).requestFocus();
				showingWhatsNew = false;
			}
		}
	}

	public void onClickPhoto(View view)
	{
		// A tap that only closes the menu, ends a drag or follows a menu toggle within 400 ms does
		// not open the marked movie's review.
		if(hideMenu()) return;
		else if (dragStarted || SystemClock.elapsedRealtime() - lastMenuToggleTime <= 400) {
		}
		else
		{
		    String marked = AppUtils.getStringPref(this,"movie_id_marked");
		    if(!TextUtils.isEmpty(marked))
            	ShowFromWXActivity.startReviewMovie(this, marked, false,null);
		}
	}

	public void onClickCheckLatestVersion(View view) {
		hideMenu();
		AppUpgrader.checkForUpgrade(this, true, false, upgradeListener, Uri.parse("https://app.videonews.example/etc/appver.js"),getString(R.string.app_name), 4.0F, 0.083333336F, true);
	}

	public void onClickBackup(View view) {
		hideMenu();
		AppUiHelper.showBackupOptionsDialog(null, this, null);
	}

	public void onClickSetupSubscription(View view) {
		hideMenu();
		// Like the other entry points below, this does nothing while the news page is in front.
		if (showingWhatsNew)
			return;
		setupSubscription();
	}

	public void onClickShowSettings(View view) {
		if (showingWhatsNew)
			return;
		SettingsActivity.launch(this);
	}

	public void onClickOpenHelpPage(View view) {
		hideMenu();
		openHelpPage(view);
	}

	public void showMessageHistory(View view) {
		if (showingWhatsNew)
			return;
		startActivity(new Intent(this, MessageHistoryActivity.class));
	}

	public void showMovieCollection(View view) {
		if (showingWhatsNew)
			return;
		startActivity(new Intent(this, MoviesActivity.class));
	}

	public void sendCommandMessage(View view) {
		runClipboardCommand();
	}

	private void updateIntroButtons() {
		TextView subscriptionView = (TextView) findViewById(R.id.textViewButtonIntro);
		// The intro hint shows only while both username and subscription are empty.
		if (TextUtils.isEmpty(PushSettings.getUsername(this)) && TextUtils.isEmpty(PushSettings.getSubscription(this)))
			subscriptionView.setText(R.string.introduction_buttons);
		else
			subscriptionView.setText(null);
	}

	private void showVersionTitle() {
		try {
			// If the package info cannot be found, the title is left as it is and the intro text
			// is not refreshed.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String verName = pinfo.versionName;
			TextView view = (TextView) findViewById(R.id.textViewIntroTitle);
			view.setText("ValvoNex 影视聚短讯版" + " " + " #" + verName);
			updateIntroButtons();
		} catch (PackageManager.NameNotFoundException e) {
			// Eat exception
		}
	}

	public void swipeAwayMainView(View view) {
		hideMenu();
		// The flag is set before refreshing and animating, so a second tap during the slide
		// returns early.
		if (showingWhatsNew) return;
		findViewById(R.id.unreadDot).setVisibility(View.GONE);
		showingWhatsNew = true;
		refreshNews();
		animateSlide(true, false);
	}

	private void setupSubscription() {
		// Whatever the dialog result, the intro text is refreshed; what==1 also reloads the news
		// page.
		PushSettings.showSubscriptionDialog(this, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				updateIntroButtons();
				if (msg != null && msg.what == 1)
					loadNewsPage();
				return false;
			}
		});
	}

	private void savePendingCopy() {
		// Both callers run this on a new thread; it writes the pending media into the app's
		// download directory.
		MediaOpenHelper.downloadToFile(this, pendingUri, pendingName, AppUtils.getDownloadDir(this), false, null);
	}


	private void checkPermissionAndSaveCopy(int requestCode) {
		// When access is already granted the copy starts now; otherwise the 211 branch of
		// onRequestPermissionsResult starts it after a grant.
		if(AppUtils.requestStoragePermission(this, requestCode, "cn.valvonex.messenger",true))
		{
			new Thread(this::savePendingCopy).start();
		}
		else
			lastRequestTime = System.currentTimeMillis();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as when the request is interrupted, is ignored for every code.
		if (grantResults.length == 0) return;
		// A denial within 1500 ms of the request, for any code, opens the app's details settings;
		// exceptions from that start are swallowed.
		if (grantResults[0] == PackageManager.PERMISSION_DENIED && System.currentTimeMillis() - lastRequestTime < 1500) {
			try {
				AppUtils.startActivitySafely(this, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)), null);
			} catch (Exception ex) {}
		}
		if (requestCode == 110)
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Once granted, both databases are restored and the app restarts; a denial shows
				// the dialog again, so the user must grant or choose to give up.
				NasUtility.restoreDatabase(this,"VALVONEX");
				NasUtility.restoreDatabase(this,"BLAPPV");
				AppUtils.showToastRes(this,R.string.write_permission_restoration_complete,true);
				restartApp();
			}
			else
                showStoragePermissionDialog();
		}
		else if (requestCode == 500) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// A grant re-runs the check, which now opens the file picker.
				requestFilePermission();
			}
		}
		else if (requestCode == 211) {
			// The export that checkPermissionAndSaveCopy(211) promised, once the permission is granted.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				new Thread(this::savePendingCopy).start();
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri target;
		// Code 100 is the document picker: the grant is kept and the URI falls through to
		// handleIncomingUri below.
		if (requestCode == 100) {
			if (resultCode != Activity.RESULT_OK || data == null)
				return;
			target = data.getData();
			if (target == null)
				return;
			else
                takePersistableUri(target);
		}
		else if (requestCode == 101) {
			if (resultCode != Activity.RESULT_OK)
				return;
			List<Uri> uris;
			// Several streams from the external app are played as a batch; a single data URI falls
			// through to handleIncomingUri.
			if ((uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) != null && !uris.isEmpty()) {
				playUris(uris.toArray(new Uri[0]));
				return;
			}
			else if (data.getData() != null)
				target = data.getData();
			else
				return;
		}
		else if (requestCode == 200) {
			if (resultCode != Activity.RESULT_OK || data == null) return;
			target = data.getData();
			if (target == null) return;
			// A folder tree is kept across restarts and opened in the document picker.
			takePersistableUri(target);
			importFromUri(target);
			return;
		}
		else if (requestCode == 211) {
			if (resultCode != Activity.RESULT_OK || data == null) return;
			target = data.getData();
			if (target == null)
				return;
			// The chosen destination receives the pending media; the grant is kept first so the
			// write can use it.
			takePersistableUri(target);
			MediaOpenHelper.downloadToUri(this, pendingUri, pendingName, target, null);
			return;
		}
		else
			return;
		handleIncomingUri(target);
	}

	private void openDocumentPicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// Prefix URI permission exists from Lollipop, so older versions request only the
		// persistable read grant.
		intent.addFlags(
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
						? Intent.FLAG_GRANT_PREFIX_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
						: Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("*/*");
		try {
			startActivityForResult(intent, 100);
		} catch (Exception ex) {
			// If no activity handles the intent, the in-app file picker path is used instead.
			requestFilePermission();
		}
	}

	private void playUris(Uri[] targets) {
		if (targets == null || targets.length == 0)
			return;
		Intent intent = new Intent(this, Player2Activity.class);
		// The player is started only when openMultipleVideos reports success for the URI strings;
		// playHandler receives its messages.
		if (AppUtils.openMultipleVideos(this, intent, AppUtils.uriArrayToStrings(targets), this.playHandler))
			MediaOpenHelper.postPlayIntent(this, intent);
	}

	private void handleIncomingUri(final Uri uri) {
		// Without projecting the URI opens directly; with it the proxy dialog decides how to play.
		if (!AppUtils.isProjectingEnabled(this))
			AppUtils.openInPlayer(this, uri, AppUtils.isProjectingEnabled(this));
		else
			showProxyDialog(uri);
	}

	/**
	 * Set when the user cancels the dialog or picks proxy; the three-second timer reads it to
	 * decide whether to play directly.
	 */
	private boolean proxyConfirmed = false;
	private void showProxyDialog(final Uri uri) {
		try {
			proxyConfirmed = false;
			final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setTitle("即将播放视频...");
			alt_bld.setMessage(AppUtils.getDisplayName(this, uri));
			alt_bld.setCancelable(true);
			alt_bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					proxyConfirmed = true;
				}
			});
			alt_bld.setPositiveButton("代理", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					proxyConfirmed = true;
					String name = AppUtils.getDisplayName(MainActivity.this,uri);
					// The URI is cached under its display name, and the proxy link is built from
					// that name, so two items with the same name share one entry.
					Map source = new HashMap(4);
					source.put("url", uri.toString());
					ResultCache.cache.put(name, source);
					final String link = AppUtils.proxyUrl(MainActivity.this, name);

					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("代理链接");
					builder.setMessage("请不要退出本页面，否则代理将无法读取内容。切换到其它app是没有问题的。");
					builder.setCancelable(true);
					builder.setPositiveButton("复制链接并播放", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.copyToClipboard(MainActivity.this, link, null);
							AppUtils.openInPlayer(MainActivity.this, Uri.parse(link), AppUtils.isProjectingEnabled(MainActivity.this));
						}
					});

					builder.setNeutralButton("复制链接", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.copyToClipboard(MainActivity.this, link, null);
						}
					});

					builder.setNegativeButton("远程投放", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Remote play sends a curl command for the proxy link to the push
							// targets dialog.
							showPushTargetsDialog(name, "curl '" + link + "'");
						}
					});

					builder.show();

					// The HTTP server is started after the link dialog is shown, only if Wi-Fi
					// push is enabled.
					HttpServerService.startIfWifiPushEnabled(MainActivity.this);
				}
			});

			final AlertDialog dialog = alt_bld.show();
			// play directly unless the user chose an option within three seconds
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					if (!proxyConfirmed) {
						dialog.dismiss();
						AppUtils.openInPlayer(MainActivity.this, uri, AppUtils.isProjectingEnabled(MainActivity.this));
					}
				}
			}, 3 * 1000);
		} catch (Exception ex) {
			// Any failure while building the dialogs is shown as a long toast with the exception
			// text.
			Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
		}
	}

	public void openHelpPage( View view)
	{
		// While the news page is in front, help opens only from the menu.
		if(showingWhatsNew && !isMenuVisible()) return;
		AppUiHelper.openUrl(this, AppUtils.getBrowserHomepage(this, "https://app.videonews.example/help/index.html"), true);
	}

	private final View.OnLongClickListener helpLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			if(showingWhatsNew) return false;

			String subscription = PushSettings.getSubscription(MainActivity.this);
			// The importer opens only for a subscription containing "1" with at most 15
			// characters; the long-press is consumed unless the news page is in front.
			if(subscription != null && subscription.contains("1") && subscription.length() <= 15)
				VideoImporterActivity.launch(MainActivity.this);

			return true;
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView history and the front-view flag are what setupMainView restores on recreation.
		if (this.webView != null) this.webView.saveState(outState);
		outState.putBoolean("showing_whats_new", showingWhatsNew);
	}

	@Override
	public void openMenu(View sender) {
		// The menu cannot open while the news page is in front.
		if (showingWhatsNew)
			return;
		super.openMenu(sender);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 5 match the branches in onOptionsItemSelected; the fifth label comes from
		// getProjectingLabel.
		menu.add(0, 1, 0, R.string.setup_subscription);
		menu.add(0, 2, 0, R.string.check_latest_version);
		menu.add(0, 3, 0, R.string.backup___);
		menu.add(0, 4, 0, R.string.settings___);
		menu.add(0, 5, 0, getProjectingLabel());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Ids without a branch fall through, and every selection is reported as handled.
		if (id == 1)
			onClickSetupSubscription(null);
		else if (id == 2)
			onClickCheckLatestVersion(null);
		else if (id == 3)
			onClickBackup(null);
		else if (id == 4)
			onClickShowSettings(null);
		else if (id == 5)
			onClickProjecting(null);
		return true;
	}

}
