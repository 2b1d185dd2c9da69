import cbsw.applet.JChimaera;

import javax.swing.JFrame;

// Does the applet viewer's part for JChimaera, which no viewer runs on Java 17.
public class RunJChimaera {
    public static void main(String[] args) {
        JFrame frame = new JFrame("Chimaera");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JChimaera applet = new JChimaera();
        frame.getContentPane().add(applet);
        applet.init();
        applet.start();
        frame.pack();
        frame.setVisible(true);
    }
}
