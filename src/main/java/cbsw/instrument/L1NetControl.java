/*
 * Builds a Swing panel for editing the network header settings held by a JniL1 object (MAC and IP
 * addresses, IP header fields, GBE port and fragment size). It moves those values among three
 * places: the text fields, a Preferences node, and the JniL1 setters and getters. The constructor
 * fills every field from preferences. The Apply button parses the fields, stores them in
 * preferences and hands them to l1 before calling sendConfiguration, while the two view buttons
 * reload the fields either from preferences or from l1 after receiveConfiguration. The two static
 * methods copy the same values between preferences and l1 without any panel, and all paths share
 * the same L1NetControl.* keys and defaults, so a key or default changed in one place must be
 * changed in every place.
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

/**
 * Acts as its own ActionListener; the three buttons are told apart only by their action commands
 * apply, preferences and registers.
 */
public class L1NetControl extends JPanel implements ActionListener {
	JniL1 l1;
	/**
	 * Element i holds MAC byte i and pairs with the preference key suffix i; the IP arrays follow
	 * the same index rule with four octets.
	 */
	JTextField[] macSourceTF;
	JTextField[] macDestinationTF;
	JTextField[] ipSourceTF;
	JTextField[] ipDestinationTF;
	JTextField   ipProtocolTF;
	JTextField   ipTosTF;
	JTextField   ipTtlTF;
	JTextField   ipTypeTF;
	JTextField   ipVersionTF;
	/**
	 * Read by every panel builder, so the constructor assigns it before building any panel.
	 */
	Preferences prefs;
	
	JTextField   fragmentSizeTF;
	JTextField   gbePortTF;
	JCheckBox    gbeStaticPortCB;
	
