/*
 * Adapts a SerialPortCardReader to the ISerialPortReader interface. Open and Close map to the
 * wrapped OpenPort and ClosePort, the two SIM calls forward unchanged, and OnDestroy quits the
 * wrapped reader's looper.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.ISerialPortReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.SerialPortCardReader;

public class SPCardRead implements ISerialPortReader {
	private static Handler deviceHandler;
	private SerialPortCardReader mSerialPortCardReader;

	public SPCardRead(Handler handler,Context context) {
		mSerialPortCardReader = new SerialPortCardReader(handler, context);
	}

	@Override
	public boolean Open(String device) {
		// The device string passes straight to OpenPort, and its boolean result is returned as is.
		return mSerialPortCardReader.OpenPort(device);
	}

	@Override
	public void Close() {
		mSerialPortCardReader.ClosePort();
	}

	@Override
	public int readSimICCID(byte[] iccid) {
		return mSerialPortCardReader.readSimICCID(iccid);
	}

	@Override
	public boolean writeSimCard(String imsi, String smsNo) {
		return 	mSerialPortCardReader.writeSimCard(imsi, smsNo);
	}

	@Override
	public void OnDestroy() {
		mSerialPortCardReader.getLooper().quit();
	}

}
