// Stand-in: a GSM SIM card (no real card here). Answers the class A0 APDUs of PROTOCOL.md 3.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimCard {
	/** Elementary files by their id; the directories 3F00, 7F10, 7F20, 7F25 hold no data. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final byte[] answerToReset;
	private String selected = "3F00";

	/** A blank card: its IMSI files are all FF until written. */
	public SimCard(String iccid) {
		byte[] bcd = new byte[10];
		for (int i = 0; i < 10; i++) {
			bcd[i] = (byte) (Character.digit(iccid.charAt(2 * i + 1), 16) << 4 | Character.digit(iccid.charAt(2 * i), 16));
		}
		files.put("2FE2", bcd);
		files.put("6F42", filled(40));
		files.put("6F07", filled(9));
		files.put("6F22", filled(9));
		answerToReset = Hex.bytes("3B9F94801FC78031E073FE211B" + iccid.substring(iccid.length() - 4));
	}

	private static byte[] filled(int length) {
		byte[] data = new byte[length];
		Arrays.fill(data, (byte) 0xFF);
		return data;
	}

	public byte[] answerToReset() {
		return answerToReset.clone();
	}

	public synchronized byte[] transmit(byte[] apdu) {
		if (apdu.length < 5 || apdu[0] != (byte) 0xA0) {
			return Hex.bytes("6E00");
		}
		int p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF, length = apdu[4] & 0xFF;
		byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
		byte[] file = files.get(selected);
		switch (apdu[1] & 0xFF) {
		case 0xA4:
			String id = Hex.string(data);
			if (!id.matches("3F00|7F10|7F20|7F25") && !files.containsKey(id)) {
				return Hex.bytes("9404");
			}
			selected = id;
			// Every successful SELECT answers 9F0F here, directories included, and GET RESPONSE
			// (C0) falls through to 6D00. A real GSM card answers 9F plus the length of its
			// response data, which is more than 15 bytes for a directory, and serves that data.
			return Hex.bytes("9F0F");
		case 0xB0:
			int offset = p1 * 256 + p2;
			if (file == null || offset + length > file.length) {
				return Hex.bytes("6B00");
			}
			return Hex.concat(Arrays.copyOfRange(file, offset, offset + length), Hex.bytes("9000"));
		case 0xDC:
			if (file == null || p2 != 0x04 || p1 * length > file.length || data.length != length) {
				return Hex.bytes("6B00");
			}
			System.arraycopy(data, 0, file, (p1 - 1) * length, length);
			return Hex.bytes("9000");
		case 0xF4:
			if (data.length != 18) {
				return Hex.bytes("6700");
			}
			files.put("6F07", Arrays.copyOf(data, 9));
			files.put("6F22", Arrays.copyOfRange(data, 9, 18));
			return Hex.bytes("9000");
		default:
			return Hex.bytes("6D00");
		}
	}
}
