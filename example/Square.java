import org.jallelin.robot.en.*;

/**
 * Example robot program: a pilot on the motors B and C drives a square,
 * shows each side on the display and beeps at each corner.
 */
public class Square extends XRobot {

  public static void main(String[] args) {
    IPilot pilot = objectFactory.createPilot(EMotorPort.B, EMotorPort.C);
    IDisplay display = objectFactory.createDisplay();
    ISpeaker speaker = objectFactory.createSpeaker();

    for (int side = 1; side <= 4; side++) {
      display.write("Side", 0, 0);
      display.write(side, 5, 0);
      display.refresh();
      pilot.moveStraight(30, WAIT);
      speaker.playBeep();
      pilot.rotateByAngle(90, WAIT);
    }
    display.clear();
    display.write("Done", 0, 0);
    display.refresh();
  }
}
