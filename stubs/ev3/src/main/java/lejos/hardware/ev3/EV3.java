/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.hardware.ev3;

import lejos.hardware.Power;
import lejos.hardware.lcd.TextLCD;
import lejos.hardware.port.Port;

public interface EV3 {

  /** "A".."D" are the motor ports, "S1".."S4" the sensor ports. */
  Port getPort(String portName);

  Power getPower();

  TextLCD getTextLCD();
}
