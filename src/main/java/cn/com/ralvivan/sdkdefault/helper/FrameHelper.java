package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import android_serialport_api.SerialPort;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.device.impl.BlueCard;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reader frames: L0 L1 body, where L = L0 + 256 * L1 is the whole frame's length. A body that
 * starts AA AA AA 96 69 LH LL CMD PARA is a command to the reader itself; any other body is an APDU
 * for the card in its slot. A failed read is FF FF FF.
 */
public class FrameHelper {
	/** Failure status to the reader; it gets no reply. */
	public static final byte[] C2D_BlueFaild = { 0x0B, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x02, (byte) 0xFF, 0x01 };
	/** Success status to the reader; it gets no reply. */
	public static final byte[] bluetoothSucess = { 0x0B, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x02, (byte) 0xFF, 0x02 };
	/** Asks the reader for its serial. */
	public static final byte[] bluetoothSerial = { 0x0B, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x02, 0x11, (byte) 0xFF };
	/** Failure status over USB: its length is 0x40, so OTGCard.send reads no reply. */
	public static final byte[] C2D_OTGFaild = { 0x40, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x02, (byte) 0xFF, 0x01 };

	/** The card's two files: the text, then the photo. */
	public static final int[] filecommandsize = { 256, 1024 };
	public static final byte[][] filecommandquest = { { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x01, 0x01 },
			{ 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x01, 0x02 } };
	/** Has the reader read a whole file in one go (merged read). */
	public static final byte[][] filecommandquestMR = {
			{ (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x02, 0x30, 0x00 },
			{ (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x02, 0x30, 0x01 } };
	/** READ BINARY; the readers fill in the offset (bytes 2 and 3) and the length (byte 4). */
	public static final byte[] filereadcommandquest = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x00 };

	private static final byte[] SELECT_MF = { (byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00 };
	public static final byte[][] sim_iccid = { SELECT_MF, { (byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, (byte) 0xE2 },
			{ (byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x0A } };
	public static final byte[][] simtype_normal = { SELECT_MF, { (byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, 0x20 },
			{ (byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x6F, 0x07 }, { (byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x09 } };
	public static final byte[][] simtype_3g = { SELECT_MF, { (byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, 0x25 },
			{ (byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x6F, 0x22 }, { (byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x09 } };
	public static final byte[] simroot = SELECT_MF;

	/** Chunk size of a chunked file read, and whether the reader reads whole files instead. */
	public static int iReadFileLength = 250;
	public static boolean bMergeRead = true;

	private static final byte[] FAILED = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] READER_HEAD = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69 };
	private static final int READ_WAIT_MS = 3000;

	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗",
			"瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜",
			"土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克",
			"德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };

	/** A body in a frame: L0 L1 body. */
	public static byte[] fillBlue(byte[] body) {
		return BinaryHelper.concate(BinaryHelper.intTo2byteLittleEndian(body.length + 2), body);
	}

	/** A body in a frame zero-padded to a 64-byte USB packet. */
	public static byte[] fillOTG64(byte[] body) {
		byte[] frame = fillBlue(body);
		return frame.length < 64 ? Arrays.copyOf(frame, 64) : frame;
	}

	/** Passes an APDU to the reader's SIM slot. */
	public static byte[] CreateSimInstruction(byte[] apdu) {
		byte[] head = BinaryHelper.concate(READER_HEAD, new byte[] { 0x00, (byte) (apdu.length + 2), 0x06, 0x01 });
		return fillBlue(BinaryHelper.concate(head, apdu));
	}

	/** The declared length of a frame, or -1 when it has no length bytes. */
	private static int declaredLength(byte[] frame) {
		return frame == null || frame.length < 2 ? -1 : (frame[0] & 0xFF) + 256 * (frame[1] & 0xFF);
	}

	/** True when a reply is to be rejected: missing, too short, FF FF FF, or not its declared length. */
	public static boolean isReadValidate(byte[] frame) {
		return frame == null || frame.length < 3 || Arrays.equals(frame, FAILED) || declaredLength(frame) != frame.length;
	}

	/** Cuts a frame at its declared length. */
	public static byte[] BlueDataRemoveZero(byte[] frame) {
		int length = declaredLength(frame);
		return length >= 2 && length <= frame.length ? Arrays.copyOf(frame, length) : frame;
	}

	public static byte[] OTGDataRemoveZero(byte[] frame) {
		return BlueDataRemoveZero(frame);
	}

	/** The declared length less the two length bytes. */
	public static int getBlueReceiveLength(byte[] frame) {
		return declaredLength(frame) - 2;
	}

	/** Reads one whole reply frame from the Bluetooth reader, or FF FF FF. */
	public static byte[] BlueReadRegoin(BlueCard card) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		while (card != null) {
			int n = card.btRead(buffer, 0, buffer.length);
			if (n <= 0) {
				break;
			}
			frame.write(buffer, 0, n);
			byte[] bytes = frame.toByteArray();
			int length = declaredLength(bytes);
			if (length >= 0 && bytes.length >= length) {
				return bytes;
			}
		}
		return FAILED.clone();
	}

	/** Reads one whole reply frame from the serial port, each byte awaited a bounded time, or FF FF FF. */
	public static byte[] SerialPortReadRegoin(SerialPort port) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		try {
			InputStream in = port.getInputStream();
			long deadline = System.currentTimeMillis() + READ_WAIT_MS;
			while (System.currentTimeMillis() < deadline) {
				if (in.available() <= 0) {
					Thread.sleep(5);
					continue;
				}
				frame.write(in.read());
				byte[] bytes = frame.toByteArray();
				int length = declaredLength(bytes);
				if (length >= 0 && bytes.length >= length) {
					return bytes;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FAILED.clone();
	}

	/** The 20 ICCID characters from the 10 BCD bytes (nibbles swapped) after the length bytes. */
	public static String GetICCID(byte[] reply) {
		if (isReadValidate(reply) || reply.length < 12) {
			return "";
		}
		StringBuilder iccid = new StringBuilder();
		for (int i = 2; i < 12; i++) {
			iccid.append(Character.toUpperCase(Character.forDigit(reply[i] & 0x0F, 16)));
			iccid.append(Character.toUpperCase(Character.forDigit((reply[i] >> 4) & 0x0F, 16)));
		}
		return iccid.toString();
	}

	/** The 65-byte chunks behind a 2-byte little-endian total length; null when it does not fit. */
	public static byte[] EndResultData(byte[] data) {
		int length = declaredLength(data);
		return length < 2 || length > data.length ? null : Arrays.copyOfRange(data, 2, length);
	}

	/** Joins the 64-byte parts of chunks numbered 1, 2, ... and cuts them at the frame's declared end. */
	public static byte[] getCardDataFromChunk65(byte[] chunks) {
		if (chunks == null || chunks.length == 0 || chunks.length % 65 != 0) {
			return null;
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (int k = 0; k < chunks.length / 65; k++) {
			if ((chunks[k * 65] & 0xFF) != ((k + 1) & 0xFF)) {
				return null;
			}
			frame.write(chunks, k * 65 + 1, 64);
		}
		byte[] bytes = frame.toByteArray();
		if (bytes.length < 7 || !Arrays.equals(Arrays.copyOf(bytes, 5), READER_HEAD)) {
			return null;
		}
		int end = 7 + ((bytes[5] & 0xFF) << 8) + (bytes[6] & 0xFF);
		return end > bytes.length ? null : Arrays.copyOf(bytes, end);
	}

	/** The USB status frame that tells the reader the chunks' length. */
	public static byte[] wrapStatusData(byte[] chunks, int status) {
		int length = chunks == null ? 0 : chunks.length;
		byte[] frame = { 0x40, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x05, (byte) 0xFF,
				(byte) status, (byte) (length >> 8), (byte) length };
		return Arrays.copyOf(frame, 64);
	}

	/** The text fields of the card-server frame, read from offset 14 (UCS-2 little-endian). */
	public static IdentityCard getCardInfo(byte[] frame) {
		IdentityCard card = new IdentityCard();
		int[] offset = { 14 };
		card.name = field(frame, offset, 30);
		String sex = field(frame, offset, 2);
		card.sex = "1".equals(sex) ? "男" : "2".equals(sex) ? "女" : sex;
		String nation = field(frame, offset, 4);
		try {
			card.ehtnic = NATIONS[Integer.parseInt(nation) - 1];
		} catch (RuntimeException e) {
			card.ehtnic = nation;
		}
		card.birthday = field(frame, offset, 16);
		card.address = field(frame, offset, 70);
		card.number = field(frame, offset, 36);
		card.signedBy = field(frame, offset, 30);
		card.startDate = field(frame, offset, 16);
		card.endDate = field(frame, offset, 16);
		return card;
	}

	private static String field(byte[] frame, int[] offset, int length) {
		int start = Math.min(offset[0], frame.length);
		int end = Math.min(offset[0] + length, frame.length);
		offset[0] += length;
		return new String(frame, start, end - start, Charset.forName("UTF-16LE")).trim();
	}

	/** A bitmap's bytes as PNG. */
	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
