/*
 * Builds a Swing control panel for a TTC interface reached through the ttc object. Button,
 * text-field, check-box and cell clicks become calls on ttc, and its control registers are read
 * back into the widgets. Each handler performs its call and then runs an update method that
 * re-reads the registers, so the display shows what reading back returns rather than what was
 * clicked. The top-level panel nests a long-broadcast panel, four inhibit panels and four B-Go
 * panels; each keeps its owner to reach the shared ttc object, ticks counter and button field.
 * ttc.init must run before any panel is built, because the nested constructors read registers at
 * once, and the timer only delivers events between start and stop.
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * Acts as the ActionListener for its own buttons, radio buttons and timer, and as the
 * MouseListener for the trigger-source and L1A FIFO cell arrays; of the mouse methods only
 * mouseClicked does anything.
 */
public class TTCControl extends JPanel implements ActionListener, MouseListener
{
   // JNI interface to TTC
   JniTTCDummy ttc = new JniTTCDummy();
   
   /**
    * Built in the constructor with a one-second period but not started; its events carry a null
    * action command, so actionPerformed only increments ticks for them.
    */
   Timer timer;
   /**
    * Counts action events that have no command; the nested panels increment it through owner as
    * well.
    */
   int ticks;
   JScrollPane controlsText;
   /**
    * Scratch reference shared with the nested long-broadcast panel and the make*Panel methods,
    * reassigned for each button they build; each button gets its command and listener before the
    * field moves on, so only the last one remains here.
    */
   JButton button;
   JRadioButton radioButton;
   JTextField textField;

   // B-Channel controls
   JTextField bCodeTextField;
   /**
    * Read as hex (address, subaddress, data) and the External box as 1 or 0, only when the
    * sendBLong command fires.
    */
   JTextField bLongTTCrxTF;
   JTextField bLongSubAddressTF;
   JTextField bLongDataTF;
   JCheckBox bExternalCB;

   // Trigger controls
   CellArray_2 triggerSourceCA;
   /**
    * Index 0-7 is the random-rate code: actionPerformed sends the selected index and update
    * selects the button named by CSR1 bits 12-14.
    */
   JRadioButton[] randomButtons;
   JTextField bunchCountDelayTF;
   CellArray_2 l1AFifoCA;
   /**
    * Index 0 is External and 1 Internal, matching both the value passed to setOrbit and CSR1 bit
    * 3.
    */
   JRadioButton[] orbitButtons;

   // B-Go controls
   BGoControl[] bGoC;

   // Inhibit controls
   InhibitControl[] inhibitC;

   // LHCb long broadcast commands panel
   public static class LHCbLongBroadcastControl extends JPanel implements ActionListener
   {
      /**
       * Parent whose ttc, ticks and shared button field this panel uses.
       */
      private final TTCControl owner;
      JTextField l1TypeTF;
      JTextField l0IdTF;
      JTextField l1DestinationTF;
      JTextField hltDestinationTF;
      
      /**
       * Lays out a single row. Setting gridx to RELATIVE (-1) after the first cell places each
       * button and field right after the previous one, so adding order is display order. The
       * buttons pass through the owner's button field but listen to this panel, so their commands
       * reach the actionPerformed below and not the owner's.
       */
      public LHCbLongBroadcastControl(TTCControl o)
      {
	 super();
	 owner=o;
	 
	 setLayout( new GridBagLayout() );
	 setBorder(BorderFactory.createTitledBorder("LHCb long broadcasts"));
	 GridBagConstraints c=new GridBagConstraints();
	 c.fill=GridBagConstraints.NONE;
	 c.anchor=GridBagConstraints.CENTER;
	 c.gridx=0;
	 c.gridwidth=1;
	 c.gridy=0;
	 c.gridheight=1;
	 c.insets=new Insets(2, 2, 2, 2);
	 // L1 trigger command panel
	 owner.button=new JButton("L1 Trigger");
	 owner.button.setActionCommand("L1Trigger");
	 owner.button.addActionListener(this);
	 add(owner.button, c);
	 c.gridx=-1;
	 // Five hex digits cover the 20 ID bits that actionPerformed splits over two commands; higher
	 // bits are masked away there.
	 l0IdTF=new JTextField("00000", 5);
	 l0IdTF.setToolTipText("L1 trigger L0 ID (hex)");
	 add(l0IdTF, c);
	 l1TypeTF=new JTextField("000", 3);
	 l1TypeTF.setToolTipText("L1 trigger type (binary). 000=Accept, 001=Reject");
	 add(l1TypeTF, c);
	 owner.button=new JButton("L1 Destination");
	 owner.button.setActionCommand("L1Destination");
	 owner.button.addActionListener(this);
	 add(owner.button, c);
	 owner.button=new JButton("L1 Flush");
	 owner.button.setActionCommand("L1Flush");
	 owner.button.addActionListener(this);
	 add(owner.button, c);
	 l1DestinationTF=new JTextField("000", 3);
	 l1DestinationTF.setToolTipText("L1 destination (hex)");
	 add(l1DestinationTF, c);
	 owner.button=new JButton("HLT Destination");
	 owner.button.setActionCommand("HLTDestination");
	 owner.button.addActionListener(this);
	 add(owner.button, c);
	 owner.button=new JButton("HLT Flush");
	 owner.button.setActionCommand("HLTFlush");
	 owner.button.addActionListener(this);
	 add(owner.button, c);
	 hltDestinationTF=new JTextField("000", 3);
	 hltDestinationTF.setToolTipText("HLT destination (hex)");
	 add(hltDestinationTF, c);
      }