	/**
	 * The builders must all run here, because actionPerformed reads every field they create and
	 * would fail on one left null.
	 */
	public L1NetControl(JniL1 l, Preferences prefs) {
		l1 = l;
		this.prefs = prefs;
		
		JPanel mac_source_panel = makeMacSourcePanel();
		JPanel mac_destination_panel = makeMacDestinationPanel();
		JPanel ip_source_panel = makeIpSourcePanel();
		JPanel ip_destination_panel = makeIpDestinationPanel();
		JPanel ip_configuration_panel = makeIpPanel();
		JPanel gbe_panel = makeGbePanel();
		
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.fill = c.NONE;
		c.anchor = c.CENTER;
		c.insets = new Insets(2, 2, 2, 2);

		c.gridwidth = 1;
		// A gridwidth of REMAINDER ends the row, so the source and destination MAC panels share a
		// row, the IP addresses share the next, the IP and GBE panels each fill a row, and the
		// three buttons share the last row.
		this.add(mac_source_panel, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(mac_destination_panel, c);
		c.gridwidth = 1;
		this.add(ip_source_panel, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(ip_destination_panel, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(ip_configuration_panel, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(gbe_panel, c);
		
		c.gridwidth = 1;
		JButton preferences_button = new JButton("View preferences");
		preferences_button.addActionListener(this);
		preferences_button.setActionCommand("preferences");
		this.add(preferences_button, c);
		c.gridwidth = 1;
		JButton registers_button = new JButton("View registers");
		registers_button.addActionListener(this);
		registers_button.setActionCommand("registers");
		this.add(registers_button, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		JButton apply_button = new JButton("Apply");
		apply_button.addActionListener(this);
		apply_button.setActionCommand("apply");
		this.add(apply_button, c);
	}
	
	public JPanel makeMacSourcePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		panel.setBorder(BorderFactory.createTitledBorder("Source MAC address"));
		
		c.fill = c.NONE;
		c.anchor = c.CENTER;
		c.insets = new Insets(2, 2, 2, 2);
		
		macSourceTF = new JTextField[6];
		int[] values = new int[6];
		// i counts up but the loop fills index 5-i, so byte 5 is added first and byte 0 last: with
		// i=0 the field for byte 5 lands leftmost, and five colon labels sit between the six
		// fields.
		for (int i=0; i<6; i++) {
			// A missing key yields 0, which displays as 00.
			values[5-i] = prefs.getInt(String.format("L1NetControl.mac_source%d", 5-i), 0);
			// Bytes are shown as two uppercase hex digits, so a stored 171 shows as AB; apply
			// parses the text back in base 16.
			macSourceTF[5-i] = new JTextField(String.format("%02X", values[5-i]), 2);
			panel.add(macSourceTF[5-i]);
			if (i<5) panel.add(new JLabel(":"));
		}
		
		return panel;
	}
	
	public JPanel makeMacDestinationPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		panel.setBorder(BorderFactory.createTitledBorder("Destination MAC address"));
		
		c.fill = c.NONE;
		c.anchor = c.CENTER;
		c.insets = new Insets(2, 2, 2, 2);
		
		macDestinationTF = new JTextField[6];
		int[] values = new int[6];
		// Same reversed order and two-digit hex as the source MAC, but under the mac_destination
		// keys.
		for (int i=0; i<6; i++) {
			values[5-i] = prefs.getInt(String.format("L1NetControl.mac_destination%d", 5-i), 0);
			macDestinationTF[5-i] = new JTextField(String.format("%02X", values[5-i]), 2);
			panel.add(macDestinationTF[5-i]);
			if (i<5) panel.add(new JLabel(":"));
		}
		return panel;
	}
	
	public JPanel makeIpSourcePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		panel.setBorder(BorderFactory.createTitledBorder("Source IP address"));
		
		c.fill = c.NONE;
		c.anchor = c.CENTER;
		c.insets = new Insets(2, 2, 2, 2);
		
		ipSourceTF = new JTextField[4];
		int values[] = new int[4];
		// Octets use the same reversed order, index 3 leftmost with dots between, but they are
		// shown and parsed in decimal, unlike the MAC bytes.
		for (int i=0; i<4; i++) {
			values[3-i] = prefs.getInt(String.format("L1NetControl.ip_source%d", 3-i), 0);
			ipSourceTF[3-i] = new JTextField(Integer.toString(values[3-i]), 3);
			panel.add(ipSourceTF[3-i]);
			if (i<3) panel.add(new JLabel("."));
		}
		return panel;
	}
	
	public JPanel makeIpDestinationPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		panel.setBorder(BorderFactory.createTitledBorder("Destination IP address"));
		
		c.fill = c.NONE;
		c.anchor = c.CENTER;
		c.insets = new Insets(2, 2, 2, 2);
		
		ipDestinationTF = new JTextField[4];
		int values[] = new int[4];
		for (int i=0; i<4; i++) {
			values[3-i] = prefs.getInt(String.format("L1NetControl.ip_destination%d", 3-i), 0);
			ipDestinationTF[3-i] = new JTextField(Integer.toString(values[3-i]), 3);
			panel.add(ipDestinationTF[3-i]);
			if (i<3) panel.add(new JLabel("."));
		}
		return panel;
	}
	
	public JPanel makeIpPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		panel.setBorder(BorderFactory.createTitledBorder("IP parameters"));
		
		c.fill = c.NONE;
		c.anchor = c.CENTER;
		c.insets = new Insets(2, 2, 2, 2);
		
		c.gridwidth = 1;
		
		panel.add(new JLabel("Protocol"));
		int value;
		// Each IP parameter is shown as fixed-width uppercase hex and parsed back in base 16, so
		// the defaults display as F2, 0000, 40 for a TTL of 64, 0800 and 45.
		value = prefs.getInt("L1NetControl.ip_protocol", 0xF2);
		ipProtocolTF = new JTextField(String.format("%02X", value), 2);
		panel.add(ipProtocolTF);
		
		panel.add(new JLabel("ToS"));
		value = prefs.getInt("L1NetControl.ip_tos", 0);
		ipTosTF = new JTextField(String.format("%04X", value), 4);
		panel.add(ipTosTF, c);
		
		panel.add(new JLabel("TTL"));
		value = prefs.getInt("L1NetControl.ip_ttl", 64);
		ipTtlTF = new JTextField(String.format("%02X", value), 2);
		panel.add(ipTtlTF, c);
				
		panel.add(new JLabel("Type"));
		value = prefs.getInt("L1NetControl.ip_type", 0x800);
		ipTypeTF = new JTextField(String.format("%04X", value), 4);
		panel.add(ipTypeTF, c);
		
		panel.add(new JLabel("Version"));
		value = prefs.getInt("L1NetControl.ip_version", 0x45);
		ipVersionTF = new JTextField(String.format("%02X", value), 2);
		// REMAINDER on the last field closes the row after the five label and field pairs.
		c.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(ipVersionTF, c);
		
		return panel;
	}

