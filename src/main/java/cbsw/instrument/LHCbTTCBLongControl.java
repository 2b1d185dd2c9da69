/*
 * Builds a Swing panel with a button and three decimal fields for an MEP destination high part,
 * low part and an L0 ID, filled from Preferences. Pressing the button parses the fields, saves
 * them back, packs them into a 16-bit broadcast code and prints it. setPreferences refreshes only
 * the fields and their ints, not mepDestination.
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
import javax.swing.JPanel;
import javax.swing.JTextField;

/** This provides a GUI for composing LHCb long L1 broadcasts.
*/

public class LHCbTTCBLongControl extends JPanel implements ActionListener {
		
	JniL1 l1;
	
	//MEP destination	
	JTextField l0IDTF;
	JTextField mepDestinationHighTF;
	int mepDestinationHigh;
	JTextField mepDestinationLowTF;
	int mepDestinationLow;
	int mepDestination;			
	int l0ID;
	
	Preferences prefs;
	
	public LHCbTTCBLongControl(JniL1 l1, Preferences prefs) {					
		this.l1 = l1;
		this.prefs = prefs;

		this.setLayout( new GridBagLayout() );
		this.setBorder(BorderFactory.createTitledBorder("LHCb long broadcasts"));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(2, 2, 2, 2);
		
		//MEP destination
		JButton mepDestinationLabel = new JButton( "MEP Destination" );
		mepDestinationLabel.setActionCommand( "MEPDestination" );
		mepDestinationLabel.addActionListener(this);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		this.add( mepDestinationLabel, gbc );
		
		// Resetting the weights makes only the button take up extra space.
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;		
		mepDestinationHigh = prefs.getInt("LHCbTTCBLongControl.mepDestinationHigh", 1);
		mepDestinationHighTF = new JTextField( Integer.toString(mepDestinationHigh), 3 );
		mepDestinationHighTF.setToolTipText("MEP destination (dec)");
		this.add(mepDestinationHighTF, gbc);
		
		mepDestinationLow = prefs.getInt("LHCbTTCBLongControl.mepDestinationLow", 1);
		mepDestinationLowTF = new JTextField( Integer.toString(mepDestinationLow), 3 );
		mepDestinationLowTF.setToolTipText("MEP destination (dec)");
		this.add(mepDestinationLowTF, gbc);
		
		// High part shifted left 4, bits 6-7 of low moved to bits 2-3, and (low bits 0-2 minus 1)
		// in bits 0-1; defaults high=1, low=1 give 16|0|0=16, and low=0 gives -1&3=3 in the bottom
		// bits.
		mepDestination = (mepDestinationHigh << 4) | ((mepDestinationLow & 0xC0) >> 4) | (((mepDestinationLow & 0x7) - 1) & 0x3); 
						
		l0ID = prefs.getInt("LHCbTTCBLongControl.l0ID", 0);
		l0IDTF = new JTextField( Integer.toString(l0ID), 1 );
		l0IDTF.setToolTipText("L0 ID (0-3 dec)");
		// REMAINDER ends the grid row after this field.
		gbc.gridwidth = gbc.REMAINDER;
		this.add(l0IDTF, gbc);
	}	
				
	public void setPreferences() {
		mepDestinationHigh = prefs.getInt("LHCbTTCBLongControl.mepDestinationHigh", 1);
		mepDestinationHighTF.setText( Integer.toString(mepDestinationHigh) );
		
		mepDestinationLow = prefs.getInt("LHCbTTCBLongControl.mepDestinationLow", 1);
		mepDestinationLowTF.setText( Integer.toString(mepDestinationLow) );
		
		l0ID = prefs.getInt("LHCbTTCBLongControl.l0ID", 0);
		l0IDTF.setText( Integer.toString(l0ID) );		
	}
	
	public void actionPerformed(ActionEvent e) {
		
		//MEP destination	
		if (e.getActionCommand().equals("MEPDestination")) {
			// Non-numeric text throws NumberFormatException here or below; values parsed before
			// the failure are already saved to prefs.
			mepDestinationHigh = Integer.parseInt( mepDestinationHighTF.getText(), 10 );
			prefs.putInt("LHCbTTCBLongControl.mepDestinationHigh", mepDestinationHigh);
			
			mepDestinationLow = Integer.parseInt( mepDestinationLowTF.getText(), 10 );
			prefs.putInt("LHCbTTCBLongControl.mepDestinationLow", mepDestinationLow);			
			// Same packing as in the constructor, so the two must be changed together.
			mepDestination = (mepDestinationHigh << 4) | ((mepDestinationLow & 0xC0) >> 4) | (((mepDestinationLow & 0x7) - 1) & 0x3); 			
			
			l0ID = Integer.parseInt( l0IDTF.getText() ); 
			prefs.putInt("LHCbTTCBLongControl.l0ID", l0ID);
			
			//create bcode for MEP destination broadcast
			//msb     lsb
			//10LL MMMM MMMM MMMM
			//L0 ID    MEP dest.			
			int bcode = 0x8000 | ((l0ID & 0x3) << 12) | (mepDestination & 0xFFF);						
						
			// Printed in decimal, so 0x8010 shows as 32784.
			System.out.println("bcode = " + bcode);
		
		}		
	}
	
}
