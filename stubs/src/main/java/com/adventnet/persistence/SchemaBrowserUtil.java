// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.util.QueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns data dictionaries into rows of the meta tables and back.
 */
public class SchemaBrowserUtil {

    private static final Logger OUT = Logger.getLogger(SchemaBrowserUtil.class.getName());

    static final String[] META_TABLES = {"SB_Applications", "TableDetails", "ColumnDetails", "AllowedValues", "ConstraintDefinition",
        "PKDefinition", "UniqueKeyDefinition", "IndexDefinition", "FKDefinition", "FKColumnDefinition"};

    private SchemaBrowserUtil() {
    }

    /**
     * Checks that the meta tables are there.
     */
    public static void init() throws DataAccessException {
        if (!RelationalAPI.getInstance().tableExists("TableDetails")) {
            throw new DataAccessException("The meta tables are missing in the database");
        }
    }

    public static void setReady(boolean ready) {
        OUT.log(Level.INFO, "Schema browser ready :: {0}", Boolean.valueOf(ready));
    }

    /**
     * All rows of the meta tables.
     */
    public static DataObject getSBDO() throws DataAccessException {
        DataObject sbDO = new WritableDataObject();
        for (int i = 0; i < META_TABLES.length; i++) {
            sbDO.append(DataAccess.get(META_TABLES[i], (Criteria) null));
        }
        return sbDO;
    }

    /**
     * Adds the dictionary of every module in the rows to the metadata cache; the
     * meta dictionary and an already loaded Persistence dictionary (the jar's) stay.
     */
    public static void loadAllDDs(DataObject sbDO) throws Exception {
        for (Iterator it = sbDO.getRows("SB_Applications"); it.hasNext();) {
            String module = (String) ((Row) it.next()).get("APPL_NAME");
            if (module.equals("MetaPersistence") || (module.equals("Persistence") && MetaDataUtil.getDataDictionary(module) != null)) {
                continue;
            }
            MetaDataUtil.addDataDictionaryConfiguration(getDataDictionary(sbDO, module));
        }
    }

