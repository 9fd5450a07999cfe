/*
 * Integrates robot tooling into BlueJ. At startup it checks which of three toolchains can be
 * found: a Java home for simulation, a leJOS NXJ installation and a leJOS EV3 installation. From
 * what it finds it builds fixed command prefixes, a diagnostic log and a short status text. Menu
 * items for the Tools menu and the class menu are XAction objects. Each runs on its own thread,
 * takes its locks in order, and then launches external processes whose output goes to an
 * XProcessViewer. The shared state is the readiness flags, the command prefixes, the single
 * mCommandList behind mPB, and the class, package and project that the latest menu notification
 * recorded. startup(BlueJ) must finish before any menu or preference panel is built, because both
 * read what it computed.
 */
package org.jallelin.robot.bluej;

import bluej.extensions.BClass;
import bluej.extensions.BPackage;
import bluej.extensions.BProject;
import bluej.extensions.BlueJ;
import bluej.extensions.CompilationNotStartedException;
import bluej.extensions.Extension;
import bluej.extensions.MenuGenerator;
import bluej.extensions.PackageNotFoundException;
import bluej.extensions.PreferenceGenerator;
import bluej.extensions.ProjectNotOpenException;

import org.jallelin.tools.XProcessViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * BlueJ creates this extension and calls startup(BlueJ). Every path, classpath and flag lives in
 * instance fields, so the inner menu, action and preference classes read them directly instead of
 * receiving them as arguments.
 */
public class XBlueJExtension extends Extension
{
    /**
     * Returned by getVersion and written into the status text built at the end of startup().
     */
    static final String VERSION_NUMBER = "1.0.3";
    static final String COPYRIGHT      = "2012-2016";
    /**
     * These type strings do two jobs. They name the worker thread of each action, and aquireLock
     * compares them with the lock owner's thread name to tell "this same action is already
     * running" apart from "another action holds the lock". Renaming one only changes which dialog
     * appears, as long as constructor and comparison stay in step.
     */
    static final String NXT_BROWSER_ACTION         = "NXT_BROWSER_ACTION";
    static final String NXT_CONSOLE_ACTION         = "NXT_CONSOLE_ACTION";
    static final String NXT_FLASH_ACTION           = "NXT_FLASH_ACTION";
    static final String NXT_COMPILE_ACTION         = "NXT_COMPILE_ACTION";
    static final String NXT_COMPILEPACKAGE_ACTION  = "NXT_COMPILEPACKAGE_ACTION";
    static final String NXT_UPLOAD_ACTION          = "NXT_UPLOAD_ACTION";
    static final String EV3_CONTROL_ACTION         = "EV3_CONTROL_ACTION";
    static final String EV3_SELECT_ROBOT_ACTION    = "EV3_SELECT_ROBOT_ACTION";
    static final String EV3_SDCARD_ACTION          = "EV3_SDCARD_ACTION";
    static final String EV3_LIBS_UPLOAD_ACTION     = "EV3_LIBS_UPLOAD_ACTION";
    static final String EV3_COMPILE_ACTION         = "EV3_COMPILE_ACTION";
    static final String EV3_COMPILEPACKAGE_ACTION  = "EV3_COMPILEPACKAGE_ACTION";
    static final String EV3_UPLOAD_ACTION          = "EV3_UPLOAD_ACTION";
    static final String SIMULATE_ACTION            = "SIMULATE_ACTION";

    /**
     * Folder-name prefixes that getSuitableJavaPath tries in array order. A folder starting with a
     * later prefix is chosen only if no folder for an earlier prefix holds lib\tools.jar, so the
     * order of the array is the order of preference.
     */
    static final String[] VM_NAMES_WIN   = { "jdk1.9", "jdk1.8", "jdk1.7", "jdk1.6" };
    /**
     * The same preference list for /usr/lib/jvm on Linux or Mac. Matching is by prefix, so an
     * entry also accepts any longer folder name that begins with it. Earlier entries win over
     * later ones.
     */
    static final String[] VM_NAMES_LINUX = { "java-9-oracle", "jdk-9-oracle", "java-9-openjdk",
                                             "java-8-oracle", "jdk-8-oracle", "java-8-openjdk",
                                             "java-7-oracle", "jdk-7-oracle", "java-7-sun", "java-7-openjdk",
                                             "java-6-oracle", "java-6-sun", "java-6-openjdk" };
   
    /**
     * Every MSG_ field starts out holding its resource key. initMessages overwrites each one with
     * the localized text looked up under that key. Until then, or if the lookup stops early, a
     * field still shows the raw key text in menus and dialogs.
     */
    protected String MSG_ROBOT               = "robot.prompt";
    protected String MSG_ROBOT_EXT           = "robot.ext.title";
    protected String MSG_ROBOT_EXT_INFO      = "robot.ext.info";
    protected String MSG_INFO                = "info.prompt";
    protected String MSG_VERSION             = "info.version";
    protected String MSG_AUTHOR              = "info.author";
    protected String MSG_WARNING             = "warn.prompt";
    protected String MSG_ERROR               = "err.prompt";
    protected String MSG_URL_ERROR           = "err.url";
    protected String MSG_ENV_VAR             = "env.prompt";
    protected String MSG_ENV_VAR_OK          = "env.valid";
    protected String MSG_ENV_VAR_NOT_OK      = "env.invalid";
    protected String MSG_ENV_VAR_NOT_DEFINED = "env.undefined";
    protected String MSG_DIR_FOUND           = "dir.yes";
    protected String MSG_DIR_NOT_FOUND       = "dir.no";
    protected String MSG_FILE_FOUND          = "file.yes";
    protected String MSG_FILE_NOT_FOUND      = "file.no";
    protected String MSG_NO_JAR_FILE_IN_DIR  = "file.jar.no";
    protected String MSG_JVM_FOUND           = "jvm.yes";
    protected String MSG_JVM_NOT_FOUND       = "jvm.no";
    protected String MSG_NXJ_FOUND           = "nxj.yes";
    protected String MSG_NXJ_NOT_FOUND       = "nxj.no";
    protected String MSG_EV3_FOUND           = "ev3.yes";
    protected String MSG_EV3_NOT_FOUND       = "ev3.no";
    protected String MSG_SHOW_DETAILS        = "details.show";
    protected String MSG_INIT_DETAILS        = "details.init";
    protected String MSG_COMPILING_PACKAGE      = "comp.package";
    protected String MSG_COMPILING              = "comp.prompt";
    protected String MSG_COMPILATION_RUNNING    = "comp.running";
    protected String MSG_COMPILATION_COMPLETED  = "comp.completed";
    protected String MSG_COMPILATION_FAILED     = "comp.failed";
    protected String MSG_JAR                    = "jar.prompt";
    protected String MSG_JAR_COMPLETED          = "jar.completed";
    protected String MSG_JAR_FAILED             = "jar.failed";

    protected String MSG_SIMULATION             = "sim.title";
    protected String MSG_SIM_INIT               = "sim.init";
    protected String MSG_SIM_READY              = "sim.ready.yes";
    protected String MSG_SIM_NOT_READY          = "sim.ready.no";
    protected String MSG_SIM_START              = "sim.prompt";
    protected String MSG_SIM_STARTED            = "sim.started";
    protected String MSG_SIM_RUNNING            = "sim.running";

    protected String MSG_NXT                  = "nxt.prompt";
    protected String MSG_NXT_INIT             = "nxt.init";
    protected String MSG_NXT_READY            = "nxt.ready.yes";
    protected String MSG_NXT_NOT_READY        = "nxt.ready.no";
    protected String MSG_NXT_BROWSER          = "nxt.browser.prompt";
    protected String MSG_NXT_BROWSER_STARTED  = "nxt.browser.started";
    protected String MSG_NXT_BROWSER_RUNNING  = "nxt.browser.running";
    protected String MSG_NXT_CONSOLE          = "nxt.console.prompt";
    protected String MSG_NXT_CONSOLE_STARTED  = "nxt.console.started";
    protected String MSG_NXT_CONSOLE_RUNNING  = "nxt.console.running";
    protected String MSG_NXT_FLASHTOOL        = "nxt.flash.prompt";
    protected String MSG_NXT_FLASHTOOL_STARTED= "nxt.flash.started";
    protected String MSG_NXT_FLASHTOOL_RUNNING= "nxt.flash.running";
    protected String MSG_NXT_COMPILEPACKAGE   = "nxt.comp.package";
    protected String MSG_NXT_COMPILE          = "nxt.comp.prompt";
    protected String MSG_NXT_UPLOAD           = "nxt.upload.prompt";
    protected String MSG_NXT_UPLOAD_RUNNING   = "nxt.upload.running";

    protected String MSG_EV3                  = "ev3.prompt";
    protected String MSG_EV3_INIT             = "ev3.init";
    protected String MSG_EV3_READY            = "ev3.ready.yes";
    protected String MSG_EV3_NOT_READY        = "ev3.ready.no";
    protected String MSG_EV3_CONTROL          = "ev3.control.prompt";
    protected String MSG_EV3_CONTROL_STARTED  = "ev3.control.started";
    protected String MSG_EV3_CONTROL_RUNNING  = "ev3.control.running";
    protected String MSG_EV3_ROBOT            = "ev3.robot.prompt";
    protected String MSG_EV3_ROBOT_ADDRESS    = "ev3.robot.address";
    protected String MSG_EV3_SDCARD           = "ev3.sdcard.prompt";
    protected String MSG_EV3_SDCARD_STARTED   = "ev3.sdcard.started";
    protected String MSG_EV3_SDCARD_RUNNING   = "ev3.sdcard.running";
    protected String MSG_EV3_LIBS             = "ev3.libs.prompt";
    protected String MSG_EV3_LIBS_RUNNING     = "ev3.libs.running";
    protected String MSG_EV3_LIBS_COMPLETED   = "ev3.libs.completed";
    protected String MSG_EV3_LIBS_FAILED      = "ev3.libs.failed";
    protected String MSG_EV3_COMPILEPACKAGE   = "ev3.comp.package";
    protected String MSG_EV3_COMPILE          = "ev3.comp.prompt";
    protected String MSG_EV3_UPLOAD           = "ev3.upload.prompt";
    protected String MSG_EV3_UPLOAD_RUNNING   = "ev3.upload.running";
    protected String MSG_EV3_UPLOAD_COMPLETED = "ev3.upload.completed";
    protected String MSG_EV3_UPLOAD_FAILED    = "ev3.upload.failed";
    
    /**
     * Set by startup(BlueJ) before startup() runs, because startup() reads the BlueJ language
     * property and the system lib folder through it.
     */
    protected BlueJ          mBlueJ;
    /**
     * Either "de" or "en". It picks the Locale for the message bundle and is also passed to the
     * simulation process after "-l".
     */
    protected String         mLanguage;
    /**
     * The three ready flags start true in startup() and are only ever cleared by a failed check.
     * They enable or disable menu items and decide which command prefixes get built.
     */
    protected boolean        mReadyNXT;
    protected boolean        mReadyEV3;
    protected boolean        mReadySIM;
    /**
     * True when the file separator is a backslash. It selects the .exe binary names, the Windows
     * search folders and the double-quoting of paths in some compile commands.
     */
    protected boolean        mWindows;
    /**
     * Multi-line log of every check made in startup(). The preferences details dialog shows it.
     */
    protected String         mInitDetails;
    /**
     * Short status text: version, author line and one ready or not-ready line per toolchain. It
     * appears in the preference panel.
     */
    protected String         mInfo;
    /**
     * Classpath of every jar and class file found recursively under BlueJ's lib/userlib, or null
     * when none was found. The simulation puts it in front of the project folder.
     */
    protected String         mClasspathUserlibBlueJ;
    /**
     * Classpath from NXJ lib/userlib, or null when that folder is missing or empty. When non-null
     * it goes into the NXT javac prefix and in front of the project folder for link-and-upload.
     */
    protected String         mClasspathUserlibNXJ;
    /**
     * Starts as the classpath of NXJ-style lib/ev3 jars, that is the EV3 home's lib/ev3. The EV3
     * userlib classpath is appended later, so only the compile prefix sees the userlib entries.
     */
    protected String         mClasspathEV3;
    /**
     * Filled in place by buildClasspath while startup() scans the EV3 userlib. The library upload
     * action sends these files, and the class-menu EV3 upload item starts disabled when the list
     * is empty.
     */
    protected ArrayList<File>   mFilesUserlibEV3  = new ArrayList<File>();
    /**
     * Command prefixes built once at the end of startup() and left empty when their toolchain is
     * not ready. Browser, console, flash, control and SD-card lists are complete commands. The
     * others end with an option whose value the actions append.
     */
    protected ArrayList<String> mBrowserCommandListNXT=new ArrayList<String>();
    protected ArrayList<String> mConsoleCommandListNXT=new ArrayList<String>();
    protected ArrayList<String> mFlashCommandListNXT  =new ArrayList<String>();
    protected ArrayList<String> mCompileCommandListNXT   = new ArrayList<String>();
    protected ArrayList<String> mLinkAndUploadCommandListNXT = new ArrayList<String>();
    protected ArrayList<String> mControlCommandListEV3   = new ArrayList<String>();
    protected ArrayList<String> mSDCardCommandListEV3    = new ArrayList<String>();
    protected ArrayList<String> mLibUploadCommandListEV3 = new ArrayList<String>();
    protected ArrayList<String> mCompileCommandListEV3   = new ArrayList<String>();
    protected ArrayList<String> mJarCommandListEV3      = new ArrayList<String>();
    protected ArrayList<String> mUploadCommandListEV3   = new ArrayList<String>();
    protected ArrayList<String> mSimulateCommandList = new ArrayList<String>();
    /**
     * The single command list backing mPB. Its contents change with every process started through mPB.
     */
    protected ArrayList<String> mCommandList         = new ArrayList<String>();
    /**
     * The builder shares mCommandList. Each action that starts a process through mPB also holds
     * mCompileLock, which keeps two actions from rewriting that list at once. Actions without that
     * lock start processes with their own ProcessBuilder.
     */
    protected ProcessBuilder    mPB;
    
