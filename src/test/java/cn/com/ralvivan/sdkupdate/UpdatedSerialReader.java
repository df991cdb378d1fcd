/*
 * Opens any device and keeps its name, but fails every card call: readSimICCID gives -1 and
 * writeSimCard gives false, while the constructor, Close and OnDestroy do nothing.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.ISerialPortReader;

/** The implementation a newer SDK brings: it only records what it is asked. */
public class UpdatedSerialReader implements ISerialPortReader {
    /**
     * This field is static and is never cleared here, so the name of the last device opened
     * carries over between tests until a test resets it.
     */
    public static String opened;

    public UpdatedSerialReader(Handler handler, Context context) {
    }

    @Override
    public boolean Open(String device) {
        opened = device;
        return true;
    }

    @Override
    public void Close() {
    }

    @Override
    public int readSimICCID(byte[] iccid) {
        return -1;
    }

    @Override
    public boolean writeSimCard(String imsi, String smsNo) {
        return false;
    }

    @Override
    public void OnDestroy() {
    }
}
