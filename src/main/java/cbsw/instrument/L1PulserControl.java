/*
 * Builds a Swing panel of five integer text fields, four check boxes and three buttons for L1
 * pulser settings, and keeps those settings in step among the widgets, a Preferences node and the
 * l1 object. The widgets start from values stored under keys prefixed "L1PulserControl.". Apply
 * parses the widgets, stores them in preferences, passes them to l1's setters and then calls
 * sendConfiguration. View registers calls receiveConfiguration and shows l1's getter values, and
 * View preferences reloads the stored values. Two static helpers copy the same keys from
 * preferences into l1, or from l1 into preferences, without building a panel.
 */
package cbsw.instrument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Control panel for the L1 pulser settings */

public class L1PulserControl extends JPanel implements ActionListener {
   JniL1 l1;
   /**
    * Shared with the static helpers below. The integer defaults (1, 108, 200, 1, 0) appear in the
    * constructor, in the preferences action and in setStateFromPreferences, so a key or default
    * changed in one place must be changed in all of them.
    */
   Preferences prefs;

   /**
    * Each integer setting has a text field plus an int copy. The int is set only in the
    * constructor and on Apply, so after View registers or View preferences the field text can
    * differ from it until Apply is pressed.
    */
   JTextField burstCountTF;
   int burstCount;
   JTextField burstIntervalTF;
   int burstInterval;
   JTextField burstDelayTF;
   int burstDelay;
   JTextField pulseCountTF;
   int pulseCount;
   JTextField pulseIntervalTF;
   int pulseInterval;
   
   /**
    * The check boxes follow the same pattern: each boolean copy changes only in the constructor
    * and on Apply, never when the view buttons refresh the boxes.
    */
   JCheckBox autoBGoCB;
   boolean autoBGo;
   JCheckBox pulseTriggerEnableCB;
   boolean pulseTriggerEnable;
   JCheckBox pulseTriggerClockedCB;
   boolean pulseTriggerClocked;
   JCheckBox pulserRepeatCB;
   boolean pulserRepeat;

