/*
 * Adapts a BlueCardReaderNDK to the IBluetoothReader interface. The constructor builds one wrapped
 * reader from the caller's Handler and Context, and most methods forward to it unchanged.
 * getApplicationPath and isConnected answer locally with an empty string and false. OnDestroy ends
 * the session by quitting the wrapped reader's looper.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.BlueCardReaderNDK;

public class BCardRead implements IBluetoothReader {
    private BlueCardReaderNDK mBlueCardReader;

    public BCardRead(Handler handler,Context context) {
        mBlueCardReader = new BlueCardReaderNDK(handler, context);
    }


    @Override
    public boolean registerBlueCard(String mac) {
        return mBlueCardReader.registerBlueCard(mac);
    }

    @Override
    public boolean unRegisterBlueCard() {
        return mBlueCardReader.unRegisterBlueCard();
    }

    @Override
    public void readCard() {
        mBlueCardReader.readCard();
    }

    @Override
    public String readCard_Sync() {
        // Uses the same wrapped readCard as the void readCard above, which drops this string; here
        // it is handed back to the caller.
        return mBlueCardReader.readCard();
    }

    @Override
    public String getApplicationPath() {
        return "";
    }

    @Override
    public String getCardInfo() {
        return mBlueCardReader.getCardInfo();
    }

    @Override
    public int getServerPort() {
        return mBlueCardReader.getServerPort();
    }

    @Override
    public void setServerPort(int port) {
        mBlueCardReader.setServerPort(port);

    }

    @Override
    public String getServerAddress() {
        return mBlueCardReader.getServerAddress();
    }

    @Override
    public void setServerAddress(String ip) {
        mBlueCardReader.setServerAddress(ip);
    }

    @Override
    public boolean isConnected() {
        // Returns false on every call; the wrapped reader is not asked.
        return false;
    }

    @Override
    public void setKey(String strkey) {
        mBlueCardReader.setKey(strkey);
    }

    @Override
    public int readSimICCID(byte[] iccid) {
        return mBlueCardReader.readSimICCID(iccid);
    }

    @Override
    public boolean writeSimCard(String imsi, String smsNo) {
        return mBlueCardReader.writeSimCard(imsi,smsNo);
    }

    @Override
    public String TransmitCard(String apdu) {
        return mBlueCardReader.TransmitCard(apdu);
    }

    @Override
    public boolean SimInit() {
        return mBlueCardReader.SimInit();
    }

    @Override
    public String getSerialNumber() {
        return mBlueCardReader.GetSerialNumber();
    }

    @Override
    public void OnDestroy() {
        // Quits the wrapped reader's looper; the field keeps the instance, so any later call still
        // reaches that reader.
        mBlueCardReader.getLooper().quit();
    }
}
