/*
 * Reads an identity card through a Bluetooth reader whose native comm object, mbluenetcomm,
 * connects to a configured server, and sends SIM-style card commands over the same Bluetooth link.
 * A caller builds the object, which starts a dedicated HandlerThread, then registers a device
 * address, sets the server and key, and calls readCard. readCard makes one connect attempt and
 * then blocks in getCardInfo, polling the shared fields bReadRetOK and iStateRet. Results and
 * errors arrive through getCardResult and setResultError, which post to deviceHandler. That thread
 * parses text, dates and photo into one reused IdentityCardZ, retries failed connections against a
 * static budget and forwards each outcome code to the caller's uiHandler. The SIM methods run
 * synchronously on the calling thread, writing framed commands and checking hex replies.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.FrameHelper;
import cn.com.shptbm.idcr.DecodeWlt;

import com.ralvivan.ndk.bluenetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 实现蓝牙读卡接口
 * */
public class BlueCardReaderNDK extends HandlerThread implements STsimCardOper {

    /**
     * Code handled by deviceHandler that spends one retry; getCardInfo also posts it after its
     * polling limit or when the final state is not a success code.
     */
    private static final int CARD_ERROR = 10002;
    private static final int SAM_ERRROR = 10003;
    /**
     * Static, so every instance shares one retry budget. readCard resets it to 2, and each
     * CARD_ERROR or 90000001 decrements it before checking tryTimes >= 0. A read therefore gets at
     * most two reconnects: the first error leaves 1 and retries, the second leaves 0 and retries,
     * and the third leaves -1 and gives up. Setting it to -1 beforehand makes the next check fail.
     */
    private static int tryTimes = 2;
    /**
     * Used for the TelephonyManager lookups in readCard and for the app-private photo files in
     * getImageInfo.
     */
    private Context mContext;
    /**
     * Set by registerBlueCard and not cleared by unRegisterBlueCard, so readCard's null check only
     * proves that a device was registered once, not that the link is still open.
     */
    private BluetoothDevice mDevice; // 蓝牙设备

    /**
     * Open Bluetooth link created by registerBlueCard. unRegisterBlueCard nulls it, and both the
     * successful read and every final failure call that, so a new read after either needs
     * registerBlueCard again.
     */
    private CachedBTHCardData blueCard = null; // 连接蓝牙
    /**
     * Assigned on this HandlerThread in onLooperPrepared but read from the constructor's thread
     * and from callers, hence volatile; the constructor spins until it is non-null.
     */
    private volatile Handler deviceHandler; // 连接蓝牙后的消息处理
    /**
     * Caller-supplied handler that receives every outcome and progress code. It may be null, and
     * each send checks for that.
     */
    private Handler uiHandler; // 界面消息回调

    /**
     * serverAddress and serverPort must be set through their setters before readCard, because
     * every connect attempt in readCardRetry passes them to Connect.
     */
    private String serverAddress; // 服务器地址
    private int serverPort; // 服务器端口

    private String BlueAddress; // 蓝牙地址
    /**
     * ICCID and strMEID are read from the phone in readCard and passed to Connect together with
     * strKeyNM, which setKey supplies.
     */
    private String ICCID = "";
    private String strMEID = "";
    private String strKeyNM = "";
    /**
     * One record reused for every read: message 30000003 overwrites its text fields, 40000004
     * overwrites its avatar, and getCardInfo serialises it to JSON.
     */
    private IdentityCardZ mIdentityCardZ = new IdentityCardZ();
    private String strIdentityCard; // 读取成功的身份证信息
    private String strSAMID = ""; // SAM模块ID

    /**
     * False for the first connect of a read and true once a retry starts. readCardRetry only sends
     * the server-connected notice 10000001 while it is false, so retries do not repeat that
     * notice.
     */
    private boolean isFirstRead = false;

    // 读卡过程
    public enum READER_STATUS {
        READ_START, READ_SUCCESS, READ_FAILED
    }

    private boolean bOneReadStart = false;
    private boolean bOneReadQuest = false;
    private boolean bReadRetOK = false;
    private READER_STATUS readerStatus;
    /**
     * Outcome code written by the handler thread and polled by getCardInfo on the caller's thread.
     * readCard sets -2 while the read is pending. 0 means the photo arrived, 1 a forced stop from
     * setResultError, 2 a card error or bad result data, -1 an unreachable server with retries
     * used up, and 5 a photo decode failure.
     */
    private volatile int iStateRet = 0;
    private volatile int order_times = 0;
    private int final_progress = 0;
    /**
     * Holds the last return value of btWrite. Each write first presets it to 0xf8 and treats 0xf8
     * afterwards as a failed write, so it also stays 0xf8 when blueCard is null and no write
     * happens.
     */
    private int writeflag = 0;

    private bluenetcomm mbluenetcomm = null;
    /**
     * Upper-cased reader serial fetched by readCardRetry. It is emptied at the start of each
     * attempt, so GetSerialNumber returns an empty string until a serial reply has been read.
     */
    String strBlueSerial = "";
    // ////////////////////////////////////////////////////////////////////////////////////////
    // 开启蓝牙设备创建NDK读卡句柄
    public BlueCardReaderNDK(Handler handler, Context context) {
        // Runs the handler on its own thread at maximum priority, so the 100 ms retry pauses and
        // the photo decode's one-second sleep happen off the caller's thread.
        super("BlueTooth Handler", Thread.MAX_PRIORITY);
        this.uiHandler = handler;
        this.mContext = context;
        start();
        // registerBlueCard hands deviceHandler on, so wait until onLooperPrepared has made it
        while (deviceHandler == null)
            SystemClock.sleep(1);
    }

