/*
 * Robolectric tests of NFCardReader. Each test gets a fresh CHECK_CODE CardServer, NFC switched on
 * and a started Activity to host foreground dispatch. Cards are handed over as intents from
 * NfcHost.present. The sync read returns JSON or an error code, while the plain read reports to
 * the caller's handler. The tests also count server greetings to check how often a failing read
 * reaches the server.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BluetoothHost;
import standin.CardServer;
import standin.IdCard;
import standin.NfcHost;
import standin.RealSleepSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepSystemClock.class, NfcHost.CardTagTechnology.class})
public class NFCardReaderTest {
    private CardServer server;
    private Activity activity;
    private NFCardReader reader;
    private final Cards.Recorder caller = new Cards.Recorder();

    @Before
    public void start() throws Exception {
        // Run before the reader is built, along with enabling NFC.
        BluetoothHost.preparePhone();
        NfcHost.enableNfc();
        server = new CardServer("KEY-1", CardServer.Trailer.CHECK_CODE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reader = new NFCardReader(caller, activity);
        reader.setServerAddress(server.address());
        reader.setServerPort(server.port());
        reader.setKey("KEY-1");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    @Test
    public void readsTheCardAndReportsItToTheCaller() throws Exception {
        assertTrue(reader.EnableSystemNFCMessage());
        // NfcHost.present wraps the card in an intent that carries the tag the reader talks to.
        JSONObject card = new JSONObject(reader.readCardWithIntent_Sync(NfcHost.present(Cards.li())));
        assertEquals("李四", card.getString("name"));
        assertEquals("2010.01.01-长期", card.getString("period"));
        // The eight UID bytes as hex pairs, each followed by a space, including the last.
        assertEquals("01 02 03 04 05 06 07 08 ", card.getString("dn"));
        assertEquals(32, card.getString("checkcode").length());
        // NFC greetings start with "N" and then the key.
        assertTrue(server.lastHello.startsWith("N KEY-1"));

        caller.whats.clear();
        reader.readCardWithIntent(NfcHost.present(Cards.zhang()));
        // Checked right after the call returns: 30000003 must not have arrived yet, so the read
        // goes on after readCardWithIntent returns.
        assertFalse(caller.whats.contains(30000003));
        boolean delivered = false;
        // Stops at the first 30000003, or when 10 s pass with no message.
        for (Integer what; !delivered && (what = caller.whats.poll(10, TimeUnit.SECONDS)) != null; ) {
            delivered = what == 30000003;
        }
        assertTrue(delivered);
    }

    @Test
    public void aShortReplyIsAskedForAgainAndAWrongKeyEndsInACardError() throws Exception {
        reader.EnableSystemNFCMessage();
        IdCard card = Cards.zhang();
        // The card gives one short reply. The reader must ask again and still get all 1024 photo
        // bytes, checked one by one below.
        card.shortReplies = 1;
        String json = reader.readCardWithIntent_Sync(NfcHost.present(card));
        JSONObject read = new JSONObject(json);
        assertEquals("张三", read.getString("name"));
        for (int i = 0; i < 1024; i++) {
            assertEquals(Cards.photo()[i], (byte) read.getJSONArray("picwlt").getInt(i));
        }
        reader.setKey("WRONG");
        for (int round = 1; round <= 2; round++) {
            assertEquals("2", reader.readCardWithIntent_Sync(NfcHost.present(Cards.zhang())));
            // The good read above made one greeting, so hellos minus 1 counts only wrong-key
            // greetings. Each failed read adds 3, giving 3 after round 1 and 6 after round 2.
            assertEquals(3 * round, server.hellos - 1);
        }
        // a photo that cannot be decoded
        reader.setKey("KEY-1");
        activity.getFileStreamPath("image.bmp").mkdirs();
        // The blocked image path turns the whole read into error "5", not JSON.
        assertEquals("5", reader.readCardWithIntent_Sync(NfcHost.present(Cards.zhang())));
    }

    @Test
    public void foregroundDispatchAndTheNfcActions() {
        assertTrue(reader.EnableSystemNFCMessage());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Enabling and disabling foreground dispatch must both name this activity on the adapter.
        assertEquals(activity, shadowOf(adapter).getEnabledActivity());
        reader.DisableSystemNFCMessage();
        assertEquals(activity, shadowOf(adapter).getDisabledActivity());
        // Only the NDEF, tech and tag discovery actions count as NFC.
        assertTrue(reader.isNFC(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
        assertTrue(reader.isNFC(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)));
        assertTrue(reader.isNFC(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
        assertFalse(reader.isNFC(new Intent(Intent.ACTION_VIEW)));
    }
}
