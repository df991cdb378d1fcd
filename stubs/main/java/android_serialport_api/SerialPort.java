// Stand-in for the serial-port driver library: this host has no /dev/ttyHSL1. The port is the
// SIM-writer module on it, a standin.Reader whose SIM card stays in its slot between opens.
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

import standin.Reader;

public class SerialPort {
	/** The SIM-writer module wired to the port; put a card in it with module.simCard. */
	public static final Reader module = new Reader("SIMWRITER_0001", null, null);

	private final LinkedBlockingQueue<Integer> replies = new LinkedBlockingQueue<Integer>();
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private boolean closed;

	/** True on a phone without the module: opening the port fails as the driver does. */
	public static volatile boolean absent;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (absent) {
			throw new IOException(device + ": no such port");
		}
	}

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				try {
					return closed ? -1 : replies.take();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}

			@Override
			public int available() {
				return replies.size();
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				if (closed) {
					throw new IOException("port closed");
				}
				request.write(b);
				byte[] frame = request.toByteArray();
				if (frame.length >= 2 && frame.length >= Reader.frameLength(frame, frame.length)) {
					request.reset();
					byte[] reply = module.answer(frame);
					for (int i = 0; reply != null && i < reply.length; i++) {
						replies.add(reply[i] & 0xFF);
					}
				}
			}
		};
	}

	public void close() {
		closed = true;
	}
}
