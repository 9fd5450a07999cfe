/*
 * Keeps one optional accumulated rectangle: null means empty, set replaces it, and add grows it to
 * the bounding union of every rectangle added since the last clear or set.
 */
package org.jallelin.robot.swing;

import java.awt.Rectangle;

/*****************************************************************************/

/*  C L A S S   X C L I P A R E A  */

/** Not thread-safe. */

public class XClipArea
{
	private Rectangle mRect = null;

	public Rectangle get()
	{
		return mRect;
	}

	public boolean isEmpty()
	{
		return null == mRect;
	}

	public void clear()
	{
		mRect = null;
	}

	public void set(int x, int y,
	                int w, int h)
	{
		mRect = new Rectangle(x, y, w, h);
	}

	public void set(Rectangle r)
	{
		mRect = r;
	}

	public void add(int x, int y,
	                int w, int h)
	{
		add(new Rectangle(x, y, w, h));
	}

	public void add(Rectangle r)
	{
		// The first add after clear keeps r itself. Later adds take the union, e.g. (0,0,10,10)
		// with (20,5,5,5) gives (0,0,25,10).
		mRect = (null == mRect ? r : mRect.union(r));
	}
}

/*****************************************************************************/
/*****************************************************************************/
