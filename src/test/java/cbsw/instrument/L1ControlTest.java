/*
 * Drives the panel that L1Control builds into a shared menu bar, using its buttons, cell arrays,
 * menus and poll listener. The results are checked through a separate JniL1 that sees the same
 * board and through the preferences. Before each test the whole cbsw preferences subtree is
 * removed and the board's id is set to 0. The panel is built only when a test calls panel(), so
 * preferences can be seeded before the constructor reads them. After each test the timer is
 * stopped so polling does not outlive it.
 */
package cbsw.instrument;

import static cbsw.instrument.Gui.*;
import static org.junit.Assert.*;

import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The L1 window's panel, as JL1 makes it, against the board stand-in (serial 1). */
public class L1ControlTest {

    /**
     * root holds panel-wide values such as the chosen serial; prefs holds the settings for the
     * board with serial 1.
     */
    Preferences root, prefs;
    JMenuBar menuBar = new JMenuBar();
    L1Control panel;
    JniL1 l1;

    @Before
    public void newBoardAndPreferences() throws Exception {
        Preferences.userRoot().node("cbsw").removeNode();
        root = Preferences.userNodeForPackage(L1Control.class).node("L1Control");
        prefs = root.node("1");
        // Settings the panel writes to the board are read back through this object, and settings
        // made through it show up in the panel's polls.
        l1 = new JniL1();
        l1.closeUSB();
        // Id 0 differs from the 1 that opening serial 1 is expected to write.
        l1.setL1Id(0);
    }

    @After
    public void stopPolling() {
        if (panel != null) panel.timer.stop();
    }

    L1Control panel() {
        panel = new L1Control(menuBar);
        return panel;
    }

    JMenu controls(int submenu) {
        // Submenu 0 of the bar's second menu holds the ingress items and submenu 1 the L0 emulator
        // items.
        return (JMenu) menuBar.getMenu(1).getItem(submenu);
    }

    int eventCount() {
        // Three TTC bytes form the count, with 28 high, 27 middle and 26 low; bytes 0, 0 and 4
        // give 4.
        return l1.readTTC(28) << 16 | l1.readTTC(27) << 8 | l1.readTTC(26);
    }

    @Test
    public void serialBoxListsFoundBoardsAndRememberedSerialAndStoresChoice() {
        // The remembered serial 5 has no board but is still listed after the found board 1, and it
        // stays selected.
        root.putInt("L1Control.deviceSerial", 5);
        JComboBox box = find(panel(), JComboBox.class, null);
        assertEquals(2, box.getItemCount());
        assertEquals("1", box.getItemAt(0));
        assertEquals("5", box.getSelectedItem());
        // Choosing a serial stores it right away, before any open.
        box.setSelectedItem("1");
        assertEquals(1, root.getInt("L1Control.deviceSerial", 0));
        press(panel, "Open L1");
        assertEquals(1, prefs.getInt("L1MepControl.l1_id", 0));
    }

    @Test
    public void openSetsUpNewBoardFromPreferencesThenCopiesSetUpBoardIntoThem() {
        // These values are seeded before the panel exists; on the first open the board takes them
        // from preferences.
        prefs.putInt("L1NetControl.ip_ttl", 99);
        prefs.putBoolean("L1TfcControl.throttle_a_enable", false);
        prefs.putInt("L1PulserControl.burstCount", 3);
        panel();
        press(panel, "Open L1");
        assertTrue(panel.timer.isRunning());
        assertEquals(99, l1.getIpTtl());
        assertFalse(l1.getThrottleAEnable());
        assertFalse(l1.getInvertedThrottleAPolarity());
        assertEquals(3, l1.getPulserBurstCount());
        assertEquals(1, l1.getL1Id());
        assertEquals(1, prefs.getInt("L1MepControl.l1_id", 0));

        press(panel, "Close L1");
        assertFalse(panel.timer.isRunning());
        // These values change while the panel is closed; the second open keeps the board's values
        // and writes them back over these.
        prefs.putInt("L1NetControl.ip_ttl", 5);
        prefs.putInt("L1PulserControl.burstCount", 8);
        press(panel, "Open L1");
        assertNotNull(find(panel, JButton.class, "Close L1"));
        assertEquals(99, prefs.getInt("L1NetControl.ip_ttl", 0));
        assertEquals(3, prefs.getInt("L1PulserControl.burstCount", 0));
        assertEquals(99, l1.getIpTtl());
    }

