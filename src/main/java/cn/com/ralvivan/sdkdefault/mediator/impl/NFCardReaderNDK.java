/*
 * Drives an identity-card read over NFC and a network connection on its own background
 * HandlerThread, and hands the result back as JSON or as a numeric status string.
 * EnableSystemNFCMessage must run first: it creates the nfcnetcomm object that the read calls use,
 * then turns on foreground dispatch. A read parses the tag intent, collects the SIM serial and
 * device id, and connects with the configured address, port and key. Results and failures arrive
 * through getCardResult and setResultError, which post messages to deviceHandler. Its switch
 * retries, fills mIdentityCardZ, decodes the photo and sets bReadRetOK and iStateRet, which
 * getCardInfo polls from the calling thread.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.FrameHelper;
import cn.com.shptbm.idcr.DecodeWlt;

import com.ralvivan.ndk.nfcnetcomm;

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

/**
 * 类描述：NFC读卡器处理程序
 */
public class NFCardReaderNDK extends HandlerThread {
	private static final String TAG = "NFCCardReader";

	/**
	 * Posted by setResultError and by the getCardInfo timeout; the handler spends one retry on it,
	 * or ends the read with iStateRet 2 once the budget is gone.
	 */
	private static final int CARD_ERROR = 10002;
	private static final int SAM_ERRROR = 10003;

	/**
	 * May be null; every send to it is guarded, so the reader also works without a UI listener.
	 */
	private Handler uiHandler;
	/**
	 * Assigned in onLooperPrepared on this thread; the constructor waits for it, since anything
	 * that posts to it depends on it, including the nfcnetcomm built in EnableSystemNFCMessage.
	 */
	private volatile Handler deviceHandler;
	private int final_progress =0; //最终进度

	/**
	 * Sent to Connect together with strMEID and the key; replaced by the fixed literal below when
	 * the SIM reports no serial.
	 */
	private String ICCID = "";
	private String strMEID = "";
	/**
	 * Copied into the SAMID of each card parsed in getCardResult.
	 */
	private String strSAMID = "";
	/**
	 * True while a retry reconnects, so a successful reconnect does not post 10000001 and reset
	 * the reader status a second time.
	 */
	private boolean isFirstRead = false;
	private Context mContext;
	private nfcnetcomm mnfcnetcomm;
	private Intent lastIntent;
	/**
	 * Closed and re-parsed from each new tag intent, and closed again when a result arrives or the
	 * retries run out.
	 */
	private CachedNFCCardData cachedNFCCard;
	private boolean bReadRetOK = false;
	/**
	 * Outcome codes read by getCardInfo: -2 while a sync read is pending, 0 success, 2 card errors
	 * exhausted, -1 connect failures exhausted, 5 photo not decoded.
	 */
	private volatile int iStateRet = 0;
	private String serverAddress;
	private int serverPort;
	/**
	 * Reset to 2 at the start of each read. The first two errors leave it at 1 and 0 and each
	 * reconnects; the third drops it to -1 and gives up.
	 */
	private static int tryTimes = 2;

	/**
	 * Reused across reads; the 30000003 and 40000004 cases overwrite its fields each time.
	 */
	private IdentityCardZ mIdentityCardZ = new IdentityCardZ();
	private String strIdentityCard = "";
	private NFCardReader.READER_STATUS readerStatus;

	/**
	 * Starts the thread, then sleeps 1 ms per spin until onLooperPrepared has assigned
	 * deviceHandler, so callers can post to it as soon as construction returns.
	 */
	public NFCardReaderNDK(Handler uiHandler, Context mContext) {
		super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
		this.uiHandler = uiHandler;
		this.mContext = mContext;
		start();
		while (deviceHandler == null)
			SystemClock.sleep(1);
		cachedNFCCard = new CachedNFCCardData();
	}


	/**
	 * 判断intent是NFC动作
	 * @param intent 安卓intent操作
	 * @return true 是NFC动作
	 */
	public boolean isNFC(Intent intent) {
		return CachedNFCCardData.isNFC(intent);
	}

	/**
	 * 开启NFC系统
	 * @return true 已开启前台分发
	 */

