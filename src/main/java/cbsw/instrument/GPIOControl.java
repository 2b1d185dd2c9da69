/*
 * Swing panel that drives a USB GPIO device through the native JCBUSBXpress wrapper. The Open
 * button opens the device at the chosen index and, if that returns 0, starts a one-second Swing
 * timer. Each timer tick writes the three output bytes in PIOOut, reads inputs and ADCs into PIOIn
 * and ADC, shows the 20 input bits on row 0 of a 20x2 cell grid, and shows the ADC values in two
 * bars. Clicking the grid repacks row 1 into PIOOut, which the next tick sends. Both clicks and
 * ticks run on the Swing event thread, so they share PIOOut without locking.
 */
package cbsw.instrument;

import CellArray.CellArray_2;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class GPIOControl extends JPanel implements ActionListener, MouseListener
	{
	/**
	 * Set only when openCBUSB returns 0 and cleared on close; gates the ADC bar updates.
	 */
	boolean gpioOpen=false;
	JComboBox deviceIndexCombo;
	int deviceIndex=0;
	
	/**
	 * Sent with requestClockBurst; changed only when Enter is pressed in the matching text field.
	 */
	int pulseTrainLength=1000;
	int pulseTrainPeriod=64;
	
	javax.swing.Timer timer;
	int ticks;
	
	CellArray_2 portIO;
	CellArray_2 usbLed;
	int cellWidth  =20;
	int cellHeight =20;
	DataThread dth;
	/**
	 * Volatile because DataThread reads it from its own thread; starts true so no loop runs until
	 * startThread clears it.
	 */
	volatile boolean threadStopFlag = true;
	
	// alpha values for GPIO pins 
	static final float [][] alphaGPIO=
						{{1.0f,1.0f},	// 0 Interrupt
						 {1.0f,1.0f},	// 1 Shift AUX2
						 {1.0f,1.0f},	// 2 Pol  AUX1
						 {1.0f,1.0f},	// 3 Pol  AUX3
		
						 {1.0f,0.3f},	// 4 data bit 0
						 {1.0f,0.3f},	// 5 data bit 1
						 {1.0f,0.3f},	// 6 data bit 2
						 {1.0f,0.3f},	// 7 data bit 3
						 {1.0f,0.3f},	// 8 data bit 4
						 {1.0f,0.3f},	// 9 data bit 5
						 {1.0f,0.3f},	// 10 data bit 6
						 {1.0f,0.3f},	// 11 data bit 7

						 {1.0f,1.0f},	// 12 POLAB
						 {1.0f,1.0f},	// 13 POLCD
						 {1.0f,1.0f},	// 14 NDCGel
						 {1.0f,1.0f},	// 15 DCSPARE1
						 
						 {1.0f,0.3f},	// 16 autoswapbits[3:0]
						 {1.0f,0.3f},	// 17 autoswapbits[3:0]
						 {1.0f,0.3f},	// 18 autoswapbits[3:0]
						 {1.0f,0.3f}	// 19 autoswapbits[3:0]
						 }; 
						
	/**
	 * Two bars with range 0 to 1023, one for each entry of ADC.
	 */
	JProgressBar [] ADCPB;
	
	JScrollPane controlsText;
	
	JColorChooser colorChooser = new JColorChooser();
	Color onColor = Color.yellow;
	Color offColor =Color.blue;
	Color bgColor =Color.darkGray;
	Color gridColor =Color.black;
	
	/**
	 * Three bytes cover the 20 grid columns: 8 bits of P0, 8 of P1 and the low 4 bits of P2.
	 */
	byte[]  PIOIn   =new byte  [3];
	byte[]  PIOOut  =new byte  [3];
	short []ADC	    =new short [2];

	/**
	 * Creating this instance runs the wrapper's static library load, so the native library must be
	 * loadable before the panel can be built.
	 */
	JCBUSBXpress gpio=new JCBUSBXpress();
	
	short [] parityErrors=new short[4];
	int  [] counters	 =new int[2];
	byte [] rxFlags   	 =new byte[2];
	

	// Thread that idles until the control's stop flag is set
	public static class DataThread extends Thread
		{
		/**
		 * Panel whose threadStopFlag ends the loop.
		 */
		private final GPIOControl control;

		public DataThread(GPIOControl control)
		    { this.control=control; } 
		   
		public void run()
		   {
		   // Rechecks the volatile flag on every pass, so stopThread ends the loop at the next
		   // check.
		   while(!control.threadStopFlag)
			   {
		   	
			   }
		   }
		}
			
	
	
	/**
	 * Grid rows are: buttons and device index in columns 1 to 3, the port grid across 4 columns,
	 * two ADC bars 2 columns each, then the pulse controls. The timer is built here but only
	 * started by a successful open or by start().
	 */
	public GPIOControl(JApplet m,JMenuBar menuBar)
		{
		setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets=new Insets(2,2,2,2);
		
		gridBagConstraints.gridy=0;
				
		JButton button = new JButton("Open GPIO");
		button.setActionCommand("openGPIO");
		button.addActionListener(this);
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridx=1;gridBagConstraints.gridwidth=1;
		this.add(button,gridBagConstraints);
		
		button = new JButton("Close");
		button.setActionCommand("closeUSB");
		button.addActionListener(this);
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridx=2;gridBagConstraints.gridwidth=1;
		this.add(button,gridBagConstraints);
		
		deviceIndexCombo = new JComboBox();
		deviceIndexCombo.setEditable(true);
		deviceIndexCombo.setMaximumRowCount(4);
		// The combo is editable, so a typed value can replace these four indices.
		deviceIndexCombo.addItem(new String("0"));
		deviceIndexCombo.addItem(new String("1"));
		deviceIndexCombo.addItem(new String("2"));
		deviceIndexCombo.addItem(new String("3"));
		deviceIndexCombo.setActionCommand("index");
		deviceIndexCombo.addActionListener(this);
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridx=3;gridBagConstraints.gridwidth=1;
		add(deviceIndexCombo,gridBagConstraints);

		gridBagConstraints.gridy++;
		
		// 20 columns for the port pins and 2 rows: row 0 shows inputs, row 1 holds the outputs the
		// user clicks.
		portIO = new CellArray_2(this,20,2,cellWidth,cellHeight);
		portIO.setOnColor(onColor);
		portIO.setOffColor(offColor);
		portIO.setBackgroundColor(bgColor);
		portIO.setAlpha(0.3f);
		portIO.addMouseListener(this);
		portIO.setBorder(BorderFactory.createTitledBorder("Port IO [P0.0-7,P1.0-7,P2.0-3]"));

		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridx=0;gridBagConstraints.gridwidth=4;		
		add(portIO,gridBagConstraints);

		gridBagConstraints.gridy++;

		ADCPB=new JProgressBar[2];
		ADCPB[0] = new JProgressBar(0, 1023);
		ADCPB[0].setValue(0);
		ADCPB[0].setForeground(Color.green);
		ADCPB[0].setBackground(Color.gray);
		ADCPB[0].setString("ADC[0]:"+0);
		ADCPB[0].setStringPainted(true);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridx=0;gridBagConstraints.gridwidth=2;
		add(ADCPB[0],gridBagConstraints);
		
		ADCPB[1] = new JProgressBar(0, 1023);
		ADCPB[1].setValue(0);
		ADCPB[1].setForeground(Color.green);
		ADCPB[1].setBackground(Color.gray);
		ADCPB[1].setString("ADC[1]:"+0);
		ADCPB[1].setStringPainted(true);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridx=2;gridBagConstraints.gridwidth=2;
		add(ADCPB[1],gridBagConstraints);
		
		gridBagConstraints.gridy++;
		JPanel controlPane=new JPanel();
		button = new JButton("Pulse");
		button.setActionCommand("pulse");
		button.addActionListener(this);
		controlPane.add(button);
		
		JTextField pulseTrainLengthFld = new JTextField(Integer.toString(pulseTrainLength), 10);
		pulseTrainLengthFld.setActionCommand("pulseLength");
		pulseTrainLengthFld.addActionListener(this);
		pulseTrainLengthFld.setToolTipText("Number of pulses");
		controlPane.add(pulseTrainLengthFld);
		
		JTextField pulseTrainPeriodFld = new JTextField(Integer.toString(pulseTrainPeriod), 10);
		pulseTrainPeriodFld.setActionCommand("pulsePeriod");
		pulseTrainPeriodFld.addActionListener(this);
		pulseTrainPeriodFld.setToolTipText("Pulse half-period, 1=80ns");
		controlPane.add(pulseTrainPeriodFld);
		controlPane.setBorder(BorderFactory.createTitledBorder("Pulse train controls. Pulse count and half-period."));		
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridx=0;gridBagConstraints.gridwidth=4;
		add(controlPane,gridBagConstraints);
				
		gridBagConstraints.gridy++;
		gridBagConstraints.insets=new Insets(0,0,0,0);
		gridBagConstraints.weightx=0;gridBagConstraints.weighty=0;

		
		// Fires every 1000 ms after a 1000 ms delay; with coalescing off, queued ticks are not
		// merged, so each one does a full write and read.
		timer = new javax.swing.Timer(1000,this);
		timer.setInitialDelay(1000);
		timer.setCoalesce(false);
		}

	/**
	 * Commands match the colour branch of actionPerformed, so passing this panel as listener
	 * routes them to setColor.
	 */
	public void makeOptionMenu(JComponent optionsMenu, ActionListener listener)
		{
		JMenuItem item = new JMenuItem("On colour...");
		item.setActionCommand("oncolor");
		item.addActionListener(listener);
		optionsMenu.add(item);
		
		item = new JMenuItem("Off colour...");
		item.setActionCommand("offcolor");
		item.addActionListener(listener);
		optionsMenu.add(item);

		item = new JMenuItem("Background colour...");
		item.setActionCommand("bgcolor");
		item.addActionListener(listener);
		optionsMenu.add(item);

		item = new JMenuItem("Grid colour...");
		item.setActionCommand("gridcolor");
		item.addActionListener(listener);
		optionsMenu.add(item);	
		}

	//Handle timer ticks and button clicks
	public void actionPerformed(ActionEvent e)
		{
		String cmd= e.getActionCommand();
		
		// Timer events carry a null action command, so this is the poll tick; it must be tested
		// first because every later branch calls cmd.equals.
		if(cmd==null)
			{
			// write PIO outputs, read PIO and data
			gpio.requestPIOWrite(PIOOut[0],PIOOut[1],PIOOut[2]);
			// Fills PIOIn, ADC, parityErrors, counters and rxFlags in place; only PIOIn and ADC
			// are shown.
			gpio.getStatus(PIOIn,ADC,parityErrors,counters,rxFlags);
			
			//update display
			for(int i=0;i<8;i++)
				{
				// Bit i of each byte maps to a column: for example PIOIn[0]=0x05 lights cells 0
				// and 2 and clears cells 1 and 3 to 7.
				if((PIOIn[0]&(1<<i))==0)
					portIO.setCellOff(i, 0);
				else
					portIO.setCellOn(i, 0);
				if((PIOIn[1]&(1<<i))==0)
					portIO.setCellOff(i+8, 0);
				else
					portIO.setCellOn(i+8, 0);
				// Only bits 0 to 3 of the third byte exist on the grid, as columns 16 to 19; the
				// i<4 guard skips the upper bits.
				if((i<4)&&((PIOIn[2]&(1<<i))==0))
					portIO.setCellOff(i+16,0);
				else if(i<4)
					portIO.setCellOn(i+16,0);
				}
			portIO.update();
			
			// When the timer runs via start() without an open device, the bars keep their last
			// values.
			if(gpioOpen)
				{
				ADCPB[0].setString("ADC[0]:"+ADC[0]);
				// The bar clamps to 0 to 1023, while the text shows the raw reading.
				ADCPB[0].setValue(ADC[0]);
				ADCPB[1].setString("ADC[1]:"+ADC[1]);
				ADCPB[1].setValue(ADC[1]);
				}
			ticks++;
			}
		else if(cmd.equals("openGPIO"))
			{
			int rc=gpio.openCBUSB(deviceIndex);	
			System.out.println("openCBUSB() rc = "+rc);
			
			if(rc==0)gpioOpen=true;
			// Per-pin alpha is applied whatever rc is; only the timer start depends on success.
			portIO.setAlpha(alphaGPIO);
			if(rc==0)timer.start();
			}
		else if(cmd.equals("closeUSB"))
			{
			// Stopping the timer first keeps later ticks from calling the device after it is
			// closed.
			timer.stop();
			int rc=gpio.closeChimaera();
			System.out.println("closeChimaera() rc = "+rc);
			portIO.setAlpha(0.3f);
			gpioOpen=false;
			}
		else if(cmd.equals("index"))
			{
			// Parses the selected or typed text; non-numeric text throws NumberFormatException and
			// leaves deviceIndex unchanged.
			deviceIndex=Integer.valueOf((String)deviceIndexCombo.getSelectedItem()).intValue();
			System.out.println("deviceIndex = "+deviceIndex);
			}
		else if(cmd.equals("oncolor")||cmd.equals("offcolor")||cmd.equals("bgcolor")||cmd.equals("gridcolor"))
			setColor(cmd);
		else if(cmd.equals("pulseLength"))
			{
			// Parses the field that fired; invalid text throws and keeps the previous length.
			pulseTrainLength=Integer.parseInt(((JTextField)e.getSource()).getText());
			}
		else if(cmd.equals("pulsePeriod"))
			{
			pulseTrainPeriod=Integer.parseInt(((JTextField)e.getSource()).getText());
			}
		else if(cmd.equals("pulse"))
			{
			// Uses the last values entered, so text typed without pressing Enter is not sent.
			gpio.requestClockBurst(pulseTrainLength,pulseTrainPeriod);
			}
			
		}
	
	public void setColor(String cmd)
			{
			// Stays null when the dialog is cancelled, which leaves every colour unchanged.
			Color col=null;
			
			if(cmd.equals("oncolor")) 
				col=colorChooser.showDialog(this, "On colour chooser", onColor);
			else if(cmd.equals("offcolor"))
				col=colorChooser.showDialog(this, "Off colour chooser", offColor);
			else if(cmd.equals("bgcolor"))
				col=colorChooser.showDialog(this, "Background colour chooser", bgColor);
			else if(cmd.equals("gridcolor"))
				col=colorChooser.showDialog(this, "Grid colour chooser", gridColor);

			// The onColor, offColor, bgColor and gridColor fields are not updated, so each dialog
			// opens on the starting colour.
			if(col!=null)
				{
				if(cmd.equals("oncolor"))portIO.setOnColor(col);
				if(cmd.equals("offcolor"))portIO.setOffColor(col);
				else if(cmd.equals("bgcolor"))portIO.setBackgroundColor(col);
				else if(cmd.equals("gridcolor"))portIO.setGridColor(col);
				}	
			}

	
	public void startThread()
		{
    	// Cleared before the thread starts, so its first check lets the loop run.
    	threadStopFlag = false;
    	dth = null;
    	dth = new DataThread(this);
    	dth.start();    		
		}

	public void stopThread()
		{
		// The running DataThread sees this through the volatile field and leaves its loop.
		threadStopFlag = true;  
		}

	/**
	 * Starts polling without opening the device; ticks still call gpio.
	 */
	public void start()
		{
		timer.start();
		}

	public void stop()
		{
		timer.stop();
		}


	public void mousePressed(MouseEvent arg0)
		{
		}


	public void mouseReleased(MouseEvent arg0)
		{
		}


	public void mouseExited(MouseEvent arg0)
		{
		}


	public void mouseEntered(MouseEvent arg0)
		{
		}
	
	public void mouseClicked(MouseEvent  e)
	   {	
	   // Ignores clicks from any component other than the port grid.
	   if(!e.getSource().equals(portIO))return;
		   
	   int [][] cellState=new int[20][2];
	   portIO.getState(cellState);
	   
	   // Cleared first because the loop only ORs bits in, so earlier set bits would otherwise
	   // remain.
	   PIOOut[0]=0;
	   PIOOut[1]=0;
	   PIOOut[2]=0;
	   
	   // pack the output row of the cell states into the three PIO bytes
	   for(int i=0;i<20;i++)
		   PIOOut[i/8]|=(cellState[i][1]<<(i%8));
	   
	   cellState=null;
	   }

	
	}
