/*
 * Drives each German facade device on one simulator that runs without a window, and checks what
 * the simulator reports back. Covered are a motor, a pilot on ports A and C, touch sensors, the
 * sound, ultrasonic and light sensors, the display, the speaker, the clock and the PC console. The
 * simulator, the object factory, the session adapter and the clock are made once and shared by
 * every test. Because tests can run in any order, each test resets the counters it later measures.
 * Time checks allow a slack of 50 to 60 ms.
 */
package org.jallelin.robot.de;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.EButtonType;
import org.jallelin.robot.defs.ISessionAdapter;
import org.jallelin.robot.en.XSimProbe;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Robot programs' calls through the German facade, on the simulator without a window. */
@Timeout(60)
class XRoboterTest {

	/**
	 * Shared by all tests and set only once, in starteSimulator.
	 */
	static IObjektfabrik sFabrik;
	static ISessionAdapter sSession;
	static IUhr sUhr;

	/**
	 * The simulator must be running before XRoboter.objektfabrik is read, because the facade's
	 * factory is made only after the simulator starts.
	 */
	@BeforeAll
	static void starteSimulator() {
		XSimProbe.startHidden();
		sFabrik = XRoboter.objektfabrik;
		// The session adapter lets the test act as the user, for example by pressing a brick
		// button or setting the room's noise level.
		sSession = XAdapter.getFactory().getSessionAdapter();
		sUhr = sFabrik.erzeugeUhr();
	}

	@Test
	void einMotorDrehtWieGeheissen() {
		final IMotor motor = sFabrik.erzeugeMotor(EMotoranschluss.B);
		motor.setzeSollgeschwindigkeit(300f);
		motor.setzeSollbeschleunigung(2000f);
		assertEquals(300f, motor.holeSollgeschwindigkeit());
		// Resets the angle so the relative turn of 180 ends near 180, whatever earlier tests did.
		motor.setzeWinkelstandZurueck();
		motor.dreheUmWinkel(180f, XRoboter.ABWARTEN);
		assertEquals(180f, motor.holeWinkelstand(), 3f);
		motor.dreheZuWinkelstand(90f, XRoboter.ABWARTEN);
		assertEquals(90f, motor.holeWinkelstand(), 3f);
		final long t0 = sUhr.holeSystemzeit();
		// The German facade takes the time in seconds, so 0.4 must block for about 400 ms. Turning
		// back from 90 for that long must take off more than 60 degrees.
		motor.dreheZeit(0.4f, XRoboter.RUECKWAERTS, XRoboter.ABWARTEN); // seconds
		assertEquals(400, sUhr.holeSystemzeit() - t0, 60);
		assertTrue(motor.holeWinkelstand() < 30f);
		motor.drehe(XRoboter.VORWAERTS);
		// After 200 ms the motor has had time to speed up, so istInBewegung can be checked while
		// it turns.
		sUhr.warteZeit(200);
		assertTrue(motor.istInBewegung());
		motor.halteAn(XRoboter.ABWARTEN);
		assertFalse(motor.istInBewegung());
		assertFalse(motor.istAusgesetzt());
	}