    /**
     * The dictionary of the module as the meta tables hold it, or null.
     */
    public static DataDictionary getDataDictionary(String moduleName) throws Exception {
        return getDataDictionary(getSBDO(), moduleName);
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    private static List rows(DataObject sbDO, String table, String column, Object value, final String orderColumn) throws DataAccessException {
        List list = new ArrayList();
        for (Iterator it = sbDO.getRows(table, eq(table, column, value)); it.hasNext();) {
            list.add(it.next());
        }
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                Object x = ((Row) a).get(orderColumn);
                Object y = ((Row) b).get(orderColumn);
                long l = x == null ? Long.MIN_VALUE : ((Number) x).longValue();
                long r = y == null ? Long.MIN_VALUE : ((Number) y).longValue();
                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });
        return list;
    }

    private static List columnNames(List keyRows, Map columnNames) {
        List names = new ArrayList();
        for (Iterator it = keyRows.iterator(); it.hasNext();) {
            names.add(columnNames.get(((Row) it.next()).get("COLUMN_ID")));
        }
        return names;
    }

    static DataDictionary getDataDictionary(DataObject sbDO, String moduleName) throws Exception {
        Row app = sbDO.getRow("SB_Applications", eq("SB_Applications", "APPL_NAME", moduleName));
        if (app == null) {
            return null;
        }
        Map tableNames = new HashMap();
        Map columnNames = new HashMap();
        for (Iterator it = sbDO.getRows("TableDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            tableNames.put(row.get("TABLE_ID"), row.get("TABLE_NAME"));
        }
        for (Iterator it = sbDO.getRows("ColumnDetails"); it.hasNext();) {
            Row row = (Row) it.next();
            columnNames.put(row.get("COLUMN_ID"), row.get("COLUMN_NAME"));
        }
        DataDictionary dd = new DataDictionary(moduleName);
        List tables = rows(sbDO, "TableDetails", "APPL_ID", app.get("APPL_ID"), "TABLE_ID");
        Collections.sort(tables, new Comparator() {
            public int compare(Object a, Object b) {
                Object x = ((Row) a).get("TABLE_ORDER");
                Object y = ((Row) b).get("TABLE_ORDER");
                long l = x == null ? 10 * ((Number) ((Row) a).get("TABLE_ID")).longValue() : ((Number) x).longValue();
                long r = y == null ? 10 * ((Number) ((Row) b).get("TABLE_ID")).longValue() : ((Number) y).longValue();
                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });
        for (Iterator it = tables.iterator(); it.hasNext();) {
            Row table = (Row) it.next();
            Object tableID = table.get("TABLE_ID");
            TableDefinition td = new TableDefinition((String) table.get("TABLE_NAME"));
            td.setDisplayName((String) table.get("DISPLAY_NAME"));
            td.setDescription((String) table.get("DESCRIPTION"));
            td.setCreateTable(!Boolean.FALSE.equals(table.get("CREATETABLE")));
            for (Iterator c = rows(sbDO, "ColumnDetails", "TABLE_ID", tableID, "COLUMN_ID").iterator(); c.hasNext();) {
                td.addColumnDefinition(getColumnDefinition(sbDO, (Row) c.next()));
            }
            for (Iterator c = rows(sbDO, "ConstraintDefinition", "TABLE_ID", tableID, "CONSTRAINT_ID").iterator(); c.hasNext();) {
                Row constraint = (Row) c.next();
                Object id = constraint.get("CONSTRAINT_ID");
                String name = (String) constraint.get("CONSTRAINT_NAME");
                List pk = rows(sbDO, "PKDefinition", "PK_CONS_ID", id, "POSITION");
                List uk = rows(sbDO, "UniqueKeyDefinition", "UK_CONS_ID", id, "POSITION");
                List idx = rows(sbDO, "IndexDefinition", "INDEX_CONS_ID", id, "POSITION");
                Row fk = sbDO.getRow("FKDefinition", eq("FKDefinition", "FK_CONS_ID", id));
                if (!pk.isEmpty()) {
                    PrimaryKeyDefinition pkd = new PrimaryKeyDefinition();
                    pkd.setName(name);
                    pkd.getColumnList().addAll(columnNames(pk, columnNames));
                    td.setPrimaryKey(pkd);
                } else if (!uk.isEmpty()) {
                    UniqueKeyDefinition ukd = new UniqueKeyDefinition();
                    ukd.setName(name);
                    ukd.getColumns().addAll(columnNames(uk, columnNames));
                    td.addUniqueKey(ukd);
                } else if (!idx.isEmpty()) {
                    IndexDefinition idd = new IndexDefinition();
                    idd.setName(name);
                    idd.getColumns().addAll(columnNames(idx, columnNames));
                    td.addIndex(idd);
                } else if (fk != null) {
                    ForeignKeyDefinition fkd = new ForeignKeyDefinition();
                    fkd.setName(name);
                    String master = (String) tableNames.get(fk.get("MASTER_TABLE_ID"));
                    fkd.setMasterTableName(master != null ? master : SBCache.getTableName(fk.get("MASTER_TABLE_ID")));
                    fkd.setConstraints(fk.get("FK_CONSTRAINT") == null ? 0 : ((Number) fk.get("FK_CONSTRAINT")).intValue());
                    fkd.setBidirectional(Boolean.TRUE.equals(fk.get("ISBIDIRECTIONAL")));
                    fkd.setDescription((String) fk.get("DESCRIPTION"));
                    for (Iterator f = rows(sbDO, "FKColumnDefinition", "FK_CONS_ID", id, "POSITION").iterator(); f.hasNext();) {
                        Row fkc = (Row) f.next();
                        ColumnDefinition ref = new ColumnDefinition();
                        ref.setTableName(fkd.getMasterTableName());
                        ref.setColumnName((String) columnNames.get(fkc.get("REF_COLUMN_ID")));
                        fkd.addForeignKeyColumns(new ForeignKeyColumnDefinition(
                                td.getColumnDefinitionByName((String) columnNames.get(fkc.get("LOCAL_COLUMN_ID"))), ref));
                    }
                    td.addForeignKey(fkd);
                }
            }
            dd.addTableDefinition(td);
        }
        return dd;
    }

    private static ColumnDefinition getColumnDefinition(DataObject sbDO, Row row) throws DataAccessException {
        ColumnDefinition cd = new ColumnDefinition();
        cd.setColumnName((String) row.get("COLUMN_NAME"));
        cd.setDataType((String) row.get("DATA_TYPE"));
        cd.setMaxLength(row.get("MAX_SIZE") == null ? 0 : ((Number) row.get("MAX_SIZE")).intValue());
        cd.setNullable(!Boolean.FALSE.equals(row.get("ISNULLABLE")));
        cd.setUnique(Boolean.TRUE.equals(row.get("ISUNIQUE")));
        cd.setDefaultValue(MetaDataUtil.convert((String) row.get("DEFAULT_VALUE"), cd.getDataType()));
        cd.setDisplayName((String) row.get("DISPLAY_NAME"));
        cd.setDescription((String) row.get("DESCRIPTION"));
        if (row.get("GENERATOR_NAME") != null) {
            cd.setUniqueValueGeneration(new UniqueValueGeneration((String) row.get("GENERATOR_NAME")));
        }
        List values = new ArrayList();
        for (Iterator it = sbDO.getRows("AllowedValues", eq("AllowedValues", "COLUMN_ID", row.get("COLUMN_ID"))); it.hasNext();) {
            values.add(((Row) it.next()).get("VALUE"));
        }
        if (!values.isEmpty()) {
            AllowedValues av = new AllowedValues();
            av.setValueList(values);
            cd.setAllowedValues(av);
        }
        return cd;
    }

    // ------------------------------------------------------------------ dictionary to rows

    /**
     * The rows of the meta tables for the dictionary (its SB_Applications row
     * unless the module is there already); their ids are generated when they are added.
     */
    public static DataObject getDOForDataDictionary(DataDictionary dd) throws Exception {
        DataObject dobj = new WritableDataObject();
        Row app = DataAccess.get("SB_Applications", eq("SB_Applications", "APPL_NAME", dd.getName())).getRow("SB_Applications");
        Object applID;
        if (app == null) {
            app = new Row("SB_Applications");
            app.set("APPL_NAME", dd.getName());
            dobj.addRow(app);
        }
        applID = app.get("APPL_ID");
        long order = getMaxTableOrder();
        Map ids = new HashMap();
        List names = new ArrayList();
        for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();) {
            names.add(((TableDefinition) it.next()).getTableName());
        }
        for (Iterator it = PersistenceUtil.sortTables(names).iterator(); it.hasNext();) {
            TableDefinition td = dd.getTableDefinitionByName((String) it.next());
            Row table = new Row("TableDetails");
            table.set("APPL_ID", applID);
            table.set("TABLE_NAME", td.getTableName());
            table.set("DISPLAY_NAME", td.getDisplayName() != null ? td.getDisplayName() : td.getTableName());
            table.set("DESCRIPTION", td.getDescription());
            table.set("TABLE_ORDER", Long.valueOf(order += 10));
            table.set("CREATETABLE", Boolean.valueOf(td.isCreateTable()));
            dobj.addRow(table);
            ids.put(td.getTableName(), table.get("TABLE_ID"));
            for (Iterator c = td.getColumnList().iterator(); c.hasNext();) {
                ColumnDefinition cd = (ColumnDefinition) c.next();
                ids.put(td.getTableName() + "." + cd.getColumnName(), addColumnRows(dobj, cd, table.get("TABLE_ID")));
            }
        }
        for (Iterator it = dd.getTableDefinitions().iterator(); it.hasNext();) {
            TableDefinition td = (TableDefinition) it.next();
            Object tableID = ids.get(td.getTableName());
            if (td.getPrimaryKey() != null) {
                addKeyRows(dobj, ids, "PKDefinition", "PK_CONS_ID", td.getTableName(), tableID, td.getPrimaryKey().getName(), td.getPrimaryKey().getColumnList());
            }
            for (Iterator k = td.getUniqueKeys().iterator(); k.hasNext();) {
                UniqueKeyDefinition uk = (UniqueKeyDefinition) k.next();
                addKeyRows(dobj, ids, "UniqueKeyDefinition", "UK_CONS_ID", td.getTableName(), tableID, uk.getName(), uk.getColumns());
            }
            for (Iterator k = td.getIndexes().iterator(); k.hasNext();) {
                IndexDefinition idx = (IndexDefinition) k.next();
                addKeyRows(dobj, ids, "IndexDefinition", "INDEX_CONS_ID", td.getTableName(), tableID, idx.getName(), idx.getColumns());
            }
            for (Iterator k = td.getForeignKeyList().iterator(); k.hasNext();) {
                ForeignKeyDefinition fk = (ForeignKeyDefinition) k.next();
                addForeignKeyRows(dobj, ids, td.getTableName(), tableID, fk.getName(), fk.getMasterTableName(), fk.getFkColumns(),
                        fk.getFkRefColumns(), fk.getConstraints(), fk.isBidirectional(), fk.getDescription());
            }
        }
        return dobj;
    }

    private static long getMaxTableOrder() {
        try {
            Connection c = RelationalAPI.getInstance().getConnection();
            try {
                Statement s = c.createStatement();
                try {
                    SQLGenerator sql = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
                    ResultSet rs = s.executeQuery("SELECT MAX(" + sql.quote("TABLE_ORDER") + ") FROM " + sql.quote("TableDetails"));
                    return rs.next() ? rs.getLong(1) : 0;
                } finally {
                    s.close();
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        return (value instanceof byte[]) ? new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8) : String.valueOf(value);
    }

    private static void setColumnValues(Row row, ColumnDefinition cd) {
        row.set("COLUMN_NAME", cd.getColumnName());
        row.set("DATA_TYPE", cd.getDataType());
        row.set("ISNULLABLE", Boolean.valueOf(cd.isNullable()));
        row.set("ISUNIQUE", Boolean.valueOf(cd.isUnique()));
        row.set("DEFAULT_VALUE", text(cd.getDefaultValue()));
        row.set("DISPLAY_NAME", cd.getDisplayName() != null ? cd.getDisplayName() : cd.getColumnName());
        row.set("DESCRIPTION", cd.getDescription());
        row.set("MAX_SIZE", Integer.valueOf(cd.getMaxLength()));
        row.set("GENERATOR_NAME", cd.getUniqueValueGeneration() == null ? null : cd.getUniqueValueGeneration().getGeneratorName());
        row.set("SQL_TYPE", Integer.valueOf(QueryUtil.getJavaSQLType(cd.getDataType())));
    }

    private static void addAllowedValues(DataObject dobj, ColumnDefinition cd, Object columnID) throws DataAccessException {
        AllowedValues av = cd.getAllowedValues();
        if (av != null && av.getValueList() != null) {
            for (Iterator it = av.getValueList().iterator(); it.hasNext();) {
                Row value = new Row("AllowedValues");
                value.set("COLUMN_ID", columnID);
                value.set("VALUE", String.valueOf(it.next()));
                dobj.addRow(value);
            }
        }
    }

    /**
     * Adds the ColumnDetails row (and AllowedValues rows) of the column; returns its COLUMN_ID.
     */
    static Object addColumnRows(DataObject dobj, ColumnDefinition cd, Object tableID) throws DataAccessException {
        Row row = new Row("ColumnDetails");
        row.set("TABLE_ID", tableID);
        setColumnValues(row, cd);
        dobj.addRow(row);
        addAllowedValues(dobj, cd, row.get("COLUMN_ID"));
        return row.get("COLUMN_ID");
    }

    private static Object getColumnID(Map ids, String table, String column) throws DataAccessException {
        Object id = ids.get(table + "." + column);
        if (id == null) {
            id = MetaDataUtil.getColumnID(table, column);
        }
        if (id == null) {
            throw new DataAccessException("No ColumnDetails row for " + table + "." + column);
        }
        return id;
    }

    private static Row addConstraintRow(DataObject dobj, Object tableID, String name) throws DataAccessException {
        Row constraint = new Row("ConstraintDefinition");
        constraint.set("CONSTRAINT_NAME", name);
        constraint.set("TABLE_ID", tableID);
        dobj.addRow(constraint);
        return constraint;
    }

    private static void addKeyRows(DataObject dobj, Map ids, String keyTable, String keyColumn, String table, Object tableID, String name, List columns) throws DataAccessException {
        Row constraint = addConstraintRow(dobj, tableID, name);
        for (int i = 0; i < columns.size(); i++) {
            Row key = new Row(keyTable);
            key.set(keyColumn, constraint.get("CONSTRAINT_ID"));
            key.set("COLUMN_ID", getColumnID(ids, table, (String) columns.get(i)));
            key.set("POSITION", Integer.valueOf(i + 1));
            dobj.addRow(key);
        }
    }

    private static void addForeignKeyRows(DataObject dobj, Map ids, String table, Object tableID, String name, String master,
            List local, List reference, int constraints, boolean bidirectional, String description) throws DataAccessException {
        Row constraint = addConstraintRow(dobj, tableID, name);
        Row fk = new Row("FKDefinition");
        fk.set("FK_CONS_ID", constraint.get("CONSTRAINT_ID"));
        Object masterID = ids.get(master);
        fk.set("MASTER_TABLE_ID", masterID != null ? masterID : SBCache.getTableID(master));
        fk.set("FK_CONSTRAINT", Integer.valueOf(constraints));
        fk.set("ISBIDIRECTIONAL", Boolean.valueOf(bidirectional));
        fk.set("DESCRIPTION", description);
        dobj.addRow(fk);
        for (int i = 0; i < local.size(); i++) {
            Row column = new Row("FKColumnDefinition");
            column.set("FK_CONS_ID", constraint.get("CONSTRAINT_ID"));
            column.set("LOCAL_COLUMN_ID", getColumnID(ids, table, (String) local.get(i)));
            column.set("REF_COLUMN_ID", getColumnID(ids, master, (String) reference.get(i)));
            column.set("POSITION", Integer.valueOf(i + 1));
            dobj.addRow(column);
        }
    }

    /**
     * Changes the meta rows of the table as the query changed its definition
     * (td, already changed, or null when the cache does not know the table).
     */
    static void alterMetaRows(AlterTableQuery atq, TableDefinition td) throws Exception {
        String table = atq.getTableName();
        Object tableID = SBCache.getTableID(table);
        if (tableID == null) {
            OUT.log(Level.WARNING, "The table {0} has no TableDetails row; its meta rows are not changed", table);
            return;
        }
        ColumnDefinition cd = (td != null && atq.getColumnName() != null) ? td.getColumnDefinitionByName(atq.getColumnName()) : null;
        if (cd == null && atq.getColumnName() != null && atq.getDataType() != null) {
            cd = new ColumnDefinition();
            cd.setColumnName(atq.getColumnName());
            cd.setDataType(atq.getDataType());
            cd.setMaxLength(atq.getMaxLength());
            cd.setNullable(atq.isNullable());
            cd.setDefaultValue(atq.getDefaultValue());
            cd.setDescription(atq.getDescription());
            cd.setAllowedValues(atq.getAllowedValues());
            cd.setUniqueValueGeneration(atq.getUniqueValueGeneration());
        }
        Criteria ofTable = eq("ColumnDetails", "TABLE_ID", tableID);
        DataObject dobj = new WritableDataObject();
        switch (atq.getOperationType()) {
            case AlterTableQuery.ADD_COLUMN:
                addColumnRows(dobj, cd, tableID);
                break;
            case AlterTableQuery.MODIFY_COLUMN:
                DataObject existing = DataAccess.get("ColumnDetails", ofTable.and(eq("ColumnDetails", "COLUMN_NAME", atq.getColumnName())));
                Row row = existing.getRow("ColumnDetails");
                if (row == null) {
                    addColumnRows(dobj, cd, tableID);
                    break;
                }
                setColumnValues(row, cd);
                existing.updateRow(row);
                DataAccess.update(existing);
                DataAccess.delete(eq("AllowedValues", "COLUMN_ID", row.get("COLUMN_ID")));
                addAllowedValues(dobj, cd, row.get("COLUMN_ID"));
                break;
            case AlterTableQuery.DELETE_COLUMN:
                DataAccess.delete(ofTable.and(eq("ColumnDetails", "COLUMN_NAME", atq.getColumnName())));
                break;
            case AlterTableQuery.ADD_UNIQUE_KEY:
                addKeyRows(dobj, new HashMap(), "UniqueKeyDefinition", "UK_CONS_ID", table, tableID, atq.getConstraintName(), atq.getUniqueCols());
                break;
            case AlterTableQuery.ADD_PRIMARY_KEY:
                addKeyRows(dobj, new HashMap(), "PKDefinition", "PK_CONS_ID", table, tableID, atq.getConstraintName(), atq.getPKColumns());
                break;
            case AlterTableQuery.ADD_INDEX:
                addKeyRows(dobj, new HashMap(), "IndexDefinition", "INDEX_CONS_ID", table, tableID, atq.getConstraintName(), atq.getIndexColumns());
                break;
            case AlterTableQuery.ADD_FOREIGN_KEY:
                addForeignKeyRows(dobj, new HashMap(), table, tableID, atq.getConstraintName(), atq.getFKMasterTableName(), atq.getFKLocalColumns(),
                        atq.getFKReferenceColumns(), atq.getFKConstraint(), atq.isBidirectional(), null);
                break;
            default:
                DataAccess.delete(eq("ConstraintDefinition", "TABLE_ID", tableID).and(eq("ConstraintDefinition", "CONSTRAINT_NAME", atq.getConstraintName())));
                break;
        }
        if (!dobj.isEmpty()) {
            DataAccess.add(dobj);
            MetaDataUtil.updateCache(dobj);
        }
    }
}
