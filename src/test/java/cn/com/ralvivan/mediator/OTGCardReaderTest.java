/*
 * Robolectric tests of OTGCardReader over shadowed USB, where UsbHost attaches a reader with a
 * vendor id, product id and whether permission is granted. They check reads from both reader
 * models, including a retry after a short reply, and they check which devices registration
 * accepts. They also check SIM ICCID read and write. Every operation here is preceded by
 * registerOTGCard.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import standin.UsbHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepSystemClock.class, UsbHost.ReaderConnection.class, UsbHost.PermissionAskingManager.class})
public class OTGCardReaderTest {
    private CardServer server;

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    // Each call builds a THREE_FIELDS CardServer and a reader with its own Recorder, so every read
    // result carries Uuid.
    private OTGCardReader reader() throws Exception {
        BluetoothHost.preparePhone();
        server = new CardServer("KEY-1", CardServer.Trailer.THREE_FIELDS);
        OTGCardReader reader = new OTGCardReader(new Cards.Recorder(), RuntimeEnvironment.getApplication());
        reader.setServerAddress(server.address());
        reader.setServerPort(server.port());
        reader.setKey("KEY-1");
        return reader;
    }

    @Test
    public void readsTheCardInChunksOf80AndAfterAShortReply() throws Exception {
        OTGCardReader reader = reader();
        IdCard card = Cards.zhang();
        // Vendor 2414 and product 1539, with permission granted.
        UsbHost.attach(new Reader("SR710B_00054321", card, null), 2414, 1539, true);
        assertTrue(reader.registerOTGCard());
        JSONObject read = new JSONObject(reader.readCard_Sync());
        assertEquals("张三", read.getString("name"));
        assertEquals("2015.07.17-2035.07.17", read.getString("period"));
        assertEquals(36, read.getString("Uuid").length());
        assertEquals("00054321", reader.getSerialNumber());

        // Set on the card that is already attached, so the second read meets one short reply and
        // must ask again.
        card.shortReplies = 1;
        assertTrue(reader.registerOTGCard());
        read = new JSONObject(reader.readCard_Sync());
        assertEquals("北京市海淀区中关村大街1号", read.getString("address"));
        for (int i = 0; i < 1024; i++) {
            assertEquals(Cards.photo()[i], (byte) read.getJSONArray("picwlt").getInt(i));
        }
    }

    @Test
    public void readsTheCardMergedFromTheOtherReader() throws Exception {
        OTGCardReader reader = reader();
        IdCard card = Cards.li();
        card.shortReplies = 1;
        // The other model, at vendor 4292 and product 35355, with the short reply already set for
        // the first read.
        UsbHost.attach(new Reader("ST-K200_00067890", card, null), 4292, 35355, true);
        assertTrue(reader.registerOTGCard());
        JSONObject read = new JSONObject(reader.readCard_Sync());
        assertEquals("李四", read.getString("name"));
        assertEquals("310115196512310026", read.getString("cardNo"));
        // The whole greeting is the letter O, the key and " 1".
        assertTrue(server.lastHello.equals("O KEY-1 1"));

        // a photo that cannot be decoded
        RuntimeEnvironment.getApplication().getFileStreamPath("image.bmp").mkdirs();
        assertTrue(reader.registerOTGCard());
        // The blocked image path makes the read return "5".
        assertEquals("5", reader.readCard_Sync());
    }

    @Test
    public void registersOnlyAKnownReaderOnceAllowed() throws Exception {
        OTGCardReader reader = reader();
        UsbHost.attach(new Reader("SR710B_00054321", null, null), 1234, 5678, true);
        // Unknown ids are refused.
        assertFalse(reader.registerOTGCard());
        UsbHost.attach(new Reader("SR710B_00054321", null, null), 2414, 1539, false);
        // Known ids without permission are refused, and a permission request for that device is
        // recorded.
        assertFalse(reader.registerOTGCard());
        assertEquals(2414, UsbHost.permissionRequests.get(0).getVendorId());
        UsbHost.attach(new Reader("SR710B_00054321", null, null), 2414, 1539, true);
        // The same ids with permission granted are accepted.
        assertTrue(reader.registerOTGCard());
    }

    @Test
    public void writesABlankSimCard() throws Exception {
        OTGCardReader reader = reader();
        SimCard sim = new SimCard("89860012345678901230");
        UsbHost.attach(new Reader("SR710B_00054321", null, sim), 2414, 1539, true);
        byte[] iccid = new byte[20];
        assertTrue(reader.registerOTGCard());
        assertEquals(0, reader.readSimICCID(iccid));
        assertEquals("89860012345678901230", new String(iccid));
        assertTrue(reader.registerOTGCard());
        assertTrue(reader.writeSimCard("460001234567890", "+8613800138000"));
        assertEquals("084906002143658709", Hex.string(sim.files.get("6F07")));
        assertTrue(reader.registerOTGCard());
        // The card was written above, so the ICCID read now returns 1.
        assertEquals(1, reader.readSimICCID(iccid));
        assertTrue(reader.registerOTGCard());
        assertEquals("9f0f", reader.TransmitCard("A0A40000023F00"));
        assertTrue(reader.SimInit());
    }
}
