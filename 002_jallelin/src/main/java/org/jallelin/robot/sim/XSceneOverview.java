/*
 * Shows a small map of the scene with a red frame for the area the main scene view shows and a red
 * dot for the first session's robot. The scene itself is drawn once into a background image. After
 * init fixes the frame, updateGraphics compares the current robot position and view rectangle with
 * the last drawn ones and repaints only the regions that changed. paintComponent copies the
 * clipped part of the image and draws the frame and dot over it.
 */
package org.jallelin.robot.sim;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.jallelin.pc.swing.XClipArea;

public class XSceneOverview extends JComponent
{
  /**
   * Scene points map to pixels as 0.32 × value − OFFSET. For example, (-20, -20) becomes about
   * (1.6, 1.6) and (820, 620) becomes about (270.4, 206.4), inside the 273 × 209 component.
   */
  final static float SCALE         = 0.32f;
  final static int   OFFSET_X      = -8;
  final static int   OFFSET_Y      = -8;
  final static int   WIDTH         = 273;
  final static int   HEIGHT        = 209;
  /**
   * The 4-pixel stroke is centred on a rectangle drawn 2 pixels outside mRect, so the frame
   * reaches 4 pixels (RADIUS) beyond mRect on each side. That is the margin used for its repaint
   * regions.
   */
  final static int   HALF_LINE_WIDTH = 2;
  final static int   LINE_WIDTH    = 4;
  final static int   DOUBLED_LINE_WIDTH = 8;
  final static int   RADIUS        = 4;
  final static int   DIAMETER      = 2 * RADIUS;
  final static int   DOUBLED_DIAMETER = 2 * DIAMETER;
  
  
  XSceneView     mSceneView;
  BufferedImage  mSceneImg;
  BasicStroke    mStroke;
  XRobot         mRobot;
  /**
   * The last drawn robot position and view frame, in component pixels. updateGraphics compares
   * against these values.
   */
  int            mRobotX;
  int            mRobotY;
  Rectangle      mRect;
  
