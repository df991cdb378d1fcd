/*
 * Connects a TCP socket to a host and port, writes outgoing bytes on a thread the caller waits
 * for, and splits incoming bytes into length-prefixed frames on a background Reader thread that
 * passes each frame to the registered DeviceHandler. Connect must succeed before sendData or
 * reading can work, since it sets up the socket streams and the buffer the Reader uses. close
 * tears these down, and Connect calls it first when a socket already exists.
 */
package cn.com.ralvivan.sdkdefault.device.impl;

import cn.com.ralvivan.sdkdefault.device.AsynchroDevice;
import cn.com.ralvivan.sdkdefault.handler.DeviceHandler;
import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;
import cn.com.ralvivan.sdkdefault.helper.ErrHandler;
import cn.com.ralvivan.sdkdefault.mediator.impl.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SocketDevice implements AsynchroDevice {

	@Override
	public byte[] send(byte[] bytes) {
		return new byte[0];
	}

	/**
	 * Volatile because register writes it on the caller's thread while the Reader thread reads it.
	 */
	private volatile DeviceHandler handler;
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private Reader readerThread = null;
	/**
	 * Allocated at 1024 bytes by each successful Connect; a frame longer than one read is
	 * assembled across several reads.
	 */
	private byte[] buffer;
	private long starttime = 0L;

	@Override
	public boolean sendData(final byte[] data) {

		// Shared with the send thread, and the join below makes that thread's write visible here.
		// It stays false after a normal write and becomes true only on the fallback or IOException
		// path.
		bSendRet = false;

		final ErrHandler mHandler = new ErrHandler();

		class sendThread extends Thread {

			@Override
			public void run() {
				try {

					LogUtil.e("SENTER.DEVICE_LOG", "发送:"
							+ BinaryHelper.toHexString(data));

					// With null data or a closed socket, a fixed 0xFF 0xFF pair is written
					// instead, provided an output stream still exists.
					if (data != null && outputStream != null && isConnected()) {
						outputStream.write(data);
						outputStream.flush();
					} else if (outputStream != null) {
						LogUtil.e("SENTER.DEVICE_LOG", "强制发送出错数据!");
						outputStream.write(new byte[] { (byte) 0xFF,
								(byte) 0xFF, });
						outputStream.flush();
						bSendRet = true;
					}
				} catch (IOException e) {

					LogUtil.e("SENTER.DEVICE_LOG", "写异常e" + e);
					bSendRet = true;
				}

			};

		}

		sendThread msendThread = new sendThread();
		msendThread.setName("sendthread");
		msendThread.setUncaughtExceptionHandler(mHandler);
		msendThread.start();
		try {
			// Waiting on join makes sendData synchronous; if the wait is interrupted, the method
			// returns whatever bSendRet holds at that moment.
			msendThread.join();
		} catch (InterruptedException e) {
			LogUtil.e("SENTER.DEVICE_LOG", "发送等待中断" + e);
		}

		return bSendRet;

	}

	@Override
	public void register(DeviceHandler handler) {
		this.handler = handler;
	}

	/**
	 * Connects with a 3000 ms timeout; connect errors are logged and swallowed, so a failure shows
	 * up as false rather than as an exception.
	 */
	public synchronized boolean Connect(String host, int port)
			throws UnknownHostException, IOException {
		boolean bRet = false;

		
		if (socket != null)
		{
			this.close();
		}
		if (socket == null) {
			socket = new Socket();
		}

		SocketAddress remoteAddr = new InetSocketAddress(host, port);
		socket.setTcpNoDelay(true);
		int timeout = 3000;
	
		if (socket != null) {
			try {
				socket.connect(remoteAddr, timeout);
			} catch (Exception e) {
				LogUtil.e("SENTER.DEVICE_LOG", "连接出现异常：" + e.toString());
				e.printStackTrace();
			}

			if (socket.isConnected() && socket.isClosed() == false) {
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				buffer = new byte[1024];
				ErrHandler merrhandler = new ErrHandler();
				if (readerThread == null) {
					readerThread = new Reader();
				} 
				readerThread.setName("socketreadThread");
				readerThread.setUncaughtExceptionHandler(merrhandler);
				// Started only after the streams and buffer are set, since Reader uses them
				// directly.
				readerThread.start();
				bRet = true;

			}
		}
		return bRet;

	}
	
	public boolean isConnected(){
		
		boolean connectState = false;
		if (socket != null){
			
			if (socket.isConnected() && socket.isClosed() == false){
        		
        		connectState = true;
        	}
		}
		
		return connectState;
	}

	public final static int SERVER_NOT_REACHABLE = 0;
	public final static int CLIENT_INSTRUCTION = 1;
	public final static int SERVER_RESPONSE = 2;

	private boolean bSendRet = false;

	class TimeOutThread extends Thread {
		@Override
		public void run() {
		}
	}

	private class Reader extends Thread {
		public void run() {
			int buffer_length = -1;
			int frame_length = -1;
			byte[] frame_buffer = null;
			// True when the next bytes begin a frame and its header must be parsed; while false,
			// frame_length holds the number of bytes still missing.
			boolean buffer_contain_whole_frame = true;
			int leftover = 0;
			try {
				while (true) {
					// bytes left over from the last read start the next frame
					buffer_length = leftover > 0 ? leftover : inputStream.read(buffer);
					leftover = 0;
					if (-1 == buffer_length) {
						break;
					}
					byte[] byte_rveLength = new byte[4];
					// A new frame starts here: frames beginning with 0x01 0x20 carry
					// the length at offset 2, all others at offset 4
					if (buffer_contain_whole_frame) {
						if (buffer[0] == 0x01 && buffer[1] == 0x20) {
							byte_rveLength[0] = buffer[2];
							byte_rveLength[1] = buffer[3];
							byte_rveLength[2] = buffer[4];
							byte_rveLength[3] = buffer[5];
							// Example: 01 20 followed by 0A 00 00 00 means a 10-byte body, so the
							// frame is 16 bytes including its 6-byte header.
							frame_length = 6 + BinaryHelper
									.byte4getIntLittleEndian(byte_rveLength);
						} else {
							byte_rveLength[0] = buffer[4];
							byte_rveLength[1] = buffer[5];
							byte_rveLength[2] = buffer[6];
							byte_rveLength[3] = buffer[7];
							frame_length = 8 + BinaryHelper
									.byte4getIntLittleEndian(byte_rveLength);
						}
					}
					// Example: a 16-byte frame read as 10 bytes and then 6 leaves 6 missing after
					// the first pass; the second pass lands here and delivers the joined 16 bytes.
					if (frame_length == buffer_length) {
						frame_buffer = BinaryHelper.concate(frame_buffer,
								Arrays.copyOfRange(buffer, 0, frame_length));
						buffer_contain_whole_frame = true;
						if (handler != null) {
							handler.onResult(frame_buffer);
						}
						frame_buffer = null;
					} else if (frame_length > buffer_length) {
						frame_buffer = BinaryHelper.concate(frame_buffer,
								Arrays.copyOfRange(buffer, 0, buffer_length));
						buffer_contain_whole_frame = false;
						frame_length = frame_length - buffer_length;
					} else if (frame_length < buffer_length) {
						frame_buffer = BinaryHelper.concate(frame_buffer,
								Arrays.copyOfRange(buffer, 0, frame_length));
						buffer_contain_whole_frame = true;
						if (handler != null) {
							handler.onResult(frame_buffer);
						}
						frame_buffer = null;
						leftover = buffer_length - frame_length;
						// Example: a 20-byte read holding a 16-byte frame leaves 4 bytes, which
						// are moved to the front and used as the next pass's input without a new
						// read.
						System.arraycopy(buffer, frame_length, buffer, 0, leftover);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				String str = e1.toString();
				// Only resets and timeouts, matched by message text, reach the handler, as three
				// 0xFF bytes; other failures are only logged.
				if (str.indexOf("Connection reset by peer") > -1
						|| str.indexOf("Connection timed out") > -1) {
					byte[] errbyte = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
					if (handler != null) {
						handler.onResult(errbyte);
					}
				}

				LogUtil.e("SENTER.DEVICE_LOG", "IOException读异常e"
						+ e1.toString());

			}
		}
	}

	public static int timeCount_out = 0;

	/**
	 * Interrupting the Reader does not unblock its socket read; closing the stream and socket
	 * below makes that read throw, which ends the thread.
	 */
	public synchronized void close() throws IOException {
		if (readerThread != null) {
			readerThread.interrupt();
			readerThread = null;
		}

		if (socket != null) {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}

			socket.close();
			socket = null;
		}
	}

}
