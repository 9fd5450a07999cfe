/* Stand-in for the leJOS EV3 devices (host: the EV3 brick; the served API jar needs the brick to run); holds only what jallelin calls and does the device's plain part on this machine. */
package lejos.hardware.port;

public interface TachoMotorPort extends IOPort {

  int PWM_FLOAT = 0;
  int PWM_BRAKE = 1;
  int FORWARD = 1;
  int STOP = 3;
  int FLOAT = 4;

  void setPWMMode(int mode);

  void controlMotor(int power, int mode);

  int getTachoCount();

  void resetTachoCount();
}
