/*
 * Keeps an activity, title and link so the push-targets dialog can be reopened on the UI thread.
 */
package cn.valvonex.messenger;

class PushTargetsRunnable implements Runnable {

	final ProjectionBaseActivity activity;
	final String title;
	final String appLink;

	PushTargetsRunnable(ProjectionBaseActivity activity, String title, String appLink) {
		this.activity = activity;
		this.title = title;
		this.appLink = appLink;
	}

	@Override
	public void run() {
		activity.showPushTargetsDialog(title, appLink);
	}

}
