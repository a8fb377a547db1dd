// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The metadata store kept in memory.
 */
public class LocalMetaDataInfo implements MetaDataInfo {

    private static final Logger OUT = Logger.getLogger(LocalMetaDataInfo.class.getName());

    private Map dictionaries = new LinkedHashMap();
    private Map tables = new LinkedHashMap();
    private Map tableIDs = new HashMap();
    private Map tableNames = new HashMap();
    private Map columnIDs = new HashMap();
    private Map columnNames = new HashMap();
    private Map constraintIDs = new HashMap();
    private Map constraintNames = new HashMap();
    private boolean loaded = false;

    public synchronized void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException {
        removeDataDictionaryConfiguration(dd.getName());
        dictionaries.put(dd.getName(), dd);
        for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();) {
            TableDefinition td = (TableDefinition) it.next();
            td.setModuleName(dd.getName());
            tables.put(td.getTableName(), td);
        }
    }

    public synchronized Set getAllModuleNames() {
        return new LinkedHashSet(dictionaries.keySet());
    }

    public synchronized void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException {
        removeTableDefinition(td.getTableName());
        DataDictionary dd = (DataDictionary) dictionaries.get(moduleName);
        if (dd == null) {
            dd = new DataDictionary(moduleName);
            dictionaries.put(moduleName, dd);
        }
        dd.addTableDefinition(td);
        tables.put(td.getTableName(), td);
    }

    public synchronized void alterTableDefinition(AlterTableQuery atq) throws MetaDataException {
        TableDefinition td = getTable(atq.getTableName());
        String column = atq.getColumnName();
        switch (atq.getOperationType()) {
            case AlterTableQuery.ADD_COLUMN:
                ColumnDefinition cd = new ColumnDefinition();
                cd.setColumnName(column);
                setColumn(cd, atq);
                td.addColumnDefinition(cd);
                break;
            case AlterTableQuery.MODIFY_COLUMN:
                setColumn(td.getColumnDefinitionByName(column), atq);
                break;
            case AlterTableQuery.DELETE_COLUMN:
                td.removeColumnDefinition(column);
                break;
            case AlterTableQuery.ADD_UNIQUE_KEY:
                UniqueKeyDefinition uk = new UniqueKeyDefinition();
                uk.setName(atq.getConstraintName());
                uk.getColumns().addAll(atq.getUniqueCols());
                td.addUniqueKey(uk);
                break;
            case AlterTableQuery.DELETE_UNIQUE_KEY:
                td.removeUniqueKey(atq.getConstraintName());
                break;
            case AlterTableQuery.ADD_FOREIGN_KEY:
                td.addForeignKey(toForeignKey(td, atq));
                break;
            case AlterTableQuery.DELETE_FOREIGN_KEY:
                td.removeForeignKey(atq.getConstraintName());
                break;
            case AlterTableQuery.DELETE_PRIMARY_KEY:
                td.setPrimaryKey(null);
                break;
            case AlterTableQuery.ADD_PRIMARY_KEY:
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(atq.getConstraintName());
                pk.getColumnList().addAll(atq.getPKColumns());
                td.setPrimaryKey(pk);
                break;
            case AlterTableQuery.ADD_INDEX:
                IndexDefinition idx = new IndexDefinition();
                idx.setName(atq.getConstraintName());
                idx.getColumns().addAll(atq.getIndexColumns());
                td.addIndex(idx);
                break;
            case AlterTableQuery.DELETE_INDEX:
                td.removeIndex(atq.getConstraintName());
                break;
            default:
                throw new MetaDataException("Unknown operation type " + atq.getOperationType());
        }
    }

    private static void setColumn(ColumnDefinition cd, AlterTableQuery atq) {
        cd.setDataType(atq.getDataType());
        cd.setMaxLength(atq.getMaxLength());
        cd.setNullable(atq.isNullable());
        cd.setDefaultValue(atq.getDefaultValue());
        cd.setUnique(atq.isUnique());
        cd.setDescription(atq.getDescription());
        if (atq.getDisplayName() != null) {
            cd.setDisplayName(atq.getDisplayName());
        }
        cd.setAllowedValues(atq.getAllowedValues());
        cd.setUniqueValueGeneration(atq.getUniqueValueGeneration());
    }

    private ForeignKeyDefinition toForeignKey(TableDefinition td, AlterTableQuery atq) throws MetaDataException {
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.setName(atq.getConstraintName());
        fk.setMasterTableName(atq.getFKMasterTableName());
        fk.setConstraints(atq.getFKConstraint());
        fk.setBidirectional(atq.isBidirectional());
        TableDefinition master = getTable(atq.getFKMasterTableName());
        for (int i = 0; i < atq.getFKLocalColumns().size(); i++) {
            fk.addForeignKeyColumns(new ForeignKeyColumnDefinition(
                    td.getColumnDefinitionByName((String) atq.getFKLocalColumns().get(i)),
                    master.getColumnDefinitionByName((String) atq.getFKReferenceColumns().get(i))));
        }
        return fk;
    }

    private TableDefinition getTable(String tableName) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(tableName);
        if (td == null) {
            throw new MetaDataException("No table definition found for " + tableName);
        }
        return td;
    }

    public synchronized Enumeration getAllTableDefinitions() throws MetaDataException {
        return Collections.enumeration(new ArrayList(tables.values()));
    }

    public synchronized List getTableDefinitions() throws MetaDataException {
        return new ArrayList(tables.values());
    }

    public synchronized TableDefinition getTableDefinitionByName(String name) throws MetaDataException {
        return (TableDefinition) tables.get(name);
    }

    public synchronized ForeignKeyDefinition getForeignKeyDefinitionByName(String name) throws MetaDataException {
        for (Iterator it = tables.values().iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = ((TableDefinition) it.next()).getForeignKeyDefinitionByName(name);
            if (fk != null) {
                return fk;
            }
        }
        return null;
    }

    public synchronized DataDictionary getDataDictionary(String moduleName) throws MetaDataException {
        return (DataDictionary) dictionaries.get(moduleName);
    }

    /**
     * The tables that refer to the given one, and those it refers to.
     */
    public synchronized List getAllRelatedTableDefinitions(String tableName) throws MetaDataException {
        List list = new ArrayList();
        TableDefinition td = getTableDefinitionByName(tableName);
        if (td != null) {
            for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
                Object master = tables.get(((ForeignKeyDefinition) it.next()).getMasterTableName());
                if (master != null && !list.contains(master)) {
                    list.add(master);
                }
            }
        }
        for (Iterator it = getReferringTableNames(tableName).iterator(); it.hasNext();) {
            Object slave = tables.get(it.next());
            if (!list.contains(slave)) {
                list.add(slave);
            }
        }
        return list;
    }

    public synchronized List getForeignKeys(String tableName, String columnName) throws MetaDataException {
        List list = new ArrayList();
        TableDefinition td = getTableDefinitionByName(tableName);
        if (td != null) {
            for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
                if (fk.getFkColumns().contains(columnName)) {
                    list.add(fk);
                }
            }
        }
        return list;
    }

    public synchronized String getDefinedTableName(String tableName) throws MetaDataException {
        for (Iterator it = tables.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (name.equalsIgnoreCase(tableName)) {
                return name;
            }
        }
        throw new MetaDataException("No table definition found for " + tableName);
    }

    public synchronized String getDefinedColumnName(String tableName, String colName) throws MetaDataException {
        TableDefinition td = getTable(getDefinedTableName(tableName));
        for (Iterator it = td.getColumnNames().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (name.equalsIgnoreCase(colName)) {
                return name;
            }
        }
        throw new MetaDataException("No column " + colName + " in the table " + tableName);
    }

    public synchronized String getModuleNameOfTable(String tableName) {
        TableDefinition td = (TableDefinition) tables.get(tableName);
        return td == null ? null : td.getModuleName();
    }

    public synchronized void removeDataDictionaryConfiguration(String moduleName) throws MetaDataException {
        DataDictionary dd = (DataDictionary) dictionaries.remove(moduleName);
        if (dd != null) {
            for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();) {
                TableDefinition td = (TableDefinition) it.next();
                if (tables.get(td.getTableName()) == td) {
                    tables.remove(td.getTableName());
                }
            }
        }
    }

    public synchronized void removeTableDefinition(String tableName) throws MetaDataException {
        TableDefinition td = (TableDefinition) tables.remove(tableName);
        if (td != null && td.getModuleName() != null) {
            DataDictionary dd = (DataDictionary) dictionaries.get(td.getModuleName());
            if (dd != null) {
                dd.getTableDefinitions().remove(td);
            }
        }
    }

    public synchronized List getReferringForeignKeyDefinitions(String primaryTableName) {
        List list = new ArrayList();
        for (Iterator it = tables.values().iterator(); it.hasNext();) {
            for (Iterator fks = ((TableDefinition) it.next()).getForeignKeyList().iterator(); fks.hasNext();) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) fks.next();
                if (fk.getMasterTableName().equals(primaryTableName)) {
                    list.add(fk);
                }
            }
        }
        return list;
    }

    public synchronized List getReferringForeignKeyDefinitions(String primaryTableName, String primaryColumn) throws MetaDataException {
        List list = new ArrayList();
        for (Iterator it = getReferringForeignKeyDefinitions(primaryTableName).iterator(); it.hasNext();) {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) it.next();
            if (fk.getFkRefColumns().contains(primaryColumn)) {
                list.add(fk);
            }
        }
        return list;
    }

    public synchronized List getReferringTableNames(String primaryTableName) {
        List list = new ArrayList();
        for (Iterator it = getReferringForeignKeyDefinitions(primaryTableName).iterator(); it.hasNext();) {
            String slave = ((ForeignKeyDefinition) it.next()).getSlaveTableName();
            if (!list.contains(slave)) {
                list.add(slave);
            }
        }
        return list;
    }

    public synchronized void dump() {
        OUT.log(Level.INFO, "Modules {0}, tables {1}, table ids {2}", new Object[]{dictionaries.keySet(), tables.keySet(), tableIDs});
    }

    public DataDictionary loadDataDictionary(URL ddURL) throws MetaDataException {
        return loadDataDictionary(ddURL, true);
    }

    public synchronized DataDictionary loadDataDictionary(URL ddURL, boolean replace) throws MetaDataException {
        DataDictionary dd = MetaDataAccess.parseDataDictionary(ddURL);
        DataDictionary existing = getDataDictionary(dd.getName());
        if (existing != null && !replace) {
            return existing;
        }
        addDataDictionaryConfiguration(dd);
        return dd;
    }

    public DataDictionary loadDataDictionary(URL ddURL, boolean replace, String dbName) throws MetaDataException {
        return loadDataDictionary(ddURL, replace);
    }

    public synchronized String[] getAllDataDictionarNames() throws MetaDataException {
        return (String[]) dictionaries.keySet().toArray(new String[0]);
    }

    public synchronized Object getTableID(String tableName) {
        return tableIDs.get(tableName);
    }

    public synchronized String getTableName(Object tableId) {
        return (String) tableNames.get(toLong(tableId));
    }

    public synchronized String getColumnName(Object columnId) {
        return (String) columnNames.get(toLong(columnId));
    }

    public synchronized Object getColumnID(String tableName, String columnName) {
        return columnIDs.get(tableName + "." + columnName);
    }

    public synchronized Object getConstraintID(String constraintName) {
        return constraintIDs.get(constraintName);
    }

    public synchronized String getConstraintName(Object constraintId) {
        return (String) constraintNames.get(toLong(constraintId));
    }

    private static Long toLong(Object id) {
        return (id instanceof Number) ? Long.valueOf(((Number) id).longValue()) : (id == null ? null : Long.valueOf(id.toString()));
    }

    /**
     * Checks that the keys of the table name columns it has.
     */
    public void validateTableDefinition(TableDefinition td) throws MetaDataException {
        if (td.getPrimaryKey() == null) {
            throw new MetaDataException("The table " + td.getTableName() + " has no primary key");
        }
        List keys = new ArrayList(td.getPrimaryKey().getColumnList());
        for (Iterator it = td.getUniqueKeys().iterator(); it.hasNext();) {
            keys.addAll(((UniqueKeyDefinition) it.next()).getColumns());
        }
        for (Iterator it = td.getIndexes().iterator(); it.hasNext();) {
            keys.addAll(((IndexDefinition) it.next()).getColumns());
        }
        for (Iterator it = td.getForeignKeyList().iterator(); it.hasNext();) {
            keys.addAll(((ForeignKeyDefinition) it.next()).getFkColumns());
        }
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object column = it.next();
            if (td.getColumnDefinitionByName((String) column) == null) {
                throw new MetaDataException("A key of the table " + td.getTableName() + " names the unknown column " + column);
            }
        }
    }

    public synchronized void updateCache(DataObject dataObject) throws DataAccessException {
        for (Iterator it = dataObject.getRows("TableDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            Long id = toLong(row.get("TABLE_ID"));
            tableIDs.put(row.get("TABLE_NAME"), id);
            tableNames.put(id, row.get("TABLE_NAME"));
        }
        for (Iterator it = dataObject.getRows("ColumnDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            Long id = toLong(row.get("COLUMN_ID"));
            columnIDs.put(tableNames.get(toLong(row.get("TABLE_ID"))) + "." + row.get("COLUMN_NAME"), id);
            columnNames.put(id, row.get("COLUMN_NAME"));
        }
        for (Iterator it = dataObject.getRows("ConstraintDefinition"); it.hasNext();) {
            Row row = (Row) it.next();
            Long id = toLong(row.get("CONSTRAINT_ID"));
            constraintIDs.put(row.get("CONSTRAINT_NAME"), id);
            constraintNames.put(id, row.get("CONSTRAINT_NAME"));
        }
    }

    public synchronized void setLoaded(boolean flag) {
        loaded = flag;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Checks the query against the definitions: the table, the columns and the
     * constraints it names must (or, when added, must not) exist.
     */
    public synchronized void validateAlterTableQuery(AlterTableQuery atq) throws MetaDataException {
        TableDefinition td = getTable(atq.getTableName());
        String column = atq.getColumnName();
        String name = atq.getConstraintName();
        switch (atq.getOperationType()) {
            case AlterTableQuery.ADD_COLUMN:
                check(td.getColumnDefinitionByName(column) == null, "The column " + column + " already exists in " + td.getTableName());
                break;
            case AlterTableQuery.MODIFY_COLUMN:
            case AlterTableQuery.DELETE_COLUMN:
                check(td.getColumnDefinitionByName(column) != null, "No column " + column + " in " + td.getTableName());
                break;
            case AlterTableQuery.ADD_UNIQUE_KEY:
                checkColumns(td, atq.getUniqueCols());
                break;
            case AlterTableQuery.DELETE_UNIQUE_KEY:
                check(td.getUniqueKeyDefinitionByName(name) != null, "No unique key " + name + " in " + td.getTableName());
                break;
            case AlterTableQuery.ADD_FOREIGN_KEY:
                checkColumns(td, atq.getFKLocalColumns());
                checkColumns(getTable(atq.getFKMasterTableName()), atq.getFKReferenceColumns());
                break;
            case AlterTableQuery.DELETE_FOREIGN_KEY:
                check(td.getForeignKeyDefinitionByName(name) != null, "No foreign key " + name + " in " + td.getTableName());
                break;
            case AlterTableQuery.DELETE_PRIMARY_KEY:
                check(td.getPrimaryKey() != null, "No primary key in " + td.getTableName());
                break;
            case AlterTableQuery.ADD_PRIMARY_KEY:
                checkColumns(td, atq.getPKColumns());
                break;
            case AlterTableQuery.ADD_INDEX:
                checkColumns(td, atq.getIndexColumns());
                break;
            case AlterTableQuery.DELETE_INDEX:
                check(td.getIndexDefinitionByName(name) != null, "No index " + name + " in " + td.getTableName());
                break;
            default:
                throw new MetaDataException("Unknown operation type " + atq.getOperationType());
        }
    }

    private static void checkColumns(TableDefinition td, List columns) throws MetaDataException {
        for (Iterator it = columns.iterator(); it.hasNext();) {
            Object column = it.next();
            check(td.getColumnDefinitionByName((String) column) != null, "No column " + column + " in " + td.getTableName());
        }
    }

    private static void check(boolean condition, String message) throws MetaDataException {
        if (!condition) {
            throw new MetaDataException(message);
        }
    }
}
