/*
 * Keeps one static adapter factory; init sets it once, and get returns it, or null before init.
 */
package org.jallelin.robot.adapter;

import org.jallelin.robot.defs.IAdapterFactory;

public class XAdapterFactoryHandle
{
  private static IAdapterFactory sFactory = null;
  
  public static void init(IAdapterFactory factory)
  {
    // Once a non-null factory is stored, later init calls leave it unchanged.
    if (null == sFactory)
    {
      sFactory = factory;
    }
  }

  public static IAdapterFactory get()
  {
    return sFactory;
  }
}
