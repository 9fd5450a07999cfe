package org.jallelin.robot.defs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DTest {

  @Test
  void countsFollowTheEnums() {
    assertEquals(4, D.SENSOR_PORT_NUMBER);
    assertEquals(4, D.BUTTON_NUMBER);
    assertEquals(8, D.TOTAL_SENSOR_NUMBER);
    assertEquals(3, D.MOTOR_PORT_NUMBER);
  }
}
