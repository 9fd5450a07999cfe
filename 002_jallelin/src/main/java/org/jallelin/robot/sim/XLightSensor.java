package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jallelin.robot.defs.ESensorType;

/**
 * general functionality of light sensors
 */
public class XLightSensor extends BSensor {

  /** area representing the 'field of view' for a light sensor pointing to the 'front' of the robot */
  private final static Area DETECTION_AREA = new Area(new Rectangle2D.Float( 0.0f, -0.1f, 2000.0f, 0.2f ));
  
  /** filling color for a downward-directed light sensor that is not illuminated */
  private final static Color PAINT_LIGHT_DOWNWARD_OFF = new Color( 96, 96, 96 );

  /** filling for a LED / incandescent lamp: deactivated */
  private final static GradientPaint PAINT_LIGHT_FORWARD_OFF = new GradientPaint(
            new Point2D.Float( -2.0f, 0.0f ), new Color( 0, 0, 0, 32 ),
            new Point2D.Float( 1.0f, 0.0f ), new Color( 0, 0, 0, 96 )
            );
  /** filling for a LED / incandescent lamp: activated */
  private final static GradientPaint PAINT_LIGHT_FORWARD_ON = new GradientPaint(
            new Point2D.Float( -2.0f, 0.0f ), Color.red,
            new Point2D.Float( 1.0f, 0.0f ), new Color( 255, 0, 0, 64 )
            );
  
  /** the robot time at which the sensor value has next to be updated */
  private double mNextUpdateTime = 0.0;
  /** luminosity without additional active illumination */
  private float mValueLightOff = 0.0f;
  /** luminosity with additionally activated illumination */
  private float mValueLightOn = 0.0f;
  /** local x coordinate of sensor (in coordinate system of robot) */
  private float mCenterX = 0.0f;
  /** local y coordinate of sensor (in coordinate system of robot) */
  private float mCenterY = 0.0f;
  
  /** the graphics object representing the 'light' (LED or incandescent lamp) */
  private XGraphicsShape mGraphicsLED;
  /** the floor the robot is on (determined at the first update) */
  private XFloor mFloor = null;
  /** detection area in global coordinates (at robot's position) */
  private Area mDetectionArea = DETECTION_AREA;
  
  /**
   * creates a light sensor
   * 
   * @param robot the robot to which the LED / incadescent light sensor belongs
   * @param direction the sensor direction
   */
  XLightSensor( XRobot robot, ESensorDirection direction ) {
    // The superclass constructor must run first, because buildGraphics reads mDirection and adds
    // to mGraphicsRep, and neither is set in this class.
    super( robot, direction );
    
    buildGraphics();
  }
  
  private void buildGraphics() {
    
    if( mDirection == ESensorDirection.DOWNWARD ) {
    
      // Downward sensors appear as a circle of diameter 1.4 centred on the sensor position.
      mGraphicsLED = new XGraphicsShape( new Ellipse2D.Float( -0.7f, -0.7f, 1.4f, 1.4f ) );
      
    } else {
      // Other directions get a lens whose straight side lies at x = 1 and whose curve reaches x =
      // -0.5 at its midpoint, inside the x range of the gradient paints.
      Path2D.Float pathLED = new Path2D.Float();
      pathLED.moveTo( 1.0f, -2.5f );
      pathLED.quadTo( -2.0f, 0.0f, 1.0f, 2.5f );
      pathLED.closePath();
      
      mGraphicsLED = new XGraphicsShape( pathLED );
    }
    
    // Only the fill is ever shown, so an unreferenced sensor (fill off) is invisible.
    mGraphicsLED.setDraw( false );
    
    // The paint is set before the shape is added, so the first display already matches the light
    // state.
    updateGraphics();
    
    mGraphicsRep.add( mGraphicsLED );
  }
  
  public void updateGraphics() {
    // Read once into a local so the null check and lightIsOn() use the same reference.
    final XSensorRef.RefData refData = mLeadingRefData;
    mGraphicsLED.setFill( isReferenced() );
    
    if( mDirection == ESensorDirection.DOWNWARD ) {
      // Without a leading reference the light counts as off.
      mGraphicsLED.setPaint( (null != refData && refData.lightIsOn()) 
          ? Color.red
          : PAINT_LIGHT_DOWNWARD_OFF );
    } else {
      mGraphicsLED.setPaint( (null != refData && refData.lightIsOn()) 
          ? PAINT_LIGHT_FORWARD_ON
          : PAINT_LIGHT_FORWARD_OFF );
    }
  }
  
  /**
   * returns the sensor type
   * 
   * @return sensor type
   */
  public ESensorType getType() {
    return ESensorType.LIGHT_SENSOR;
  }
  
