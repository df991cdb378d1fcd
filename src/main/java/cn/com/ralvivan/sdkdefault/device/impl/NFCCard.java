/*
 * Wraps an NFC-B tag delivered in an NFC intent and exchanges byte frames with it. isNFC tests
 * whether an intent carries an NFC discovery action; parseNFC takes the tag from it, keeps its
 * NfcB view in myTag and connects. write then sends frames through transceive while the tag stays
 * connected. mockReadCard builds a frame from the tag's application data and protocol info and
 * closes the tag afterwards.
 */
package cn.com.ralvivan.sdkdefault.device.impl;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Parcelable;

import cn.com.ralvivan.sdkdefault.device.SynchroDevice;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.mediator.impl.LogUtil;

import java.io.IOException;

public class NFCCard implements SynchroDevice {

	/**
	 * Null until parseNFC runs, and null when the tag lacks NFC-B technology, since NfcB.get
	 * returns null then.
	 */
	private NfcB myTag = null;

	/**
	 * Reports only that an NFC-B tag was parsed; it stays true after a failed connect or after
	 * close().
	 */
	public boolean isConnect() {
		return myTag != null;
	}

	/**
	 * Returns the tag's response, or null when no tag is held, it is not connected, or the first
	 * transceive throws. Responses shorter than 2 bytes are resent without a retry limit, and
	 * exceptions are swallowed, so a failure during a retry returns the last short response.
	 */
	@Override
	public byte[] write(byte[] data) {
		byte[] outFrame = null;

		LogUtil.e("SENTER.NFC_CARD_LOG", "写卡：" + BinaryHelper.toHexString(data));

		if (myTag != null) {
			try {

				if (myTag.isConnected()) {
					outFrame = myTag.transceive(data);
					// retry until the response holds at least a status word
					while (outFrame.length < 2) {
						LogUtil.e("SENTER.NFC_CARD_LOG",
								"nfc try write");
						outFrame = myTag.transceive(data);
					}
				}
			} catch (Exception e) {
			}
		}

		LogUtil.e("SENTER.NFC_CARD_LOG", "写卡返回:" + BinaryHelper.toHexString(outFrame));

		
		return outFrame;
	}

	/**
	 * Connects, reads the application data and protocol info and lays them out after a 5-byte
	 * header. The tag is closed on both the success and IOException paths, so write() finds it
	 * disconnected until it is connected again. Returns null when no tag is held or the connection
	 * fails.
	 */
	public byte[] mockReadCard() {

		byte[] outFrame = null;

		if (myTag != null) {
			byte[] appData;
			byte[] protocolInfo;
			try {
				myTag.connect();
				if (myTag.isConnected()) {

					appData = myTag.getApplicationData();

					protocolInfo = myTag.getProtocolInfo();
					// Example: 4 bytes of application data and 3 of protocol info give 12 bytes,
					// application data at 5 to 8 and protocol info at 9 to 11.
					outFrame = new byte[5 + appData.length + protocolInfo.length];
					// 通道号
					outFrame[0] = 0x50;
					outFrame[1] = 0x00;
					// 获取灯码
					outFrame[2] = 0x00;
					outFrame[3] = 0x00;
					// 卡号
					outFrame[4] = 0x00;

					// app data
					for (int i = 0; i < appData.length; i++) {
						outFrame[i + 5] = appData[i];
					}

					// index continues after the application data while j walks protocolInfo from
					// 0, so the loop ends exactly at the end of outFrame.
					int index = appData.length + 5;
					for (int j = 0; index < outFrame.length; j++, index++) {
						outFrame[index] = protocolInfo[j];

					}
				}

				myTag.close();
			} catch (IOException e) {
				try {
					myTag.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				e.printStackTrace();

			}

		} else {
			LogUtil.e("SENTER.NFC_CARD_LOG", "NFCb标签为空");
		}

		return outFrame;
	}

	/**
	 * True for the NDEF, tech or tag discovered actions; any other action, including null, gives
	 * false.
	 */
	public static boolean isNFC(Intent intent) {
		String action = intent.getAction();
		boolean ret = false;
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Replaces myTag with the NfcB view of the intent's tag, then connects it. NDEF messages are
	 * cast and logged; with none present a single message holding one empty TNF_UNKNOWN record is
	 * built. A connect IOException is only printed, leaving myTag set but unconnected.
	 */
	public void parseNFC(Intent intent) {
		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		myTag = NfcB.get(tag);
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		NdefMessage[] msgs;

		if (rawMsgs != null) {
			msgs = new NdefMessage[rawMsgs.length];
			for (int i = 0; i < rawMsgs.length; i++) {
				msgs[i] = (NdefMessage) rawMsgs[i];
				LogUtil.e("SENTER.NFC_CARD_LOG", "card msgs:" + msgs[i] + " ");
			}
		} else {
			msgs = new NdefMessage[1];
			msgs[0] = new NdefMessage(
					new NdefRecord[] { new NdefRecord(NdefRecord.TNF_UNKNOWN,
							new byte[0], new byte[0], new byte[0]) });
		}

		try {
			if (myTag != null)
				myTag.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Synchronized on this NFCCard; a close IOException is printed and otherwise ignored.
	 */
	public synchronized void close() {
		try {
			if (myTag != null)
				myTag.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
