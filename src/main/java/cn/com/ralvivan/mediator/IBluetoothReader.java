/*
 * The example sets the server address, port and key and registers the reader's MAC before it calls
 * readCard_Sync, which returns the card as a String.
 */
package cn.com.ralvivan.mediator;

/**
 * Bluetooth ID-card and SIM reader; SdkLoader finds its implementation by this interface.
 */
public interface IBluetoothReader {
	boolean registerBlueCard(String mac);

	boolean unRegisterBlueCard();

	void readCard();

	String readCard_Sync();

	String getApplicationPath();

	String getCardInfo();

	int getServerPort();

	void setServerPort(int port);

	String getServerAddress();

	void setServerAddress(String ip);

	boolean isConnected();

	void setKey(String strkey);

	int readSimICCID(byte[] iccid);

	boolean writeSimCard(String imsi, String smsNo);

	String TransmitCard(String apdu);

	boolean SimInit();

	String getSerialNumber();

	void OnDestroy();
}
