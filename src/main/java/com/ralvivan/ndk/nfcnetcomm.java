/*
 * Bridges the nfcnetcomm native library, loaded with the class, to an NFC card data object and
 * reader. The constructor stores both objects and a handler in static fields that all instances
 * share. The send method writes only while the card reports a connection and returns the card's
 * own reply. The file methods read and return cached data, and the result and error methods
 * forward to the reader. A byte-returning method that fails returns 0xFF 0xFF 0xFF.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.mediator.impl.CachedNFCCardData;
import cn.com.ralvivan.sdkdefault.mediator.impl.LogUtil;
import cn.com.ralvivan.sdkdefault.mediator.impl.NFCardReaderNDK;

public class nfcnetcomm {

    private static CachedNFCCardData cachedNFCCard;
    private static NFCardReaderNDK mnfcReadCard;
    private static Handler deviceHandler;

    /**
     * These assignments write static fields, so the newest instance decides which objects every
     * static method uses.
     */
    public  nfcnetcomm(CachedNFCCardData nfcCard, NFCardReaderNDK nfcReadCard,Handler handler) {
        this.cachedNFCCard = nfcCard;
        this.mnfcReadCard = nfcReadCard;
        this.deviceHandler = handler;
    }

    static {
        System.loadLibrary("nfcnetcomm");
    }

    public native boolean Connect(String  serverip,int port,String imsi,String ver,String appid);
    public native void Close();
    public native void setJNIEnv();

    /**
     * Unlike the Bluetooth version, there is no separate read step: the value returned by write is
     * the reply. A missing connection and a null reply both give 0xFF 0xFF 0xFF. cachedNFCCard is
     * used without a null check, so calling this before the constructor throws
     * NullPointerException.
     */
    public static byte[] OnReceiveCallBack_nfc(byte[] datas,int len) throws Exception
    {
        LogUtil.e("SENTER.DEVICE_LOG","get ndk datas:"+BinaryHelper.toHexString(datas));
        byte[] getdatas = null;
        if (!cachedNFCCard.isConnect())
        {
            LogUtil.e("SENTER.DEVICE_LOG","cachedNFCCard.isConnect");
            getdatas = new byte[3];
            getdatas[0] = (byte)0xFF;
            getdatas[1] = (byte)0xFF;
            getdatas[2] = (byte)0xFF;
        }
        else
        {
            getdatas = cachedNFCCard.write(datas);
            if(getdatas==null)
            {
                getdatas = new byte[3];
                getdatas[0] = (byte)0xFF;
                getdatas[1] = (byte)0xFF;
                getdatas[2] = (byte)0xFF;
            }
        }
        return getdatas;
    }

    public static boolean OnReadFileCallBack_nfc()
    {
        boolean breadret = false;
        try {
            // Any exception here, including the NullPointerException before the constructor has
            // run, leaves breadret false.
            breadret = cachedNFCCard.readCardDatas();
        }catch (Exception e){
            e.printStackTrace();
        }
        return breadret;
    }

    public static byte[] OnGetFileCallBack_nfc(int flag)
    {
        byte[] datas = null;
        try{
            datas = cachedNFCCard.getCachedData(flag);
        }catch (Exception e){
            e.printStackTrace();
            // Always true inside this catch, because the assignment above never completed.
            if(datas==null)
            {
                LogUtil.e("SENTER.DEVICE_LOG","ffffff");
                datas = new byte[3];
                datas[0] = (byte)0xFF;
                datas[1] = (byte)0xFF;
                datas[2] = (byte)0xFF;
                return datas;
            }
        }
        LogUtil.e("SENTER.DEVICE_LOG","OnGetFileCallBack:"+BinaryHelper.toHexString(datas)+String.format(" len=%d",datas.length));
        return datas;
    }

    public static void OnReceiveResult_nfc(byte[] result, int dataslen,byte[] matchdn)
    {
        LogUtil.e("SENTER.DEVICE_LOG","get so datas:"+BinaryHelper.toHexString(result));
        // matchdn is logged in hex and then forwarded unchanged together with result and dataslen.
        LogUtil.e("SENTER.DEVICE_LOG","dn:"+BinaryHelper.toHexString(matchdn));
        mnfcReadCard.getCardResult(result, dataslen,matchdn);
    }


    public static void OnReceiveError_nfc(int errorCode)
    {
        LogUtil.e("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d",errorCode));
        mnfcReadCard.setResultError(errorCode);
    }
}
