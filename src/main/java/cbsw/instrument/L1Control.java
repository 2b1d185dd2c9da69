/*
 * Builds a Swing control panel for one USB-attached L1 board, reached through a single JniL1
 * handle that every inner panel and menu shares. The constructor creates that handle and the root
 * preferences node, adds File, Controls and Setup menus to the supplied menu bar, and lays out the
 * status grids, counters, buttons and the device panel. The device panel picks a serial number and
 * a per-serial preferences node. Its open button opens the USB link and then either reads the
 * board's state back or drives the board from preferences, and finally starts a one-second Timer.
 * Each tick calls actionPerformed here and in TTCCounterPanel with a null command, and both poll
 * the board and redraw. Grid clicks and menu commands write per-fibre settings and then call
 * sendChannelConfiguration.
 */
package cbsw.instrument;

import CellArray.CellArray_2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
* Control of a Cavendish L1 MEP.
*/
public class L1Control extends JPanel implements ActionListener, MouseListener {
  	  	    
  /**
   * Created in the constructor before DeviceControlPanel, which already calls enumerateUSB on it
   * while it is being built.
   */
  JniL1 l1;
  /**
   * Set true only after openUSB returned 0. The open/close button reads it to choose between
   * opening and closing.
   */
  boolean l1Open = false;
  int pulserControl = 0;
  /**
   * Clickable grids of 12 fibre columns. In inControlsCA, rows 0 to 3 are ALICE mode, inhibit, ZS
   * and suppress-empty. In emulControlsCA, rows 0 to 2 are go, ALICE mode and inhibit. The timer
   * redraws them from the board, and mouseClicked writes them back with the same row mapping.
   */
  CellArray_2 inControlsCA, emulControlsCA;

  // Monitors for IPG synchro
  CellArray_2 inSync, clkCorrection, zsSynchroCA;
  // General flags
  CellArray_2 inFlags, generalStatusCA, outSyncCA;
  // Informational counters
  JProgressBar[] countersPB;

  /**
   * rootPrefs is the "L1Control" node that remembers the last serial. prefs is its child named by
   * that serial, so each board keeps its own settings. prefs is replaced whenever the serial
   * changes, and export and the setup dialogs read it at click time.
   */
  Preferences rootPrefs, prefs;

  /**
   * Fires every second, but only between a successful open and a close. ticks counts the polls
   * completed.
   */
  Timer timer;
  int ticks;

  /* ------------------------------------------------------------------ */

  public class FileMenu extends JMenu implements ActionListener {
    
    /**
     * Both items send their action command to this menu's own actionPerformed, which branches on
     * "export" and "import".
     */
    JMenuItem exportMI, importMI;

