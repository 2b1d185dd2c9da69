/*
 * Builds the Network, TFC and Pulser setup panels directly on a JniL1 and the preferences node for
 * serial 1. Each panel's Apply parses its text fields into board registers and preferences. View
 * registers refills the fields from the board, and View preferences refills them from the node.
 * Before each test the cbsw preferences subtree is removed, so stored values come only from Apply
 * or from a test's own puts.
 */
package cbsw.instrument;

import static cbsw.instrument.Gui.*;
import static org.junit.Assert.*;

import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;

/** The Network, TFC and Pulser windows of the Setup menu, as L1Control makes them. */
public class L1SetupTest {

    JniL1 l1 = new JniL1();
    Preferences prefs;

    @Before
    public void freshPreferences() throws Exception {
        Preferences.userRoot().node("cbsw").removeNode();
        // The same node that L1Control uses for serial 1.
        prefs = Preferences.userNodeForPackage(L1Control.class).node("L1Control/1");
    }

    @Test
    public void networkApplyParsesHexAndDecimalFieldsAndViewsReadThemBack() {
        L1NetControl net = new L1NetControl(l1, prefs);
        // MAC, protocol and fragment size fields are hex ("1f" is 0x1f, "0800" is 0x800); the IP
        // destination and GbE port are decimal (17, 10).
        net.macSourceTF[0].setText("1f");
        net.macDestinationTF[5].setText("A0");
        net.ipDestinationTF[0].setText("17");
        net.ipProtocolTF.setText("11");
        net.fragmentSizeTF.setText("0800");
        net.gbePortTF.setText("10");
        press(net, "Apply");
        assertEquals(10, l1.getGbePort());
        int[] mac = new int[6];
        l1.getSourceMacAddress(mac);
        assertEquals(0x1f, mac[0]);
        assertEquals(0x11, l1.getIpProtocol());
        assertEquals(0x800, l1.getMaximumFragmentSize());
        assertEquals(17, prefs.getInt("L1NetControl.ip_destination0", 0));

        // Fields are zeroed so View registers must refill them; hex bytes come back as two
        // uppercase digits and the fragment size as four digits.
        net.macSourceTF[0].setText("00");
        net.macDestinationTF[5].setText("00");
        net.ipDestinationTF[0].setText("0");
        net.ipProtocolTF.setText("00");
        press(net, "View registers");
        assertEquals("1F", net.macSourceTF[0].getText());
        assertEquals("A0", net.macDestinationTF[5].getText());
        assertEquals("17", net.ipDestinationTF[0].getText());
        assertEquals("11", net.ipProtocolTF.getText());
        assertEquals("0800", net.fragmentSizeTF.getText());

        // Stored directly; View preferences shows 0x20 as "20" and restores the destination 17
        // that Apply stored.
        prefs.putInt("L1NetControl.ip_ttl", 0x20);
        press(net, "View preferences");
        assertEquals("20", net.ipTtlTF.getText());
        assertEquals("17", net.ipDestinationTF[0].getText());
    }

    @Test
    public void tfcCommandsSendTheirShortBroadcasts() {
        L1TfcControl tfc = new L1TfcControl(l1, prefs);
        // TFC Reset broadcasts 0x44 at first and 0x43 after the three reset buttons are pressed.
        press(tfc, "TFC Reset");
        assertEquals(0x44, l1.getTfcBShort());
        press(tfc, "EvId reset");
        press(tfc, "BxId reset");
        press(tfc, "FE reset");
        press(tfc, "TFC Reset");
        assertEquals(0x43, l1.getTfcBShort());
        press(tfc, "ROT");
        assertEquals(0x80, l1.getTfcBShort());
        press(tfc, "Calibration Pulse");
        assertEquals(0x10, l1.getTfcBShort());
        press(tfc, "Fibre test");
        assertEquals(0x14, l1.getTfcBShort());
    }

    @Test
    public void sendDestinationBroadcastsL0IdAndMepDestination() {
        L1TfcControl tfc = new L1TfcControl(l1, prefs);
        // With empty preferences, Send Destination broadcasts 0x8010.
        press(tfc, "Send Destination");
        assertEquals(0x8010, l1.getTfcBLong());
        tfc.mepDestinationHighTF.setText("2");
        tfc.mepDestinationLowTF.setText("67");
        tfc.l0IDTF.setText("1");
        press(tfc, "Apply");
        press(tfc, "Send Destination");
        // The expected word works out to 0x8000 | 0x1000 | 0x20 | 0x4 | 0x2 = 0x9026.
        assertEquals(0x8000 | 0x1000 | 2 << 4 | 0x40 >> 4 | 2, l1.getTfcBLong());
    }

    @Test
    public void tfcApplyAndViews() {
        L1TfcControl tfc = new L1TfcControl(l1, prefs);
        // Latency and partition id are hex; unchecking mepNoTfcCB turns on MEP TFC control on the
        // board.
        tfc.latencyTF.setText("2a");
        tfc.partitionIdTF.setText("00000c0d");
        tfc.mepNoTfcCB.setSelected(false);
        press(tfc, "Apply");
        assertEquals(0x2a, l1.getLatencyCompensation());
        assertEquals(0xc0d, l1.getPartitionId());
        assertTrue(l1.getMepTfcControl());
        assertEquals(0x2a, prefs.getInt("L1TfcControl.latency", 0));

        tfc.latencyTF.setText("");
        tfc.mepNoTfcCB.setSelected(true);
        press(tfc, "View registers");
        // View registers shows the latency in lowercase hex, and View preferences pads it to two
        // digits, as in "07".
        assertEquals("2a", tfc.latencyTF.getText());
        assertFalse(tfc.mepNoTfcCB.isSelected());
        prefs.putInt("L1TfcControl.latency", 7);
        press(tfc, "View preferences");
        assertEquals("07", tfc.latencyTF.getText());
    }

    @Test
    public void pulserApplyAndViews() {
        L1PulserControl pulser = new L1PulserControl(l1, prefs);
        pulser.burstCountTF.setText("4");
        pulser.pulseIntervalTF.setText("7");
        // External turns the external trigger on here, and pressing it again below turns it off so
        // that View registers must restore it.
        press(pulser, "External");
        press(pulser, "Apply");
        assertEquals(4, l1.getPulserBurstCount());
        assertEquals(7, l1.getPulserPulseInterval());
        assertTrue(l1.getPulserExternalTriggerEnable());
        assertEquals(4, prefs.getInt("L1PulserControl.burstCount", 0));

        // The burst count is decimal and is blanked so that each view must refill it.
        pulser.burstCountTF.setText("");
        press(pulser, "External");
        press(pulser, "View registers");
        assertEquals("4", pulser.burstCountTF.getText());
        assertTrue(pulser.pulseTriggerEnableCB.isSelected());
        prefs.putInt("L1PulserControl.burstCount", 9);
        press(pulser, "View preferences");
        assertEquals("9", pulser.burstCountTF.getText());
    }
}
