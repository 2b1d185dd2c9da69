/*
 * Builds a Swing control panel for an L1 prototype board reached through a JniL1R3 wrapper. It
 * turns menu picks, buttons, text fields and mouse clicks into numbered register writes through
 * requestConfiguration, and shows polled status in cell arrays, progress bars and text fields. The
 * inner panels and menus share the outer object's fields: the device handle l1r3, the twelve
 * channelConfiguration words, the pulserControl word and the Preferences node prefs. Opening the
 * device reloads the saved settings and starts a one-second Swing Timer. Each tick reaches the
 * outer actionPerformed and TTCCounterPanel with a null command, which both treat as a poll.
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
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Fields are package-visible so the inner panels can read and write them directly. Most of them
 * are assigned in the constructor, and the order of those assignments matters, as noted there.
 */
public class L1ProtoRev3Control extends JPanel implements ActionListener, MouseListener
{
	/**
	 * Device wrapper shared by every inner panel. It is created once in the constructor and opened
	 * and closed by DeviceControlPanel.
	 */
	JniL1R3 l1r3;
	/**
	 * True from a successful openUSB (return code 0) until the next close; it decides whether the
	 * open/close button opens or closes.
	 */
	boolean l1r3Open = false;
	/**
	 * Pulser bits from the last Burst request: 4 for auto broadcast, 8 for external trigger and
	 * 0x10 for a clocked trigger. The broadcast buttons reuse it when they toggle bit 0 of
	 * register 5, so until the first burst they write 0 and then 1.
	 */
	int pulserControl = 0;
	/**
	 * One word per input channel, mirroring what was last sent to register 0x10+channel. Bit 0
	 * maps to row 3 of inControlsCA, bit 1 to row 2, bit 2 to row 1 and bit 3 to row 0; the
	 * writers here touch only those four bits.
	 */
	int[] channelConfiguration;
	/**
	 * Clickable grid showing the low four bits of each channel word; mouseClicked turns clicks on
	 * it into configuration writes.
	 */
	CellArray_2 inControlsCA;
    /**
     * Four error bars, two buffer bars and one event bar, all created by CounterPanel and
     * refreshed on each poll.
     */
    JProgressBar[] errorsPB;
    JProgressBar[] countersPB;
    JProgressBar eventsPB;
    /**
     * Class-level Preferences node; it holds the last chosen device serial and has one child node
     * per serial.
     */
    Preferences rootPrefs;
    /**
     * Per-serial child node that every other saved setting is read from and written to; it is
     * replaced whenever the serial changes.
     */
    Preferences prefs;
	PulserControlPanel pulserControlPanel;
	/**
	 * Self-reference set first in the constructor, so DeviceControlPanel can reach the outer
	 * setPreferences.
	 */
	L1ProtoRev3Control l1r3control;
	JComboBox memoryIdCombo;
	/**
	 * memoryId, readStart and txPacketRequest are the three arguments passed to requestPackets;
	 * readStart and txPacketRequest are typed and shown in hex.
	 */
	int memoryId;
	JTextField readStartTF;
	int readStart;
	JTextField txPacketRequestTF;
	int txPacketRequest;
    /**
     * Fires once a second while running; its events carry a null action command, which is how the
     * listeners tell a poll from a widget action.
     */
    Timer timer;
    /**
     * Number of completed polls.
     */
    int ticks;
    JPanel panel;
    /**
     * Four indicator arrays, each with one column per input section and one row per status bit.
     */
    CellArray_2 inSync, clkCorrection, bufferError, inFlags;
    /**
     * One-row array of five lit status flags, built in makeGeneralStatusPanel.
     */
    CellArray_2 generalStatusCA;
    CellArray_2 outSyncCA;

	
	/**
	 * The class for board opening controls.
	 */
	public class DeviceControlPanel extends JPanel implements ActionListener{
        JButton openCloseButton;
        JComboBox deviceSerialCombo;
        int deviceSerial;
		public DeviceControlPanel(){
			super();
			// Reads the last used serial, or 1 if none is saved. This constructor also assigns
			// prefs, so the outer constructor must build this panel before anything else reads
			// prefs.
			deviceSerial = rootPrefs.getInt("L1ProtoRev3Control.deviceSerial",1);
            // The path "L1ProtoRev3Control/<serial>" under the package node is the same node that
            // rootPrefs.node(serial) returns in actionPerformed, so both routes pick the same
            // settings.
            prefs = Preferences.userNodeForPackage(L1ProtoRev3Control.class).node("L1ProtoRev3Control/"+Integer.toString(deviceSerial));
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridx = 0;
			c.gridwidth = 1;
			c.gridy = 0;
			c.gridheight = 1;
			c.insets = new Insets(2,2,2,2);
			openCloseButton = new JButton("Open L1");
			openCloseButton.setActionCommand("openCloseL1");
			openCloseButton.addActionListener(this);
			c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
			c.gridx = 0;
			c.gridwidth = 1;
			this.add(openCloseButton,c);
        	deviceSerialCombo = new JComboBox();
        	deviceSerialCombo.setEditable(true);
        	deviceSerialCombo.setMaximumRowCount(6);
        	// Offers serials 1 to 6 and preselects the saved one. If a saved serial is outside
        	// that range, the combo keeps showing its first item while deviceSerial keeps the
        	// saved value.
        	for(int i=0; i<6; i++){
        		deviceSerialCombo.addItem(Integer.toString(i+1));
        		if((i+1)==deviceSerial){
        			deviceSerialCombo.setSelectedIndex(i);
        		}
        	}
        	deviceSerialCombo.setActionCommand("serial");
        	deviceSerialCombo.addActionListener(this);
        	deviceSerialCombo.setToolTipText("Device open serial number");
			c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
			c.gridx = 1;
			c.gridwidth = 1;
			this.add(deviceSerialCombo, c);
		}

		/**
		 * Open/close toggles on l1r3Open. A successful open (rc 0) marks the device open, reloads
		 * the pulser and readback settings from the node for this serial, and only then starts
		 * polling. A nonzero rc changes nothing, so the button still reads Open L1.
		 */
		public void actionPerformed(ActionEvent ae){
			String cmd = ae.getActionCommand();
			if(cmd.equals("openCloseL1")){
				if(!l1r3Open){
					int rc = l1r3.openUSB("Cavendish L1 Proto3 USB",deviceSerial);
					System.out.println("openL1() rc = "+rc);
					if(rc==0){
						l1r3Open = true;
						openCloseButton.setText("Close L1");
						pulserControlPanel.setPreferences();
						l1r3control.setPreferences();
						// Polling starts only after a successful open, so timer ticks reach the
						// device only while it is open, unless start() is called separately.
						timer.start();
					}
				}else{
					// The timer is stopped before closeUSB, so no further tick is dispatched
					// against the closed device.
					timer.stop();
					int rc = l1r3.closeUSB();
					System.out.println("closeL1() rc = "+rc);
					// The open state is cleared whatever closeUSB returns.
					l1r3Open = false;
					openCloseButton.setText("Open L1");
				}
			}else if(cmd.equals("serial")){
				// The combo is editable, so text that is not a decimal integer makes
				// Integer.valueOf throw, leaving the serial and prefs unchanged. Picking a serial
				// only switches nodes; the values stored in that node are loaded on the next
				// successful open.
				deviceSerial = Integer.valueOf((String)deviceSerialCombo.getSelectedItem());
				rootPrefs.putInt("L1ProtoRev3Control.deviceSerial", deviceSerial);
				prefs = rootPrefs.node(Integer.toString(deviceSerial));
				System.out.println("deviceSerial = " + deviceSerial);
			}
		}
	}
	
	/**
	 * The Channel options menu class.
	 */
	public class OptionMenu extends JMenu implements ActionListener{
		/**
		 * Only the three mode items are grouped, so picking one clears the other two. The two
		 * inhibit items sit outside the group and each toggles on its own click.
		 */
		ButtonGroup modeGroup = new ButtonGroup();
		JRadioButtonMenuItem zsInhibitMI;
		JRadioButtonMenuItem inhibitMI;
		
