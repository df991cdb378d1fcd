/*
 * Robolectric tests of the helper layer. They check how SocketDevice splits a TCP stream into
 * frames and writes to the socket, and how LogUtil filters by level and writes log files. They
 * also cover string preferences through ShareReferenceSaver and ToolUtil, and ToolUtil's shell
 * runner, including a run that floods standard error. Last, they check the Wi-Fi and mobile checks
 * against states set on the shadow ConnectivityManager.
 */
package cn.com.ralvivan.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import cn.com.ralvivan.sdkdefault.device.impl.PhotoDevice;
import cn.com.ralvivan.sdkdefault.device.impl.SocketDevice;
import cn.com.ralvivan.sdkdefault.helper.ToolUtil;
import cn.com.ralvivan.sdkdefault.mediator.impl.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Hex;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void socketDeviceDeliversWholeFramesAndSends() throws Exception {
        // Port 0 lets the system choose a free port, the backlog is 1, and binding is to loopback
        // only. The test then plays the peer at the other end of the device's connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketDevice device = new PhotoDevice();
            LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();
            // Each delivered frame is hex-encoded into a blocking queue. Every poll waits up to 5
            // s, so a frame that arrives after the write returns is still caught.
            device.register(data -> frames.add(Hex.string(data)));
            assertTrue(device.Connect("127.0.0.1", server.getLocalPort()));
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                out.write(Hex.bytes("012003000000AABBCC"));
                out.flush();
                assertEquals("012003000000AABBCC", frames.poll(5, TimeUnit.SECONDS));
                out.write(Hex.bytes("0000000004000000"));
                out.flush();
                // The pause makes the body land in a later read than its header. The next assert
                // expects both parts delivered once, as a single frame.
                Thread.sleep(200);
                out.write(Hex.bytes("11223344"));
                out.flush();
                assertEquals("000000000400000011223344", frames.poll(5, TimeUnit.SECONDS));
                // two frames in one read, then a frame of 32768 bytes
                out.write(Hex.bytes("012001000000DD" + "0000000002000000EEFF"));
                out.flush();
                assertEquals("012001000000DD", frames.poll(5, TimeUnit.SECONDS));
                assertEquals("0000000002000000EEFF", frames.poll(5, TimeUnit.SECONDS));
                // A 6-byte header followed by 32768 zero bytes. The frame must come through whole,
                // and not cut at a read buffer boundary.
                out.write(Hex.concat(Hex.bytes("012000800000"), new byte[32768]));
                out.flush();
                // The hex string has two characters per byte, so 65548 characters / 2 = 32774
                // bytes, which is 6 + 32768.
                assertEquals(6 + 32768, frames.poll(5, TimeUnit.SECONDS).length() / 2);

                // The two bytes must reach the peer in order, and the peer reads them back one at
                // a time.
                assertFalse(device.sendData(Hex.bytes("5566")));
                InputStream in = peer.getInputStream();
                assertEquals(0x55, in.read());
                assertEquals(0x66, in.read());
                // no data: the error frame FF FF is sent and reported
                assertTrue(device.sendData(null));
                assertEquals(0xFF, in.read());
            }
            device.close();
        }
        // The port is bound and then closed at once, so nothing listens on it. Connect on a fresh
        // SocketDevice must return false and not throw.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertFalse(new SocketDevice().Connect("127.0.0.1", closed.getLocalPort()));
    }

    @Test
    public void logLevelsAndTheLogFile() throws Exception {
        ShadowLog.clear();
        // At the default level, even an error line writes nothing to the log.
        LogUtil.e("T", "hidden");
        assertTrue(ShadowLog.getLogs().isEmpty());
        File dir = Files.createTempDirectory("log").toFile();
        // Level 1 lets both the verbose and the error call through, so two entries are expected.
        LogUtil.LEVEL = 1;
        LogUtil.setLogFilePath(dir.getAbsolutePath());
        // The file is read right after the calls, so the test expects both lines written by then
        // and in call order.
        LogUtil.setSyns(true);
        LogUtil.v("T", "first");
        LogUtil.e("T", "second");
        assertEquals(2, ShadowLog.getLogs().size());
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String log = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(log.contains("first") && log.contains("second") && log.indexOf("first") < log.indexOf("second"));

        // The default folder is external storage plus the package name with dots turned to
        // slashes; package a.b gives <external>/a/b. After startNewLog, exactly one file is
        // expected there.
        LogUtil.setDefaultFilePath(RuntimeEnvironment.getApplication());
        LogUtil.startNewLog();
        LogUtil.e("T", "third");
        File[] defaults = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getPackageName().replace('.', '/')).listFiles();
        assertEquals(1, defaults.length);
        assertTrue(new String(Files.readAllBytes(defaults[0].toPath()), "UTF-8").contains("third"));
    }

    @Test
    public void preferencesShellAndNetworkState() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A key that was never saved reads back as an empty string, not null. The same holds for
        // ToolUtil's config store below.
        assertEquals("", ShareReferenceSaver.getData(activity, "k"));
        ShareReferenceSaver.saveData(activity, "k", "v");
        assertEquals("v", ShareReferenceSaver.getData(activity, "k"));
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("", ToolUtil.getConfig(app, "c"));
        ToolUtil.saveConfig(app, "c", "1");
        assertEquals("1", ToolUtil.getConfig(app, "c"));

        // Output lines come first, then error lines, and each kept line ends in a newline. The
        // empty line from the bare echo does not appear.
        assertEquals("out\nerr\n", ToolUtil.execShellStr("echo out; echo; echo err >&2"));
        // much more standard error than a pipe holds, while standard output is still open
        String flood = Executors.newSingleThreadExecutor().submit(() -> ToolUtil.execShellStr(
                "head -c 200000 /dev/zero | tr '\\0' e >&2; echo out")).get(20, TimeUnit.SECONDS);
        assertEquals("out\n" + StringUtils.repeat('e', 200000) + "\n", flood);
        // A string of only a space counts as empty.
        assertTrue(ToolUtil.isStringEmpty(" "));
        assertFalse(ToolUtil.isStringEmpty("a"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as working only while its network info is CONNECTED. Null info for
        // either type must give false, not an exception.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(ToolUtil.isWifiWorking(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ToolUtil.isWifiWorking(app));
        // a Wi-Fi-only tablet has no mobile network
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(ToolUtil.is3GWorking(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(ToolUtil.isWifiWorking(app));
    }
}
