package cn.com.ralvivan.mediator;

/**
 * Serial-port SIM writer; SdkLoader finds its implementation by this interface.
 */
public interface ISerialPortReader {
	boolean Open(String device);

	void Close();

	int readSimICCID(byte[] iccid);

	boolean writeSimCard(String imsi, String smsNo);

	void OnDestroy();
}
