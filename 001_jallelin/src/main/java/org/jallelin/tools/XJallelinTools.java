/*
 * Implements a BlueJ extension base that at startup searches the machine for a JDK, the simulator
 * library directory and the NXT and EV3 leJOS installations. It records executable paths,
 * classpaths, three readiness flags and a localized setup report in instance fields. Menu actions
 * are the inner BAction subclasses. Each one runs on its own thread named after its action type
 * and takes the shared static locks in the order it added them. It then refills the shared command
 * list under a lock on mPB and starts an external JVM, javac or jar process whose output an
 * XProcessViewer shows. Subclasses supply the UI language, paths, property storage, dialogs and
 * the check that compiles a class, and startup must run before any action because every start
 * method reads the fields it fills.
 */
package org.jallelin.tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.jallelin.pc.swing.XLogStreamTextArea;

import bluej.extensions.Extension;

/**
 * Subclasses implement the abstract hooks below; every path, classpath and message field used by
 * the inner action classes is set in startup, so an action built before startup runs would find
 * nulls or untranslated keys.
 */
abstract public class XJallelinTools extends Extension {
/**
 * Windows is detected from the file name separator, which is a backslash only on Windows; this one
 * flag picks executable suffixes, default install roots, search directories and the quoting done
 * by decoratedPath.
 */
public static final boolean WINDOWS=('\\'==java.io.File.separatorChar);
/**
 * Passed as both -source and -target to javac when compiling for the NXT; the EV3 value below
 * plays the same role in prepareEV3CompileCommand.
 */
public static final String JAVA_VERSION_NXT="1.6";
public static final String JAVA_VERSION_EV3="1.7";
/**
 * Computed once when the class is initialized, from getRMIPort; startSimulationProcess only
 * forwards it when it is greater than zero, so the -1 for an unset or unparsable value means no
 * port property is passed.
 */
public static final int RMI_PORT=getRMIPort();
static final boolean LOGGING = false;
static final java.io.PrintStream LOGFILE=null;
/**
 * Returned by getToolsVersion and written into the summary that startup stores in mInfo.
 */
static final String VERSION_NUMBER="1.2.1";
static final String COPYRIGHT="2012-2018";
/**
 * Each action type string is also the name of the thread that runs that action, because
 * startExecutionThread names the thread after mType. aquireLocksAndExecute compares a lock owner's
 * thread name with these constants to choose the message shown.
 */
static final String NXT_BROWSER_ACTION="NXT_BROWSER_ACTION";
static final String NXT_CONSOLE_ACTION="NXT_CONSOLE_ACTION";
static final String NXT_FLASH_ACTION="NXT_FLASH_ACTION";
static final String NXT_COMPILE_ACTION="NXT_COMPILE_ACTION";
static final String NXT_COMPILEPACKAGE_ACTION="NXT_COMPILEPACKAGE_ACTION";
static final String NXT_UPLOAD_ACTION="NXT_UPLOAD_ACTION";
static final String EV3_CONTROL_ACTION="EV3_CONTROL_ACTION";
static final String EV3_SELECT_ROBOT_ACTION="EV3_SELECT_ROBOT_ACTION";
static final String EV3_SDCARD_ACTION="EV3_SDCARD_ACTION";
static final String EV3_LIBS_UPLOAD_ACTION="EV3_LIBS_UPLOAD_ACTION";
static final String EV3_COMPILE_ACTION="EV3_COMPILE_ACTION";
static final String EV3_COMPILEPACKAGE_ACTION="EV3_COMPILEPACKAGE_ACTION";
static final String EV3_UPLOAD_ACTION="EV3_UPLOAD_ACTION";
static final String SIMULATE_ACTION="SIMULATE_ACTION";
/**
 * Directory name prefixes under the Java folder of the program root, tried in this order; the
 * first matching directory that holds lib\tools.jar becomes the simulation VM.
 */
static final String[] VM_NAMES_WIN={"jdk1.9","jdk1.8","jdk1.7","jdk1.6"};
/**
 * Same role on other systems, matched against the subdirectories of /usr/lib/jvm in this order, so
 * for example a java-9 directory wins over a java-8 one when both contain lib/tools.jar.
 */
static final String[] VM_NAMES_LINUX={
    "java-9-oracle","jdk-9-oracle","java-9-openjdk",
    "java-8-oracle","jdk-8-oracle","java-8-openjdk",
    "java-7-oracle","jdk-7-oracle","java-7-sun","java-7-openjdk",
    "java-6-oracle","java-6-sun","java-6-openjdk"
    };
    
/**
 * Every MSG_ field starts out holding a resource bundle key, and initMessages replaces it with the
 * text looked up under that key. A second call would look up translated text as keys and fail, so
 * messages are initialized once per instance. If loading stops partway, the remaining fields keep
 * their key strings, which are then shown as is.
 */
protected String MSG_ROBOT="robot.prompt";
protected String MSG_ROBOT_EXT="robot.ext.title";
protected String MSG_ROBOT_EXT_INFO="robot.ext.info";
protected String MSG_INFO="info.prompt";
protected String MSG_VERSION="info.version";
protected String MSG_AUTHOR="info.author";
protected String MSG_WARNING="warn.prompt";
protected String MSG_ERROR="err.prompt";
protected String MSG_URL_ERROR="err.url";
protected String MSG_ENV_VAR="env.prompt";
protected String MSG_ENV_VAR_OK="env.valid";
protected String MSG_ENV_VAR_NOT_OK="env.invalid";
protected String MSG_ENV_VAR_NOT_DEFINED="env.undefined";
protected String MSG_DIR_FOUND ="dir.yes";
protected String MSG_DIR_NOT_FOUND ="dir.no";
protected String MSG_FILE_FOUND ="file.yes";
protected String MSG_FILE_NOT_FOUND="file.no";
protected String MSG_NO_JAR_FILE_IN_DIR="file.jar.no";
protected String MSG_JVM_FOUND ="jvm.yes";
protected String MSG_JVM_NOT_FOUND ="jvm.no";
protected String MSG_NXJ_FOUND="nxj.yes";
protected String MSG_NXJ_NOT_FOUND="nxj.no";
protected String MSG_EV3_FOUND="ev3.yes";
protected String MSG_EV3_NOT_FOUND="ev3.no";
protected String MSG_SHOW_DETAILS="details.show";
protected String MSG_INIT_DETAILS="details.init";
protected String MSG_COMPILING_PACKAGE="comp.package";
protected String MSG_COMPILING="comp.prompt";
protected String MSG_COMPILATION_RUNNING="comp.running";
protected String MSG_COMPILATION_COMPLETED="comp.completed";
protected String MSG_COMPILATION_FAILED="comp.failed";
protected String MSG_JAR="jar.prompt";
protected String MSG_JAR_COMPLETED="jar.completed";
protected String MSG_JAR_FAILED="jar.failed";
protected String MSG_SIMULATION="sim.title";
protected String MSG_SIM_INIT="sim.init";
protected String MSG_SIM_READY="sim.ready.yes";
protected String MSG_SIM_NOT_READY="sim.ready.no";
protected String MSG_SIM_START="sim.prompt";
protected String MSG_SIM_STARTED="sim.started";
protected String MSG_SIM_RUNNING="sim.running";
protected String MSG_NXT="nxt.prompt";
protected String MSG_NXT_INIT="nxt.init";
protected String MSG_NXT_READY="nxt.ready.yes";
protected String MSG_NXT_NOT_READY="nxt.ready.no";
protected String MSG_NXT_BROWSER="nxt.browser.prompt";
protected String MSG_NXT_BROWSER_STARTED="nxt.browser.started";
protected String MSG_NXT_BROWSER_RUNNING="nxt.browser.running";
protected String MSG_NXT_CONSOLE="nxt.console.prompt";
protected String MSG_NXT_CONSOLE_STARTED="nxt.console.started";
protected String MSG_NXT_CONSOLE_RUNNING="nxt.console.running";
protected String MSG_NXT_FLASHTOOL="nxt.flash.prompt";
protected String MSG_NXT_FLASHTOOL_STARTED="nxt.flash.started";
protected String MSG_NXT_FLASHTOOL_RUNNING="nxt.flash.running";
protected String MSG_NXT_COMPILEPACKAGE="nxt.comp.package";
protected String MSG_NXT_COMPILE="nxt.comp.prompt";
protected String MSG_NXT_UPLOAD="nxt.upload.prompt";
protected String MSG_NXT_UPLOAD_RUNNING="nxt.upload.running";
protected String MSG_EV3="ev3.prompt";
protected String MSG_EV3_INIT="ev3.init";
protected String MSG_EV3_READY="ev3.ready.yes";
protected String MSG_EV3_NOT_READY="ev3.ready.no";
protected String MSG_EV3_CONTROL="ev3.control.prompt";
protected String MSG_EV3_CONTROL_STARTED="ev3.control.started";
protected String MSG_EV3_CONTROL_RUNNING="ev3.control.running";
protected String MSG_EV3_ROBOT="ev3.robot.prompt";
protected String MSG_EV3_ROBOT_ADDRESS="ev3.robot.address";
protected String MSG_EV3_SDCARD="ev3.sdcard.prompt";
protected String MSG_EV3_SDCARD_STARTED="ev3.sdcard.started";
protected String MSG_EV3_SDCARD_RUNNING="ev3.sdcard.running";
protected String MSG_EV3_LIBS="ev3.libs.prompt";
protected String MSG_EV3_LIBS_RUNNING="ev3.libs.running";
protected String MSG_EV3_LIBS_COMPLETED="ev3.libs.completed";
protected String MSG_EV3_LIBS_FAILED="ev3.libs.failed";
protected String MSG_EV3_COMPILEPACKAGE="ev3.comp.package";
protected String MSG_EV3_COMPILE="ev3.comp.prompt";
protected String MSG_EV3_UPLOAD="ev3.upload.prompt";
protected String MSG_EV3_UPLOAD_RUNNING="ev3.upload.running";
protected String MSG_EV3_UPLOAD_COMPLETED="ev3.upload.completed";
protected String MSG_EV3_UPLOAD_FAILED="ev3.upload.failed";
/**
 * Set by startup to "de" or "en" only; it selects the bundle locale and is passed to the
 * simulation with -l.
 */
protected String mLanguage;
/**
 * Full path of the java executable used for the simulation; left as an empty string when no JDK is
 * found.
 */
protected String mSIMJava;
protected String mSIMClasspath;
/**
 * Root under which default install folders are searched: a Program Files folder on Windows,
 * /usr/share elsewhere.
 */
protected String mProgramRootPath;
/**
 * Holds JALLELIN_HOME or the default folder under mProgramRootPath, and it is searched first for
 * leJOS homes. It is null only when the variable is unset and the default folder is missing.
 */
protected String mJallelinHome;
protected String mNXTHome;
protected String mNXTJava;
protected String mNXTJavac;
/**
 * classes.jar under lib/nxt of mNXTHome; it is the bootclasspath both for javac and for the
 * link-and-upload tool.
 */
protected String mNXTRuntime;
/**
 * Classpath built from lib/userlib of the NXT home. It can be null when that folder holds no jar
 * or class file, and then the compile and upload commands fall back as shown there.
 */
protected String mNXTClasspath;
/**
 * Jars from lib/pc of the NXT home, used as the classpath of the PC-side leJOS tools started for
 * the browser, console, flash and upload actions.
 */
protected String mNXTClasspathPC;
protected String mEV3Home;
/**
 * Path of the jar tool of the EV3 JDK, used by startEV3JarProcess to bundle compiled classes.
 */
protected String mEV3Jar;
protected String mEV3Java;
protected String mEV3Javac;
/**
 * rt.jar of the EV3 JDK's jre, passed as -bootclasspath so EV3 code is compiled against that
 * runtime rather than the running VM's.
 */
protected String mEV3Runtime;
/**
 * Jars from lib/ev3, with the lib/userlib jars appended at the end of the EV3 section of startup;
 * it is always passed as -classpath when compiling EV3 code.
 */
protected String mEV3Classpath;
/**
 * Jars from lib/pc followed by the lib/ev3 jars; it is built before the userlib jars are appended
 * to mEV3Classpath, so it does not contain them.
 */
protected String mEV3ClasspathPC;
/**
 * The lib/userlib folder path of the EV3 home, set even when that folder is missing; the jar step
 * reads manifest-ev3 from it.
 */
protected String mEV3LibUser;
/**
 * Filled with every jar and class file found below the EV3 userlib folder when startup builds that
 * classpath; EV3LibsUploadAction uploads each entry to the robot.
 */
protected ArrayList<java.io.File> mEV3UserlibFiles=new ArrayList();
/**
 * The three ready flags start true in startup and each failed check clears one; later steps of a
 * section test them to skip checks that depend on earlier ones.
 */
protected boolean mReadyNXT;
protected boolean mReadyEV3;
protected boolean mReadySIM;
/**
 * mInitDetails holds the full setup report built by startup, and mInfo holds the version line plus
 * one readiness line for each of the three targets.
 */
protected String mInitDetails;
protected String mInfo;
/**
 * Created in startup over mCommandList itself. ProcessBuilder does not copy the list passed to its
 * constructor, so clearing and refilling mCommandList changes the command this builder starts.
 * Every start method therefore fills the list and calls start while synchronized on mPB.
 */
protected ProcessBuilder mPB;
protected ArrayList<String> mCommandList=new ArrayList();
/**
 * One shared filter: the EV3 compile step fills it with the class files javac reports, and
 * startEV3JarProcess reads them. Both EV3 actions that use it also take sCompileLock, so two such
 * compiles cannot fill it at once.
 */
protected XClassFileFilter mClassFileFilter=new XClassFileFilter();
/**
 * Static, so one instance is shared by every action. sConnectionLock is taken by actions that talk
 * to a robot, and sCompileLock by actions that compile.
 */
static XReentrantLock sConnectionLock=new XReentrantLock();
static XReentrantLock sCompileLock=new XReentrantLock();

/**
 * Reads the port from the system property org.jallelin.rmi.port, else from the environment
 * variable named by SIMDefs.KEY_RMI_PORT_ENV. An unset or unparsable value gives -1. 0 selects the
 * standard RMI registry port, 1099. Any other value, negative ones included, is returned as is.
 */
private static int getRMIPort(){
  // The system property wins; the environment variable is read only when the property is absent.
  String portNum=System.getProperty(org.jallelin.pc.defs.SIMDefs.KEY_RMI_PORT);
  if(null==portNum) portNum=System.getenv(org.jallelin.pc.defs.SIMDefs.KEY_RMI_PORT_ENV);
  int port=-1;
  if(null!=portNum){
    try{
      // A value that does not parse leaves port at -1, which is swallowed here; for example "abc"
      // gives -1, and "0" becomes 1099 below.
      port=Integer.parseInt(portNum);
    }
    catch(Exception consumed){}
    if(0==port) port=java.rmi.registry.Registry.REGISTRY_PORT;
  }
  return port;
}

/**
Gets the language of the user interface, e.g. "de".
@return the language code
*/
abstract protected String getLanguage();

/**
Gets the path of the sim lib directory
@return the path of the sim lib directory
*/
abstract protected String getSimLibDirPath();

/**
Gets the absolute path of the jallelin-tools jar file
@return the absolute path of the {@code jallelin-tools.jar} file
*/
abstract protected String getJallelinToolsPath();

/**
 * Called by SimulateAction before the simulation starts; false makes the action return without
 * starting any process.
 */
abstract protected boolean tryCompileClass(XActionTarget target);

/**
 * Used with the key org.jallelin.robot.id and a default address; the value set through
 * setPropertyString is read back here by the upload actions.
 */
abstract protected String getPropertyString(String key,String defaultValue);

abstract protected void setPropertyString(String key,String value);

/**
 * Used for every lock-contention message and for every process that fails to start.
 */
abstract protected void showMessageDialog(String msg);

/**
 * A null or empty result is ignored by EV3SelectRobotAction, so cancelling the dialog keeps the
 * stored robot id.
 */
abstract protected String showInputDialog(String msg,String initialSelectionValue);

/**
 * The locale is built from mLanguage, so this must run after startup has set it. A key missing
 * from the bundle throws MissingResourceException, which ends the assignments at that field. The
 * catch prints the error and leaves that field and every later one holding its key.
 */
private void initMessages(){
  try{
    java.util.ResourceBundle messages=
      java.util.ResourceBundle.getBundle(
        "resources/properties/jallelin-tools-messages",
        new java.util.Locale(mLanguage));
    // Each assignment reads the key the field currently holds and replaces it with the translated
    // text.
    MSG_ROBOT=messages.getString(MSG_ROBOT);
    MSG_ROBOT_EXT=messages.getString(MSG_ROBOT_EXT);
    MSG_ROBOT_EXT_INFO=messages.getString(MSG_ROBOT_EXT_INFO);
    MSG_VERSION=messages.getString(MSG_VERSION);
    MSG_AUTHOR=messages.getString(MSG_AUTHOR);
    MSG_INFO=messages.getString(MSG_INFO);
    MSG_WARNING=messages.getString(MSG_WARNING);
    MSG_ERROR=messages.getString(MSG_ERROR);
    MSG_URL_ERROR=messages.getString(MSG_URL_ERROR);
    MSG_ENV_VAR=messages.getString(MSG_ENV_VAR);
    MSG_ENV_VAR_OK=messages.getString(MSG_ENV_VAR_OK);
    MSG_ENV_VAR_NOT_OK=messages.getString(MSG_ENV_VAR_NOT_OK);
    MSG_ENV_VAR_NOT_DEFINED=messages.getString(MSG_ENV_VAR_NOT_DEFINED);
    MSG_DIR_FOUND=messages.getString(MSG_DIR_FOUND);
    MSG_DIR_NOT_FOUND=messages.getString(MSG_DIR_NOT_FOUND);
    MSG_FILE_FOUND=messages.getString(MSG_FILE_FOUND);
    MSG_FILE_NOT_FOUND=messages.getString(MSG_FILE_NOT_FOUND);
    MSG_NO_JAR_FILE_IN_DIR=messages.getString(MSG_NO_JAR_FILE_IN_DIR);
    MSG_JVM_FOUND=messages.getString(MSG_JVM_FOUND);
    MSG_JVM_NOT_FOUND=messages.getString(MSG_JVM_NOT_FOUND);
    MSG_NXJ_FOUND=messages.getString(MSG_NXJ_FOUND);
    MSG_NXJ_NOT_FOUND=messages.getString(MSG_NXJ_NOT_FOUND);
    MSG_EV3_FOUND=messages.getString(MSG_EV3_FOUND);
    MSG_EV3_NOT_FOUND=messages.getString(MSG_EV3_NOT_FOUND);
    MSG_SHOW_DETAILS=messages.getString(MSG_SHOW_DETAILS);
    MSG_INIT_DETAILS=messages.getString(MSG_INIT_DETAILS);
    MSG_COMPILING_PACKAGE=messages.getString(MSG_COMPILING_PACKAGE);
    MSG_COMPILING=messages.getString(MSG_COMPILING);
    MSG_COMPILATION_RUNNING=messages.getString(MSG_COMPILATION_RUNNING);
    MSG_COMPILATION_COMPLETED=messages.getString(MSG_COMPILATION_COMPLETED);
    MSG_COMPILATION_FAILED=messages.getString(MSG_COMPILATION_FAILED);
    MSG_JAR=messages.getString(MSG_JAR);
    MSG_JAR_COMPLETED=messages.getString(MSG_JAR_COMPLETED);
    MSG_JAR_FAILED=messages.getString(MSG_JAR_FAILED);
    MSG_SIMULATION=messages.getString(MSG_SIMULATION);
    MSG_SIM_INIT=messages.getString(MSG_SIM_INIT);
    MSG_SIM_READY=messages.getString(MSG_SIM_READY);
    MSG_SIM_NOT_READY=messages.getString(MSG_SIM_NOT_READY);
    MSG_SIM_START=messages.getString(MSG_SIM_START);
    MSG_SIM_STARTED=messages.getString(MSG_SIM_STARTED);
    MSG_SIM_RUNNING=messages.getString(MSG_SIM_RUNNING);
    MSG_NXT=messages.getString(MSG_NXT);
    MSG_NXT_INIT=messages.getString(MSG_NXT_INIT);
    MSG_NXT_READY=messages.getString(MSG_NXT_READY);
    MSG_NXT_NOT_READY=messages.getString(MSG_NXT_NOT_READY);
    MSG_NXT_BROWSER=messages.getString(MSG_NXT_BROWSER);
    MSG_NXT_BROWSER_STARTED=messages.getString(MSG_NXT_BROWSER_STARTED);
    MSG_NXT_BROWSER_RUNNING=messages.getString(MSG_NXT_BROWSER_RUNNING);
    MSG_NXT_CONSOLE=messages.getString(MSG_NXT_CONSOLE);
    MSG_NXT_CONSOLE_STARTED=messages.getString(MSG_NXT_CONSOLE_STARTED);
    MSG_NXT_CONSOLE_RUNNING=messages.getString(MSG_NXT_CONSOLE_RUNNING);
    MSG_NXT_FLASHTOOL=messages.getString(MSG_NXT_FLASHTOOL);
    MSG_NXT_FLASHTOOL_STARTED=messages.getString(MSG_NXT_FLASHTOOL_STARTED);
    MSG_NXT_FLASHTOOL_RUNNING=messages.getString(MSG_NXT_FLASHTOOL_RUNNING);
    MSG_NXT_COMPILEPACKAGE=messages.getString(MSG_NXT_COMPILEPACKAGE);
    MSG_NXT_COMPILE=messages.getString(MSG_NXT_COMPILE);
    MSG_NXT_UPLOAD=messages.getString(MSG_NXT_UPLOAD);
    MSG_NXT_UPLOAD_RUNNING=messages.getString(MSG_NXT_UPLOAD_RUNNING);
    MSG_EV3=messages.getString(MSG_EV3);
    MSG_EV3_INIT=messages.getString(MSG_EV3_INIT);
    MSG_EV3_READY=messages.getString(MSG_EV3_READY);
    MSG_EV3_NOT_READY=messages.getString(MSG_EV3_NOT_READY);
    MSG_EV3_CONTROL=messages.getString(MSG_EV3_CONTROL);
    MSG_EV3_CONTROL_STARTED=messages.getString(MSG_EV3_CONTROL_STARTED);
    MSG_EV3_CONTROL_RUNNING=messages.getString(MSG_EV3_CONTROL_RUNNING);
    MSG_EV3_ROBOT=messages.getString(MSG_EV3_ROBOT);
    MSG_EV3_ROBOT_ADDRESS=messages.getString(MSG_EV3_ROBOT_ADDRESS);
    MSG_EV3_SDCARD=messages.getString(MSG_EV3_SDCARD);
    MSG_EV3_SDCARD_STARTED=messages.getString(MSG_EV3_SDCARD_STARTED);
    MSG_EV3_SDCARD_RUNNING=messages.getString(MSG_EV3_SDCARD_RUNNING);
    MSG_EV3_LIBS=messages.getString(MSG_EV3_LIBS);
    MSG_EV3_LIBS_RUNNING=messages.getString(MSG_EV3_LIBS_RUNNING);
    MSG_EV3_LIBS_COMPLETED=messages.getString(MSG_EV3_LIBS_COMPLETED);
    MSG_EV3_LIBS_FAILED=messages.getString(MSG_EV3_LIBS_FAILED);
    MSG_EV3_COMPILEPACKAGE=messages.getString(MSG_EV3_COMPILEPACKAGE);
    MSG_EV3_COMPILE=messages.getString(MSG_EV3_COMPILE);
    MSG_EV3_UPLOAD=messages.getString(MSG_EV3_UPLOAD);
    MSG_EV3_UPLOAD_RUNNING=messages.getString(MSG_EV3_UPLOAD_RUNNING);
    MSG_EV3_UPLOAD_COMPLETED=messages.getString(MSG_EV3_UPLOAD_COMPLETED);
    MSG_EV3_UPLOAD_FAILED=messages.getString(MSG_EV3_UPLOAD_FAILED);
  }
  catch(Exception e){
    // Failure is only printed; startup goes on and builds its reports with whatever mix of text
    // and keys the fields now hold.
    System.out.println(
      "Robot extension: Internationialization of messages failed."+
      " Details:\n"+e.getMessage());
  }
}

/**
 * Probes the three targets in a fixed order: simulator, NXT, EV3. Each check appends a line to one
 * report, and each failure clears only that target's flag, so one run lists every problem found.
 * No check stops startup, so actions can be invoked even when a flag is false.
 */
public void startup(){
  // Any language other than "de" falls back to English, so mLanguage never holds a third value.
  switch(getLanguage()){
  case "de":
    mLanguage="de";
    break;
  default:
    mLanguage="en";
  }
  initMessages();
  // --- init ---
  mReadyNXT=true;
  mReadyEV3=true;
  mReadySIM=true;
  // The builder keeps a reference to mCommandList; later start methods only change the list's
  // contents, never the builder's command reference.
  mPB=new ProcessBuilder(mCommandList);
  java.util.Map<String,String> env=System.getenv();
  // One builder collects the detailed report in three sections headed by ruled lines; it is reused
  // for the short summary at the end.
  StringBuilder info=new StringBuilder();
  info.append("---------------------------------------------------------------\n");
  info.append(MSG_SIM_INIT);
  info.append('\n');
  info.append("---------------------------------------------------------------\n");
  // --- Sim init ---
  if(WINDOWS){
    mProgramRootPath="C:\\Program Files (x86)";
    if(!(new java.io.File(mProgramRootPath)).exists()) mProgramRootPath="C:\\Program Files";
  }
  else{
    mProgramRootPath="/usr/share";
  }
  mSIMJava="";
  java.io.File f=null;
  // The same vmPath is reused later as the fallback JDK for the NXT and EV3 sections when their
  // own JAVA_HOME variables are unset.
  String vmPath=getSuitableJavaPath();
  // A null result with JAVA_HOME set means the variable did not name an existing directory, since
  // getSuitableJavaPath returns a valid JAVA_HOME as is; the two cases get different report lines.
  if(null==vmPath){
    // --- j2se vm not found, report JAVA_HOME ---
    String javaHome=env.get("JAVA_HOME");
    if(null==javaHome){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" JAVA_HOME\n");
      info.append(MSG_JVM_NOT_FOUND);
      info.append('\n');
    }
    else{
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_ENV_VAR_NOT_OK);
      info.append(" JAVA_HOME = ");
      info.append(javaHome);
      info.append('\n');
    }
    mReadySIM=false;
  }
  if(mReadySIM){
    // --- check j2se vm ---
    mSIMJava=vmPath+java.io.File.separatorChar+"bin"+java.io.File.separatorChar+(WINDOWS ? "java.exe" : "java");
    f=new java.io.File(mSIMJava);
    if(!f.isFile()){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_FILE_NOT_FOUND);
      info.append(' ');
      info.append(mSIMJava);
      info.append('\n');
      mReadySIM=false;
    }
  }
  // The library folder is checked even after a VM failure, so the report names every missing part,
  // not only the first.
  String libDirPath=getSimLibDirPath();
  java.io.File libDir=new java.io.File(libDirPath);
  if(!libDir.isDirectory()){
    info.append(MSG_ERROR);
    info.append(" - ");
    info.append(MSG_DIR_NOT_FOUND);
    info.append(' ');
    info.append(libDirPath);
    info.append('\n');
    mReadySIM=false;
  }
  else{
    info.append(MSG_DIR_FOUND);
    info.append(' ');
    info.append(libDirPath);
    info.append('\n');
    // --- build classpath ---
    mSIMClasspath=buildClasspath(libDir);
    if(null==mSIMClasspath){
      info.append(MSG_ERROR);
      info.append(": ");
      info.append(MSG_NO_JAR_FILE_IN_DIR);
      info.append('\n');
      mReadySIM=false;
    }
    else if(!mSIMClasspath.contains("jallelin-sim.jar")){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_FILE_NOT_FOUND);
      info.append(" jallelin-sim.jar\n");
      mReadySIM=false;
    }
    else{
      info.append(MSG_FILE_FOUND);
      info.append(" jallelin-sim.jar\n");
    }
  }
  // JALLELIN_HOME is settled before the NXT and EV3 sections because getSuitableLeJOSHome searches
  // below mJallelinHome first. An invalid JALLELIN_HOME is kept as is and clears no ready flag.
  // Only an unset variable with no default dir leaves mJallelinHome null.
  String jallelinHome=env.get("JALLELIN_HOME");
  // For example, on Linux with JALLELIN_HOME unset, this gives /usr/share/jallelin.
  if(null==jallelinHome) mJallelinHome=mProgramRootPath+java.io.File.separatorChar+(WINDOWS ? "Jallelin" : "jallelin");
  else mJallelinHome=jallelinHome;
  f=new java.io.File(mJallelinHome);
  if(!f.exists()||!f.isDirectory()){
    if(null==jallelinHome){
      // --- not defined ---
      mJallelinHome=null;
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" JALLELIN_HOME\n");
    }
    else{
      // --- not ok ---
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_ENV_VAR_NOT_OK);
      info.append(" JALLELIN_HOME = ");
      info.append(jallelinHome);
      info.append('\n');
    }
  }
  info.append("---------------------------------------------------------------\n");
  info.append(MSG_NXT_INIT);
  info.append('\n');
  info.append("---------------------------------------------------------------\n");
  // --- NXT init ---
  mNXTHome=env.get("NXJ_HOME");
  mNXTRuntime="";
  mNXTClasspathPC="";
  if(null==mNXTHome){
    // Without NXJ_HOME, a directory named leJOS_NXJ or starting with it is searched for: under
    // mJallelinHome first, then under the program root or /opt.
    mNXTHome=getSuitableLeJOSHome("leJOS_NXJ");
    if(null==mNXTHome){
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" NXJ_HOME\n");
      info.append(MSG_NXJ_NOT_FOUND);
      info.append('\n');
      mReadyNXT=false;
    }
    else{
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" NXJ_HOME\n");
      info.append(MSG_NXJ_FOUND);
      info.append(' ');
      info.append(mNXTHome);
      info.append('\n');
    }
  }
  else if(!(new java.io.File(mNXTHome)).isDirectory()){
    info.append(MSG_ERROR);
    info.append(" - ");
    info.append(MSG_ENV_VAR_NOT_OK);
    info.append(" NXJ_HOME = ");
    info.append(mNXTHome);
    info.append('\n');
    mReadyNXT=false;
  }
  else{
    info.append(MSG_ENV_VAR_OK);
    info.append(" NXJ_HOME = ");
    info.append(mNXTHome);
    info.append('\n');
  }
  // Three subfolders of the NXT home are checked: lib/nxt must hold classes.jar, lib/pc must hold
  // at least one jar or class file, and lib/userlib is optional and only produces warnings.
  if(mReadyNXT){
    libDirPath=mNXTHome+java.io.File.separatorChar+"lib"+java.io.File.separatorChar+"nxt";
    f=new java.io.File(libDirPath);
    if(f.isDirectory()){
      info.append(MSG_DIR_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      // For example, mNXTHome /opt/leJOS_NXJ gives /opt/leJOS_NXJ/lib/nxt/classes.jar as the
      // bootclasspath.
      mNXTRuntime=libDirPath+java.io.File.separatorChar+"classes.jar";
      f=new java.io.File(mNXTRuntime);
      if(!f.isFile()){
        info.append(MSG_ERROR);
        info.append(" - ");
        info.append(MSG_FILE_NOT_FOUND);
        info.append(' ');
        info.append(mNXTRuntime);
        info.append('\n');
        mReadyNXT=false;
      }
    }
    else{
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_DIR_NOT_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      mReadyNXT=false;
    }
    // Unlike the EV3 section, these NXT checks are not guarded one by one, so a missing lib/nxt
    // still lets lib/pc and lib/userlib be reported.
    libDirPath=mNXTHome+java.io.File.separatorChar+"lib"+java.io.File.separatorChar+"pc";
    libDir=new java.io.File(libDirPath);
    if(libDir.isDirectory()){
      info.append(MSG_DIR_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      mNXTClasspathPC=buildClasspath(libDir);
      if(null==mNXTClasspathPC){
        info.append(MSG_ERROR);
        info.append(": ");
        info.append(MSG_NO_JAR_FILE_IN_DIR);
        info.append('\n');
        mReadyNXT=false;
      }
    }
    else{
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_DIR_NOT_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      mReadyNXT=false;
    }
    libDirPath=mNXTHome+java.io.File.separatorChar+"lib"+java.io.File.separatorChar+"userlib";
    libDir=new java.io.File(libDirPath);
    if(libDir.isDirectory()){
      info.append(MSG_DIR_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      // A null result here is only a warning and leaves mReadyNXT as it is; the compile and upload
      // commands then leave the user classpath out.
      mNXTClasspath=buildClasspath(libDir);
      if(null==mNXTClasspath){
        info.append(MSG_WARNING);
        info.append(": ");
        info.append(MSG_NO_JAR_FILE_IN_DIR);
        info.append('\n');
      }
    }
    else{
      info.append(MSG_WARNING);
      info.append(" - ");
      info.append(MSG_DIR_NOT_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
    }
  }
  // A separate JDK for NXT work can be named here; when it is unset, the simulation VM found
  // earlier is used instead.
  String javaHome=env.get("LEJOS_NXJ_JAVA_HOME");
  mNXTJava="";
  mNXTJavac="";
  if(null==javaHome){
    javaHome=vmPath; // use the vm during simulation
    if(null==javaHome){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" LEJOS_NXJ_JAVA_HOME\n");
      info.append(MSG_JVM_NOT_FOUND);
      info.append('\n');
      mReadyNXT=false;
    }
    else{
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" LEJOS_NXJ_JAVA_HOME\n");
      info.append(MSG_JVM_FOUND);
      info.append(' ');
      info.append(javaHome);
      info.append('\n');
    }
  }
  else if(!(new java.io.File(javaHome)).isDirectory()){
    info.append(MSG_ERROR);
    info.append(" - ");
    info.append(MSG_ENV_VAR_NOT_OK);
    info.append(" LEJOS_NXJ_JAVA_HOME = ");
    info.append(javaHome);
    info.append('\n');
    mReadyNXT=false;
  }
  else{
    info.append(MSG_ENV_VAR_OK);
    info.append(" LEJOS_NXJ_JAVA_HOME = ");
    info.append(javaHome);
    info.append('\n');
  }
  // Both java and javac must exist under the chosen JDK's bin folder, and either one missing
  // clears the NXT flag.
  if(mReadyNXT){
    mNXTJava=javaHome+
      java.io.File.separatorChar+"bin"+java.io.File.separatorChar+(WINDOWS ? "java.exe" : "java");
    f=new java.io.File(mNXTJava);
    if(!f.isFile()){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_FILE_NOT_FOUND);
      info.append(' ');
      info.append(mNXTJava);
      info.append('\n');
      mReadyNXT=false;
    }
    mNXTJavac=javaHome+
      java.io.File.separatorChar+"bin"+java.io.File.separatorChar+(WINDOWS ? "javac.exe" : "javac");
    f=new java.io.File(mNXTJavac);
    if(!f.isFile()){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_FILE_NOT_FOUND);
      info.append(' ');
      info.append(mNXTJavac);
      info.append('\n');
      mReadyNXT=false;
    }
  }
  info.append("---------------------------------------------------------------\n");
  info.append(MSG_EV3_INIT);
  info.append('\n');
  info.append("---------------------------------------------------------------\n");
  // --- EV3 init ---
  mEV3Home=env.get("EV3_HOME");
  mEV3ClasspathPC="";
  mEV3LibUser="";
  if(null==mEV3Home){
    mEV3Home=getSuitableLeJOSHome("leJOS_EV3");
    if(null==mEV3Home){
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" EV3_HOME\n");
      info.append(MSG_EV3_NOT_FOUND);
      info.append('\n');
      mReadyEV3=false;
    }
    else{
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" EV3_HOME\n");
      info.append(MSG_EV3_FOUND);
      info.append(' ');
      info.append(mEV3Home);
      info.append('\n');
    }
  }
  else if(!(new java.io.File(mEV3Home)).isDirectory()){
    info.append(MSG_ERROR);
    info.append(" - ");
    info.append(MSG_ENV_VAR_NOT_OK);
    info.append(" EV3_HOME = ");
    info.append(mEV3Home);
    info.append('\n');
    mReadyEV3=false;
  }
  else{
    info.append(MSG_ENV_VAR_OK);
    info.append(" EV3_HOME = ");
    info.append(mEV3Home);
    info.append('\n');
  }
  if(mReadyEV3){
    libDirPath=mEV3Home+java.io.File.separatorChar+"lib"+java.io.File.separatorChar+"ev3";
    libDir=new java.io.File(libDirPath);
    if(libDir.isDirectory()){
      info.append(MSG_DIR_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      mEV3Classpath=buildClasspath(libDir);
      if(null==mEV3Classpath){
        info.append(MSG_ERROR);
        info.append(": ");
        info.append(MSG_NO_JAR_FILE_IN_DIR);
        info.append('\n');
        mReadyEV3=false;
      }
    }
    else{
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_DIR_NOT_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      mReadyEV3=false;
    }
  }
  if(mReadyEV3){
    libDirPath=mEV3Home+java.io.File.separatorChar+"lib"+java.io.File.separatorChar+"pc";
    libDir=new java.io.File(libDirPath);
    if(libDir.isDirectory()){
      info.append(MSG_DIR_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      mEV3ClasspathPC=buildClasspath(libDir);
      if(null==mEV3ClasspathPC){
        info.append(MSG_ERROR);
        info.append(": ");
        info.append(MSG_NO_JAR_FILE_IN_DIR);
        info.append('\n');
        mReadyEV3=false;
      }
      else{
        // Example on Linux: lib/pc jars /e/lib/pc/a.jar and lib/ev3 jars /e/lib/ev3/b.jar give
        // /e/lib/pc/a.jar:/e/lib/ev3/b.jar.
        mEV3ClasspathPC=mEV3ClasspathPC+java.io.File.pathSeparator+mEV3Classpath;
      }
    }
    else{
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_DIR_NOT_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      mReadyEV3=false;
    }
  }
  if(mReadyEV3){
    libDirPath=mEV3Home+java.io.File.separatorChar+"lib"+java.io.File.separatorChar+"userlib";
    libDir=new java.io.File(libDirPath);
    // Set before the directory test, so the jar step still gets this path, and its manifest-ev3
    // location, when the folder is absent.
    mEV3LibUser=libDirPath;
    if(libDir.isDirectory()){
      info.append(MSG_DIR_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
      // Passing the field list makes buildClasspath record each userlib file there while building
      // the classpath string, which is how EV3LibsUploadAction learns what to upload.
      String libraries=buildClasspath(libDir,mEV3UserlibFiles);
      if(null==libraries){
        info.append(MSG_WARNING);
        info.append(": ");
        info.append(MSG_NO_JAR_FILE_IN_DIR);
        info.append('\n');
      }
      else{
        // Userlib jars are appended after the lib/ev3 jars, so the EV3 compile classpath lists the
        // lib/ev3 jars first.
        mEV3Classpath=mEV3Classpath+java.io.File.pathSeparator+libraries;
      }
    }
    else{
      info.append(MSG_WARNING);
      info.append(" - ");
      info.append(MSG_DIR_NOT_FOUND);
      info.append(' ');
      info.append(libDirPath);
      info.append('\n');
    }
  }
  // The EV3 JDK must provide java, javac and jar in bin and rt.jar in jre/lib; each missing file
  // is reported and clears the flag.
  javaHome=env.get("LEJOS_EV3_JAVA_HOME");
  mEV3Java="";
  mEV3Javac="";
  mEV3Jar="";
  mEV3Runtime="";
  if(null==javaHome){
    // Falls back to the simulation VM when LEJOS_EV3_JAVA_HOME is unset.
    javaHome=vmPath; // use the vm during simulation
    if(null==javaHome){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" LEJOS_EV3_JAVA_HOME\n");
      info.append(MSG_JVM_NOT_FOUND);
      info.append('\n');
      mReadyEV3=false;
    }
    else{
      info.append(MSG_ENV_VAR_NOT_DEFINED);
      info.append(" LEJOS_EV3_JAVA_HOME\n");
      info.append(MSG_JVM_FOUND);
      info.append(' ');
      info.append(javaHome);
      info.append('\n');
    }
  }
  else if(!(new java.io.File(javaHome)).isDirectory()){
    info.append(MSG_ERROR);
    info.append(" - ");
    info.append(MSG_ENV_VAR_NOT_OK);
    info.append(" LEJOS_EV3_JAVA_HOME = ");
    info.append(javaHome);
    info.append('\n');
    mReadyEV3=false;
  }
  else{
    info.append(MSG_ENV_VAR_OK);
    info.append(" LEJOS_EV3_JAVA_HOME = ");
    info.append(javaHome);
    info.append('\n');
  }
  if(mReadyEV3){
    mEV3Java=javaHome+
      java.io.File.separatorChar+"bin"+java.io.File.separatorChar+(WINDOWS ? "java.exe" : "java");
    f=new java.io.File(mEV3Java);
    if(!f.isFile()){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_FILE_NOT_FOUND);
      info.append(' ');
      info.append(mEV3Java);
      info.append('\n');
      mReadyEV3=false;
    }
    mEV3Javac=javaHome+
      java.io.File.separatorChar+"bin"+java.io.File.separatorChar+(WINDOWS ? "javac.exe" : "javac");
    f=new java.io.File(mEV3Javac);
    if(!f.isFile()){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_FILE_NOT_FOUND);
      info.append(' ');
      info.append(mEV3Javac);
      info.append('\n');
      mReadyEV3=false;
    }
    mEV3Jar=javaHome+
      java.io.File.separatorChar+"bin"+java.io.File.separatorChar+(WINDOWS ? "jar.exe" : "jar");
    f=new java.io.File(mEV3Jar);
    if(!f.isFile()){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_FILE_NOT_FOUND);
      info.append(' ');
      info.append(mEV3Jar);
      info.append('\n');
      mReadyEV3=false;
    }
    // For example, javaHome /usr/lib/jvm/java-7-openjdk gives
    // /usr/lib/jvm/java-7-openjdk/jre/lib/rt.jar.
    mEV3Runtime=javaHome+
      java.io.File.separatorChar+"jre"+java.io.File.separatorChar+"lib"+java.io.File.separatorChar+"rt.jar";
    f=new java.io.File(mEV3Runtime);
    if(!f.isFile()){
      info.append(MSG_ERROR);
      info.append(" - ");
      info.append(MSG_FILE_NOT_FOUND);
      info.append(' ');
      info.append(mEV3Runtime);
      info.append('\n');
      mReadyEV3=false;
    }
  }
  // The detailed report is stored first, then the same builder is emptied and reused for the short
  // summary.
  mInitDetails=info.toString();
  info.setLength(0);
  info.append(MSG_VERSION);
  info.append(": ");
  info.append(VERSION_NUMBER);
  info.append('\n');
  info.append(MSG_AUTHOR);
  info.append(": John Doe\n");
  info.append("www.robot-tools.example ((c)");
  info.append(COPYRIGHT);
  info.append(")\n");
  // One line per target, chosen by its final ready flag; the last line has no trailing newline.
  info.append(mReadySIM ? MSG_SIM_READY : MSG_SIM_NOT_READY);
  info.append('\n');
  info.append(mReadyNXT ? MSG_NXT_READY : MSG_NXT_NOT_READY);
  info.append('\n');
  info.append(mReadyEV3 ? MSG_EV3_READY : MSG_EV3_NOT_READY);
  mInfo=info.toString();
  info.setLength(0);
}