		public OptionMenu(){
			super();
			this.setText("Options");
			zsInhibitMI = new JRadioButtonMenuItem("Zero-suppression inhibit");
			zsInhibitMI.setActionCommand("zsinhibit");
			zsInhibitMI.setSelected(true);
			zsInhibitMI.addActionListener(this);
			this.add(zsInhibitMI);
			inhibitMI = new JRadioButtonMenuItem("Inhibit all channels");
			inhibitMI.setActionCommand("inhibit");
			inhibitMI.setSelected(false);
			inhibitMI.addActionListener(this);
			this.add(inhibitMI);
			JMenu modeSelectMenu = new JMenu("LHCb/ALICE mode...");
			JRadioButtonMenuItem rmi = new JRadioButtonMenuItem("Header detect");
			rmi.addActionListener(this);
			rmi.setActionCommand("headerDetect");
			rmi.setSelected(true);
			modeSelectMenu.add(rmi);
			modeGroup.add(rmi);
			rmi = new JRadioButtonMenuItem("Force LHCb");
			rmi.addActionListener(this);
			rmi.setActionCommand("forceLHCb");
			modeSelectMenu.add(rmi);
			modeGroup.add(rmi);
			rmi = new JRadioButtonMenuItem("Force ALICE");
			rmi.addActionListener(this);
			rmi.setActionCommand("forceALICE");
			modeSelectMenu.add(rmi);
			modeGroup.add(rmi);
			this.add(modeSelectMenu);
		}

		public void actionPerformed(ActionEvent ev){
			String cmd = ev.getActionCommand();
			// Each branch rewrites all 12 channel words, sends each one to register 0x10+i, and
			// redraws the matching cell row from the bit just sent.
			if(cmd.equals("zsinhibit")){
				if(zsInhibitMI.isSelected()){
					System.out.println("Inhibit zero-suppression");
				}else{
					System.out.println("Enable zero-suppression");
				}
				for(int i=0; i<12; i++){
					// Selected clears bit 0 and deselected sets it; for example, word 0b0110
					// becomes 0b0111 when the item is cleared. Row 3 is lit only while bit 0 is
					// set.
					channelConfiguration[i] = (zsInhibitMI.isSelected())?(channelConfiguration[i] & 0xfffffffe):(channelConfiguration[i] | 1);
					l1r3.requestConfiguration(0x10+i, channelConfiguration[i]);
					if((channelConfiguration[i] & 1) == 1){
						inControlsCA.setCellOn(3,i);
					}else{
						inControlsCA.setCellOff(3,i);
					}
				}
			}else if(cmd.equals("inhibit")){
				if(inhibitMI.isSelected()){
					System.out.println("Inhibit all channels");
				}else{
					System.out.println("Enable all channels");
				}
				for(int i=0; i<12; i++){
					// Selected sets bit 1 and lights row 2; for example, word 0b0001 becomes
					// 0b0011.
					channelConfiguration[i] = (inhibitMI.isSelected())?(channelConfiguration[i] | 2):(channelConfiguration[i] & 0xfffffffd);
					l1r3.requestConfiguration(0x10+i, channelConfiguration[i]);
					if((channelConfiguration[i] & 2) == 2){
						inControlsCA.setCellOn(2,i);
					}else{
						inControlsCA.setCellOff(2,i);
					}
				}
			}else if(cmd.equals("headerDetect")){
				for(int i=0; i<12; i++){
					// Clears bit 3 only. Bit 2 keeps its last value, and only row 0 is redrawn.
					channelConfiguration[i] = channelConfiguration[i] & 0xfffffff7;
					l1r3.requestConfiguration(0x10+i, channelConfiguration[i]);
					if((channelConfiguration[i] & 8) == 8){
						inControlsCA.setCellOn(0,i);
					}else{
						inControlsCA.setCellOff(0,i);
					}
				}
			}else if(cmd.equals("forceLHCb")){
				for(int i=0; i<12; i++){
					// Force LHCb clears bit 2 and sets bit 3: word 5 (0b0101) becomes 1 and then 9
					// (0b1001).
					channelConfiguration[i] = channelConfiguration[i] & 0xfffffffb;
					channelConfiguration[i] = channelConfiguration[i] | 0x8;
					l1r3.requestConfiguration(0x10+i, channelConfiguration[i]);
					if((channelConfiguration[i] & 8) == 8){
						inControlsCA.setCellOn(0,i);
					}else{
						inControlsCA.setCellOff(0,i);
					}
					if((channelConfiguration[i] & 4) == 4){
						inControlsCA.setCellOn(1,i);
					}else{
						inControlsCA.setCellOff(1,i);
					}
				}
			}else if(cmd.equals("forceALICE")){
				for(int i=0; i<12; i++){
					// Force ALICE sets both bit 2 and bit 3: word 5 becomes 13 (0b1101).
					channelConfiguration[i] = channelConfiguration[i] | 0x4;
					channelConfiguration[i] = channelConfiguration[i] | 0x8;
					l1r3.requestConfiguration(0x10+i, channelConfiguration[i]);
					if((channelConfiguration[i] & 8) == 8){
						inControlsCA.setCellOn(0,i);
					}else{
						inControlsCA.setCellOff(0,i);
					}
					if((channelConfiguration[i] & 4) == 4){
						inControlsCA.setCellOn(1,i);
					}else{
						inControlsCA.setCellOff(1,i);
					}
				}
			}
		}
	}

	/**
	 * The class for L0 emulation controls.
	 */
	public class L0EmulatorMenu extends JMenu implements ActionListener{
		JRadioButtonMenuItem aliceMI;
		JRadioButtonMenuItem inhibitMI;
		JRadioButtonMenuItem poisonMI;
		/**
		 * The three flags mirror the menu items and start false, matching the items as created.
		 */
		boolean emulatorAlice = false;
		boolean emulatorInhibit = false;
		boolean emulatorPoison = false;
		
		public L0EmulatorMenu(){
			super();
			this.setText("L0 Emulator");
			aliceMI = new JRadioButtonMenuItem("ALICE mode");
			aliceMI.setActionCommand("alice");
			aliceMI.setSelected(false);
			aliceMI.addActionListener(this);
			this.add(aliceMI);
			inhibitMI = new JRadioButtonMenuItem("Inhibit");
			inhibitMI.setActionCommand("inhibit");
			inhibitMI.setSelected(false);
			inhibitMI.addActionListener(this);
			this.add(inhibitMI);
			poisonMI = new JRadioButtonMenuItem("Poison");
			poisonMI.setActionCommand("poison");
			poisonMI.setSelected(false);
			poisonMI.addActionListener(this);
			this.add(poisonMI);
		}

		/**
		 * The items share no group, so each click toggles its item. The handler copies the new
		 * selection into its flag, then rebuilds the whole register 2 word, so the other two
		 * settings are resent unchanged.
		 */
		public void actionPerformed(ActionEvent ev){
			String cmd = ev.getActionCommand();
			if(cmd.equals("alice")){
				if(aliceMI.isSelected()){
					System.out.println("L0 emulator ALICE mode selected");
					emulatorAlice = true;
				}else{
					System.out.println("L0 emulator LHCb mode selected");
					emulatorAlice = false;
				}
			}else if(cmd.equals("inhibit")){
				if(inhibitMI.isSelected()){
					System.out.println("L0 emulator inhibit selected");
					emulatorInhibit = true;
				}else{
					System.out.println("L0 emulator enable selected");
					emulatorInhibit = false;
				}
			}else if(cmd.equals("poison")){
				if(poisonMI.isSelected()){
					System.out.println("L0 emulator poison enabled");
					emulatorPoison = true;
				}else{
					System.out.println("L0 emulator poison disabled");
					emulatorPoison = false;
				}
			}
			/*  Send message  */
			int configData = 0;
			// Example: with ALICE and Poison selected and Inhibit clear, the word is 0x2 | 0x4 =
			// 6.
			if(emulatorInhibit) configData |= 0x1;
			if(emulatorAlice)   configData |= 0x2;
			if(emulatorPoison)  configData |= 0x4;
			l1r3.requestConfiguration(2, configData);
		}
	}

