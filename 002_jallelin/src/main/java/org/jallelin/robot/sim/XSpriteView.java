package org.jallelin.robot.sim;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

/**
 * This class represents some kind of enhanced graphics component which synchronizes a sprite against a background.
 * Background image and sprite size are fixed. Therefore these parameters are to be defined at construction time.<br>
 * All positions must be provided as 2D vectors. All graphics transformations are done internally.<br>
 * This class internally determines whether just the sprite or the background image has to be redrawn.<br>
 * <br>
 * <em>Note:</em> These are "physical" screen/window coordinates, not device coordinates, thus the location system
 * is left-handed.<br>
 * <br>
 * <em>Note:</em> The <i>first</i> repainting operation after a scaling is quite time consuming.
 * Therefore complicated background paintings should be provided with a kind of cache.<br>
 * <br>
 * <em>Note:</em> Sprite painting is solidly buffered, i.e. leads to extremely smooth motions.
 */
public class XSpriteView extends JComponent
{
	// + Inner classes =========================================================================================================

    private class ImageData
    {
    	/**
    	 * Scale this image was rendered at. Compare it with mNewScale to see whether a newer scale
    	 * is still pending.
    	 */
    	private float mScale;
    	private BufferedImage mImage;
    	/**
    	 * Cache of the background pixels under the sprite. It is created lazily by saveBackground,
    	 * and each new ImageData starts with none.
    	 */
    	private BufferedImage mSprite;
    	private Dimension mImageDim;
    	/**
    	 * Sprite size in image pixels plus a 2 pixel border on every side, hence the +4 in
    	 * getImageData.
    	 */
    	private Dimension mSpriteDim;
    }

	/**
	 * Renders the background for a new scale off the event thread. done() then runs on the event
	 * thread and hands the result to paintComponent through mNewImageData.
	 */
	private class BackgroundImageUpdater extends SwingWorker<ImageData, Object>
	{
		@Override
		public ImageData doInBackground()
		{
			// Reads mNewScale when the worker starts. setScale may change it again before done()
			// runs.
			return getImageData(mNewScale);
		}

		@Override
		protected void done()
		{
			try
			{
  			    // Only publishes the image. paintComponent swaps it into mImageData, so the
  			    // displayed scale changes only at the next paint.
  			    mNewImageData = get();
  			    repaint();
  			    // If the rendered scale is still the requested one, release the updater slot so
  			    // the next setScale starts a fresh worker.
  			    if (mNewScale == mNewImageData.mScale)
  			    {
  			    	mUpdater = null;
  			    }
  			    // Still the registered updater here means the scale changed while rendering. Chain
  			    // one more worker so it reads the latest mNewScale.
  			    if (this == mUpdater)
  			    {
  			    	mUpdater = new BackgroundImageUpdater();
  			    	mUpdater.execute();
  			    }
			}
			catch (Exception e)
			{
				// Frees the updater slot so a later setScale can start a new worker.
				if (this == mUpdater)
				{
					mUpdater = null;
				}
			}
		}
	}

	// + Constants for optimizing =================================================================================================

    static final AffineTransform AFT_IDENTITY = new AffineTransform();

	// + Attributes ===========================================================================================================

    // ++ Basic attributes ----------------------------------------------------------------------------------------------------

	/**
	 * The rectangle describing the section of the physical world to be shown by ths view.
	 * Note: The dimension must be equal or larger than that of <code>mSpriteRect</code>.<br>
	 */
	private Rectangle2D.Float mBackgroundRect;

    /**
     * The rectangle describing a floating point frame around the 'sprite'.
     * Note: This rectangle must be a subrectangle of <code>mBackgroundRect</code>.<br>
     */
	private Rectangle2D.Float mSpriteRect;

    /**
     * The center of the physical rectangle to be shown in this view.
     * This attribute is set AFTER creating a new image.
     * This holds especially during creation of an image with a new scale.
     */
    private volatile Point2D.Float mViewCenter;

    /**
     * The center of the physical rectangle to be shown in this view.
     * This attribute is set as soon as a new value comes in (<code>setViewCenter</code>).
     */
    private volatile Point2D.Float mNewViewCenter;

