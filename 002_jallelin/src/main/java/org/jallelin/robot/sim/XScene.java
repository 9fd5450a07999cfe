/*
 * Builds a fixed rectangular arena whose wall is the band between an outer rectangle and an inner
 * contour that also carves the internal walls. Both contours go into one even-odd path, which is
 * handed to a new XWall. An XFloor is added as a child alongside the wall. The scene also exposes
 * that path, a constant ID and a default robot start pose, and it dispatches visitors to
 * visitScene.
 */
package org.jallelin.robot.sim;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class XScene extends BModelElement
{
  /**
   * Matches the outer contour: it starts at (-20, -20) and spans 840 × 640, so it ends at (820,
   * 620). That is the 800 × 600 interior plus a 20-unit border on every side.
   */
  final static Rectangle2D.Float BOUNDS  = 
    new Rectangle2D.Float ( -20.0f,
                            -20.0f,
                            840.0f,
                            640.0f );
                
  private final String  mSceneID                = "a09e6a33-1152-4306-90ff-d7c36145df68";
  /**
   * The start pose is (600, 400) with heading 0. This point lies in the open area right of x =
   * 460, inside the inner contour, so the robot does not start on the wall.
   */
  private final float   mDefaultRobotStartX     = 20.0f +  580.0f;
  private final float   mDefaultRobotStartY     = -20.0f + 420.0f;
  private final float   mDefaultRobotStartPhi   = 0.0f;
    
  /**
   * The capacities match the corner counts: 4 outer corners, 26 inner corners, and 30 points for
   * the path that holds both.
   */
  private ArrayList<Point2D.Float> mOuterCorners = new ArrayList<Point2D.Float> ( 4 );
  private ArrayList<Point2D.Float> mInnerCorners = new ArrayList<Point2D.Float> ( 26 );
  private Path2D.Float             mPath         = new Path2D.Float ( Path2D.WIND_EVEN_ODD, 30 );
  private XFloor                   mFloor;
  private XWall                    mWall;
  
  
  XScene ()
  {
    super ( null );
    
    // These are the corners of the border's outside edge, listed in order around the rectangle.
    mOuterCorners.add ( new Point2D.Float (  800.0f +  20.0f ,  600.0f +  20.0f ) );
    mOuterCorners.add ( new Point2D.Float (  800.0f +  20.0f ,  0.0f   -  20.0f ) );
    mOuterCorners.add ( new Point2D.Float (  0.0f   -  20.0f ,  0.0f   -  20.0f ) );
    mOuterCorners.add ( new Point2D.Float (  0.0f   -  20.0f ,  600.0f +  20.0f ) );
    
    // Traces the free floor, starting at the interior corners (800,600), (800,0) and (0,0). It
    // then runs in and out so that internal walls are left outside it. For example, the strip y =
    // 240..260 for x = 0..440 lies outside the contour and therefore becomes wall.
    mInnerCorners.add ( new Point2D.Float (  800.0f +  0.0f  , 0.0f +  600.0f ) );
    mInnerCorners.add ( new Point2D.Float (  800.0f +  0.0f  , 0.0f +  0.0f ) );
    mInnerCorners.add ( new Point2D.Float (  0.0f   +  0.0f  , 0.0f +  0.0f ) );
    mInnerCorners.add ( new Point2D.Float (  0.0f   +  0.0f  , 0.0f +  240.0f ) );
    mInnerCorners.add ( new Point2D.Float (  460.0f +  0.0f  , 0.0f +  240.0f ) );
    mInnerCorners.add ( new Point2D.Float (  460.0f +  0.0f  , 0.0f +  380.0f ) );
    mInnerCorners.add ( new Point2D.Float (  340.0f +  0.0f  , 0.0f +  380.0f ) );
    mInnerCorners.add ( new Point2D.Float (  340.0f +  0.0f  , 0.0f +  500.0f ) );
    mInnerCorners.add ( new Point2D.Float (  320.0f +  0.0f  , 0.0f +  500.0f ) );
    mInnerCorners.add ( new Point2D.Float (  320.0f +  0.0f  , 0.0f +  380.0f ) );
    mInnerCorners.add ( new Point2D.Float (  100.0f +  0.0f  , 0.0f +  380.0f ) );
    mInnerCorners.add ( new Point2D.Float (  100.0f +  0.0f  , 0.0f +  360.0f ) );
    mInnerCorners.add ( new Point2D.Float (  440.0f +  0.0f  , 0.0f +  360.0f ) );
    mInnerCorners.add ( new Point2D.Float (  440.0f +  0.0f  , 0.0f +  260.0f ) );
    mInnerCorners.add ( new Point2D.Float (  0.0f   +  0.0f  , 0.0f +  260.0f ) );
    mInnerCorners.add ( new Point2D.Float (  0.0f   +  0.0f  , 0.0f +  600.0f ) );
    mInnerCorners.add ( new Point2D.Float (  200.0f +  0.0f  , 0.0f +  600.0f ) );
    mInnerCorners.add ( new Point2D.Float (  200.0f +  0.0f  , 0.0f +  500.0f ) );
    mInnerCorners.add ( new Point2D.Float (  100.0f +  0.0f  , 0.0f +  500.0f ) );
    mInnerCorners.add ( new Point2D.Float (  100.0f +  0.0f  , 0.0f +  480.0f ) );
    mInnerCorners.add ( new Point2D.Float (  220.0f +  0.0f  , 0.0f +  480.0f ) );
    mInnerCorners.add ( new Point2D.Float (  220.0f +  0.0f  , 0.0f +  600.0f ) );
    mInnerCorners.add ( new Point2D.Float (  440.0f +  0.0f  , 0.0f +  600.0f ) );
    mInnerCorners.add ( new Point2D.Float (  440.0f +  0.0f  , 0.0f +  480.0f ) );
    mInnerCorners.add ( new Point2D.Float (  460.0f +  0.0f  , 0.0f +  480.0f ) );
    mInnerCorners.add ( new Point2D.Float (  460.0f +  0.0f  , 0.0f +  600.0f ) );
    
    // The wall is the area between the inner and the outer contour (even-odd rule)
    int innerSize = mInnerCorners.size ();
    int outerSize = mOuterCorners.size ();
    Point2D.Float corner = mInnerCorners.get ( 0 );
    mPath.moveTo ( corner.x, corner.y );
    for ( int i = 1; i < innerSize; i++ )
    {
      corner = mInnerCorners.get ( i );
      mPath.lineTo ( corner.x, corner.y );
    }
    mPath.closePath ();
        
    // Under the even-odd rule, a point enclosed by both subpaths is unfilled, so the direction in
    // which either contour is traced makes no difference.
    corner = mOuterCorners.get ( 0 );
    mPath.moveTo ( corner.x, corner.y );
    for ( int i = 1; i < outerSize; i++ )
    {
      corner = mOuterCorners.get ( i );
      mPath.lineTo ( corner.x, corner.y );
    }
    mPath.closePath ();
    
    mFloor = new XFloor ();
    addChild ( mFloor );
    // The path must be complete before XWall is constructed, because the wall receives this path
    // object.
    mWall  = new XWall ( mPath );
    addChild ( mWall );
  }
  
  /**
   * Returns the same path object handed to XWall, not a copy.
   */
  Path2D.Float getWallPath ()
  {
    return ( mPath );
  }

  XFloor getFloor ()
  {
    return ( mFloor );
  }
  
  XWall getWall ()
  {
    return ( mWall );
  }

  /**
   * The visitor's visitScene receives this scene.
   */
  @Override
  public void manageVisitor ( BModelVisitor visitor )
  {
    visitor.visitScene ( this );
  }
  
  public String getID ()
  {
    return ( mSceneID );
  }
  
  public float getDefaultRobotStartX ()
  {
    return ( mDefaultRobotStartX );
  }
  
  public float getDefaultRobotStartY ()
  {
    return ( mDefaultRobotStartY );
  }
  
  public float getDefaultRobotStartPhi ()
  {
    return ( mDefaultRobotStartPhi );
  }

}
