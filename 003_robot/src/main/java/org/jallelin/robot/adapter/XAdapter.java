/*
 * Keeps one shared adapter factory for the process. initFactory must run first: it picks the
 * factory from the compile-time platform flags, then calls initSession and startSession. Until
 * then getFactory throws.
 */
package org.jallelin.robot.adapter;

import org.jallelin.robot.compile.CS;
import org.jallelin.robot.core.CSessionManager;
import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.nxt.NXTAdapter;

public class XAdapter {

	private static volatile IAdapterFactory sFactory = null;
	
	public static synchronized void initFactory() {
		if(null==sFactory) {
			if(CS.NXT) {
				sFactory = NXTAdapter.getAdapterFactory();
			}
			CSessionManager.initSession();
			CSessionManager.startSession();
		}
	}
	
	public static IAdapterFactory getFactory() {
		if(null==sFactory) {
			throw new IllegalStateException("XAdapter.getFactory(): Method must not be called before adapter factory has been explicitly initilized by method initFactory().");
		}
		return sFactory;
	}
}
