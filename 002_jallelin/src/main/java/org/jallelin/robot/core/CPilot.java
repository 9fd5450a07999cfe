package org.jallelin.robot.core;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.EMotorPort;
import org.jallelin.robot.defs.IRobotAdapter;

public class CPilot {

	// robot adapter
	private static final IRobotAdapter sRobotAdapter = XAdapter.getFactory()
			.getRobotAdapter();
	
	// minimum/default values for wheel diameter and track widh
	private static final float MIN_TRACK_WIDTH    = 1.0f;
	/**
	 * setWheelDiameter and setTrackWidth raise smaller values to these minimums. This keeps the
	 * wheel circumference (at least about 1.257) and the turn circumference positive, and both are
	 * divisors in many conversions below.
	 */
	private static final float MIN_WHEEL_DIAMETER = 0.4f;
	/**
	 * Declared after sRobotAdapter because static fields initialize in textual order, and these
	 * defaults are read from the adapter.
	 */
	private static final float TRACK_WIDTH_DEFAULT    = sRobotAdapter
			.getDefaultTrackWidth();
	private static final float WHEEL_DIAMETER_DEFAULT = sRobotAdapter
			.getDefaultWheelDiameter();	
	
	// motion types
	private static final int MOTION_TYPE_POSITION = 0;
	private static final int MOTION_TYPE_SPEED    = 1;
	private static final int MOTION_TYPE_STOP     = 2;	
	
	// static singleton 
	private static volatile CPilot sPilot = null;	
	
	// tachocount monitor
	private final Object mTachoMonitor = new Object();
	
	// a transaction for synchronized commands to both motors
	private CMotor.XTransaction mMotorTransaction;
	
	// motor definitions
	private CMotor mLeftMotor;
	private CMotor mRightMotor;
	private float mInitialWheelDiameter;
	private float mInitialTrackWidth;

	// robot geometry
	private float mWheelDiameter;
	private float mWheelCircumference;
	private float mTrackWidth;	
	private float mTurnCircumference;
	
	// target move speed and optimum acceleration
	private float mVTargetAbs;
	private float mATargetAbs;
	
	// tacho count zero pos values
	private float mZeroPosLeft;
	private float mZeroPosRight;
	
	// current motion settings
	private int   mCurrentMotionType;
	private float mCurrentTargetLeft;
	private float mCurrentTargetRight;
	
	/**
	 * retrieve/create a singleton using the default values
	 * for left, right motors and wheel diameter, track width
	 */	
	private static synchronized CPilot getPilot() {
		// Without an earlier getPilotSingleton call, this creates the pilot on ports B (left) and
		// C (right) with the default geometry.
		return null == sPilot ? getPilotSingleton(EMotorPort.B, EMotorPort.C)
				              : sPilot;		
	}

	/**
	 * retrieve/create a singleton for a specified left and right motor 
	 * using the default values for wheel diameter and track width
	 */	
	public static synchronized CPilot getPilotSingleton(EMotorPort pLeft, 
			                                            EMotorPort pRight) {
		if (null == sPilot) {
			sPilot = new CPilot(pLeft, pRight, 
					            WHEEL_DIAMETER_DEFAULT, TRACK_WIDTH_DEFAULT);	
		}
		else {
			// A later call keeps the same instance but rebinds the motors, with a new motor
			// transaction, and reinitializes geometry, speed, acceleration and counters.
			sPilot.assignMotors(pLeft, 
					            pRight, 
					            WHEEL_DIAMETER_DEFAULT, 
					            TRACK_WIDTH_DEFAULT);
		}
		return sPilot;
	}

	/**
	 * retrieve/create a singleton for a specified left and right motor 
	 * and overriden default values for wheel diameter and track width
	 */
	public static synchronized CPilot getPilotSingleton(EMotorPort pLeft, 
			                                            EMotorPort pRight,
			                                            float      wheelDiameter, 
		                                                float      trackWidth) {
		if (null == sPilot) {
			sPilot = new CPilot(pLeft, 
					            pRight, 
					            wheelDiameter, 
					            trackWidth);
		}
		else {
			sPilot.assignMotors(pLeft, 
					            pRight, 
					            wheelDiameter, 
					            trackWidth);
		}
		return sPilot;
	}		
	
