package org.jallelin.robot.sim;

import java.awt.Color;
import java.awt.geom.Path2D;

/**
 * Elementary object for model.<br>
 * Provide the smallest model object for modeling the world for robots.
 */
public class XWall extends BModelElement
{
	// + Attributes =====================================================================================================================

    /**
     * Area of the cross section of this wall with the world.
     */
	Path2D.Float mPath;

	// + Constructor ====================================================================================================================

	/**
	 * Instantiate a wall element in the simulated world.
	 * @param path absolute position of this model object in the physical world
	 */
	public XWall(Path2D.Float path)
	{
		// Passes null as the session, unlike XWheel, which passes robot.getSession().
		super(null);
		// The path is stored by reference, so later changes to it also change the wall's shape and
		// graphics.
		mPath = path;
		buildGraphics();
	}

	private void buildGraphics()
	{
		// The same path object is used for drawing.
		XGraphicsShape wallShape = new XGraphicsShape(mPath);
		wallShape.setPaint(new Color(122, 138, 153));
		wallShape.setDraw(false);
		wallShape.setFill(true);
		mGraphicsRep.add(wallShape);
	}

	// + Abstract methods implementation =================================================================================================

	@Override
	public void manageVisitor(BModelVisitor visitor)
	{
		visitor.visitWall(this);
	}
}
