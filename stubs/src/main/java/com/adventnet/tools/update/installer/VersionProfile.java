// Stand-in of the Update Manager's VersionProfile, not the real product:
// the installed versions are the folders under <server.home>/Patch, in the order they were installed.
package com.adventnet.tools.update.installer;

public class VersionProfile {

    private static VersionProfile instance = null;

    private VersionProfile() {
    }

    public static synchronized VersionProfile getInstance() {
        if (instance == null) {
            instance = new VersionProfile();
        }
        return instance;
    }

    /** The installed versions, oldest first; never null. */
    public String[] getTheVersions() {
        return UpdateManager.getAllServicePackVersions(System.getProperty("server.home", "."));
    }
}
