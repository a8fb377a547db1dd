// Stand-in of the Update Manager's XmlData, not the real product: the contexts of an inf.xml.
package com.adventnet.tools.update;

import java.util.Hashtable;

public class XmlData {

    private final Hashtable<String, UpdateData> contextTable = new Hashtable<String, UpdateData>();

    XmlData() {
    }

    void addContext(String name, UpdateData updateData) {
        contextTable.put(name, updateData);
    }

    /** Context name to its UpdateData. */
    public Hashtable getContextTable() {
        return contextTable;
    }
}
