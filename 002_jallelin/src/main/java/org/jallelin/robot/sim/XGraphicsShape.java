/*
 * Paints one shape, filling it first and outlining it second, so the outline stays on top when
 * both are enabled. By default it only outlines. A null shape paints nothing, and the setters
 * synchronize with painting, so a paint sees consistent flags.
 */
package org.jallelin.robot.sim;

import java.awt.Graphics2D;
import java.awt.Shape;

public class XGraphicsShape extends BGraphicsElement {

	private Shape mShape = null;

	boolean mDraw = true;
	boolean mFill = false;

	// ===========================================================================
	// public constructors

	public XGraphicsShape(Shape s) {
		mShape = s;
	}

	// ===========================================================================

	public synchronized void setDraw(boolean draw) {
		mDraw = draw;
	}

	public synchronized void setFill(boolean fill) {
		mFill = fill;
	}

	public synchronized void setShape(Shape shape) {
		mShape = shape;
	}

	// ===========================================================================

	@Override
	protected synchronized void paintInLocalContext(Graphics2D g2) {

		if (null != mShape) {
			if (mFill) {
				g2.fill(mShape);
			}

			if (mDraw) {
				g2.draw(mShape);
			}
		}
	}
}
