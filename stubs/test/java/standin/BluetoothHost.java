// The host's part under Robolectric for a Bluetooth reader: the permissions a user grants, the
// phone's IMEI and SIM serial, and the reader stand-in wired to the streams of Robolectric's
// shadow RFCOMM socket.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BluetoothHost {
	public static final String MAC = "00:11:22:33:44:55";

	/** Grants what a user grants and gives the phone an IMEI and a SIM serial. */
	public static void preparePhone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setReadPhoneStatePermission(true);
		shadowOf(telephony).setDeviceId("866123456789012");
		shadowOf(telephony).setSimSerialNumber("89860012345678901234");
	}

	private static Reader attached;

	/** Puts the reader in reach: every frame written to a socket to it is answered by the reader. */
	public static void attach(Reader reader) {
		preparePhone();
		attached = reader;
	}

	/**
	 * Each RFCOMM socket is a new one, as on a phone (Robolectric's own hands out one socket that
	 * cannot connect again once closed), wired to the attached reader.
	 */
	@Implements(value = BluetoothDevice.class, isInAndroidSdk = false)
	public static class ReaderDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
					ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			bridge(attached, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
			return socket;
		}
	}

	/**
	 * A piped stream refuses writes while the thread that last read it has ended; the next read
	 * starts a new one, so the answer is written again until it goes through (at most 10 s).
	 */
	private static void write(OutputStream out, byte[] answer) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			try {
				out.write(answer);
				out.flush();
				return;
			} catch (IOException e) {
				Thread.sleep(5);
			}
		}
	}

	/** Reads whole frames from in and writes the reader's answers to out, on a daemon thread. */
	public static void bridge(Reader reader, InputStream in, OutputStream out) {
		Thread thread = new Thread(() -> {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			while (true) {
				try {
					int b = in.read();
					if (b < 0) {
						return;
					}
					frame.write(b);
					byte[] bytes = frame.toByteArray();
					int length = Reader.frameLength(bytes, bytes.length);
					if (length >= 0 && bytes.length >= length) {
						frame.reset();
						byte[] answer = reader.answer(bytes);
						if (answer != null) {
							write(out, answer);
						}
					}
				} catch (IOException e) {
					// a piped stream whose last writer thread has ended: wait for the next writer
					try {
						Thread.sleep(5);
					} catch (InterruptedException stop) {
						return;
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "reader-bridge");
		thread.setDaemon(true);
		thread.start();
	}
}
