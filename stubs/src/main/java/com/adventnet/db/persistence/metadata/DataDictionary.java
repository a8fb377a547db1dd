// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The table definitions of a module.
 */
public class DataDictionary {

    private String name;
    private List tables = new ArrayList();

    public DataDictionary(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List getTableDefinitions() {
        return tables;
    }

    public TableDefinition getTableDefinitionByName(String tableName) {
        for (int i = 0; i < tables.size(); i++) {
            TableDefinition td = (TableDefinition) tables.get(i);
            if (td.getTableName().equals(tableName)) {
                return td;
            }
        }
        return null;
    }

    public void addTableDefinition(TableDefinition td) {
        removeTableDefinition(td.getTableName());
        td.setModuleName(name);
        tables.add(td);
    }

    public void removeTableDefinition(String tableName) {
        tables.remove(getTableDefinitionByName(tableName));
    }

    public String toString() {
        return "DataDictionary[" + name + " " + tables + "]";
    }
}
