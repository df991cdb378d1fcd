// Stand-in: a Chinese resident ID card (no real card here). Answers the APDUs of PROTOCOL.md 2.
package standin;

import java.nio.charset.Charset;
import java.util.Arrays;

public class IdCard {
	public final byte[] text;
	public final byte[] photo;
	public final byte[] uid;
	/** How many of the next READ BINARY or whole-file answers come back short. */
	public int shortReplies;
	private byte[] selected;

	/** Fields in the card's own layout: sex "1"/"2", nation "01".., dates yyyyMMdd (end may be 长期). */
	public IdCard(String name, String sex, String nation, String birth, String address, String number,
			String authority, String start, String end, byte[] photo, byte[] uid) {
		String[] fields = { name, sex, nation, birth, address, number, authority, start, end, "" };
		int[] sizes = { 30, 2, 4, 16, 70, 36, 30, 16, 16, 36 };
		text = new byte[256];
		int offset = 0;
		for (int i = 0; i < fields.length; i++) {
			StringBuilder padded = new StringBuilder(fields[i]);
			while (padded.length() < sizes[i] / 2) {
				padded.append(' ');
			}
			byte[] ucs2 = padded.toString().getBytes(Charset.forName("UTF-16LE"));
			System.arraycopy(ucs2, 0, text, offset, sizes[i]);
			offset += sizes[i];
		}
		this.photo = photo.clone();
		this.uid = uid.clone();
	}

	public byte[] file(int index) {
		return index == 0 ? text : photo;
	}

	public synchronized byte[] transmit(byte[] apdu) {
		if (apdu.length < 5 || apdu[0] != 0x00) {
			return Hex.bytes("6E00");
		}
		switch (apdu[1] & 0xFF) {
		case 0xA4:
			String id = Hex.string(Arrays.copyOfRange(apdu, 5, apdu.length));
			selected = id.equals("0101") ? text : id.equals("0102") ? photo : null;
			return Hex.bytes(selected == null ? "6A82" : "9000");
		case 0xB0:
			int offset = (apdu[2] & 0xFF) * 256 + (apdu[3] & 0xFF), length = apdu[4] & 0xFF;
			if (selected == null || offset + length > selected.length) {
				return Hex.bytes("6B00");
			}
			if (shortReplies > 0) {
				shortReplies--;
				length = length / 2;
			}
			return Hex.concat(Arrays.copyOfRange(selected, offset, offset + length), Hex.bytes("9000"));
		case 0x36:
			return Hex.concat(uid, Hex.bytes("9000"));
		default:
			return Hex.bytes("6D00");
		}
	}
}