  public XSceneOverview ( XSceneView sceneView )
  {
    super ();
    
    // Equal preferred, minimum and maximum sizes keep the component at the image size, so clip
    // rectangles stay inside mSceneImg as getSubimage requires.
    Dimension dim = new Dimension ( WIDTH, HEIGHT );
    
    setPreferredSize ( dim );
    setMinimumSize ( dim );
    setMaximumSize ( dim );
    
    mSceneView       = sceneView;
    
    mStroke          = new BasicStroke ( LINE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
    
    // The background is rendered only here, so later drawing shows the scene as it was at
    // construction.
    paintSceneImage ();
    
    mRobot           = XSimulationModel.getRobotSession ( 0 ).getRobot ();
    
    XRobot.XDynamicData data = mRobot.getDynamicData ();
    
    mRobotX          = (int) ( SCALE * data.getRobotX () - OFFSET_X );
    mRobotY          = (int) ( SCALE * data.getRobotY () - OFFSET_Y );
  }
  
  /**
   * Must run before updateGraphics or paintComponent, which both read mRect.
   */
  public void init ()
  {
    Rectangle2D.Float rect = mSceneView.getPhysicalViewRect ();
    int x = (int) ( SCALE * rect.x ) - OFFSET_X;
    int y = (int) ( SCALE * rect.y ) - OFFSET_Y;
    int width = (int) ( SCALE * rect.width );
    int height = (int) ( SCALE * rect.height );
    
    mRect = new Rectangle ( x, y, width, height );
  }
  
  @Override
  public boolean isOpaque ()
  {
    return ( true );
  }
  
  /**
   * A moved robot adds 16×16 boxes around its old and new dot to the repaint area. For example,
   * scene (100, 100) maps to pixel (40, 40), giving the box (32, 32, 16, 16). A changed view frame
   * adds its old and new extents widened by RADIUS. If neither changed, nothing is repainted.
   */
  void updateGraphics ()
  {
    XRobot.XDynamicData data = mRobot.getDynamicData ();
    int robotScreenX = (int) ( SCALE * data.getRobotX () ) - OFFSET_X;
    int robotScreenY = (int) ( SCALE * data.getRobotY () ) - OFFSET_Y;
    
    XClipArea clipArea = new XClipArea ();
    
    if ( robotScreenX != mRobotX || robotScreenY != mRobotY )
    {
      clipArea.add ( mRobotX - DIAMETER, mRobotY - DIAMETER, DOUBLED_DIAMETER, DOUBLED_DIAMETER );
      mRobotX = robotScreenX;
      mRobotY = robotScreenY;
      clipArea.add ( mRobotX - DIAMETER, mRobotY - DIAMETER, DOUBLED_DIAMETER, DOUBLED_DIAMETER );
    }
    
    Rectangle2D.Float rect = mSceneView.getPhysicalViewRect ();
    int x = (int) ( SCALE * rect.x ) - OFFSET_X;
    int y = (int) ( SCALE * rect.y ) - OFFSET_Y;
    int width = (int) ( SCALE * rect.width );
    int height = (int) ( SCALE * rect.height );
    
    if ( x != mRect.x || y != mRect.y || width != mRect.width || height != mRect.height )
    {
      clipArea.add ( mRect.x - RADIUS, mRect.y - RADIUS, mRect.width + DIAMETER, mRect.height + DIAMETER );
      mRect = new Rectangle ( x, y, width, height );
      clipArea.add ( mRect.x - RADIUS, mRect.y - RADIUS, mRect.width + DIAMETER, mRect.height + DIAMETER );
    }
    
    if ( !clipArea.isEmpty () )
    {
      Rectangle area = clipArea.get ();
      
      repaint ( area );
    }
  }
  
  /**
   * Draws the floor with antialiasing, then a luminosity overlay at 0.70 without it, then the wall
   * with antialiasing on top.
   */
  private void paintSceneImage ()
  {
    mSceneImg = new BufferedImage ( WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB );
    Graphics2D g2d = mSceneImg.createGraphics ();
    
    AffineTransform transform = g2d.getTransform ();
    // Scales both axes by SCALE and shifts by (8, 8), the same mapping used for the robot and the
    // frame.
    AffineTransform tr = new AffineTransform ( SCALE, 0.0f, 0.0f, SCALE, -OFFSET_X, -OFFSET_Y );
    
    g2d.setTransform ( tr );
    
    XScene scene    = XSimulationModel.getScene ();
    XFloor floor    = scene.getFloor ();
    
    g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    
    floor.paint ( g2d );
    g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
    
    floor.paintLuminosity ( g2d, 0.70f );
    g2d.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    scene.getWall ().paint ( g2d );
    
    g2d.setTransform ( transform );
    g2d.dispose ();
  }
  
  @Override
  public void paintComponent ( Graphics g )
  {
    super.paintComponent ( g );
    
    Graphics2D g2d = (Graphics2D) g;
    
    Rectangle clipRect = g2d.getClipBounds ();
    // When no clip is set, the whole component bounds are repainted.
    if ( null == clipRect )
      clipRect = getBounds ();
    
    if ( !clipRect.isEmpty () )
    {
      // Copies only the clipped part of the background. The frame and dot are then drawn over it
      // on every call.
      BufferedImage subImg = mSceneImg.getSubimage ( clipRect.x, clipRect.y, 
                                                    clipRect.width, clipRect.height );
      g2d.drawImage ( subImg, null, clipRect.x, clipRect.y );
      
      Color color = g2d.getColor ();
      
      g2d.setColor ( Color.RED );
      Stroke oldS = g2d.getStroke ();
      g2d.setStroke ( mStroke );
      g2d.drawRect ( mRect.x - HALF_LINE_WIDTH, mRect.y - HALF_LINE_WIDTH, mRect.width + LINE_WIDTH, mRect.height + LINE_WIDTH );
      g2d.setStroke ( oldS );
      
      // The dot is an 8-pixel circle centred on mRobotX and mRobotY. The previous colour and
      // stroke are restored so later painting is unaffected.
      g2d.fillOval ( mRobotX - RADIUS, mRobotY - RADIUS, DIAMETER, DIAMETER );
      
      g2d.setColor ( color );
    }
  }
  
}