      /**
       * Each command parses its fields and calls sendBLong with 0 first, the built low and high
       * bytes next and 1 last. Text that does not parse makes parseInt throw NumberFormatException
       * before the send that needs it. No update follows, since this panel shows no register
       * state.
       */
      public void actionPerformed(ActionEvent e)
      {
	 String command = e.getActionCommand();
	 if(command==null)
	    owner.ticks++;
	 else if(command.equals("L1Trigger"))
	 {
	    // First word carries the trigger type and the upper L0 ID bits
	    int l0id = Integer.parseInt(l0IdTF.getText(), 16);
	    // Bit 5 marks the first word and the binary type sits in bits 1-3, while data0h carries ID
	    // bits 12-19. For ID 12345 and type 001 (hex ID), the words are 22 and 12 hex.
	    int data0l = (1<<5)|(Integer.parseInt(l1TypeTF.getText(), 2) << 1);
	    int data0h = (0<<4)|((l0id>>12) & 0xff);
	    owner.ttc.sendBLong(0, data0l, data0h, 1);
	    // Remaining L0 ID bits follow in a second command
	    data0l = (1<<6)|((l0id >> 8) & 0xf);
	    // Bit 6 marks the second word, which carries ID bits 8-11 in its low nibble and bits 0-7
	    // in data0h; ID 12345 hex gives 43 and 45.
	    data0h = l0id & 0xff;
	    owner.ttc.sendBLong(0, data0l, data0h, 1);
	 }
	 else if(command.equals("L1Flush"))
	 {
	    int destination = Integer.parseInt(l1DestinationTF.getText(), 16);
	    // Bit 7 is set in every destination or flush word. Bit 5 selects HLT over L1, and bit 4
	    // selects flush over destination. The 10-bit destination is split into bits 8-9 here and
	    // bits 0-7 in data0h, so an L1 flush to 1FF gives 91 and FF hex; destination bits above 9
	    // are dropped.
	    int data0l = (1<<7)|(0<<6)|(0<<5)|(1<<4)|((destination >> 8) & 0x3);
	    int data0h = destination & 0xff;
	    owner.ttc.sendBLong(0, data0l, data0h, 1);
	 }
	 else if(command.equals("L1Destination"))
	 {
	    int destination = Integer.parseInt(l1DestinationTF.getText(), 16);
	    int data0l = (1<<7)|(0<<6)|(0<<5)|(0<<4)|((destination >> 8) & 0x3);
	    int data0h = destination & 0xff;
	    owner.ttc.sendBLong(0, data0l, data0h, 1);
	 }
	 else if(command.equals("HLTFlush"))
	 {
	    int destination = Integer.parseInt(hltDestinationTF.getText(), 16);
	    // Same layout with bits 5 and 4 both set, giving B0 hex plus the destination's top two
	    // bits.
	    int data0l = (1<<7)|(0<<6)|(1<<5)|(1<<4)|((destination >> 8) & 0x3);
	    int data0h = destination & 0xff;
	    owner.ttc.sendBLong(0, data0l, data0h, 1);
	 }
	 else if(command.equals("HLTDestination"))
	 {
	    int destination = Integer.parseInt(hltDestinationTF.getText(), 16);
	    int data0l = (1<<7)|(0<<6)|(1<<5)|(0<<4)|((destination >> 8) & 0x3);
	    int data0h = destination & 0xff;
	    owner.ttc.sendBLong(0, data0l, data0h, 1);
	 }
	 
      }
      
}
   // Inhibit control panel
   public static class InhibitControl extends JPanel implements ActionListener
   {
      private final TTCControl owner;
      int inhibitId;
      JTextField inhibitDelayTF;
      JTextField inhibitDurationTF;
      /**
       * Filled with three words by getBGoCSRs for this panel's index; only the second and third
       * are shown.
       */
      short[] bGoCSRs;
      
      /**
       * The constructor ends by calling update, which reads registers, so owner.ttc must already
       * be initialised.
       */
      public InhibitControl(TTCControl o, int id)
      {
	 super();
	 owner=o;
	 inhibitId=id;
	 
	 bGoCSRs=new short[3];
	 
	 setLayout( new GridBagLayout() );
	 setBorder(BorderFactory.createTitledBorder(
		      "Inhibit["+inhibitId+"] signal"));
	 GridBagConstraints c=new GridBagConstraints();
	 // GridBagLayout keeps its own copy of the constraints on each add, so c can be reused and
	 // changed for every cell below.
	 c.insets=new Insets(0, 2, 0, 2); // horizontal padding
	 c.fill=GridBagConstraints.NONE;
	 c.anchor=GridBagConstraints.WEST;
	 c.gridx=0;
	 c.gridwidth=1;
	 c.gridy=0;
	 c.gridheight=1;
	 JLabel label;
	 // Delay 
	 label=new JLabel("Delay");
	 c.gridx=0;
	 c.gridy=0;
	 add(label, c);
	 inhibitDelayTF=new JTextField("0", 6);
	 inhibitDelayTF.setActionCommand("inhibitDelay");
	 inhibitDelayTF.addActionListener(this);
	 c.gridx=1;
	 c.gridy=0;
	 add(inhibitDelayTF, c);
	 // Duration 
	 label=new JLabel("Duration");
	 c.gridx=0;
	 c.gridy=1;
	 add(label, c);
	 inhibitDurationTF=new JTextField("0", 6);
	 inhibitDurationTF.setActionCommand("inhibitDuration");
	 inhibitDurationTF.addActionListener(this);
	 c.gridx=1;
	 c.gridy=1;
	 add(inhibitDurationTF, c);
	 // Update.
	 update();
      }

      /**
       * Delay shows the low 12 bits of word 1 (0-4095) and duration the low 8 bits of word 2
       * (0-255). For example, word 1 holding 1234 hex displays 564; the masks also strip the sign
       * extension of the short.
       */
      public void update()
      {
	 owner.ttc.getBGoCSRs(inhibitId, bGoCSRs);
	 int delay=0;
	 delay=(bGoCSRs[1]&0xfff);
	 inhibitDelayTF.setText(Integer.toString(delay));
	 int duration=0;
	 duration=(bGoCSRs[2]&0xff);
	 inhibitDurationTF.setText(Integer.toString(duration));
      }
      