	/**
	 * initialize a previously initialized Pilot for a new session
	 */
	public static synchronized void initSession() {
		getPilot().initialize();				
	}
	
	private CPilot(EMotorPort pLeft, EMotorPort pRight, 
			       float wheelDiameter, float trackWidth) {
		assignMotors(pLeft, pRight, wheelDiameter, trackWidth);
	}
	
	private final synchronized void assignMotors(EMotorPort pLeft, 
			EMotorPort  pRight,
			float wheelDiameter,
			float trackWidth) {		
		mLeftMotor  = CMotor.getMotor(pLeft);	
		mRightMotor = CMotor.getMotor(pRight);
		mMotorTransaction = new CMotor.XTransaction(mLeftMotor, mRightMotor);

		sRobotAdapter.setMotors(pLeft, pRight);
		
		mInitialWheelDiameter = wheelDiameter;
		mInitialTrackWidth    = trackWidth;
		
		initialize();
	}	
	
	/**
	 * initializes the CPilot for a new session
	 */
	private final synchronized void initialize() {		
		// init pilot values
		setTrackWidth(mInitialTrackWidth);
		setWheelDiameter(mInitialWheelDiameter);
		// Defaults are half the left motor's maximum speed and a tenth of its maximum
		// acceleration; e.g. a maximum speed of 900 gives a target speed of 450.
		mVTargetAbs  = mLeftMotor.getMaxSpeed() * 0.5f;
		mATargetAbs = mLeftMotor.getMaxAcceleration() * 0.1f;
		// reset the tacho counters
		resetCounters();		
	}
	
	/**
	 * update the current motion
	 * e.g. on new target speed or acceleration
	 */
	private void updateMotion() {		
		// Re-issues an unfinished motion so a new target speed or acceleration takes effect at
		// once. A completed motion is left alone.
		if (!mMotorTransaction.motionCompleted()) {
			switch (mCurrentMotionType) {
			case MOTION_TYPE_POSITION:
				startMotionPosition(mCurrentTargetLeft, mCurrentTargetRight, false);
				break;
			case MOTION_TYPE_SPEED: {
				float left  = Math.abs(mCurrentTargetLeft);
				float right = Math.abs(mCurrentTargetRight);
				// Rescales the stored speed pair so the faster wheel runs at mVTargetAbs and the
				// ratio is kept; e.g. targets 100 and 50 with mVTargetAbs 200 give factor 2, so
				// 200 and 100.
				float fact = left > right ? (mVTargetAbs / left)
						: (mVTargetAbs / right);
				left = mCurrentTargetLeft * fact;
				right = mCurrentTargetRight * fact;
				startMotionSpeed(left, right);
				}break;
			default:
				stopMotion(false);
				break;
			}
		}
	}	
	
