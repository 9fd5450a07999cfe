/*
 * Holds an optional stroke, paint and local transform for a drawable element and applies them
 * around a subclass's drawing. paint saves the Graphics2D's current stroke, paint and transform in
 * applyContext, lets paintInLocalContext draw, then resetContext puts the saved values back. The
 * saved values live in instance fields, so each applyContext must be matched by resetContext
 * before the same element is applied again.
 */
package org.jallelin.robot.sim;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public abstract class BGraphicsElement {

  /**
   * Local placement relative to whatever transform the Graphics2D already has; null means no
   * change.
   */
  private AffineTransform mAtf = null;
  private AffineTransform mAtfInitial = null;
  private Paint mPaint = null;
  private Paint mPaintInitial = null;
  private Stroke mStroke = null;
  private Stroke mStrokeInitial = null;

  protected abstract void paintInLocalContext(final Graphics2D g2d);

  /**
   * Translates first, then rotates, so the element turns by phi radians about its own origin
   * placed at (x, y); a phi of 0 skips the rotate call.
   */
  public synchronized void setTransform(final float x, final float y, final float phi) {
    mAtf = AffineTransform.getTranslateInstance(x, y);
    if (0.0f != phi) {
      mAtf.rotate(phi);
    }
  }

  public synchronized void setPaint(final Paint paint) {
    mPaint = paint;
  }

  public synchronized void setStroke(final Stroke stroke) {
    mStroke = stroke;
  }

  final void applyContext(final Graphics2D g2d) {
    mStrokeInitial = g2d.getStroke();
    mPaintInitial = g2d.getPaint();
    mAtfInitial = g2d.getTransform();

    if (null != mStroke) {
      g2d.setStroke(mStroke);
    }

    if (null != mPaint) {
      g2d.setPaint(mPaint);
    }

    // An identity transform is skipped; otherwise it is appended to the saved one, so a translate
    // of (10, 5) shifts drawing relative to the caller's frame.
    if (null != mAtf && AffineTransform.TYPE_IDENTITY != mAtf.getType()) {
      final AffineTransform atf = new AffineTransform(mAtfInitial);
      atf.concatenate(mAtf);
      g2d.setTransform(atf);
    }
  }

  final void resetContext(final Graphics2D g2d) {
    g2d.setStroke(mStrokeInitial);
    g2d.setPaint(mPaintInitial);
    g2d.setTransform(mAtfInitial);
  }

  final synchronized void paint(final Graphics2D g2d) {
    applyContext(g2d);
    paintInLocalContext(g2d);
    resetContext(g2d);
  }
}