   public L1PulserControl(JniL1 l1, Preferences prefs) {
      
      this.l1 = l1;
      this.prefs = prefs;
      
      // Components are added left to right, and a gridwidth of REMAINDER closes the current row.
      // This gives four rows: burst count, delay and interval; pulse count and interval; the four
      // check boxes; and the three buttons. The same constraints object is reused because add
      // copies its values.
      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.VERTICAL;
      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets(2,2,2,2); // top,left,bottom,right

      c.anchor = GridBagConstraints.EAST;
      JLabel lb = new JLabel("Burst count");
      add(lb,c);
      // A missing key yields the default, so a preferences node with nothing stored shows one
      // burst.
      burstCount = this.prefs.getInt("L1PulserControl.burstCount", 1);
      burstCountTF = new JTextField(Integer.toString(burstCount), 5);
      burstCountTF.setEditable(true);
      // Pressing Enter fires this listener with the field text as the action command. That text
      // matches none of the commands handled in actionPerformed, so typing alone changes nothing
      // until Apply.
      burstCountTF.addActionListener(this);
      burstCountTF.setToolTipText("Number of bursts");
      c.anchor = GridBagConstraints.WEST;
      add(burstCountTF, c);

      c.anchor = GridBagConstraints.EAST;
      JLabel lb2 = new JLabel("Burst delay");
      add(lb2,c);
      // The tooltip gives 25 ns per count, so the default 108 reads as 108 × 25 = 2700 ns.
      burstDelay = this.prefs.getInt("L1PulserControl.burstDelay", 108);
      burstDelayTF = new JTextField(Integer.toString(burstDelay), 5);
      burstDelayTF.setEditable(true);
      burstDelayTF.addActionListener(this);
      burstDelayTF.setToolTipText("Burst delay (1=25ns)");
      c.fill = GridBagConstraints.VERTICAL;
      c.anchor = GridBagConstraints.WEST;
      add(burstDelayTF, c);

      c.anchor = GridBagConstraints.EAST;
      JLabel lb3 = new JLabel("Burst interval");
      add(lb3,c);
      burstInterval = this.prefs.getInt("L1PulserControl.burstInterval", 200);
      burstIntervalTF = new JTextField(Integer.toString(burstInterval), 5);
      burstIntervalTF.setEditable(true);
      burstIntervalTF.addActionListener(this);
      burstIntervalTF.setToolTipText("Burst gap (1=25ns)");
      c.fill = GridBagConstraints.VERTICAL;
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth = GridBagConstraints.REMAINDER;
      add(burstIntervalTF,c);
      // Resetting gridwidth to 1 stops the next label from also taking a whole row.
      c.gridwidth = 1;

      c.anchor = GridBagConstraints.EAST;
      JLabel lb4 = new JLabel("Pulse count");
      add(lb4,c);
      pulseCount = this.prefs.getInt("L1PulserControl.pulseCount", 1);
      pulseCountTF = new JTextField(Integer.toString(pulseCount), 5);
      pulseCountTF.setEditable(true);
      pulseCountTF.addActionListener(this);
      pulseCountTF.setToolTipText("Number of pulses");
      c.fill = GridBagConstraints.VERTICAL;
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth = 1;
      add(pulseCountTF,c);

      c.anchor = GridBagConstraints.EAST;
      JLabel lb5 = new JLabel("Pulse interval");
      add(lb5,c);
      pulseInterval = this.prefs.getInt("L1PulserControl.pulseInterval", 0);
      pulseIntervalTF = new JTextField(Integer.toString(pulseInterval), 5);
      pulseIntervalTF.setEditable(true);
      pulseIntervalTF.addActionListener(this);
      pulseIntervalTF.setToolTipText("Pulse gap (1=25ns)");
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.VERTICAL;
      c.anchor = GridBagConstraints.WEST;
      add(pulseIntervalTF,c);

      // No action command is set on the check boxes, so their events carry the box text, such as
      // "AutoB", and fall through actionPerformed without effect.
      autoBGo = this.prefs.getBoolean("L1PulserControl.autoBGo", false);
      autoBGoCB = new JCheckBox("AutoB",autoBGo);
      autoBGoCB.addActionListener(this);
      autoBGoCB.setToolTipText("Automatic broadcast on burst");
      c.gridwidth = 1;
      add(autoBGoCB, c);

      pulseTriggerEnable = this.prefs.getBoolean("L1PulserControl.pulseTriggerEnable", false);
      pulseTriggerEnableCB = new JCheckBox("External",pulseTriggerEnable);
      pulseTriggerEnableCB.addActionListener(this);
      pulseTriggerEnableCB.setToolTipText("Enable external pulser trigger");
      add(pulseTriggerEnableCB, c);

      // The key is spelled pulseTrigerClocked here and in every other use in this class; new code
      // must use the same spelling to reach the stored value.
      pulseTriggerClocked = this.prefs.getBoolean("L1PulserControl.pulseTrigerClocked", false);
      pulseTriggerClockedCB = new JCheckBox("Clocked",pulseTriggerClocked);
      pulseTriggerClockedCB.addActionListener(this);
      pulseTriggerClockedCB.setToolTipText("Clocked or edge sensitive");
      add(pulseTriggerClockedCB, c);

      pulserRepeat = this.prefs.getBoolean("L1PulserControl.pulserRepeat", false);
      pulserRepeatCB = new JCheckBox("Repeat",pulserRepeat);
      pulserRepeatCB.addActionListener(this);
      pulserRepeatCB.setToolTipText("Continuously repeat burst cycle");
      c.gridwidth = GridBagConstraints.REMAINDER;
      add(pulserRepeatCB, c);
      c.gridwidth = 1;

      // Only the three buttons set explicit action commands, and those are the only commands
      // actionPerformed acts on.
      JButton preferencesButton = new JButton("View preferences");
      preferencesButton.addActionListener(this);
      preferencesButton.setActionCommand("preferences");
      add(preferencesButton, c);

      c.gridwidth = 1;
      JButton registersButton = new JButton("View registers");
      registersButton.addActionListener(this);
      registersButton.setActionCommand("registers");
      add(registersButton, c);

      c.gridwidth = GridBagConstraints.REMAINDER;
      JButton applyButton = new JButton("Apply");
      applyButton.addActionListener(this);
      applyButton.setActionCommand("apply");
      add(applyButton, c);

   }