      /**
       * The text fields fire on Enter. The value is read from the event source as decimal and sent
       * for this inhibit, and then both fields are redisplayed from the registers. Non-decimal
       * text throws NumberFormatException, so neither the send nor the refresh happens.
       */
      public void actionPerformed(ActionEvent e)
      {
	 String command = e.getActionCommand();
	 if(command==null)
	    owner.ticks++;
	 else if(command.equals("inhibitDelay"))
	 {
	    int delay=Integer.parseInt(((JTextField)e.getSource()).getText());
	    owner.ttc.setInhibitDelay(inhibitId, delay);
	 }
	 else if(command.equals("inhibitDuration"))
	 {
	    int duration=Integer.parseInt(((JTextField)e.getSource()).getText());
	    owner.ttc.setInhibitDuration(inhibitId, duration);
	 }
	 // Only named commands refresh the display; a command-less event just counts in ticks.
	 if(command!=null)
	    update();
      }
   }

   /**
    * Filter installed by the B-Go FIFO load dialog so that it lists .ffo files.
    */
   public static class FFOFileFilter extends FileFilter
   {
      private final TTCControl owner;

      public FFOFileFilter(TTCControl o)
      {
	 owner=o;
      }
      
      /**
       * Directories pass so the user can navigate. Other files need the text after the last dot,
       * lower-cased, to equal ffo. A dot at position 0 or at the end yields no extension, so .ffo
       * and run. are rejected, while run.FFO passes.
       */
      public boolean accept(File f)
      {
	  if (f.isDirectory()) {
              return true;
          }

          String extension = null;
          String s = f.getName();
          int i = s.lastIndexOf('.');

          if (i > 0 &&  i < s.length() - 1) {
              extension = s.substring(i+1).toLowerCase();
          };

	  if (extension != null) {
              if (extension.equals("ffo")) {
		  return true;
              }
              return false;
	  }
	  return false;
      }
      
      public String getDescription()
      {
	 return "BGO FIFO commands";
      }
   }
   
   // BGo control and display panel
   public static class BGoControl extends JPanel implements ActionListener
   {
      private final TTCControl owner;
      int bGo;
      JCheckBox bGoSingleCB;
      JCheckBox bGoSynchronousCB;
      JCheckBox bGoFrontPanelCB;
      JCheckBox bGoStartCB;
      CellArray_2 bGoFifoCA;
      /**
       * Three words read on each update; bits 0-3 of word 0 hold this channel's mode flags.
       */
      short[] bGoCSRs;
      
      /**
       * The four mode bits as last read or sent. Each check box is ticked when its bit is 0, and
       * setBGoMode always receives all four together, so these fields must stay in step with the
       * registers.
       */
      int bGoSingle;
      int bGoSynchronous;
      int bGoFrontPanel;
      int bGoStart;

      /**
       * Only non-null while the load dialog is open.
       */
      JFileChooser fileChooser;
      
      /**
       * bg is the channel index used in every ttc call here and as the CSR2 bit position in
       * update.
       */
      public BGoControl(TTCControl o, int bg)
      {
	 super();
	 owner=o;
	 // Default mode.
	 bGoSingle=0;
	 bGoSynchronous=0;
	 bGoFrontPanel=0;
	 bGoStart=0;
	 bGo=bg;
	 bGoCSRs=new short[3];
	 setLayout( new GridBagLayout() );
	 setBorder(BorderFactory.createTitledBorder("B-Go["+bGo+"]"));
	 GridBagConstraints c=new GridBagConstraints();
	 c.insets=new Insets(0, 2, 0, 2); // horizontal padding
	 c.fill=GridBagConstraints.NONE;
	 c.anchor=GridBagConstraints.WEST;
	 c.gridx=0;
	 c.gridwidth=1;
	 c.gridy=0;
	 c.gridheight=1;
	 // Check boxes
	 bGoSingleCB=new JCheckBox("Single");
	 bGoSingleCB.addActionListener(this);
	 bGoSingleCB.setActionCommand("bGoSingle");
	 add(bGoSingleCB, c);
	 // RELATIVE row: each following check box and the retransmit button go directly below the
	 // previous one in column 0.
	 c.gridy=-1;
	 bGoSynchronousCB=new JCheckBox("Synchronous");
	 bGoSynchronousCB.addActionListener(this);
	 bGoSynchronousCB.setActionCommand("bGoSynchronous");
	 add(bGoSynchronousCB, c);
	 bGoFrontPanelCB=new JCheckBox("Front panel enable");
	 bGoFrontPanelCB.addActionListener(this);
	 bGoFrontPanelCB.setActionCommand("bGoFrontPanel");
	 add(bGoFrontPanelCB, c);
	 bGoStartCB=new JCheckBox("Start when not empty");
	 bGoStartCB.addActionListener(this);
	 bGoStartCB.setActionCommand("bGoStart");
	 add(bGoStartCB, c);
	 JButton button=new JButton("Set retransmit");
	 button.addActionListener(this);
	 button.setActionCommand("bGoRetransmit");
	 button.setToolTipText("Set retransmit effective only when FIFO empty");
	 add(button, c);
	    
	 // Buttons
	 c.gridx=1;
	 c.gridy=0;
	 // Buttons take columns 1-2 and stretch horizontally so they share one width.
	 c.gridwidth=2;
	 c.fill=GridBagConstraints.HORIZONTAL;
	 c.insets=new Insets(2, 2, 2, 2); // horizontal padding
	 JButton bGoButton=new JButton("BGo");
	 bGoButton.addActionListener(this);
	 bGoButton.setActionCommand("bGo");
	 add(bGoButton, c);
	 c.gridy=-1;
	 button=new JButton("FIFO reset");
	 button.addActionListener(this);
	 button.setActionCommand("fifoReset");
	 add(button, c);
	 button=new JButton("FIFO load...");
	 button.addActionListener(this);
	 button.setActionCommand("fifoLoad");
	 add(button, c);

	 // FIFO display
	 c.gridx=1;
	 c.gridwidth=1;
	 c.gridheight=2;
	 c.fill=GridBagConstraints.NONE;
	 // One column by two rows: row 0 shows FIFO full and row 1 FIFO empty, beside the two labels
	 // added next.
	 bGoFifoCA=new CellArray_2(this, 1, 2, 20, 20);
	 bGoFifoCA.setOnOffAlphaMode(true);
	 bGoFifoCA.setOnColor(Color.green);
	 bGoFifoCA.setOffColor(Color.green);
	 bGoFifoCA.setBackgroundColor(Color.green);
	 bGoFifoCA.setAlpha(0.3f);
	 add(bGoFifoCA, c);
	 c.gridx=2;
	 c.gridheight=1;
	 c.gridy=3;
	 add(new JLabel("FIFO full"), c);
	 c.gridy=-1;
	 add(new JLabel("FIFO empty"), c);

	 // Initial read of the registers, which needs owner.ttc already initialised.
	 update();
      }

