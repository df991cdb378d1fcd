// Stand-in for the photo decoder library, a renderer that cannot be had here. It writes a plain
// 102x126 24-bit BMP whose pixels come from the WLT bytes; it does not decode the real format.
package cn.com.shptbm.idcr;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DecodeWlt {
	private static final int WIDTH = 102, HEIGHT = 126;

	/** 1 when the BMP is written; 0 or less when the WLT file is missing or short, or the BMP cannot be written. */
	public int Wlt2Bmp(String wlt, String bmp) {
		byte[] data;
		try {
			data = Files.readAllBytes(Paths.get(wlt));
		} catch (IOException e) {
			return -1;
		}
		if (data.length < 1024) {
			return 0;
		}
		int row = WIDTH * 3 + 2;
		ByteBuffer image = ByteBuffer.allocate(54 + row * HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
		image.put((byte) 'B').put((byte) 'M').putInt(image.capacity()).putInt(0).putInt(54);
		image.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24);
		image.putInt(0).putInt(row * HEIGHT).putInt(2835).putInt(2835).putInt(0).putInt(0);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH * 3; x++) {
				image.put(data[(y * WIDTH * 3 + x) % data.length]);
			}
			image.putShort((short) 0);
		}
		try (FileOutputStream out = new FileOutputStream(bmp)) {
			out.write(image.array());
		} catch (IOException e) {
			return -2;
		}
		return 1;
	}
}