/**
Gets the path of a Java virtual machine.
@return path of a suitable Java virtual machine or {@code null}
*/
private String getSuitableJavaPath(){
  String rtn=null;
  java.io.File f;
  // On Windows the search order is a JDK folder under the BlueJ install that holds lib\tools.jar,
  // then JAVA_HOME, then a scan of the Java folder. The scan runs only when JAVA_HOME is unset, so
  // a JAVA_HOME that is not a directory yields null. Unlike the other two, JAVA_HOME is accepted
  // without checking for tools.jar.
  if(WINDOWS){
    f=new java.io.File(mProgramRootPath+"\\BlueJ\\jdk");
    if(f.exists()&&f.isDirectory()){
      java.io.File f2=new java.io.File(
        f.getAbsolutePath()+"\\lib\\tools.jar");
      if(f2.exists()&&f2.isFile()) rtn=f.getAbsolutePath();
    }
    String hint=null;
    if(null==rtn){
      // --- use JAVA_HOME environment variable ---
      hint=System.getenv("JAVA_HOME");
      if(null!=hint){
        // --- JAVA_HOME found, it becomes the rtn value ---
        f=new java.io.File(hint);
        // --- if JAVA_HOME is not ok, the rtn will become null ---
        if(f.exists()&&f.isDirectory()) rtn=hint;
      }
    }
    if(null==rtn&&null==hint){
      // --- no JAVA_HOME, use VM_NAMES ---
      f=new java.io.File(mProgramRootPath+"\\Java");
      if(f.exists()&&f.isDirectory()){
         // The labeled break leaves both loops at the first match. Priority follows the VM name
         // order first, then the order listFiles returns, which the platform does not define.
         loop_finished:
         for(int i=0;i<VM_NAMES_WIN.length;++i){
          DirectoryFilterByPrefix prefixFilter=new DirectoryFilterByPrefix(VM_NAMES_WIN[i]);
          // The filter keeps only directories whose names start with the prefix, so jdk1.8 also
          // matches a folder such as jdk1.8.0_x.
          for(java.io.File f2:f.listFiles(prefixFilter)){
            java.io.File f3=new java.io.File(
              f2.getAbsolutePath()+"\\lib\\tools.jar");
            if(f3.exists()&&f3.isFile()){
              rtn=f2.getAbsolutePath();
              break loop_finished;
            }
          }
        }
      }
    }
  }
  else{
    // --- use JAVA_HOME environment variable ---
    String hint=System.getenv("JAVA_HOME");
    if(null!=hint){
      // --- JAVA_HOME found, it becomes the rtn value ---
      f=new java.io.File(hint);
      // --- if JAVA_HOME is not ok, the rtn will become null ---
      if(f.exists()&&f.isDirectory()) rtn=hint;
    }
    // As on Windows, the /usr/lib/jvm scan happens only when JAVA_HOME is entirely unset; a set
    // but invalid JAVA_HOME gives null.
    if(null==hint){
      // --- no JAVA_HOME, use VM_NAMES ---
      f=new java.io.File("/usr/lib/jvm");
      if(f.exists()&&f.isDirectory()){
         loop_finished:
         for(int i=0;i<VM_NAMES_LINUX.length;++i){
          DirectoryFilterByPrefix prefixFilter=new DirectoryFilterByPrefix(VM_NAMES_LINUX[i]);
          for(java.io.File f2:f.listFiles(prefixFilter)){
            java.io.File f3=new java.io.File(
              f2.getAbsolutePath()+"/lib/tools.jar");
            if(f3.exists()&&f3.isFile()){
              rtn=f2.getAbsolutePath();
              break loop_finished;
            }
          }
        }
      }
    }
  }
  return rtn;
}