    /**
     * Called on the new thread before its loop starts, which is the earliest point where a Handler
     * bound to this thread's Looper can be built.
     */
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // deviceHandler belongs to this instance and is assigned on the new thread after start();
        // the constructor waits for it.
        deviceHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every read outcome ends up here, on this one thread and in posting order.
                // 10000001 and 20000002 are relayed to the UI. CARD_ERROR and 90000001 close the
                // native link and then either retry or give up, while 90000008 always gives up.
                // 30000003 fills the record from the card text, and 40000004 stores the photo and
                // releases getCardInfo.
                switch (msg.what) {
                    // 连接服务器成功
                    case 10000001:

                        if (BlueCardReaderNDK.this.uiHandler != null)
                            BlueCardReaderNDK.this.uiHandler.sendEmptyMessage(10000001);
                        break;
                    // With no Bluetooth link there is nothing to retry on: tryTimes becomes -1,
                    // and the decrement below turns it into -2, so the retry check fails.
                    // Otherwise the reader is first sent C2D_BlueFaild.
                    case CARD_ERROR: {
                        if (blueCard != null) {
                            writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                        } else
                            tryTimes = -1;
                        bOneReadQuest = false;
                        bReadRetOK = false;


                        isFirstRead = false;

                        // The native link is closed before the 100 ms pause. A retry then calls
                        // setJNIEnv and readCardRetry on the same mbluenetcomm, whereas giving up
                        // also drops it.
                        if (mbluenetcomm != null)
                            mbluenetcomm.Close();
                        // 延迟100毫秒
                        SystemClock.sleep(100);
                        tryTimes--;
                        LogUtil.e("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + tryTimes);
                        // Example: after readCard sets tryTimes to 2, the first error leaves 1 and
                        // retries, and the second leaves 0 and retries. The third leaves -1, so
                        // the read ends with iStateRet 2 and UI code 90000009, and getCardInfo
                        // returns "2".
                        if (tryTimes >= 0 && mbluenetcomm != null) {
                            mbluenetcomm.setJNIEnv();
                            isFirstRead = true;
                            readCardRetry();

                        } else {
                            bReadRetOK = false;
                            iStateRet = 2;
                            unRegisterBlueCard();
                            mbluenetcomm = null;

                            if (BlueCardReaderNDK.this.uiHandler != null)
                                BlueCardReaderNDK.this.uiHandler.sendEmptyMessage(90000009);

                            isFirstRead = false;
                        }
                    }
                    break;
                    // 读卡进度
                    case 20000002: {
                        Message progressMessage = new Message();
                        progressMessage.what = msg.what;
                        int current_progress = (Integer) msg.obj;
                        progressMessage.obj = current_progress;
                        if (BlueCardReaderNDK.this.uiHandler != null)
                            BlueCardReaderNDK.this.uiHandler.sendMessage(progressMessage);
                    }
                    break;
                    case 30000003:

                        // msg.obj must be the IdentityCard built by getCardResult. Every field is
                        // copied over, so a field this result lacks replaces the value from an
                        // earlier read instead of keeping it.
                        IdentityCard identitycard = (IdentityCard) msg.obj;

                        BlueCardReaderNDK.this.mIdentityCardZ.cardNo = identitycard.number;
                        BlueCardReaderNDK.this.mIdentityCardZ.name = identitycard.name;
                        BlueCardReaderNDK.this.mIdentityCardZ.sex = identitycard.sex;
                        BlueCardReaderNDK.this.mIdentityCardZ.ethnicity = identitycard.ehtnic;
                        BlueCardReaderNDK.this.mIdentityCardZ.address = identitycard.address;
                        BlueCardReaderNDK.this.mIdentityCardZ.authority = identitycard.signedBy;
                        BlueCardReaderNDK.this.mIdentityCardZ.originalBytes = identitycard.originalBytes;
                        BlueCardReaderNDK.this.mIdentityCardZ.originalString = identitycard.originalString;
                        BlueCardReaderNDK.this.mIdentityCardZ.checkcode = identitycard.checkcode;


                        BlueCardReaderNDK.this.mIdentityCardZ.picwlt = identitycard.picwlt;
                        BlueCardReaderNDK.this.mIdentityCardZ.Uuid = identitycard.Uuid;
                        BlueCardReaderNDK.this.mIdentityCardZ.TimeTag = identitycard.TimeTag;
                        BlueCardReaderNDK.this.mIdentityCardZ.SignStr = identitycard.SignStr;


                        // 解码照片
                        getImageInfo(identitycard.picwlt);

                        // Card dates arrive as yyyyMMdd and are parsed with sdf. sdfs rewrites the
                        // validity dates as yyyy.MM.dd, and sdfb renders the birthday in the
                        // Chinese year-month-day form.
                        String startDateString = identitycard.startDate;
                        String endDateString = identitycard.endDate;
                        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy.MM.dd",
                                Locale.getDefault());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
                                Locale.getDefault());

