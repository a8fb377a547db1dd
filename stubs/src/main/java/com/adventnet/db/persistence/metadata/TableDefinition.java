// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

    private String tableName;
    private String moduleName;
    private String displayName;
    private String description;
    private boolean createTable = true;
    private List columns = new ArrayList();
    private PrimaryKeyDefinition primaryKey;
    private List foreignKeys = new ArrayList();
    private List uniqueKeys = new ArrayList();
    private List indexes = new ArrayList();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }
    public String getModuleName() { return moduleName; }
    public void setModuleName(String moduleName) { this.moduleName = moduleName; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isCreateTable() { return createTable; }
    public void setCreateTable(boolean createTable) { this.createTable = createTable; }

    public List getColumnList() { return columns; }

    public List getColumnNames() {
        List names = new ArrayList();
        for (int i = 0; i < columns.size(); i++) {
            names.add(((ColumnDefinition) columns.get(i)).getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            ColumnDefinition cd = (ColumnDefinition) columns.get(i);
            if (cd.getColumnName().equals(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        cd.setTableName(tableName);
        columns.add(cd);
    }

    public void removeColumnDefinition(String columnName) {
        columns.remove(getColumnDefinitionByName(columnName));
    }

    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        if (primaryKey != null) {
            primaryKey.setTableName(tableName);
        }
        this.primaryKey = primaryKey;
    }

    public List getForeignKeyList() { return foreignKeys; }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        return (ForeignKeyDefinition) byName(foreignKeys, name);
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        fk.setSlaveTableName(tableName);
        foreignKeys.add(fk);
    }

    public void removeForeignKey(String name) {
        foreignKeys.remove(getForeignKeyDefinitionByName(name));
    }

    public List getUniqueKeys() { return uniqueKeys; }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
        return (UniqueKeyDefinition) byName(uniqueKeys, name);
    }

    public void addUniqueKey(UniqueKeyDefinition uk) {
        uniqueKeys.add(uk);
    }

    public void removeUniqueKey(String name) {
        uniqueKeys.remove(getUniqueKeyDefinitionByName(name));
    }

    public List getIndexes() { return indexes; }

    public IndexDefinition getIndexDefinitionByName(String name) {
        return (IndexDefinition) byName(indexes, name);
    }

    public void addIndex(IndexDefinition idx) {
        indexes.add(idx);
    }

    public void removeIndex(String name) {
        indexes.remove(getIndexDefinitionByName(name));
    }

    private static Object byName(List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            String n = (o instanceof ForeignKeyDefinition) ? ((ForeignKeyDefinition) o).getName()
                    : (o instanceof UniqueKeyDefinition) ? ((UniqueKeyDefinition) o).getName() : ((IndexDefinition) o).getName();
            if (n.equals(name)) {
                return o;
            }
        }
        return null;
    }

    public String toString() {
        return "TableDefinition[" + tableName + " (" + moduleName + ") columns=" + columns + " pk=" + primaryKey
                + " fks=" + foreignKeys + " uks=" + uniqueKeys + " idx=" + indexes + "]";
    }
}
