// Stand-in of the Update Manager's install window, not the real product:
// a dialog owned by the UpdateManagerUI, which is both its getParent() and its getTopFrame().
package com.adventnet.tools.update.installer;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class InstallUI extends JDialog {

    private static final long serialVersionUID = 1L;

    public InstallUI(UpdateManagerUI owner) {
        super(owner, "Installing (stand-in)", false);
        getContentPane().add(new JLabel("Installing " + owner.getPPMPath()));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(360, 100);
        setLocationRelativeTo(owner);
    }

    /** The UpdateManagerUI this window belongs to. */
    public Component getTopFrame() {
        return getOwner();
    }

    public void dispose() {
        boolean shown = isDisplayable();
        super.dispose();
        if (shown) {
            UpdateManager.CONSOLE.println("InstallUI disposed");
        }
    }
}