                        // 格式化出生日期，如 2015 年 07 月 17 日
                        SimpleDateFormat sdfb = new SimpleDateFormat(
                                "yyyy 年 MM 月 dd 日", java.util.Locale.CHINESE);
                        // If the birthday cannot be parsed, birth is left as the empty string.
                        String formateDate = "";
                        try {
                            Date birthday = sdf.parse(identitycard.birthday);
                            formateDate = sdfb.format(birthday);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        BlueCardReaderNDK.this.mIdentityCardZ.birth = formateDate;

                        Date startDate = null;
                        Date endDate = null;
                        // The period is the start and end dates joined by '-'. An end date
                        // containing 长期 is kept as it stands. If the start date fails to parse,
                        // both parts stay raw, because the exception skips the end-date branch. If
                        // only the end date fails, the start is formatted and the end stays raw.
                        try {
                            startDate = sdf.parse(identitycard.startDate);
                            startDateString = sdfs.format(startDate);
                            if (identitycard.endDate.contains("长期")) {
                                endDateString = identitycard.endDate;
                            } else {
                                endDate = sdf.parse(identitycard.endDate);
                                endDateString = sdfs.format(endDate);
                            }
                        } catch (Exception e) {
                            LogUtil.e("test", e.toString());
                        }
                        BlueCardReaderNDK.this.mIdentityCardZ.period = startDateString
                                + "-" + endDateString;
                        BlueCardReaderNDK.this.mIdentityCardZ.dn = identitycard.DN;
                        BlueCardReaderNDK.this.mIdentityCardZ.SAMID = identitycard.SAMID;

                        // getImageInfo has already run above, sleeping one second, and has only
                        // queued its photo message. This forward therefore reaches the UI before
                        // 40000004. A new Message is built because msg is still being dispatched.
                        Message message = new Message();
                        message.what = msg.what;
                        message.obj = msg.obj;
                        if (BlueCardReaderNDK.this.uiHandler != null)
                            BlueCardReaderNDK.this.uiHandler.sendMessage(message);

                        isFirstRead = false;

                        break;

                    case 40000004:
                        // 图片数据处理
                        bReadRetOK = true;
                        iStateRet = 0;
                        byte[] photodata = (byte[]) msg.obj;
                        BlueCardReaderNDK.this.mIdentityCardZ.avatar = photodata;


                        Message photoMessage = new Message();
                        photoMessage.what = 40000004;
                        photoMessage.obj = msg.obj;
                        if (BlueCardReaderNDK.this.uiHandler != null)
                            BlueCardReaderNDK.this.uiHandler.sendMessage(photoMessage);

                        System.gc();
                        break;

                    // Posted by readCardRetry when the serial write, the serial read or Connect
                    // fails. Like CARD_ERROR it spends one retry, but it does not write
                    // C2D_BlueFaild itself; readCardRetry writes that before posting when Connect
                    // fails or an exception occurs. The final failure sets iStateRet to -1 and
                    // relays 90000001.
                    case 90000001: {
                        bOneReadQuest = false;
                        bReadRetOK = false;
                        tryTimes--;
                        if (mbluenetcomm != null)
                            mbluenetcomm.Close();
                        // 延迟100毫秒
                        SystemClock.sleep(100);
                        LogUtil.e("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + tryTimes);
                        // Without a comm (no registration since the last read) there is nothing to retry.
                        if (tryTimes >= 0 && mbluenetcomm != null) {
                            mbluenetcomm.setJNIEnv();
                            isFirstRead = true;
                            readCardRetry();

                        } else {
                            unRegisterBlueCard();
                            bReadRetOK = false;
                            iStateRet = -1;
                            mbluenetcomm = null;

                            if (BlueCardReaderNDK.this.uiHandler != null)
                                BlueCardReaderNDK.this.uiHandler.sendEmptyMessage(90000001);
                            isFirstRead = false;
                        }
                    }
                    break;
                    // Posted by setResultError for type 2, and it never retries. It notifies the
                    // reader, closes and drops the native link, unregisters Bluetooth and relays
                    // 90000008. setResultError has already set iStateRet to 1, which a polling
                    // getCardInfo returns as "1".
                    case 90000008: {
                        if (blueCard != null) {
                            writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                        } else
                            tryTimes = -1;
                        bOneReadQuest = false;
                        bReadRetOK = false;

                        isFirstRead = false;

                        mbluenetcomm.Close();
                        // 延迟100毫秒
                        SystemClock.sleep(100);
                        tryTimes--;
                        LogUtil.e("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + tryTimes);
                        // 不再重连
                        bReadRetOK = false;
                        unRegisterBlueCard();
                        mbluenetcomm = null;
                        if (BlueCardReaderNDK.this.uiHandler != null)
                            BlueCardReaderNDK.this.uiHandler.sendEmptyMessage(90000008);
                        isFirstRead = false;
                    }
                    break;
                    default:
                        break;
                }
            }
        };
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // 同步读取身份证信息
    public String readCard() {
        // Synchronous entry point that must not run on the handler thread, because getCardInfo
        // waits for that thread's messages. It returns "-1" if no device was registered. Otherwise
        // it makes one connect attempt and blocks for the outcome: JSON text on success, or a
        // numeric string, namely "1", "2" or "-1" from the failure states, "3" after the polling
        // limit, and "4" if building the JSON fails.
        String cardstr = "";
        bReadRetOK = false;
        // -2 is not one of the codes getCardInfo stops on, so the wait continues until the handler
        // sets a final state.
        iStateRet = -2;
        if (mDevice == null) {
            cardstr = "-1"; // 没有连接蓝牙设备
            return cardstr;

        } else {
            final_progress = 0;
            order_times = 1;
            // A fresh retry budget for this read; the countdown is described at tryTimes.
            tryTimes = 2;
            isFirstRead = false;
            bOneReadStart = false;
            bOneReadQuest = false;

            // Both TelephonyManager reads need phone-state permission. A SecurityException from
            // either one propagates out of readCard before any connect attempt is made.
            TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            ICCID = telMgr.getSimSerialNumber();
            // A fixed fallback ICCID is used when the SIM serial is null or empty.
            if ((ICCID == null) || (ICCID.length() <= 0)) {
                ICCID = "8986009615159A606708";
            }

            strMEID = ((TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            LogUtil.e("SENTER.DEVICE_LOG", "MEID: " + strMEID);
            // Returns once the attempt has connected or posted its failure. From here on the
            // outcome reaches getCardInfo only through the fields the handler thread sets.
            readCardRetry();
        }
        cardstr = getCardInfo();
        return cardstr;
    }

    /**
     * Takes a finished transfer. It tells the reader the read succeeded, closes and drops
     * mbluenetcomm, extracts the card payload, and parses text, photo and an optional trailer into
     * an IdentityCard. It then posts that card as 30000003 to deviceHandler and closes Bluetooth.
     * Any bounds failure goes to cardResultFailed instead, which ends the read with code 2.
     */
    public void getCardResult(byte[] AESData, int len, byte[] dndata)// 取回数据
    {
        LogUtil.e("SENTER.DEVICE_LOG", ">1024");
        byte[] resultdata = null;
        if (blueCard != null)
            blueCard.btWrite(FrameHelper.bluetoothSucess);
        mbluenetcomm.Close();
        mbluenetcomm = null;
        resultdata = FrameHelper.EndResultData(AESData);
        // 取去掉校验的数据
        byte[] cleanCardInfo = FrameHelper.getCardDataFromChunk65(resultdata);
        // Fewer than 14 bytes cannot hold the header and its two length fields.
        if (cleanCardInfo == null || cleanCardInfo.length < 14) {
            cardResultFailed();
            return;
        }
        // Both lengths are stored high byte first. Example: bytes 10 to 13 of 01 00 04 00 give
        // text_length 256 and photo_length 1024, so the text occupies 14..269, the photo
        // 270..1293, and checksumlen below is 1294.
        int text_length = (cleanCardInfo[10] & 0xFF) * 256 + (cleanCardInfo[11] & 0xFF);
        int photo_length = (cleanCardInfo[12] & 0xFF) * 256 + (cleanCardInfo[13] & 0xFF);
        // The text and photo ranges must both lie wholly inside the buffer before anything is
        // copied; otherwise the read fails instead of throwing.
        if (!inRange(cleanCardInfo, 14, text_length)
                || !inRange(cleanCardInfo, 14 + text_length, photo_length)) {
            cardResultFailed();
            return;
        }
        byte[] text_data = new byte[text_length];
        System.arraycopy(cleanCardInfo, 14, text_data, 0, text_length);
        // FrameHelper.getCardInfo parses the whole buffer, while the copy above keeps the raw text
        // bytes, stored both as bytes and as unwrapped Base64.
        IdentityCard identityCard = FrameHelper.getCardInfo(cleanCardInfo);
        identityCard.DN = BinaryHelper.toHexStringSpace(dndata);
        identityCard.SAMID = strSAMID;
        identityCard.originalBytes = text_data;
        identityCard.originalString = Base64.encodeToString(text_data, Base64.NO_WRAP);

        byte[] photo_data = new byte[photo_length];
        System.arraycopy(cleanCardInfo, 14 + text_length, photo_data, 0,
                photo_length);
        byte[] photo_cmd = new byte[2];
        photo_cmd[0] = 0;
        photo_cmd[1] = 32;
        byte[] photo_datalen = BinaryHelper.intTo4byteLittleEndian(photo_length);
        byte[] wrap_photo_data1 = BinaryHelper.concate(photo_cmd, photo_datalen);
        BinaryHelper.concate(wrap_photo_data1, photo_data);

        // 解析照片后的附加数据
        int checksumlen = 14 + text_length + photo_length;
        if (cleanCardInfo.length > checksumlen + 5) {
            if ((cleanCardInfo[checksumlen + 1] == ((byte) 0xAA))
                    && (cleanCardInfo[checksumlen + 2] == ((byte) 0xAA))
                    && (cleanCardInfo[checksumlen + 3] == ((byte) 0xAA))
                    && (cleanCardInfo[checksumlen + 4] == ((byte) 0xAA))
                    && (cleanCardInfo[checksumlen + 5] == ((byte) 0xAA))) {
                if (!inRange(cleanCardInfo, checksumlen + 6, 32)) {
                    cardResultFailed();
                    return;
                }
                // The 32 checksum bytes become a String using the platform default charset, the
                // same as the BB fields below.
                byte[] checksum = new byte[32];
                System.arraycopy(cleanCardInfo, checksumlen + 6, checksum, 0, 32);
                LogUtil.e("SENTER.DEVICE_LOG", "checksum:" + BinaryHelper.toHexString(checksum));
                identityCard.checkcode = new String(checksum);
                LogUtil.e("SENTER.DEVICE_LOG", new String(checksum));
            } else if ((cleanCardInfo[checksumlen + 1] == ((byte) 0xBB))
                    && (cleanCardInfo[checksumlen + 2] == ((byte) 0xBB))
                    && (cleanCardInfo[checksumlen + 3] == ((byte) 0xBB))
                    && (cleanCardInfo[checksumlen + 4] == ((byte) 0xBB))
                    && (cleanCardInfo[checksumlen + 5] == ((byte) 0xBB))) {
                if (!inRange(cleanCardInfo, checksumlen + 6, 2)) {
                    cardResultFailed();
                    return;
                }
                // Each BB field is a 2-byte length decoded by byte2getIntLittleEndian, followed by
                // that many bytes, in the order Uuid, TimeTag, SignStr. Example: if the length
                // decodes to 16, the Uuid spans checksumlen+8 to checksumlen+23 and the TimeTag
                // length starts at checksumlen+24.
                byte[] uuidlen = new byte[2];
                uuidlen[0] = cleanCardInfo[checksumlen + 6];
                uuidlen[1] = cleanCardInfo[checksumlen + 7];
                int iuuid = BinaryHelper.byte2getIntLittleEndian(uuidlen);
                // The next field's 2-byte length is checked together with this field's data, so
                // the reads at ilen and ilen + 1 below stay in bounds.
                if (!inRange(cleanCardInfo, checksumlen + 8, iuuid)
                        || !inRange(cleanCardInfo, checksumlen + 8 + iuuid, 2)) {
                    cardResultFailed();
                    return;
                }
                byte[] buuid = new byte[iuuid];
                System.arraycopy(cleanCardInfo, checksumlen + 8, buuid, 0, iuuid);
                LogUtil.e("SENTER.DEVICE_LOG", "buuid:" + BinaryHelper.toHexString(buuid));
                LogUtil.e("SENTER.DEVICE_LOG", new String(buuid));
                identityCard.Uuid = new String(buuid);

                // ilen moves forward through the trailer, first past the Uuid here and then past
                // the TimeTag below.
                int ilen = checksumlen + 8 + iuuid;
                byte[] timetaglen = new byte[2];
                timetaglen[0] = cleanCardInfo[ilen];
                timetaglen[1] = cleanCardInfo[ilen + 1];
                int itimetag = BinaryHelper.byte2getIntLittleEndian(timetaglen);
                if (!inRange(cleanCardInfo, ilen + 2, itimetag)
                        || !inRange(cleanCardInfo, ilen + 2 + itimetag, 2)) {
                    cardResultFailed();
                    return;
                }
                byte[] btimetag = new byte[itimetag];
                System.arraycopy(cleanCardInfo, ilen + 2, btimetag, 0, itimetag);
                LogUtil.e("SENTER.DEVICE_LOG", "btimetag:" + BinaryHelper.toHexString(btimetag));
                LogUtil.e("SENTER.DEVICE_LOG", new String(btimetag));
                identityCard.TimeTag = new String(btimetag);

                ilen = ilen + 2 + itimetag;
                byte[] signstrlen = new byte[2];
                signstrlen[0] = cleanCardInfo[ilen];
                signstrlen[1] = cleanCardInfo[ilen + 1];
                int isignstr = BinaryHelper.byte2getIntLittleEndian(signstrlen);
                // SignStr is the last field, so only its own bytes need checking.
                if (!inRange(cleanCardInfo, ilen + 2, isignstr)) {
                    cardResultFailed();
                    return;
                }
                byte[] bsignstr = new byte[isignstr];
                System.arraycopy(cleanCardInfo, ilen + 2, bsignstr, 0, isignstr);
                LogUtil.e("SENTER.DEVICE_LOG", "bsignstr:" + BinaryHelper.toHexString(bsignstr));
                LogUtil.e("SENTER.DEVICE_LOG", new String(bsignstr));
                identityCard.SignStr = new String(bsignstr);

            }

        } else {
            // With no room for a trailer, these four fields are set to empty strings, so the JSON
            // always carries them.
            identityCard.checkcode = "";
            identityCard.Uuid = "";
            identityCard.TimeTag = "";
            identityCard.SignStr = "";
        }

        identityCard.picwlt = photo_data;

        // 交给deviceHandler处理读卡结果
        Message msg = new Message();
        msg.what = 30000003;
        msg.obj = identityCard;
        LogUtil.e("SENTER.DEVICE_LOG", "send READ_CARD_SUCCESS:");
        // The record goes to the handler thread, which fills mIdentityCardZ and decodes the photo.
        // Bluetooth is closed right afterwards; getImageInfo works from picwlt and files and does
        // not use the link.
        deviceHandler.sendMessage(msg);

        // 断开蓝牙
        unRegisterBlueCard();
    }

    /**
     * Comparing offset against data.length - length avoids the int overflow that offset + length
     * could reach. Example: with data.length 100, offset 90 and length 10 pass (90 <= 90), but
     * length 11 fails; a negative length or offset always fails.
     */
    private static boolean inRange(byte[] data, int offset, int length) {
        return length >= 0 && offset >= 0 && offset <= data.length - length;
    }

    /**
     * Ends the read without a retry. Code 2 makes getCardInfo return "2", tryTimes -1 blocks any
     * later retry, and the UI gets 90000009, the same code CARD_ERROR sends when it gives up.
     */
    private void cardResultFailed() {
        bReadRetOK = false;
        iStateRet = 2;
        tryTimes = -1;
        isFirstRead = false;
        unRegisterBlueCard();
        if (uiHandler != null)
            uiHandler.sendEmptyMessage(90000009);
    }

    /**
     * Type 2 sets iStateRet to 1 straight away, so a polling getCardInfo can return "1" even
     * before 90000008 is handled. Every other type goes through CARD_ERROR and may retry.
     */
    public void setResultError(int type) // 取回错误类型，type 为 2 时强制停止读取
    {
        if (type == 2) {
            // 错误类型，强制停止读取
            iStateRet = 1;
            tryTimes = -1;
            deviceHandler.sendEmptyMessage(90000008);
        } else {
            deviceHandler.sendEmptyMessage(CARD_ERROR);
        }
    }

    /**
     * Runs on the handler thread, called while handling 30000003. It writes the photo bytes to
     * image.wlt in app-private storage, decodes them to image.bmp with Wlt2Bmp, and queues the
     * bitmap, re-encoded by FrameHelper.Bitmap2Bytes, as message 40000004. Both files are deleted
     * afterwards.
     */
    private void getImageInfo(byte[] data) {

        LogUtil.e("SENTER.DEVICE_LOG", "send getImageInfo: data len=" + data.length + BinaryHelper.toHexString(data));

        if (data == null) {
            return;
        }
        File wltFile = mContext.getFileStreamPath("image.wlt");
        File bmpFile = mContext.getFileStreamPath("image.bmp");

        String wltPath = wltFile.getAbsolutePath();
        String bmpPath = bmpFile.getAbsolutePath();

        FileOutputStream fos = null;
        DecodeWlt dw = new DecodeWlt();
        try {
            fos = new FileOutputStream(wltPath);
            fos.write(data);
            fos.close();

            // 将照片解码
            int result = dw.Wlt2Bmp(wltPath, bmpPath);

            // This sleep holds up every other deviceHandler message for one second before the BMP
            // is read.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Only a positive Wlt2Bmp result counts as a successful decode.
            if (result > 0) {

                // 传照片给deviceHandler
                Message photoMessage = new Message();
                photoMessage.what = 40000004;
                photoMessage.obj = FrameHelper.Bitmap2Bytes(BitmapFactory.decodeFile(bmpPath));
                deviceHandler.sendMessage(photoMessage);
            }

            // 删除wlt文件
            File filewlt = new File(wltPath);
            if (filewlt.isFile() && filewlt.exists()) {
                boolean isDel = filewlt.delete();
                if (isDel)
                    LogUtil.e("SENTER.DEVICE_LOG", "删除成功");
                else
                    LogUtil.e("SENTER.DEVICE_LOG", "删除失败");
            }

            // 删除BMP文件
            File file = new File(bmpPath);
            if (file.isFile() && file.exists()) {
                boolean isDel = file.delete();
                if (isDel)
                    LogUtil.e("SENTER.DEVICE_LOG", "删除成功photo");
                else
                    LogUtil.e("SENTER.DEVICE_LOG", "删除失败");
            }
            // A failed decode ends the read like a decoding exception, below.
            if (result <= 0)
                throw new IOException("Wlt2Bmp " + result);

        } catch (Exception ex) {
            // On any exception or failed decode a 1024-byte zero-filled array is sent as the
            // avatar, so the read can still complete without a photo.
            iStateRet = 5; // 赋值解码错误

            byte[] photodata = new byte[1024];
            Arrays.fill(photodata,(byte)0);
            // 传空照片给deviceHandler
            Message photoMessage = new Message();
            photoMessage.what = 40000004;
            photoMessage.obj = photodata;
            if (deviceHandler != null)
                deviceHandler.sendMessage(photoMessage);
        } finally {
            // fos is already closed inside the try; closing it again here covers an exception from
            // write, and closing an already closed FileOutputStream has no effect.
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // 阻塞读取身份证信息
    public String getCardInfo() {
        // Polls every 250 ms on the caller's thread. It returns as soon as iStateRet is 1, 2 or
        // -1. After 201 polls, just over 50 seconds, it posts CARD_ERROR and returns "3"; that
        // error may still start a retry on the handler thread after this method has returned.
        String resstring = "";
        if (bReadRetOK == false) {
            int itime = 0;
            while ((bReadRetOK == false)) {
                SystemClock.sleep(250);

                if ((iStateRet == 1) || (iStateRet == 2) || (iStateRet == -1)) {
                    LogUtil.e("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", iStateRet));
                    resstring = String.format("%d", iStateRet);
                    return resstring;
                }
                itime++;
                if (itime > 200) {
                    LogUtil.e("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
                    deviceHandler.sendEmptyMessage(CARD_ERROR);
                    resstring = String.format("%d", 3);
                    return resstring;
                }
            }
        }

        LogUtil.e("SENTER.STAGE_LOG", " iStateRet: " + iStateRet);
        // Even once the photo has arrived, only 0 and 5 count as success; any other value posts
        // CARD_ERROR and is returned as text.
        if ((iStateRet != 0) && (iStateRet != 5)) {
            LogUtil.e("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", iStateRet));
            deviceHandler.sendEmptyMessage(CARD_ERROR);
            resstring = String.format("%d", iStateRet);
            return resstring;
        }

        JSONObject JsonObject_object = new JSONObject();
        try {
            // Byte arrays go into JSON as arrays of numbers, each byte widened to int, so a byte
            // 0xFF appears as -1.
            JsonObject_object.put("address", mIdentityCardZ.address);
            // 单独解析头像
            JSONArray javatar = new JSONArray();
            int avatarLen = mIdentityCardZ.avatar.length;

            for (int i = 0; i < avatarLen; ++i) {
                javatar.put(mIdentityCardZ.avatar[i]);
            }
            JsonObject_object.put("avatar", javatar);
            JsonObject_object.put("birth", mIdentityCardZ.birth);
            JsonObject_object.put("cardNo", mIdentityCardZ.cardNo);
            JsonObject_object.put("dn", mIdentityCardZ.dn);
            JsonObject_object.put("ethnicity", mIdentityCardZ.ethnicity);
            JsonObject_object.put("name", mIdentityCardZ.name);
            JsonObject_object.put("period", mIdentityCardZ.period);
            JsonObject_object.put("SAMID", mIdentityCardZ.SAMID);
            JsonObject_object.put("sex", mIdentityCardZ.sex);
            JsonObject_object.put("authority", mIdentityCardZ.authority);

            // 单独解析SDK_TEXT_DATA
            JSONArray javaoriginal = new JSONArray();
            if (mIdentityCardZ.originalBytes != null) {
                int originalLen = mIdentityCardZ.originalBytes.length;
                for (int i = 0; i < originalLen; ++i) {
                    javaoriginal.put(mIdentityCardZ.originalBytes[i]);
                }
            }
            JsonObject_object.put("originalBytes", javaoriginal);

            JsonObject_object.put("originalString",
                    mIdentityCardZ.originalString);

            JsonObject_object.put("checkcode", mIdentityCardZ.checkcode);
            JsonObject_object.put("Uuid", mIdentityCardZ.Uuid);
            JsonObject_object.put("TimeTag", mIdentityCardZ.TimeTag);
            JsonObject_object.put("SignStr", mIdentityCardZ.SignStr);
            // 单独解析wlt
            JSONArray javawlt = new JSONArray();
            if (mIdentityCardZ.picwlt != null) {
                avatarLen = mIdentityCardZ.picwlt.length;
                for (int i = 0; i < avatarLen; ++i) {
                    javawlt.put(mIdentityCardZ.picwlt[i]);
                }
            }
            JsonObject_object.put("picwlt", javawlt);

            strIdentityCard = JsonObject_object.toString();

            // On success the UI receives 30000003 a second time, now without an object, and the
            // same string is returned to the caller.
            if ((strIdentityCard != null) && (strIdentityCard.length() >= 2)) {
                // 组包发送结果
                if (this.uiHandler != null)
                    BlueCardReaderNDK.this.uiHandler.sendEmptyMessage(30000003);
            } else {
                if (BlueCardReaderNDK.this.uiHandler != null)
                    BlueCardReaderNDK.this.uiHandler.sendEmptyMessage(90000009);
            }
            resstring = strIdentityCard;
        } catch (JSONException e) {
            LogUtil.e("SENTER.STAGE_LOG", strIdentityCard);
            // "4" marks a failure while building the JSON.
            resstring = "4";
        }

        return resstring;

    }

    /**
     * @summery 获取蓝牙模块序列号
     */
    public String GetSerialNumber() {
        // Returns the text after the first underscore, or after the first space if there is no
        // underscore, or the whole serial if neither occurs. Example: 710B_A12 gives A12. With
        // neither separator both indexOf calls give -1, index ends at 0, and substring(0) returns
        // the full string.
        String strSN = "";
        if (strBlueSerial.length() > 0) {
            int index = strBlueSerial.indexOf("_") + 1;
            if (index <= 0)
                index = strBlueSerial.indexOf(" ") + 1;
            if (index >= 0)
                strSN = strBlueSerial.substring(index, strBlueSerial.length());
        }
        return strSN;
    }

    /**
     * @summery 通知服务器读卡重试
     */
    private synchronized void readCardRetry() {

        // Makes one connect attempt: it asks the reader for its serial, picks read parameters from
        // it, then connects mbluenetcomm to serverAddress:serverPort. Every failure becomes
        // 90000001, including a null blueCard or mbluenetcomm caught as an exception, so each one
        // spends a retry. Because the method is synchronized, the attempt from readCard and a
        // retry from the handler thread cannot run it at the same time.
        strBlueSerial = "";
        try {
            LogUtil.e("SENTER.DEVICE_LOG", "MEID: " + strMEID);
            LogUtil.e("SENTER.DEVICE_LOG", "ICCID: " + ICCID);
            // Only whether a key is set is logged; the key itself is replaced with asterisks.
            LogUtil.e("SENTER.DEVICE_LOG", "strKeyNM: " + ((strKeyNM == null || strKeyNM.length() == 0) ? "" : "******"));

            writeflag = 0xf8;
            writeflag = blueCard.btWrite(FrameHelper.bluetoothSerial);
            // A btWrite result of 0xf8 is treated as a failed write.
            if (writeflag != 0xf8) {
                byte[] getblueserial = FrameHelper.BlueReadRegoin(blueCard);
                // isReadValidate returning true marks a failed read here, as in every other
                // caller.
                if (!FrameHelper.isReadValidate(getblueserial)) {
                    LogUtil.e("SENTER.DEVICE_LOG", "getblueserial:" + BinaryHelper.toHexString(getblueserial));
                    strBlueSerial = new String(getblueserial).toUpperCase();
                    LogUtil.e("SENTER.DEVICE_LOG", "getblueserial:" + strBlueSerial);

                    // 根据序列号设置读取参数
                    if (strBlueSerial.contains("710__")
                            || strBlueSerial.contains("710_B")
                            || strBlueSerial.contains("710B_")
                            || strBlueSerial.contains("710A_")
                            || strBlueSerial.contains("710_A")
                            || strBlueSerial.contains("710 B")
                            || strBlueSerial.contains("710B ")) {
                        FrameHelper.iReadFileLength = 80;
                        FrameHelper.bMergeRead = false;

                    } else if ((strBlueSerial.contains("710BM"))) {
                        FrameHelper.iReadFileLength = 250;
                        FrameHelper.bMergeRead = false;
                    } else {
                        FrameHelper.iReadFileLength = 250;
                        FrameHelper.bMergeRead = true;
                    }

                    // The first two reply bytes, decoded by byte2getIntLittleEndian, serve as the
                    // end index of the serial, counting those two bytes. Example: a value of 12
                    // copies bytes 2 to 11, ten bytes, which are prefixed again with their length
                    // 10 for Connect. An end past the reply pads with zero bytes, and an end below
                    // 2 throws, which the catch turns into 90000001.
                    byte[] blen = new byte[2];
                    blen[0] = getblueserial[0];
                    blen[1] = getblueserial[1];
                    int ilen = BinaryHelper.byte2getIntLittleEndian(blen);
                    byte[] usbserialcontext = Arrays.copyOfRange(getblueserial, 2, ilen);
                    byte[] usbserialcontextlength = BinaryHelper.intTo2byteLittleEndian(usbserialcontext.length);
                    byte[] blueserialcontext = BinaryHelper.concate(usbserialcontextlength, usbserialcontext);
                    boolean isConnected = false;

                    isConnected = mbluenetcomm.Connect(serverAddress, serverPort, strMEID,
                            ICCID, strKeyNM, blueserialcontext,
                            FrameHelper.bMergeRead);


                    // 服务器连接失败
                    if (!isConnected) {

                        if (blueCard != null) {
                            writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                        }
                        // 蓝牙连接服务器失败
                        deviceHandler
                                .sendEmptyMessage(90000001);
                    } else {

                        LogUtil.e("SENTER.DEVICE_LOG", "服务器连接成功！" + serverAddress
                                + ":" + serverPort);

                        // 服务器连接成功
                        if (isFirstRead == false) {
                            if (uiHandler != null)
                                uiHandler.sendEmptyMessage(10000001);
                        }

                    }
                } else {
                    // no serial from the reader: fails like an unreachable server
                    deviceHandler.sendEmptyMessage(90000001);
                }

            } else {
                // A serial write that returned 0xf8 is also reported as an unreachable server.
                deviceHandler.sendEmptyMessage(90000001);
            }
        } catch (Exception e) {

            // Any exception lands here, for example a null blueCard or mbluenetcomm after an
            // earlier unregister.
            LogUtil.e("SENTER.DEVICE_LOG", "服务器连接失败: " + serverAddress + ":" + serverPort);

            // 服务器连接失败
            if (blueCard != null) {
                writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
            }
            deviceHandler.sendEmptyMessage(90000001);
        }

    }

    // 注册蓝牙设备
    public boolean registerBlueCard(String address) {
        // Must run before readCard or any card command. It sets mDevice, opens blueCard, and
        // builds mbluenetcomm with deviceHandler, which the constructor guarantees exists.
        // getRemoteDevice throws IllegalArgumentException for a malformed address instead of
        // returning.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(address);
        if (mDevice == null) {

        } else {
            BlueAddress = address;
            blueCard = new CachedBTHCardData(mDevice, uiHandler);
            boolean isblueconnect = blueCard.open();
            if (isblueconnect) {
                // setJNIEnv is called on the new comm before it is used, just as the retry paths
                // call it before each readCardRetry. The UI gets 112 with the device name on
                // success and 113 on failure.
                mbluenetcomm = new bluenetcomm(blueCard, this, deviceHandler);
                mbluenetcomm.setJNIEnv();
                writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                LogUtil.e("SENTER.NFC_CARD_LOG", "open blue ok2");
                if (uiHandler != null)
                    uiHandler.obtainMessage(112, mDevice.getName()).sendToTarget();
            } else {
                LogUtil.e("SENTER.NFC_CARD_LOG", "open blue failed");
                if (uiHandler != null)
                    uiHandler.obtainMessage(113, mDevice.getName()).sendToTarget();
            }
            return isblueconnect;
        }
        return false;
    }

    // 反注册蓝牙设备
    public boolean unRegisterBlueCard() {
        // mDevice is kept, so readCard still passes its device check afterwards. blueCard is
        // nulled whether or not close succeeded, and the UI gets 128 or 129 with the device name.
        if (mDevice == null) {
            return false;
        } else {
            boolean closesuccess = false;
            if (blueCard != null)
                closesuccess = blueCard.close();
            if (closesuccess) {
                LogUtil.e("SENTER.DEVICE_LOG", "blue close成功");
                if (uiHandler != null) {
                    uiHandler.obtainMessage(128, mDevice.getName()).sendToTarget();
                }
            } else {
                LogUtil.e("SENTER.DEVICE_LOG", "blue close失败");
                if (uiHandler != null) {
                    uiHandler.obtainMessage(129, mDevice.getName()).sendToTarget();
                }
            }
            blueCard = null;

            return closesuccess;
        }
    }

    // 获取服务器端口
    public int getServerPort() {
        return serverPort;
    }

    // 设置服务器端口
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    // 获取服务器地址
    public String getServerAddress() {
        return serverAddress;
    }

    // 设置服务器地址
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * The key is passed to Connect on each attempt, so it must be set before readCard.
     */
    public void setKey(String strkey) {
        strKeyNM = strkey;
    }

    @Override
    public int readSimICCID(byte[] iccid) {//读ICCID 返回0，成功  返回-1 失败 返回1，需要再次执行
        // Returns 0 on success, -1 on failure, and 1 when the normal-directory check fails after
        // the ICCID was read, which asks the caller to run it again. Every return path unregisters
        // Bluetooth, so a repeat needs registerBlueCard first. Each command group is sent step by
        // step, and only the last reply of a group is examined.
        String striccid = "";

        byte[] sendccid = null;
        byte[] getsendccid = null;
        // A write returning 0xf8, or a reply flagged by isReadValidate, aborts at once with -1
        // after sending the reader C2D_BlueFaild.
        for (int i = 0; i < FrameHelper.sim_iccid.length; i++) {
            sendccid = FrameHelper.CreateSimInstruction(FrameHelper.sim_iccid[i]);
            writeflag = 0xf8;
            if (blueCard != null)
                writeflag = blueCard.btWrite(sendccid);
            if (writeflag == 0xf8) {
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                unRegisterBlueCard();
                return -1;
            }
            getsendccid = FrameHelper.BlueReadRegoin(blueCard);
            if (FrameHelper.isReadValidate(getsendccid)) {
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                unRegisterBlueCard();
                return -1;
            }
        }

        striccid = FrameHelper.GetICCID(getsendccid);

        // An empty ICCID, or one containing eight zeros in a row, is rejected. Otherwise its ASCII
        // bytes are copied into the caller's array, which must be at least that long or arraycopy
        // throws.
        if (striccid.indexOf("00000000") < 0 && striccid.length() != 0) { // 判断返回的ICCID是否是全0或者返回长度为0
            byte[] bsendzhiling = striccid.getBytes();
            System.arraycopy(bsendzhiling, 0, iccid, 0, bsendzhiling.length);
            LogUtil.e("SENTER.DEVICE_LOG", "iccid ascii:" + BinaryHelper.toHexString(bsendzhiling));
        } else {
            if (blueCard != null)
                writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
            unRegisterBlueCard();
            return -1;
        }

        // 切换目录
        byte[] sendnormal = null;
        byte[] getsendnormal = null;
        for (int i = 0; i < FrameHelper.simtype_normal.length; i++) {
            sendnormal = FrameHelper.CreateSimInstruction(FrameHelper.simtype_normal[i]);

            writeflag = 0xf8;
            if (blueCard != null)
                writeflag = blueCard.btWrite(sendnormal);
            if (writeflag == 0xf8) {
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                unRegisterBlueCard();
                return -1;
            }
            getsendnormal = FrameHelper.BlueReadRegoin(blueCard);
            if (FrameHelper.isReadValidate(getsendnormal)) {
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                unRegisterBlueCard();
                return -1;
            }
        }

        // Reply bytes after the first two are rendered as lowercase hex. A valid reply has 11 such
        // bytes, 22 hex digits, split into a head of 18 digits that must all be F and a tail of 4
        // that must be 9000, both compared case-insensitively.
        String hexA = "";
        for (int ik = 2; ik < getsendnormal.length; ik++) {
            String temp = String
                    .format("%02x", getsendnormal[ik]);
            hexA += temp;
        }

        // Here a mismatch switches back to the root directory and returns 1, asking the caller to
        // repeat.
        if (hexA.length() != 22) {//如果结果长度不为22则切换到根目录再次执行
            changeroot();//切根
            unRegisterBlueCard();
            return 1;
        }

        String headA = hexA.substring(0, hexA.length() - 4);
        String tailA = hexA.substring(headA.length());

        if (!("FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(headA))) {
            changeroot();//切根
            unRegisterBlueCard();
            return 1;
        }

        if (!("9000".equalsIgnoreCase(tailA))) {
            changeroot();//切根
            unRegisterBlueCard();
            return 1;
        }

        byte[] send3g = null;
        byte[] getsend3g = null;
        //切换3g+目录
        for (int i = 0; i < FrameHelper.simtype_3g.length; i++) {
            send3g = FrameHelper.CreateSimInstruction(FrameHelper.simtype_3g[i]);

            writeflag = 0xf8;
            if (blueCard != null)
                writeflag = blueCard.btWrite(send3g);
            if (writeflag == 0xf8) {
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                unRegisterBlueCard();
                return -1;
            }
            getsend3g = FrameHelper.BlueReadRegoin(blueCard);
            if (FrameHelper.isReadValidate(getsend3g)) {
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                unRegisterBlueCard();
                return -1;
            }
        }
        changeroot();//切根
        String hexB = "";
        for (int ik = 2; ik < getsend3g.length; ik++) {
            String temp = String
                    .format("%02x", getsend3g[ik]);
            hexB += temp;
        }

        if (hexB.length() != 22 ) {//结果长度不为22则失败
            unRegisterBlueCard();
            return -1;
        }

        String headB = hexB.substring(0, hexB.length() - 4);
        String tailB = hexB.substring(headB.length());

        if (!("FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(headB))) {
            unRegisterBlueCard();
            return -1;
        }

        if (!("9000".equalsIgnoreCase(tailB))) {
            unRegisterBlueCard();
            return -1;
        }

        unRegisterBlueCard();
        return 0;
    }


    @Override
    public boolean writeSimCard(String imsi, String smsNo) {//写入短信中心号码和IMSI

        // Writes the SMS centre number and then the IMSI through fixed command scripts. It returns
        // true only when every reply matches, and every return path closes Bluetooth.
        String smsNum86 = smsNo.replace("+86", ""); //去掉"+86"
        String smscsca = "80" + "1986" + smsNum86 + "F";

        // 每两个字符交换高低位
        String sendcscaString = "";
        // Each pair of characters is swapped. Example: smsNo +8612345678901 becomes
        // 80198612345678901F, 18 characters and 9 pairs, which gives 0891682143658709F1.
        int pairCount = smscsca.length() / 2;
        String rest = smscsca;
        for (int k = 0; k < pairCount; k++) {
            sendcscaString = sendcscaString + rest.substring(1, 2) + rest.substring(0, 1);
            rest = rest.substring(2);
        }

        // Script format: each entry starts with ! and reads command,option,,expected. The split
        // leaves an empty first element, so the loop starts at 1. The expectation 9FXX accepts any
        // reply whose first hex byte is 9F; any other expectation must equal the whole reply hex.
        String sCmdSbmiString = "!A0A40000023F00,S,,9FXX"
                + "!A0A40000027F10,S,,9FXX"
                + "!A0A40000026F42,S,,9FXX"
                + "!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + sendcscaString + "FFFFFFFFFFFF,S,,9000";
        String cardCommond[] = sCmdSbmiString.split("!");
        for (int i = 1; i < cardCommond.length; i++) {//cardCommond.length 数组长度
            String responseResult = "";
            String zhiling;
            byte[] bsendzhiling ;
            byte[] sendzhiling ;
            byte[] getsendzhiling ;

            int separator = cardCommond[i].indexOf(",,");
            if (-1 == separator) {
                //单条脚本中命令和期望返回结果之间的分割符号出错
                Log.d("", "写卡脚本格式解析返回字符错误！");
                unRegisterBlueCard();
                return false;
            }

            String expectString = cardCommond[i].substring(separator + 2).trim();

            String cmdStringT = cardCommond[i].substring(0, separator);
            int index = cmdStringT.indexOf(",");
            if (-1 == index) {
                //单条命令中指令和选项之间的分割信号出错
                Log.d("", "写卡脚本格式解析脚本命令错误！");
                unRegisterBlueCard();
                return false;
            }

            zhiling = cmdStringT.substring(0, index);
            // Commands are even-length hex strings, and each pair is parsed as one byte; FF gives
            // 255, which the cast turns into -1.
            bsendzhiling = new byte[zhiling.length() / 2];
            int a = 0;
            for (int j = 0; j < zhiling.length(); ) {
                String d = zhiling.substring(j, j + 2);
                bsendzhiling[a++] = (byte) Integer.parseInt(d, 16);
                j = j + 2;
            }


            sendzhiling = FrameHelper.CreateSimInstruction(bsendzhiling);
            writeflag = 0xf8;
            if (blueCard != null)
                writeflag = blueCard.btWrite(sendzhiling);
            if (writeflag == 0xf8) {
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                unRegisterBlueCard();
                return false;
            }
            getsendzhiling = FrameHelper.BlueReadRegoin(blueCard);


            LogUtil.e("SENTER.DEVICE_LOG", "getsendzhiling:" + BinaryHelper.toHexString(getsendzhiling));

            if (!FrameHelper.isReadValidate(getsendzhiling)) {
                String hexA = "";
                for (int ik = 2; ik < getsendzhiling.length; ik++) {
                    String temp = String
                            .format("%02x", getsendzhiling[ik]);
                    hexA += temp;
                }
                responseResult = hexA.toString();
                if ("9FXX".equals(expectString)) {
                    String code = responseResult.substring(0, 2).toUpperCase();
                    if (!"9F".equals(code)) {
                        unRegisterBlueCard();
                        return false;
                    }
                } else {
                    // The reply hex holds no spaces, so the split yields the whole string. The
                    // comparison is case-sensitive, which works for digit-only expectations such
                    // as 9000.
                    String[] responseSet = responseResult.split(" ");
                    String responseStr = "";
                    for (int j = 0; j < responseSet.length; j++) {
                        responseStr += responseSet[j];
                        responseStr = responseStr.trim();
                    }
                    if (!responseStr.equals(expectString)) {
                        unRegisterBlueCard();
                        return false;
                    }
                }

            }else{
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                unRegisterBlueCard();
                return false;
            }
        }

        byte[] bsendzhiling ;
        byte[] sendzhiling ;
        byte[] getsendzhiling ;
        // imsi must have an odd number of digits so that 809 plus imsi has even length; otherwise
        // the last substring runs past the end and throws. Example: a 15-digit imsi
        // 123456789012345 gives 809123456789012345, swapped pairwise into 081932547698103254 and
        // appended twice, making 46 hex digits, 23 bytes.
        String imsi_zhiling = "A0F4000012";
        String imsi_data = "809" + imsi;
        String imsi_datatt = "";
        for (int ik = 0; ik < imsi_data.length(); ik = ik + 2) {
            String stemp = imsi_data.substring(ik, ik + 2);
            String oddstr = stemp.substring(0, 1);
            String evenstr = stemp.substring(1, 2);
            imsi_datatt += evenstr;
            imsi_datatt += oddstr;
        }
        imsi_zhiling += imsi_datatt;
        imsi_zhiling += imsi_datatt;

        LogUtil.e("SENTER.DEVICE_LOG",
                "IMSI String:" + imsi_zhiling);

        bsendzhiling = new byte[imsi_zhiling.length() / 2];
        int a = 0;
        for (int j = 0; j < imsi_zhiling.length(); ) {
            String d = imsi_zhiling.substring(j, j + 2);
            bsendzhiling[a++] = (byte) Integer.parseInt(d, 16);
            j = j + 2;
        }
        sendzhiling = FrameHelper.CreateSimInstruction(bsendzhiling);
        writeflag = 0xf8;
        if (blueCard != null)
            writeflag = blueCard.btWrite(sendzhiling);
        if (writeflag == 0xf8) {
            if (blueCard != null)
                writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
            unRegisterBlueCard();
            return false;
        }
        getsendzhiling = FrameHelper.BlueReadRegoin(blueCard);
        if (FrameHelper.isReadValidate(getsendzhiling)) {
            if (blueCard != null)
                writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
            unRegisterBlueCard();
            return false;
        }

        String hexA = "";
        for (int ik = 2; ik < getsendzhiling.length; ik++) {
            String temp = String.format("%02x", getsendzhiling[ik]);
            hexA += temp;
        }
        // Success requires the reply after its first two bytes to be exactly 9000.
        if (!hexA.equals("9000")) {
            unRegisterBlueCard();
            return false;
        }

        unRegisterBlueCard();
        return true;
    }

    /**
     * Sends one fixed 18-byte frame directly, not through CreateSimInstruction. The reply is only
     * logged, so the method returns true whenever the write succeeds. Unlike readSimICCID and
     * writeSimCard, it leaves Bluetooth open on success.
     */
    public boolean SimInit() {
        byte[] getsendzhiling;

        byte[] sendzhiling = new byte[18];
        int a = 0;
        sendzhiling[a++] = 0x12;
        sendzhiling[a++] = 0x00;
        sendzhiling[a++] = (byte) 0xAA;
        sendzhiling[a++] = (byte) 0xAA;
        sendzhiling[a++] = (byte) 0xAA;
        sendzhiling[a++] = (byte) 0x96;
        sendzhiling[a++] = (byte) 0x69;
        sendzhiling[a++] = 0x00;
        sendzhiling[a++] = 0x0B;
        sendzhiling[a++] = 0x06;
        sendzhiling[a++] = 0x00;
        sendzhiling[a++] = (byte) 0xFF;
        sendzhiling[a++] = (byte) 0xF2;
        sendzhiling[a++] = 0x00;
        sendzhiling[a++] = 0x00;
        sendzhiling[a++] = 0x00;
        sendzhiling[a++] = 0x00;
        sendzhiling[a++] = 0x00;

        writeflag = 0xf8;
        if (blueCard != null) {
            writeflag = blueCard.btWrite(sendzhiling);
        }
        if (writeflag == 0xf8) {
            if (blueCard != null)
                writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
            unRegisterBlueCard();
            return false;
        }
        getsendzhiling = FrameHelper.BlueReadRegoin(blueCard);

        LogUtil.e("SENTER.DEVICE_LOG", "get:" + BinaryHelper.toHexString(getsendzhiling));
        return true;
    }

    /**
     * Sends one even-length hex APDU string wrapped by CreateSimInstruction. It returns the reply
     * after its first two bytes as lowercase hex, or null if the write or read failed, in which
     * case Bluetooth is closed. On success the link stays open for further commands.
     */
    public String TransmitCard(String sAPDU) {
        byte[] bsendzhiling ;
        byte[] sendzhiling ;
        byte[] getsendzhiling;

        String hexA = null;
        String zhiling = sAPDU;
        bsendzhiling = new byte[zhiling.length() / 2];
        int a = 0;
        for (int j = 0; j < zhiling.length(); ) {
            String d = zhiling.substring(j, j + 2);
            bsendzhiling[a++] = (byte) Integer.parseInt(d, 16);
            j = j + 2;
        }
        sendzhiling = FrameHelper.CreateSimInstruction(bsendzhiling);

        LogUtil.e("SENTER.DEVICE_LOG", "send:" + BinaryHelper.toHexString(sendzhiling));

        writeflag = 0xf8;
        if (blueCard != null)
            writeflag = blueCard.btWrite(sendzhiling);
        if (writeflag == 0xf8) {
            if (blueCard != null)
                writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);

            unRegisterBlueCard();
        } else {
            getsendzhiling = FrameHelper.BlueReadRegoin(blueCard);

            LogUtil.e("SENTER.DEVICE_LOG", "get:" + BinaryHelper.toHexString(getsendzhiling));

            if (FrameHelper.isReadValidate(getsendzhiling)) {
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);

                unRegisterBlueCard();
            } else {
                hexA = "";
                for (int ik = 2; ik < getsendzhiling.length; ik++) {
                    String temp = String
                            .format("%02x", getsendzhiling[ik]);
                    hexA += temp;
                }
            }
        }
        return hexA;
    }

    /**
     * 切换根目录 成功：0 ； 失败-1
     */
    private int changeroot() {
        // Returns 0 or -1. On failure it also closes Bluetooth, so later writes in the same call
        // find blueCard null, keep 0xf8 and fail.
        byte[] sendroot = FrameHelper.CreateSimInstruction(FrameHelper.simroot);

        writeflag = 0xf8;
        if (blueCard != null)
            writeflag = blueCard.btWrite(sendroot);
        if (writeflag == 0xf8) {
            if (blueCard != null)
                writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
            unRegisterBlueCard();
            return -1;
        } else {
            byte[] getsendroot = FrameHelper.BlueReadRegoin(blueCard);

            LogUtil.e("SENTER.DEVICE_LOG", "getsendroot:" + BinaryHelper.toHexString(getsendroot));

            if (FrameHelper.isReadValidate(getsendroot)) {
                if (blueCard != null)
                    writeflag = blueCard.btWrite(FrameHelper.C2D_BlueFaild);
                unRegisterBlueCard();
                return -1;
            }
        }
        return 0;
    }

}
