// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.xml;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The columns whose values in conf XMLs are names that stand for ids:
 * "table-id" (a table name for its TABLE_ID) and "constraint-id" (a
 * constraint name for its CONSTRAINT_ID). Every parsed file adds to one registry.
 */
public class DynamicValueHandlerRepositry {

    public static final String TABLE_ID = "table-id";
    public static final String CONSTRAINT_ID = "constraint-id";

    private static Map handlers = new HashMap();

    /**
     * Adds the handlers of a dynamic-value-handlers.xml: &lt;handler table=".." column=".." type=".."/&gt;.
     */
    public void parse(URL url) throws Exception {
        InputStream in = url.openStream();
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("handler");
            synchronized (handlers) {
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    handlers.put(e.getAttribute("table") + "." + e.getAttribute("column"), e.getAttribute("type"));
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * The type of the handler of the column, or null.
     */
    public static String getHandlerType(String tableName, String columnName) {
        synchronized (handlers) {
            return (String) handlers.get(tableName + "." + columnName);
        }
    }
}
