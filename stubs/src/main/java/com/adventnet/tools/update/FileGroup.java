// Stand-in of the Update Manager's FileGroup, not the real product: one file-group of an inf.xml.
package com.adventnet.tools.update;

import java.util.Vector;

public class FileGroup {

    private final Vector<String> fileNameVector = new Vector<String>();

    FileGroup() {
    }

    void addFileName(String fileName) {
        fileNameVector.add(fileName);
    }

    /** The names of the group's files, relative to the product home. */
    public Vector getFileNameVector() {
        return fileNameVector;
    }
}