    /**
     * Order matters here: mBlueJ must be set before startup() reads properties through it. The
     * menu and preference generators are created afterwards because they read the flags and texts
     * that startup() produces.
     */
    public void startup(BlueJ bluej)
    {
        mBlueJ = bluej;

        // Initialize the extension.
        startup();
        
        bluej.setMenuGenerator(new XMenuGenerator());
        // XPreferences copies mInfo into its text area in its constructor, so it must be built
        // after startup() has filled mInfo.
        bluej.setPreferenceGenerator(new XPreferences(bluej));
    }

    /**
     * Each lookup uses the field's current value as the key. It therefore works once per instance;
     * a second call would look up localized text as if it were a key.
     */
    private void initMessages()
    {
        try
        {
            // The bundle is loaded by its base name for the chosen Locale. Standard ResourceBundle
            // fallback applies, so a locale without its own file falls back to the default bundle.
            String basename = "resources/properties/jallelin-bluej-messages";
            ResourceBundle bundle = ResourceBundle.getBundle(basename, new Locale(mLanguage));
            MSG_ROBOT = bundle.getString(MSG_ROBOT);
            MSG_ROBOT_EXT = bundle.getString(MSG_ROBOT_EXT);
            MSG_ROBOT_EXT_INFO = bundle.getString(MSG_ROBOT_EXT_INFO);
            MSG_VERSION = bundle.getString(MSG_VERSION);
            MSG_AUTHOR = bundle.getString(MSG_AUTHOR);
            MSG_INFO = bundle.getString(MSG_INFO);
            MSG_WARNING = bundle.getString(MSG_WARNING);
            MSG_ERROR = bundle.getString(MSG_ERROR);
            MSG_URL_ERROR = bundle.getString(MSG_URL_ERROR);
            MSG_ENV_VAR = bundle.getString(MSG_ENV_VAR);
            MSG_ENV_VAR_OK = bundle.getString(MSG_ENV_VAR_OK);
            MSG_ENV_VAR_NOT_OK = bundle.getString(MSG_ENV_VAR_NOT_OK);
            MSG_ENV_VAR_NOT_DEFINED = bundle.getString(MSG_ENV_VAR_NOT_DEFINED);
            MSG_DIR_FOUND = bundle.getString(MSG_DIR_FOUND);
            MSG_DIR_NOT_FOUND = bundle.getString(MSG_DIR_NOT_FOUND);
            MSG_FILE_FOUND = bundle.getString(MSG_FILE_FOUND);
            MSG_FILE_NOT_FOUND = bundle.getString(MSG_FILE_NOT_FOUND);
            MSG_NO_JAR_FILE_IN_DIR = bundle.getString(MSG_NO_JAR_FILE_IN_DIR);
            MSG_JVM_FOUND = bundle.getString(MSG_JVM_FOUND);
            MSG_JVM_NOT_FOUND = bundle.getString(MSG_JVM_NOT_FOUND);
            MSG_NXJ_FOUND = bundle.getString(MSG_NXJ_FOUND);
            MSG_NXJ_NOT_FOUND = bundle.getString(MSG_NXJ_NOT_FOUND);
            MSG_EV3_FOUND = bundle.getString(MSG_EV3_FOUND);
            MSG_EV3_NOT_FOUND = bundle.getString(MSG_EV3_NOT_FOUND);
            MSG_SHOW_DETAILS = bundle.getString(MSG_SHOW_DETAILS);
            MSG_INIT_DETAILS = bundle.getString(MSG_INIT_DETAILS);
            MSG_COMPILING_PACKAGE = bundle.getString(MSG_COMPILING_PACKAGE);
            MSG_COMPILING = bundle.getString(MSG_COMPILING);
            MSG_COMPILATION_RUNNING = bundle.getString(MSG_COMPILATION_RUNNING);
            MSG_COMPILATION_COMPLETED = bundle.getString(MSG_COMPILATION_COMPLETED);
            MSG_COMPILATION_FAILED = bundle.getString(MSG_COMPILATION_FAILED);
            MSG_JAR = bundle.getString(MSG_JAR);
            MSG_JAR_COMPLETED = bundle.getString(MSG_JAR_COMPLETED);
            MSG_JAR_FAILED = bundle.getString(MSG_JAR_FAILED);

            MSG_SIMULATION = bundle.getString(MSG_SIMULATION);
            MSG_SIM_INIT = bundle.getString(MSG_SIM_INIT);
            MSG_SIM_READY = bundle.getString(MSG_SIM_READY);
            MSG_SIM_NOT_READY = bundle.getString(MSG_SIM_NOT_READY);
            MSG_SIM_START = bundle.getString(MSG_SIM_START);
            MSG_SIM_STARTED = bundle.getString(MSG_SIM_STARTED);
            MSG_SIM_RUNNING = bundle.getString(MSG_SIM_RUNNING);

            MSG_NXT = bundle.getString(MSG_NXT);
            MSG_NXT_INIT = bundle.getString(MSG_NXT_INIT);
            MSG_NXT_READY = bundle.getString(MSG_NXT_READY);
            MSG_NXT_NOT_READY = bundle.getString(MSG_NXT_NOT_READY);
            MSG_NXT_BROWSER = bundle.getString(MSG_NXT_BROWSER);
            MSG_NXT_BROWSER_STARTED = bundle.getString(MSG_NXT_BROWSER_STARTED);
            MSG_NXT_BROWSER_RUNNING = bundle.getString(MSG_NXT_BROWSER_RUNNING);
            MSG_NXT_CONSOLE = bundle.getString(MSG_NXT_CONSOLE);
            MSG_NXT_CONSOLE_STARTED = bundle.getString(MSG_NXT_CONSOLE_STARTED);
            MSG_NXT_CONSOLE_RUNNING = bundle.getString(MSG_NXT_CONSOLE_RUNNING);
            MSG_NXT_FLASHTOOL = bundle.getString(MSG_NXT_FLASHTOOL);
            MSG_NXT_FLASHTOOL_STARTED = bundle.getString(MSG_NXT_FLASHTOOL_STARTED);
            MSG_NXT_FLASHTOOL_RUNNING = bundle.getString(MSG_NXT_FLASHTOOL_RUNNING);
            MSG_NXT_COMPILEPACKAGE = bundle.getString(MSG_NXT_COMPILEPACKAGE);
            MSG_NXT_COMPILE = bundle.getString(MSG_NXT_COMPILE);
            MSG_NXT_UPLOAD = bundle.getString(MSG_NXT_UPLOAD);
            MSG_NXT_UPLOAD_RUNNING = bundle.getString(MSG_NXT_UPLOAD_RUNNING);

            MSG_EV3 = bundle.getString(MSG_EV3);
            MSG_EV3_INIT = bundle.getString(MSG_EV3_INIT);
            MSG_EV3_READY = bundle.getString(MSG_EV3_READY);
            MSG_EV3_NOT_READY = bundle.getString(MSG_EV3_NOT_READY);
            MSG_EV3_CONTROL = bundle.getString(MSG_EV3_CONTROL);
            MSG_EV3_CONTROL_STARTED = bundle.getString(MSG_EV3_CONTROL_STARTED);
            MSG_EV3_CONTROL_RUNNING = bundle.getString(MSG_EV3_CONTROL_RUNNING);
            MSG_EV3_ROBOT = bundle.getString(MSG_EV3_ROBOT);
            MSG_EV3_ROBOT_ADDRESS = bundle.getString(MSG_EV3_ROBOT_ADDRESS);
            MSG_EV3_SDCARD = bundle.getString(MSG_EV3_SDCARD);
            MSG_EV3_SDCARD_STARTED = bundle.getString(MSG_EV3_SDCARD_STARTED);
            MSG_EV3_SDCARD_RUNNING = bundle.getString(MSG_EV3_SDCARD_RUNNING);
            MSG_EV3_LIBS = bundle.getString(MSG_EV3_LIBS);
            MSG_EV3_LIBS_RUNNING = bundle.getString(MSG_EV3_LIBS_RUNNING);
            MSG_EV3_LIBS_COMPLETED = bundle.getString(MSG_EV3_LIBS_COMPLETED);
            MSG_EV3_LIBS_FAILED = bundle.getString(MSG_EV3_LIBS_FAILED);
            MSG_EV3_COMPILEPACKAGE = bundle.getString(MSG_EV3_COMPILEPACKAGE);
            MSG_EV3_COMPILE = bundle.getString(MSG_EV3_COMPILE);
            MSG_EV3_UPLOAD = bundle.getString(MSG_EV3_UPLOAD);
            MSG_EV3_UPLOAD_RUNNING = bundle.getString(MSG_EV3_UPLOAD_RUNNING);
            MSG_EV3_UPLOAD_COMPLETED = bundle.getString(MSG_EV3_UPLOAD_COMPLETED);
            MSG_EV3_UPLOAD_FAILED = bundle.getString(MSG_EV3_UPLOAD_FAILED);
        }
        catch (Exception e)
        {
            // If a key is missing, fields assigned before the failing line already hold text and
            // all later fields keep their keys. Startup continues either way.
            System.out.println("Robot extension: Internationialization of messages failed. Details:\n"
                               + e.getMessage());
        }
    }

