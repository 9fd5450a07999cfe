package org.jallelin.robot.adapter;

import org.jallelin.robot.defs.ESimulationMode;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.sim.SIMAdapter;

//************************************************************************************
/**
 *	Manager and interface to robot adapters.
 *	Initialization of the adapter factory and setting of the simulation mode.
 */
//************************************************************************************
public class XAdapter
{
	private static volatile IAdapterFactory  sFactory = null;

	/**
	 * The mode is passed on to SIMAdapter, and its result is returned unchanged.
	 */
	public static synchronized ESimulationMode setSimulationMode (ESimulationMode mode)
	{
		return SIMAdapter.setSimulationMode (mode);
	}
	
	public static synchronized void initFactory ()
	{
		// Only the first call creates the factory; later calls leave it as it is.
		if (null == sFactory)
		{
    	    SIMAdapter simAdapter = SIMAdapter.getSIMAdapter ();
    	    sFactory = simAdapter;
    	    simAdapter.initialize ();
		}
	}
	
	public static IAdapterFactory getFactory ()
	{
		// Any use before initFactory() fails here. This includes static initializers of classes
		// that fetch the factory.
		if (null == sFactory)
		{
			throw new IllegalStateException ("XAdapter.getFactory(): Method must not be called before adapter factory has been explicitly initilized by method initFactory().");
		}

		return sFactory;
	}
}
