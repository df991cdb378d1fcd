/*
 * Robolectric tests of SdkLoader's update path. Building a BluetoothReader pointed at an
 * UpdateServer triggers a version check. When the offered version is newer and not stored whole,
 * the zip is fetched, unpacked to StIDCard/1/<version> and recorded under SOFTJARVER. On the next
 * start the class named in the list file "a" is loaded from "a.jar", older version folders are
 * deleted and native libraries can load from "so". Without a usable stored version, each reader
 * interface maps to its default class.
 */
package cn.com.ralvivan.sdkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.com.ralvivan.mediator.BluetoothReader;
import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.mediator.ISerialPortReader;
import cn.com.ralvivan.mediator.SerialPortReader;
import cn.com.ralvivan.sdkdefault.mediator.BCardRead;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import cn.com.ralvivan.sdkdefault.mediator.SPCardRead;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.JarDexClassLoader;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JarDexClassLoader.class)
public class SdkUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fresh SdkLoader state, as an app restart gives. */
    @Before
    public void restart() {
        // Resets every static the loader keeps: the singleton, the three path fields, the download
        // flag and the current-path property. Without this, one test would see the state left by
        // another.
        ReflectionHelpers.setStaticField(SdkLoader.class, "singlton", ReflectionHelpers.callConstructor(SdkLoader.class));
        for (String field : new String[] {"sdkPathFile_Root", "sdkPathFile_Root_Downloading", "sdkPathFile_Root_Downloaded"}) {
            ReflectionHelpers.setStaticField(SdkLoader.class, field, null);
        }
        ReflectionHelpers.<AtomicBoolean>getStaticField(SdkLoader.class, "syncDownload_downloaded").set(false);
        System.clearProperty("idcard.sdk.current.fullpath");
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Builds the zip. "a" lists one class name per line, "a.jar" holds UpdatedSerialReader's class
     * file, and "so/librelay.so" is read from target/native, so that file must exist before the
     * test runs.
     */
    private static byte[] sdkZip() throws Exception {
        String name = UpdatedSerialReader.class.getName();
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            // The entry name is the class name with dots as slashes, plus ".class".
            put(out, name.replace('.', '/') + ".class",
                    UpdatedSerialReader.class.getResourceAsStream("UpdatedSerialReader.class").readAllBytes());
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            put(out, "a", (name + "\n").getBytes("US-ASCII"));
            put(out, "a.jar", jar.toByteArray());
            put(out, "so/librelay.so", Files.readAllBytes(Paths.get("target/native/libotgnetcomm.so")));
        }
        return zip.toByteArray();
    }

    private File stored(String version) {
        // For example, version "7" maps to <StIDCard app dir>/1/7.
        return new File(app.getDir("StIDCard", Context.MODE_PRIVATE), "1/" + version);
    }

    private String storedVersion() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("SOFTJARVER", "");
    }

    private void askForUpdate(int port) throws Exception {
        BluetoothReader reader = new BluetoothReader(new Handler(Looper.getMainLooper()), app);
        reader.setServerAddress("127.0.0.1");
        reader.setServerPort(port);
        // Polls every 50 ms for up to 5 s (100 tries) until the version is recorded. It then waits
        // 300 ms more. With no update the full 5 s runs out.
        for (int i = 0; i < 100 && storedVersion().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    @Test
    public void fetchesANewerImplementationAndLoadsItOnTheNextStart() throws Exception {
        try (UpdateServer server = new UpdateServer("7", sdkZip())) {
            askForUpdate(server.readerPort());
        }
        // The version is recorded and its jar unpacked, both checked after the server has been
        // closed.
        assertEquals("7", storedVersion());
        assertTrue(new File(stored("7"), "a.jar").isFile());
        // An older version 6, with empty files, that the next start must delete.
        assertTrue(stored("6").mkdirs());
        Files.write(new File(stored("6"), "a").toPath(), new byte[0]);
        Files.write(new File(stored("6"), "a.jar").toPath(), new byte[0]);

        restart();
        SerialPortReader reader = new SerialPortReader(new Handler(Looper.getMainLooper()), app);
        // Open goes to the loaded UpdatedSerialReader, which records the path it was given.
        assertTrue(reader.Open("/dev/ttyS3"));
        assertEquals("/dev/ttyS3", UpdatedSerialReader.opened);
        assertFalse(stored("6").exists());
        assertEquals(UpdatedSerialReader.class.getName(),
                SdkLoader.getInstance().loadClassOf(app, ISerialPortReader.class).getName());
        // Only a library that is present in the stored "so" folder loads, so "relay" matches
        // librelay.so and "missing" does not.
        assertFalse(SdkLoader.getInstance().loadSoAs("so", "missing"));
        assertTrue(SdkLoader.getInstance().loadSoAs("so", "relay"));
    }

    @Test
    public void theDefaultsWithNothingStoredAndNoFetchWithoutANewerVersion() throws Exception {
        try (UpdateServer server = new UpdateServer("3", sdkZip())) {
            // version 3 stored whole: its list names the default classes
            assertTrue(stored("3").mkdirs());
            Files.write(new File(stored("3"), "a").toPath(), String.join("\n", NCardRead.class.getName(),
                    OCardRead.class.getName(), BCardRead.class.getName(), SPCardRead.class.getName()).getBytes("US-ASCII"));
            Files.write(new File(stored("3"), "a.jar").toPath(), new byte[0]);
            askForUpdate(server.readerPort());
            assertEquals(0, server.zipRequests.get());
        }
        assertEquals("", storedVersion());
        restart();
        // Closed before use, so the check fails and nothing is recorded.
        UpdateServer gone = new UpdateServer("9", new byte[0]);
        gone.close();
        askForUpdate(gone.readerPort());
        assertEquals("", storedVersion());

        restart();
        SdkLoader loader = SdkLoader.getInstance();
        // Each interface maps to its default implementation, and no native library can be loaded.
        assertEquals(NCardRead.class, loader.loadClassOf(app, INFCardReader.class));
        assertEquals(OCardRead.class, loader.loadClassOf(app, IOTGCardReader.class));
        assertEquals(BCardRead.class, loader.loadClassOf(app, IBluetoothReader.class));
        assertEquals(SPCardRead.class, loader.loadClassOf(app, ISerialPortReader.class));
        assertFalse(loader.loadSoAs("so", "relay"));
    }
}
