/*
 * Serves both as the base class for the concrete sensor and button adapters and as their factory,
 * which picks a subclass from the requested sensor type. One shared instance of the base class
 * itself stands for an invalid or unsupported sensor: port -1, type INVALID_SENSOR, value -1, no
 * light. Subclasses set port, type and prolongation factor in their constructors and override
 * getValue, plus the light methods where supported.
 */
package org.jallelin.robot.nxt;

import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.ISensorAdapter;

public class ASensor implements ISensorAdapter {

	private static final ASensor sInvalidAdapter = new ASensor();
	
	/**
	 * Each call builds a new adapter for a supported type, while every unsupported type gets the
	 * one shared invalid instance.
	 */
	static ISensorAdapter getSensorAdapter(final ESensorPort sensorPort, final ESensorType sensorType) {
		ISensorAdapter adapter = null;
		
		// What type of sensor is to be mounted to the port ?
		switch (sensorType) {
		case TOUCH_SENSOR:
			adapter = new ATouchSensor(sensorPort);
			break;
		case SOUND_SENSOR:
			adapter = new ASoundSensor(sensorPort);
			break;
		case LIGHT_SENSOR:
			adapter = new ALightSensor(sensorPort);
			break;
		case ULTRASONIC_SENSOR:
			adapter = new AUltrasonicSensor(sensorPort);
			break;
		default: // invalid or unsupported sensor type
			adapter = sInvalidAdapter;
			break;
		}
		
		return adapter;
	}
	
	static ISensorAdapter getButtonAdapter(final EButtonType buttonType) {
		return new AButton(buttonType);
	}
	
	static ISensorAdapter getInvalidAdapter() {
		return sInvalidAdapter;
	}
	
	protected int mPortID;
	protected ESensorType mType;
	
	// some sensors (e.g. ultrasonic) are slow to update - deal with it by prolonging the update period.
	protected int mUpdatePeriodProlongationFactor;
	
	protected ASensor() {
		mPortID = -1;
		mType = ESensorType.INVALID_SENSOR;
		// A factor of 1 keeps the normal update period.
		mUpdatePeriodProlongationFactor = 1;
	}
	
	@Override
	public final int getPortID() {
		return mPortID;
	}
	
	@Override
	public final ESensorType getType() {
		return mType;
	}
	
	@Override
	public final int getUpdatePeriodProlongationFactor() {
		return mUpdatePeriodProlongationFactor;
	}

	@Override
	public void prepareSensorUpdates() {
		/* empty */
	}

	@Override
	public float getValue() {
		return -1f;
	}

	@Override
	public boolean hasLight() {
		return false;
	}

	@Override
	public void lightOn() {
		/* empty */
	}

	@Override
	public void lightOff() {
		/* empty */
	}
}
