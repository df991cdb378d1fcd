/*
 * Android helpers for Wi-Fi and mobile connectivity, running a shell command for its text output,
 * storing string settings in shared preferences, and testing for blank strings. The connectivity
 * getters return a network state or null, and isConnectionState turns that into a boolean that
 * counts CONNECTING as working. execShellStr uses isStringEmpty to drop blank lines.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ToolUtil {
	
    /**
     * Runs both checks on a new thread and only logs the outcome.
     */
    public static  void checkWWW(final Context ct,final Handler handler) {
        new Thread() {
            public void run() {
                boolean b_wifi = isWifiWorking(ct);
                boolean b_3G = is3GWorking(ct);
                if ((!b_3G) && (!b_wifi)) {
                    Log.d("ConstTool", "无网络");
                } else {
                    Log.d("ConstTool", "WIFI上网");
                }

            }
        }.start();
    }

	/**
	 * Returns null for a null context or for absent Wi-Fi network info, which isConnectionState
	 * treats as not working.
	 */
	public static NetworkInfo.State getWifiState(Context context){
		if(context == null)
			return null;
	     ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	     return info == null ? null : info.getState();
	    }

	
	/**
	 * Returns stdout lines and then stderr lines, each ending in a newline, with blank lines
	 * dropped; on an exception it prints the exception and returns whatever was collected.
	 */
	public static String execShellStr(String cmd){
		
		
		String[] cmdStrings = {"sh","-c",cmd};
	    Process process = null;
	    String retString = "";
	    File errFile = null;
	    BufferedReader in = null;
	    BufferedReader err = null;
	    try {
	      // stderr goes to a file, so a command that writes much of it cannot block on a full pipe
	      errFile = File.createTempFile("shell", ".err");
	      process = new ProcessBuilder(cmdStrings).redirectError(errFile).start();
	      in = new BufferedReader(
	                              new InputStreamReader(process.getInputStream()),7777);
	      
	      err = new BufferedReader(
                  new FileReader(errFile),7777);
	      String line = null;
	      // Read stdout first; once it is exhausted, fall back to stderr
	      while (true) {
	        line = in.readLine();
	        if (line == null)
	        { 
	        	line = err.readLine();
		          if (line == null)
		          {
	        	break;
		          }
	          
	        }
	        
	        if (isStringEmpty(line) == false) {
	          retString += (line + "\n");
	        }
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    } finally {
	      try {
	        if (in != null) in.close();
	        if (err != null) err.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	      // Runs on every path: the readers are closed, the process is destroyed and the temporary
	      // stderr file is deleted.
	      if (process != null) process.destroy();
	      if (errFile != null) errFile.delete();
	    }
	    
	    return (retString);
	}

    public static  boolean  isWifiWorking(Context ct){
    	return isConnectionState(getWifiState(ct)) ;
    }

    public static boolean is3GWorking(Context ct) {
    	return isConnectionState(get3GState(ct));
    }

    public static NetworkInfo.State get3GState(Context context) {
      if (context == null) {
        return null;
      }
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
          Context.CONNECTIVITY_SERVICE);
      // TYPE_MOBILE is the default mobile data network of any generation, not only 3G.
      NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      return info == null ? null : info.getState();
    }
    
    
    public static void saveConfig(Context ct,String strKey,String strValue)
    {
    	// commit writes to disk before returning, and MODE_MULTI_PROCESS makes the file be
    	// rechecked for changes made by other processes.
    	SharedPreferences setting = ct.getSharedPreferences("YaXin", Context.MODE_MULTI_PROCESS);
    	SharedPreferences.Editor editor = setting.edit();
    	editor.putString(strKey, strValue);
    	editor.commit();
    	
    }
    
    public static String getConfig(Context ct,String strKey)
    {
    	SharedPreferences setting = ct.getSharedPreferences("YaXin", Context.MODE_MULTI_PROCESS);
    	// A key that was never saved reads as an empty string, the same as a saved empty value.
    	String strVaule = setting.getString(strKey, "");
    
    	return strVaule;
    	
    }    
    
    private static boolean isConnectionState(NetworkInfo.State state){
		// A null state fails both comparisons, so a missing context or missing network info gives
		// false.
		if ((NetworkInfo.State.CONNECTED == state)
	            || (NetworkInfo.State.CONNECTING == state))
	            return true;
	        else {
	          return false;
	        }
		
	}
    
    public static boolean isStringEmpty(String string) {
    	  // Null, empty and whitespace-only strings count as empty, since trim strips characters
    	  // up to U+0020.
    	  return (string == null) || (string.trim().length() == 0) || ("".equals(
    	    string.trim()));
    	}
}