    /**
     * Current scaling factor between physical world (1) and background screen diagram (2) as well as between
     * background screen diagram and sprite screen diagram. <code>mScale</code> must be larger than 0.<br>
     * 1) These are "physical" screen/window coordinates, not device coordinates, thus the location system is left-handed.<br>
     * 2) This screen diagram is cached and referenced by a buffered image.<br>
     */
    private volatile ImageData mImageData = null;
    private volatile ImageData mNewImageData = null;

    /**
     * See <code>setScale<code>.
     */
    private volatile float mNewScale;


    /**
     * See <code>setScale<code>.
     */
    private volatile BackgroundImageUpdater mUpdater;

    /**
     * Semaphore in order to decide, whether recreation of sprite image is (still) necessary.
     */
    private volatile boolean mRepaintSprite = true;

    /**
     * Current sprite position, i.e. the point with minimal abscissas and ordinates contained by sprite rectangle.<br>
     */
    private volatile Point2D.Float mSpritePos;

    /**
     * Current upper left sprite point concerning sprite rectangle. In order to be able to correctly repaint the sprite
     * and to extract pixel information from the cached sprite image.<br>
     * The pixel data under this sprite is cached in <code>mSprite</code>.
     * This cache image has a slightly bigger measure in order to keep also the sprite border data.
     */
    private volatile Point mSpriteUpperLeft;

    /**
     * As above, but the sprite position currently displayed by the screen.
     * Note: If <code>mSpriteUpperLeft</code> and <code>mSpriteUpperLeftPainted</code> differ, then the
     * sprite has changed position, the new position has been calculated
     * and stored in <code>mSpriteUpperLeft</code>, but the sprite has not
     * yet been displayed at the new position thus still at the old position.
     */
    private volatile Point mSpriteUpperLeftPainted;

    // ++ Cached attributes (for performance) ---------------------------------------------------------------------------------

    /**
     * Size of this component. This is an internal (cached) state for performance optimization.
     */
    private volatile Dimension mSize;
    private volatile int mHalfWidth;
    private volatile int mHalfHeight;

    /**
     * Delta of screen/window coordinates (1) and world coordinates, applied to 'physical' world position.<br>
     * 1) These are "physical" screen/window coordinates, not device coordinates, thus the location system is left-handed.<br>
     * This is an internal (cached) state for performance optimization.<br>
     */
    private volatile int mImageToSreenX;
    private volatile int mImageToSreenY;

    /**
     * Current rectangle displayed by this view in physical world coordinates.
     * This is an internal (cached) state for performance optimization.<br>
     */
    private volatile Rectangle2D.Float mPhysViewRect;

	// + Constructor ==========================================================================================================

    protected XSpriteView()
    {
        // Calls the super method directly because this class overrides setDoubleBuffered with a
        // no-op. Flicker is avoided by the sprite cache instead.
        super.setDoubleBuffered(false);
    }

	// + Initialization =======================================================================================================

    /**
     * Initialize.
     * To be called exactly once at creation time.
     * @param backgroundRect rectangle describing the section of the physical world to be shown by this view. This rectangle must contain sprite rectangle completely.
     * @param spriteRect rectangle describing a floating point frame around the 'sprite' ({@link #paintSprite}). Must be a subrectangle of <code>backgroundRect</code>.
     * @param scale initial scaling factor between physical world (1) and background screen diagram (2) as well as between
     * background screen diagram and sprite screen diagram. Must be larger than 0.<br>
     * 1) These are "physical" 	screen/window coordinates, not device coordinates, thus the location system is left-handed.<br>
     * @param viewCenter initial center of the physical rectangle to be shown in this view.
     * @param spritePos initial sprite position ({@link #paintSprite}), i.e. the point with minimal abscissas and ordinates contained by sprite rectangle.
     */
    protected void init(Rectangle2D.Float backgroundRect, Rectangle2D.Float spriteRect, float scale, Point2D.Float viewCenter, Point2D.Float spritePos)
    {
    	// Note that sprite must be a subset of the background rectangle. If not we simply reset the sprite rectangle.
    	mBackgroundRect = backgroundRect;
    	// Only width and height are clamped; x and y are kept as given. For example, a sprite
    	// width of 50 on a background width of 40 becomes 40.
    	if (spriteRect.width > backgroundRect.width)
    	{
    		spriteRect.width = backgroundRect.width;
    	}
    	if (spriteRect.height > backgroundRect.height)
    	{
    		spriteRect.height = backgroundRect.height;
    	}
    	mSpriteRect = spriteRect;

    	// Set view.
		mViewCenter = viewCenter;
		// Both fields hold the same reference, so the first paint does not treat the view center
		// as changed.
		mNewViewCenter = viewCenter;

		// Create initial background image with initial scale and set transformation.
		scale = scale <= 0 ? 1 : scale;
		// getImageData reads mBackgroundRect and mSpriteRect, so both must already be set here.
		mImageData = getImageData(scale);
		mNewImageData = mImageData;
		mNewScale = scale;
	    // getSize may still be 0x0 at this point. paintComponent recomputes the offsets once the
	    // size differs.
	    updateTransformationData();

	    // Set initial sprite data
	    setSpritePosition(spritePos);
		// Marks the initial position as already painted, so the first repaintSprite region and
		// saveBackground start from it.
		mSpriteUpperLeftPainted = mSpriteUpperLeft;
    }

