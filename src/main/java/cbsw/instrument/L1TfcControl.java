/*
 * Builds a Swing panel that sends TFC commands through a JniL1 object and edits MEP destination,
 * formatting, slave and throttle settings, with each setting mirrored in a Preferences store. The
 * constructor and its panel builders read stored values as the starting widget state. One
 * actionPerformed handler dispatches on action command strings. Command buttons call
 * issueTfcCommand at once, Apply parses every field, pushes it through the JniL1 setters and ends
 * with sendConfiguration, and the two view buttons reload the widgets from preferences or from
 * registers. Two static methods copy the same settings between preferences and JniL1 without
 * needing a panel.
 */
package cbsw.instrument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class L1TfcControl extends JPanel implements ActionListener {

    // Host-to-L1 interface
    JniL1 l1;
    
    // Preferences store
    Preferences prefs;
    
    // MEP destination controls
    JTextField l0IDTF;
    JTextField mepDestinationHighTF;
    /**
     * Decimal values from the two editable address fields, kept so mepDestination can be rebuilt.
     * They are set at construction, on Apply and by View preferences, but only the first two
     * rebuild mepDestination.
     */
    int mepDestinationHigh;
    JTextField mepDestinationLowTF;
    int mepDestinationLow;
    /**
     * Packed value sent by Send Destination. It is computed only in makeMepDestinationPanel and on
     * Apply, so edits in the text fields do not reach it until Apply is pressed.
     */
    int mepDestination;
    /**
     * Parsed as decimal on Apply with no range check. Only its low two bits reach the command,
     * because the send branch masks it with 0x3.
     */
    int l0ID;
    
    // MEP formatting and slave controls
    JTextField mepPackingFactorTF;
    /**
     * Cached copies of the last loaded or applied values. Apply and View preferences rewrite them,
     * while View registers changes only the text fields.
     */
    int mepPackingFactor;
    JTextField mepHighWaterTF;
    int mepHighWater;
    JTextField partitionIdTF;
    JTextField l1IdTF;
    JTextField latencyTF;

    // TFC reset controls
    JCheckBox feResetCB;
    /**
     * Each boolean beside a reset check box holds the value read from preferences at construction
     * or on View preferences. The TFCReset branch reads the check boxes themselves, not these
     * fields.
     */
    boolean feReset;
    JCheckBox evidResetCB;
    boolean evidReset;
    JCheckBox bxidResetCB;
    boolean bxidReset;

    // GUI controls for throttle, static destination, disable MEP TFC
    JCheckBox staticDestCB;
    /**
     * These booleans are set only when the builders run. Apply, View preferences and View
     * registers work on the check boxes and leave these fields unchanged.
     */
    boolean staticDest;
    JCheckBox mepNoTfcCB;
    boolean mepNoTfc;
    JCheckBox throttleAEnableCB;
    boolean throttleAEnable;
    JCheckBox throttleBEnableCB;
    boolean throttleBEnable;
    JCheckBox throttleAInvertedCB;
    boolean throttleAInverted;
    JCheckBox throttleBInvertedCB;
    boolean throttleBInverted;
    
    /**
     * Lays out a row of TFC reset controls, a row of command buttons, the four sub-panels on their
     * own rows, then the view and Apply buttons. The builders read prefs, so prefs must be
     * assigned before they run.
     */
    public L1TfcControl (JniL1 st, Preferences prf) {
        super();
        
        l1 = st;
        prefs = prf;
        
        // The constraint object c is reused for every add. GridBagLayout copies the constraints on
        // each add, so changing c later does not move components already placed.
        setLayout (new GridBagLayout());
            
        // Define a constraint for stacked components
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2, 2, 2, 2);
        
        // TFC reset broadcast controls
        JButton tfcResetButton = new JButton ("TFC Reset");
        tfcResetButton.setActionCommand ("TFCReset");
        tfcResetButton.addActionListener (this);
        add (tfcResetButton, c);
        // FE reset defaults to true and the other two resets to false, and the View preferences
        // branch repeats these defaults.
        feReset = prefs.getBoolean ("L1TfcControl.fe_reset", true);
        feResetCB = new JCheckBox ("FE reset", feReset);     
        feResetCB.setActionCommand ("FEReset"); 
        feResetCB.addActionListener (this);
        feResetCB.setToolTipText ("Do front-end reset with TFC reset broadcast");
        add (feResetCB, c);
        evidReset = prefs.getBoolean ("L1TfcControl.evid_reset", false);
        evidResetCB = new JCheckBox ("EvId reset", evidReset);     
        evidResetCB.setActionCommand ("EVIDReset"); 
        evidResetCB.addActionListener (this);
        evidResetCB.setToolTipText ("Do event ID reset with TFC reset broadcast");
        add (evidResetCB, c);
        bxidReset = prefs.getBoolean ("L1TfcControl.bxid_reset", false);
        bxidResetCB = new JCheckBox ("BxId reset", bxidReset);     
        bxidResetCB.setActionCommand ("BXIDReset"); 
        bxidResetCB.addActionListener (this);
        bxidResetCB.setToolTipText ("Do bunch count reset with TFC reset");
        // REMAINDER makes this check box the last cell of the first row. gridwidth goes back to 1
        // before the next button, or every later component would take a whole row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        add (bxidResetCB, c);
        
        JButton rotButton = new JButton ("ROT");
        rotButton.setActionCommand ("ROT");
        rotButton.addActionListener (this);
        c.gridwidth = 1;
        add (rotButton, c);

        JButton calibrationPulseButton = new JButton ("Calibration Pulse");
        calibrationPulseButton.setActionCommand ("calibrationPulse");
        calibrationPulseButton.addActionListener (this);
        add (calibrationPulseButton, c);
        
        JButton fibreTestButton = new JButton ("Fibre test");
        fibreTestButton.setActionCommand ("fibreTest");
        fibreTestButton.addActionListener (this);
        // Ends the second row after ROT and Calibration Pulse.
        c.gridwidth = GridBagConstraints.REMAINDER;
        add (fibreTestButton, c);
        
        // Control panels
        c.gridwidth = GridBagConstraints.REMAINDER;
        add (makeMepDestinationPanel(), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add (makeMepSlavePanel(), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add (makeMepFormattingPanel(), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        add (makeThrottlePanel(), c);
        
        // Get state from multiple sources
        c.gridwidth = 1;
        JButton preferencesButton = new JButton ("View preferences");
        preferencesButton.addActionListener (this);
        preferencesButton.setActionCommand ("preferences");
        add (preferencesButton, c);
        JButton registersButton = new JButton ("View registers");
        registersButton.addActionListener (this);
        registersButton.setActionCommand ("registers");
        add (registersButton, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton applyButton = new JButton ("Apply");
        applyButton.addActionListener (this);
        applyButton.setActionCommand ("apply");
        add (applyButton, c);
    }

    /**
     * Assigns l1IdTF, partitionIdTF, mepPackingFactorTF and mepHighWaterTF. These are null until
     * it runs, and calling it again replaces them, unlinking the text fields in any earlier panel.
     */
    public JPanel makeMepFormattingPanel() {
        JPanel panel = new JPanel();
        panel.setBorder (BorderFactory.createTitledBorder ("MEP formatting controls"));
        panel.setLayout (new GridBagLayout());
        // Define a constraint for stacked components
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2, 2, 2, 2);

        panel.add (new JLabel ("L1 ID"), c);
        int l1Id = prefs.getInt ("L1MepControl.l1_id", 0x80);
        // Hex text is zero-padded, so the default 0x80 shows as 0080. Apply parses it back with
        // radix 16, so the display format and the parse radix must stay paired.
        l1IdTF = new JTextField (String.format("%04x", l1Id), 4);
        l1IdTF.setToolTipText ("L1 ID (hex)");
        panel.add (l1IdTF, c);

        panel.add (new JLabel ("Partition ID"), c);
        int partitionId = prefs.getInt ("L1MepControl.partition_id", 0x01);
        // Eight hex digits, so the default 0x01 shows as 00000001.
        partitionIdTF = new JTextField (String.format ("%08x", partitionId), 8);
        partitionIdTF.setToolTipText ("Partition ID (hex)");
        panel.add (partitionIdTF, c);

        panel.add (new JLabel ("Packing factor"), c);
        mepPackingFactor = prefs.getInt ("L1MepControl.packing_factor", 1);
        // Decimal, unlike the hex fields around it. Apply parses it with radix 10.
        mepPackingFactorTF = new JTextField (Integer.toString (mepPackingFactor), 2);
        mepPackingFactorTF.setToolTipText ("MEP packing factor (dec)");
        panel.add (mepPackingFactorTF, c);

        panel.add (new JLabel ("High water"), c);
        mepHighWater = prefs.getInt ("L1MepControl.hwm", 0x1000);
        mepHighWaterTF = new JTextField (String.format ("%04x", mepHighWater), 4);
        mepHighWaterTF.setToolTipText ("MEP truncation high water mark (hex)");
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add (mepHighWaterTF, c);

        return panel;
    }

    /**
     * Shows the destination as four dotted parts. The first two are read-only labels from
     * L1NetControl preferences, and only the last two are editable fields.
     */
    public JPanel makeMepDestinationPanel() {
        JPanel panel = new JPanel();
        panel.setBorder (BorderFactory.createTitledBorder ("MEP destination controls"));
        panel.setLayout (new GridBagLayout());
        // Define a constraint for stacked components
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2, 2, 2, 2);

        JButton sendDestinationButton = new JButton ("Send Destination");
        sendDestinationButton.setActionCommand ("MEPDestination");
        sendDestinationButton.addActionListener (this);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add (sendDestinationButton, c);

        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        panel.add (new JLabel ("Destination address"), c);

        c.anchor = GridBagConstraints.WEST;
        // Read once here. View preferences does not refresh these labels, so they keep the text
        // they had at construction.
        panel.add (new JLabel (Integer.toString (prefs.getInt ("L1NetControl.ip_destination3", 0)) + "."), c);
        panel.add (new JLabel (Integer.toString (prefs.getInt ("L1NetControl.ip_destination2", 0)) + "."), c);
        mepDestinationHigh = prefs.getInt ("L1TfcControl.mepDestinationHigh", 1);
        mepDestinationHighTF = new JTextField (Integer.toString (mepDestinationHigh), 3);
        mepDestinationHighTF.setToolTipText ("MEP destination (dec)");
        panel.add (mepDestinationHighTF, c);
        panel.add (new JLabel ("."), c);
        mepDestinationLow = prefs.getInt ("L1TfcControl.mepDestinationLow", 1);
        mepDestinationLowTF = new JTextField (Integer.toString (mepDestinationLow), 3);
        mepDestinationLowTF.setToolTipText ("MEP destination (dec)");
        panel.add (mepDestinationLowTF, c);
        // High is shifted up four bits. Bits 6–7 of low move to bits 2–3. Low's three bottom bits
        // minus one, masked to two bits, fill bits 0–1, since subtraction binds before &. For high
        // 1 and low 1: 16 | 0 | 0 = 0x10. For high 1 and low 65 (0x41): 16 | 4 | 0 = 0x14. A low
        // whose bottom three bits are 000 gives -1 & 3 = 3.
        mepDestination = (mepDestinationHigh << 4) | ((mepDestinationLow & 0xc0) >> 4) | ((mepDestinationLow & 0x7) - 1 & 3);

        c.anchor = GridBagConstraints.EAST;
        panel.add (new JLabel ("L0 ID"), c);
        l0ID = prefs.getInt ("L1TfcControl.l0ID", 0);
        // Width 1 fits one digit, matching the 0–3 range in the tool tip, but nothing enforces
        // that range.
        l0IDTF = new JTextField (Integer.toString (l0ID), 1);
        l0IDTF.setToolTipText ("L0 ID (0-3 dec)");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        panel.add (l0IDTF, c);

        return panel;
    }
    
    /**
     * Holds the latency field and the static destination and Auto TFC check boxes. Their values go
     * to hardware only on Apply or setStateFromPreferences.
     */
    public JPanel makeMepSlavePanel() {
        JPanel panel = new JPanel();
        panel.setBorder (BorderFactory.createTitledBorder ("MEP slave controls"));
        panel.setLayout (new GridBagLayout());
        // Define a constraint for stacked components
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2, 2, 2, 2);

        c.anchor = GridBagConstraints.EAST;
        panel.add (new JLabel ("Latency compensation"), c);
        int latency = prefs.getInt ("L1TfcControl.latency", 0x1e);
        // The default 0x1e shows as 1e. Apply parses this field with radix 16.
        latencyTF = new JTextField (String.format ("%02x", latency), 2);
        latencyTF.setToolTipText ("TFC latency compensation (hex)");
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        panel.add (latencyTF, c);
        
        staticDest = prefs.getBoolean ("L1TfcControl.mep_static_dest", true);
        staticDestCB = new JCheckBox ("Static destination", staticDest);     
        staticDestCB.setToolTipText ("Use fixed destination address for MEPs");
        c.gridwidth = 1;
        panel.add (staticDestCB, c);

        mepNoTfc = prefs.getBoolean ("L1TfcControl.mep_no_tfc", true);
        // This box holds the mep_no_tfc preference directly. Apply passes its negation to
        // setMepTfcControl, so a ticked box turns that control off, and View registers negates the
        // getter back.
        mepNoTfcCB = new JCheckBox ("Auto TFC", mepNoTfc);     
        mepNoTfcCB.setToolTipText ("Autogenerate TFC MEP building commands");
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add (mepNoTfcCB, c);

        return panel;
    }
    
    /**
     * Two rows of A/B check boxes. Enables default to true and inverted polarity to false, the
     * same defaults as in setStateFromPreferences.
     */
    public JPanel makeThrottlePanel() {
        JPanel panel = new JPanel();
        panel.setBorder (BorderFactory.createTitledBorder ("Throttle controls"));
        panel.setLayout (new GridBagLayout());
        // Define a constraint for stacked components
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2, 2, 2, 2);
        
        // Enable throttle inputs
        c.anchor = GridBagConstraints.WEST;
        panel.add (new JLabel ("Enables"), c);
        throttleAEnable = prefs.getBoolean ("L1TfcControl.throttle_a_enable", true);
        throttleAEnableCB = new JCheckBox ("A", throttleAEnable);     
        throttleAEnableCB.setToolTipText ("Enable A throttle");
        c.anchor = GridBagConstraints.EAST;
        panel.add (throttleAEnableCB, c);
        throttleBEnable = prefs.getBoolean ("L1TfcControl.throttle_b_enable", true);
        throttleBEnableCB = new JCheckBox ("B", throttleBEnable);     
        throttleBEnableCB.setToolTipText ("Enable B throttle");
        c.anchor = GridBagConstraints.EAST;
        panel.add (throttleBEnableCB, c);
        
        // Invert throttle input polarity
        c.anchor = GridBagConstraints.WEST;
        panel.add (new JLabel ("Inverted polarity"), c);
        throttleAInverted = prefs.getBoolean ("L1TfcControl.throttle_a_inverted", false);
        throttleAInvertedCB = new JCheckBox ("A", throttleAInverted);     
        throttleAInvertedCB.setToolTipText ("Invert polarity of A throttle");
        c.anchor = GridBagConstraints.EAST;
        panel.add (throttleAInvertedCB, c);
        throttleBInverted = prefs.getBoolean ("L1TfcControl.throttle_b_inverted", false);
        throttleBInvertedCB = new JCheckBox ("B", throttleBInverted);     
        throttleBInvertedCB.setToolTipText ("Invert polarity of B throttle");
        c.anchor = GridBagConstraints.EAST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add (throttleBInvertedCB, c);
        
        return panel;
    }

    /**
     * Dispatches on the action command string set on each button and check box, and a string with
     * no matching branch does nothing. It runs on the Swing event thread, so the interface waits
     * on each JniL1 call.
     */
    public void actionPerformed (ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals ("MEPDestination")) {
            // Sets bit 15, puts L0 ID in bits 12–13 and the destination in bits 0–11. For l0ID 2
            // and mepDestination 0x10: 0x8000 | 0x2000 | 0x010 = 0xA010.
            int command_value = 0x8000 | ((l0ID & 0x3) << 12) | (mepDestination & 0xfff);
            // The second argument is true here and false for every other TFC command in this
            // handler.
            l1.issueTfcCommand (command_value, true);
        } else if (command.equals ("apply")) {
            // Each parse comes before its store. Text that parseInt rejects throws
            // NumberFormatException and ends the branch at that field, with earlier setters and
            // preferences already written and sendConfiguration never reached.
            mepDestinationHigh = Integer.parseInt (mepDestinationHighTF.getText(), 10);
            prefs.putInt ("L1TfcControl.mepDestinationHigh", mepDestinationHigh);
            mepDestinationLow = Integer.parseInt (mepDestinationLowTF.getText(), 10);
            prefs.putInt ("L1TfcControl.mepDestinationLow", mepDestinationLow);
            // Rebuilt only after both parts are parsed, so the destination sent later matches the
            // values just stored.
            mepDestination = (mepDestinationHigh << 4) | ((mepDestinationLow & 0xc0) >> 4) | ((mepDestinationLow & 0x7) - 1 & 3);
            // No radix is given, so this parses as decimal.
            l0ID = Integer.parseInt (l0IDTF.getText());
            prefs.putInt ("L1TfcControl.l0ID", l0ID);
            
            l1.setMepFixedDestination (staticDestCB.isSelected());
            prefs.putBoolean ("L1TfcControl.mep_static_dest", staticDestCB.isSelected());
            l1.setMepTfcControl (!mepNoTfcCB.isSelected());
            prefs.putBoolean ("L1TfcControl.mep_no_tfc", mepNoTfcCB.isSelected());
            l1.setThrottleAEnable (throttleAEnableCB.isSelected());
            prefs.putBoolean ("L1TfcControl.throttle_a_enable", throttleAEnableCB.isSelected());
            l1.setThrottleBEnable (throttleBEnableCB.isSelected());
            prefs.putBoolean ("L1TfcControl.throttle_b_enable", throttleBEnableCB.isSelected());
            l1.setInvertedThrottleAPolarity (throttleAInvertedCB.isSelected());
            prefs.putBoolean ("L1TfcControl.throttle_a_inverted", throttleAInvertedCB.isSelected());
            l1.setInvertedThrottleBPolarity (throttleBInvertedCB.isSelected());
            prefs.putBoolean ("L1TfcControl.throttle_b_inverted", throttleBInvertedCB.isSelected());            
            mepPackingFactor = Integer.parseInt (mepPackingFactorTF.getText(), 10);
            l1.setMepEventCount (mepPackingFactor);
            prefs.putInt ("L1MepControl.packing_factor", mepPackingFactor);
            // Radix 16 matches the %04x text the field is filled with.
            mepHighWater = Integer.parseInt (mepHighWaterTF.getText(), 16);
            l1.setTruncationHwm (mepHighWater);
            prefs.putInt ("L1MepControl.hwm", mepHighWater);
            int l1Id = Integer.parseInt (l1IdTF.getText(), 16);
            l1.setL1Id (l1Id);
            prefs.putInt ("L1MepControl.l1_id", l1Id);
            int partitionId = Integer.parseInt (partitionIdTF.getText(), 16);
            l1.setPartitionId (partitionId);
            prefs.putInt ("L1MepControl.partition_id", partitionId);
            int latency = Integer.parseInt (latencyTF.getText(), 16);
            l1.setLatencyCompensation (latency);
            prefs.putInt ("L1TfcControl.latency", latency);
            // Comes after every setter above, so it runs once all the values have been set.
            l1.sendConfiguration();
        } else if (command.equals ("preferences")) {
            // Reloads every widget from stored values with the builders' defaults. It does not
            // recompute mepDestination and does not touch hardware.
            feReset = prefs.getBoolean ("L1TfcControl.fe_reset", true);
            feResetCB.setSelected (feReset);
            evidReset = prefs.getBoolean ("L1TfcControl.evid_reset", false);
            evidResetCB.setSelected (evidReset);
            bxidReset = prefs.getBoolean ("L1TfcControl.bxid_reset", false);
            bxidResetCB.setSelected (bxidReset);
            mepDestinationHigh = prefs.getInt ("L1TfcControl.mepDestinationHigh", 1);
            mepDestinationHighTF.setText (Integer.toString (mepDestinationHigh));
            mepDestinationLow = prefs.getInt ("L1TfcControl.mepDestinationLow", 1);
            mepDestinationLowTF.setText (Integer.toString (mepDestinationLow));
            l0ID = prefs.getInt ("L1TfcControl.l0ID", 0);
            l0IDTF.setText (Integer.toString (l0ID));
            staticDestCB.setSelected (prefs.getBoolean ("L1TfcControl.mep_static_dest", true));
            mepNoTfcCB.setSelected (prefs.getBoolean ("L1TfcControl.mep_no_tfc", true));
            throttleAEnableCB.setSelected (prefs.getBoolean ("L1TfcControl.throttle_a_enable", true));
            throttleBEnableCB.setSelected (prefs.getBoolean ("L1TfcControl.throttle_b_enable", true));
            throttleAInvertedCB.setSelected (prefs.getBoolean ("L1TfcControl.throttle_a_inverted", false));
            throttleBInvertedCB.setSelected (prefs.getBoolean ("L1TfcControl.throttle_b_inverted", false));
            mepPackingFactor = prefs.getInt ("L1MepControl.packing_factor", 1);
            mepPackingFactorTF.setText (Integer.toString(mepPackingFactor));
            mepHighWater = prefs.getInt ("L1MepControl.hwm", 0x1000);
            mepHighWaterTF.setText (String.format("%04x", mepHighWater));
            int l1Id = prefs.getInt ("L1MepControl.l1_id", 0x80);
            l1IdTF.setText (String.format ("%04x", l1Id));
            int partitionId = prefs.getInt ("L1MepControl.partition_id", 0x01);
            partitionIdTF.setText (String.format ("%08x", partitionId));
            int latency = prefs.getInt ("L1TfcControl.latency", 0x1e);
            latencyTF.setText (String.format ("%02x", latency));
        } else if (command.equals ("registers")) {
            // receiveConfiguration runs before the getters. The destination fields, L0 ID and
            // reset check boxes stay as they were, and nothing is written to preferences.
            l1.receiveConfiguration();
            staticDestCB.setSelected (l1.getMepFixedDestination());
            // Negated because the box shows the mep_no_tfc sense, the opposite of the getter.
            mepNoTfcCB.setSelected (! l1.getMepTfcControl());
            throttleAEnableCB.setSelected (l1.getThrottleAEnable());
            throttleBEnableCB.setSelected (l1.getThrottleBEnable());
            throttleAInvertedCB.setSelected (l1.getInvertedThrottleAPolarity());
            throttleBInvertedCB.setSelected (l1.getInvertedThrottleBPolarity());
            mepPackingFactorTF.setText (Integer.toString (l1.getMepEventCount()));
            mepHighWaterTF.setText (String.format ("%04x", l1.getTruncationHwm()));
            l1IdTF.setText (String.format ("%04x", l1.getL1Id()));
            partitionIdTF.setText (String.format ("%08x", l1.getPartitionId()));
            latencyTF.setText (String.format ("%02x", l1.getLatencyCompensation()));            
        } else if (command.equals ("TFCReset")) {
            // The binary literal gives a base of 0x40, and each ticked box ORs in one low bit.
            // With FE and BxId reset ticked: 0x40 | 0x04 | 0x01 = 0x45.
            int command_value = Integer.parseInt ("01000000", 2);
            if (feResetCB.isSelected())
                command_value |= 0x04;
            if (bxidResetCB.isSelected())
                command_value |= 0x01;
            if (evidResetCB.isSelected())
                command_value |= 0x02;
            l1.issueTfcCommand (command_value, false);
        } else if (command.equals ("FEReset") || command.equals ("EVIDReset") || command.equals ("BXIDReset")) {
            // Any one toggle writes all three reset preferences from the current boxes, so they
            // are saved at once rather than on Apply.
            prefs.putBoolean ("L1TfcControl.fe_reset", feResetCB.isSelected());
            prefs.putBoolean ("L1TfcControl.evid_reset", evidResetCB.isSelected());
            prefs.putBoolean ("L1TfcControl.bxid_reset", bxidResetCB.isSelected());
        } else if (command.equals ("calibrationPulse")) {
            // The binary literals give 0x10 here, 0x14 for fibre test and 0x80 for ROT. Each is
            // sent as is, with no check box input.
            int command_value = Integer.parseInt ("00010000", 2);
            l1.issueTfcCommand (command_value, false);
        } else if (command.equals ("fibreTest")) {
            int command_value = Integer.parseInt ("00010100", 2);
            l1.issueTfcCommand (command_value, false);
        } else if (command.equals ("ROT")) {
            int command_value = Integer.parseInt ("10000000", 2);
            l1.issueTfcCommand (command_value, false);
        }
    }
    
    // Update preferences from supplied status
    static public void setStateFromRegisters (Preferences prefs, JniL1 l1) {
        
        // Store register values in preferences
        prefs.putBoolean ("L1TfcControl.mep_static_dest", l1.getMepFixedDestination());            
        // Negated so the stored value matches the Auto TFC box's sense. This method does not call
        // receiveConfiguration; it stores whatever the getters return and leaves destination, L0
        // ID and reset preferences unchanged.
        prefs.putBoolean ("L1TfcControl.mep_no_tfc", ! l1.getMepTfcControl());            
        prefs.putBoolean ("L1TfcControl.throttle_a_enable", l1.getThrottleAEnable());           
        prefs.putBoolean ("L1TfcControl.throttle_b_enable", l1.getThrottleBEnable());            
        prefs.putBoolean ("L1TfcControl.throttle_a_inverted", l1.getInvertedThrottleAPolarity());           
        prefs.putBoolean ("L1TfcControl.throttle_b_inverted", l1.getInvertedThrottleBPolarity());            
        // Stored under L1MepControl keys, the same keys the formatting panel reads.
        prefs.putInt ("L1MepControl.packing_factor", l1.getMepEventCount());         
        prefs.putInt ("L1MepControl.hwm", l1.getTruncationHwm());           
        prefs.putInt ("L1MepControl.l1_id", l1.getL1Id());         
        prefs.putInt ("L1MepControl.partition_id", l1.getPartitionId());         
        prefs.putInt ("L1TfcControl.latency", l1.getLatencyCompensation());
    }
    
    // Send preferences to the instrument
    static public void setStateFromPreferences (Preferences prefs, JniL1 l1) {
        // Get preferences and set registers
        l1.setMepFixedDestination (prefs.getBoolean ("L1TfcControl.mep_static_dest", true));
        // Negated back from the stored mep_no_tfc sense, as on Apply. Unlike Apply, this method
        // only calls setters and never calls sendConfiguration.
        l1.setMepTfcControl (! prefs.getBoolean ("L1TfcControl.mep_no_tfc", true));
        l1.setThrottleAEnable (prefs.getBoolean ("L1TfcControl.throttle_a_enable", true));
        l1.setThrottleBEnable (prefs.getBoolean ("L1TfcControl.throttle_b_enable", true));
        l1.setInvertedThrottleAPolarity (prefs.getBoolean ("L1TfcControl.throttle_a_inverted", false));
        l1.setInvertedThrottleBPolarity (prefs.getBoolean ("L1TfcControl.throttle_b_inverted", false));
        // The defaults here match those the panel builders use when a key is absent.
        l1.setMepEventCount (prefs.getInt ("L1MepControl.packing_factor", 1));
        l1.setTruncationHwm (prefs.getInt ("L1MepControl.hwm", 0x1000));
        l1.setL1Id (prefs.getInt ("L1MepControl.l1_id", 0x80));
        l1.setPartitionId (prefs.getInt ("L1MepControl.partition_id", 0x01));
        l1.setLatencyCompensation (prefs.getInt ("L1TfcControl.latency", 0x1e));
    }
}
