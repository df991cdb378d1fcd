/*
 * Manages a Bluetooth RFCOMM link to a remote device and exchanges raw bytes over it. open()
 * builds a SocketThread, whose constructor creates the socket and whose call() connects it on the
 * caller's thread, stores its streams and reports the outcome to the Handler. btWrite and
 * BlueWriteThread write to the output stream, and btRead reads with a two-second timeout, carrying
 * an unfinished read over to the next call through pendingRead and pendingBuffer.
 * SocketThread.call and BlueWriteThread.call both lock on the BlueCard instance.
 */
package cn.com.ralvivan.sdkdefault.device.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.device.AsynchroDevice;
import cn.com.ralvivan.sdkdefault.handler.DeviceHandler;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.DeviceDependency;
import cn.com.ralvivan.sdkdefault.mediator.impl.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BlueCard implements AsynchroDevice {
	private volatile BLUECARD_STATUS status;

	// Serial Port Profile UUID
	private UUID CUSTOM_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Set by the SocketThread constructor and nulled by close(); BlueWriteThread and btRead's task
	 * test it before touching the streams.
	 */
	private BluetoothSocket mSocket = null;
	/**
	 * Both streams are taken from mSocket only after connect() succeeds, so they stay null until
	 * open() returns true.
	 */
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private int mLenReaded = 0;
	private int[] mDataLenArray = new int[1];
	private BluetoothDevice mDevice;
	private final Handler mHandler;

	/**
	 * Only stores the device and the Handler that receives the connect messages; no socket exists
	 * until open().
	 */
	public BlueCard(BluetoothDevice device, Handler handler) {
		mDevice = device;
		mHandler = handler;
	}

	/**
	 * Runs SocketThread.call() directly rather than on an executor, so it blocks until the connect
	 * attempt ends; an exception from it is logged and yields false.
	 */
	public boolean open() {
		boolean isSuccess = false;
		try {
			isSuccess = new SocketThread().call();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("SENTER.NFC_CARD_LOG", "open err");
		}
		return isSuccess;

	}

	public int readCard() {
		return 0;

	}

	/**
	 * Closes input, output, then socket, nulling each; returns true only when a socket was present
	 * and every close succeeded, so a second call returns false. Dropping pendingRead only forgets
	 * a blocked read; closing the socket is what aborts it.
	 */
	public boolean close() {

		boolean issuccess = false;
		try {
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
				LogUtil.e("SENTER.DEVICE_LOG", "mInputStream.close");

			}
			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
				LogUtil.e("SENTER.DEVICE_LOG", "mOutputStream.close");

			}
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
				pendingRead = null;
				issuccess = true;
				LogUtil.e("SENTER.DEVICE_LOG", "mSocket.close");

			}
		} catch (Exception e) {
			issuccess = false;
			e.printStackTrace();
			LogUtil.e("SENTER.NFC_CARD_LOG", "socket close: error" + e.toString());
		}
		return issuccess;

	}

	public enum BLUECARD_STATUS {
		OK, FAILED,
	}

	/**
	 * Writes and flushes synchronously without taking the BlueCard lock; any exception, including
	 * a NullPointerException when no output stream has been stored, gives 248 instead of 144.
	 */
	public int btWrite(byte[] data) {

		int _err;
		try {

			mOutputStream.write(data);
			mOutputStream.flush();
			_err = 144;// 0x90
			LogUtil.w("SENTER.NFC_CARD_LOG", "blue btwrite ok");
		} catch (Exception e) {
			_err = 248;// 0xf8
			LogUtil.w("SENTER.NFC_CARD_LOG", "blue btwrite error IOException");

		}
		return _err;

	}

	/**
	 * Holds the BlueCard monitor, the same lock SocketThread.call takes, so a write cannot run
	 * while a connect is in progress; yields false when there is no socket or the write throws.
	 */
	public class BlueWriteThread implements Callable<Boolean> {

		byte[] data;

		public BlueWriteThread(byte[] d) {
			data = d;
		}

		@Override
		public Boolean call() throws Exception {
			synchronized (BlueCard.this) {
				boolean isSuccess = false;
				try {
					if (mSocket != null) {
						LogUtil.e("SENTER.DEVICE_LOG",
								"blue write:" + BinaryHelper.toHexString(data));
						mOutputStream.write(data, 0, data.length);
						mOutputStream.flush();
						isSuccess = true;
					}
				} catch (Exception e) {

					LogUtil.e("SENTER.NFC_CARD_LOG",
							"blue btwrite error IOException");
				}
				return isSuccess;
			}
		}
	}

	/** A read that timed out is still blocked on the socket; the next btRead takes its bytes. */
	private Future<Integer> pendingRead = null;
	/**
	 * Buffer the pending read is filling; it only has meaning while pendingRead is non-null and
	 * becomes readBuffer when that read is picked up.
	 */
	private byte[] pendingBuffer = null;

	/**
	 * Returns the byte count copied into data, or -1 on timeout, error, end of stream or missing
	 * socket. Bytes always land from data[0]. Example: a 10-byte reply with a 64-byte data array
	 * returns 10 and fills data[0..9].
	 */
	public int btRead(final byte[] data, int offset, int lenToRead) {
		int _err = 0;
		// A fresh pool per call; shutdown at the end stops new tasks but lets a still-blocked read
		// keep running.
		ExecutorService executor = Executors.newFixedThreadPool(2);
		// a pending read that finished meanwhile holds a late reply to an earlier request: drop it
		if (pendingRead != null && pendingRead.isDone()) {
			pendingRead = null;
		}
		// When an earlier read is still running, its buffer is reused so the bytes it eventually
		// receives are where this call copies from; that buffer keeps the earlier call's size.
		final byte[] readBuffer = pendingRead != null ? pendingBuffer : new byte[data.length];
		Callable<Integer> readTask = new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				Integer readedLen = -1;

				if (mSocket != null) {
					readedLen = mInputStream.read(readBuffer, 0, readBuffer.length);
				} else {
					LogUtil.e("SENTER.NFC_CARD_LOG", "blue read error " + -1);
				}
				return readedLen;
			}

		};

		// Either resumes waiting on the earlier blocked read or submits a new task; a new task is
		// submitted only when no unfinished earlier read exists.
		Future<Integer> future = pendingRead != null ? pendingRead : executor.submit(readTask);
		// Cleared here and set again only in the TimeoutException branch, so every other outcome
		// ends the carry-over.
		pendingRead = null;
		try {
			// wait up to 2 seconds for the read to finish
			future.get(2000, TimeUnit.MILLISECONDS);

		} catch (InterruptedException e) {
			_err = -1;
			e.printStackTrace();
			LogUtil.e("SENTER.NFC_CARD_LOG",
					"blue read error InterruptedException");
		} catch (ExecutionException e) {
			_err = -1;
			e.printStackTrace();
			LogUtil.e("SENTER.NFC_CARD_LOG",
					"blue read error ExecutionException");
		} catch (TimeoutException e) {
			e.printStackTrace();
			_err = -1;
			// The timed-out future is kept, not cancelled, and this call still returns -1. If the
			// next btRead starts while that read is blocked, it waits on the same future, so bytes
			// arriving 3 seconds after the first request are returned by the second call.
			pendingRead = future;
			pendingBuffer = readBuffer;
			LogUtil.e("SENTER.NFC_CARD_LOG",
					"blue read error TimeoutException");

		} catch (Exception e) {
			e.printStackTrace();
			_err = -1;
			LogUtil.e("SENTER.NFC_CARD_LOG", "blue read error Exception");
		}

		// Reached only when the timed get returned normally, so this untimed get returns at once
		// with the read length.
		if (_err != -1) {
			try {

				_err = future.get();
				// The copy length is clamped to 0..data.length: a result of -1 copies nothing, and
				// a reused pendingBuffer longer than data cannot overrun it.
				System.arraycopy(readBuffer, 0, data, 0, Math.max(0, Math.min(_err, data.length)));
			} catch (InterruptedException e) {
				LogUtil.e("SENTER.NFC_CARD_LOG",
						"blue future error InterruptedException");
				e.printStackTrace();

			} catch (ExecutionException e) {
				e.printStackTrace();
				LogUtil.e("SENTER.NFC_CARD_LOG",
						"blue future error ExecutionException");

			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e("SENTER.NFC_CARD_LOG", "blue future error Exception");

			}
		}
		// A timed-out read is left running for the next call; the executor created for this call
		// is shut down.
		if (pendingRead == null) {
			// With nothing carried over, cancel(true) interrupts a task still running, as after an
			// interrupted wait; on a completed future it has no effect.
			future.cancel(true);
		}
		executor.shutdown();
		return _err;
	}

	/**
	 * Creates the socket in its constructor and connects it in call(); open() constructs and calls
	 * it in one step.
	 */
	public class SocketThread implements Callable<Boolean> {

		/**
		 * Picks one of three socket factories from DeviceDependency: a reflective
		 * createInsecureRfcommSocket call with the argument 6 when shouldUseFixChannel is true,
		 * otherwise the secure or insecure service-record socket for CUSTOM_UUID depending on
		 * shouldUseSecure. Any failure is logged and leaves tmp null.
		 */
		public SocketThread() {
			BluetoothSocket tmp = null;
			try {
				if (DeviceDependency.shouldUseFixChannel()) {
					Class<?> cls = mDevice.getClass();
					Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };
					Method m = null;
					try {
						m = cls.getMethod("createInsecureRfcommSocket",
								paramTypes);
						Object[] params = new Object[] { Integer.valueOf(6) };
						try {
							tmp = (BluetoothSocket) m.invoke(mDevice, params);
							LogUtil.e("SENTER.NFC_CARD_LOG",
									"getMethod() createInsecureRfcommSocket ok");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					} catch (SecurityException e1) {
						e1.printStackTrace();
					} catch (NoSuchMethodException e1) {

						e1.printStackTrace();
					}
				} else {
					if (DeviceDependency.shouldUseSecure()) {
						tmp = mDevice
								.createRfcommSocketToServiceRecord(CUSTOM_UUID);
					} else {
						tmp = mDevice
								.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
					}
				}
				LogUtil.e("SENTER.NFC_CARD_LOG", "create() ok");

			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e("SENTER.NFC_CARD_LOG", "create() failed" + e);
			}

			// Assigned unconditionally, so a failed creation sets mSocket to null and the
			// following call() returns false without connecting.
			mSocket = tmp;
		}

		@Override
		public Boolean call() throws Exception {

			// Holds the BlueCard monitor for the whole connect, which keeps BlueWriteThread writes
			// waiting until it finishes.
			synchronized (BlueCard.this) {
				boolean isSuccess = false;
				if (mSocket != null) {
					LogUtil.e("SENTER.NFC_CARD_LOG", "open blue ok1");
				} else {
					return false;
				}
				try {
					mSocket.connect();
				} catch (Exception e) {
					// 113: device connection failed
					mHandler.obtainMessage(113,
							mDevice.getName()).sendToTarget();
					e.printStackTrace();
					LogUtil.e("SENTER.NFC_CARD_LOG",
							"socket connect err: " + e.getMessage());
					// close() nulls the socket here, so after a failed connect a new open() is
					// needed, which builds a fresh socket.
					close();
					return false;
				}
				// Streams are stored before the connected message is posted, so a listener
				// reacting to that message finds them set.
				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();

				// 112: device connected
				mHandler.obtainMessage(112,
						mDevice.getName()).sendToTarget();
				isSuccess = true;
				LogUtil.e("SENTER.NFC_CARD_LOG", "open blue ok");
				return isSuccess;
			}

		}

	}

	/**
	 * The AsynchroDevice methods do nothing here: send returns null, sendData returns false and
	 * register ignores its handler; data moves only through btWrite, BlueWriteThread and btRead.
	 */
	@Override
	public byte[] send(byte[] datas) {
		return null;
	}

	@Override
	public boolean sendData(byte[] datas) {

		return false;
	}

	@Override
	public void register(DeviceHandler fsmHandler) {
		return;
	}

}