/**
Gets the absolute path of a directory containing a leJOS installation.
@param homeName the hint for determining the installation directory, e.g. "leJOS_NXJ"
@return absolute path of a directory containing a leJOS installation or {@code null}
*/
private String getSuitableLeJOSHome(String homeName){
  String rtn;
  // With mJallelinHome set, it is searched first and the platform root second. Windows uses
  // mProgramRootPath, other systems /opt.
  if(null==mJallelinHome){
    rtn=getSuitableLeJOSHome(WINDOWS ? mProgramRootPath : "/opt",homeName);
  }
  else{
    rtn=getSuitableLeJOSHome(mJallelinHome,homeName);
    if(null==rtn) rtn=getSuitableLeJOSHome(WINDOWS ? mProgramRootPath : "/opt",homeName);
  }
  return rtn;
}

/**
 * Returns the folder named exactly homeName under prefix when it exists, otherwise the first
 * subfolder whose name starts with homeName, for example leJOS_NXJ_0.9. It returns null when
 * prefix is not a directory or nothing matches. With several prefixed folders, the one chosen
 * depends on listFiles order.
 */
private static String getSuitableLeJOSHome(String prefix,String homeName){
  String rtn=null;
  java.io.File f=new java.io.File(prefix);
  if(f.exists()&&f.isDirectory()){
    String dirName=prefix+java.io.File.separatorChar+homeName;
    java.io.File home=new java.io.File(dirName);
    if(home.exists()&&home.isDirectory()){
      rtn=dirName;
    }
    else{
      DirectoryFilterByPrefix dirFilter=new DirectoryFilterByPrefix(homeName);
      for(java.io.File dir:f.listFiles(dirFilter)){
        rtn=dir.getAbsolutePath();
        break;
      }
    }
  }
  return rtn;
}