	/**
	 * The Error Counter Panel class.
	 */
	public class CounterPanel extends JPanel{
		
		public CounterPanel(){
			super();
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridx = 0;
			c.gridwidth = 1;
			c.gridy = 0;
			c.gridheight = 1;
			c.insets = new Insets(2,2,2,2);
			// Two rows of two error bars, each ranged 0 to 255. The poll rewrites their labels,
			// and only bar 0 changes colour.
			errorsPB = new JProgressBar[4];
			errorsPB[0] = new JProgressBar(0,255);
			errorsPB[0].setValue(0);;
			errorsPB[0].setBackground(Color.green);
			errorsPB[0].setString("Parity errors [0]:0");
            errorsPB[0].setStringPainted(true);
			c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 0;
			add(errorsPB[0],c);
			errorsPB[1] = new JProgressBar(0,255);
			errorsPB[1].setValue(0);;
			errorsPB[1].setBackground(Color.green);
			errorsPB[1].setString("RX disparity errors [0]:0");
            errorsPB[1].setStringPainted(true);
			c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 1;
			add(errorsPB[1],c);
            c.gridy++;
			errorsPB[2] = new JProgressBar(0,255);
			errorsPB[2].setValue(0);;
			errorsPB[2].setBackground(Color.green);
			errorsPB[2].setString("BXID errors [0]:0");
            errorsPB[2].setStringPainted(true);
			c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 0;
			add(errorsPB[2],c);
			errorsPB[3] = new JProgressBar(0,255);
			errorsPB[3].setValue(0);;
			errorsPB[3].setBackground(Color.green);
			errorsPB[3].setStringPainted(true);
			c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 1;
			add(errorsPB[3],c);
            c.gridy++;
			// Buffer bars ranged 0 to 32767; the poll sets both the label and the fill of each.
			countersPB = new JProgressBar[2];
			countersPB[0] = new JProgressBar(0,32767);
			countersPB[0].setValue(0);;
			countersPB[0].setBackground(Color.gray);
			countersPB[0].setString("Buffer[0]:0");
            countersPB[0].setStringPainted(true);
			c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 0;
			add(countersPB[0],c);
			countersPB[1] = new JProgressBar(0,32767);
			countersPB[1].setValue(0);;
			countersPB[1].setBackground(Color.gray);
			countersPB[1].setString("Buffer[1]:0");
            countersPB[1].setStringPainted(true);
			c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 1;
			add(countersPB[1],c);
            c.gridy ++;
			// 16777215 is 0xFFFFFF, the largest 24-bit value. The bar spans both columns on its
			// own row.
			eventsPB = new JProgressBar(0,16777215);
			eventsPB.setValue(0);;
			eventsPB.setBackground(Color.gray);
			eventsPB.setString("Event trip count:0");
            eventsPB.setStringPainted(true);
			c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 0;
            c.gridwidth = 2;
			add(eventsPB,c);
		}
	}

	/**
	 * The Pulser control panel class.
	 */
	public class PulserControlPanel extends JPanel implements ActionListener{
		/**
		 * Each int or boolean mirrors its text field or check box, and these fields are what a
		 * Burst actually sends. Text typed without pressing Enter is not used.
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
		JCheckBox autoBGoCB;
		boolean autoBGo;
		JCheckBox pulseTriggerEnableCB;
		boolean pulseTriggerEnable;
		JCheckBox pulseTriggerClockedCB;
		boolean pulseTriggerClocked;
		JCheckBox pulserRepeatCB;
		boolean pulserRepeat;
		
		public PulserControlPanel(){
			super();
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder("Pulser control"));
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridx = 0;
			c.gridwidth = 1;
			c.gridy = 0;
			c.gridheight = 1;
			c.insets = new Insets(2,2,2,2);
			JButton burstButton = new JButton("Burst");
			burstButton.setActionCommand("burst");
			burstButton.addActionListener(this);
			c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
			c.gridx = 0;
			c.gridwidth = 1;
			this.add(burstButton,c);
			// prefs must already be set when this reads it, which the outer constructor ensures by
			// building DeviceControlPanel first. The defaults are 1 burst, delay 108, gap 200, 1
			// pulse and pulse gap 0, in the 25 ns units the tooltips give.
			burstCount = prefs.getInt("PulserControlPanel.burstCount",1);
			burstCountTF = new JTextField(Integer.toString(burstCount),5);
			burstCountTF.setEditable(true);
			burstCountTF.setActionCommand("burstCount");
			burstCountTF.addActionListener(this);
			burstCountTF.setToolTipText("Number of bursts");
			c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
			c.gridx = 1;
			c.gridwidth = 1;
			this.add(burstCountTF,c);
			burstDelay = prefs.getInt("PulserControlPanel.burstDelay",108);
			burstDelayTF = new JTextField(Integer.toString(burstDelay),5);
			burstDelayTF.setEditable(true);
			burstDelayTF.setActionCommand("burstDelay");
			burstDelayTF.addActionListener(this);
			burstDelayTF.setToolTipText("Burst delay (1=25ns)");
			c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
			c.gridx = 2;
			c.gridwidth = 1;
			this.add(burstDelayTF,c);
			burstInterval = prefs.getInt("PulserControlPanel.burstInterval",200);
			burstIntervalTF = new JTextField(Integer.toString(burstInterval),5);
			burstIntervalTF.setEditable(true);
			burstIntervalTF.setActionCommand("burstInterval");
			burstIntervalTF.addActionListener(this);
			burstIntervalTF.setToolTipText("Burst gap (1=25ns)");
			c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
			c.gridx = 3;
			c.gridwidth = 1;
			this.add(burstIntervalTF,c);
			pulseCount = prefs.getInt("PulserControlPanel.pulseCount",1);
			pulseCountTF = new JTextField(Integer.toString(pulseCount),5);
			pulseCountTF.setEditable(true);
			pulseCountTF.setActionCommand("pulseCount");
			pulseCountTF.addActionListener(this);
			pulseCountTF.setToolTipText("Number of pulses");
			c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
			c.gridx = 4;
			c.gridwidth = 1;
			this.add(pulseCountTF,c);
			pulseInterval = prefs.getInt("PulserControlPanel.pulseInterval",0);
			pulseIntervalTF = new JTextField(Integer.toString(pulseInterval),5);
			pulseIntervalTF.setEditable(true);
			pulseIntervalTF.setActionCommand("pulseInterval");
			pulseIntervalTF.addActionListener(this);
			pulseIntervalTF.setToolTipText("Pulse gap (1=25ns)");
			c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
			c.gridx = 5;
			c.gridwidth = 1;
			this.add(pulseIntervalTF,c);
            c.gridy ++;
            c.gridx = 0;
			autoBGo = prefs.getBoolean("PulserControlPanel.autoBGo",false);
		    autoBGoCB = new JCheckBox("AutoB",autoBGo);
		    autoBGoCB.setActionCommand("autoBGo");
		    autoBGoCB.addActionListener(this);
		    autoBGoCB.setToolTipText("Automatic broadcast on burst");
            c.gridwidth = 1;
			this.add(autoBGoCB,c);
			pulseTriggerEnable = prefs.getBoolean("PulserControlPanel.pulseTriggerEnable",false);
		    pulseTriggerEnableCB = new JCheckBox("External",pulseTriggerEnable);
		    pulseTriggerEnableCB.setActionCommand("pulseTriggerEnable");
		    pulseTriggerEnableCB.addActionListener(this);
		    pulseTriggerEnableCB.setToolTipText("Enable external pulser trigger");
            c.gridx =1;
            c.gridwidth = 1;
			this.add(pulseTriggerEnableCB,c);
			pulseTriggerClocked = prefs.getBoolean("PulserControlPanel.pulseTriggerClocked",false);
		    pulseTriggerClockedCB = new JCheckBox("Clocked",pulseTriggerClocked);
		    pulseTriggerClockedCB.setActionCommand("pulseTriggerClocked");
		    pulseTriggerClockedCB.addActionListener(this);
		    pulseTriggerClockedCB.setToolTipText("Clocked or edge sensitive");
            c.gridx =2;
            c.gridwidth = 1;
			this.add(pulseTriggerClockedCB,c);
			pulserRepeat = prefs.getBoolean("PulserControlPanel.pulserRepeat",false);
		    pulserRepeatCB = new JCheckBox("Repeat",pulserRepeat);
		    pulserRepeatCB.setActionCommand("pulserRepeat");
		    pulserRepeatCB.addActionListener(this);
		    pulserRepeatCB.setToolTipText("Continuously repeat burst cycle");
            c.gridx =3;
            c.gridwidth = 1;
			this.add(pulserRepeatCB,c);
		}

		/**
		 * Called after a successful open to load the numbers, AutoB and Repeat from the node for
		 * the opened serial into both the fields and the widgets.
		 */
		public void setPreferences(){
			burstCount = prefs.getInt("PulserControlPanel.burstCount",1);
			burstCountTF.setText(Integer.toString(burstCount));
			burstDelay = prefs.getInt("PulserControlPanel.burstDelay",108);
			burstDelayTF.setText(Integer.toString(burstDelay));
			burstInterval = prefs.getInt("PulserControlPanel.burstInterval",200);
			burstIntervalTF.setText(Integer.toString(burstInterval));
			pulseCount = prefs.getInt("PulserControlPanel.pulseCount",1);
			pulseCountTF.setText(Integer.toString(pulseCount));
			pulseInterval = prefs.getInt("PulserControlPanel.pulseInterval",0);
			pulseIntervalTF.setText(Integer.toString(pulseInterval));
			autoBGo = prefs.getBoolean("PulserControlPanel.autoBGo",false);
		    autoBGoCB.setSelected(autoBGo);
			pulserRepeat = prefs.getBoolean("PulserControlPanel.pulserRepeat",false);
		    pulserRepeatCB.setSelected(pulserRepeat);
		}

