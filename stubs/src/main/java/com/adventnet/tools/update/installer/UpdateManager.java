// Stand-in of the Update Manager's main class, not the real product.
// main() is a short runner that does the host's part around the processors:
//   java com.adventnet.tools.update.installer.UpdateManager -option i|r -class <c1>[,<c2>...]
//        [-ppmPath <file.ppm>] [name=value ...]
// run in the product home. initialize/init/invokeNewUM serve UMPreInvoke's relaunch of a new
// Update Manager jar (loaded with no parent class loader): they only print what they were asked
// to start, and neither they nor the static initialisation use any class outside this jar.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class UpdateManager {

    /** The process's console; still the console after System.setOut/setErr. */
    static final PrintStream CONSOLE = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
    private static final PrintStream CONSOLE_ERR = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

    /** How long, in GUI mode, the runner waits for a processor to dispose the windows. */
    private static final long WINDOW_WAIT_MILLIS = 5000;

    private String[] startArgs = new String[0];

    public UpdateManager() {
    }

    // ---- relaunch by UMPreInvoke ----

    public void initialize(String[] args) {
        startArgs = (args == null) ? new String[0] : args.clone();
        System.out.println("UpdateManager initialize: " + Arrays.toString(startArgs) + " (loaded from " + codeLocation() + ")");
    }

    /** Command line mode: would start the installation given to initialize. */
    public void init() {
        System.out.println("UpdateManager init: would start with " + Arrays.toString(startArgs));
    }

    /** GUI mode: would open a new Update Manager window on the given pack. */
    public void invokeNewUM(String ppmPath) {
        System.out.println("UpdateManager invokeNewUM: would start the UI with " + Arrays.toString(startArgs) + " for " + ppmPath);
    }

    private static String codeLocation() {
        CodeSource source = UpdateManager.class.getProtectionDomain().getCodeSource();
        return (source == null || source.getLocation() == null) ? "?" : source.getLocation().toString();
    }

    // ---- versions ----

    /**
     * The service packs installed in the given product home: the folders under <home>/Patch,
     * oldest first (folder modification time). Never null.
     */
    public static String[] getAllServicePackVersions(String home) {
        File patchDir = new File(home == null ? "." : home, "Patch");
        File[] dirs = patchDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (dirs == null) {
            return new String[0];
        }
        Arrays.sort(dirs, new Comparator<File>() {
            public int compare(File a, File b) {
                long diff = a.lastModified() - b.lastModified();
                if (diff != 0) {
                    return diff < 0 ? -1 : 1;
                }
                return a.getName().compareTo(b.getName());
            }
        });
        String[] versions = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            versions[i] = dirs[i].getName();
        }
        return versions;
    }

    // ---- the runner ----

    public static void main(String[] args) {
        String option = null;
        String classNames = null;
        String ppmPath = null;
        Properties properties = new Properties();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-option".equals(arg) && i + 1 < args.length) {
                option = args[++i];
            }
            else if ("-class".equals(arg) && i + 1 < args.length) {
                classNames = args[++i];
            }
            else if ("-ppmPath".equals(arg) && i + 1 < args.length) {
                ppmPath = args[++i];
            }
            else if (!arg.startsWith("-") && arg.indexOf('=') > 0) {
                properties.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
            else {
                usage("unexpected argument: " + arg);
            }
        }
        if (!"i".equals(option) && !"r".equals(option)) {
            usage("-option must be i or r");
        }
        if (classNames == null || classNames.trim().length() == 0) {
            usage("-class is missing");
        }
        boolean install = "i".equals(option);
        String operation = install ? "install" : "revert";

        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", ".");
        }
        UpdateManagerUtil.setCMDPatchPath(ppmPath);
        if (!install && properties.getProperty("patchversion") != null) {
            UpdateManagerUtil.addToTheListToUninstall(properties.getProperty("patchversion"));
        }

        boolean mode = Boolean.valueOf(properties.getProperty("mode")).booleanValue();
        UpdateManagerUI[] windows = new UpdateManagerUI[1];
        InstallUI[] installWindow = new InstallUI[1];
        if (mode) {
            try {
                showWindows(ppmPath, windows, installWindow);
            }
            catch (Throwable t) {
                if (t instanceof InvocationTargetException && t.getCause() != null) {
                    t = t.getCause();
                }
                CONSOLE.println("Cannot show the Update Manager windows: " + t);
                System.exit(1);
            }
            UpdateManagerUtil.setParent(installWindow[0]);
        }

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = UpdateManager.class.getClassLoader();
        }
        List<String> classes = new ArrayList<String>();
        for (String name : classNames.split(",")) {
            if (name.trim().length() > 0) {
                classes.add(name.trim());
            }
        }
        // Like the Update Manager, stop at the first processor that does not succeed.
        boolean allSucceeded = true;
        for (String className : classes) {
            if (!allSucceeded) {
                CONSOLE.println(className + " " + operation + " skipped");
                continue;
            }
            try {
                Class<?> processorClass = Class.forName(className, true, loader);
                PrePostProcessInterface processor = (PrePostProcessInterface) processorClass.getConstructor().newInstance();
                int result = install ? processor.install(properties) : processor.revert(properties);
                CONSOLE.println(className + " " + operation + " returned " + result);
                if (result != 1) {
                    allSucceeded = false;
                }
            }
            catch (Throwable t) {
                if (t instanceof InvocationTargetException && t.getCause() != null) {
                    t = t.getCause();
                }
                t.printStackTrace(CONSOLE_ERR);
                CONSOLE.println(className + " " + operation + " threw " + t);
                allSucceeded = false;
            }
        }

        if (mode) {
            waitForWindows(windows[0], installWindow[0]);
        }
        System.exit(allSucceeded ? 0 : 1);
    }

    private static void showWindows(final String ppmPath, final UpdateManagerUI[] windows, final InstallUI[] installWindow) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                windows[0] = new UpdateManagerUI(ppmPath);
                windows[0].setVisible(true);
                installWindow[0] = new InstallUI(windows[0]);
                installWindow[0].setVisible(true);
            }
        });
    }

    /**
     * When a processor has started closing the windows (the install completion animation was started,
     * or a window is already gone), give it a few seconds to finish.
     */
    private static void waitForWindows(UpdateManagerUI frame, InstallUI dialog) {
        boolean closing = UpdateManagerUtil.isInstallCompletionAnimationStarted() || !frame.isDisplayable() || !dialog.isDisplayable();
        if (!closing) {
            return;
        }
        long end = System.currentTimeMillis() + WINDOW_WAIT_MILLIS;
        while ((frame.isDisplayable() || dialog.isDisplayable()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void usage(String problem) {
        CONSOLE.println(problem);
        CONSOLE.println("usage: UpdateManager -option i|r -class <class>[,<class>...] [-ppmPath <file.ppm>] [name=value ...]");
        System.exit(2);
    }
}
