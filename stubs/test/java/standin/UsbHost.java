// The host's part under Robolectric for a USB OTG reader: a UsbDevice with one interface (endpoint
// 0 IN, 1 OUT), its connection's bulk transfers carried to the reader stand-in in 64-byte packets,
// the reader's serial as the connection's serial, and permission requests recorded.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class UsbHost {
	private static Reader attached;
	/** The devices the app asked the user to allow. */
	public static final List<UsbDevice> permissionRequests = new ArrayList<UsbDevice>();

	public static UsbDevice attach(Reader reader, int vendorId, int productId, boolean granted) {
		attached = reader;
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 255, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
				ClassParameter.from(String.class, "/dev/bus/usb/001/00" + (vendorId % 10)),
				ClassParameter.from(int.class, vendorId), ClassParameter.from(int.class, productId),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "reader"),
				ClassParameter.from(String.class, "1.0"),
				ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] { configuration }),
				ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return reader.serial;
					}
				}), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, granted);
		return device;
	}

	@Implements(value = UsbManager.class, isInAndroidSdk = false)
	public static class PermissionAskingManager extends ShadowUsbManager {
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
			// Unlike Android, no dialog is shown and the PendingIntent is never sent; the device
			// is only recorded, so the app gets no permission result from here.
			permissionRequests.add(device);
		}
	}

	@Implements(value = UsbDeviceConnection.class, isInAndroidSdk = false)
	public static class ReaderConnection {
		private final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();

		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			// Unlike Android, where claiming an interface can fail and return false, this always
			// returns true.
			return true;
		}

		@Implementation
		protected String getSerial() {
			return attached.serial;
		}

		@Implementation
		protected void close() {
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				byte[] answer = attached.answer(Arrays.copyOf(buffer, length));
				for (int i = 0; answer != null && i < answer.length; i += 64) {
					packets.add(Arrays.copyOf(Arrays.copyOfRange(answer, i, Math.min(i + 64, answer.length)), 64));
				}
				return length;
			}
			try {
				byte[] packet = packets.poll(timeout, TimeUnit.MILLISECONDS);
				if (packet == null) {
					return -1;
				}
				// Each read returns at most 64 bytes, one queued packet, even when length asks for
				// more, whereas Android can move several packets in one bulk transfer.
				System.arraycopy(packet, 0, buffer, 0, Math.min(64, length));
				return Math.min(64, length);
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}
}