		public void actionPerformed(ActionEvent ae){
			String cmd = ae.getActionCommand();
			if(cmd!=null){
				if(cmd.equals("burstCount")){
					// Each numeric field is parsed as decimal; text that is not an integer throws
					// NumberFormatException before the field or the preference changes.
					burstCount = Integer.valueOf(burstCountTF.getText());
					prefs.putInt("PulserControlPanel.burstCount",burstCount);
					System.out.println("burstCount = "+burstCount);
				}else if(cmd.equals("burstDelay")){
					burstDelay = Integer.valueOf(burstDelayTF.getText());
					prefs.putInt("PulserControlPanel.burstDelay",burstDelay);
					System.out.println("burstDelay = "+burstDelay);
				}else if(cmd.equals("burstInterval")){
					burstInterval = Integer.valueOf(burstIntervalTF.getText());
					prefs.putInt("PulserControlPanel.burstInterval",burstInterval);
					System.out.println("burstInterval = "+burstInterval);
				}else if(cmd.equals("pulseCount")){
					pulseCount = Integer.valueOf(pulseCountTF.getText());
					prefs.putInt("PulserControlPanel.pulseCount",pulseCount);
					System.out.println("pulseCount = "+pulseCount);
				}else if(cmd.equals("pulseInterval")){
					pulseInterval = Integer.valueOf(pulseIntervalTF.getText());
					prefs.putInt("PulserControlPanel.pulseInterval",pulseInterval);
					System.out.println("pulseInterval = "+pulseInterval);
				}else if(cmd.equals("burst")){
					System.out.println("burst requested, count = "+burstCount+" interval = "+burstInterval);
					// pulserControl is rebuilt from scratch on each burst. It starts at 4 or 0, so
					// the clearing masks on the next two lines change nothing. Example: AutoB and
					// External on, Clocked off gives 4 | 8 = 12.
					pulserControl = autoBGo?4:0;
					pulserControl = pulseTriggerEnable?(pulserControl | 8): (pulserControl & 0xfffffff7);
					pulserControl = pulseTriggerClocked?(pulserControl | 0x10): (pulserControl & 0xffffffef);
		        	// Write order: register 6 gets 16, register 5 gets pulserControl with bit 0
		        	// clear, then delay, pulse count, burst gap and pulse gap go to registers 4,
		        	// 8, 10 and 9.
		        	l1r3.requestConfiguration(6,16);
		        	l1r3.requestConfiguration(5,pulserControl & 0xfffffffe);
		        	l1r3.requestConfiguration(4,burstDelay);
		        	l1r3.requestConfiguration(8,pulseCount);
		        	l1r3.requestConfiguration(10,burstInterval);
		        	l1r3.requestConfiguration(9,pulseInterval);
		        	/*  write burst count twice - top bit clear  */
		        	int bc = burstCount & 0x7fff;
		        	// Only 15 bits of the count go through. For 40000, the first write sends 7232
		        	// and the second sends 7232 | 0x8000 = 40000. For 100000, both writes carry
		        	// 1696 in their low 15 bits.
		        	l1r3.requestConfiguration(3,bc);
		        	/*  write burst count twice - top bit set  */
		        	bc = (burstCount & 0x7fff) | 0x8000;
		        	l1r3.requestConfiguration(3,bc);
		        	// Written last: register 11 gets 2 when Repeat is on and 0 otherwise.
		        	int re = pulserRepeat?2:0;
		        	l1r3.requestConfiguration(11, re);
				}else if(cmd.equals("autoBGo")){
					// Flips the field instead of reading the box, then forces the box to match.
					// Field and box stay in step as long as they are changed only here and in
					// setPreferences, which sets both.
					autoBGo = !autoBGo;
					prefs.putBoolean("PulserControlPanel.autoBGo", autoBGo);
					autoBGoCB.setSelected(autoBGo);
				}else if(cmd.equals("pulseTriggerEnable")){
					pulseTriggerEnable = !pulseTriggerEnable;
					prefs.putBoolean("PulserControlPanel.pulseTriggerEnable", pulseTriggerEnable);
					pulseTriggerEnableCB.setSelected(pulseTriggerEnable);
				}else if(cmd.equals("pulseTriggerClocked")){
					pulseTriggerClocked = !pulseTriggerClocked;
					prefs.putBoolean("PulserControlPanel.pulseTriggerClocked", pulseTriggerClocked);
					pulseTriggerClockedCB.setSelected(pulseTriggerClocked);
				}else if(cmd.equals("pulserRepeat")){
					pulserRepeat = !pulserRepeat;
					prefs.putBoolean("PulserControlPanel.pulserRepeat", pulserRepeat);
					pulserRepeatCB.setSelected(pulserRepeat);
				}
			}
		}
	}
	
	/**
	 * The LHCb TTCB short method properties panel class.
	 */
	public class LHCbTTCBShortPanel extends JPanel implements ActionListener{
		/**
		 * Choose which reset bits go with a TFC reset. FE reset starts on and the other two start
		 * off; none of them is saved to prefs.
		 */
		JCheckBox feResetCB;
		boolean feReset;
		JCheckBox evidResetCB;
		boolean evidReset;
		JCheckBox bxidResetCB;
		boolean bxidReset;
		
