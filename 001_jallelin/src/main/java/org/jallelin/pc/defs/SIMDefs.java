package org.jallelin.pc.defs;

public class SIMDefs {
	public final static String KEY_RMI_SIMULATION = "org.jallelin.rmi.simulation";			// Boolean
	public final static String KEY_RMI_PORT = "org.jallelin.rmi.port";						// String: Number of the RMI port
	/**
	 * Example: "org.jallelin.rmi.port" becomes "ORG_JALLELIN_RMI_PORT".
	 */
	public final static String KEY_RMI_PORT_ENV = KEY_RMI_PORT.toUpperCase().replace('.','_');		// Environment variable name of the RMI port key
	
	public final static String KEY_SIM_UUID = "org.jallelin.sim.uuid";
	public final static String KEY_SIM_MODE = "org.jallelin.sim.mode";	
	public final static String KEY_SIM_SESSION_ID = "org.jallelin.sim.session.id";

}