      /**
       * Each mode box shows the inverse of its CSR0 bit: bit 2 Single, bit 1 Synchronous, bit 0
       * Front panel, bit 3 Start. CSR0 of 5 hex unticks Single and Front panel and ticks
       * Synchronous and Start. setSelected fires no ActionEvent, so this refresh does not loop
       * back into actionPerformed.
       */
      public void update()
      {
	 owner.ttc.getBGoCSRs(bGo, bGoCSRs);
	 
	 bGoSingle=(bGoCSRs[0]>>2)&0x1;
	 boolean b=(bGoSingle!=1);
	 bGoSingleCB.setSelected(b);
	 bGoSynchronous=(bGoCSRs[0]>>1)&0x1;
	 b=(bGoSynchronous!=1);
	 bGoSynchronousCB.setSelected(b);
	 bGoFrontPanel=(bGoCSRs[0])&0x1;
	 b=(bGoFrontPanel!=1);
	 bGoFrontPanelCB.setSelected(b);
	 bGoStart=(bGoCSRs[0]>>3)&0x1;
	 b=(bGoStart!=1);
	 bGoStartCB.setSelected(b);

	 // B-Go FIFO status in CSR2
	 //    Bit 1    |    Bit 0
	 //   Full (BG3)  Empty (BG3)
	 //   .....     ......  
	 //   Full (BG0) Empty (BG0)
	 // ie 
	 //   Full (BG3)   Empty (BG3)
	 // !     0    0        0    0
	 //        ......................
	 //   Full (BG0)  Empty (BG0)
	 // !     0    0        0    0
	 short csr2 = owner.ttc.getCSR2();
	 // Channel n owns bit 2n+1 (full) and bit 2n (empty) of CSR2; for channel 2 the masks are 20
	 // and 10 hex.
	 boolean full
	    =(csr2&(1<<(2*bGo+1))) != 0;
	 boolean empty
	    =(csr2&(1<<(2*bGo))) != 0;
	 if(full)
	    bGoFifoCA.setCellOn(0, 0);
	 else
	    bGoFifoCA.setCellOff(0, 0);
	 if(empty)
	    bGoFifoCA.setCellOn(0, 1);
	 else
	    bGoFifoCA.setCellOff(0, 1);
      }
      
      /**
       * Each check box handler recomputes one mode bit from its box, 0 when ticked, and resends
       * all four so the others keep their last values. The retransmit call takes no channel index,
       * unlike the rest. Every named command ends with update, so a mode the registers did not
       * take shows as read back.
       */
      public void actionPerformed(ActionEvent e)
      {
	 String command = e.getActionCommand();
	 if(command==null)
	    owner.ticks++;
	 else if(command.equals("bGoSingle"))
	 {
	    bGoSingle=(bGoSingleCB.isSelected() ? 0 : 1);
	    owner.ttc.setBGoMode(bGo, bGoFrontPanel, bGoSynchronous, bGoSingle,
			       bGoStart);
	 }
	 else if(command.equals("bGoSynchronous"))
	 {
	    bGoSynchronous=(bGoSynchronousCB.isSelected() ? 0 : 1);
	    owner.ttc.setBGoMode(bGo, bGoFrontPanel, bGoSynchronous, bGoSingle,
			       bGoStart);
	 }
	 else if(command.equals("bGoFrontPanel"))
	 {
	    bGoFrontPanel=(bGoFrontPanelCB.isSelected() ? 0 : 1);
	    owner.ttc.setBGoMode(bGo, bGoFrontPanel, bGoSynchronous, bGoSingle,
			       bGoStart);
	 }
	 else if(command.equals("bGoStart"))
	 {
	    bGoStart=(bGoStartCB.isSelected() ? 0 : 1);
	    owner.ttc.setBGoMode(bGo, bGoFrontPanel, bGoSynchronous, bGoSingle,
			       bGoStart);
	 }
	 else if(command.equals("bGoRetransmit"))
	    owner.ttc.setRetransmitBGoFifo();
	 else if(command.equals("bGo"))
	    owner.ttc.bGo(bGo);
	 else if(command.equals("fifoReset"))
	    owner.ttc.bGoFifoReset(bGo);
	 else if(command.equals("fifoLoad"))
	 {
	    // showOpenDialog blocks until the dialog closes; only an approved selection is loaded, and
	    // the chooser is dropped afterwards.
	    fileChooser=new JFileChooser("z:/java");
	    FFOFileFilter filter=new FFOFileFilter(owner);
	    fileChooser.addChoosableFileFilter(filter);
	    fileChooser.setFileFilter(filter);
	    int returnVal=fileChooser.showOpenDialog(null);
	    if(returnVal==JFileChooser.APPROVE_OPTION)
		 loadFifo(fileChooser.getSelectedFile());
	    fileChooser=null;
	 }
	 if(command!=null)
	    update();
      }

