package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.jallelin.robot.defs.ESensorType;

public class XUltrasonicSensor extends BSensor
{
	/**
	 * The detection area is a strip 250 long along the sensor's x axis and 8 wide, centered on
	 * that axis.
	 */
	private static final float DETECTION_DISTANCE = 250.0f;
	private static final float DETECTION_WIDTH = 8.0f;

	/**
	 * Determines ultrasonic perception area.
	 * Note: Away from sensor's perception {@link #getValue(XSensorRef)} returns 250.
	 */
	private static final Area DETECTION_AREA = new Area(new Rectangle2D.Float(0, -DETECTION_WIDTH / 2f, DETECTION_DISTANCE, DETECTION_WIDTH));
	/**
	 * A negative start time makes the first getValue measure immediately.
	 */
	private double mLastUpdateTime = -1f;
	private float mValue = 0f;
	private float mCenterX = 0f;
	private float mCenterY = 0f;
	private Area mDetectionArea = DETECTION_AREA;
	private XGraphicsShape mGraphicsTriangle;

	// + Constructors / initialization ========================================================================================

	/**
	 * Instantiates a new ultrasonic sensor.<br>
	 * Not to be called directly, use {@link org.jallelin.robot.sim.XRobot#addSensor}.
	 * <p/>
	 */
	XUltrasonicSensor(XRobot robot, ESensorDirection direction)
	{
		super(robot, direction);
		buildGraphics();
	}

	private void buildGraphics()
	{
		Path2D.Float path = new Path2D.Float();
		path.moveTo(0.0f, -2.5f);
		path.lineTo(0.0f,  2.5f);
		path.lineTo(1.0f,  0.0f);
		path.closePath();

		mGraphicsTriangle = new XGraphicsShape(path);
		mGraphicsTriangle.setDraw(false);
		mGraphicsTriangle.setPaint(new Color(51, 102, 153));

		updateGraphics();
		mGraphicsRep.add(mGraphicsTriangle);
	}

	@Override
	public void updateGraphics()
	{
		mGraphicsTriangle.setFill(isReferenced());
	}

	/**
	 * Returns the sensor type.
	 *
	 * @return sensor type
	 */
	@Override
	public ESensorType getType()
	{
		return ESensorType.ULTRASONIC_SENSOR;
	}

	/**
	 * Returns the current distance to the closest object in front
	 * of sensor.
	 *
	 * @param sensorRef information about sensor's connector to the brick
	 * @return distance value
	 */
	@Override
	public synchronized float getValue(XSensorRef sensorRef)
	{
		/**
		 * Don't detect too often.
		 */
		double updateTime = 1e-9 * mSession.nanoTimeRobot();
		// Measures at most once per 6 ms of robot time. Calls in between return the cached value.
		if (updateTime - mLastUpdateTime > 0.006) // 0.006s = 6ms
		{
			// Uses the area and center from the last setTransform. Before any setTransform, the
			// untransformed area at the origin is used.
			float distance = getDistance(mDetectionArea, mCenterX, mCenterY, null);

			// A negative distance or one beyond the strip is reported as 250.
			if ((distance < 0) || (distance > DETECTION_DISTANCE))
			{
				distance = DETECTION_DISTANCE;
			}
			mValue = distance;
			mLastUpdateTime = updateTime;
		}
		return mValue;
	}

	// + Model updating =================================================================================================

	/**
	 * This is called whenever the transformation of the attached robot
	 * changes.
	 * <p/>
	 *
	 * @param centerX center of the sensor in world coordinates
	 * @param centerY center of the sensor in world coordinates
	 * @param angle   current absolute angle of the sensor
	 */
	@Override
	public synchronized void setTransform(float centerX, float centerY, float angle)
	{
		mCenterX = centerX;
		mCenterY = centerY;
		// The rotation is applied to the area first and the translation after, so the strip turns
		// about the sensor center.
		AffineTransform at = AffineTransform.getTranslateInstance(centerX, centerY);
		at.rotate(angle);
		// A new Area is built each time. Being synchronized with getValue keeps the area and
		// center consistent.
		mDetectionArea = DETECTION_AREA.createTransformedArea(at);
		mGraphicsRep.setTransform(centerX, centerY, angle);
	}

	@Override
	public int getUpdatePeriodProlongationFactor()
	{
		return 10;
	}

	@Override
	public void manageVisitor(BModelVisitor visitor)
	{
		visitor.visitUltrasonicSensor(this);
	}

	@Override
	public void initSession()
	{
		// Ultrasonic sensor: Specific data
		mLastUpdateTime = -1f;
		// Together with the time reset, the first getValue of a session measures again.
		mValue = 0f;
	}
}