	// + Attribute access and modification (public) ===========================================================================

    @Override
	public final void setDoubleBuffered(boolean flag)
    {
    	// Double buffering is not necessary for our goals performance. So this is an empty implementation.
    }

    /**
     * Opaque tells Swing not to paint anything behind this component. paintComponent fills every
     * clip pixel, either from the image or with the background color.
     */
    @Override
	public final boolean isOpaque()
    {
    	// Ignore background color, since allot of space is filled with background image.
    	return true;
    }

    /**
     * Is asynchronously evaluated in the GUI thread...
     * @param newViewCenter
     */
    public void setViewCenter(Point2D.Float newViewCenter)
    {
    	// The new center is only stored here. paintComponent adopts it on the event thread.
    	mNewViewCenter = newViewCenter;
    	// This compares coordinates, while paintComponent compares references. A new but equal
    	// object is therefore still adopted at the next paint triggered elsewhere.
    	if (!mViewCenter.equals(mNewViewCenter))
    	{
    		repaint();
    	}
    }

    /**
     * Yields the current view rectangle center.
     * @return the current view rectangle center
     */
    public Point2D.Float getViewCenter()
    {
    	return mViewCenter;
    }

    /**
     * Sets new scaling factor. <code>scale</code> must be larger than 0.
     * Call is ignored if previous scale is equal to new scale.
     */
    public void setScale(float scale)
    {
    	// Written as !(scale > 0) so that NaN is rejected too.
    	if (!(scale > 0))
    	{
    		return;
    	}
    	// Compared with the requested scale, not the displayed one, so repeating a pending value
    	// starts no extra worker.
    	if (scale == mNewScale)
    	{
    		return;
    	}
    	mNewScale = scale;

    	// Start a worker creating the image with the actual scale, unless one is still running;
    	// a running worker starts a follow-up one itself if the scale has changed meanwhile.
    	BackgroundImageUpdater updater = new BackgroundImageUpdater();
    	// A running worker keeps the slot. The new updater is then never executed, and the running
    	// one chains a follow-up in done() if needed.
    	if (null == mUpdater)
    	{
    		mUpdater = updater;
    	}
    	if (updater == mUpdater)
    	{
    		updater.execute();
    	}
    }

    /**
     * Yields current scale value for background picture coordinates.
     * @return current scale value
     */
    public float getScale()
    {
    	// Scale of the image currently shown. It may lag behind the last setScale until the
    	// worker's image has been painted.
    	return mImageData.mScale;
    }

    /**
     * Sets sprite position.
	 * The new position is only applied by calling <code>repaintSprite</code> asynchronously.
     * @param spritePos
     */
    private synchronized void setSpritePosition(Point2D.Float spritePos)
    {
    	float scale = mImageData.mScale;
     	// Image pixel position of the sprite frame. For example, sprite x -5, position 20,
     	// background x 0 and scale 2 give (-5+20-0)*2 = 30. The int cast truncates toward zero.
     	int spriteLeft  = (int)((mSpriteRect.x + spritePos.x - mBackgroundRect.x) * scale);
    	int spriteUpper = (int)((mSpriteRect.y + spritePos.y - mBackgroundRect.y) * scale);

    	mSpritePos = spritePos;
    	// Offset by 2 so the cached region includes the border around the sprite.
    	mSpriteUpperLeft = new Point(spriteLeft - 2, spriteUpper - 2);
    }