      /**
       * Reads colon-separated lines. s:hex queues a short command. l:a:b:c and t:a:b:c queue a
       * long one with b and c first, then a, and last 1 for l or 0 for t, so l:0A:1:FF queues 1,
       * FF, 0A, 1. Other first fields, blank lines included, are skipped. The reader is closed by
       * try-with-resources. Only IOException is caught, so a bad number or too few fields ends the
       * load with an unchecked exception after the earlier lines have been queued.
       */
      public void loadFifo(File file)
      {
	 try (BufferedReader in=new BufferedReader(new FileReader(file)))
	 {
	    String readLine;
	    do
	    {
	       readLine=in.readLine();
	       if(readLine!=null)
	       {
		  String[] fields=readLine.split(":");
		  if(fields[0].equals("s"))
		  {
		     int data=Integer.parseInt(fields[1], 16);
		     owner.ttc.queueBShort(bGo, data);
		  }
		  else if(fields[0].equals("l"))
		  {
		     int data1=Integer.parseInt(fields[1], 16);
		     int data2=Integer.parseInt(fields[2], 16);
		     int data3=Integer.parseInt(fields[3], 16);
		     owner.ttc.queueBLong(bGo, data2, data3, data1, 1);
		  }
		  else if(fields[0].equals("t"))
		  {
		     int data1=Integer.parseInt(fields[1], 16);
		     int data2=Integer.parseInt(fields[2], 16);
		     int data3=Integer.parseInt(fields[3], 16);
		     owner.ttc.queueBLong(bGo, data2, data3, data1, 0);
		  }
	       }
	    }
	    while(readLine!=null);
	 }
	 catch (IOException e) {System.out.println("FIFO load failed: "+e);}
      }
   }

   
   /**
    * ttc.init comes first, because the inhibit and B-Go constructors and the final update all read
    * registers. That update also needs every top-level status widget, so it runs after all panels
    * exist. The applet and menu bar are not used here. The timer is created but left stopped.
    */
   public TTCControl(JApplet applet, JMenuBar menuBar, String baseAddress)
   {
      ttc.init(baseAddress);
      setLayout( new GridBagLayout() );
      
      GridBagConstraints c=new GridBagConstraints();
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.CENTER;
      c.insets=new Insets(2, 2, 2, 2);
      
      c.gridy=0;
      // The row-0 setting is overwritten at once, so the reset button and the short-broadcast
      // panel sit in row 1.
      c.gridy=1;
      JButton button=new JButton("TTCVI reset");
      button.addActionListener(this);
      button.setActionCommand("reset");
      c.gridx=0;
      c.gridwidth=1;
      add(button, c);

      // Add a short form broadcast CSR.
      JPanel panel=makeLHCbShortPanel();
      c.gridx=1;
      c.gridwidth=7;
      add(panel, c);

      // Add a long form broadcast CSR.
      c.gridy=2;
      // Row 2 spans all eight columns.
      LHCbLongBroadcastControl longBroadcastControl
	 =new LHCbLongBroadcastControl(this);
      c.gridx=0;
      c.gridwidth=8;
      add(longBroadcastControl, c);

      c.gridy=3;
      // Add the panel for choosing the trigger source
      JPanel t1=makeTriggerSourcePanel();
      c.gridx=0;
      c.gridwidth=1;
      c.gridheight=1;
      add(t1, c);

      // Add the panel for choosing the random trigger rate
      c.gridheight=1;
      JPanel t2=makeRandomRatePanel();
      // The random-rate panel spans rows 3 and 4 in column 1.
      c.gridx=1;c.gridwidth=1;c.gridheight=2;
      add(t2, c);

      // Add the panel for bunch count delay
      JPanel t3=new JPanel();
      t3.setBorder(BorderFactory.createTitledBorder("BC delay [ns]"));
      // Display only: update writes the delay decoded from CSR1 into it.
      bunchCountDelayTF=new JTextField(null, 10);
      t3.add(bunchCountDelayTF);
      c.gridx=2;c.gridwidth=1;c.gridheight=1;
      add(t3, c);

      // Add the 'send A' button
      button=new JButton("Send A");
      button.setActionCommand("sendA");
      button.addActionListener(this);
      c.gridx=3;c.gridwidth=1;
      add(button, c);

      // Add the short B-Channel commands panel
      panel=makeBShortPanel();
      c.gridx=4;c.gridwidth=2;
      add(panel, c);

      c.gridy=4;
      // Add the L1A FIFO status panel
      JPanel t4=makeL1AFifoPanel();
      c.gridx=0;c.gridwidth=1;c.gridheight=1;
      add(t4, c);

      // Add the orbit select panel
      JPanel t5=makeOrbitSelectPanel();
      c.gridx=2;c.gridwidth=1;c.gridheight=1;
      add(t5, c);

      // Add the long B-Channel commands panel
      panel=makeBLongPanel();
      c.gridx=3;c.gridwidth=3;
      add(panel, c);

      c.gridwidth=1;
      // Inhibit
      inhibitC=new InhibitControl[4];
      for(int i=0;i<4;i++)
      {
	 inhibitC[i]=new InhibitControl(this, i);
	 c.gridx=6+(i%2);
	 c.gridy=3+(i/2);
	 add(inhibitC[i], c);
      }
	 
      // BGo
      c.gridy=5;
      c.gridwidth=2;
      // Each B-Go panel spans two columns, so channels 0-3 start at columns 0, 2, 4 and 6 of row
      // 5.
      bGoC = new BGoControl[4];
      for(int i=0;i<4;i++)
      {
	 bGoC[i]=new BGoControl(this, i);
	 c.gridx = 2*i;
	 add(bGoC[i], c);
      }

      c.gridy=6;

      c.insets=new Insets(0, 0, 0, 0);
      c.weightx=0;
      c.weighty=0;

      // Update the display.
      update();

      // Create the timer
      timer=new Timer(1000, this);
      timer.setInitialDelay(1000);
      timer.setCoalesce(false);
   }

