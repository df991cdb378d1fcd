/*
 * Robolectric tests of SerialPortReader. The SIM card sits in the static SerialPort.module and
 * must be set before the reader is used. Open is called before each operation, and the tests
 * expect a write to fail when the card refuses a select or answers with an empty frame. The static
 * absent flag makes Open fail and is cleared again afterwards, since it is shared state.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android_serialport_api.SerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Hex;
import standin.SimCard;

@RunWith(RobolectricTestRunner.class)
public class SerialPortReaderTest {
    @Test
    public void writesABlankCardThenSeesItWritten() {
        SimCard sim = new SimCard("89860098765432101234");
        // Static, so whatever card the last test set stays for the next one unless replaced.
        SerialPort.module.simCard = sim;
        SerialPortReader reader = new SerialPortReader(new Cards.Recorder(), RuntimeEnvironment.getApplication());
        byte[] iccid = new byte[20];
        assertTrue(reader.Open("/dev/ttyHSL1"));
        assertEquals(0, reader.readSimICCID(iccid));
        assertEquals("89860098765432101234", new String(iccid));

        reader.Open("/dev/ttyHSL1");
        assertTrue(reader.writeSimCard("460001234567890", "+8613800138000"));
        assertEquals("084906002143658709", Hex.string(sim.files.get("6F07")));
        // Hex characters 50 to 68 are bytes 25 to 33 of file 6F42.
        assertEquals("0891683108108300F0", Hex.string(sim.files.get("6F42")).substring(50, 68));

        reader.Open("/dev/ttyHSL1");
        assertEquals(1, reader.readSimICCID(iccid));
        reader.Close();
    }

    @Test
    public void aCardThatRefusesASelectIsNotWritten() {
        SimCard sim = new SimCard("89860098765432101234");
        // Without file 6F42 the card refuses the select, and the write must report false.
        sim.files.remove("6F42");
        SerialPort.module.simCard = sim;
        SerialPortReader reader = new SerialPortReader(new Cards.Recorder(), RuntimeEnvironment.getApplication());
        reader.Open("/dev/ttyHSL1");
        assertFalse(reader.writeSimCard("460001234567890", "+8613800138000"));

        // a card that answers with an empty frame, and a port that is not there
        SerialPort.module.simCard = new SimCard("89860098765432101234") {
            @Override
            public byte[] transmit(byte[] apdu) {
                // Every APDU gets a zero-length reply.
                return new byte[0];
            }
        };
        reader.Open("/dev/ttyHSL1");
        assertFalse(reader.writeSimCard("460001234567890", "+8613800138000"));
        SerialPort.absent = true;
        assertFalse(reader.Open("/dev/ttyHSL1"));
        // Reset so later tests find the port again.
        SerialPort.absent = false;
    }
}