    /**
     * Sets current sprite position.
     * @param pos new sprite position (left and upper border including gra in both dimensions)
     * @param force If true, sprite alone is redrawn even if it's position has not changed.
     */
    public void setSpritePosition(Point2D.Float pos, boolean force)
    {
		setSpritePosition(pos);
		// Compares pixel positions, so a move smaller than one pixel causes no repaint unless
		// force is set.
		if (force || !mSpriteUpperLeft.equals(mSpriteUpperLeftPainted))
		{
			repaintSprite();
		}
    }

	// + Sprite operations ====================================================================================================

    /**
     * Setting the sprite position does not result in an immediate repaint of the view. Only the sprite position is
     * adjusted and the region of the graphic is redrawn by calling <code>repaint</code>.
     */
    protected void repaintSprite()
    {
    	// To get out residual pixels of the old sprite position we have to repaint (asynchronously) the
    	// old sprite bounds in any case.
    	// This event is asynchronously evaluated by paintComponent (GUI thread) before next cycle: repaint(old + new).
    	// This "synchronized" event is the reason, why the repainted sprite itself is flickerless.
    	// Note: '2' because we have a pixel border between sprite and it's cache
    	mRepaintSprite = true;
    	// Repaints old and new bounds together so the old sprite is erased in the same paint that
    	// draws the new one. Image coordinates are shifted to screen coordinates by
    	// mImageToSreenX/Y.
    	repaint
    	(
		     new Rectangle(mSpriteUpperLeftPainted.x + mImageToSreenX, mSpriteUpperLeftPainted.y + mImageToSreenY, mImageData.mSpriteDim.width, mImageData.mSpriteDim.height)
		     .union(
		     new Rectangle(mSpriteUpperLeft.x        + mImageToSreenX, mSpriteUpperLeft.y        + mImageToSreenY, mImageData.mSpriteDim.width, mImageData.mSpriteDim.height))
    	);

    }

	// + Graphics methods =====================================================================================================

    private void updateTransformationData()
    {
    	// Offset that maps image pixels to screen pixels with the view center in the middle. For
    	// example, width 400, background x 0, center x 50 and scale 2 give 200 + (0-50)*2 = 100.
    	mSize = getSize();
    	mHalfWidth = mSize.width / 2;
    	mHalfHeight = mSize.height / 2;
    	mImageToSreenX = mHalfWidth  + (int)((mBackgroundRect.x - mViewCenter.x) * mImageData.mScale);
    	mImageToSreenY =  mHalfHeight + (int)((mBackgroundRect.y - mViewCenter.y) * mImageData.mScale);
    }

    private void calcPhysicalViewRect()
    {
	   	// Inverse of updateTransformationData in world units. For example, width 400, scale 2 and
	   	// center x 50 give width 200 and left 50 - 200/2 = -50.
	   	float scale = mImageData.mScale;
		float width  = mSize.width/scale;
		float height = mSize.height/scale;
		float left = mViewCenter.x - mHalfWidth/scale;
		float upper = mViewCenter.y - mHalfHeight/scale;
		mPhysViewRect = new Rectangle2D.Float(left, upper, width, height);
    }

    /**
     * Yields rectangle displayed by this view in physical world coordinates.
     * @return rectangle displayed by this view in physical world coordinates.
     */
    public Rectangle2D.Float getPhysicalViewRect()
    {
    	// Only the first call computes this lazily. After that, every paint refreshes it.
    	if (null == mPhysViewRect)
    	{
    		calcPhysicalViewRect();
    	}
    	return mPhysViewRect;
    }

    /**
     * Transforms screen coordinates to "physical" world coordinates.
     * @return "physical" world coordinates
     */
    protected Point2D.Float transformScreenPosToPhysical(int x, int y)
    {
    	// Inverse of transformPhysicalPosToScreen, up to the truncation done there.
    	float scale = mImageData.mScale;
    	float dx = x - mHalfWidth;
    	float dy = y - mHalfHeight;
    	float physX = mViewCenter.x + (dx / scale);
    	float physY = mViewCenter.y + (dy / scale);
    	return new Point2D.Float(physX, physY);
    }

