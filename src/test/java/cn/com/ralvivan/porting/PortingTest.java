/*
 * Plain JUnit tests that run real host shell commands through CommunicateShell, and that drive
 * SystemPropOper and SystemOper on a host that lacks the Android tools. The SystemOper calls and
 * setSysProp are only checked to return without throwing.
 */
package cn.com.ralvivan.porting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PortingTest {
    @Test
    public void shellOutputIsStandardOutputThenStandardError() {
        List<String> lines = CommunicateShell.postShellComm("echo out1; echo err >&2; echo out2");
        // Lines come without newlines: every standard output line first, then standard error.
        assertEquals(List.of("out1", "out2", "err"), lines);
    }

    /**
     * 200000 bytes of standard error with no newline come back as one line, placed after "out".
     * The 20 s timeout fails a stalled run instead of hanging.
     */
    @Test(timeout = 20000)
    public void muchStandardErrorDoesNotBlockTheCommand() {
        List<String> lines = CommunicateShell.postShellComm("head -c 200000 /dev/zero | tr '\\0' e >&2; echo out");
        assertEquals(List.of("out", "e".repeat(200000)), lines);
    }

    @Test
    public void portingCommandsRunThroughTheShell() {
        // this host has no getprop: its first output line is the shell's error about it
        assertTrue(SystemPropOper.getValueFromSysProp("ro.product.name").contains("getprop"));
        // A null key returns null.
        assertNull(SystemPropOper.getValueFromSysProp(null));
        SystemOper oper = SystemOper.getInstance();
        oper.ethoUp();
        oper.delEth0Gateway();
        oper.meterPoweron();
        oper.meterPoweroff();
        oper.Equidepaon();
        oper.Equidepaoff();
        SystemPropOper.setSysProp("a.b", null);
    }
}
