/*
 * Saves and reads string values by key in the app's default SharedPreferences, which are shared by
 * every caller of these two static methods. A key that was never saved reads back as an empty
 * string.
 */
package cn.com.ralvivan.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ShareReferenceSaver {

	public static void saveData(Activity activity,String key,String value){
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(activity);
		// commit() writes synchronously, so the value is stored before this method returns.
		share.edit().putString(key,value).commit();
	}
	public static String getData(Activity activity,String key){
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(key,"");
	}
}
