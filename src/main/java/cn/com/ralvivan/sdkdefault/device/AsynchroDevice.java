/*
 * Declares send, sendData and DeviceHandler registration, which BlueCard and OTGCard implement.
 */
package cn.com.ralvivan.sdkdefault.device;

import cn.com.ralvivan.sdkdefault.handler.DeviceHandler;

public interface AsynchroDevice {
	byte[] send(byte[] datas);

	boolean sendData(byte[] datas);

	void register(DeviceHandler fsmHandler);
}