	/**
	 * start a motion towards a new position
	 * @param left target angle for the left motor
	 * @param right target angle for the right motor
	 * @param useSync true if this position update should use sync pulse
	 */	
	private void startMotionPosition(float left, float right, boolean useSync) {
		mCurrentMotionType = MOTION_TYPE_POSITION;
		mCurrentTargetLeft = left;
		mCurrentTargetRight = right;
		// get current and target distance
		float deltaLeft  = mCurrentTargetLeft - mLeftMotor.getInternalPosition();
		float deltaRight = mCurrentTargetRight - mRightMotor.getInternalPosition();
		// get distance and modifying acceleration value
		float distLeftAbs = Math.abs(deltaLeft);
		float distRightAbs = Math.abs(deltaRight);
		// get direction flags
		float dirLeft  = (deltaLeft  < 0) ? -1.0f : 1.0f;
		float dirRight = (deltaRight < 0) ? -1.0f : 1.0f;		
		// do the math
		float accLeftFact  = (distRightAbs > distLeftAbs) ?
				(distLeftAbs / distRightAbs) : 1.0f;
		// The wheel with the shorter way gets proportionally lower speed and acceleration so both
		// arrive together; e.g. deltas 180 and 360 give 0.5 for left and 1 for right. Equal
		// deltas, including both zero, give 1 for both, so no division by zero happens.
		float accRightFact = (distLeftAbs > distRightAbs) ?
				(distRightAbs / distLeftAbs) : 1.0f;
		// dirLeft and dirRight now hold signed distance ratios, which the branches below compare.
		dirLeft *= accLeftFact;
		dirRight *= accRightFact;
		float speedLeftTarget  = accLeftFact * mVTargetAbs;
		float speedRightTarget = accRightFact * mVTargetAbs;		
		float accLeft  = accLeftFact * mATargetAbs;
		float accRight = accRightFact * mATargetAbs;
		// get the current speed and speed difference
		float speedLeft  = mLeftMotor.getSpeed();
		float speedRight = mRightMotor.getSpeed();
		// initialize
		float speedLeftNew = 0f;
		float speedRightNew = 0f;
		// calculate new speed
		float speedSum  = speedLeft + speedRight;
		float speedDiff = speedLeft - speedRight;
		float diffRatio;
		float sumRatio;
		float bias;
		float biasN_speedSum;
		float biasN_speedDiff;

		// With equal ratios and the same direction, both wheels start at the mean of the current
		// speeds (100 and 60 give 80 each). With opposite directions they start at half the speed
		// difference with opposite signs (100 and 60 give 20 and -20).
		if (accLeftFact == accRightFact) {
			if (dirLeft == dirRight) {
				speedLeftNew  = speedSum * 0.5f;
				speedRightNew = speedLeftNew;
			}
			else {
				speedLeftNew  = speedDiff * 0.5f;
				speedRightNew = -speedLeftNew;
			}
		}
		else if (accLeftFact > accRightFact) {
			// Only the right ratio is below 1 here, so abs(diffRatio) < 1 and neither 1 -
			// diffRatio nor 1 + diffRatio is zero. Both candidate pairs, (bias, bias - speedDiff)
			// and (sumRatio, speedSum - sumRatio), have right = diffRatio * left. The first keeps
			// the current speed difference and the second keeps the current speed sum.
			diffRatio = dirRight / dirLeft;
			bias = speedDiff / (1f - diffRatio);
			biasN_speedDiff = bias - speedDiff;
			float errLeft = speedLeft - 0.0f;
			float nrmLeft = errLeft * errLeft;
			sumRatio = speedSum / (1f + diffRatio);
			biasN_speedSum = speedSum - sumRatio;
			float errRight = speedLeft - sumRatio;
			float nrmRight = errRight * errRight;
			float norm = nrmLeft + nrmRight;
			if (norm == 0.0f) {
				speedLeftNew  = speedLeft;
				speedRightNew = speedRight;
			}
			else {
				// The two weights sum to 1, so the blended start speeds keep the same
				// right-to-left ratio. norm is zero only when speedLeft and sumRatio are both
				// zero, and then the current speeds are kept.
				float nrmRight2 = nrmLeft / norm;
				nrmLeft = nrmRight / norm;
				speedLeftNew  = bias * nrmLeft + sumRatio * nrmRight2;
				speedRightNew = biasN_speedDiff * nrmLeft +
						        biasN_speedSum * nrmRight2;
			}
		}
		else {
			// Mirror of the branch above with the wheels swapped: left = diffRatio * right in both
			// candidate pairs, with abs(diffRatio) < 1.
			diffRatio = dirLeft / dirRight;
			bias = -speedDiff / (1f - diffRatio);
			biasN_speedDiff = bias + speedDiff;
			float errLeft = speedLeft - 0.0f;
			float nrmLeft = errLeft * errLeft;
			sumRatio = speedSum / (1f + diffRatio);
			biasN_speedSum = speedSum - sumRatio;
			float errRight = speedLeft - biasN_speedSum;
			float nrmRight = errRight * errRight;
			float norm = nrmLeft + nrmRight;
			if (norm == 0.0f) {
				speedLeftNew  = speedLeft;
				speedRightNew = speedRight;
			}
			else {
				float nrmRight2 = nrmLeft / norm;
				nrmLeft = nrmRight / norm;
				speedLeftNew  = biasN_speedDiff * nrmLeft +
						        biasN_speedSum * nrmRight2;
				speedRightNew = bias * nrmLeft + 
						        sumRatio * nrmRight2;
			}			
		}
		// calculate syncTresh
		float errLeft  = Math.abs(speedLeft - speedLeftNew);
		float errRight = Math.abs(speedRight - speedRightNew);
		// The threshold is half the larger start-speed change divided by the target acceleration,
		// with a floor of 0.001; e.g. changes of 40 and 10 at acceleration 200 give 0.2, halved to
		// 0.1.
		float syncThold = Math.max(errLeft / mATargetAbs, errRight / mATargetAbs);
		syncThold = Math.max(0.001f, syncThold * 0.5f);
		// start motors
		mMotorTransaction.start();
		mLeftMotor.setTargetAcceleration (mMotorTransaction, accLeft);
		mLeftMotor.setTargetSpeed        (mMotorTransaction, speedLeftTarget);
		mLeftMotor.startRotationPosLimited(mMotorTransaction, deltaLeft, 
				                           speedLeftNew, syncThold);
		mRightMotor.setTargetAcceleration(mMotorTransaction, accRight);
		mRightMotor.setTargetSpeed       (mMotorTransaction, speedRightTarget);
		mRightMotor.startRotationPosLimited(mMotorTransaction, deltaRight, 
				                            speedRightNew, syncThold);
		mMotorTransaction.commit(useSync);
	}	
	
