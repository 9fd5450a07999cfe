package org.jallelin.robot.defs;

/**
 * This class contains constants shared across the layers.
 *
 */
public class D {

	/* Hardware */
	public static final int SENSOR_PORT_NUMBER;
	public static final int BUTTON_NUMBER;
	public static final int TOTAL_SENSOR_NUMBER;

	public static final int MOTOR_PORT_NUMBER;

	/* Mathematical Constants */
	public static final double TWO_PI;
	public static final double RAD_TO_DEGREE;
	public static final double DEGREE_TO_RAD;
	public static final float PI_F;
	public static final float TWO_PI_F;
	public static final float RAD_TO_DEGREE_F;
	public static final float DEGREE_TO_RAD_F;

	/* Square root related constants */
	public static final double SQRT2;
	public static final double SQRT05;
	public static final double ONE_PLUS_SQRT2;
	public static final double ONE_PLUS_SQRT05;
	public static final double ONEHALF_MINUS_ONEHALF_SQRT05;
	public static final float SQRT2_F;
	public static final float SQRT05_F;
	public static final float ONE_PLUS_SQRT2_F;
	public static final float ONE_PLUS_SQRT05_F;
	public static final float ONEHALF_MINUS_ONEHALF_SQRT05_F;

	/* Property key of the session data reader */
	public static final String SESSION_DATA_READER_KEY = "Session data reader";

	static {
		// These counts follow the enum lengths. With four ports and four buttons,
		// TOTAL_SENSOR_NUMBER is 8.
		SENSOR_PORT_NUMBER = ESensorPort.values().length;
		BUTTON_NUMBER = EButtonType.values().length;
		TOTAL_SENSOR_NUMBER = SENSOR_PORT_NUMBER + BUTTON_NUMBER;

		MOTOR_PORT_NUMBER = EMotorPort.values().length;

		// Each derived constant reads one assigned above it, so this order must be kept.
		TWO_PI = 2.0 * Math.PI;
		RAD_TO_DEGREE = 180.0 / Math.PI;
		DEGREE_TO_RAD = Math.PI / 180.0;
		// The float constants are cast from the double results, not computed in float arithmetic.
		PI_F = (float)Math.PI;
		TWO_PI_F = (float)TWO_PI;
		RAD_TO_DEGREE_F = (float)RAD_TO_DEGREE;
		DEGREE_TO_RAD_F = (float)DEGREE_TO_RAD;

		SQRT2 = Math.sqrt(2.0);
		// This is sqrt(0.5), computed as 0.5 * sqrt(2), about 0.7071.
		SQRT05 = 0.5 * SQRT2;
		ONE_PLUS_SQRT2 = 1.0 + SQRT2;
		ONE_PLUS_SQRT05 = 1.0 + SQRT05;
		// 0.5 * (1 - 0.7071) gives about 0.1464.
		ONEHALF_MINUS_ONEHALF_SQRT05 = 0.5 * (1.0 - SQRT05);
		SQRT2_F = (float)SQRT2;
		SQRT05_F = (float)SQRT05;
		ONE_PLUS_SQRT2_F = (float)ONE_PLUS_SQRT2;
		ONE_PLUS_SQRT05_F = (float)ONE_PLUS_SQRT05;
		ONEHALF_MINUS_ONEHALF_SQRT05_F = (float)ONEHALF_MINUS_ONEHALF_SQRT05;
	}

}
