/*
 * Drives a USB OTG card reader on its own looper thread. registerOTGCard finds the reader and
 * passes the link to the native otgnetcomm bridge, and a read opens a server session through that
 * bridge. Results come back as messages to deviceHandler, which retries, decodes and forwards them
 * to uiHandler. Card records parsed in getCardResult become mIdentityCardZ fields, and the photo
 * arrives as 40000004, which ends a read. readCard_Sync blocks in getCardInfo, polling flags that
 * the handler thread sets. The same link carries SIM instructions, and many paths end in
 * closeCard, so registerOTGCard must succeed again before otgCard is used.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.FrameHelper;
import cn.com.shptbm.idcr.DecodeWlt;

import com.ralvivan.ndk.otgnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * deviceHandler serialises retries and result handling on this thread, while the public read and
 * SIM methods run on the caller's thread and share fields with it.
 */
public class OTGCardReaderNDK extends HandlerThread implements
        STsimCardOper {
    /**
     * Used as the permission callback intent in registerOTGCard; it is the same string as the
     * system USB attach action.
     */
    private static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    /**
     * Message code for a card-side failure. It goes through the retry counter shared with 90000001
     * and is posted by getCardResult, setResultError and the getCardInfo timeout.
     */
    private static final int CARD_ERROR = 10002;
    private static final int SAM_ERRROR = 10003;
    /**
     * Volatile because the constructor spins on it from the caller's thread until onLooperPrepared
     * assigns it on this thread.
     */
    private volatile Handler deviceHandler;
    // 剩余重试次数
    private static int tryTimes = 2;
    private OTGCardReader.READER_STATUS readerStatus;
    private String serverAddress;
    private int serverPort;
    private String strIdentityCard;
    /**
     * USB link made by a successful registerOTGCard; closeCard closes it and sets it back to null.
     */
    private CachedOTGCardData otgCard = null;
    private int final_progress = 0;
    private String strSAMID = "";
    /**
     * True during retries, so that connectTcpDevice does not post 10000001 a second time in one
     * read.
     */
    private boolean isFirstRead = false;
    /**
     * One instance is reused for every read. It is filled on the handler thread and read by
     * getCardInfo on the caller's thread.
     */
    private IdentityCardZ mIdentityCardZ = new IdentityCardZ();

    /**
     * Set to true only in the 40000004 case; getCardInfo waits for it.
     */
    private boolean bReadRetOK=false;
    /**
     * Read outcome polled by getCardInfo: -2 while a synchronous read is pending, 0 success, 5
     * photo not decoded, 1 set by setResultError type 2, 2 card retries used up, -1 connect
     * retries used up.
     */
    private volatile int iStateRet = 0;
    private volatile int order_times = 0;
    /**
     * ICCID, strMEID and strKeyNM are passed to Connect together with the serial frame.
     */
    private String ICCID = "";
    private String strMEID = "";
    private String strKeyNM="";
    /**
     * Serial reported by the USB link in connectTcpDevice, stored upper-cased; GetSerialNumber
     * cuts a part out of it.
     */
    String strusbSerial = "";
    private Handler uiHandler;
    private Context mContext;
    /**
     * Native bridge. After each Close, the handler calls setJNIEnv on it again before a retry
     * connects.
     */
    private otgnetcomm motgnetcomm;

    public OTGCardReaderNDK(Handler uiHandler, Context mContext) {
        super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.uiHandler = uiHandler;
        this.mContext = mContext;

        // The looper starts here, and onLooperPrepared assigns deviceHandler on the new thread;
        // registerOTGCard hands it on, so wait for it.
        start();
        while (deviceHandler == null)
            SystemClock.sleep(1);

        motgnetcomm = new otgnetcomm();
        LogUtil.e("SENTER.STAGE_LOG", "register 2");
        // 设置对象数传递给jni底层，jni底层使用
        motgnetcomm.setJNIEnv();

    }

    /**
     * Picks the first attached device that matches one of two vendor/product id pairs. Without
     * permission it requests it and returns false at once; the grant arrives later as a broadcast,
     * so the caller has to call again. Synchronized on this, like connectTcpDevice.
     */
    public synchronized boolean registerOTGCard() {
        boolean bRegister = false;
        UsbManager manager = (UsbManager) mContext
                .getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            if (deviceList != null) {

                // HashMap iteration order decides which device is used if more than one matches.
                Iterator<UsbDevice> it = deviceList.values().iterator();
                UsbDevice deviceTemp = null;
                while (it.hasNext()) {
                    UsbDevice device = it.next();
                    if (device.getVendorId() == 2414
                            && device.getProductId() == 1539) {
                        deviceTemp = device;
                        break;
                    } else if (device.getVendorId() == 4292
                            && device.getProductId() == 35355) {
                        deviceTemp = device;
                        break;
                    }
                }

                if (deviceTemp == null) {
                    return bRegister;
                    }
                // 没有权限则申请权限
                if (!manager.hasPermission(deviceTemp)) {
                    // The result of the permission request goes to receivers of
                    // ACTION_USB_ATTACHED; this method does not wait for it.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            mContext, 0, new Intent(ACTION_USB_ATTACHED), 0);
                    manager.requestPermission(deviceTemp, pendingIntent);
                    return bRegister;
                }
                // 验证是否成功
                if (manager.hasPermission(deviceTemp)) {
                    // Each successful registration replaces otgCard with a new CachedOTGCardData
                    // for this device.
                    this.otgCard = new CachedOTGCardData(manager, deviceTemp);

                    LogUtil.e("SENTER.STAGE_LOG", "register 1");
                    // deviceHandler was made before the constructor returned.
                    motgnetcomm.setotgnetcomm(otgCard,this,deviceHandler);
                    // Sends the C2D_OTGFaild frame right after the bridge gets the link; the error
                    // cases send the same frame before a retry.
                    otgCard.send(FrameHelper.C2D_OTGFaild);
                    bRegister = true;
                    LogUtil.e("SENTER.STAGE_LOG", "register 3");

                }
            }
        }
        return bRegister;
    }

    /**
     * Blocking read. It resets the outcome flags, connects on the calling thread, then waits in
     * getCardInfo for up to about 50 seconds (200 polls of 250 ms). It must not run on this
     * HandlerThread, because the flags change only while deviceHandler processes messages. It
     * returns a status number as text (1, 2, -1, 3 timeout, 4 JSON error, 5 photo failure) or the
     * card as JSON.
     */
    public String readCard_Sync(){
        bReadRetOK=false;
        iStateRet = -2;
        final_progress = 0;
        order_times = 1;
        tryTimes = 2;
        isFirstRead = false;

        // Both values go into the server handshake. getSimSerialNumber may return null, which is
        // handled below; getDeviceId is passed on as it is.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        ICCID = tm.getSimSerialNumber();
        // When no SIM serial can be read, the fixed ICCID string below is sent instead.
        if(ICCID==null||ICCID.length()<=0) {
            ICCID = "8986009615159A606708";
        }

        strMEID = tm.getDeviceId();

        // Needs otgCard from a successful registerOTGCard, because connectTcpDevice uses it
        // directly.
        readCardRetry();

        String strcardinfo = getCardInfo();
        return strcardinfo;

    }

    /**
     * Asynchronous read. It works like readCard_Sync but returns after the connect attempt and
     * leaves bReadRetOK and iStateRet as they were, so results reach only uiHandler.
     */
    public void readCard() {
        final_progress = 0;
        order_times = 1;
        tryTimes = 2;
        isFirstRead = false;

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        ICCID = tm.getSimSerialNumber();
        if(ICCID==null||ICCID.length()<=0) {
            ICCID = "8986009615159A606708";
        }

        strMEID = tm.getDeviceId();

        readCardRetry();

    }

    public OTGCardReader.READER_STATUS getReaderStatus() {
        return readerStatus;
    }

    public void setReaderStatus(OTGCardReader.READER_STATUS readerStatus) {
        this.readerStatus = readerStatus;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * serverAddress and serverPort must be set before a read starts, because connectTcpDevice
     * passes them to Connect.
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Every attempt, the first and each retry, is a new connectTcpDevice call.
     */
    private void readCardRetry() {
        connectTcpDevice();

    }


    /**
     * Runs on the new thread before its loop starts; the constructor waits for the handler created
     * here.
     */
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();

        // Each case builds a new Message for uiHandler, because the message being handled still
        // belongs to this looper and cannot be sent again.
        deviceHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message sendToUIMsg;
                int current_progress = 0;
                switch (msg.what) {
                    // msg.obj must be an Integer; it is unboxed and forwarded unchanged.
                    case 20000002:
                        sendToUIMsg = new Message();
                        sendToUIMsg.what = msg.what;
                        current_progress = (Integer) msg.obj;
                        sendToUIMsg.obj = current_progress;
                        if (uiHandler != null) {
                            uiHandler.sendMessage(sendToUIMsg);
                        }
                        break;
                    case 30000003:

                        // Card record from getCardResult. The fields are copied into
                        // mIdentityCardZ and the dates reformatted, then the photo is decoded, and
                        // then the IdentityCard is forwarded to uiHandler.
                        sendToUIMsg = new Message();
                        IdentityCard info = (IdentityCard) msg.obj;

                        mIdentityCardZ.cardNo = info.number;
                        mIdentityCardZ.name = info.name;
                        mIdentityCardZ.sex = info.sex;
                        mIdentityCardZ.ethnicity = info.ehtnic;
                        mIdentityCardZ.address = info.address;
                        mIdentityCardZ.authority = info.signedBy;

                        mIdentityCardZ.originalBytes = info.originalBytes;
                        mIdentityCardZ.originalString = info.originalString;

                        mIdentityCardZ.checkcode = info.checkcode;
                        mIdentityCardZ.picwlt = info.picwlt;
                        mIdentityCardZ.Uuid = info.Uuid;
                        mIdentityCardZ.TimeTag = info.TimeTag;
                        mIdentityCardZ.SignStr = info.SignStr;

                        String tmpDate = info.startDate;
                        String tmpNormalDate = info.endDate;

                        // sdf reads card dates such as 20200131. sdfs writes them as 2020.01.31
                        // for the period, and sdfb writes 2020 年 01 月 31 日 for the birth date.
                        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy.MM.dd",
                                Locale.getDefault());

                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyyMMdd", Locale.getDefault());
                        SimpleDateFormat sdfb = new SimpleDateFormat(
                                "yyyy \u5e74 MM \u6708 dd \u65e5", Locale.CHINESE);
                        Date tmpdate;
                        String birthDay = "";
                        // If birthday does not parse, birth stays empty rather than holding the
                        // raw text.
                        try {
                            tmpdate = sdf.parse(info.birthday);
                            birthDay = sdfb.format(tmpdate);
                        } catch (ParseException e) {

                            e.printStackTrace();
                        }
                        mIdentityCardZ.birth = birthDay;

                        // On any failure the raw startDate or endDate text is kept. An end date
                        // containing 长期 is used as it is.
                        try {

                            tmpdate = sdf.parse(info.startDate);
                            tmpDate = sdfs.format(tmpdate);

                            if (info.endDate.contains("长期")) {
                                tmpNormalDate = info.endDate;
                            } else {
                                tmpdate = sdf.parse(info.endDate);
                                tmpNormalDate = sdfs.format(tmpdate);
                            }

                        } catch (Exception ex) {
                            LogUtil.e("test", ex.toString());
                        }
                        // For example, 20200131 and 20400131 give the period
                        // 2020.01.31-2040.01.31.
                        mIdentityCardZ.period = tmpDate + "-" + tmpNormalDate;
                        mIdentityCardZ.dn = info.DN;
                        mIdentityCardZ.SAMID = info.SAMID;

                        // 解析照片为bitmap
                        getImageInfo(info.picwlt);

                        // getImageInfo has already run on this thread and may have posted
                        // 40000004. That message is handled only after this case returns, so
                        // uiHandler gets 30000003 first.
                        sendToUIMsg.what = msg.what;
                        sendToUIMsg.obj = msg.obj;
                        if (uiHandler != null) {
                            uiHandler.sendMessage(sendToUIMsg);
                        }
                        isFirstRead = false;
                        System.gc();
                        break;
                    // Photo bytes end a read. bReadRetOK releases getCardInfo, and a 5 left by a
                    // failed decode is kept instead of being reset to 0.
                    case 40000004:
                        bReadRetOK=true;
                        if (iStateRet != 5)
                            iStateRet = 0;

                        byte[] photodata = (byte[]) msg.obj;
                        mIdentityCardZ.avatar = photodata;

                        sendToUIMsg = new Message();
                        sendToUIMsg.what = 40000004;
                        sendToUIMsg.obj = msg.obj;
                        if (uiHandler != null) {
                            uiHandler.sendMessage(sendToUIMsg);
                        }
                        break;
                    // Connection failure: the bridge is closed and, while tries remain, the same
                    // read is attempted again.
                    case 90000001:
                        motgnetcomm.Close();

                        LogUtil.e("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + tryTimes);
                        // The static counter, shared with CARD_ERROR, starts at 2: 2→1 retry, 1→0
                        // retry, 0→-1 give up, so there are three connect attempts in all.
                        tryTimes -= 1;
                        order_times = 1;
                        SystemClock.sleep(100);
                        // setJNIEnv runs again after Close and before the new Connect. isFirstRead
                        // keeps 10000001 from being sent to the UI again.
                        if (tryTimes >= 0) {
                            LogUtil.e("SENTER.STAGE_LOG", "1111111111111");
                            motgnetcomm.setJNIEnv();
                            LogUtil.e("SENTER.STAGE_LOG", "2222222222222222");

                            isFirstRead = true;
                            readCardRetry();
                            break;
                        }

                        // 系统错误，无法重试
                        bReadRetOK=false;
                        // Out of retries: the read ends with -1, the UI gets 90000001, and otgCard
                        // is closed and dropped.
                        iStateRet = -1;
                        if (uiHandler != null) {
                            uiHandler
                                    .sendEmptyMessage(90000001);
                        }
                        closeCard();



                        isFirstRead = false;
                        break;
                    // Waits 1 s and closes the bridge. If a link remains, it sends C2D_OTGFaild
                    // before retrying; with no link, tryTimes is forced to -1 so the case goes
                    // straight to giving up.
                    case CARD_ERROR:
                        SystemClock.sleep(1000);
                        motgnetcomm.Close();


                        order_times = 1;

                        LogUtil.e("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + tryTimes);
                        tryTimes -= 1;
                        if (otgCard != null) {
                            LogUtil.e("SENTER.STAGE_LOG", "C2D_OTGFaild");
                            otgCard.send(FrameHelper.C2D_OTGFaild);
                        } else {
                            tryTimes = -1;
                        }

                        SystemClock.sleep(100);
                        if (tryTimes >= 0) {
                            LogUtil.e("SENTER.STAGE_LOG", "3333333333333333");
                            motgnetcomm.setJNIEnv();
                            LogUtil.e("SENTER.STAGE_LOG", "4444444444444444444");

                            isFirstRead = true;
                            readCardRetry();
                            break;
                        }

                        // 系统错误，无法重试
                        bReadRetOK=false;
                        // Giving up here ends the read with 2 and sends 90000009 to the UI.
                        iStateRet = 2;
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessage(90000009);
                        }
                        // 关闭
                        closeCard();

                        isFirstRead = false;
                        break;
                    // Ends without a retry and leaves iStateRet as the caller set it;
                    // setResultError(2) sets it to 1 before posting this. Like an exhausted
                    // CARD_ERROR, it sends 90000009.
                    case 90000008:

                        SystemClock.sleep(1000);
                        motgnetcomm.Close();
                        order_times = 1;
                        // 发送关闭协议错误
                        if (otgCard != null) {
                            LogUtil.e("SENTER.STAGE_LOG", "C2D_OTGFaild");
                            otgCard.send(FrameHelper.C2D_OTGFaild);
                        } else {
                            tryTimes = -1;
                        }

                        bReadRetOK=false;
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessage(90000009);
                        }
                        // 关闭
                        closeCard();
                        isFirstRead = false;
                        break;
                    // Posted by connectTcpDevice only on the first successful connect of a read;
                    // it marks the reader as READ_START.
                    case 10000001:
                        if (uiHandler != null) {
                            uiHandler.sendEmptyMessage(10000001);
                        }
                        // 切换读卡状态
                        setReaderStatus(OTGCardReader.READER_STATUS.READ_START);
                        break;
                    default:
                        break;
                }
            }
        };
    }
    /**
     * An exception from closeDevice is only logged. otgCard is nulled either way, so later reads
     * or SIM calls need a new registerOTGCard.
     */
    private void closeCard() {
        // 关闭
        try {
            if (otgCard != null) {
                otgCard.closeDevice();
            }
        } catch (Exception e) {
            LogUtil.e("SENTER.STAGE_LOG", "关闭网络资源失效");
        }
        otgCard = null;
    }

    /**
     * Returns the part after the first underscore, or after the first space if there is no
     * underscore, or the whole serial if there is neither: "710B_123" gives "123". Empty until
     * connectTcpDevice has run.
     */
    public String GetSerialNumber() {
        String strSN = "";
        if (strusbSerial.length() > 0) {

            // 截取
            int index = strusbSerial.indexOf("_") + 1;
            // indexOf returns -1 when the character is absent, so index 0 here means there was no
            // underscore.
            if (index == 0) {
                index = strusbSerial.indexOf(" ") + 1;
            }
            if (index >= 0) {
                strSN = strusbSerial.substring(index, strusbSerial.length());
            }

        }
        return strSN;
    }

    /**
     * Opens the server session for one read attempt. The reader model is taken from the serial and
     * sets the static FrameHelper read size and merge flag; Connect also receives the merge flag.
     */
    private synchronized void connectTcpDevice() {

        // otgCard must be non-null here; this line runs before the try below.
        strusbSerial = otgCard.getusbSerialNumber();
        byte[] usbserialcontext = strusbSerial.getBytes();
        // The length prefix and payload use the serial as reported, before upper-casing; only the
        // matching below and GetSerialNumber see the upper-cased copy.
        byte[] usbseriallength = BinaryHelper.intTo2byteLittleEndian(usbserialcontext.length);
        LogUtil.e("SENTER.STAGE_LOG", strusbSerial);
        strusbSerial = strusbSerial.toUpperCase();
        // Matching uses the upper-cased serial, so "710b_x" counts as "710B_". These serials get
        // 80-byte reads without merging; "710BM" gets 250 bytes without merging; every other
        // serial gets 250 bytes with merging.
        if (strusbSerial.contains("710__") || strusbSerial.contains("710_B") || strusbSerial.contains("710B_")
                || strusbSerial.contains("710A_") || strusbSerial.contains("710_A") || strusbSerial.contains("710 B") || strusbSerial.contains("710B ")) {
            FrameHelper.iReadFileLength = 80;
            FrameHelper.bMergeRead = false;
        } else if (strusbSerial.contains("710BM")) {

            FrameHelper.iReadFileLength = 250;
            FrameHelper.bMergeRead = false;

        } else {
            FrameHelper.iReadFileLength = 250;
            FrameHelper.bMergeRead = true;
        }

        // The frame sent to the server is the two-byte length from intTo2byteLittleEndian followed
        // by the serial bytes.
        byte[] sendbyteserial = BinaryHelper.concate(usbseriallength, usbserialcontext);
        try {
            // A false return and an exception both become 90000001, so every connect failure goes
            // through the handler's retry counter.
            if (!motgnetcomm.Connect(serverAddress, serverPort, strMEID, ICCID, strKeyNM,sendbyteserial,FrameHelper.bMergeRead)) {
                deviceHandler.sendEmptyMessage(90000001);
            } else {
                LogUtil.e("SENTER.DEVICE_LOG","服务器连接成功！" + serverAddress + ":" +serverPort);

                if (!isFirstRead) {
                    deviceHandler.sendEmptyMessage(10000001);
                }
            }

        } catch (Exception e) {
            LogUtil.e("SENTER.DEVICE_LOG","服务器连接失败: " + serverAddress + ":" +serverPort);
            deviceHandler.sendEmptyMessage(90000001);
        }
    }

    /**
     * 设置密钥
     */
    public void setKey(String strkey) {
        strKeyNM=strkey;
    }

    /**
     * Polls every 250 ms. Codes 1, 2 and -1 return at once. After 200 polls (about 50 s) it posts
     * CARD_ERROR, which may start another attempt on the handler thread, and returns "3". On
     * success it turns mIdentityCardZ into JSON and also keeps it in strIdentityCard.
     */
    public String getCardInfo() {
        int itime=0;
        while(bReadRetOK!=true)
        {
            SystemClock.sleep(250);
            LogUtil.e("SENTER.STAGE_LOG", " iStateRet: " + iStateRet);
            if((iStateRet==1)||(iStateRet==2)||(iStateRet==-1))//失败重新识别
            {

                return String.format("%d",iStateRet);
            }
            itime++;
            if(itime>200)
            {
                deviceHandler.sendEmptyMessage(CARD_ERROR);
                return String.format("%d",3);//超时
            }

        }

        LogUtil.e("SENTER.STAGE_LOG", " iStateRet: " + iStateRet);
        // 5 means the text fields arrived but the photo did not decode, so only the code is
        // returned.
        if(iStateRet != 0)
        {

            return String.format("%d",iStateRet);
        }
        else
        {

            JSONObject jo=new JSONObject();

            try {
                jo.put("address",mIdentityCardZ.address);
                // Byte arrays become JSON arrays of signed numbers: byte 0xFF is stored as -1 and
                // 0x7F as 127. A null array becomes [].
                JSONArray javatar=new JSONArray();
                if(null!=mIdentityCardZ.avatar)
                {
                    for (int i=0;i< mIdentityCardZ.avatar.length;i++)
                        javatar.put(mIdentityCardZ.avatar[i]);
                }
               jo.put("avatar",javatar);
               jo.put("birth",mIdentityCardZ.birth);
               jo.put("cardNo",mIdentityCardZ.cardNo);
               jo.put("dn",mIdentityCardZ.dn);
               jo.put("ethnicity",mIdentityCardZ.ethnicity);
               jo.put("name",mIdentityCardZ.name);
               jo.put("period",mIdentityCardZ.period);
               jo.put("SAMID",mIdentityCardZ.SAMID);
               jo.put("sex",mIdentityCardZ.sex);
               jo.put("authority",mIdentityCardZ.authority);

               JSONArray javaoriginal=new JSONArray();
                if(null!=mIdentityCardZ.originalBytes)
                {
                    for (int i=0;i< mIdentityCardZ.originalBytes.length;i++)
                        javaoriginal.put(mIdentityCardZ.originalBytes[i]);
                }
              jo.put("originalBytes",javaoriginal);
              jo.put("originalString",mIdentityCardZ.originalString);

              jo.put("checkcode",mIdentityCardZ.checkcode);
              jo.put("Uuid",mIdentityCardZ.Uuid);
              jo.put("TimeTag",mIdentityCardZ.TimeTag);
              jo.put("SignStr",mIdentityCardZ.SignStr);

                JSONArray javawlt=new JSONArray();
                if(null!=mIdentityCardZ.picwlt)
                {
                    for (int i=0;i< mIdentityCardZ.picwlt.length;i++)
                        javawlt.put(mIdentityCardZ.picwlt[i]);
                }
                 jo.put("picwlt",javawlt);

                strIdentityCard= jo.toString();
                // Once the JSON exists, uiHandler gets 30000003 again, this time without data.
                if (strIdentityCard != null && strIdentityCard.length() >= 2) {
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(30000003);
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(90000009);
                    }
                }
            }catch (JSONException ex ) {
                // A put failure returns "4" and sends no UI message.
                LogUtil.e("test", ex.toString());
                LogUtil.e("SENTER.STAGE_LOG", strIdentityCard);
                return "4";
            }


            return strIdentityCard ;
        }
    }
    /**
     * Reports an outcome from outside the handler. Type 2 ends the read with code 1 and turns off
     * retries through 90000008; any other type takes the CARD_ERROR retry path.
     */
    public void setResultError(int type)
    {
        if(type==2)//读卡失败普通商密直接跳转下一单指令
        {
            iStateRet = 1;

            tryTimes = -1;

            deviceHandler.sendEmptyMessage(90000008);//通知设备跳转到下一单指令
        }
        else
        {

            deviceHandler.sendEmptyMessage(CARD_ERROR);
        }
    }

    /**
     * 获取读卡结果处理
     */
    public void getCardResult(byte[] AESData, int len ,byte[] dndata) {



        // Parses one card record. It closes the bridge, strips the framing with FrameHelper, reads
        // the lengths and copies out text, photo and trailer. It then posts 30000003, sends a
        // status frame over USB and closes the link. A failed bounds check posts CARD_ERROR and
        // returns before anything else is posted or sent.
        motgnetcomm.Close();

        byte[] getAesData = FrameHelper.EndResultData(AESData);



        byte[] cleanCardInfo = FrameHelper.getCardDataFromChunk65(getAesData);

        // At least 14 bytes are needed, because bytes 10 to 13 hold the two lengths and the text
        // starts at 14.
        if (cleanCardInfo == null || cleanCardInfo.length < 14) {
            deviceHandler.sendEmptyMessage(CARD_ERROR);
            return;
        }

        // These lengths are big-endian: bytes 0x01, 0x00 give 256. The trailer lengths further
        // down use byte2getIntLittleEndian instead.
        int text_length = (cleanCardInfo[10] & 0xFF) * 256 + (cleanCardInfo[11] & 0xFF);
        if (!isValidRange(cleanCardInfo, 14, text_length)) {
            deviceHandler.sendEmptyMessage(CARD_ERROR);
            return;
        }

        byte[] text_data = new byte[text_length];
        System.arraycopy(cleanCardInfo, 14, text_data, 0, text_length);

        // 生成基本资料实例
        IdentityCard identityCard = FrameHelper.getCardInfo(cleanCardInfo);
        // DN is dndata as spaced hex; SAMID comes from strSAMID.
        identityCard.DN = BinaryHelper.toHexStringSpace(dndata);
        identityCard.SAMID = strSAMID;
        identityCard.originalBytes = text_data;

        identityCard.originalString = Base64.encodeToString(text_data,
                Base64.NO_WRAP);
        // 头像wlt数据
        int photo_length = (cleanCardInfo[12] & 0xFF) * 256 + (cleanCardInfo[13] & 0xFF);
        // The photo starts right after the text: with text 256 and photo 1024 bytes, it covers
        // bytes 270 to 1293.
        if (!isValidRange(cleanCardInfo, text_length + 14, photo_length)) {
            deviceHandler.sendEmptyMessage(CARD_ERROR);
            return;
        }
        byte[] photo_data = new byte[photo_length];
        System.arraycopy(cleanCardInfo, text_length + 14, photo_data, 0,
                photo_length);

        byte[] photo_cmd = new byte[2];
        photo_cmd[0] = 0x00;
        photo_cmd[1] = 0x20;
        byte[] photo_datalen = BinaryHelper.intTo4byteLittleEndian(photo_length);

        byte[] wrap_photo_data = BinaryHelper
                .concate(photo_cmd, photo_datalen);

        BinaryHelper.concate(wrap_photo_data,
                photo_data);

        // 解析sign 校验码
        int checksumlen = 14 + text_length + photo_length;
        // Byte checksumlen is skipped, five marker bytes follow at +1 to +5, and data starts at
        // +6. With 256 and 1024, checksumlen is 1294, so at least 1300 bytes are needed to read
        // the markers. If neither marker matches, the four fields keep what
        // FrameHelper.getCardInfo set.
        if (cleanCardInfo.length > (checksumlen+5)) {
            // Five 0xAA bytes mean a 32-byte checksum follows; it is turned into a String with the
            // platform default charset.
            if ((cleanCardInfo[checksumlen + 1] & 0xff) == 0xaa
                    && (cleanCardInfo[checksumlen + 2] & 0xff) == 0xaa
                    && (cleanCardInfo[checksumlen + 3] & 0xff) == 0xaa
                    && (cleanCardInfo[checksumlen + 4] & 0xff) == 0xaa
                    && (cleanCardInfo[checksumlen + 5] & 0xff) == 0xaa) {
                if (!isValidRange(cleanCardInfo, checksumlen + 6, 32)) {
                    deviceHandler.sendEmptyMessage(CARD_ERROR);
                    return;
                }
                byte[] checksum = new byte[32];
                System.arraycopy(cleanCardInfo, checksumlen + 6, checksum, 0,
                        32);

                LogUtil.e("SENTER.DEVICE_LOG","checksum:" + BinaryHelper.toHexString(checksum));
                identityCard.checkcode = new String(checksum);

                LogUtil.e("SENTER.DEVICE_LOG",new String(checksum));
            } else if ((cleanCardInfo[checksumlen + 1] & 0xff) == 0xbb
                    && (cleanCardInfo[checksumlen + 2] & 0xff) == 0xbb
                    && (cleanCardInfo[checksumlen + 3] & 0xff) == 0xbb
                    && (cleanCardInfo[checksumlen + 4] & 0xff) == 0xbb
                    && (cleanCardInfo[checksumlen + 5] & 0xff) == 0xbb) {

                // uuid 和 时间戳 和signstr
                if (!isValidRange(cleanCardInfo, checksumlen + 6, 2)) {
                    deviceHandler.sendEmptyMessage(CARD_ERROR);
                    return;
                }
                // Five 0xBB bytes mean three fields follow: uuid, time tag and sign string. Each
                // is a two-byte little-endian length followed by that many bytes, and each is
                // range-checked before copying.
                byte[] uuidlen = new byte[2];
                uuidlen[0] = cleanCardInfo[checksumlen + 6];
                uuidlen[1] = cleanCardInfo[checksumlen + 7];
                int iuuid = BinaryHelper.byte2getIntLittleEndian(uuidlen);
                if (!isValidRange(cleanCardInfo, checksumlen + 8, iuuid)) {
                    deviceHandler.sendEmptyMessage(CARD_ERROR);
                    return;
                }
                byte[] buuid = new byte[iuuid];
                System.arraycopy(cleanCardInfo, checksumlen + 8, buuid, 0,
                        iuuid);

                LogUtil.e("SENTER.DEVICE_LOG","buuid:" + BinaryHelper.toHexString(buuid));
                LogUtil.e("SENTER.DEVICE_LOG",new String(buuid));
                identityCard.Uuid = new String(buuid);

                // 时间戳
                int ilen = checksumlen + 8 + iuuid;
                // ilen tracks the read position: after a uuid of 36 bytes, the time tag length
                // sits at checksumlen+44.
                if (!isValidRange(cleanCardInfo, ilen, 2)) {
                    deviceHandler.sendEmptyMessage(CARD_ERROR);
                    return;
                }
                byte[] timetaglen = new byte[2];
                timetaglen[0] = cleanCardInfo[ilen];
                timetaglen[1] = cleanCardInfo[ilen + 1];
                int itimetag = BinaryHelper.byte2getIntLittleEndian(timetaglen);
                if (!isValidRange(cleanCardInfo, ilen + 2, itimetag)) {
                    deviceHandler.sendEmptyMessage(CARD_ERROR);
                    return;
                }
                byte[] btimetag = new byte[itimetag];
                System.arraycopy(cleanCardInfo, ilen + 2, btimetag, 0,
                        itimetag);

                LogUtil.e("SENTER.DEVICE_LOG","btimetag:" + BinaryHelper.toHexString(btimetag));
                LogUtil.e("SENTER.DEVICE_LOG",new String(btimetag));
                identityCard.TimeTag = new String(btimetag);

                // signstr
                ilen = ilen + 2 + itimetag;
                if (!isValidRange(cleanCardInfo, ilen, 2)) {
                    deviceHandler.sendEmptyMessage(CARD_ERROR);
                    return;
                }
                byte[] signstrlen = new byte[2];
                signstrlen[0] = cleanCardInfo[ilen];
                signstrlen[1] = cleanCardInfo[ilen + 1];
                int isignstr = BinaryHelper.byte2getIntLittleEndian(signstrlen);
                if (!isValidRange(cleanCardInfo, ilen + 2, isignstr)) {
                    deviceHandler.sendEmptyMessage(CARD_ERROR);
                    return;
                }
                byte[] bsignstr = new byte[isignstr];
                System.arraycopy(cleanCardInfo, ilen + 2, bsignstr, 0,
                        isignstr);
                LogUtil.e("SENTER.DEVICE_LOG","bsignstr:" + BinaryHelper.toHexString(bsignstr));
                LogUtil.e("SENTER.DEVICE_LOG",new String(bsignstr));
                identityCard.SignStr = new String(bsignstr);
            }

        } else {
            // A record with no room for a trailer gets empty strings in all four fields.
            identityCard.checkcode = "";
            identityCard.Uuid = "";
            identityCard.TimeTag = "";
            identityCard.SignStr = "";

        }

        // picwlt holds the raw photo block; getImageInfo decodes it when the handler processes
        // 30000003.
        identityCard.picwlt = photo_data;

        Message msg = new Message();
        msg.what = 30000003;
        msg.obj = identityCard;
        deviceHandler.sendMessage(msg);

        // The status frame is built from the unframed payload with argument 3 and is sent before
        // closeCard drops the link.
        otgCard.send(FrameHelper.wrapStatusData(getAesData, 3));

        closeCard();

    }


    /**
     * Written as length <= buf.length - offset so that large values cannot overflow int. Buffer
     * 100, offset 90, length 20 fails because 20 > 10; offset 100 with length 0 passes.
     */
    private static boolean isValidRange(byte[] buf, int offset, int length) {
        return buf != null && offset >= 0 && length >= 0
                && offset <= buf.length && length <= buf.length - offset;
    }

    /**
     * Decodes photo data through files in the app's private files directory. It writes image.wlt,
     * runs DecodeWlt.Wlt2Bmp into image.bmp, posts the bitmap bytes as 40000004 and deletes both
     * files. It runs on the handler thread and blocks it for at least one second.
     */
    private void getImageInfo(byte[] data) {

        // Under 1024 bytes nothing is posted, so bReadRetOK stays false and a waiting getCardInfo
        // ends only by its own timeout.
        if(data==null||data.length<1024) {
            return;
        }

        FileOutputStream fos = null;
        File wltFile = this.mContext.getFileStreamPath("image.wlt");

        File bmpFile = this.mContext.getFileStreamPath("image.bmp");

        String wltPath = wltFile.getAbsolutePath();

        DecodeWlt dw = new DecodeWlt();

        String bmpPath = bmpFile.getAbsolutePath();
        try {
            File f;
            fos = new FileOutputStream(wltPath);// 把数据写入wlt文件
            fos.write(data);
            fos.close();

            // Only a result above 0 counts as success, and the one-second sleep comes before the
            // bitmap file is read.
            int result = dw.Wlt2Bmp(wltPath, bmpPath);

            try {
                Thread.sleep(1000);

            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            Log.i("result",""+result);

            // The decoded bitmap goes through FrameHelper.Bitmap2Bytes, and the message is handled
            // after the current one on this thread.
            if (0<result)
            {
                Message sendToUIMsg = new Message();
                sendToUIMsg.what = 40000004;
                Bitmap bmp = BitmapFactory.decodeFile(bmpPath);
                data = FrameHelper.Bitmap2Bytes(bmp);

                sendToUIMsg.obj = data;
                deviceHandler.sendMessage(sendToUIMsg);
            }

            // Cleanup runs before the failure check below, so the files are removed after a failed
            // decode too, but not when an earlier step threw.
            f = new File(wltPath);
            if (f.isFile() && f.exists()) {
                if (f.delete())
                {
                    LogUtil.e("SENTER.DEVICE_LOG","删除成功");
                } else {
                    LogUtil.e("SENTER.DEVICE_LOG","删除失败");
                }
            }

            f = new File(bmpPath);
            if (f.isFile() && f.exists()) {
                if (f.delete())
                {
                    LogUtil.e("SENTER.DEVICE_LOG","删除成功photo");
                } else {
                    LogUtil.e("SENTER.DEVICE_LOG","删除失败");
                }
            }
            // A failed decode ends the read like a decoding exception, below.
            if (result <= 0)
                throw new IOException("Wlt2Bmp " + result);

        } catch (Exception e) {
            iStateRet = 5;
            // If any step throws or the decode fails, 1024 zero bytes are sent as the photo, so
            // the read completes with 5.
            data = new byte[1024];
            Arrays.fill(data, (byte) 0);
            Message sendToUIMsg = new Message();
            sendToUIMsg.what = 40000004;
            sendToUIMsg.obj = data;
            if( deviceHandler != null) {
                deviceHandler.sendMessage(sendToUIMsg);
            }
        } finally {
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                }

            }
        }
    }
    /**
     * Sends the ICCID, normal-SIM and 3G instruction lists over USB. Returns -1 on a missing
     * response, a rejected ICCID, a failed 3G check or any exception; 1 when the normal-SIM check
     * fails; 0 when both checks pass. Every path ends in closeCard.
     */
    @Override
    public int readSimICCID(byte[] iccid) {

        try {
            String striccid = "";
            byte[] getsendccid = null;
            // Each list is sent in order, and only the last response is kept.
            for (int i = 0; i < FrameHelper.sim_iccid.length; i++) {
                byte[] sendccid = FrameHelper.CreateSimInstruction(FrameHelper.sim_iccid[i]);
                byte[] geticcid = otgCard.send(sendccid);
                if (geticcid == null) {
                    closeCard();

                    return -1;
                } else
                    getsendccid = FrameHelper.OTGDataRemoveZero(geticcid);
            }
            // 获取ICCID 前面数据判断
            striccid = FrameHelper.GetICCID(getsendccid);

            // An ICCID that contains eight zeros in a row, or is empty, is rejected.
            if (striccid.indexOf("00000000") >= 0 || striccid.length() == 0) {
                closeCard();

                return -1;
            }
            byte[] bsendzhiling = striccid.getBytes();

            // iccid must be large enough for the whole string's bytes, or arraycopy throws and the
            // catch returns -1.
            System.arraycopy(bsendzhiling, 0, iccid, 0, bsendzhiling.length);

            // 正常SIM
            byte[] getsendnormal = null;
            for (int i = 0; i < FrameHelper.simtype_normal.length; i++) {
                byte[] sendnormal = FrameHelper.CreateSimInstruction(FrameHelper.simtype_normal[i]);
                byte[] getnormal = otgCard.send(sendnormal);
                if (getnormal == null) {
                    closeCard();

                    return -1;
                } else
                    getsendnormal = FrameHelper.OTGDataRemoveZero(getnormal);
            }
            String hexA = "";
            String s;

            // Bytes from index 2 on become lowercase hex, so the comparisons below ignore case. 22
            // digits mean 11 bytes: nine FF bytes followed by the status 9000.
            for (int a = 2; a < getsendnormal.length; a++) {
                s = String.format("%02x", getsendnormal[a]);
                hexA = hexA + s;
            }
            if (hexA.length() != 22) {

                changeroot();
                closeCard();

                return 1;
            }
            String headA = hexA.substring(0, 18);
            String tailA = hexA.substring(18, 22);
            if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(headA)) {

                changeroot();
                closeCard();

                return 1;
            }
            if (!"9000".equalsIgnoreCase(tailA)) {

                changeroot();
                closeCard();

                return 1;
            }

            // 3G卡

            byte[] getsend3g = null;
            for (int i = 0; i < FrameHelper.simtype_3g.length; i++) {
                byte[] send3g = FrameHelper.CreateSimInstruction(FrameHelper.simtype_3g[i]);
                byte[] get3g = otgCard.send(send3g);
                if (get3g == null) {
                    closeCard();

                    return -1;
                } else
                    getsend3g = FrameHelper.OTGDataRemoveZero(get3g);
            }

            // changeroot sends the simroot instruction before the 3G response is checked, so it
            // runs on both outcomes. In the normal-SIM failure branches it runs just before
            // closeCard.
            changeroot();
            String hexB = "";
            String s1;

            for (int a = 2; a < getsend3g.length; a++) {
                s1 = String.format("%02x", getsend3g[a]);
                hexB = hexB + s1;
            }

            // Same 22-digit check as above, but a failure here returns -1 instead of 1.
            if (hexB.length() != 22) {

                closeCard();

                return -1;
            }
            String headB = hexB.substring(0, 18);
            String tailB = hexB.substring(18, 22);
            if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(headB)) {

                closeCard();

                return -1;
            }
            if (!"9000".equalsIgnoreCase(tailB)) {

                closeCard();

                return -1;
            }
            closeCard();

            return 0;

        } catch (Exception e) {

            closeCard();
            return -1;
        }

    }

    /**
     * Writes the SMS centre number through a fixed script and then the IMSI. It returns false at
     * the first missing or unexpected response and true only when the IMSI update answers 9000;
     * each return closes the link first. Exceptions are not caught here.
     */
    @Override
    public boolean writeSimCard(String imsi, String smsNo) {
        // 写短信中心号

        // 去掉短信号码中的区号+86
        String s = smsNo.replace("+86", "");
        // The digits are swapped in pairs below: number 12345678901 gives 80198612345678901F,
        // which becomes 0891682143658709F1.
        String smscsca = "801986" + s + "F";
        String rest = smscsca;
        String sendcscaString = "";
        // j is half the length rounded down, so an odd-length string loses its last character;
        // with a 10-digit number the trailing F is dropped.
        int j = smscsca.length() / 2;

        for (int k = 0; k < j; k++) {
            sendcscaString = sendcscaString + rest.substring(1, 2) + rest.substring(0, 1);
            rest = rest.substring(2);
        }

        // 写卡脚本
        String js = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
                + sendcscaString + "FFFFFFFFFFFF,S,,9000";

        // Entries are separated by '!' and the text before the first one is empty, so the loop
        // starts at 1. Each entry has the form command,S,,expected.
        String[] jsArray = js.split("!");
        for (int m = 1; m < jsArray.length; m++) {

            String tempstr = jsArray[m];
            // ",," separates the command part from the expected response, and the command is the
            // hex before the first comma.
            int n = tempstr.indexOf(",,");
            if (-1 == n) {

                Log.d("", "写卡脚本格式解析返回字符错误！");
                closeCard();

                return false;
            }

            String expectString = tempstr.substring(n + 2).trim();

            String cmdStringT = tempstr.substring(0, n);
            int index = cmdStringT.indexOf(",");
            if (-1 == index) {

                Log.d("", "写卡脚本格式解析脚本命令错误！");
                closeCard();

                return false;
            }
            String zhiling = cmdStringT.substring(0, index);
            // Hex pairs become bytes: "0A1B" gives 0x0A, 0x1B. The command needs an even number of
            // hex digits.
            byte[] bsendzhiling = new byte[zhiling.length() / 2];
            int y1 = 0;
            for (int y = 0; y < zhiling.length(); y += 2) {
                String str = zhiling.substring(y, y + 2);
                bsendzhiling[y1] = (byte) Integer.parseInt(str, 16);
                y1 += 1;
            }

            LogUtil.e("SENTER.DEVICE_LOG","bsendzhiling:" + BinaryHelper.toHexString(bsendzhiling));
            byte[] sendzhiling = FrameHelper.CreateSimInstruction(bsendzhiling);
            byte[] getsendzhiling_1 = otgCard.send(sendzhiling);
            byte[] getsendzhiling;
            if (getsendzhiling_1 == null) {

                closeCard();

                return false;

            }

            else
            {
                getsendzhiling = FrameHelper.OTGDataRemoveZero(getsendzhiling_1);


                LogUtil.e("SENTER.DEVICE_LOG","get:" + BinaryHelper.toHexString(getsendzhiling));

                String responseResult = "";
                int a;
                String s2;
                // The response hex starts at byte 2, as in the other SIM methods.
                for (a = 2; a < getsendzhiling.length; a++) {

                    s2 = String.format("%02x", getsendzhiling[a]);
                    responseResult = responseResult + s2;
                }
                // Sleep

                SystemClock.sleep(20);

                LogUtil.e("SENTER.DEVICE_LOG","responseResult:" + responseResult);
                // "9FXX" accepts any response that starts with 9F; any other expected value must
                // match the whole response, for example 9000.
                if ("9FXX".equals(expectString)) {
                    if (!responseResult.toUpperCase().startsWith("9F")) {

                        closeCard();
                        return false;
                    }
                } else {
                    // responseResult contains no spaces, so this loop only trims it before the
                    // exact comparison.
                    String[] responseSet = responseResult.split(" ");
                    String responseStr = "";
                    for (int k = 0; k < responseSet.length; k++) {
                        responseStr = (responseStr + responseSet[k]).trim();
                    }
                    if (!responseStr.equals(expectString)) {

                        closeCard();
                        return false;
                    }
                }
            }
        }

        String imsiCommond =  "A0F4000012";

        // The string must have even length once the 809 prefix is added: a 15-digit IMSI gives 18
        // characters, and an odd length makes substring throw.
        String imsiString = "809" + imsi;

        String imsiCode = "";

		// Same pair swap as the SMS number: "8091" becomes "0819".
		for (int i = 0; i < imsiString.length(); i += 2) {

			String temp = imsiString.substring(i, i + 2);


			String oddstr = temp.substring(0, 1);
			String evenstr = temp.substring(1, 2);

			imsiCode += evenstr;
			imsiCode += oddstr;

		}

		// The swapped IMSI is appended twice after the fixed command header.
		imsiCommond += imsiCode+imsiCode ;

		LogUtil.e("SENTER.DEVICE_LOG","IMSI String:" + imsiCommond);


        	byte[] bsendzhiling = new byte[imsiCommond.length() / 2];
        int y1 = 0;
        for (int y = 0; y < imsiCommond.length(); y += 2) {
            String str = imsiCommond.substring(y, y + 2);

            bsendzhiling[y1] = (byte) Integer.parseInt(str, 16);
            y1 += 1;
        }

        LogUtil.e("SENTER.DEVICE_LOG","IMSI bsendzhiling:" + BinaryHelper.toHexString(bsendzhiling));
        byte[] sendzhiling = FrameHelper.CreateSimInstruction(bsendzhiling);
        byte[] getsendzhiling_1 = otgCard.send(sendzhiling);
        byte[] getsendzhiling;
        if (getsendzhiling_1 == null) {

            closeCard();

            return false;

        }

        else {
            getsendzhiling = FrameHelper.OTGDataRemoveZero(getsendzhiling_1);


            LogUtil.e("SENTER.DEVICE_LOG","get:" + BinaryHelper.toHexString(getsendzhiling));

            String responseResult = "";
            int a;
            String s2;
            for (a = 2; a < getsendzhiling.length; a++) {

                s2 = String.format("%02x", getsendzhiling[a]);
                responseResult = responseResult + s2;
            }
            // Sleep

            SystemClock.sleep(20);

            LogUtil.e("SENTER.DEVICE_LOG","responseResult:" + responseResult);
            // Unlike the script steps, success here needs exactly 9000.
            if (!responseResult.equals("9000")) {

                closeCard();
                return false;
            }

            closeCard();
            return true;

        }

    }

    /**
     * Sends one fixed frame and only checks that a response came back; the content is logged, not
     * checked. The link is closed only when nothing comes back.
     */
    public boolean SimInit() {

        byte[] sendzhiling = {0x12,0x00,(byte)0xaa,(byte)0xaa,(byte)0xaa, (byte)0x96,0x69,0x00,0x0b,0x06,
        0x00,(byte)0xff,(byte)0xf2,0x00,0x00,0x00,0x00,0x00};

        byte[] getsendzhiling_1 = otgCard.send(sendzhiling);

        byte[] getsendzhiling;
        if (getsendzhiling_1 == null) {

            closeCard();

            return false;

        }

        else
        {
            getsendzhiling = FrameHelper.OTGDataRemoveZero(getsendzhiling_1);


            LogUtil.e("SENTER.DEVICE_LOG","get:" + BinaryHelper.toHexString(getsendzhiling));

        }


        return true;
    }

    /**
     * Sends one hex-encoded command and returns the response from byte 2 on as lowercase hex, or
     * null when nothing comes back, in which case the link is closed. sAPDU must be even-length
     * hex: an odd length makes substring throw, and non-hex pairs make parseInt throw.
     */
    public String TransmitCard(String sAPDU)
    {

        String zhiling = sAPDU;

        byte[] bsendzhiling = new byte[zhiling.length() / 2];
        int y1 = 0;
        for (int y = 0; y < zhiling.length(); y += 2) {
            String str = zhiling.substring(y, y + 2);
            bsendzhiling[y1] = (byte) Integer.parseInt(str, 16);
            y1 += 1;
        }
        String hexA;
        byte[] sendzhiling = FrameHelper.CreateSimInstruction(bsendzhiling);
        byte[] getsendzhiling_1 = otgCard.send(sendzhiling);

         if (getsendzhiling_1 == null) {

             closeCard();

             hexA=null;

          } else
         {
             byte[] getsendzhiling;
             getsendzhiling = FrameHelper.OTGDataRemoveZero(getsendzhiling_1);
             LogUtil.e("SENTER.DEVICE_LOG","get:" + BinaryHelper.toHexString(getsendzhiling));

             hexA="";
             String s;
            for (int a = 2; a < getsendzhiling.length; a++) {
                s = String.format("%02x", getsendzhiling[a]);
                hexA = hexA + s;
            }
         }

    return hexA;

    }

    /**
     * Sends FrameHelper.simroot and closes the link when no response comes back. It returns 0
     * whatever the response.
     */
    private int changeroot()
    {

        byte[] getroot;

        byte[] sendroot = FrameHelper.CreateSimInstruction(FrameHelper.simroot);
        byte[] getroot_1 = otgCard.send(sendroot);
        if (getroot_1 == null) {

            closeCard();


        } else {
            getroot = FrameHelper.OTGDataRemoveZero(getroot_1);


        }

        return 0;
    }

    /**
     * Absolute path of the app's internal files directory, the same directory getFileStreamPath
     * uses for image.wlt and image.bmp.
     */
    public String getApplicationPath() {
        return mContext.getApplicationContext().getFilesDir().getAbsolutePath();
    }
}
