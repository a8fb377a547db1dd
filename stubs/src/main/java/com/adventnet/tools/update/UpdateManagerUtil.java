// Stand-in of the Update Manager's UpdateManagerUtil, not the real product:
// it only keeps, in static fields, the state that the processors read or set;
// the runner (installer.UpdateManager.main) fills it in.
package com.adventnet.tools.update;

import java.awt.Component;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateManagerUtil {

    private static final Logger OUT = Logger.getLogger(UpdateManagerUtil.class.getName());

    /** Install state set when the installation is over. */
    public static final int INSTALL_COMPLETED = 4;

    private static volatile String cmdPatchPath = null;
    private static volatile Component parent = null;
    private static volatile int installState = 0;
    private static volatile int exitStatus = 0;
    private static volatile boolean completionAnimationStarted = false;
    private static final ArrayList<String> listToUninstall = new ArrayList<String>();

    private UpdateManagerUtil() {
    }

    /** The .ppm file given on the command line (-ppmPath), null when none was given. */
    public static String getCMDPatchPath() {
        return cmdPatchPath;
    }

    public static void setCMDPatchPath(String ppmPath) {
        cmdPatchPath = ppmPath;
    }

    /** The InstallUI window in GUI mode (mode=true), else null. */
    public static Component getParent() {
        return parent;
    }

    public static void setParent(Component installUI) {
        parent = installUI;
    }

    public static void setInstallState(int state) {
        OUT.log(Level.INFO, "Install state set to {0}", Integer.valueOf(state));
        installState = state;
    }

    public static void startInstallCompletionAnimation() {
        OUT.log(Level.INFO, "Install completion animation started");
        completionAnimationStarted = true;
    }

    public static boolean isInstallCompletionAnimationStarted() {
        return completionAnimationStarted;
    }

    public static void setExitStatus(int status) {
        OUT.log(Level.INFO, "Exit status set to {0}", Integer.valueOf(status));
        exitStatus = status;
    }

    /** The versions being reverted; the runner puts the reverted patchversion in it. */
    public static ArrayList getTheListToUninstall() {
        return listToUninstall;
    }

    public static void addToTheListToUninstall(String version) {
        listToUninstall.add(version);
    }
}
