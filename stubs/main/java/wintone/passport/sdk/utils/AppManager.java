// Stand-in for the app-management library: keeps the activities BaseActivity hands it.
package wintone.passport.sdk.utils;

import android.app.Activity;

import java.util.Stack;

public class AppManager {
	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activities = new Stack<Activity>();

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** Finishes the current (last created) activity. */
	public void finishActivity() {
		if (!activities.isEmpty()) {
			activities.pop().finish();
		}
	}
}
