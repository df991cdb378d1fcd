package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.ralvivan.sdkdefault.helper.BinaryHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothHost;
import standin.CardServer;
import standin.Reader;
import standin.RealSleepSystemClock;
import standin.SimCard;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class BluetoothReaderTest {
    private CardServer server;

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    private BluetoothReader reader(String serial, CardServer.Trailer trailer, String key) throws Exception {
        server = new CardServer("KEY-1", trailer);
        BluetoothHost.attach(new Reader(serial, Cards.zhang(), new SimCard("89860012345678901230")));
        Application app = RuntimeEnvironment.getApplication();
        BluetoothReader reader = new BluetoothReader(new Cards.Recorder(), app);
        reader.setServerAddress(server.address());
        reader.setServerPort(server.port());
        reader.setKey(key);
        return reader;
    }

    @Test
    public void readsTheCardWithTheCheckCode() throws Exception {
        cn.com.ralvivan.sdkdefault.mediator.impl.LogUtil.LEVEL = 1; org.robolectric.shadows.ShadowLog.stream = System.out;
        BluetoothReader reader = reader("SR710B_00012345", CardServer.Trailer.CHECK_CODE, "KEY-1");
        assertTrue(reader.registerBlueCard(BluetoothHost.MAC));
        String json = reader.readCard_Sync(); System.out.println("HELLO " + server.lastHello + " " + json); JSONObject card = new JSONObject(json);
        System.out.println("HELLO " + server.lastHello);
        assertEquals("张三", card.getString("name"));
        assertEquals("男", card.getString("sex"));
        assertEquals("汉", card.getString("ethnicity"));
        assertEquals("1990 年 01 月 01 日", card.getString("birth"));
        assertEquals("110108199001011234", card.getString("cardNo"));
        assertEquals("2015.07.17-2035.07.17", card.getString("period"));
        assertEquals(BinaryHelper.toHexStringSpace(standin.Hex.bytes(Cards.UID)), card.getString("dn"));
        assertEquals(32, card.getString("checkcode").length());
        assertEquals(1024, card.getJSONArray("picwlt").length());
        assertTrue(card.getJSONArray("avatar").length() > 0);
        assertEquals("00012345", reader.getSerialNumber());
    }
}
