package org.jallelin.robot.sim;

import org.jallelin.robot.defs.D;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IMotorAdapter;

/**
 * general functionality of an NXT motor, whose data are maintained in a MotorSet
 */
/*
 * The nonlinear behaviour of a motor is approximated by:
 *    
 *     abs(dotv) = 0.0240855*P^2 - 14.5*v*(3.0461742 + v^2)/(0.60923484 + v^2)
 */
public class XMotor extends BModelElement implements IMotorAdapter {

  private static final double TWO_PI = 2.0 * Math.PI;
  private static final double RAD_TO_DEG = 180.0 / Math.PI;

  private XRobot mRobot;
  private final MotorSet mMotorSet;
  
  private final int mPortnumber;
  
  /**
   * Maps any angle into [0, 2π): -π/2 gives 3π/2 and 7 gives about 0.717. Values already in range
   * are returned unchanged.
   */
  static double restrictedAngle( double a ) {
    return  (a >= TWO_PI || a < 0.0) ? (a - TWO_PI * Math.floor( a / TWO_PI )) : a;
  }
  
  /**
   * creates an {@code XMotor} for a  motor (the motor is indexed by {@code port}), whose data are controlled by the set
   * {@code motorSet}.
   * 
   * @param robot the robot owning the motor
   * @param port the motor's port number (index)
   * @param motorSet the motor set controlling all motors of the robot
   */
  private XMotor( XRobot robot, EMotorPort port, MotorSet motorSet ) {
    // Private, so motors are created only by MotorSet, which passes itself as the owner of the
    // shared data.
    super( robot.getSession() );
    mRobot = robot;
    mMotorSet = motorSet;
    mPortnumber = port.ordinal();
  }
  
  /**
   * Reads mPowerCurrent and mDataCurrent and writes mDataUpdate. Call this only through
   * MotorSet.updateDynamics, which first allocates a fresh mDataUpdate; otherwise the writes land
   * in the published current data, which initVolatileData makes the same instance.
   */
  public synchronized void updateDynamics() {
    // The speed v depends on the power P of the motor as follows:
    //   - Acceleration: abs(dotv) = 0.0240855*P^2
    //   - breaking: abs(dotv) = - 14.5*v*(3.0461742 + v^2)/(0.60923484 + v^2)
    final double power = mMotorSet.mPowerCurrent[ mPortnumber ];
    
    // acceleration:
    double dotv = 0.0240855 * power*power;  // |dotv|
    
    // breaking (wind resistance)
    final double v_prev = mMotorSet.mDataCurrent.mRotSpeed[ mPortnumber ];
    final double v2 = v_prev*v_prev;
    
    // acceleration or breaking?
    if( power < 0.0 ) {
      // The acceleration magnitude grows with P² (P = 50 gives about 60.2 rad/s²), and the sign is
      // taken from the power.
      dotv = -dotv;
    }
    
    final double dt = mRobot.getDynamicUpdateTimePeriod();
    double v_new = v_prev + dotv * dt;
    // Damping uses the previous speed. The ratio falls from 5 at v = 0 toward 1 at high speed, so
    // the factor stays positive only while dt < 1/72.5 s (about 13.8 ms).
    v_new *= 1.0 - 14.5 * dt * (3.0461742 + v2) / (0.60923484 + v2);
    
    
    // Trapezoidal step: the angle advances by the mean of the old and new speeds times dt.
    mMotorSet.mDataUpdate.mRotAngle[ mPortnumber ] = 
        mMotorSet.mDataCurrent.mRotAngle[ mPortnumber ] + 
        0.5 * (v_new + v_prev) * dt;
    mMotorSet.mDataUpdate.mRotSpeed[ mPortnumber ] = v_new;
  }
  
  public void manageVisitor( BModelVisitor visitor ) {
    visitor.visitMotor( this );
  }
  
  public float getMaxSpeed() {
    return 800.0f;
  }
  
  public void startControl() {
		// do nothing
	}
  public void setToFloatMode() {
    setPower( 0.0f );
  }
  
  public void setPower( float power ) {
      // Dynamics ignore this value until commitAllPowerData. Before the first commit of a session,
      // however, this array is still the one the dynamics read.
      mMotorSet.mPowerUpdate[ mPortnumber ] = power;
  }
  
  public float getTachoCount() {
    // Refreshes the snapshot unless it is frozen; the result is converted from radians to degrees.
    mMotorSet.updateRotationData();
    return (float) ( RAD_TO_DEG * mMotorSet.mDataExternal.mRotAngle[ mPortnumber ] );
  }
  
  public float[] getPIDParameters() {
    return new float[] { // TODO take reasonable values
        6.0f, 0.04f, 22.0f,
        2.0f, 0.04f, 8.0f
        };
  }
  
  public void setTachoCountCorrectionFactor( float factor ) {
    // no effect
  }
  
  /**
   * freezes the tacho counts of all motors of the controller (of the current block)
   */
  public void freezeAllTachoCounts() {
    mMotorSet.freezeRotationData();
  }
  
  /**
   * releases the tacho counts of all motors of the controller (of the current block)
   */
  public void releaseAllTachoCounts() {
    mMotorSet.releaseRotationData();
  }
  
  /**
   * sets values of duty cycles of different motors, which have to start at the same time as far as possible,
   *   simultaneously
   */
  public void commitAllPowerData() {
    mMotorSet.commitPowerData();
  }
  
