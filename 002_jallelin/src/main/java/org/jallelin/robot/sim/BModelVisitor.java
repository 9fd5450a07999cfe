/*
 * execute hands the visitor to the node's own manageVisitor, which leaves the node to choose which
 * visit method applies. Every visit method here does nothing, so a subclass overrides only the
 * node kinds it handles. Passed to traverseRootLeaf or traverseLeafRoot, it reaches every node of
 * a tree.
 */
package org.jallelin.robot.sim;

public abstract class BModelVisitor extends BModelVirtFuncCall {

  @Override
  public void execute(final BModelElement element) {
    element.manageVisitor(this);
  }

  public void visitRobot(final XRobot robot) {}
  public void visitMotor(final XMotor motor) {}
  public void visitWheel(final XWheel wheel) {}

  public void visitTouchSensor(final XTouchSensor touchSensor) {}
  public void visitSoundSensor(final XSoundSensor soundSensor) {}
  public void visitLightSensor(final XLightSensor lightSensor) {}
  public void visitUltrasonicSensor(final XUltrasonicSensor ultrasonicSensor) {}
  public void visitInvalidSensor(final XInvalidSensor invalidSensor) {}
  public void visitButton(final XButton button) {}

  public void visitScene(final XScene scene) {}
  public void visitFloor(final XFloor floor) {}
  public void visitWall(final XWall wall) {}

  public void visitSpeaker(final XSpeaker speaker) {}
  public void visitDisplay(final XDisplay display) {}
}
