/*
 * Drives a card reader on a fixed serial device to read a SIM's ICCID, probe its type, and write
 * an SMS number and IMSI to it. The class is a background HandlerThread started from its
 * constructor. OpenPort must run first: it powers the hardware through SystemOper and opens the
 * port, and every read and write uses the streams it sets. Each exchange builds a frame with
 * FrameHelper.CreateSimInstruction, writes it, reads the reply with
 * FrameHelper.SerialPortReadRegoin, and sends FrameHelper.C2D_BlueFaild when
 * FrameHelper.isReadValidate flags the reply. readSimICCID and writeSimCard call ClosePort before
 * every return, so the port must be reopened before the next operation.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;

import cn.com.ralvivan.porting.SystemOper;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.FrameHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortCardReader extends HandlerThread implements STsimCardOper {
	public final String TAG = "SerialPortCardReader";
	private Context mContext;
	private Handler uiHandler;
	

	public SerialPortCardReader(Handler uiHandler, Context mContext) {
		super("SerialPortCardReader Handler", Process.THREAD_PRIORITY_BACKGROUND);
		this.uiHandler = uiHandler;
		this.mContext = mContext;
		
		// Starting here means the looper exists once construction ends; onLooperPrepared then runs
		// on the new thread, not the caller's.
		start();
	}

	/**
	 * A null mSerialPort means closed. ClosePort nulls all three fields, and the null guards on
	 * mOutputStream then turn writes into no-ops.
	 */
	protected SerialPort mSerialPort = null;
	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;

	/**
	 * The device path comes from str below, not from port.
	 */
	public boolean OpenPort(String port) {
		Log.d(TAG, "OpenPort*****");

		SystemOper.getInstance().meterPoweron();
		SystemOper.getInstance().Equidepaon();

		String str = "/dev/ttyHSL1";
		try {
			// Waits one second after the power calls above before the device is opened.
			SystemClock.sleep(1000);
			// These null checks let a repeated OpenPort reuse the port and streams already open,
			// so only the power calls and the sleep repeat.
			if (mSerialPort == null) {
				mSerialPort = new SerialPort(new File(str), 115200, 0);
				Log.d(TAG, mSerialPort + "");
			}
			if (mOutputStream == null) {
				mOutputStream = mSerialPort.getOutputStream();
				Log.d(TAG, mOutputStream + "");
			}
			if (mInputStream == null) {
				mInputStream = mSerialPort.getInputStream();
				Log.d(TAG, mInputStream + "");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// false when the port could not be opened
		return true;

	}

	/**
	 * Always returns true. The power-off calls run even when no port was open, so calling it twice
	 * is allowed.
	 */
	public boolean ClosePort() {

		if (mSerialPort != null) {

			Log.d(TAG, "ClosePort");
			mSerialPort.close();
			Log.d(TAG, "ClosePort ok");
			mSerialPort = null;
			mOutputStream = null;
			mInputStream = null;
		}
		SystemOper.getInstance().Equidepaoff();
		SystemOper.getInstance().meterPoweroff();
		return true;
	}

	private static final int CARD_ERROR = 10002;
	private static final int SAM_ERRROR = 10003;

	private static Handler deviceHandler = null;


	/**
	 * Replaces the static deviceHandler, so the most recently started instance owns it.
	 */
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		deviceHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				}
			}
		};
	}


	public enum READER_STATUS {
		READ_START, READ_SUCCESS, READ_FAILED
	}

	@Override
	public int readSimICCID(byte[] simid) {
		int isRightSim=-1;
		byte[] sendccid =null;
		byte[] getsendccid=null;
		// Only the reply to the last sim_iccid command survives the loop, and the ICCID is parsed
		// from that one.
		for(int i=0;i<FrameHelper.sim_iccid.length;i++)
		{
			sendccid = FrameHelper.CreateSimInstruction(FrameHelper.sim_iccid[i]);
			try {
				if (mOutputStream != null) {
					LogUtil.e("SENTER.DEVICE_LOG", "serial write:" + BinaryHelper.toHexString(sendccid));
					mOutputStream.write(sendccid);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// If the write fails, the error frame is tried instead. Only when that also fails
				// does the method close and return -1; otherwise it goes on to read a reply.
				try {
					mOutputStream.write(FrameHelper.C2D_BlueFaild);
				} catch (IOException e1) {
					e1.printStackTrace();
					ClosePort();
					return isRightSim;
				}
			}

			getsendccid = FrameHelper.SerialPortReadRegoin(mSerialPort);
			// A flagged reply gets the error frame but does not stop the loop.
			if (FrameHelper.isReadValidate(getsendccid)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(FrameHelper.C2D_BlueFaild);// 返回错误
					} catch (IOException e) {// 输出故障
						e.printStackTrace();
						ClosePort();
						return isRightSim;
					}
				}
			}
		}
		String striccid = FrameHelper.GetICCID(getsendccid);
		// An ICCID containing "00000000", or an empty one, sends the error frame and fails.
		if (striccid.indexOf("00000000") >= 0)
		{
			if (mOutputStream != null) {
				try {
					mOutputStream.write(FrameHelper.C2D_BlueFaild);// 返回错误
				} catch (IOException e) {// 输出故障
					e.printStackTrace();
				}
			}
			ClosePort();
			return isRightSim;
		}
		if(striccid.length()==0)
		{
			if (mOutputStream != null) {
				try {
					mOutputStream.write(FrameHelper.C2D_BlueFaild);// 返回错误
				} catch (IOException e) {// 输出故障
					e.printStackTrace();
				}
			}
			ClosePort();
			return isRightSim;
		}
		byte[] bsendzhiling = striccid.getBytes();
		// simid must be at least as long as the ICCID's bytes in the default charset, or arraycopy
		// throws IndexOutOfBoundsException.
		System.arraycopy(bsendzhiling, 0, simid, 0, bsendzhiling.length);
		LogUtil.e("SENTER.DEVICE_LOG", "iccid ascii:" + BinaryHelper.toHexString(bsendzhiling));


		byte[] sendnormal =null;
		byte[] getsendnormal=null;
		for(int i=0;i<FrameHelper.simtype_normal.length;i++)
		{
			sendnormal = FrameHelper.CreateSimInstruction(FrameHelper.simtype_normal[i]);
			if (mOutputStream != null) {
				LogUtil.e("SENTER.DEVICE_LOG", "serial write:" + BinaryHelper.toHexString(sendnormal));
				try {
					mOutputStream.write(sendnormal);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return isRightSim;
				}
			}
			getsendnormal = FrameHelper.SerialPortReadRegoin(mSerialPort);
			if (FrameHelper.isReadValidate(getsendnormal)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(FrameHelper.C2D_BlueFaild);// 返回错误
					} catch (IOException e) {// 输出故障
						e.printStackTrace();
						ClosePort();
						return isRightSim;
					}
				}
			}
		}
		String temp = "";
		String hexA = "";
		String headA = "";
		String tailA = "";
		// Skips the first two reply bytes and hex-encodes the rest in lowercase, two digits per
		// byte, so 11 remaining bytes give the required 22 characters.
		for (int i = 2; i < getsendnormal.length; i++) {
			temp = String.format("%02x", getsendnormal[i]);
			hexA = hexA + temp;
		}
		if (hexA.length() != 22) {
			// The path is switched back with changeroot before closing on every return 1.
			changeroot();
			ClosePort();
			return 1;
		}
		// Splits the text into 9 bytes (18 chars) that must all be FF and 2 bytes (4 chars) that
		// must be 9000. equalsIgnoreCase is needed because %02x yields "ff", not "FF".
		headA = hexA.substring(0, 18);
		tailA = hexA.substring(18, 22);
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(headA)) {
			changeroot();
			ClosePort();
			return 1;
		}
		if (!"9000".equalsIgnoreCase(tailA)) {
			changeroot();
			ClosePort();
			return 1;
		}

		byte[] getsend3g = null;
		for(int i=0;i<FrameHelper.simtype_3g.length;i++)
		{
			byte[] send3g = FrameHelper.CreateSimInstruction(FrameHelper.simtype_3g[i]);
			if (mOutputStream != null) {
				LogUtil.e("SENTER.DEVICE_LOG", "serial write:" + BinaryHelper.toHexString(send3g));
				try {
					mOutputStream.write(send3g);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return isRightSim;
				}
			}
			getsend3g = FrameHelper.SerialPortReadRegoin(mSerialPort);
			if (FrameHelper.isReadValidate(getsend3g)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(FrameHelper.C2D_BlueFaild);// 返回错误
					} catch (IOException e) {// 输出故障
						e.printStackTrace();
						ClosePort();
						return isRightSim;
					}
				}
			}
		}

		// Runs before the 3G reply is checked, so the path is reset whichever way the check goes;
		// its return value is not used.
		changeroot();
		String hexB = "";
		String headB = "";
		String tailB = "";
		for (int i = 2; i < getsend3g.length; i++) {
			temp = String.format("%02x", getsend3g[i]);
			hexB = hexB + temp;
		}
		if (hexB.length() != 22) {
			ClosePort();
			return -1;
		}
		headB = hexB.substring(0, 18);
		tailB = hexB.substring(18, 22);
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(headB)) {
			ClosePort();
			return -1;
		}
		if (!"9000".equalsIgnoreCase(tailB)) {
			ClosePort();
			return -1;
		}
		ClosePort();
		return 0;
	}

	@Override
	public boolean writeSimCard(String imsi, String smsNo) {
		// Removes every "+86" in the number, not just a leading one.
		smsNo=smsNo.replace("+86", "");
		String smsCodeBuff="801986"+smsNo+"F";
		int smsCodeLen=smsCodeBuff.length();
		// Integer division drops a trailing odd character. Example: "12345678901" gives
		// "80198612345678901F", 18 chars, 9 pairs; after swapping it becomes "089168214365870 9F1"
		// without the space.
		smsCodeLen=smsCodeLen/2;
		String smsCodeStr=smsCodeBuff;
		
		// swap the two digits of every byte
		String newSmsCode="";
		for (int i = 0; i < smsCodeLen; i++) {
			newSmsCode = newSmsCode + smsCodeStr.substring(1, 2)+ smsCodeStr.substring(0, 1);
			smsCodeStr = smsCodeStr.substring(2);			
		}
		
		
		// Each entry is "!command,S,,expected". Expected "9FXX" only requires the first examined
		// reply byte to be 9F; any other expected code must match the whole examined reply
		// exactly.
		String js = "!A0A40000023F00,S,,9FXX" +
				"!A0A40000027F10,S,,9FXX" +
				"!A0A40000026F42,S,,9FXX"+
				"!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"+newSmsCode+
				"FFFFFFFFFFFF,S,,9000";
		
		// The text starts with "!", so element 0 is empty and the loop starts at 1.
		String [] jsArray=js.split("!");
		for (int i = 1; i < jsArray.length; i++) {
			String tempstr=jsArray[i];
			int index=tempstr.indexOf(",,");
			if(-1==index)
			{
				Log.d("", "写卡脚本格式解析返回字符错误！");
				ClosePort();
				return false;
			}
			
			// The expected code is everything after ",,", and the command is the text before the
			// first remaining comma.
			String statuscode=tempstr.substring(index + 2).trim();
			tempstr=tempstr.substring(0, index);			
			index=tempstr.indexOf(",");
			
			if(-1==index)
			{
				Log.d("", "写卡脚本格式解析脚本命令错误！");
				ClosePort();
				return false;
			}
			
			String zhiling=tempstr.substring(0, index);
			// Converts the command hex two characters at a time, so an odd-length command would
			// throw from substring.
			byte[] bsendzhiling = new byte[zhiling.length() / 2];
			int y1 = 0;
			String str = "";
			for (int y = 0; y < zhiling.length(); y = y + 2) {
				str = zhiling.substring(y, y + 2);
				bsendzhiling[y1] = (byte) Integer.parseInt(str, 16);
				y1++;
			}
			LogUtil.e("SENTER.DEVICE_LOG", "bsendzhiling:" + BinaryHelper.toHexString(bsendzhiling));

			byte[] sendzhiling = FrameHelper.CreateSimInstruction(bsendzhiling);
			if (mOutputStream != null) {
				LogUtil.e("SENTER.DEVICE_LOG", "serial write:" + BinaryHelper.toHexString(sendzhiling));
				try {
					mOutputStream.write(sendzhiling);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return false;
				}
			}
			byte[] getsendzhiling = FrameHelper.SerialPortReadRegoin(mSerialPort);
			// Here a flagged reply aborts the write, unlike in readSimICCID.
			if (FrameHelper.isReadValidate(getsendzhiling)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(FrameHelper.C2D_BlueFaild);// 返回错误
					} catch (IOException e) {// 输出故障
						e.printStackTrace();
					}
				}
				ClosePort();
				return false;
			}
			String temp = "";
			String responseResult = "";
			for (int a = 2; a < getsendzhiling.length; a++) {
				temp = String.format("%02x", getsendzhiling[a]);
				responseResult = responseResult + temp;
			}

			if (statuscode.equals("9FXX")) {
				String recvcommond=responseResult.substring(0, 2);
				recvcommond=recvcommond.toUpperCase();
				if (!"9F".equals(recvcommond)) {
					ClosePort();
					return false;
				}
			} else {
				String responseStr = "";
				// responseResult holds no spaces, so this leaves it unchanged. The exact equals works only
				// because the expected codes contain no letters.
				String[] responseSet = responseResult.split(" ");
				for (int b = 0; b < responseSet.length; b++) {
					responseStr = responseStr + responseSet[b];
					responseStr = responseStr.trim();
				}
				if (!(responseStr.equals(statuscode))) {
					ClosePort();
					return false;
				}
			}
		}

		// 给sim板写IMSI
		String imsiCommond = "A0F4000012";
		// Prefixes "809" and swaps each digit pair. Example: a 15-digit IMSI gives 18 chars, 9
		// bytes, so the IMSI must have an odd digit count for the pairs to line up.
		imsi = "809" + imsi;
		String str = "";
		String oddstr = "";
		String evenstr = "";
		String imsiString = "";
		int i = 0;
		for (i = 0; i < imsi.length(); i = i + 2) {
			str = imsi.substring(i, i + 2);
			oddstr = str.substring(0, 1);
			evenstr = str.substring(1, 2);
			imsiString = imsiString + evenstr;
			imsiString = imsiString + oddstr;
		}
		// The swapped IMSI goes in twice: 10 + 18 + 18 = 46 hex chars, sent as 23 bytes.
		imsiCommond = imsiCommond + imsiString + imsiString;
		LogUtil.e("SENTER.DEVICE_LOG", "IMSI String:" + imsiCommond);
		byte[] bsendzhiling = new byte[imsiCommond.length() / 2];
		int y1 = 0;
		for (int y = 0; y < imsiCommond.length(); y = y + 2) {
			str = imsiCommond.substring(y, y + 2);
			bsendzhiling[y1] = (byte) Integer.parseInt(str, 16);
			y1++;
		}
		LogUtil.e("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + BinaryHelper.toHexString(bsendzhiling));

		byte[] sendzhiling = FrameHelper.CreateSimInstruction(bsendzhiling);
		if (mOutputStream != null) {
			LogUtil.e("SENTER.DEVICE_LOG", "serial write:" + BinaryHelper.toHexString(sendzhiling));
			try {
				mOutputStream.write(sendzhiling);
			} catch (IOException e) {
				e.printStackTrace();
				ClosePort();
				return false;
			}
		}
		byte[] getsendzhiling = FrameHelper.SerialPortReadRegoin(mSerialPort);
		// A flagged reply sends the error frame but still falls through to the check below.
		if (FrameHelper.isReadValidate(getsendzhiling)) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write(FrameHelper.C2D_BlueFaild);// 返回错误
				} catch (IOException e) {// 输出故障
					e.printStackTrace();
					ClosePort();
					return false;
				}
			}
		}
		String temp = "";
		String responseResult = "";
		for (int a = 2; a < getsendzhiling.length; a++) {
			temp = String.format("%02x", getsendzhiling[a]);
			responseResult = responseResult + temp;
		}
		// An exact equals works because "9000" contains only digits, which %02x renders the same.
		if (!(responseResult.equals("9000"))) {
			ClosePort();
			return false;
		}

		ClosePort();
		return true;
	}
	/**
	 * Returns 0 when the reply is not flagged, and -1 after closing the port otherwise. Callers
	 * then call ClosePort again, which on a closed port only repeats the power-off calls.
	 */
	private int changeroot()
	{
		int isRightSim=-1;
		byte[] sendroot = FrameHelper.CreateSimInstruction(FrameHelper.simroot);

		try {
			if (mOutputStream != null) {
				LogUtil.e("SENTER.DEVICE_LOG",
						"serial write:" + BinaryHelper.toHexString(sendroot));
				mOutputStream.write(sendroot);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// No null guard here: the catch is reached only after a write on a non-null
				// mOutputStream threw.
				mOutputStream.write(FrameHelper.C2D_BlueFaild);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ClosePort();
			return isRightSim;
		}
		byte[] getsendroot = FrameHelper.SerialPortReadRegoin(mSerialPort);
		if (FrameHelper.isReadValidate(getsendroot)) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write(FrameHelper.C2D_BlueFaild);// 返回错误
				} catch (IOException e) {// 输出故障
					e.printStackTrace();
				}
			}
			ClosePort();
			return isRightSim;
		}
		isRightSim=0;
		return isRightSim;
	}
}
