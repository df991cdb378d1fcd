/*
 * Bridges the otgnetcomm native library, loaded with the class, to a cached OTG card object and
 * its reader. Here the objects arrive through setotgnetcomm rather than a constructor. It is an
 * instance method but writes static fields, so a call on any instance changes what every static
 * method uses. The file, result and error methods need it to have run first. The send method
 * returns the card's reply, with 0xFF 0xFF 0xFF standing in for no reply.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.mediator.impl.CachedOTGCardData;
import cn.com.ralvivan.sdkdefault.mediator.impl.LogUtil;
import cn.com.ralvivan.sdkdefault.mediator.impl.OTGCardReaderNDK;

public class otgnetcomm {

    private static CachedOTGCardData otgCard;
    private static OTGCardReaderNDK motgCardReader;
    private static Handler deviceHandler;
    public void setotgnetcomm(CachedOTGCardData otgcard, OTGCardReaderNDK otgCardReaderNDK,Handler handler)
    {
        motgCardReader = otgCardReaderNDK;
        otgCard = otgcard;
        deviceHandler = handler;
    }
    static {
        System.loadLibrary("otgnetcomm");
    }

    public native boolean Connect(String  serverip,int port,String imsi,String ver,String appid,byte[] jpgdatas,boolean deviceinfo);
    public native void Close();
    public native void setJNIEnv();


    /**
     * A missing card object and a null reply from send both become 0xFF 0xFF 0xFF, and only a real
     * reply is logged. Exceptions from send are not caught and leave through the throws clause.
     */
    public static byte[] OnReceiveCallBack_otg(byte[] datas,int len) throws Exception
    {
        LogUtil.e("SENTER.DEVICE_LOG","get ndk datas:"+BinaryHelper.toHexString(datas));
        byte[] getdatas = null;
        if (otgCard !=null)
        {
            getdatas = otgCard.send(datas);
        }
        if(getdatas==null)
        {
            LogUtil.e("SENTER.DEVICE_LOG","ffffff");
            getdatas = new byte[3];
            getdatas[0] = (byte)0xFF;
            getdatas[1] = (byte)0xFF;
            getdatas[2] = (byte)0xFF;
        }
        else {
            LogUtil.e("SENTER.DEVICE_LOG","return datas:"+BinaryHelper.toHexString(getdatas));
        }
        return getdatas;
    }

    public static boolean OnReadFileCallBack_otg()
    {
        LogUtil.e("SENTER.DEVICE_LOG","java OnReadFileCallBack_otg");
        boolean breadret = false;
        try {
            LogUtil.e("SENTER.DEVICE_LOG","java read");
            // If setotgnetcomm has not run, this throws NullPointerException, and the catch turns
            // it into false.
            breadret = otgCard.readCardDatas();
        }catch (Exception e){
            e.printStackTrace();
        }
        return breadret;
    }

    public static byte[] OnGetFileCallBack_otg(int flag)
    {
        byte[] datas = null;
        try{
            datas = otgCard.getCachedData(flag);
        }catch (Exception e){
            e.printStackTrace();
            // getCachedData threw before assigning, so datas is always null at this point.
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
    public static void OnReceiveResult_otg(byte[] data, int len,byte[] matchdn)
    {
        LogUtil.e("SENTER.DEVICE_LOG","get so datas:"+BinaryHelper.toHexString(data));
        LogUtil.e("SENTER.DEVICE_LOG","dn:"+BinaryHelper.toHexString(matchdn));
        // motgCardReader must already be set by setotgnetcomm, or this call throws
        // NullPointerException.
        motgCardReader.getCardResult(data, len,matchdn);
    }


    public static void OnReceiveError_otg(int type)
    {
        LogUtil.e("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d",type));
        // The value is forwarded unchanged; this class gives the type code no meaning of its own.
        motgCardReader.setResultError(type);
    }
}