    public FileMenu() {
      super();
      setText("File");

      exportMI = new JMenuItem("Export preferences...");
      exportMI.setActionCommand("export");
      exportMI.addActionListener(this);
      add(exportMI);

      importMI = new JMenuItem("Import preferences...");
      importMI.setActionCommand("import");
      importMI.addActionListener(this);
      add(importMI);
    }
    
    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      if (command.equals("export")) {
	// Choose a file
	JFileChooser chooser = new JFileChooser();
	// The filter only limits what the chooser lists. The chosen file is used exactly as named, and
	// no extension is added.
	chooser.setFileFilter(new FileNameExtensionFilter("Preference files", "lpf"));
	// Bring up a file chooser
	int returnVal = chooser.showOpenDialog(null);
	if (returnVal == JFileChooser.APPROVE_OPTION) {
	  // Try-with-resources closes the stream even when exportSubtree throws. Any failure is only
	  // printed to standard output, and the user sees no dialog.
	  try (FileOutputStream out = new FileOutputStream(chooser.getSelectedFile())) {
	    // Writes the current device's node and all its child nodes in the Preferences XML format.
	    prefs.exportSubtree(out);
	  } catch (Exception exc) { System.out.println("Export failed: "+exc); }
	}
      } else if (command.equals("import")) {
	// Choose a file
	JFileChooser chooser = new JFileChooser();
	chooser.setFileFilter(new FileNameExtensionFilter("Preference files", "lpf"));
	// Bring up a file chooser
	int returnVal = chooser.showOpenDialog(null);
	if (returnVal == JFileChooser.APPROVE_OPTION) {
	  try (FileInputStream in = new FileInputStream(chooser.getSelectedFile())) {
	    // importPreferences is static. It restores entries to the node paths recorded in the file,
	    // so a file exported for one serial goes back into that serial's node whatever prefs is at
	    // the moment.
	    Preferences.importPreferences(in);
	  } catch (Exception exc) { System.out.println("Import failed: "+exc); }
	}
      }
    }
  }

  /* ------------------------------------------------------------------ */

  public class SetupMenu extends JMenu implements ActionListener {
    
    /**
     * One field is reused for all three items. Only the action command string tells the items
     * apart in actionPerformed.
     */
    JMenuItem MI;

    public SetupMenu() {
      super();
      setText("Setup");
      MI = new JMenuItem("Network..."); 
      MI.addActionListener(this); MI.setActionCommand("net"); add(MI);

      MI = new JMenuItem("TFC..."); 
      MI.addActionListener(this); MI.setActionCommand("tfc"); add(MI);

      MI = new JMenuItem("Pulser..."); 
      MI.addActionListener(this); MI.setActionCommand("pulser"); add(MI);
    }
    
    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      if (command.equals("net")) {
	// Every click builds a new frame and a new control panel, so repeated clicks open separate
	// windows. Each window is handed the shared l1 and whatever prefs node is current at that
	// moment.
	JFrame pane = new JFrame("Network parameters");
	L1NetControl netControl = new L1NetControl(l1, prefs);
	pane.getContentPane().add(netControl);
	pane.pack();
	pane.setVisible(true);
      } else if (command.equals("tfc")) {
	JFrame pane = new JFrame("TFC control");
	L1TfcControl tfcControl = new L1TfcControl(l1, prefs);
	pane.getContentPane().add(tfcControl);
	pane.pack();
	pane.setVisible(true);
      } else if (command.equals("pulser")) {
	JFrame pane = new JFrame("Pulser parameters");
	L1PulserControl pulserControl = new L1PulserControl(l1, prefs);
	pane.getContentPane().add(pulserControl);
	pane.pack();
	pane.setVisible(true);
      }
    }
  }

  /* ------------------------------------------------------------------ */

  public class DeviceControlPanel extends JPanel implements ActionListener {

    JButton openCloseButton;
    JComboBox deviceSerialCombo;
    /**
     * The serial used by the next openUSB and by the board-id check. The "serial" combo action
     * changes it.
     */
    int deviceSerial;
    
    public DeviceControlPanel() {
      super();
      // Falls back to 1 when no serial has been stored yet. rootPrefs must already be assigned,
      // which the L1Control constructor does before building this panel.
      deviceSerial = rootPrefs.getInt("L1Control.deviceSerial", 1);
      // Names the same node as rootPrefs.node(serial) in the "serial" branch, because rootPrefs is
      // the "L1Control" child of this same package node. The two forms must keep pointing at the
      // same path.
      prefs = Preferences.userNodeForPackage(L1Control.class).node("L1Control/"+Integer.toString(deviceSerial));
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.CENTER;
      c.gridx = 0; c.gridwidth = 1;
      c.gridy = 0; c.gridheight = 1;
      c.insets = new Insets(2, 2, 2, 2);
      
      openCloseButton = new JButton("Open L1");
      openCloseButton.setActionCommand("openCloseL1");
      openCloseButton.addActionListener(this);
      c.fill = GridBagConstraints.VERTICAL; c.anchor = GridBagConstraints.CENTER;
      c.gridx = 0; c.gridwidth = 1;
      add(openCloseButton, c);
      
      deviceSerialCombo = new JComboBox();
      deviceSerialCombo.setEditable(true);
      // Room for six serials. enumerateUSB fills the front of the array and returns how many it
      // found, which bounds the loop below.
      int deviceSerials[] = new int[6];
      int n = l1.enumerateUSB("Cavendish UKL1 USB", deviceSerials);
      System.out.println("Found "+n+" devices");
      deviceSerialCombo.setMaximumRowCount(6);
      boolean found = false;
      int j;
      for (j=0; j<n; j++) {
        deviceSerialCombo.addItem(Integer.toString(deviceSerials[j]));
        if (deviceSerials[j] == deviceSerial) {
          deviceSerialCombo.setSelectedIndex(j);
          found = true;
        }
      }
      // A stored serial that is not among the attached devices is still offered, as the last item.
      // After the loop j equals n, so with two devices found it goes in at index 2 and is
      // selected. With none found it is the only item, at index 0.
      if (!found) {
        deviceSerialCombo.addItem(Integer.toString(deviceSerial));
        deviceSerialCombo.setSelectedIndex(j);
      }
      // The listener is attached only after the combo is filled and selected. This keeps the
      // setSelectedIndex calls above from firing a "serial" action during construction.
      deviceSerialCombo.setActionCommand("serial");
      deviceSerialCombo.addActionListener(this);
      deviceSerialCombo.setToolTipText("Device open serial number");
      c.fill = GridBagConstraints.VERTICAL; c.anchor = GridBagConstraints.CENTER;
      c.gridx = 1; c.gridwidth = 1;
      add(deviceSerialCombo, c);
    }
    
    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      if (command.equals("openCloseL1")) {
	if (!l1Open) {
	  // Open CAC L1 USB connection
	  int rc = l1.openUSB("Cavendish UKL1 USB", deviceSerial);
	  System.out.println("openL1() rc = "+rc+" Serial # = "+deviceSerial);
	  if (rc == 0) {
	    l1.init();
	    // The id stored on the board decides the path. If it matches the serial, an earlier
	    // session already set the board up, so software state is read back from the registers.
	    // Otherwise the board is driven from preferences and stamped with the serial, so the next
	    // open takes the first branch.
	    int l1Id = l1.getL1Id();
	    if (l1Id == deviceSerial) {
	      System.out.println("Board already initialised. Reconciling software state...");
	      updateStateFromRegisters();
	    } else {
	      System.out.println("Board not yet initialised. Intitialising hardware from preferences...");
	      updateStateFromPreferences();
	      l1.setL1Id(deviceSerial);
	      // Records the stamped id in this device's node under the key "L1MepControl.l1_id".
	      prefs.putInt("L1MepControl.l1_id", deviceSerial);
	    }
	    l1Open = true;
	    openCloseButton.setText("Close L1");
	    // Polling starts only here. The timer is created at the end of the L1Control constructor,
	    // so it already exists by the time this button can be clicked.
	    timer.start();
	  }
	} else {
	  // The timer is stopped before closeUSB so that no later tick polls a closed link. Timer
	  // ticks run on the same event thread as this handler, so none can run in the middle of it.
	  timer.stop();
	  int rc = l1.closeUSB();
	  System.out.println("closeL1() rc = "+rc);
	  l1Open = false;
	  openCloseButton.setText("Open L1");
	}
      } else if (command.equals("serial")) {
	// Parses the editable combo's text, so a non-numeric entry throws NumberFormatException and
	// nothing is stored. A link that is already open is left alone; the new serial takes effect at
	// the next open.
	deviceSerial = Integer.valueOf((String)deviceSerialCombo.getSelectedItem());
	rootPrefs.putInt("L1Control.deviceSerial", deviceSerial);
	prefs = rootPrefs.node(Integer.toString(deviceSerial));
	System.out.println("deviceSerial = "+deviceSerial);
      }
    }
  }

  /* ------------------------------------------------------------------ */

  /**
   * Control Counters
   *
   */
  public class CounterPanel extends JPanel {

    /**
     * Lays out six bars in three rows of two. A bar added with gridwidth 1 is followed by one with
     * REMAINDER, which ends the row. The timer writes to them by index 0 to 5.
     */
    public CounterPanel() {
      super();
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.CENTER;
      c.gridwidth = 1;
      c.insets = new Insets(2, 2, 2, 2);

      countersPB = new JProgressBar[6];
      // The range is 0 to 255, so the bar clamps larger counts while its string still shows the
      // full number.
      countersPB[0] = new JProgressBar(0,255);
      countersPB[0].setValue(0);
      countersPB[0].setBackground(Color.gray);
      countersPB[0].setString("L0 mux:0");
      countersPB[0].setStringPainted(true);
      c.fill = GridBagConstraints.HORIZONTAL; c.anchor = GridBagConstraints.CENTER;
      add(countersPB[0], c);
      countersPB[1] = new JProgressBar(0,255);
      countersPB[1].setValue(0);
      countersPB[1].setBackground(Color.gray);
      countersPB[1].setString("L0 mux TFC:0");
      countersPB[1].setStringPainted(true);
      c.fill = GridBagConstraints.HORIZONTAL; c.anchor = GridBagConstraints.CENTER;
      c.gridwidth = GridBagConstraints.REMAINDER;
      add(countersPB[1], c);
      countersPB[2] = new JProgressBar(0, 255);
      countersPB[2].setValue(0);
      countersPB[2].setBackground(Color.gray);
      countersPB[2].setString("MEP FIFO:0");
      countersPB[2].setStringPainted(true);
      c.fill = GridBagConstraints.HORIZONTAL; c.anchor = GridBagConstraints.CENTER;
      c.gridwidth = 1;
      add(countersPB[2], c);
      countersPB[3] = new JProgressBar(0,255);
      countersPB[3].setValue(0);
      countersPB[3].setBackground(Color.gray);
      countersPB[3].setString("TFC FIFO:0");
      countersPB[3].setStringPainted(true);
      c.fill = GridBagConstraints.HORIZONTAL; c.anchor = GridBagConstraints.CENTER;
      c.gridwidth = GridBagConstraints.REMAINDER;
      add(countersPB[3], c);
      countersPB[4] = new JProgressBar(0,255);
      countersPB[4].setValue(0);
      countersPB[4].setBackground(Color.gray);
      countersPB[4].setString("E100 Rx:0");
      countersPB[4].setStringPainted(true);
      c.fill = GridBagConstraints.HORIZONTAL; c.anchor = GridBagConstraints.CENTER;
      c.gridwidth = 1;
      add(countersPB[4], c);
      countersPB[5] = new JProgressBar(0,255);
      countersPB[5].setValue(0);
      countersPB[5].setBackground(Color.gray);
      countersPB[5].setString("E100 Tx:0");
      countersPB[5].setStringPainted(true);
      c.fill = GridBagConstraints.HORIZONTAL; c.anchor = GridBagConstraints.CENTER;
      c.gridwidth = GridBagConstraints.REMAINDER;
      add(countersPB[5], c);
    }
  }

  /* ------------------------------------------------------------------ */

  /**
   * TTC counter panel
   *
   */
  public class TTCCounterPanel extends JPanel implements ActionListener {

    // TTC bunch and event counters
    JTextField ttcBunchCountTF, ttcEventCountTF;

    public TTCCounterPanel() {
      super();
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createTitledBorder("TTC counters"));
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.CENTER;
      c.gridx = 0; c.gridwidth = 1;
      c.gridy = 0; c.gridheight = 1;
      c.insets = new Insets(2, 2, 2, 2);

      // Read-only fields. They change only on timer ticks, through this panel's actionPerformed.
      ttcBunchCountTF = new JTextField("   ", 5);
      ttcBunchCountTF.setEditable(false);
      ttcBunchCountTF.setToolTipText("TTCrx bunch counter");
      add(ttcBunchCountTF, c);
      c.gridx = GridBagConstraints.RELATIVE;
      ttcEventCountTF = new JTextField("     ", 8);
      ttcEventCountTF.setEditable(false);
      ttcEventCountTF.setToolTipText("TTCrx event counter");
      add(ttcEventCountTF, c);
    }

    /**
     * Registered as a second listener on the main timer. A Swing Timer's events carry a null
     * action command, and that null is how ticks are recognised here.
     */
    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      if (command == null) {
	// Timer events
	int val = l1.readTTC(25) << 8 | l1.readTTC(24);
	ttcBunchCountTF.setText(Integer.toString(val));
	// The event count takes register 28 as the high byte, then 27, then 26 as the low byte. For
	// example, reads of 1, 0 and 5 give 65536 + 5 = 65541.
	val = l1.readTTC(28) << 16 | l1.readTTC(27) << 8 | l1.readTTC(26);
	ttcEventCountTF.setText(Integer.toString(val));
      }
    }
  }

  /* ------------------------------------------------------------------ */

  public class TTCBShortPanel extends JPanel implements ActionListener {

    JTextField bCodeTF;

    public TTCBShortPanel() {
      super();
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createTitledBorder("Short B channel commands"));
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.WEST;
      c.gridx = 0; c.gridwidth = 1;
      c.gridy = 0; c.gridheight = 1;
      c.insets = new Insets(2, 2, 2, 2);

      JButton button;
      button = new JButton("Send B (short)");
      button.setActionCommand("sendBShort");
      button.addActionListener(this);
      c.anchor = GridBagConstraints.EAST;
      add(button, c);
      c.anchor = GridBagConstraints.WEST;
      c.gridx = GridBagConstraints.RELATIVE;

      // Preset command text. It is editable and is read only when the button is pressed.
      bCodeTF = new JTextField("01000110");
      bCodeTF.setToolTipText("Command (binary)");
      add(bCodeTF, c);

    }

    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      if (command != null) {
	if (command.equals("sendBShort")) {
	  // Parse string as binary
	  int comm = Integer.parseInt(bCodeTF.getText(), 2);
	  l1.issueTfcCommand(comm, false);
	}
      }
    }
  }

  /* ------------------------------------------------------------------ */

  int cellWidth = 20;
  /**
   * cellWidth and cellHeight are passed as the last two constructor arguments of generalStatusCA
   * only.
   */
  int cellHeight = 20;
  DataThread dth;

  /**
   * Volatile so that a write from startThread or stopThread is seen by the DataThread loop. True
   * means stopped.
   */
  volatile boolean threadStopFlag=true;

  static final float[][] alphaL1 = {{1.0f, 0.3f}, {1.0f, 0.3f}, {1.0f, 0.3f}, {1.0f, 0.3f}, {1.0f, 0.3f},
      {1.0f, 0.3f}, {1.0f, 0.3f}, {1.0f, 0.3f}, {1.0f, 0.3f}, {1.0f, 0.3f}, {1.0f, 0.3f}, {1.0f, 0.3f},
      {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 1.0f}, {1.0f, 0.3f}, {1.0f, 0.3f}, {1.0f, 0.3f},
      {1.0f, 0.3f}};
  
  /**
   * Runs its loop until stopThread sets threadStopFlag.
   */
  public class DataThread extends Thread{
    public void run() {
      while(!threadStopFlag) {
      }
    }
  }


  JScrollPane controlsText;

  /**
   * The order matters here. rootPrefs and l1 must be set before DeviceControlPanel is built,
   * because its constructor reads both. The timer is created last, but nothing uses it until the
   * open button is clicked.
   */
  public L1Control(JMenuBar menuBar) {
    super();

    // Obtain base preferences, and allow each device (registered by serial number) to have its own
    rootPrefs = Preferences.userNodeForPackage(L1Control.class).node("L1Control");

    l1 = new JniL1();

    FileMenu fileMenu = new FileMenu();
    JMenu controlsMenu = new JMenu("Controls");
    controlsMenu.add(new IngressMenu());
    controlsMenu.add(new L0EmulatorMenu());
    SetupMenu setupMenu = new SetupMenu();
    menuBar.add(fileMenu);
    menuBar.add(controlsMenu);
    menuBar.add(setupMenu);

    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 2, 2, 2);
    // Only the device panel is added with non-zero weights, which are reset straight after. Every
    // later component is added with zero weight.
    c.weightx = 1.0; c.weighty = 1.0;

    // Setup panel
    DeviceControlPanel setupPanel = new DeviceControlPanel();
    c.fill = GridBagConstraints.VERTICAL; c.anchor = GridBagConstraints.WEST;
    // REMAINDER ends a row. The rows are the device panel; the four grid panels and general
    // status; counters and Out synchro; the five buttons and the TTC counters.
    c.gridwidth = GridBagConstraints.REMAINDER;
    add(setupPanel, c);
    c.weightx = 0.0; c.weighty = 0.0;

    c.gridwidth = 1;
    panel = new JPanel();
    // CellArray_2 setup
    clkCorrection = new CellArray_2(this, 4, 12, 10, 10);
    clkCorrection.setOnColor(Color.yellow);
    clkCorrection.setOffColor(Color.yellow);
    clkCorrection.setBackgroundColor(Color.darkGray);
    clkCorrection.setAlpha(.3f);
    clkCorrection.setOnOffAlphaMode(true);
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    panel.add(clkCorrection);
    panel.setBorder(BorderFactory.createTitledBorder("GT sparkle"));
    add(panel, c);

    panel = new JPanel();
    // CellArray_2 setup
    inSync = new CellArray_2(this, 4, 12, 10, 10);
    inSync.setOnColor(Color.yellow);
    inSync.setOffColor(Color.yellow);
    inSync.setBackgroundColor(Color.darkGray);
    inSync.setAlpha(.3f);
    inSync.setOnOffAlphaMode(true);
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    panel.add(inSync);
    panel.setBorder(BorderFactory.createTitledBorder("In synchro"));
    add(panel, c);

    panel = new JPanel();
    // CellArray_2 setup
    zsSynchroCA = new CellArray_2(this, 4, 12, 10, 10);
    zsSynchroCA.setOnColor(Color.yellow);
    zsSynchroCA.setOffColor(Color.yellow);
    zsSynchroCA.setBackgroundColor(Color.darkGray);
    zsSynchroCA.setAlpha(.3f);
    zsSynchroCA.setOnOffAlphaMode(true);
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    panel.add(zsSynchroCA);
    panel.setBorder(BorderFactory.createTitledBorder("ZS synchro"));
    add(panel, c);

    panel = new JPanel();
    // Mouse listeners are added only to emulControlsCA and inControlsCA. Clicks on these two grids
    // are the only ones that reach mouseClicked.
    emulControlsCA = new CellArray_2(this, 3, 12, 10, 10);
    emulControlsCA.setOnColor(Color.blue);
    emulControlsCA.setOffColor(Color.blue);
    emulControlsCA.setBackgroundColor(Color.darkGray);
    emulControlsCA.setAlpha(.3f);
    emulControlsCA.setOnOffAlphaMode(true);
    emulControlsCA.addMouseListener(this);
    panel.add(emulControlsCA);
    inControlsCA = new CellArray_2(this, 4, 12, 10, 10);
    inControlsCA.setOnColor(Color.blue);
    inControlsCA.setOffColor(Color.blue);
    inControlsCA.setBackgroundColor(Color.darkGray);
    inControlsCA.setAlpha(.3f);
    inControlsCA.setOnOffAlphaMode(true);
    inControlsCA.addMouseListener(this);
    panel.add(inControlsCA);
    // Four flag rows per fibre. actionPerformed fills them, and some rows light for the inverted
    // condition.
    inFlags = new CellArray_2(this, 4, 12, 10, 10);
    inFlags.setOnColor(Color.yellow);
    inFlags.setOffColor(Color.yellow);
    inFlags.setBackgroundColor(Color.darkGray);
    inFlags.setAlpha(.3f);
    inFlags.setOnOffAlphaMode(true);
    panel.add(inFlags);
    panel.setBorder(BorderFactory.createTitledBorder("E[gai]  C[aizs]  S[ohsi]"));
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    add(panel, c);

    // General status LEDs
    panel = makeGeneralStatusPanel();
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.REMAINDER;
    add(panel, c);
    c.gridwidth = 1;

    // Counters
    CounterPanel cp = new CounterPanel();
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    // RELATIVE makes the counter panel the next-to-last item in its row, so Out synchro closes
    // that row.
    c.gridwidth = GridBagConstraints.RELATIVE;
    add(cp, c);

    panel = new JPanel();
    // CellArray_2 setup
    outSyncCA = new CellArray_2(this, 4, 4, 16, 16);
    outSyncCA.setOnColor(Color.yellow);
    outSyncCA.setOffColor(Color.yellow);
    outSyncCA.setBackgroundColor(Color.darkGray);
    outSyncCA.setAlpha(.3f);
    outSyncCA.setOnOffAlphaMode(true);
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.REMAINDER;
    panel.add(outSyncCA);
    panel.setBorder(BorderFactory.createTitledBorder("Out synchro"));
    add(panel, c);
    c.gridwidth = 1;


    // Buttons
    JButton button1;
    button1 = new JButton("Reset");
    button1.setActionCommand("reset");
    button1.addActionListener(this);
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.CENTER;
    add(button1, c);

    button1 = new JButton("L1 reset");
    button1.setActionCommand("l1reset");
    button1.addActionListener(this);
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.CENTER;
    add(button1, c);

    button1 = new JButton("Enable");
    button1.setActionCommand("enable");
    button1.addActionListener(this);
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.CENTER;
    add(button1, c);

    button1 = new JButton("Disable");
    button1.setActionCommand("disable");
    button1.addActionListener(this);
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.CENTER;
    add(button1, c);

    button1 = new JButton("Pulse");
    button1.setActionCommand("pulse");
    button1.addActionListener(this);
    c.anchor = GridBagConstraints.CENTER;
    add(button1, c);

    TTCCounterPanel tc = new TTCCounterPanel();
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.REMAINDER;
    add(tc, c);

    c.insets = new Insets(0, 0, 0, 0);
    c.weightx = 0.0; c.weighty = 0.0;

    // Updates every second
    timer = new Timer(1000, this);
    timer.addActionListener(tc);
    timer.setInitialDelay(1000);
    // With coalescing off, ticks that pile up behind slow USB reads are each delivered rather than
    // merged. Polls can then run back to back.
    timer.setCoalesce(false);

  } 

  /**
   * Used when the board's id already matches the serial. Unlike updateStateFromPreferences, it
   * makes no sendConfiguration call.
   */
  public void updateStateFromRegisters() {
    // Obtain state from registers, update preferences and panels without sending anything to hardware.
    L1NetControl.setStateFromRegisters(prefs, l1);
    L1TfcControl.setStateFromRegisters(prefs, l1);
    L1PulserControl.setStateFromRegisters(prefs, l1);
  }

  /**
   * Used on the first open of a board whose id does not match. sendConfiguration runs once, after
   * all three setStateFromPreferences calls.
   */
  public void updateStateFromPreferences() {
    // Obtain state from preferences. Set panels to that state and drive hardware with it
    L1NetControl.setStateFromPreferences(prefs, l1);
    L1TfcControl.setStateFromPreferences(prefs, l1);
    L1PulserControl.setStateFromPreferences(prefs, l1);
    l1.sendConfiguration();
  }

  /**
   * Cell k of generalStatusCA, for k from 0 to 5, is driven by the k-th flag in actionPerformed,
   * in the same order as the labels here. Adding a status row needs a label, a cell and a timer
   * line.
   */
  public JPanel makeGeneralStatusPanel() {
    JPanel pane = new JPanel();
    pane.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(0, 2, 0, 2);
    generalStatusCA = new CellArray_2(this, 1, 6, cellWidth, cellHeight);
    generalStatusCA.setOnOffAlphaMode(true);
    generalStatusCA.setOnColor(Color.yellow);
    generalStatusCA.setOffColor(Color.yellow);
    generalStatusCA.setBackgroundColor(Color.yellow);
    generalStatusCA.setAlpha(.3f);
    // generalstatusCA occupies all 6 rows
    c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.NORTH;  
    c.gridx = 0; c.gridwidth = 1;
    // A gridheight of 6 lets the cell array span all six label rows in column 0.
    c.gridy = 0; c.gridheight = 6; 
    pane.add(generalStatusCA, c);
    // First Row
    c.fill = GridBagConstraints.NONE; c.anchor = GridBagConstraints.WEST;
    c.gridheight = 1;
    c.gridx = 1; 
    JLabel label = new JLabel("Ready");
    // One Dimension object gives every label the same fixed 100 by 20 preferred size.
    Dimension d = new Dimension(100, 20); label.setPreferredSize(d);
    c.gridy = 0; pane.add(label, c);
    // Other rows
    c.gridy = GridBagConstraints.RELATIVE;
    label = new JLabel("Top DCM locked");
    label.setPreferredSize(d); pane.add(label, c);
    label = new JLabel("Bottom DCM locked");
    label.setPreferredSize(d); pane.add(label, c);
    label = new JLabel("TTCrx ready"); label.setPreferredSize(d);
    pane.add(label, c);
    label = new JLabel("Rx signal detect");
    label.setPreferredSize(d); pane.add(label, c);
    label = new JLabel("Throttle");
    label.setPreferredSize(d); pane.add(label, c);
    pane.setBorder(BorderFactory.createTitledBorder("General status"));
    return pane;
  }

  JPanel panel;

  /**
   * Handles timer ticks, which have a null command, and the five buttons, which have named
   * commands.
   */
  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();
    if (action == null) {
      // Timer events
      l1.receiveStatus();
      if (l1.isReady()) generalStatusCA.setCellOn(0, 0); else generalStatusCA.setCellOff(0, 0);
      if (l1.isUpDCMLocked()) generalStatusCA.setCellOn(0, 1); else generalStatusCA.setCellOff(0, 1);
      if (l1.isDownDCMLocked()) generalStatusCA.setCellOn(0, 2); else generalStatusCA.setCellOff(0, 2);
      if (l1.isTtcReady()) generalStatusCA.setCellOn(0, 3); else generalStatusCA.setCellOff(0, 3);
      if (l1.isRxSignalDetect()) generalStatusCA.setCellOn(0, 4); else generalStatusCA.setCellOff(0, 4);
      if (l1.isThrottleAsserted()) generalStatusCA.setCellOn(0, 5); else generalStatusCA.setCellOff(0, 5);
      // Status of incoming fibres
      for (int fibre=0; fibre<12; fibre++) {
	int syncCount = l1.getCosynchroCount(0, fibre);
	int ccrcCount = l1.getClockCorrectionCount(0, fibre);
	int zsCount = l1.getZSFifoWriteAddress(0, fibre);
	// Only the low four bits of each count are shown, and bit jj goes to row 3-jj, so bit 0 is the
	// bottom row. For example, syncCount 5 (binary 0101) lights rows 3 and 1 and clears rows 2 and
	// 0; bits 4 and up are ignored.
	for (int jj=0; jj<4; jj++) {
	  // Status of in synchro
	  if ((syncCount & (1 << jj)) == (1 << jj)) inSync.setCellOn(3-jj, fibre);
	  else inSync.setCellOff(3-jj, fibre);
	  // Status of GT sparkle
	  if ((ccrcCount & (1 << jj)) == (1 << jj)) clkCorrection.setCellOn(3-jj, fibre);
	  else clkCorrection.setCellOff(3-jj, fibre);
	  // Status of ZS synchro
	  if ((zsCount & (1 << jj)) == (1 << jj)) zsSynchroCA.setCellOn(3-jj, fibre);
	  else zsSynchroCA.setCellOff(3-jj, fibre);
	}
	// 4th row is flag register. Does it have GT inhibit?
	if (l1.getGtInhibit(0, fibre)) {
	  // Inverted sense: the cell is dark while the fibre has GT inhibit and lit when it does not.
	  inFlags.setCellOff(3, fibre);
	} else { 
	  inFlags.setCellOn(3, fibre);
	}
	// 3rd row is flag register. Has line gone down?
	if (l1.getRxLos(0, fibre) == 0) {
	  // Any non-zero LOS value lights the cell.
	  inFlags.setCellOff(2, fibre);
	} else  {
	  inFlags.setCellOn(2, fibre);
	}
	// 2nd row is flag register. Is rx buffer half full?
	if (l1.getRxBufferHalfFull(0, fibre)) { 
	  // Inverted sense: lit while the rx buffer is below half full, dark once it reaches half
	  // full.
	  inFlags.setCellOff(1, fibre);
	} else{
	  inFlags.setCellOn(1, fibre);
	}

	// 1st row is flag register. Has rx buffer overflowed?
	if (l1.getRxBufferOverflow(0, fibre)) {
	  // This row uses the direct sense: lit only when the rx buffer has overflowed.
	  inFlags.setCellOn(0, fibre);
	} else  {
	  inFlags.setCellOff(0, fibre);
	}

	// Status of screen channel controls
	// ALICE mode
	if (l1.getChannelAliceMode(0, fibre)) inControlsCA.setCellOn(0, fibre);
	else inControlsCA.setCellOff(0, fibre);
	// Channel Inhibit
	if (l1.getChannelInhibit(0, fibre)) inControlsCA.setCellOn(1, fibre);
	else inControlsCA.setCellOff(1, fibre);
	// ZS
	if (l1.getChannelZS(0, fibre)) inControlsCA.setCellOn(2, fibre);
	else inControlsCA.setCellOff(2, fibre);
	// Suppress empty
	if (l1.getChannelSuppressEmpty(0, fibre)) inControlsCA.setCellOn(3, fibre);
	else inControlsCA.setCellOff(3, fibre);

	// Status of emulator channel controls
	// ALICE mode
	if (l1.getEmulatorAliceMode(0, fibre)) emulControlsCA.setCellOn(1, fibre);
	else emulControlsCA.setCellOff(1, fibre);
	// Channel Inhibit
	if (l1.getEmulatorInhibit(0, fibre)) emulControlsCA.setCellOn(2, fibre);
	else emulControlsCA.setCellOff(2, fibre);
	// Go
	if (l1.getEmulatorGo(0, fibre)) emulControlsCA.setCellOn(0, fibre);
	else emulControlsCA.setCellOff(0, fibre);
      }
      // Update CellArrays
      generalStatusCA.update(); inSync.update(); clkCorrection.update(); zsSynchroCA.update();
      inFlags.update();  outSyncCA.update();
      // Update progress bars
      countersPB[0].setString("L0 mux:"+l1.getL0MuxOccupancy());
      // setValue is clamped to the bar's 0 to 255 range, while the string above shows the raw
      // count.
      countersPB[0].setValue(l1.getL0MuxOccupancy());
      countersPB[1].setString("L0 mux TFC:"+l1.getL0MuxTfcFifoOccupancy());
      countersPB[1].setValue(l1.getL0MuxTfcFifoOccupancy());
      countersPB[2].setString("MEP FIFO:"+l1.getMepFifoOccupancy());
      countersPB[2].setValue(l1.getMepFifoOccupancy());
      countersPB[3].setString("TFC FIFO:"+l1.getTfcFifoOccupancy());
      countersPB[3].setValue(l1.getTfcFifoOccupancy());
      countersPB[4].setString("E100 Rx:"+l1.getE100RxOutCount());
      countersPB[4].setValue(l1.getE100RxOutCount());
      countersPB[5].setString("E100 Tx:"+l1.getE100TxOutCount());
      countersPB[5].setValue(l1.getE100TxOutCount());
      ticks++;
    } else if (action.equals("reset")) {
      l1.reset();
    } else if (action.equals("l1reset")) {
      l1.l1Reset();
    } else if (action.equals("enable")) {
      // Write TTCrx register 3 (bits 0, 5 and 7 set)
      l1.writeTTC(3, (1 << 5) | (1 << 7) | (1 << 0));
      // The TTC write above puts 1 + 32 + 128 = 161 into register 3. After that the two enables
      // are set, and sendConfiguration is called once they are both set.
      l1.setTfcDecoderEnable(true);
      l1.setGbePollEnable(true);
      l1.sendConfiguration();
    } else if (action.equals("disable")) {
      l1.setTfcDecoderEnable(false);
      l1.setGbePollEnable(false);
      // Disable clears the same two enables and calls sendConfiguration again. It does not write
      // the TTC register.
      l1.sendConfiguration();
    } else if ((action.equals("pulse"))) {
      l1.triggerPulser();
    }
  }
  
  /**
   * Starting colours handed to the chooser dialogs in setColor.
   */
  JColorChooser colorChooser = new JColorChooser();
  Color onColor = Color.yellow;
  Color offColor = Color.blue;
  Color bgColor = Color.darkGray;
  Color gridColor = Color.black;

  /**
   * The component key picks the dialog. If the user cancels, color stays null and nothing changes,
   * and an unknown key also leaves color null. Only inSync is recoloured.
   */
  public void setColor(String component) {
    Color color=null;
    if (component.equals("oncolor"))
      color = JColorChooser.showDialog(this, "On colour chooser",  onColor);     
    else     if (component.equals("offcolor"))
      color = JColorChooser.showDialog(this, "Off colour chooser",  offColor);     
    else     if (component.equals("bgcolor"))
      color = JColorChooser.showDialog(this, "Background colour chooser",  bgColor);     
    else     if (component.equals("gridcolor"))
      color = JColorChooser.showDialog(this, "Grid colour chooser",  gridColor);     
    if (color != null) {
      if (component.equals("oncolor"))
	inSync.setOnColor(color);
      if (component.equals("offcolor"))
	inSync.setOffColor(color);
      else    if (component.equals("bgcolor"))
	inSync.setBackgroundColor(color);
      else    if (component.equals("gridcolor"))
	inSync.setGridColor(color);
    }
  }

  /**
   * The flag is cleared before start so that the new thread's loop runs. Each call creates and
   * starts a fresh DataThread.
   */
  public void startThread() {
    threadStopFlag=false;
    dth=null;
    dth = new DataThread();
    dth.start();
  }
  
  /**
   * Only sets the flag. It does not wait for the thread to finish.
   */
  public void stopThread() {
    threadStopFlag=true;
  }

  /**
   * start and stop control only the timer. l1Open and the open/close button are left as they are.
   */
  public void start() {
    timer.start();
  }

  public void stop() {
    timer.stop();
  }

  /**
   * This and the other empty handlers satisfy MouseListener. Only mouseClicked acts.
   */
  public void mousePressed(MouseEvent me) {
    
  }
  
  public void mouseReleased(MouseEvent me) {
  }
  
  public void mouseExited(MouseEvent me) {
  }
  
  public void mouseEntered(MouseEvent me) {

  }
  
  /**
   * The event source tells the two clickable grids apart. Any other source is ignored.
   */
  public void mouseClicked(MouseEvent me) {
    Object src = me.getSource();
    if (src.equals(inControlsCA)) {
      // Sized to the grid's four rows and twelve columns, so getState can fill every cell.
      int[][] btnState = new int[4][12];
      inControlsCA.getState(btnState);
      // The last clicked Y is used as the fibre column index, both into btnState and for the board
      // calls.
      int y = inControlsCA.getLastClickedY();
      // All four settings for that fibre are rewritten from the grid, not just the clicked cell,
      // using the same row mapping the timer draws with.
      l1.setChannelAliceMode(0, y, btnState[0][y]==0?false:true);
      l1.setChannelInhibit(0, y, btnState[1][y]==0?false:true);
      l1.setChannelZS(0, y, btnState[2][y]==0?false:true);
      l1.setChannelSuppressEmpty(0, y, btnState[3][y]==0?false:true);
      // Only the clicked fibre's configuration is sent.
      l1.sendChannelConfiguration(0, y);
      btnState = null;
    } else if (src.equals(emulControlsCA)) {
      int[][] btnState = new int[3][12];
      emulControlsCA.getState(btnState);
      int y = emulControlsCA.getLastClickedY();
      // Emulator grid rows map as 1 to ALICE mode, 2 to inhibit and 0 to go, matching the timer's
      // drawing.
      l1.setEmulatorAliceMode(0, y, btnState[1][y]==0?false:true);
      l1.setEmulatorInhibit(0, y, btnState[2][y]==0?false:true);
      l1.setEmulatorGo(0, y, btnState[0][y]==0?false:true);
      l1.sendChannelConfiguration(0, y);
      btnState = null;
    }
  }


  /**
   * Changes the board settings of all twelve fibres but not the grid. inControlsCA catches up on
   * the next timer tick, once the link is open.
   */
  public class IngressMenu extends JMenu implements ActionListener {
    
    JMenuItem MI;

    public IngressMenu() {
      super();
      setText("All ingress");
      MI = new JMenuItem("Enable"); 
      MI.setActionCommand("enable"); MI.addActionListener(this); add(MI);
      MI = new JMenuItem("Disable"); 
      MI.setActionCommand("disable"); MI.addActionListener(this); add(MI);

      MI = new JMenuItem("Enable zero-suppression"); 
      MI.addActionListener(this); MI.setActionCommand("zsenable"); add(MI);
      MI = new JMenuItem("Disable zero-suppression"); 
      MI.addActionListener(this); MI.setActionCommand("zsdisable"); add(MI);

      MI = new JMenuItem("LHCb mode"); 
      MI.addActionListener(this); MI.setActionCommand("lhcb"); add(MI);
      MI = new JMenuItem("ALICE mode"); 
      MI.addActionListener(this); MI.setActionCommand("alice"); add(MI);

      MI = new JMenuItem("Suppress empty HPDs"); 
      MI.addActionListener(this); MI.setActionCommand("empty_suppress"); add(MI);
      MI = new JMenuItem("Keep empty HPDs"); 
      MI.addActionListener(this); MI.setActionCommand("empty_keep"); add(MI);
    }

    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      // Each branch sets one setting on all twelve channels of device 0.
      if (command.equals("zsenable")) {
        for (int i=0; i<12; i++) {
	  l1.setChannelZS(0, i, true);
        }
      } else if (command.equals("zsdisable")) {
        for (int i=0; i<12; i++) {
	  l1.setChannelZS(0, i, false);
        }
      } else if (command.equals("empty_suppress")) {
	for (int i=0; i<12; i++) {
	  l1.setChannelSuppressEmpty(0, i, true);
	}
      } else if (command.equals("empty_keep")) {
	for (int i=0; i<12; i++) {
	  l1.setChannelSuppressEmpty(0, i, false);
	}
      } else if (command.equals("enable")) {
	for (int i=0; i<12; i++) {
	  l1.setChannelInhibit(0, i, false);
	}
      } else if (command.equals("disable")) {
	for (int i=0; i<12; i++) {
	  l1.setChannelInhibit(0, i, true);
	}
      } else if (command.equals("alice")) {
	// The alice and lhcb commands also set the board-wide mode before the per-channel flags.
	l1.setAliceMode(true);
	for (int i=0; i<12; i++) {
	  l1.setChannelAliceMode(0, i, true);
	}
      } else if (command.equals("lhcb")) {
	l1.setAliceMode(false);
	for (int i=0; i<12; i++) {
	  l1.setChannelAliceMode(0, i, false);
	}
      }
      // Runs after every command, including an unrecognised one, and sends all twelve channels.
      for (int i=0; i<12; i++) l1.sendChannelConfiguration(0, i);
    }
  }

  /**
   * Unlike IngressMenu, this menu also sets emulControlsCA cells at once, using the same rows as
   * mouseClicked.
   */
  public class L0EmulatorMenu extends JMenu implements ActionListener {
    
    JMenuItem MI;
    /**
     * A radio item that toggles its selected state on each click.
     */
    JRadioButtonMenuItem poisonMI;

    public L0EmulatorMenu() {
      super();
      setText("L0 Emulator");
      MI = new JMenuItem("Enable"); 
      MI.setActionCommand("enable"); MI.addActionListener(this); add(MI);
      MI = new JMenuItem("Disable"); 
      MI.setActionCommand("disable"); MI.addActionListener(this); add(MI);
      MI = new JMenuItem("Enable event generation"); 
      MI.setActionCommand("go"); MI.addActionListener(this); add(MI);
      MI = new JMenuItem("Disable event generation"); 
      MI.setActionCommand("stop"); MI.addActionListener(this); add(MI);

      MI = new JMenuItem("LHCb mode"); 
      MI.setActionCommand("lhcb"); MI.addActionListener(this); add(MI);
      MI = new JMenuItem("ALICE mode"); 
      MI.setActionCommand("alice"); MI.addActionListener(this); add(MI);

      poisonMI = new JRadioButtonMenuItem("Poison"); 
      poisonMI.setActionCommand("poison");
      poisonMI.setSelected(false);
      poisonMI.addActionListener(this);
      add(poisonMI);
    }

    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      if (command.equals("lhcb")) {
        for (int i=0; i<12; i++) {
	  l1.setEmulatorAliceMode(0, i, false);
	  emulControlsCA.setCellOff(1, i);
        }
      } else if (command.equals("alice")) {
        for (int i=0; i<12; i++) {
	  l1.setEmulatorAliceMode(0, i, true);
	  emulControlsCA.setCellOn(1, i);
        }
      } else if (command.equals("enable")) {
	for (int i=0; i<12; i++) {
	  l1.setEmulatorInhibit(0, i, false);
	  emulControlsCA.setCellOff(2, i);
	}
      } else if (command.equals("disable")) {
	for (int i=0; i<12; i++) {
	  l1.setEmulatorInhibit(0, i, true);
	  emulControlsCA.setCellOn(2, i);
	}
      } else if (command.equals("go")) {
	for (int i=0; i<12; i++) {
	  l1.setEmulatorGo(0, i, true);
	  emulControlsCA.setCellOn(0, i);
	}
      } else if (command.equals("stop")) {
	for (int i=0; i<12; i++) {
	  l1.setEmulatorGo(0, i, false);
	  emulControlsCA.setCellOff(0, i);
	}
      } else if (command.equals("poison")) {
	// By the time this handler runs, the click has already toggled the item, so isSelected gives
	// the new state.
	l1.setPoison(poisonMI.isSelected());
	l1.sendConfiguration();
      }
    // Runs after every command, poison included, and sends all twelve channels.
    for (int i=0; i<12; i++) l1.sendChannelConfiguration(0, i);
    }
  }
}
