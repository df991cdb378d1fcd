/*
 * Test fixtures: two IdCards that share one photo and UID, and a Handler that records message
 * codes on its own thread so a test thread can block waiting for them.
 */
package cn.com.ralvivan.mediator;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;

import standin.Hex;
import standin.IdCard;

/** The cards the tests make, and a caller's handler that records what it is told. */
public class Cards {
    public static final String UID = "0102030405060708";

    public static byte[] photo() {
        byte[] photo = new byte[1024];
        for (int i = 0; i < photo.length; i++) {
            // Each byte is i*7+3 cut to 8 bits; for example i=40 gives 283, which is stored as 27.
            // The pattern is fixed, so a test can check any index.
            photo[i] = (byte) (i * 7 + 3);
        }
        return photo;
    }

    public static IdCard zhang() {
        // Sex "1" with ethnicity "01" reads back as 男 and 汉. In li(), "2" with "03" reads back as
        // 女 and 回.
        return new IdCard("张三", "1", "01", "19900101", "北京市海淀区中关村大街1号", "110108199001011234",
                "北京市公安局海淀分局", "20150717", "20350717", photo(), Hex.bytes(UID));
    }

    public static IdCard li() {
        return new IdCard("李四", "2", "03", "19651231", "上海市浦东新区世纪大道100号", "310115196512310026",
                "上海市公安局浦东分局", "20100101", "长期", photo(), Hex.bytes(UID));
    }

    /** A handler on its own thread that queues the what of each message. */
    public static class Recorder extends Handler {
        public final LinkedBlockingQueue<Integer> whats = new LinkedBlockingQueue<Integer>();

        public Recorder() {
            // The looper has to exist before the super call, so a static method starts the thread
            // and passes its looper in.
            super(start());
        }

        private static android.os.Looper start() {
            HandlerThread thread = new HandlerThread("caller");
            thread.start();
            return thread.getLooper();
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the "caller" thread. The blocking queue lets the test thread poll it with a
            // timeout.
            whats.add(msg.what);
        }
    }
}
