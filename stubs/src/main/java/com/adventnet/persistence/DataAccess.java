// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TransactionManager;
import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes rows (DataObjects) and changes tables, keeping the meta
 * tables and the metadata cache in step with the schema.
 */
public class DataAccess {

    private static final Logger OUT = Logger.getLogger(DataAccess.class.getName());

    private DataAccess() {
    }

    private interface Work {
        void run(Connection c) throws Exception;
    }

    /**
     * Runs the work in the open transaction, or in one of its own.
     */
    private static void inTransaction(Work work) throws DataAccessException {
        TransactionManager tm = getTransactionManager();
        boolean own = !RelationalAPI.getInstance().isInTransaction();
        try {
            if (own) {
                tm.begin();
            }
            Connection c = RelationalAPI.getInstance().getConnection();
            try {
                work.run(c);
            } finally {
                c.close();
            }
            if (own) {
                tm.commit();
            }
        } catch (Exception e) {
            if (own) {
                try {
                    tm.rollback();
                } catch (Exception re) {
                    OUT.log(Level.WARNING, "Rollback failed", re);
                }
            }
            throw wrap(e, e.getMessage());
        }
    }

    private static DataAccessException wrap(Exception e, String message) {
        return (e instanceof DataAccessException) ? (DataAccessException) e : new DataAccessException(message, e);
    }

