/*
 * Base activity for the app's pages, providing a slide-in menu, projection (handing playback to an
 * external video app), permission-result handling and status-bar tinting. Sending a link to
 * another device runs showEditMessageDialog, then showPushTargetsDialog, which starts a
 * SubnetProbeTask. The task probes every address of the local /24 subnet on port 58080 and posts
 * each host that answers into the dialog's list. Picking a row calls sendAppLink, and the retry
 * button reopens the dialog through PushTargetsRunnable. lastMenuToggleTime is shared by hideMenu
 * and openMenu to debounce the menu.
 */
package cn.valvonex.messenger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.HttpUtil;
import app.util.NetworkConstants;
import base.HostActivity;
import cn.valvonex.messenger.Utility.AppUiHelper;
import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.Utility.PushManager;
import cn.valvonex.messenger.service.HttpServerService;
import cn.valvonex.player2.MediaOpenHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import lib.ui.subs.PlayerActivityBridge;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ProjectionBaseActivity extends HostActivity {

	/**
	 * Colour string handed to Color.parseColor; when a subclass sets it before onCreate and
	 * setContentView, the status bar becomes translucent and tinted.
	 */
	protected String statusBarColor;
	protected long lastMenuToggleTime = 0l;

	private DisplayImageOptions imageOptions;

	/**
	 * Set on the menu layout itself, so a tap on the menu's background closes it.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			hideMenu();
		}
	};

	/**
	 * The dialog and button arguments are ignored; it posts a fresh targets dialog, which starts a
	 * new subnet scan.
	 */
	private void reopenTargets(String title, String applink, DialogInterface dialog, int which) {

		runOnUiThread(new PushTargetsRunnable(this, title, applink));
	}

	/**
	 * Posts the title and link as a query string to the chosen host with a 2500 ms timeout. The
	 * callback shows a "received" toast when msg.what is 1 and a failure toast otherwise.
	 */
	private void sendAppLink(String ip, String title, String applink) {

		String pushURL = "http://" + ip + ":58080/~messenger/";

		Uri uri = Uri.parse(pushURL);

		HashMap<String, String> params = new HashMap<String, String>() {
			{
				put("title", title);
				put("applink", applink);
			}
		};
		String paramString = AppUtils.toQueryString(params);

		int timeout = 2500;
		// Built on the calling thread, which here is the dialog click on the UI thread, so the
		// toast runs there.
		Handler callback = new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {

				String toastMsg = "";
				if (msg.what == 1) {
					toastMsg = "对方已接收";
				} else {
					toastMsg = "发送失败";
				}

				AppUtils.showToast(ProjectionBaseActivity.this, toastMsg);

				return true;
			}

		});

		PushManager.getInstance().requestAsync(uri, null, paramString, timeout, callback);
	}

	/**
	 * Only enabling stores a package name; disabling keeps the old one, so the chooser preselects
	 * it next time.
	 */
	private void setProjecting(boolean projecting, String pkgname) {
		AppUtils.setProjecting(this, projecting);
		if (projecting) {
			AppUtils.setProjectingPackageName(this, pkgname);
		}

		Toast.makeText(this, projecting ? "投屏已开启，下次播放时生效。" : "投屏已关闭", Toast.LENGTH_SHORT).show();
	}

	private void showProjectionAppChooser(final String title, final String currentPackageName,
			final List<ResolveInfo> resolveInfos) {
		// One-element array so the dialog listeners can replace the chosen app; labels read
		// "label: package", and the current package is preselected.
		final ResolveInfo[] resolveInfo = new ResolveInfo[1];
		int numberOfApps = resolveInfos.size();
		CharSequence[] labels = new CharSequence[numberOfApps];
		int selection = -1;
		PackageManager pm = getPackageManager();
		for (int i = 0; i < numberOfApps; ++i) {
			ResolveInfo app = resolveInfos.get(i);
			labels[i] = app.loadLabel(pm) + ": " + app.activityInfo.packageName;
			if (currentPackageName != null && app.activityInfo.packageName.equalsIgnoreCase(currentPackageName)) {
				selection = i;
				resolveInfo[0] = app;
			}
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(title);
		alertDialog.setSingleChoiceItems(labels, selection, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int itemSelected) {
				resolveInfo[0] = resolveInfos.get(itemSelected);
			}

		});
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int button) {
				// Pressing OK with nothing selected leaves projection off.
				if (resolveInfo[0] != null)
					setProjecting(true, resolveInfo[0].activityInfo.packageName);
			}

		});
		alertDialog.setNegativeButton(android.R.string.cancel, null);
		alertDialog.setCancelable(true);
		alertDialog.show();
	}

	/**
	 * Only what == 1 is acted on, with arg1 == 1 starting the HTTP server and any other arg1
	 * stopping it; every message counts as handled.
	 */
	private boolean handleServerMessage(Message msg) {

		if (msg.what == 1) {
			if (msg.arg1 == 1)
				HttpServerService.start(this);
			else
				HttpServerService.stop(this);
		}

		return true;
	}

	private void onNegativeTbc(DialogInterface dialog, int which) {
		onClickTbc(null);
	}

	protected boolean isMenuVisible() {
		View layoutMenu = getMenuLayout();
		return layoutMenu != null && layoutMenu.getVisibility() == View.VISIBLE;
	}

	protected boolean closeMenuIfOpen() {
		if (isMenuVisible()) {
			hideMenu();
			return true;
		}
		return false;
	}

	protected void updateProjectingButton() {
		Button buttonProjecting = (Button) findViewById(R.id.buttonProjecting);
		if (buttonProjecting != null) {
			buttonProjecting.setText(getProjectingLabel());
		}
	}
	
	protected void setTranslucentStatus(boolean on) {
		if (on) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * The title argument is passed on to the targets dialog, while this dialog always shows a
	 * fixed title; OK with empty text sends nothing, and the "TBC" button resumes the last
	 * playback.
	 */
	protected void showEditMessageDialog(final String title, String defContent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("编辑消息");
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setText(defContent);
		builder.setView(editText);
		builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String applink = editText.getText().toString();
				if (applink.length() > 0) {
					dialog.dismiss();
					showPushTargetsDialog(title, applink);
				}
			}
		});
		builder.setNeutralButton("清空剪贴板", new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				AppUtils.clearClipboard(ProjectionBaseActivity.this);
			}
		});
		builder.setNegativeButton("TBC", (dialog, which) -> onNegativeTbc(dialog, which));
		builder.setCancelable(true);
		builder.show();
	}

	protected void showPushTargetsDialog(final String title, final String applink) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_wifi_push_targets_to_choose);
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice);
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (dialog instanceof AlertDialog) {
					ListView listView = ((AlertDialog) dialog).getListView();
					if (listView != null && listView.getAdapter() != null) {

						String ip = (String) listView.getAdapter().getItem(which);
						int i = ip.lastIndexOf("@");
						ip = ip.substring(i + 1);
						sendAppLink(ip, title, applink);
					}

				}
			}
		});

		// Links using the app's own scheme get no local-play button; a successful local open also
		// starts the HTTP server if Wi-Fi push is enabled.
		if (!applink.startsWith("valvonex://")) {
			builder.setPositiveButton("本机播放", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (AppUtils.openLink(ProjectionBaseActivity.this, applink)) {
						HttpServerService.startIfWifiPushEnabled(ProjectionBaseActivity.this);
					}
				}
			});
		}
		builder.setNegativeButton("关闭", null);
		// Back and outside taps do not close this dialog; only its buttons do.
		builder.setCancelable(false);

		builder.setNeutralButton(R.string.retry_scan, (dialog, which) -> reopenTargets(title, applink, dialog, which));

		final AlertDialog dialog = builder.create();
		dialog.show();

		// The Handler is created here on the UI thread, so rows are added to the adapter on that
		// thread while probes run in the background.
		new SubnetProbeTask(new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					String target = (String) msg.obj;
					ListView listView = dialog.getListView();
					if (listView != null && listView.getAdapter() instanceof ArrayAdapter<?>) {
						@SuppressWarnings("unchecked")
						ArrayAdapter<String> targets = (ArrayAdapter<String>) listView.getAdapter();
						targets.add(target);
					}
				}
			}
		}).execute("");

	}

	protected View getMenuLayout() {
		return findViewById(R.id.layout_menu);
	}

	/**
	 * Built once and reused, sending the referer headers with each image download and caching
	 * images on disk.
	 */
	protected DisplayImageOptions getImageOptions() {
		if (imageOptions == null) {
			imageOptions = new DisplayImageOptions.Builder()
					.extraForDownloader(NetworkConstants.refererHeaders).cacheOnDisk(true).build();
		}

		return imageOptions;
	}

	protected int getProjectingLabel() {
		return AppUtils.isProjectingEnabled(this) ? R.string.disable_projecting : R.string.enable_projecting;
	}

	/**
	 * Records the hide time so that openMenu ignores a reopen within 400 ms.
	 */
	public boolean hideMenu() {
		View layoutMenu = getMenuLayout();
		if (layoutMenu != null && layoutMenu.getVisibility() == View.VISIBLE) {
			layoutMenu.setVisibility(View.GONE);
			lastMenuToggleTime = SystemClock.elapsedRealtime();
			return true;
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();
	}

	public void onClickManageFontsAndSubtitles(View view) {
		MediaOpenHelper.openSubtitleManager(ProjectionBaseActivity.this);
	}

	public void onClickMessaging(View view) {

		MediaOpenHelper.showPushConsentDialog(ProjectionBaseActivity.this, !HttpServerService.serverStopped,
				new Handler(msg -> handleServerMessage(msg)));
	}

	public void onClickProjecting(View view) {
		hideMenu();
		if (!AppUtils.isProjectingEnabled(this)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("http://localhost/1.mp4"), "video/*");
			PackageManager pkgmgr = getPackageManager();
			List<ResolveInfo> players = pkgmgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (players.size() > 0) {
				showProjectionAppChooser("请选择投屏app (如: AllCast)", AppUtils.getProjectingPackageName(this),
						players);
			} else {
				Toast.makeText(this, "未找到合适的投屏app，可搜索使用 AllCast 或 AirBuddy", Toast.LENGTH_LONG).show();
			}
		} else {
			setProjecting(false, null);
		}
	}

	/**
	 * Prefers the player bridge's intent and falls back to the stored resume intent; any exception
	 * becomes a toast.
	 */
	public void onClickTbc(View view) {
		try {
			Intent intent = PlayerActivityBridge.getInstance().getActivityIntent();
			if (intent == null)
				intent = AppUtils.getResumeIntent(this, -1, true);
			if (intent != null)
				MediaOpenHelper.postPlayIntent(this, intent);
			else
				Toast.makeText(this, "目前还没有记录", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法播放历史内容", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (statusBarColor != null) {
			setTranslucentStatus(true);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Empty arrays mean the request was interrupted, so it is ignored.
		if (grantResults.length == 0) return;

		// Only the first permission's result is checked.
		boolean granted = grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
		// Integer.MIN_VALUE marks that no message has been chosen yet.
		int message = Integer.MIN_VALUE;
		// 111: write access for the video folder, 112: write access for data backup
		switch (requestCode) {
			case 111: {
				if (!granted) {
					message = R.string.write_permission;
				} else {
					boolean ok = AppUtils.setVideoCachePath(this, AppUtils.getVideoCachePref(this));
					AppUtils.showToastRes(this, ok ? R.string.write_permission_succeeded
							: R.string.write_permission_test_fail, true);
				}
			}
				break;

			case 112:

				// A denial with backup policy 2 leaves message unset, so the dialog below appears
				// only in the fallback cases.
				if (!granted) {
					// No message or options dialog when getBackupPolicy returns 2.
					if (NasUtility.getBackupPolicy(this) != 2) {
						message = R.string.write_permission_backup;
						AppUiHelper.showBackupOptionsDialog(null, this, null);
					}
				} else {
					NasUtility.backupData(this, true);
				}

				break;

		}

		// A denial shows the settings dialog before API 23, when the system will no longer show a
		// rationale, or when a message was chosen; for request 111 a denial always shows it.
		if (!granted && (Build.VERSION.SDK_INT < 23 || !shouldShowRequestPermissionRationale(permissions[0])
				|| message != Integer.MIN_VALUE)) {
			if (message == Integer.MIN_VALUE)
				message = R.string.showInstalledAppDetails;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("授权说明");
			builder.setMessage(message);
			builder.setPositiveButton("去查看和设置权限", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					AppUiHelper.openAppSettings(ProjectionBaseActivity.this,
							getPackageName());
				}
			});
			builder.setNegativeButton(R.string.iSee, null);
			builder.setCancelable(true);
			builder.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void openMenu(View view) {
		View layoutMenu = getMenuLayout();

		if (layoutMenu != null) {
			layoutMenu.setOnClickListener(menuClickListener);

			// A menu that is already open is closed instead.
			if (isMenuVisible()) {
				hideMenu();
				return;
			}

			long now = SystemClock.elapsedRealtime();
			// Debounce: after hideMenu at 1000 ms, a call at 1300 ms is 300 ms later and leaves
			// the menu hidden.
			if (now - lastMenuToggleTime > 400) {
				layoutMenu.setVisibility(View.VISIBLE);
				if (layoutMenu instanceof ViewGroup) {
					ViewGroup layout = (ViewGroup) layoutMenu;
					// Focus goes to the first child, so key navigation starts inside the menu.
					if (layout.getChildCount() > 0)
						layout.getChildAt(0).requestFocus();
				}
				updateProjectingButton();
			}
		} else {
			// Pages without a menu layout fall back to the options menu.
			openOptionsMenu();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		if (statusBarColor != null) {
			SystemBarTintManager statusBarTint = new SystemBarTintManager(this);
			statusBarTint.setStatusBarTintEnabled(true);
			statusBarTint.setNavigationBarTintEnabled(true);
			statusBarTint.setTintColor(Color.parseColor(statusBarColor));
		}
		// Every new layout starts with the menu hidden.
		hideMenu();
	}

	/**
	 * Scans the local /24 subnet for hosts answering on port 58080. onPreExecute derives the
	 * prefix and this device's last octet, doInBackground runs the probe threads, and results go
	 * to resultHandler with what = 1.
	 */
	class SubnetProbeTask extends AsyncTask<String, String, String> {

		private int hostIndex, lastOctet;
		private String subnetPrefix;
		private Handler resultHandler;
		private Object lock = new Object();

		/**
		 * Runs on each pool thread and keeps taking addresses until none remain. Hosts whose
		 * response is empty or fails are skipped, and the others are posted as "response@ip".
		 */
		private void probeHosts() {

			while (true) {
				String ip = nextCandidateAddress();
				if (ip == null)
					break;

				String url = "http://" + ip + ":58080/~messenger/";
				result: try {
					HttpUtil u = new HttpUtil();
					String response = u.fetchStringWithTimeout(Uri.parse(url), 1000);
					if (TextUtils.isEmpty(response))
						break result;
					String msg = response + "@" + ip;
					Message.obtain(resultHandler, 1, msg).sendToTarget();
				} catch (IOException e) {
					// hosts that do not answer are skipped
				}
			}

		}

		/**
		 * Hands out addresses under a lock so the 40 threads never probe one twice, skipping this
		 * device. With lastOctet 5 and hostIndex 5 it returns prefix + "6" and leaves hostIndex at
		 * 7; past 254 it returns null, so .0 and .255 are never probed.
		 */
		private String nextCandidateAddress() {
			synchronized (lock) {
				if (hostIndex == lastOctet)
					hostIndex++;
				if (hostIndex > 254)
					return null;
				return subnetPrefix + (hostIndex++);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return probeNetwork(params);
		}

		@Override
		protected void onPostExecute(String result) {
			finishProbe(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			String localIp = AppUtils.getLocalIpAddress(ProjectionBaseActivity.this,
					true, true);
			if (!TextUtils.isEmpty(localIp)) {
				int p = localIp.lastIndexOf(".");
				if (p > 0) {
					subnetPrefix = localIp.substring(0, p + 1);
					lastOctet = Integer.parseInt(localIp.substring(p + 1));
					AppUtils.showToastAsync(ProjectionBaseActivity.this, "app探测开始...", false);
				} else {
					subnetPrefix = null;
					lastOctet = 0;
					AppUtils.showToastAsync(ProjectionBaseActivity.this, "未获得有效的Wi-Fi地址", true);
				}

			}

		}

		protected String probeNetwork(String... params) {

			if (!TextUtils.isEmpty(subnetPrefix)) {
				// Starts at 1, or at 2 when this device is .1.
				hostIndex = lastOctet == 1 ? 2 : 1;
				int threadCount = 40;
				ExecutorService executor = Executors.newFixedThreadPool(threadCount);
				for (int i = 0; i < threadCount; ++i) {
					executor.execute(new Thread(new Runnable() {

						public void run() {
							probeHosts();
						}
					}, "ValvoNex detector thread " + i));
				}
				executor.shutdown();
				while (!executor.isTerminated());
			}
			return null;
		}

		protected void finishProbe(String result) {
			super.onPostExecute(result);

			// The completion toast appears only if a scan actually ran.
			if (subnetPrefix != null)
				AppUtils.showToastAsync(ProjectionBaseActivity.this, "app探测完毕", true);
		}

		SubnetProbeTask(Handler resultHandler) {
			this.resultHandler = resultHandler;
		}

	}

}