   /**
    * The button's command makes actionPerformed parse the field as base 2 when pressed, so the
    * field must hold binary digits.
    */
   public JPanel makeBShortPanel()
   {
      // Short B-Channel command panel
      JPanel panel=new JPanel();
      panel.setLayout( new GridBagLayout() );
      panel.setBorder(BorderFactory.createTitledBorder("Short B channel commands"));
      GridBagConstraints c=new GridBagConstraints();
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.WEST;
      c.gridx=0;
      c.gridwidth=1;
      c.gridy=0;
      c.gridheight=1;
      c.insets=new Insets(2, 2, 2, 2);
      // Buttons, text field and lable.
      button=new JButton("Send B (short)");
      button.setActionCommand("sendBShort");
      button.addActionListener(this);
      c.anchor=GridBagConstraints.EAST;
      panel.add(button, c);
      c.anchor=GridBagConstraints.WEST;
      c.gridx=-1;
      bCodeTextField=new JTextField("01000110");
      bCodeTextField.setToolTipText("Command (binary)");
      panel.add(bCodeTextField, c);

      return panel;
   }

   public JPanel makeBLongPanel()
   {
      //  Long B-Channel command panel
      JPanel panel=new JPanel();
      panel.setLayout( new GridBagLayout() );
      panel.setBorder(BorderFactory.createTitledBorder("Long B channel commands"));
      GridBagConstraints c=new GridBagConstraints();
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.WEST;
      c.gridx=0;
      c.gridwidth=1;
      c.gridy=0;
      c.gridheight=1;
      c.insets=new Insets(2, 2, 2, 2);
      // Buttons, text fields and lables
      button=new JButton("Send B (long)");
      button.setActionCommand("sendBLong");
      button.addActionListener(this);
      c.anchor=GridBagConstraints.EAST;
      panel.add(button, c);
      c.anchor=GridBagConstraints.WEST;
      c.gridx=-1;
      // All three fields are parsed as hex at send time.
      bLongTTCrxTF=new JTextField("0000", 4);
      bLongTTCrxTF.setToolTipText("TTCrx address (hex)");
      panel.add(bLongTTCrxTF, c);
      bLongSubAddressTF=new JTextField("00", 4);
      bLongSubAddressTF.setToolTipText("Subaddress (hex)");
      panel.add(bLongSubAddressTF, c);
      bLongDataTF=new JTextField("00", 4);
      bLongDataTF.setToolTipText("Data (hex)");
      panel.add(bLongDataTF, c);
      bExternalCB=new JCheckBox("External", false);
      panel.add(bExternalCB, c);

      return panel;
   }

   /**
    * Each button's command maps in actionPerformed to a fixed binary code sent with sendBShort.
    */
   public JPanel makeLHCbShortPanel()
   {
      // LHCb short broadcast panel
      JPanel panel=new JPanel();
      panel.setLayout( new GridBagLayout() );
      panel.setBorder(BorderFactory.createTitledBorder("LHCb short broadcasts"));
      GridBagConstraints c=new GridBagConstraints();
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.CENTER;
      c.gridx=0;
      c.gridwidth=1;
      c.gridy=0;
      c.gridheight=1;
      c.insets=new Insets(2, 2, 2, 2);
      // Buttons
      button=new JButton("L0 Reset");
      button.setActionCommand("L0Reset");
      button.addActionListener(this);
      panel.add(button, c);
      c.gridx=-1;
      button=new JButton("Calibration Pulse");
      button.setActionCommand("calibrationPulse");
      button.addActionListener(this);
      panel.add(button, c);
      button=new JButton("Fibre test");
      button.setActionCommand("fibreTest");
      button.addActionListener(this);
      panel.add(button, c);
      button=new JButton("L1 Accept");
      button.setActionCommand("L1AcceptShort");
      button.addActionListener(this);
      panel.add(button, c);
      button=new JButton("L1 Reject");
      button.setActionCommand("L1RejectShort");
      button.addActionListener(this);
      panel.add(button, c);

      return panel;
   }
   
   /**
    * Adds a radio button to group bg and panel p, which must use GridBagLayout or the cast throws
    * ClassCastException. setConstraints stores a copy of c, so callers can change c between calls,
    * as the rate and orbit panels do with gridy RELATIVE.
    */
   public JRadioButton addRadioButton(ButtonGroup bg, JPanel p, 
	 ActionListener l, String text, String cmd, 
	 GridBagConstraints c, boolean b)
   {
      JRadioButton rb=new JRadioButton(text, b);
      rb.setActionCommand(cmd);
      rb.addActionListener(l);
      bg.add(rb);
      GridBagLayout gridbag = (GridBagLayout)p.getLayout();
      gridbag.setConstraints(rb, c);
      p.add(rb);
      return rb;
   }
   
   /**
    * The cell array spans six rows in column 0, and the six labels stack beside it in the same
    * order. Label row i therefore sits next to cell i and names trigger source i, the value
    * mouseClicked sends.
    */
   public JPanel makeTriggerSourcePanel()
   {
      JPanel t1=new JPanel();

      t1.setLayout( new GridBagLayout() );
      GridBagConstraints c=new GridBagConstraints();
      c.insets=new Insets(0, 2, 0, 2); // horizontal padding
      
      // Registered for clicks: mouseClicked maps the clicked row to a trigger source.
      triggerSourceCA=new CellArray_2(this, 1, 6, 20, 20);
      triggerSourceCA.setOnOffAlphaMode(true);
      triggerSourceCA.setOnColor(Color.green);
      triggerSourceCA.setOffColor(Color.green);
      triggerSourceCA.setBackgroundColor(Color.green);
      triggerSourceCA.setAlpha(0.3f);
      triggerSourceCA.addMouseListener(this);
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.NORTH;
      c.gridx=0;
      c.gridwidth=1;
      c.gridy=0;
      c.gridheight=6;
      t1.add(triggerSourceCA, c);
      
      // L1A0 lable
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.WEST;
      c.gridheight=1;
      c.gridx=1;
      JLabel l1aLable=new JLabel("L1A0");
      Dimension l1aLableDimension=new Dimension(80, 20);
      l1aLable.setPreferredSize(l1aLableDimension);      
      c.gridy=0;
      t1.add(l1aLable, c);
      // L1A1 lable
      c.gridy=-1;
      l1aLable=new JLabel("L1A1");
      l1aLable.setPreferredSize(l1aLableDimension);      
      t1.add(l1aLable, c);
      // L1A2 lable
      l1aLable=new JLabel("L1A2");
      l1aLable.setPreferredSize(l1aLableDimension);      
      t1.add(l1aLable, c);
      // L1A3 lable
      l1aLable=new JLabel("L1A3");
      l1aLable.setPreferredSize(l1aLableDimension);      
      t1.add(l1aLable, c);
      // VME lable
      l1aLable=new JLabel("VME");
      l1aLable.setPreferredSize(l1aLableDimension);      
      t1.add(l1aLable, c);
      // RANDOM lable
      l1aLable=new JLabel("RANDOM");
      l1aLable.setPreferredSize(l1aLableDimension);      
      t1.add(l1aLable, c);
      
      t1.setBorder(BorderFactory.createTitledBorder("Trigger source"));
      return t1;
   }