    public static TransactionManager getTransactionManager() {
        return RelationalAPI.getInstance().getTransactionManager();
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    private static TableDefinition getDefinition(String tableName) throws DataAccessException {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td == null) {
                throw new DataAccessException("No table definition found for " + tableName);
            }
            return td;
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e);
        }
    }

    // ------------------------------------------------------------------ reading

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /**
     * The rows of the table that have the primary keys of the given rows.
     */
    public static DataObject get(String tableName, List rows) throws DataAccessException {
        Criteria criteria = null;
        for (Iterator it = rows.iterator(); it.hasNext();) {
            Criteria key = getKeyCriteria((Row) it.next());
            criteria = (criteria == null) ? key : criteria.or(key);
        }
        return criteria == null ? new WritableDataObject() : get(tableName, criteria);
    }

    /**
     * The rows of each table whose columns the query selects; rows of a left
     * join that found nothing are left out.
     */
    public static DataObject get(final SelectQuery query) throws DataAccessException {
        final WritableDataObject result = new WritableDataObject();
        try {
            Connection c = RelationalAPI.getInstance().getConnection();
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                List tables = query.getTableList();
                Map existing = new HashMap();
                for (Iterator it = tables.iterator(); it.hasNext();) {
                    String table = (String) it.next();
                    existing.put(table, relAPI.getExistingColumns(c, table));
                }
                List selected = SQLGenerator.getSelectList(query, existing);
                String[] types = new String[selected.size()];
                for (int i = 0; i < types.length; i++) {
                    if (selected.get(i) instanceof String[]) {
                        String[] column = (String[]) selected.get(i);
                        TableDefinition td = MetaDataUtil.getTableDefinitionByName(column[0]);
                        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column[1]);
                        types[i] = cd == null ? "" : cd.getDataType().toUpperCase();
                    }
                }
                String sql = relAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(query, existing);
                OUT.log(Level.FINE, "Executing SQL :: {0}", sql);
                Statement s = c.createStatement();
                try {
                    ResultSet rs = s.executeQuery(sql);
                    while (rs.next()) {
                        Map rows = new LinkedHashMap();
                        for (int i = 0; i < selected.size(); i++) {
                            if (types[i] == null) {
                                continue;
                            }
                            String[] column = (String[]) selected.get(i);
                            Row row = (Row) rows.get(column[0]);
                            if (row == null) {
                                row = new Row(column[0]);
                                for (Iterator n = row.getColumns().iterator(); n.hasNext();) {
                                    row.set((String) n.next(), null);
                                }
                                rows.put(column[0], row);
                            }
                            row.set(column[1], readValue(rs, i + 1, types[i]));
                        }
                        for (Iterator it = rows.values().iterator(); it.hasNext();) {
                            Row row = (Row) it.next();
                            row.clearChanges();
                            if (!isEmpty(row) && (tables.size() == 1 || result.findRow(row) == null)) {
                                result.addRow(row);
                            }
                        }
                    }
                    rs.close();
                } finally {
                    s.close();
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            throw wrap(e, "Unable to read " + query);
        }
        result.clearOperations();
        return result;
    }

    private static boolean isEmpty(Row row) {
        List key = row.getPKColumns().isEmpty() ? row.getColumns() : row.getPKColumns();
        for (Iterator it = key.iterator(); it.hasNext();) {
            if (row.get((String) it.next()) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value of the column as the Java type of its data type (upper case; empty when not known).
     */
    private static Object readValue(ResultSet rs, int index, String type) throws Exception {
        Object value;
        if (type.equals("BIGINT")) {
            value = Long.valueOf(rs.getLong(index));
        } else if (type.equals("INTEGER") || type.equals("TINYINT")) {
            value = Integer.valueOf(rs.getInt(index));
        } else if (type.equals("BOOLEAN")) {
            value = Boolean.valueOf(rs.getBoolean(index));
        } else if (type.equals("FLOAT")) {
            value = Float.valueOf(rs.getFloat(index));
        } else if (type.equals("DOUBLE")) {
            value = Double.valueOf(rs.getDouble(index));
        } else if (type.equals("DATE")) {
            value = rs.getDate(index);
        } else if (type.equals("DATETIME") || type.equals("TIMESTAMP")) {
            value = rs.getTimestamp(index);
        } else if (type.equals("BLOB") || type.equals("SBLOB") || type.equals("VARBINARY")) {
            value = rs.getBytes(index);
        } else if (type.length() == 0) {
            value = rs.getObject(index);
        } else {
            value = rs.getString(index);
        }
        return rs.wasNull() ? null : value;
    }

    // ------------------------------------------------------------------ writing

    /**
     * Gives the generated value of each column of the rows that holds a
     * UniqueValueHolder, from its generator unless the holder has one already.
     */
    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        for (Iterator it = dataObject.getRows(null); it.hasNext();) {
            fillGeneratedValues((Row) it.next());
        }
    }

    private static void fillGeneratedValues(Row row) throws DataAccessException {
        for (Iterator it = row.getColumns().iterator(); it.hasNext();) {
            String column = (String) it.next();
            Object value = row.get(column);
            if (value instanceof UniqueValueHolder) {
                row.set(column, generate((UniqueValueHolder) value));
            }
        }
    }

    private static Object generate(UniqueValueHolder holder) throws DataAccessException {
        if (holder.getValue() == null) {
            SequenceGenerator generator = SequenceGeneratorRepository.get(holder.getGeneratorName());
            if (generator == null) {
                SequenceGeneratorRepository.initGeneratorValues(getDefinition(holder.getTableName()));
                generator = SequenceGeneratorRepository.get(holder.getGeneratorName());
            }
            if (generator == null) {
                throw new DataAccessException("No generator " + holder.getGeneratorName() + " in the table " + holder.getTableName());
            }
            holder.setValue(generator.nextValue());
        }
        return holder.getValue();
    }

    /**
     * Adds the rows that were added to the DataObject (its insert operations),
     * masters before the rows that refer to them.
     */
    public static DataObject add(final DataObject dataObject) throws DataAccessException {
        inTransaction(new Work() {
            public void run(Connection c) throws Exception {
                List operations = dataObject.getOperations();
                for (Iterator t = PersistenceUtil.sortTables(dataObject.getTableNames()).iterator(); t.hasNext();) {
                    String table = (String) t.next();
                    List columns = RelationalAPI.getInstance().getExistingColumns(c, table);
                    for (Iterator it = operations.iterator(); it.hasNext();) {
                        ActionInfo info = (ActionInfo) it.next();
                        if (info.getOperation() == ActionInfo.INSERT && info.getValue().getTableName().equals(table)) {
                            insert(c, info.getValue(), columns);
                        }
                    }
                }
            }
        });
        return dataObject;
    }

    private static void insert(Connection c, Row row, List columns) throws Exception {
        fillGeneratedValues(row);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
        Map values = new LinkedHashMap();
        for (Iterator it = columns.iterator(); it.hasNext();) {
            String name = (String) it.next();
            Object value = row.get(name);
            if (value != null) {
                Column column = new Column(row.getTableName(), name);
                column.setDefinition(td == null ? null : td.getColumnDefinitionByName(name));
                values.put(column, value);
            }
        }
        RelationalAPI.getInstance().execute(c, RelationalAPI.getInstance().getInsertSQL(row.getTableName(), values));
    }

    /**
     * The condition that picks the row by its primary key; null when a key
     * value has never been generated (no such row can exist).
     */
    private static Criteria getKeyCriteria(Row row) {
        Criteria criteria = null;
        List key = row.getPKColumns().isEmpty() ? row.getColumns() : row.getPKColumns();
        for (Iterator it = key.iterator(); it.hasNext();) {
            String name = (String) it.next();
            Object value = row.get(name);
            if (value instanceof UniqueValueHolder) {
                value = ((UniqueValueHolder) value).getValue();
                if (value == null) {
                    return null;
                }
            }
            Criteria c = new Criteria(new Column(row.getTableName(), name), value, QueryConstants.EQUAL);
            criteria = (criteria == null) ? c : criteria.and(c);
        }
        return criteria;
    }

    /**
     * Applies the operations of the DataObject: inserts (masters first), updates
     * (of the columns set on the row), then deletes (the rows that refer to others first).
     */
    public static DataObject update(final DataObject dataObject) throws DataAccessException {
        inTransaction(new Work() {
            public void run(Connection c) throws Exception {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                List operations = dataObject.getOperations();
                Set names = new HashSet();
                for (Iterator it = operations.iterator(); it.hasNext();) {
                    names.add(((ActionInfo) it.next()).getValue().getTableName());
                }
                List order = PersistenceUtil.sortTables(new ArrayList(names));
                Map columns = new HashMap();
                for (Iterator it = order.iterator(); it.hasNext();) {
                    String table = (String) it.next();
                    columns.put(table, relAPI.getExistingColumns(c, table));
                }
                for (Iterator t = order.iterator(); t.hasNext();) {
                    String table = (String) t.next();
                    for (Iterator it = operations.iterator(); it.hasNext();) {
                        ActionInfo info = (ActionInfo) it.next();
                        if (info.getOperation() == ActionInfo.INSERT && info.getValue().getTableName().equals(table)) {
                            insert(c, info.getValue(), (List) columns.get(table));
                        }
                    }
                }
                for (Iterator it = operations.iterator(); it.hasNext();) {
                    ActionInfo info = (ActionInfo) it.next();
                    if (info.getOperation() == ActionInfo.UPDATE) {
                        Row row = info.getValue();
                        fillGeneratedValues(row);
                        Criteria key = getKeyCriteria(row);
                        Map values = new LinkedHashMap();
                        for (Iterator n = ((List) columns.get(row.getTableName())).iterator(); n.hasNext();) {
                            String name = (String) n.next();
                            if (!row.getPKColumns().contains(name) && row.isChanged(name)) {
                                values.put(name, row.get(name));
                            }
                        }
                        if (key != null && !values.isEmpty()) {
                            relAPI.execute(c, relAPI.getUpdateSQL(row.getTableName(), values, key));
                        }
                    }
                }
                Collections.reverse(order);
                for (Iterator t = order.iterator(); t.hasNext();) {
                    String table = (String) t.next();
                    for (Iterator it = operations.iterator(); it.hasNext();) {
                        ActionInfo info = (ActionInfo) it.next();
                        if (info.getOperation() == ActionInfo.DELETE && info.getValue().getTableName().equals(table)) {
                            Criteria key = getKeyCriteria(info.getValue());
                            if (key != null) {
                                relAPI.execute(c, relAPI.getDeleteSQL(table, key));
                            }
                        }
                    }
                }
            }
        });
        return dataObject;
    }

    public static int update(final UpdateQuery query) throws DataAccessException {
        final int[] count = new int[1];
        inTransaction(new Work() {
            public void run(Connection c) throws Exception {
                count[0] = executeUpdate(c, RelationalAPI.getInstance().getUpdateSQL(query.getTableName(), query.getUpdateColumns(), query.getCriteria()));
            }
        });
        return count[0];
    }

    private static int executeUpdate(Connection c, String sql) throws Exception {
        OUT.log(Level.INFO, "Executing SQL :: {0}", sql);
        Statement s = c.createStatement();
        try {
            return s.executeUpdate(sql);
        } finally {
            s.close();
        }
    }

    /**
     * Deletes the rows of the criteria's table that match it.
     */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria simple = criteria;
        while (simple.getColumn() == null) {
            simple = simple.getLeftCriteria();
        }
        return delete(simple.getColumn().getTableAlias(), criteria);
    }

    public static int delete(final String tableName, final Criteria criteria) throws DataAccessException {
        final int[] count = new int[1];
        inTransaction(new Work() {
            public void run(Connection c) throws Exception {
                count[0] = executeUpdate(c, RelationalAPI.getInstance().getDeleteSQL(tableName, criteria));
            }
        });
        return count[0];
    }

    // ------------------------------------------------------------------ schema

    /**
     * Creates the table, records its definition in the meta tables and adds it to the metadata cache.
     */
    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        try {
            RelationalAPI.getInstance().createTable(td, null);
            MetaDataUtil.addTableDefinition(moduleName, td);
            DataDictionary dd = new DataDictionary(moduleName);
            dd.getTableDefinitions().add(td);
            DataObject meta = SchemaBrowserUtil.getDOForDataDictionary(dd);
            add(meta);
            MetaDataUtil.updateCache(meta);
        } catch (Exception e) {
            throw wrap(e, "Unable to create the table " + td.getTableName());
        }
    }

    /**
     * Creates the tables of the module's data dictionary in the database (the schema only).
     */
    public static void createTables(String moduleName) throws DataAccessException {
        try {
            DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);
            if (dd == null) {
                throw new DataAccessException("No data dictionary loaded for the module " + moduleName);
            }
            for (Iterator it = PersistenceUtil.sortTables(getTableNames(dd)).iterator(); it.hasNext();) {
                TableDefinition td = dd.getTableDefinitionByName((String) it.next());
                if (td.isCreateTable()) {
                    RelationalAPI.getInstance().createTable(td, null);
                }
            }
        } catch (Exception e) {
            throw wrap(e, "Unable to create the tables of " + moduleName);
        }
    }

    /**
     * Records the dictionary in the meta tables (and their ids in the metadata cache).
     */
    public static void addDataDictionary(DataDictionary dd) throws DataAccessException {
        try {
            DataObject meta = SchemaBrowserUtil.getDOForDataDictionary(dd);
            add(meta);
            MetaDataUtil.updateCache(meta);
        } catch (Exception e) {
            throw wrap(e, "Unable to add the data dictionary " + dd.getName());
        }
    }

    private static List getTableNames(DataDictionary dd) {
        List names = new ArrayList();
        for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();) {
            names.add(((TableDefinition) it.next()).getTableName());
        }
        return names;
    }

    public static void dropTable(String tableName) throws DataAccessException {
        dropTable(tableName, false);
    }

    /**
     * Drops the table, its rows in the meta tables and its definition in the metadata cache.
     */
    public static void dropTable(String tableName, boolean ignoreErrors) throws DataAccessException {
        try {
            RelationalAPI.getInstance().dropTable(tableName, ignoreErrors, null);
            delete(new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
            MetaDataUtil.removeTableDefinition(tableName);
        } catch (Exception e) {
            throw wrap(e, "Unable to drop the table " + tableName);
        }
    }

    /**
     * Drops the tables of the module (the ones that refer to others first) and its dictionary.
     */
    public static void dropTables(String moduleName) throws DataAccessException {
        try {
            DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);
            if (dd != null) {
                List order = PersistenceUtil.sortTables(getTableNames(dd));
                Collections.reverse(order);
                for (Iterator it = order.iterator(); it.hasNext();) {
                    dropTable((String) it.next(), false);
                }
            }
            delete(new Criteria(new Column("SB_Applications", "APPL_NAME"), moduleName, QueryConstants.EQUAL));
            MetaDataUtil.removeDataDictionaryConfiguration(moduleName);
        } catch (Exception e) {
            throw wrap(e, "Unable to drop the tables of " + moduleName);
        }
    }

    public static void alterTable(AlterTableQuery atq) throws DataAccessException {
        alterTable(atq, true);
    }

    /**
     * Changes the table in the database (when the query is executable), in the
     * metadata cache and in the meta tables; validate checks the query against
     * the definitions first.
     */
    public static void alterTable(AlterTableQuery atq, boolean validate) throws DataAccessException {
        try {
            if (validate) {
                MetaDataUtil.validateAlterTableQuery(atq);
            }
            RelationalAPI.getInstance().alterTable(atq);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(atq.getTableName());
            if (td != null) {
                MetaDataUtil.alterTableDefinition(atq);
            }
            SchemaBrowserUtil.alterMetaRows(atq, td);
        } catch (Exception e) {
            throw wrap(e, "Unable to alter the table " + atq.getTableName() + " :: " + atq);
        }
    }
}
