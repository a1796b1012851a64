/*
 * Persists push-registration state in the default SharedPreferences and decides when to register
 * with the push server. The setup dialogs store a username and a sorted, comma-separated list of
 * subscription codes. They then mark a registration as pending and call registerIfDue.
 * registerIfDue reads the pending flag and two timestamps and, when registration is due, passes
 * the stored values to PushManager.register, whose registerDevice writes the timestamps and clears
 * the flag. Every setter uses commit, which writes synchronously on the calling thread.
 */
package cn.valvonex.messenger.Utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import cn.valvonex.messenger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.AppUtils;
import app.util.NetworkConstants;

public abstract class PushSettings
{
	final private static String PREFERENCE_KEY_USERNAME	= "username";
	final private static String PREFERENCE_KEY_SUBSCRIPTION	= "subscription";
	final private static String PREFERENCE_KEY_THIRD_PARTY_POST_TIME = "thirdpartypushposttime";
	final private static String PREFERENCE_KEY_PUSH_SERVER_FAILED_TIME = "pushserverfailedtime";
	final private static String PREFERENCE_KEY_SUBSCRIBE_PENDING = "subscribepending";

	
	private static String cachedThirdPartyUserId = null;

	public static boolean isBlocked() {
		return false;
	}
	
	public static boolean isAllowed() {
		return true;
	}
	
	public static boolean isSubscribePending(final Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(PREFERENCE_KEY_SUBSCRIBE_PENDING, false);
	}
	
	public static long getThirdPartyPostTime(final Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A default of 0 makes an unwritten timestamp count as long ago: now minus 0 exceeds both
		// the one-hour and the one-minute limits in registerIfDue.
		return sharedPreferences.getLong(PREFERENCE_KEY_THIRD_PARTY_POST_TIME, 0);
	}
	
	public static long getPushServerFailedTime(final Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getLong(PREFERENCE_KEY_PUSH_SERVER_FAILED_TIME, 0);
	}
	
	public static String getSubscription(final Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(PREFERENCE_KEY_SUBSCRIPTION, "");
	}
	
	public static String getUsername(final Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(PREFERENCE_KEY_USERNAME, "");
	}
	
	private static String getThirdPartyUserId(final Context context) {
		String userid = cachedThirdPartyUserId;
		if (TextUtils.isEmpty(userid)) {
			userid = AppUtils.getStringPref(context, "thirdpartypushuserid");
		}
		return userid;
	}

	/**
	 * Resolves the id from the stored user id, then the third-party id, then a new "u"-prefixed
	 * random id. It stores the result so later calls return the same value.
	 */
	public static String getUserId(final Context context) {
		String userid = AppUtils.getStringPref(context, "user_id");
		if (TextUtils.isEmpty(userid)) {
			 userid = getThirdPartyUserId(context);
			 if (TextUtils.isEmpty(userid)) {
				 userid = "u" + AppUtils.randomId(context);
			 }
			 AppUtils.setStringPref(context, "user_id", userid);
		}
		return userid;
	}
	
	public static void showSetupIfNeeded(final Context context, final Handler.Callback callback) {
		// The dialogs appear only when both username and subscription are empty; otherwise the
		// callback runs at once with a null message.
		if(TextUtils.isEmpty(getUsername(context)) && TextUtils.isEmpty(getSubscription(context)))
		{
			showSubscriptionDialog(context, callback);
		} else if (callback != null) {
			callback.handleMessage(null);
		}
	}
	
