// Stand-in: a card reader (Bluetooth, USB or serial) with an ID card and a SIM card in its slots.
// Answers the frames of PROTOCOL.md 1; status frames get no answer.
package standin;

import java.util.Arrays;

public class Reader {
	public final String serial;
	public IdCard idCard;
	public SimCard simCard;

	public Reader(String serial, IdCard idCard, SimCard simCard) {
		this.serial = serial;
		this.idCard = idCard;
		this.simCard = simCard;
	}

	/** The declared length of a frame (L0 + 256 * L1), or -1 while fewer than two bytes are here. */
	public static int frameLength(byte[] data, int count) {
		return count < 2 ? -1 : (data[0] & 0xFF) + 256 * (data[1] & 0xFF);
	}

	public static byte[] frame(byte[] body) {
		int length = body.length + 2;
		return Hex.concat(new byte[] { (byte) length, (byte) (length >> 8) }, body);
	}

	/** The reply frame to one whole frame, or null for a status frame. */
	public synchronized byte[] answer(byte[] frame) {
		byte[] body = Arrays.copyOfRange(frame, 2, Math.min(frameLength(frame, frame.length), frame.length));
		if (body.length >= 9 && Hex.string(Arrays.copyOf(body, 5)).equals("AAAAAA9669")) {
			int cmd = body[7] & 0xFF, para = body[8] & 0xFF;
			byte[] data = Arrays.copyOfRange(body, 9, body.length);
			if (cmd == 0xFF) {
				return null;
			} else if (cmd == 0x06 && para == 0x00) {
				return frame(simCard == null ? Hex.bytes("6F00") : simCard.answerToReset());
			} else if (cmd == 0x06 && para == 0x01) {
				return frame(simCard == null ? Hex.bytes("6F00") : simCard.transmit(data));
			} else if (cmd == 0x11) {
				return frame(serial.getBytes());
			} else if (cmd == 0x30 && idCard != null && para < 2) {
				byte[] file = idCard.file(para);
				if (idCard.shortReplies > 0) {
					idCard.shortReplies--;
					file = Arrays.copyOf(file, file.length / 2);
				}
				return frame(Hex.concat(file, Hex.bytes("9000")));
			}
			return frame(Hex.bytes("6D00"));
		}
		return frame(idCard == null ? Hex.bytes("6F00") : idCard.transmit(body));
	}
}
