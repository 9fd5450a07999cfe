package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.jallelin.robot.defs.ESensorType;

/**
 * Touch sensor whose value is 1 while touched and 0 otherwise.
 */
public class XTouchSensor extends BSensor
{
	// + Attributes ===========================================================================================================

	private volatile int mValue= 0;
	private XGraphicsShape mGraphicsSensor;

	// + Constructors / initialization ========================================================================================

	/**
	 * Instantiates a new touch sensor. Not to be called directly, use {@link XRobot#addSensor}.
	 * @param robot the model robot the sensor belongs to.
	 * @param direction direction of this sensor at the robot
	 */
	XTouchSensor(XRobot robot, ESensorDirection direction)
	{
		super(robot, direction);
		buildGraphics();
	}

	private void buildGraphics()
	{
		// A thin bar 0.6 wide and 8.4 high, centered on the sensor origin.
		mGraphicsSensor = new XGraphicsShape(new Rectangle2D.Float(-0.3f, -4.2f, 0.6f, 8.4f));
		mGraphicsSensor.setPaint(Color.darkGray);
		mGraphicsSensor.setDraw(false);
		mGraphicsSensor.setFill(true);
		mGraphicsRep.add(mGraphicsSensor);
	}

	@Override
	public void updateGraphics()
	{
		// Drawn only when the sensor is referenced. The color then shows the touch state.
		mGraphicsSensor.setFill(isReferenced());
		if (0 == mValue)
		{
			mGraphicsSensor.setPaint(Color.darkGray);
		}
		else
		{
			mGraphicsSensor.setPaint(Color.red);
		}
	}

	/**
	 * Returns the sensor type from the definitions
	 * @return sensor type
	 */
	@Override
	public ESensorType getType()
	{
		return ESensorType.TOUCH_SENSOR;
	}

	/**
	 * Returns the current value of the sensor. It may be queried at any time.<br>
	 * The value is 1 if the sensor is touched, otherwise 0.
	 * @return the sensor value
	 */
	@Override
	public float getValue(XSensorRef sensorRef)
	{
		return mValue;
	}

	/**
	 * Sets value of touch sensor with new state.
	 * @param value new state (1 if the sensor is touched, otherwise 0); other values are ignored
	 */
	protected void setValue(int value)
	{
		// Any value other than 0 or 1 leaves the previous state unchanged.
		if (0 == value || 1 == value)
		{
			mValue = value;
		}
	}

	@Override
	public void manageVisitor(BModelVisitor visitor)
	{
		visitor.visitTouchSensor(this);
	}

	/**
	 * Resets the value so a new session starts untouched.
	 */
	@Override
	public void initSession()
	{
		// Touch sensor: Specific data
		mValue = 0;
	}
}
