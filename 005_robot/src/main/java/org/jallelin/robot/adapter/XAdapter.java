/*
 * Fetches the NXT adapter factory once at class load and hands it out; if fetching throws,
 * getFactory always returns null.
 */
package org.jallelin.robot.adapter;

import org.jallelin.robot.defs.IAdapterFactory;
import org.jallelin.robot.nxt.NXTAdapter;

public class XAdapter {

  private static final IAdapterFactory sFactory;

  static {
    IAdapterFactory af = null;
    try {
      af = NXTAdapter.getAdapterFactory();
    } catch (Exception e) {
    }
    sFactory = af;
  }

  public static IAdapterFactory getFactory() {
    return sFactory;
  }

}
