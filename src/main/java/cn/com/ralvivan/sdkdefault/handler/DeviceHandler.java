/*
 * Callback that receives byte arrays read from a device, such as each complete frame from
 * SocketDevice.
 */
package cn.com.ralvivan.sdkdefault.handler;

public interface DeviceHandler {
	void onResult(byte[] data);
}
