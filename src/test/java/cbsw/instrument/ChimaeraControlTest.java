/*
 * Drives a ChimaeraControl panel through its own buttons, cells and polling listener, then checks
 * the panel fields and the flush output file. Before any test runs, a buffer of little-endian
 * words is written to the file the device reads when it is opened. Before each test the data and
 * lock files are deleted, a panel is built and opened, and its timer is stopped so that a poll
 * happens only when a test calls tick. Flush output is read back as little-endian words.
 */
package cbsw.instrument;

import static cbsw.instrument.Gui.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Chimaera panel, as JChimaera makes it, against the device stand-in (index 0). */
public class ChimaeraControlTest {

    /**
     * Count of 32-bit words in the buffer; the status and flush tests expect exactly this count
     * back.
     */
    static final int WORDS = 20;
    /**
     * Flush writes here, and whether it also writes the header and buffer depends on whether the
     * lock file exists beforehand.
     */
    File data = new File("y:\\pix.dat");
    File lock = new File("y:\\pix.lck");
    ChimaeraControl panel;

    /** The buffer that the stand-in reads at open from the file named by CBUSB_STUB_DATA. */
    @BeforeClass
    public static void bufferWords() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(4 * WORDS).order(ByteOrder.LITTLE_ENDIAN);
        // Word i is 0xa0b0c000 + i, so word 5 is 0xa0b0c005, which lets the flush test check both
        // the contents and the order.
        for (int i = 0; i < WORDS; i++) b.putInt(0xa0b0c000 + i);
        Files.write(new File(System.getenv("CBUSB_STUB_DATA")).toPath(), b.array());
    }

    @Before
    public void openPanel() {
        // Both files are removed so each test starts with no lock file and no earlier output.
        data.delete();
        lock.delete();
        panel = new ChimaeraControl(null, null);
        press(panel, "Open Chimaera");
        assertTrue(panel.chimaeraOpen);
        // With the timer stopped, results depend only on explicit tick calls.
        panel.timer.stop();
    }

    @After
    public void stopPolling() {
        panel.timer.stop();
    }

    @Test
    public void openCloseAndAnIndexWithNoDevice() {
        // Opening again on an already open panel starts the timer again.
        press(panel, "Open Chimaera");
        assertTrue(panel.timer.isRunning());
        press(panel, "Close");
        assertFalse(panel.chimaeraOpen);
        assertFalse(panel.timer.isRunning());
        // The only combo box is the device index; index 2 has no device, so the open fails.
        find(panel, JComboBox.class, null).setSelectedItem("2");
        press(panel, "Open Chimaera");
        assertFalse(panel.chimaeraOpen);
    }

    @Test
    public void outputRowPacksIntoPioBytesAndInputsShowInFirstRow() {
        // Row 1 is the output row; cell 5 is clicked twice and ends off. Bit n goes to byte n/8,
        // bit n%8, so cell 9 gives 0x02 in byte 1 and cell 19 gives 0x08 in byte 2.
        click(panel.portIO, 0, 1, 20);
        click(panel.portIO, 9, 1, 20);
        click(panel.portIO, 19, 1, 20);
        click(panel.portIO, 5, 1, 20);
        click(panel.portIO, 5, 1, 20);
        assertArrayEquals(new byte[] {0x01, 0x02, 0x08}, panel.PIOOut);
        // After one poll, input row 0 shows exactly the cells set in the output row.
        tick(panel.timer);
        int[][] cells = state(panel.portIO, 20, 2);
        for (int i = 0; i < 20; i++)
            assertEquals("input " + i, i == 0 || i == 9 || i == 19 ? 1 : 0, cells[i][0]);
    }

    @Test
    public void statusShowsCountersAndErrors() {
        // Set by hand so that the poll, which rewrites the error cells from the device, is seen to
        // clear it.
        panel.rxErrorCells.setCellOn(1, 0);
        tick(panel.timer);
        // The buffer count equals the number of words written in bufferWords, and the bar's value
        // matches its text.
        assertEquals("Buffer count:" + WORDS, panel.countersPB[0].getString());
        assertEquals(WORDS, panel.countersPB[0].getValue());
        assertEquals("Event trip count:0", panel.countersPB[1].getString());
        assertEquals("Parity errors [3]:0", panel.parityErrorsPB[3].getString());
        assertEquals(Color.green, panel.parityErrorsPB[3].getBackground());
        assertEquals(0, state(panel.rxErrorCells, 4, 1)[1][0]);
    }

    @Test
    public void rxConfigurationCellsSendTheFourMasks() {
        // Clicking cell n of a four-cell row sets bit n of that mask: inhibit cell 2 gives 4,
        // force mode cell 1 gives 2, mode cell 3 gives 8, and ZS cells 0 and 2 give 5.
        click(panel.rxCfgInhibitCells, 2, 0, 20);
        click(panel.rxCfgForceModeCells, 1, 0, 20);
        click(panel.rxCfgModeCells, 3, 0, 20);
        click(panel.rxCfgZSCells, 0, 0, 20);
        click(panel.rxCfgZSCells, 2, 0, 20);
        assertArrayEquals(new byte[] {4, 2, 8, 5}, new byte[] {panel.rxCfgInhibitState,
                panel.rxCfgForceModeState, panel.rxCfgModeState, panel.rxCfgZSState});
        // The poll reads the inhibit mask back from the device, so cell 2 showing on means the
        // mask was sent.
        tick(panel.timer);
        assertArrayEquals(new int[] {0, 0, 1, 0}, column(state(panel.rxInhibitCells, 4, 1)));
    }

    @Test
    public void resetClearsTheConfiguration() {
        click(panel.rxCfgInhibitCells, 0, 0, 20);
        tick(panel.timer);
        assertEquals(1, state(panel.rxInhibitCells, 4, 1)[0][0]);
        // Reset clears the inhibit mask on the device, and the next poll shows that.
        press(panel, "Chimaera reset");
        tick(panel.timer);
        assertEquals(0, state(panel.rxInhibitCells, 4, 1)[0][0]);
    }

    @Test
    public void flushWritesOnlyTheEndTagWithoutLockFile() throws Exception {
        // With no lock file, the file holds a single word.
        press(panel, "Flush");
        assertArrayEquals(new int[] {0xf11cffff}, words(data));
    }

    @Test
    public void flushWritesHeaderDataAndEndTagAndRemovesLockFile() throws Exception {
        // createNewFile returns false if the file already exists, so the assertion also checks
        // that openPanel removed it.
        assertTrue(lock.createNewFile());
        press(panel, "Flush");
        int[] w = words(data);
        assertEquals(4 + WORDS + 1, w.length);
        // The header is four words: two zeros, 0xf11c0000 and the word count.
        assertArrayEquals(new int[] {0, 0, 0xf11c0000, WORDS}, java.util.Arrays.copyOf(w, 4));
        for (int i = 0; i < WORDS; i++) assertEquals(0xa0b0c000 + i, w[4 + i]);
        assertEquals(0xf11cffff, w[4 + WORDS]);
        assertFalse(lock.exists());
    }

    /**
     * Takes row 0 from each column of an [x][y] state array.
     */
    static int[] column(int[][] cells) {
        int[] c = new int[cells.length];
        for (int i = 0; i < c.length; i++) c[i] = cells[i][0];
        return c;
    }

    /**
     * Integer division drops any trailing bytes beyond a multiple of four.
     */
    static int[] words(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int[] w = new int[b.remaining() / 4];
        b.asIntBuffer().get(w);
        return w;
    }
}
