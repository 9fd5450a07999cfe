/*
 * Base sensor adapter and sensor factory: getSensorAdapter builds a new hardware-backed subclass
 * on each call, and getButtonAdapter builds an AButton. Subclass constructors overwrite the port
 * ID, type and update-period factor that the base constructor sets as defaults. A plain ASensor
 * instance serves as the shared invalid adapter, with port -1, type INVALID_SENSOR and value -1.
 */
package org.jallelin.robot.ev3;

import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ESensorPort;
import org.jallelin.robot.defs.ESensorType;
import org.jallelin.robot.defs.ISensorAdapter;

public class ASensor implements ISensorAdapter {
	
	private final static ASensor sInvalidAdapter = new ASensor();

	static ISensorAdapter getSensorAdapter(final ESensorPort sensorPort, final ESensorType sensorType) {
		switch (sensorType) {
			case TOUCH_SENSOR:
				return new ATouchSensor(sensorPort);
			
			case SOUND_SENSOR:
				return new ASoundSensor(sensorPort);
				
			case LIGHT_SENSOR:
				return new ALightSensor(sensorPort);
					
			case ULTRASONIC_SENSOR:
				return new AUltrasonicSensor(sensorPort);
		}
		// Any type without a case here, such as INVALID_SENSOR, falls through to the shared
		// invalid adapter instead of opening a port.
		return sInvalidAdapter;
	}
	
	static ISensorAdapter getButtonAdapter(final EButtonType btnType) {
			return new AButton(btnType);
	}
	
	static ISensorAdapter getInvalidAdapter() {
		return sInvalidAdapter;
	}
	
	protected int mPortID;
	protected ESensorType mType;
	protected int mUpdatePeriodProlongationFactor;
	
	protected ASensor() {
		mPortID = -1;
		mType = ESensorType.INVALID_SENSOR;
		mUpdatePeriodProlongationFactor = 1;
	}

	@Override
	final
	public int getPortID() {
		return mPortID;
	}
	
	@Override
	final
	public ESensorType getType() {
		return mType;
	}

	@Override
	final
	public int getUpdatePeriodProlongationFactor() {
		return mUpdatePeriodProlongationFactor;
	}

	@Override
	public float getValue() {
		return -1.0f;
	}

	@Override
	public boolean hasLight() {
		return false;
	}
	
	@Override
	public void prepareSensorUpdates() {
	}

	@Override
	public void lightOn() {
	}

	@Override
	public void lightOff() {
	}
}
