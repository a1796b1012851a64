/*
 * Runs the movie screen, a tabbed pager of guest book, movie, videos and message pages that opens
 * from a movie id, a `valvonex` link, a content URI or message extras. `handleIntent` turns the
 * incoming intent into a stored message or an opened movie in the static `sharedState`, and starts
 * a background refresh of stale movie info. Page refreshes asked for before the pager exists are
 * held in two pending flags and replayed in `onCreate`. Sharing goes from `onClickShare` through
 * `chooseVideos` and a target dialog to `shareSelected`. Cache commands go out to
 * `VideoCacheService`, and its broadcasts come back to `cacheReceiver`.
 */
package cn.valvonex.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;

import app.util.AppUtils;
import app.util.NetworkConstants;

import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.VideoMessage;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.AppUiHelper;
import cn.valvonex.messenger.Utility.MovieInfoLoader;
import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.Utility.PlayerLauncher;
import cn.valvonex.messenger.Utility.PushManager;
import cn.valvonex.messenger.Utility.PushSettings;
import cn.valvonex.messenger.Utility.VideoCacheDao;
import cn.valvonex.messenger.service.VideoCacheService;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import fragments.PageSelectionListener;
import fragments.PagerActivity;
import fragments.PagerListFragment;
import fragments.PagerPageFragment;

import util.RequestCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The movie helper activity.
 */
public class ShowFromWXActivity extends PagerActivity
{
	/**
	 * Static, so every instance of this activity and every page reads the same current movie,
	 * request flags and live activity. A newly created instance therefore starts from whatever the
	 * previous one left behind.
	 */
	public static AppState sharedState = new AppState();
	
	private static final String TAG = ShowFromWXActivity.class.getSimpleName();
	
	/**
	 * Set when a page release was asked for while `viewPager` was still null. `onCreate` replays
	 * the release once the pager exists.
	 */
	private boolean pendingRefreshList = false;
	/**
	 * Set when a page refresh was asked for while `viewPager` was still null. `onCreate` replays
	 * the refresh once the pager exists.
	 */
	private boolean pendingRefreshInfo = false;

