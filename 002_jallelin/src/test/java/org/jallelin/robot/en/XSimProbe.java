package org.jallelin.robot.en;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.text.Document;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.ESimulationMode;

/**
 * Test helper for the facade tests: starts the simulator in HIDDEN mode and reads what a robot
 * program put on its display or PC console.
 */
public class XSimProbe {

	/** Starts the simulator without a window and its session; the facade's factory is made after. */
	public static void startHidden() {
		XAdapter.setSimulationMode(ESimulationMode.HIDDEN);
		XAdapter.initFactory();
		XAdapter.getFactory().getSessionAdapter().startSession();
	}

	private static Object simulationField(String name) throws Exception {
		final Class<?> simulation = Class.forName("org.jallelin.robot.sim.XSimulation");
		final Method get = simulation.getDeclaredMethod("getSimulation");
		get.setAccessible(true);
		final Field field = simulation.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(get.invoke(null));
	}

	/** The simulated display's 8 lines of 16 characters. */
	public static String[] display() throws Exception {
		final Object display = simulationField("mDisplay");
		final Method get = display.getClass().getDeclaredMethod("getDocument");
		get.setAccessible(true);
		final Document document = (Document) get.invoke(display);
		return document.getText(0, document.getLength()).split("\n");
	}

	/** Stands in for the file the PC console's save dialog would ask for. */
	public static File consoleFile() throws Exception {
		final File file = File.createTempFile("console", ".txt");
		file.deleteOnExit();
		final Object console = simulationField("mConsole");
		final Field writer = console.getClass().getDeclaredField("fw");
		writer.setAccessible(true);
		writer.set(console, new FileWriter(file));
		return file;
	}
}
