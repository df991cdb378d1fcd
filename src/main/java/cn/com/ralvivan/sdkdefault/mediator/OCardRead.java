/*
 * Adapts an OTGCardReaderNDK to the IOTGCardReader interface, forwarding each call to one wrapped
 * reader built from the caller's Handler and Context. Unlike BCardRead, readCard_Sync and
 * getApplicationPath reach their own wrapped methods rather than a shared read or a constant.
 * OnDestroy quits the wrapped reader's looper and leaves the field set.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.OTGCardReaderNDK;

public class OCardRead implements IOTGCardReader {

	private OTGCardReaderNDK mOTGCardReader;

	public OCardRead(Handler handler,Context context) {
		mOTGCardReader = new OTGCardReaderNDK(handler, context);
	}

	@Override
	public boolean registerOTGCard() {
		return mOTGCardReader.registerOTGCard();
	}

	@Override
	public void readCard() {
		mOTGCardReader.readCard();
	}

	@Override
	public String readCard_Sync() {
		return mOTGCardReader.readCard_Sync();
	}

	@Override
	public String getApplicationPath() {
		return mOTGCardReader.getApplicationPath();
	}

	@Override
	public String getCardInfo() {
		return mOTGCardReader.getCardInfo();
	}

	@Override
	public int getServerPort() {
		return mOTGCardReader.getServerPort();
	}

	@Override
	public void setServerPort(int port) {
		mOTGCardReader.setServerPort(port);
	}

	@Override
	public String getServerAddress() {
		return mOTGCardReader.getServerAddress();
	}

	@Override
	public void setServerAddress(String ip) {
		mOTGCardReader.setServerAddress(ip);
	}

	@Override
	public void setKey(String strkey) {
		mOTGCardReader.setKey(strkey);
	}

	@Override
	public int readSimICCID(byte[] iccidbuffer) {
		// The caller supplies the buffer, and the int result comes straight from the wrapped
		// reader, which sets its meaning.
		return mOTGCardReader.readSimICCID(iccidbuffer);
	}

	@Override
	public boolean writeSimCard(String imsi, String smsNo) {
		return mOTGCardReader.writeSimCard(imsi,smsNo);
	}

	@Override
	public String TransmitCard(String apdu) {
		return mOTGCardReader.TransmitCard(apdu);
	}

	@Override
	public boolean SimInit() {
		return mOTGCardReader.SimInit();
	}

	@Override
	public String getSerialNumber() {
		return mOTGCardReader.GetSerialNumber();
	}

	@Override
	public void OnDestroy() {
		mOTGCardReader.getLooper().quit();
	}

}
