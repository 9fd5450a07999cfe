package org.jallelin.pc.swing;

import java.awt.Rectangle;

/**
 * Usage example:
 * 
 * XClipArea clipArea = new XClipArea();
 * clipArea.add(rect);
 * clipArea.add(rect2);
 * ...
 * g.setClip(clipArea.get());
 * 
 * ensures a clip area that is large enough to
 *  include the given rectangles as long as
 *  the rectangles do not change during clipArea usage
 * 
 */
public class XClipArea {
	
	private Rectangle mRect = null;
	
	public XClipArea() {
		
	}

	/**
	 * Returns null until a rectangle has been added or set, or after clear().
	 */
	public Rectangle get() {
		return mRect;
	}
	
	public boolean isEmpty() {
		return null == mRect;
	}

	public void clear() {
		mRect = null;
	}
	
	public void set(int x, int y, int w, int h) {
		mRect = new Rectangle( x, y, w, h );
	}

	public void set(Rectangle rect) {
		mRect = rect;
	}
	
	public void add(int x, int y, int w, int h) {
		add(new Rectangle(x,y,w,h));
	}
	
	public void add(Rectangle rect) {
		// The first rectangle is kept by reference, so changing it afterwards changes the clip
		// area. Union returns a new Rectangle, so later rectangles are not kept.
		mRect = (null == mRect) ? rect : mRect.union(rect);
	}
}
