// The host's part under Robolectric for NFC: NFC hardware present and enabled, and NFC-B tags
// whose tag service is the ID card stand-in, handed over as Android's NFC dispatch does.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

public class NfcHost {
	private static final Map<String, IdCard> cards = new ConcurrentHashMap<String, IdCard>();

	public static void enableNfc() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
	}

	/** The intent Android's dispatch delivers when the card is held to the phone. */
	public static Intent present(IdCard card) {
		Bundle extras = new Bundle();
		extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
		extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
		Tag tag = Tag.createMockTag(card.uid, new int[] { 2 /* NFC_B */ }, new Bundle[] { extras }, 0L);
		cards.put(Hex.string(card.uid), card);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** The tag service: connection state, and APDUs answered by the card the tag belongs to. */
	@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
	public static class CardTagTechnology {
		@RealObject
		private Object technology;
		private boolean connected;

		private IdCard card() {
			Tag tag = ReflectionHelpers.getField(technology, "mTag");
			return cards.get(Hex.string(tag.getId()));
		}

		@Implementation
		protected void connect() throws IOException {
			if (card() == null) {
				throw new IOException("tag lost");
			}
			connected = true;
		}

		@Implementation
		protected boolean isConnected() {
			return connected;
		}

		@Implementation
		protected void close() {
			connected = false;
		}

		@Implementation
		protected byte[] transceive(byte[] data, boolean raw) throws IOException {
			if (!connected) {
				throw new IOException("not connected");
			}
			return card().transmit(data);
		}
	}
}
