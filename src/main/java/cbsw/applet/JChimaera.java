package cbsw.applet;

import cbsw.instrument.ChimaeraControl;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JApplet;
import javax.swing.JMenuBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JChimaera extends JApplet {
    Container contentPane;
    JMenuBar menuBar;

    public void init () {
	/*
	 * set the look and feel of the app.
	 * we set the system look and feel, if possible.
	 */
	String  className = UIManager.getSystemLookAndFeelClassName();
	// Done before any component is built, so the controls created below use this look and feel.
	try {
	    UIManager.setLookAndFeel(className);
	}catch (UnsupportedLookAndFeelException exc) { 
	    System.err.println("Warning: UnsupportedLookAndFeel: " + className);
	}
	catch (Exception exc) {
            // Failures are only logged; the applet keeps the default look and feel.
            System.err.println("Error loading " + className + ": " + exc);
        }
        
        /*
         * get the container
         */
        contentPane = getContentPane();
        contentPane.setLayout (new BorderLayout());

	ChimaeraControl control = new ChimaeraControl(this, menuBar);
	// NORTH gives the control its preferred height, full width.
	contentPane.add(control,BorderLayout.NORTH);

    }
}
