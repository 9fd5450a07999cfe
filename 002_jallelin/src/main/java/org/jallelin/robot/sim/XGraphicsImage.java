/*
 * Draws an optional image centred on the local origin by shifting it half its size left and up. A
 * null image draws nothing. Odd sizes round toward zero; for example, width 5 starts at x = -2.
 */
package org.jallelin.robot.sim;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class XGraphicsImage extends BGraphicsElement {

	private BufferedImage mImage;

	// ===========================================================================
	// public constructors

	public XGraphicsImage(BufferedImage img) {
		mImage = img;
	}

	// ===========================================================================

	@Override
	protected synchronized void paintInLocalContext(Graphics2D g2) {

		if (null != mImage) {
			g2.drawImage(mImage, -mImage.getWidth() / 2, -mImage.getHeight() / 2, null);
		}
	}
}