  /**
   * gets the last value of the light sensor
   * 
   * @param leadingRef the specific data reference from a connected input adapter
   * @return the last sensor value
   */
  public synchronized float getValue( XSensorRef leadingRef ) {
    updateBrightness();
    // leadingRef must not be null. Both values are kept, and the reference only selects which one
    // is returned.
    return leadingRef.lightIsOn() ? mValueLightOn : mValueLightOff;
  }
  
  // JavaDoc: extern
  public boolean hasLight() {
    return true;
  }
  
  /**
   * the model visitor visits a light sensor
   * 
   * @param visitor the visiting model visitor
   */
  public void manageVisitor( BModelVisitor visitor ) {
    visitor.visitLightSensor( this );
  }
  
  /**
   * sets the transformation of the sensor under consideration
   * 
   * @param x x-translation from robot to sensor
   * @param y y-translation from robot to sensor
   * @param phi rotation angle from robot to sensor
   */
  public synchronized void setTransform( float x, float y, float phi ) {
    
    // save simple translation for updating the brightness of the floor in updateBrightness()
    mCenterX = x;
    // Only the unrotated offset is kept; the downward branch of updateBrightness rotates it by the
    // robot heading itself.
    mCenterY = y;

    AffineTransform transform = AffineTransform.getTranslateInstance( x, y );
    // The rotation applies to the strip before the translation, so the strip turns about the
    // sensor point and then moves to (x, y).
    transform.rotate( phi );
    
    // Always built from the constant template, so repeated calls never accumulate transforms.
    mDetectionArea = DETECTION_AREA.createTransformedArea( transform );
    mGraphicsRep.setTransform( x, y, phi );
  }

  /**
   * updates the data for detection of a colored area
   */
  void updateBrightness() {

    // Robot time in seconds. Values are recomputed at most every 0.006 s of robot time, and calls
    // in between return the cached values. A zero mNextUpdateTime forces the first call to
    // recompute.
    double updateTime = 1.0e-9 * mSession.nanoTimeRobot();
    
    // update only after a certain interval
    if( updateTime >= mNextUpdateTime ) {
      
      // Looked up only once; initSession does not clear it.
      if( null == mFloor ) {
        mFloor = XSimulationModel.getScene().getFloor();
      }

      if( mDirection == ESensorDirection.DOWNWARD ) {

        // get global coordinates of the sensor
        final XRobot.XDynamicData dynData = mRobot.getDynamicData();
        final float sphi = (float) Math.sin( dynData.getRobotPhi() );
        final float cphi = (float) Math.cos( dynData.getRobotPhi() );

        // Rotates the sensor offset by the robot heading: with phi = 90°, an offset (10, 0) lands
        // at the robot position + (0, 10).
        final float x = dynData.getRobotX() + mCenterX * cphi - mCenterY * sphi;
        final float y = dynData.getRobotY() + mCenterX * sphi + mCenterY * cphi;

        mValueLightOn = mFloor.getMaxBrightness( x, y );
        // The unlit value is a fraction of the lit one: brightness 80 and luminosity 0.5 give 40.
        mValueLightOff = mFloor.getLuminosity( x, y ) * mValueLightOn;

      } else {  
        // take orientation (of robot) into account for viewing direction

        float x[] = new float[2];
        final float d = getDistance( mDetectionArea, mCenterX, mCenterY, x );
        mValueLightOff = 100.0f * mFloor.getEdgeLuminosity( x[0], x[1] );
          // TODO quasi-random influences
        
        final float b = (80.0f / (d < 1.0f ? 1.0f : d) );
        // A Euclidean sum, so the lit value is never below the unlit one. For example, off 30 and
        // d 4 give b 20 and on sqrt(900 + 400) ≈ 36.1, before both are clamped to 0..100.
        mValueLightOn = (float) Math.sqrt( mValueLightOff * mValueLightOff + b * b );
      }
        
      // restrict values to possible range:
      if( mValueLightOn < 0.0f ) {
        mValueLightOn = 0.0f;
      } else if( mValueLightOn > 100.0f ) {
        mValueLightOn = 100.0f;
      }
      if( mValueLightOff < 0.0f ) {
        mValueLightOff = 0.0f;
      } else if( mValueLightOff > 100.0f ) {
        mValueLightOff = 100.0f;
      }

      // the light sensor value is updated only after a fixed delay:
      mNextUpdateTime = updateTime + 0.006;  // TODO update time
    }
  }
  
  @Override
  public void initSession() {
    mNextUpdateTime = 0.0;
    mValueLightOff = 0.0f;
    mValueLightOn = 0.0f;
  }
}
