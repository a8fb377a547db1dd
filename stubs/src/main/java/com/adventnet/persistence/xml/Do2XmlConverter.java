// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SBCache;

import java.io.File;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the rows of a DataObject as a conf XML that Xml2DoConverter reads
 * back: generated values as numbers, ids of dynamic value handlers as names,
 * binary values as hex.
 */
public class Do2XmlConverter {

    public static void transform(DataObject dataObject, String fileName) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("data");
        doc.appendChild(root);
        for (Iterator it = dataObject.getRows(null); it.hasNext();) {
            Row row = (Row) it.next();
            Element e = doc.createElement(row.getTableName());
            for (Iterator c = row.getColumns().iterator(); c.hasNext();) {
                String column = (String) c.next();
                Object value = row.get(column);
                if (value == null) {
                    continue;
                }
                String handler = DynamicValueHandlerRepositry.getHandlerType(row.getTableName(), column);
                if (DynamicValueHandlerRepositry.TABLE_ID.equals(handler)) {
                    value = SBCache.getTableName(value);
                } else if (DynamicValueHandlerRepositry.CONSTRAINT_ID.equals(handler)) {
                    value = MetaDataUtil.getConstraintName(value);
                } else if (value instanceof byte[]) {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : (byte[]) value) {
                        hex.append(String.format("%02X", b & 0xff));
                    }
                    value = hex;
                }
                e.setAttribute(column, String.valueOf(value));
            }
            root.appendChild(e);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
    }
}
