/*
 * Models the floor of the simulated scene. It builds the floor's drawable shapes (a checkered
 * texture, a cabinet outline and two curved lines) and paints the element once into a grayscale
 * image at five pixels per unit, which getMaxBrightness later samples. A separate lighting model
 * splits the floor into rectangular zones bounded by the X and Y constants. paintLuminosity draws
 * that model as a black overlay that grows more opaque as a zone darkens. getLuminosityMaxRange
 * and getEdgeLuminosityMaxRange compute the same relative levels numerically for any point. The
 * image and its transform are created in the constructor, so every query relies on buildGraphics
 * having run.
 */
package org.jallelin.robot.sim;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class XFloor extends BModelElement {

	// ===========================================================================
	private static final float X1 = -0.1f;
	/**
	 * Column borders of the lighting zones, in floor units. X1 and X6 sit 0.1 beyond 0 and 800, so
	 * the zone rectangles fully cover points on the floor's edges.
	 */
	private static final float X2 = 110f;
	private static final float X3 = 210f;
	private static final float X4 = 330f;
	private static final float X5 = 450f;
	private static final float X6 = 800.1f;

	/**
	 * Row borders of the lighting zones. As with X1 and X6, the outer borders reach 0.1 past 0 and
	 * 600.
	 */
	private static final float Y1 = -0.1f;
	private static final float Y2 = 250f;
	private static final float Y3 = 370f;
	private static final float Y4 = 490f;
	private static final float Y5 = 600.1f;

	/**
	 * Midpoints of neighbouring borders, used by the edge model. For example, Y1Y2 = -0.1 + 250.1
	 * / 2 = 124.95.
	 */
	private static final float X3X4 = X3 + (X4 - X3) / 2;
	private static final float X4X5 = X4 + (X5 - X4) / 2;
	private static final float Y1Y2 = Y1 + (Y2 - Y1) / 2;
	private static final float Y2Y5 = Y2 + (Y5 - Y2) / 2;
	private static final float Y3Y4 = Y3 + (Y4 - Y3) / 2;
	private static final float Y4Y5 = Y4 + (Y5 - Y4) / 2;

	/**
	 * Relative brightness levels, where 1 is fully lit and 0 is full shadow. The lettered variants
	 * are intermediate steps used mostly by the edge model.
	 */
	private static final float LUM1 = 1.0f;
	private static final float LUM1a = 0.95f;
	private static final float LUM2 = 0.85f;
	private static final float LUM2a = 0.8f;
	private static final float LUM2b = 0.75f;
	private static final float LUM2c = 0.70f;
	private static final float LUM2d = 0.60f;
	private static final float LUM2e = 0.55f;
	private static final float LUM2f = 0.50f;
	private static final float LUM3 = 0.45f;
	private static final float LUM4 = 0.3f;
	private static final float LUM4a = 0.38f;
	private static final float LUM5 = 0.2f;
	private static final float LUM6 = 0.0f;

	/**
	 * getLuminosity maps a level L to 0.2 + 0.8 * L, so even full shadow yields 0.2.
	 */
	private static final float LUM_MIN = 0.2f;
	private static final float LUM_RANGE = 0.8f;
	// ===========================================================================
	private static final Rectangle2D.Float BOUNDS = new Rectangle2D.Float(X1, Y1, X6 - X1, Y5 - Y1);
	/**
	 * R1 to R7 tile BOUNDS without overlap. R1 is the top strip left of X5, R2 the whole column
	 * right of X5, R5 the left column below Y2, and R7 the band from Y2 to Y3. R4 and R6 split
	 * X2..X3 below Y3 at Y4, and R3 is the block from X3 to X5 below Y3.
	 */
	private static final Rectangle2D.Float R1 = new Rectangle2D.Float(X1, Y1, X5 - X1, Y2 - Y1);
	private static final Rectangle2D.Float R2 = new Rectangle2D.Float(X5, Y1, X6 - X5, Y5 - Y1);
	private static final Rectangle2D.Float R3 = new Rectangle2D.Float(X3, Y3, X5 - X3, Y5 - Y3);
	private static final Rectangle2D.Float R4 = new Rectangle2D.Float(X2, Y3, X3 - X2, Y4 - Y3);
	private static final Rectangle2D.Float R5 = new Rectangle2D.Float(X1, Y2, X2 - X1, Y5 - Y2);
	private static final Rectangle2D.Float R6 = new Rectangle2D.Float(X2, Y4, X3 - X2, Y5 - Y4);
	private static final Rectangle2D.Float R7 = new Rectangle2D.Float(X2, Y2, X5 - X2, Y3 - Y2);
	// ===========================================================================
	/// brightness visualization
	private AffineTransform mAfT;
	/**
	 * Grayscale image of the floor and its cached raster, both read by getMaxBrightness. mAfT maps
	 * floor coordinates onto this image's pixels.
	 */
	private BufferedImage mSceneImgMaxBrightness;
	private WritableRaster mBrightnessRaster;

	// ===========================================================================
	public XFloor() {
		super(null);
		buildGraphics();
	}

	/**
	 * Adds the floor's shapes to mGraphicsRep in painting order, texture first so the outlines lie
	 * on top. The element is rasterized into the brightness image only after every shape has been
	 * added.
	 */
	private void buildGraphics() {

		// init floor texture image
		final int argb_1 = 0x00FFE6A0;
		final int argb_2 = 0x00FFCC99;

		// A 2x2 two-colour checker tile. TYPE_INT_RGB drops the zero alpha byte of both values.
		BufferedImage pic = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		pic.setRGB(0, 0, argb_1);
		pic.setRGB(1, 1, argb_1);
		pic.setRGB(0, 1, argb_2);
		pic.setRGB(1, 0, argb_2);

		XGraphicsShape gs = new XGraphicsShape(BOUNDS);
		// The anchor rectangle stretches the 2x2 tile over 100x100 floor units, so each checker
		// square is 50 units wide and the pattern repeats from the origin.
		gs.setPaint(new TexturePaint(pic, new Rectangle2D.Float(0, 0, 100, 100)));
		gs.setDraw(false);
		gs.setFill(true);
		mGraphicsRep.add(gs);

		// cabinet
		Color c = new Color(0x60, 0x60, 0x60);

		// Curves use a 3-unit stroke and the cabinet a 6-unit stroke, both with round caps and
		// joins.
		BasicStroke midBS = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		BasicStroke widthBS = new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		// The cabinet is outlined only, covering x from 550 to 710 and y from 270 to 510.
		XGraphicsShape cabinetElement = new XGraphicsShape(new Rectangle2D.Float(550, 270, 160, 240));
		cabinetElement.setStroke(widthBS);
		cabinetElement.setPaint(c);
		cabinetElement.setDraw(true);
		cabinetElement.setFill(false);
		mGraphicsRep.add(cabinetElement);

		// curves
		Path2D.Float cs = new Path2D.Float(Path2D.WIND_EVEN_ODD, 5);

		// Open path of four cubic segments from (310,180) to (330,90). The capacity hint 5 counts
		// the moveTo plus the four curves.
		cs.moveTo(310, 180);
		cs.curveTo(250, 140, 200, 60, 130, 60);
		cs.curveTo(60, 60, 60, 140, 80, 170);
		cs.curveTo(100, 200, 150, 160, 210, 110);
		cs.curveTo(270, 60, 300, 70, 330, 90);
		XGraphicsShape curveElement = new XGraphicsShape(cs);
		curveElement.setPaint(c);
		curveElement.setStroke(midBS);
		curveElement.setDraw(true);
		curveElement.setFill(false);
		mGraphicsRep.add(curveElement);

		cs = new Path2D.Float(Path2D.WIND_EVEN_ODD, 8);

		// Closed loop of six cubic segments returning to (410,110). The capacity hint 8 counts the
		// moveTo, the six curves and closePath.
		cs.moveTo(410, 110);
		cs.curveTo(390, 150, 440, 180, 480, 180);
		cs.curveTo(520, 180, 510, 120, 540, 120);
		cs.curveTo(570, 120, 600, 190, 660, 190);
		cs.curveTo(720, 190, 740, 140, 710, 100);
		cs.curveTo(680, 60, 640, 60, 560, 60);
		cs.curveTo(480, 60, 430, 70, 410, 110);
		cs.closePath();

		curveElement = new XGraphicsShape(cs);
		curveElement.setPaint(c);
		curveElement.setStroke(midBS);
		curveElement.setDraw(true);
		curveElement.setFill(false);
		mGraphicsRep.add(curveElement);

		// init brightness image
		final int f = 5;
		// The image spans 802x602 units at five pixels each, i.e. 4010x3010 pixels. With the
		// one-unit offset, x from -1 to 801 lands inside, which leaves room for 3x3 sampling at
		// the floor's edges. For example, x = 800 maps to pixel 4005, and its right neighbour 4006
		// is still valid.
		mSceneImgMaxBrightness = new BufferedImage(f * 802, f * 602, BufferedImage.TYPE_BYTE_GRAY);
		mSceneImgMaxBrightness.setAccelerationPriority(1f);
		Graphics2D g2d = mSceneImgMaxBrightness.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Scales by 5 and shifts by 5 pixels, so (x, y) becomes (5x + 5, 5y + 5). The same
		// transform is kept for lookups in getMaxBrightness.
		mAfT = new AffineTransform(f, 0, 0, f, f * 1, f * 1);
		g2d.setTransform(mAfT);
		paint(g2d);
		g2d.dispose();
		mSceneImgMaxBrightness.setAccelerationPriority(0f);

		// The raster is fetched once here and reused by every getMaxBrightness call.
		mBrightnessRaster = mSceneImgMaxBrightness.getRaster();
	}

	@Override
	public void manageVisitor(BModelVisitor v) {
		// Double dispatch: the visitor receives this object through its floor-specific method.
		v.visitFloor(this);
	}

	/**
	 * Paints a black overlay over the seven zone rectangles. Each level L becomes alpha (1 -
	 * ambients) * (1 - L); for example, ambients 0.5 gives 0.075 for LUM2 and 0.5 for LUM6.
	 * ambients must keep every alpha within 0..1, because Color rejects other values. At ambients
	 * = 1 the overlay is fully transparent.
	 */
	void paintLuminosity(Graphics2D gc, float ambients) {

		float shadowDiff = 1f - ambients;

		Color t = new Color(0, 0, 0, 0);
		Color cBright = new Color(0, 0, 0, (float) (1 - ambients - shadowDiff * LUM2));
		Color cNorm = new Color(0, 0, 0, (float) (1 - ambients - shadowDiff * LUM3));
		Color cDark = new Color(0, 0, 0, (float) (1 - ambients - shadowDiff * LUM4));
		Color cDarker = new Color(0, 0, 0, (float) (1 - ambients - shadowDiff * LUM5));
		Color cFullShadow = new Color(0, 0, 0, (float) (1 - ambients - shadowDiff * LUM6));

		Paint oldPaint = gc.getPaint();
		final float f = -0.1f;

		// All gradients run along x only (y is 0 at both ends) and clamp beyond their endpoints.
		// The transparent colour t stands for level 1 at the left edge.
		gc.setPaint(new GradientPaint(f, 0, t, 450, 0, cBright));// left upper
		gc.fill(R1);
		gc.setPaint(cBright);// right upper
		gc.fill(R2);

		gc.setPaint(new GradientPaint(450, 0, cBright, 210, 0, cNorm));// middle
		gc.fill(R3);
		gc.setPaint(new GradientPaint(210, 0, cNorm, 110, 0, cDark));// left
		gc.fill(R4);
		gc.setPaint(cDark);// left under
		gc.fill(R5);
		gc.setPaint(new GradientPaint(110, 0, cDark, 210, 0, cDarker));// middle
		gc.fill(R6);
		gc.setPaint(new GradientPaint(110, 0, cDark, 450, 0, cFullShadow));// right
		gc.fill(R7);

		// Restores the caller's paint so later drawing on gc is unaffected.
		gc.setPaint(oldPaint);
	}

	/**
	 * Straight-line interpolation from bright at x1 to dark at x2, without clamping; x1 may exceed
	 * x2. For example, p = 225 between 1 at -0.1 and 0.85 at 450 gives about 0.925.
	 */
	private float calcLuminosityLin(float p, float bright, float x1, float dark, float x2) {
		return bright + (dark - bright) * (p - x1) / (x2 - x1);
	}

	/**
	 * Parabolic falloff, where pp is the fraction travelled from x1 toward x2. It gives bright at
	 * x1, dark at x2 and a flat top near x1, and is symmetric about x1. For example, right border
	 * y = 300: pp ≈ 0.5, so the result is 0.8 + 0.05 * 0.75 = 0.8375.
	 */
	private float calcLuminosityQuad(float p, float bright, float x1, float dark, float x2) {
		float h = bright - dark;
		float pp = (x1 - p) / (x1 - x2);
		return dark + h * (1f - pp * pp);
	}

	/**
	 * Returns the relative level at a point, matching paintLuminosity zone by zone. The tests run
	 * in order, so each branch only sees points not claimed earlier; for example, the top-right
	 * corner gets R2's constant LUM2 before the y < Y2 test. Inside R3, the level runs from LUM2
	 * at X5 to LUM3 at X3, just as the overlay's gradient does.
	 */
	float getLuminosityMaxRange(float x, float y) {

		if (x > X5) {// top right
			return LUM2;
		} else if (y < Y2) {// top left
			return calcLuminosityLin(x, LUM1, X1, LUM2, X5);
		} else if (x < X2) {// left
			return LUM4;
		} else if (y < Y3) {
			return calcLuminosityLin(x, LUM4, X2, LUM6, X5);// bright to dark
		} else if (x > X3) { // right
			return calcLuminosityLin(x, LUM2, X5, LUM3, X3);
		} else {
			if (y < Y4) { // center upper
				return calcLuminosityLin(x, LUM3, X3, LUM4, X2);
			} else { // center lower
				return calcLuminosityLin(x, LUM4, X2, LUM5, X3);// bright to dark
			}
		}
	}

	/**
	 * Finer version of the level model, with separate steps along the top, left and right borders
	 * and between zones. Tests of the form a - b > c - d split a zone along a 45-degree line
	 * through a corner, which decides the gradient that applies.
	 */
	float getEdgeLuminosityMaxRange(float x, float y) {

		// Points within 0.1 of the top edge get one gradient across the full width.
		if (y < 0.1f) {// top border
			return calcLuminosityLin(x, LUM1a, X1, LUM2a, X6);
		} else if (X6 - x < 0.2f) {// right border
			return calcLuminosityQuad(y, LUM2, Y1, LUM2a, Y5);
		} else if (y < Y2) {// left upper
			if (x < 0.1f) { // left left
				// Peaks at LUM1 halfway down the upper-left edge and drops to LUM1a at both Y1 and
				// Y2, since both lie equally far from Y1Y2.
				return calcLuminosityQuad(y, LUM1, Y1Y2, LUM1a, Y1);
			} else {
				return calcLuminosityLin(x, LUM1a, X1, LUM2, X5);
			}
		} else if (x > X5) { // right upper
			return LUM2a;
		} else if (x < X2) {// left lower
			if (x < 0.1f) { // left left
				// Same shape lower down: LUM4a at the middle of Y2..Y5 and LUM4 at both ends.
				return calcLuminosityQuad(y, LUM4a, Y2Y5, LUM4, Y2);// bright to dark
			} else {// brightness blocks
				return LUM4;
			}
		} else if (y < Y3) { // center upper
			return calcLuminosityLin(x, LUM4, X2, LUM6, X5);
		} else if ((x < X3) && (y > Y4)) { // center lower left
			return calcLuminosityLin(x, LUM4, X2, LUM5, X3);
		} else if ((x < X3X4) && (y > Y3Y4) && (x - X3 < Y5 - y)) { // center upper between dark left && bright
																	// right
			if (X3 - x > y - Y4) {
				return calcLuminosityLin(x, LUM3, X3, LUM4, X2);
			} else {
				return calcLuminosityLin(y, LUM2d, Y5, LUM2e, Y4);
			}
		} else if ((x < X4) && (y < Y4Y5)) {// center lower
			if (X4 - x > y - Y3) {// center left
				return calcLuminosityLin(x, LUM2f, X4, LUM4, X2);// brighter to dark
			} else { // upper divider line
				return calcLuminosityLin(y, LUM2e, Y4, LUM2f, Y3);// lighter to brighter
			}
		} else if ((y > Y4Y5) && (X5 - x > Y5 - y)) { // bottom
			return calcLuminosityLin(x, LUM2c, X5, LUM2d, X3);// brighter to bright
		} else if ((x > X4X5) && (y > Y3Y4)) { // right
			return calcLuminosityLin(y, LUM2b, Y4, LUM2c, Y5);
		} else if (x - X4 > y - Y3) {// center upper
			return calcLuminosityLin(x, LUM2a, X5, LUM2b, X4);
		} else {
			return LUM2b;
		}
	}

	/**
	 * Shifts a level into 0.2..1.0. For example, LUM6 gives 0.2 and LUM3 gives 0.56.
	 */
	float getLuminosity(float x, float y) {
		return LUM_MIN + LUM_RANGE * getLuminosityMaxRange(x, y);
	}

	float getEdgeLuminosity(float x, float y) {
		return LUM_MIN + LUM_RANGE * getEdgeLuminosityMaxRange(x, y);
	}

	/*
	 * weighted 3x3 sampling of the brightness raster around the given point
	 */
	float getMaxBrightness(float x, float y) {

		// Maps the point to image pixels. px and py are the containing pixel, and fpx and fpy are
		// the signed offsets between the point and that pixel's centre.
		float[] p = new float[] { x, y };
		mAfT.transform(p, 0, p, 0, 1);

		int px = (int) p[0];
		int py = (int) p[1];
		float fpx = px + 0.5f - p[0];
		float fpy = py + 0.5f - p[1];

		// Squared distances from the point to the centres of pixels px-1, px and px+1, and
		// likewise in y.
		float[] rx = new float[] { (fpx - 1) * (fpx - 1), fpx * fpx, (fpx + 1) * (fpx + 1) };
		float[] ry = new float[] { (fpy - 1) * (fpy - 1), fpy * fpy, (fpy + 1) * (fpy + 1) };

		float[][] r = new float[3][3];
		float s = 0;

		for (int j, k = 0; (k < 3); k++) {
			for (j = 0; (j < 3); j++) {

				float d = rx[k] + ry[j];
				// The weight falls from 1 at distance 0 to 0 at distance 1.5 (d = 2.25) and is
				// then squared. A point on a pixel centre weights that pixel 1, edge neighbours
				// about 0.148 and corners about 0.0035, giving s ≈ 1.606.
				float f = 1f - 2 * d / (2.25f + d);
				f = (f < 0) ? 0 : f * f;
				s += f;
				r[k][j] = f;
			}
		}

		float t = 0;

		try {
			// Moves to the top-left neighbour. If any of the nine samples lies outside the raster,
			// ArrayIndexOutOfBoundsException is thrown and the point counts as brightness 0.
			px--;
			py--;
			for (int j, k = 0; (k < 3); k++) {
				for (j = 0; (j < 3); j++) {
					t += r[k][j] * mBrightnessRaster.getSampleFloat(px + k, py + j, 0);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}

		// Weighted average of samples in 0..255, divided by 2.55, so the result runs from 0 to
		// 100.
		return t / (2.55f * s);
	}
}
