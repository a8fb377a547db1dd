// Stand-in of the Update Manager's UpdateData, not the real product: one context of an inf.xml.
package com.adventnet.tools.update;

import java.util.Vector;

public class UpdateData {

    private final Vector<FileGroup> contextVector = new Vector<FileGroup>();

    UpdateData() {
    }

    void addFileGroup(FileGroup fileGroup) {
        contextVector.add(fileGroup);
    }

    /** The context's file groups (FileGroup). */
    public Vector getContextVector() {
        return contextVector;
    }
}
