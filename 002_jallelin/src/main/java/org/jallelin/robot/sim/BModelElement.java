/*
 * Base node of a model tree bound to one session: each node owns an ordered child list and a
 * graphics group, and receives session callbacks through ISessionHandler. traverseRootLeaf runs an
 * operation on a node before its children and lets it prune that subtree; traverseLeafRoot runs it
 * after all children. paint recurses the same way, drawing each child inside its parent's graphics
 * context.
 */
package org.jallelin.robot.sim;

import java.awt.Graphics2D;
import java.util.ArrayList;

public abstract class BModelElement implements ISessionHandler {

  protected final XSession mSession;
  /**
   * List order is traversal and paint order, so later children draw over earlier ones.
   */
  protected ArrayList<BModelElement> mChildElements = new ArrayList<BModelElement>();
  protected XGraphicsGroup mGraphicsRep = new XGraphicsGroup();

  protected BModelElement(final XSession session) {
    mSession = session;
  }

  @Override
  public void handlerAdded(final XSession session) {
    // Registration with any session other than the one given at construction is rejected; the
    // check compares references, not equality.
    if (session != mSession)
      throw new IllegalArgumentException(
        "BModelElement.handlerAdded(XSession): Handler has been added to illegal session instance.");
  }

  @Override
  public void handlerRemoved(final XSession session) {}

  @Override
  public void initSession() {}

  @Override
  public void startSession() {}

  @Override
  public void pauseSession() {}

  @Override
  public void resumeSession() {}

  @Override
  public void stopSession() {}

  @Override
  public ISessionHandler completeSession() {
    return this;
  }

  @Override
  public void terminateSession() {}

  public final XSession getSession() {
    return mSession;
  }

  public abstract void manageVisitor(final BModelVisitor visitor);

  public final int getChildrenSize() {
    return mChildElements.size();
  }

  public final BModelElement getChild(final int index) {
    return mChildElements.get(index);
  }

  public final void addChild(final BModelElement child) {
    mChildElements.add(child);
  }

  public final void addChild(final int index, final BModelElement child) {
    mChildElements.add(index, child);
  }

  public final void setChild(final int index, final BModelElement child) {
    mChildElements.set(index, child);
  }

  public final void removeChild(final BModelElement child) {
    mChildElements.remove(child);
  }

  public final void removeChild(final int index) {
    mChildElements.remove(index);
  }

  public final void clearChildren() {
    mChildElements.clear();
  }

  /**
   * The skip flag is cleared before each node's execute, so pruning one node never carries over to
   * its siblings; the check comes after execute, so the node itself always runs.
   */
  public final void traverseRootLeaf(final BModelVirtFuncCall virtFuncCall) {
    virtFuncCall.setSkipChildren(false);
    virtFuncCall.execute(this);
    if (virtFuncCall.getSkipChildren()) return;
    for (final BModelElement childElement : mChildElements) {
      childElement.traverseRootLeaf(virtFuncCall);
    }
  }

  /**
   * Post-order: all descendants run before this node, and the skip flag is neither reset nor read,
   * so pruning has no effect here.
   */
  public final void traverseLeafRoot(final BModelVirtFuncCall virtFuncCall) {
    for (final BModelElement childElement : mChildElements) {
      childElement.traverseLeafRoot(virtFuncCall);
    }
    virtFuncCall.execute(this);
  }

  /**
   * Children are drawn before resetContext, so each child's transform is composed with this
   * node's. The graphics representation is locked while drawing, as in setTransform.
   */
  public final void paint(final Graphics2D g2d) {
    synchronized (mGraphicsRep) {
      mGraphicsRep.applyContext(g2d);
      mGraphicsRep.paintInLocalContext(g2d);
      for (final BModelElement childElement : mChildElements) {
        childElement.paint(g2d);
      }
      mGraphicsRep.resetContext(g2d);
    }
  }

  /**
   * Forwards to the graphics group; because paint nests children inside the parent's context, this
   * transform is relative to the parent's.
   */
  public void setTransform(final float x, final float y, final float phi) {
    mGraphicsRep.setTransform(x, y, phi);
  }

  public void updateGraphics() {}

  public void updateDynamics() {}

  @Override
  public String getKey() {
    return toString();
  }
}
