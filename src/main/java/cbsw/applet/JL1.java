/*
 * Opens a stand-alone Swing window for the L1 control panel: main waits one second, applies the
 * platform look and feel, then builds a frame whose content is an L1Control placed at the top and
 * whose menu bar is handed to that control.
 */
package cbsw.applet;

import cbsw.instrument.L1Control;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

// Stand-alone L1 control window
class JL1 {

    public static void main(String[]args) {
        // A failed or interrupted pause only prints a warning; startup goes on anyway.
        try {Thread.sleep(1000);
        } catch (InterruptedException e) {
            System.err.println("Warning: "+e.getMessage());
        }

        String lnf = UIManager.getSystemLookAndFeelClassName();
        try {
            // The look and feel is set before any component is created, so every component built
            // below uses it.
            UIManager.setLookAndFeel(lnf);
        } catch (UnsupportedLookAndFeelException exc) {
            System.err.println("Warning: UnsupportedLookAndFeel: "+lnf);
        } catch (Exception exc) {
            System.err.println("Error loading "+lnf+": "+exc);
        }

        JFrame frame = new JFrame("L1");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        Container content = frame.getContentPane();
        content.setLayout(new BorderLayout());

        JMenuBar menuBar = new JMenuBar();
        frame.setJMenuBar(menuBar);

        L1Control l1c = new L1Control(menuBar); // construct the pane
        content.add(l1c, BorderLayout.NORTH);
        // pack runs after the control is added, so the frame takes its size from the control's and
        // the menu bar's preferred sizes.
        frame.pack();
        frame.setVisible(true);
    }
}
