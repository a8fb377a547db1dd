// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SBCache;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a conf XML: each child of the root is a row (element = table,
 * attributes = columns). In a column with a generator, or one whose foreign
 * key refers to one, a value that is not a number is a pattern: one
 * UniqueValueHolder per pattern per file, holding the value of the pattern map
 * when it has one. A binary value is given as hex.
 */
public class Xml2DoConverter {

    /** Same as transform(url, true, null). */
    public static DataObject transform(String path) throws Exception {
        return transform(new File(path).toURI().toURL());
    }

    /** Same as transform(url, true, null). */
    public static DataObject transform(URL url) throws Exception {
        return transform(url, true, null);
    }

    /**
     * The rows of the file; with withUVH set, also one UVHValues row per pattern
     * (PATTERN, GENVALUES, TABLE_ID; FILEID that of the ConfFile row of the
     * file, which is added when the file holds no ConfFile rows itself).
     */
    public static DataObject transform(URL url, boolean withUVH, Map patternValues) throws Exception {
        Element root;
        InputStream in = url.openStream();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
        DataObject dobj = new WritableDataObject();
        Map holders = new LinkedHashMap();
        boolean hasConfFile = false;
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) children.item(i);
            String table = e.getTagName();
            hasConfFile |= table.equals("ConfFile");
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
            Row row = new Row(table);
            NamedNodeMap attributes = e.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                String column = attributes.item(j).getNodeName();
                row.set(column, convert(td, table, column, attributes.item(j).getNodeValue(), holders, patternValues));
            }
            dobj.addRow(row);
        }
        if (withUVH && !holders.isEmpty()) {
            Row confFile = null;
            if (!hasConfFile) {
                confFile = new Row("ConfFile");
                confFile.set("URL", new File(url.toURI()).getPath());
                dobj.addRow(confFile);
            }
            for (Iterator it = holders.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                UniqueValueHolder holder = (UniqueValueHolder) entry.getValue();
                Row uvh = new Row("UVHValues");
                uvh.set("FILEID", confFile == null ? null : confFile.get("FILEID"));
                uvh.set("PATTERN", entry.getKey());
                uvh.set("GENVALUES", holder);
                Object tableID = null;
                try {
                    tableID = SBCache.getTableID(holder.getTableName());
                } catch (Exception ex) {
                    tableID = null;
                }
                uvh.set("TABLE_ID", tableID);
                dobj.addRow(uvh);
            }
        }
        return dobj;
    }

    private static Object convert(TableDefinition td, String table, String column, String value, Map holders, Map patternValues) throws Exception {
        String handler = DynamicValueHandlerRepositry.getHandlerType(table, column);
        if (DynamicValueHandlerRepositry.TABLE_ID.equals(handler)) {
            return isNumber(value) ? Long.valueOf(value) : SBCache.getTableID(value);
        } else if (DynamicValueHandlerRepositry.CONSTRAINT_ID.equals(handler)) {
            return isNumber(value) ? Long.valueOf(value) : MetaDataUtil.getConstraintID(value);
        }
        ColumnDefinition cd = (td == null) ? null : td.getColumnDefinitionByName(column);
        if (cd == null) {
            return value;
        }
        ColumnDefinition generated = getGeneratedColumn(td, cd);
        if (generated != null && !isNumber(value)) {
            UniqueValueHolder holder = (UniqueValueHolder) holders.get(value);
            if (holder == null) {
                holder = new UniqueValueHolder();
                holder.setGeneratorName(generated.getUniqueValueGeneration().getGeneratorName());
                holder.setTableName(generated.getTableName());
                if (patternValues != null && patternValues.get(value) != null) {
                    holder.setValue(Long.valueOf(patternValues.get(value).toString()));
                }
                holders.put(value, holder);
            }
            return holder;
        }
        String type = cd.getDataType().toUpperCase();
        if (type.equals("BLOB") || type.equals("SBLOB") || type.equals("VARBINARY")) {
            byte[] bytes = new byte[value.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        return MetaDataUtil.convert(value, cd.getDataType());
    }

    /**
     * The column itself when it has a generator, or the generated column that its foreign key refers to.
     */
    private static ColumnDefinition getGeneratedColumn(TableDefinition td, ColumnDefinition cd) throws MetaDataException {
        if (cd.getUniqueValueGeneration() != null) {
            return cd;
        }
        for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            List local = fk.getFkColumns();
            int index = local.indexOf(cd.getColumnName());
            if (index >= 0) {
                TableDefinition master = MetaDataUtil.getTableDefinitionByName(fk.getMasterTableName());
                ColumnDefinition ref = (master == null) ? null : master.getColumnDefinitionByName((String) fk.getFkRefColumns().get(index));
                if (ref != null && ref.getUniqueValueGeneration() != null) {
                    return ref;
                }
            }
        }
        return null;
    }

    private static boolean isNumber(String value) {
        try {
            Long.parseLong(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
