/*
 * Drives a USB device through bulk transfers of 64-byte frames. The constructor binds interface 0,
 * takes endpoint 1 for output and endpoint 0 for input, opens the device and claims the interface.
 * send pads a request to one frame, writes it with up to three attempts, reads the first reply
 * frame and, when its little-endian length header exceeds 64, reads and appends further frames.
 * send and readData are synchronized on the instance, so two exchanges do not interleave.
 */
package cn.com.ralvivan.sdkdefault.device.impl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import cn.com.ralvivan.sdkdefault.device.AsynchroDevice;
import cn.com.ralvivan.sdkdefault.handler.DeviceHandler;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;

import java.util.Arrays;

import org.apache.commons.lang3.NotImplementedException;

public class OTGCard implements AsynchroDevice {
	public enum OTGCARD_STATUS {
		OPEN, CLOSE,
	}

	private UsbManager usbManager = null;
	private UsbDevice usbDevice = null;
	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbInterface usbInterface = null;
	private UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;
	private int vendorId;
	private int productId;
	private volatile OTGCARD_STATUS status;
	private long startTime;
	private long endTime;

	/**
	 * Opens the connection eagerly; openDevice returns null when the device cannot be opened, so
	 * the claimInterface call relies on USB permission being granted beforehand.
	 */
	public OTGCard(UsbManager usbManager, UsbDevice usbDevice) {
		this.usbManager = usbManager;
		this.usbDevice = usbDevice;
		usbInterface = this.usbDevice.getInterface(0);
		outEndpoint = usbInterface.getEndpoint(1);
		inEndpoint = usbInterface.getEndpoint(0);
		vendorId = usbDevice.getVendorId();
		productId = usbDevice.getProductId();
		usbDeviceConnection = this.usbManager.openDevice(usbDevice);
		// force is true, so a kernel driver bound to the interface is detached to claim it.
		usbDeviceConnection.claimInterface(usbInterface, true);
	}

	public String getusbSerialNumber() {
		String serialNumber = usbDeviceConnection.getSerial();
		return serialNumber;
	}

	/**
	 * Each call builds a new UsbRequest bound to the input endpoint, as getOutRequest does for
	 * output; send uses bulkTransfer instead of these.
	 */
	public synchronized UsbRequest getInRequest() {
		UsbRequest inRequest = new UsbRequest();
		inRequest.initialize(usbDeviceConnection, inEndpoint);
		return inRequest;
	}

	public synchronized UsbRequest getOutRequest() {
		UsbRequest outRequest = new UsbRequest();
		outRequest.initialize(usbDeviceConnection, outEndpoint);
		return outRequest;
	}

	public synchronized boolean isConnect() {
		throw new NotImplementedException(" no impl");
	}

	/**
	 * Compares the first 4 reply bytes with two fixed patterns, and either match makes send return
	 * null; copyOfRange zero-pads an array shorter than 4.
	 */
	private synchronized boolean cardNeedReset(byte[] data) {
		byte[] error_code = new byte[] { 0x05, 0x00, 0x6d, 0x00 };
		byte[] error_code2 = new byte[] { 0x03, 0x00, (byte) 0xf0, 0x00 };

		return Arrays.equals(error_code,
				Arrays.copyOfRange(data, 0, 4))
				|| Arrays.equals(error_code2,
						Arrays.copyOfRange(data, 0, 4));
	}

	/**
	 * Returns the reply as whole 64-byte frames, or null when the write fails, the request starts
	 * with the 7-byte pattern checked below, the first read returns nothing or errs, or the reply
	 * matches a reset pattern. Every transfer uses a 3000 ms timeout.
	 */
	@Override
	public synchronized byte[] send(byte[] datas) {
		int readedLen = 0;

		byte[] frame_64_length = new byte[64];
		// pad outgoing data to a full 64-byte frame
		if (datas.length < 64) {
			// Example: a 10-byte request is copied into a zeroed 64-byte frame; a request longer
			// than 64 bytes is sent unpadded.
			byte[] tempData = new byte[64];
			Arrays.fill(tempData, (byte) 0);
			for (int i = 0; i < datas.length; i++)
				tempData[i] = datas[i];
			datas = tempData;
		}

		startTime = System.nanoTime();
		Arrays.fill(frame_64_length, (byte) 0);
		int _err = usbDeviceConnection.bulkTransfer(outEndpoint, datas,
				datas.length, 3000);
		// Only a transfer count of exactly 64 is success, so a longer request returns null after
		// three attempts unless a transfer reports 64.
		if (_err != 64) {
			_err = usbDeviceConnection.bulkTransfer(outEndpoint, datas,
					datas.length, 3000);
		}
		if (_err != 64) {
			_err = usbDeviceConnection.bulkTransfer(outEndpoint, datas,
					datas.length, 3000);
		}

		if (_err != 64) {
			return null;

		}

		// A request whose first 7 bytes match this pattern gets no read: send returns null right
		// after writing it.
		byte[] finalData = Arrays.copyOfRange(datas, 0, 7);
		if (Arrays.equals(finalData, new byte[] { 0x40, 0x00, (byte) 0xaa,
				(byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69 }))
			return null;

		readedLen = usbDeviceConnection.bulkTransfer(inEndpoint,
				frame_64_length, frame_64_length.length, 3000);
		endTime = System.nanoTime();
		if (readedLen < 0) {
			return null;
		}
		if (readedLen == 0) {
			return null;
		}

		if (cardNeedReset(frame_64_length)) {
			return null;
		}
		// first two bytes hold the total frame length, little endian
		byte[] data_length = new byte[] { frame_64_length[0],
				frame_64_length[1] };

		// Example: header bytes 150 and 0 give 150, so 86 bytes remain after the first frame.
		int total_length = BinaryHelper.byte2getIntLittleEndian(data_length);

		// 即读的nfc帧还大于64
		if (total_length - 64 <= 0) {
			// A header of 64 or less returns the single frame, even when it announces fewer bytes.
			return frame_64_length;
		}

		// total_length now counts bytes still owed and each appended frame subtracts 64; in the
		// example 86 becomes 22, then -42, so 192 bytes are returned.
		total_length -= 64;
		byte[] total_data = frame_64_length;
		while (true) {
			byte[] temp_64_container = new byte[64];
			// A failed or empty follow-up read returns the frames gathered so far instead of null;
			// a short read still appends all 64 bytes of the zero-initialised container.
			int length_64 = readData(temp_64_container);
			if (length_64 <= 0)
				return total_data;
			total_data = BinaryHelper.concate(total_data, temp_64_container);
			total_length -= 64;
			if (total_length <= 0)
				break;
		}

		return total_data;

	}

	/**
	 * Reads one frame from the input endpoint with a 3000 ms timeout and returns bulkTransfer's
	 * count, negative on failure.
	 */
	private synchronized int readData(byte[] container_64) {
		int readedLen = usbDeviceConnection.bulkTransfer(inEndpoint, container_64,
				container_64.length, 3000);

		return readedLen;
	}

	/**
	 * register ignores its handler and sendData returns false, so send is the only exchange path.
	 */
	@Override
	public void register(DeviceHandler fsmHandler) {

	}

	public synchronized OTGCARD_STATUS getStatus() {
		return status;
	}

	public synchronized void setStatus(OTGCARD_STATUS _status) {
		status = _status;
	}

	/**
	 * Closes the connection opened by the constructor; no method in the class reopens it.
	 */
	public synchronized void closeDevice() {
		usbDeviceConnection.close();
	}

	@Override
	public boolean sendData(byte[] datas) {
		return false;
	}
}
