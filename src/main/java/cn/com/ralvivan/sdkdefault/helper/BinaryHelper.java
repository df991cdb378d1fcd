/*
 * Static helpers for little-endian integer conversion, uppercase hex text in both directions, and
 * array joining. SocketDevice uses the 4-byte reader for frame lengths, concate to grow partial
 * frames, and toHexString for logging.
 */
package cn.com.ralvivan.sdkdefault.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BinaryHelper {

	/**
	 * Returns the first two bytes as a big-endian signed short, which is ByteBuffer's default
	 * order.
	 */
	public static int array2Int(byte[] bytes) {
		ByteBuffer cardBuffer = ByteBuffer.allocate(bytes.length);
		cardBuffer.put(bytes);
		return cardBuffer.getShort(0);
	}

	public static int byte2getIntLittleEndian(byte[] bytes) {
		ByteBuffer cardBuffer = ByteBuffer.allocate(2);
		cardBuffer.order(ByteOrder.LITTLE_ENDIAN);
		cardBuffer.put(bytes[0]);
		cardBuffer.put(bytes[1]);
		// The signed short is widened to int: FF 7F gives 32767 and 00 80 gives -32768.
		return cardBuffer.getShort(0);
	}

	public static byte[] intTo2byteLittleEndian(int code) {
		ByteBuffer cardBuffer = ByteBuffer.allocate(2);
		cardBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Only the low 16 bits survive: 0x12345 becomes 45 23.
		cardBuffer.putShort((short) code);
		return cardBuffer.array();
	}

	public static int byte4getIntLittleEndian(byte[] bytes) {
		ByteBuffer cardBuffer = ByteBuffer.allocate(4);
		cardBuffer.order(ByteOrder.LITTLE_ENDIAN);
		cardBuffer.put(bytes[0]);
		cardBuffer.put(bytes[1]);
		cardBuffer.put(bytes[2]);
		cardBuffer.put(bytes[3]);
		// 0A 00 00 00 gives 10; a top bit set in the last byte gives a negative value.
		return cardBuffer.getInt(0);
	}

	public static byte[] intTo4byteLittleEndian(int a) {
		ByteBuffer testBuffer = ByteBuffer.allocate(4);
		testBuffer.order(ByteOrder.LITTLE_ENDIAN);
		testBuffer.putInt(a);

		return testBuffer.array();
	}

	public static String toHexString(byte[] b) {
		String s = "";
		if (b != null && b.length >= 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				// Bytes under 16 get a leading zero so each takes two characters; null or empty
				// input gives an empty string.
				if ((b[i] & 0xFF) < 16)
					sb.append("0");
				sb.append(Integer.toHexString(b[i] & 0xFF));
			}
			s = sb.toString().toUpperCase();
		}
		return s;
	}

	public static String toHexStringSpace(byte[] b) {
		String s = "";
		if (b != null && b.length >= 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				if ((b[i] & 0xFF) < 16)
					sb.append("0");
				sb.append(Integer.toHexString(b[i] & 0xFF));
				// Every pair, including the last, is followed by a space.
				sb.append(" ");
			}
			s = sb.toString().toUpperCase();
		}
		return s;
	}

	public static String HexToString(byte[] bytes) {
		String temp = "";
		if (bytes != null && bytes.length >= 1) {
			for (int i = 0; i < bytes.length; i++) {
				// %02X prints a negative byte as its unsigned value, so the output matches
				// toHexString.
				temp += String.format("%02X", bytes[i]);
			}
		}
		return temp;
	}

	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		// Two characters make one byte: "1A2B" gives 1A 2B, and an odd length throws at charAt(i +
		// 1).
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static byte[] concate(byte[] array1, byte[] array2) {
		byte[] sumByte = null;
		// When either array is null or empty, the other array itself is returned without a copy,
		// and the result is null if both are null.
		if ((null == array1) || (array1.length < 1)) {
			sumByte = array2;
		} else if ((null == array2) || (array2.length < 1)) {
			sumByte = array1;
		} else {
			sumByte = new byte[array1.length + array2.length];
			for (int i = 0; i < (array1.length + array2.length); i++) {
				if (i < array1.length) {
					sumByte[i] = array1[i];
				} else {
					sumByte[i] = array2[i - array1.length];
				}
			}
		}
		return sumByte;
	}

}
