/*
 * Builds an identity card in memory, serves it from a Bluetooth reader, and reads it back through
 * BluetoothReader against a local card server. The server and the BluetoothReader are given the
 * same key string. The reader is told the server's address and port before it registers the host's
 * MAC and reads the card synchronously.
 */
import android.os.Handler;
import android.os.Looper;

import cn.com.ralvivan.mediator.BluetoothReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothHost;
import standin.CardServer;
import standin.Hex;
import standin.IdCard;
import standin.Reader;
import standin.RealSleepSystemClock;

/**
 * The library's example: a card server and a Bluetooth reader (stand-ins) with a card made here;
 * reads the card through BluetoothReader and prints its JSON.
 * Run: mvn test -Dtest=BluetoothReadExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepSystemClock.class, BluetoothHost.ReaderDevice.class})
public class BluetoothReadExample {
    @Test
    public void readOneCard() throws Exception {
        byte[] photo = new byte[1024];
        // A fixed seed of 7 gives the same 1024 photo bytes on every run, so the card and its
        // printed output repeat.
        new java.util.Random(7).nextBytes(photo);
        IdCard card = new IdCard("王五", "1", "01", "19880808", "广东省广州市天河区体育西路2号", "440106198808080011",
                "广州市公安局天河分局", "20180808", "20380808", photo, Hex.bytes("A1B2C3D4E5F60718"));
        // try-with-resources closes the server whether the read returns or throws.
        try (CardServer server = new CardServer("EXAMPLE-KEY", CardServer.Trailer.CHECK_CODE)) {
            BluetoothHost.attach(new Reader("SR710B_00000001", card, null));
            BluetoothReader reader = new BluetoothReader(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
            reader.setServerAddress(server.address());
            reader.setServerPort(server.port());
            reader.setKey("EXAMPLE-KEY");
            reader.registerBlueCard(BluetoothHost.MAC);
            System.out.println(reader.readCard_Sync());
        }
    }
}