	public JPanel makeGbePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		panel.setBorder(BorderFactory.createTitledBorder("GBE parameters"));
		
		c.fill = c.NONE;
		c.anchor = c.CENTER;
		c.insets = new Insets(2, 2, 2, 2);
		c.gridwidth = 1;
	
		// With no stored values the checkbox starts checked and the port id starts at 1.
		boolean b = prefs.getBoolean("L1NetControl.gbe_static_port", true);
		gbeStaticPortCB = new JCheckBox("Static port assignment", b);
		panel.add(gbeStaticPortCB);
		
		panel.add(new JLabel("Static port id"));
		int value = prefs.getInt("L1NetControl.gbe_port", 1);
		// The port id is decimal, while the fragment size is lowercase hex, so the default 1024
		// appears as 0400.
		gbePortTF = new JTextField(Integer.toString(value), 1);
		panel.add(gbePortTF, c);
		
		panel.add(new JLabel("Fragmentation size"));
		value = prefs.getInt("L1NetControl.max_fragment_size", 1024);
		fragmentSizeTF = new JTextField(String.format("%04x", value), 4);
		panel.add(fragmentSizeTF, c);
		
		return panel;
	}
	
	/**
	 * Any command other than apply, preferences or registers leaves the panel, prefs and l1
	 * unchanged.
	 */
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		int[] values = new int[6];
		int [] values2 = new int[6];
		int [] ipValues = new int[4];
		int [] ipValues2 = new int[4];
		
		// Each field is parsed, written to prefs, then passed to its l1 setter. Integer.parseInt
		// throws NumberFormatException on an empty or non-numeric field, which ends the handler
		// there: settings earlier in the order are already stored and set, later ones are not, and
		// sendConfiguration is never reached.
		if (command.equals("apply")) {
			for (int i=0; i<6; i++) {
				values[i] = Integer.parseInt(macSourceTF[i].getText(), 16);
				prefs.putInt(String.format("L1NetControl.mac_source%d", i), values[i]);
				values2[i] = Integer.parseInt(macDestinationTF[i].getText(), 16);
				prefs.putInt(String.format("L1NetControl.mac_destination%d", i), values2[i]);
			}
			// Both six-element arrays are passed only after the loop has parsed all of them, with
			// index 0 coming from the rightmost field.
			l1.setSourceMacAddress(values);
			l1.setDestinationMacAddress(values2);
			
			for (int i=0; i<4; i++) {
				// No radix is given, so octets are decimal; the value is not range-checked, so
				// text such as 300 is stored and passed on as is.
				ipValues[i] = Integer.parseInt(ipSourceTF[i].getText());
				prefs.putInt(String.format("L1NetControl.ip_source%d", i), ipValues[i]);
				ipValues2[i] = Integer.parseInt(ipDestinationTF[i].getText());
				prefs.putInt(String.format("L1NetControl.ip_destination%d", i), ipValues2[i]);
			}
			l1.setSourceIpAddress(ipValues);
			l1.setDestinationIpAddress(ipValues2);
			
			int value = Integer.parseInt(ipProtocolTF.getText(), 16);
			prefs.putInt("L1NetControl.ip_protocol", value);
			l1.setIpProtocol(value);
			
			value = Integer.parseInt(ipTosTF.getText(), 16);
			prefs.putInt("L1NetControl.ip_tos", value);
			l1.setIpTos(value);
			
			value = Integer.parseInt(ipTtlTF.getText(), 16);
			prefs.putInt("L1NetControl.ip_ttl", value);
			l1.setIpTtl(value);
			
			value = Integer.parseInt(ipTypeTF.getText(), 16);
			prefs.putInt("L1NetControl.ip_type", value);
			l1.setIpType(value);
			
			value = Integer.parseInt(ipVersionTF.getText(), 16);
			prefs.putInt("L1NetControl.ip_version", value);
			l1.setIpVersion(value);
			
			boolean b = gbeStaticPortCB.isSelected();
			prefs.putBoolean("L1NetControl.gbe_static_port", b);
			l1.setGbeFixedPort(b);
			
			value = Integer.parseInt(gbePortTF.getText());
			prefs.putInt("L1NetControl.gbe_port", value);
			l1.setGbePort(value);
			
			value = Integer.parseInt(fragmentSizeTF.getText(), 16);
			prefs.putInt("L1NetControl.max_fragment_size", value);
			l1.setMaximumFragmentSize(value);
			
			// Called last, after every setter, so it runs with the full set of values from this
			// apply.
			l1.sendConfiguration();
		} else if (command.equals("preferences")) {
			for (int i=0; i<6; i++) {
				values[i] = prefs.getInt(String.format("L1NetControl.mac_source%d", i), 0);
				macSourceTF[i].setText(String.format("%02X", values[i]));
				values2[i] = prefs.getInt(String.format("L1NetControl.mac_destination%d", i), 0);
				macDestinationTF[i].setText(String.format("%02X", values2[i]));
			}
			for (int i=0; i<4; i++) {
				ipValues[i] = prefs.getInt(String.format("L1NetControl.ip_source%d", i), 0);
				ipSourceTF[i].setText(String.format("%d", ipValues[i]));
				ipValues2[i] = prefs.getInt(String.format("L1NetControl.ip_destination%d", i), 0);
				ipDestinationTF[i].setText(String.format("%d", ipValues2[i]));
			}
			
			int value;
			value = prefs.getInt("L1NetControl.ip_protocol", 0xF2);
			ipProtocolTF.setText(String.format("%02X", value));
			
			value = prefs.getInt("L1NetControl.ip_tos", 0);
			ipTosTF.setText(String.format("%04X", value));
			
			value = prefs.getInt("L1NetControl.ip_ttl", 64);
			ipTtlTF.setText(String.format("%02X", value));
					
			value = prefs.getInt("L1NetControl.ip_type", 0x800);
			ipTypeTF.setText(String.format("%04X", value));
			
			value = prefs.getInt("L1NetControl.ip_version", 0x45);
			ipVersionTF.setText(String.format("%02X", value));
			
			gbeStaticPortCB.setSelected(prefs.getBoolean("L1NetControl.gbe_static_port", true));
			
			value = prefs.getInt("L1NetControl.gbe_port", 1);
			gbePortTF.setText(Integer.toString(value));
			
			value = prefs.getInt("L1NetControl.max_fragment_size", 1024);
			fragmentSizeTF.setText(String.format("%04x", value));
			
		} else if (command.equals("registers")) {
			// Called before any getter; the array getters are then read as filled six- and
			// four-element arrays, and this branch writes nothing to prefs.
			l1.receiveConfiguration();
			
			l1.getSourceMacAddress(values);
			l1.getDestinationMacAddress(values2);
			for (int i=0; i<6; i++) {
				macSourceTF[i].setText(String.format("%02X", values[i]));
				macDestinationTF[i].setText(String.format("%02X", values2[i]));
			}
			
			l1.getSourceIpAddress(ipValues);
			l1.getDestinationIpAddress(ipValues2);
			for (int i=0; i<4; i++) {
				ipSourceTF[i].setText(String.format("%d", ipValues[i]));
				ipDestinationTF[i].setText(String.format("%d", ipValues2[i]));
			}
			
			int value;
			value = l1.getIpProtocol();
			ipProtocolTF.setText(String.format("%02X", value));
			
			value = l1.getIpTos();
			ipTosTF.setText(String.format("%04X", value));
			
			value = l1.getIpTtl();
			ipTtlTF.setText(String.format("%02X", value));
					
			value = l1.getIpType();
			ipTypeTF.setText(String.format("%04X", value));
			
			value = l1.getIpVersion();
			ipVersionTF.setText(String.format("%02X", value));
			
			// The checkbox mirrors l1's fixed-port flag, the same flag apply sets from it through
			// setGbeFixedPort.
			gbeStaticPortCB.setSelected(l1.getGbeFixedPort());
			
			value = l1.getGbePort();
			gbePortTF.setText(Integer.toString(value));
			
			value = l1.getMaximumFragmentSize();
			fragmentSizeTF.setText(String.format("%04x", value));
		}
	}
	
	/**
	 * Pushes every stored value, or its default when the key is missing, into l1 in the same order
	 * as apply. It does not call sendConfiguration, so sending is left to the caller.
	 */
	static public void setStateFromPreferences(Preferences prefs, JniL1 l1) {
		int[] macSource = new int[6];
		int[] macDestination = new int[6];
		int[] ipSource = new int[4];
		int[] ipDestination = new int[4];
		
		for (int i=0; i<6; i++) {
			macSource[i] = prefs.getInt(String.format("L1NetControl.mac_source%d", i), 0);
			macDestination[i] = prefs.getInt(String.format("L1NetControl.mac_destination%d", i), 0);
		}
		l1.setSourceMacAddress(macSource);
		l1.setDestinationMacAddress(macDestination);
		
		for (int i=0; i<4; i++) {	
			ipSource[i] = prefs.getInt(String.format("L1NetControl.ip_source%d", i), 0);
			ipDestination[i] = prefs.getInt(String.format("L1NetControl.ip_destination%d", i), 0);
		}
		l1.setSourceIpAddress(ipSource);
		l1.setDestinationIpAddress(ipDestination);
		
		l1.setIpProtocol(prefs.getInt("L1NetControl.ip_protocol", 0xF2));
		
		l1.setIpTos(prefs.getInt("L1NetControl.ip_tos", 0));
		
		l1.setIpTtl( prefs.getInt("L1NetControl.ip_ttl", 64));
				
		l1.setIpType(prefs.getInt("L1NetControl.ip_type", 0x800));
		
		l1.setIpVersion(prefs.getInt("L1NetControl.ip_version", 0x45));
		
		l1.setGbeFixedPort(prefs.getBoolean("L1NetControl.gbe_static_port", true));
		
		l1.setGbePort(prefs.getInt("L1NetControl.gbe_port", 1));
		l1.setMaximumFragmentSize(prefs.getInt("L1NetControl.max_fragment_size", 1024));
	}
	
	/**
	 * Copies l1's current values into prefs, the reverse of setStateFromPreferences. It does not
	 * call receiveConfiguration, so it stores whatever l1 holds when the call is made.
	 */
	static public void setStateFromRegisters(Preferences prefs, JniL1 l1) {
		int[] macSource = new int[6];
		int[] macDestination = new int[6];
		int [] ipSource = new int[4];
		int [] ipDestination = new int[4];
		
		l1.getSourceMacAddress(macSource);
		l1.getDestinationMacAddress(macDestination);
		for (int i=0; i<6; i++) {
			prefs.putInt(String.format("L1NetControl.mac_source%d", i), macSource[i]);
			prefs.putInt(String.format("L1NetControl.mac_destination%d", i), macDestination[i]);
		}
		
		l1.getSourceIpAddress(ipSource);
		l1.getDestinationIpAddress(ipDestination);
		for (int i=0; i<4; i++) {
			prefs.putInt(String.format("L1NetControl.ip_source%d", i), ipSource[i]);
			prefs.putInt(String.format("L1NetControl.ip_destination%d", i), ipDestination[i]);
		}
		
		int value;
		value =l1. getIpProtocol();
		prefs.putInt("L1NetControl.ip_protocol", value);
		
		value = l1.getIpTos();
		prefs.putInt("L1NetControl.ip_tos", value);
		
		value = l1.getIpTtl();
		prefs.putInt("L1NetControl.ip_ttl", value);
				
		value = l1.getIpType();
		prefs.putInt("L1NetControl.ip_type", value);
		
		value = l1.getIpVersion();
		prefs.putInt("L1NetControl.ip_version", value);
		
		prefs.putBoolean("L1NetControl.gbe_static_port", l1.getGbeFixedPort());
		
		prefs.putInt("L1NetControl.gbe_port", l1.getGbePort());
		
		// The fragment size is stored as a plain int; only the panel shows it as hex.
		prefs.putInt("L1NetControl.max_fragment_size", l1.getMaximumFragmentSize());
	}
}
