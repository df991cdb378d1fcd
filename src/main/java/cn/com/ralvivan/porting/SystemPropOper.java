/*
 * Reads and writes Android system properties by running getprop and setprop through
 * CommunicateShell. getValueFromSysProp runs getprop for one key and takes the first output line,
 * getSysProp parses the full getprop listing into a map, and setSysProp builds and posts a setprop
 * command.
 */
package cn.com.ralvivan.porting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SystemPropOper {
	public static String COMMAND_GETPROP = "getprop";

	/**
	 * A null key returns null without running anything; otherwise the first line of the shell
	 * output is taken as the value, so the output list must hold at least one line.
	 */
	public static String getValueFromSysProp(String strKey) {
		String strValue = null;
		String strComm = null;
		List<String> stringList = null;
		if (strKey != null) {
			strComm = COMMAND_GETPROP + " " + strKey;
			stringList = CommunicateShell.postShellComm(strComm);
			strValue = stringList.get(0);
		}
		return strValue;
	}

	private static Map<String, Object> getSysProp() {
		Map<String, Object> mapSysProp = new HashMap<String, Object>();
		List<String> stringList = CommunicateShell.postShellComm(COMMAND_GETPROP);
		if (stringList.size() > 0) {
			Iterator<String> it = stringList.iterator();
			while (it.hasNext()) {
				String strItem = it.next();
				// The text before the first colon becomes the key and the text up to the next
				// colon the value, for example "[a]: [b]" maps "[a]" to " [b]"; lines without a
				// colon are skipped.
				String[] strTemp = strItem.split(":");
				if (strTemp.length > 1) {
					mapSysProp.put(strTemp[0], strTemp[1]);
				}
			}
		}

		return mapSysProp;
	}

	/**
	 * Runs nothing when either argument is null; otherwise posts "setprop key value" with single
	 * spaces between the parts.
	 */
	public static void setSysProp(String strKey, String strValue) {
		String strComm = null;
		if ((strKey != null) && (strValue != null)) {
			strComm = new StringBuffer().append("setprop").append(" ").append(strKey).append(" ").append(strValue).toString();
			CommunicateShell.postShellComm(strComm);
		}
	}
}