/**
 * The temporary list only serves the call; callers that need the individual files use the
 * two-argument form.
 */
private static String buildClasspath(java.io.File libDir){
   return buildClasspath(libDir,new ArrayList<java.io.File>());
}

/**
 * Appends to entries whatever it already holds plus every jar and class file found recursively,
 * then joins all of them with the platform path separator. For example, /x/a.jar and /x/b.jar on
 * Linux give /x/a.jar:/x/b.jar. Each entry is written with a leading separator, and the first one
 * is removed at the end. Null means the list stayed empty.
 */
private static String buildClasspath(java.io.File libDir,ArrayList<java.io.File> entries){
  getJavaBinaries(entries,libDir,true);
  String rtn;
  if(entries.isEmpty()) rtn=null;
  else{
    StringBuilder entry=new StringBuilder();
    for(java.io.File f:entries){
      entry.append(java.io.File.pathSeparator);
      entry.append(decoratedPath(f.getAbsolutePath()));
    }
    entry.deleteCharAt(0);
    rtn=entry.toString();
  }
  return rtn;
}

/**
 * Collects all jar and class files of a directory, optionally including subdirectories,
 * into a list.
 * @param entries list of file entries to be filled
 * @param libDir directory containing jar or class files
 * @param recursive if not set, only files in the given directory will be collected
*/
private static void getJavaBinaries(ArrayList<java.io.File> entries,java.io.File libDir,boolean recursive){
  // listFiles returns null for a path that is not a directory; every caller has checked
  // isDirectory before calling.
  for(java.io.File f:libDir.listFiles()){
    if(f.isFile()){
      String fname=f.getName().toLowerCase();
      // The suffix test runs on the lower-cased name, so A.JAR and B.Class are collected as well.
      if(fname.endsWith(".jar")||fname.endsWith(".class")){
        entries.add(f);
      }
    }
    else if(recursive&&f.isDirectory()){
      getJavaBinaries(entries,f,recursive);
    }
  }
}

