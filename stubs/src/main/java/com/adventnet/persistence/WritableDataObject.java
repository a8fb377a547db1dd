// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {

    private LinkedHashMap tables = new LinkedHashMap();
    private List operations = new ArrayList();

    private List rowsOf(String tableName) {
        List rows = (List) tables.get(tableName);
        if (rows == null) {
            rows = new ArrayList();
            tables.put(tableName, rows);
        }
        return rows;
    }

    private static Criteria.ValueAccessor accessor(final Row row) {
        return new Criteria.ValueAccessor() {
            public Object getValue(Column column) {
                return row.get(column.getColumnName());
            }
        };
    }

    public Iterator getRows(String tableName) {
        return getRows(tableName, (Criteria) null);
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        List result = new ArrayList();
        for (Iterator it = tables.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (tableName == null || tableName.equals(e.getKey())) {
                for (Iterator rows = ((List) e.getValue()).iterator(); rows.hasNext();) {
                    Row row = (Row) rows.next();
                    if (criteria == null || criteria.matches(accessor(row))) {
                        result.add(row);
                    }
                }
            }
        }
        return result.iterator();
    }

    public Row getRow(String tableName) {
        return getRow(tableName, (Criteria) null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator it = getRows(tableName, criteria);
        return it.hasNext() ? (Row) it.next() : null;
    }

    public Row getRow(String tableName, Row condition) {
        List rows = (List) tables.get(tableName);
        if (rows != null) {
            for (Iterator it = rows.iterator(); it.hasNext();) {
                Row row = (Row) it.next();
                if (row == condition || condition.hasSameKey(row)) {
                    return row;
                }
            }
        }
        return null;
    }

    public Row findRow(Row row) {
        return getRow(row.getTableName(), row);
    }

    private ActionInfo operationOn(Row row) {
        for (Iterator it = operations.iterator(); it.hasNext();) {
            ActionInfo info = (ActionInfo) it.next();
            if (info.getOperation() != ActionInfo.DELETE && info.getValue() == row) {
                return info;
            }
        }
        return null;
    }

    public void addRow(Row row) {
        rowsOf(row.getTableName()).add(row);
        operations.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    public void updateRow(Row row) {
        Row existing = findRow(row);
        if (existing == null) {
            rowsOf(row.getTableName()).add(row);
            operations.add(new ActionInfo(ActionInfo.UPDATE, row));
            return;
        }
        List rows = rowsOf(row.getTableName());
        rows.set(rows.indexOf(existing), row);
        ActionInfo info = operationOn(existing);
        if (info != null) {
            info.setValue(row);
        } else {
            operations.add(new ActionInfo(ActionInfo.UPDATE, row));
        }
    }

    public void deleteRow(Row row) {
        Row existing = findRow(row);
        if (existing == null) {
            operations.add(new ActionInfo(ActionInfo.DELETE, row));
            return;
        }
        rowsOf(row.getTableName()).remove(existing);
        ActionInfo info = operationOn(existing);
        if (info != null) {
            operations.remove(info);
        }
        if (info == null || info.getOperation() != ActionInfo.INSERT) {
            operations.add(new ActionInfo(ActionInfo.DELETE, existing));
        }
    }

    public void deleteRows(String tableName, Row condition) {
        for (Iterator it = getRows(tableName); it.hasNext();) {
            Row row = (Row) it.next();
            if (condition == null || condition.hasSameKey(row)) {
                deleteRow(row);
            }
        }
    }

    public void deleteRows(String tableName, Criteria criteria) {
        deleteRowsIgnoreFK(tableName, criteria);
    }

    public void deleteRowsIgnoreFK(String tableName, Criteria criteria) {
        for (Iterator it = getRows(tableName, criteria); it.hasNext();) {
            deleteRow((Row) it.next());
        }
    }

    public void append(DataObject dataObject) throws DataAccessException {
        for (Iterator it = dataObject.getRows(null); it.hasNext();) {
            Row row = (Row) it.next();
            rowsOf(row.getTableName()).add(row);
        }
    }

    public void merge(DataObject dataObject) throws DataAccessException {
        for (Iterator it = dataObject.getRows(null); it.hasNext();) {
            Row row = (Row) it.next();
            if (findRow(row) == null) {
                rowsOf(row.getTableName()).add(row);
            }
        }
    }

    public DataObject diff(DataObject latest) throws DataAccessException {
        WritableDataObject diff = new WritableDataObject();
        List names = new ArrayList(getTableNames());
        for (Iterator it = latest.getTableNames().iterator(); it.hasNext();) {
            Object name = it.next();
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        for (Iterator it = names.iterator(); it.hasNext();) {
            String tableName = (String) it.next();
            for (Iterator rows = latest.getRows(tableName); rows.hasNext();) {
                Row row = (Row) rows.next();
                Row old = getRow(tableName, row);
                if (old == null) {
                    diff.addRow(row);
                } else if (!row.hasSameValues(old) || !old.hasSameValues(row)) {
                    for (Iterator columns = row.getColumns().iterator(); columns.hasNext();) {
                        String column = (String) columns.next();
                        if (!Criteria.valuesEqual(row.get(column), old.get(column))) {
                            row.set(column, row.get(column));
                        }
                    }
                    diff.rowsOf(tableName).add(row);
                    diff.operations.add(new ActionInfo(ActionInfo.UPDATE, row));
                }
            }
            for (Iterator rows = getRows(tableName); rows.hasNext();) {
                Row row = (Row) rows.next();
                if (latest.getRow(tableName, row) == null) {
                    diff.operations.add(new ActionInfo(ActionInfo.DELETE, row));
                }
            }
        }
        return diff;
    }

    public List getTableNames() {
        List names = new ArrayList();
        for (Iterator it = tables.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!((List) e.getValue()).isEmpty()) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    public boolean containsTable(String tableName) {
        return size(tableName) > 0;
    }

    public int size(String tableName) {
        List rows = (List) tables.get(tableName);
        return rows == null ? 0 : rows.size();
    }

    public boolean isEmpty() {
        return getTableNames().isEmpty();
    }

    public void set(String tableName, String columnName, Object value) {
        for (Iterator it = getRows(tableName); it.hasNext();) {
            ((Row) it.next()).set(columnName, value);
        }
    }

    public <T> Iterator<T> get(String tableName, String columnName) {
        List<T> values = new ArrayList<T>();
        for (Iterator it = getRows(tableName); it.hasNext();) {
            values.add((T) ((Row) it.next()).get(columnName));
        }
        return values.iterator();
    }

    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        List pending = new ArrayList();
        pending.add(row);
        while (!pending.isEmpty()) {
            Row current = (Row) pending.remove(0);
            if (result.findRow(current) != null) {
                continue;
            }
            result.rowsOf(current.getTableName()).add(current);
            for (Iterator it = tableNames.iterator(); it.hasNext();) {
                String other = (String) it.next();
                for (Iterator rows = getRows(other); rows.hasNext();) {
                    Row candidate = (Row) rows.next();
                    if (isJoined(current, candidate) || isJoined(candidate, current)) {
                        pending.add(candidate);
                    }
                }
            }
        }
        return result;
    }

    /** Whether the slave row refers to the master row by a foreign key. */
    private static boolean isJoined(Row slave, Row master) throws DataAccessException {
        TableDefinition td;
        try {
            td = MetaDataUtil.getTableDefinitionByName(slave.getTableName());
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
        if (td == null) {
            return false;
        }
        for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            if (!fk.getMasterTableName().equals(master.getTableName())) {
                continue;
            }
            boolean joined = true;
            for (int i = 0; i < fk.getFkColumns().size() && joined; i++) {
                Object value = slave.get((String) fk.getFkColumns().get(i));
                joined = value != null && Criteria.valuesEqual(value, master.get((String) fk.getFkRefColumns().get(i)));
            }
            if (joined) {
                return true;
            }
        }
        return false;
    }

    public List getOperations() {
        return new ArrayList(operations);
    }

    /**
     * The operations of one kind ("insert", "update" or "delete") by table, or null when there are none.
     */
    public HashMap getActionsFor(String operation) {
        int type = operation.equalsIgnoreCase("insert") ? ActionInfo.INSERT
                : operation.equalsIgnoreCase("update") ? ActionInfo.UPDATE : ActionInfo.DELETE;
        HashMap result = new HashMap();
        for (Iterator it = operations.iterator(); it.hasNext();) {
            ActionInfo info = (ActionInfo) it.next();
            if (info.getOperation() == type) {
                List list = (List) result.get(info.getValue().getTableName());
                if (list == null) {
                    list = new ArrayList();
                    result.put(info.getValue().getTableName(), list);
                }
                list.add(info);
            }
        }
        return result.isEmpty() ? null : result;
    }

    public void clearOperations() {
        operations.clear();
    }

    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        for (Iterator it = tables.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            copy.tables.put(e.getKey(), new ArrayList((List) e.getValue()));
        }
        copy.operations = new ArrayList(operations);
        return copy;
    }

    public String toString() {
        return "DataObject[rows=" + tables + " operations=" + operations + "]";
    }
}