	/**
	 * start a motion towards a new speed
	 * @param left target speed for the left motor
	 * @param right target speed for the right motor
	 */	
	private void startMotionSpeed(float left, float right) {	
		mCurrentMotionType = MOTION_TYPE_SPEED;
		mCurrentTargetLeft = left;
		mCurrentTargetRight = right;
		// get the current speed
		float currLeft = mLeftMotor.getSpeed();
		float currRight = mRightMotor.getSpeed();
		// calculate current to target difference
		float diffLeftAbs = Math.abs(mCurrentTargetLeft - currLeft);
		float diffRightAbs = Math.abs(mCurrentTargetRight - currRight);
		// start motor transaction
		mMotorTransaction.start();

		// Both motors use the full target acceleration only when left needs no speed change and
		// right is standing.
		if (0 == diffLeftAbs && 0 == currRight) {
			// left motor already at target and right motor standing,
			// use the optimum acceleration for both
			mLeftMotor.setTargetAcceleration(mMotorTransaction, mATargetAbs);
			mRightMotor.setTargetAcceleration(mMotorTransaction, mATargetAbs);			
		}
		else {			
			// calculate factors, so both motors
			// reach target at the same time
			float factLeft  = (diffRightAbs > diffLeftAbs) ? 
					(diffLeftAbs  / diffRightAbs) : 1.0f;
			// The motor with the smaller speed change accelerates proportionally slower so both
			// reach their targets together. The strict comparisons avoid dividing by zero when
			// both changes are zero.
			float factRight = (diffLeftAbs > diffRightAbs) ? 
					(diffRightAbs / diffLeftAbs)  : 1.0f;
			// calculate acceleration for each motor
			float accLeft  = mATargetAbs * factLeft;
			float accRight = mATargetAbs * factRight;
			// ensure a minimum acceleration
			if (accLeft < 0.1f) 
				accLeft  = 0.1f;
			// The 0.1 floor stops a motor with no speed change from getting zero acceleration.
			if (accRight < 0.1f) 
				accRight = 0.1f;
			// set new acceleration values
			mLeftMotor.setTargetAcceleration(mMotorTransaction, accLeft);
			mRightMotor.setTargetAcceleration(mMotorTransaction, accRight);			
		}
		// start left
		if (0 == mCurrentTargetLeft) {
			// A zero target stops the motor instead of rotating it; otherwise the direction
			// follows the sign.
			mLeftMotor.stopRotation(mMotorTransaction);
		}
		else {
			mLeftMotor.setTargetSpeed(mMotorTransaction, mCurrentTargetLeft);
			mLeftMotor.startRotationUnlimited(mMotorTransaction, mCurrentTargetLeft >= 0);			
		}
		// start right
		if (0 == mCurrentTargetRight) {
			mRightMotor.stopRotation(mMotorTransaction);
		}
		else {
			mRightMotor.setTargetSpeed(mMotorTransaction, mCurrentTargetRight);
			mRightMotor.startRotationUnlimited(mMotorTransaction, mCurrentTargetRight >= 0);			
		}
		// commit to robot
		mMotorTransaction.commit(false);
	}
	