/**
Surrounds a path by quotes on Windows.
@param path absolute or relative path
@return the decorated path
*/
private static String decoratedPath(String path){
  // On Windows every path is wrapped in double quotes, for example C:\x y\a.jar becomes "C:\x
  // y\a.jar"; elsewhere the path is returned unchanged.
  return (WINDOWS ? "\""+path+"\"" : path);
}

public String getToolsVersion(){
  return VERSION_NUMBER;
}

/**
 * After initMessages this is the translated extension title; before it, or if lookup failed, it is
 * the key string.
 */
public String getToolsName(){
  return MSG_ROBOT_EXT;
}

public void terminate() {
}  
  
public String getDescription(){
  return MSG_ROBOT_EXT_INFO;
}

/**
 * The string is fixed, so MalformedURLException cannot arise from the text itself; if one did, the
 * error would be printed and null returned.
 */
public URL getToolsURL(){
  URL url=null;
  try{
    url=new URL("http://www.robot-tools.example");
  }
  catch(Exception e){
    System.out.println(MSG_URL_ERROR+":\n"+e.getMessage());
  }
  return url;
}

/**
 * Holds only the compile lock, because the simulation does not use a robot connection.
 */
class SimulateAction extends BAction{

  public SimulateAction(XActionTarget target){
    super(SIMULATE_ACTION,MSG_SIM_START,target);
    addLock(sCompileLock);
  }

  public void execute(){
    try{
      // A false result returns before any process or window is created; the caller's finally block
      // still releases the locks.
      if(!tryCompileClass(mTarget)) return;
      Process p=startSimulationProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_SIM_START);
      tv.showOnError(true);
      tv.startLogging(p);
      tv.waitFor();
      // The result of waitFor is not used here. A viewer that became visible is left for the user
      // to close, while an invisible one means the process is destroyed and the window released.
      if(tv.isVisible()) tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      else{
        p.destroy();
        tv.dispose();
      }
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Runs compile, jar and upload in one window. It holds both locks, so no other compile and no
 * other robot action can start meanwhile. Each stage returns early on cancel, where the process is
 * destroyed and the window closed, or on a non-zero exit, where a failure line is added and the
 * window is left open.
 */
class EV3UploadAction extends BAction{

  public EV3UploadAction(XActionTarget target){
    super(EV3_UPLOAD_ACTION,MSG_EV3_UPLOAD,target);
    addLock(sConnectionLock);
    addLock(sCompileLock);
  }

  public void execute(){
    XProcessViewer tv=null;
    // The robot id is read once at the start, so a new address chosen later applies only to the
    // next upload.
    try{
      // --- get robot id ---
      String robotId=getPropertyString("org.jallelin.robot.id","10.0.1.1");
      // --- compile java file ---
      Process p=startEV3CompileProcess();
      // The compile process is started before the viewer exists, so a start failure reaches the
      // catch with tv still null.
      tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_EV3_UPLOAD);
      tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING+" "+mTarget.mClassName+" ...\n");
      tv.setVisible(true);
      // The filter is emptied before logging starts, so after compiling it holds only the class
      // files written by this javac run, which the jar step reads.
      mClassFileFilter.init();
      // javac -verbose writes its progress lines on the error stream; the filter collects the
      // written class files from them.
      tv.getOutErrStreamPanel().getErrTA().setFilter(mClassFileFilter);
      tv.startLogging(p);
      // A false result is treated as the user ending the run: the process is destroyed and the
      // window disposed.
      boolean ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      // A non-zero javac exit ends the action before the jar step, leaving the window open with
      // the failure line.
      if(0!=tv.GetProcessExitValue()){
        // --- error during compilation ---
        tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_FAILED+"\n");
        tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        return;
      }
      tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_COMPLETED+"\n\n");
      tv.getOutErrStreamPanel().getOutTA().append(MSG_JAR+" ...\n");
      // --- bundle jar file ---
      p=startEV3JarProcess();
      // The same viewer logs each stage's process in turn, so compile, jar and upload output
      // appear in one window.
      tv.startLogging(p);
      ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      if(0!=tv.GetProcessExitValue()){
        // --- error during jarring ---
        tv.getOutErrStreamPanel().getOutTA().append(MSG_JAR_FAILED+"\n");
        tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        return;
      }
      tv.getOutErrStreamPanel().getOutTA().append(MSG_JAR_COMPLETED+"\n\n");
      tv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_UPLOAD+" -> "+robotId+" ...\n");
      // --- upload jar file to the robot ---
      p=startEV3UploadProcess(robotId);
      // startEV3UploadProcess sends the jar built by the previous stage, with the same name
      // derived from the java file.
      tv.startLogging(p);
      ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      if(0!=tv.GetProcessExitValue()){
        // --- error during upload ---
        tv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_UPLOAD_FAILED+"\n");
      }
      else{
        // --- upload finished ---
        tv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_UPLOAD_COMPLETED+"\n");
      }
      tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }
    catch(java.io.IOException e){
      // tv is null only when the compile process failed to start; later start failures are
      // reported inside the already open window.
      if(null==tv){
        showMessageDialog(MSG_EV3_UPLOAD_FAILED+": "+e.getMessage());
      }
      else{
        tv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_UPLOAD_FAILED+": "+e.getMessage()+"\n");
        tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      }
    }
  }

}

/**
 * Compiles one class and bundles it into a jar without uploading it, so only the compile lock is
 * needed.
 */
class EV3CompileAction extends BAction{

  public EV3CompileAction(XActionTarget target){
    super(EV3_COMPILE_ACTION,MSG_EV3_COMPILE,target);
    addLock(sCompileLock);
  }