    /**
     * Transforms world coordinates to display coordinates.
     * @param physX x coordinate in the world
     * @param physY y coordinate in the world
     * @return position (with integer based coordinates) in window
     */
    protected Point transformPhysicalPosToScreen(float physX, float physY)
    {
    	float scale = mImageData.mScale;
    	int screenX = (int)((physX - mViewCenter.x) * scale);
    	int screenY = (int)((physY - mViewCenter.y) * scale);
    	return new Point(mHalfWidth + screenX, mHalfHeight + screenY);
    }

    /**
     * {@inheritDoc}
     * <br>
     * <em>Note:</em> Repaint operations are the most frequently calls in our application. So this method is
     * especially performance sensitive.
     */
    @Override
	public final void paintComponent(Graphics g)
    {
    	// Init or remove "artifacts" of Swing view(s) over this one...
    	super.paintComponent(g);

    	// Cast input graphics to modern 2D version.
    	Graphics2D g2D = (Graphics2D)g;

        // Save current state of graphics class...
        AffineTransform aft = g2D.getTransform();
        Paint paint = g2D.getPaint();
        // The background color is used to fill clip areas that the image does not cover.
        g2D.setPaint(getBackground());

    	// Apply new image if there is a new one and reset internal caches if necessary.
    	if (mImageData != mNewImageData)
    	{
    		// A new image changes the scale, so the sprite pixel position is recomputed. The view
    		// center is adopted only together with the image so offsets match its scale.
    		mImageData = mNewImageData;
    		setSpritePosition(mSpritePos);
    		// The new image has no cached sprite background yet, so the sprite is drawn into it
    		// only at the next repaintSprite.
    		mRepaintSprite = false;
    		mViewCenter = mNewViewCenter;
    		updateTransformationData();
    	}

    	// Update graphics data if component size or view center has changed...
    	else if (mViewCenter != mNewViewCenter || !mSize.equals(getSize()))
    	{
    		mViewCenter = mNewViewCenter;
    		updateTransformationData();
    	}

    	// Read after a possible image swap so the sprite transform matches the current image.
    	float scale = mImageData.mScale;

    	// Update sprite.
    	// Note: A typical scenario when calling this function without refreshing the sprite image is: Pan view.
        if (mRepaintSprite)
        {
           // Cleared before drawing, so a repaintSprite arriving meanwhile sets it again and is
           // not lost.
           mRepaintSprite = false;

	       // Restore old sprite background...
	       restoreBackground();

	       // Backup new background for a later use...
	       Point2D.Float spritePos;
	       synchronized (this)
	       {
	           mSpriteUpperLeftPainted = mSpriteUpperLeft;
	           spritePos = mSpritePos;
	       }
	       // Order matters. The restore above uses the old painted position, and this save uses
	       // the new one assigned just before.
	       saveBackground();

	       // Render new sprite onto the sprite image.
	       Graphics2D gSpriteImage = mImageData.mImage.createGraphics();
	       AffineTransform gsprite = gSpriteImage.getTransform();
	       // Same world-to-image transform as getImageData, so the sprite lands on the matching
	       // background pixels.
	       float translateX = -mImageData.mScale * mBackgroundRect.x;
	       float translateY = -mImageData.mScale * mBackgroundRect.y;
	       gSpriteImage.setTransform(new AffineTransform(scale, 0, 0, scale, translateX, translateY));

	       // Set drawing clip in order guarantee, that no graphics elements lap over into the border (gra).
	       Shape clip = new Rectangle2D.Float(mSpriteRect.x + spritePos.x, mSpriteRect.y + spritePos.y, mSpriteRect.width, mSpriteRect.height);
	       // The clip is in world units: the sprite frame at its current position. It keeps
	       // drawing inside the area saved by saveBackground.
	       gSpriteImage.setClip(clip);
	       paintSprite(gSpriteImage);
	       // Restores the transform before any further use of this graphics.
	       gSpriteImage.setTransform(gsprite);
	       gSpriteImage.dispose();
	   }

        // Draw background image if necessary.
        // 3. Determine the rectangle of the background image which is visible anyhow.
        // 4. Determine the rectangles, which are not covered by the paint area (resp. the background image rect).
        // 5. If there is nothing to paint: Fill whole paint area and no longer attempt to paint the background image.
        // 6. If there are empty areas to the left, upper, right etc. to be supplemented: Paint them.
        // 7. Paint the visible background image (section).
	   Rectangle imageBounds = new Rectangle(mImageData.mImageDim);             // 3.
	   // Image bounds in screen coordinates.
	   imageBounds.translate(mImageToSreenX, mImageToSreenY);
       Rectangle paintArea = g2D.getClipBounds();                               // 3.
       // Despite its name, this is the part of the clip covered by the image.
       Rectangle union = imageBounds.intersection(paintArea);
       // The clip lies completely outside the image, so only the background color is painted.
       if (union.isEmpty())                                                     // 5.
 	   {
 	       g2D.fill(paintArea);
 	   }
       else
       {
 	       Point paintAreaEnd = new Point(paintArea.x + paintArea.width, paintArea.y + paintArea.height);
 	       Point unionEnd = new Point(union.x + union.width, union.y + union.height);
 	       // Left and right strips span only the covered height. Top and bottom strips span the
 	       // full clip width, so the corners are covered once.
 	       if (union.x > paintArea.x)                                     	    // 6.
 	       {
               Rectangle r = new Rectangle(paintArea.x, union.y, union.x - paintArea.x, union.height);
               g2D.fill(r);
 	       }
 	       if (unionEnd.x < paintAreaEnd.x)
 	       {
               Rectangle r = new Rectangle(unionEnd.x, union.y, paintAreaEnd.x - unionEnd.x, union.height);
               g2D.fill(r);
 	       }
 	       if (union.y > paintArea.y)
 	       {
               Rectangle r = new Rectangle(paintArea.x, paintArea.y, paintArea.width, union.y - paintArea.y);
               g2D.fill(r);
 	       }
 	       if (unionEnd.y < paintAreaEnd.y)
 	       {
               Rectangle r = new Rectangle(paintArea.x, unionEnd.y, paintArea.width, paintAreaEnd.y - unionEnd.y);
               g2D.fill(r);
 	       }

           // Get subimage to be drawn related to the origins of the paint area.
           Rectangle relImageRect = new Rectangle(union);
           // Back to image coordinates. The area stays inside the image because the covered part
           // lies within imageBounds.
           relImageRect.translate(-mImageToSreenX, -mImageToSreenY);
           BufferedImage subImage = mImageData.mImage.getSubimage(relImageRect.x, relImageRect.y, relImageRect.width, relImageRect.height);
           g2D.drawImage(subImage, null, union.x, union.y);                      // 7.
       }

       // Restore state of graphics class before drawing (or clearing) background image.
       g2D.setPaint(paint);
       // Restores the caller's transform and paint, which Swing reuses for other painting.
       g2D.setTransform(aft);

       // Update cache data for the current physical view rectangle.
       calcPhysicalViewRect();
    }