	/**
	 * stop any current motion by stopping both motors
	 * @param useSync true if this position update should use sync pulse
	 */	
	public synchronized void stopMotion(boolean useSync) {
		mCurrentMotionType = MOTION_TYPE_STOP;
		// get current speed
		float diffLeftAbs  = Math.abs(mLeftMotor.getSpeed());
		float diffRightAbs = Math.abs(mRightMotor.getSpeed());	
		// calculate factors from current speeds
		float factLeft  = (diffRightAbs > diffLeftAbs) ? 
				(diffLeftAbs  / diffRightAbs)  : 1.0f;
		// Deceleration is scaled by the current speeds so both wheels stop together; e.g. speeds
		// 300 and 100 give factors 1 and 1/3, with a floor of 0.1 on the result.
		float factRight = (diffLeftAbs  > diffRightAbs) ?
				(diffRightAbs / diffLeftAbs)  : 1.0f;
		// calculate new acceleration values
		float accLeft  = mATargetAbs * factLeft;
		float accRight = mATargetAbs * factRight;
		// ensure a minimum acceleration
		if (accLeft < 0.1f)
			accLeft  = 0.1f;
		if (accRight < 0.1f)
			accRight = 0.1f;
		// execute transaction
		mMotorTransaction.start();
		mLeftMotor.setTargetAcceleration(mMotorTransaction, accLeft);
		mRightMotor.setTargetAcceleration(mMotorTransaction, accRight);		
		mLeftMotor.stopRotation(mMotorTransaction);
		mRightMotor.stopRotation(mMotorTransaction);
		mMotorTransaction.commit(useSync);
	}
	
	/**
	 * waits until the movement is completed
	 */	
	public void waitUntilCompleted() {
		CMotor.XTransaction transaction;
		synchronized (this) {
			transaction = mMotorTransaction;
		}
		transaction.waitUntilMotionCompleted();
	}
	
	/**
	 * Get the currently used wheel diameter
	 * @return wheel diameter
	 */	
	public float getWheelDiameter() {
		return mWheelDiameter;
	}
	
	/**
	 * Set the wheel diameter for this robot
	 * @param diameter wheel diameter
	 */	
	public synchronized void setWheelDiameter(float diameter) {
		// ensure min value
		mWheelDiameter =
				(diameter < MIN_WHEEL_DIAMETER) ? MIN_WHEEL_DIAMETER : diameter;
		// calculate circumference
		mWheelCircumference = (float) Math.PI * mWheelDiameter;
		// apply for hardware states
		sRobotAdapter.setWheelDiameter(mWheelDiameter);
	}
	
	/**
	 * Get the currently used track width
	 * @return track width
	 */	
	public float getTrackWidth() {
		return mTrackWidth;
	}
	
	/**
	 * Set the track width for this robot
	 * @param width track width
	 */	
	public synchronized void setTrackWidth(float width) {
		// ensure min value
		mTrackWidth =
				(width < MIN_TRACK_WIDTH) ? MIN_TRACK_WIDTH : width;
		// calculate circumference
		mTurnCircumference = (float) (2 * Math.PI) * mTrackWidth;
		// apply for hardware states
		sRobotAdapter.setTrackWidth(mTrackWidth);		
	}	
	
	/**
	 * Get the current robot speed in real time.
	 * @return current speed
	 */
	public float getSpeed() {
		// Mean wheel speed in degrees converted to distance, circumference * (l + r) / 2 / 360;
		// e.g. circumference 17.6 with both wheels at 360 gives 17.6.
		return (mWheelCircumference * (mRightMotor.getSpeed() + 
				                       mLeftMotor.getSpeed()))  / 720;
	}
	
	/**
	 * Get the target move speed for this robot
	 * @return target move speed
	 */	
	public float getTargetSpeed() {
		return (mVTargetAbs * mWheelCircumference) / 360;		
	}	
	
	/**
	 * Set the target move speed for this robot
	 * @param speed scaled wheel speed
	 */
	public synchronized void setTargetSpeed(float speed) {
		// Converts the distance-based speed to wheel degrees; e.g. 10 with circumference 17.6
		// gives about 204.5.
		speed = (speed * 360) / mWheelCircumference;
		// cut target move speed to minimum 20 or maximum
		// 3/4 of the max. speed of the left motor
		float speedMax = 0.75f * mLeftMotor.getMaxSpeed();		
		speed = speed > speedMax ? speedMax
				: (speed < 20 ? 20 : speed);
		mVTargetAbs = speed;
		updateMotion();		
	}
	
