package org.jallelin.robot.defs;

/**
 * This enumeration lists the simulation modes.
 *
 */
public enum ESimulationMode {
	NORMAL,
	TEST,
	DEMO,
	HIDDEN
}