   /**
    * Button order is the rate code, used both for sending and for reading back, so reordering the
    * buttons would change both mappings.
    */
   public JPanel makeRandomRatePanel()
   {      
      ButtonGroup randomButtonGroup= new ButtonGroup();
      JPanel t2=new JPanel();
      t2.setLayout( new GridBagLayout() );
      t2.setBorder(BorderFactory.createTitledBorder("Random rate"));
      GridBagConstraints c=new GridBagConstraints();
      c.insets=new Insets(0, 2, 0, 2); // horizontal pading
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.WEST;
      c.gridx=0;
      c.gridwidth=1;
      c.gridy=0;
      c.gridheight=1;
      randomButtons=new JRadioButton[8];
      randomButtons[0]
	 =addRadioButton(randomButtonGroup, t2, this, "1Hz", "randomRate", c, true);
      c.gridy=-1;
      randomButtons[1]
	 =addRadioButton(randomButtonGroup, t2, this, "100Hz", "randomRate", c, false);
      randomButtons[2]
	 =addRadioButton(randomButtonGroup, t2, this, "1kHz", "randomRate", c, false);
      randomButtons[3]
	 =addRadioButton(randomButtonGroup, t2, this, "5kHz", "randomRate", c, false);
      randomButtons[4]
	 =addRadioButton(randomButtonGroup, t2, this, "10kHz", "randomRate", c, false);
      randomButtons[5]
	 =addRadioButton(randomButtonGroup, t2, this, "25kHz", "randomRate", c, false);
      randomButtons[6]
	 =addRadioButton(randomButtonGroup, t2, this, "50kHz", "randomRate", c, false);
      randomButtons[7]
	 =addRadioButton(randomButtonGroup, t2, this, "100kHz", "randomRate", c, false);
      return t2;
   }
   
   /**
    * Cell 0 shows FIFO full and cell 1 FIFO empty; a click on the array only triggers a refresh.
    */
   public JPanel makeL1AFifoPanel()
   {
      // L1 FIFO panel
      JPanel t1=new JPanel();

      t1.setLayout( new GridBagLayout() );
      GridBagConstraints c=new GridBagConstraints();
      c.insets=new Insets(0, 2, 0, 2); // horizontal padding
      
      l1AFifoCA=new CellArray_2(this, 1, 2, 20, 20);
      l1AFifoCA.setOnOffAlphaMode(true);
      l1AFifoCA.setOnColor(Color.green);
      l1AFifoCA.setOffColor(Color.green);
      l1AFifoCA.setBackgroundColor(Color.green);
      l1AFifoCA.setAlpha(0.3f);
      l1AFifoCA.addMouseListener(this);
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.NORTH;
      c.gridx=0;
      c.gridwidth=1;
      c.gridy=0;
      c.gridheight=6;
      t1.add(l1AFifoCA, c);
      
      // FIFO full lable
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.WEST;
      c.gridx=1;
      c.gridwidth=1;
      c.gridheight=1;
      JLabel fifoLable=new JLabel("FIFO full");
      Dimension fifoLableDimension=new Dimension(80, 20);
      fifoLable.setPreferredSize(fifoLableDimension);      
      c.gridy=0;
      t1.add(fifoLable, c);
      // FIFO empty lable
      c.gridy=-1;
      fifoLable=new JLabel("FIFO empty");
      fifoLable.setPreferredSize(fifoLableDimension);      
      t1.add(fifoLable, c);
      
      t1.setBorder(BorderFactory.createTitledBorder("L1A FIFO status"));
      return t1;
   }

   /**
    * Index order 0 External, 1 Internal matches the value sent and CSR1 bit 3.
    */
   public JPanel makeOrbitSelectPanel()
   {      
      // Orbit select panel
      ButtonGroup orbitButtonGroup= new ButtonGroup();
      JPanel t2=new JPanel();
      t2.setLayout( new GridBagLayout() );
      t2.setBorder(BorderFactory.createTitledBorder("Orbit select"));
      GridBagConstraints c=new GridBagConstraints();
      c.insets=new Insets(0, 2, 0, 2); // horizontal pading
      c.fill=GridBagConstraints.NONE;
      c.anchor=GridBagConstraints.WEST;
      c.gridx=0;
      c.gridwidth=1;
      c.gridy=0;
      c.gridheight=1;
      orbitButtons=new JRadioButton[2];
      orbitButtons[0]
	 =addRadioButton(orbitButtonGroup, t2, this, "External", "orbitSelect", c, true);
      c.gridy=-1;
      orbitButtons[1]
	 =addRadioButton(orbitButtonGroup, t2, this, "Internal", "orbitSelect", c, false);
      return t2;
   }
   