  public void execute(){
    try{
      // --- compile java file ---
      Process p=startEV3CompileProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_EV3_COMPILE);
      tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING+" "+mTarget.mClassName+" ...\n");
      tv.setVisible(true);
      mClassFileFilter.init();
      tv.getOutErrStreamPanel().getErrTA().setFilter(mClassFileFilter);
      tv.startLogging(p);
      boolean ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      if(0!=tv.GetProcessExitValue()){
        // --- error during compilation ---
        tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_FAILED+"\n");
        tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        return;
      }
      tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_COMPLETED+"\n\n");
      tv.getOutErrStreamPanel().getOutTA().append(MSG_JAR+" ...\n");
      // --- bundle jar file ---
      p=startEV3JarProcess();
      tv.startLogging(p);
      ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      if(0!=tv.GetProcessExitValue()){
        // --- error during jarring ---
        tv.getOutErrStreamPanel().getOutTA().append(MSG_JAR_FAILED+"\n");
      }
      else{
        // --- jar finished ---
        tv.getOutErrStreamPanel().getOutTA().append(MSG_JAR_COMPLETED+"\n");
      }
      tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Compiles every .java file directly in the package folder. Starting the process also deletes that
 * folder's writable .ctxt and .class files. No jar is built, so the class file filter is not
 * installed.
 */
class EV3CompilePackageAction extends BAction{

  public EV3CompilePackageAction(XActionTarget target){
    super(EV3_COMPILEPACKAGE_ACTION,MSG_EV3_COMPILEPACKAGE,target);
    addLock(sCompileLock);
  }

  public void execute(){
    try{
      // --- compile java files in the package ---
      Process p=startEV3CompilePackageProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_EV3_COMPILEPACKAGE);
      // Shows only the package folder's name, not its full path.
      tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING_PACKAGE+" "+mTarget.mPackageDir.getName()+" ...\n");
      tv.setVisible(true);
      tv.startLogging(p);
      boolean ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      tv.getOutErrStreamPanel().getOutTA().append(
        (0==tv.GetProcessExitValue() ? MSG_COMPILATION_COMPLETED : MSG_COMPILATION_FAILED)+"\n"
      );
      tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Uploads each userlib file collected at startup with one process per file. A file that fails to
 * start is reported and the loop moves on, while a cancel ends the loop and closes the window.
 * Only the connection lock is taken, since nothing is compiled.
 */
class EV3LibsUploadAction extends BAction{

  public EV3LibsUploadAction(XActionTarget target){
    super(EV3_LIBS_UPLOAD_ACTION,MSG_EV3_LIBS,target);
    addLock(sConnectionLock);
  }

  public void execute(){
    // With no files collected, the failure text goes to standard error only and no window opens.
    if(mEV3UserlibFiles.isEmpty()){
      System.err.println(MSG_EV3_LIBS_FAILED);
      return;
    }
    // --- get robot id ---
    String robotId=getPropertyString("org.jallelin.robot.id","10.0.1.1");
    // --- collect jars from lib/userlib and upload them to the robot ---
    XProcessViewer tv=new XProcessViewer();
    // The window is shown before the first upload, so progress appears file by file.
    tv.setTitle(MSG_ROBOT_EXT+": "+MSG_EV3_LIBS);
    tv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_LIBS+" -> "+robotId+" ...\n");
    tv.setVisible(true);
    for(java.io.File f:mEV3UserlibFiles){
      try{
        tv.getOutErrStreamPanel().getOutTA().append(f.getName()+" ... ");
        // Each file goes to the robot's lib folder under its own name; see
        // startEV3LibUploadProcess.
        Process p=startEV3LibUploadProcess(robotId,f);
        tv.startLogging(p);
        boolean ctd=tv.waitFor();
        // Cancelling one upload abandons the remaining files as well.
        if(!ctd){
          p.destroy();
          tv.dispose();
          return;
        }
        tv.getOutErrStreamPanel().getOutTA().append(
          (0==tv.GetProcessExitValue() ? MSG_EV3_UPLOAD_COMPLETED+"\n" : MSG_EV3_UPLOAD_FAILED+"\n")
        );
      }
      catch(java.io.IOException e){
        tv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_UPLOAD_FAILED+": "+e.getMessage()+"\n");
      }
    }
    // The completion line is added even when some files failed; the per-file lines show which
    // ones.
    tv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_LIBS_COMPLETED+"\n");
    tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
  }

}

/**
 * The action thread blocks in p.waitFor, so the connection lock stays held until the tool process
 * exits and no other robot action can start meanwhile.
 */
class EV3SDCardAction extends BAction{

  public EV3SDCardAction(XActionTarget target){
    super(EV3_SDCARD_ACTION,MSG_EV3_SDCARD,target);
    addLock(sConnectionLock);
  }

