/*
 * Connects a native library, loaded when the class is initialised, to a card data object and a
 * reader object held in static fields. The constructor fills those fields, so every static method
 * uses the objects from the most recently built instance. The send method writes through the card
 * object and then reads the reply with FrameHelper. The file methods read and hand out cached card
 * data, and the result and error methods pass their arguments to the reader. The byte-returning
 * methods answer a failed write or lookup with 0xFF 0xFF 0xFF.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.FrameHelper;
import cn.com.ralvivan.sdkdefault.mediator.impl.BlueCardReaderNDK;
import cn.com.ralvivan.sdkdefault.mediator.impl.CachedBTHCardData;
import cn.com.ralvivan.sdkdefault.mediator.impl.LogUtil;

public class bluenetcomm {

    private static CachedBTHCardData blueCard;
    private static BlueCardReaderNDK mBlueCardReader;
    /**
     * Static, so it is shared by all calls; each send sets it to 248 before writing.
     */
    private static int writeflag = 0;
    private static Handler deviceHandler;

    /**
     * These assignments go through this but target static fields, so a second instance replaces
     * the objects used through the first one too.
     */
    public bluenetcomm(CachedBTHCardData blueCard, BlueCardReaderNDK blueReadCard,Handler handler) {
        this.blueCard = blueCard;
        this.mBlueCardReader = blueReadCard;
        this.deviceHandler = handler;
    }

    static {
        System.loadLibrary("bluenetcomm");
    }

    public native boolean Connect(String  serverip,int port,String imsi,String ver,String appid,byte[] jpgdatas,boolean deviceInfo);
    public native void Close();

    public native void setJNIEnv();

    public native void getICCID();

    /**
     * Reads the reply with BlueReadRegoin only when the write reports something other than 248.
     * With no card object set, writeflag stays 248 and the call returns 0xFF 0xFF 0xFF without
     * touching the device. Exceptions from the read step are not caught here and leave through the
     * throws clause.
     */
    public static byte[] OnReceiveCallBack(byte[] datas,int len) throws Exception
    {
        LogUtil.e("SENTER.DEVICE_LOG","get ndk datas:"+BinaryHelper.toHexString(datas));
        Long stime = System.nanoTime();
        byte[] getdatas = null;
            try {
                // 248 marks a failed bluetooth write
                writeflag = 248;
                if(blueCard!=null) {
                    writeflag = blueCard.btWrite(datas);
                }
                if (writeflag == 248){
                    LogUtil.e("SENTER.DEVICE_LOG","writeflag == Error.ERR_BTWRITE");
                    getdatas = new byte[3];
                    getdatas[0] = (byte)0xFF;
                    getdatas[1] = (byte)0xFF;
                    getdatas[2] = (byte)0xFF;
                    return getdatas;
                }
            }catch (Exception e)
            {
                // An exception from the write gives the same three-0xFF reply as a failed write.
                LogUtil.e("SENTER.DEVICE_LOG","OnReceiveCallBack err");
                return new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF};
            }
        getdatas = FrameHelper.BlueReadRegoin(blueCard);
        Long etime = System.nanoTime();
        // Splits the elapsed nanoseconds into whole milliseconds and the remainder, so 12,345,678
        // ns logs as 12ms :345678.
        LogUtil.e("操作时间",""+(etime-stime)/1000000+"ms :"+(etime-stime)%1000000);
            return getdatas;
    }

    /**
     * Returns false when readCardDatas fails and also when it throws, including the
     * NullPointerException raised before any instance has set blueCard.
     */
    public static boolean OnReadFileCallBack()
    {
        boolean breadret = false;
        try {
         breadret = blueCard.readCardDatas();
       }catch (Exception e){
            e.printStackTrace();
        }
        return breadret;
    }

    public static byte[] OnGetFileCallBack(int flag)
    {
        byte[] datas = null;
        try{
            datas = blueCard.getCachedData(flag);
        }catch (Exception e){
            e.printStackTrace();
            // datas is still null whenever getCachedData threw, so inside the catch this branch
            // always runs.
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

    public static void OnReceiveResult(byte[] result, int dataslen,byte[] matchdn)
    {
        LogUtil.e("SENTER.DEVICE_LOG","get so datas:"+BinaryHelper.toHexString(result));
        mBlueCardReader.getCardResult(result, dataslen,matchdn);
    }
    public static void OnReceiveSIMError(int errorCode)
    {

    }

    public static void OnReceiveError(int errorCode)
    {
         LogUtil.e("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d",errorCode));
         mBlueCardReader.setResultError(errorCode);
    }
}
