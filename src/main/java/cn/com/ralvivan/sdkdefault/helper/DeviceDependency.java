package cn.com.ralvivan.sdkdefault.helper;

/**
 * Which RFCOMM socket this phone needs. No phone model is known here to need the fixed channel
 * or the insecure socket, so every phone gets the secure socket.
 */
public class DeviceDependency {
	public static boolean shouldUseFixChannel() {
		return false;
	}

	public static boolean shouldUseSecure() {
		return true;
	}
}