    @Test
    public void openOfSerialWithNoBoardLeavesPanelClosed() {
        // No board has serial 7, so the button keeps its Open label and no polling starts.
        find(panel(), JComboBox.class, null).setSelectedItem("7");
        press(panel, "Open L1");
        assertNotNull(find(panel, JButton.class, "Open L1"));
        assertFalse(panel.l1Open);
        assertFalse(panel.timer.isRunning());
    }

    @Test
    public void pollingShowsStatusFibresControlsCountersAndTtcCounters() {
        press(panel(), "Open L1");
        // Board state is set only after the timer is stopped, so the single tick below sees all of
        // it.
        panel.timer.stop();
        l1.setChannelZS(0, 4, true);
        l1.setChannelZS(0, 3, false);
        l1.setEmulatorGo(0, 6, true);
        l1.setPulserBurstCount(2);
        l1.setPulserPulseCount(3);
        // A burst of 2 with 3 pulses gives 6 events, which the TTCrx event counter shows after the
        // poll.
        l1.triggerPulser();
        // Set by hand so that the poll must clear it.
        panel.inSync.setCellOn(0, 0);
        // Blanked so that the poll must rewrite the text.
        panel.countersPB[0].setString("");
        tick(panel.timer);

        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 0}, state(panel.generalStatusCA, 1, 6)[0]);
        assertEquals(0, state(panel.inSync, 4, 12)[0][0]);
        int[][] flags = state(panel.inFlags, 4, 12);
        assertArrayEquals(new int[] {0, 1, 0, 1},
                          new int[] {flags[0][0], flags[1][0], flags[2][0], flags[3][0]});
        // In inControlsCA the x index is the flag and the y index is the channel; column 2 is
        // zero-suppression, so channel 4 is on and channel 3 is off.
        assertEquals(1, state(panel.inControlsCA, 4, 12)[2][4]);
        assertEquals(0, state(panel.inControlsCA, 4, 12)[2][3]);
        // In emulControlsCA column 0 is event generation, column 1 ALICE mode and column 2
        // inhibit.
        assertEquals(1, state(panel.emulControlsCA, 3, 12)[0][6]);
        String[] names = {"L0 mux:0", "L0 mux TFC:0", "MEP FIFO:0", "TFC FIFO:0", "E100 Rx:0", "E100 Tx:0"};
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], panel.countersPB[i].getString());
            // All six counter bars share one parent container.
            assertSame(panel.countersPB[1].getParent(), panel.countersPB[i].getParent());
        }
        // Text fields are found by their tool tips.
        assertEquals("0", find(panel, JTextField.class, "TTCrx bunch counter").getText());
        assertEquals("6", find(panel, JTextField.class, "TTCrx event counter").getText());
    }

    @Test
    public void buttonsResetEnableDisableAndPulse() {
        panel();
        l1.setPulserBurstCount(2);
        l1.setPulserPulseCount(2);
        // 2 bursts of 2 pulses give an event count of 4.
        press(panel, "Pulse");
        assertEquals(4, eventCount());
        press(panel, "Reset");
        assertEquals(0, eventCount());
        press(panel, "L1 reset");

        // Enable writes 0xa1 to TTC register 3 and also turns on the TFC decoder and GbE polling.
        press(panel, "Enable");
        assertEquals(0xa1, l1.readTTC(3));
        assertTrue(l1.getTfcDecoderEnable());
        assertTrue(l1.getGbePollEnable());
        press(panel, "Disable");
        assertFalse(l1.getTfcDecoderEnable());
        assertFalse(l1.getGbePollEnable());
    }

    @Test
    public void clickingControlCellsSetsThatFibre() {
        panel();
        // Cells are 10 pixels square; columns 0 to 3 in row 3 set ALICE mode, inhibit, ZS and
        // suppress-empty for channel 3 only.
        click(panel.inControlsCA, 0, 3, 10);
        click(panel.inControlsCA, 1, 3, 10);
        click(panel.inControlsCA, 2, 3, 10);
        click(panel.inControlsCA, 3, 3, 10);
        assertTrue(l1.getChannelAliceMode(0, 3) && l1.getChannelInhibit(0, 3)
                   && l1.getChannelZS(0, 3) && l1.getChannelSuppressEmpty(0, 3));
        assertFalse(l1.getChannelAliceMode(0, 2));
        // A second click toggles only that flag back off.
        click(panel.inControlsCA, 0, 3, 10);
        assertFalse(l1.getChannelAliceMode(0, 3));
        assertTrue(l1.getChannelInhibit(0, 3));

        click(panel.emulControlsCA, 0, 5, 10);
        assertTrue(l1.getEmulatorGo(0, 5));
        click(panel.emulControlsCA, 1, 5, 10);
        assertTrue(l1.getEmulatorAliceMode(0, 5));
        click(panel.emulControlsCA, 2, 5, 10);
        assertTrue(l1.getEmulatorInhibit(0, 5));
        assertFalse(l1.getEmulatorGo(0, 4));
    }

    @Test
    public void allIngressMenu() {
        panel();
        JMenu ingress = controls(0);
        // Each menu item acts on all 12 channels; checking channel 11 after a set and channel 0
        // after a clear covers both ends.
        choose(ingress, "Disable");
        assertTrue(l1.getChannelInhibit(0, 11));
        choose(ingress, "Enable");
        assertFalse(l1.getChannelInhibit(0, 0));
        choose(ingress, "Enable zero-suppression");
        assertTrue(l1.getChannelZS(0, 11));
        choose(ingress, "Disable zero-suppression");
        assertFalse(l1.getChannelZS(0, 0));
        // ALICE mode also sets the board-wide ALICE mode, and LHCb mode clears it.
        choose(ingress, "ALICE mode");
        assertTrue(l1.getAliceMode() && l1.getChannelAliceMode(0, 11));
        choose(ingress, "LHCb mode");
        assertFalse(l1.getAliceMode() || l1.getChannelAliceMode(0, 0));
        choose(ingress, "Suppress empty HPDs");
        assertTrue(l1.getChannelSuppressEmpty(0, 11));
        choose(ingress, "Keep empty HPDs");
        assertFalse(l1.getChannelSuppressEmpty(0, 0));
    }

    @Test
    public void l0EmulatorMenu() {
        panel();
        JMenu emulator = controls(1);
        choose(emulator, "Disable");
        assertTrue(l1.getEmulatorInhibit(0, 11));
        // The menu action also updates the inhibit column of the emulator cells.
        assertEquals(1, state(panel.emulControlsCA, 3, 12)[2][11]);
        choose(emulator, "Enable");
        assertFalse(l1.getEmulatorInhibit(0, 0));
        choose(emulator, "Enable event generation");
        assertTrue(l1.getEmulatorGo(0, 11));
        choose(emulator, "Disable event generation");
        assertFalse(l1.getEmulatorGo(0, 0));
        choose(emulator, "ALICE mode");
        assertTrue(l1.getEmulatorAliceMode(0, 11));
        choose(emulator, "LHCb mode");
        assertFalse(l1.getEmulatorAliceMode(0, 0));
        assertEquals(0, state(panel.emulControlsCA, 3, 12)[1][0]);
        // Poison toggles, so a second choice turns it off.
        choose(emulator, "Poison");
        assertTrue(l1.getPoison());
        choose(emulator, "Poison");
        assertFalse(l1.getPoison());
    }
}
