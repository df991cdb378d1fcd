/*
 * Robolectric tests of BluetoothReader against a CardServer and a Reader attached through
 * BluetoothHost, with real sleeps from RealSleepSystemClock. They cover the JSON for a decoded ID
 * card, with either the check code or the three signed fields merged in. They also cover a reply
 * asked for again after it was dropped, delivery of an async read to the caller's handler, the
 * error codes, and SIM ICCID read and write. Every operation is preceded by registerBlueCard,
 * because a read leaves the link closed.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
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
import standin.SimCard;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepSystemClock.class, BluetoothHost.ReaderDevice.class})
public class BluetoothReaderTest {
    // Set by reader() for each test, and closed after it only if a test made one.
    private CardServer server;
    private final Cards.Recorder caller = new Cards.Recorder();

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    // Builds the server, attaches the reader device, then points a new BluetoothReader at the
    // server with the matching key. The trailer picks what the server adds to the card data: a
    // check code, three fields or nothing.
    private BluetoothReader reader(String serial, IdCard card, SimCard sim, CardServer.Trailer trailer) throws Exception {
        server = new CardServer("KEY-1", trailer);
        BluetoothHost.attach(new Reader(serial, card, sim));
        BluetoothReader reader = new BluetoothReader(caller, RuntimeEnvironment.getApplication());
        reader.setServerAddress(server.address());
        reader.setServerPort(server.port());
        reader.setKey("KEY-1");
        return reader;
    }

    @Test
    public void readsTheCardInChunksOf80WithTheCheckCode() throws Exception {
        BluetoothReader reader = reader("SR710B_00012345", Cards.zhang(), null, CardServer.Trailer.CHECK_CODE);
        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        JSONObject card = new JSONObject(reader.readCard_Sync());
        assertEquals("张三", card.getString("name"));
        assertEquals("男", card.getString("sex"));
        assertEquals("汉", card.getString("ethnicity"));
        // The birth date 19900101 comes out as "1990 年 01 月 01 日", and the dates 20150717 and
        // 20350717 come out as "2015.07.17-2035.07.17".
        assertEquals("1990 年 01 月 01 日", card.getString("birth"));
        assertEquals("北京市海淀区中关村大街1号", card.getString("address"));
        assertEquals("110108199001011234", card.getString("cardNo"));
        assertEquals("北京市公安局海淀分局", card.getString("authority"));
        assertEquals("2015.07.17-2035.07.17", card.getString("period"));
        // dn is the card UID as hex pairs joined by spaces.
        assertEquals(BinaryHelper.toHexStringSpace(Hex.bytes(Cards.UID)), card.getString("dn"));
        assertEquals(32, card.getString("checkcode").length());
        assertEquals(1024, card.getJSONArray("picwlt").length());
        // The photo is a JSON array of 1024 ints. Casting to byte makes the compare hold whether
        // the numbers are stored signed or unsigned.
        assertEquals(Cards.photo()[5], (byte) card.getJSONArray("picwlt").getInt(5));
        assertEquals(256, card.getJSONArray("originalBytes").length());
        assertTrue(card.getJSONArray("avatar").length() > 0);
        // The serial is the part of "SR710B_00012345" after the underscore.
        assertEquals("00012345", reader.getSerialNumber());
        // the read closed the link: another needs a new registration
        assertEquals("-1", reader.readCard_Sync());
    }

    @Test
    public void aMissedReplyIsAskedForAgainAndAnUndecodablePhotoStillReads() throws Exception {
        BluetoothReader reader = reader("SR710B_00012345", null, null, CardServer.Trailer.NONE);
        // Attached after reader() so that this device is the one the link reaches. It swallows its
        // first non-null answer once, so the reader must ask again to finish.
        BluetoothHost.attach(new Reader("SR710B_00012345", Cards.zhang(), null) {
            boolean dropped;

            @Override
            public synchronized byte[] answer(byte[] frame) {
                byte[] answer = super.answer(frame);
                if (answer != null && !dropped) {
                    dropped = true;
                    return null;
                }
                return answer;
            }
        });
        // A directory at the image file's path stops the photo file from being written. The read
        // still succeeds, and avatar falls back to 1024 entries, with index 100 being 0.
        RuntimeEnvironment.getApplication().getFileStreamPath("image.bmp").mkdirs();
        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        JSONObject card = new JSONObject(reader.readCard_Sync());
        assertEquals("张三", card.getString("name"));
        assertEquals(1024, card.getJSONArray("avatar").length());
        assertEquals(0, card.getJSONArray("avatar").getInt(100));
    }

    @Test
    public void readsTheCardMergedWithTheThreeFieldsAndReportsToTheCaller() throws Exception {
        BluetoothReader reader = reader("ST-K200_00067890", Cards.li(), null, CardServer.Trailer.THREE_FIELDS);
        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        JSONObject card = new JSONObject(reader.readCard_Sync());
        assertEquals("李四", card.getString("name"));
        assertEquals("女", card.getString("sex"));
        assertEquals("回", card.getString("ethnicity"));
        // The end date "长期" passes through unchanged after the start date.
        assertEquals("2010.01.01-长期", card.getString("period"));
        assertEquals(36, card.getString("Uuid").length());
        assertEquals(14, card.getString("TimeTag").length());
        assertEquals(64, card.getString("SignStr").length());
        // For this reader the last greeting the server got ends in " 1".
        assertTrue(server.lastHello.endsWith(" 1"));

        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        caller.whats.clear();
        reader.readCard();
        boolean delivered = false;
        // Polls the caller's messages, waiting up to 10 s for each, until 30000003 shows up.
        for (Integer what; (what = caller.whats.poll(10, TimeUnit.SECONDS)) != null && !delivered; ) {
            delivered = what == 30000003;
        }
        assertTrue(delivered);
    }

    @Test
    public void errorResults() throws Exception {
        BluetoothReader reader = reader("SR710B_00012345", Cards.zhang(), null, CardServer.Trailer.NONE);
        // Reading with no registration gives "-1".
        assertEquals("-1", reader.readCard_Sync());

        reader.setKey("WRONG");
        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        // A key the server rejects gives "1".
        assertEquals("1", reader.readCard_Sync());

        // With the server gone, a registered read gives "-1".
        server.close();
        reader.setKey("KEY-1");
        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        assertEquals("-1", reader.readCard_Sync());
    }

    @Test
    public void writesABlankSimCard() throws Exception {
        SimCard sim = new SimCard("89860012345678901230");
        BluetoothReader reader = reader("SR710B_00012345", null, sim, CardServer.Trailer.NONE);
        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        byte[] iccid = new byte[20];
        // A blank card returns 0 and fills the 20-byte buffer with its ICCID as ASCII. Once
        // written, the same card returns 1.
        assertEquals(0, reader.readSimICCID(iccid));
        assertEquals("89860012345678901230", new String(iccid));

        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        assertTrue(reader.writeSimCard("460001234567890", "+8613800138000"));
        assertEquals("084906002143658709", Hex.string(sim.files.get("6F07")));
        // Hex characters 50 to 68 are bytes 25 to 33, nine bytes of file 6F42.
        assertEquals("0891683108108300F0", Hex.string(sim.files.get("6F42")).substring(50, 68));

        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        assertEquals(1, reader.readSimICCID(iccid));
        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        // The APDU goes in as hex text and the reply comes back as lowercase hex.
        assertEquals("9f0f", reader.TransmitCard("A0A40000023F00"));
        assertTrue(reader.SimInit());
    }
}
