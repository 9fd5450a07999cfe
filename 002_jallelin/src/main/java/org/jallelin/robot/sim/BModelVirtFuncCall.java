/*
 * An operation run on model nodes during traversal, with a skip flag that traverseRootLeaf clears
 * before each node and reads afterwards to prune that node's children.
 */
package org.jallelin.robot.sim;

public abstract class BModelVirtFuncCall {

  private boolean mSkipChildren = false;

  public abstract void execute(final BModelElement element);

  protected boolean getSkipChildren() {
    return mSkipChildren;
  }

  protected void setSkipChildren() {
    mSkipChildren = true;
  }

  protected void setSkipChildren(final boolean skip) {
    mSkipChildren = skip;
  }
}
