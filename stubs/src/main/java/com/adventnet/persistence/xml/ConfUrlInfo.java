// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Where a module's conf files are; ConfFile rows hold their paths relative to the server folder.
 */
public class ConfUrlInfo {

    private String moduleName;
    private URL serverURL;

    public ConfUrlInfo(String moduleName, Long moduleId, URL serverURL) {
        this.moduleName = moduleName;
        this.serverURL = serverURL;
    }

    public String getModuleName() {
        return moduleName;
    }

    public URL getServerURL() {
        return serverURL;
    }

    /**
     * The path as "./" and its part below the server folder (server.dir), or the
     * path itself when it is not below it.
     */
    public static String getRelativePath(String path) {
        try {
            String server = new File(System.getProperty("server.dir", System.getProperty("server.home", "."))).getCanonicalPath().replace('\\', '/');
            String file = new File(path).getCanonicalPath().replace('\\', '/');
            return file.startsWith(server + "/") ? "./" + file.substring(server.length() + 1) : path.replace('\\', '/');
        } catch (IOException e) {
            return path.replace('\\', '/');
        }
    }
}