  /**
   * initializes (or re-initializes) the volatile data at the beginning of a new simulation session
   */
  public void initSession() {
    // The set is shared by all motors, so only the port-0 motor resets it.
    if( 0 == mPortnumber ) {
      mMotorSet.initVolatileData();
    }
  }
  
  /**
   * Both arrays are indexed by EMotorPort ordinal.
   */
  static class RotationData {
    /** rotation angle of the axis of a motor (relative to some arbitrary, but constant reference) */
    private double[] mRotAngle = new double[ D.MOTOR_PORT_NUMBER ];
    /** rotation speed of the axis of a motor (in rad/s) */
    private double[] mRotSpeed = new double[ D.MOTOR_PORT_NUMBER ];
    
    double getRotAngle( EMotorPort port ) {
      return mRotAngle[ port.ordinal() ];
    }
    
    double getRotSpeed( EMotorPort port ) {
      return mRotSpeed[ port.ordinal() ];
    }
  }
  
  static class MotorSet {
    
    private final XRobot mRobot;
    private final XMotor[] mMotors;
    
    // volatile data (may change for each session):
    /** flag indicating whether external requests for rotation angles will be directly answered from the current data
     *    or result from a cached value frozen by a call of freezeRotationData() */
    private volatile boolean mExternalDataIsFrozen;
    /** updated data (calculated during a dynamic update step, becoming current at its end) */
    private volatile RotationData mDataUpdate;
    /** current/actual data (as last updated from an instance of {@code mDataUpdate} during a dynamic update step) */
    private volatile RotationData mDataCurrent;
    /** rotation data that are gettable by connected input controllers (cached from current data for consistency) */
    private volatile RotationData mDataExternal;
    /** rotation data for updating graphics */
    private volatile RotationData mDataGraphics;
    /** power values (duty cycles) set to the motors by a connected input controllers, before becoming committed */
    private volatile double[] mPowerUpdate;
    /** currently adopted power values, which have already been committed */
    private volatile double[] mPowerCommitted;
    /** current power values (duty cycles) used by the dynamic update step */
    private volatile double[] mPowerCurrent;

    MotorSet( XRobot robot ) {
      mRobot = robot;
      initVolatileData();
      
      mMotors = new XMotor[ D.MOTOR_PORT_NUMBER ];
      for( EMotorPort port : EMotorPort.values() ) {
        mMotors[ port.ordinal() ] = new XMotor( mRobot, port, this );
      }
    }
    
    /**
     * At first all references alias one RotationData and one power array. The swaps in
     * updateDynamics and commitPowerData separate them.
     */
    private void initVolatileData() {
      mExternalDataIsFrozen = false;
      mDataUpdate = new RotationData();
      mDataCurrent = mDataUpdate;
      mDataExternal = mDataUpdate;
      mDataGraphics = mDataUpdate;
      mPowerUpdate = new double[ D.MOTOR_PORT_NUMBER ];
      mPowerCommitted = mPowerUpdate;
      mPowerCurrent = mPowerUpdate;
    }
    
    public XMotor getMotor( EMotorPort port ) {
      return mMotors[ port.ordinal() ];
    }
    
    /**
     * Each getTachoCount may refresh the snapshot, so counts for different motors can come from
     * different steps unless they are frozen first.
     */
    public float[] getTachoCounts() {
      float[] count = new float[ D.MOTOR_PORT_NUMBER ];
      
      for( EMotorPort port : EMotorPort.values() ) {
        count[ port.ordinal() ] = mMotors[ port.ordinal() ].getTachoCount();
      }
      return count;
    }
    
    /**
     * assigns a data reference to be used for updating the graphics
     * 
     * @param data target data
     */
    void prepareGraphicsUpdate( RotationData data ) {
      mDataGraphics = data;
    }
    
    RotationData getCurrentData() {
      return mDataCurrent;
    }
    
    RotationData getGraphicsData() {
      return mDataGraphics;
    }
    
    /** updates the rotation angle data supplied to connected input controllers, unless they are frozen */
    private synchronized void updateRotationData() {
      if( !mExternalDataIsFrozen ) {
        mDataExternal = mDataCurrent;
      }
    }
    
    synchronized void freezeRotationData() {
      // Freezing again keeps the first snapshot.
      if( !mExternalDataIsFrozen ) {
        mExternalDataIsFrozen = true;
        mDataExternal = mDataCurrent;
      }
    }
    
    synchronized void releaseRotationData() {
      if( mExternalDataIsFrozen ) {
        mExternalDataIsFrozen = false;
        mDataExternal = mDataCurrent;
      }
    }
    
    synchronized void commitPowerData() {
      // A copy, so later setPower calls do not alter committed values. All ports switch together
      // when the array reference is replaced.
      double[] newPower = new double[ D.MOTOR_PORT_NUMBER ];
      
      for( int i = 0; i < D.MOTOR_PORT_NUMBER; i++ ) {
        newPower[i] = mPowerUpdate[i];
      }
      mPowerCommitted = newPower;
    }
    
    synchronized void updateDynamics() {
      // A fresh instance per step, so readers holding previous current data (external, graphics)
      // never see it change.
      mDataUpdate = new RotationData();
      mPowerCurrent = mPowerCommitted;
      
      for( EMotorPort port : EMotorPort.values() ) {
        mMotors[ port.ordinal() ].updateDynamics();
      }
      // Published only after every motor has been updated, so no reader sees a half-updated step.
      mDataCurrent = mDataUpdate;

    }
  }
  
}