	/**
	 * returns the maximum speed of this robot
	 * @return maximum wheel speed
	 */
	public float getMaxSpeed() {
		// Dividing by 480 equals multiplying by 0.75 / 360, which matches the 3/4 cap used by
		// setTargetSpeed and setTargetSpeedToMax.
		return (mWheelCircumference * mLeftMotor.getMaxSpeed()) / 480;		
	}		
	
	/**
	 * sets the target move speed to the maximum:
	 * 3/4 of the absolute max. speed of the left motor will be
	 * used as target move speed
	 */
	public synchronized void setTargetSpeedToMax() {
		mVTargetAbs = mLeftMotor.getMaxSpeed() * 0.75f;
		updateMotion();
	}
	
	/**
	 * Get the target acceleration for this robot
	 * @return target acceleration
	 */	
	public float getTargetAcceleration() {
		return (mATargetAbs * mWheelCircumference) / 360;		
	}	
	
	/**
	 * Set the target acceleration for this robot
	 * @param acceleration acceleration
	 */
	public synchronized void setTargetAcceleration(float acceleration) {
		acceleration = (acceleration * 360) / mWheelCircumference;
		// cut target acceleration to minimum 20 or maximum
		// 3/4 of the max. acceleration of the left motor
		float accMax = 0.75f * mLeftMotor.getMaxAcceleration();
		acceleration = acceleration > accMax ? accMax
				: (acceleration < 20 ? 20 : acceleration);
		mATargetAbs = acceleration;
		updateMotion();
	}		

	/**
	 * returns the maximum acceleration of this robot
	 * @return maximum wheel acceleration
	 */
	public float getMaxAcceleration() {
		// Uses the same 0.75 / 360 factor as getMaxSpeed.
		return (mWheelCircumference * mLeftMotor.getMaxAcceleration()) / 480;		
	}		
	
	/**
	 * sets the target acceleration to the maximum:
	 * 3/4 of the absolute max. acceleration of the left motor will be
	 * used as target acceleration
	 */
	public synchronized void setTargetAccelerationToMax() {
		mATargetAbs = mLeftMotor.getMaxAcceleration() * 0.75f;
		updateMotion();
	}	
	
	/**
	 * Get driven distance in synchronous tacho count unit.
	 * @return tacho count
	 */
	public float getTachoCount() {
		// Average wheel degrees since the last resetCounters, converted to distance.
		return (getTachoCountDegree() * mWheelCircumference) / 360;
	}
	
	/**
	 * Get orientation of robot in synchronous tacho count unit.
	 * @return orientation
	 */
	public float getOrientation() {
		// Positive when the right wheel is ahead of the left since the last reset. moveArc uses
		// the inverse scale, so rotateByAngle(a) changes this value by a.
		return (getTachoDifferenceDegree() * mWheelCircumference) /
		       mTurnCircumference;
	}
	
	/**
	 * Reset tachometer counts to zero.
	 */
	public void resetCounters() {		
		// Both zero positions are taken under the tacho monitor, so readers never see one updated
		// without the other.
		synchronized (mTachoMonitor) {
			mZeroPosLeft = mLeftMotor.getInternalPosition();
			mZeroPosRight = mRightMotor.getInternalPosition();
		}		
	}	
	
	/**
	 * Get driven distance in wheel rotation degrees
	 * @return number of rotated degrees
	 */
	private float getTachoCountDegree() {
		synchronized (mTachoMonitor) {
			float count = mLeftMotor.getInternalPosition() - mZeroPosLeft
					+ mRightMotor.getInternalPosition() - mZeroPosRight;
			return count * 0.5f;
		}
	}
	
	/**
	 * Get difference between wheels
	 * @return Difference in wheel rotation degrees
	 */
	private float getTachoDifferenceDegree() {
		synchronized (mTachoMonitor) {
			return mRightMotor.getInternalPosition() - mZeroPosRight
					- mLeftMotor.getInternalPosition() + mZeroPosLeft;
		}
	}
	