    /**
     * Reconstructs the background image at the position where the sprite was drawn last time.
     */
    private void restoreBackground()
    {
    	// Creation may be unsuccessful!
    	if (null != mImageData.mSprite)
        {
	    	// Background image is exactly drawn on sprite image's (2D version) screen diagram.
    		// This graphics must not be saved (and later on restored again).
    		Graphics2D gBackgroundImage = mImageData.mImage.createGraphics();
    		AffineTransform gImage = gBackgroundImage.getTransform();
    		// Identity transform, so the sprite cache is placed at raw image pixel coordinates.
    		gBackgroundImage.setTransform(AFT_IDENTITY);

    		// Draw image data directly at proper image position - and border distance constant 2.
    		gBackgroundImage.drawImage(mImageData.mSprite, null, mSpriteUpperLeftPainted.x, mSpriteUpperLeftPainted.y);
    		gBackgroundImage.setTransform(gImage);
    		gBackgroundImage.dispose();
        }
    }

    /**
     * Copy pixels of the background image into the image providing the background for next sprite position.
     */
    private void saveBackground()
    {
    	// Create a graphics with proper size if necessary.
    	if (null == mImageData.mSprite)
    	{
    		// Sized including the border, which matches the region copied below.
    		mImageData.mSprite = new BufferedImage(mImageData.mSpriteDim.width, mImageData.mSpriteDim.height, BufferedImage.TYPE_INT_RGB);
    		mImageData.mSprite.setAccelerationPriority(1.0f);
    	}

    	// Copy background image's sprite data into sprite cache image because the sprite may override this data.
        // This graphics must not be saved (and later on restored again).
    	Graphics2D gSpriteImage = mImageData.mSprite.createGraphics();
    	AffineTransform gImage = gSpriteImage.getTransform();
    	gSpriteImage.setTransform(AFT_IDENTITY);
    	// This region must lie inside mImage, otherwise getSubimage throws. A sprite whose border
    	// reaches past the background edge is therefore clipped to the image first.
    	Rectangle region = new Rectangle(mSpriteUpperLeftPainted, mImageData.mSpriteDim).intersection(new Rectangle(mImageData.mImageDim));
    	BufferedImage sub = mImageData.mImage.getSubimage(region.x, region.y, region.width, region.height);
        gSpriteImage.drawImage(sub, null, region.x - mSpriteUpperLeftPainted.x, region.y - mSpriteUpperLeftPainted.y);
        gSpriteImage.setTransform(gImage);
        gSpriteImage.dispose();
    }