  public void execute(){
    try{
      Process p=startEV3SDCardProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_EV3_SDCARD);
      tv.showOnError(true);
      // The viewer is set to end by itself with the process, and it is shown on error output.
      tv.automaticTermination(true);
      tv.startLogging(p);
      // An interrupt ends the wait early; the method then returns and the locks are released while
      // the process may still run.
      try{
        p.waitFor();
      }
      catch(InterruptedException e){}
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Same pattern as EV3SDCardAction: it holds the connection lock for the whole life of the control
 * tool process.
 */
class EV3ControlAction extends BAction{

  public EV3ControlAction(XActionTarget target){
    super(EV3_CONTROL_ACTION,MSG_EV3_CONTROL,target);
    addLock(sConnectionLock);
  }

  public void execute(){
    try{
      Process p=startEV3ControlProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_EV3_CONTROL);
      tv.showOnError(true);
      tv.automaticTermination(true);
      tv.startLogging(p);
      try{
        p.waitFor();
      }
      catch(InterruptedException e){}
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Takes the connection lock, so the robot address cannot be changed while an upload or robot tool
 * holds that lock.
 */
class EV3SelectRobotAction extends BAction{

  public EV3SelectRobotAction(XActionTarget target){
    super(EV3_SELECT_ROBOT_ACTION,MSG_EV3_ROBOT,target);
    addLock(sConnectionLock);
  }

  public void execute(){
    String robotId=showInputDialog(MSG_EV3_ROBOT_ADDRESS,getPropertyString("org.jallelin.robot.id","10.0.1.1"));
    // A null result from a cancelled dialog or an empty entry keeps the stored id unchanged.
    if(null!=robotId&&robotId.length()>0){
      setPropertyString("org.jallelin.robot.id",robotId);
    }
  }

}

/**
 * Compiles the class, then links and uploads it with the NXT tool in the same window. Unlike the
 * EV3 upload, the exit value of the upload stage is not checked; only a cancel is handled.
 */
class NXTUploadAction extends BAction{

  public NXTUploadAction(XActionTarget target){
    super(NXT_UPLOAD_ACTION,MSG_NXT_UPLOAD,target);
    addLock(sConnectionLock);
    addLock(sCompileLock);
  }

  public void execute(){
    try{
      // --- compile java file ---
      Process p=startNXTCompileProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_NXT_UPLOAD);
      tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING+" "+mTarget.mClassName+" ...\n");
      tv.setVisible(true);
      tv.startLogging(p);
      boolean ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      if(0!=tv.GetProcessExitValue()){
        // --- error during compilation ---
        tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_FAILED+"\n");
        tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        return;
      }
      tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_COMPLETED+"\n\n");
      tv.getOutErrStreamPanel().getOutTA().append(MSG_NXT_UPLOAD+" ...\n\n");
      // --- upload file(s) to the nxt ---
      p=startNXTUploadProcess();
      tv.startLogging(p);
      ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      // The window is always left open for the user after the upload stage, whatever its exit
      // value.
      tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Compiles one class for the NXT and reports success or failure from javac's exit value.
 */
class NXTCompileAction extends BAction{

  public NXTCompileAction(XActionTarget target){
    super(NXT_COMPILE_ACTION,MSG_NXT_COMPILE,target);
    addLock(sCompileLock);
  }

  public void execute(){
    try{
      // --- compile java file ---
      Process p=startNXTCompileProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_NXT_COMPILE);
      tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING+" "+mTarget.mClassName+" ...\n");
      tv.setVisible(true);
      tv.startLogging(p);
      boolean ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      tv.getOutErrStreamPanel().getOutTA().append(
        (0==tv.GetProcessExitValue() ? MSG_COMPILATION_COMPLETED : MSG_COMPILATION_FAILED)+"\n"
      );
      tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Compiles the whole package folder for the NXT; starting the process also deletes stale .ctxt and
 * .class files there.
 */
class NXTCompilePackageAction extends BAction{

  public NXTCompilePackageAction(XActionTarget target){
    super(NXT_COMPILEPACKAGE_ACTION,MSG_NXT_COMPILEPACKAGE,target);
    addLock(sCompileLock);
  }

  public void execute(){
    try{
      // --- compile java files in the package ---
      Process p=startNXTCompilePackageProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_NXT_COMPILEPACKAGE);
      tv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING_PACKAGE+" "+mTarget.mPackageDir.getName()+" ...\n");
      tv.setVisible(true);
      tv.startLogging(p);
      boolean ctd=tv.waitFor();
      if(!ctd){
        p.destroy();
        tv.dispose();
        return;
      }
      tv.getOutErrStreamPanel().getOutTA().append(
        (0==tv.GetProcessExitValue() ? MSG_COMPILATION_COMPLETED : MSG_COMPILATION_FAILED)+"\n"
      );
      tv.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Runs the flash tool and holds the connection lock until the tool process exits, as the EV3 tool
 * actions do.
 */
class NXTFlashAction extends BAction{

  public NXTFlashAction(XActionTarget target){
    super(NXT_FLASH_ACTION,MSG_NXT_FLASHTOOL,target);
    addLock(sConnectionLock);
  }

  public void execute(){
    try{
      Process p=startNXTFlashProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_NXT_FLASHTOOL);
      tv.showOnError(true);
      tv.automaticTermination(true);
      tv.startLogging(p);
      try{
        p.waitFor();
      }
      catch(InterruptedException e){}
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Same lock-holding pattern, for the console viewer tool.
 */
class NXTConsoleAction extends BAction{

  public NXTConsoleAction(XActionTarget target){
    super(NXT_CONSOLE_ACTION,MSG_NXT_CONSOLE,target);
    addLock(sConnectionLock);
  }

  public void execute(){
    try{
      Process p=startNXTConsoleProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_NXT_CONSOLE);
      tv.showOnError(true);
      tv.automaticTermination(true);
      tv.startLogging(p);
      try{
        p.waitFor();
      }
      catch(InterruptedException e){}
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * Same lock-holding pattern, for the file browser tool.
 */
class NXTBrowserAction extends BAction{

  public NXTBrowserAction(XActionTarget target){
    super(NXT_BROWSER_ACTION,MSG_NXT_BROWSER,target);
    addLock(sConnectionLock);
  }

  public void execute(){
    try{
      Process p=startNXTBrowserProcess();
      XProcessViewer tv=new XProcessViewer();
      tv.setTitle(MSG_ROBOT_EXT+": "+MSG_NXT_BROWSER);
      tv.showOnError(true);
      tv.automaticTermination(true);
      tv.startLogging(p);
      try{
        p.waitFor();
      }
      catch(InterruptedException e){}
    }
    catch(java.io.IOException e){
      showStartFailure(e);
    }
  }

}

/**
 * An inner class, so each action reads the outer instance's fields and hooks. It is a Swing action
 * whose displayed name is the translated message passed in. A click starts a new thread that takes
 * the action's locks and then calls execute.
 */
abstract class BAction extends javax.swing.AbstractAction implements Runnable{
  /**
   * Locks are acquired in the order they were added; both upload actions add the connection lock
   * before the compile lock.
   */
  ArrayList<XReentrantLock> mLocks=new ArrayList();
  String mType;
  XActionTarget mTarget;
  
  BAction(String type,String message,XActionTarget target){
    mType=type;
    // NAME is the text Swing shows for the action, for example in a menu.
    putValue(javax.swing.Action.NAME,message);
    mTarget=target;
  }
  
  void addLock(XReentrantLock lock){
    mLocks.add(lock);
  }
  
  /**
   * Tells the user that a process of this action could not be started.
   */
  void showStartFailure(java.io.IOException e){
    showMessageDialog(MSG_ERROR+" - "+getValue(javax.swing.Action.NAME)+": "+e.getMessage());
  }
  
  /**
   * Work is moved off the event thread, so long processes and dialogs do not block the BlueJ UI.
   */
  public void actionPerformed(java.awt.event.ActionEvent evt) {
    startExecutionThread(); // ==> run()
  }
  
  /**
   * The thread name is mType, which is what XReentrantLock.getOwnerName reports, so a held lock
   * tells which action type owns it.
   */
  public void startExecutionThread(){
    (new Thread(this,mType)).start();
  }
  
  @Override
  public void run(){
    aquireLocksAndExecute(0);
  }
  
  /**
   * Recursion over the lock list: each level tries lock iLock without blocking, and when the index
   * passes the last lock, execute runs with all of them held. The finally blocks release them in
   * reverse order as the calls return. If any lock is owned by another thread, nothing runs and
   * the user sees a message instead, while locks already taken at lower levels are released on
   * return.
   */
  void aquireLocksAndExecute(int iLock){
    if(mLocks.size()<=iLock){
      // --- all locks aquired -> execute ---
      execute();
      return; // leave run()
    }
    // Ownership is read before trying, so a lock that is already held leads straight to the
    // message below without a tryLock.
    XReentrantLock lock=mLocks.get(iLock);
    String ownerName=lock.getOwnerName();
    // Null means no owner, or that the owner's name could not be read, which is treated the same
    // way.
    while(null==ownerName){
      // --- lock is free -> aquire ---
      if(lock.tryLock()){
        // --- lock aquired ---
        try{
          // --- aquire the next lock ---
          aquireLocksAndExecute(iLock+1); // ==> aquire next lock or finally execute
        }
        finally{
          // --- remember: the reentrant lock is held by the current thread ---
          lock.unlock();
        }
        return; // leave run()
      }
      // tryLock failed because another thread took the lock after the owner check; the owner is
      // read again, and if it was already released the loop tries once more.
      ownerName=lock.getOwnerName();
    }
    // The same name means another run of this same action type holds the lock, for example a
    // second click on the console action while the console still runs; the started message is then
    // shown.
    if(ownerName.equals(mType)){
      // --- post message to the user ---
      switch(ownerName){
        case NXT_BROWSER_ACTION:
          showMessageDialog(MSG_NXT_BROWSER_STARTED);
          break;
        case NXT_CONSOLE_ACTION:
          showMessageDialog(MSG_NXT_CONSOLE_STARTED);
          break;
        case NXT_FLASH_ACTION:
          showMessageDialog(MSG_NXT_FLASHTOOL_STARTED);
          break;
        case NXT_COMPILE_ACTION:
        case NXT_COMPILEPACKAGE_ACTION:
          showMessageDialog(MSG_COMPILATION_RUNNING);
          break;
        case NXT_UPLOAD_ACTION:
          showMessageDialog(MSG_NXT_UPLOAD_RUNNING);
          break;
        case EV3_CONTROL_ACTION:
          showMessageDialog(MSG_EV3_CONTROL_STARTED);
          break;
        case EV3_SDCARD_ACTION:
          showMessageDialog(MSG_EV3_SDCARD_STARTED);
          break;
        case EV3_LIBS_UPLOAD_ACTION:
          showMessageDialog(MSG_EV3_LIBS_RUNNING);
          break;
        case EV3_COMPILE_ACTION:
        case EV3_COMPILEPACKAGE_ACTION:
          showMessageDialog(MSG_COMPILATION_RUNNING);
          break;
        case EV3_UPLOAD_ACTION:
          showMessageDialog(MSG_EV3_UPLOAD_RUNNING);
          break;
        case SIMULATE_ACTION:
          showMessageDialog(MSG_SIM_STARTED);
          break;
      }
      // Otherwise another action type owns the lock. For example, NXT upload holding the compile
      // lock when NXT compile is clicked shows the NXT upload running message. An owner name
      // matching no case shows nothing.
      return; // leave run()
    }
    // --- post message to the user ---
    switch(ownerName){
      case NXT_BROWSER_ACTION:
        showMessageDialog(MSG_NXT_BROWSER_RUNNING);
        break;
      case NXT_CONSOLE_ACTION:
        showMessageDialog(MSG_NXT_CONSOLE_RUNNING);
        break;
      case NXT_FLASH_ACTION:
        showMessageDialog(MSG_NXT_FLASHTOOL_RUNNING);
        break;
      case NXT_COMPILE_ACTION:
      case NXT_COMPILEPACKAGE_ACTION:
        showMessageDialog(MSG_COMPILATION_RUNNING);
        break;
      case NXT_UPLOAD_ACTION:
        showMessageDialog(MSG_NXT_UPLOAD_RUNNING);
        break;
      case EV3_CONTROL_ACTION:
        showMessageDialog(MSG_EV3_CONTROL_RUNNING);
        break;
      case EV3_SDCARD_ACTION:
        showMessageDialog(MSG_EV3_SDCARD_RUNNING);
        break;
      case EV3_LIBS_UPLOAD_ACTION:
        showMessageDialog(MSG_EV3_LIBS_RUNNING);
        break;
      case EV3_COMPILE_ACTION:
      case EV3_COMPILEPACKAGE_ACTION:
        showMessageDialog(MSG_COMPILATION_RUNNING);
        break;
      case EV3_UPLOAD_ACTION:
        showMessageDialog(MSG_EV3_UPLOAD_RUNNING);
        break;
      case SIMULATE_ACTION:
        showMessageDialog(MSG_SIM_RUNNING);
        break;
    }
  }

  /**
   * Runs on the action thread with every lock in mLocks held; the locks are released when it
   * returns or throws.
   */
  protected abstract void execute();
  
  /**
   * Actions holding different locks can run at the same time on separate threads. Each start
   * method therefore fills the shared list and calls start inside synchronized(mPB), so one
   * thread's command never mixes with another's.
   */
  protected Process startNXTBrowserProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      mCommandList.clear();
      mCommandList.add(mNXTJava);
      // The home folder and tool name are passed as system properties of the tool's JVM, followed
      // by the PC classpath and the tool's main class.
      mCommandList.add("-Dnxj.home="+mNXTHome);
      mCommandList.add("-DCOMMAND_NAME=nxjbrowse");
      mCommandList.add("-classpath");
      mCommandList.add(mNXTClasspathPC);
      mCommandList.add("lejos.pc.tools.NXJBrowser");
      rtn=mPB.start();
    }
    return rtn;
  }

  protected Process startNXTConsoleProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      mCommandList.clear();
      mCommandList.add(mNXTJava);
      mCommandList.add("-Dnxj.home="+mNXTHome);
      mCommandList.add("-DCOMMAND_NAME=nxjconsoleviewer");
      mCommandList.add("-classpath");
      mCommandList.add(mNXTClasspathPC);
      mCommandList.add("lejos.pc.tools.NXJConsoleViewer");
      rtn=mPB.start();
    }
    return rtn;
  }

  protected Process startNXTFlashProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      mCommandList.clear();
      mCommandList.add(mNXTJava);
      mCommandList.add("-Dnxj.home="+mNXTHome);
      mCommandList.add("-DCOMMAND_NAME=nxjflashg");
      mCommandList.add("-classpath");
      mCommandList.add(mNXTClasspathPC);
      mCommandList.add("lejos.pc.tools.NXJFlashG");
      rtn=mPB.start();
    }
    return rtn;
  }

  /**
   * Must be called while holding the mPB monitor. It ends with the -sourcepath flag, so the caller
   * must add the source folder as the next element before any files. -classpath is added only when
   * a user classpath exists.
   */
  private void prepareNXTCompileCommand(){
    mCommandList.clear();
    mCommandList.add(mNXTJavac);
    mCommandList.add("-source");
    mCommandList.add(JAVA_VERSION_NXT);
    mCommandList.add("-target");
    mCommandList.add(JAVA_VERSION_NXT);
    mCommandList.add("-bootclasspath");
    mCommandList.add(mNXTRuntime);
    if(null!=mNXTClasspath){
      mCommandList.add("-classpath");
      mCommandList.add(mNXTClasspath);
    }
    // The value for this flag is supplied by the caller, which adds the source folder next.
    mCommandList.add("-sourcepath");
  }
  
  /**
   * The file list is read from the package folder directly, not recursively. The same pass deletes
   * writable .ctxt and .class files there, before javac starts, and the deletion stands even if
   * the start then fails.
   */
  protected Process startNXTCompilePackageProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      prepareNXTCompileCommand();
      mCommandList.add(decoratedPath(mTarget.mSourceDir.getAbsolutePath()));
      for(java.io.File f:mTarget.mPackageDir.listFiles()){
        if(f.isFile()){
          String fname=f.getName().toLowerCase();
          if(fname.endsWith(".java")){
            mCommandList.add(decoratedPath(f.getAbsolutePath()));
          }
          else if((fname.endsWith(".ctxt")||fname.endsWith(".class"))&&f.canWrite()){
            // The result of delete is ignored; a file that cannot be removed simply stays.
            f.delete();
          }
        }
      }
      rtn=mPB.start();
    }
    return rtn;
  }

  /**
   * The single java file is compiled with its source root as sourcepath, so javac can find other
   * classes it refers to there.
   */
  protected Process startNXTCompileProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      prepareNXTCompileCommand();
      mCommandList.add(decoratedPath(mTarget.mSourceDir.getAbsolutePath()));
      mCommandList.add(decoratedPath(mTarget.mJavaFile.getAbsolutePath()));
      rtn=mPB.start();
    }
    return rtn;
  }
  
  /**
   * Links the class named by mClassName and uploads it. The bootclasspath is the NXT classes.jar,
   * and the classpath is the userlib path, when one exists, followed by the source folder.
   */
  protected Process startNXTUploadProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      mCommandList.clear();
      mCommandList.add(mNXTJava);
      mCommandList.add("-Dnxj.home="+mNXTHome);
      mCommandList.add("-DCOMMAND_NAME=nxjlinkandupload");
      mCommandList.add("-classpath");
      mCommandList.add(mNXTClasspathPC);
      mCommandList.add("lejos.pc.tools.NXJLinkAndUpload");
      mCommandList.add("--verbose");
      mCommandList.add("--writeorder");
      mCommandList.add("LE");
      mCommandList.add("--bootclasspath");
      mCommandList.add(mNXTRuntime);
      mCommandList.add("--classpath");
      // Example on Linux: userlib /n/lib/userlib/u.jar and source /p/src give
      // /n/lib/userlib/u.jar:/p/src; without a userlib path it is just /p/src.
      mCommandList.add(null!=mNXTClasspath ? 
        mNXTClasspath+java.io.File.pathSeparator+decoratedPath(mTarget.mSourceDir.getAbsolutePath()) :
        decoratedPath(mTarget.mSourceDir.getAbsolutePath())
      );
      mCommandList.add(mTarget.mClassName);
      rtn=mPB.start();
    }
    return rtn;
  }

  protected Process startEV3ControlProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      mCommandList.clear();
      mCommandList.add(mEV3Java);
      mCommandList.add("-Dev3.home="+mEV3Home);
      mCommandList.add("-DCOMMAND_NAME=ev3control");
      mCommandList.add("-classpath");
      mCommandList.add(mEV3ClasspathPC);
      mCommandList.add("lejos.ev3.tools.EV3Control");
      rtn=mPB.start();
    }
    return rtn;
  }

  /**
   * Runs a class from the extension's own tools jar, whose path comes from the
   * getJallelinToolsPath hook, rather than a leJOS tool.
   */
  protected Process startEV3SDCardProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      mCommandList.clear();
      mCommandList.add(mEV3Java);
      mCommandList.add("-Dev3.home="+mEV3Home);
      mCommandList.add("-DCOMMAND_NAME=ev3sdcard");
      mCommandList.add("-classpath");
      mCommandList.add(decoratedPath(getJallelinToolsPath()));
      mCommandList.add("org.jallelin.tools.EV3SDCard");
      rtn=mPB.start();
    }
    return rtn;
  }

  /**
   * The local path is canonical, and the remote target is the robot's lib folder under the same
   * name, for example a.jar goes to /home/lejos/lib/a.jar.
   */
  protected Process startEV3LibUploadProcess(String robotId,java.io.File f) throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      mCommandList.clear();
      mCommandList.add(mEV3Java);
      mCommandList.add("-Dev3.home="+mEV3Home);
      mCommandList.add("-DCOMMAND_NAME=ev3scpupload");
      mCommandList.add("-classpath");
      mCommandList.add(mEV3ClasspathPC);
      mCommandList.add("lejos.ev3.tools.EV3ScpUpload");
      mCommandList.add("-n");
      mCommandList.add(robotId);
      mCommandList.add(f.getCanonicalPath());
      mCommandList.add("/home/lejos/lib/"+f.getName());
      rtn=mPB.start();
    }
    return rtn;
  }

  /**
   * -verbose makes javac print a wrote line for every class file it writes, which XClassFileFilter
   * collects for the jar step. Unlike the NXT form, -classpath is always added, since
   * mEV3Classpath is set whenever the EV3 section of startup succeeded.
   */
  private void prepareEV3CompileCommand(){
    mCommandList.clear();
    mCommandList.add(mEV3Javac);
    mCommandList.add("-verbose");
    mCommandList.add("-source");
    mCommandList.add(JAVA_VERSION_EV3);
    mCommandList.add("-target");
    mCommandList.add(JAVA_VERSION_EV3);
    mCommandList.add("-bootclasspath");
    mCommandList.add(mEV3Runtime);
    mCommandList.add("-classpath");
    mCommandList.add(mEV3Classpath);
    mCommandList.add("-sourcepath");
  }
  
  /**
   * Same folder scan and stale file deletion as the NXT package compile, but with the EV3 JDK and
   * flags.
   */
  protected Process startEV3CompilePackageProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      prepareEV3CompileCommand();
      mCommandList.add(decoratedPath(mTarget.mSourceDir.getAbsolutePath()));
      for(java.io.File f:mTarget.mPackageDir.listFiles()){
        if(f.isFile()){
          String fname=f.getName().toLowerCase();
          if(fname.endsWith(".java")){
            mCommandList.add(decoratedPath(f.getAbsolutePath()));
          }
          else if((fname.endsWith(".ctxt")||fname.endsWith(".class"))&&f.canWrite()){
            f.delete();
          }
        }
      }
      rtn=mPB.start();
    }
    return rtn;
  }

  /**
   * Compiles one java file against the EV3 runtime, with its source root as sourcepath.
   */
  protected Process startEV3CompileProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      prepareEV3CompileCommand();
      mCommandList.add(decoratedPath(mTarget.mSourceDir.getAbsolutePath()));
      mCommandList.add(decoratedPath(mTarget.mJavaFile.getAbsolutePath()));
      rtn=mPB.start();
    }
    return rtn;
  }
  
  /**
   * Builds a runnable jar next to the java file from the manifest-ev3 file in the userlib folder,
   * with mClassName as the entry point and every class file javac reported in the last compile.
   * The jar flags c, m, f and e take their operands in that order: manifest, jar file, entry
   * class.
   */
  protected Process startEV3JarProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      String name=mTarget.mJavaFile.getAbsolutePath();
      // The last five characters, ".java", are replaced, so /p/src/Robot.java becomes
      // /p/src/Robot.jar; the java file name must end with .java.
      name=name.substring(0,name.length()-5)+".jar";
      mCommandList.clear();
      mCommandList.add(mEV3Jar);
      mCommandList.add("-cmfe");
      mCommandList.add(decoratedPath(mEV3LibUser+java.io.File.separatorChar+"manifest-ev3"));
      mCommandList.add(decoratedPath(name));
      mCommandList.add(mTarget.mClassName);
      // The collected paths are absolute; cutting the source folder and one separator makes them
      // relative, for example /p/src/pkg/A.class with source /p/src gives pkg/A.class. This
      // requires every written class file to lie under the source folder.
      Iterator<String> iIt=mClassFileFilter.getClassFileIterator();
      int pfixLen=mTarget.mSourceDir.getAbsolutePath().length()+1;
      String classFile;
      while(iIt.hasNext()){
        classFile=iIt.next();
        mCommandList.add(classFile.substring(pfixLen));
      }
      // The builder's working folder is switched to the source folder only for this start, so jar
      // resolves the relative class names there, and then restored for the other start methods.
      java.io.File curDir=mPB.directory();
      mPB.directory(mTarget.mSourceDir);
      rtn=mPB.start();
      mPB.directory(curDir);
    }
    return rtn;
  }
  
  /**
   * Uploads the jar built by startEV3JarProcess. The local name is derived the same way, and the
   * remote name is its last path segment under the robot's programs folder, for example
   * /p/src/Robot.jar becomes /home/lejos/programs/Robot.jar.
   */
  protected Process startEV3UploadProcess(String robotId) throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      String name=mTarget.mJavaFile.getAbsolutePath();
      String localfile=name.substring(0,name.length()-5)+".jar";
      mCommandList.clear();
      mCommandList.add(mEV3Java);
      mCommandList.add("-Dev3.home="+mEV3Home);
      mCommandList.add("-DCOMMAND_NAME=ev3scpupload");
      mCommandList.add("-classpath");
      mCommandList.add(mEV3ClasspathPC);
      mCommandList.add("lejos.ev3.tools.EV3ScpUpload");
      mCommandList.add("-n");
      mCommandList.add(robotId);
      mCommandList.add(decoratedPath(localfile));
      // lastIndexOf finds the last platform separator, so only the file name is kept for the
      // remote path.
      localfile="/home/lejos/programs/"+localfile.substring(localfile.lastIndexOf(java.io.File.separatorChar)+1);
      mCommandList.add(decoratedPath(localfile));
      rtn=mPB.start();
    }
    return rtn;
  }

  /**
   * Starts the simulator JVM on the simulator classpath plus the source folder. The class name is
   * passed with the language and source folder options, and the source folder is the working
   * directory, switched and restored as in the jar step.
   */
  protected Process startSimulationProcess() throws java.io.IOException{
    Process rtn;
    synchronized(mPB){
      mCommandList.clear();
      mCommandList.add(mSIMJava);
      // Only a positive RMI_PORT is forwarded, so the -1 for an unset or unparsable value adds no
      // property.
      if(RMI_PORT>0) mCommandList.add("-Dorg.jallelin.rmi.port="+RMI_PORT);
      mCommandList.add("-classpath");
      // The source folder comes last, so classes in the simulator jars come before the user's
      // classes of the same name.
      mCommandList.add(mSIMClasspath+java.io.File.pathSeparator+decoratedPath(mTarget.mSourceDir.getAbsolutePath()));
      mCommandList.add("org.jallelin.robot.sim.XSimulation");
      mCommandList.add("-l");
      mCommandList.add(mLanguage);
      mCommandList.add("-d");
      mCommandList.add(decoratedPath(mTarget.mSourceDir.getAbsolutePath()));
      mCommandList.add(mTarget.mClassName);
      java.io.File curDir=mPB.directory();
      mPB.directory(mTarget.mSourceDir);
      rtn=mPB.start();
      mPB.directory(curDir);
    }
    return rtn;
  }
  
}

