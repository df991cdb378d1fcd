package cn.com.ralvivan.sdkupdate;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The update server runs beside the card server: same address, the next port.
 */
public class Settings {
	public static boolean allowLog = false;

	public static URL urlOfSdkVersion(String ip, int port) throws MalformedURLException {
		return new URL("http", ip, port + 1, "/sdk/version");
	}

	public static URL urlOfSdk(String ip, int port) throws MalformedURLException {
		return new URL("http", ip, port + 1, "/sdk/sdk.zip");
	}
}