	public boolean EnableSystemNFCMessage() {
		boolean bRet = false;

		// Created even when NFC turns out to be missing or off, so later read calls still find an
		// nfcnetcomm object.
		mnfcnetcomm = new nfcnetcomm(cachedNFCCard, this, deviceHandler);

		// A null NFC system service means the device has no NFC hardware.
		if (mContext.getSystemService(Context.NFC_SERVICE) == null) {
			Toast.makeText(mContext, "手机不支持NFC!", Toast.LENGTH_LONG).show();
		} else {
			NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(mContext);
			if (mAdapter == null || mAdapter.isEnabled() == false) {
				Toast.makeText(mContext, "请打开NFC!", Toast.LENGTH_LONG).show();
			} else {
				// The PendingIntent reopens the same activity class with SINGLE_TOP, so tag
				// intents reach the running instance; mContext must therefore be an Activity, as
				// the cast below also requires.
				PendingIntent mPendingIntent = PendingIntent.getActivity(
						mContext, 0, new Intent(mContext,
								mContext.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				// 创建一个IntentFilter数组
				final IntentFilter[] mFilters = new IntentFilter[] {};
				if (mAdapter != null) {
					mAdapter.enableForegroundDispatch((Activity) mContext,
							mPendingIntent, mFilters, null);

					Toast.makeText(mContext, "请放置身份证!", Toast.LENGTH_LONG).show();
					bRet = true;
				}
			}
		}
		return bRet;
	}

	/**
	 * 关闭系统NFC消息
	 */
	public void DisableSystemNFCMessage() {
		// Returns quietly when there is no adapter or NFC is off.
		NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(mContext);
		if (mAdapter == null || mAdapter.isEnabled() == false) {
			return;
		} else {
			mAdapter.disableForegroundDispatch((Activity) mContext);
		}
	}

	/**
	 * 同步读卡的函数，阻塞至读卡结束，将获取的身份证信息由函数返回
	 */
	public String readCardWithIntent_Sync(Intent intent) {
		// Clears the previous outcome before starting; -2 is not one of getCardInfo's early-exit
		// codes, so polling continues until this read finishes.
		bReadRetOK = false;
		iStateRet = -2;
		LogUtil.e("SENTER.STAGE_LOG", "readCardWithIntent");
		isFirstRead = false;
		tryTimes = 2;
		lastIntent = intent;
		cachedNFCCard.close();
		cachedNFCCard.parseNFC(lastIntent);

		// 获得ICCID
		TelephonyManager telMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSimSerialNumber can return null, for example when no SIM is inserted, which the check
		// below handles.
		ICCID = telMgr.getSimSerialNumber();// 获取SIM卡的序列号

		if(ICCID == null || ICCID.length() <= 0) {
			ICCID = "8986009615159A606708";
		}

		// 获得IMEI
		strMEID = ((TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		// setJNIEnv must precede Connect; connectTcpDevice connects on this calling thread and
		// queues 10000001 or 90000001.
		mnfcnetcomm.setJNIEnv();
		connectTcpDevice();

		// Queued after the message that connectTcpDevice posted, so the device thread handles it
		// afterwards.
		Message msgMessage = new Message();
		msgMessage.what = 20000002;
		msgMessage.obj = 0;
		deviceHandler.sendMessage(msgMessage);

		// Blocks the caller for up to about 62.5 s while the device thread processes the read.
		return getCardInfo();
	}

	/**
	 * Same setup as readCardWithIntent_Sync, but it neither resets bReadRetOK and iStateRet nor
	 * waits for the result.
	 */
	public void readCardWithIntent(Intent intent) {
		LogUtil.e("SENTER.STAGE_LOG", "readCardWithIntent");
		isFirstRead = false;
		tryTimes = 2;
		lastIntent = intent;
		cachedNFCCard.close();
		cachedNFCCard.parseNFC(lastIntent);

		// 获得ICCID
		TelephonyManager telMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		ICCID = telMgr.getSimSerialNumber();// 获取SIM卡的序列号

		if(ICCID == null || ICCID.length() <= 0) {
			ICCID = "8986009615159A606708";
		}

		// 获得IMEI
		strMEID = ((TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		mnfcnetcomm.setJNIEnv();
		connectTcpDevice();
	}

	public String getApplicationPath() {
		return mContext.getApplicationContext().getFilesDir().getAbsolutePath();
	}

	public NFCardReader.READER_STATUS getReaderStatus() {
		return readerStatus;
	}

	public void setReaderStatus(NFCardReader.READER_STATUS readerStatus) {
		this.readerStatus = readerStatus;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String ipOrHostName) {
		this.serverAddress = ipOrHostName;
	}

	/**
	 * Always returns true; the real outcome arrives later as handler messages. It shares the
	 * object lock with connectTcpDevice.
	 */
	private synchronized boolean readCardRetry() {
		connectTcpDevice();
		return true;
	}


	@SuppressLint("HandlerLeak")
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		// Every case runs in turn on this one thread, so the sleeps, reconnects and photo decoding
		// inside a case delay all other queued messages.
		deviceHandler = new Handler(getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Closes the connection before any reconnect. When the budget is used up,
					// iStateRet 2 ends the getCardInfo loop with "2".
					case CARD_ERROR:
						LogUtil.e("SENTER.STAGE_LOG", "CARD_ERROR读卡出现错误重试！");

						tryTimes--;
						mnfcnetcomm.Close();
						SystemClock.sleep(100);
						if (tryTimes >= 0) {
							mnfcnetcomm.setJNIEnv();
							isFirstRead = true;
							readCardRetry();
						} else {
							cachedNFCCard.close();
							isFirstRead = false;
							bReadRetOK = false;
							iStateRet = 2;
						}
						break;
					// Posted by connectTcpDevice after the first successful connect of a read, and
					// passed on to the UI as the read-start signal.
					case 10000001:
						try {
							if (uiHandler != null) {
								uiHandler.sendEmptyMessage(10000001);
							}
						}catch (Exception e) {

						}
						setReaderStatus(NFCardReader.READER_STATUS.READ_START);
						break;
					case 20000002:
						Message progressMessage = new Message();
						progressMessage.what = msg.what;
						int current_progress = (Integer) msg.obj;  //当前进度
						progressMessage.obj = current_progress;
						break;
					// Card text from getCardResult. The fields are copied, the dates reformatted
					// and the photo decoded here; the 40000004 that getImageInfo posts is handled
					// only after this case returns, so period is already set when the read
					// completes.
					case 30000003:
						LogUtil.e("test", "READ_CARD_SUCCESS");
						Message cardMessage;
						IdentityCard identitycard = (IdentityCard) msg.obj;

						mIdentityCardZ.cardNo = identitycard.number;
						mIdentityCardZ.name = identitycard.name;
						mIdentityCardZ.sex = identitycard.sex;
						mIdentityCardZ.ethnicity = identitycard.ehtnic;

						mIdentityCardZ.address = identitycard.address;
						mIdentityCardZ.authority = identitycard.signedBy;

						mIdentityCardZ.originalBytes = identitycard.originalBytes;
						mIdentityCardZ.originalString = identitycard.originalString;
						mIdentityCardZ.checkcode = identitycard.checkcode;

						mIdentityCardZ.picwlt = identitycard.picwlt;
						mIdentityCardZ.Uuid = identitycard.Uuid;
						mIdentityCardZ.TimeTag = identitycard.TimeTag;
						mIdentityCardZ.SignStr = identitycard.SignStr;

						String startDateString = identitycard.startDate;
						String entDateString = identitycard.endDate;


						// Example: birthday "19900102" becomes "1990 年 01 月 02 日"; start
						// "20150101" and end "20350101" give the period "2015.01.01-2035.01.01".
						SimpleDateFormat sdfs = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
						SimpleDateFormat sdfb = new SimpleDateFormat("yyyy \u5e74 MM \u6708 dd \u65e5", Locale.CHINESE);

						String formateDate = "";
						try {
							// On a parse failure the birth field is an empty string.
							Date birthday = sdf.parse(identitycard.birthday);
							formateDate = sdfb.format(birthday);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						mIdentityCardZ.birth = formateDate;
						LogUtil.e("test", "getImageInfo");
						getImageInfo(identitycard.picwlt);
						try {

							Date startDate = sdf.parse(identitycard.startDate);
							startDateString = sdfs.format(startDate);
							// An end date containing 长期 is kept exactly as the card gives it.
							if ((identitycard.endDate).contains("长期")) {
								entDateString = identitycard.endDate;
							} else {
								Date endDate = sdf.parse(identitycard.endDate);
								entDateString = sdfs.format(endDate);
							}
						} catch (Exception e) {
							LogUtil.e("test", e.toString());
						}
						mIdentityCardZ.period = startDateString + "-" + entDateString;

						mIdentityCardZ.dn = identitycard.DN;
						mIdentityCardZ.SAMID = identitycard.SAMID;
						cardMessage = new Message();
						cardMessage.what = msg.what;
						// The UI receives the raw IdentityCard, not mIdentityCardZ.
						cardMessage.obj = msg.obj;
						try {
							if (uiHandler != null) {
								uiHandler.sendMessage(cardMessage);
							}
						}catch (Exception e) {

						}
						isFirstRead = false;
						System.gc();
						break;
					case 40000004:
						LogUtil.e("test", "READ_PHOTO_SUCESS");
						Message msgg;
						byte[] photodata;
						photodata = (byte[]) msg.obj;
						mIdentityCardZ.avatar = photodata;

						// Only this message marks the read as done; the text fields from 30000003
						// alone never complete getCardInfo. A photo that failed to decode keeps 5.
						bReadRetOK = true;
						if (iStateRet != 5)
							iStateRet = 0;

						msgg = new Message();
						msgg.what = msg.what;
						msgg.obj = (byte[]) msg.obj;
						break;
					// Posted on a failed or throwing connect and on a short or malformed frame in
					// getCardResult; it draws on the same tryTimes budget as CARD_ERROR.
					case 90000001:
						tryTimes--;

						LogUtil.e("SENTER.STAGE_LOG", "SERVER_CANNOT_CONNECT读卡出现错误重试！");

						mnfcnetcomm.Close();
						SystemClock.sleep(100);
						if (tryTimes >= 0) {
							mnfcnetcomm.setJNIEnv();
							isFirstRead = true;
							readCardRetry();
						}
						else {

							// 调用界面刷新的接口
							try {
								if (uiHandler != null) {
									// Only after the last retry fails does the UI hear of the
									// failure; the earlier failures reconnect silently.
									uiHandler.sendEmptyMessage(90000001);
								}
							}catch (Exception e) {

							}

							cachedNFCCard.close();
							isFirstRead = false;
							bReadRetOK = false;
							iStateRet = -1;
						}
						break;
					default:
						break;
				}
			}
		};
	}

	/**
	 * Runs on the reader's calling thread for a new read and on the device thread for retries. An
	 * exception is treated like a refused connect.
	 */
	private synchronized void connectTcpDevice() {
		boolean bConResult = false;
		try {
			LogUtil.e("SENTER.DEVICE_LOG", "MEID: " + strMEID);
			LogUtil.e("SENTER.DEVICE_LOG", "ICCID: " + ICCID);
			// The key value is never logged; a non-empty key shows as "***".
			LogUtil.e("SENTER.DEVICE_LOG", "strKeyNM: " + (strKeyNM != null && strKeyNM.length() > 0 ? "***" : strKeyNM));

			bConResult = mnfcnetcomm.Connect(serverAddress, serverPort, strMEID, ICCID, strKeyNM);
			if(bConResult == false) {
				LogUtil.e("SENTER.STAGE_LOG", "connectTcpDevice SERVER_CANNOT_CONNECT！");
				deviceHandler.sendEmptyMessage(90000001);
			} else {
				LogUtil.e("SENTER.STAGE_LOG", "服务器连接成功！");
				if (!isFirstRead) {
					deviceHandler.sendEmptyMessage(10000001);
				}
			}
		}catch (Exception e) {
			LogUtil.e("SENTER.DEVICE_LOG", "服务器连接失败: " + serverAddress + ":" + serverPort);
			deviceHandler.sendEmptyMessage(90000001);
		}
	}

	/**
	 * Must be set before a read, because connectTcpDevice passes strKeyNM to Connect.
	 */
	public void setKey(String strkey) {
		strKeyNM = strkey;
	}

	private String strKeyNM = "";


	/**
	 * Polls every 250 ms for at most 250 rounds, about 62.5 s. Returns the iStateRet value as text
	 * for 1, 2 or -1, "3" on timeout, "4" if building the JSON fails, "5" when the photo could not
	 * be decoded, otherwise the JSON. Success needs the 40000004 photo message. It must not run on
	 * the device handler thread, because the messages that end the loop are handled there.
	 */
	public String getCardInfo() {
		String cardInfo = "";
		int itime = 0;

		while(!bReadRetOK) {
			SystemClock.sleep(250);

			LogUtil.e("SENTER.STAGE_LOG", " iStateRet: " + iStateRet);

			// These codes end the wait before any photo arrives; 5 is not among them, since it
			// comes together with bReadRetOK.
			if(iStateRet == 1 || iStateRet == 2 || iStateRet==-1) {
				LogUtil.e("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", iStateRet));
				cardInfo = String.format("%d", iStateRet);
				return cardInfo;
			}

			itime++;
			if (itime > 250) {
				LogUtil.e("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
				// The caller already gets "3"; with no budget left this CARD_ERROR only closes the
				// read, without another reconnect in the background.
				tryTimes = -1;
				deviceHandler.sendEmptyMessage(CARD_ERROR);
				cardInfo = String.format("%d", 3);
				return cardInfo;
			}
		}

		LogUtil.e("SENTER.STAGE_LOG", " iStateRet: " + iStateRet);


		// Reached after the photo message. 0 builds the JSON; 5 (photo not decoded) is returned as
		// "5".
		if(iStateRet != 0) {
			LogUtil.e("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", iStateRet));
			cardInfo = String.format("%d", iStateRet);
			return cardInfo;
		} else {
			try
			{
				JSONObject obj = new JSONObject();
				String key = "";
				Object value = null;

				key = "address";
				value = mIdentityCardZ.address;
				obj.put(key,value);


				// 头像处理
				{
					// Each byte becomes a signed JSON number, for example 0xFF gives -1, so values
					// range from -128 to 127.
					JSONArray javatar = new JSONArray();
					if(mIdentityCardZ.avatar != null) {
						int iAvatarLen = mIdentityCardZ.avatar.length;
						for(int i = 0 ; i < iAvatarLen; i++) {
							javatar.put(mIdentityCardZ.avatar[i]);
						}
					}

					key = "avatar";
					value = javatar;
					obj.put(key, value);
				}

				key = "birth";
				value = mIdentityCardZ.birth;
				obj.put(key,value);

				key = "cardNo";
				value = mIdentityCardZ.cardNo;
				obj.put(key,value);

				key = "dn";
				value = mIdentityCardZ.dn;
				obj.put(key,value);

				key = "ethnicity";
				value = mIdentityCardZ.ethnicity;
				obj.put(key,value);

				key = "name";
				value = mIdentityCardZ.name;
				obj.put(key,value);

				key = "period";
				value = mIdentityCardZ.period;
				obj.put(key,value);

				key = "SAMID";
				value = mIdentityCardZ.SAMID;
				obj.put(key,value);

				key = "sex";
				value = mIdentityCardZ.sex;
				obj.put(key,value);

				key = "authority";
				value = mIdentityCardZ.authority;
				obj.put(key,value);

				{
					JSONArray javaoriginal = new JSONArray();
					if(mIdentityCardZ.originalBytes != null) {
						int iAvatarLen = mIdentityCardZ.originalBytes.length;
						for(int i = 0 ; i < iAvatarLen; i++) {
							javaoriginal.put(mIdentityCardZ.originalBytes[i]);
						}
					}

					key = "originalBytes";
					value = javaoriginal;
					obj.put(key, value);
				}


				key = "originalString";
				value = mIdentityCardZ.originalString;
				obj.put(key,value);

				key = "checkcode";
				value = mIdentityCardZ.checkcode;
				obj.put(key,value);

				key = "Uuid";
				value = mIdentityCardZ.Uuid;
				obj.put(key,value);

				key = "TimeTag";
				value = mIdentityCardZ.TimeTag;
				obj.put(key,value);

				key = "SignStr";
				value = mIdentityCardZ.SignStr;
				obj.put(key,value);

				{
					JSONArray javawlt = new JSONArray();
					if(mIdentityCardZ.picwlt != null) {
						int iAvatarLen = mIdentityCardZ.picwlt.length;
						for(int i = 0 ; i < iAvatarLen; i++) {
							javawlt.put(mIdentityCardZ.picwlt[i]);
						}
					}

					key = "picwlt";
					value = javawlt;
					obj.put(key, value);
				}

				strIdentityCard = obj.toString();

				if(strIdentityCard == null || strIdentityCard.length() < 2) {
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(90000009);
					}
				} else {

					// 调用界面刷新的接口
					if (uiHandler != null) {
						// The UI gets 30000003 a second time, now meaning that the JSON is ready.
						uiHandler.sendEmptyMessage(30000003);
					}

					return strIdentityCard;
				}

			}catch(JSONException e) {
				LogUtil.e("test", e.toString());
			}

			// Reached on a JSONException or on a result string shorter than two characters.
			cardInfo = "4";
		}

		LogUtil.e("SENTER.STAGE_LOG", strIdentityCard);
		return cardInfo;
	}

	/**
	 * istate is not used; each call posts CARD_ERROR and so consumes one retry.
	 */
	public void setResultError(int istate) {
		deviceHandler.sendEmptyMessage(CARD_ERROR);
	}

	/**
	 * Closes the card and the connection first, then unpacks the reply frame: bytes 10-11 hold the
	 * text length and 12-13 the photo length, high byte first; the text starts at 14 and the photo
	 * follows it. Example: text 256 and photo 1024 put the text at 14-269 and the photo at
	 * 270-1293.
	 */
	public void getCardResult(byte[] data, int len, byte[] dndata) {
		cachedNFCCard.close();
		mnfcnetcomm.Close();
		byte[] all;
		all = FrameHelper.EndResultData(data);
		all = FrameHelper.getCardDataFromChunk65(all);

		LogUtil.e("SENTER.DEVICE_LOG", "all:" + BinaryHelper.toHexString(all));

		// Frames under 19 bytes are treated like a failed connect and retried.
		if (all == null || all.length < 19) {
			deviceHandler.sendEmptyMessage(90000001);
		}
		else {
			// 数据长度
			int text_length = all[10] * 256 + all[11];
			// 图片长度
			int photo_length = all[12] * 256 + all[13];
			// Checked before any copy, so bad lengths lead to a retry instead of an exception; a
			// high length byte of 0x80 or more reads as negative, and hasRange rejects it.
			if (!hasRange(all, 14, text_length) || !hasRange(all, text_length + 14, photo_length)) {
				deviceHandler.sendEmptyMessage(90000001);
				return;
			}
			// 数据
			byte[] text_data = new byte[text_length];
			System.arraycopy(all, 14, text_data, 0, text_length);
			IdentityCard identityCard = FrameHelper.getCardInfo(all);
			identityCard.DN = BinaryHelper.toHexStringSpace(dndata);
			identityCard.SAMID = strSAMID;
			identityCard.originalBytes = text_data;
			// NO_WRAP gives one line with no newlines.
			identityCard.originalString = Base64.encodeToString(text_data, Base64.NO_WRAP);
			byte[] wrap_photo_data = new byte[photo_length];
			System.arraycopy(all, text_length + 14, wrap_photo_data, 0, photo_length);
			// 标准格式包头，拼接结果未使用
			byte[] photo_cmd = new byte[2];
			photo_cmd[0] = 0x00;
			photo_cmd[1] = 0x20;
			byte[] photo_datalen = BinaryHelper.intTo4byteLittleEndian(photo_length);
			byte[] wrap_photo_data1 = BinaryHelper.concate(photo_cmd, photo_datalen);
			BinaryHelper.concate(wrap_photo_data1, wrap_photo_data);

			// Offset just past the photo; the trailer marker takes offsets checksumlen+1 to +5 and
			// its content starts at checksumlen+6.
			int checksumlen = text_length + 14 + photo_length;

			LogUtil.e("SENTER.DEVICE_LOG", "all:" + BinaryHelper.toHexString(all));

			// The trailer is read only when the frame reaches at least checksumlen+6 bytes; a
			// marker that is neither five 0xaa nor five 0xbb leaves the four trailer fields unset
			// here.
			if(all.length > checksumlen+5) {
				// Five 0xaa bytes: a fixed 32-byte checkcode follows.
				if (all[checksumlen+1] == (byte)0xaa && all[checksumlen+2] == (byte)0xaa && all[checksumlen+3] == (byte)0xaa && all[checksumlen+4] == (byte)0xaa && all[checksumlen+5] == (byte)0xaa) {
					if (!hasRange(all, checksumlen + 1 + 5, 32)) {
						deviceHandler.sendEmptyMessage(90000001);
						return;
					}
					byte[] checksum = new byte[32];
					System.arraycopy(all, checksumlen + 1 + 5, checksum, 0, 32);
					LogUtil.e("SENTER.DEVICE_LOG", "checksum:" + BinaryHelper.toHexString(checksum));
					identityCard.checkcode = new String(checksum);
					LogUtil.e("SENTER.DEVICE_LOG", new String(checksum));
				}

				else if (all[checksumlen+1] == (byte)0xbb && all[checksumlen+2] == (byte)0xbb && all[checksumlen+3] == (byte)0xbb && all[checksumlen+4] == (byte)0xbb && all[checksumlen+5] == (byte)0xbb) {
					// Five 0xbb bytes: Uuid, TimeTag and SignStr follow, each with a 2-byte
					// little-endian length prefix, for example 0x10 0x00 means 16 bytes.
					int ilen = checksumlen + 1 + 5;
					if (!hasRange(all, ilen, 2)) {
						deviceHandler.sendEmptyMessage(90000001);
						return;
					}
					byte[] uuidlen = new byte[2];
					uuidlen[0] = all[ilen++];
					uuidlen[1] = all[ilen++];
					int iuuid = BinaryHelper.byte2getIntLittleEndian(uuidlen);
					// Also checks that the next field's 2-byte length prefix fits before it is
					// read.
					if (!hasRange(all, ilen, iuuid) || !hasRange(all, ilen + iuuid, 2)) {
						deviceHandler.sendEmptyMessage(90000001);
						return;
					}

					byte[] buuid = new byte[iuuid];
					System.arraycopy(all, ilen, buuid, 0, iuuid);
					ilen += iuuid;
					LogUtil.e("SENTER.DEVICE_LOG", "buuid:" + BinaryHelper.toHexString(buuid));
					LogUtil.e("SENTER.DEVICE_LOG", new String(buuid));
					identityCard.Uuid = new String(buuid);


					byte[] timetaglen = new byte[2];
					timetaglen[0] = all[ilen++];
					timetaglen[1] = all[ilen++];
					int itimetag = BinaryHelper.byte2getIntLittleEndian(timetaglen);
					if (!hasRange(all, ilen, itimetag) || !hasRange(all, ilen + itimetag, 2)) {
						deviceHandler.sendEmptyMessage(90000001);
						return;
					}
					byte[] btimetag = new byte[itimetag];
					System.arraycopy(all, ilen, btimetag, 0, itimetag);
					ilen += itimetag;
					LogUtil.e("SENTER.DEVICE_LOG", "btimetag:" + BinaryHelper.toHexString(btimetag));
					LogUtil.e("SENTER.DEVICE_LOG", new String(btimetag));
					identityCard.TimeTag = new String(btimetag);

					byte[] signstrlen = new byte[2];
					signstrlen[0] = all[ilen++];
					signstrlen[1] = all[ilen++];
					int isignstr = BinaryHelper.byte2getIntLittleEndian(signstrlen);
					if (!hasRange(all, ilen, isignstr)) {
						deviceHandler.sendEmptyMessage(90000001);
						return;
					}
					byte[] bsignstr = new byte[isignstr];
					System.arraycopy(all, ilen, bsignstr, 0, isignstr);
					LogUtil.e("SENTER.DEVICE_LOG", "bsignstr:" + BinaryHelper.toHexString(bsignstr));
					LogUtil.e("SENTER.DEVICE_LOG", new String(bsignstr));
					identityCard.SignStr = new String(bsignstr);
				}
			} else {
				// The frame is too short for a trailer, so the four fields become empty strings.
				identityCard.checkcode = "";
				identityCard.Uuid = "";
				identityCard.TimeTag = "";
				identityCard.SignStr = "";
			}
			// Raw photo bytes; the 30000003 case turns them into the avatar through getImageInfo.
			identityCard.picwlt = wrap_photo_data;

			// 发送数据
			Message msg = new Message();
			msg.what = 30000003;
			msg.obj = identityCard;
			deviceHandler.sendMessage(msg);
		}

	}

	private static boolean hasRange(byte[] buf, int offset, int len) {
		// Compares len against buf.length - offset rather than offset + len, so huge values cannot
		// overflow: offset 10 with len Integer.MAX_VALUE is rejected instead of wrapping negative.
		return offset >= 0 && len >= 0 && offset <= buf.length && len <= buf.length - offset;
	}

	@SuppressLint("NewApi")
	private void getImageInfo(byte[] photo_data) {

		LogUtil.e("Wlt2Bmp", "getImageInfo into");
		// Data shorter than 1024 bytes ends the read as a decoding error.
		if (photo_data == null || photo_data.length < 1024) {
			iStateRet = 5;
			// A zero-filled placeholder is posted, so the read still completes, with iStateRet 5.
			deviceHandler.obtainMessage(40000004, new byte[1024]).sendToTarget();
		} else {
			// Fixed names in the app's private storage; each decode overwrites the files of the
			// previous one.
			File filewlt = mContext.getFileStreamPath("image.wlt");
			File filebmp = mContext.getFileStreamPath("image.bmp");
			String wlt = filewlt.getAbsolutePath();

			String bmp = filebmp.getAbsolutePath();
			LogUtil.e("Wlt2Bmp", "create bmp ok");
			DecodeWlt dw = new DecodeWlt();

			FileOutputStream fos = null;

			try {

				LogUtil.e("Wlt2Bmp", "create wlt");
				fos = new FileOutputStream(wlt);
				fos.write(photo_data);
				fos.close();
				LogUtil.e("Wlt2Bmp", "Wlt2Bmp");

				// A result above zero counts as a successful decode into the bmp file.
				int result = dw.Wlt2Bmp(wlt, bmp);
				LogUtil.e("result", result + "");
				try {
					// Sleeps one second on the device thread before the bitmap is read back.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (result > 0) {
					Message photoMessage = new Message();
					photoMessage.what = 40000004;
					photoMessage.obj = FrameHelper.Bitmap2Bytes(BitmapFactory.decodeFile(bmp));
					deviceHandler.sendMessage(photoMessage);
				}

				// Both temporary files are deleted before the result is checked, so a failed
				// decode leaves none behind.
				File file = new File(wlt);
				if (file.isFile() && file.exists()) {
					boolean delete = file.delete();
					if (delete) {
						LogUtil.e("SENTER.DEVICE_LOG", "删除成功");
					} else {
						LogUtil.e("SENTER.DEVICE_LOG", "删除失败");
					}
				}
				File bmpFile = new File(bmp);
				if (bmpFile.isFile() && bmpFile.exists()) {
					boolean delete = bmpFile.delete();
					if (delete) {
						LogUtil.e("SENTER.DEVICE_LOG", "删除成功photo");
					} else {
						LogUtil.e("SENTER.DEVICE_LOG", "删除失败");
					}
				}
				// A failed decode ends the read like a decoding exception, below.
				if (result <= 0) {
					throw new IOException("Wlt2Bmp " + result);
				}



			} catch (Exception e) {
				// On any exception or failed decode a zero-filled 1024-byte avatar is posted, which
				// completes the read with iStateRet 5.
				iStateRet = 5;
				byte[] bsferror = new byte[1024];
				Arrays.fill(bsferror, (byte)0);
				Message photoMessage = new Message();
				photoMessage.what = 40000004;
				photoMessage.obj = bsferror;

				// 发送数据
				if(deviceHandler != null) {
					deviceHandler.sendMessage(photoMessage);
				}
			} finally {
				// Closes the stream again only when the write threw before the close in the try
				// block.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {

					}
				}
			}
		}
	}

}
