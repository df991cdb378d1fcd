/*
 * Works like the Bluetooth contract, except that the card arrives in an Intent, which isNFC can
 * test before readCardWithIntent or readCardWithIntent_Sync reads it.
 */
package cn.com.ralvivan.mediator;

import android.content.Intent;

/**
 * NFC ID-card reader; SdkLoader finds its implementation by this interface.
 */
public interface INFCardReader {
	boolean EnableSystemNFCMessage();

	void DisableSystemNFCMessage();

	void readCardWithIntent(Intent intent);

	String readCardWithIntent_Sync(Intent intent);

	String getApplicationPath();

	void setServerAddress(String ip);

	void setServerPort(int port);

	int getServerPort();

	String getServerAddress();

	String getCardInfo();

	void setKey(String strkey);

	boolean isNFC(Intent intent);

	void OnDestroy();
}
