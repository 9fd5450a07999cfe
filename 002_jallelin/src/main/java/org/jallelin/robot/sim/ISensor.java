/*
 * Sensor adapter that also reports its mounting direction and whether its light is on.
 */
package org.jallelin.robot.sim;

import org.jallelin.robot.defs.ISensorAdapter;

public interface ISensor extends ISensorAdapter {

  ESensorDirection getDirection();
  boolean lightIsOn();
}