	/**
	 * Bound to the main looper, so its callback runs on the UI thread whichever thread posts to
	 * it. Other code gets it through `getHandler` and `PlayerLauncher.setCallbacks`.
	 */
	private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        	String videoId = (String) msg.obj;
        	// `msg.obj` must be a video id String. `what == 10` marks that item as loading on
        	// every detail page, and any other `what` clears the mark.
        	dispatchMessageToFragments(videoId, msg.what == 10);
            return true;
        }
        
    });

	/**
	 * Visits each pager slot and finds its fragment by the tag that FragmentPagerAdapter gives it.
	 * For each page it runs release, then refresh, then load, in that order, for whichever flags
	 * are set. Slots whose fragment was never created return null and are skipped.
	 */
	private void refreshTabFragments(boolean load, boolean release, boolean refresh) {
		for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
			String name = "android:switcher:" + R.id.pager + ":" + i;
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
			if (fragment instanceof PagerPageFragment) {
				if (release)
					((PagerPageFragment)fragment).releasePage();
				if (refresh)
					((PagerPageFragment)fragment).refreshPage();
				if (load)
					((PagerPageFragment)fragment).loadPage();
			} else if (fragment instanceof PagerListFragment) {
				if (release)
					((PagerListFragment)fragment).releasePage();
				if (refresh)
					((PagerListFragment)fragment).refreshPage();
				if (load)
					((PagerListFragment)fragment).loadPage();
			}
		}
	}
	
	/**
	 * Returns null unless the visible page is a `MovieDetailFragment`, so callers must handle
	 * pages of other kinds.
	 */
	private MovieDetailFragment getCurrentVideoFragment() {
		Fragment fragment = getCurrentFragment();
		return (fragment != null && fragment instanceof MovieDetailFragment) ?
				(MovieDetailFragment) fragment : null;
	}
	
	/**
	 * Falls back to the fixed id `blv-weekly` when no movie is open. Cache files keyed by this id
	 * therefore still have a name.
	 */
	private String getMovieId()
	{
		MovieInfo movie = sharedState.currentMovie;
		return (movie == null) ? "blv-weekly" : movie.guid;
	}
	
	/**
	 * Collects only the detail pages that already exist. Unlike `refreshTabFragments`, it checks
	 * for a null `viewPager`, so it returns an empty array when called from `handleIntent` during
	 * `onCreate`.
	 */
	private MovieDetailFragment[] getVideoFragments() {
		Vector<MovieDetailFragment> videos = new Vector<MovieDetailFragment>();
		if (viewPager != null) {
			for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
				String name = "android:switcher:" + R.id.pager + ":" + i;
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
				if (fragment != null && fragment instanceof MovieDetailFragment)
					videos.add((MovieDetailFragment) fragment);
			}
		}
		return videos.toArray(new MovieDetailFragment[0]);
	}
	
	/**
	 * @param index page index
	 * @return radio button id of the page, or -1
	 */
	private int pageToRadioId(int index)
	{
		// Must stay the exact inverse of `radioIdToPage`. The pager and the tab radio group keep
		// each other in sync through these two methods.
		switch (index) {
		case 0:
			return R.id.radio_guestbook;
		case 1:
			return R.id.radio_movie;
		case 2:
			return R.id.radio_videos;
		case 3:
			return R.id.radio_message;
		default:		
		    return -1;
		}
	}

	/**
	 * @param id radio button id
	 * @return page index of the radio button, or -1
	 */
	private int radioIdToPage(int id)
	{
		if (id == R.id.radio_guestbook) {
			return 0;
		} else if (id == R.id.radio_movie) {
			return 1;
		} else if (id == R.id.radio_videos) {
			return 2;
		} else if (id == R.id.radio_message) {
			return 3;
		} else {
			return -1;
		}
	}

	private void refreshPageContent() {
		refreshTabFragments(true, false, false);
	}

	/**
	 * Refreshes without releasing or loading. Before `setContentView` has run, it only sets
	 * `pendingRefreshInfo` for `onCreate` to act on later.
	 */
	private void deferRefreshTabs() {
		if (viewPager == null) {
			this.pendingRefreshInfo = true;
		} else {
			this.pendingRefreshInfo = false;
			refreshTabFragments(false, false, true);
		}
	}
	
	/**
	 * Releases pages only. Before the pager exists, it only sets `pendingRefreshList`.
	 */
	private void deferRefreshFragments() {
		if (viewPager == null) {
			this.pendingRefreshList = true;
		} else {
			this.pendingRefreshList = false;
			refreshTabFragments(false, true, false);
		}
	}
	
	/**
	 * Shares the checked records to target `dest`. Targets 0 to 2 pick a share platform, 3 and 4
	 * open a push dialog instead, and any other value, such as the -1 from the target dialog, does
	 * nothing.
	 */
	@SuppressWarnings("deprecation")
	private void shareSelected(boolean[] fromIndex, VideoRecord[] from,
			int dest) {
		VideoRecord[] targets = selectChecked(fromIndex, from);		
		String title = null;
		String url = null;
		MovieInfo movie = sharedState.currentMovie;
		
		// `selectChecked` never returns null, so the real test is the count. Exactly one record
		// supplies its own title. Zero or several records use the movie title with its year.
		if (targets != null && targets.length == 1) {
			VideoRecord record = targets[0];
			title = record.title;
		} else {
			title = movie.getTitleWithYear();
		}		
		
		url = NasUtility.buildShareLink(movie, targets, title, true);
		
		String platform = null;
		
		if (dest == 0) {
			platform = Wechat.NAME;
		} else if (dest == 1) {
			platform = WechatMoments.NAME;
		} else if (dest == 2) {
			platform = QQ.NAME;
		} else if (dest == 3) {
			showPushTargetsDialog(title, url);
			return;
		} else if (dest == 4) {
			showEditMessageDialog(title, url);
			return;
		} else {
		    return;
		}
		// Always passes `ok` as true here, so only the storage permission check can stop the
		// share.
		shareIfPermitted(title, url, platform, true);
	}

	/**
	 * Wraps the encoded link in a share page URL and checks the result against 2048 characters.
	 * For example, a 2100-character wrapped link opens a warning dialog. Its negative button still
	 * shares, while its positive button cancels.
	 */
	private void shareWithLimitCheck(final String title, final String url, final String platform) {
		String link = "https://app.video-portal.example/douban.com/s/share.html#uri=" + AppUtils.urlEncode(url);
		if (link.length() > 2048) {		
			String tooLong = "由于技术上的限制，分享信息长度只能在2048个字符内，现在已经有" + link.length() + "个字符，因此无法继续。\n"
					+ "请尝试减少选中的视频数目好吗？";
			new AlertDialog.Builder(this).setTitle("分享出现问题").setMessage(tooLong)
					.setPositiveButton("好的", null)
					.setNegativeButton("无视限制", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Receives the wrapped `link`, not the raw `url`, on both paths.
							doShare(title, link, platform);
						}
					}).setIcon(R.drawable.ic_dialog_alert).show();
		} else {
			doShare(title, link, platform);
		}
	}

	/**
	 * Without storage permission it only asks for it and returns. The user has to start the share
	 * again after granting it.
	 */
	@SuppressWarnings("deprecation")
	private void shareIfPermitted(String title, String url, String platform, boolean ok) {
		boolean canWrite = AppUtils.hasStoragePermission(this);
		if (!canWrite) {
			AppUtils.requestStoragePermissions(this, R.string.write_permission);
			return;
		}
		if (!ok) {
			return;
		}
		shareWithLimitCheck(title, url, platform);
	}
	
	/**
	 * Takes the bitmap from the poster `ImageView` on screen. The cast assumes that view currently
	 * holds a `BitmapDrawable`.
	 */
	private void doShare(String title, String url, String platform)
	{
		ImageView imageView = (ImageView) findViewById(R.id.imageViewPoster);
		BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
		Bitmap bitmap = drawable.getBitmap();
		new ShareSender().send(title, "视频信息", url, bitmap, platform, getApplicationContext());
	}
	
	/**
	 * where to share
	 * @param fromIndex boolean[]
	 * @param from VideoRecord[]
	 */
	private void showShareTargetDialog(final boolean[] fromIndex,
			final VideoRecord[] from) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] choices = new String[] { getString(R.string.share_wechat_session),
				getString(R.string.share_wechat_timeline),
				getString(R.string.share_qq),
				getString(R.string.share_wifi_push),
				getString(R.string.share_wifi_push_after_editing)
		};
		// A one-element array so the anonymous listeners can write the choice. It starts at -1, so
		// pressing OK before picking anything reaches the do-nothing branch of `shareSelected`.
		final int[] dest = new int[] { -1 };
		builder.setTitle(R.string.title_targets_to_choose);
		// Picking a row shares at once and closes the dialog. The OK button is only reached if the
		// dialog stays open.
		builder.setSingleChoiceItems(choices, dest[0],
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dest[0] = which;
						shareSelected(fromIndex, from, which);
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						shareSelected(fromIndex, from, dest[0]);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Builds the intent that `handleIntent` reads back. The action selects the `openMovie` path,
	 * and `start_request` set to `get_msg_title` turns on `sharedState.forWeChatRequest`.
	 */
	public static void startReviewMovie(Context context, String movieId, boolean forWeChatRequest, Bundle requestExtras) {
		Intent startIntent = new Intent(context, ShowFromWXActivity.class);
		startIntent.setAction("cn.valvonex.messenger.REVIEW_MOVIE");
		startIntent.putExtra("movieid", movieId);
		if (forWeChatRequest) {
			startIntent.putExtra("start_request", "get_msg_title");
			startIntent.putExtra("start_request_intent", requestExtras);
		}
		context.startActivity(startIntent);
	}
	
	private void sendCacheCommand(VideoRecord record, String cmd) {
		VideoCacheService.startCaching(getApplicationContext(), record, cmd);
	}
	
	@Override
	protected void updateProjectingButton() {
		super.updateProjectingButton();
	}
	
	/**
	 * Asks for storage permission first and stops there if it is missing. It then maps the
	 * record's `getCount()` value to a cache command or a dialog.
	 */
	@SuppressWarnings("deprecation")
	public void showCacheDialog(final VideoRecord record) {
		AlertDialog.Builder builder = null;
		boolean canWrite = AppUtils.hasStoragePermission(this);
		if (!canWrite) {
			AppUtils.requestStoragePermissions(this, R.string.write_permission);
			return;
		}
		if (record == null) {
			return;
		}
		// Status 1 asks whether to clear, with a normal and a forced option. Status 8 or 24 stops
		// caching at once. Status 0 with ratio 0 starts caching at once. Any other state, such as
		// status 0 with ratio 0.4, asks whether to continue or clear.
		int cacheStatus = record.getCount();
		if (1 == cacheStatus) {
			builder = new AlertDialog.Builder(this);
			builder.setTitle("视频缓存");
			builder.setMessage("要从本机删除该视频的缓存吗？");
			builder.setNeutralButton("好的", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendCacheCommand(record, "clearcache");
				}
			});		
			builder.setPositiveButton("忽略NAS", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendCacheCommand(record, "clear_cache_force");
				}
			});
		} else if (8 == cacheStatus || 24 == cacheStatus) {
			sendCacheCommand(record, "stopcache");
		} else if (0 == cacheStatus && 0.0f == record.getRatio()) {
			sendCacheCommand(record, "requestcache");
		} else {
			builder = new AlertDialog.Builder(this);
			builder.setTitle("视频缓存");
			builder.setMessage("要继续缓存视频还是清除未完成的缓存？");
			builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendCacheCommand(record, "requestcache");
				}
			});
			builder.setNeutralButton("清除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendCacheCommand(record, "clearcache");
				}
			});
		}
		// A null builder means a command was already sent without a dialog. Only the dialog cases
		// get a cancel button.
		if (builder != null) {
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	}	

	/**
	 * Uses the same tag form as `refreshTabFragments`. `viewPager` must already be set, so this
	 * must not run before `onCreate` has assigned it.
	 */
	public Fragment getCurrentFragment() {
		String name = "android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem();
		return getSupportFragmentManager().findFragmentByTag(name);		
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * The target of `handler`. It fans one loading-state change out to every detail page that
	 * exists.
	 */
	public void dispatchMessageToFragments(String videoId, boolean set) {
		MovieDetailFragment[] fragments = this.getVideoFragments();
		for (int i = 0; i < fragments.length; i++) {
			fragments[i].setItemLoading(videoId, set);
		}
	}

	/**
	 * Returns true only when a new message was parsed from a link or extras and saved. `onCreate`
	 * uses that result to register for push. `reset` is true for later intents, where a bad
	 * message must not close the screen.
	 */
	public boolean handleIntent(Intent intent, boolean reset)
	{
		boolean started = false;
		Uri content = null;
		VideoMessage video = null;
		String action = intent.getAction();
		// Recomputed on every intent, so a plain intent clears a flag set by an earlier one.
		sharedState.forWeChatRequest = "get_msg_title".equals(intent.getStringExtra("start_request"));
		boolean opened = false;
		if (action != null && action.equalsIgnoreCase("cn.valvonex.messenger.REVIEW_MOVIE")) {			
			String movieId = intent.getStringExtra("movieid");
			opened = sharedState.openMovie(movieId, this);
		} else {
			content = intent.getData();
			String scheme = (content != null) ?
					content.getScheme() : null;
			// `content` URIs are read straight from the store. A non-null URI with any scheme
			// other than `valvonex` is dropped. A `valvonex` URI or no data at all falls through
			// to message parsing.
			if ("content".equals(scheme)) {
				started = false;
			} else if (content != null && !"valvonex".equals(scheme)) {
				content = null;
			} else {
				String title = null, message = null;
				int source = 0;
				byte[] thumb = null;
				// A view link carries the message in the `json` query parameter. If that is
				// missing, it is read from `json64` and base64url-decoded. Extras from other
				// actions carry title, message and thumbnail directly.
				if ("android.intent.action.VIEW".equals(action)) {
					started = false;
					source = 2;
					Uri uri = intent.getData();
					title = uri.getQueryParameter("title");
					message = uri.getQueryParameter("json");
					if (message == null) {
						message = uri.getQueryParameter("json64");
						if (message != null) {
							message = AppUtils.decodeBase64Url(message);
						}
					}
				} else {
					source = 1;
					title = intent.getStringExtra("showmsg_title");
					message = intent.getStringExtra("showmsg_message");
					thumb = intent.getByteArrayExtra("showmsg_thumb_data");
				}
				// A parsed message is saved first, and the returned content URI then goes through
				// the same read path as an incoming content URI.
				video = VideoMessage.parse(message, source, title, thumb);
				if (video != null) {
					video.parsed = false;
					content = VideoCacheDao.saveMessage(getApplicationContext(), video);
					started = true;
				} else {
					// didn't parse well
					String info = "无法识别消息内容。";
					Toast.makeText(this, info, Toast.LENGTH_LONG).show();
					// On the first launch a bad message closes the activity. On a new intent to an
					// already open screen it is only reported.
					if (!reset) {
						finish();
					}
					content = null;
				}
			}
		}
		if (content != null) {
			// to get the record
			Cursor cursor = this.getContentResolver().query(content, null, "_id=?",
					new String[] {content.getLastPathSegment()}, null);
			video = VideoCacheDao.readMessage(cursor);
			cursor.close();
			// The row can have vanished since the URI was issued. In that case the activity closes
			// even when `reset` is true.
			if (video == null) {
				String info = "消息已经不复存在。";
				Toast.makeText(this, info, Toast.LENGTH_LONG).show();
				finish();
				return started;
			} 			
			// Clears the stored `parsed` flag once it has been seen, writing it back only when it
			// was set.
			if (video.parsed) {
				video.parsed = false;
				VideoCacheDao.updateMessage(getApplicationContext(), video);
			}
			opened = sharedState.playDetail(video, this);
			
			// for weekly movie
			if ("cn.valvonex.messenger.DISPLAY_MESSAGE_ACTION".equalsIgnoreCase(intent.getAction())) {
				// A single `blv-weekly` group holding one `url`-sourced episode is opened as a web
				// link, with the episode's `videoId` as the URL. The activity then closes.
				MovieInfo[] groups = video.episodeGroups;
				if (groups.length == 1 && groups[0].guid.equalsIgnoreCase("blv-weekly")) {
					MovieInfo movie = video.episodeGroups[0];
					VideoRecord[] videos = movie.episodes;
					if (videos.length == 1 && "url".equalsIgnoreCase(videos[0].sourceId)) {
						AppUiHelper.openUrl(this, videos[0].videoId, true);
						finish();
					}
				}
			}
		}

		// Info counts as stale when the plot is empty or it is older than 3600 × 12 × 1000 =
		// 43,200,000 ms, which is 12 hours. For example, info updated 13 hours ago reloads, while
		// info updated 2 hours ago with a plot does not.
		MovieInfo info = sharedState.currentMovie;
		if (info != null && 
				(TextUtils.isEmpty(info.plot) || System.currentTimeMillis() - info.updatedTime > 3600 * 12 * 1000L)) {
			// `blv-` movies are never fetched. Their existing info is only stored.
			if (info.guid.startsWith("blv-")) {
				VideoCacheDao.insertMovie(this, info);
			} else {
				MovieInfoLoader loader = MovieInfoLoader.getInstance();
				loader.setContext(getApplicationContext());
				
				// `loadingMovieInfo` takes the loader's return value. `onClickShare` refuses to
				// share while it stays true, and the callback sets it back to false.
				sharedState.loadingMovieInfo = loader.loadMovieInfo(info.guid, new Handler(new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						sharedState.loadingMovieInfo = false;
						if (1 == msg.what) {
							String text = msg.getData().getString("movieinfo");
							JSONObject jsonMovie;
							try {
								jsonMovie = new JSONObject(text);
								// A `t` key marks the short JSON form. Any other object is parsed
								// as the detail form.
								if (jsonMovie.has("t")) {
									info.parseShortJson(jsonMovie);
								} else {
									info.parseDetailJson(jsonMovie);
								}
								// The timestamp moves only after a successful parse, so a failed
								// load is retried on the next intent.
								info.updatedTime = System.currentTimeMillis();
							} catch (JSONException e) {
								Toast.makeText(ShowFromWXActivity.this, "无法解析影片信息。", Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(ShowFromWXActivity.this, "无法获取影片信息。", Toast.LENGTH_LONG).show();
						}
						// Stores the movie and refreshes the pages whatever the outcome, so the
						// loading state on screen always ends.
						VideoCacheDao.insertMovie(ShowFromWXActivity.this, info);
						deferRefreshTabs();
						return true;
					}
				}));
				// Releases the pages right away while the load is still running. The refresh comes
				// later from the callback.
				deferRefreshFragments();
			} 
		} else {
			deferRefreshTabs();
		}
		// Only a later intent that opened something forces the pages to load again. On the first
		// launch the pages load through their normal creation.
		if (opened && reset) {
			refreshPageContent();
		}
		// Rebinds the bring-back button on every detail page. During `onCreate` this finds no
		// pages, because the pager does not exist yet.
		MovieDetailFragment[] fragments = getVideoFragments();
		for (int i = 0; i < fragments.length; i++) {
			fragments[i].bindBringBackButton(fragments[i].getBringBackView());
		}

		return started;
	}

	/**
	 * Chooses the videos to share. A request coming from WeChat with a single video skips every
	 * dialog and shares to target 0.
	 */
	@SuppressWarnings("deprecation")
	public void chooseVideos(String[] titles, final boolean[] fromIndex,
			final VideoRecord[] from, boolean fromMultiSelection) {
		if (sharedState.forWeChatRequest && fromIndex.length == 1) {
			shareSelected(fromIndex, from, 0);
			return;
		}

		// With `fromMultiSelection` true the selection is taken as final and only the target
		// dialog is shown.
		if (fromMultiSelection) {
			showShareTargetDialog(fromIndex, from);
			return;
		}
		// multi-choice
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_videos_to_choose);
		// Ticks are written straight into the caller's `fromIndex` array. That same array then
		// goes to the target dialog and `selectChecked`.
		builder.setMultiChoiceItems(titles, fromIndex,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						fromIndex[which] = isChecked;
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showShareTargetDialog(fromIndex, from);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
		// Runs after `show()` returns, so the permission request appears while the choice dialog
		// is open.
		boolean canWrite = AppUtils.hasStoragePermission(this);
		if (!canWrite) {
			AppUtils.requestStoragePermissions(this, R.string.write_permission);
		}
	}

	/**
	 * Keeps the order of `from`. `fromIndex` must be at least as long as `from`. An all-false
	 * selection gives an empty array, never null.
	 */
	private VideoRecord[] selectChecked(boolean[] fromIndex, VideoRecord[] from) {
		ArrayList<VideoRecord> targets = new ArrayList<VideoRecord>(from.length);
		for (int i = 0; i < from.length; i++) {
			if (fromIndex[i]) {
				targets.add(from[i]);
			}
		}
		
		return targets.toArray(new VideoRecord[0]);
	}
	/**
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)    
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event resets the idle timer of the visible detail page before normal dispatch.
		notifyUserInteraction();
		return super.dispatchKeyEvent(event);
	}
	/**
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)    
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		notifyUserInteraction();
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Pages other than `MovieDetailFragment` ignore interaction, and a missing fragment fails the
	 * `instanceof` test.
	 */
	private void notifyUserInteraction() {
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof MovieDetailFragment) {
			((MovieDetailFragment)fragment).resetIdleTimer();
		}
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)    
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only player results are handled. A null result intent is ignored, so no resume point is
		// saved.
		if (requestCode == RequestCodes.PLAY_VIDEO)
		{
			if (data == null) return;
			// `takeFocusedItem` hands back the record that was played. Without a visible detail
			// page there is no record and only the pending-index step runs.
			MovieDetailFragment fragment = getCurrentVideoFragment(), candidate = null;
			VideoRecord record = null;
			if (fragment != null) {
				record = fragment.takeFocusedItem();
			}
			
			if (record != null) {
				// Status 2 saves a resume point and status 4 shows a hint. Other statuses are left
				// to `PlayerLauncher`.
				int status = PlayerLauncher.handlePlayerResult(this, record, resultCode, data, true, false);
				if (status == 2) {
					// With no `pref_resume_id` set, the resume point is only kept locally. With
					// one set, it is also posted as a signed `resume` write tagged with that id.
					String deviceId = AppUtils.getStringPrefOr(getApplicationContext(), "pref_resume_id", null);
					if (deviceId == null || deviceId.length() == 0) {
						String info = "已保存下次续播点";
						Toast.makeText(this, info, Toast.LENGTH_LONG).show();						
					} else {
						// The video id sent is a digest of `record.compositeId`, paired with the
						// record's `initialPlaybackTime` as the offset.
						sharedState.resumeVideoId = AppUtils.digestString(record.compositeId, true);
						sharedState.resumeOffset = record.initialPlaybackTime;
						final Map<String, String> postCommand = new HashMap<String, String>() {{
							put("cmd", "resume");
					   	    put("op", "write");
					   	    put("id", deviceId);
					   	    put("movie_id", sharedState.currentMovie.guid);
					   	    put("video_md5", sharedState.resumeVideoId);
					   	    put("resume_ms", String.valueOf(sharedState.resumeOffset));
					   	}};
					   	PushManager.getInstance().requestSigned(
					   	    Uri.parse("https://app.video-portal.example/push/api.php"), null, postCommand, true, 5000,
					   	    new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									sharedState.resumeRequestPending = false;
									if (msg.what == 1) {
										AppUtils.showToast(getApplicationContext(), "续播点保存成功");
									} else {
										AppUtils.showToast(getApplicationContext(), "跨设备续播点保存失败");
									}
									return true;
								}
					   	    }));
					}					
				} else if (status == 4) {
					String text = "如果未能播放完毕，请参见首页帮助";
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			}
			// When an index is pending, the forwarding page's list is redrawn. The visible page is
			// used if it is that kind, and otherwise the first such page among the existing detail
			// pages.
			if (sharedState.pendingIndex >= 0) {
				if (fragment instanceof ForwardWeChatFragment) {
					candidate = fragment;
				} else {
					MovieDetailFragment[] fragments = getVideoFragments();
					for (int i = 0; i < fragments.length; i++) {
						fragment = fragments[i];
						if (fragment instanceof ForwardWeChatFragment) {
							candidate = fragment;
							break;
						}
					}
				}
				if (candidate instanceof ForwardWeChatFragment) {
					((BaseAdapter) (candidate.getListAdapter())).notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back first closes an open menu. Next it steps back in the web view history on the movie
		// web page. Only then does it leave, releasing the player launcher and finishing.
		if (!closeMenuIfOpen()) {
			Fragment fragment = getCurrentFragment();
			if (fragment instanceof DoubanMovieFragment) {
				WebView webView = (WebView) findViewById(R.id.webView);			
				if (webView.canGoBack()) {
					webView.goBack();
					return;
				}
			}
			super.onBackPressed();
			PlayerLauncher.release(this);
			finish();
		}
	}

	public void onClickBackUp(View cmd) {
		hideMenu();
		AppUiHelper.showBackupOptionsDialog(null, this, null);
	}

	/**
	 * Play-list buttons carry their row position as an Integer tag. That position indexes the
	 * visible detail page's adapter.
	 */
	public void onClickCache(View button) {
		Fragment fragment = getCurrentFragment();
		if (fragment != null && fragment instanceof MovieDetailFragment) {
			MovieDetailFragment listFragment = ((MovieDetailFragment)fragment);
			int position = (Integer)(button.getTag());
			VideoRecord record = (VideoRecord)(listFragment.getListAdapter().getItem(position));
			this.showCacheDialog(record);
		}
	}

	public void onClickChooseCachePosition(View cmd) {
		hideMenu();
		AppUtils.chooseStorageCard(this, null, true, R.string.write_permission,
				R.string.write_permission_test_fail);
    }

	/**
	 * Overwrites the guest book cache file for the current movie id, or for `blv-weekly` when none
	 * is open, with empty content.
	 */
	public void onClickClearGuestBookCache(View cmd) {
		hideMenu();
		String movieId = getMovieId();
		AppUtils.writeCacheFile(this, movieId, "");
    }

	public void onClickHome(View home) {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP reuses a `MainActivity` already in the task and finishes the activities above
		// it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);	
	}

	public void onClickLike(View button) {
		Fragment fragment = getCurrentFragment();
		if (fragment != null && fragment instanceof MovieDetailFragment) {
			ListFragment listFragment = ((MovieDetailFragment)fragment);
			Integer position = (Integer)(button.getTag());
			// Guards against a stale tag whose row is gone after the list shrank.
			if (position.intValue() < listFragment.getListAdapter().getCount()) {
				Handler handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// Only success (`what == 1`) flags the video in the local store and hides
						// the like button, so a failed share can be tried again.
						if (msg.what == 1) {
							String videoId = msg.getData().getString("videoid");
							String sourceId = msg.getData().getString("sourceid");
							VideoCacheDao.updateVideoFlag(ShowFromWXActivity.this, videoId, sourceId, true);
							button.setVisibility(View.GONE);
						}
						return true;
					}
				});
				MovieInfo movie = sharedState.currentMovie;
				VideoRecord record = (VideoRecord) (listFragment.getListAdapter().getItem(position));
				// Prefers the record's own image unless it is empty or contains `douban`. For
				// example, an empty record image keeps `movie.imageUrl`.
				String poster = movie.imageUrl;
				String imageUrl = record.imageUrl;
				if (!TextUtils.isEmpty(imageUrl) && !imageUrl.contains("douban")) {
					poster = imageUrl;
				}
				PushManager.getInstance().shareVideo(handler,
						record,
						movie.guid, poster,
						PushSettings.getUsername(this), 
						PushSettings.getEncodedUserId(this), 
						PushSettings.getSubscription(this));
			}
		}
	}

	public void onClickPreferEncoding(View cmd) {
		hideMenu();
		// Flips the stored preference. The change takes effect on the next playback, not the
		// current one.
		boolean preferSoftware = ! AppUtils.prefersSoftwareDecoding(this);
		AppUtils.setPreferSoftwareDecoding(this, preferSoftware);
		String info = preferSoftware ? "已设置优先使用软件解压，下次播放时生效。" :
			"已解除优先使用软件解压，下次播放时生效。";
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	public void onClickShare(View button) {
		MovieInfo movie = sharedState.currentMovie;
		// Sharing needs loaded movie info, because the title and link are built from
		// `sharedState.currentMovie`.
		if (movie == null || sharedState.loadingMovieInfo) {
			String info = "请在影片信息成功获取之后再分享。";
			Toast.makeText(this, info, Toast.LENGTH_LONG).show();
			return;
		}
		Fragment fragment = getCurrentFragment();
		if (fragment != null && fragment instanceof MovieDetailFragment) {
			ListFragment listFragment = null;
			Adapter adapter = null;
			// Only the forwarding page and the video list page supply an adapter. The items are
			// read in adapter order.
			if (fragment instanceof ForwardWeChatFragment) {
				listFragment = ((ForwardWeChatFragment)fragment);
				adapter = listFragment.getListAdapter();
			} else if (fragment instanceof MovieVideoListFragment) {
				listFragment = ((MovieVideoListFragment)fragment);
				adapter = listFragment.getListAdapter();
			}

			int length = adapter.getCount();
			VideoRecord[] data = new VideoRecord[length];
			String[] titles = new String[length];
			VideoRecord record = null;
			for (int i = 0; i < length; i++) {
				record = (VideoRecord) (adapter.getItem(i));
				data[i] = record;
				titles[i] = record.title;
			}
			// Starts with every item ticked, and passes `fromMultiSelection` false so the tick
			// dialog is shown.
			boolean[] selections = new boolean[length];
			for (int i = 0; i < length; i++) {
				selections[i] = true;
			}
			chooseVideos(titles, selections, data, false);
		}
    }

	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		// Assigned before the base `onCreate` runs.
		statusBarColor = "#64004200";		
        super.onCreate(savedInstanceState);
        // Must come before `setContentView`, which the framework requires of window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // handle duplicates
    	Activity live = sharedState.activity;
    	// Keeps a single live screen by finishing the instance that `sharedState` still points to.
    	// `onDestroy` clears the pointer only if it is still this instance, so the old instance
    	// cannot wipe out the new one.
    	if ((live != null)) {
    	    live.finish();
    	}
    	sharedState.activity = this;
    	 
		// Runs before the layout exists, so any page refresh it asks for is stored in the pending
		// flags.
		boolean newLink = handleIntent(getIntent(), false);		
		if (newLink) {
			PushSettings.markPendingAndRegister(getApplicationContext());
		}

        setContentView(R.layout.movie);
        AppUiHelper.addStatusBarPadding(this, findViewById(android.R.id.content), new int[] {R.id.action_bar_bottom_panel_container});
        View subtitle = findViewById(R.id.textViewSubtitle);
        if (subtitle != null) {
        	// The subtitle's `tag_page_position` tag, set in `onPageSelected`, decides whether a
        	// tap toggles the message favourite or the movie favourite.
        	subtitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
					int page = (Integer) v.getTag(R.id.tag_page_position);
					if (adapter.isMessageTab(page)) {
						sharedState.toggleDetailFavorite(ShowFromWXActivity.this);
						sharedState.updateDetailTitleColor(v);
					} else {						
						sharedState.toggleMovieFavorite(ShowFromWXActivity.this);
						sharedState.updateMovieTitleColor(v);
					}
				}
			});
        }
		viewPager = (ViewPager) findViewById(R.id.pager);   
	    FragmentManager fm = getSupportFragmentManager(); 

	    // Built with `sharedState.fromDetail` together with the restored state, so the set of
	    // pages depends on how the screen was reached.
	    tabAdapter = new MainPagerAdapter(fm, savedInstanceState, sharedState.fromDetail);   
	    viewPager.setAdapter(tabAdapter);
	    
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}
            
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int position) {
                // Keeps the radio group, subtitle text, favourite colour and page tag in step with
                // the page that was swiped to. The page is then told it was selected if it listens
                // for that.
                int id = pageToRadioId(position);
				if (id != -1) {
                    RadioButton child = (RadioButton)findViewById(id);
					child.setChecked(true);
                    View subtitle = findViewById(R.id.textViewSubtitle);
                    if (subtitle != null) {
                        MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
                        ((TextView)subtitle).setText(adapter.getPageTitle(position));
                        subtitle.setTag(R.id.tag_page_position, position);
                        if (adapter.isMessageTab(position)) {
                        	sharedState.updateDetailTitleColor(subtitle);
						} else {						
							sharedState.updateMovieTitleColor(subtitle);
						}
                    }
                }
    			Fragment fragment = tabAdapter.getFragment(position);
				if (fragment instanceof PageSelectionListener) {
    				((PageSelectionListener)fragment).onPageSelected(position);
				}
            }

		});
		RadioGroup tabs = (RadioGroup) findViewById(R.id.tab_radio_group);
		// The start page is the message tab (page 3) when coming from a detail, and the videos tab
		// (page 2) otherwise. The message radio is hidden in the second case.
		int buttonId = sharedState.fromDetail ? R.id.radio_message : R.id.radio_videos;
		RadioButton start = (RadioButton)(tabs.findViewById(buttonId));
		start.setChecked(true);
		View msgRadio = tabs.findViewById(R.id.radio_message);
		msgRadio.setVisibility(sharedState.fromDetail ? View.VISIBLE : View.GONE);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(radioIdToPage(buttonId));
		// Added after the first `setChecked`, so that initial check does not also move the pager.
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int id) {
				int position = radioIdToPage(id);
				if (position != -1) {
					viewPager.setCurrentItem(position);
				}
			}
		});
		
		// Registers this activity and its handler with the player launcher only while the launcher
		// reports a current activity.
		if (PlayerLauncher.getCurrentActivity() != null) {
			PlayerLauncher.setCallbacks(this, handler);
		}

        // Replays the refreshes that `handleIntent` could not perform before `viewPager` existed.
        if (pendingRefreshList) {
		    deferRefreshFragments();
		}
        
        if (pendingRefreshInfo) {
            deferRefreshTabs();
        }
		
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps
		// are not delivered to it.
		if (android.os.Build.VERSION.SDK_INT >= 33)
			registerReceiver(cacheReceiver, new IntentFilter("cachenotification"), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(cacheReceiver, new IntentFilter("cachenotification"));
		
		Handler.Callback callback = new Handler.Callback() { 
			@Override
			public boolean handleMessage(Message msg) {
				AppUiHelper.showBackupReminder(ShowFromWXActivity.this);
				return false;
			}
		};
		// The callback shows the backup reminder and returns false.
		PushSettings.showSetupIfNeeded(this, callback);
		AppUtils.chooseStorageCard(this, null, false, R.string.write_permission,
				R.string.write_permission_test_fail);
    }
	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 to 5 match the cases in `onOptionsItemSelected`. Id 5, the projecting entry,
		// is the fourth item, at index 3.
		menu.add(0, 2, 0, R.string.choose_sd_card);
		menu.add(0, 3, 0, R.string.clear_guest_book_cache);
		menu.add(0, 4, 0, R.string.backup___);
		menu.add(0, 5, 0, getProjectingLabel());
		return true;
	}
	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
    protected void onDestroy() {
		// Pairs with the registration in `onCreate`. The shared pointer is cleared only if it
		// still refers to this instance.
		unregisterReceiver(cacheReceiver);
		if (sharedState.activity == this) {
			sharedState.activity = null;
		}
		super.onDestroy();
	}
	/**
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passing `reset` as true keeps the screen open when the new message cannot be parsed.
		handleIntent(intent, true);
	}
	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.menu_switch_player:
			break;
		case 1:
			this.onClickPreferEncoding(null);
			break;
		case 2:
			this.onClickChooseCachePosition(null);
			break;
		case 3:
			this.onClickClearGuestBookCache(null);
			break;
		case 4:
			this.onClickBackUp(null);		
			break;
		case 5:
			this.onClickProjecting(null);
			break;
		}
		// Every item reports as handled, including ids with no case.
		return true;
	}
	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			// Index 3 is the projecting item. Its label is refreshed each time because the
			// projecting state can change, and a menu without that item is ignored.
			menu.getItem(3).setTitle(getProjectingLabel());
		} catch (Exception e) {
			// nothing
		}
		return true;
	}
	/**
	 * receives cache notifications
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getStringExtra("cachenotification");
			// `cachemessages` broadcasts carry only text to show as a toast. Every other command
			// is passed to each existing detail page.
			if ("cachemessages".equalsIgnoreCase(command)) {
				String cacheStatus = intent.getStringExtra("videorecordermessages");
				Toast.makeText(ShowFromWXActivity.this, cacheStatus, Toast.LENGTH_SHORT).show();
			} else {
				MovieDetailFragment[] fragments = getVideoFragments();
				for (int i = 0; i < fragments.length; i++) {
					fragments[i].onCacheIntent(intent);
				}
			}
		}
	};
}
