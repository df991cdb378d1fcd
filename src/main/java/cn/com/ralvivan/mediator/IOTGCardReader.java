package cn.com.ralvivan.mediator;

/**
 * USB OTG ID-card and SIM reader; SdkLoader finds its implementation by this interface.
 */
public interface IOTGCardReader {
	boolean registerOTGCard();

	void readCard();

	String readCard_Sync();

	String getApplicationPath();

	String getCardInfo();

	int getServerPort();

	void setServerPort(int port);

	String getServerAddress();

	void setServerAddress(String ip);

	void setKey(String strkey);

	int readSimICCID(byte[] iccid);

	boolean writeSimCard(String imsi, String smsNo);

	String TransmitCard(String apdu);

	boolean SimInit();

	String getSerialNumber();

	void OnDestroy();
}
