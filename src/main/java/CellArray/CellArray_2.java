/*
 * A Swing panel that shows an nx by ny grid of cells, each either off (0) or on, and lets the user
 * toggle a cell by clicking it. Painting works in two layers. A cached background image holds the
 * fill and the grid lines. A foreground image is rebuilt on every repaint by copying that
 * background and filling each cell with its on or off colour at the cell's own alpha. A popup menu
 * opens colour choosers, and their results go through the colour setters. paintNonBuffered draws
 * the same grid straight onto a supplied Graphics2D, scaled to one tile of a page.
 */
package CellArray;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.Paper;

import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class CellArray_2 extends JPanel 
  implements MouseMotionListener, MouseListener, ActionListener{

  Container container;
  JPopupMenu popupMenu;
  JColorChooser colorChooser = new JColorChooser();

  /**
   * Fill plus grid lines. It is redrawn only by drawBackground calls from the constructor and the
   * background and grid colour setters; paintComponent copies it into bifg each time.
   */
  BufferedImage bibg;
  Graphics2D bibgg2d;
  /**
   * The composed frame, rebuilt from bibg and the cell rectangles on every paintComponent and then
   * drawn to the screen.
   */
  BufferedImage bifg;
  Graphics2D bifgg2d;

  /**
   * When true, setCellOn and setCellOff also overwrite that cell's alpha with onAlpha or offAlpha;
   * when false, alpha keeps whatever setAlpha last stored.
   */
  boolean onOffAlphaMode = false;

  Color onFgColor = Color.green;
  float onAlpha = 1.0f;

  Color offFgColor = Color.red;
  float offAlpha = 0.3f;

  Color bgColor = Color.blue;

  Color gridColor = Color.black;
  BasicStroke gridStroke = new BasicStroke(2.0f);

  /**
   * pixelWidth and pixelHeight are the screen size of one cell; nxpixels and nypixels are the cell
   * counts along x and y.
   */
  int pixelHeight;
  int pixelWidth;
  int nxpixels;
  int nypixels;
  /**
   * Cell coordinates of the most recent click, stored even when the click fell outside the grid.
   */
  int lastClickedX;
  int lastClickedY;

  /**
   * Indexed [x][y]; painting and mouseClicked treat 0 as off and any other value as on.
   */
  int[][] cellState;
  /**
   * Per-cell opacity passed to AlphaComposite.getInstance, which throws IllegalArgumentException
   * for values outside 0 to 1.
   */
  float[][] alpha;

  AffineTransform atfgg2d;
  AffineTransform atbgg2d;

  //--------------------------
  public CellArray_2(Container cont, int nx, int ny, int pw, int ph){
    container = cont;
    nxpixels = nx;
    nypixels = ny;
    pixelWidth = pw;
    pixelHeight = ph;

    // Alphas start at 1 so every cell is fully opaque until setAlpha or on/off alpha mode changes
    // them.
    cellState = new int[nxpixels][nypixels];
    alpha = new float[nxpixels][nypixels];
    for(int ix=0; ix<nxpixels; ix++){
      for(int iy=0; iy<nypixels; iy++){
        alpha[ix][iy] = 1f;
      }
    }

    //can help avoid flicker
    this.setOpaque(true);

    //give the cell array a size
    setPreferredSize(new Dimension(nx*pw, ny*ph));

    //draw the background (including the grid)
    bibg = new BufferedImage(nx*pixelWidth, ny*pixelHeight, BufferedImage.TYPE_INT_RGB);
    bibgg2d = bibg.createGraphics();
    atbgg2d = bibgg2d.getTransform();
    // The 2-pixel stroke centres each grid line on a cell border; paintComponent insets cell fills
    // by one pixel on each side so the lines stay visible.
    bibgg2d.setStroke(gridStroke);

    //image for 'on and off' environment
    bifg = new BufferedImage(nx*pixelWidth, ny*pixelHeight, BufferedImage.TYPE_INT_RGB);
    bifgg2d = bifg.createGraphics();
    atfgg2d = bifgg2d.getTransform();
    bifgg2d.setStroke(gridStroke);

    // Full-opacity SRC_OVER so the background fill and grid are drawn solid.
    AlphaComposite alcomp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    bibgg2d.setComposite(alcomp);
    drawBackground(bibgg2d, gridColor, bgColor);

	//The mouse listeners
    //add the popup menu that allows the user to change parameters
    popupMenu = new JPopupMenu();
    // Each menu item carries an action command that actionPerformed routes to setColor.
    makePopupMenu(popupMenu, this);

    addMouseListener(this);
    addMouseMotionListener(this);

  }

  //*********************************************************
  public void makePopupMenu(JPopupMenu menu, ActionListener al){
    JMenuItem menuItem;

    menuItem = menu.add("On colour...");
    menuItem.setActionCommand("oncolor");
    menuItem.addActionListener(al);

    menuItem = menu.add("Off colour...");
    menuItem.setActionCommand("offcolor");
    menuItem.addActionListener(al);

    menuItem = menu.add("Background colour...");
    menuItem.setActionCommand("bgcolor");
    menuItem.addActionListener(al);

    menuItem = menu.add("Grid colour...");
    menuItem.setActionCommand("gridcolor");
    menuItem.addActionListener(al);

  }

  //*********************************************************
  //Place all mouse handlers in this section
	public void mouseDragged(MouseEvent e){}
	  
  //MouseMotionListener implements this method
  public void mouseMoved(MouseEvent e){
    int mx = e.getX();
    int my = e.getY();
    // Integer division maps a pixel to its cell, e.g. pixelWidth 10 and mx 37 give cx 3; the
    // bounds check skips points where the panel is larger than the grid.
    int cx =  mx/pixelWidth;
    int cy =  my/pixelHeight;
    if((cx >= 0) && (cx < nxpixels)
       && (cy >= 0) && (cy < nypixels)){
      showStatus("(x,y)=("
                 +cx+","+cy+")"
                 +" state="+cellState[cx][cy]);
    }
  }

  //MouseListener implements these methods
  public void mousePressed(MouseEvent e){  
    // The popup trigger is tested on both press and release because platforms differ in which
    // event reports it.
    if(e.isPopupTrigger())
      popupMenu.show(e.getComponent(), e.getX(), e.getY());
  }

  public void mouseReleased(MouseEvent e){
    if(e.isPopupTrigger())
      popupMenu.show(e.getComponent(), e.getX(), e.getY());
  }
  
  public void mouseClicked(MouseEvent e){
    int mx = e.getX();
    int my = e.getY();
    // Example: with pixelWidth 10 and pixelHeight 10, a click at (57, 23) selects cell (5, 2).
    lastClickedX =  mx/pixelWidth;
    lastClickedY =  my/pixelHeight;
    if((lastClickedX >= 0) && (lastClickedX <= nxpixels-1)
       && (lastClickedY >= 0) && (lastClickedY <= nypixels-1)){
      // Toggle: an off cell turns on, and any non-zero state turns off.
      if(cellState[lastClickedX][lastClickedY]==0){
        setCellOn(lastClickedX, lastClickedY);
      }
      else{
        setCellOff(lastClickedX, lastClickedY);
      }
      update();
    }
  }

  public void mouseEntered(MouseEvent e){}
    
  public void mouseExited(MouseEvent e){}

  public int getLastClickedX(){
    return lastClickedX;
  }

  public int getLastClickedY(){
    return lastClickedY;
  }

  //*********************************************************
  //ActionListener implements this method
  public void actionPerformed(ActionEvent e){
    String cmd = e.getActionCommand();

    // Only the four colour commands are forwarded; any other command is ignored.
    if(cmd.equals("oncolor") ||
       cmd.equals("offcolor") ||
       cmd.equals("bgcolor") ||
       cmd.equals("gridcolor")){
      setColor(cmd);
    }
  }

  //*********************************************************
  public void drawBackground(Graphics2D g, Color linecolor, Color fillcolor){
    //clear the area
    g.setColor(fillcolor);
    // Fills the whole grid area and then outlines each cell; neighbouring outlines overlap on
    // their shared edges.
    g.fillRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);

    g.setColor(linecolor);
    for(int ix=0; ix<nxpixels; ix++){
      for(int iy=0; iy<nypixels; iy++){
        g.drawRect(ix*pixelWidth, iy*pixelHeight, pixelWidth, pixelHeight);
      }
    }
  }
  
  //*********************************************************
  public void update(){
    // Only schedules a repaint; the drawing happens later in paintComponent.
    repaint();
  }//end update

  //*********************************************************
  public void clear(){
    // Resets every state to off but leaves the alpha values unchanged.
    for(int ix=0; ix<nxpixels; ix++){
      for(int iy=0; iy<nypixels; iy++){
        cellState[ix][iy] =0;
      }
    }
    repaint();
  }

  /**
   * ga must be at least nxpixels by nypixels or the copy throws ArrayIndexOutOfBoundsException;
   * values are copied, so later changes to ga have no effect.
   */
  public void setAlpha(float[][] ga){
    for(int ix=0; ix<nxpixels; ix++){
      for(int iy=0; iy<nypixels; iy++){
        alpha[ix][iy] = ga[ix][iy];
      }
    }
    repaint();
  }

  /**
   * Gives every cell the same opacity.
   */
  public void setAlpha(float a){
    for(int ix=0; ix<nxpixels; ix++){
      for(int iy=0; iy<nypixels; iy++){
        alpha[ix][iy] = a;
      }
    }
    repaint();
  }

  //*********************************************************
  public void setOnColor(Color c){
    // No repaint here; the new colour shows on the next paint.
    onFgColor = c;
  }

  public void setOffColor(Color c){
    offFgColor = c;
  }

  public Color getOnColor(){
    return onFgColor;
  }

  public Color getOffColor(){
    return offFgColor;
  }

  /**
   * Redraws the cached background at once, but the screen changes only on the next repaint.
   */
  public void setBackgroundColor(Color c){
    bgColor = c;
    drawBackground(bibgg2d, gridColor, bgColor);
  }

  public Color getBackgroundColor(){
    return bgColor;
  }

  public void setGridColor(Color c){
    gridColor = c;
    drawBackground(bibgg2d, gridColor, bgColor);
  }

  public Color getGridColor(){
    return gridColor;
  }

  /**
   * showDialog is modal and returns null on cancel, in which case no colour changes.
   */
  public void setColor(String cmd){
    Color color = null;

    if(cmd.equals("oncolor")){
      color = JColorChooser.showDialog(this, "On colour chooser", onFgColor);
    }
    else if(cmd.equals("offcolor")){
      color = JColorChooser.showDialog(this, "Off colour chooser", offFgColor);
    }
    else if(cmd.equals("bgcolor")){
      color = JColorChooser.showDialog(this, "Background colour chooser", bgColor);
    }
    else if(cmd.equals("gridcolor")){
      color = JColorChooser.showDialog(this, "Grid colour chooser", gridColor);
    }

    if(color!=null){
      if(cmd.equals("oncolor")){
        setOnColor(color);
      }
      else if(cmd.equals("offcolor")){
        setOffColor(color);
      }
      else if(cmd.equals("bgcolor")){
        setBackgroundColor(color);
      }
      else if(cmd.equals("gridcolor")){
        setGridColor(color);
      }
    }
  }

  //*********************************************************
  public void setCellOn(int ix, int iy){
    // Out-of-range indices go to showStatus, which does nothing in this class.
    if((ix<nxpixels) && (iy<nypixels) && (ix>=0) && (iy>=0)){
      cellState[ix][iy] = 1;
      if(onOffAlphaMode){alpha[ix][iy] = onAlpha;}
      update();
    }
    else{showStatus("Array index out of bounds [x][y]=["+ix+"]["+iy+"]");}
  }

  public void setCellOff(int ix, int iy){
    if((ix<nxpixels) && (iy<nypixels) && (ix>=0) && (iy>=0)){
      cellState[ix][iy] = 0;
      if(onOffAlphaMode){alpha[ix][iy] = offAlpha;}
      update();
    }
    else{showStatus("Array index out of bounds [x][y]=["+ix+"]["+iy+"]");}
  }

  //*********************************************************
  public void paintNonBuffered(Graphics2D g, Paper paper,
                               int idx, int idy,
                               int nXdivisions, int nYdivisions,
                               boolean blackOnWhite){
    //Set the transformations
    AffineTransform at  = g.getTransform();

	  // Fits nXdivisions by nYdivisions grids on the imageable area. Example: width 468 for 2
	  // tiles of 200 pixels gives 1.17. The smaller of the two scales is used, so cells keep their
	  // aspect ratio.
	  double xscale = paper.getImageableWidth()/(nXdivisions*nxpixels*pixelWidth);
	  double yscale = paper.getImageableHeight()/(nYdivisions*nypixels*pixelHeight);

	  double scale = xscale<yscale ? xscale : yscale;
	  g.translate(paper.getImageableX(), paper.getImageableY());
	  g.scale(scale, scale);
    // Applied after scaling, so the offset is in unscaled grid units and tile (idx, idy) lands in
    // its slot.
    g.translate(idx*nxpixels*pixelWidth, idy*nypixels*pixelHeight);

    AlphaComposite alcomp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    g.setComposite(alcomp);
    // clearRect uses the background colour of g, not bgColor.
    g.clearRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);

    // In black-on-white mode the grid is drawn white on white, so it is invisible; off cells print
    // white and on cells print black.
    if(blackOnWhite){
      drawBackground(g, Color.white, Color.white);
      g.setColor(Color.black);
    }
    else{
      drawBackground(g, gridColor, bgColor);
    }
    for(int ix=0; ix<nxpixels; ix++){
        for(int iy=0; iy<nypixels; iy++){

          //Code for transparent off cells
          AlphaComposite alpha_comp =
          AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha[ix][iy]);
          g.setComposite(alpha_comp);

          if(cellState[ix][iy]==0){
            g.setColor(blackOnWhite ? Color.white : offFgColor);
          }
          else{
            g.setColor(blackOnWhite ? Color.black : onFgColor);
          }
          // Unlike the screen painting, fills cover the whole cell, so the grid shows through only
          // where alpha is below 1.
          g.fillRect(ix*pixelWidth, iy*pixelHeight,
                     pixelWidth, pixelHeight);
        }
    }//end drawing loops

    g.setColor(Color.black);
    // Frames the tile with a black border.
    g.drawRect(0,0, nxpixels*pixelWidth, nypixels*pixelHeight);

    // Restores the caller's transform so drawing after this call is not shifted or scaled.
    g.setTransform(at);
  }//end paintNonBuffered

  //*********************************************************
  public void paintComponent(Graphics g){
    // The superclass paints the opaque panel background first.
    super.paintComponent(g);

    AlphaComposite alcomp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
    bifgg2d.setComposite(alcomp);
    // Clears the frame before copying the cached background so no earlier frame is left behind.
    bifgg2d.clearRect(0,0,nxpixels*pixelWidth,nypixels*pixelHeight);
    //start from the background image (fill and grid)
    bifgg2d.drawImage(bibg, 0, 0, this);

    //draw cell off and on
    for(int ix=0; ix<nxpixels; ix++){
      for(int iy=0; iy<nypixels; iy++){

        //off and on alpha scaling
        AlphaComposite alpha_comp =
          AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha[ix][iy]);
        // A fresh composite per cell lets each cell blend over the background at its own alpha.
        bifgg2d.setComposite(alpha_comp);

        if(cellState[ix][iy]==0){
          bifgg2d.setColor(offFgColor);
        }
        else{
          bifgg2d.setColor(onFgColor);
        }
        // The one-pixel inset leaves the grid lines showing; for example, a 10-pixel cell gets an
        // 8-pixel fill.
        bifgg2d.fillRect(ix*pixelWidth + 1, iy*pixelHeight + 1,
                         pixelWidth-2, pixelHeight-2);
      }
    }

    // The whole composed frame is drawn in one call.
    g.drawImage(bifg, 0, 0, this);
  }//end paintComponent

  //*********************************************************
  public void getState(int[][] pastate){
    // pastate must be at least nxpixels by nypixels; the states are copied into it.
    for(int ix=0; ix<nxpixels; ix++){
        for(int iy=0; iy<nypixels; iy++){
          pastate[ix][iy] = cellState[ix][iy];
        }
    }
  }

  //*********************************************************
  public void setOnOffAlphaMode(boolean mode){
    // Affects only later setCellOn and setCellOff calls; existing alphas stay as they are.
    onOffAlphaMode = mode;
  }

  /**
   * Does nothing here, so status messages from mouseMoved and the cell setters are dropped unless
   * a subclass overrides this method.
   */
  public void showStatus(String s){
    //Do nothing
 }

}//end CellArray class
