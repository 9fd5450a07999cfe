package org.jallelin.robot.adapter;

import org.jallelin.robot.compile.CS;
import org.jallelin.robot.core.CSessionManager;
import org.jallelin.robot.defs.ESimulationMode;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.ev3.EV3Adapter;
import org.jallelin.robot.nxt.NXTAdapter;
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
	 * The mode is passed on to SIMAdapter, and its result is returned unchanged. A brick build
	 * (CS.NXT or CS.EV3) has no simulator and returns the mode as given.
	 */
	public static synchronized ESimulationMode setSimulationMode (ESimulationMode mode)
	{
		if (CS.NXT || CS.EV3)
		{
			return mode;
		}
		return SIMAdapter.setSimulationMode (mode);
	}
	
	public static synchronized void initFactory ()
	{
		// Only the first call creates the factory; later calls leave it as it is. The CS flags are
		// constants, so a brick build's bytecode keeps only its own branch.
		if (null == sFactory)
		{
			if (CS.NXT)
			{
				sFactory = NXTAdapter.getAdapterFactory ();
				CSessionManager.initSession ();
				CSessionManager.startSession ();
			}
			else if (CS.EV3)
			{
				sFactory = EV3Adapter.getAdapterFactory ();
				CSessionManager.initSession ();
				CSessionManager.startSession ();
			}
			else
			{
    	    SIMAdapter simAdapter = SIMAdapter.getSIMAdapter ();
    	    sFactory = simAdapter;
    	    simAdapter.initialize ();
			}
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