    /**
     * Runs three sections in turn: simulation, NXT, then EV3. Each clears only its own flag. When
     * LEJOS_NXJ_JAVA_HOME or LEJOS_EV3_JAVA_HOME is unset, those sections reuse javaHome from the
     * simulation section, so that first result feeds the later two.
     */
    public void startup()
    {
    	// Only the exact value "german" selects "de". Every other value, including the default
    	// "english", selects "en".
    	String language = mBlueJ.getBlueJPropertyString("bluej.language", "english");
    	if (language.equals("german"))
    		mLanguage = "de";
    	else
    		mLanguage = "en";
    	
        initMessages();

        // All flags begin true so that each check below only has to clear a flag when it fails.
        mReadyNXT = true;
        mReadyEV3 = true;
        mReadySIM = true;
        // A backslash separator is taken as Windows. Anything else is handled as Linux or Mac
        // throughout.
        mWindows = ( '\\' == File.separatorChar );
        
        // ProcessBuilder keeps a reference to mCommandList instead of copying it. Every action that
        // uses mPB therefore clears and refills mCommandList right before each mPB.start(). Whatever the
        // list holds at that moment is exactly the command that runs.
        mPB = new ProcessBuilder(mCommandList);

        // Try to figure out the Java path - we need a JVM for various purposes.
        Map<String, String> env = System.getenv();
        // One builder serves two texts: first the diagnostic log, saved into mInitDetails, then
        // after setLength(0) the status text saved into mInfo.
        StringBuilder sb = new StringBuilder();

        
        // ----------------------------------+
        // E N V I R O N M E N T    S E T U P |
        // ----------------------------------+
        
        sb.append("---------------------------------------------------------------\n");
        sb.append(MSG_SIM_INIT);
        sb.append("\n");
        sb.append("---------------------------------------------------------------\n");
        // There are four outcomes. Unset and a JDK found by search is only noted. Unset and none
        // found, or set but not a directory, are errors that disable simulation. Set to an
        // existing directory is accepted. In the unset-and-not-found case javaHome stays null,
        // which the NXT and EV3 fallbacks below also see.
        String javaHome = env.get("BLUEJ_JAVA_HOME");
        if (null == javaHome)
        {
            javaHome = getSuitableJavaPath();
            if (null == javaHome)
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" BLUEJ_JAVA_HOME\n");
                sb.append(MSG_JVM_NOT_FOUND);
                sb.append("\n");
                mReadySIM = false;
            }
            else
            {
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" BLUEJ_JAVA_HOME\n");
                sb.append(MSG_JVM_FOUND);
                sb.append(" ");
                sb.append(javaHome);
                sb.append("\n");
            }
        }
        else if (!new File(javaHome).isDirectory())
        {
            sb.append(MSG_ERROR);
            sb.append(" - ");
            sb.append(MSG_ENV_VAR_NOT_OK);
            sb.append(" BLUEJ_JAVA_HOME = ");
            sb.append(javaHome);
            sb.append("\n");
            mReadySIM = false;
        }
        else
        {
            sb.append(MSG_ENV_VAR_OK);
            sb.append(" BLUEJ_JAVA_HOME = ");
            sb.append(javaHome);
            sb.append("\n");
        }

        // Stays empty when simulation is off, because the simulation prefix is only built when
        // mReadySIM is true.
        String simJava = "";
        if (mReadySIM)
        {
            // We only need the file java.exe or java (depends in the platform) for simulation.
            simJava = javaHome + File.separatorChar + "bin" + File.separatorChar + (mWindows ? "java.exe" : "java");

            // The java binary is derived from the home folder. For example, home "/j" gives
            // "/j/bin/java", and on Windows "C:\j" gives "C:\j\bin\java.exe". A missing file
            // disables simulation even though the home passed.
            if (!(new File(simJava).isFile()))
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_FILE_NOT_FOUND);
                sb.append(" ");
                sb.append(simJava);
                sb.append("\n");
                mReadySIM = false;
            }
        }
        
        // The userlib check does not depend on javaHome, so it runs and is logged even when
        // simulation was already disabled above.
        String userlibPath = mBlueJ.getSystemLibDir().getAbsolutePath() + File.separatorChar + "userlib";
        File userlib = new File(userlibPath);
        if (!userlib.isDirectory())
        {
            sb.append(MSG_ERROR);
            sb.append(" - ");
            sb.append(MSG_DIR_NOT_FOUND);
            sb.append(" ");
            sb.append(userlibPath);
            sb.append("\n");
            mReadySIM = false;
        }
        else
        {
            sb.append(MSG_DIR_FOUND);
            sb.append(" ");
            sb.append(userlibPath);
            sb.append("\n");
            // Simulation needs at least one jar or class file under BlueJ's lib/userlib, and one
            // of the entries must contain "jallelin-sim.jar".
            mClasspathUserlibBlueJ = buildClasspath(userlib);
            // buildClasspath returns null when no .jar or .class file exists anywhere below
            // userlib. That is treated as an error because the simulation classes must come from
            // there.
            if (null == mClasspathUserlibBlueJ)
            {
                sb.append(MSG_ERROR);
                sb.append(": ");
                sb.append(MSG_NO_JAR_FILE_IN_DIR);
                sb.append("\n");
                mReadySIM = false;
            }
            else if (!mClasspathUserlibBlueJ.contains("jallelin-sim.jar"))
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_FILE_NOT_FOUND);
                sb.append(" jallelin-sim.jar\n");
                mReadySIM = false;
            }
            else
            {
                sb.append(MSG_FILE_FOUND);
                sb.append(" jallelin-sim.jar\n");                                
            }
        }

        sb.append("---------------------------------------------------------------\n");
        sb.append(MSG_NXT_INIT);
        sb.append("\n");
        sb.append("---------------------------------------------------------------\n");
        // An unset NXJ_HOME with no installation found is logged without the error prefix and just
        // leaves NXT off. A variable that points at a non-directory is logged as an error.
        String nxjHome = env.get("NXJ_HOME");
        if (null == nxjHome)
        {
            // NXJ_HOME is not set: search the default installation folders of leJOS NXJ.
            nxjHome = getSuitableLeJOSHome("leJOS_NXJ");
            if (null == nxjHome)
            {
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" NXJ_HOME\n");
                sb.append(MSG_NXJ_NOT_FOUND);
                sb.append("\n");
                mReadyNXT = false;
            }
            else
            {
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" NXJ_HOME\n");
                sb.append(MSG_NXJ_FOUND);
                sb.append(" ");
                sb.append(nxjHome);
                sb.append("\n");
            }
        }
        else if (!new File(nxjHome).isDirectory())
        {
            sb.append(MSG_ERROR);
            sb.append(" - ");
            sb.append(MSG_ENV_VAR_NOT_OK);
            sb.append(" NXJ_HOME = ");
            sb.append(nxjHome);
            sb.append("\n");
            mReadyNXT = false;
        }
        else
        {
            sb.append(MSG_ENV_VAR_OK);
            sb.append(" NXJ_HOME = ");
            sb.append(nxjHome);
            sb.append("\n");
        }

        String nxjBootClasspath = "";
        String nxjPcClasspath = "";
        // Path checks run only if the home was accepted. Each missing piece clears mReadyNXT, but
        // later pieces are still checked, so the log lists every problem at once.
        if (mReadyNXT)
        {
            String nxjLibPath = nxjHome + File.separatorChar + "lib" + File.separatorChar + "nxt";
            if (new File(nxjLibPath).isDirectory())
            {
                sb.append(MSG_DIR_FOUND);
                sb.append(" ");
                sb.append(nxjLibPath);
                sb.append("\n");
                // classes.jar in lib/nxt becomes the boot classpath for both the NXT javac prefix
                // and the link-and-upload prefix.
                nxjBootClasspath = nxjLibPath + File.separatorChar + "classes.jar";
                if (!new File(nxjBootClasspath).isFile())
                {
                    sb.append(MSG_ERROR);
                    sb.append(" - ");
                    sb.append(MSG_FILE_NOT_FOUND);
                    sb.append(" ");
                    sb.append(nxjBootClasspath);
                    sb.append("\n");
                    mReadyNXT = false;
                }
            }
            else
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_DIR_NOT_FOUND);
                sb.append(" ");
                sb.append(nxjLibPath);
                sb.append("\n");
                mReadyNXT = false;
            }

            String nxjLibPcPath = nxjHome + File.separatorChar + "lib" + File.separatorChar + "pc";
            File libPc = new File(nxjLibPcPath);
            if (libPc.isDirectory())
            {
                sb.append(MSG_DIR_FOUND);
                sb.append(" ");
                sb.append(nxjLibPcPath);
                sb.append("\n");
                // All jars below lib/pc, searched recursively, form the classpath of the PC-side
                // NXJ tools: browser, console viewer, flash tool and linker.
                nxjPcClasspath = buildClasspath(libPc);
                if (null == nxjPcClasspath)
                {
                    sb.append(MSG_ERROR);
                    sb.append(": ");
                    sb.append(MSG_NO_JAR_FILE_IN_DIR);
                    sb.append("\n");
                    mReadyNXT = false;
                }
            }
            else
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_DIR_NOT_FOUND);
                sb.append(" ");
                sb.append(nxjLibPcPath);
                sb.append("\n");
                mReadyNXT = false;
            }

            // Unlike lib/nxt and lib/pc, a missing or empty userlib is only a warning. mReadyNXT
            // stays true and mClasspathUserlibNXJ stays null.
            String nxjUserlibPath = nxjHome + File.separatorChar + "lib" + File.separatorChar + "userlib";
            File libUserlib = new File(nxjUserlibPath);
            if (libUserlib.isDirectory())
            {
                sb.append(MSG_DIR_FOUND);
                sb.append(" ");
                sb.append(nxjUserlibPath);
                sb.append("\n");
                mClasspathUserlibNXJ = buildClasspath(libUserlib);
                if (null == mClasspathUserlibNXJ)
                {
                    sb.append(MSG_WARNING);
                    sb.append(": ");
                    sb.append(MSG_NO_JAR_FILE_IN_DIR);
                    sb.append("\n");
                }
            }
            else
            {
                sb.append(MSG_WARNING);
                sb.append(" - ");
                sb.append(MSG_DIR_NOT_FOUND);
                sb.append(" ");
                sb.append(nxjUserlibPath);
                sb.append("\n");
            }
        }
            
        String nxjJava = "";
        String nxjJavac = "";
        // Runs whether or not NXT is still ready. When the variable is unset it falls back to
        // javaHome, which may itself come from BLUEJ_JAVA_HOME or from the search. The fallback
        // value is not directory-checked here; the bin/java and bin/javac file checks below reject
        // a bad one.
        String lejosNxjJavaHome = env.get("LEJOS_NXJ_JAVA_HOME");
        if (null == lejosNxjJavaHome)
        {
            lejosNxjJavaHome = javaHome;
            if (null == lejosNxjJavaHome)
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" LEJOS_NXJ_JAVA_HOME\n");
                sb.append(MSG_JVM_NOT_FOUND);
                sb.append("\n");
                mReadyNXT = false;
            }
            else
            {
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" LEJOS_NXJ_JAVA_HOME\n");
                sb.append(MSG_JVM_FOUND);
                sb.append(" ");
                sb.append(lejosNxjJavaHome);
                sb.append("\n");
            }
        }
        else if (!new File(lejosNxjJavaHome).isDirectory())
        {
            sb.append(MSG_ERROR);
            sb.append(" - ");
            sb.append(MSG_ENV_VAR_NOT_OK);
            sb.append(" LEJOS_NXJ_JAVA_HOME = ");
            sb.append(lejosNxjJavaHome);
            sb.append("\n");
            mReadyNXT = false;
        }
        else
        {
            sb.append(MSG_ENV_VAR_OK);
            sb.append(" LEJOS_NXJ_JAVA_HOME = ");
            sb.append(lejosNxjJavaHome);
            sb.append("\n");
        }

        // Both the java and the javac binary must exist. The NXT side launches tools with java and
        // compiles with javac.
        if (mReadyNXT)
        {
            nxjJava = lejosNxjJavaHome + File.separatorChar + "bin" + File.separatorChar + (mWindows ? "java.exe" : "java");
            if (!new File(nxjJava).isFile())
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_FILE_NOT_FOUND);
                sb.append(" ");
                sb.append(nxjJava);
                sb.append("\n");
                mReadyNXT = false;
            }

            nxjJavac = lejosNxjJavaHome + File.separatorChar + "bin" + File.separatorChar + (mWindows ? "javac.exe" : "javac");
            if (!new File(nxjJavac).isFile())
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_FILE_NOT_FOUND);
                sb.append(" ");
                sb.append(nxjJavac);
                sb.append("\n");
                mReadyNXT = false;
            }
        }
        
        sb.append("---------------------------------------------------------------\n");
        sb.append(MSG_EV3_INIT);
        sb.append("\n");
        sb.append("---------------------------------------------------------------\n");

        // Default empty values used when EV3 checks fail partway. They are still read when the EV3
        // prefixes are built, but that only happens when mReadyEV3 stayed true.
        String ev3PcClasspath = "";
        String ev3Spare = "";
        String ev3UserlibPath = "";
        
        // Check for EV3_HOME.
        String ev3Home = env.get("EV3_HOME");
        if (null == ev3Home)
        {
            // EV3_HOME is not set: search the default installation folders of leJOS EV3.
            ev3Home = getSuitableLeJOSHome("leJOS_EV3");
            if (null == ev3Home)
            {
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" EV3_HOME\n");
                sb.append(MSG_EV3_NOT_FOUND);
                sb.append("\n");
                mReadyEV3 = false;
            }
            else
            {
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" EV3_HOME\n");
                sb.append(MSG_EV3_FOUND);
                sb.append(" ");
                sb.append(ev3Home);
                sb.append("\n");
            }
        }
        else if (!new File(ev3Home).isDirectory())
        {
            sb.append(MSG_ERROR);
            sb.append(" - ");
            sb.append(MSG_ENV_VAR_NOT_OK);
            sb.append(" EV3_HOME = ");
            sb.append(ev3Home);
            sb.append("\n");
            mReadyEV3 = false;
        }
        else
        {
            sb.append(MSG_ENV_VAR_OK);
            sb.append(" EV3_HOME = ");
            sb.append(ev3Home);
            sb.append("\n");
        }
        
        // Each EV3 block below runs only if everything before it passed. So the first failure
        // stops later path checks from being logged, unlike the NXT section.
        if (mReadyEV3)
        {
            String ev3LibPath = ev3Home + File.separatorChar + "lib" + File.separatorChar + "ev3";
            File libEV3 = new File(ev3LibPath);
            if (libEV3.isDirectory())
            {
                sb.append(MSG_DIR_FOUND);
                sb.append(" ");
                sb.append(ev3LibPath);
                sb.append("\n");
                // This assignment sets the base of mClasspathEV3. The pc and userlib blocks below
                // depend on it being non-null.
                mClasspathEV3 = buildClasspath(libEV3);
                if (null == mClasspathEV3)
                {
                    sb.append(MSG_ERROR);
                    sb.append(": ");
                    sb.append(MSG_NO_JAR_FILE_IN_DIR);
                    sb.append("\n");
                    mReadyEV3 = false;
                }
            }
            else
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_DIR_NOT_FOUND);
                sb.append(" ");
                sb.append(ev3LibPath);
                sb.append("\n");
                mReadyEV3 = false;
            }
        }

        if (mReadyEV3)
        {
            String ev3PcPath = ev3Home + File.separatorChar + "lib" + File.separatorChar + "pc";
            File libPC = new File(ev3PcPath);
            if (libPC.isDirectory())
            {
                sb.append(MSG_DIR_FOUND);
                sb.append(" ");
                sb.append(ev3PcPath);
                sb.append("\n");
                ev3PcClasspath = buildClasspath(libPC);
                if (null == ev3PcClasspath)
                {
                    sb.append(MSG_ERROR);
                    sb.append(": ");
                    sb.append(MSG_NO_JAR_FILE_IN_DIR);
                    sb.append("\n");
                    mReadyEV3 = false;
                }
                else
                {
                    // lib/ev3 is appended to the PC tool classpath now, before userlib is added to
                    // mClasspathEV3. So the tools get lib/ev3 but not userlib. For example, pc
                    // "/e/pc/a.jar" and ev3 "/e/ev3/b.jar" give "/e/pc/a.jar:/e/ev3/b.jar" on
                    // Linux.
                    ev3PcClasspath += File.pathSeparator + mClasspathEV3;
                }
            }
            else
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_DIR_NOT_FOUND);
                sb.append(" ");
                sb.append(ev3PcPath);
                sb.append("\n");
                mReadyEV3 = false;
            }
        }
        
        if (mReadyEV3)
        {
            ev3UserlibPath = ev3Home + File.separatorChar + "lib" + File.separatorChar + "userlib";
            File libUserlib = new File(ev3UserlibPath);
            if (libUserlib.isDirectory())
            {
                sb.append(MSG_DIR_FOUND);
                sb.append(" ");
                sb.append(ev3UserlibPath);
                sb.append("\n");
                // Passing mFilesUserlibEV3 fills the field's list as a side effect. This is the
                // only place it is filled, and it stays empty when userlib is missing or holds no
                // jar or class file.
                String userlibClasspath = buildClasspath(libUserlib, mFilesUserlibEV3);
                if (null == userlibClasspath)
                {
                    sb.append(MSG_WARNING);
                    sb.append(": ");
                    sb.append(MSG_NO_JAR_FILE_IN_DIR);
                    sb.append("\n");
                }
                else
                {
                    // Continuing the example, userlib "/e/u/c.jar" turns mClasspathEV3 into
                    // "/e/ev3/b.jar:/e/u/c.jar". The EV3 javac prefix then compiles against both.
                    mClasspathEV3 += File.pathSeparator + userlibClasspath;
                }
            }
            else
            {
                sb.append(MSG_WARNING);
                sb.append(" - ");
                sb.append(MSG_DIR_NOT_FOUND);
                sb.append(" ");
                sb.append(ev3UserlibPath);
                sb.append("\n");
            }
        }
        
        String ev3JavaBin = "";
        String ev3JavacBin = "";
        String ev3JarBin = "";
        String ev3BootClasspath = "";
        // Mirrors the NXT Java-home check. An unset variable falls back to javaHome, and a
        // directory given by the variable itself must exist.
        String lejosEv3JavaHome = env.get("LEJOS_EV3_JAVA_HOME");
        if (null == lejosEv3JavaHome)
        {
            lejosEv3JavaHome = javaHome;
            if (null == lejosEv3JavaHome)
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" LEJOS_EV3_JAVA_HOME\n");
                sb.append(MSG_JVM_NOT_FOUND);
                sb.append("\n");
                mReadyEV3 = false;
            }
            else
            {
                sb.append(MSG_ENV_VAR_NOT_DEFINED);
                sb.append(" LEJOS_EV3_JAVA_HOME\n");
                sb.append(MSG_JVM_FOUND);
                sb.append(" ");
                sb.append(lejosEv3JavaHome);
                sb.append("\n");
            }
        }
        else if (!new File(lejosEv3JavaHome).isDirectory())
        {
            sb.append(MSG_ERROR);
            sb.append(" - ");
            sb.append(MSG_ENV_VAR_NOT_OK);
            sb.append(" LEJOS_EV3_JAVA_HOME = ");
            sb.append(lejosEv3JavaHome);
            sb.append("\n");
            mReadyEV3 = false;
        }
        else
        {
            sb.append(MSG_ENV_VAR_OK);
            sb.append(" LEJOS_EV3_JAVA_HOME = ");
            sb.append(lejosEv3JavaHome);
            sb.append("\n");
        }
        
        if (mReadyEV3)
        {
            ev3JavaBin = lejosEv3JavaHome + File.separatorChar + "bin" + File.separatorChar + (mWindows ? "java.exe" : "java");
            if (!new File(ev3JavaBin).isFile())
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_FILE_NOT_FOUND);
                sb.append(" ");
                sb.append(ev3JavaBin);
                sb.append("\n");
                mReadyEV3 = false;
            }

            ev3JavacBin = lejosEv3JavaHome + File.separatorChar + "bin" + File.separatorChar + (mWindows ? "javac.exe" : "javac");
            if (!new File(ev3JavacBin).isFile())
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_FILE_NOT_FOUND);
                sb.append(" ");
                sb.append(ev3JavacBin);
                sb.append("\n");
                mReadyEV3 = false;
            }
            
            // The EV3 side also needs the jar binary, because its compile actions package the
            // class into a jar before any upload.
            ev3JarBin = lejosEv3JavaHome + File.separatorChar + "bin" + File.separatorChar + (mWindows ? "jar.exe" : "jar");
            if (!new File(ev3JarBin).isFile())
            {
                sb.append(MSG_ERROR);
                sb.append(" - ");
                sb.append(MSG_FILE_NOT_FOUND);
                sb.append(" ");
                sb.append(ev3JarBin);
                sb.append("\n");
                mReadyEV3 = false;
            }
            
            // rt.jar inside the chosen Java home's jre/lib becomes the EV3 javac boot classpath.
            // Its existence is not checked, so a missing file only shows up when javac runs.
            ev3BootClasspath = lejosEv3JavaHome + File.separatorChar + "jre" + File.separatorChar + "lib" + File.separatorChar + "rt.jar";
        }
        
        // The log is complete here. The builder is cleared and reused for the status text.
        mInitDetails = sb.toString();
        sb.setLength(0);
        
        sb.append(MSG_VERSION);
        sb.append(": ");
        sb.append(VERSION_NUMBER);
        sb.append("\n");
        sb.append(MSG_AUTHOR);
        sb.append(": Alex Example\n");
        sb.append("www.robot-kit.example (\u00A9");
        sb.append(COPYRIGHT);
        sb.append(")\n");
        // Each ready toolchain adds a ready line and gets its command prefixes. A toolchain that
        // is not ready adds a not-ready line and its prefix lists stay empty.
        if (mReadySIM)
        {
            sb.append(MSG_SIM_READY);
            // The simulation prefix ends with "-classpath". SimulateAction appends the classpath
            // value, the main class, "-l", the language and the class name.
            mSimulateCommandList.add(simJava);
            mSimulateCommandList.add("-classpath");
        }
        else
        {
            sb.append(MSG_SIM_NOT_READY);
        }
        if (mReadyNXT)
        {
            sb.append("\n");
            sb.append(MSG_NXT_READY);
            // Browser, console and flash commands are complete as built. Their actions start them
            // unchanged, with a fresh ProcessBuilder each time.
            mBrowserCommandListNXT.add(nxjJava);
    		mBrowserCommandListNXT.add("-Dnxj.home=" + nxjHome);
    		mBrowserCommandListNXT.add("-DCOMMAND_NAME=nxjbrowse");
            mBrowserCommandListNXT.add("-classpath");
            mBrowserCommandListNXT.add(nxjPcClasspath);
            mBrowserCommandListNXT.add("lejos.pc.tools.NXJBrowser");
    		mConsoleCommandListNXT.add(nxjJava);
    		mConsoleCommandListNXT.add("-Dnxj.home=" + nxjHome);
    		mConsoleCommandListNXT.add("-DCOMMAND_NAME=nxjconsoleviewer");
            mConsoleCommandListNXT.add("-classpath");
            mConsoleCommandListNXT.add(nxjPcClasspath);
            mConsoleCommandListNXT.add("lejos.pc.tools.NXJConsoleViewer");
    		mFlashCommandListNXT.add(nxjJava);
    		mFlashCommandListNXT.add("-Dnxj.home=" + nxjHome);
    		mFlashCommandListNXT.add("-DCOMMAND_NAME=nxjflashg");
            mFlashCommandListNXT.add("-classpath");
            mFlashCommandListNXT.add(nxjPcClasspath);
            mFlashCommandListNXT.add("lejos.pc.tools.NXJFlashG");
            // The NXT javac prefix fixes the source and target level and compiles against
            // classes.jar as boot classpath.
            mCompileCommandListNXT.add(nxjJavac);
            mCompileCommandListNXT.add("-source");
            mCompileCommandListNXT.add("1.6");
            mCompileCommandListNXT.add("-target");
            mCompileCommandListNXT.add("1.6");
            mCompileCommandListNXT.add("-bootclasspath");
            mCompileCommandListNXT.add(nxjBootClasspath);
            // -classpath is added only when NXJ userlib had files. Otherwise javac uses its
            // default class path.
            if (null != mClasspathUserlibNXJ)
            {
                mCompileCommandListNXT.add("-classpath");
                mCompileCommandListNXT.add(mClasspathUserlibNXJ);                
            }
            // The prefix deliberately ends with "-sourcepath". Every compile action must append
            // the project folder next, then one or more .java files.
            mCompileCommandListNXT.add("-sourcepath");
            // The link-and-upload prefix ends with "--classpath". NXTUploadAction appends the
            // classpath value and then the main class name.
            mLinkAndUploadCommandListNXT.add(nxjJava);
            mLinkAndUploadCommandListNXT.add("-Dnxj.home=" + nxjHome);
            mLinkAndUploadCommandListNXT.add("-DCOMMAND_NAME=nxjlinkandupload");
            mLinkAndUploadCommandListNXT.add("-classpath");
            mLinkAndUploadCommandListNXT.add(nxjPcClasspath);
            mLinkAndUploadCommandListNXT.add("lejos.pc.tools.NXJLinkAndUpload");
            mLinkAndUploadCommandListNXT.add("--verbose");
            mLinkAndUploadCommandListNXT.add("--writeorder");
            mLinkAndUploadCommandListNXT.add("LE");
            mLinkAndUploadCommandListNXT.add("--bootclasspath");
            mLinkAndUploadCommandListNXT.add(nxjBootClasspath);
            mLinkAndUploadCommandListNXT.add("--classpath");
        }
        else
        {
            sb.append("\n");
            sb.append(MSG_NXT_NOT_READY);
        }
        if (mReadyEV3)
        {
            sb.append("\n");
            sb.append(MSG_EV3_READY);
            mControlCommandListEV3.add(ev3JavaBin);
            mControlCommandListEV3.add("-Dev3.home=" + ev3Home);
            mControlCommandListEV3.add("-DCOMMAND_NAME=ev3control");
            mControlCommandListEV3.add("-classpath");
            mControlCommandListEV3.add(ev3PcClasspath);
            mControlCommandListEV3.add("lejos.ev3.tools.EV3Control");
            // The SD-card tool runs a class from this package, so its classpath is built from
            // every jar under BlueJ's lib/extensions rather than from the EV3 installation.
            mSDCardCommandListEV3.add(ev3JavaBin);
            mSDCardCommandListEV3.add("-Dev3.home=" + ev3Home);
            mSDCardCommandListEV3.add("-DCOMMAND_NAME=ev3sdcard");
            mSDCardCommandListEV3.add("-classpath");
            mSDCardCommandListEV3.add(buildClasspath(new File(mBlueJ.getSystemLibDir().getAbsolutePath()
                                                                       + File.separatorChar + "extensions")));
            mSDCardCommandListEV3.add("org.jallelin.robot.bluej.EV3SDCard");
            // The library-upload prefix ends with "-n". EV3UserlibsUploadAction appends the robot
            // address, the local file and the remote path for each file.
            mLibUploadCommandListEV3.add(ev3JavaBin);
            mLibUploadCommandListEV3.add("-Dev3.home=" + ev3Home);
            mLibUploadCommandListEV3.add("-DCOMMAND_NAME=ev3scpupload");
            mLibUploadCommandListEV3.add("-classpath");
            mLibUploadCommandListEV3.add(ev3PcClasspath);
            mLibUploadCommandListEV3.add("lejos.ev3.tools.EV3ScpUpload");
            mLibUploadCommandListEV3.add("-n");
            mCompileCommandListEV3.add(ev3JavacBin);
            mCompileCommandListEV3.add("-source");
            mCompileCommandListEV3.add("1.7");
            mCompileCommandListEV3.add("-target");
            mCompileCommandListEV3.add("1.7");
            mCompileCommandListEV3.add("-bootclasspath");
            mCompileCommandListEV3.add(ev3BootClasspath);
            // mClasspathEV3 already includes EV3 userlib files here, so user libraries are visible
            // to the EV3 compiler.
            mCompileCommandListEV3.add("-classpath");
            mCompileCommandListEV3.add(mClasspathEV3);
            mCompileCommandListEV3.add("-sourcepath");
            // With jar's "cmfe" letters the following arguments are read in that order: manifest
            // file, jar file, entry point. So the manifest path comes here, and the actions append
            // the jar name, the class name, "-C", the project folder and the class file.
            mJarCommandListEV3.add(ev3JarBin);
            mJarCommandListEV3.add("-cmfe");
            // The manifest file is expected inside the EV3 userlib folder. Its existence is not
            // checked at startup.
            mJarCommandListEV3.add(ev3UserlibPath + File.separatorChar + "manifest-ev3");
            // Same program and options as the library upload. EV3UploadAction appends the robot
            // address, the local jar and the remote path.
            mUploadCommandListEV3.add(ev3JavaBin);
            mUploadCommandListEV3.add("-Dev3.home=" + ev3Home);
            mUploadCommandListEV3.add("-DCOMMAND_NAME=ev3scpupload");
            mUploadCommandListEV3.add("-classpath");
            mUploadCommandListEV3.add(ev3PcClasspath);
            mUploadCommandListEV3.add("lejos.ev3.tools.EV3ScpUpload");
            mUploadCommandListEV3.add("-n");
        }
        else
        {
            sb.append("\n");
            sb.append(MSG_EV3_NOT_READY);
        }
        mInfo = sb.toString();
        sb.setLength(0);
    }

    /**
     * Search for a folder with a Java VM that comes with the BlueJ environment.
     * If this is not sucessful, the highest version number of a Java VM will be searched for.
     * In case this search also failed, a null pointer will be returned.  
     * 
     * @return  The path to a Java VM that can be used for building the BlueJ VM path, 
     *          or a null pointer in case of failure.
     */
    private String getSuitableJavaPath()
    {
        // A candidate folder is accepted only if it contains lib/tools.jar, which is taken as the
        // mark of a usable JDK. The bundled BlueJ JDK is tried before any general Java folder.
        File vmFile = null;
        File javaVMHome = null;
        // Both on Windows and in the fallback below, the "Program Files (x86)" folder is tried
        // before "Program Files".
        if (mWindows)
        {
            // Try the JDK provided by BlueJ.
            javaVMHome = new File("C:\\Program Files (x86)\\BlueJ\\jdk");
            if (!javaVMHome.exists() || !javaVMHome.isDirectory())
            {
                javaVMHome = new File("C:\\Program Files\\BlueJ\\jdk");
                if (!javaVMHome.exists() || !javaVMHome.isDirectory())
                    javaVMHome = null;
            }
            if (null != javaVMHome)
            {
                vmFile = new File(javaVMHome.getAbsolutePath() + "\\lib\\tools.jar");
                if (vmFile.exists() && vmFile.isFile())
                    return javaVMHome.getAbsolutePath();
            }
            // Starting from here, we know that there is no JDK that comes with the BlueJ installation. 
            // => search the Java installation folder.
            javaVMHome = new File("C:\\Program Files (x86)\\Java");
            // Only one Java folder is searched. If the x86 folder exists, "Program Files\Java" is
            // never tried, even when nothing suitable is found in the x86 one.
            if (!javaVMHome.exists() || !javaVMHome.isDirectory())
            {
                javaVMHome = new File("C:\\Program Files\\Java");
                if (!javaVMHome.exists() || !javaVMHome.isDirectory())
                    return null;
            }
            // The outer loop over prefixes sets the preference order. Within one prefix, the order
            // of listFiles results is not specified, so the first folder holding tools.jar wins.
            for (int i = 0; i < XBlueJExtension.VM_NAMES_WIN.length; i++)
            {
                File[] javaVMs = javaVMHome.listFiles(new DirectoryFilterByPrefix(XBlueJExtension.VM_NAMES_WIN[i]));
                for (File java : javaVMs)
                {
                    vmFile = new File(java.getAbsolutePath() + "\\lib\\tools.jar");
                    if (vmFile.exists() && vmFile.isFile())
                        return java.getAbsolutePath();                    
                }
            }
            // Java VM cannot be found automatically.
            return null;            
        }
        else // We are running under Linux or Mac.
        {
            // Search the system JVM folder.
            javaVMHome = new File("/usr/lib/jvm");
            // On Linux and Mac only /usr/lib/jvm is searched. If it does not exist the search
            // returns null at once.
            if (javaVMHome.exists() && javaVMHome.isDirectory())
            {
                for (int i = 0; i < XBlueJExtension.VM_NAMES_LINUX.length; i++)
                {
                    File[] javaVMs = javaVMHome.listFiles(new DirectoryFilterByPrefix(XBlueJExtension.VM_NAMES_LINUX[i]));
                    for (File java : javaVMs)
                    {
                        vmFile = new File(java.getAbsolutePath() + "/lib/tools.jar");
                        if (vmFile.exists() && vmFile.isFile())
                            return java.getAbsolutePath();                    
                    }
                }                                
            }
            // Java VM cannot be found automatically.
            return null;
        }
    }

    /**
     * leJOS_NXJ and leJOS_EV3 are the folder name prefixes of leJOS installations.
     *
     * @param prefix  leJOS_NXJ or leJOS_EV3 as prefix
     * 
     * @return The path to the suitable leJOS folder.
     */
    private String getSuitableLeJOSHome(String prefix)
    {
        // Linux and Mac look only under /opt. Windows tries "Program Files (x86)" first and falls
        // back to "Program Files" only when that returns null.
        if (!mWindows)
        {
            return getSuitableLeJOSHome("/opt", prefix);
        }
        String path = getSuitableLeJOSHome("C:\\Program Files (x86)" , prefix);
        if (null != path)
            return path;
        return getSuitableLeJOSHome("C:\\Program Files", prefix);
    }

    /**
     * A folder named exactly like the prefix is preferred. Otherwise the loop returns the first
     * directory in listing order whose name starts with the prefix. For example, with no
     * /opt/leJOS_EV3 but a folder /opt/leJOS_EV3-x, the latter is returned.
     */
    private static String getSuitableLeJOSHome(String topDir, String prefix)
    {
        File fTop = new File(topDir);
        if (!fTop.exists() || !fTop.isDirectory())
            return null;
        String prefixPath = topDir + File.separatorChar + prefix;
        File prefixDir = new File(prefixPath);
        if (prefixDir.exists() && prefixDir.isDirectory())
            return prefixPath;
        File[] nxjDirs = fTop.listFiles(new DirectoryFilterByPrefix(prefix));
        for (File dir : nxjDirs)
            return dir.getAbsolutePath();
        return null;    
    }
    
    /**
     * Build a class path of jar files that can be found in the given folder.
     * 
     * @param libDir  The folder that should contain the jar files
     * 
     * @return Classpath or null, if no files can be found.
     */
    private static String buildClasspath(File libDir) 
    {
        // Delegates with a throwaway list for callers that only need the joined path and not the
        // file objects.
        return buildClasspath(libDir, new ArrayList<File>());
    }
    
    
    /**
     * Build a class path of jar files that can be found in the given folder.
     * 
     * @param libDir  The folder that should contain the jar files
     * 
     * @return Classpath or null, if no files can be found.
     */
    private static String buildClasspath(File libDir, ArrayList<File> jarList)
    {
        // Found files are appended to jarList, so any entries it already held also end up in the
        // returned classpath. startup() always passes an empty list.
        getJavaBinaries(jarList, libDir, true);
        if (jarList.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder();
        for (File f : jarList)
        {
            // Each entry is written with a separator in front, and the first character is deleted
            // afterwards. Two files /x/a.jar and /x/b.class on Linux give ":/x/a.jar:/x/b.class",
            // then "/x/a.jar:/x/b.class". Class files are listed as classpath entries in their own
            // right.
            sb.append(File.pathSeparator);
            sb.append(f.getAbsolutePath());
        }
        sb.deleteCharAt(0);
        return sb.toString();            
    }

    /**
     * @param fl          List of files that have been found.
     * @param dir         The directory that is under consideration.
     * @param subSearch   Search should be expanded to subfolders.
     */
    private static void getJavaBinaries(ArrayList<File> fl, File dir, boolean subSearch)
    {
        // Matching is case-insensitive on the file name. Subfolders are searched to any depth
        // because subSearch is passed down unchanged.
        for (File f : dir.listFiles())
        {
            if (f.isFile())
            {
                String str = f.getName().toLowerCase();
                if ( str.endsWith(".jar") || str.endsWith(".class"))
                    fl.add(f);
            }
            else if (subSearch && f.isDirectory())
                getJavaBinaries(fl, f, subSearch);
        }
    }

    public boolean isCompatible() 
    {
        // never should prevent initialisation.
        return true;
    }

    public String getVersion()
    {
        return VERSION_NUMBER;
    }

    /**
     * Returns whatever initMessages left in the field. Before startup() has run, that is the
     * resource key itself.
     */
    public String getName()
    {
        return MSG_ROBOT_EXT;
    }

    public void terminate()
    {
        // When the extension should terminate, we don't have anything to do...
    }

    public String getDescription()
    {
        return MSG_ROBOT_EXT_INFO;
    }

    /**
     * The address is a fixed literal, so the catch branch only logs the error text and returns
     * null.
     */
    public URL getURL()
    { 
    	try
    	{
    		 return new URL("http://www.robot-kit.example");
    	}
    	catch (Exception e)
    	{
    		System.out.println(MSG_URL_ERROR + ":\n" + e.getMessage());
    		return null;
    	}
    }

    /**
     * Exercises only initMessages with the German locale on an instance that has no BlueJ object.
     * startup() is not called, so no other field is set up.
     */
    public static void test()
    {
    	XBlueJExtension ext = new XBlueJExtension();
        ext.mLanguage = "de";
        ext.initMessages();
    }
    
    /**
     * Builds both robot menus and records the current selection. Tools-menu notifications set the
     * package and project. Class-menu notifications also set the class. Actions created here read
     * these fields later on their own threads and share this generator's two locks.
     */
    class XMenuGenerator extends MenuGenerator
    {
        /**
         * Null after a Tools-menu notification. Only class-menu actions read it, and they copy it
         * into a local first.
         */
        BClass   mClass;
        BPackage mPackage;
        BProject mProject;

        /**
         * Held by every action that talks to a robot or runs an interactive robot tool, so only
         * one such action runs at a time.
         */
        XReentrantLock mConnectionLock;
        /**
         * Held by every action that starts processes through mPB, and so also guards the contents
         * of mCommandList.
         */
        XReentrantLock mCompileLock;

        public XMenuGenerator()
        {
            mConnectionLock = new XReentrantLock();
            mCompileLock = new XReentrantLock();
        }
        
        /**
         * New action objects are created on every call, but the locks belong to the generator.
         * Lock state, and so the "already running" check, carries across menu rebuilds.
         */
        public JMenuItem getToolsMenuItem(BPackage pack)
        {
            JMenu menu = new JMenu(MSG_ROBOT);
            // The submenu is usable when either robot toolchain is ready. Each item is then
            // enabled only for its own toolchain.
            menu.setEnabled(mReadyNXT || mReadyEV3);
            JMenuItem mi;
            mi = new JMenuItem(new NXTBrowserAction());
            mi.setEnabled(mReadyNXT);
            menu.add(mi);
            mi = new JMenuItem(new NXTConsoleAction());
            mi.setEnabled(mReadyNXT);
            menu.add(mi);
            mi = new JMenuItem(new NXTFlashAction());
            mi.setEnabled(mReadyNXT);
            menu.add(mi);
            mi = new JMenuItem(new NXTCompilePackageAction());
            mi.setEnabled(mReadyNXT);
            menu.add(mi);
            menu.addSeparator();
            mi = new JMenuItem(new EV3SelectRobotAction());
            mi.setEnabled(mReadyEV3);
            menu.add(mi);
            mi = new JMenuItem(new EV3ControlAction());
            mi.setEnabled(mReadyEV3);
            menu.add(mi);
            mi = new JMenuItem(new EV3SDCardAction());
            mi.setEnabled(mReadyEV3);
            menu.add(mi);
            mi = new JMenuItem(new EV3UserlibsUploadAction());
            mi.setEnabled(mReadyEV3);
            menu.add(mi);
            mi = new JMenuItem(new EV3CompilePackageAction());
            mi.setEnabled(mReadyEV3);
            menu.add(mi);
            return menu;
        }

        public JMenuItem getClassMenuItem(BClass c)
        {
            JMenu menu = new JMenu(MSG_ROBOT);
            // Simulation counts here, so the class submenu is usable even when neither robot
            // toolchain was found.
            menu.setEnabled(mReadySIM || mReadyNXT || mReadyEV3);
            JMenuItem mi;
            mi = new JMenuItem(new SimulateAction());
            mi.setEnabled(mReadySIM);
            menu.add(mi);
            menu.addSeparator();
            mi = new JMenuItem(new NXTCompileAction());
            mi.setEnabled(mReadyNXT);
            menu.add(mi);
            mi = new JMenuItem(new NXTUploadAction());
            mi.setEnabled(mReadyNXT);
            menu.add(mi);
            menu.addSeparator();
            mi = new JMenuItem(new EV3CompileAction());
            mi.setEnabled(mReadyEV3);
            menu.add(mi);
            mi = new JMenuItem(new EV3UploadAction());
            // The EV3 upload item starts disabled when startup found no file in the EV3 userlib.
            mi.setEnabled(mReadyEV3 && !mFilesUserlibEV3.isEmpty());
            menu.add(mi);
            return menu;
        }

        /**
         * Called before the Tools menu is shown. It records the package and project, clears
         * mClass, and recomputes each item's enabled state from the flags. The library-upload item
         * also needs a non-empty EV3 userlib list here.
         */
        public void notifyPostToolsMenu(BPackage pack, JMenuItem menu)
        {
            try
            {
                mClass = null;
                mPackage = pack;
                mProject = mPackage.getProject();
                if (menu instanceof JMenu)
                    menu.setEnabled(mReadyNXT || mReadyEV3);
                else
                {
                    Action action = menu.getAction();
                    if (action instanceof NXTBrowserAction ||
                        action instanceof NXTConsoleAction ||
                        action instanceof NXTFlashAction ||
                        action instanceof NXTCompilePackageAction)
                        menu.setEnabled(mReadyNXT);
                    else if (action instanceof EV3UserlibsUploadAction)
                        menu.setEnabled(mReadyEV3 && !mFilesUserlibEV3.isEmpty());
                    else 
                        menu.setEnabled(mReadyEV3);
                }
            } 
            catch (ProjectNotOpenException e)
            {
                // When the project is no longer open, the item is disabled so no action can run
                // against a stale package.
                menu.setEnabled(false);
            }
        }
        
        /**
         * Called before a class menu is shown. The submenu itself is always enabled here.
         * Simulation and the NXT items follow their flags, and every other item, both EV3 ones
         * included, follows mReadyEV3 alone.
         */
        public void notifyPostClassMenu(BClass c, JMenuItem menu)
        {
            try
            {
                mClass = c;
                mPackage = mClass.getPackage();
                mProject = mPackage.getProject();
                if (menu instanceof JMenu)
                    menu.setEnabled(true);
                else
                {
                    Action action = menu.getAction();
                    if (action instanceof SimulateAction)
                        menu.setEnabled(mReadySIM);
                    else if (action instanceof NXTCompileAction ||
                             action instanceof NXTUploadAction)
                        menu.setEnabled(mReadyNXT);
                    else
                        menu.setEnabled(mReadyEV3);
                }
            } 
            catch (ProjectNotOpenException e)
            {
                menu.setEnabled(false);
            }
            catch (PackageNotFoundException e)
            {
                menu.setEnabled(false);
            }
        }
        
        /**
         * Base of all menu actions. A click starts a thread named after the action type. That
         * thread takes the action's locks in the order they were added, runs execute() while
         * holding all of them, and releases them in reverse order.
         */
        abstract class XAction extends AbstractAction implements Runnable 
        {
            /**
             * Order of acquisition. Both upload actions add the connection lock before the compile
             * lock.
             */
            ArrayList<XReentrantLock> mLocks = new ArrayList<XReentrantLock>();
            /**
             * Used as the worker thread's name, so it is also the owner name that other actions
             * see on a held lock.
             */
            String mType;

            XAction(String type, String name)
            {
                mType = type;
                // NAME is the menu label and also appears in the start-failure dialog.
                putValue(NAME, name);
            }
            
            void addLock(XReentrantLock lock)
            {
                mLocks.add(lock);
            }
            
            /**
             * Tells the user that a process of this action could not be started.
             */
            void showStartFailure(IOException e)
            {
                // The dialog uses BlueJ's current frame rather than the package frame, which needs
                // no project lookup.
                JOptionPane.showMessageDialog(mBlueJ.getCurrentFrame(), MSG_ERROR + " - " + getValue(NAME) + ": " + e.getMessage());
            }
            
            /**
             * Runs on the Swing event thread. All process work moves to a new thread named mType,
             * so BlueJ's UI stays responsive while tools run.
             */
            public void actionPerformed(ActionEvent e)
            {
                new Thread(this, mType).start();
            }

            /**
             * Starts the recursive lock chain at index 0. execute() runs only once the chain
             * reaches the end of mLocks.
             */
            public void run()
            {
                aquireLock(0);
            }

            /**
             * Called only on the action's own thread while every lock in mLocks is held by it.
             */
            public abstract void execute();
            
            /**
             * Takes lock i and recurses to lock i+1, then calls execute() once every lock is held.
             * The finally blocks release the locks on the way back out. If a lock is held, the
             * action waits for nothing: it shows who holds it and returns. Example:
             * NXTUploadAction takes the connection lock, finds the compile lock owned by
             * "EV3_COMPILE_ACTION", shows the compilation-running message, and its finally
             * releases the connection lock.
             */
            void aquireLock(int lockIndex)
            {
                if (mLocks.size() <= lockIndex)
                {
                    execute();
                    return;
                }
                XReentrantLock lock = mLocks.get(lockIndex);
                String owner;
                while (true)
                {
                    // The owner can change between reading it and calling tryLock. A failed
                    // tryLock therefore goes round the loop again and rereads the owner instead of
                    // giving up.
                    if (null == (owner = lock.getOwnerName()))
                    {
                        if (!lock.tryLock())
                            continue;
                        try
                        {
                            aquireLock(lockIndex + 1);
                            return;
                        }
                        finally
                        {
                            lock.unlock();
                        }
                    }
                    // Reached only with a non-null owner name, which the dialogs below describe.
                    break;
                }
                try
                {
                    // Thread names equal action types, so matching names mean another thread of
                    // this same action still holds the lock, for example a second click on the
                    // browser item while the browser is open.
                    if (owner.equals(mType)) // This action is already running.
                    {
                        // Long-running tools get their "already started" text here. Compile and
                        // upload owners get the same running text in both branches. An owner named
                        // EV3_SELECT_ROBOT_ACTION matches no branch, so no dialog is shown.
                        if (owner.equals(NXT_BROWSER_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_NXT_BROWSER_STARTED);
                        else if (owner.equals(NXT_CONSOLE_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_NXT_CONSOLE_STARTED);
                        else if (owner.equals(NXT_FLASH_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_NXT_FLASHTOOL_STARTED);
                        else if (owner.equals(NXT_COMPILE_ACTION) || owner.equals(NXT_COMPILEPACKAGE_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_COMPILATION_RUNNING);
                        else if (owner.equals(NXT_UPLOAD_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_NXT_UPLOAD_RUNNING);
                        else if (owner.equals(EV3_CONTROL_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_EV3_CONTROL_STARTED);
                        else if (owner.equals(EV3_SDCARD_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_EV3_SDCARD_STARTED);
                        else if (owner.equals(EV3_LIBS_UPLOAD_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_EV3_LIBS_RUNNING);
                        else if (owner.equals(EV3_COMPILE_ACTION) || owner.equals(EV3_COMPILEPACKAGE_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_COMPILATION_RUNNING);
                        else if (owner.equals(EV3_UPLOAD_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_EV3_UPLOAD_RUNNING);
                        else if (owner.equals(SIMULATE_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_SIM_STARTED);
                    }
                    else // This lock is held by another action.
                    {
                        // Another action holds the lock, so the message names the owner's activity
                        // and this action does not run at all.
                        if (owner.equals(NXT_BROWSER_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_NXT_BROWSER_RUNNING);
                        else if (owner.equals(NXT_CONSOLE_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_NXT_CONSOLE_RUNNING);
                        else if (owner.equals(NXT_FLASH_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_NXT_FLASHTOOL_RUNNING);
                        else if (owner.equals(NXT_COMPILE_ACTION) || owner.equals(NXT_COMPILEPACKAGE_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_COMPILATION_RUNNING);
                        else if (owner.equals(NXT_UPLOAD_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_NXT_UPLOAD_RUNNING);
                        else if (owner.equals(EV3_CONTROL_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_EV3_CONTROL_RUNNING);
                        else if (owner.equals(EV3_SDCARD_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_EV3_SDCARD_RUNNING);
                        else if (owner.equals(EV3_LIBS_UPLOAD_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_EV3_LIBS_RUNNING);
                        else if (owner.equals(EV3_COMPILE_ACTION) || owner.equals(EV3_COMPILEPACKAGE_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_COMPILATION_RUNNING);
                        else if (owner.equals(EV3_UPLOAD_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_EV3_UPLOAD_RUNNING);
                        else if (owner.equals(SIMULATE_ACTION))
                            JOptionPane.showMessageDialog(mPackage.getFrame(), MSG_SIM_RUNNING);
                    }
                } 
                catch (ProjectNotOpenException  e) {} 
                catch (PackageNotFoundException e) {}
            }
        }
        
        /**
         * Keeps the connection lock for the whole lifetime of the browser process, because
         * execute() waits for it to exit. Other connection actions are refused until the window
         * closes.
         */
        class NXTBrowserAction extends XAction
        {
            public NXTBrowserAction()
            {
                super(NXT_BROWSER_ACTION, MSG_NXT_BROWSER);
                addLock(mConnectionLock);
            }
            public void execute()
            {
                try
                {
                    // Uses a fresh ProcessBuilder over the complete prefix. It does not hold the
                    // compile lock and must not touch mCommandList.
                    Process process = new ProcessBuilder(mBrowserCommandListNXT).start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_NXT_BROWSER);
                    pv.showOnError(true);
                    pv.automaticTermination(true);
                    pv.startLogging(process);
                    // Blocks the worker thread until the tool exits. On interruption the method
                    // returns and the lock is released without destroying the process.
                    process.waitFor();
                }
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (InterruptedException e) {}
            }
        }

        /**
         * Same pattern as the browser action, with the console-viewer command, holding the
         * connection lock until the process exits.
         */
        class NXTConsoleAction extends XAction
        {
            public NXTConsoleAction()
            {
                super(NXT_CONSOLE_ACTION, MSG_NXT_CONSOLE);
                addLock(mConnectionLock);
            }
            public void execute()
            {
                try
                {
                    Process process = new ProcessBuilder(mConsoleCommandListNXT).start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_NXT_CONSOLE);
                    pv.showOnError(true);
                    pv.automaticTermination(true);
                    pv.startLogging(process);
                    process.waitFor();
                }
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (InterruptedException e) {}
            }
        }

        /**
         * Same pattern with the flash tool command. While flashing, no other connection action can
         * start.
         */
        class NXTFlashAction extends XAction
        {
            public NXTFlashAction()
            {
                super(NXT_FLASH_ACTION, MSG_NXT_FLASHTOOL);
                addLock(mConnectionLock);
            }
            public void execute()
            {
                try
                {
                    Process process = new ProcessBuilder(mFlashCommandListNXT).start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_NXT_FLASHTOOL);
                    pv.showOnError(true);
                    pv.automaticTermination(true);
                    pv.startLogging(process);
                    process.waitFor();
                }
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (InterruptedException e) {}
            }
        }

        /**
         * Compiles one class with the NXT javac prefix. It holds only the compile lock, so it can
         * run while a robot tool is open.
         */
        class NXTCompileAction extends XAction
        {
            public NXTCompileAction()
            {
                super(NXT_COMPILE_ACTION, MSG_NXT_COMPILE);
                addLock(mCompileLock);
            }
            public void execute()
            {
                try
                {
                    // Copies mClass once, because a later menu notification on the UI thread can
                    // replace the field while this thread still runs.
                    BClass cls = mClass;
                    mCommandList.clear();
                    mCommandList.addAll(mCompileCommandListNXT);
                    if (mWindows)
                    {
                        // On Windows the project folder and source file are wrapped in double
                        // quotes. They fill the "-sourcepath" value left open by the prefix and
                        // the file to compile.
                        mCommandList.add("\"" + mProject.getDir().getAbsolutePath() + "\"");
                        mCommandList.add("\"" + cls.getJavaFile().getAbsolutePath() + "\"");
                    }
                    else
                    {
                        mCommandList.add(mProject.getDir().getAbsolutePath());
                        mCommandList.add(cls.getJavaFile().getAbsolutePath());
                    }
                    // mPB reads mCommandList at this moment, so the list filled above is exactly
                    // the javac command that runs.
                    Process process = mPB.start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_NXT_COMPILE);
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING + " " + cls.getName() + " ...\n");
                    pv.setVisible(true);
                    pv.startLogging(process);
                    // When the viewer's waitFor returns false, the process is destroyed and the
                    // window disposed without writing a result line.
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    // Exit code 0 counts as success. Any other value prints the failure text.
                    pv.getOutErrStreamPanel().getOutTA().append(0 == pv.GetProcessExitValue() ?
                                                                MSG_COMPILATION_COMPLETED + "\n" :
                                                                MSG_COMPILATION_FAILED + "\n");
                    // The window stays open with its output. From here on, closing it disposes it.
                    pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                } 
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (ProjectNotOpenException e) {}
                catch (PackageNotFoundException e) {}
            }
        }
        
        /**
         * Compiles every .java file lying directly in the package folder, without going into
         * subfolders. Paths are not quoted here on any platform.
         */
        class NXTCompilePackageAction extends XAction
        {
            public NXTCompilePackageAction()
            {
                super(NXT_COMPILEPACKAGE_ACTION, MSG_NXT_COMPILEPACKAGE);
                addLock(mCompileLock);
            }
            public void execute()
            {
                try
                {
                    mCommandList.clear();
                    mCommandList.addAll(mCompileCommandListNXT);
                    // The project folder is the value for the trailing "-sourcepath".
                    mCommandList.add(mProject.getDir().getAbsolutePath());
                    for (File f : mPackage.getDir().listFiles())
                    {
                        if (!f.isFile())
                            continue;
                        final String name = f.getName().toLowerCase();
                        if (name.endsWith(".java"))
                            mCommandList.add(f.getAbsolutePath());
                        else if ((name.endsWith(".ctxt") || name.endsWith(".class")) && f.canWrite())
                            f.delete();
                    }
                    Process process = mPB.start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_NXT_COMPILEPACKAGE);
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING_PACKAGE + " " + mPackage.getName() + " ...\n");
                    pv.setVisible(true);
                    pv.startLogging(process);
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    pv.getOutErrStreamPanel().getOutTA().append((0 == pv.GetProcessExitValue() ? 
                                                                 MSG_COMPILATION_COMPLETED : 
                                                                 MSG_COMPILATION_FAILED) + "\n");
                    pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                } 
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (ProjectNotOpenException e) {}
                catch (PackageNotFoundException e) {}
            }
        }
        
        /**
         * Compiles the class and then links and uploads it, both in one viewer. It needs the
         * compile lock for mPB and the connection lock for the robot, taken in that order.
         */
        class NXTUploadAction extends XAction
        {
            public NXTUploadAction()
            {
                super(NXT_UPLOAD_ACTION, MSG_NXT_UPLOAD);
                addLock(mConnectionLock);
                addLock(mCompileLock);
            }
            public void execute()
            {
                try
                {
                    BClass cls = mClass;
                    mCommandList.clear();
                    mCommandList.addAll(mCompileCommandListNXT);
                    if (mWindows)
                    {
                        mCommandList.add("\"" + mProject.getDir().getAbsolutePath() + "\"");
                        mCommandList.add("\"" + cls.getJavaFile().getAbsolutePath() + "\"");
                    }
                    else {
                        mCommandList.add(mProject.getDir().getAbsolutePath());
                        mCommandList.add(cls.getJavaFile().getAbsolutePath());
                    }
                    Process process = mPB.start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_NXT_UPLOAD);
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING + " " + cls.getName() + " ...\n");
                    pv.setVisible(true);
                    pv.startLogging(process);
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    // A failed compile stops the action before any link or upload is attempted.
                    if (0 != pv.GetProcessExitValue())
                    {
                        pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_FAILED + "\n");
                        pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        return;
                    }
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_COMPLETED + "\n\n");
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_NXT_UPLOAD + " ...\n\n");
                    // mCommandList is refilled for the second step. This is allowed because the
                    // compile lock is still held and the first process has finished.
                    mCommandList.clear();
                    mCommandList.addAll(mLinkAndUploadCommandListNXT);
                    if (mWindows)
                    {
                        // The classpath value is the NXJ userlib classpath plus the project
                        // folder, or the project folder alone. On Linux, userlib "/n/u.jar" and
                        // project "/p" give "/n/u.jar:/p". The class name follows as the program
                        // to link.
                        mCommandList.add((null != mClasspathUserlibNXJ ? 
                                          mClasspathUserlibNXJ + File.pathSeparator + "\"" + 
                                          mProject.getDir().getAbsolutePath() + "\"" : 
                                          "\"" + mProject.getDir().getAbsolutePath() + "\""));
                        mCommandList.add(cls.getName());
                    }
                    else
                    {
                        mCommandList.add(null != mClasspathUserlibNXJ ? 
                                         mClasspathUserlibNXJ + File.pathSeparator + mProject.getDir().getAbsolutePath() : 
                                         mProject.getDir().getAbsolutePath());
                        mCommandList.add(cls.getName());
                    }
                    // The link-and-upload output goes to the same viewer. Its exit code is not
                    // checked, so no success or failure line is added.
                    process = mPB.start();
                    pv.startLogging(process);
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                } 
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (ProjectNotOpenException e) {}
                catch (PackageNotFoundException e) {}
            }
        }
        
        /**
         * Same pattern as the NXT browser, running the EV3 control tool and holding the connection
         * lock until it exits.
         */
        class EV3ControlAction extends XAction
        {
            public EV3ControlAction()
            {
                super(EV3_CONTROL_ACTION, MSG_EV3_CONTROL);
                addLock(mConnectionLock);
            }
            public void execute()
            {
                try
                {
                    Process process = new ProcessBuilder(mControlCommandListEV3).start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_EV3_CONTROL);
                    pv.showOnError(true);
                    pv.automaticTermination(true);
                    pv.startLogging(process);
                    process.waitFor();
                }
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (InterruptedException e) {}
            }
        }
        
        /**
         * Holds the connection lock while the input dialog is open, so no robot action starts
         * while the address is being edited.
         */
        class EV3SelectRobotAction extends XAction
        {
            public EV3SelectRobotAction()
            {
                super(EV3_SELECT_ROBOT_ACTION, MSG_EV3_ROBOT);
                addLock(mConnectionLock);
            }
            public void execute()
            {
                // The stored address is shown as the default, or a fixed default value when none
                // is stored. The dialog has no parent window.
                String address = JOptionPane.showInputDialog(MSG_EV3_ROBOT_ADDRESS,
                                                             mBlueJ.getExtensionPropertyString("org.jallelin.robot.id", "10.0.1.1"));
                // Cancel returns null and an empty entry is ignored. In both cases the previously
                // stored address stays in effect.
                if (null != address && address.length() > 0)
                    mBlueJ.setExtensionPropertyString("org.jallelin.robot.id", address);
            }
        }
        
        /**
         * Same pattern as the other tool launchers, running the SD-card helper and holding the
         * connection lock until it exits.
         */
        class EV3SDCardAction extends XAction
        {
            public EV3SDCardAction()
            {
                super(EV3_SDCARD_ACTION, MSG_EV3_SDCARD);
                addLock(mConnectionLock);
            }
            public void execute()
            {
                try
                {
                    Process process = new ProcessBuilder(mSDCardCommandListEV3).start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_EV3_SDCARD);
                    pv.showOnError(true);
                    pv.automaticTermination(true);
                    pv.startLogging(process);
                    process.waitFor();
                }
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (InterruptedException e) {}
            }
        }
        
        /**
         * Uploads each EV3 userlib file with its own process, one after another, reporting each
         * result in one viewer. An IOException for one file is logged and the loop moves on to the
         * next. The final completed line is written even if some uploads failed.
         */
        class EV3UserlibsUploadAction extends XAction
        {
            public EV3UserlibsUploadAction()
            {
                super(EV3_LIBS_UPLOAD_ACTION, MSG_EV3_LIBS);
                addLock(mConnectionLock);
            }
            public void execute()
            {
                // With no files the action only prints to standard error and opens no window.
                if (mFilesUserlibEV3.isEmpty())
                {
                    System.err.println(MSG_EV3_LIBS_FAILED);
                    return;
                }
                // The address is read once, so every file in this run goes to the same robot.
                String robotAddress = mBlueJ.getExtensionPropertyString("org.jallelin.robot.id", "10.0.1.1");
                XProcessViewer pv = new XProcessViewer();
                pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_EV3_LIBS);
                pv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_LIBS + " -> " + robotAddress + " ...\n");
                pv.setVisible(true);
                for (File f : mFilesUserlibEV3)
                {
                    try
                    {
                        // Copies the prefix so the shared list is never changed. This action holds
                        // no compile lock, so it cannot use mPB.
                        ArrayList<String> command = new ArrayList<String>(mLibUploadCommandListEV3);
                        command.add(robotAddress);
                        command.add(f.getCanonicalPath());
                        // Only the file name is kept in the remote path. Two userlib files with
                        // the same name in different subfolders both land on the same remote file.
                        command.add("/home/lejos/lib/" + f.getName());
                        pv.getOutErrStreamPanel().getOutTA().append(f.getName() + " ... ");
                        Process process = new ProcessBuilder(command).start();
                        pv.startLogging(process);
                        // A false result from the viewer's waitFor destroys the current process,
                        // disposes the window and skips the remaining files.
                        if (!pv.waitFor())
                        {
                            process.destroy();
                            pv.dispose();
                            return;
                        }
                        pv.getOutErrStreamPanel().getOutTA().append(0 == pv.GetProcessExitValue() ?
                                                                    MSG_EV3_UPLOAD_COMPLETED + "\n" :
                                                                    MSG_EV3_UPLOAD_FAILED + "\n");
                    }
                    catch (IOException e)
                    {
                        pv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_UPLOAD_FAILED + ": " + e.getMessage() + "\n");
                    }
                }
                pv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_LIBS_COMPLETED + "\n");
                pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            }
        }
        
        /**
         * Compiles one class with the EV3 prefix, then packages it into a runnable jar next to its
         * source file.
         */
        class EV3CompileAction extends XAction
        {
            public EV3CompileAction()
            {
                super(EV3_COMPILE_ACTION, MSG_EV3_COMPILE);
                addLock(mCompileLock);
            }
            public void execute()
            {
                try
                {
                    BClass cls = mClass;
                    String javaName = cls.getJavaFile().getAbsolutePath();
                    // Drops the last five characters, ".java", from the source path. For example,
                    // "/p/pkg/Robot.java" becomes "/p/pkg/Robot.jar".
                    String jarName  = javaName.substring(0, javaName.length() - 5) + ".jar";
                    mCommandList.clear();
                    mCommandList.addAll(mCompileCommandListEV3);
                    if (mWindows)
                    {
                        mCommandList.add("\"" + mProject.getDir().getAbsolutePath() + "\"");
                        mCommandList.add("\"" + cls.getJavaFile().getAbsolutePath() + "\"");
                    }
                    else
                    {
                        mCommandList.add(mProject.getDir().getAbsolutePath());
                        mCommandList.add(cls.getJavaFile().getAbsolutePath());
                    }
                    Process process = mPB.start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_EV3_COMPILE);
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING + " " + cls.getName() + " ...\n");
                    pv.setVisible(true);
                    pv.startLogging(process);
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    // A failed compile ends the action before the jar step.
                    if (0 != pv.GetProcessExitValue())
                    {
                        pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_FAILED + "\n");
                        pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        return;
                    }
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_COMPLETED + "\n\n");
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_JAR + " ...\n");
                    mCommandList.clear();
                    mCommandList.addAll(mJarCommandListEV3);
                    // Completes the "-cmfe" arguments with the jar file and the entry-point class.
                    // "-C" makes jar switch to the project folder, so the class file is stored
                    // under its package path. Class "pkg.Robot" adds "pkg/Robot.class" on Linux.
                    // Only this one class file is packed.
                    mCommandList.add(jarName);
                    mCommandList.add(cls.getName());
                    mCommandList.add("-C");
                    mCommandList.add(mProject.getDir().getAbsolutePath());
                    mCommandList.add(cls.getName().replace('.', File.separatorChar) + ".class");
                    process = mPB.start();
                    pv.startLogging(process);
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    // A jar failure prints its own message. Success prints the jar-completed line.
                    if (0 != pv.GetProcessExitValue())
                    {
                        pv.getOutErrStreamPanel().getOutTA().append(MSG_JAR_FAILED + "\n");
                        pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        return;
                    }
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_JAR_COMPLETED + "\n");
                    pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                } 
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (ProjectNotOpenException e) {}
                catch (PackageNotFoundException e) {}
            }
        }
        
        /**
         * Same steps as the NXT package compile, with the EV3 javac prefix. It deletes stale .ctxt
         * and .class files, then compiles every .java file directly in the package folder.
         */
        class EV3CompilePackageAction extends XAction
        {
            public EV3CompilePackageAction()
            {
                super(EV3_COMPILEPACKAGE_ACTION, MSG_EV3_COMPILEPACKAGE);
                addLock(mCompileLock);
            }
            public void execute()
            {
                try
                {
                    mCommandList.clear();
                    mCommandList.addAll(mCompileCommandListEV3);
                    mCommandList.add(mProject.getDir().getAbsolutePath());
                    for (File f : mPackage.getDir().listFiles())
                    {
                        if (!f.isFile())
                            continue;
                        final String name = f.getName().toLowerCase();
                        if (name.endsWith(".java"))
                            mCommandList.add(f.getAbsolutePath());
                        else if ((name.endsWith(".ctxt") || name.endsWith(".class")) && f.canWrite())
                            f.delete();
                    }
                    Process process = mPB.start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_EV3_COMPILEPACKAGE);
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING_PACKAGE + " " + mPackage.getName() + " ...\n");
                    pv.setVisible(true);
                    pv.startLogging(process);
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    pv.getOutErrStreamPanel().getOutTA().append((0 == pv.GetProcessExitValue() ? 
                                                                 MSG_COMPILATION_COMPLETED : 
                                                                 MSG_COMPILATION_FAILED) + "\n");
                    pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                } 
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (ProjectNotOpenException e) {}
                catch (PackageNotFoundException e) {}
            }
        }
        
        /**
         * Compiles, packs and uploads in one viewer, stopping at the first failed step. It holds
         * the connection lock and then the compile lock for the whole sequence.
         */
        class EV3UploadAction extends XAction
        {
            public EV3UploadAction()
            {
                super(EV3_UPLOAD_ACTION, MSG_EV3_UPLOAD);
                addLock(mConnectionLock);
                addLock(mCompileLock);
            }
            public void execute()
            {
                try
                {
                    BClass cls = mClass;
                    // The robot address is read at the start, so changing it during the run has no
                    // effect on this upload.
                    String robotAddress = mBlueJ.getExtensionPropertyString("org.jallelin.robot.id", "10.0.1.1");
                    String javaName = cls.getJavaFile().getAbsolutePath();
                    // Same ".java" to ".jar" naming as EV3CompileAction, so the uploaded jar is
                    // the one built in the step below.
                    String jarName  = javaName.substring(0, javaName.length() - 5) + ".jar";
                    mCommandList.clear();
                    mCommandList.addAll(mCompileCommandListEV3);
                    if (mWindows)
                    {
                        mCommandList.add("\"" + mProject.getDir().getAbsolutePath() + "\"");
                        mCommandList.add("\"" + cls.getJavaFile().getAbsolutePath() + "\"");
                    }
                    else
                    {
                        mCommandList.add(mProject.getDir().getAbsolutePath());
                        mCommandList.add(cls.getJavaFile().getAbsolutePath());
                    }
                    Process process = mPB.start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_EV3_UPLOAD);
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILING + " " + cls.getName() + " ...\n");
                    pv.setVisible(true);
                    pv.startLogging(process);
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    if (0 != pv.GetProcessExitValue())
                    {
                        pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_FAILED + "\n");
                        pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        return;
                    }
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_COMPILATION_COMPLETED + "\n\n");
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_JAR + " ...\n");
                    mCommandList.clear();
                    mCommandList.addAll(mJarCommandListEV3);
                    mCommandList.add(jarName);
                    mCommandList.add(cls.getName());
                    mCommandList.add("-C");
                    mCommandList.add(mProject.getDir().getAbsolutePath());
                    mCommandList.add(cls.getName().replace('.', File.separatorChar) + ".class");
                    process = mPB.start();
                    pv.startLogging(process);
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    if (0 != pv.GetProcessExitValue())
                    {
                        pv.getOutErrStreamPanel().getOutTA().append(MSG_JAR_FAILED + "\n");
                        pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        return;
                    }
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_JAR_COMPLETED + "\n\n");
                    pv.getOutErrStreamPanel().getOutTA().append(MSG_EV3_UPLOAD + " -> " + robotAddress + " ...\n");
                    mCommandList.clear();
                    mCommandList.addAll(mUploadCommandListEV3);
                    mCommandList.add(robotAddress);
                    mCommandList.add(jarName);
                    // Keeps only the file name after the last platform separator and places it in
                    // the robot's programs folder. For example, "/p/pkg/Robot.jar" becomes
                    // "/home/lejos/programs/Robot.jar".
                    String jar = "/home/lejos/programs/" + jarName.substring(jarName.lastIndexOf(File.separatorChar) + 1);
                    mCommandList.add(jar);
                    process = mPB.start();
                    pv.startLogging(process);
                    if (!pv.waitFor())
                    {
                        process.destroy();
                        pv.dispose();
                        return;
                    }
                    // Only the exit code of the upload process decides which result line is shown.
                    pv.getOutErrStreamPanel().getOutTA().append(0 == pv.GetProcessExitValue() ?
                                                                MSG_EV3_UPLOAD_COMPLETED + "\n" :
                                                                MSG_EV3_UPLOAD_FAILED + "\n");
                    pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                } 
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (ProjectNotOpenException e) {}
                catch (PackageNotFoundException e) {}
            }
        }
        
        /**
         * Compiles the class with BlueJ's own compiler and then starts the simulator on it. It
         * holds the compile lock because it uses mPB.
         */
        class SimulateAction extends XAction
        {
            public SimulateAction()
            {
                super(SIMULATE_ACTION, MSG_SIM_START);
                addLock(mCompileLock);
            }
            public void execute()
            {
                try
                {
                    BClass cls = mClass;
                    // With true, the call waits for BlueJ's compiler to finish, so isCompiled
                    // reflects this compile. A class that did not compile ends the action
                    // silently.
                    cls.compile(true);
                    if (!cls.isCompiled())
                        return;
                    mCommandList.clear();
                    mCommandList.addAll(mSimulateCommandList);
                    // startup() enables simulation only when the userlib classpath exists, so the
                    // non-null branch is the one that normally runs. The full command is, for
                    // example, [java, -classpath, "/b/userlib/s.jar:/p",
                    // org.jallelin.robot.sim.XSimulation, -l, en, pkg.Robot].
                    if (mWindows)
                        mCommandList.add((null != mClasspathUserlibBlueJ ? 
                                          mClasspathUserlibBlueJ + File.pathSeparator + "\"" + 
                                          mProject.getDir().getAbsolutePath() + "\"" : 
                                          "\"" + mProject.getDir().getAbsolutePath() + "\""));
                    else
                        mCommandList.add((null != mClasspathUserlibBlueJ ? 
                                          mClasspathUserlibBlueJ + File.pathSeparator + mProject.getDir().getAbsolutePath() : 
                                          mProject.getDir().getAbsolutePath()));
                    mCommandList.add("org.jallelin.robot.sim.XSimulation");
                    mCommandList.add("-l");                    
                    mCommandList.add(mLanguage);                    
                    mCommandList.add(cls.getName());
                    Process process = mPB.start();
                    XProcessViewer pv = new XProcessViewer();
                    pv.setTitle(MSG_ROBOT_EXT + ": " + MSG_SIM_START);
                    pv.showOnError(true);
                    pv.startLogging(process);
                    pv.waitFor();
                    // After waiting, a viewer that is visible stays open and is disposed on close.
                    // An invisible one is discarded, and its process is destroyed.
                    if (pv.isVisible())
                        pv.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    else
                    {
                        process.destroy();
                        pv.dispose();
                    }
                } 
                catch (CompilationNotStartedException e) {} 
                catch (IOException e)
                {
                    showStartFailure(e);
                }
                catch (ProjectNotOpenException e) {} 
                catch (PackageNotFoundException e) {}
            }
        }
    }
    
    /**
     * The preference page shows the status text and a button that opens the startup log.
     * loadValues and saveValues are empty because this page stores no settings.
     */
    class XPreferences implements PreferenceGenerator, ActionListener
    {
        private JPanel  mPanel;
        private JButton mButtonDetails;
        private JDialog mDialog;
        /**
         * Holds the same BlueJ object as the outer field. It is passed in by startup(BlueJ).
         */
        private BlueJ   mBlueJ;
        
        public XPreferences(BlueJ bluej)
        {
            mBlueJ = bluej;
            
            mPanel = new JPanel(new BorderLayout());
            // mInfo is copied once at construction. The page shows the state of the startup checks
            // and never refreshes.
            JTextArea ta = new JTextArea(mInfo);
            ta.setEditable(false);
            ta.setFont(mPanel.getFont());
            ta.setBackground(mPanel.getBackground());
            mPanel.add(ta, BorderLayout.CENTER);
            mButtonDetails = new JButton(MSG_SHOW_DETAILS);
            mButtonDetails.addActionListener(this);
            mPanel.add(mButtonDetails, BorderLayout.SOUTH);
        }

        public JPanel getPanel()
        {
            return mPanel;
        }

        public void loadValues()
        {
        }

        public void saveValues()
        {
        }

        /**
         * Serves both the details button and the dialog's OK button. The dialog is built on the
         * first click and reused afterwards. It is shown only when the source is the details
         * button, so OK hides it again.
         */
        public void actionPerformed(ActionEvent event)
        {
            if (null == mDialog)
            {
                // The dialog is modal, so setVisible(true) blocks until OK or the window's close
                // button hides it.
                mDialog = new JDialog(mBlueJ.getCurrentFrame(), MSG_INIT_DETAILS, true);
                JPanel panel = new JPanel(new BorderLayout());
                JTextArea ta = new JTextArea(mInitDetails);
                ta.setEditable(false);
                JScrollPane scpaTA = new JScrollPane(ta);
                panel.add(scpaTA, BorderLayout.CENTER);
                scpaTA.setPreferredSize(new Dimension(500, 300));
                panel.add(scpaTA);
                JButton button = new JButton("OK");
                button.addActionListener(this);
                panel.add(button, BorderLayout.SOUTH);
                mDialog.add(panel);
                mDialog.pack();
                // Hiding instead of disposing keeps the dialog for the next click on the details
                // button.
                mDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            }
            mDialog.setVisible(event.getSource().equals(mButtonDetails));
        }
    }
    
    /**
     * ReentrantLock.getOwner is protected, so this subclass exposes the owner thread's name.
     * aquireLock compares that name with action types.
     */
    class XReentrantLock extends ReentrantLock
    {
        String getOwnerName()
        {
            // The owner is a snapshot and can change right after it is read. aquireLock therefore
            // still has to call tryLock and retries when it fails.
            Thread t = getOwner();
            if (null == t)
                return null;
            try
            {
                return t.getName();
            }
            catch (Exception e)
            {
                // Any failure while reading the thread name is reported as "no owner", which makes
                // aquireLock try to take the lock.
                return null;
            }
        }
    }
    
    /**
     * Accepts only directories whose names start with the prefix. The match is case-sensitive, so
     * "leJOS_EV3" does not match a folder named "lejos_ev3".
     */
    private static class DirectoryFilterByPrefix implements FileFilter  
    {  
        String mPrefix;
        
        DirectoryFilterByPrefix(String prefix)
        {
            mPrefix = prefix;
        }
        
        public boolean accept(File dir)  
        {  
            return dir.isDirectory() && dir.getName().startsWith(mPrefix);
        }  
    }  
   
}