		public LHCbTTCBShortPanel(){
			super();
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder("LHCb short broadcasts"));
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
            c.anchor = GridBagConstraints.CENTER;
			c.gridx = 0;
			c.gridwidth = 1;
			c.gridy = 0;
			c.gridheight = 1;
			c.insets = new Insets(2,2,2,2);
			JButton tfcReset = new JButton("TFC Reset");
			tfcReset.setActionCommand("TFCReset");
			tfcReset.addActionListener(this);
			this.add(tfcReset,c);
			c.gridx = GridBagConstraints.RELATIVE;
			feReset = true;
			feResetCB = new JCheckBox("FE reset",feReset);
			feResetCB.setActionCommand("FEReset");
			feResetCB.addActionListener(this);
			feResetCB.setToolTipText("Do front-end reset with TFC reset broadcast");
			this.add(feResetCB,c);
			evidReset = false;
			evidResetCB = new JCheckBox("EvId reset",evidReset);
			evidResetCB.setActionCommand("EVIDReset");
			evidResetCB.addActionListener(this);
			evidResetCB.setToolTipText("Do event ID reset with TFC reset broadcast");
			this.add(evidResetCB,c);
			bxidReset = false;
			bxidResetCB = new JCheckBox("BxId reset",bxidReset);
			bxidResetCB.setActionCommand("BXIDReset");
			bxidResetCB.addActionListener(this);
			bxidResetCB.setToolTipText("Do bunch count reset with TFC reset");
			this.add(bxidResetCB,c);
			c.gridy++;
			JButton rotReset = new JButton("ROT");
			rotReset.setActionCommand("ROT");
			rotReset.addActionListener(this);
			this.add(rotReset,c);
			JButton calibrationPulseButton = new JButton("Calibration Pulse");
			calibrationPulseButton.setActionCommand("calibrationPulse");
			calibrationPulseButton.addActionListener(this);
			this.add(calibrationPulseButton,c);
			JButton fibreTestButton = new JButton("Fibre test");
			fibreTestButton.setActionCommand("fibreTest");
			fibreTestButton.addActionListener(this);
			this.add(fibreTestButton,c);
		}

