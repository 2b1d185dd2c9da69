package cbsw.instrument;

import CellArray.CellArray_2;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;

/** Drives the panels as a user would, through their own listeners. */
final class Gui {

    /** Clicks the button (or check box) labelled text inside root. */
    static void press(Container root, String text) {
        AbstractButton b = find(root, AbstractButton.class, text);
        if (b == null) throw new AssertionError("no button " + text);
        // doClick(0) runs the action listeners at once on this thread, with no pressed-look delay.
        b.doClick(0);
    }

    /** The first component of the type inside root whose label or tool tip is text (any, for null). */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        // Depth-first search in component order, so the first match wins, even over a
        // like-labelled button in a later panel.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null
                    || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())
                    || c instanceof JComponent && text.equals(((JComponent) c).getToolTipText())))
                return type.cast(c);
            // Every JComponent is a Container, so the search also enters buttons and other leaf
            // components.
            if (c instanceof Container) {
                T t = find((Container) c, type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void choose(JMenu menu, String text) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            // JMenu.getItem gives null for separators and other entries that are not items.
            if (item != null && text.equals(item.getText())) { item.doClick(0); return; }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Clicks cell (x, y) of a cell array whose cells are size pixels wide. */
    static void click(CellArray_2 cells, int x, int y, int size) {
        // Centre of the cell: cell 9 at size 20 gives x = 9 * 20 + 10 = 190.
        MouseEvent e = new MouseEvent(cells, MouseEvent.MOUSE_CLICKED, 0, 0,
                                      x * size + size / 2, y * size + size / 2, 1, false);
        // The listeners are called directly, so the click takes effect before this returns.
        for (MouseListener l : cells.getMouseListeners()) l.mouseClicked(e);
    }

    static int[][] state(CellArray_2 cells, int nx, int ny) {
        int[][] s = new int[nx][ny];
        cells.getState(s);
        return s;
    }

    /** One second of polling: the timer's listeners with its null command. */
    static void tick(Timer timer) {
        // The listeners run whether or not the timer itself is running.
        for (ActionListener l : timer.getActionListeners())
            l.actionPerformed(new ActionEvent(timer, ActionEvent.ACTION_PERFORMED, null));
    }
}
