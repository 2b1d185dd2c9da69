/*
 * Builds a Swing control panel for a device reached through a JCBUSBXpress instance, and relays
 * clicks and a one-second polling timer to that device. Opening the device with the selected index
 * starts the timer, and each tick sends the PIOOut bytes and reads status into the shared arrays
 * PIOIn, ADC, parityErrors, counters and rxFlags before redrawing the cell grids and progress
 * bars. Mouse clicks on the port grid only rebuild PIOOut for the next tick, while clicks on the
 * four configuration grids pack a 4-bit mask and send all four masks at once. flushChimaera drains
 * the device buffer, writing a binary dump only when a lock file exists.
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
import javax.swing.Timer;

public class ChimaeraControl extends JPanel implements ActionListener, MouseListener {
    
    /**
     * Set true only when openChimaera returns 0 and reset to false by the Close button.
     */
    boolean chimaeraOpen = false;
        
    JComboBox deviceIndexCombo;
    /**
     * Index passed to openChimaera, updated from the combo box text whenever it fires its "index"
     * command.
     */
    int deviceIndex = 0;
    
    /**
     * Fires every 1000 ms once started, and its events reach actionPerformed with a null command,
     * which is how ticks are told apart from button presses.
     */
    Timer timer;
    int ticks;
    
    /**
     * 20 by 2 grid: row 0 shows the input bits read each tick, and clicked states in row 1 become
     * the output bytes.
     */
    CellArray_2 portIO;
    CellArray_2 usbLed;
    CellArray_2 rxErrorCells;
    CellArray_2 rxInhibitCells;
    CellArray_2 rxCfgInhibitCells;
    /**
     * Each rxCfg*State byte holds the last 4-bit mask built from its grid; all start at 0 and all
     * four are sent together whenever any one changes.
     */
    byte rxCfgInhibitState = 0x0;
    CellArray_2 rxCfgForceModeCells;
    byte rxCfgForceModeState = 0x0;
    CellArray_2 rxCfgModeCells;
    byte rxCfgModeState = 0x0;
    CellArray_2 rxCfgZSCells;
    byte rxCfgZSState = 0x0;
    /**
     * Shared size handed to every CellArray_2 built in the constructor.
     */
    int cellWidth = 20;
    int cellHeight = 20;
    
    DataThread dth;
    /**
     * Volatile so a DataThread sees a change made from another thread; true means no thread should
     * be running.
     */
    volatile boolean threadStopFlag = true;
    
    /**
     * Per-cell alpha table of 20 by 2 entries applied to portIO when the device is opened; cells
     * 12 to 15 are fully opaque in both rows, and every other cell is opaque in the first column
     * and 0.3 in the second.
     */
    static final float[][] alphaChimaera = {{1.0F,0.3F},{1.0F,0.3F},{1.0F,0.3F},{1.0F,0.3F},
                                            {1.0F,0.3F},{1.0F,0.3F},{1.0F,0.3F},{1.0F,0.3F},
                                            {1.0F,0.3F},{1.0F,0.3F},{1.0F,0.3F},{1.0F,0.3F},
                                            {1.0F,1.0F},{1.0F,1.0F},{1.0F,1.0F},{1.0F,1.0F},
                                            {1.0F,0.3F},{1.0F,0.3F},{1.0F,0.3F},{1.0F,0.3F}};
    /**
     * Four parity bars indexed like parityErrors, and two counter bars indexed like counters.
     */
    JProgressBar[] parityErrorsPB;
    JProgressBar[] countersPB;
    JScrollPane controlsText;
    JColorChooser colorChooser = new JColorChooser();
    Color onColor = Color.yellow;
    Color offColor = Color.blue;
    Color bgColor = Color.darkGray;
    Color gridColor = Color.black;
    
    /**
     * Buffers shared between the timer tick, mouseClicked and the device calls: PIOOut is filled
     * by clicks on portIO and PIOIn by getStatus, three bytes each for ports 0 to 2.
     */
    byte[] PIOIn = new byte[3];
    byte[] PIOOut = new byte[3];
    short[] ADC = new short[2];
    short[] parityErrors = new short[4];
    int[] counters = new int[2];
    byte[] rxFlags = new byte[2];
    
    JCBUSBXpress chimaera = new JCBUSBXpress();
    
    // idles until the stop flag is set
    public static class DataThread extends Thread {
        /**
         * Panel whose threadStopFlag this thread polls.
         */
        private final ChimaeraControl owner;
    
        public DataThread(ChimaeraControl ctrl) {    
            owner = ctrl;
        }
                
        /**
         * Loops with no body while threadStopFlag is false, so it ends only after stopThread sets
         * the flag.
         */
        public void run() {
            while(!owner.threadStopFlag) {
            }
        }
    }
    
    /**
     * Lays out rows with GridBagLayout by raising gc.gridy after each row; because gc is reused,
     * each add first resets fill, anchor, gridx and gridwidth, and REMAINDER closes a row. Neither
     * parent nor parentMenu is used in the shown body.
     */
    public ChimaeraControl(JApplet parent, JMenuBar parentMenu) {

        setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(2,2,2,2);
        gc.gridy = 0;
        
        JButton openButton = new JButton("Open Chimaera");
        openButton.setActionCommand("openChimaera");
        openButton.addActionListener(this);
        gc.fill = gc.VERTICAL; gc.anchor = gc.CENTER;
        gc.gridx = 1;
        gc.gridwidth = 1;
        add(openButton,gc);

        JButton closeButton = new JButton("Close");
        closeButton.setActionCommand("closeUSB");
        closeButton.addActionListener(this);
        gc.fill = gc.VERTICAL; gc.anchor = gc.CENTER;
        gc.gridx = 2;
        gc.gridwidth = 1;
        add(closeButton,gc);

        // Editable, so the user can type an index beyond the four preset entries 0 to 3.
        deviceIndexCombo = new JComboBox();
        deviceIndexCombo.setEditable(true);
        deviceIndexCombo.setMaximumRowCount(4);
        deviceIndexCombo.addItem(new String("0"));
        deviceIndexCombo.addItem(new String("1"));
        deviceIndexCombo.addItem(new String("2"));
        deviceIndexCombo.addItem(new String("3"));
        deviceIndexCombo.setActionCommand("index");
        deviceIndexCombo.addActionListener(this);
        gc.gridx = 3;
        gc.gridwidth = 1;
        gc.fill = gc.VERTICAL; gc.anchor = gc.CENTER;
        add(deviceIndexCombo,gc);
        
        gc.gridy ++;
        
        // The port grid listens to its own clicks so mouseClicked can rebuild PIOOut.
        portIO = new CellArray_2(this,20,2,cellWidth,cellHeight);
        portIO.setOnColor(onColor);
        portIO.setOffColor(offColor);
        portIO.setBackgroundColor(bgColor);
        portIO.setAlpha(0.3F);
        portIO.addMouseListener(this);
        portIO.setBorder(BorderFactory.createTitledBorder("Port IO [P0.0-7,P1.0-7,P2.0-3]"));
        gc.fill = gc.BOTH; gc.anchor = gc.CENTER;
        gc.gridx = 0;
        gc.gridwidth = 4;
        add(portIO,gc);
        
        gc.gridy++;

        parityErrorsPB = new JProgressBar[4];
        parityErrorsPB[0] = new JProgressBar(0,255);
        parityErrorsPB[0].setValue(0);
        parityErrorsPB[0].setBackground(Color.green);
        parityErrorsPB[0].setString("Parity errors [0]:0");
        parityErrorsPB[0].setStringPainted(true);
        gc.fill = gc.HORIZONTAL; gc.anchor = gc.CENTER;
        gc.gridx = 0;
        gc.gridwidth = 2;
        add(parityErrorsPB[0],gc);
        parityErrorsPB[1] = new JProgressBar(0,255);
        parityErrorsPB[1].setValue(0);
        parityErrorsPB[1].setBackground(Color.green);
        parityErrorsPB[1].setString("Parity errors [1]:0");
        parityErrorsPB[1].setStringPainted(true);
        gc.fill = gc.HORIZONTAL; gc.anchor = gc.CENTER;
        gc.gridx = 2;
        gc.gridwidth = gc.REMAINDER;
        add(parityErrorsPB[1],gc);
        
        gc.gridy++;

        parityErrorsPB[2] = new JProgressBar(0,255);
        parityErrorsPB[2].setValue(0);
        parityErrorsPB[2].setBackground(Color.green);
        parityErrorsPB[2].setString("Parity errors [2]:0");
        parityErrorsPB[2].setStringPainted(true);
        gc.fill = gc.HORIZONTAL; gc.anchor = gc.CENTER;
        gc.gridx = 0;
        gc.gridwidth = 2;
        add(parityErrorsPB[2],gc);
        parityErrorsPB[3] = new JProgressBar(0,255);
        parityErrorsPB[3].setValue(0);
        parityErrorsPB[3].setBackground(Color.green);
        parityErrorsPB[3].setString("Parity errors [3]:0");
        parityErrorsPB[3].setStringPainted(true);
        gc.fill = gc.HORIZONTAL; gc.anchor = gc.CENTER;
        gc.gridx = 2;
        gc.gridwidth = gc.REMAINDER;
        add(parityErrorsPB[3],gc);
        
        gc.gridy++;

        // Rx error and inhibit grids are display only, with no mouse listener, and are driven from
        // rxFlags bits 0 to 3 on each tick.
        rxErrorCells = new CellArray_2(this,4,1,cellWidth,cellHeight);
        rxErrorCells.setOnColor(Color.red);
        rxErrorCells.setOffColor(Color.red);
        rxErrorCells.setBackgroundColor(Color.gray);
        rxErrorCells.setAlpha(0.3F);
        rxErrorCells.setOnOffAlphaMode(true);
        rxErrorCells.setBorder(BorderFactory.createTitledBorder("Rx errors"));
        gc.fill = gc.NONE; gc.anchor = gc.CENTER;
        gc.gridx = 0;
        gc.gridwidth = 2;
        add(rxErrorCells,gc);
        rxInhibitCells = new CellArray_2(this,4,1,cellWidth,cellHeight);
        rxInhibitCells.setOnColor(Color.red);
        rxInhibitCells.setOffColor(Color.red);
        rxInhibitCells.setBackgroundColor(Color.gray);
        rxInhibitCells.setAlpha(0.3F);
        rxInhibitCells.setOnOffAlphaMode(true);
        rxInhibitCells.setBorder(BorderFactory.createTitledBorder("Rx inhibited"));
        gc.fill = gc.NONE; gc.anchor = gc.CENTER;
        gc.gridx = 2;
        gc.gridwidth = gc.REMAINDER;
        add(rxInhibitCells,gc);
        
        gc.gridy++;

        countersPB = new JProgressBar[2];
        // Maximum is 0x00FFFFFF, or 16777215; the bar's bounded model clamps larger buffer counts
        // to that limit.
        countersPB[0] = new JProgressBar(0,0x00FFFFFF);
        countersPB[0].setValue(0);
        countersPB[0].setBackground(Color.gray);
        countersPB[0].setString("Buffer count:0");
        countersPB[0].setStringPainted(true);
        gc.fill = gc.HORIZONTAL; gc.anchor = gc.CENTER;
        gc.gridx = 0;
        gc.gridwidth = 4;
        add(countersPB[0],gc);
        
        gc.gridy++;

        // Maximum is Integer.MAX_VALUE, so any non-negative int count fits.
        countersPB[1] = new JProgressBar(0,0x7FFFFFFF);
        countersPB[1].setValue(0);
        countersPB[1].setBackground(Color.gray);
        countersPB[1].setString("Event trip count:0");
        countersPB[1].setStringPainted(true);
        gc.fill = gc.HORIZONTAL; gc.anchor = gc.CENTER;
        gc.gridx = 0;
        gc.gridwidth = 4;
        add(countersPB[1],gc);
        
        gc.gridy++;

        // The four configuration grids listen to clicks; each click sends a new configuration at
        // once instead of waiting for the timer.
        rxCfgInhibitCells = new CellArray_2(this,4,1,cellWidth,cellHeight);
        rxCfgInhibitCells.setOnColor(Color.red);
        rxCfgInhibitCells.setOffColor(Color.red);
        rxCfgInhibitCells.setBackgroundColor(Color.gray);
        rxCfgInhibitCells.setAlpha(0.3F);
        rxCfgInhibitCells.setOnOffAlphaMode(true);
        rxCfgInhibitCells.addMouseListener(this);
        rxCfgInhibitCells.setBorder(BorderFactory.createTitledBorder("Inhibit"));
        gc.fill = gc.NONE; gc.anchor = gc.CENTER;
        gc.gridx = 0;
        gc.gridwidth = 1;
        add(rxCfgInhibitCells,gc);
        
        rxCfgForceModeCells = new CellArray_2(this,4,1,cellWidth,cellHeight);
        rxCfgForceModeCells.setOnColor(Color.yellow);
        rxCfgForceModeCells.setOffColor(Color.yellow);
        rxCfgForceModeCells.setBackgroundColor(Color.gray);
        rxCfgForceModeCells.setAlpha(0.3F);
        rxCfgForceModeCells.setOnOffAlphaMode(true);
        rxCfgForceModeCells.addMouseListener(this);
        rxCfgForceModeCells.setBorder(BorderFactory.createTitledBorder("Force ALICE/LHCb"));
        gc.fill = gc.NONE; gc.anchor = gc.CENTER;
        gc.gridx = 1;
        gc.gridwidth = 1;
        add(rxCfgForceModeCells,gc);
        
        rxCfgModeCells = new CellArray_2(this,4,1,cellWidth,cellHeight);
        rxCfgModeCells.setOnColor(Color.yellow);
        rxCfgModeCells.setOffColor(Color.yellow);
        rxCfgModeCells.setBackgroundColor(Color.gray);
        rxCfgModeCells.setAlpha(0.3F);
        rxCfgModeCells.setOnOffAlphaMode(true);
        rxCfgModeCells.addMouseListener(this);
        rxCfgModeCells.setBorder(BorderFactory.createTitledBorder("ALICE/LHCb"));
        gc.fill = gc.NONE; gc.anchor = gc.CENTER;
        gc.gridx = 2;
        gc.gridwidth = gc.RELATIVE;
        add(rxCfgModeCells,gc);
        
        rxCfgZSCells = new CellArray_2(this,4,1,cellWidth,cellHeight);
        rxCfgZSCells.setOnColor(Color.yellow);
        rxCfgZSCells.setOffColor(Color.yellow);
        rxCfgZSCells.setBackgroundColor(Color.gray);
        rxCfgZSCells.setAlpha(0.3F);
        rxCfgZSCells.setOnOffAlphaMode(true);
        rxCfgZSCells.addMouseListener(this);
        rxCfgZSCells.setBorder(BorderFactory.createTitledBorder("ZS enable"));
        gc.fill = gc.NONE; gc.anchor = gc.CENTER;
        gc.gridx = 3;
        gc.gridwidth = gc.REMAINDER;
        add(rxCfgZSCells,gc);
        
        gc.gridy++;
        
        JButton resetButton = new JButton("Chimaera reset");
        resetButton.setActionCommand("reset");
        resetButton.addActionListener(this);
        gc.fill = gc.VERTICAL; gc.anchor = gc.CENTER;
        gc.gridx = 0;
        gc.gridwidth = 1;
        add(resetButton,gc);
        
        JButton flushButton = new JButton("Flush");
        flushButton.setActionCommand("flush");
        flushButton.addActionListener(this);
        gc.fill = gc.VERTICAL; gc.anchor = gc.CENTER;
        gc.gridx = 2;
        gc.gridwidth = gc.REMAINDER;
        add(flushButton,gc);

        gc.gridy++;
        gc.insets = new Insets(0,0,0,0);
        gc.weightx = 0.0D;
        gc.weighty = 0.0D;
        
        // Initial delay equals the period, so the first poll comes one second after start; with
        // coalescing off, late ticks are queued rather than merged.
        timer = new Timer(1000,this);
        timer.setInitialDelay(1000);
        timer.setCoalesce(false);
    }

    /**
     * Adds four colour items whose commands match the ones actionPerformed routes to setColor,
     * which only holds if alist is this panel or forwards to it.
     */
    public void makeOptionMenu(JComponent parentMenu, ActionListener alist) {

        JMenuItem onColorItem = new JMenuItem("On colour...");
        onColorItem.setActionCommand("oncolor");
        onColorItem.addActionListener(alist);
        parentMenu.add(onColorItem);

        JMenuItem offColorItem = new JMenuItem("Off colour...");
        offColorItem.setActionCommand("offcolor");
        offColorItem.addActionListener(alist);
        parentMenu.add(offColorItem);
        
        JMenuItem bgColorItem = new JMenuItem("Background colour...");
        bgColorItem.setActionCommand("bgcolor");
        bgColorItem.addActionListener(alist);
        parentMenu.add(bgColorItem);
        
        JMenuItem gridColorItem = new JMenuItem("Grid colour...");
        gridColorItem.setActionCommand("gridcolor");
        gridColorItem.addActionListener(alist);
        parentMenu.add(gridColorItem);

    }

    /**
     * Dispatches by action command: null for timer ticks, then the button, combo and menu
     * commands; any other command is ignored.
     */
    public void actionPerformed(ActionEvent e) {

        String thisEvent = e.getActionCommand();
        
        
        // is this a response to the timer event?
        if(thisEvent==null) {

            // Sends the current output bytes first, then fills PIOIn, ADC, parityErrors, counters
            // and rxFlags in place.
            chimaera.requestPIOWrite(PIOOut[0],PIOOut[1],PIOOut[2]);
            chimaera.getStatus(PIOIn,ADC,parityErrors,counters,rxFlags);
            
            // Maps port bits to cells: PIOIn[0] to cells 0 to 7, PIOIn[1] to 8 to 15, and only
            // bits 0 to 3 of PIOIn[2] to 16 to 19; for example, PIOIn[1] = 0x05 turns on cells 8
            // and 10 in row 0.
            for(int i=0;i<8;i++) {
                if((PIOIn[0]&(1<<i))==0) { portIO.setCellOff(i,0); } else { portIO.setCellOn(i,0); }
                if((PIOIn[1]&(1<<i))==0) { portIO.setCellOff(i+8,0); } else { portIO.setCellOn(i+8,0); }
                if(i<4) { if((PIOIn[2]&(1<<i))==0) { portIO.setCellOff(i+16,0); } else { portIO.setCellOn(i+16,0); } }
            }
            // The cell setters only change state, so update is needed before the grid shows the
            // new bits.
            portIO.update();
            
            for(int i=0;i<4;i++) {

                // rxFlags[0] drives the error grid and rxFlags[1] the inhibit grid, one bit per
                // cell for bits 0 to 3.
                if((rxFlags[0]&(1<<i))==0) { rxErrorCells.setCellOff(i,0); } else { rxErrorCells.setCellOn(i,0); }
                if((rxFlags[1]&(1<<i))==0) { rxInhibitCells.setCellOff(i,0); } else { rxInhibitCells.setCellOn(i,0); }
            }
            rxErrorCells.update();
            rxInhibitCells.update();
            
            for(int i=0;i<4;i++) {
                parityErrorsPB[i].setString("Parity errors ["+i+"]:"+parityErrors[i]);
                // Bar turns red for any positive count and green for zero; the bar value itself is
                // not changed here, only its text and colour.
                if(parityErrors[i] > 0) {
                    parityErrorsPB[i].setBackground(Color.red);
                } else {
                    parityErrorsPB[i].setBackground(Color.green);
                }
            }
            countersPB[0].setString("Buffer count:"+counters[0]);
            countersPB[0].setValue(counters[0]);
            countersPB[1].setString("Event trip count:"+counters[1]);
            countersPB[1].setValue(counters[1]);

            ticks++;
        
        } else if(thisEvent.equals("openChimaera")) {

            // A return code of 0 is taken as success; any other value leaves the timer stopped and
            // the panel marked closed.
            int rc = chimaera.openChimaera(deviceIndex);
            System.out.println("openChimaera() rc = "+rc);
            if(rc==0) { chimaeraOpen = true; }
            
            // The per-cell alpha is applied whatever rc returned, and is reset to a flat 0.3 on
            // close.
            portIO.setAlpha(alphaChimaera);
            if(rc==0) { timer.start(); }
            
        } else if(thisEvent.equals("closeUSB")) {

            // Stopped before closing, so no tick can call the device after closeChimaera.
            timer.stop();

            int rc = chimaera.closeChimaera();
            System.out.println("closeChimaera() rc = "+rc);
            portIO.setAlpha(0.3F);
            chimaeraOpen = false;

        } else if(thisEvent.equals("index")) {
            // The selected item must be text holding a decimal integer, since Integer.valueOf
            // throws NumberFormatException otherwise.
            deviceIndex = Integer.valueOf((String)(deviceIndexCombo.getSelectedItem())).intValue();
            System.out.println("deviceIndex = "+deviceIndex);
        } else if(thisEvent.equals("reset")) {
            chimaera.reset();
        } else if(thisEvent.equals("flush")) {
            flushChimaera();

        } else if(thisEvent.equals("oncolor")||thisEvent.equals("offcolor")||thisEvent.equals("bgcolor")||thisEvent.equals("gridcolor")) {
            setColor(thisEvent);
        
        }
    }
    
    /**
     * Reads every buffered packet from the device after resetting its read address, and writes a
     * little-endian dump only in debug mode, which is enabled by the lock file's presence. The
     * closing tag word is written in every case, and in debug mode the lock file is deleted after
     * a successful write.
     */
    public void flushChimaera() {

        // Scratch buffer for one 32-bit word, filled least significant byte first.
        byte[] buf = new byte[4];
        
        // Packets read per loop step; readbuf holds the 16 words of one packet.
        int eventCount = 1;
        int[] readbuf = new int[16];
        
        boolean debug = false;
        
        // test for pix.lck
        File lockFile = new File("y:\\pix.lck");

        // set debug flag if the file exists        
        if(lockFile.exists()) { debug = true; }
        
        // get number of waiting entries
        int bufferCount = chimaera.getBufferCount();
        System.out.println("Buffer count = "+bufferCount);
        
        // set read pointer to top of buffers
        chimaera.setReadStartAddress(0);
        
        // open output file
        try(FileOutputStream fos = new FileOutputStream("y:\\pix.dat")) {

            // Debug header of four words: two zero words, the tag constant and bufferCount, each
            // written low byte first.
            if(debug) {
                              
                // first four zeroes
                for(int i=0;i<4;i++) { buf[i] = 0x00; };
                fos.write(buf);

                // next four zeroes
                for(int i=0;i<4;i++) { buf[i] = 0x00; };
                fos.write(buf);

                // header tag
                for(int i=0;i<4;i++) { buf[i] = (byte)((0xF11C0000>>(i*8))&0x000000FF); };
                fos.write(buf);

                // number of data words in buffer
                for(int i=0;i<4;i++) { buf[i] = (byte)((bufferCount>>(i*8))&0x000000FF); };
                fos.write(buf);

                // cycle through event blocks, writing all data to the file
            }

            // Whole 16-word packets plus one: bufferCount 40 gives 40>>4 = 2, plus 1 = 3 packets
            // or 48 words, and the c guard below writes only the first 40; bufferCount 32 also
            // gives 3 packets.
            int cycleCount = (bufferCount>>4)+1;
        
            // c counts the data words taken from the packets
            int c = 0;
            
            // block index
            int blockIndex = 0;
            
            for(blockIndex=0;blockIndex<cycleCount;blockIndex=blockIndex+eventCount) {
                
                // blocks remaining
                int n = (cycleCount-blockIndex);

                if(n>=eventCount) {
                    // Packets are read even when debug is off, so the device buffer is drained
                    // either way and only file output depends on debug.
                    byte iCount = (byte)eventCount;
                    while(iCount>0) {
                        chimaera.readPacket(readbuf);
                        iCount--;
                        if(debug) {
                            // write out data
                            if(debug) {
                                int q;
                                for(q=0;q<16;q++) {
                                    // Splits each word into bytes, lowest first; for example,
                                    // 0x00000102 is written as 02 01 00 00.
                                    for(int i=0;i<4;i++) { buf[i] = (byte)((readbuf[q]>>(i*8))&0x000000FF); };
                                    // c counts every word read, so padding words past bufferCount
                                    // in the last packet are skipped but still counted.
                                    if(c<bufferCount) { fos.write(buf); }
                                    c++;
                                }
                            }
                        }
                    }
                } else {
                    // Same read and write as above for a final group smaller than eventCount.
                    byte iCount = (byte)n;
                    while(iCount>0) {
                        chimaera.readPacket(readbuf);
                        iCount--;
                        if(debug) {
                            // write out data
                            if(debug) {
                                int q;
                                for(q=0;q<16;q++) {
                                    for(int i=0;i<4;i++) { buf[i] = (byte)((readbuf[q]>>(i*8))&0x000000FF); };
                                    if(c<bufferCount) { fos.write(buf); }
                                    c++;
                                }
                            }
                        }
                    }
                }
            }
            
            // write out final packet tag
            for(int i=0;i<4;i++) { buf[i] = (byte)((0xF11CFFFF>>(i*8))&0x000000FF); };
            // Written outside the debug check, so a non-debug flush produces a file holding only
            // this 4-byte tag.
            fos.write(buf);
            
            fos.close();
            if(debug) {
                // Removing the lock file means the next flush runs without debug output unless the
                // file is created again.
                lockFile.delete();
            }
            
        } catch(IOException ex) {
            // Any write failure, including failure to open the file, is only printed; packets
            // already read are not re-read.
            System.out.println("flushChimaera() failed: "+ex);
        }
    }
    
    /**
     * Opens a colour dialog seeded with the current field colour; a null result, returned when the
     * dialog is cancelled, leaves everything unchanged. Only portIO receives the chosen colour,
     * and the onColor, offColor, bgColor and gridColor fields are never updated.
     */
    public void setColor(String cmd) {

        Color c = null;
        
        if(cmd.equals("oncolor")) {
            c = colorChooser.showDialog(this,"On colour chooser",onColor);
        } else if(cmd.equals("offcolor")) {
            c = colorChooser.showDialog(this,"Off colour chooser",offColor);
        } else if(cmd.equals("bgcolor")) {
            c = colorChooser.showDialog(this,"Background colour chooser",bgColor);
        } else if(cmd.equals("gridcolor")) {
            c = colorChooser.showDialog(this,"Grid colour chooser",gridColor);
        }
        
        if(c!=null) {
            if(cmd.equals("oncolor")) {portIO.setOnColor(c); }
            if(cmd.equals("offcolor")) { portIO.setOffColor(c); }
            else if(cmd.equals("bgcolor")) { portIO.setBackgroundColor(c); }
            else if(cmd.equals("gridcolor")) { portIO.setGridColor(c); }
        }
    }
    
    /**
     * Clears the stop flag before starting, otherwise the new thread's loop would exit at once.
     */
    public void startThread() {
        threadStopFlag = false;
        dth = null;
        dth = new DataThread(this);
        dth.start();
    }

    public void stopThread() {
        threadStopFlag = true;
    }

    /**
     * Starts polling without opening the device, so ticks then call the device with whatever state
     * it has.
     */
    public void start() {
        timer.start();
    }
    
    public void stop() {
        timer.stop();
    }
    
    public void mousePressed(MouseEvent e) {
    
    }
  
    public void mouseReleased(MouseEvent e) {
    
    }
  
    public void mouseExited(MouseEvent e) {
    
    }
  
    public void mouseEntered(MouseEvent e) {
    
    }
    
    /**
     * Compares the event source against each interactive grid and rebuilds the matching output
     * byte or mask from scratch, so bits cleared in the grid are cleared in the value.
     */
    public void mouseClicked(MouseEvent e) {
    
        int[][] iState;
        
        Object o = e.getSource();
        
        if(o.equals(portIO)) {
            iState = new int[20][2];
            portIO.getState(iState);
            PIOOut[0] = 0x00;
            PIOOut[1] = 0x00;
            PIOOut[2] = 0x00;
            // Packs row 1 states into three bytes: cell i goes to byte i/8, bit i%8, so cell 10
            // sets bit 2 of PIOOut[1] and cells 16 to 19 fill bits 0 to 3 of PIOOut[2]. The bytes
            // reach the device on the next tick.
            for(int i=0;i<20;i++) { PIOOut[i/8] |= (iState[i][1]<<(i%8)); }
            iState = null;
        } else if(o.equals(rxCfgInhibitCells)) {
            iState = new int[4][1];
            rxCfgInhibitCells.getState(iState);
            rxCfgInhibitState = 0x0;
            // Builds a 4-bit mask from column 0; cells 0 and 2 reporting 1 give 0b0101. The three
            // other masks below follow the same pattern.
            for(int i=0;i<4;i++) { rxCfgInhibitState |= (iState[i][0]<<i); }
            iState = null;
            // Sends all four masks together, so the others keep their last values, which are 0
            // until their grids are clicked.
            chimaera.requestConfiguration(rxCfgInhibitState,rxCfgForceModeState,rxCfgModeState,rxCfgZSState);
        } else if(o.equals(rxCfgForceModeCells)) {
            iState = new int[4][1];
            rxCfgForceModeCells.getState(iState);
            rxCfgForceModeState = 0x0;
            for(int i=0;i<4;i++) { rxCfgForceModeState |= (iState[i][0]<<i); }
            iState = null;
            chimaera.requestConfiguration(rxCfgInhibitState,rxCfgForceModeState,rxCfgModeState,rxCfgZSState);
        } else if(o.equals(rxCfgModeCells)) {
            iState = new int[4][1];
            rxCfgModeCells.getState(iState);
            rxCfgModeState = 0x0;
            for(int i=0;i<4;i++) { rxCfgModeState |= (iState[i][0]<<i); }
            iState = null;
            chimaera.requestConfiguration(rxCfgInhibitState,rxCfgForceModeState,rxCfgModeState,rxCfgZSState);
        } else if(o.equals(rxCfgZSCells)) {
            iState = new int[4][1];
            rxCfgZSCells.getState(iState);
            rxCfgZSState = 0x0;
            for(int i=0;i<4;i++) { rxCfgZSState |= (iState[i][0]<<i); }
            iState = null;
            chimaera.requestConfiguration(rxCfgInhibitState,rxCfgForceModeState,rxCfgModeState,rxCfgZSState);
        }
    }
}