	@Test
	void einPilotAufAUndCFaehrtWieGeheissen() {
		// Here the track width (10) comes before the wheel diameter (5), as the two getters below
		// confirm.
		final IPilot pilot = sFabrik.erzeugePiloten(EMotoranschluss.A, EMotoranschluss.C, 10f, 5f);
		assertEquals(5f, pilot.holeRaddurchmesser());
		assertEquals(10f, pilot.holeSpurweite());
		pilot.setzeSollgeschwindigkeitMaximal();
		pilot.setzeSollbeschleunigungMaximal();
		pilot.fahreGerade(10f, XRoboter.ABWARTEN);
		assertEquals(10f, pilot.holeTachostand(), 0.2f);
		pilot.dreheUmWinkel(90f, XRoboter.ABWARTEN);
		assertEquals(90f, pilot.holeAusrichtungswinkel(), 1f);
		pilot.dreheZuAusrichtungswinkel(45f, XRoboter.ABWARTEN);
		assertEquals(45f, pilot.holeAusrichtungswinkel(), 1f);
		pilot.setzeZaehlerstaendeZurueck();
		// A radius of 10 turned through 90 degrees is a quarter circle, so the tacho reads 10·π/2
		// ≈ 15.7.
		pilot.fahreRadius(10f, 90f, XRoboter.ABWARTEN);
		assertEquals(90f, pilot.holeAusrichtungswinkel(), 1f);
		assertEquals(10f * Math.PI / 2, pilot.holeTachostand(), 0.3f);
		pilot.setzeZaehlerstaendeZurueck();
		// The first value is the distance and the second the turn: the tacho shows 5 and the
		// heading −45.
		pilot.fahreBogen(5f, -45f, XRoboter.ABWARTEN);
		assertEquals(-45f, pilot.holeAusrichtungswinkel(), 1f);
		assertEquals(5f, pilot.holeTachostand(), 0.2f);
		pilot.setzeZaehlerstaendeZurueck();
		pilot.fahreLenkung(50f, XRoboter.VORWAERTS); // the left wheel stands
		sUhr.warteZeit(300);
		pilot.halteAn(XRoboter.ABWARTEN);
		assertFalse(pilot.istInBewegung());
		// With one wheel standing, the robot pivots on it, and the centre moves on a circle of
		// radius track/2. The heading is therefore tacho·360/(π·track): a tacho of 5 with a track
		// of 10 gives about 57.3 degrees.
		assertEquals(pilot.holeTachostand() * 360 / (Math.PI * pilot.holeSpurweite()), pilot.holeAusrichtungswinkel(), 1f);
		pilot.setzeZaehlerstaendeZurueck();
		// A steering of 0 drives straight, and backward makes the tacho negative.
		pilot.fahreLenkung(0f, XRoboter.RUECKWAERTS);
		sUhr.warteZeit(300);
		pilot.halteAn(XRoboter.ABWARTEN);
		assertTrue(pilot.holeTachostand() < -1f);
	}

	@Test
	void einTastsensorUndEinTasterMeldenDrucke() {
		final ITastsensor tastsensor = sFabrik.erzeugeTastsensor(ESensoranschluss.S1);
		assertFalse(tastsensor.istGedrueckt());
		// Nobody presses S1, so the 100 ms wait runs out and returns false.
		assertFalse(tastsensor.warteBisGedrueckt(100));
		final ITastsensor eingabe = sFabrik.erzeugeTastsensor(ETaster.EINGABE);
		// The simulated ENTER button stays down for 300 ms. It is still pressed right after the
		// press event, and the release event comes within the 1000 ms wait.
		sSession.pressButton(EButtonType.ENTER, 300);
		assertTrue(eingabe.warteBisEreignisGedrueckt(1000));
		assertTrue(eingabe.istGedrueckt());
		assertTrue(eingabe.warteBisEreignisLosgelassen(1000));
		assertTrue(eingabe.warteBisLosgelassen(100));
	}

	@Test
	void derSchallUndDerUltraschallsensorMessen() {
		final ISensor schall = sFabrik.erzeugeSchallsensor(ESensoranschluss.S3);
		schall.setzeTraegheit(50);
		assertEquals(50, schall.holeTraegheit());
		sSession.setNoiseLevel(80);
		// Loud noise (80) must lift the reading above 60 within 2 s, and quiet noise (5) must drop
		// it below 30.
		assertTrue(schall.warteBisGrenzwertUeberschritten(60f, 2000));
		sSession.setNoiseLevel(5);
		assertTrue(schall.warteBisGrenzwertUnterschritten(30f, 2000));
		final ISensor ultraschall = sFabrik.erzeugeUltraschallsensor(ESensoranschluss.S4);
		assertTrue(ultraschall.holeMesswert() > 0);
		// The ultrasonic reading is above 0, so it never falls below 0, and the wait times out.
		assertFalse(ultraschall.warteBisGrenzwertUnterschritten(0f, 100));
	}

