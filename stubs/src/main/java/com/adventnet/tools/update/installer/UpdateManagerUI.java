// Stand-in of the Update Manager's main window, not the real product:
// a plain frame that holds the path of the .ppm being installed.
package com.adventnet.tools.update.installer;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class UpdateManagerUI extends JFrame {

    private static final long serialVersionUID = 1L;

    private final String ppmPath;
    public UpdateManagerUI(String ppmPath) {
        super("Update Manager (stand-in)");
        this.ppmPath = ppmPath;
        getContentPane().add(new JLabel("Service pack: " + ppmPath));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(420, 120);
    }

    public String getPPMPath() {
        return ppmPath;
    }

    public void dispose() {
        boolean shown = isDisplayable();
        super.dispose();
        if (shown) {
            UpdateManager.CONSOLE.println("UpdateManagerUI disposed");
        }
    }
}