    /**
     * Creates a buffered image with chached graphical output at specific scale.<br>
     * The image in <code>mImage</code> is basically filled with a call to <code>paintBackgroundImage</code>.<br>
     * In addition the schematic sprite data is saved in <code>mSprite</code>.<br>
     * A sprite view is drawn by drawing just the necessary sprite pixel data from the image <code>mImage</code>
     * containing the background to the display and afterwards drawing the sprite onto the image <code>mImage</code>.<br>
     * Memorizing the background image for the sprite allows flickerless painting even without
     * double buffering.
     * @param scale zooming factor for painting the image
     */
    private ImageData getImageData(float scale)
    {
    	// May run on the worker thread. paintBackgroundImage is then called off the event thread
    	// and must only draw into the given graphics.
    	ImageData imageData = new ImageData();

    	// Backup repaint scale.
    	imageData.mScale = scale;

      	// Scale dimension...
    	int width  = (int)(scale * mBackgroundRect.width);
    	// The int cast truncates. scale times width and height must give at least 1, because
    	// BufferedImage rejects a size of 0.
    	int height = (int)(scale * mBackgroundRect.height);
    	imageData.mImageDim = new Dimension(width, height);

		// Create background image sized due to scaling.
    	imageData.mImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    	imageData.mImage.setAccelerationPriority(1.0f);

    	// Calc sprite measure.
    	width = (int)(scale * mSpriteRect.width);
    	height = (int)(scale * mSpriteRect.height);
    	// 2 pixels of border on each side, which matches the -2 offset in setSpritePosition.
    	imageData.mSpriteDim = new Dimension(width + 4, height + 4);

    	// Create transform for drawing into a scaled buffered image.
        float translateX = -scale * mBackgroundRect.x;
        float translateY = -scale * mBackgroundRect.y;
    	// Maps world coordinates to image pixels. For example, background x -10 and scale 2 give
    	// translateX 20, so world x -10 becomes pixel 0.
    	AffineTransform aft = new AffineTransform(scale, 0, 0, scale, translateX, translateY);

        // Paint background image into the buffered image...
    	Graphics2D gBackgroundImage = imageData.mImage.createGraphics();
    	gBackgroundImage.setTransform(aft);
    	// The graphics keeps this transform, so subclasses draw in world units.
    	paintBackgroundImage(gBackgroundImage);
    	gBackgroundImage.dispose();

    	return imageData;
    }

    /**
     * Paints extremely larger background sections.
     * @param g graphics handler
     */
    protected void paintBackgroundImage(Graphics2D g)
    {
    }

    /**
     * Paints any sprite.<br>
     * @param g
     */
    protected void paintSprite(Graphics2D g)
    {
    }
}
