package org.jallelin.robot.defs;

/**
 * The port and button counts come from enum lengths at class initialization, so adding a constant
 * to ESensorPort, EButtonType or EMotorPort changes them. Each _F value is its double counterpart
 * cast to float and carries float rounding. For reference, SQRT05 is about 0.7071 and
 * ONEHALF_MINUS_ONEHALF_SQRT05 about 0.1464.
 */
public class D {

	/** Anzahl der Sensoranschluesse */
	public final static int SENSOR_PORT_NUMBER = ESensorPort.values().length;
	/** Anzahl der Taster */
	public final static int BUTTON_NUMBER = EButtonType.values().length;
	/** Gesamtzahl der Sensoren: Sensoranschluesse und Taster */
	public final static int TOTAL_SENSOR_NUMBER = SENSOR_PORT_NUMBER + BUTTON_NUMBER;
	/** Anzahl der Motoranschluesse */
	public final static int MOTOR_PORT_NUMBER = EMotorPort.values().length;
	/** 2pi */
	public final static double TWO_PI = 2.0 * Math.PI;
	/** Umrechnungsfaktor vom Winkelmaß Radian in Degree */
	public final static double RAD_TO_DEGREE = 180.0 / Math.PI;
	/** Umrechnungsfaktor vom Winkelmaß Degree in Radian */
	public final static double DEGREE_TO_RAD = Math.PI / 180.0;
	/** pi */
	public final static float PI_F = (float) Math.PI;
	/** 2pi */
	public final static float TWO_PI_F = (float) TWO_PI;
	/** Umrechnungsfaktor vom Winkelmaß Radian in Degree */
	public final static float RAD_TO_DEGREE_F = (float) RAD_TO_DEGREE;
	/** Umrechnungsfaktor vom Winkelmaß Degree in Radian */
	public final static float DEGREE_TO_RAD_F = (float) DEGREE_TO_RAD;
	/** Quadratwurzel aus 2 */
	public final static double SQRT2 = Math.sqrt(2.0);
	/** Quadratwurzel aus 2 halbiert */
	public final static double SQRT05 = 0.5 * SQRT2;
	/** 1 + Quadratwurzel aus 2 */
	public final static double ONE_PLUS_SQRT2 = 1.0 + SQRT2;
	/** 1 + die halbierte Quadratwurzel aus 2 */
	public final static double ONE_PLUS_SQRT05 = 1.0 + SQRT05;
	/** 0,5 * (1 - die halbierte Quadratwurzel aus 2) */
	public final static double ONEHALF_MINUS_ONEHALF_SQRT05 = 0.5 * (1.0 - SQRT05);
	/** Quadratwurzel aus 2 */
	public final static float SQRT2_F = (float) SQRT2;
	/** die halbierte Quadratwurzel aus 2 */
	public final static float SQRT05_F = (float) SQRT05;
	/** 1 + Quadratwurzel aus 2 */
	public final static float ONE_PLUS_SQRT2_F = (float) ONE_PLUS_SQRT2;
	/** 1 + die halbierte Quadratwurzel aus 2 */
	public final static float ONE_PLUS_SQRT05_F = (float) ONE_PLUS_SQRT05;
	/** 0,5 * (1 - die halbierte Quadratwurzel aus 2) */
	public final static float ONEHALF_MINUS_ONEHALF_SQRT05_F = (float) ONEHALF_MINUS_ONEHALF_SQRT05;

}
