// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns a parsed data-dictionary.xml into a DataDictionary; several files of
 * one module (a dd-files.xml) parse into the same DataDictionary.
 */
public class PPMDataDictionaryParser {

    private Document document;
    private String url;
    private DataDictionary dataDictionary;

    public PPMDataDictionaryParser(Document document, String url) {
        this.document = document;
        this.url = url;
    }

    public void parseDocument() throws MetaDataException {
        parseDocument(null);
    }

    /**
     * Adds the tables of the document to the given DataDictionary, or to a new
     * one named as the document says when none is given.
     */
    public void parseDocument(DataDictionary dd) throws MetaDataException {
        Element root = document.getDocumentElement();
        dataDictionary = (dd != null) ? dd : new DataDictionary(root.getAttribute("name"));
        List parsed = new ArrayList();
        for (Element table : children(root, "table")) {
            TableDefinition td = parseTable(table);
            dataDictionary.addTableDefinition(td);
            parsed.add(table);
        }
        // foreign keys last: their master tables may follow in the file
        for (int i = 0; i < parsed.size(); i++) {
            Element table = (Element) parsed.get(i);
            TableDefinition td = dataDictionary.getTableDefinitionByName(table.getAttribute("name"));
            for (Element fk : children(table, "foreign-key")) {
                td.addForeignKey(parseForeignKey(td, fk));
            }
        }
    }

    public DataDictionary getDataDictionary() {
        return dataDictionary;
    }

    private TableDefinition parseTable(Element table) throws MetaDataException {
        TableDefinition td = new TableDefinition(table.getAttribute("name"));
        td.setDisplayName(attribute(table, "display-name"));
        td.setDescription(attribute(table, "description"));
        td.setCreateTable(!"false".equals(table.getAttribute("createtable")));
        for (Element column : children(table, "column")) {
            td.addColumnDefinition(parseColumn(column));
        }
        for (Element pk : children(table, "primary-key")) {
            PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
            pkd.setName(pk.getAttribute("name"));
            pkd.getColumnList().addAll(columns(td, pk.getAttribute("columns")));
            td.setPrimaryKey(pkd);
        }
        for (Element uk : children(table, "unique-key")) {
            UniqueKeyDefinition ukd = new UniqueKeyDefinition();
            ukd.setName(uk.getAttribute("name"));
            ukd.getColumns().addAll(columns(td, uk.getAttribute("columns")));
            td.addUniqueKey(ukd);
        }
        for (Element idx : children(table, "index")) {
            IndexDefinition id = new IndexDefinition();
            id.setName(idx.getAttribute("name"));
            id.getColumns().addAll(columns(td, idx.getAttribute("columns")));
            td.addIndex(id);
        }
        return td;
    }

    private ColumnDefinition parseColumn(Element column) {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setColumnName(column.getAttribute("name"));
        cd.setDataType(column.getAttribute("data-type"));
        String maxSize = attribute(column, "max-size");
        cd.setMaxLength(maxSize == null ? 0 : Integer.parseInt(maxSize.trim()));
        cd.setNullable(!"false".equals(column.getAttribute("nullable")));
        cd.setUnique("true".equals(column.getAttribute("unique")));
        cd.setDescription(attribute(column, "description"));
        cd.setDisplayName(attribute(column, "display-name"));
        String defaultValue = attribute(column, "default-value");
        cd.setDefaultValue(defaultValue == null ? null : MetaDataUtil.convert(defaultValue, cd.getDataType()));
        String generator = attribute(column, "generator");
        if (generator != null) {
            cd.setUniqueValueGeneration(new UniqueValueGeneration(generator));
        }
        for (Element av : children(column, "allowed-values")) {
            AllowedValues allowed = new AllowedValues();
            allowed.setFromVal(attribute(av, "from"));
            allowed.setToVal(attribute(av, "to"));
            allowed.setPattern(attribute(av, "pattern"));
            List values = new ArrayList();
            for (Element value : children(av, "value")) {
                values.add(value.getTextContent().trim());
            }
            allowed.setValueList(values.isEmpty() ? null : values);
            cd.setAllowedValues(allowed);
        }
        return cd;
    }

    private ForeignKeyDefinition parseForeignKey(TableDefinition td, Element fk) throws MetaDataException {
        ForeignKeyDefinition fkd = new ForeignKeyDefinition();
        fkd.setName(fk.getAttribute("name"));
        fkd.setMasterTableName(fk.getAttribute("master-table"));
        String onDelete = fk.getAttribute("on-delete");
        fkd.setConstraints("cascade".equals(onDelete) ? ForeignKeyDefinition.ON_DELETE_CASCADE
                : "set-null".equals(onDelete) ? ForeignKeyDefinition.ON_DELETE_SET_NULL : ForeignKeyDefinition.ON_DELETE_NONE);
        fkd.setBidirectional("true".equals(fk.getAttribute("bidirectional")));
        fkd.setDescription(attribute(fk, "description"));
        List local = columns(td, fk.getAttribute("local-columns"));
        List reference = split(fk.getAttribute("reference-columns"));
        if (local.size() != reference.size()) {
            throw new MetaDataException("The foreign key " + fkd.getName() + " of " + url + " has " + local.size()
                    + " local and " + reference.size() + " reference columns");
        }
        TableDefinition master = dataDictionary.getTableDefinitionByName(fkd.getMasterTableName());
        if (master == null) {
            master = MetaDataUtil.getTableDefinitionByName(fkd.getMasterTableName());
        }
        for (int i = 0; i < local.size(); i++) {
            String refName = (String) reference.get(i);
            ColumnDefinition ref = (master != null) ? master.getColumnDefinitionByName(refName) : null;
            if (ref == null) {
                ref = new ColumnDefinition();
                ref.setTableName(fkd.getMasterTableName());
                ref.setColumnName(refName);
            }
            fkd.addForeignKeyColumns(new ForeignKeyColumnDefinition(td.getColumnDefinitionByName((String) local.get(i)), ref));
        }
        return fkd;
    }

    private List<String> columns(TableDefinition td, String names) throws MetaDataException {
        List<String> list = split(names);
        for (int i = 0; i < list.size(); i++) {
            if (td.getColumnDefinitionByName(list.get(i)) == null) {
                throw new MetaDataException("No column " + list.get(i) + " in the table " + td.getTableName() + " of " + url);
            }
        }
        return list;
    }

    private static List<String> split(String names) {
        List<String> list = new ArrayList<String>();
        for (String name : names.split("[,\\s]+")) {
            if (name.length() > 0) {
                list.add(name);
            }
        }
        return list;
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
