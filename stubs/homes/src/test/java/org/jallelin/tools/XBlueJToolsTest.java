/*
 * Drives the BlueJ extension inside StandInBlueJ, with the leJOS homes that NXJ_HOME and EV3_HOME
 * name. Each test finds an action through the tools or class menu, starts that action's processes
 * directly, and checks their files, commands and output. Recording answers the two dialogs inside
 * the test, and run waits for a process while applying a viewer's line filter. A second JVM,
 * started through main and startupWith, checks how startup reads the *_HOME variables.
 */
package org.jallelin.tools;

import static org.junit.jupiter.api.Assertions.*;

import bluej.StandInBlueJ;
import bluej.extensions.BlueJ;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jallelin.pc.swing.XLogStreamTextArea;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The extension in the stand-in BlueJ with the stand-in homes (surefire's environment). The menu actions'
 * viewers are windows, which do not open headless, so each test runs an action's steps the way its execute()
 * does (the processes started through the action object that the menu item holds) and checks their work.
 */
class XBlueJToolsTest {
  /**
   * Made absolute because it is passed both to StandInBlueJ and to the child JVM's command line.
   */
  static final File LIB = new File("target/bluej-lib").getAbsoluteFile();
  /**
   * The folder where the tests expect the NXT tools to keep the brick's files: brick under
   * NXJ_HOME.
   */
  static final File NXT_BRICK = new File(System.getenv("NXJ_HOME"), "brick");
  static final File EV3_BRICK = new File(System.getenv("EV3_HOME"), "brick");

  /**
   * Each test gets a new temporary project, and open copies Square.java into it.
   */
  @TempDir File project;
  /**
   * JUnit makes a new test instance for each test method, so each test gets a new Recording.
   */
  Recording tools = new Recording();

  /** The extension, with BlueJ's dialogs answered here. */
  static class Recording extends XBlueJTools {
    List<String> messages = new ArrayList<>();
    /**
     * offered keeps the value the last input dialog suggested, and answer is what that dialog
     * returns, which is null until a test sets it.
     */
    String offered, answer;

    @Override protected void showMessageDialog(String message) {
      messages.add(message);
    }

    @Override protected String showInputDialog(String message, String initialSelectionValue) {
      offered = initialSelectionValue;
      return answer;
    }
  }

  @BeforeEach
  void open() throws IOException {
    Files.copy(new File("../../example/Square.java").toPath(), new File(project, "Square.java").toPath());
    // Opens the project with tools as the extension, after which tools.mBlueJ serves the menu
    // lookups below.
    StandInBlueJ.open(LIB, project, tools);
  }

  XJallelinTools.BAction toolsAction(String name) {
    return action(tools.mBlueJ.getMenuGenerator().getToolsMenuItem(tools.mBlueJ.getCurrentPackage()), name);
  }

  XJallelinTools.BAction classAction(String name) throws Exception {
    return action(StandInBlueJ.classMenuItem(tools.mBlueJ, "Square"), name);
  }

  /**
   * Finds the submenu item whose text is name, asserts it is enabled and returns its action, and
   * fails the test if no item matches. Null items, which a JMenu returns for separators, are
   * skipped.
   */
  static XJallelinTools.BAction action(JMenuItem menu, String name) {
    for (int i = 0; i < ((JMenu) menu).getItemCount(); i++) {
      JMenuItem item = ((JMenu) menu).getItem(i);
      if (null != item && item.getText().equals(name)) {
        assertTrue(item.isEnabled(), name);
        return (XJallelinTools.BAction) item.getAction();
      }
    }
    throw new AssertionError("no menu item " + name);
  }

  /** Waits for the process; returns its output, stderr first, each stderr line passed to filter as the viewer does. */
  static String run(Process p, XLogStreamTextArea.ILogFilter filter) throws Exception {
    StringBuilder out = new StringBuilder();
    // stderr is read to its end before stdout, so the text keeps that order however the process
    // interleaved them, and lines are split on \n only.
    for (String line : new String(p.getErrorStream().readAllBytes()).split("\n")) {
      // A null filter keeps every line. Otherwise only the lines that blockLine does not block are
      // kept.
      if (null == filter || !filter.blockLine(null, line)) out.append(line).append('\n');
    }
    out.append(new String(p.getInputStream().readAllBytes()));
    // A nonzero exit code fails the test, with the whole output as the message.
    assertEquals(0, p.waitFor(), out.toString());
    return out.toString();
  }

  static Set<String> classFiles(File dir) {
    // Returns the sorted names, not paths, of the .class files directly in dir. If dir is missing,
    // list returns null and Set.of throws.
    return Set.of(dir.list((d, n) -> n.endsWith(".class"))).stream().collect(Collectors.toCollection(TreeSet::new));
  }

  static Set<String> entries(File jar) throws IOException {
    try (JarFile j = new JarFile(jar)) {
      // Returns the sorted names of the jar's .class entries, leaving out directories and other
      // files.
      return j.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).collect(Collectors.toCollection(TreeSet::new));
    }
  }

  // --- startup, messages, readiness, Preferences panel ---
  @Test
  void startupFromTheLibFolderFindsTheStandInHomesInEnglishAndGerman() throws Exception {
    // load builds the extension from the lib folder itself, unlike the Recording that the other
    // tests use.
    XBlueJTools loaded = (XBlueJTools) StandInBlueJ.load(LIB);
    BlueJ bluej = StandInBlueJ.open(LIB, project, loaded);
    // All three ready flags must be set, and mInitDetails becomes the failure message.
    assertTrue(loaded.mReadySIM && loaded.mReadyNXT && loaded.mReadyEV3, loaded.mInitDetails);
    // A message still equal to its key, ev3.upload.failed, would mean the lookup found nothing.
    // This one message stands for all of them.
    assertNotEquals("ev3.upload.failed", loaded.MSG_EV3_UPLOAD_FAILED, "every message was looked up");
    JPanel panel = bluej.getPreferenceGenerator().getPanel();
    // The preference panel's first component is a text area that shows mInfo.
    assertEquals(loaded.mInfo, ((JTextArea) panel.getComponent(0)).getText());
    // Set before the second open so that instance reads German messages, and cleared in finally so
    // later tests get English.
    System.setProperty("bluej.language", "german");
    try {
      Recording german = new Recording();
      StandInBlueJ.open(LIB, project, german);
      // The German text must differ from both the English text and the key.
      assertNotEquals(loaded.MSG_EV3_UPLOAD_FAILED, german.MSG_EV3_UPLOAD_FAILED);
      assertNotEquals("ev3.upload.failed", german.MSG_EV3_UPLOAD_FAILED);
    } finally {
      System.clearProperty("bluej.language");
    }
  }

  // --- Simulate compiles the class and starts the simulator JVM on it ---
  @Test
  void simulateCompilesTheClassAndStartsTheSimulatorOnIt() throws Exception {
    XJallelinTools.BAction simulate = classAction(tools.MSG_SIM_START);
    // Compiling first leaves Square.class in the project, which the simulator run needs.
    assertTrue(tools.tryCompileClass(simulate.mTarget));
    assertTrue(new File(project, "Square.class").isFile());
    Process p = simulate.startSimulationProcess();
    try {
      List<String> command = tools.mCommandList;
      // Only the last six entries are compared: the simulator class, language, project folder and
      // class name.
      assertEquals(List.of("org.jallelin.robot.sim.XSimulation", "-l", "en", "-d", project.getPath(), "Square"),
          command.subList(command.size() - 6, command.size()));
      // The class path must end with the simulator jar followed by the project folder.
      assertTrue(command.get(command.indexOf("-classpath") + 1).endsWith("jallelin-sim.jar" + File.pathSeparator + project));
    } finally {
      // Destroyed rather than waited for, because only the start and the command are checked.
      p.destroy();
    }
  }

  // --- the NXT tools: browser, console viewer, flash tool ---
  @Test
  void nxtToolsBrowseReadTheConsoleAndFlashTheBrick() throws Exception {
    NXT_BRICK.mkdirs();
    // The console file is what the console viewer must print and what the browser must list.
    Files.writeString(new File(NXT_BRICK, "console.txt").toPath(), "hello from the brick\n");
    assertTrue(run(toolsAction(tools.MSG_NXT_BROWSER).startNXTBrowserProcess(), null).contains("console.txt"));
    assertTrue(run(toolsAction(tools.MSG_NXT_CONSOLE).startNXTConsoleProcess(), null).contains("hello from the brick"));
    run(toolsAction(tools.MSG_NXT_FLASHTOOL).startNXTFlashProcess(), null);
    // Flashing must leave the brick folder empty. NXJFlashG erases files only, so this holds only
    // while the folder has no subfolders.
    assertEquals(0, NXT_BRICK.list().length);
  }

  // --- NXT compile package (tools menu) and NXT compile (class menu) ---
  @Test
  void nxtCompileAndCompilePackageWriteTheClassFile() throws Exception {
    // Compile package writes Square.class, which is then deleted so the class compile must write
    // it again.
    run(toolsAction(tools.MSG_NXT_COMPILEPACKAGE).startNXTCompilePackageProcess(), null);
    assertEquals(Set.of("Square.class"), classFiles(project));
    new File(project, "Square.class").delete();
    run(classAction(tools.MSG_NXT_COMPILE).startNXTCompileProcess(), null);
    assertEquals(Set.of("Square.class"), classFiles(project));
  }

  // --- NXT upload: compile, then link and upload onto the brick ---
  @Test
  void nxtUploadLinksTheProgramOntoTheBrick() throws Exception {
    XJallelinTools.BAction upload = classAction(tools.MSG_NXT_UPLOAD);
    // The upload action's steps run in order, compile first, because linking needs Square.class.
    run(upload.startNXTCompileProcess(), null);
    run(upload.startNXTUploadProcess(), null);
    Set<String> linked = entries(new File(NXT_BRICK, "Square.nxj"));
    // The .nxj must hold both the program and XRobot, which shows the robot library was on the
    // link class path.
    assertTrue(linked.contains("Square.class") && linked.contains("org/jallelin/robot/en/XRobot.class"), linked.toString());
  }

  // --- EV3 select robot keeps the address as extension property ---
  @Test
  void ev3SelectRobotKeepsTheAddressAndAnEmptyAnswerKeepsTheOldOne() {
    XJallelinTools.BAction select = toolsAction(tools.MSG_EV3_ROBOT);
    tools.answer = "127.0.0.2";
    select.run();
    assertEquals("127.0.0.1", tools.offered);
    assertEquals("127.0.0.2", tools.mBlueJ.getExtensionPropertyString("org.jallelin.robot.id", null));
    // An empty answer keeps the stored address.
    tools.answer = "";
    select.run();
    assertEquals("127.0.0.2", tools.mBlueJ.getExtensionPropertyString("org.jallelin.robot.id", null));
  }

  // --- EV3 control, EV3 SD card, EV3 libs upload ---
  @Test
  void ev3ControlSdCardAndLibsUpload() throws Exception {
    XJallelinTools.BAction libs = toolsAction(tools.MSG_EV3_LIBS);
    // Each userlib file is uploaded into home/lejos/lib on the brick and compared byte by byte.
    assertFalse(tools.mEV3UserlibFiles.isEmpty());
    for (File f : tools.mEV3UserlibFiles) {
      run(libs.startEV3LibUploadProcess("127.0.0.1", f), null);
      assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(EV3_BRICK, "home/lejos/lib/" + f.getName()).toPath()));
    }
    // The control tool's listing, prefixed with /, must show the uploaded lib folder.
    assertTrue(run(toolsAction(tools.MSG_EV3_CONTROL).startEV3ControlProcess(), null).contains("/home/lejos/lib/"));
    // The SD card tool runs from the extension jar on the stand-in home's image; headless here, it stops at its first dialog.
    Process p = toolsAction(tools.MSG_EV3_SDCARD).startEV3SDCardProcess();
    // Only stderr is read, which holds the headless failure's stack trace naming the method that
    // opens the first dialog.
    String out = new String(p.getErrorStream().readAllBytes());
    p.waitFor();
    assertTrue(out.contains("HeadlessException") && out.contains("EV3SDCard.choose"), out);
  }

  // --- EV3 compile package (tools menu) and EV3 compile (class menu: compile, then jar with manifest-ev3) ---
  @Test
  void ev3CompileJarsAllClassFilesTheCompileWrote() throws Exception {
    // Lap has an anonymous class and a member class, so compiling it writes three class files.
    Files.writeString(new File(project, "Lap.java").toPath(),
        "public class Lap { Runnable r = new Runnable() { public void run() {} }; class Leg {} }\n");
    run(toolsAction(tools.MSG_EV3_COMPILEPACKAGE).startEV3CompilePackageProcess(), null);
    assertEquals(Set.of("Lap$1.class", "Lap$Leg.class", "Lap.class", "Square.class"), classFiles(project));
    XJallelinTools.BAction compile = action(StandInBlueJ.classMenuItem(tools.mBlueJ, "Lap"), tools.MSG_EV3_COMPILE);
    // The compile output passes through mClassFileFilter, which records the class files written,
    // and the jar step then packs those.
    run(compile.startEV3CompileProcess(), tools.mClassFileFilter);
    run(compile.startEV3JarProcess(), null);
    File jar = new File(project, "Lap.jar");
    // The jar holds Lap's three class files but not Square.class, even though Square.class is also
    // in the project.
    assertEquals(Set.of("Lap$1.class", "Lap$Leg.class", "Lap.class"), entries(jar));
    try (JarFile j = new JarFile(jar)) {
      // The manifest must name Lap as the Main-Class.
      assertEquals("Lap", j.getManifest().getMainAttributes().getValue("Main-Class"));
    }
  }

  // --- EV3 upload: compile, jar, upload onto the brick ---
  @Test
  void ev3UploadPutsTheJarIntoTheBricksPrograms() throws Exception {
    XJallelinTools.BAction upload = classAction(tools.MSG_EV3_UPLOAD);
    run(upload.startEV3CompileProcess(), tools.mClassFileFilter);
    run(upload.startEV3JarProcess(), null);
    run(upload.startEV3UploadProcess(tools.getPropertyString("org.jallelin.robot.id", "10.0.1.1")), null);
    // The jar must land in home/lejos/programs on the brick and hold only Square.class.
    assertEquals(Set.of("Square.class"), entries(new File(EV3_BRICK, "home/lejos/programs/Square.jar")));
  }

  // --- the rules the actions rest on ---
  @Test
  void classPathsAreBuiltFromTheLibFoldersJarsAndClassFiles() throws Exception {
    File lib = new File(project, "lib");
    File userlib = new File(lib, "userlib");
    new File(userlib, "more").mkdirs();
    // Builds a userlib in the project's own lib folder, holding a copy of the simulator jar.
    Files.copy(new File(LIB, "userlib/jallelin-sim.jar").toPath(), new File(userlib, "jallelin-sim.jar").toPath());
    // Adds a .JAR in upper case inside a subfolder, a .class and a .txt, of which only the .txt
    // must stay off the class path.
    for (String name : new String[] {"more/Extra.JAR", "Tool.class", "notes.txt"}) {
      Files.writeString(new File(userlib, name).toPath(), "");
    }
    XBlueJTools t = new XBlueJTools();
    StandInBlueJ.open(lib, project, t);
    assertTrue(t.mReadySIM);
    // Compared as sets, so the order of the class path is not checked.
    assertEquals(Set.of(userlib + "/jallelin-sim.jar", userlib + "/more/Extra.JAR", userlib + "/Tool.class"),
        Set.of(t.mSIMClasspath.split(File.pathSeparator)));
    new File(userlib, "jallelin-sim.jar").delete();
    StandInBlueJ.open(lib, project, t = new XBlueJTools());
    // Without jallelin-sim.jar in userlib, the simulator is not ready.
    assertFalse(t.mReadySIM, "a userlib without jallelin-sim.jar");
    for (File f : new File[] {new File(userlib, "more/Extra.JAR"), new File(userlib, "Tool.class")}) f.delete();
    StandInBlueJ.open(lib, project, t = new XBlueJTools());
    // With no jar left at all, only notes.txt remains and the simulator still is not ready.
    assertFalse(t.mReadySIM, "a userlib without jar files");
    // The EV3 userlib jars go on the compile class path only, not on the PC tools' class path.
    assertTrue(tools.mEV3Classpath.contains("jallelin-ev3.jar") && !tools.mEV3ClasspathPC.contains("jallelin-ev3.jar"));
  }

  /** Started in a second JVM with another environment: prints what startup found. */
  public static void main(String[] args) {
    XBlueJTools t = new XBlueJTools();
    StandInBlueJ.open(new File(args[0]), new File(args[1]), t);
    // Prints one line with no line end: the NXT home, the EV3 home, then the SIM, NXT and EV3
    // flags.
    System.out.print(t.mNXTHome + " " + t.mEV3Home + " " + t.mReadySIM + " " + t.mReadyNXT + " " + t.mReadyEV3);
  }

  /** The *_HOME variables are those of env only. */
  String startupWith(java.util.Map<String, String> env) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), getClass().getName(), LIB.getPath(), project.getPath());
    pb.environment().putAll(env);
    // putAll runs first, then the inherited keys that end in _HOME and are missing from env are
    // removed. Other inherited variables stay.
    pb.environment().keySet().removeIf(k -> !env.containsKey(k) && k.endsWith("_HOME"));
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  @Test
  void withoutHomeVariablesTheLeJOSHomesAreFoundInJallelinHomeAndTheFlagsFollowTheEnvironment() throws Exception {
    Path home = project.toPath().resolve("jallelin");
    // This is a decoy folder. The expected EV3 home below is leJOS_EV3, not this one.
    Files.createDirectories(home.resolve("leJOS_EV3_old"));
    // The links place the real homes under JALLELIN_HOME with the names that startup looks for.
    Files.createSymbolicLink(home.resolve("leJOS_NXJ_0.9.1"), Path.of(System.getenv("NXJ_HOME")));
    Files.createSymbolicLink(home.resolve("leJOS_EV3"), Path.of(System.getenv("EV3_HOME")));
    // A prefix match for NXJ, the exact name for EV3; an invalid LEJOS_NXJ_JAVA_HOME clears the NXT flag.
    assertEquals(home.resolve("leJOS_NXJ_0.9.1") + " " + home.resolve("leJOS_EV3") + " true false true",
        startupWith(java.util.Map.of("JALLELIN_HOME", home.toString(), "JAVA_HOME", System.getenv("JAVA_HOME"),
            "LEJOS_NXJ_JAVA_HOME", home.resolve("none").toString(), "LEJOS_EV3_JAVA_HOME", System.getenv("LEJOS_EV3_JAVA_HOME"))));
    // An invalid JAVA_HOME clears the simulator's flag, and the EV3's, whose JDK falls back to it.
    java.util.Map<String, String> env = new java.util.HashMap<>(System.getenv());
    env.remove("LEJOS_EV3_JAVA_HOME");
    env.put("JAVA_HOME", home.resolve("none").toString());
    // The homes now come from the inherited NXJ_HOME and EV3_HOME, and only the NXT flag stays
    // true.
    assertEquals(System.getenv("NXJ_HOME") + " " + System.getenv("EV3_HOME") + " false true false", startupWith(env));
  }

  @Test
  void theClassFileFilterRecordsTheWrittenClassFilesForTheJar() throws Exception {
    XLogStreamTextArea.ILogFilter filter = tools.mClassFileFilter;
    // A wrote line for a .class file, a wrote line for a .java file and a loading line are all
    // blocked from the viewer, while a compiler error passes through.
    assertTrue(filter.blockLine(null, "[wrote RegularFileObject[" + project + "/a/B.class]]"));
    assertTrue(filter.blockLine(null, "[wrote RegularFileObject[" + project + "/a/B.java]]"));
    assertTrue(filter.blockLine(null, "[loading " + project + "/Square.java]"));
    assertFalse(filter.blockLine(null, "Square.java:3: error: ';' expected"));
    classAction(tools.MSG_EV3_COMPILE).startEV3JarProcess().waitFor();
    List<String> command = tools.mCommandList;
    // From [wrote RegularFileObject[<project>/a/B.class]] the filter kept a/B.class, the path
    // after the project folder. The .java line was not recorded.
    assertEquals(List.of("Square", "a/B.class"), command.subList(command.size() - 2, command.size()));
  }

  @Test
  @org.junit.jupiter.api.Timeout(10)
  void aPromptWithoutLineEndStallsNoViewerAndIsShownAtTheEnd() throws Exception {
    // The piped stream stays open with no line end, so the waiting viewer's read blocks after
    // Name?.
    java.io.PipedOutputStream prompt = new java.io.PipedOutputStream();
    XLogStreamTextArea waiting = new XLogStreamTextArea(), other = new XLogStreamTextArea();
    waiting.startLogging(new java.io.PipedInputStream(prompt));
    prompt.write("Name? ".getBytes());
    // The other viewer must still get its line through while the first one waits, and the
    // 10-second timeout catches a stall.
    other.startLogging(new java.io.ByteArrayInputStream("done\n".getBytes()));
    while (!other.getText().equals("done\n")) Thread.sleep(10);
    waiting.stopLogging();
    // On stop, the unfinished prompt is shown with a line end added.
    assertEquals("Name? \n", waiting.getText());
  }

  @Test
  void aSecondClickOnTheRunningActionSaysStartedAndAnotherActionSaysRunning() throws Exception {
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    // Holds the connection lock on a thread named for the NXT browser action, as a browser that is
    // still running would.
    Thread browser = new Thread(() -> {
      XJallelinTools.sConnectionLock.lock();
      try {
        done.await();
      } catch (InterruptedException e) {
      } finally {
        XJallelinTools.sConnectionLock.unlock();
      }
    }, XJallelinTools.NXT_BROWSER_ACTION);
    browser.start();
    while (!XJallelinTools.sConnectionLock.isLocked()) Thread.sleep(10);
    toolsAction(tools.MSG_NXT_BROWSER).run();
    toolsAction(tools.MSG_NXT_FLASHTOOL).run();
    classAction(tools.MSG_EV3_UPLOAD).run();
    done.countDown();
    browser.join();
    // The browser's own item must report that it started, and the flash tool and the EV3 upload
    // must both report the browser running.
    assertEquals(List.of(tools.MSG_NXT_BROWSER_STARTED, tools.MSG_NXT_BROWSER_RUNNING, tools.MSG_NXT_BROWSER_RUNNING), tools.messages);
  }
}
