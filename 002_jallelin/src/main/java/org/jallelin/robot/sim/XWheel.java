package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Rectangle2D;

import org.jallelin.robot.defs.EMotorPort;

public class XWheel extends BModelElement
{
	// + Attributes ===============================================================================================================

	/**
	 * Port of the motor the wheel is connected to.
	 */
	private EMotorPort mPort;

	/**
	 * Coordinates the behavior of the mapping of motor movement to wheel state.
	 */
	private XMotor.MotorSet mMotorSet;

	private final XGraphicsShape mGraphicsWheel;

	// + Constructor ==============================================================================================================

	/**
	 * Constructor
	 */
	XWheel(XRobot robot, EMotorPort port, XMotor.MotorSet motorSet)
	{
		super(robot.getSession());
		mPort = port;
		mMotorSet = motorSet;
		mGraphicsWheel = new XGraphicsShape(new Rectangle2D.Float(-2.4f, -1.1f, 4.8f, 2.2f));
		mGraphicsWheel.setPaint(Color.darkGray);
		mGraphicsWheel.setDraw(false);
		mGraphicsWheel.setFill(true);
		mGraphicsRep.add(mGraphicsWheel);
	}

	// + Model logic ==============================================================================================================

	/**
	 * Assigns a new port to the wheel.
	 * @param port motor port
	 */
	void setPort(EMotorPort port)
	{
		mPort = port;
	}

	@Override
	public void updateGraphics()
	{
		// Rotation data shared by the motor set. The wheel picks its own values by port.
		XMotor.RotationData rotationData = mMotorSet.getGraphicsData();
		float velocity = (float)rotationData.getRotSpeed(mPort);
		float angle = (float)restrictedAngle(rotationData.getRotAngle(mPort));
		// Faster wheels get less contrast. Velocity 0 gives 0.2 (brightness 0.1 to 0.5), and
		// velocity 10 gives 20/200 = 0.1 (0.2 to 0.4).
		float brightnessRange = 20f / (100f + velocity * velocity);
		// A cyclic gradient that repeats every 4.8 along x. An angle of 2*PI shifts it by 9.6,
		// exactly two cycles, so wrapping the angle causes no jump.
		GradientPaint paint = new GradientPaint
		(
			4.8f * angle / (float) Math.PI, 0.0f, Color.getHSBColor(0.0f, 0.0f, 0.3f - brightnessRange),
			4.8f * angle / (float) Math.PI + 2.4f, 0.0f, Color.getHSBColor(0.0f, 0.0f, 0.3f + brightnessRange),
			true
		);
		mGraphicsWheel.setPaint(paint);
	}

	// + Abstract methods implementation ==========================================================================================

	@Override
	public void manageVisitor(BModelVisitor visitor)
	{
		visitor.visitWheel(this);
	}

	// + Auxiliary methods ========================================================================================================

	/**
	 * Calculates an angle limited to the range 0..2*PI via the formula:<br>
	 * <code>angle - 2 * PI * floor(angle / (2*PI))</code><br>
	 * So the return value is greater than (resp. equal) 0 and smaller than
	 * (resp. equal) 2*PI.
	 * @param angle angle to create identity class for
	 * @return angle an angle between 0 and 2*PI, which produces the same world view as the angle value given as parameter
	 */
	private double restrictedAngle(double angle)
	{
		// Values already in [0, 2*PI) are returned unchanged. For example, -1 becomes -1 + 2*PI,
		// about 5.28.
		if (angle >= 2d * Math.PI || (angle < 0))
		{
			angle = angle - 2d * Math.PI * (Math.floor(angle / (2d * Math.PI)));
		}
		return angle;
	}
}