   /**
    * Decodes CSR1 into every top-level status widget; setSelected fires no ActionEvent, so no
    * handler runs from here.
    */
   public void update()
   {
      // Bits 0-2 pick the trigger cell, and values 6 and 7 leave all six off. Bits 12-14 index the
      // eight rate buttons, so they are always in range. Bits 8-11 hold the delay inverted and
      // halved: field C hex becomes 3 and shows 6, F shows 0 and 0 shows 30, giving 0-30 in steps
      // of 2. Bit 3 picks the orbit button, and masks remove the short's sign extension.
      short csr1 = ttc.getCSR1();
      // Trigger source
      int triggerSource=(csr1 & 0x7);
      // Set the CellArray LEDs.
      for(int i=0;i<6;i++)
	 if(i==triggerSource)
	    triggerSourceCA.setCellOn(0, i);
	 else
	    triggerSourceCA.setCellOff(0, i);
      // Random rate
      randomButtons[ (csr1>>12) & 0x7 ].setSelected( true );
      // Bunch count delay
      bunchCountDelayTF.setText(Integer.toString((((csr1>>8)&0xf)^0xf)*2) );
      // L1A FIFO status
      boolean full = (csr1&0x10)==0x10;
      // Bit 4 lights the full cell and bit 5 the empty cell.
      boolean empty = (csr1&0x20)==0x20;
      if(full)
	 l1AFifoCA.setCellOn(0, 0);
      else 
	 l1AFifoCA.setCellOff(0, 0);
      if(empty)
	 l1AFifoCA.setCellOn(0, 1);
      else 
	 l1AFifoCA.setCellOff(0, 1);
      // Orbit select
      orbitButtons[ (csr1>>3)&0x1 ].setSelected( true );
   }

   /**
    * Dispatches on the action command, and every non-null command ends with update, so the widgets
    * then show the registers. Timer events carry no command and only increment ticks.
    */
   public void actionPerformed(ActionEvent e)
   {
      String command = e.getActionCommand();
      if(command==null)
	 ticks++;
      else if(command.equals("reset"))
	 ttc.reset();
      else if(command.equals("sendA"))
	 ttc.sendA();
      else if(command.equals("l1a0"))
	 ttc.setTriggerSource(0);
      else if(command.equals("l1a1"))
	 ttc.setTriggerSource(1);
      else if(command.equals("l1a2"))
	 ttc.setTriggerSource(2);
      else if(command.equals("l1a3"))
	 ttc.setTriggerSource(3);
      else if(command.equals("vme"))
	 ttc.setTriggerSource(4);
      else if(command.equals("random"))
	 ttc.setTriggerSource(5);
      else if(command.equals("sendBShort"))
      {
	 // Binary text, so the default 01000110 parses to 70; invalid text throws
	 // NumberFormatException and skips both the send and the update.
	 int data=Integer.parseInt(bCodeTextField.getText(), 2);
	 ttc.sendBShort(data);
      }
      else if(command.equals("sendBLong"))
      {
	 // External is 1 when the box is ticked and 0 otherwise; it is passed last, after address,
	 // subaddress and data.
	 int external;
	 if(bExternalCB.isSelected())
	    external=1;
	 else
	    external=0;
	 int addr=Integer.parseInt(bLongTTCrxTF.getText(), 16);
	 int subadd=Integer.parseInt(bLongSubAddressTF.getText(), 16);
	 int data=Integer.parseInt(bLongDataTF.getText(), 16);
	 ttc.sendBLong(addr, subadd, data, external);
      }
      else if(command.equals("L0Reset"))
      {
	 // The fixed short broadcasts parse literal binary codes; this one equals the default text of
	 // the short command field.
	 int data=Integer.parseInt("01000110", 2);
	 ttc.sendBShort(data);
      }
      else if(command.equals("calibrationPulse"))
      {
	 int data=Integer.parseInt("00010000", 2);
	 ttc.sendBShort(data);
      }
      else if(command.equals("fibreTest"))
      {
	 int data=Integer.parseInt("00010100", 2);
	 ttc.sendBShort(data);
      }
      else if(command.equals("L1AcceptShort"))
      {
	 int data=Integer.parseInt("10010000", 2);
	 ttc.sendBShort(data);
      }
      else if(command.equals("L1RejectShort"))
      {
	 int data=Integer.parseInt("10000000", 2);
	 ttc.sendBShort(data);
      }
      else if(command.equals("randomRate"))
      {
	 // All rate buttons share one command, so the loop looks for the selected one; the ButtonGroup
	 // allows at most one to be selected.
	 for(int i=0;i<8;i++)
	    if(randomButtons[i].isSelected())
	       ttc.setRandomRate(i);
      }
      else if(command.equals("orbitSelect"))
      {
	 // The two orbit buttons are in one group, so at most one of these calls is made.
	 if(orbitButtons[0].isSelected())
	    ttc.setOrbit(0);
	 if(orbitButtons[1].isSelected())
	    ttc.setOrbit(1);
      }
      if(command!=null)
	 update();
   }
   
   /**
    * Must be called for timer events to flow; stop halts them.
    */
   public void start()
   {
      timer.start();
   }
   
   public void stop()
   {
      timer.stop();
   }
   
   /**
    * Presses, releases and hover are ignored; only complete clicks act.
    */
   public void mousePressed(MouseEvent e)
   {
   }
   
   public void mouseReleased(MouseEvent e)
   {
   }
   
   public void mouseExited(MouseEvent e)
   {
   }
   
   public void mouseEntered(MouseEvent e)
   {
   }
   
   /**
    * Both cell arrays report here, and the event source decides the action.
    */
   public void mouseClicked(MouseEvent e)
   {
      // Trigger source key.
      Object source=e.getSource();
      if(source.equals(triggerSourceCA))
      {
	 // Select the trigger source from the row of the clicked cell.
	 for(int i=0;i<6;i++)
	    triggerSourceCA.setCellOff(0, i);
	 // The clicked cell's row is the source index 0-5 passed to setTriggerSource. The cells are
	 // cleared first, and update then lights the one CSR1 reports.
	 int idx=triggerSourceCA.getLastClickedY();
	 ttc.setTriggerSource(idx);
	 update();
      }
      else if(source.equals(l1AFifoCA))
      {
	 // Clicking the FIFO status array only re-reads CSR1.
	 update();
      }
   }
   
}
