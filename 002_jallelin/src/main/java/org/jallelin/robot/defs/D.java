package org.jallelin.robot.defs;

/**
 * This class contains constants shared across the layers.
 *
 * The port and button counts come from enum lengths at class initialization, so adding a constant
 * to ESensorPort, EButtonType or EMotorPort changes them. Each _F value is its double counterpart
 * cast to float and carries float rounding. For reference, SQRT05 is about 0.7071 and
 * ONEHALF_MINUS_ONEHALF_SQRT05 about 0.1464.
 */
public class D {

	/* Hardware */
	/** Anzahl der Sensoranschluesse */
	public static final int SENSOR_PORT_NUMBER;
	/** Anzahl der Taster */
	public static final int BUTTON_NUMBER;
	/** Gesamtzahl der Sensoren: Sensoranschluesse und Taster */
	public static final int TOTAL_SENSOR_NUMBER;

	/** Anzahl der Motoranschluesse */
	public static final int MOTOR_PORT_NUMBER;

	/* Mathematical Constants */
	/** 2pi */
	public static final double TWO_PI;
	/** Umrechnungsfaktor vom Winkelmaß Radian in Degree */
	public static final double RAD_TO_DEGREE;
	/** Umrechnungsfaktor vom Winkelmaß Degree in Radian */
	public static final double DEGREE_TO_RAD;
	/** pi */
	public static final float PI_F;
	/** 2pi */
	public static final float TWO_PI_F;
	/** Umrechnungsfaktor vom Winkelmaß Radian in Degree */
	public static final float RAD_TO_DEGREE_F;
	/** Umrechnungsfaktor vom Winkelmaß Degree in Radian */
	public static final float DEGREE_TO_RAD_F;

	/* Square root related constants */
	/** Quadratwurzel aus 2 */
	public static final double SQRT2;
	/** Quadratwurzel aus 2 halbiert */
	public static final double SQRT05;
	/** 1 + Quadratwurzel aus 2 */
	public static final double ONE_PLUS_SQRT2;
	/** 1 + die halbierte Quadratwurzel aus 2 */
	public static final double ONE_PLUS_SQRT05;
	/** 0,5 * (1 - die halbierte Quadratwurzel aus 2) */
	public static final double ONEHALF_MINUS_ONEHALF_SQRT05;
	/** Quadratwurzel aus 2 */
	public static final float SQRT2_F;
	/** die halbierte Quadratwurzel aus 2 */
	public static final float SQRT05_F;
	/** 1 + Quadratwurzel aus 2 */
	public static final float ONE_PLUS_SQRT2_F;
	/** 1 + die halbierte Quadratwurzel aus 2 */
	public static final float ONE_PLUS_SQRT05_F;
	/** 0,5 * (1 - die halbierte Quadratwurzel aus 2) */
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