/**
 * Immutable description of what an action works on, read by the start methods. mJavaFile must end
 * in .java, because the jar and upload steps strip five characters from its path.
 */
static class XActionTarget{

  /**
   * Source root: used as javac's sourcepath, a classpath entry, and the working folder for the jar
   * and simulation processes.
   */
  final java.io.File mSourceDir;
  final java.io.File mPackageDir;
  final String mPackageName;
  final java.io.File mJavaFile;
  final String mClassName;

  XActionTarget(java.io.File sourceDir,java.io.File packageDir,String packageName, java.io.File jFile,String className){
    mSourceDir=sourceDir;
    mPackageDir=packageDir;
    mPackageName=packageName;
    mJavaFile=jFile;
    mClassName=className;
  }

}

/**
 * Installed on the error output pane during EV3 compiles. It returns true for every line starting
 * with "[", which covers javac's verbose progress lines. From the wrote lines it records the path
 * of each class file written.
 */
private class XClassFileFilter implements XLogStreamTextArea.ILogFilter{
  /**
   * A Vector is used because it synchronizes each call, so adds and iteration do not interleave
   * mid-call.
   */
  private Vector<String> mClassFiles=new Vector();

  /**
   * Called before each EV3 compile, so the jar step sees only that compile's class files.
   */
  void init(){
    mClassFiles.clear();
  }

  Iterator<String> getClassFileIterator(){
    return mClassFiles.iterator();
  }

  @Override
  public boolean blockLine(XLogStreamTextArea tap,String line){
    // Any line beginning with "[" gives true, whether or not it is a wrote line.
    boolean rtn=line.startsWith("[");
    if(line.startsWith("[wrote RegularFileObject[")&&line.endsWith(".class]]")){
      // The prefix "[wrote RegularFileObject[" is 25 characters long, and the trailing "]]" is cut
      // off, so "[wrote RegularFileObject[/p/src/A.class]]" records /p/src/A.class.
      mClassFiles.addElement(line.substring(25,line.length()-2));
    }
    return rtn;
  }

}

/**
 * ReentrantLock.getOwner is protected, so this subclass exposes the owning thread's name, which
 * aquireLocksAndExecute treats as the owning action's type.
 */
static class XReentrantLock extends java.util.concurrent.locks.ReentrantLock{

  String getOwnerName(){
    Thread t=getOwner();
    // No owner yields null. A failure while reading the name also yields null, and callers treat
    // that the same as a free lock.
    if(null==t) return null;
    try{
      return t.getName();
    }
    catch(Exception e){
    }
    return null;
  }

}

/**
 * Accepts only directories whose names start with the prefix, compared case-sensitively, so
 * leJOS_NXJ does not match a folder named lejos_nxj.
 */
private static class DirectoryFilterByPrefix implements java.io.FileFilter{
  String mPrefix;

  DirectoryFilterByPrefix(String prefix){mPrefix=prefix;}

  public boolean accept(java.io.File f){
    return (f.isDirectory()&&(f.getName().startsWith(mPrefix)));
  }

}

}