	@Test
	void derBeobachterEinesLichtsensorsErhaeltDenNeuenWertUndDieToleranzen() {
		final ILichtsensor licht = sFabrik.erzeugeLichtsensor(ESensoranschluss.S2);
		licht.schalteLichtAus();
		sUhr.warteZeit(50);
		final float dunkel = licht.holeMesswert();
		// A thread-safe list, so the listener's adds and the test's reads do not collide.
		final List<Object[]> ereignisse = new CopyOnWriteArrayList<>();
		// These tolerances must come back unchanged as the last two listener arguments.
		licht.setzeFiltertoleranzen(5f, 0f);
		licht.setzeBeobachter((sensor, wert, rate, wertFilter, rateFilter) -> ereignisse.add(new Object[] { sensor, wert, rate, wertFilter, rateFilter }));
		licht.schalteLichtEin();
		sUhr.warteZeit(100);
		licht.loescheBeobachter();
		final float hell = licht.holeMesswert();
		assertTrue(hell > dunkel);
		// Only the last event is checked: its value must match the reading after the light came
		// on, and its rate must be positive because the light got brighter.
		final Object[] letztes = ereignisse.get(ereignisse.size() - 1);
		assertSame(licht, letztes[0]);
		assertEquals(hell, (Float) letztes[1], 0.01f);
		assertTrue((Float) letztes[2] > 0);
		assertEquals(5f, (Float) letztes[3]);
		assertEquals(0f, (Float) letztes[4]);
	}

	@Test
	void derMonitorZeigtDasGeschriebene() throws Exception {
		final IMonitor monitor = sFabrik.erzeugeMonitor();
		monitor.loescheAlles();
		monitor.schreibe("Hallo", 2, 1);
		monitor.schreibe(42, 0, 2);
		monitor.schreibe('x', 3, 5); // line, then column
		monitor.schreibe(7, 0, 4, 3);
		monitor.schreibe(1.5f, 0, 5);
		monitor.loescheZeichen(1, 3, 2); // line 1 from column 3
		// XSimProbe reads the text of the simulated display, one string per line.
		final String[] zeilen = XSimProbe.display();
		assertEquals("  H  lo", zeilen[1].stripTrailing());
		assertEquals("42", zeilen[2].trim());
		assertEquals("     x", zeilen[3].stripTrailing());
		assertEquals("  7", zeilen[4].stripTrailing());
		assertEquals(1.5f, Float.parseFloat(zeilen[5].trim()));
		monitor.loescheZeile(2);
		monitor.aktualisiereAnzeige();
		assertEquals("", XSimProbe.display()[2].trim());
	}

	@Test
	void derLautsprecherSpieltSoLangeWieGeheissen() {
		final ILautsprecher lautsprecher = sFabrik.erzeugeLautsprecher();
		lautsprecher.setzeLautstaerke(40);
		assertEquals(40, lautsprecher.holeLautstaerke());
		long t0 = sUhr.holeSystemzeit();
		// Each call blocks for its duration: 300 ms and 100 ms add up to about 400 ms.
		lautsprecher.spieleTon(440, 300);
		lautsprecher.spieleTon(880, 100, 20);
		assertEquals(400, sUhr.holeSystemzeit() - t0, 60);
		t0 = sUhr.holeSystemzeit();
		// The 200 ms note plus the 100 ms pause take about 300 ms.
		lautsprecher.spieleKlang(XRoboter.KLAVIER, 4, 200);
		lautsprecher.spielePause(100);
		assertEquals(300, sUhr.holeSystemzeit() - t0, 60);
		t0 = sUhr.holeSystemzeit();
		lautsprecher.spieleBeep();
		lautsprecher.spieleBeepDoppelt();
		lautsprecher.spieleBeepfolge();
		lautsprecher.spieleBeepfolgeAufwaerts();
		lautsprecher.spieleBuzz();
		assertTrue(sUhr.holeSystemzeit() > t0);
	}

	@Test
	void dieUhrWartet() {
		final long t0 = sUhr.holeSystemzeit();
		sUhr.warteZeit(250);
		assertEquals(250, sUhr.holeSystemzeit() - t0, 50);
	}

	@Test
	void diePCKonsoleSchreibtInIhreDatei() throws Exception {
		// XSimProbe points the simulated console's writer at a temporary file, so this must happen
		// before the console is opened.
		final File datei = XSimProbe.consoleFile();
		final IPCKonsole konsole = sFabrik.erzeugePCKonsole();
		konsole.baueVerbindungAuf();
		konsole.schreibe("a");
		konsole.schreibeZeile("b");
		konsole.trenneVerbindung();
		// The file is read only after trenneVerbindung. The "\n" in "ab\n" comes from
		// schreibeZeile.
		assertEquals("ab\n", Files.readString(datei.toPath()));
	}
}
