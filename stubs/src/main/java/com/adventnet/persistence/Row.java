// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A row of a table: its values by column, in the order of the table's
 * definition (indexes are 1-based). A new row holds a fresh UniqueValueHolder
 * in each column that has a generator. The row knows the columns set since it
 * was made or read, which are the ones an update writes.
 */
public class Row implements Cloneable {

    private String tableName;
    private LinkedHashMap values = new LinkedHashMap();
    private Set changedColumns = new HashSet();

    public Row(String tableName) {
        this.tableName = tableName;
        TableDefinition td = getDefinition();
        if (td != null) {
            for (Iterator it = td.getColumnList().iterator(); it.hasNext();) {
                ColumnDefinition cd = (ColumnDefinition) it.next();
                Object value = null;
                if (cd.getUniqueValueGeneration() != null) {
                    UniqueValueHolder holder = new UniqueValueHolder();
                    holder.setGeneratorName(cd.getUniqueValueGeneration().getGeneratorName());
                    holder.setTableName(tableName);
                    value = holder;
                }
                values.put(cd.getColumnName(), value);
            }
        }
    }

    public TableDefinition getDefinition() {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (Exception e) {
            return null;
        }
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public Object get(int index) {
        return values.get(getColumns().get(index - 1));
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
        changedColumns.add(columnName);
    }

    public void set(int index, Object value) {
        set((String) getColumns().get(index - 1), value);
    }

    boolean isChanged(String columnName) {
        return changedColumns.contains(columnName);
    }

    /**
     * Called when the row has been read: no column is changed yet.
     */
    void clearChanges() {
        changedColumns.clear();
    }

    public List getColumns() {
        return new ArrayList(values.keySet());
    }

    public List getValues() {
        return new ArrayList(values.values());
    }

    /**
     * Sets the values in column order.
     */
    public void setAll(List newValues) {
        List columns = getColumns();
        for (int i = 0; i < newValues.size() && i < columns.size(); i++) {
            set((String) columns.get(i), newValues.get(i));
        }
    }

    public List getPKColumns() {
        TableDefinition td = getDefinition();
        return (td == null || td.getPrimaryKey() == null) ? new ArrayList() : td.getPrimaryKey().getColumnList();
    }

    /**
     * Whether the other row is the same row: the same primary key, or the same
     * values where the table has no known primary key.
     */
    public boolean hasSameKey(Row other) {
        if (!tableName.equals(other.tableName)) {
            return false;
        }
        List columns = getPKColumns();
        if (columns.isEmpty()) {
            return hasSameValues(other);
        }
        for (Iterator it = columns.iterator(); it.hasNext();) {
            String column = (String) it.next();
            Object mine = values.get(column);
            if (mine == null || !Criteria.valuesEqual(mine, other.get(column))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameValues(Row other) {
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!Criteria.valuesEqual(e.getValue(), other.get((String) e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    public Object clone() {
        try {
            Row row = (Row) super.clone();
            row.values = new LinkedHashMap(values);
            row.changedColumns = new HashSet(changedColumns);
            return row;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return tableName + values;
    }
}
