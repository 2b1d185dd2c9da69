/*
 * Checks that CellArray_2 turns a click's pixel position into a cell by dividing by the 10-pixel
 * cell size and toggles that cell, and that clicks or set calls outside its 3 by 2 grid leave the
 * state unchanged.
 */
package CellArray;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.junit.Test;

public class CellArray_2Test {

    CellArray_2 cells = new CellArray_2(new JPanel(), 3, 2, 10, 10);

    void clickAt(int x, int y) {
        // Calls the listener method directly with a click count of one, so no window or event
        // queue is needed.
        cells.mouseClicked(new MouseEvent(cells, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
    }

    /**
     * The state array is indexed [x][y], so s[2][1] is column 2, row 1.
     */
    int[][] state() {
        int[][] s = new int[3][2];
        cells.getState(s);
        return s;
    }

    @Test
    public void clickTogglesTheCellUnderThePointer() {
        clickAt(25, 15);
        assertEquals(2, cells.getLastClickedX());
        assertEquals(1, cells.getLastClickedY());
        assertArrayEquals(new int[][] {{0, 0}, {0, 0}, {0, 1}}, state());
        // (29, 19) is still cell (2, 1), since 29/10 = 2 and 19/10 = 1, so the second click turns
        // it back off.
        clickAt(29, 19);
        assertArrayEquals(new int[][] {{0, 0}, {0, 0}, {0, 0}}, state());
    }

    @Test
    public void clicksAndSettingsOutsideTheArrayChangeNothing() {
        cells.setCellOn(0, 0);
        // x = 35 gives column 3, one past the last column, so nothing toggles.
        clickAt(35, 5);
        cells.setCellOn(3, 0);
        cells.setCellOff(0, 2);
        assertArrayEquals(new int[][] {{1, 0}, {0, 0}, {0, 0}}, state());
    }
}