   @Override
   public void actionPerformed(ActionEvent e) {
      
      String action = e.getActionCommand();
      // A null command is ignored. Enter in a text field or a check-box toggle gives a non-null
      // command that simply matches no branch.
      if(action == null) return;

      // Fields are parsed one at a time. Text that is not a decimal int (blank, "1.5", or beyond
      // int range) makes Integer.parseInt throw NumberFormatException. Settings handled before
      // that field are then already stored and set, while later ones and sendConfiguration are
      // skipped.
      if(action.equals("apply")) {
      
         // Update parameters and apply to hardware
         
         burstCount = Integer.parseInt(burstCountTF.getText());
         prefs.putInt("L1PulserControl.burstCount", burstCount);
         l1.setPulserBurstCount(burstCount);
      
         burstDelay = Integer.parseInt(burstDelayTF.getText());
         prefs.putInt("L1PulserControl.burstDelay", burstDelay);
         l1.setPulserBurstDelay(burstDelay);
      
         burstInterval = Integer.parseInt(burstIntervalTF.getText());
         prefs.putInt("L1PulserControl.burstInterval", burstInterval);
         l1.setPulserBurstInterval(burstInterval);
      
         pulseCount = Integer.parseInt(pulseCountTF.getText());
         prefs.putInt("L1PulserControl.pulseCount", pulseCount);
         l1.setPulserPulseCount(pulseCount);
      
         pulseInterval = Integer.parseInt(pulseIntervalTF.getText());
         prefs.putInt("L1PulserControl.pulseInterval", pulseInterval);
         l1.setPulserPulseInterval(pulseInterval);
      
         autoBGo = autoBGoCB.isSelected();
         prefs.putBoolean("L1PulserControl.autoBGo", autoBGo);
         l1.setPulserAutoBGo(autoBGo);
      
         pulseTriggerEnable = pulseTriggerEnableCB.isSelected();
         prefs.putBoolean("L1PulserControl.pulseTriggerEnable", pulseTriggerEnable);
         l1.setPulserExternalTriggerEnable(pulseTriggerEnable);
      
         pulseTriggerClocked = pulseTriggerClockedCB.isSelected();
         prefs.putBoolean("L1PulserControl.pulseTrigerClocked", pulseTriggerClocked);
         l1.setPulserExternalTriggerClocked(pulseTriggerClocked);
      
         pulserRepeat = pulserRepeatCB.isSelected();
         prefs.putBoolean("L1PulserControl.pulserRepeat", pulserRepeat);
         
         // Called once, after every setter in this branch, so all values from this Apply are in
         // place before it runs.
         l1.sendConfiguration();

      } else if(action.equals("registers")) {
      
         // Show the values read back from hardware
         
         l1.receiveConfiguration();
         
         // The getters are read only after receiveConfiguration. Only the widgets change here; the
         // int and boolean copies and the stored preferences stay as they were.
         int regBurstCount = l1.getPulserBurstCount();
         burstCountTF.setText(Integer.toString(regBurstCount));
      
         int regBurstDelay = l1.getPulserBurstDelay();
         burstDelayTF.setText(Integer.toString(regBurstDelay));
      
         int regBurstInterval = l1.getPulserBurstInterval();
         burstIntervalTF.setText(Integer.toString(regBurstInterval));
      
         int regPulseCount = l1.getPulserPulseCount();
         pulseCountTF.setText(Integer.toString(regPulseCount));
      
         int regPulseInterval = l1.getPulserPulseInterval();
         pulseIntervalTF.setText(Integer.toString(regPulseInterval));
      
         boolean regAutoBGo = l1.getPulserAutoBGo();
         autoBGoCB.setSelected(regAutoBGo);
      
         boolean regTriggerEnable = l1.getPulserExternalTriggerEnable();
         pulseTriggerEnableCB.setSelected(regTriggerEnable);
      
         boolean regTriggerClocked = l1.getPulserExternalTriggerClocked();
         pulseTriggerClockedCB.setSelected(regTriggerClocked);
         
      } else if(action.equals("preferences")) {

         // Show the values stored in preferences
         
         int prefBurstCount = prefs.getInt("L1PulserControl.burstCount",1);
         // The same keys and defaults as the constructor are used, so a key never stored shows the
         // construction default. The cached ints and booleans are not touched.
         burstCountTF.setText(Integer.toString(prefBurstCount));
      
         int prefBurstDelay = prefs.getInt("L1PulserControl.burstDelay", 108);
         burstDelayTF.setText(Integer.toString(prefBurstDelay));
      
         int prefBurstInterval = prefs.getInt("L1PulserControl.burstInterval", 200);
         burstIntervalTF.setText(Integer.toString(prefBurstInterval));
      
         int prefPulseCount = prefs.getInt("L1PulserControl.pulseCount", 1);
         pulseCountTF.setText(Integer.toString(prefPulseCount));
         
         int prefPulseInterval = prefs.getInt("L1PulserControl.pulseInterval", 0);
         pulseIntervalTF.setText(Integer.toString(prefPulseInterval));
      
         boolean prefAutoBGo = prefs.getBoolean("L1PulserControl.autoBGo", false);
         autoBGoCB.setSelected(prefAutoBGo);
      
         boolean prefTriggerEnable = prefs.getBoolean("L1PulserControl.pulseTriggerEnable", false);
         pulseTriggerEnableCB.setSelected(prefTriggerEnable);
      
         boolean prefTriggerClocked = prefs.getBoolean("L1PulserControl.pulseTrigerClocked", false);
         pulseTriggerClockedCB.setSelected(prefTriggerClocked);
         
         boolean prefRepeat = prefs.getBoolean("L1PulserControl.pulserRepeat", false);
         pulserRepeatCB.setSelected(prefRepeat);
         
      }
   }

    
   /**
    * Copies the stored settings into l1's setters, using the same defaults as the panel for
    * missing keys. It does not call sendConfiguration.
    */
   static public void setStateFromPreferences(Preferences prefs, JniL1 l1) {
   
      l1.setPulserBurstCount(prefs.getInt("L1PulserControl.burstCount", 1));

      l1.setPulserBurstDelay(prefs.getInt("L1PulserControl.burstDelay", 108));
         
      l1.setPulserBurstInterval(prefs.getInt("L1PulserControl.burstInterval", 200));
         
      l1.setPulserPulseCount(prefs.getInt("L1PulserControl.pulseCount", 1));

      l1.setPulserPulseInterval(prefs.getInt("L1PulserControl.pulseInterval", 0));
         
      l1.setPulserAutoBGo(prefs.getBoolean("L1PulserControl.autoBGo", false));
         
      l1.setPulserExternalTriggerEnable(prefs.getBoolean("L1PulserControl.pulseTriggerEnable", false));
         
      l1.setPulserExternalTriggerClocked(prefs.getBoolean("L1PulserControl.pulseTrigerClocked", false));
  
   }

   /**
    * Writes l1's getter values into preferences, overwriting any stored ones, so a panel built
    * later or a setStateFromPreferences call picks them up. Unlike the registers action, it calls
    * no receiveConfiguration before reading.
    */
   static public void setStateFromRegisters(Preferences prefs, JniL1 l1) {
   
      prefs.putInt("L1PulserControl.burstCount", l1.getPulserBurstCount());
      prefs.putInt("L1PulserControl.burstDelay", l1.getPulserBurstDelay());
         
      prefs.putInt("L1PulserControl.burstInterval", l1.getPulserBurstInterval());
         
      prefs.putInt("L1PulserControl.pulseCount", l1.getPulserPulseCount());

      prefs.putInt("L1PulserControl.pulseInterval", l1.getPulserPulseInterval());
         
      prefs.putBoolean("L1PulserControl.autoBGo", l1.getPulserAutoBGo());
         
      prefs.putBoolean("L1PulserControl.pulseTriggerEnable", l1.getPulserExternalTriggerEnable());
         
      prefs.putBoolean("L1PulserControl.pulseTrigerClocked", l1.getPulserExternalTriggerClocked());
     
   }
}