		/**
		 * Each broadcast writes its command byte to register 6, then writes register 5 twice,
		 * first with bit 0 cleared and then with it set. The other bits of register 5 come from
		 * pulserControl.
		 */
		public void actionPerformed(ActionEvent ae){
			String cmd = ae.getActionCommand();
			if(cmd!=null){
				if(cmd.equals("TFCReset")){
					/*  send TFC reset  */
					int scmd = Integer.parseInt("01000000",2);
					/*
					 *  b0 = bunch count reset
					 *  b1 = L1 event count reset
					 *  b2 = front-end reset
					 */
					if(feReset){
						scmd |= 4; // front-end reset
					}
					if(bxidReset){
						scmd |= 1; // bunch count reset
					}
					if(evidReset){
						scmd |= 2; // event count reset 
					}
					// With the defaults (FE reset only) the word is 64 | 4 = 68; with all three
					// boxes on it is 64 | 7 = 71.
					l1r3.requestConfiguration(6, scmd);
					l1r3.requestConfiguration(5,pulserControl & 0xfffffffe);
					l1r3.requestConfiguration(5,pulserControl | 0x1);
				}else if(cmd.equals("calibrationPulse")){
					/*  send CALIBRATION  */
					int scmd = Integer.parseInt("00010000",2); // calibration pulse
					// Binary 00010000 is 16, the same value a Burst writes to register 6.
					l1r3.requestConfiguration(6, scmd);
					l1r3.requestConfiguration(5,pulserControl & 0xfffffffe);
					l1r3.requestConfiguration(5,pulserControl | 0x1);
				}else if(cmd.equals("fibreTest")){
					/*  send FIBRE TEST  */
					int scmd = Integer.parseInt("00010100",2); // fibre test pulse
					// Binary 00010100 is 20.
					l1r3.requestConfiguration(6, scmd);
					l1r3.requestConfiguration(5,pulserControl & 0xfffffffe);
					l1r3.requestConfiguration(5,pulserControl | 0x1);
				}else if(cmd.equals("FEReset")){
					// Each check box handler flips its flag and re-selects the box to match. The
					// flags are read only when the next TFC reset is sent.
					feReset = !feReset;
					feResetCB.setSelected(feReset);
				}else if(cmd.equals("EVIDReset")){
					evidReset = !evidReset;
					evidResetCB.setSelected(evidReset);
				}else if(cmd.equals("BXIDReset")){
					bxidReset = !bxidReset;
					bxidResetCB.setSelected(bxidReset);
				}else if(cmd.equals("ROT")){
					/*  send ROT  */
					int scmd = Integer.parseInt("10000000",2); // ROT
					// Binary 10000000 is 128.
					l1r3.requestConfiguration(6, scmd);
					l1r3.requestConfiguration(5,pulserControl & 0xfffffffe);
					l1r3.requestConfiguration(5,pulserControl | 0x1);
				}
			}
		}
	}

	/**
	 * The LHCb TTC counter monitor panel class.
	 */
	public class TTCCounterPanel extends JPanel implements ActionListener{
		JTextField ttcBunchCountTF;
		JTextField ttcEventCountTF;
		
		public TTCCounterPanel(){
			super();
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder("TTC counters"));
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridx = 0;
			c.gridwidth = 1;
			c.gridy = 0;
			c.gridheight = 1;
			c.insets = new Insets(2,2,2,2);
			ttcBunchCountTF = new JTextField("   ", 3);
			ttcBunchCountTF.setEditable(false);
			ttcBunchCountTF.setToolTipText("TTCrx bunch counter");
			this.add(ttcBunchCountTF,c);
			c.gridx = GridBagConstraints.RELATIVE;
			ttcEventCountTF = new JTextField("     ", 5);
			ttcEventCountTF.setEditable(false);
			ttcEventCountTF.setToolTipText("TTCrx event counter");
			this.add(ttcEventCountTF,c);
		}

		/**
		 * Registered as a second timer listener. It acts only on the timer's null-command events,
		 * reading both TTCrx counters and showing them in decimal.
		 */
		public void actionPerformed(ActionEvent ae){
			if(ae.getActionCommand()==null){
				/*  read TTCrx counters  */
				int bcount = l1r3.getTTCBunchCount();
				ttcBunchCountTF.setText(Integer.toString(bcount));
				int ecount = l1r3.getTTCEventCount();
				ttcEventCountTF.setText(Integer.toString(ecount));
			}
		}
	}

	/**
	 * The short B channel command panel class.
	 */
	public class TTCBShortPanel extends JPanel implements ActionListener{
		JTextField bCodeTF;
		
		public TTCBShortPanel(){
			super();
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder("Short B channel commands"));
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridwidth = 1;
			c.gridy = 0;
			c.gridheight = 1;
			c.insets = new Insets(2,2,2,2);
			JButton sendBShort = new JButton("Send B (short)");
			sendBShort.setActionCommand("sendBShort");
			sendBShort.addActionListener(this);
			c.anchor = GridBagConstraints.EAST;
			this.add(sendBShort,c);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = GridBagConstraints.RELATIVE;
			// The default code 01000110 is 70 in decimal.
			bCodeTF = new JTextField("01000110");
			bCodeTF.setToolTipText("Command (binary)");
			this.add(bCodeTF,c);
		}

		public void actionPerformed(ActionEvent ae){
			String cmd = ae.getActionCommand();
			if(cmd!=null){
				if(cmd.equals("sendBShort")){
					/*  send B short  */
					int scmd = Integer.parseInt(bCodeTF.getText(),2);
					// The text was parsed in base 2, so any character other than 0 or 1 throws
					// NumberFormatException before anything is written.
					l1r3.requestConfiguration(6, scmd);
					l1r3.requestConfiguration(5,pulserControl & 0xfffffffe);
					l1r3.requestConfiguration(5,pulserControl | 0x1);
				}
			}
		}
	}

	/**
	 * Instance initialisers like this run before the constructor body, so the 20-pixel value is
	 * already set when the constructor calls makeGeneralStatusPanel.
	 */
	int cellWidth = 20;
	// fixed cell width in pixels
	int cellHeight = 20;
	// fixed cell height in pixels
	
	/**
	 * Worker thread; loops until the stop flag is set.
	 */
	DataThread dth;
	/**
	 * Starts true so that no loop runs before startThread. It is volatile, so a change made by
	 * stopThread on another thread is seen by the loop.
	 */
	volatile boolean threadStopFlag = true;
	public class DataThread extends Thread{
		public void run(){
			// Spins with an empty body and returns at the first check that finds the flag set.
			while (!threadStopFlag){
			}
		}
	}

    /**
     * Twenty rows of paired alpha values. Rows 12 to 15 hold 1.0f in both columns; every other row
     * holds 1.0f and 0.3f.
     */
    static final float alphaL1[][] = {
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 1.0f},
    	{1.0f, 1.0f},
    	{1.0f, 1.0f},
    	{1.0f, 1.0f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    	{1.0f, 0.3f},
    };

    JScrollPane controlsText;
    
    /**
	 * Color chooser used to set on, off, bg and grid colors.
	 */
	JColorChooser colorChooser = new JColorChooser();
	/**
	 * Initial colours offered by the chooser dialogs in setColor.
	 */
	Color onColor = Color.yellow;
	Color offColor = Color.blue;
	Color bgColor = Color.darkGray;
	Color gridColor = Color.black;
	
    public L1ProtoRev3Control(JMenuBar jmb){
        super();
        // Assigned first so DeviceControlPanel, built below, can call back into this panel.
        l1r3control = this;
        // rootPrefs must be set before DeviceControlPanel is built, because that constructor reads
        // the saved serial from it.
        rootPrefs = Preferences.userNodeForPackage(L1ProtoRev3Control.class).node("L1ProtoRev3Control");
        l1r3 = new JniL1R3();
        // Every channel word starts at 0, matching the unlit inControlsCA cells. The device is not
        // read back to fill these words.
        channelConfiguration = new int[12];
        OptionMenu mb = new OptionMenu();
        L0EmulatorMenu l0mb = new L0EmulatorMenu();
        jmb.add(mb);
        jmb.add(l0mb);
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2,2,2,2);
        c.weightx = 1.0;
        c.weighty = 1.0;
        // Building this panel assigns prefs. The memory id, read start, packet count,
        // PulserControlPanel and LHCbTTCBLongControl all read prefs further down, and would hit a
        // null node if this moved later.
        DeviceControlPanel dcp = new DeviceControlPanel();
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.WEST;
        // REMAINDER ends the grid row, so the device panel sits alone on the top row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        this.add(dcp,c);
        // Only the device panel carries weight, so any extra space goes to its row and column.
        c.weightx = 0.0;
        c.weighty = 0.0;
       	c.gridwidth = 1;
        panel = new JPanel();
        inSync = new CellArray_2(this, 4,12,10,10);
		inSync.setOnColor(Color.yellow);
		inSync.setOffColor(Color.yellow);
		inSync.setBackgroundColor(Color.darkGray);
        inSync.setAlpha(0.3f);
        inSync.setOnOffAlphaMode(true);
		c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(inSync);
		panel.setBorder(BorderFactory.createTitledBorder("In synchro"));
        this.add(panel,c);
        panel = new JPanel();
        clkCorrection = new CellArray_2(this, 4,12,10,10);
		clkCorrection.setOnColor(Color.yellow);
		clkCorrection.setOffColor(Color.yellow);
		clkCorrection.setBackgroundColor(Color.darkGray);
        clkCorrection.setAlpha(0.3f);
        clkCorrection.setOnOffAlphaMode(true);
		c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(clkCorrection);
		panel.setBorder(BorderFactory.createTitledBorder("GT sparkle"));
	    this.add(panel,c);
        panel = new JPanel();
        bufferError = new CellArray_2(this, 4,12,10,10);
		bufferError.setOnColor(Color.yellow);
		bufferError.setOffColor(Color.yellow);
		bufferError.setBackgroundColor(Color.darkGray);
        bufferError.setAlpha(0.3f);
        bufferError.setOnOffAlphaMode(true);
		c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(bufferError);
		panel.setBorder(BorderFactory.createTitledBorder("Buffer error"));
	    this.add(panel,c);
        panel = new JPanel();
        inControlsCA = new CellArray_2(this, 4,12,10,10);
		inControlsCA.setOnColor(Color.blue);
		inControlsCA.setOffColor(Color.blue);
		inControlsCA.setBackgroundColor(Color.darkGray);
        inControlsCA.setAlpha(0.3f);
        inControlsCA.setOnOffAlphaMode(true);
        // inControlsCA is the only array given the mouse listener, so it is the only one that
        // reacts to clicks.
        inControlsCA.addMouseListener(this);
        panel.add(inControlsCA);
        // inFlags shares a panel with inControlsCA, under a single border title that covers both.
        inFlags = new CellArray_2(this, 4,12,10,10);
		inFlags.setOnColor(Color.yellow);
		inFlags.setOffColor(Color.yellow);
		inFlags.setBackgroundColor(Color.darkGray);
        inFlags.setAlpha(0.3f);
        inFlags.setOnOffAlphaMode(true);
        panel.add(inFlags);
		panel.setBorder(BorderFactory.createTitledBorder("C[f:l:i:z] S[o:h:s:i]"));
		c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
	    this.add(panel,c);
		panel = makeGeneralStatusPanel();
		c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
		// The general status panel ends the second row, after the four indicator panels.
		c.gridwidth = GridBagConstraints.REMAINDER;
	    this.add(panel,c);
	    c.gridwidth = 1;
		CounterPanel cp = new CounterPanel();
		c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
	    // RELATIVE makes the counter panel the next-to-last item in its row; the output synchro
	    // panel ends the row.
	    c.gridwidth = GridBagConstraints.RELATIVE;
	    this.add(cp,c);
        panel = new JPanel();
        // One column per output section, matching the four-section loop in the poll.
        outSyncCA = new CellArray_2(this, 4,4,16,16);
		outSyncCA.setOnColor(Color.yellow);
		outSyncCA.setOffColor(Color.yellow);
		outSyncCA.setBackgroundColor(Color.darkGray);
        outSyncCA.setAlpha(0.3f);
        outSyncCA.setOnOffAlphaMode(true);
		c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
	    c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(outSyncCA);
		panel.setBorder(BorderFactory.createTitledBorder("Out synchro"));
	    this.add(panel,c);
	    c.gridwidth = 1;
        JButton resetButton = new JButton("Reset");
        resetButton.setActionCommand("reset");
        resetButton.addActionListener(this);
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
        this.add(resetButton,c);
        JButton l1ResetButton = new JButton("L1 reset");
        l1ResetButton.setActionCommand("l1reset");
        l1ResetButton.addActionListener(this);
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
        this.add(l1ResetButton,c);
        JButton txRequestButton = new JButton("Tx request");
        txRequestButton.setActionCommand("txrequest");
        txRequestButton.addActionListener(this);
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
        this.add(txRequestButton,c);
        // Readback settings come from the per-serial node; setPreferences repeats this after each
        // successful open.
        memoryId = prefs.getInt("L1ProtoRev3Control.memoryId",0);
        memoryIdCombo = new JComboBox();
        memoryIdCombo.setEditable(true);
        memoryIdCombo.setMaximumRowCount(6);
        memoryIdCombo.addItem(new String("0"));
        memoryIdCombo.addItem(new String("1"));
        memoryIdCombo.addItem(new String("2"));
        memoryIdCombo.addItem(new String("3"));
        memoryIdCombo.addItem(new String("4"));
        memoryIdCombo.addItem(new String("5"));
        memoryIdCombo.setActionCommand("memoryId");
        memoryIdCombo.addActionListener(this);
        memoryIdCombo.setToolTipText("Tx memory bank select");
        // The listener is already attached, and setSelectedItem fires an action event, so this
        // also runs the memoryId branch of actionPerformed, which stores the same value back.
        memoryIdCombo.setSelectedItem(Integer.toString(memoryId));
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
        this.add(memoryIdCombo,c);
        readStart = prefs.getInt("L1ProtoRev3Control.readStart",0);
        // Shown in hex: a saved 31 appears as "1f".
        readStartTF = new JTextField("0",4);
        readStartTF.setEditable(true);
        readStartTF.setActionCommand("readStart");
        readStartTF.addActionListener(this);
        readStartTF.setToolTipText("Tx read start address (hex)");
        readStartTF.setText(Integer.toHexString(readStart));
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
        this.add(readStartTF,c);
        txPacketRequest = prefs.getInt("L1ProtoRev3Control.txPacketRequest",0);
        txPacketRequestTF = new JTextField("0",4);
        txPacketRequestTF.setEditable(true);
        txPacketRequestTF.setActionCommand("txPacketRequest");
        txPacketRequestTF.addActionListener(this);
        txPacketRequestTF.setToolTipText("Tx packets request (hex)");
        txPacketRequestTF.setText(Integer.toHexString(txPacketRequest));
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth=GridBagConstraints.REMAINDER;
        this.add(txPacketRequestTF,c);
		c.gridwidth=1;
        pulserControlPanel = new PulserControlPanel();
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth=GridBagConstraints.REMAINDER;
        this.add(pulserControlPanel,c);
		c.gridwidth = 1;
        LHCbTTCBShortPanel lhcbTTCBShortPanel = new LHCbTTCBShortPanel();
        c.gridwidth = GridBagConstraints.REMAINDER;
        this.add(lhcbTTCBShortPanel,c);
        c.gridwidth = 1;
        // Receives the device wrapper and the prefs node current at construction time.
        LHCbTTCBLongControl lhcbTTCBLongControl = new LHCbTTCBLongControl(l1r3, prefs);
        c.gridwidth = GridBagConstraints.RELATIVE;
        this.add(lhcbTTCBLongControl,c);
        TTCCounterPanel ttcCounterPanel = new TTCCounterPanel();
        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = GridBagConstraints.REMAINDER;
        this.add(ttcCounterPanel,c);
		c.insets = new Insets(0,0,0,0);
		c.weightx = 0.0;
        c.weighty = 0.0;
        // The outer panel is the first listener and TTCCounterPanel the second; both get the same
        // null-command event on each tick.
        timer = new Timer(1000,this);
        timer.addActionListener(ttcCounterPanel);
        // The first poll comes one second after start. With coalescing off, ticks that queue up
        // while the event thread is busy are each delivered instead of merged.
        timer.setInitialDelay(1000);
        timer.setCoalesce(false);
    }
    
    /**
     * Reloads the three readback values from the current prefs node and shows the two address
     * fields in hex. DeviceControlPanel calls it after a successful open, by which time the serial
     * may have switched nodes.
     */
    public void setPreferences(){
    	memoryId = prefs.getInt("L1ProtoRev3Control.memoryId",0);
    	memoryIdCombo.setSelectedItem(Integer.toString(memoryId));
    	readStart = prefs.getInt("L1ProtoRev3Control.readStart",0);
    	readStartTF.setText(Integer.toHexString(readStart));
    	txPacketRequest = prefs.getInt("L1ProtoRev3Control.txPacketRequest",0);
    	txPacketRequestTF.setText(Integer.toHexString(txPacketRequest));
		System.out.println("memoryId = "+memoryId+" readStart = "+readStart+" txPacketRequest = "+txPacketRequest);
	}
    
    /**
     * Places a 1-by-6 cell array on the left, spanning six grid rows, with five 80-by-20 labels
     * stacked beside it in rows 0 to 4. It also assigns generalStatusCA, which the poll relies on.
     */
    public JPanel makeGeneralStatusPanel(){
    	JPanel p = new JPanel();
    	p.setLayout(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	c.insets = new Insets(0,2,0,2);
		generalStatusCA = new CellArray_2(this, 1,6, cellWidth, cellHeight);
		generalStatusCA.setOnOffAlphaMode(true); 
        generalStatusCA.setOnColor(Color.yellow);
        generalStatusCA.setOffColor(Color.yellow);
        generalStatusCA.setBackgroundColor(Color.yellow);
        generalStatusCA.setAlpha(0.3f);
		c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTH;
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridy = 0;
        c.gridheight = 6;
        p.add(generalStatusCA,c);
		c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridheight = 1;
        c.gridx = 1;
        JLabel label = new JLabel("Ready");
        Dimension s = new Dimension(80, 20);
        label.setPreferredSize(s);
        c.gridy = 0;
        p.add(label,c);
        c.gridy = GridBagConstraints.RELATIVE;
        JLabel label2 = new JLabel("Top DCM locked");
        label2.setPreferredSize(s);
        p.add(label2,c);
        JLabel label3 = new JLabel("Bottom DCM locked");
        label3.setPreferredSize(s);
        p.add(label3,c);
        JLabel label4 = new JLabel("TTCrx ready");
        label4.setPreferredSize(s);
        p.add(label4,c);
        JLabel label5 = new JLabel("Rx signal detect");
        label5.setPreferredSize(s);
        p.add(label5,c);
		p.setBorder(BorderFactory.createTitledBorder("General status"));
    	return p;
    }
    
    /*
     *  Polls status and counters on timer ticks and handles the panel commands
     */
    public void actionPerformed(ActionEvent ae){
    	// A null command means a timer tick: the device status is refreshed once through
    	// updateStatus and then read back with the getters. Any other command comes from a widget.
    	String cmd = ae.getActionCommand();
    	

    	if(cmd==null){

			l1r3.updateStatus();
			int status = l1r3.getGeneralStatus(); // overall status
			// Bit 1 is shown inverted: the Ready cell is lit when bit 1 is clear. Bits 2, 3, 4 and
			// 11 drive cells 1 to 4 directly. For example, status 0x80C lights cells 0, 1, 2 and
			// 4.
			if((status & 0x2) == 0x2){
				generalStatusCA.setCellOff(0,0);
			}else{
				generalStatusCA.setCellOn(0,0);
			}
			if((status & 0x4) == 0x4){
				generalStatusCA.setCellOn(0,1);
			}else{
				generalStatusCA.setCellOff(0,1);
			}
			if((status & 0x8) == 0x8){
				generalStatusCA.setCellOn(0,2);
			}else{
				generalStatusCA.setCellOff(0,2);
			}
			if((status & 0x10) == 0x10){
				generalStatusCA.setCellOn(0,3);
			}else{
				generalStatusCA.setCellOff(0,3);
			}
			if((status & 0x800) == 0x800){
				generalStatusCA.setCellOn(0,4);
			}else{
				generalStatusCA.setCellOff(0,4);
			}
			// input sections
			for(int section=0; section<12; section++){
				// Each of the twelve sections gives four values, and the low four bits of each
				// become a column: bit j goes to row 3-j, so 0b0101 lights rows 3 and 1. Higher
				// bits are ignored.
				int istat = l1r3.getInputSynchro(section); // input synchro
				int ccerr = l1r3.getClockCorrectionCount(section); // clock corrections
				int bferr = l1r3.getBufferErrorCount(section); // buffer errors
				int iflg = l1r3.getInputFlags(section); // input flags
				for(int j=0; j<4; j++){
					if((istat & (1 << j)) == (1 << j)){
						inSync.setCellOn(3-j,section);
					}else{
						inSync.setCellOff(3-j,section);
					}
					if((ccerr & (1 << j)) == (1 << j)){
						clkCorrection.setCellOn(3-j,section);
					}else{
						clkCorrection.setCellOff(3-j,section);
					}
					if((bferr & (1 << j)) == (1 << j)){
						bufferError.setCellOn(3-j,section);
					}else{
						bufferError.setCellOff(3-j,section);
					}
					if((iflg & (1 << j)) == (1 << j)){
						inFlags.setCellOn(3-j,section);
					}else{
						inFlags.setCellOff(3-j,section);
					}
				}
			}				
			// output sections
			for(int section=0; section<4; section++){
				// Output sections use the same bit-to-row mapping; only the low four bits of each
				// of the four words are shown.
				int ostat = l1r3.getOutputSynchro(section); // output synchro
				for(int j=0; j<4; j++){
					if((ostat & (1 << j)) == (1 << j)){
						outSyncCA.setCellOn(3-j,section);
					}else{
						outSyncCA.setCellOff(3-j,section);
					}
				}
			}

			// update is called once per array, after every cell for this tick has been set.
			generalStatusCA.update();
			inSync.update();
			clkCorrection.update();
			bufferError.update();
			inFlags.update();
			outSyncCA.update();

			// Only the count at index 0 is read. Any nonzero value turns the bar red and zero
			// turns it back to green; only the text changes, not the fill.
			int eval = l1r3.getParityErrorCount(0); // parity errors
			errorsPB[0].setString("Parity errors [0]:"+eval);
			if(eval > 0){
				errorsPB[0].setBackground(Color.red);
			}else{
				errorsPB[0].setBackground(Color.green);				
			}
			// Status word 1 packs two byte-wide counts; for example, 0x0203 gives 3 disparity
			// errors and 2 BXID errors.
			int stword1 = l1r3.getStatusWord(1);
			eval = stword1 & 0xff;
			errorsPB[1].setString("RX disparity errors [0]:"+eval);
			eval = (stword1 >> 8) & 0xff;
			errorsPB[2].setString("BXID errors [0]:"+eval);
			// Values outside 0 to 32767 are clamped by the bar's range model for the fill, while
			// the text shows the raw count.
			int cval = l1r3.getBufferCount(0);
			countersPB[0].setString("Buffer[0]:"+cval);
			countersPB[0].setValue(cval);
			cval = l1r3.getBufferCount(1);
			countersPB[1].setString("Buffer[1]:"+cval);
			countersPB[1].setValue(cval);
			eval = l1r3.getEventCount();
			eventsPB.setString("Event trip count:"+eval);
			eventsPB.setValue(eval);
			ticks++;
    	}else if(cmd.equals("memoryId")){
    		/*  Set memory id for readback  */
    		memoryId = Integer.valueOf((String)memoryIdCombo.getSelectedItem());
    		// Typed text must be a decimal integer; otherwise Integer.valueOf throws and nothing
    		// is stored.
    		prefs.putInt("L1ProtoRev3Control.memoryId",memoryId);
    		System.out.println("memoryId = "+memoryId);
    	}else if(cmd.equals("readStart")){
    		/*  Set read address start for readback  */
    		readStart = Integer.valueOf(readStartTF.getText(),16);
    		// Parsed as hex, so "1f" is stored as 31 and printed in decimal.
    		prefs.putInt("L1ProtoRev3Control.readStart",readStart);
    		System.out.println("readStart = "+readStart);
    	}else if(cmd.equals("txPacketRequest")){
    		/*  Set number of tx packets for readback  */
    		txPacketRequest = Integer.valueOf(txPacketRequestTF.getText(),16);
    		// Also parsed as hex: "10" requests 16 packets.
    		prefs.putInt("L1ProtoRev3Control.txPacketRequest",txPacketRequest);
    		System.out.println("txPacketRequest = "+txPacketRequest);
    	}else if(cmd.equals("reset")){
    		/*  Send reset  */
    		l1r3.reset();
    	}else if(cmd.equals("l1reset")){
    		/*  Send L1 reset  */
    		l1r3.l1Reset();
    	}else if(cmd.equals("txrequest")){
    		/*  Send packet request  */
    		l1r3.requestPackets(txPacketRequest,readStart,memoryId);
    		// The request uses the last values confirmed with Enter or picked in the combo, not
    		// text still being edited.
    		System.out.println("[TxRequest] #packets="+txPacketRequest+" memory="+memoryId+" offset="+readStart);
    	}
    }
    
    /*
     * Set colors from prompt.
     */
    public void setColor(String color){
        // An unknown name opens no dialog, so tmp stays null and nothing changes; a cancelled
        // dialog also returns null. Only inSync receives the chosen colour.
        Color tmp = null;
		if(color.equals("oncolor")){
			tmp = colorChooser.showDialog(this, "On colour chooser", onColor);
		}else if(color.equals("offcolor")){
			tmp = colorChooser.showDialog(this, "Off colour chooser", offColor);
		}else if(color.equals("bgcolor")){
			tmp = colorChooser.showDialog(this, "Background colour chooser", bgColor);
		}else if(color.equals("gridcolor")){
			tmp = colorChooser.showDialog(this, "Grid colour chooser", gridColor);
		}
        if(tmp != null){
            if(color.equals("oncolor")){
            	inSync.setOnColor(tmp);
            }
            if(color.equals("offcolor")){
            	inSync.setOffColor(tmp);
    		}else if(color.equals("bgcolor")){
    			inSync.setBackgroundColor(tmp);
    		}else if(color.equals("gridcolor")){
    			inSync.setGridColor(tmp);
    		}
        }
    }
	/**
	 * Start/stop worker thread.
	 */
    public void startThread(){
		// The flag is cleared before start so the new thread's loop does not exit at once. Each
		// call makes a new thread, and since all threads share one flag, a single stopThread ends
		// every one of them at its next check.
		threadStopFlag = false;
		dth = null;
		dth = new L1ProtoRev3Control.DataThread();
		dth.start();
    }
    
    public void stopThread(){
		// Returns at once, without waiting for the thread to finish.
		threadStopFlag = true;
    }
    
    /*
     *  Start/stop methods
     */
    public void start(){
    	// Lets a host start or stop polling apart from the open/close button.
    	timer.start();
    }
    
    public void stop(){
    	timer.stop();
    }

    /*
     * MouseListeners methods.
     */
    public void mouseClicked(MouseEvent e){
    	// Only clicks on inControlsCA count. The whole array state is read as it stands when the
    	// click arrives, and the clicked column's four cells replace bits 0 to 3 of that channel's
    	// word; higher bits are kept. Example: rows 0 and 3 lit on a word of 0 gives 8 | 1 = 9,
    	// sent to register 0x10+channel.
    	if(e.getSource().equals(inControlsCA)){
    		/*  Set mouse behaviour on input configuration  */
    		int [][] configState = new int[4][12];
    		inControlsCA.getState(configState);
    		// The clicked column index is used directly as the channel, so it indexes both
    		// configState and channelConfiguration.
    		int channel = inControlsCA.getLastClickedY();
    		channelConfiguration[channel] = (configState[3][channel]==0?(channelConfiguration[channel] & 0xfffffffe):(channelConfiguration[channel] | 0x1));
    		channelConfiguration[channel] = (configState[2][channel]==0?(channelConfiguration[channel] & 0xfffffffd):(channelConfiguration[channel] | 0x2));
    		channelConfiguration[channel] = (configState[1][channel]==0?(channelConfiguration[channel] & 0xfffffffb):(channelConfiguration[channel] | 0x4));
    		channelConfiguration[channel] = (configState[0][channel]==0?(channelConfiguration[channel] & 0xfffffff7):(channelConfiguration[channel] | 0x8));
    		System.out.println("Configure channel ["+channel+"] <- "+channelConfiguration[channel]);
            l1r3.requestConfiguration(0x10+channel,channelConfiguration[channel]);
    		configState = null;
    	}
    }
 
    /**
     * Enter, exit, press and release events are ignored; only completed clicks change the
     * configuration.
     */
    public void mouseEntered(MouseEvent e){return;}
    public void mouseExited(MouseEvent e){return;}
    public void mousePressed(MouseEvent e){return;}
    public void mouseReleased(MouseEvent e){return;}
    
}