	/**
	 * Shows two chained dialogs: OK in the name dialog saves the username and opens the
	 * subscription dialog. The callback gets a null message from either Cancel, and what 1 only
	 * after subscriptions are saved.
	 */
	public static void showSubscriptionDialog(final Context context, final Handler.Callback callback)
	{
		AlertDialog.Builder dialogName = new AlertDialog.Builder(context);
		dialogName.setTitle("请随意输入一个昵称");
		
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		String currentUsername = getUsername(context);
		input.setText(currentUsername);
		dialogName.setView(input);
		dialogName.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String value = input.getText().toString();
				// The username is saved before the second dialog opens, so cancelling the
				// subscription dialog keeps the new name.
				PushSettings.setUsername(context, value);
				
				int count = NetworkConstants.shuffledAlphabet.length;
				final boolean[] defaultChoices = new boolean[count];
				for (int i = 0; i < count; i++) {
					defaultChoices[i] = false;
				}
				// Codes are matched by position: index i in shuffledAlphabet is item i in
				// R.array.subscriptions, so both arrays must keep the same order and length.
				final List alphabetList = Arrays.asList(NetworkConstants.shuffledAlphabet);
				final ArrayList selected = new ArrayList(36);
				String subscription = getSubscription(context);
				if (subscription != null && subscription.length() > 0) {
					// Each stored code found in shuffledAlphabet is preselected. Codes not found
					// are left out of selected, so they drop from the list saved on OK.
					String[] subscriptions = subscription.split(",");
					for (String code : subscriptions) {
						int index = alphabetList.indexOf(code);
						if (index >= 0) {
							selected.add(NetworkConstants.shuffledAlphabet[index]);
							defaultChoices[index] = true;
						}
					}
				}
				// When nothing is preselected, codes "a" and "b" are added and indexes 0 and 1
				// checked. Code "1" and index 9 are added too when isSupportedApp is true.
				if (selected.size() == 0) {
					selected.add("a");
					defaultChoices[0] = true;
					selected.add("b");
					defaultChoices[1] = true;
					if (PushSettings.isSupportedApp(context)) {
						selected.add("1");
						defaultChoices[9] = true;
					}
				}
			
				AlertDialog.Builder dialogSubject = new AlertDialog.Builder(context);
				dialogSubject.setTitle("请选择希望订阅的视频类型或题材");
				dialogSubject.setMultiChoiceItems(R.array.subscriptions, defaultChoices, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (isChecked) {
						    // remove deletes the first equal element, so unchecking an item
						    // removes one copy of its code.
						    selected.add(NetworkConstants.shuffledAlphabet[which]);
						} else {
						    selected.remove(NetworkConstants.shuffledAlphabet[which]);
						}
					}
				});
				dialogSubject.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sorting makes the stored string independent of click order: checking "b"
						// and then "a" stores "a,b".
						String[] selectedSubscription = (String[])selected.toArray(new String[0]);
						Arrays.sort(selectedSubscription);
						String subscription = AppUtils.joinArray(selectedSubscription, ",");
						setSubscription(context, subscription);
						// The registration is marked pending before the callback runs, so the new
						// subscription keeps being retried until a registration succeeds.
						PushSettings.markPendingAndRegister(context);
						if (callback != null) {
							Message msg = new Message();
							msg.what = 1;
							callback.handleMessage(msg);
						}
					}
				});
				dialogSubject.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.handleMessage(null);
						}
					}
				});
				
				// A non-cancelable dialog can be closed only through its buttons, so leaving it
				// always goes through a button handler and its callback call.
				dialogSubject.setCancelable(false);
				dialogSubject.show();
			}
		});
		dialogName.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.handleMessage(null);
				}
			}
		});
		dialogName.setCancelable(false);
		dialogName.show();
	}
	
	/**
	 * True if any of the six listed packages is installed. The result changes the registration
	 * name suffix in PushManager and the default subscription codes above.
	 */
	public static boolean isSupportedApp(final Context context) {
		return AppUtils.isPackageInstalled(context, "mobi.jackd.android")
				|| AppUtils.isPackageInstalled(context, "com.wealoha.social")
				|| AppUtils.isPackageInstalled(context, "com.grindrapp.android")
				|| AppUtils.isPackageInstalled(context, "com.soft.blued")
				|| AppUtils.isPackageInstalled(context, "com.feizan")
				|| AppUtils.isPackageInstalled(context, "com.feizan.android.snowball"); 
	}
	
	public static void markPendingAndRegister(final Context context) {
		// The flag is set first so registerIfDue treats the registration as due without the
		// hour-long third-party check.
		setSubscribePending(context, true);
		registerIfDue(context, false, false);
	}
	
	// Registers when a subscription is pending or the third-party id was posted over an hour ago,
	// but not within a minute of a failed attempt.
	public static void registerIfDue(final Context context, final boolean echo, final boolean isGX)
	{
		boolean due = PushSettings.isSubscribePending(context);
		if (!due) {
			String userid = PushSettings.getThirdPartyUserId(context);
			if (userid != null && userid.length() > 0) {
				long time = PushSettings.getThirdPartyPostTime(context);
				long now = System.currentTimeMillis();
				// Example: a post 5,400,000 ms ago exceeds 3,600,000, so registration is due.
				due = now - time > 3600000L;
			}
		}
		
		if (due) {
			long time = PushSettings.getPushServerFailedTime(context);
			long now = System.currentTimeMillis();
			// Example: a failure 30,000 ms ago is below 60,000, so due turns false and nothing is
			// sent.
			due = now - time > 60000L;
		}
		
		if (due) {
			// The registration id is null, so this relies on getUserId, which may create and
			// persist a new id here.
			PushManager.getInstance().register(
					context, 
					null,
					PushSettings.getUsername(context), 
					PushSettings.getSubscription(context), 
					PushSettings.getUserId(context),
					AppUtils.getVersionCode(context),
					echo, 
					isGX);
		}
	}
	
	public static void setThirdPartyPostTime(final Context context, final long time) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(PREFERENCE_KEY_THIRD_PARTY_POST_TIME, time);
		editor.commit();
	}
	
	public static void setPushServerFailedTime(final Context context, final long time) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(PREFERENCE_KEY_PUSH_SERVER_FAILED_TIME, time);
		editor.commit();
	}
	
	public static void setSubscribePending(final Context context, final boolean pending) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREFERENCE_KEY_SUBSCRIBE_PENDING, pending);
		editor.commit();
	}
	
	public static void setSubscription(final Context context, final String value)
	{
    	// A null value is ignored and leaves the stored subscription unchanged; an empty string is
    	// stored.
    	if (value == null) {
    		return;
    	}
        
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(PREFERENCE_KEY_SUBSCRIPTION, value);
    	editor.commit();
	}
	
	public static void setUsername(final Context context, final String value)
	{
    	if (value == null) {
    		return;
    	}
    	
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(PREFERENCE_KEY_USERNAME, value);
    	editor.commit();
	}
	
    public static void noop() {
    }
    
    public static String getEncodedUserId(final Context context) {
    	String secret = null;
    	String userid = null;
    	if (TextUtils.isEmpty(secret)) {
    		userid = getUserId(context);
    	}
		if (TextUtils.isEmpty(userid)) {
			return "";
		}
		// Returns AppUtils.sha1String of the resolved user id instead of the id itself, or an
		// empty string when no id is found.
		return AppUtils.sha1String(userid);
    }
}