	/**
	 * Move the robot forward. Method does not block.
	 * @param forward true = forward, false = backward
	 */
	public synchronized void moveStraight(boolean forward) {
		float v = forward ? mVTargetAbs : -mVTargetAbs;
		startMotionSpeed(v, v);
	}
	
	/**
	 * Move the robot forward for the specified distance.
	 * @param distance distance in tacho unit
	 * @param b true if this position update should use sync pulse
	 */
	public synchronized void moveStraight(float distance, boolean b) {
		float degree = (distance * 360) / mWheelCircumference;
		// Targets are absolute internal positions; startMotionPosition subtracts the current
		// positions again to get the deltas.
		startMotionPosition(degree + mLeftMotor.getInternalPosition(),
				degree + mRightMotor.getInternalPosition(), b);
	}
	
	/**
	 * Sets a curvature to move along
	 * @param curvature curvature percentage (-100 ... 100)
	 * @param b true = forward, false = backward
	 */
	public synchronized void moveCurvature(float curvature, boolean b) {
		if (100.0f < curvature) {
			curvature = 100.0f;
		}else if( -100 > curvature) {
			curvature = -100;
		}
		// l and r run from -1 to 1 and are never both zero: 0 gives 1 and 1, 50 gives 0 and 1
		// (left stopped), 100 gives -1 and 1 (turn in place), and -50 gives 1 and 0.
		float c = 0.01f * curvature;
		float f = 1.0f - Math.abs(c);
		float l = f - c;
		float r = f + c;
		// Normalizing makes the faster wheel run at mVTargetAbs.
		float abs = Math.max(Math.abs(l), Math.abs(r));
		float v = b ? mVTargetAbs : -mVTargetAbs;
		startMotionSpeed((v * l) / abs, 
				        (v * r) / abs);		
	}
	
	/**
	 * Sets a turning radius to move along
	 * @param radius turning radius in tacho unit
	 * @param b true = forward, false = backward
	 */
	public synchronized void moveRadius(float radius, boolean b) {
		// A zero radius is treated as straight travel, not as turning in place.
		if(0.0f == radius) {
			moveStraight(b);
		}else {
			float radiusAbs = Math.abs(radius);
			float v = b ? mVTargetAbs : -mVTargetAbs;
			float k = 0.5f * mTrackWidth / radiusAbs; 
			// p is the inner-to-outer wheel speed ratio (R - w/2) / (R + w/2); e.g. track 10 and
			// radius 20 give k 0.25 and p 0.6. A radius below half the track width makes p
			// negative and reverses the inner wheel. A positive radius slows the left wheel.
			float p = (1.0f - k) / (1.0f + k);
			if(radius > 0) {
				startMotionSpeed(p * v, v);
			}else {
				startMotionSpeed(v, p * v);	
			}
		}
	}	
	
	/**
	 * Move the robot as an arc for the requested distance.
	 * @param distance distance in tacho unit
	 * @param angle angle in degrees
	 * @param b true if this position update should use sync pulse
	 */
	public synchronized void moveArc(float distance, float angle, boolean b) {
		// The wheels move arc degrees in opposite directions, with left subtracting and right
		// adding, so a positive angle raises getOrientation by that angle.
		float arc = 0.5f * mTurnCircumference / mWheelCircumference * angle;
		distance = (360 * distance) / mWheelCircumference;
		startMotionPosition(distance - arc + mLeftMotor.getInternalPosition(),
				distance + arc + mRightMotor.getInternalPosition(), b);
	}
	
	/**
	 * Rotate the robot for the requested angle.
	 * @param angle angle to turn
	 * @param b true if this position update should use sync pulse
	 */
	public void rotateByAngle(float angle, boolean b) {
		moveArc(0, angle, b);
	}
	
	/**
	 * Rotate robot to provided absolute orientation value
	 * @param pOrientation target orientation
	 * @param b true if this position update should use sync pulse
	 */
	public void rotateToOrientation(float pOrientation, boolean b) {
		// The turn is relative to the orientation read at the time of this call.
		moveArc(0, pOrientation - getOrientation(), b);
	}
	
	/**
	 * Checks whether one of the motors is moving
	 */
	public boolean isMoving() {
		return mLeftMotor.isMoving() || mRightMotor.isMoving();
	}
}
