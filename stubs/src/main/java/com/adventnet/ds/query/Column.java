// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/**
 * A column of a table; "*" stands for all columns, and a column may be
 * counted (optionally distinct) in a select query.
 */
public class Column {

    private String tableAlias;
    private String columnName;
    private boolean count = false;
    private boolean distinct = false;
    private ColumnDefinition definition = null;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    /**
     * The column at the given 1-based position of the table's definition.
     */
    public Column(String tableAlias, int columnIndex) {
        this.tableAlias = tableAlias;
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
            this.columnName = (String) td.getColumnNames().get(columnIndex - 1);
        } catch (Exception e) {
            throw new IllegalArgumentException("No column " + columnIndex + " in the table " + tableAlias, e);
        }
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public Column count() {
        Column c = copy();
        c.count = true;
        return c;
    }

    public Column distinct() {
        Column c = copy();
        c.distinct = true;
        return c;
    }

    public boolean isCount() {
        return count;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDefinition(ColumnDefinition definition) {
        this.definition = definition;
    }

    public ColumnDefinition getDefinition() {
        return definition;
    }

    private Column copy() {
        Column c = new Column(tableAlias, columnName);
        c.count = count;
        c.distinct = distinct;
        c.definition = definition;
        return c;
    }

    public String toString() {
        String name = (tableAlias == null ? "" : tableAlias + ".") + columnName;
        if (distinct) {
            name = "DISTINCT " + name;
        }
        return count ? "COUNT(" + name + ")" : name;
    }
}
