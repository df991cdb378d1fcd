/*
 * Adapts an NFCardReaderNDK to the INFCardReader interface by forwarding each call to one wrapped
 * reader built from the caller's Handler and Context. Reads are driven by an Intent the caller
 * passes in. readCardWithIntent returns nothing, and readCardWithIntent_Sync returns a string.
 * isNFC lets the caller test an Intent first. OnDestroy quits the wrapped reader's looper.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.NFCardReaderNDK;

public class NCardRead implements INFCardReader {
	private NFCardReaderNDK mNFCardReader;

	public NCardRead(Handler handler,Context context) {
		 mNFCardReader = new NFCardReaderNDK(handler,context);
	}

	@Override
	public boolean EnableSystemNFCMessage() {
		return mNFCardReader.EnableSystemNFCMessage();
	}

	@Override
	public void DisableSystemNFCMessage() {
		mNFCardReader.DisableSystemNFCMessage();
	}

	@Override
	public void readCardWithIntent(Intent intent) {
		 // Returns nothing to the caller; use the _Sync variant to get the card string back.
		 mNFCardReader.readCardWithIntent(intent);
	}

	@Override
	public String readCardWithIntent_Sync(Intent intent) {
		return mNFCardReader.readCardWithIntent_Sync(intent);
	}

	@Override
	public String getApplicationPath() {
		return mNFCardReader.getApplicationPath();
	}

	@Override
	public void setServerAddress(String ip) {
		mNFCardReader.setServerAddress(ip);
	}

	@Override
	public void setServerPort(int port) {
		mNFCardReader.setServerPort(port);
	}

	@Override
	public int getServerPort() {

		return mNFCardReader.getServerPort();
	}

	@Override
	public String getServerAddress() {

		return mNFCardReader.getServerAddress();
	}

	@Override
	public String getCardInfo() {
		return mNFCardReader.getCardInfo();
	}

	@Override
	public void setKey(String strkey) {
		mNFCardReader.setKey(strkey);

	}

	@Override
	public boolean isNFC(Intent intent) {
		return mNFCardReader.isNFC(intent);
	}


	@Override
	public void OnDestroy() {
		mNFCardReader.getLooper().quit();
	}

}
